/*
 * Wraps one report entry from the report configuration together with the system-wide catalog in
 * sysReports. The report's data sources, parameters and functions are listed by name and resolved
 * against that catalog by case-insensitive name lookup. Three cursor fields walk those lists:
 * callers reset a cursor to ROOT, read the current item, call next, and stop once the matching
 * noMore check is true. The timed auto-run settings live in the report's run-time operation
 * element, and shouldRunNow compares the current clock against them. It uses the report's
 * already-run flag so that one matching minute fires only once. File paths are built under a
 * project base path, which is looked up by report key in the constructor.
 */
package com.calvitro.reports.model;

import com.calvitro.engine.control.autoclass.DataSourceTypeImpl;
import com.calvitro.engine.control.autoclass.FunctionTypeImpl;
import com.calvitro.engine.control.autoclass.ParamTypeImpl;
import com.calvitro.engine.control.autoclass.ReportTypeImpl;
import com.calvitro.engine.control.autoclass.RunTimeOperationType;
import com.calvitro.engine.control.autoclass.RunTimeOperationTypeImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ReportRunConfig {

  /**
   * Catalog holding the data sources, parameters and functions; the report's lists only name
   * entries in it.
   */
  public SysReportsImpl sysReports = null;
  public ReportTypeImpl report = null;
  /**
   * Cursors start at 0, but every lookup here indexes from 1, so call the matching reset method
   * before the first read.
   */
  public int useSourceIndex = 0;
  public int reportParamIndex = 0;
  public int reportFunctionIndex = 0;
  /**
   * A snapshot of the report's auto-run type taken at construction; toXml writes this value, and
   * setAutoRunType does not refresh it.
   */
  public int cachedAutoRunType = -1;
  /**
   * Starts true only when the report's auto-run mode is 2, and setAutoRunEnabled ignores changes
   * in every other mode.
   */
  public boolean autoRunEnabled = false;
  public String extraInfo = null;
  private String reportKey = null;
  /**
   * Stays empty if the project lookup fails or finds nothing, in which case the built paths become
   * relative.
   */
  private String basePath = "";

  public ReportRunConfig(String reportKey, SysReportsImpl sysReports, ReportTypeImpl report) {
    this.reportKey = reportKey;
    this.sysReports = sysReports;
    this.report = report;
    cachedAutoRunType = report.getAutoRunType();
    autoRunEnabled = (report.getAutoRun() == 2);
    // A lookup failure is swallowed so that construction always succeeds; report must be non-null,
    // because it was already dereferenced above.
    ProjectManager pm = ProjectManager.getInstance();
    try {
      ProjectInfo pi = pm.getProject(reportKey);
      if (pi != null) basePath = pi.getPath();
    }
    catch (Exception ex) {}
  }

  public String getReportName() {
    String nm = this.report.getName();
    // Lowercased for display and for toString; a null name passes through unchanged.
    if (nm != null) nm = nm.toLowerCase();
    return nm;
  }

  public String getReportDisplayName() {
    return this.report.getDisplayName();
  }

  public String getReportInfoDesc() {
    return this.report.getReportInfoDesc();
  }

  public void setReportInfoDesc(String desc) {
    this.report.setReportInfoDesc(desc);
  }

  public String getReportPath() {
    return this.report.getPath();
  }

  /**
   * No separator is inserted after basePath, so it must end with one; for example, basePath "/p/"
   * and name "Sales" on Unix give "/p/reports/Sales.yrf", with the name's case kept.
   */
  public String getReportFilePath() {
    return new StringBuffer()
    .append(basePath)
    .append("reports")
    .append(File.separator)
    .append(this.report.getName())
    .append(".yrf").toString();
  }

  /**
   * Like the report path, this relies on basePath ending in a separator; the result always ends
   * with one.
   */
  public String getHistoryDirPath() {
    return new StringBuffer()
    .append(basePath)
    .append("historyrpts")
    .append(File.separator).toString();
  }

  public int getReportType() {
    return this.report.getType();
  }

  public int getAutoRun() {
    return this.report.getAutoRun();
  }

  public void setAutoRun(int v) {
    this.report.setAutoRun(v);
  }

  public boolean isAutoRunEnabled() {
    return this.autoRunEnabled;
  }

  public void setAutoRunEnabled(boolean v) {
    // Toggling only takes effect when the report's auto-run mode is 2.
    if (this.report.getAutoRun() == 2)
      this.autoRunEnabled = v;
  }

  public String getExtraInfo() {
    return this.extraInfo;
  }

  public void setExtraInfo(String extraInfo) {
    this.extraInfo = extraInfo;
  }

  public String getReportKey() {
    return this.reportKey;
  }

  public int getAutoRunType() {
    return this.report.getAutoRunType();
  }

  public void setAutoRunType(int v) {
    this.report.setAutoRunType(v);
  }

  public int getCachedAutoRunType() {
    return this.cachedAutoRunType;
  }

  public void setCachedAutoRunType(int v) {
    this.cachedAutoRunType = v;
  }

  private boolean isAlreadyRun() {
    return this.report.getAlreadyRun();
  }

  private void setAlreadyRun(boolean v) {
    this.report.setAlreadyRun(v);
  }

  /**
   * True once the cursor passes the count; with 3 sources, indices 1 to 3 are readable and the
   * third next call makes it 4.
   */
  public boolean noMoreUseSources() {
    return this.useSourceIndex > report.getUseSources(ROOT).get_$UseSourceCount();
  }

  /**
   * Linear scan over the 1-based catalog list, matching names case-insensitively, and the first
   * match wins; it throws if no entry matches.
   */
  private DataSourceTypeImpl getDataSource(String dataSourceName) throws Exception {
    int ndataSourceCount = this.sysReports.getDataSourceSets(ROOT).get_$DataSourceCount();
    for (int i = 1; i <= ndataSourceCount; i++) {
      String sourceName = this.sysReports.getDataSourceSets(ROOT).getDataSource(i).getSourceName();
      if (sourceName.equalsIgnoreCase(dataSourceName)) {
        return (DataSourceTypeImpl)this.sysReports.getDataSourceSets(ROOT).getDataSource(i);
      }
    }
    throw new Exception("没有找到数据源！");
  }

  public void resetUseSourceIndex() {
    this.useSourceIndex = ROOT; // 1
  }

  public void nextUseSource() {
    this.useSourceIndex++;
  }

  /**
   * Throws if the current name has no catalog entry, so a report naming an undefined source stops
   * the iteration with an exception.
   */
  public DataSourceWrapper getCurrentDataSource() throws Exception {
    String dataSourceName = report.getUseSources(ROOT).getUseSource(useSourceIndex).getName();
    DataSourceTypeImpl tmp = getDataSource(dataSourceName);
    return new DataSourceWrapper(sysReports, tmp);
  }

  public String getCurrentUseSourceName() throws Exception {
    return report.getUseSources(ROOT).getUseSource(useSourceIndex).getName();
  }

  public boolean noMoreReportParams() {
    return this.reportParamIndex > this.report.getReportParams(ROOT).get_$ReportParamCount();
  }

  /**
   * Same scan as the data-source lookup: the first case-insensitive name match is returned, and a
   * miss throws with the name in the message.
   */
  private ParamTypeImpl findParam(String paramName) throws Exception {
    int nParamCount = this.sysReports.getParams(ROOT).get_$ParamCount();
    for (int i = 1; i <= nParamCount; i++) {
      String nm = this.sysReports.getParams(ROOT).getParam(i).getName();
      if (nm.equalsIgnoreCase(paramName)) {
        return (ParamTypeImpl)this.sysReports.getParams(ROOT).getParam(i);
      }
    }
    throw new Exception("Parameter not be find:" + paramName);
  }

  public void resetReportParamIndex() {
    this.reportParamIndex = ROOT;
  }

  public void nextReportParam() {
    this.reportParamIndex++;
  }

  /**
   * Resolves the parameter named at the current cursor position against the catalog and wraps the
   * result.
   */
  public ParamInfo getCurrentReportParam() throws Exception {
    String paramName = this.report.getReportParams(ROOT).
        getReportParam(this.reportParamIndex).getName();
    ParamTypeImpl tmp = findParam(paramName);
    return new ParamInfo(tmp);
  }

  public String getCurrentReportParamName() {
    return this.report.getReportParams(ROOT).getReportParam(this.reportParamIndex).getName();
  }

  public boolean noMoreReportFunctions() {
    return this.reportFunctionIndex > this.report.getReportFunctions(ROOT).get_$ReportFunctionCount();
  }

  /**
   * Same first-match, case-insensitive scan over the catalog's functions, throwing when nothing
   * matches.
   */
  private FunctionTypeImpl findFunction(String functionName) throws Exception {
    int nFunctionCount = this.sysReports.getFunctions(ROOT).get_$FunctionCount();
    for (int i = 1; i <= nFunctionCount; i++) {
      String nm = this.sysReports.getFunctions(1).getFunction(i).getName();
      if (nm.equalsIgnoreCase(functionName)) {
        return (FunctionTypeImpl)this.sysReports.getFunctions(ROOT).getFunction(i);
      }
    }
    throw new Exception("Parameters not be find!");
  }

  public void resetReportFunctionIndex() {
    this.reportFunctionIndex = ROOT;
  }

  public void nextReportFunction() {
    this.reportFunctionIndex++;
  }

  /**
   * Resolves the function named at the current cursor position against the catalog.
   */
  public FunctionXml getCurrentReportFunction() throws Exception {
    String functionName = this.report.getReportFunctions(ROOT).getReportFunction(this.reportFunctionIndex).getName();
    FunctionTypeImpl tmp = findFunction(functionName);
    return new FunctionXml(tmp);
  }

  public String getCurrentReportFunctionName() {
    return this.report.getReportFunctions(ROOT).getReportFunction(this.reportFunctionIndex).getName();
  }

  public String toString() {
    return getReportName();
  }

  /**
   * Produces a Report element with name, path, display name, type and the cached auto-run type,
   * followed by one UseSource child per listed source in order; attribute values are appended as
   * they are.
   */
  public StringBuffer toXml() {
    StringBuffer sb = new StringBuffer();
    sb.append("<Report Name=\"").append(this.report.getName()).append("\" Path=\"").append(this.report.
        getPath()).append("\" DisplayName=\"").append(this.report.getDisplayName()).append("\" Type=\"").
        append(this.report.getType()).append("\" AutoRunType=\"").append(this.cachedAutoRunType).append("\" >");

    sb.append("<UseSources>");
    for (int i = ROOT; i <= this.report.getUseSources(ROOT).get_$UseSourceCount(); i++) {
      sb.append("<UseSource Name=\"").append(this.report.getUseSources(ROOT).getUseSource(i).getName());
      sb.append("\"/>");
    }
    sb.append("</UseSources>");
    sb.append("</Report>");
    return sb;
  }

  /**
   * Mode 1 means timed; the schedule getters below return -1 in any other mode, so shouldRunNow
   * then returns false.
   */
  private boolean isAutoRunTimed() {
    return (this.report.getAutoRun() == 1);
  }

  public int getWeekNum7() {
    if (isAutoRunTimed()) {
      return this.report.getRunTimeOperation(ROOT).getWeekNum();
    }
    return -1;
  }

  /**
   * Setters create the run-time operation on demand, whatever the current auto-run mode.
   */
  public void setWeekNum7(int week) {
    ensureRunTimeOperation();
    this.report.getRunTimeOperation(ROOT).setWeekNum(week);
  }

  public int getDayNum7() {
    if (isAutoRunTimed()) {
      return this.report.getRunTimeOperation(ROOT).getDayNum();
    }
    return -1;
  }

  public void setDayNum7(int v) {
    ensureRunTimeOperation();
    this.report.getRunTimeOperation(ROOT).setDayNum(v);
  }

  public int getHourNum7() {
    if (isAutoRunTimed()) {
      return this.report.getRunTimeOperation(ROOT).getHourNum();
    }
    return -1;
  }

  public void setHourNum7(int v) {
    ensureRunTimeOperation();
    this.report.getRunTimeOperation(ROOT).setHourNum(v);
  }

  public int getMinuteNum7() {
    if (isAutoRunTimed()) {
      return this.report.getRunTimeOperation(ROOT).getMinuteNum();
    }
    return -1;
  }

  public void setMinuteNum7(int v) {
    ensureRunTimeOperation();
    this.report.getRunTimeOperation(ROOT).setMinuteNum(v);
  }

  public int getTimeType7() {
    if (isAutoRunTimed()) {
      return this.report.getRunTimeOperation(ROOT).getTimeType();
    }
    return -1;
  }

  /**
   * Attaches an empty run-time operation if the report has none, so the setters never dereference
   * null.
   */
  private void ensureRunTimeOperation() {
    RunTimeOperationType ro2 = this.report.getRunTimeOperation(ROOT);
    if (ro2 == null) {
      ro2 = new RunTimeOperationTypeImpl();
      this.report.setRunTimeOperation(ro2);
    }
  }

  public void setTimeType7(int v) {
    ensureRunTimeOperation();
    this.report.getRunTimeOperation(ROOT).setTimeType(v);
  }

  /**
   * Fires once per hour at the target minute: at 10:15 with target 15, the first call sets the
   * flag and returns true, and later calls in that minute return false. At 10:16 the flag is
   * cleared, ready for 11:15.
   */
  private boolean checkMinuteMatch(GregorianCalendar calendar) {
    int min = calendar.get(Calendar.MINUTE);
    int realMin = getMinuteNum7();
    if (min != realMin) {
      setAlreadyRun(false);
    }
    boolean b = (min == realMin) && (!isAlreadyRun());
    if (b)
      setAlreadyRun(true);
    return b;
  }

  /**
   * Daily trigger; any mismatch in hour or minute clears the flag, so the next exact
   * hour-and-minute match can fire again.
   */
  private boolean checkHourMinuteMatch(GregorianCalendar calendar) {
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    int min = calendar.get(Calendar.MINUTE);

    int realMin = getMinuteNum7();
    int realHour = getHourNum7();
    if (hour != realHour) {
      setAlreadyRun(false);
    }
    else if (min != realMin) {
      setAlreadyRun(false);
    }
    boolean b = (hour == realHour) && (min == realMin) &&
        (!isAlreadyRun());
    if (b)
      setAlreadyRun(true);
    return b;
  }

  /**
   * DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so the stored week number must use that
   * numbering to ever match.
   */
  private boolean checkDayHourMinuteMatch(GregorianCalendar calendar) {
    int week = calendar.get(Calendar.DAY_OF_WEEK);
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    int min = calendar.get(Calendar.MINUTE);

    // 目标分钟数
    int realMin = getMinuteNum7();
    // 目标小时数
    int realHour = getHourNum7();
    // 目标星期的日子
    int realWeek = getWeekNum7();

    if (week != realWeek) {
      setAlreadyRun(false);
    }
    else if (hour != realHour) {
      setAlreadyRun(false);
    }
    else if (min != realMin) {
      setAlreadyRun(false);
    }
    boolean b = (week == realWeek) && (hour == realHour) && (min == realMin) &&
        (!isAlreadyRun());
    if (b)
      setAlreadyRun(true);
    return b;
  }

  /**
   * Monthly trigger on DAY_OF_MONTH, which runs from 1 to 31; a target day missing from a month
   * never matches in that month.
   */
  private boolean checkDateMatch(GregorianCalendar calendar) {
    int day = calendar.get(Calendar.DAY_OF_MONTH);
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    int min = calendar.get(Calendar.MINUTE);

    // 目标分钟数
    int realMin = getMinuteNum7();
    // 目标小时数
    int realHour = getHourNum7();
    // 目标日期
    int realDay = getDayNum7();
    if (day != realDay) {
      setAlreadyRun(false);
    }
    else if (hour != realHour) {
      setAlreadyRun(false);
    }
    else if (min != realMin) {
      setAlreadyRun(false);
    }
    boolean b = (day == realDay) && (hour == realHour) && (min == realMin) &&
        (!isAlreadyRun());
    if (b)
      setAlreadyRun(true);
    return b;
  }

  /**
   * Meant to be polled at least once a minute; the already-run flag stops repeated polls within
   * the matching minute from firing twice. Time types 0 to 3 select the minute, hour-and-minute,
   * weekday and day-of-month checks, and anything else returns false.
   */
  public boolean shouldRunNow() {
    Date date = new Date();
    GregorianCalendar calendar = new GregorianCalendar();
    calendar.setTime(date);
    // 自动运行类型
    int autoRunType = getTimeType7();
    if (autoRunType == 0) {
      return checkMinuteMatch(calendar);
    }
    else if (autoRunType == 1) {
      return checkHourMinuteMatch(calendar);
    }
    else if (autoRunType == 2) {
      return checkDayHourMinuteMatch(calendar);
    }
    else if (autoRunType == 3) {
      return checkDateMatch(calendar);
    }
    return false;
  }

  /**
   * Index of the single root element and of the first entry in every 1-based list used here.
   */
  static final int ROOT = 1;
}

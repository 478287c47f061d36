/*
 * Pairs one report definition with the system-wide report registry so the report can be scheduled
 * and run. Three 1-based cursors walk the report's use-sources, parameters and functions. For
 * each, the entry's name is looked up in the matching registry list by a case-insensitive scan,
 * and the result is wrapped in a handle. Schedule fields live on the report's run-time operation
 * and are read only when auto-run is 1. isDue picks a matcher by time type, and each matcher uses
 * the report's already-run flag. Callers reset a cursor, test it, fetch the handle, then advance.
 */
package com.calvitro.maxreports.core;

import com.calvitro.engine.control.autoclass.DataSourceTypeImpl;
import com.calvitro.engine.control.autoclass.FunctionTypeImpl;
import com.calvitro.engine.control.autoclass.ParamTypeImpl;
import com.calvitro.engine.control.autoclass.ReportTypeImpl;
import com.calvitro.engine.control.autoclass.RunTimeOperationType;
import com.calvitro.engine.control.autoclass.RunTimeOperationTypeImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.File;
import java.util.Date;
import java.util.GregorianCalendar;

public class ReportAutoRunner
{
  public SysReportsImpl sysReports = null;
  public ReportTypeImpl report = null;
  /**
   * Cursor into the report's use-sources. It starts at 0, which points at no entry until
   * resetUseSourceIndex sets it to 1.
   */
  public int useSourceIndex = 0;
  public int reportParamIndex = 0;
  public int reportFunctionIndex = 0;
  /**
   * Snapshot of the report's auto-run type taken at construction. toXml writes this copy, so
   * setAutoRunType changes the XML only if setCachedAutoRunType is also called.
   */
  public int cachedAutoRunType = -1;
  /**
   * True only if the report's auto-run value was 2 when this wrapper was built.
   */
  public boolean runOnceMode = false;

  public String note = null;

  public ReportAutoRunner(SysReportsImpl sysReports, ReportTypeImpl report)
  {
    this.sysReports = sysReports;
    this.report = report;
    this.cachedAutoRunType = this.report.getAutoRunType();
    this.runOnceMode = (this.report.getAutoRun() == 2);
  }

  public String getReportName()
  {
    String str = this.report.getName();
    // A null name is returned as null. toString returns this lowercased form, while toXml writes
    // the name in its stored case.
    if (str != null)
      str = str.toLowerCase();
    return str;
  }

  public String getReportDisplayName()
  {
    return this.report.getDisplayName();
  }

  public String getReportPath()
  {
    return this.report.getPath();
  }

  public String buildReportFilePath()
  {
    StringBuffer buffer = new StringBuffer();
    // No separator is added after rootPath, so it must end with one; with rootPath "R/", name
    // "sales" and '/' as separator, the result is "R/reports/sales.yrf".
    buffer.append(ReportInitPathFactory.rootPath).append("reports").append(File.separator).append(this.report.getName()).append(".yrf");
    return buffer.toString();
  }

  public String buildHistoryDirPath()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append(ReportInitPathFactory.rootPath).append("historyrpts").append(File.separator);
    return buffer.toString();
  }

  public int getReportType()
  {
    return this.report.getType();
  }

  public int getAutoRun()
  {
    return this.report.getAutoRun();
  }

  public void setAutoRun(int autoRun)
  {
    this.report.setAutoRun(autoRun);
  }

  public boolean isRunOnceMode()
  {
    return this.runOnceMode;
  }

  public void setRunOnceMode(boolean runOnceMode)
  {
    // Changes are ignored unless the report's auto-run value is currently 2, so the flag keeps its
    // old value in every other mode.
    if (this.report.getAutoRun() == 2)
      this.runOnceMode = runOnceMode;
  }

  public String getNote()
  {
    return this.note;
  }

  public void setNote(String note)
  {
    this.note = note;
  }

  public int getAutoRunType()
  {
    return this.report.getAutoRunType();
  }

  public void setAutoRunType(int autoRunType)
  {
    this.report.setAutoRunType(autoRunType);
  }

  public int getCachedAutoRunType()
  {
    return this.cachedAutoRunType;
  }

  public void setCachedAutoRunType(int autoRunType)
  {
    this.cachedAutoRunType = autoRunType;
  }

  private boolean isAlreadyRun()
  {
    return this.report.getAlreadyRun();
  }

  private void setAlreadyRun(boolean alreadyRun)
  {
    this.report.setAlreadyRun(alreadyRun);
  }

  public synchronized boolean hasMoreUseSources()
  {
    // Turns true once the cursor has moved past the last entry. With 3 use-sources, indices 1 to 3
    // give false and 4 gives true, so loops run while this is false.
    return this.useSourceIndex > this.report.getUseSources(1).get_$UseSourceCount();
  }

  private DataSourceTypeImpl getDataSource(String sourceName) throws Exception
  {
    // Linear case-insensitive scan in which the first match wins among duplicate names. No match
    // throws a plain Exception instead of returning null.
    for (int i = 1; i <= this.sysReports.getDataSourceSets(1).get_$DataSourceCount(); i++)
      if (this.sysReports.getDataSourceSets(1).getDataSource(i).getSourceName().equalsIgnoreCase(sourceName))
        return (DataSourceTypeImpl)this.sysReports.getDataSourceSets(1).getDataSource(i);
    throw new Exception("没有找到数据源！");
  }

  public synchronized void resetUseSourceIndex()
  {
    this.useSourceIndex = 1;
  }

  public synchronized void nextUseSource()
  {
    this.useSourceIndex += 1;
  }

  public synchronized DataSourceWrapper getUseSourceHandle()
    throws Exception
  {
    // Reads the entry at the current cursor, so the caller must have reset the cursor and not yet
    // moved past the count.
    String str = this.report.getUseSources(1).getUseSource(this.useSourceIndex).getName();
    DataSourceTypeImpl dataSource = getDataSource(str);
    return new DataSourceWrapper(this.sysReports, dataSource);
  }

  public synchronized String getCurrentUseSourceName()
    throws Exception
  {
    return this.report.getUseSources(1).getUseSource(this.useSourceIndex).getName();
  }

  public synchronized boolean hasMoreReportParams()
  {
    // Same past-the-end rule as hasMoreUseSources, applied to the report's parameter list.
    return this.reportParamIndex > this.report.getReportParams(1).get_$ReportParamCount();
  }

  private ParamTypeImpl findParam(String paramName) throws Exception
  {
    // The registry's parameters are scanned case-insensitively and the first match wins. A missing
    // name throws, and the message includes that name.
    for (int i = 1; i <= this.sysReports.getParams(1).get_$ParamCount(); i++)
      if (this.sysReports.getParams(1).getParam(i).getName().equalsIgnoreCase(paramName))
        return (ParamTypeImpl)this.sysReports.getParams(1).getParam(i);
    throw new Exception("没有找到参数:" + paramName);
  }

  public synchronized void resetReportParamIndex()
  {
    this.reportParamIndex = 1;
  }

  public synchronized void nextReportParam()
  {
    this.reportParamIndex += 1;
  }

  public synchronized ParamInfo getReportParamHandle()
    throws Exception
  {
    // Resolves the parameter at the current cursor; the cursor must lie between 1 and the count.
    String str = this.report.getReportParams(1).getReportParam(this.reportParamIndex).getName();
    ParamTypeImpl param = findParam(str);
    return new ParamInfo(param);
  }

  public synchronized String getCurrentReportParamName()
  {
    return this.report.getReportParams(1).getReportParam(this.reportParamIndex).getName();
  }

  public synchronized boolean hasMoreReportFunctions()
  {
    // Same past-the-end rule as hasMoreUseSources, applied to the report's function list.
    return this.reportFunctionIndex > this.report.getReportFunctions(1).get_$ReportFunctionCount();
  }

  private FunctionTypeImpl findFunction(String functionName) throws Exception
  {
    // Case-insensitive scan of the registry's functions in which the first match wins; no match
    // throws.
    for (int i = 1; i <= this.sysReports.getFunctions(1).get_$FunctionCount(); i++)
      if (this.sysReports.getFunctions(1).getFunction(i).getName().equalsIgnoreCase(functionName))
        return (FunctionTypeImpl)this.sysReports.getFunctions(1).getFunction(i);
    throw new Exception("没有找到参数！");
  }

  public synchronized void resetReportFunctionIndex()
  {
    this.reportFunctionIndex = 1;
  }

  public synchronized void nextReportFunction()
  {
    this.reportFunctionIndex += 1;
  }

  public synchronized FunctionInfoXml getReportFunctionHandle()
    throws Exception
  {
    String str = this.report.getReportFunctions(1).getReportFunction(this.reportFunctionIndex).getName();
    FunctionTypeImpl function = findFunction(str);
    return new FunctionInfoXml(function);
  }

  public synchronized String getCurrentReportFunctionName()
  {
    return this.report.getReportFunctions(1).getReportFunction(this.reportFunctionIndex).getName();
  }

  public String toString() {
    return getReportName();
  }

  public StringBuffer toXml() {
    // Attribute values are appended as they are. Only the use-source names are listed; parameters
    // and functions are left out.
    StringBuffer xml = new StringBuffer("<Report Name=\"");
    xml.append(this.report.getName());
    xml.append("\" Path=\"");
    xml.append(this.report.getPath());
    xml.append("\" DisplayName=\"");
    xml.append(this.report.getDisplayName());
    xml.append("\" Type=\"");
    xml.append(this.report.getType());
    xml.append("\" AutoRunType=\"");
    xml.append(this.cachedAutoRunType);
    xml.append("\" >");
    xml.append("<UseSources>");
    for (int i = 1; i <= this.report.getUseSources(1).get_$UseSourceCount(); i++) {
      xml.append("<UseSource Name=\"");
      xml.append(this.report.getUseSources(1).getUseSource(i).getName());
      xml.append("\"/>");
    }
    xml.append("</UseSources>");
    xml.append("</Report>");
    return xml;
  }

  private boolean isAutoRunTimed() {
    // Each schedule getter below returns -1 unless auto-run is exactly 1, and that is how isDue
    // ends up false for reports that are not timed.
    return this.report.getAutoRun() == 1;
  }

  public int getWeekNum3() {
    if (isAutoRunTimed()) {
      return this.report.getRunTimeOperation(1).getWeekNum();
    }
    return -1;
  }

  public void setWeekNum3(int weekNum) {
    // The setters create the run-time operation on demand, so they work in any auto-run mode. The
    // getters still return -1 until auto-run is 1.
    ensureRunTimeOperation();
    this.report.getRunTimeOperation(1).setWeekNum(weekNum);
  }

  public int getDayNum3() {
    if (isAutoRunTimed()) {
      return this.report.getRunTimeOperation(1).getDayNum();
    }
    return -1;
  }

  public void setDayNum3(int dayNum) {
    ensureRunTimeOperation();
    this.report.getRunTimeOperation(1).setDayNum(dayNum);
  }

  public int getHourNum3() {
    if (isAutoRunTimed()) {
      return this.report.getRunTimeOperation(1).getHourNum();
    }
    return -1;
  }

  public void setHourNum3(int hourNum) {
    ensureRunTimeOperation();
    this.report.getRunTimeOperation(1).setHourNum(hourNum);
  }

  public int getMinuteNum3() {
    if (isAutoRunTimed()) {
      return this.report.getRunTimeOperation(1).getMinuteNum();
    }
    return -1;
  }

  public void setMinuteNum3(int minuteNum) {
    ensureRunTimeOperation();
    this.report.getRunTimeOperation(1).setMinuteNum(minuteNum);
  }

  public int getTimeType3() {
    if (isAutoRunTimed()) {
      return this.report.getRunTimeOperation(1).getTimeType();
    }
    return -1;
  }

  private void ensureRunTimeOperation() {
    // The report's run-time operation is created only when absent, so values already set on it are
    // kept.
    RunTimeOperationType runTimeOperation = this.report.getRunTimeOperation(1);
    if (runTimeOperation == null) {
      runTimeOperation = new RunTimeOperationTypeImpl();
      this.report.setRunTimeOperation(runTimeOperation);
    }
  }

  public void setTimeType3(int timeType) {
    ensureRunTimeOperation();
    this.report.getRunTimeOperation(1).setTimeType(timeType);
  }

  // Calendar fields: 5 = DAY_OF_MONTH, 7 = DAY_OF_WEEK, 11 = HOUR_OF_DAY, 12 = MINUTE.
  // Each matcher fires once per matching moment, tracked through the report's already-run flag.
  private boolean matchesMinute(GregorianCalendar calendar) {
    // With a target of 30, the first call at 10:30 sets the flag and returns true, and later calls
    // in 10:30 return false. A call at 10:31 clears the flag, so 11:30 fires again. The flag is
    // cleared only by a call that sees a time not matching, so polling must include such a moment
    // between firings.
    int minute = calendar.get(12);
    int targetMinute = getMinuteNum3();
    if (minute != targetMinute) {
      setAlreadyRun(false);
    }
    boolean matched = (minute == targetMinute) && (!isAlreadyRun());
    if (matched)
      setAlreadyRun(true);
    return matched;
  }

  private boolean matchesHourMinute(GregorianCalendar calendar) {
    int hour = calendar.get(11);
    int minute = calendar.get(12);
    int targetMinute = getMinuteNum3();
    int targetHour = getHourNum3();

    // Any field that differs clears the flag. The flag stays set only while the hour and the
    // minute both still match the target.
    if (hour != targetHour) {
      setAlreadyRun(false);
    } else if (minute != targetMinute) {
      setAlreadyRun(false);
    }
    boolean matched = (hour == targetHour) && (minute == targetMinute) && (!isAlreadyRun());
    if (matched)
      setAlreadyRun(true);
    return matched;
  }

  private boolean matchesWeekDayTime(GregorianCalendar calendar)
  {
    // Calendar days of the week run from 1 for Sunday to 7 for Saturday, so a week number outside
    // 1 to 7 never matches.
    int weekDay = calendar.get(7);
    int hour = calendar.get(11);
    int minute = calendar.get(12);
    int targetWeekDay = getWeekNum3();
    int targetMinute = getMinuteNum3();
    int targetHour = getHourNum3();
    if (weekDay != targetWeekDay)
      setAlreadyRun(false);
    else if (hour != targetHour)
      setAlreadyRun(false);
    else if (minute != targetMinute) {
      setAlreadyRun(false);
    }
    boolean matched = (weekDay == targetWeekDay) && (hour == targetHour) && (minute == targetMinute) && (!isAlreadyRun());
    if (matched)
      setAlreadyRun(true);
    return matched;
  }

  private boolean matchesMonthDayTime(GregorianCalendar calendar) {
    // The day of the month is compared exactly, so a target of 31 never fires in a month with
    // fewer days, and 0 or -1 never fires at all.
    int day = calendar.get(5);
    int hour = calendar.get(11);
    int minute = calendar.get(12);
    int targetDay = getDayNum3();
    int targetMinute = getMinuteNum3();
    int targetHour = getHourNum3();
    if (day != targetDay)
      setAlreadyRun(false);
    else if (hour != targetHour)
      setAlreadyRun(false);
    else if (minute != targetMinute) {
      setAlreadyRun(false);
    }
    boolean matched = (day == targetDay) && (hour == targetHour) && (minute == targetMinute) && (!isAlreadyRun());
    if (matched)
      setAlreadyRun(true);
    return matched;
  }

  public boolean isDue() {
    // Reads the current local time once and passes the calendar to the chosen matcher, so all its
    // fields come from the same moment.
    Date now = new Date();
    GregorianCalendar calendar = new GregorianCalendar();
    calendar.setTime(now);
    // When auto-run is not 1 this is -1, and the method falls through to false. Time types outside
    // 0 to 3 also give false.
    int timeType = getTimeType3();
    if (timeType == 0)
      return matchesMinute(calendar);
    if (timeType == 1)
      return matchesHourMinute(calendar);
    if (timeType == 2)
      return matchesWeekDayTime(calendar);
    if (timeType == 3)
      return matchesMonthDayTime(calendar);
    return false;
  }
}

/*
 * Wraps one report definition from a shared report catalogue together with its project root. It
 * exposes the report's properties, resolves the names the report references, and decides when the
 * report is due to run automatically. Three cursors walk the report's use-source, parameter and
 * function name lists from index 1, and each current name is resolved case-insensitively against
 * the catalogue-wide lists in sysReports. Schedule values live in the report's run-time operation
 * object, and isDue compares them with the clock, using the report's already-run flag so each
 * matching period fires once.
 */
package com.calvitro.Oo00000O00OO0o00000ooO.project;

import com.calvitro.engine.control.autoclass.DataSourceTypeImpl;
import com.calvitro.engine.control.autoclass.FunctionTypeImpl;
import com.calvitro.engine.control.autoclass.ParamTypeImpl;
import com.calvitro.engine.control.autoclass.ReportTypeImpl;
import com.calvitro.engine.control.autoclass.RunTimeOperationType;
import com.calvitro.engine.control.autoclass.RunTimeOperationTypeImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;

import java.io.File;
import java.util.Date;
import java.util.GregorianCalendar;

public class ScheduledReport
{
  public SysReportsImpl sysReports = null;
  public ReportTypeImpl report = null;
  /**
   * Cursor into the report's use-source list; it starts at 0, so resetUseSourceIndex must run
   * before getCurrentUseSource, since entries are counted from 1 as in toXml.
   */
  public int useSourceIndex = 0;
  public int reportParamIndex = 0;
  public int reportFunctionIndex = 0;
  /**
   * Snapshot of the report's auto-run type taken in the constructor; setAutoRunType changes only
   * the report, so toXml keeps writing this copy until setCachedAutoRunType updates it.
   */
  public int cachedAutoRunType = -1;
  /**
   * True only when the report's auto-run value was 2 at construction; setAutoRunFlag cannot change
   * it otherwise.
   */
  public boolean autoRunFlag = false;
  public String tag = null;
  private String reportKey = null;
  /**
   * Project root prefix for the report and history paths; stays empty if the project lookup fails
   * or returns null.
   */
  private String basePath = "";

  public ScheduledReport(String key, SysReportsImpl sysReports, ReportTypeImpl report)
  {
    this.reportKey = key;
    this.sysReports = sysReports;
    this.report = report;
    this.cachedAutoRunType = report.getAutoRunType();
    this.autoRunFlag = (report.getAutoRun() == 2);

    ReportProjectManager m = ReportProjectManager.getInstance();
    // Any failure looking up the project is swallowed, leaving basePath empty so the derived paths
    // become relative.
    try
    {
      ProjectInfo info = m.getProject(key);
      if (info != null)
        this.basePath = info.getRootPath();
    }
    catch (Exception e)
    {
    }
  }

  public String getReportName()
  {
    String name = this.report.getName();
    // Lower-cased for display and toString only; getReportFilePath and toXml use the name
    // unchanged.
    if (name != null) name = name.toLowerCase();
    return name;
  }

  public String getReportDisplayName()
  {
    return this.report.getDisplayName();
  }

  public String getReportInfoDesc()
  {
    return this.report.getReportInfoDesc();
  }

  public void setReportInfoDesc(String desc)
  {
    this.report.setReportInfoDesc(desc);
  }

  public String getReportPath()
  {
    return this.report.getPath();
  }

  public String getReportFilePath()
  {
    // The root is joined with no separator added, so it must already end with one; root "/p/" and
    // name "Sales" give "/p/reports/Sales.yrf" on Unix.
    return new StringBuffer().append(this.basePath).append("reports").append(File.separator).append(this.report.getName()).append(".yrf").toString();
  }

  public String getHistoryDirPath()
  {
    return new StringBuffer().append(this.basePath).append("historyrpts").append(File.separator).toString();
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

  public boolean getAutoRunFlag()
  {
    return this.autoRunFlag;
  }

  public void setAutoRunFlag(boolean b)
  {
    // Ignored unless the report's auto-run value is 2, the same rule the constructor uses to set
    // the flag.
    if (this.report.getAutoRun() == 2)
      this.autoRunFlag = b;
  }

  public String getTag()
  {
    return this.tag;
  }

  public void setTag(String tag)
  {
    this.tag = tag;
  }

  public String getReportKey()
  {
    return this.reportKey;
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

  /**
   * The already-run flag is kept on the report object rather than here, and all four schedule
   * checks read and write it.
   */
  private boolean getAlreadyRun()
  {
    return this.report.getAlreadyRun();
  }

  private void setAlreadyRun(boolean alredyRun)
  {
    this.report.setAlreadyRun(alredyRun);
  }

  // True once the index has moved past the last use source.
  public boolean hasMoreUseSources()
  {
    return this.useSourceIndex > this.report.getUseSources(1).get_$UseSourceCount();
  }

  private DataSourceTypeImpl getDataSource(String name) throws Exception
  {
    // Linear, case-insensitive scan of the catalogue's data sources from 1 to count; the first
    // match wins and no match throws.
    for (int i = 1; i <= this.sysReports.getDataSourceSets(1).get_$DataSourceCount(); i++)
    {
      if (this.sysReports.getDataSourceSets(1).getDataSource(i).getSourceName().equalsIgnoreCase(name))
        return (DataSourceTypeImpl)this.sysReports.getDataSourceSets(1).getDataSource(i);
    }

    throw new Exception("没有找到数据源！");
  }

  public void resetUseSourceIndex()
  {
    this.useSourceIndex = 1;
  }

  public void nextUseSource()
  {
    this.useSourceIndex += 1;
  }

  public DataSourceAccessor getCurrentUseSource() throws Exception
  {
    // Resolves the current cursor name against the catalogue, so it throws if the name is absent
    // there; a new accessor is built on each call.
    String sName = this.report.getUseSources(1).getUseSource(this.useSourceIndex).getName();
    DataSourceTypeImpl u = getDataSource(sName);
    return new DataSourceAccessor(this.sysReports, u);
  }

  public String getCurrentUseSourceName() throws Exception
  {
    // Reads the name only, without the catalogue lookup, so unlike getCurrentUseSource it does not
    // fail for an unknown source.
    return this.report.getUseSources(1).getUseSource(this.useSourceIndex).getName();
  }

  // True once the index has moved past the last report parameter.
  public boolean hasMoreParams()
  {
    return this.reportParamIndex > this.report.getReportParams(1).get_$ReportParamCount();
  }

  private ParamTypeImpl findParam(String name) throws Exception
  {
    // Same first-match, case-insensitive scan as getDataSource, over the catalogue parameters; the
    // exception text includes the missing name.
    for (int i = 1; i <= this.sysReports.getParams(1).get_$ParamCount(); i++)
    {
      if (this.sysReports.getParams(1).getParam(i).getName().equalsIgnoreCase(name))
        return (ParamTypeImpl)this.sysReports.getParams(1).getParam(i);
    }
    throw new Exception(new StringBuffer().append("Parameter not be find:").append(name).toString());
  }

  public void resetParamIndex()
  {
    this.reportParamIndex = 1;
  }

  public void nextParam()
  {
    this.reportParamIndex += 1;
  }

  public ParamInfo getCurrentParam()
    throws Exception
  {
    // Throws through findParam when the report names a parameter the catalogue lacks.
    String pName = this.report.getReportParams(1).getReportParam(this.reportParamIndex).getName();
    ParamTypeImpl p = findParam(pName);
    return new ParamInfo(p);
  }

  public String getCurrentParamName()
  {
    return this.report.getReportParams(1).getReportParam(this.reportParamIndex).getName();
  }

  // True once the index has moved past the last report function.
  public boolean hasMoreFunctions()
  {
    return this.reportFunctionIndex > this.report.getReportFunctions(1).get_$ReportFunctionCount();
  }

  private FunctionTypeImpl findFunction(String name) throws Exception
  {
    // Same lookup pattern over the catalogue functions.
    for (int i = 1; i <= this.sysReports.getFunctions(1).get_$FunctionCount(); i++)
    {
      if (this.sysReports.getFunctions(1).getFunction(i).getName().equalsIgnoreCase(name))
        return (FunctionTypeImpl)this.sysReports.getFunctions(1).getFunction(i);
    }
    throw new Exception("Parameters not be find!");
  }

  public void resetFunctionIndex()
  {
    this.reportFunctionIndex = 1;
  }

  public void nextFunction()
  {
    this.reportFunctionIndex += 1;
  }

  public FunctionDescriptor getCurrentFunction() throws Exception
  {
    String pName = this.report.getReportFunctions(1).getReportFunction(this.reportFunctionIndex).getName();
    FunctionTypeImpl p = findFunction(pName);
    return new FunctionDescriptor(p);
  }

  public String getCurrentFunctionName()
  {
    return this.report.getReportFunctions(1).getReportFunction(this.reportFunctionIndex).getName();
  }

  public String toString()
  {
    return getReportName();
  }

  public StringBuffer toXml()
  {
    // AutoRunType is written from the cached copy, not the report's live value; use sources follow
    // in list order.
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
    for (int i = 1; i <= this.report.getUseSources(1).get_$UseSourceCount(); i++)
    {
      xml.append("<UseSource Name=\"");
      xml.append(this.report.getUseSources(1).getUseSource(i).getName());
      xml.append("\"/>");
    }
    xml.append("</UseSources>");

    xml.append("</Report>");

    return xml;
  }

  private boolean isTimedAutoRun()
  {
    // Value 1 marks a timed schedule; every schedule getter below returns -1 otherwise, which
    // makes isDue return false.
    return this.report.getAutoRun() == 1;
  }

  public int getAutoRunWeek()
  {
    if (isTimedAutoRun())
      return this.report.getRunTimeOperation(1).getWeekNum();

    return -1;
  }

  public void setAutoRunWeek(int week)
  {
    // Setters create the run-time operation on demand, so they work even when the auto-run value
    // is not 1, whereas the getters hide the values in that case.
    ensureRunTimeOperation();
    this.report.getRunTimeOperation(1).setWeekNum(week);
  }

  public int getAutoRunDay()
  {
    if (isTimedAutoRun())
      return this.report.getRunTimeOperation(1).getDayNum();

    return -1;
  }

  public void setAutoRunDay(int day)
  {
    ensureRunTimeOperation();
    this.report.getRunTimeOperation(1).setDayNum(day);
  }

  public int getAutoRunHour()
  {
    if (isTimedAutoRun())
      return this.report.getRunTimeOperation(1).getHourNum();

    return -1;
  }

  public void setAutoRunHour(int hour)
  {
    ensureRunTimeOperation();
    this.report.getRunTimeOperation(1).setHourNum(hour);
  }

  public int getAutoRunMinute()
  {
    if (isTimedAutoRun())
      return this.report.getRunTimeOperation(1).getMinuteNum();

    return -1;
  }

  public void setAutoRunMinute(int minute)
  {
    ensureRunTimeOperation();
    this.report.getRunTimeOperation(1).setMinuteNum(minute);
  }

  public int getAutoRunTimeType()
  {
    if (isTimedAutoRun())
      return this.report.getRunTimeOperation(1).getTimeType();

    return -1;
  }

  private void ensureRunTimeOperation()
  {
    RunTimeOperationType o = this.report.getRunTimeOperation(1);
    if (o == null)
    {
      o = new RunTimeOperationTypeImpl();
      this.report.setRunTimeOperation(o);
    }
  }

  public void setAutoRunTimeType(int timeType)
  {
    ensureRunTimeOperation();
    this.report.getRunTimeOperation(1).setTimeType(timeType);
  }

  // The already-run flag is cleared when the time no longer matches,
  // so a report fires only once per matching period.
  private boolean checkMinuteMatch(GregorianCalendar cal)
  {
    // Field 12 is Calendar.MINUTE: with minute 15 stored, the first poll in minute 15 of any hour
    // returns true and sets the flag, later polls in that minute return false, and minute 16
    // clears it.
    int m = cal.get(12);
    int mm = getAutoRunMinute();

    if (m != mm)
      setAlreadyRun(false);

    boolean b = (m == mm) && (!getAlreadyRun());

    if (b)
      setAlreadyRun(true);

    return b;
  }

  private boolean checkHourMatch(GregorianCalendar cal)
  {
    // Fields 11 and 12 are HOUR_OF_DAY and MINUTE; for a stored 14:30 the report fires once at
    // 14:30 each day, and any other hour or minute clears the flag.
    int h = cal.get(11);
    int m = cal.get(12);

    int mm = getAutoRunMinute();
    int hh = getAutoRunHour();

    if (h != hh)
      setAlreadyRun(false);
    else if (m != mm)
      setAlreadyRun(false);

    boolean b = (h == hh) && (m == mm) && (!getAlreadyRun());

    if (b)
      setAlreadyRun(true);

    return b;
  }

  private boolean checkWeekMatch(GregorianCalendar cal)
  {
    // Field 7 is DAY_OF_WEEK, which Calendar counts from Sunday as 1, so the stored week number is
    // compared on that scale.
    int w = cal.get(7);
    int h = cal.get(11);
    int m = cal.get(12);

    int ww = getAutoRunWeek();
    int mm = getAutoRunMinute();
    int hh = getAutoRunHour();

    // The flag is cleared as soon as any one of the three fields differs, so the next full match
    // fires again.
    if (w != ww)
      setAlreadyRun(false);
    else if (h != hh)
      setAlreadyRun(false);
    else if (m != mm)
      setAlreadyRun(false);

    boolean b = (w == ww) && (h == hh) && (m == mm) && (!getAlreadyRun());

    if (b)
      setAlreadyRun(true);

    return b;
  }

  private boolean checkDayMatch(GregorianCalendar cal)
  {
    // Field 5 is DAY_OF_MONTH, compared with the stored day number together with hour and minute.
    int d = cal.get(5);
    int h = cal.get(11);
    int m = cal.get(12);

    int dd = getAutoRunDay();
    int mm = getAutoRunMinute();
    int hh = getAutoRunHour();

    if (d != dd)
      setAlreadyRun(false);
    else if (h != hh)
      setAlreadyRun(false);
    else if (m != mm)
      setAlreadyRun(false);

    boolean b = (d == dd) && (h == hh) && (m == mm) && (!getAlreadyRun());

    if (b)
      setAlreadyRun(true);

    return b;
  }

  public boolean isDue()
  {
    // The clock is read on each call, so a matching minute is only seen if the caller polls at
    // least once during it.
    Date t = new Date();
    GregorianCalendar tt = new GregorianCalendar();
    tt.setTime(t);

    // Types 0 to 3 select the minute, hour, week and day checks; any other value, including -1 for
    // non-timed reports, returns false without touching the already-run flag.
    int timeType = getAutoRunTimeType();

    if (timeType == 0)
    {
      return checkMinuteMatch(tt);
    }
    if (timeType == 1)
    {
      return checkHourMatch(tt);
    }

    if (timeType == 2)
    {
      return checkWeekMatch(tt);
    }

    if (timeType == 3)
    {
      return checkDayMatch(tt);
    }

    return false;
  }
}

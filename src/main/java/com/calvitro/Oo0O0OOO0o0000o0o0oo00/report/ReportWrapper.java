/*
 * Wraps one report definition (reportType) together with the system-wide report collection
 * (sysReports) and a project name, and resolves the project's path once, in the constructor. Three
 * 1-based cursors walk the report's use sources, parameters and functions through a reset,
 * has-more, current and advance cycle, and getCurrentDataSource, getCurrentParam and
 * getCurrentFunction resolve the current name case-insensitively against sysReports. Schedule
 * accessors read and write the run-time operation held by reportType. isDueNow picks one of four
 * matchers by time type, and those matchers share reportType's already-run flag so that a due
 * report fires once per matching minute.
 */
package com.calvitro.Oo0O0OOO0o0000o0o0oo00.report;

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

/**
 * 封装了一个报表，其中包括报表的名称，支持功能参数的索引，
 * 是否定时执行，执行的时间，是第几天，第几时，第几分。
 *
 * 这个包装类的功能相当于 ReportTypeImpl 的功能。
 * 只不过添加了 projectName ！
 */
public class ReportWrapper
{

    /////////////////////////////////////////////
    // Fields

    /** 系统报表集合引用 */
    public SysReportsImpl sysReports;
    /** 系统报表引用 */
    public ReportTypeImpl reportType;

    /** 使用的数据源的索引值 */
    public int useSourceIndex;

    /** 报表参数的索引值 */
    public int reportParamIndex;

    /** 报表的方法的索引的索引值 */
    public int reportFunctionIndex;

    /**
     * Copied from reportType in the constructor and written by toXml instead of the live value;
     * setAutoRunType changes reportType but not this copy, so the two can differ until
     * setCachedAutoRunType is called.
     */
    public int cachedAutoRunType;

    /**
     * 只有 AutoRun 为 2 时才可以修改。
     */
    public boolean autoRunEnabled;

    /**
     * Held only in this wrapper and never written to reportType or included in toXml.
     */
    public String note;

    private String projectName;

    /** 工程的路径 */
    private String projectPath;


    /////////////////////////////////////////////
    // Constructor

    /**
     * 构造报表封装对象，并根据工程名取得工程的路径。
     */
    public ReportWrapper(String projectName, SysReportsImpl sysReports,
                         ReportTypeImpl reportType)
    {
        // Every field is first reset to its default and then overwritten from the arguments, so
        // only the three cursors (0, one before the first 1-based item) and note keep these
        // defaults.
        this.sysReports = null;
        this.reportType = null;
        useSourceIndex = 0;
        reportParamIndex = 0;
        reportFunctionIndex = 0;
        cachedAutoRunType = - 1;
        autoRunEnabled = false;
        note = null;

        this.projectName = null;
        projectPath = "";

        this.projectName = projectName;
        this.sysReports = sysReports;
        this.reportType = reportType;

        // reportType must be non-null; it is dereferenced here.
        cachedAutoRunType = reportType.getAutoRunType();

        // The enabled flag starts true only for AutoRun value 2, the same rule that
        // setAutoRunEnabled enforces later.
        autoRunEnabled = reportType.getAutoRun() == 2;

        // 设置工程的路径。
        ReportProjectManager mgr = ReportProjectManager.getInstance();
        // Any failure in the project lookup is swallowed and projectPath stays "", so
        // getReportFileName and getHistoryDir then yield relative paths such as "reports/..."
        // (with "/" as separator).
        try
        {
            ProjectInfo projectInfo = mgr.getProject(projectName);
            if (projectInfo != null)
            {
                // No separator is inserted before "reports" or "historyrpts", so the stored path
                // must end with one: "/data/p1/" gives "/data/p1/reports/...", but "/data/p1"
                // would give "/data/p1reports/...".
                projectPath = projectInfo.getProjectPath();
            }
        }
        catch (Exception ex)
        {
            // ignore
        }
    }


    /////////////////////////////////////////////
    // Public Methods

    /**
     * Return the report name with all letters lower case. 报表的名字都返回小写的。
     *
     * @return report name string
     */
    public String getReportName()
    {
        // A null name stays null, which toString then also returns; lowering uses the default
        // locale.
        String ret = reportType.getName();

        if (ret != null)
        {
            ret = ret.toLowerCase();
        }

        return ret;
    }


    /**
     * 获取 web 页面显示的名称
     */
    public String getReportDisplayName()
    {
        return reportType.getDisplayName();
    }


    public void setReportDisplayName(String DisplayName)
    {
        reportType.setDisplayName(DisplayName);
    }


    public String getReportInfoDesc()
    {
        return reportType.getReportInfoDesc();
    }


    public void setReportInfoDesc(String value)
    {
        reportType.setReportInfoDesc(value);
    }


    public String getReportPath()
    {
        return reportType.getPath();
    }

    public String getReportFileName()
    {
        // Uses the name in its stored case, unlike getReportName: projectPath "/proj/", name
        // "Sales" and separator "/" give "/proj/reports/Sales.yrf".
        return new StringBuffer().append(projectPath).append("reports").append(File.separator)
                              .append(reportType.getName()).append(".yrf")
                              .toString();

    }

    public String getHistoryDir()
    {
        // The result ends with a separator, so a history file name can be appended directly.
        return new StringBuffer().append(projectPath).append("historyrpts").append(File.separator).toString();

    }


    public int getReportType()
    {
        return reportType.getType();
    }


    public int getAutoRun()
    {
        return reportType.getAutoRun();
    }

    public void setAutoRun(int autoRun)
    {
        // Does not update autoRunEnabled, so a flag set while AutoRun was 2 stays as it was after
        // AutoRun changes.
        reportType.setAutoRun(autoRun);
    }

    public boolean getAutoRunEnabled()
    {
        return autoRunEnabled;
    }

    public void setAutoRunEnabled(boolean enabled)
    {
        // 只有 AutoRun 为 2 时才可以设置
        if (reportType.getAutoRun() == 2)
        {
            // When AutoRun is not 2 the call is ignored without any error.
            autoRunEnabled = enabled;
        }
    }


    public String getNote()
    {
        return note;
    }

    public void setNote(String ANote)
    {
        note = ANote;
    }


    public String getProjectName()
    {
        return projectName;
    }


    public int getAutoRunType()
    {
        return reportType.getAutoRunType();
    }


    public void setAutoRunType(int type)
    {
        reportType.setAutoRunType(type);
    }


    public int getCachedAutoRunType()
    {
        return cachedAutoRunType;
    }

    /**
     * The only way, after construction, to change the AutoRunType written by toXml.
     */
    public void setCachedAutoRunType(int type)
    {
        cachedAutoRunType = type;
    }


    /**
     * The flag lives in reportType, not in this wrapper, so it survives between isDueNow calls and
     * is seen by anything else holding the same ReportTypeImpl.
     */
    private boolean isAlreadyRun()
    {
        return reportType.getAlreadyRun();
    }

    private void setAlreadyRun(boolean run)
    {
        reportType.setAlreadyRun(run);
    }


    /**
     * 判断使用的数据源索引是否已经超过最后一个数据源
     *
     * @return boolean 超过了返回 true.
     */
    public boolean hasMoreUseSources()
    {
        // True once the cursor has passed the last item: with 3 use sources, index 4 gives true
        // and indexes 0 through 3 give false.
        return (useSourceIndex > reportType.getUseSources(1).get_$UseSourceCount());
    }


    /**
     * 通过数据源名称在系统报表的数据源集合中查找数据源。
     *
     * @param ASourceName 数据源名称
     * @return DataSourceType 数据源信息封装对象
     * @throws Exception 当不能找到时抛出异常
     */
    private DataSourceTypeImpl getDataSource(String ASourceName) throws Exception
    {
        // Linear scan over 1..count, and the first entry whose name matches ignoring case wins; a
        // count of 0 falls straight through to the exception.
        for (int i = 1; i <= sysReports.getDataSourceSets(1).get_$DataSourceCount(); i++)
        {
            if (sysReports.getDataSourceSets(1).getDataSource(i).getSourceName().equalsIgnoreCase(ASourceName))
            {
                return (DataSourceTypeImpl)sysReports.getDataSourceSets(1).getDataSource(i);
            }
        }

        throw new Exception("没有找到数据源！");
    }


    /**
     * 使用源索引置为1.
     */
    public void resetUseSourceIndex()
    {
        useSourceIndex = 1;
    }

    public void advanceUseSourceIndex()
    {
        useSourceIndex++;
    }


    /**
     * This method uses the use source index to determine which "use source" name to return.
     * 获取当前的数据源。
     * 使用完成之后必须调用 advanceUseSourceIndex 方法向下依次取到下一个。
     *
     * @return 数据源信息
     * @throws Exception 当不能找到数据源时抛出异常
     */
    public SourceInfoCache getCurrentDataSource() throws Exception
    {
        // The name comes from the report's own use-source list, and the full definition from the
        // global data-source sets, so every name listed by the report must also exist there.
        String dsName = reportType.getUseSources(1).getUseSource(useSourceIndex).getName();
        DataSourceTypeImpl dsType = this.getDataSource(dsName);
        // A new SourceInfoCache is built on every call; nothing is kept between calls.
        return new SourceInfoCache(sysReports, dsType);
    }


    /**
     * Returns only the listed name, without checking that a matching global data source exists.
     */
    public String getCurrentUseSourceName() throws Exception
    {
        return reportType.getUseSources(1).getUseSource(useSourceIndex).getName();
    }


    /**
     * 报表参数索引是否已经超过最后一个参数
     */
    public boolean hasMoreReportParams()
    {
        // Same past-the-end rule as hasMoreUseSources, applied to the report's parameters.
        return (reportParamIndex > reportType.getReportParams(1).get_$ReportParamCount());
    }


    /**
     * 根据参数名取得 Param
     *
     * @param GlobalParaName 全局参数名称
     * @return ParamType 全局变量封装信息
     * @throws Exception 异常
     */
    private ParamTypeImpl getParamByName(String GlobalParaName) throws Exception
    {
        // Scans global parameters 1..count and returns the first case-insensitive name match.
        for (int i = 1; i <= sysReports.getParams(1).get_$ParamCount(); i++)
        {
            if (sysReports.getParams(1).getParam(i).getName().equalsIgnoreCase(GlobalParaName))
            {
                return (ParamTypeImpl)sysReports.getParams(1).getParam(i);
            }
        }

        // The message carries the searched name, so a missing global parameter can be identified.
        throw new Exception("Parameter not be find:" + GlobalParaName);
    }


    /**
     * 将报表参数的索引置为 1，即为第一个参数。
     */
    public void resetReportParamIndex()
    {
        reportParamIndex = 1;
    }


    public void advanceReportParamIndex()
    {
        reportParamIndex++;
    }


    /**
     * This method uses the report parameter index to determine which "report parameter" name
     * to return.
     *
     * @return Param
     * @throws Exception 当不能找到全局参数时抛出异常
     */
    public Param getCurrentParam() throws Exception
    {
        // 报表的参数名是跟全局参数名一样的，这样才能从全局参数中获取该参数。
        String paramName = reportType.getReportParams(1).getReportParam(reportParamIndex).getName();
        // Fails with an exception when no global parameter has the report parameter's name.
        ParamTypeImpl gParamType = this.getParamByName(paramName);
        return new Param(gParamType);
    }


    /**
     * Reads the name only; no global lookup is made, so no exception is raised for an unknown
     * parameter.
     */
    public String getCurrentReportParamName()
    {
        return reportType.getReportParams(1).getReportParam(reportParamIndex).getName();
    }


    /**
     * 报表方法索引是否已经超过最后一个方法
     */
    public boolean hasMoreReportFunctions()
    {
        // Same past-the-end rule, applied to the report's functions.
        return (reportFunctionIndex > reportType.getReportFunctions(1).get_$ReportFunctionCount());
    }


    /**
     * 根据函数名取得 Function
     *
     * @param functionName 函数名
     * @return FunctionTypeImpl 函数信息
     * @throws Exception 异常
     */
    private FunctionTypeImpl getFunctionByName(String functionName) throws Exception
    {
        // Scans global functions 1..count; the first case-insensitive name match wins.
        for (int i = 1; i <= sysReports.getFunctions(1).get_$FunctionCount(); i++)
        {
            if (sysReports.getFunctions(1).getFunction(i).getName().equalsIgnoreCase(functionName))
            {
                return (FunctionTypeImpl)sysReports.getFunctions(1).getFunction(i);
            }
        }

        // Unlike the parameter lookup, the message does not include the name that was not found.
        throw new Exception("Parameters not be find!");
    }


    /**
     * 将报表方法的索引置为 1，即为第一个方法。
     */
    public void resetReportFunctionIndex()
    {
        reportFunctionIndex = 1;
    }


    public void advanceReportFunctionIndex()
    {
        reportFunctionIndex++;
    }


    /**
     * This method uses the report function index to determine which "report function" name
     * to return.
     *
     * @return FunctionInfo
     * @throws Exception 当不能找到函数时抛出异常
     */
    public FunctionInfo getCurrentFunction() throws Exception
    {
        String funcName = reportType.getReportFunctions(1).getReportFunction(reportFunctionIndex).getName();

        // Throws when the report lists a function name that sysReports does not define.
        FunctionTypeImpl funcType = this.getFunctionByName(funcName);

        return new FunctionInfo(funcType);
    }


    public String getCurrentReportFunctionName()
    {
        return reportType.getReportFunctions(1).getReportFunction(reportFunctionIndex).getName();
    }


    /**
     * May return null when the report has no name.
     */
    public String toString()
    {
        return this.getReportName();
    }

    public StringBuffer toXml()
    {
        StringBuffer buf = new StringBuffer();
        // Attributes are written in a fixed order, and a null value is appended as the text
        // "null": name "Sales", path "p", display name "S", type 1, cached type 0, project "demo"
        // and one source "db1" give <Report Name="Sales" Path="p" DisplayName="S" Type="1"
        // AutoRunType="0" ProjectName="demo" ><UseSources><UseSource
        // Name="db1"/></UseSources></Report>.
        buf.append("<Report Name=\"");
        buf.append(reportType.getName());
        buf.append("\" Path=\"");
        buf.append(reportType.getPath());
        buf.append("\" DisplayName=\"");
        buf.append(reportType.getDisplayName());
        buf.append("\" Type=\"");
        buf.append(reportType.getType());

        // 注意下面的自动运行类型是从缓存中取的。
        buf.append("\" AutoRunType=\"");
        buf.append(this.cachedAutoRunType);

        buf.append("\" ProjectName=\"");
        buf.append(this.projectName);
        buf.append("\" >");

        // <UseSources>
        buf.append("<UseSources>");

        // Uses its own 1-based counter, so serializing never moves useSourceIndex.
        for (int i = 1; i <= this.reportType.getUseSources(1).get_$UseSourceCount(); i++)
        {
            buf.append("<UseSource Name=\"");
            buf.append(this.reportType.getUseSources(1).getUseSource(i).getName());
            buf.append("\"/>");
        }

        buf.append("</UseSources>");

        buf.append("</Report>");

        return buf;
    }


    // 是否是定时运行
    private boolean isTimedRun()
    {
        // Each schedule getter reports -1 unless AutoRun is 1, which also makes getTimeType5
        // return -1 and isDueNow return false.
        return reportType.getAutoRun() == 1;
    }


    public int getWeekNum5()
    {
        if (this.isTimedRun())
        {
            // Returns the week number from the report's run-time operation, which expects
            // reportType to already hold one.
            return reportType.getRunTimeOperation(1).getWeekNum();
        }

        return -1;
    }

    /**
     * Each setter creates the run-time operation when missing and writes whatever the AutoRun
     * value is.
     */
    public void setWeekNum5(int num)
    {
        this.ensureRunTimeOperation();

        reportType.getRunTimeOperation(1).setWeekNum(num);
    }


    public int getDayNum5()
    {
        if (this.isTimedRun())
        {
            return reportType.getRunTimeOperation(1).getDayNum();
        }

        return -1;
    }

    public void setDayNum5(int num)
    {
        this.ensureRunTimeOperation();

        reportType.getRunTimeOperation(1).setDayNum(num);
    }


    public int getHourNum5()
    {
        if (this.isTimedRun())
        {
            return reportType.getRunTimeOperation(1).getHourNum();
        }

        return -1;
    }

    public void setHourNum5(int num)
    {
        this.ensureRunTimeOperation();

        reportType.getRunTimeOperation(1).setHourNum(num);
    }


    public int getMinuteNum5()
    {
        if (this.isTimedRun())
        {
            return reportType.getRunTimeOperation(1).getMinuteNum();
        }

        return -1;
    }

    public void setMinuteNum5(int num)
    {
        this.ensureRunTimeOperation();

        reportType.getRunTimeOperation(1).setMinuteNum(num);
    }


    public int getTimeType5()
    {
        if (this.isTimedRun())
        {
            return reportType.getRunTimeOperation(1).getTimeType();
        }

        return -1;
    }

    // 确保 report type 里面的 RunTimeOperation 被赋值了。
    private void ensureRunTimeOperation()
    {
        // Reading by index 1 and installing a new RunTimeOperationTypeImpl when nothing is there
        // lets each setter write to a run-time operation that is present.
        RunTimeOperationType st = reportType.getRunTimeOperation(1);

        if (st == null)
        {
            st = new RunTimeOperationTypeImpl();
            reportType.setRunTimeOperation(st);
        }
    }

    public void setTimeType5(int num)
    {
        ensureRunTimeOperation();
        reportType.getRunTimeOperation(1).setTimeType(num);
    }


    /**
     * 只比较分钟，判断是否到了定时任务的时间；同一分钟内只触发一次。
     */
    private boolean matchesMinuteSchedule(GregorianCalendar now)
    {
        // Fires once per hour at the stored minute. With job minute 15: at 10:14 the flag is
        // cleared; the first call at 10:15 returns true and sets it; later calls at 10:15 return
        // false; 10:16 clears it again, so 11:15 fires.
        int currentMinuteNum = now.get(Calendar.MINUTE);
        int jobMinuteNum = this.getMinuteNum5();

        if (currentMinuteNum != jobMinuteNum)
        {
            this.setAlreadyRun(false);
        }

        boolean b0 =
            (currentMinuteNum == jobMinuteNum) && !this.isAlreadyRun();

        if (b0)
        {
            this.setAlreadyRun(true);
        }

        return b0;
    }

    private boolean matchesHourlySchedule(GregorianCalendar now)
    {
        int currentHourNum = now.get(Calendar.HOUR_OF_DAY);
        int currentMinuteNum = now.get(Calendar.MINUTE);

        int jobMinuteNum = this.getMinuteNum5();
        int jobHourNum = this.getHourNum5();

        // A mismatch on hour or on minute clears the flag, so the next exact hour and minute match
        // can fire once.
        if (currentHourNum != jobHourNum)
        {
            this.setAlreadyRun(false);
        }
        else
        {
            if (currentMinuteNum != jobMinuteNum)
            {
                this.setAlreadyRun(false);
            }
        }

        boolean b0 =
            (currentHourNum == jobHourNum) &&
            (currentMinuteNum == jobMinuteNum) &&
            !this.isAlreadyRun();

        if (b0)
        {
            this.setAlreadyRun(true);
        }

        return b0;
    }

    private boolean matchesWeeklySchedule(GregorianCalendar now)
    {
        // Calendar numbers DAY_OF_WEEK from 1 (Sunday) to 7 (Saturday), so the stored week number
        // must use that range to ever match.
        int currentDayNum = now.get(Calendar.DAY_OF_WEEK);
        int currentHourNum = now.get(Calendar.HOUR_OF_DAY);
        int currentMinuteNum = now.get(Calendar.MINUTE);

        int jobDayNum = this.getWeekNum5();
        int jobMinuteNum = this.getMinuteNum5();
        int jobHourNum = this.getHourNum5();

        // The if/else chain clears the flag once when day, hour or minute differs; an exact match
        // leaves it set so it fires only once in that minute.
        if (currentDayNum != jobDayNum)
        {
            this.setAlreadyRun(false);
        }
        else if (currentHourNum != jobHourNum)
        {
            this.setAlreadyRun(false);
        }
        else if (currentMinuteNum != jobMinuteNum)
        {
            this.setAlreadyRun(false);
        }

        boolean b0 =
            (currentDayNum == jobDayNum) &&
            (currentHourNum == jobHourNum) &&
            (currentMinuteNum == jobMinuteNum) && !this.isAlreadyRun();

        if (b0)
        {
            this.setAlreadyRun(true);
        }

        return b0;
    }

    private boolean matchesDailySchedule(GregorianCalendar now)
    {
        // DAY_OF_MONTH runs 1 to 31, so a job day of 31 never matches in shorter months, and 29 or
        // 30 can miss February.
        int ANum = now.get(Calendar.DAY_OF_MONTH);
        int currentHourNum = now.get(Calendar.HOUR_OF_DAY);
        int currentMinuteNum = now.get(Calendar.MINUTE);

        int jobDayNum = this.getDayNum5();
        int jobMinuteNum = this.getMinuteNum5();
        int jobHourNum = this.getHourNum5();

        // Same clearing rule as the weekly matcher, but checked against the day of the month.
        if (ANum != jobDayNum)
        {
            this.setAlreadyRun(false);
        }
        else if (currentHourNum != jobHourNum)
        {
            this.setAlreadyRun(false);
        }
        else if (currentMinuteNum != jobMinuteNum)
        {
            this.setAlreadyRun(false);
        }

        boolean b0 =
            (ANum == jobDayNum) && (currentHourNum == jobHourNum) &&
            (currentMinuteNum == jobMinuteNum) && !this.isAlreadyRun();

        if (b0)
        {
            this.setAlreadyRun(true);
        }

        return b0;
    }


    /**
     * 看运行的报表是否到了运行的时间。
     *
     * @return boolean 到了返回 true.
     */
    public boolean isDueNow()
    {
        // 报表当前时间
        Date now = new Date();

        // The calendar uses the JVM default time zone and locale, so the fields compared below are
        // local wall-clock values.
        GregorianCalendar currentTime = new GregorianCalendar();
        currentTime.setTime(now);

        // 时间类型 : 0 - 按分钟, 1 - 按小时和分钟, 2 - 按星期, 3 - 按月中的日
        int type = this.getTimeType5();

        // Type values outside 0 to 3, including the -1 returned when the report is not a timed
        // run, fall through to false.
        if (type == 0)
        {
            return this.matchesMinuteSchedule(currentTime);
        }
        else if (type == 1)
        {
            return this.matchesHourlySchedule(currentTime);
        }
        else if (type == 2)
        {
            return this.matchesWeeklySchedule(currentTime);
        }
        else if (type == 3)
        {
            return this.matchesDailySchedule(currentTime);
        }

        return false;
    }
}

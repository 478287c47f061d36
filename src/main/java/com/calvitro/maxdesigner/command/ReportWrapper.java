/*
 * Wraps one report definition from the loaded report configuration for the designer and the
 * scheduler. Reads and writes go straight through to that definition. The wrapper itself holds the
 * project name and path, a run type, a pending flag, a remark and three cursors. Each cursor walks
 * one list by 1-based index: the report's use sources, its params or its functions. The list's
 * name is then resolved against the system-wide data source, param or function list. A timed-run
 * section decides whether a scheduled report is due at the current minute, using an already-run
 * flag stored on the report definition.
 */
package com.calvitro.maxdesigner.command;

import com.calvitro.engine.control.autoclass.DataSourceTypeImpl;
import com.calvitro.engine.control.autoclass.FunctionTypeImpl;
import com.calvitro.engine.control.autoclass.ParamTypeImpl;
import com.calvitro.engine.control.autoclass.ReportTypeImpl;
import com.calvitro.engine.control.autoclass.RunTimeOperationType;
import com.calvitro.engine.control.autoclass.RunTimeOperationTypeImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;
import com.calvitro.maxreport.project.TextFileUtil;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Instances are not synchronized: the cursors and the already-run flag change on every call, so
 * one wrapper should be driven by one thread at a time.
 */
public class ReportWrapper {
    public SysReportsImpl sysReports = null;
    public ReportTypeImpl reportType = null;

    /**
     * The three cursors are 1-based once reset; they start at 0 until the matching reset method is
     * called.
     */
    public int useSourceIndex = 0;
    public int paramIndex = 0;
    public int functionIndex = 0;
    /**
     * Copied from the report's auto-run type at construction; later changes through setAutoRunType
     * do not update it, and toXml writes this field rather than the stored one.
     */
    public int runType = -1;
    public boolean autoRunPending = false;
    public String remark = null;
    private String projectName = null;
    private String projectPath = "";

    /**
     * The report definition must be non-null because it is read immediately. The project path
     * stays empty if the project is not registered.
     */
    public ReportWrapper(String projectName, SysReportsImpl sysReports,
        ReportTypeImpl reportType) {
        super();
        this.projectName = projectName;
        this.sysReports = sysReports;
        this.reportType = reportType;
        // The pending flag is only ever true for reports whose auto-run mode is 2.
        this.runType = reportType.getAutoRunType();
        this.autoRunPending = (reportType.getAutoRun() == 2);

        //得到工程的路径
        ReportProjectManager projectManager=ReportProjectManager.getInstance();
        try {
            ProjectInfo projectInfo = projectManager.getProject(projectName);
            if (projectInfo != null) {
            	this.projectPath = projectInfo.getPath();

            }
        } catch (Exception e) {
            // the project path stays empty when the project cannot be looked up
        }

    }

    public String getReportName() {
        String ret = this.reportType.getName();

        // The name is lowercased for display and for toString, while file names and XML use the
        // name as stored.
        if (ret != null) {
            ret = ret.toLowerCase();
        }

        return ret;
    }

    public String getReportDisplayName() {
        return this.reportType.getDisplayName();
    }

    public void setDisplayName(String val) {
        this.reportType.setDisplayName(val);
    }

    public String getReportInfoDesc() {
        return this.reportType.getReportInfoDesc();
    }

    public void setReportInfoDesc(String val) {
        this.reportType.setReportInfoDesc(val);
    }

    public String getReportPath() {
        return this.reportType.getPath();
    }

    /**
     * Joins the project path directly to "reports" with no separator, so the path must already end
     * with one; for example "/work/demo/" and name "Sales" give "/work/demo/reports/Sales.yrf".
     * With an empty project path the result is relative.
     */
    public String getReportFileName() {
        return (new StringBuffer().append(this.projectPath).append("reports")
                                  .append(File.separator).append(reportType.getName())
                                  .append(".yrf").toString());
    }

    /**
     * Built the same way as the report file name, for example "/work/demo/historyrpts/" followed
     * by the platform separator.
     */
    public String getHistoryDir() {
        return (new StringBuffer().append(this.projectPath).append("historyrpts")
                                  .append(File.separator).toString());
    }

    public int getReportType() {
        return this.reportType.getType();
    }

    public int getRunMode() {
        return this.reportType.getAutoRun();
    }

    public void setAutoRun(int val) {
        this.reportType.setAutoRun(val);
    }

    public boolean isAutoRunPending() {
        return this.autoRunPending;
    }

    /**
     * Writes are ignored unless the auto-run mode is 2, which keeps the flag false for all other
     * modes.
     */
    public void setAutoRunPending(boolean val) {
        if (reportType.getAutoRun() == 2) {
            this.autoRunPending = val;
        }
    }

    public String getRemark() {
        return this.remark;
    }

    public void setRemark(String val) {
        this.remark = val;
    }

    public String getProjectName() {
        return this.projectName;
    }

    public int getAutoRunType() {
        return this.reportType.getAutoRunType();
    }

    public void setAutoRunType(int val) {
        this.reportType.setAutoRunType(val);
    }

    public int getRunType() {
        return this.runType;
    }

    public void setRunType(int val) {
        this.runType = val;
    }

    /**
     * The already-run flag lives on the report definition, not on this wrapper, so any wrapper
     * over the same definition sees it.
     */
    private boolean getAlreadyRun() {
        boolean ret = false;

        ret = this.reportType.getAlreadyRun();

        return ret;
    }

    private void setAlreadyRun(boolean val) {
        this.reportType.setAlreadyRun(val);
    }

    /**
     * Returns true once the cursor has moved past the last use source. With two entries: reset
     * gives 1, two calls to nextUseSource give 3, and 3 > 2 makes this true.
     */
    public boolean hasUseSource() {
        return this.useSourceIndex > this.reportType.getUseSources(1).get_$UseSourceCount();
    }

    /**
     * Linear, case-insensitive scan of the system data sources, starting at index 1. With
     * duplicate names the first one wins; when nothing matches it throws instead of returning
     * null.
     */
    private DataSourceTypeImpl getDataSource(String sourceName)
        throws Exception {
        for (int i = 1;
                 i <= sysReports.getDataSourceSets(1).get_$DataSourceCount();
                 i++) {
            if (sysReports.getDataSourceSets(1).getDataSource(i).getSourceName().equalsIgnoreCase(sourceName)) {
                return (DataSourceTypeImpl) sysReports.getDataSourceSets(1)
                                                      .getDataSource(i);
            }
        }

        throw new Exception("没有找到数据源！");
    }

    public void resetUseSourceIndex() {
        this.useSourceIndex = 1;
    }

    public void nextUseSource() {
        this.useSourceIndex++;
    }

    /**
     * Reads the use source at the current cursor, so resetUseSourceIndex must have been called and
     * the cursor must not be past the end.
     */
    public DataSourceAdapter getUseSourceWrapper()
        throws Exception {
        String useSourceName = this.reportType.getUseSources(1).getUseSource(this.useSourceIndex).getName();

        DataSourceTypeImpl ds = getDataSource(useSourceName);

        return new DataSourceAdapter(sysReports, ds);
    }

    public String getUseSourceName() throws Exception {

    	 return  this.reportType.getUseSources(1).getUseSource(this.useSourceIndex).getName();
    }

    /**
     * Same end-of-list test as hasUseSource, applied to the report's params.
     */
    public boolean hasReportParam() {
        return (this.paramIndex >
            this.reportType.getReportParams(1).get_$ReportParamCount());
    }

    /**
     * Matches names case-insensitively and returns the first system param found. It throws with
     * the missing name rather than returning null.
     */
    private ParamTypeImpl findParamByName(String paramName)
        throws Exception {
        for (int i = 1;
                 i <= sysReports.getParams(1).get_$ParamCount(); i++) {
            if (sysReports.getParams(1).getParam(i).getName()
                              .equalsIgnoreCase(paramName)) {
                return (ParamTypeImpl) sysReports.getParams(1).getParam(i);
            }
        }

        throw new Exception("Parameter not be find:" + paramName);
    }

    public void resetParamIndex() {
        this.paramIndex = 1;
    }

    public void nextParam() {
        this.paramIndex++;
    }

    /**
     * Resolves the report's current param entry by name against the system param list and wraps
     * the result.
     */
    public ParamWrapper getParamWrapper()
        throws Exception {
        String paramName = this.reportType.getReportParams(1).getReportParam(this.paramIndex)
                                          .getName();
        ParamTypeImpl _param = findParamByName(paramName);

        return new ParamWrapper(_param);
    }

    public String getParamName() {
        return this.reportType.getReportParams(1).getReportParam(this.paramIndex).getName();
    }

    /**
     * Same end-of-list test as hasUseSource, applied to the report's functions.
     */
    public boolean hasReportFunction() {
        return (this.functionIndex >
            this.reportType.getReportFunctions(1)
                                    .get_$ReportFunctionCount());
    }

    /**
     * Same scan as the param lookup, over the system function list; the exception text does not
     * include the missing name.
     */
    private FunctionTypeImpl findFunctionByName(String functionName)
        throws Exception {
        for (int i = 1;
                 i <= sysReports.getFunctions(1).get_$FunctionCount(); i++) {
            if (sysReports.getFunctions(1).getFunction(i)
                              .getName().equalsIgnoreCase(functionName)) {
                return (FunctionTypeImpl) sysReports.getFunctions(1).getFunction(i);
            }
        }

        throw new Exception("Parameters not be find!");
    }

    public void resetFunctionIndex() {
        this.functionIndex = 1;
    }

    public void nextFunction() {
        this.functionIndex++;
    }

    public FunctionXmlAdapter getFunctionWrapper()
        throws Exception {
        String functionName = this.reportType.getReportFunctions(1).getReportFunction(this.functionIndex)
                                             .getName();
        FunctionTypeImpl _function = findFunctionByName(functionName);

        return new FunctionXmlAdapter(_function);
    }

    public String getFunctionName() {
        return this.reportType.getReportFunctions(1).getReportFunction(this.functionIndex).getName();
    }

    public String toString() {
        return getReportName();
    }

    /**
     * Returns the buffer so callers can keep appending. Name, path, display name and project name
     * pass through escapeXml. AutoRunType comes from the runType field.
     */
    public StringBuffer toXml() {
        StringBuffer sb = new StringBuffer("<Report Name=\"");
        sb.append(TextFileUtil.escapeXml(this.reportType.getName()));
        sb.append("\" Path=\"");
        sb.append(TextFileUtil.escapeXml(this.reportType.getPath()));
        sb.append("\" DisplayName=\"");
        sb.append(TextFileUtil.escapeXml(this.reportType.getDisplayName()));
        sb.append("\" Type=\"");
        sb.append(this.reportType.getType());
        sb.append("\" AutoRunType=\"");
        sb.append(this.runType);
        sb.append("\" ProjectName=\"");
        sb.append(TextFileUtil.escapeXml(this.projectName));
        sb.append("\" >");
        sb.append("<UseSources>");
        // Lists every use source of the report in order, independent of the use-source cursor.
        for (int i = 1;
                 i <= this.reportType.getUseSources(1).get_$UseSourceCount();
                 i++) {
            sb.append("<UseSource Name=\"");
            sb.append(this.reportType.getUseSources(1).getUseSource(i)
                                 .getName());
            sb.append("\"/>");
        }

        sb.append("</UseSources>");
        sb.append("</Report>");

        return sb;
    }

    private boolean isTimedRun() {
        // Mode 1 marks a timed report; every schedule getter below returns -1 for other modes.
        return this.reportType.getAutoRun() == 1;
    }

    public int getWeekNum2() {
        if (isTimedRun()) {
            return this.reportType.getRunTimeOperation(1).getWeekNum();
        }
        return -1;


    }

    /**
     * Each schedule setter first makes sure a run-time operation exists, so setting a value on a
     * report without a schedule creates one.
     */
    public void setWeekNum2(int num) {
        ensureRunTimeOperation();
        this.reportType.getRunTimeOperation(1).setWeekNum(num);
    }

    public int getDayNum2() {
        if (isTimedRun()) {
            return this.reportType.getRunTimeOperation(1).getDayNum();
        }
        return -1;



    }

    public void setDayNum2(int num) {
        ensureRunTimeOperation();
        this.reportType.getRunTimeOperation(1).setDayNum(num);
    }

    public int getHourNum2() {
        if (isTimedRun()) {
            return this.reportType.getRunTimeOperation(1).getHourNum();
        }
        return -1;

    }

    public void setHourNum2(int num) {
        ensureRunTimeOperation();
        this.reportType.getRunTimeOperation(1).setHourNum(num);
    }

    public int getMinuteNum2() {
        if (isTimedRun()) {

            return this.reportType.getRunTimeOperation(1).getMinuteNum();
        }
        return -1;

    }

    public void setMinuteNum2(int num) {
        ensureRunTimeOperation();
        this.reportType.getRunTimeOperation(1).setMinuteNum(num);
    }

    /**
     * Returning -1 for untimed reports makes isDueNow match no branch and return false.
     */
    public int getTimeType2() {
        if (isTimedRun()) {
            return this.reportType.getRunTimeOperation(1).getTimeType();
        }
        return -1;

    }

    /**
     * Only creates and attaches a new operation when none exists, so existing schedule values are
     * kept.
     */
    private void ensureRunTimeOperation() {
        RunTimeOperationType _runTimeOperation = this.reportType.getRunTimeOperation(1);
        //	构造一个实例
        if (_runTimeOperation == null) {
            _runTimeOperation = new RunTimeOperationTypeImpl();
            this.reportType.setRunTimeOperation(_runTimeOperation);
        }
    }

    public void setTimeType2(int num) {
        ensureRunTimeOperation();
        this.reportType.getRunTimeOperation(1).setTimeType(num);
    }

    /**
     * The flag is cleared before it is tested, so it only blocks repeats within the matching
     * minute. For minute 15: a check at 10:15:05 returns true and sets the flag. A check at
     * 10:15:40 returns false. At 10:16 the flag clears, and 11:15 fires again.
     */
    private boolean isDueMinute(GregorianCalendar _cal) {
        boolean ret = false;

        int calMin = _cal.get(Calendar.MINUTE);
        int opMin = getMinuteNum2();

        if (calMin != opMin) {
            setAlreadyRun(false);
        }
        ret = (calMin == opMin) && !getAlreadyRun();
        if (ret) {
            setAlreadyRun(true);
        }
        return ret;
    }

    /**
     * Compares hour and minute, so it fires once per day. Any mismatch in either field clears the
     * flag for the next match.
     */
    private boolean isDueHourly(GregorianCalendar _cal) {
        boolean ret = false;

        int calHou = _cal.get(Calendar.HOUR_OF_DAY);
        int calMin = _cal.get(Calendar.MINUTE);
        int opMin = getMinuteNum2();
        int opHou = getHourNum2();

        if (calHou != opHou) {
            setAlreadyRun(false);
        } else if (calMin != opMin) {
            setAlreadyRun(false);
        }

        ret = (calHou == opHou) && (calMin == opMin) && !getAlreadyRun();
        if (ret) {
            setAlreadyRun(true);
        }
        return ret;
    }

    /**
     * Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday and is compared directly with
     * the stored week number. The week number therefore has to use that numbering; for example 2
     * with 9:30 fires on Monday at 09:30.
     */
    private boolean isDueWeekly(GregorianCalendar _cal) {
        boolean ret = false;
        int calDay = _cal.get(Calendar.DAY_OF_WEEK);
        int calHou = _cal.get(Calendar.HOUR_OF_DAY);
        int calMin = _cal.get(Calendar.MINUTE);
        int opDay = getWeekNum2();
        int opMin = getMinuteNum2();
        int opHou = getHourNum2();

        if (calDay != opDay) {
            setAlreadyRun(false);
        } else if (calHou != opHou) {
            setAlreadyRun(false);
        } else if (calMin != opMin) {
            setAlreadyRun(false);
        }

        ret = (calDay == opDay) && (calHou == opHou) && (calMin == opMin) &&
            !getAlreadyRun();

        if (ret) {
            setAlreadyRun(true);
        }
        return ret;
    }

    /**
     * Calendar.DAY_OF_MONTH runs from 1 to 31. A stored day such as 31 therefore only matches in
     * months that have that day.
     */
    private boolean isDueMonthly(GregorianCalendar _cal) {
        boolean ret = false;

        int calDay = _cal.get(Calendar.DAY_OF_MONTH);
        int calHou = _cal.get(Calendar.HOUR_OF_DAY);
        int calMin = _cal.get(Calendar.MINUTE);
        int opDay = getDayNum2();
        int opMin = getMinuteNum2();
        int opHou = getHourNum2();

        if (calDay != opDay) {
            setAlreadyRun(false);
        } else if (calHou != opHou) {
            setAlreadyRun(false);
        } else if (calMin != opMin) {
            setAlreadyRun(false);
        }

        ret = (calDay == opDay) && (calHou == opHou) && (calMin == opMin) &&
            !getAlreadyRun();

        if (ret) {
            setAlreadyRun(true);
        }
        return ret;
    }

    /**
     * The current time is read once, so all fields compared belong to the same instant. The method
     * relies on being called at least once inside the scheduled minute and changes the already-run
     * flag as a side effect.
     */
    public boolean isDueNow() {
        boolean ret = false;

        Date now = new Date();
        GregorianCalendar _cal = new GregorianCalendar();
        _cal.setTime(now);

        int type = getTimeType2();

        // 0: every hour at the minute, 1: daily, 2: weekly, 3: monthly
        if (type == 0) {
            ret = isDueMinute(_cal);
        } else if (type == 1) {
            ret = isDueHourly(_cal);
        } else if (type == 2) {
            ret = isDueWeekly(_cal);
        } else if (type == 3) {
            ret = isDueMonthly(_cal);
        }

        return ret;
    }
}

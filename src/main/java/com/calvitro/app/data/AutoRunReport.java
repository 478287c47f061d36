/*
 * Wraps one report definition from a shared SysReportsImpl catalog so callers can step through the
 * report's data sources, parameters and functions, build paths under the project's resolved
 * directory, and decide whether a timed run is due now. Each cursor is 1-based and is set with a
 * reset method, moved with a next method and read with current getters. The current getters take
 * the name listed on the report and find the matching catalog entry, ignoring case. Schedule
 * getters read the report's first run-time operation only when autoRun is 1. isDueNow compares
 * those values with the clock and uses the report's alreadyRun flag so that a matching minute
 * fires only once.
 */
package com.calvitro.app.data;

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

public class AutoRunReport {
    public SysReportsImpl sysReports = null;

    public ReportTypeImpl report = null;

    /**
     * 1-based cursor into the report's use-source list; it starts at 0, so resetDataSourceIndex
     * must run before getCurrentDataSourceView or getCurrentDataSourceName read a real entry.
     */
    public int dataSourceIndex = 0;

    public int paramIndex = 0;

    public int functionIndex = 0;

    /**
     * Snapshot of the report's autoRunType taken at construction; toXml writes this value, not the
     * live one, so setAutoRunType alone does not change the XML.
     */
    public int initialAutoRunType = -1;

    /**
     * True only when the report's autoRun was 2 at construction; setAutoRunEnabled changes it only
     * while autoRun is still 2.
     */
    public boolean autoRunEnabled = false;
    public String remark = null;
    private String ownerKey = null;
    /**
     * Stays empty if the project is not found or the lookup throws, which makes the path getters
     * return relative paths such as reports/name.yrf.
     */
    private String basePath = "";

    public AutoRunReport(String projectName, SysReportsImpl reps,
                         ReportTypeImpl report) {
        this.ownerKey = projectName;
        this.sysReports = reps;
        this.report = report;

        this.initialAutoRunType = report.getAutoRunType();
        this.autoRunEnabled = (report.getAutoRun() == 2);

        ProjectReportManager mgr = ProjectReportManager.getInstance();
        try {
            ProjectInfo info = mgr.getProjectByName(projectName);
            if (info != null) {
                this.basePath = info.getResolvedPath();
            }
        } catch (Exception e) {
        }
    }

    public String getReportName() {
        // Only the name returned here is lowercased; getReportFilePath and toXml use the raw
        // report name.
        String reportname = report.getName();
        if (reportname != null) {
            // lowercase report name;
            reportname = reportname.toLowerCase();
        }
        return reportname;
    }

    public String getReportDisplayName() {
        return report.getDisplayName();
    }

    public String getReportInfoDesc(){
    	return report.getReportInfoDesc();
    }
    
    public void setReportInfoDesc(String s){
    	report.setReportInfoDesc(s);
    }

    public String getReportPath() {
        return report.getPath();
    }

    public String getReportFilePath() {
        // No separator is added after basePath, so the result is a proper path only when basePath
        // is empty or ends with one. For basePath "/p/" and name "Sales" this gives "/p/reports" +
        // separator + "Sales.yrf".
        return new StringBuffer().append(basePath).append("reports").append(
                File.separator).append(report.getName()).append(".yrf")
                                 .toString();
    }

    public String getHistoryDir() {
    
    	return new StringBuffer().append(basePath).append("historyrpts").append(
        File.separator).toString();
        
    }

    public int getReportType() {
        return report.getType();
    }

    public int getAutoRun() {
        return report.getAutoRun();
    }

    public void setAutoRun(int autoRun) {
        report.setAutoRun(autoRun);
    }

    public boolean isAutoRunEnabled() {
        return this.autoRunEnabled;
    }

    public void setAutoRunEnabled(boolean enabled) {
        // Ignores the call unless autoRun is 2, so enabling a report with any other autoRun value
        // has no effect.
        if (report.getAutoRun() == 2) {
            this.autoRunEnabled = enabled;
        }
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getOwnerKey() {
        return ownerKey;
    }

    public int getAutoRunType() {
        return report.getAutoRunType();
    }

    public void setAutoRunType(int t) {
        report.setAutoRunType(t);
    }

    public int getInitialAutoRunType() {
        return initialAutoRunType;
    }

    public void setInitialAutoRunType(int t) {
        initialAutoRunType = t;
    }

    private boolean isAlreadyRun(){
    	return report.getAlreadyRun();
    }
    
    private void setAlreadyRun(boolean r){
    	report.setAlreadyRun(r);
    }
    
    public synchronized boolean hasNextDataSource() {
        return this.dataSourceIndex > this.report.getUseSources(1)
                                                 .get_$UseSourceCount();
    }

    private DataSourceTypeImpl getDataSource(String sourcename)
        throws Exception {
        // Scans the catalog's first data-source set from index 1 to the count inclusive and
        // returns the first source whose name matches, ignoring case.
        for (int i = 1;
                i <= this.sysReports.getDataSourceSets(1).get_$DataSourceCount();
                i++) {
            if (this.sysReports.getDataSourceSets(1).getDataSource(i)
                               .getSourceName().equalsIgnoreCase(sourcename)) {
                return (DataSourceTypeImpl) this.sysReports.getDataSourceSets(1)
                           .getDataSource(i);
            }
        }

        // Reached when no source name matches, including when the set is empty.
        throw new Exception("\u6ca1\u6709\u627e\u5230\u6570\u636e\u6e90\uff01");
    }

    public synchronized void resetDataSourceIndex() {
        this.dataSourceIndex = 1;
    }

    public synchronized void nextDataSource() {
        this.dataSourceIndex++;
    }

    public synchronized ReportDataSource getCurrentDataSourceView()
        throws Exception {
        // Takes the name at the current cursor from the report's first use-source list, then
        // resolves it against the catalog, so a name with no catalog entry makes this throw.
        String sourceName = report.getUseSources(1).getUseSource
                                (dataSourceIndex)
                                 .getName();
        DataSourceTypeImpl ds = getDataSource(sourceName);

        return new ReportDataSource(sysReports, ds);
    }

    public synchronized String getCurrentDataSourceName()
        throws Exception {
        String sourceName = report.getUseSources(1).
            getUseSource(dataSourceIndex).getName();
        return sourceName;
    }    
    
    public synchronized boolean hasNextParam() {
        return this.paramIndex > this.report.getReportParams(1)
                                            .get_$ReportParamCount();
    }

    private ParamTypeImpl findParam(String paramname)
        throws Exception {
        for (int i = 1; i <= this.sysReports.getParams(1).get_$ParamCount();
                i++) {
            if (this.sysReports.getParams(1).getParam(i).getName()
                               .equalsIgnoreCase(paramname)) {
                return (ParamTypeImpl) this.sysReports.getParams(1).getParam(i);
            }
        }

        // Unlike findFunction, the message includes the name that was looked for.
        throw new Exception("Parameter not be find:" + paramname);
    }

    public synchronized void resetParamIndex() {
        this.paramIndex = 1;
    }

    public synchronized void nextParam() {
        this.paramIndex++;
    }

    public synchronized ParamFilter getCurrentParamView()
        throws Exception {
        // Takes the parameter name at the current cursor and resolves it in the catalog before
        // wrapping it in a ParamFilter.
        String paramName = report.getReportParams(1).getReportParam(paramIndex)
                                 .getName();
        ParamTypeImpl param = findParam(paramName);

        return new ParamFilter(param);
    }

    public synchronized String getCurrentParamName() {
        String paramName = report.getReportParams(1).getReportParam(paramIndex)
                                 .getName();
        return paramName;
    }

    public synchronized boolean hasNextFunction() {
        return this.functionIndex > this.report.getReportFunctions(1)
                                               .get_$ReportFunctionCount();
    }

    private FunctionTypeImpl findFunction(String functionname)
        throws Exception {
        for (int i = 1; i <= this.sysReports.getFunctions(1).get_$FunctionCount();
                i++) {
            if (this.sysReports.getFunctions(1).getFunction(i).getName()
                               .equalsIgnoreCase(functionname)) {
                return (FunctionTypeImpl) this.sysReports.getFunctions(1)
                           .getFunction(i);
            }
        }

        throw new Exception("Parameters not be find!");
    }

    public synchronized void resetFunctionIndex() {
        this.functionIndex = 1;
    }

    public synchronized void nextFunction() {
        this.functionIndex++;
    }

    public synchronized FunctionXmlWriter getCurrentFunctionView()
        throws Exception {
        // Takes the function name at the current cursor and resolves it in the catalog before
        // wrapping it in a FunctionXmlWriter.
        String functionName = report.getReportFunctions(1).getReportFunction(functionIndex)
                                    .getName();
        FunctionTypeImpl func = findFunction(functionName);

        return new FunctionXmlWriter(func);
    }

    public synchronized String getCurrentFunctionName() {
        String functionName = report.getReportFunctions(1).getReportFunction(functionIndex)
                                    .getName();
        return functionName;
    }

    public String toString() {
        return getReportName();
    }

    public StringBuffer toXml() {
        // Builds one element whose attributes are the report's name, path, display name, type and
        // initial auto-run type, followed by one UseSource child per listed source. A report using
        // source "x" yields ...AutoRunType="-1" ><UseSources><UseSource
        // Name="x"/></UseSources></Report>.
        StringBuffer sb = new StringBuffer();

        sb.append("<Report Name=\"");
        sb.append(report.getName());
        sb.append("\" Path=\"");
        sb.append(report.getPath());
        sb.append("\" DisplayName=\"");
        sb.append(report.getDisplayName());
        sb.append("\" Type=\"");
        sb.append(report.getType());

        sb.append("\" AutoRunType=\"");
        sb.append(initialAutoRunType);

        sb.append("\" >");

        sb.append("<UseSources>");
        for (int i = 1; i <= report.getUseSources(1).get_$UseSourceCount();
                i++) {
            sb.append("<UseSource Name=\"");
            sb.append(report.getUseSources(1).getUseSource(i).getName());
            sb.append("\"/>");
        }

        sb.append("</UseSources>");

        sb.append("</Report>");

        return sb;
    }

    /**
     * Test whether this report is set to timed run
     */
    private boolean isTimedRun() {
        return (report.getAutoRun() == 1);
    }

    public int getWeekNum4(){
    	// Each schedule getter returns -1 unless autoRun is 1. Since Calendar fields are never
    	// negative, a report that is not timed cannot match the clock in any matcher.
    	if (this.isTimedRun()) {
    		 return report.getRunTimeOperation(1).getWeekNum();
        }
    	
        return -1;
        	
    }
    
    public void setWeekNum4(int t){
    	// Each setter first creates a run-time operation if the report has none, so setters work
    	// even when autoRun is not 1, although the getters still return -1 then.
    	ensureRunTimeOperation();
    	report.getRunTimeOperation(1).setWeekNum(t);
    }
    
    public int getDayNum4(){
    	if (this.isTimedRun()) {
   		 return report.getRunTimeOperation(1).getDayNum();
       }
   	
       return -1;   	
    }
    
    public void setDayNum4(int t){
    	ensureRunTimeOperation();
    	report.getRunTimeOperation(1).setDayNum(t);
    }
    
    public int getHourNum4(){
    	if (this.isTimedRun()) {
      		 return report.getRunTimeOperation(1).getHourNum();
          }
      	
          return -1;
    }
    
    public void setHourNum4(int t){
    	ensureRunTimeOperation();
    	report.getRunTimeOperation(1).setHourNum(t);
    }
    
    public int getMinuteNum4(){
    	if (this.isTimedRun()) {
         	return report.getRunTimeOperation(1).getMinuteNum();
        }
         	
        return -1;
    }
    
    public void setMinuteNum4(int t){
    	ensureRunTimeOperation();
    	
    	report.getRunTimeOperation(1).setMinuteNum(t);
    }
    
    public int getTimeType4(){
    	if (this.isTimedRun()) {
           	return report.getRunTimeOperation(1).getTimeType();
        }
           	
        return -1;
    }
    
    private void ensureRunTimeOperation(){
    	// Only index 1 is checked and only a missing operation is replaced, so an existing
    	// schedule is kept.
    	RunTimeOperationType rot = report.getRunTimeOperation(1);
    	if (rot==null) {
    		rot = new RunTimeOperationTypeImpl();
			report.setRunTimeOperation(rot);
		}
    }
    
    public void setTimeType4(int t){
    	ensureRunTimeOperation();
    	report.getRunTimeOperation(1).setTimeType(t);
    }
    private boolean matchesMinute(GregorianCalendar calCurrTime) {
    	int nCurrMin = calCurrTime.get(Calendar.MINUTE);
        int nSetMin = this.getMinuteNum4();
        // Any minute other than the set one clears the flag, which re-arms the next match. With
        // minute 30, a poll at 10:30 returns true and sets the flag, a second poll at 10:30
        // returns false, and a poll at 10:31 clears the flag so 11:30 fires again.
        if(nCurrMin!=nSetMin)setAlreadyRun(false);
        boolean localResult = (nCurrMin == nSetMin);		
        localResult = localResult && !this.isAlreadyRun();
        if(localResult)setAlreadyRun(true);	        
        return (localResult);
	}

	private boolean matchesHourMinute(GregorianCalendar calCurrTime) {
    	int nCurrHour = calCurrTime.get(Calendar.HOUR_OF_DAY);
		int nCurrMin = calCurrTime.get(Calendar.MINUTE);
		int nSetMin = this.getMinuteNum4();
		int nSetHour = this.getHourNum4();
		// The flag is cleared whenever the clock is not at the set hour and minute. So a time such
		// as 08:15 fires on the first poll in that minute each day and not on repeated polls
		// within it.
		if(nCurrHour!=nSetHour)setAlreadyRun(false);
		else if(nCurrMin!=nSetMin)setAlreadyRun(false);
		
		boolean localResult = (nCurrHour == nSetHour);
		localResult &= (nCurrMin == nSetMin);
		localResult = localResult && !this.isAlreadyRun();
		if(localResult)setAlreadyRun(true);
		return (localResult);
	}

	private boolean matchesWeekDayTime(GregorianCalendar calCurrTime) {
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so the stored week number must use
        // that range. Week 2, hour 9, minute 0 fires once on Monday at 09:00.
        int nCurrWeekDay = calCurrTime.get(Calendar.DAY_OF_WEEK);
		int nCurrHour = calCurrTime.get(Calendar.HOUR_OF_DAY);
		int nCurrMin = calCurrTime.get(Calendar.MINUTE);
		int nSetWeekDay = this.getWeekNum4();
		int nSetMin = this.getMinuteNum4();
		int nSetHour = this.getHourNum4();
		
		if(nCurrWeekDay!=nSetWeekDay)setAlreadyRun(false);
		else if(nCurrHour!=nSetHour)setAlreadyRun(false);
		else if(nCurrMin!=nSetMin)setAlreadyRun(false);

		boolean localResult = (nCurrWeekDay == nSetWeekDay);
		localResult &= (nCurrHour == nSetHour);
		localResult &= (nCurrMin == nSetMin);
		localResult = localResult && !this.isAlreadyRun();
		if(localResult)setAlreadyRun(true);

		return (localResult);
	}

	private boolean matchesMonthDayTime(GregorianCalendar calCurrTime) {
        // Calendar.DATE is the day of the month from 1 to 31, so a set day of 31 never matches in
        // shorter months.
        int nCurrMonthDay = calCurrTime.get(Calendar.DATE);
		int nCurrHour = calCurrTime.get(Calendar.HOUR_OF_DAY);
		int nCurrMin = calCurrTime.get(Calendar.MINUTE);
		
		int nSetMonthDay = this.getDayNum4();
		int nSetMin = this.getMinuteNum4();
		int nSetHour = this.getHourNum4();
		
		if(nCurrMonthDay!=nSetMonthDay)setAlreadyRun(false);
		else if(nCurrHour!=nSetHour)setAlreadyRun(false);
		else if(nCurrMin!=nSetMin)setAlreadyRun(false);

		boolean localResult = (nCurrMonthDay == nSetMonthDay);
		localResult &= (nCurrHour == nSetHour);
		localResult &= (nCurrMin == nSetMin);
		localResult = localResult && !this.isAlreadyRun();
		if(localResult)setAlreadyRun(true);
		return localResult;
	}

	/**
	 * Builds the current local time and sends it to the matcher chosen by timeType, from 0 to 3.
	 * Each matcher reads and sets the shared alreadyRun flag, so a caller should poll at least
	 * once per minute, or a due minute can be skipped.
	 */
	public boolean isDueNow() {
		boolean result = false;
		Date nowDate = new Date();
		GregorianCalendar calCurrTime = new GregorianCalendar();
		calCurrTime.setTime(nowDate);
		
		// Returns -1 when the report is not timed, which matches no branch and leaves the result
		// false.
		int timeType = this.getTimeType4();
	
		if (timeType == 0) {
			// Minute: DO ##
            result = matchesMinute(calCurrTime);
		} else if (timeType == 1) {
			// Hour:DOH ##:##
			result = matchesHourMinute(calCurrTime);
		} else if (timeType == 2) {
			// Week:DOW
			// Day of week: 1 - Sunday, 2 - Monday, etc.
			result = matchesWeekDayTime(calCurrTime);
		} else if (timeType == 3) {
			// Month:DOM
			// Day of month: 1 to 31
			result = matchesMonthDayTime(calCurrTime);
		}
		
		return result;
	}    
}

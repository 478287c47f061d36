/*
 * Wraps one report definition together with the report catalog it belongs to, exposing its
 * settings and file paths built from the project's base directory. Three 1-based cursors let a
 * caller walk the report's use sources, params and functions, resolving each name against the
 * catalog into an access object. The timing values in the report's run-time operation drive isDue,
 * which is meant to be polled and uses the report's already-run flag so that each matching minute
 * fires once. Setters either write through to the definition or keep wrapper-only state: the
 * scheduled flag, info and the cached auto-run type.
 */
package com.calvitro.Oo0O0oo0Oo000oOooo0Oo0.reports;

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

public class ReportWrapper {
	//~ Instance variables =============================================================
	
	public SysReportsImpl sysReports = null;
	
	/**
	 * Definition that most getters and setters delegate to; the constructor reads it immediately,
	 * so it must not be null.
	 */
	public ReportTypeImpl reportType = null;

	// 1-based cursors over the report's use sources, params and functions
	public int useSourceIndex = 0;
	
	public int paramIndex = 0;
	
	public int functionIndex = 0;
	
	/**
	 * Snapshot of the definition's auto-run type taken at construction; toXml emits this copy, so
	 * setAutoRunType alone does not change the XML until setCachedAutoRunType is also called.
	 */
	public int cachedAutoRunType=-1;
	
	/**
	 * Starts true only when the definition's AutoRun is 2, and setScheduled refuses changes in any
	 * other mode.
	 */
	public boolean scheduled=false;
	
	public String  info=null;
	
	private String lookupName=null;
	
	/**
	 * Prefix for getReportFile and getHistoryDir; stays empty when the project lookup finds
	 * nothing or throws, so those paths become relative.
	 */
	private String basePath="";
	
	//~ Methods ========================================================================
	
	public ReportWrapper(String lookupNameP, SysReportsImpl sysReportsP, ReportTypeImpl reportTypeP) {
	 	lookupName=lookupNameP;
		this.sysReports=sysReportsP;	
		this.reportType=reportTypeP;
		cachedAutoRunType=reportTypeP.getAutoRunType();
		scheduled=reportTypeP.getAutoRun()==2;
		
		// Failures in the project lookup are swallowed on purpose, so construction never fails
		// here and only basePath is affected.
		ProjectManager pm=ProjectManager.getInstance();
		try {
			ProjectInfo proj=pm.getProjectByName(lookupName);
			if (proj!=null) basePath=proj.getBasePath();
		} catch(Exception e) {}
	}
	//..................................................................................
	
 	public String getReportName() {

		String rn=reportType.getName();
		// Lower-cased for display and toString; getReportFile and toXml use the original case of
		// the name.
		if (rn!=null) rn=rn.toLowerCase();
		return rn;
	}
	//..................................................................................
	
 	public String getReportDisplayName() {

		return reportType.getDisplayName();
	}
	//..................................................................................
	
 	public String getReportInfoDesc() {

		return reportType.getReportInfoDesc();
	}
	//..................................................................................
	
 	public void setReportInfoDesc(String reportInfoDesc) {
	
		reportType.setReportInfoDesc( reportInfoDesc );
	}
	//..................................................................................
	
 	public String getReportPath() {

		return reportType.getPath();
	}
	//..................................................................................
	
 	public String getReportFile() {

		// Example: basePath "/proj/" and name "Sales" give "/proj/reports" + separator +
		// "Sales.yrf".
		return basePath+"reports"+File.separator+reportType.getName()+".yrf";
	}
	//..................................................................................
	
 	public String getHistoryDir() {

		return basePath+"historyrpts"+File.separator;
	}
	//..................................................................................
	
 	public int getReportType() {

		return reportType.getType();
	}
	//..................................................................................
	
 	public int getAutoRun() {

		return reportType.getAutoRun();
	}
	//..................................................................................
	
 	public void setAutoRun(int autoRun) {

		reportType.setAutoRun( autoRun );
	}
	//..................................................................................
	
	public boolean isScheduled() {
		// Returns the wrapper's own flag, not a value read from the definition.
		return scheduled;
	}
		
	// only takes effect when the report's AutoRun mode is 2
	public void setScheduled(boolean b) {
		if (reportType.getAutoRun()==2) 
			scheduled=b;
	}
	//..................................................................................
	
 	public String getInfo() {
		return info;
	}
	//..................................................................................
	
 	public void setInfo(String info) {
		this.info=info;
	}
	//..................................................................................	
	
 	public String getLookupName() {
		return lookupName;
	}
	//..................................................................................
	
 	public int getAutoRunType() {

		return reportType.getAutoRunType();
	}
	//..................................................................................
	
 	public void setAutoRunType(int autoRunType) {

		reportType.setAutoRunType(autoRunType);
	}
	//..................................................................................
	
 	public int getCachedAutoRunType() {
 	
		return cachedAutoRunType;
	}
	//..................................................................................
	
 	public void setCachedAutoRunType(int v) {
	
		cachedAutoRunType=v;
	}
	//..................................................................................	
	
	private boolean isAlreadyRun() {
		// The already-run flag lives on the definition, so every wrapper around the same
		// definition sees and changes the same value.
		return reportType.getAlreadyRun();
	}
	
	private void setAlreadyRun(boolean b) {
		reportType.setAlreadyRun(b);
	}
	
	// true once the cursor has moved past the last use source
	public boolean hasMoreUseSources(){
		// Walk with resetUseSourceIndex, then loop while this is false, calling nextUseSource
		// after each item; with 3 sources the indices 1, 2 and 3 are read and 4 ends the loop.
		return useSourceIndex>reportType.getUseSources(1).get_$UseSourceCount();
	}
		
	private DataSourceTypeImpl getDataSource(String name) throws Exception{
		// Catalog entries are 1-based and matched by name ignoring case; the first match wins and
		// a missing name throws.
		for (int i=1;i<=sysReports.getDataSourceSets(1).get_$DataSourceCount();i++) {
			if (sysReports.getDataSourceSets(1).getDataSource(i).getSourceName().equalsIgnoreCase(name))
				 return (DataSourceTypeImpl)sysReports.getDataSourceSets(1).getDataSource(i);
		}
		throw new Exception("没有找到数据源！");
	}
	
	public void resetUseSourceIndex(){
		useSourceIndex=1;
	}
	
	public void nextUseSource() {
		useSourceIndex++;
	}	
	public DataRecord getUseSourceAccess() throws Exception {
		// Reads the name at the current cursor, so resetUseSourceIndex must run first; an index of
		// 0 is outside the 1-based range.
		String name=reportType.getUseSources(1).getUseSource(useSourceIndex).getName();
		DataSourceTypeImpl ds=(DataSourceTypeImpl)this.getDataSource(name);
		// The returned record pairs the whole catalog with the resolved data source.
		return new DataRecord(sysReports,ds);
	}
	
	public String getUseSourceName() throws Exception {
		return reportType.getUseSources(1).getUseSource(useSourceIndex).getName();
	}
	
	// true once the cursor has moved past the last param
	public boolean hasMoreParams(){
		// Same reset, test and advance pattern as the use-source cursor, counting report params.
		return paramIndex>reportType.getReportParams(1).get_$ReportParamCount();
	}
		
	private ParamTypeImpl findParam(String name) throws Exception{
		// Searches the catalog's global param list, not the report's own list, to turn a report
		// param name into its full definition.
		for (int i=1;i<=sysReports.getParams(1).get_$ParamCount();i++) {
			if (sysReports.getParams(1).getParam(i).getName().equalsIgnoreCase(name))
				 return (ParamTypeImpl)sysReports.getParams(1).getParam(i);
		}
		throw new Exception("Parameter not be find:"+name);
	}
	
	public void resetParamIndex(){
		paramIndex=1;
	}
	
	public void nextParam() {
		paramIndex++;
	}	
	public ParamAccess getParamAccess() throws Exception {
		// A report param whose name is not in the catalog makes findParam throw, and that
		// exception propagates to the caller.
		String name=reportType.getReportParams(1).getReportParam(paramIndex).getName();
		ParamTypeImpl p=(ParamTypeImpl)this.findParam(name);
		return new ParamAccess(p);
	}
	
	public String getParamName() {
		return reportType.getReportParams(1).getReportParam(paramIndex).getName();
	}
	
	// true once the cursor has moved past the last function
	public boolean hasMoreFunctions(){
		// Same cursor pattern again, over the report's function list.
		return functionIndex>reportType.getReportFunctions(1).get_$ReportFunctionCount();
	}
		
	private FunctionTypeImpl findFunction(String name) throws Exception{
		// Case-insensitive first-match search over the catalog's functions, mirroring findParam.
		for (int i=1;i<=sysReports.getFunctions(1).get_$FunctionCount();i++) {
			if (sysReports.getFunctions(1).getFunction(i).getName().equalsIgnoreCase(name))
				 return (FunctionTypeImpl)sysReports.getFunctions(1).getFunction(i);
		}
		throw new Exception("Parameters not be find!");
	}
	
	public void resetFunctionIndex(){
		functionIndex=1;
	}
	
	public void nextFunction() {
		functionIndex++;
	}	
	public FunctionXml getFunctionAccess() throws Exception {
		String name=reportType.getReportFunctions(1).getReportFunction(functionIndex).getName();
		FunctionTypeImpl f=(FunctionTypeImpl)this.findFunction(name);
		return new FunctionXml(f);
	}
	
	public String getFunctionName() {
		return reportType.getReportFunctions(1).getReportFunction(functionIndex).getName();
	}	
    //..........................................................................

	public String toString() {
	
		return this.getReportName();
	}
	//..........................................................................
		
	public StringBuffer toXml() {
		// Attribute values are appended exactly as returned, and Type is the numeric report type.
		StringBuffer sb=new StringBuffer("<Report ");	
		sb.append("Name=\"");
		sb.append(this.reportType.getName());
		sb.append("\" ");
		sb.append("Path=\"");
		sb.append(this.reportType.getPath());
		sb.append("\" ");
		sb.append("DisplayName=\"");
		sb.append(this.reportType.getDisplayName());
		sb.append("\" ");
		sb.append("Type=\"");
		sb.append(this.reportType.getType());
		sb.append("\" ");
		sb.append("AutoRunType=\"");
		sb.append(this.cachedAutoRunType);
		sb.append("\" ");		
		sb.append(">");
		sb.append("<UseSources>");
		// Use sources are listed in their 1-based definition order, each as an empty element
		// carrying only its name.
		for (int i=1;i<=this.reportType.getUseSources(1).get_$UseSourceCount();i++) {
			sb.append("<UseSource Name=\"");
			sb.append(this.reportType.getUseSources(1).getUseSource(i).getName());		
			sb.append("\"/>");						
		}
		sb.append("</UseSources>");		
		sb.append("</Report>");
		return sb;
	}
	//..................................................................................
	
	private boolean isTimedRun(){
		// Only AutoRun value 1 counts as timed; every get*8 timing getter returns -1 in any other
		// mode.
		return (reportType.getAutoRun()==1);
	}
	
	public int getWeekNum8() {
		if (isTimedRun()) 
			return reportType.getRunTimeOperation(1).getWeekNum();
		else
			return -1;
	}
	
	public void setWeekNum8(int v) {
		// Each set*8 setter first ensures a run-time operation exists, so a timing value can be
		// set even before the report is timed.
		ensureRunTimeOperation();
		reportType.getRunTimeOperation(1).setWeekNum(v);
	}
	
	public int getDayNum8() {
		if (isTimedRun()) 
			return reportType.getRunTimeOperation(1).getDayNum();
		else
			return -1;
	}
	
	public void setDayNum8(int v) {
		ensureRunTimeOperation();
		reportType.getRunTimeOperation(1).setDayNum(v);
	}
		
	public int getHourNum8() {
		if (isTimedRun()) 
			return reportType.getRunTimeOperation(1).getHourNum();
		else
			return -1;
	}
	
	public void setHourNum8(int v) {
		ensureRunTimeOperation();
		reportType.getRunTimeOperation(1).setHourNum(v);
	}
	
	public int getMinuteNum8() {
		if (isTimedRun()) 
			return reportType.getRunTimeOperation(1).getMinuteNum();
		else
			return -1;
	}
	
	public void setMinuteNum8(int v) {
		ensureRunTimeOperation();
		reportType.getRunTimeOperation(1).setMinuteNum(v);
	}

	/**
	 * Returns -1 when the report is not timed, and isDue then returns false because -1 matches
	 * none of its cases.
	 */
	public int getTimeType8() {
		if (isTimedRun()) 
			return reportType.getRunTimeOperation(1).getTimeType();
		else
			return -1;
	}
	
	private void ensureRunTimeOperation(){
		// Creates and attaches an empty run-time operation only when none exists; an existing one
		// is left untouched.
		RunTimeOperationType rto=reportType.getRunTimeOperation(1);
		if (rto==null) {
			rto=new RunTimeOperationTypeImpl();
			reportType.setRunTimeOperation(rto);
		}
	}
	
	public void setTimeType8(int v) {
		ensureRunTimeOperation();
		reportType.getRunTimeOperation(1).setTimeType(v);
	}
	//...................................................................................

	private boolean matchesMinute(GregorianCalendar target) {
		// Fires when the current minute of the hour equals the configured minute, so at most once
		// per hour.
		int di=target.get(Calendar.MINUTE);
		int dm=this.getMinuteNum8();
		// Any minute other than the target clears the flag, re-arming the next match. Example with
		// minute 15: polls at 10:15:05 fire, 10:15:40 does not, 10:16 clears the flag and 11:15
		// fires again.
		if (di!=dm) this.setAlreadyRun(false); 		
		boolean b=(((di)==dm)&&(!this.isAlreadyRun()));
		if (b) this.setAlreadyRun(true);
		return b;
	}
	
	private boolean matchesHour(GregorianCalendar target) {
		int di=target.get(Calendar.HOUR_OF_DAY);
		int m=target.get(Calendar.MINUTE);
		int dm=this.getMinuteNum8();
		int dh=this.getHourNum8();
		
		// Any mismatch in hour or minute clears the flag; a match needs both to equal the
		// configured values, e.g. hour 8 and minute 30 fire at 08:30 once per day.
		if (di!=dh) this.setAlreadyRun(false); 
		else if (m!=dm) this.setAlreadyRun(false); 		
		
		boolean b=((di==dh)&&(m==dm)&&(!this.isAlreadyRun()));
		if (b) this.setAlreadyRun(true);
		return b;
	}
	
	private boolean matchesWeekly(GregorianCalendar target) {
		// Calendar numbers weekdays from 1 for Sunday, so a configured week number must use the
		// same scale to ever match.
		int dow=target.get(Calendar.DAY_OF_WEEK);
		/** SUNDAY=1 MONDAY=2 TUESDAY=3 WEDNESDAY=4 
			THURSDAY=5 FRIDAY=6 SATURDAY=7
		*/
		int hod=target.get(Calendar.HOUR_OF_DAY);
		int moh=target.get(Calendar.MINUTE);
		int dow8=this.getWeekNum8();
		int moh8=this.getMinuteNum8();
		int hod8=this.getHourNum8();
		

 		// Day, hour and minute must all match; any difference re-arms the flag for the next
 		// occurrence in the following week.
 		if (dow!=dow8) this.setAlreadyRun(false); 
		else if (hod!=hod8) this.setAlreadyRun(false); 
		else if (moh!=moh8) this.setAlreadyRun(false); 		

		boolean b=((dow==dow8)&&(hod==hod8)&&(moh==moh8)&&(!this.isAlreadyRun()));
		if (b) this.setAlreadyRun(true);
		return b;
	}
	
	private boolean matchesMonthly(GregorianCalendar target) {
		// DAY_OF_MONTH runs from 1, so a configured day of 31 can only match in months that have
		// 31 days.
		int dom=target.get(Calendar.DAY_OF_MONTH);
		int hod=target.get(Calendar.HOUR_OF_DAY);
		int moh=target.get(Calendar.MINUTE);
		
		int dom8=this.getDayNum8();
		int moh8=this.getMinuteNum8();
		int hod8=this.getHourNum8();
		
		
		// Same re-arming as the weekly case, with the calendar day of the month in place of the
		// weekday.
		if (dom!=dom8) this.setAlreadyRun(false); 
		else if (hod!=hod8) this.setAlreadyRun(false); 
		else if (moh!=moh8) this.setAlreadyRun(false); 		

		boolean b=((dom==dom8)&&(hod==hod8)&&(moh==moh8)&&(!this.isAlreadyRun()));
		if (b) this.setAlreadyRun(true);		
		return b;
	}	
		
	public  boolean isDue() {
	
		// Reads the current local time on every call, so the caller's polling interval must be
		// shorter than a minute or a due minute can be missed.
		Date date=new Date();	
		GregorianCalendar target=new GregorianCalendar();
		target.setTime(date);
		int t=getTimeType8();
		
		// Time types map as 0 every hour at a minute, 1 daily at an hour and minute, 2 weekly and
		// 3 monthly; any other value is never due.
		if (t==0) 
			return matchesMinute(target);
		else if (t==1) 
			return matchesHour(target);
		else if (t==2) 
			return matchesWeekly(target);
		else if (t==3) 
			return matchesMonthly(target);
		else
			return false;
	}	
	//...................................................................................
	
}//class

/*
 * Wraps one report definition from a loaded report configuration, resolves its on-disk paths
 * through the project registry and decides when a scheduled report is due. Three 1-based cursors
 * walk the report's use sources, parameters and functions by name. Each name is matched
 * case-insensitively against the shared definitions in the configuration and wrapped in a new
 * object; callers reset a cursor, read the current entry, then advance it. shouldRunNow compares
 * the local time with the run-time operation's week, day, hour and minute fields. A flag stored on
 * the report type lets each matching minute trigger a single run.
 */
package com.calvitro.autorun.model;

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
	
	/**
	 * Holds the shared data source, parameter and function definitions that the find methods
	 * search; only set 1 of each is read.
	 */
	public SysReportsImpl sysReports = null;
	public ReportTypeImpl reportType = null;
	
	/**
	 * Reset sets these cursors to 1, the first position every loop in this class reads, so callers
	 * reset before the first getCurrent call.
	 */
	public int useSourceIndex = 0;
	public int reportParamIndex = 0;
	public int reportFunctionIndex = 0;
	
	/**
	 * Snapshot of the auto-run type taken in the constructor. toXml writes this copy while
	 * getAutoRunType reads the live value, so the two can differ after setAutoRunType until
	 * setCachedAutoRunType is called.
	 */
	public int cachedAutoRunType = -1;
	/**
	 * Kept apart from the report type's own already-run value, which the schedule matchers use; it
	 * starts true only when auto-run is 2.
	 */
	public boolean alreadyRun = false;
	
	public String comment = null;
	
	private String reportId = null;
	/**
	 * Prefix for every derived path; it stays empty when the registry has no project for the
	 * report id, which leaves the paths relative.
	 */
	private String basePath = "";

	public AutoRunReport(String reportId, SysReportsImpl sysReports, ReportTypeImpl reportType) {
		this.reportId = reportId;
		this.sysReports = sysReports;
		this.reportType = reportType;
		this.cachedAutoRunType = reportType.getAutoRunType();
		this.alreadyRun = (reportType.getAutoRun() == 2);
		
		ProjectRegistry reg = ProjectRegistry.getInstance();
		try {
			// The report id doubles as the project key; any lookup failure leaves basePath empty
			// rather than failing construction.
			ProjectInfo info = reg.getProject(reportId);
			if (info != null) {
				this.basePath = info.getResolvedPath();
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Lower-cases the name for display and toString, while the file path below uses the name
	 * unchanged; a null name is returned as null.
	 */
	public String getReportName() {
		String reportName = reportType.getName();
		if (reportName != null) {
			reportName = reportName.toLowerCase();
		}
		return reportName;
	}
	
	public String getReportDisplayName() {
		return reportType.getDisplayName();
	}
	
	public String getReportPath() {
		return reportType.getPath();
	}
	
	/**
	 * The base path is joined with no separator, so it must end with one; for base "/data/p/" and
	 * name "Sales" on Unix this yields "/data/p/reports/Sales.yrf".
	 */
	public String getReportFilePath() {
		StringBuffer reportPathTemplate = new StringBuffer();
		reportPathTemplate.append(basePath).append("reports").append(File.separator).append(reportType.getName()).append(".yrf");
		return reportPathTemplate.toString();
	}
	
	/**
	 * Same base-path rule applies; "/data/p/" gives "/data/p/historyrpts/", with a trailing
	 * separator so file names can be appended directly.
	 */
	public String getHistoryDirPath() {
		StringBuffer historyDir = new StringBuffer();
		historyDir.append(basePath).append("historyrpts").append(File.separator);
		return historyDir.toString();
	}
	
	public int getReportType() {
		return reportType.getType();
	}
	
	public int getAutoRun() {
		return reportType.getAutoRun();
	}
	
	public void setAutoRun(int iAutoRun) {
		reportType.setAutoRun(iAutoRun);
	}
	
	public boolean isAlreadyRun() {
		return alreadyRun;
	}
	
	/**
	 * Ignores the request unless auto-run is 2, so in every other mode the flag keeps its value
	 * from construction.
	 */
	public void setAlreadyRun(boolean bAlreadyRun) {
		if (reportType.getAutoRun() == 2) {
			this.alreadyRun = bAlreadyRun;
		}
	}
	
	public String getComment() {
		return comment;
	}
	
	public void setComment(String inComment) {
		comment = inComment;
	}
	
	public String getReportId() {
		return reportId;
	}
	
	public int getAutoRunType() {
		return reportType.getAutoRunType();
	}
	
	public void setAutoRunType(int autoRunType) {
		reportType.setAutoRunType(autoRunType);
	}
	
	public int getCachedAutoRunType() {
		return cachedAutoRunType;
	}
	
	public void setCachedAutoRunType(int iRunType) {
		cachedAutoRunType = iRunType;
	}
	
	private boolean readReportAlreadyRun() {
		return reportType.getAlreadyRun();
	}
	
	private void writeReportAlreadyRun(boolean bReportAlreadyRun) {
		reportType.setAlreadyRun(bReportAlreadyRun);
	}
	
	public synchronized boolean hasMoreUseSources() {
		return (useSourceIndex > reportType.getUseSources(1).get_$UseSourceCount());
	}
	
	/**
	 * Case-insensitive linear scan by source name; the first match wins when names repeat, and no
	 * match throws.
	 */
	private DataSourceTypeImpl getDataSource(String sourceName) throws Exception {
		for (int i = 1; i <= sysReports.getDataSourceSets(1).get_$DataSourceCount(); i++) {
			if (sysReports.getDataSourceSets(1).getDataSource(i).getSourceName().equalsIgnoreCase(sourceName)) {
				return (DataSourceTypeImpl) sysReports.getDataSourceSets(1).getDataSource(i);
			}
		}
		throw new Exception("没有找到数据源！");
	}
	
	public synchronized void resetUseSourceIndex() {
		useSourceIndex = 1;
	}
	
	public synchronized void nextUseSource() {
		useSourceIndex++;
	}
	
	/**
	 * Resolves the name at the cursor to its shared data source and wraps it in a new adapter on
	 * each call.
	 */
	public synchronized ReportSourceAdapter getCurrentUseSource() throws Exception {
		String UseSourceName = reportType.getUseSources(1).getUseSource(useSourceIndex).getName();
		DataSourceTypeImpl ds = getDataSource(UseSourceName);
		ReportSourceAdapter reportSource = new ReportSourceAdapter(sysReports, ds);
		return reportSource;
	}
	
	public synchronized String getCurrentUseSourceName() throws Exception {
		return reportType.getUseSources(1).getUseSource(useSourceIndex).getName();
	}
	
	public synchronized boolean hasMoreReportParams() {
		return (reportParamIndex > reportType.getReportParams(1).get_$ReportParamCount());
	}
	
	/**
	 * Same first-match, case-insensitive scan over parameter set 1; the exception message names
	 * the missing parameter.
	 */
	private ParamTypeImpl findParam(String paramName) throws Exception {
		for (int i = 1; i <= sysReports.getParams(1).get_$ParamCount(); i++) {
			if (sysReports.getParams(1).getParam(i).getName().equalsIgnoreCase(paramName)) {
				return (ParamTypeImpl) sysReports.getParams(1).getParam(i);
			}
		}
		throw new Exception(new StringBuffer().append("Parameter not be find:").append(paramName).toString() );
	}
	
	public synchronized void resetParamIndex() {
		reportParamIndex = 1;
	}
	
	public synchronized void nextParam() {
		reportParamIndex++;
	}
	
	/**
	 * Builds a fresh ReportParam around the matched definition on each call; position the cursor
	 * first with resetParamIndex and nextParam.
	 */
	public synchronized ReportParam getCurrentParam() throws Exception {
		String ParamName = reportType.getReportParams(1).getReportParam(reportParamIndex).getName();
		ParamTypeImpl p = findParam(ParamName);
		ReportParam param = new ReportParam(p);
		return param;
	}
	
	public synchronized String getCurrentParamName() {
		return reportType.getReportParams(1).getReportParam(reportParamIndex).getName();
	}
	
	public synchronized boolean hasMoreFunctions() {
		return (reportFunctionIndex > reportType.getReportFunctions(1).get_$ReportFunctionCount());
	}
	
	/**
	 * Same scan over function set 1; an unknown name throws.
	 */
	private FunctionTypeImpl findFunction(String functionName) throws Exception {
		for (int i = 1; i <= sysReports.getFunctions(1).get_$FunctionCount(); i++) {
			if (sysReports.getFunctions(1).getFunction(i).getName().equalsIgnoreCase(functionName)) {
				return (FunctionTypeImpl) sysReports.getFunctions(1).getFunction(i);
			}
		}
		throw new Exception("Parameters not be find!");
	}
	
	public synchronized void resetFunctionIndex() {
		reportFunctionIndex = 1;
	}
	
	public synchronized void nextFunction() {
		reportFunctionIndex++;
	}
	
	public synchronized FunctionInfo getCurrentFunction() throws Exception {
		String functionName = reportType.getReportFunctions(1).getReportFunction(reportFunctionIndex).getName();
		FunctionTypeImpl p = findFunction(functionName);
		FunctionInfo function = new FunctionInfo(p);
		return function;
	}
	
	public synchronized String getCurrentFunctionName() {
		return reportType.getReportFunctions(1).getReportFunction(reportFunctionIndex).getName();
	}
	
	public String toString() {
		return getReportName();
	}
	
	/**
	 * Produces one Report element with one UseSource child per use source, e.g. <Report
	 * Name="Sales" ... AutoRunType="0" ><UseSources><UseSource Name="db1"/></UseSources></Report>.
	 */
	public StringBuffer toXml() {
		StringBuffer sb = null;
		sb = new StringBuffer("<Report Name=\"");
		sb.append(reportType.getName());
		sb.append("\" Path=\"");
		sb.append(reportType.getPath());
		sb.append("\" DisplayName=\"");
		sb.append(reportType.getDisplayName());
		sb.append("\" Type=\"");
		sb.append(reportType.getType());
		sb.append("\" AutoRunType=\"");
		sb.append(cachedAutoRunType);
		sb.append("\" >");
		sb.append("<UseSources>");
		for (int i = 1; i <= reportType.getUseSources(1).get_$UseSourceCount(); i++) {
			sb.append("<UseSource Name=\"");
			sb.append(reportType.getUseSources(1).getUseSource(i).getName());
			sb.append("\"/>");
		}
		sb.append("</UseSources>");
		sb.append("</Report>");
		return sb;
	}
	
	/**
	 * When auto-run is not 1, the schedule getters below return -1, so getTimeType6 gives -1 and
	 * shouldRunNow returns false.
	 */
	private boolean isRunOnceMode() {
		return (reportType.getAutoRun() == 1);
	}
	
	/**
	 * Compared with Calendar.DAY_OF_WEEK, where 1 is Sunday and 7 is Saturday.
	 */
	public int getWeekNum6() {
		if (isRunOnceMode()) {
			return reportType.getRunTimeOperation(1).getWeekNum();
		} else {
			return -1;
		}
	}
	
	/**
	 * The setters create the run-time operation on demand, so they store values in any auto-run
	 * mode even though the getters report -1 outside mode 1.
	 */
	public void setWeekNum6(int iWeek) {
		ensureRunTimeOperation();
		reportType.getRunTimeOperation(1).setWeekNum(iWeek);
	}
	
	/**
	 * Compared with Calendar.DATE, the day of the month counted from 1.
	 */
	public int getDayNum6() {
		if (isRunOnceMode()) {
			return reportType.getRunTimeOperation(1).getDayNum();
		} else {
			return -1;
		}
	}
	
	public void setDayNum6(int iDay) {
		ensureRunTimeOperation();
		reportType.getRunTimeOperation(1).setDayNum(iDay);
	}
	
	public int getHourNum6() {
		if (isRunOnceMode()) {
			return reportType.getRunTimeOperation(1).getHourNum();
		} else {
			return -1;
		}
	}
	
	public void setHourNum6(int iHour) {
		ensureRunTimeOperation();
		reportType.getRunTimeOperation(1).setHourNum(iHour);
	}
	
	public int getMinuteNum6() {
		if (isRunOnceMode()) {
			return reportType.getRunTimeOperation(1).getMinuteNum();
		} else {
			return -1;
		}
	}
	
	public void setMinuteNum6(int iMinute) {
		ensureRunTimeOperation();
		reportType.getRunTimeOperation(1).setMinuteNum(iMinute);
	}
	
	/**
	 * The dispatch in shouldRunNow reads 0 as minute-of-hour, 1 as daily, 2 as weekly and 3 as
	 * monthly.
	 */
	public int getTimeType6() {
		if (isRunOnceMode()) {
			return reportType.getRunTimeOperation(1).getTimeType();
		} else {
			return -1;
		}
	}
	
	/**
	 * Each setter calls this before reading operation 1, so the setter never dereferences a
	 * missing operation.
	 */
	private void ensureRunTimeOperation() {
		RunTimeOperationType runtimeOperation = reportType.getRunTimeOperation(1);
		if (runtimeOperation == null) {
			runtimeOperation = new RunTimeOperationTypeImpl();
			reportType.setRunTimeOperation(runtimeOperation);
		}
	}
	
	public void setTimeType6(int iTimeType) {
		ensureRunTimeOperation();
		reportType.getRunTimeOperation(1).setTimeType(iTimeType);
	}
	
	/**
	 * Fires once at the target minute of every hour. With target 5, the first call at 10:05 finds
	 * the flag clear, returns true and sets the flag; later calls at 10:05 return false; at 10:06
	 * the flag clears, ready for 11:05.
	 */
	private boolean matchesMinuteSchedule(GregorianCalendar cal) {
		int minute = cal.get(Calendar.MINUTE);
		int targetMinute = getMinuteNum6();
		// Clearing the flag on any mismatch re-arms the trigger; without this, the flag set at the
		// last run would block every later match.
		if (minute != targetMinute) {
			writeReportAlreadyRun(false);
		}
		boolean should = (minute == targetMinute && !readReportAlreadyRun());
		if (should) {
			writeReportAlreadyRun(true);
		}
		return should;
	}
	
	/**
	 * Fires daily at the target hour and minute; for target 14:30 it fires once at 14:30 and
	 * re-arms at 14:31.
	 */
	private boolean matchesHourSchedule(GregorianCalendar cal) {
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int targetMinute = getMinuteNum6();
		int targetHour = getHourNum6();
		if (hour != targetHour) {
			writeReportAlreadyRun(false);
		} else if (minute != targetMinute) {
			writeReportAlreadyRun(false);
		}
		boolean should = (hour == targetHour && minute == targetMinute && !readReportAlreadyRun());
		if (should) {
			writeReportAlreadyRun(true);
		}
		return should;
	}
	
	/**
	 * Fires weekly when day, hour and minute all match; the else-if chain clears the flag as soon
	 * as any one field differs.
	 */
	private boolean matchesWeekSchedule(GregorianCalendar cal) {
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int targetWeek = getWeekNum6();
		int targetMinute = getMinuteNum6();
		int targetHour = getHourNum6();
		if (dayOfWeek != targetWeek) {
			writeReportAlreadyRun(false);
		} else if (hour != targetHour) {
			writeReportAlreadyRun(false);
		} else if (minute != targetMinute) {
			writeReportAlreadyRun(false);
		}
		boolean should = (dayOfWeek == targetWeek && hour == targetHour && minute == targetMinute && !readReportAlreadyRun());
		if (should) {
			writeReportAlreadyRun(true);
		}
		return should;
	}
	
	/**
	 * Fires monthly by day of month; a target of 31 never matches in shorter months, because DATE
	 * never reaches 31 there.
	 */
	private boolean matchesDaySchedule(GregorianCalendar cal) {
		int dayOfMonth = cal.get(Calendar.DATE);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int targetDay = getDayNum6();
		int targetMinute = getMinuteNum6();
		int targetHour = getHourNum6();
		if (dayOfMonth != targetDay) {
			writeReportAlreadyRun(false);
		} else if (hour != targetHour) {
			writeReportAlreadyRun(false);
		} else if (minute != targetMinute) {
			writeReportAlreadyRun(false);
		}
		boolean should = (dayOfMonth == targetDay && hour == targetHour && minute == targetMinute && !readReportAlreadyRun());
		if (should) {
			writeReportAlreadyRun(true);
		}
		return should;
	}
	
	/**
	 * Reads the clock once per call in the default time zone. A run happens only if some call
	 * lands inside the target minute, so callers must poll at least once a minute.
	 */
	public boolean shouldRunNow() {
		Date now = new Date();
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(now);
		
		int timeType = getTimeType6();
		
		if (timeType == 0) {
			return matchesMinuteSchedule(cal);
		} else if (timeType == 1) {
			return matchesHourSchedule(cal);
		} else if (timeType == 2) {
			return matchesWeekSchedule(cal);
		} else if (timeType == 3) {
			return matchesDaySchedule(cal);
		}
		
		// Any other time type, including the -1 returned outside run-once mode, never triggers.
		return false;
	}

}

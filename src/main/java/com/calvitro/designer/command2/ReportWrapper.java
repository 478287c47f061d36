/*
 * Wraps one report definition together with the shared report catalog so the report can be edited,
 * written out as XML and checked for scheduled runs. The report's used data sources, parameters
 * and functions are each walked with a cursor: reset, then create, next and an end check. Each
 * create call looks up the current entry's name, ignoring case, in the catalog's matching list.
 * isDue reads the run-time operation's time type and hands off to one of four matchers. All four
 * share the report's already-run flag, so a matching time fires only once.
 */
package com.calvitro.designer.command2;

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

public class ReportWrapper {
	

	/**
	 * Catalog searched by getDataSource, findParamType and findFunction to turn a report's entry
	 * names into full definitions.
	 */
	public SysReportsImpl sysReports = null;
	public ReportTypeImpl report= null;
	
    //当前显示的数据源索引
    public int useSourceIndex = 0;
    //当前显示的报表参数索引
    public int reportParamIndex =0;
    //当前显示的报表公式索引
    public int reportFunctionIndex =0; 

    //保存自动运行的时间类型
    public int cachedAutoRunType = -1;
    
    //启用定时运行
    public boolean autoRunEnabled = false;
    
    //注释  
    public String reportNote = null;

    private String projectName = null;
    /**
     * Left as "" unless the project lookup succeeds. getReportFileName and getHistoryDir put it
     * directly in front of a folder name, so a project path is expected to end with a separator.
     */
    private String baseDir = "";

	public ReportWrapper(String projectName,SysReportsImpl sysReports,
			ReportTypeImpl report) {
		
		this.projectName = projectName;
		this.sysReports = sysReports;
		this.report = report;
		
		// Snapshot of the run type; toXml writes this cached value, so setAutoRunType alone does
		// not change the XML until setCachedAutoRunType is called.
		this.cachedAutoRunType = report.getAutoRunType();
		this.autoRunEnabled = (report.getAutoRun()==2);
	    
	    ReportProjectManager prjm=ReportProjectManager.getInstance();
		// Any failure in the project lookup is swallowed, leaving baseDir as "" and the report and
		// history paths relative.
		try{
			ProjectInfo prjInfo=prjm.getProject(projectName);
			if(prjInfo!=null)
				baseDir=prjInfo.getPath();
			
		}catch(Exception ex){
			
		}

		
	}
	
    /**
     * Lowercased copy for display and toString; a null name is returned as null.
     */
    public String getReportName(){
		
		String rptName=report.getName();
		if(rptName!=null){
			rptName = rptName.toLowerCase();
		}
		return rptName;
	}
	
	public String getReportDisplayName(){
		return report.getDisplayName();
	}

	
	public void setReportDisplayName(String reportDisplayName){
		report.setDisplayName(reportDisplayName);
	}
	

	
	public String getReportInfoDesc(){
		return report.getReportInfoDesc();
    }
	
	public void setReportInfoDesc(String sourceInfoDesc){
		report.setReportInfoDesc(sourceInfoDesc);
	}

	public String getReportPath(){
		return report.getPath();
    }	
	
    /**
     * Uses the name's original case, unlike getReportName; with baseDir "/p/", name "Sales" and a
     * "/" separator this gives "/p/reports/Sales.yrf".
     */
    public String getReportFileName(){
    	return baseDir+"reports"+File.separator+report.getName()+".yrf";
    }
    
    public String getHistoryDir(){
    	return baseDir+"historyrpts"+File.separator;
    }


    public int getReportType(){
		return report.getType();
	}
	
	public int getAutoRun(){
		return report.getAutoRun();
	}
	
	public void setAutoRun(int autoRun){
		report.setAutoRun(autoRun);
	}
	
	 public boolean getAutoRunEnabled(){
		return autoRunEnabled;
	}
	
	  /**
	   * The flag only changes while the report's autoRun is 2; otherwise the call is ignored.
	   */
	  public void setAutoRunEnabled(boolean autoRunEnabled){
			if(report.getAutoRun()==2)
				this.autoRunEnabled = autoRunEnabled;
	  }
	  
	//报表注释
	public String getReportNote(){
		return reportNote;
	}
		
	public void setReportNote(String noteComment){
		 this.reportNote = noteComment;
	}
	

	public String getProjectName() {
		return projectName;
	}
	
	public int getAutoRunType(){
		return report.getAutoRunType();
	}

	public void setAutoRunType(int autoRunType) {
		report.setAutoRunType(autoRunType);
	}
	
	public int getCachedAutoRunType(){
		 return cachedAutoRunType;
	}

	public void setCachedAutoRunType(int autoRunType) {
		 cachedAutoRunType = autoRunType;
	}

	/**
	 * The already-run flag lives on the report itself, so it survives as long as the report
	 * object, not this wrapper.
	 */
	private boolean isAlreadyRun(){
		return report.getAlreadyRun();
	}
	
	private void setAlreadyRun(boolean alreadyRun){
		report.setAlreadyRun(alreadyRun);	
	}
	
    //索引已超出最后一个数据源
    public boolean isUseSourcesEnd(){
		// The lists are 1-based, so this is true once the index passes the count, for example
		// count 3 with index 4. The starting value 0 is not past the end, so call
		// resetUseSourceIndex before walking the list.
		return  useSourceIndex>report.getUseSources(1).
				get_$UseSourceCount();
	}
	

   /**
    * Linear search over data sources 1 to count, ignoring case; returns the first match and throws
    * if none matches.
    */
   private DataSourceTypeImpl getDataSource(String name) throws Exception{
	   
	   	for(int i=1;i<=sysReports.getDataSourceSets(1).
	   		get_$DataSourceCount();i++){
			if(sysReports.getDataSourceSets(1).getDataSource(i).getSourceName().equalsIgnoreCase(name))
			  return (DataSourceTypeImpl)sysReports.getDataSourceSets(1).getDataSource(i);
		}
		throw new Exception("没有找到数据源！");

	 }
	
	public void resetUseSourceIndex(){
		// Set to 1 rather than 0 because entries are numbered from 1.
		useSourceIndex=1;
	}
	
	
	public void nextUseSource(){
		useSourceIndex++;
	}
	
	/**
	 * Reads the name at the current index and resolves it in the catalog; throws when the catalog
	 * has no data source with that name.
	 */
	public DataSourceWrapper createUseSource() throws Exception{
		 String name = report.getUseSources(1).getUseSource(useSourceIndex).getName() ;
		 DataSourceTypeImpl dataSource = getDataSource(name);
		 return new DataSourceWrapper(sysReports,dataSource);
	}
	
	public String getCurrentUseSourceName() throws Exception{
		 return report.getUseSources(1).getUseSource(useSourceIndex).getName() ;
	}
	
	 
	//报表参数方面
	//索引已超出最后一个报表参数
	public boolean isReportParamsEnd(){
		 
		 // Same 1-based end rule as isUseSourcesEnd; call resetReportParamIndex first.
		 return  reportParamIndex>report.getReportParams(1).
				 			get_$ReportParamCount();
	}
	
	 
	
	/**
	 * Returns the first catalog parameter whose name matches ignoring case; the exception message
	 * carries the missing name.
	 */
	private ParamTypeImpl findParamType(String name) throws Exception{
		  	for(int i=1;i<=sysReports.getParams(1).get_$ParamCount();i++){
		  		if(sysReports.getParams(1).getParam(i).getName().equalsIgnoreCase(name))
		  			  return (ParamTypeImpl)sysReports.getParams(1).getParam(i);
			}
			throw new Exception("Parameter not be find:"+name);
	}
    
		
	 

	public void resetReportParamIndex(){
		reportParamIndex=1;
	}
	
	
	public void nextReportParam(){
		reportParamIndex++;
	}
	
	/**
	 * Resolves the parameter at reportParamIndex and wraps it; fails if the catalog lacks that
	 * name.
	 */
	public ParamInfo createReportParam() throws Exception{
		 String name = report.getReportParams(1).getReportParam(reportParamIndex).getName() ;
		 ParamTypeImpl param = findParamType(name);
		 return new ParamInfo(param);
	}
	
	public String getCurrentReportParamName(){
		 return report.getReportParams(1).getReportParam(reportParamIndex).getName() ;
	}
	
	 
	//报表公式方面
	//索引已超出最后一个报表公式
	public boolean isReportFunctionsEnd(){
		 
		 // Same 1-based end rule; call resetReportFunctionIndex first.
		 return  reportFunctionIndex>report.getReportFunctions(1).
				 			get_$ReportFunctionCount();
	}
	
  
	/**
	 * First catalog function matching ignoring case; throws when none matches.
	 */
	private FunctionTypeImpl findFunction(String name) throws Exception{
		  	for(int i=1;i<=sysReports.getFunctions(1).get_$FunctionCount();i++){
		  		if(sysReports.getFunctions(1).getFunction(i).getName().equalsIgnoreCase(name))
		  			  return (FunctionTypeImpl)sysReports.getFunctions(1).getFunction(i);
			}
			throw new Exception("Parameters not be find!");
	}
    
		
	 

	public void resetReportFunctionIndex(){
		reportFunctionIndex=1;
	}
	
	
	public void nextReportFunction(){
		reportFunctionIndex++;
	}
	
	/**
	 * Resolves the function at reportFunctionIndex through findFunction and wraps it.
	 */
	public FunctionInfo createReportFunction() throws Exception{
		 String name = report.getReportFunctions(1).getReportFunction(reportFunctionIndex).getName() ;
		 FunctionTypeImpl function = findFunction(name);
		 return new FunctionInfo(function);
	}
	
	public String getCurrentReportFunctionName(){
		 return report.getReportFunctions(1).getReportFunction(reportFunctionIndex).getName() ;
	}
	
	
	public String toString(){
		 return getReportName();
	}
	
	/**
	 * Name, Path and DisplayName pass through escapeXmlAttr. Type, AutoRunType, ProjectName and
	 * the use-source names are appended as they are.
	 */
	public StringBuffer toXml(){
		
		StringBuffer buffer = new StringBuffer();
    	buffer.append("<Report");
    	
    	buffer.append(" Name=\"");
    	buffer.append(escapeXmlAttr(report.getName()));
    	buffer.append("\"");
    	
       	buffer.append(" Path=\"");
    	buffer.append(escapeXmlAttr(report.getPath()));
    	buffer.append("\"");
    	
    	buffer.append(" DisplayName=\"");
    	buffer.append(escapeXmlAttr(report.getDisplayName()));
    	buffer.append("\"");
    	
    	buffer.append(" Type=\"");
    	buffer.append(report.getType());
    	buffer.append("\"");
    	
    	buffer.append(" AutoRunType=\"");
    	// The cached type, not report.getAutoRunType().
    	buffer.append(cachedAutoRunType);
    	buffer.append("\"");
    	
        buffer.append(" ProjectName=\"");
  	    buffer.append(projectName);
  	    buffer.append("\"");
    	
    	buffer.append(" >");
    	
    	buffer.append("<UseSources>");
    	 // One empty UseSource element per entry, in list order from 1 to count.
    	 for(int i=1;i<=report.getUseSources(1).get_$UseSourceCount();i++){
    		  buffer.append("<UseSource Name=\"");
    		  buffer.append(report.getUseSources(1).getUseSource(i).getName());
    		  buffer.append("\"/>");
    	 }
    	buffer.append("</UseSources>");
    	
    	buffer.append("</Report>");

		return buffer;
	}
	
	
	/**
	 * Replaces the five XML special characters, for example "A&B" becomes "A&amp;B". A null value
	 * returns null, which StringBuffer.append writes as the text "null".
	 */
	private static String escapeXmlAttr(String value){
		if(value==null)
			return null;
		StringBuffer sb = new StringBuffer(value.length());
		for(int i=0;i<value.length();i++){
			char c = value.charAt(i);
			switch(c){
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * An autoRun value of 1 marks a timed report; the schedule getters below return -1 for any
	 * other value.
	 */
	private boolean isTimedRun(){
		return ( report.getAutoRun()==1 ) ? true:false ;
	}

	
	

	/**
	 * When timed, reads the run-time operation directly, so that operation must already exist.
	 */
	public int getWeekNum9(){
		if(isTimedRun())
		  return report.getRunTimeOperation(1).getWeekNum();
		return -1;
	}
	
	public void setWeekNum9(int weekNum){
		// Creates the run-time operation if absent, so setters work on a report that has no
		// schedule yet.
		ensureRunTimeOperation();
		report.getRunTimeOperation(1).setWeekNum(weekNum);
	}
	

	
	public int getDayNum9(){
		if(isTimedRun())
		  return report.getRunTimeOperation(1).getDayNum();
		return -1;
	}
	
	public void setDayNum9(int dayNum){
		ensureRunTimeOperation();
		report.getRunTimeOperation(1).setDayNum(dayNum);
	}
	
	
	public int getHourNum9(){
		if(isTimedRun())
		  return report.getRunTimeOperation(1).getHourNum();
		return -1;
	}
	
	public void setHourNum9(int hourNum){
		ensureRunTimeOperation();
		report.getRunTimeOperation(1).setHourNum(hourNum);
	}

	
	public int getMinuteNum9(){
		if(isTimedRun())
		  return report.getRunTimeOperation(1).getMinuteNum();
		return -1;
	}
	
	public void setMinuteNum9(int minuteNum){
		ensureRunTimeOperation();
		report.getRunTimeOperation(1).setMinuteNum(minuteNum);
	}

	
	public int getTimeType9(){
		if(isTimedRun())
		  return report.getRunTimeOperation(1).getTimeType();
		return -1;
	}
	
	/**
	 * Lazily attaches a new run-time operation so later getRunTimeOperation(1) calls are not null.
	 */
	private void ensureRunTimeOperation(){
		RunTimeOperationType runTimeOperation = report.getRunTimeOperation(1);
		if(runTimeOperation==null){
			runTimeOperation = new RunTimeOperationTypeImpl(); 
			report.setRunTimeOperation(runTimeOperation);
		}
	}

	public void setTimeType9(int timeType){
		ensureRunTimeOperation();
		report.getRunTimeOperation(1).setTimeType(timeType);
	}
	
	
	
    /**
	 * 分钟与设定值相同且尚未运行时返回 true，并标记为已运行
	 */
	private boolean matchesMinute(GregorianCalendar date){
		
		  boolean shouldRun=false;
			   
		  int currMinute = date.get(java.util.Calendar.MINUTE);
		  int configMinute = getMinuteNum9();
			   
		  // Clearing the flag outside the set minute re-arms the next match. With minute 15, the
		  // first check at 10:15 returns true, later checks at 10:15 return false, 10:16 clears
		  // the flag, and 11:15 fires again.
		  if(currMinute != configMinute)
		    setAlreadyRun(false);
		  
		  shouldRun = (currMinute == configMinute) && (!isAlreadyRun());
		  
		  if(shouldRun)
		    setAlreadyRun(true);
		    
		  return shouldRun;
		  
	  }

	   private boolean matchesHour(GregorianCalendar date){
		   
		   boolean shouldRun=false;
		   
		   int currHour = date.get(java.util.Calendar.HOUR_OF_DAY);
		   int currMinute = date.get(java.util.Calendar.MINUTE);
		   
		   int configMinute = getMinuteNum9();
		   int configHour = getHourNum9();
		   
		   // Any mismatch in hour or minute re-arms the flag. With 8:30, only the first check at
		   // 08:30 each day returns true.
		   if(currHour!=configHour){
		     setAlreadyRun(false);
		   }else if(currMinute!=configMinute){
		     setAlreadyRun(false);
		   }
		   
		   shouldRun = (currHour==configHour) && (currMinute==configMinute) && (!isAlreadyRun());
		   
		   if(shouldRun){
		     setAlreadyRun(true);
		   }
		   
		  return shouldRun;
		  
	  }
	  
	  private boolean matchesWeekly(GregorianCalendar date){
		  
		  boolean shouldRun=false;
		   
		  // Calendar numbers days of the week 1 (Sunday) to 7 (Saturday), and the stored week
		  // number is compared against that directly.
		  int currDay = date.get(java.util.Calendar.DAY_OF_WEEK);
		  int currHour = date.get(java.util.Calendar.HOUR_OF_DAY);
          int currMinute = date.get(java.util.Calendar.MINUTE);
		   
		  int configDay = getWeekNum9();
		  int configMinute = getMinuteNum9();
		  int configHour = getHourNum9();
		   
		  if(currDay != configDay){
		    setAlreadyRun(false);
		  }else if (currHour != configHour){
		    setAlreadyRun(false);
		  }else if(currMinute != configMinute){
		    setAlreadyRun(false);
		  }
		   
		  shouldRun = ((currDay==configDay) && (currHour==configHour)
		                      && (currMinute==configMinute) && (!isAlreadyRun()));
		   
		  if(shouldRun){
		    setAlreadyRun(true);
		  }
		  
		  return shouldRun; 
	   } 
	  
	  
	   private boolean matchesMonthly(GregorianCalendar date){
		   
		   boolean shouldRun=false;
		   
		   // Day of the month starts at 1; a configured day the month lacks, such as 31 in April,
		   // never matches that month.
		   int currDay = date.get(java.util.Calendar.DAY_OF_MONTH);
		   int currHour = date.get(java.util.Calendar.HOUR_OF_DAY);
		   int currMinute = date.get(java.util.Calendar.MINUTE);
		   
		   int configDay = getDayNum9();   
		   int configMinute = getMinuteNum9();
		   int configHour = getHourNum9();
		   
		   if(currDay != configDay){
		     setAlreadyRun(false);
		   }else if(currHour != configHour){
		     setAlreadyRun(false);
		   }else if(currMinute != configMinute){
		     setAlreadyRun(false);
		   }
		   
		   shouldRun = ((currDay==configDay) && (currHour==configHour)
                       && (currMinute==configMinute) && (!isAlreadyRun()));
		    
		   if(shouldRun){
			   setAlreadyRun(true);
		   }
		 
          return shouldRun;
	  }


		/**
		 * Time types 0 to 3 select minute, hourly, weekly or monthly matching. Each call can
		 * change the already-run flag, so a poller that skips an entire matching minute misses
		 * that run.
		 */
		public boolean isDue(){
			Date date = new Date();
			GregorianCalendar schedTime = 
				new GregorianCalendar();
			schedTime.setTime(date);
       	
			// A report that is not timed yields -1 here, so isDue returns false.
			int timeOper = getTimeType9();
       	
			if(timeOper == 0){
				return matchesMinute(schedTime); 
			}else if(timeOper == 1){
				return matchesHour(schedTime);
			}else if(timeOper == 2){
				return matchesWeekly(schedTime);
			}else if(timeOper == 3){
				return matchesMonthly(schedTime);
			}
       	  return false;
          }
}

/*
 * Builds a report package for a client-side viewer and caches it as Base64 text. insertReport
 * resolves a ReportRunConfig through ProjectManager and registers one SqlDataSource per source the
 * report uses. A build (outEncodeData, toStringBuffer or getoutEncodeData) runs buildReportOutput,
 * which zips each report's layout, each executed source's XML and a ReportCommands.xml index in
 * memory, then stores the transformed, Base64-encoded bytes in outBuffer. Auto-run reports can
 * instead be served from history files, and when run live they get new history files through
 * autoBindReports. The reports and dataSources maps, outBuffer and the outputBuilt flag are shared
 * by every step, and initRequestInfo writes host, port and context path into static
 * SoftdogSettings fields.
 */
package com.calvitro.maxreports.service;

import com.calvitro.maxreports.log.ReportLogger;
import com.calvitro.codec.transform.TextUtil;
import com.calvitro.codec.transform.SoftdogSettings;
import com.calvitro.reports.model.ParamInfo;
import com.calvitro.reports.model.ReportChecker;
import com.calvitro.reports.model.ReportRunConfig;
import com.calvitro.reports.model.ProjectManager;
import com.calvitro.reports.model.FunctionXml;
import com.calvitro.reports.model.DataSourceWrapper;
import com.calvitro.reports.model.ReportCollection;
import com.calvitro.datasource3.SqlDataSource;
import com.calvitro.report.DataSourceUserExpand;
import com.calvitro.report.ReportEngineUserExpand;
import com.calvitro.report.SysReportEngineFace;
import com.calvitro.report.SysReportInfo;
import com.calvitro.report.SysReportTool;
import com.calvitro.report.SysReportsParamsFace;
import com.calvitro.report.data.DataSourceFace;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import sun.misc.BASE64Encoder;

/*report engine
*/
public class ReportEngine implements SysReportEngineFace{
    //Report collection
    private Map reports=null;
    //Report cache
    private Map reportCache=new com.calvitro.engine.control.autoclass.MaxLinkedHashMap();
    //Protal server request and response
    private HttpServletRequest request=null;
    /**
     * Request and response are assigned only by the servlet constructor; initRequestInfo skips
     * reading the request when it is null, but BindReports calls methods on it directly, so that
     * method needs an engine built with a request.
     */
    private HttpServletResponse response=null;
    //Data source collection
    private Map dataSources=null;
    //Suffix for history file of detail mode
    private String yhpSuffix=".yhp";
    //Suffix for running report file
    private String yrfSuffix=".yrf";
    //Suffix for data source
    private String xmlSuffix=".xml";
    //Schema script suffix
    private String sqlSuffix=".sql";
    //Suffix for history file
    private String yhdSuffix=".yhd";//历史记录表集
    //ReportParam interface
    private SysReportsParamsFace params=null;
    //Report Project controled class
    private ProjectManager projectManager=ProjectManager.getInstance();
    //Report information manager
    private ReportChecker reportChecker=null;
    //Report instance identifier
    private String instanceId=new StringBuffer()
            .append(new Long(System.currentTimeMillis()).toString().substring(9, 13))
            .append(new Double(Math.random()).toString().substring(2, 5)).toString();
    /**
     * One Base64 encoder serves the client address, error messages and the final payload; encode
     * returns a string, while encodeBuffer writes into a stream.
     */
    private BASE64Encoder encoder=new BASE64Encoder();
    //IP address
    private byte hostAddressBytes[]=null;
    //If or not using web request
    private boolean useRequest=false;
    //Encoded client IP address
    public String clientAddress="";
    //Not encoded plain IP address
    public String plainAddress="";
    //If or not local mode
    private boolean localMode=false;
    //Application mode indicator
    private boolean runMode=false;


    /**
     * Optional hook created from ReportInitPathFactory.engineExpandClass; it stays null when
     * loading fails or the class is not a ReportEngineUserExpand, and each use in this class
     * checks for null first.
     */
    private ReportEngineUserExpand engineExpand=null;

    private boolean reportsBuilt=false;

    /**
     * Cleared when a report is loaded and when a build starts, and set when buildReportOutput
     * ends; toStringBuffer and getoutEncodeData return the cached outBuffer only while it is true.
     */
    private boolean outputBuilt=false;

    //Output cache
    private java.io.ByteArrayOutputStream outBuffer=
            new java.io.ByteArrayOutputStream();

    //Report environment, original charset set 
    private String fromChartset=null;
    //Report environment, original charset code
    private String fromEncoding=null;
    //Report environment, output charset set
    private String toChartset=null;
    //Report environment, output charset code
    private String toEncoding=null;

    /** report running state.
     */
    private boolean reportRunState=false;


    /**
     * Copies the charset settings from ReportInitPathFactory and creates the report and data
     * source maps; until this runs both maps are null and nothing loaded by insertReport could be
     * stored.
     */
    private void initFromFactory()
    {
        this.fromChartset=ReportInitPathFactory.fromChartset;
        this.fromEncoding=ReportInitPathFactory.fromEncoding;
        this.toChartset=ReportInitPathFactory.toChartset;
        this.toEncoding=ReportInitPathFactory.toEncoding;
        this.reports=new com.calvitro.engine.control.autoclass.MaxLinkedHashMap();
        this.dataSources=new com.calvitro.engine.control.autoclass.MaxLinkedHashMap();
        reportChecker=ReportChecker.getInstance();
    }

    //Construction
    public ReportEngine() {
        this.runMode=false;//未知模式
        this.localMode=false;//网络模式
        loadEngineUserExpand();
        initFromFactory();
        // Must follow initFromFactory: when licensed, initRequestInfo reads reportChecker, which
        // stays null until initFromFactory assigns it. With no request, the client address falls
        // back to the server host or 127.0.0.1.
        initRequestInfo();
        this.outputBuilt=false;
    }

    //Construction
    public ReportEngine(int runMode) {
        if(ReportLogger.fullEnabled){ReportLogger.logMessage("Starting report engine;the mode of running:"+runMode);}
        // Value 1 selects local mode, and 0 or any other value selects network mode; e.g. 2 gives
        // false. This constructor skips initRequestInfo, so clientAddress and plainAddress stay
        // empty.
        if(runMode==0)
        {
            this.runMode=false;//网络模式
        }
        else if(runMode==1)
        {
            this.runMode=true;//本地模式
        }
        else
        {
            this.runMode=false;//网络模式
        }
        // localMode mirrors runMode, so a local engine passes the licensed-address check in
        // buildReportOutput; runMode true also stops writeReport and autoBindReports from treating
        // reports as served from history.
        this.localMode=this.runMode;
        loadEngineUserExpand();
        initFromFactory();
        this.outputBuilt=false;
    }

    //Construction
    public ReportEngine(HttpServletRequest request,HttpServletResponse response) {
        if(ReportLogger.fullEnabled){ReportLogger.logMessage("Starting report engine.");}
        this.runMode=false;//未知模式
        // The request must be stored before initRequestInfo runs, because that method reads the
        // server name, port, context path and remote address from it.
        this.request = request;
        this.response=response;
        loadEngineUserExpand();
        initFromFactory();
        initRequestInfo();
        this.outputBuilt=false;
    }

    /**
     * Creates the class through its no-argument constructor; any exception, including an unknown
     * or null class name, leaves engineExpand null, and an instance of any other type is ignored.
     */
    private void loadEngineUserExpand()
    {
        try
        {
            String engineClassName=ReportInitPathFactory.engineExpandClass;
            if(ReportLogger.fullEnabled)
            {
                ReportLogger.logMessage("EngineUserExpand Class:"+engineClassName);
            }
            Class engineClass=Class.forName(engineClassName);
            Object engineInstance=engineClass.newInstance();
            if(engineInstance instanceof ReportEngineUserExpand)
            {
                this.engineExpand=(ReportEngineUserExpand)engineInstance;
            }
        }
        catch(Exception ee)
        {
            engineExpand=null;
        }
    }

    /**
     * Registers each source the report uses, then the report under getReportName(). Each source
     * gets output mode 1 for a normal run, 3 when auto-run type is 1, and 2 otherwise; e.g.
     * getAutoRun()=1 with getAutoRunType()=0 gives 2. On an exception the report is not stored,
     * but sources inserted before it remain.
     */
    private void loadReport(ReportRunConfig report,String reportName)
    {
        // Loading a report invalidates any built output, so the next toStringBuffer or
        // getoutEncodeData call rebuilds it.
        this.outputBuilt=false;
        if(report!=null)
        {
            try
            {
                report.resetUseSourceIndex();
                // The walk goes on while hasMoreUseSources() returns false and stops when it
                // returns true; nextUseSource must be called on each pass or the loop never
                // advances.
                while(!report.hasMoreUseSources())
                {
                    DataSourceWrapper data=report.getCurrentDataSource();
                    if(data!=null)
                    {
                        DataSourceFace dataSource=new SqlDataSource(data);
                        dataSource.setOutputMode(1);//默认需要重新执行
                        if(report.getAutoRun()>0)
                        {
                            if(report.getAutoRunType()==1)
                            {
                                dataSource.setOutputMode(3);//明细方式存储
                            }
                            else
                            {
                                dataSource.setOutputMode(2);//存储模式
                            }
                        }
                        // Mode 1 sets the input pair and mode 2 the output pair. The engine's
                        // current values are copied now, so a later setChartsetEncode call does
                        // not reach sources that already exist.
                        dataSource.setChartsetEncode(this.fromChartset,this.fromEncoding,1);
                        dataSource.setChartsetEncode(this.toChartset,this.toEncoding,2);
                        if(ReportLogger.fullEnabled){ReportLogger.logMessage("The mode of data source:"+dataSource.getOutputMode());}
                        if(ReportLogger.debugEnabled){ReportLogger.logMessage("The coding of report data source:"+this.fromChartset+" ->"+this.fromEncoding);}
                        // insertDataSource keeps an existing source under the same key unless the
                        // new mode is lower or equal, so a source shared by several reports ends
                        // with the lowest mode requested.
                        this.insertDataSource(dataSource);
                    }
                    report.nextUseSource();
                }
                // getReport and removeReport lowercase the name before lookup, so a report can be
                // found again only when getReportName() returns a lowercase key.
                this.reports.put(report.getReportName(),report);
                // Each successful load also increments SoftdogSettings.checkCount;
                // buildReportOutput fetches checker info again and resets the counter once it
                // exceeds 10.
                if(ReportLogger.debugEnabled){ReportLogger.logMessage("Load report success:"+reportName);}
                //增加计数
                SoftdogSettings.checkCount++;
            }
            catch(Exception ee)
            {
                ReportLogger.logMessage("Load report:"+reportName+" error:"+ee);
            }
        }
        else
        {
            ReportLogger.logMessage("ill report name:"+reportName);
        }
    }

  /** insert report.
   * @param projectName String
   * @param reportName String
   */
  public void insertReport(String projectName,String reportName) {
      // With a project name, the report is taken from that project's collection; with a null or
      // empty project name, the call falls to the one-argument form, which searches with
      // ProjectManager.findReport. loadReport logs a null result as an ill name.
      if ( (reportName != null) && (reportName.length() > 0)) {
          if ( (projectName != null) && (projectName.length() > 0)) {
              ReportCollection collection = this.projectManager.getProjectEntry(
                      projectName);
              ReportRunConfig report = collection.getReport(reportName);
              loadReport(report, reportName);
          } else {
              this.insertReport(reportName);
          }
      } else {
          ReportLogger.logMessage("ill report name:" + reportName);
      }
  }

  /** insert report
   * @param reportName String
   */
  public void insertReport(String reportName) {
      if ( (reportName != null) && (reportName.length() > 0)) {
          ReportRunConfig report = this.projectManager.findReport(reportName);
          loadReport(report, reportName);
      } else {
          ReportLogger.logMessage("ill report name:" + reportName);
      }
  }

  /** remove report.
   * remove report object in dataengine, identify by name attribute of report.
   * @param Name
   */
  public void removeReport(String Name) {
      // The name is lowercased to match stored keys. The report's data sources are left in
      // dataSources, so buildReportOutput still writes and lists them.
      if ( (Name != null) && (Name.length() > 0)) {
          Name = Name.toLowerCase();
          this.reports.remove(Name);
      } else {
          return;
      }
  }

  /** get report.
   * @param name
   * @return SysReportInfo
   */
  public SysReportInfo getReport(String name) {
      // A null or empty name gives a SysReportInfo wrapping null with flag 0; otherwise the flag
      // is 1, and the wrapped report is null when no report has that name.
      if ( (name == null) || (name.length() <= 0)) {
          return new SysReportInfo(null, 0);
      }
      name = name.toLowerCase();
      return new SysReportInfo( (ReportRunConfig) this.reports.get(name), 1);
  }

  /** insert dataSource to data engine.
   * @param dataSource DataSourceFace
   */
  public void insertDataSource(
          DataSourceFace dataSource) {
      if (dataSource == null) {
          return;
      }
      // Sources are keyed by toString(), while getDataSource, removeDataSource, writeReport and
      // autoBindReports look them up by lowercased name, so the two forms must agree.
      DataSourceFace existSource = (DataSourceFace) this.dataSources.get(
              dataSource.toString());
      boolean insertMode = false;
      if (existSource == null) {
          insertMode = true;
      } else {
          // Replace when the new mode is not higher; e.g. existing 2 and new 1 replaces it,
          // existing 1 and new 3 keeps the old one, and with equal modes the last one loaded wins.
          if (dataSource.getOutputMode() <= existSource.getOutputMode()) {
              insertMode = true;
          }
      }
      if(insertMode){this.dataSources.put(dataSource.toString(), dataSource);}
  }

  /** remove data source.
   * @param name
   */
  public void removeDataSource(String name) {
      if ( (name == null) || (name.length() <= 0)) {
          return;
      }
      name = name.toLowerCase();
      this.dataSources.remove(name);
  }

  /** get data source.
   * @param name
   * @return DataSource
   */
  public DataSourceFace getDataSource(String name) {
      if ( (name == null) || (name.length() <= 0)) {
          return null;
      }
      name = name.toLowerCase();
      return (DataSourceFace) this.dataSources.get(name);
  }

  /** load data from result set.
   * @param name
   * @param resultSet
   */
  public void loadFromResultSet(String name, ResultSet resultSet) {
      // Does nothing when no source is registered under the lowercased name.
      DataSourceFace dataSource = this.getDataSource(name);
      if (dataSource == null) {
          return;
      }
      dataSource.loadFromResultSet(resultSet);
  }

  /** load data from result xml file.
   * @param name
   * @param xmlFile
   */
  public void loadFromXmlFile(String name, String xmlFile) {
      DataSourceFace dataSource = this.getDataSource(name);
      if (dataSource == null) {
          return;
      }
      dataSource.loadFromXmlFile(xmlFile);
  }


  /** build params xml of report.
   * @param report ReportRunConfig
   * @return StringBuffer
   */
  private StringBuffer buildReportParamsXml(ReportRunConfig report) {
      // Sets each parameter's value from params, using an empty string when no params object is
      // set, and concatenates each parameter's toXml. An exception ends the walk but keeps the XML
      // appended so far.
      StringBuffer xmlBuffer = new StringBuffer("");
      try {
          report.resetReportParamIndex();
          while (!report.hasMoreReportParams()) {
              ParamInfo param = report.getCurrentReportParam();
              String paramName = param.getName();
              String paramValue = "";
              if (this.params != null) {
                  paramValue = this.params.getParamValue(paramName, false);
              }
              param.setValue(paramValue);
              xmlBuffer.append(param.toXml());
              report.nextReportParam();
          }
      } catch (Exception ee) {
          ReportLogger.logMessage("ill parameter:" + ee);
      }
      return xmlBuffer;
  }


  /** build params xml of control.
   * @return StringBuffer
   */
  private StringBuffer buildControlParamsXml() {
      // Emits one Param element with Type 2 and DisplayName ControlParams for each parameter whose
      // lowercased name starts with report_control; e.g. REPORT_CONTROL_PAGE becomes
      // Name="report_control_page". A null params object yields an empty buffer.
      StringBuffer xmlBuffer = new StringBuffer("");
      if (this.params == null) {
          return xmlBuffer;
      }
      Enumeration en = this.params.getParamNames();
      String paramNameString;
      while (en.hasMoreElements()) {
          paramNameString = (String) en.nextElement();
          if ( (paramNameString != null) && (paramNameString.length() > 0)) {
              paramNameString = paramNameString.toLowerCase();
              if (paramNameString.startsWith("report_control")) {
                  // The value is fetched with the lowercased name, so the params object must
                  // resolve lowercase names.
                  String paramValue = this.params.getReportparam(paramNameString);
                  xmlBuffer.append("<Param");
                  xmlBuffer.append(" Name=\"");
                  xmlBuffer.append(paramNameString);
                  xmlBuffer.append("\"");
                  xmlBuffer.append(" DisplayName=\"");
                  xmlBuffer.append("ControlParams");
                  xmlBuffer.append("\"");
                  xmlBuffer.append(" Type=\"");
                  xmlBuffer.append("2");
                  xmlBuffer.append("\"");
                  xmlBuffer.append(" Value=\"");
                  xmlBuffer.append(paramValue);
                  xmlBuffer.append("\"");
                  xmlBuffer.append(" />");
              }
          }
      }
      return xmlBuffer;
  }

  /** build params xml of function.
   * @param report
   * @return StringBuffer
   */
  private StringBuffer buildFunctionsXml(ReportRunConfig report) {
      // Concatenates each of the report's functions as XML and uses the same negated end test as
      // the other walks; an exception keeps whatever was appended.
      StringBuffer xmlBuffer = new StringBuffer("");
      try {
          report.resetReportFunctionIndex();
          while (!report.hasMoreReportFunctions()) {
              FunctionXml function = report.getCurrentReportFunction();
              xmlBuffer.append(function.toXml());
              report.nextReportFunction();
          }
      } catch (Exception ee) {
          ReportLogger.logMessage("ill function:" + ee);
      }
      return xmlBuffer;
  }

  /** get history report file path.
   * @param report ReportRunConfig
   * @return String
   */
  private String reportFilePath(ReportRunConfig report) {
      // Path is history dir + report.toString() + optional extra info + .yhp for auto-run type 1,
      // or .yhd otherwise; e.g. dir "/hist/", report "sales", extra "42", type 1 gives
      // /hist/sales42.yhp. The dir is joined without a separator, so it must end in one.
      String fileString = report.getHistoryDirPath() + report.toString();
      if ( (report.getExtraInfo() != null) && (report.getExtraInfo().length() > 0)) {
          fileString = fileString + report.getExtraInfo();
      }
      boolean runType = (report.getAutoRunType() == 1);
      //如果运行指定明细
      if (runType) {
          fileString = fileString + this.yhpSuffix;
      } else //覆盖记录
      {
          fileString = fileString + this.yhdSuffix;
      }
      return fileString;
  }


  /** Is report auto running.
   * @param report ReportRunConfig
   * @return boolean
   */
  private boolean isAutoRunning(ReportRunConfig report) {
      // True only when the report is marked auto-run, real paths are available and its history
      // file already exists; when getAutoRun() is 2 it also needs isAutoRunEnabled(). With no
      // history file yet the result is false, and the report runs live.
      boolean runMode = (report.getAutoRun() > 0);
      if (!runMode) {
          return runMode;
      }
      if (!ReportInitPathFactory.realPathAvailable) {
          ReportLogger.logMessage(
                  "Autorun was canceled because can not get the path of report." +
                  "report:" + report.getReportName() + "mode of run:" +
                  report.getAutoRun() + ":" + report.getAutoRunType());
          return false;
      }
      String reportFilePath = this.reportFilePath(report);
      File fileTemp = new java.io.File(reportFilePath);
      runMode = fileTemp.exists();
      if (!runMode) {
          return runMode;
      }
      if (report.getAutoRun() == 2) //覆盖记录
      {
          return report.isAutoRunEnabled();
      }
      return runMode;
  }

  /** copyZipEntry.
   * @param zipfile
   * @param zipos
   * @param entryName
   * @throws Exception
   */
  private void copyZipEntry(ZipFile zipfile, ZipOutputStream zipos,
                            String entryName) throws
          Exception {

      // Copies one named entry from an existing zip to the output under the same name; a null name
      // or an entry missing from the source is skipped silently, so callers cannot tell whether
      // anything was written. The next putNextEntry or close on zipos ends the entry.
      if ( (entryName == null)) {
          return;
      }
      InputStream zipin = null;
      ZipEntry entry = zipfile.getEntry(entryName);
      if (entry != null) {
          ZipEntry newentry = new ZipEntry(entryName);
          zipos.putNextEntry(newentry);
          zipin = zipfile.getInputStream(entry);
          // and now write out the contents of the entry
          // to the new report file
          int zipLen;
          byte[] zipbuff = new byte[1024];
          while ( (zipLen = zipin.read(zipbuff)) != -1) {
              zipos.write(zipbuff, 0, zipLen);
          }
          zipin.close();
      }
  }


  /** writeReport.
   * @param zipos
   * @param report
   * @throws Exception
   */
   private void writeReport(ZipOutputStream zipos, ReportRunConfig report) throws Exception {
     //Dynamic report
     if(report.getReportType()!=0){return;}
     // Reports whose type is not 0 return before anything is written or any source mode changes.
     // When the checker holds a report list and its errorCode is not 190, its error message aborts
     // the whole build.
     if((reportChecker.reports!=null)&&(reportChecker.errorCode!=190))
     {
        throw new Exception(reportChecker.errorMessage);
     }
     // For auto-run reports the hook sees the report first; it supplies whether cached output may
     // be used and the history id that reportFilePath adds to the history file name.
     if ((report.getAutoRun() > 0) && (this.engineExpand != null)) {
         this.engineExpand.PrepareReport = new SysReportInfo(report, 0);
         this.engineExpand.preparedReportBefore(report.getReportName());
         report.setAutoRunEnabled(this.engineExpand.useCachereport);
         report.setExtraInfo(this.engineExpand.ReportHisid);
     }
     String yrfName = report.toString() + this.yrfSuffix;
     // Cached type starts at 0 here and is set to 2 only on the detail-history path below.
     report.setCachedAutoRunType(0);
     boolean runType = (report.getAutoRunType() == 1);
     // History is used only when isAutoRunning holds and runMode is false; otherwise the layout is
     // copied fresh, and every source this report uses is forced to mode 1.
     boolean autoRun = this.isAutoRunning(report) && !this.runMode;
     if(ReportLogger.fullEnabled){ReportLogger.logMessage("报表："+report.getReportName()+";mode of run:"+autoRun);}
     ZipFile zipTemp = null;
     //开始写报表文件
     //增加条件判断
     if (!autoRun) //正常运行，使用直接就使用
     {
       if (ReportLogger.fullEnabled) {
         ReportLogger.logMessage("copy report file:" + report.getReportFilePath());
       }
       report.setAutoRunEnabled(false);
       InputStream ins=null;
           // Without real paths the layout is read as a servlet context resource, otherwise from
           // the file system; either way the zip stores it as <report>.yrf.
           if(!ReportInitPathFactory.realPathAvailable)
           {
           ins = this.projectManager.servletContext
               .getResourceAsStream(report.getReportFilePath());
           }
           else
           {
               ins=new java.io.FileInputStream(report.getReportFilePath());
           }
       ZipEntry newentry = new ZipEntry(yrfName);
       zipos.putNextEntry(newentry);
       int zipLen;
       byte zipbuff[] = new byte[1024];
       while ( (zipLen = ins.read(zipbuff)) != -1) {
         zipos.write(zipbuff, 0, zipLen);
       }
       ins.close();
     } else //需要判断历史记录
     {
       //运行指定明细
       if (runType) {
           //更改模式
           report.setCachedAutoRunType(2);
           //read from archive
           String reportFileName = this.reportFilePath(report);
           // Detail history: the whole .yhp file becomes one entry named <report>.yhp in place of
           // the .yrf layout.
           FileInputStream fisTemp = new FileInputStream(reportFileName);

           yrfName = report.toString() + this.yhpSuffix;
           ZipEntry newentry = new ZipEntry(yrfName);
           zipos.putNextEntry(newentry);
           int zipLen;
           byte zipbuff[] = new byte[1024];
           while ( (zipLen = fisTemp.read(zipbuff)) != -1) {
             zipos.write(zipbuff, 0, zipLen);
           }
           fisTemp.close();
       } //直接插入，需要最终映射或者删除
       else {
           // Overwrite history: the .yhd file is itself a zip. Its <report>.yrf entry is copied
           // here, its source XML entries in the loop below, and zipTemp stays open until the
           // method ends.
           String zipFileName = this.reportFilePath(report);
           zipTemp = new ZipFile(zipFileName);
           this.copyZipEntry(zipTemp, zipos, yrfName);
       }
     }

     //获得数据源
     report.resetUseSourceIndex();
     while (!report.hasMoreUseSources()) {
       String name = report.getCurrentUseSourceName();
       if (name != null) {
         name = name.toLowerCase();
       }
       String xmlName = name + this.xmlSuffix;
       //确定关联的数据源
       DataSourceFace dataSource = (DataSourceFace) this.dataSources.
           get(name);
       if (autoRun) //必须按照记录模式，直接插入映像记录
       {
           if (!runType) //按照简单记录
           {
               // Simple history: only sources in mode 2 take their XML from the history zip;
               // writeDataSource writes sources in mode 1 and nothing else.
               if(dataSource.getOutputMode()==2)
               {
                   this.copyZipEntry(zipTemp, zipos, xmlName);
               }
           }
           else
           {
               // Detail history: sources in mode 3 are removed from the engine, so they are
               // neither written nor listed in DataSourceSets later in the build.
               if(dataSource.getOutputMode()==3)
               {
                   this.dataSources.remove(name);
               }
          }
       } else {
           //必须直接执行
           dataSource.setOutputMode(1);
       }
       report.nextUseSource();
     }
     if (zipTemp != null) {
       zipTemp.close();
     }
   }


  /** write data source to zip output stream.
   * @param zipos
   * @param dataSource
   */
  private void writeDataSource(ZipOutputStream zipos, DataSourceFace dataSource) throws Exception {
      // Only sources in mode 1 are executed and written here; for the others the method returns
      // without writing anything.
      if (dataSource.getOutputMode() != 1) {
          return;
      }
      //运行扩展
      DataSourceUserExpand expand = dataSource.getDataSourceExpandClass();
      if (expand != null) {
          expand.DataEngine = dataSource;
          expand.ReportEngine = this;
          expand.ReportParams = this.params;
          if(ReportLogger.fullEnabled)
          {
              ReportLogger.logMessage("running datasource expand class:" + expand);
          }
          expand.SourceUserExpand();
      }
      if(ReportLogger.fullEnabled){ReportLogger.logMessage("state of run SQL:"+dataSource.isExecSQL());}
      // SQL runs only if the source has not executed yet, and it uses the engine's params.
      if (!dataSource.isExecSQL()) {
          dataSource.execSQL(this.params);
      }

      //准备数据
      java.io.ByteArrayOutputStream byteos = new java.io.ByteArrayOutputStream();
      // The XML is buffered first, and the <source>.xml entry is created only when SourceDataToXml
      // reports success, so a failed conversion leaves no empty entry.
      boolean result = dataSource.SourceDataToXml(byteos);
      if (result) {
          java.io.ByteArrayInputStream byteis = new java.io.ByteArrayInputStream(byteos.toByteArray());
          String xmlSourceName = dataSource.toString() + this.xmlSuffix;
          ZipEntry zipentry = new ZipEntry(xmlSourceName);
          zipos.putNextEntry(zipentry);
          //开始写入
          int i;
          byte[] buf = new byte[1024];
          while ( (i = byteis.read(buf)) != -1) {
              zipos.write(buf, 0, i);
          }
          byteis.close();
      }
  }


  /**构建 报表输出数据 ByteArrayOutputStream
  */
  private ByteArrayOutputStream buildReportOutput() {
      // Output is marked not ready during the build and marked ready at the end even after errors,
      // so the cached result can be an error document.
      this.outputBuilt = false;
      // The run time is recorded with the checker entry for the report, on success or failure.
      SimpleDateFormat runTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      String runTime = runTimeFormat.format(new java.util.Date());
      String message = "";
      // The hook gets the engine and params up front, so callbacks made while reports are written
      // and at the end can reach them.
      if (this.engineExpand != null) {
          this.engineExpand.ReportEngine = this;
          this.engineExpand.ReportParams = this.params;
      }
      ByteArrayOutputStream byteos = new ByteArrayOutputStream();
      ZipOutputStream zipos = new ZipOutputStream(byteos);

      //初始化
      StringBuffer xmlString = new StringBuffer("<?xml version=\"1.0\" encoding=\"GB2312\" ?>");
      xmlString.append("<SysReports");
      xmlString.append(" Sysversion=\"");
      xmlString.append(this.projectManager.getMaxVersion());
      xmlString.append("\"");
      xmlString.append(" InstanceID=\"");
      xmlString.append(this.instanceId);
      xmlString.append("\"");
      xmlString.append(" HosAddress=\"");
      xmlString.append(SoftdogSettings.hostAddress);
      xmlString.append("\"");
      xmlString.append(" Port=\"");
      xmlString.append(SoftdogSettings.port);
      xmlString.append("\"");
      xmlString.append(" ContextPath=\"");
      xmlString.append(SoftdogSettings.serviceName);
      xmlString.append("\"");
      xmlString.append(" PageType=\"0\"");
      StringBuffer xmlStringError = new StringBuffer("");
      // The error document copies the header before ServerError and ProductType are added, so it
      // later gets ServerError="true" and carries no ProductType.
      xmlStringError.append(xmlString);
      xmlString.append(" ServerError=\"false\"");
      xmlString.append(" ProductType=\"");
      xmlString.append(this.projectManager.getProductType());
      xmlString.append("\"");
      xmlString.append(" >");
      boolean serverError = false;

      ReportRunConfig report = null;
      try {
          // When SoftdogSettings.isLicensed() is true, a non-local engine aborts with the address
          // message before any report is written.
          if (SoftdogSettings.isLicensed()) {
              if (!this.localMode) {
                  throw new Exception(
                          "Error IP address，trial edition only allow visit use ip address:127.0.0.1 !");
              }
          }
          //产品检测
          if(reportChecker.errorCode!=190)
          {
              // The checker is fetched again once when errorCode is not 190, and the build aborts
              // if errorCode still differs afterwards.
              reportChecker.fetchReportsInfo();
          }
          if(reportChecker.errorCode!=190)
          {
              throw new Exception(reportChecker.errorMessage);
          }

          //运行检测
          if(SoftdogSettings.checkCount>10)
          {
              // Every successful load increments checkCount, so the 11th load since the last reset
              // causes a fetch at the next build and the counter goes back to 0.
              reportChecker.fetchReportsInfo();
              SoftdogSettings.checkCount=0;
          }
          //报表循环

          StringBuffer reportParamsXml = new StringBuffer("");
          StringBuffer reportFunctionsXml = new StringBuffer("");
          //Control parameters
          reportParamsXml.append(this.buildControlParamsXml());
          xmlString.append("<Reports>");
          // All reports are handled before any source, because writeReport can remove sources or
          // change their modes, which decides what the source loop writes and lists.
          Iterator it = this.reports.values().iterator();
          while (it.hasNext()) {
              report = (ReportRunConfig) it.next();
              this.writeReport(zipos, report); //write report layout
              xmlString.append(report.toXml());
              reportParamsXml.append(this.buildReportParamsXml(report));
              reportFunctionsXml.append(this.buildFunctionsXml(report));
          }
          xmlString.append("</Reports>");
          //数据源循环
          xmlString.append("<DataSourceSets>");
          it = this.dataSources.values().iterator();
          while (it.hasNext()) {
              DataSourceFace dataSource = (DataSourceFace) it.next();
              this.writeDataSource(zipos, dataSource); //write report data
              xmlString.append(dataSource.SourceToXml());
          }
          xmlString.append("</DataSourceSets>");
          //参数信息
          xmlString.append("<Params>");
          xmlString.append(reportParamsXml);
          xmlString.append("</Params>");
          //function
          xmlString.append("<Functions>");
          xmlString.append(reportFunctionsXml);
          xmlString.append("</Functions>");
          xmlString.append("</SysReports>");

          // Only the last report iterated is recorded, with status 1; the failure path records
          // status 0 for the report being handled when the exception occurred and appends the
          // message to the address.
          if (report != null) {
              this.reportChecker.addReportInfo(report.getReportName(),
                 report.
                 getReportDisplayName(), 1, runTime, this.plainAddress);
          }
      }
      catch (Exception ee) {
          // The message is Base64 encoded from platform-default bytes, so the client must decode
          // it; a null message is appended as the text null.
          serverError = true;
          xmlStringError.append(" ServerError=\"true\"");
          xmlStringError.append(" >");
          xmlStringError.append("<ErrorMessage>");
          message=ee.getMessage();
          String errorInfomation=message;
          if (errorInfomation != null) {
              errorInfomation = encoder.encode(errorInfomation.getBytes());
          }
          xmlStringError.append(errorInfomation);
          xmlStringError.append("</ErrorMessage>");
          xmlStringError.append("</SysReports>");
          //添加错误记录
          if (report != null) {
              this.reportChecker.addReportInfo(report.getReportName(),
                 report.
                 getReportDisplayName(), 0,
                 runTime, this.plainAddress + "\n\n" + ee.getMessage());
          }
      }
      //写数据
      try {
          ByteArrayOutputStream byteXmlos = new ByteArrayOutputStream();
          //XML字符
          if (!serverError) {
              // The document is encoded as GB2312 to match its declaration and stored as
              // ReportCommands.xml, the last entry after all layouts and data.
              byteXmlos.write(xmlString.toString().getBytes("GB2312"));
          } else {
              byteXmlos.write(xmlStringError.toString().getBytes("GB2312"));
          }
          ByteArrayInputStream byteXmlis = new ByteArrayInputStream(byteXmlos.toByteArray());
          ZipEntry entryString = new ZipEntry("ReportCommands.xml");
          zipos.putNextEntry(entryString);
          int i;
          byte[] buf = new byte[1024];
          while ( (i = byteXmlis.read(buf)) != -1) {
              zipos.write(buf, 0, i);
          }
          byteXmlis.close();
          // Closing the zip completes it, so byteos holds a whole archive before encoding.
          zipos.close();
          if(ReportLogger.fullEnabled){ReportLogger.logMessage("All success!");}
          // outBuffer is reused across builds, so it is reset before the Base64 text of the
          // transformed zip bytes is written into it; TextUtil.xorWithKey gets the bytes and their
          // count.
          this.outBuffer.reset();
          this.encoder.encodeBuffer(new java.io.ByteArrayInputStream(TextUtil.xorWithKey(byteos.toByteArray(),
              byteos.size())), this.outBuffer);
          // History files are built from the untransformed zip bytes, not from the encoded
          // outBuffer.
          if (this.hasAutoRunReport()) {
              ByteArrayOutputStream byteCache = new ByteArrayOutputStream();
              byteCache.write(byteos.toByteArray());
              this.autoBindReports(byteCache);
          }
          this.outBuffer.close();
      }
      catch (Exception ee) {
          // Failures while writing are only logged; outputBuilt still becomes true below.
          ReportLogger.logMessage("run error:" + ee);
      }

      this.outputBuilt = true;
      if(ReportLogger.fullEnabled){ReportLogger.logMessage("Return data of request successfully.");}
      // The run state covers only the report-building phase, not failures while writing the zip.
      this.reportRunState=(!serverError);
      // The hook is told of the first report, the success flag and the message, which stays empty
      // on success.
      if (this.engineExpand != null) {
          this.engineExpand.PrepareReport = new SysReportInfo(this.
              firstReport(), 0);
          this.engineExpand.reportRunState((!serverError),message);
      }
      return this.outBuffer;
  }


    /**
     * @return ByteArrayOutputStream
     */
    public ByteArrayOutputStream outEncodeData() {
        if(ReportLogger.debugEnabled){ReportLogger.logMessage("Starting bind reports.");}
        // Builds unless reportsBuilt is set, then, when a hook exists, wraps outBuffer in an HTML
        // page with the viewer object; outBuffer is returned either way.
        if (!this.reportsBuilt) {
            this.buildReportOutput();
        }
        if (this.engineExpand != null) {
            try {
                this.engineExpand.PrepareReport = new SysReportInfo(this.
                    firstReport(), 0);
                ByteArrayOutputStream htmlCache = new ByteArrayOutputStream();
                StringBuffer htmlBuffer = new StringBuffer("");

                htmlBuffer.append(
                        "<Html> <head> <title>report</title> </head>");
                htmlBuffer.append(
                        "<body  Leftmargin=0 topmargin=0  rightmargin=\"0\" bottommargin=\"0\">");
                htmlBuffer.append("<table width=\"100%\" height=\"100%\">");
                htmlBuffer.append("<tr height=\"100%\"><td valign=\"top\">");
                htmlBuffer.append("<sysreport:ReportView />");
                htmlBuffer.append("<OBJECT ");
                htmlBuffer.append(" id=\"SysReportViewer\" ");
                htmlBuffer.append(
    						" classid=\"clsid:0E0F9E58-9524-4509-B71C-A06DE56A6D0B\" ");

                String webstrings = "http://" + SoftdogSettings.hostAddress;
                if (!"80".equalsIgnoreCase(SoftdogSettings.port)) {
                    webstrings = webstrings + ":" + SoftdogSettings.port;
                }
                webstrings = webstrings + SoftdogSettings.serviceName;

                htmlBuffer.append(
                        " codebase=\"" + webstrings +
    						"/sysreport/viewer/MaxReportViewer.cab#version=" +
    						ReportInitPathFactory.viewerVersion + "\"");

                htmlBuffer.append(" width=\"100%\" ");
                htmlBuffer.append(" height=\"100%\" ");
                htmlBuffer.append(">  </OBJECT> ");


                htmlBuffer.append(
    						"<textarea id=\"SysReportViewer_Data\" style=\"display:none\">");

                // The encoded payload goes raw into a hidden textarea whose value the script
                // passes to ReportInit; the HTML text uses the platform default charset.
                htmlCache.write(htmlBuffer.toString().getBytes());
                htmlCache.write(this.outBuffer.toByteArray());
                htmlBuffer = new StringBuffer("");

                htmlBuffer.append("</textarea> ");


                htmlBuffer.append("<SCRIPT LANGUAGE=\"JavaScript\"> ");

                htmlBuffer.append(" try {");
                htmlBuffer.append(
    						"     document.SysReportViewer.InitApplication(window,document); ");

                htmlBuffer.append(
    						"     document.SysReportViewer.ReportInit(document.all[\"SysReportViewer_Data\"].value); ");

                htmlBuffer.append("  }catch(ex) {");
                htmlBuffer.append(
    						"   alert(\"Install ActiveX error! Please check your IE setting.\");");

                htmlBuffer.append("   window.close();");
                htmlBuffer.append("  }");
                htmlBuffer.append("</SCRIPT> ");

                htmlBuffer.append("</td></tr></table></body></html>");
                htmlCache.write(htmlBuffer.toString().getBytes());
                // The full page goes to the hook; any exception here or above is discarded, and
                // outBuffer is still returned.
                this.engineExpand.outpreparedReporttoHtml(htmlCache);

            } catch (Exception ee) {

            }
        }
        if(ReportLogger.fullEnabled){ReportLogger.logMessage("=====================Begin Out Data=======================");}
        // Full logging prints the whole encoded payload.
        if(ReportLogger.fullEnabled){ReportLogger.logMessage(this.outBuffer.toString());}
        if(ReportLogger.fullEnabled){ReportLogger.logMessage("=====================End   Out Data=======================");}
        if(ReportLogger.debugEnabled){ReportLogger.logMessage("Reports bind finished.");}
        return this.outBuffer;
    }


  /** Has auto running reports
   * @return boolean
   */
  private boolean hasAutoRunReport() {
      // Stops at the first loaded report whose getAutoRun() is above 0 and returns true; false
      // when none is.
      boolean validRun = false;
      Iterator it = this.reports.values().iterator();
      while (it.hasNext()) {
          ReportRunConfig reportConifg = (ReportRunConfig) it.next();
          if (reportConifg.getAutoRun() > 0) {
              validRun = true;
          }
          if (validRun) {
              break;
          }
      }
      return validRun;
  }


  /** write auto running reports and their data sources to history files.
   * @param cacheStream ByteArrayOutputStream
   */
  private void autoBindReports(ByteArrayOutputStream cacheStream) throws Exception
  {
      // The temp file name is "datatemp", then the millisecond string from character 5 on, then
      // three random digits, with suffix .tda, in the first report's history dir.
      String datatemp = new StringBuffer()
              .append(
              new Long(System.currentTimeMillis()).toString().substring(5)).
              append(new Double(Math.random()).toString().substring(2,
              5)).
              toString();
      // The first report's history dir holds the temp file for every report, and mkdir creates
      // only the last directory level.
      ReportRunConfig report = this.firstReport();
      String histPath = report.getHistoryDirPath();
      File dirFile = new java.io.File(histPath);
      if (!dirFile.exists()) {
          dirFile.mkdir();
      }
      String cachePath = histPath + "datatemp" + datatemp + ".tda";
      FileOutputStream fos = new FileOutputStream(cachePath);
      fos.write(cacheStream.toByteArray());
      fos.close();
      ZipFile zipfile = new ZipFile(cachePath);
      ZipOutputStream zipos = null;
      Iterator it = this.reports.values().iterator();
      while (it.hasNext()) {
          report = (ReportRunConfig) it.next();
          if (report.getAutoRun() > 0) {
              //创建扩展
              if (this.engineExpand != null) {
                  // preparedReportAfter may supply a new ReportHisid, which changes the history
                  // file name that reportFilePath builds.
                  this.engineExpand.PrepareReport = new SysReportInfo(report, 0);
                  this.engineExpand.preparedReportAfter(report.getReportName());
                  report.setExtraInfo(this.engineExpand.ReportHisid);
              }
              // Reports already served from existing history are skipped, so history files are
              // only written after a live run.
              boolean isAutoRunning = this.isAutoRunning(report) && !this.runMode;
              //如果需要建立直接反馈报表
              if (isAutoRunning)
              {
                  continue;
              }
              boolean isRunType = (report.getAutoRunType() == 1);
              //写XML文件
              StringBuffer xmlString = new StringBuffer("<?xml version=\"1.0\" encoding=\"GB2312\" ?>");
              xmlString.append("<SysReports");
              xmlString.append(" Sysversion=\"");
              xmlString.append(this.projectManager.getMaxVersion());
              xmlString.append("\"");
              xmlString.append(" InstanceID=\"");
              xmlString.append(this.instanceId);
              xmlString.append("\"");
              xmlString.append(" HosAddress=\"");
              xmlString.append(SoftdogSettings.hostAddress);
              xmlString.append("\"");
              xmlString.append(" Port=\"");
              xmlString.append(SoftdogSettings.port);
              xmlString.append("\"");
              xmlString.append(" ContextPath=\"");
              xmlString.append(SoftdogSettings.serviceName);
              xmlString.append("\"");
              xmlString.append(" PageType=\"0\"");
              xmlString.append(" ServerError=\"false\"");
              xmlString.append(" ProductType=\"");
              xmlString.append(this.projectManager.getProductType());
              xmlString.append("\"");
              xmlString.append(" >");
              //Report
              xmlString.append("<Reports>");
              xmlString.append(report.toXml());
              StringBuffer reportParamsXml = new StringBuffer("");
              StringBuffer reportFunctionsXml = new StringBuffer("");
              //Control parameters
              reportParamsXml.append(this.buildControlParamsXml());
              reportParamsXml.append(this.buildReportParamsXml(report));
              reportFunctionsXml.append(this.buildFunctionsXml(report));
              xmlString.append("</Reports>");
              //DataSources
              xmlString.append("<DataSourceSets>");

              //注意模式
              String newName = this.reportFilePath(report);
              //创建新的输出流
              String yrfName = report.toString() + this.yrfSuffix;
              //包含第一次运行记录
              fos = new FileOutputStream(newName);
              zipos = new ZipOutputStream(fos);
              //从Zip中读取报表模板文件
              this.copyZipEntry(zipfile, zipos, yrfName);
              //获得数据源
              report.resetUseSourceIndex();
              while (!report.hasMoreUseSources()) {
                  String name = report.getCurrentUseSourceName();
              if (name != null) {
                name = name.toLowerCase();
              }
              String xmlname = name + this.xmlSuffix;
              //确定关联的数据源
              DataSourceFace dataSource = (DataSourceFace) this.dataSources.
                  get(name);
              // Entries come from the temp zip, so a source that writeDataSource did not write has
              // no entry and copyZipEntry skips it.
              this.copyZipEntry(zipfile, zipos, xmlname);
              //写XML
              xmlString.append(dataSource.SourceToXml());
              report.nextUseSource();
          }
          //End
          xmlString.append("</DataSourceSets>");
          //参数信息
          xmlString.append("<Params>");
          xmlString.append(reportParamsXml);
          xmlString.append("</Params>");
          //function
          xmlString.append("<Functions>");
          xmlString.append(reportFunctionsXml);
          xmlString.append("</Functions>");
          xmlString.append("</SysReports>");
          ByteArrayOutputStream byteos = new ByteArrayOutputStream();
          byteos.write(xmlString.toString().getBytes("GB2312"));
          ByteArrayInputStream byteis = new ByteArrayInputStream(byteos.toByteArray());
          ZipEntry entry = new ZipEntry("ReportCommands.xml");
          zipos.putNextEntry(entry);
          int i;
          byte[] buf = new byte[1024];
          while ( (i = byteis.read(buf)) != -1) {
              zipos.write(buf, 0, i);
          }
          byteis.close();
          //关闭
          zipos.close();
          fos.close();

          // Detail-type histories are bound at once through SysReportTool.reportAutoBind with the
          // new file path.
          if (isRunType) //如果运行指定明细
          {
              //立即绑定
              SysReportTool.reportAutoBind(newName);
          }
      }
      }
      // The temp zip is closed before the file it reads is deleted.
      zipfile.close();
      //删除
      File deletefile = new File(cachePath);
      deletefile.delete();
  }


  /** Sets whether BindReports stores the engine in the request instead of the session.
   */
  public void UseRequest(boolean useRequest) {
      this.useRequest=useRequest;
  }

  /**Bind engine to request or session so that other pages can get it.
  */
  public void BindReports() {
      // Stores this engine as Session_Sys_Report_InstanceEngine in request scope after
      // UseRequest(true), or otherwise in the session, which getSession() creates if needed.
      if (this.useRequest) {
          this.request.setAttribute("Session_Sys_Report_InstanceEngine",
                                    this);
      } else {
          //设置Session
          HttpSession session = request.getSession();
          session.setAttribute("Session_Sys_Report_InstanceEngine", this);
      }
  }

  /**
   * Returns the encoded output data, building it first when not built yet.
   */
  public StringBuffer toStringBuffer() {
      // The bytes are turned into a string with the platform default charset; the payload is
      // Base64 text, so its ASCII characters map one to one.
      StringBuffer dataBuffer = new StringBuffer("");
      ByteArrayOutputStream dataStream=null;
      if(this.outputBuilt)
      {
          dataStream=this.outBuffer;
      }
      else
      {
          dataStream=this.outEncodeData();
      }
      if (dataStream != null) {
          dataBuffer.append(dataStream.toString());
      }
      return dataBuffer;
  }


  /**outEncodeData
  */
  public ByteArrayOutputStream getoutEncodeData() {
      if(this.outputBuilt)
      {
          return this.outBuffer;
      }
      return this.outEncodeData();
  }

  /** setParams.
   * @param newParams
   */
  public void setParams(SysReportsParamsFace newParams) {
      // Set this before building, so that parameter values, control parameters and SQL execution
      // see it; with null params, parameter values stay empty.
      this.params = newParams;
  }

  /** getReportEngineParams.
   * @return ReportEngineParams
   */
  public SysReportsParamsFace getReportEngineParams() {
      return this.params;
  }

  /** Reads server and client address from the request.
   */
  public void initRequestInfo() {
      // Host, port and context path are written into static SoftdogSettings fields shared by every
      // engine, so the last engine to run this sets them; a context path of "/" is stored as
      // empty.
      if (this.request != null) {
          SoftdogSettings.hostAddress = request.getServerName();
          this.hostAddressBytes = SoftdogSettings.hostAddress.getBytes();
          SoftdogSettings.port = Integer.toString(request.getServerPort());
          String contextPath = this.request.getContextPath();
          if (contextPath.equalsIgnoreCase("/")) {
              contextPath = "";
          }
          if (contextPath == null) {
              contextPath = "";
          }
          SoftdogSettings.serviceName = contextPath;
          this.clientAddress = request.getRemoteAddr();
      }
      if ( (this.clientAddress == null) || (this.clientAddress.length() <= 0)) {
          this.clientAddress = SoftdogSettings.hostAddress;
      }
      if (this.clientAddress == null) {
          this.clientAddress = "127.0.0.1";
      }
      // plainAddress keeps the readable form used in checker records, while clientAddress is
      // replaced by its Base64 text.
      this.plainAddress = this.clientAddress;
      this.clientAddress = encoder.encode(this.clientAddress.getBytes());
      if ("MTI3LjAuMC4x" != null) {
          // localMode is true when the encoded client address equals the fixed encoded literal,
          // compared case-insensitively.
          this.localMode = "MTI3LjAuMC4x".equalsIgnoreCase(this.clientAddress);
      } else {
          this.localMode = true;
      }
      SoftdogSettings.getSoftdogVersion();
      // When licensed, localMode becomes whether the server host equals the local host set in the
      // checker's report info, which needs reportChecker already assigned.
      if(SoftdogSettings.isLicensed())
      {
          this.localMode=SoftdogSettings.hostAddress.equalsIgnoreCase(reportChecker.reportInfo.getMaxReportLocal());
      }
  }

  /**ContextPath
  */
  public String getContextpath() {
      return SoftdogSettings.serviceName;
  }

  /** charset parametres information.
   * @param chartset
   * @param encoding
   * @param mode
   */
  public void setChartsetEncode(String chartset, String encoding, int mode) {
      // Mode 1 sets the source pair and mode 2 the output pair, and any other mode is ignored;
      // only sources created by later insertReport calls pick up the change.
      if (mode == 1) {
          this.fromChartset = chartset;
          this.fromEncoding = encoding;
      } else if (mode == 2) {
          this.toChartset = chartset;
          this.toEncoding = encoding;
      }
  }

  /**
   * Returns the first value in the reports map's iteration order, or null when no report is
   * loaded; autoBindReports needs a report to be present.
   */
  private ReportRunConfig firstReport() {
      ReportRunConfig report = null;
      Iterator it = this.reports.values().iterator();
      if (it.hasNext()) {
          report = (ReportRunConfig) it.next();
      }
      return report;
  }

  /** report run state.
   * @return boolean The information of run state.
   */
  public boolean reportRunState()
  {
      // False until a build completes its report phase without an exception, and afterwards it
      // reflects the latest build.
      return this.reportRunState;
  }
}

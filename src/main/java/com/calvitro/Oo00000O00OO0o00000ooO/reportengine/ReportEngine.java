/*
 * Builds one packaged, Base64-encoded payload for a client-side report viewer from the reports and
 * data sets a caller has registered. Callers insert reports by name, which also registers each
 * report's data sources, then set request parameters and ask for the encoded data. The build
 * writes templates, data-source XML and a generated ReportCommands.xml into one in-memory zip, or
 * copies them from cached files for reports set to auto-run. Auto-run reports without a usable
 * cache get per-report cache archives from a temporary copy of that zip. The result is cached in
 * outputBuffer until a report is inserted again, and request details are written into shared
 * static SoftdogConfig fields.
 */
package com.calvitro.Oo00000O00OO0o00000ooO.reportengine;

import com.calvitro.engine.log.ReportLogger;
import com.calvitro.Oo00000O00OO0o00000ooO.project.ScheduledReport;
import com.calvitro.Oo00000O00OO0o00000ooO.project.ReportProjectManager;
import com.calvitro.Oo00000O00OO0o00000ooO.project.ParamInfo;
import com.calvitro.Oo00000O00OO0o00000ooO.project.FunctionDescriptor;
import com.calvitro.Oo00000O00OO0o00000ooO.project.DataSourceAccessor;
import com.calvitro.Oo00000O00OO0o00000ooO.project.SoftdogReportChecker;
import com.calvitro.maxreport.event.SoftdogConfig;
import com.calvitro.maxreport.event.ByteTransform;
import com.calvitro.datasource.SqlDataSource;
import com.calvitro.engine.control.autoclass.MaxLinkedHashMap;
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
import java.util.Date;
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

/**
 * 报表大师生成报表的接口类
 */
public class ReportEngine
    implements SysReportEngineFace {
  /**
   * Reports keyed by the value getReportName returned at insert time; the lookups in getReport and
   * removeReport lowercase their argument first, so they only match names stored in lowercase.
   */
  private Map reports = null; //报表列表
  private Map reportCache = new MaxLinkedHashMap(); //数据キャッシュ
  private HttpServletRequest request = null;
  private HttpServletResponse response = null;
  /**
   * Data sources keyed by their toString value. When several reports share a source, it is built
   * once per output.
   */
  private Map dataSources = null; //数据集合
  private String reportExt = ".yhp"; //数据扩展名称
  private String reportTempExt = ".yrf"; //临时报表文件扩展名称
  private String xmlExt = ".xml"; //xml文件的名称
  private String sqlExt = ".sql"; //sql语句文时扩展名称
  private String dataExt = ".yhd"; //数据文件扩展名称
  private SysReportsParamsFace params = null; //报表参数
  private ReportProjectManager reportFactory = ReportProjectManager.getInstance();
  private SoftdogReportChecker license = null; //软加密密钥检查
  /**
   * Seven digits: the four digits at positions 9–12 of the millisecond clock string, then the
   * first three decimals of a random double. For example, clock "1700000012345" and random 0.7381
   * give "2345738". It goes into every ReportCommands.xml as InstanceID.
   */
  private String instanceId = new StringBuffer().append(new Long(System.
      currentTimeMillis()).toString().substring(9, 13)).append(new Double(Math.
           random()).toString().substring(2, 5)).toString(); //引擎的实例ID
  private BASE64Encoder encoder = new BASE64Encoder(); //编码工具
  private byte[] serverNameBytes = null; //缓存服务器IP地址
  private boolean bindToRequest = false;
  /**
   * Set by initRequestInfo to the Base64 form of clientAddress and compared there to decide
   * localMode.
   */
  public String clientAddressEncoded = ""; //客户端IP地址，已经Base64编码
  public String clientAddress = ""; //客户端IP地址
  /**
   * True when the engine treats the client as local. buildOutput refuses to run for non-local
   * clients when the network check is enabled.
   */
  private boolean localMode = false; //本地浏览
  /**
   * Background mode, set only by the int constructor with mode 1. It stops writeReportToZip from
   * serving cached auto-run files and makes autoBindReports rebuild every auto-run report's cache.
   */
  private boolean runInMode = false; //后台运行方式
  private ReportEngineUserExpand userExpand = null; //用户扩展类
  private boolean reportsBound = false; //报表是否绑定
  /**
   * True once buildOutput has finished. getoutEncodeData and toStringBuffer then return
   * outputBuffer without rebuilding, and insertReport sets it back to false.
   */
  private boolean outputReady = false; //数据是否已经准备好，用于缓存数据
  /**
   * Holds the Base64 text of the packaged zip. It is reset at the start of each encode, so earlier
   * content is lost.
   */
  private ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream(); //输出数据

  private String sourceEncodingName = null; //报表模板数据集编码
  private String sourceEncodingValue = null;
  private String targetEncodingName = null; //报表提交编码
  private String targetEncodingValue = null;

  /**
   * True only if the last buildOutput got through the XML stage without an exception. Errors while
   * zipping or encoding afterwards do not change it.
   */
  private boolean reportRunState = false; //报表运行状态

  private void initPaths() {
    // Encodings are copied from global defaults here. insertReport applies them to each data
    // source when the source is created, so later setChartsetEncode calls only affect reports
    // inserted afterwards.
    sourceEncodingName = ReportInitPathFactory.sourceEncodingName;
    sourceEncodingValue = ReportInitPathFactory.sourceEncodingValue;
    targetEncodingName = ReportInitPathFactory.targetEncodingName;
    targetEncodingValue = ReportInitPathFactory.targetEncodingValue;

    reports = new MaxLinkedHashMap(); //报表列表
    dataSources = new MaxLinkedHashMap(); //数据集合
    license = SoftdogReportChecker.getInstance(); //软加密密钥检查
  }

  /**
   * Foreground construction without a request. initRequestInfo then has no request to read, so the
   * client address falls back to the shared server host value.
   */
  public ReportEngine() {
    runInMode = false;
    localMode = false;

    loadUserExpand();
    initPaths();

    initRequestInfo();

    outputReady = false;
  }

  /**
   * Mode 1 selects background mode and any other value gives foreground. localMode copies
   * runInMode, so a background engine counts as local. Unlike the other constructors, this one
   * does not call initRequestInfo, so shared host settings and client fields keep their previous
   * values.
   */
  public ReportEngine(int mode) {
    if (ReportLogger.isFullEnabled) {
      ReportLogger.writeReport(new StringBuffer().append(
          "Starting report engine;the mode of running:").append(mode).toString());
    }
    if (mode == 0) {
      runInMode = false;
    }
    else if (mode == 1) {
      runInMode = true;
    }
    else {
      runInMode = false;
    }
    localMode = runInMode;

    loadUserExpand();
    initPaths();

    outputReady = false;
  }

  /**
   * Request-bound construction. initRequestInfo overwrites the static host, port and context path
   * from req, affecting every engine that reads them.
   */
  public ReportEngine(HttpServletRequest req, HttpServletResponse resp) {
    if (ReportLogger.isFullEnabled) {
      ReportLogger.writeReport("Starting report engine.");
    }
    this.runInMode = false;
    this.request = req;
    this.response = resp;

    loadUserExpand();
    initPaths();

    initRequestInfo();

    outputReady = false;
  }

  /**
   * Instantiates the class named in ReportInitPathFactory by reflection with its no-argument
   * constructor. If loading fails, or the object is not a ReportEngineUserExpand, userExpand stays
   * null and every user hook is skipped.
   */
  private void loadUserExpand() {
    try {
      String userExpandClassName = ReportInitPathFactory.engineUserExpandClass;
      if (ReportLogger.isFullEnabled) {
        ReportLogger.writeReport(new StringBuffer().append(
            "EngineUserExpand Class:").append(userExpandClassName).toString());
      }
      Class clazz = Class.forName(userExpandClassName);
      Object o = clazz.newInstance();
      if (o instanceof ReportEngineUserExpand) {
        this.userExpand = (ReportEngineUserExpand) o;
      }
    }
    catch (Exception e) {
      this.userExpand = null;
    }
  }

  /**
   * 插入报表
   * @param reportName String
   */
  public void insertReport(String reportName) {
    // Null or empty names are ignored silently, so no report and no data source is registered for
    // them.
    if (reportName == null || reportName.length() <= 0) {
      return;
    }
    // Any cached output becomes stale once the report set changes, so the next read rebuilds it.
    this.outputReady = false;

    /**
     * 加载报表
     */
    ScheduledReport report = this.reportFactory.findReport(reportName);

    if (report != null) {
      try {
        DataSourceAccessor data = null;
        DataSourceFace dataSource = null;
        report.resetUseSourceIndex();
        // The loop runs until hasMoreUseSources returns true, visiting each source the report uses
        // from the index resetUseSourceIndex set.
        while (!report.hasMoreUseSources()) {
          data = report.getCurrentUseSource();
          if (data != null) {
            dataSource = new SqlDataSource(data);
            // Output mode 1 means the data is generated from SQL on this request. Auto-run reports
            // mark their sources 3 for full-file caching (type 1) or 2 for cached data files,
            // which insertDataSource and writeReportToZip then use.
            dataSource.setOutputMode(1);
            if (report.getAutoRunMode() > 0) {
              if (report.getAutoRunType() == 1) { //文件方式
                dataSource.setOutputMode(3);
              }
              else { //缓存方式
                dataSource.setOutputMode(2);
              }
            }

            // Type 1 sets the source encoding of the template data and type 2 the submit encoding,
            // matching setChartsetEncode.
            dataSource.setChartsetEncode(this.sourceEncodingName,
                                         this.sourceEncodingValue,
                                         1);
            dataSource.setChartsetEncode(this.targetEncodingName,
                                         this.targetEncodingValue,
                                         2);

            if (ReportLogger.isFullEnabled) {
              ReportLogger.writeReport(new StringBuffer().append(
                  "The mode of data source:").append(
                  dataSource.getOutputMode()).toString());
            }
            if (ReportLogger.isVerboseEnabled) {
              ReportLogger.writeReport(new StringBuffer().append(
                  "The coding of report data source:").append(this.
                  sourceEncodingName).append(" ->").append(this.
                  sourceEncodingValue).toString());
            }
            // If another report already registered a source with the same key, the one with the
            // lower output mode is kept.
            this.insertDataSource(dataSource);
          }
          report.nextUseSource();
        }

        // Registered only after every source is added. An exception part way through logs the
        // error, leaves any sources already added, and does not register the report.
        this.reports.put(report.getReportName(), report);
        if (ReportLogger.isVerboseEnabled) {
          ReportLogger.writeReport(new StringBuffer().append(
              "Load report success:").append(reportName).toString());
        }

        // Counts loaded reports across all engines. buildOutput refreshes license information and
        // resets the count once it passes 10.
        SoftdogConfig.sessionCount ++;
      }
      catch (Exception e) {
        ReportLogger.writeReport(new StringBuffer().append("Load report:").
                                 append(reportName).append(" error:").append(e).
                                 toString());
      }
    }
    else {
      ReportLogger.writeReport(new StringBuffer().append("ill report name:").
                               append(reportName).toString());
    }
  }

  /**
   * 删除报表
   * @param reportName String
   */
  public void removeReport(String reportName) {
    if (reportName == null || reportName.length() <= 0) {
      return;
    }
    reportName = reportName.toLowerCase();
    this.reports.remove(reportName);
  }

  /**
   * 获取报表
   * @param reportName String
   * @return SysReportInfo
   */
  public SysReportInfo getReport(String reportName) {
    if (reportName == null || reportName.length() <= 0) {
      // An empty name still returns a non-null SysReportInfo, wrapping a null report with flag 0.
      return new SysReportInfo(null, 0);
    }
    reportName = reportName.toLowerCase();
    // Returns a wrapper even if nothing matched, so callers must check the wrapped report rather
    // than the result.
    return new SysReportInfo( (ScheduledReport) this.reports.get(reportName), 1);
  }

  /**
   * 插入数据集
   * @param dataSource DataSourceFace
   */
  public void insertDataSource(DataSourceFace dataSource) {
    if (dataSource == null) {
      return;
    }
    // Replacement rule: a new source is stored when no entry exists or when its output mode is
    // less than or equal to the existing one. For example, an old mode 3 replaced by a new mode 1
    // is stored, while an old 1 with a new 2 keeps the old source.
    DataSourceFace oldDataSource = (DataSourceFace) this.dataSources.get(
        dataSource.
        toString());
    boolean notWrite = (oldDataSource == null);
    if (!notWrite) {
      notWrite = dataSource.getOutputMode() <= oldDataSource.getOutputMode();
    }
    if (notWrite) {
      this.dataSources.put(dataSource.toString(), dataSource);
    }
  }

  public void removeDataSource(String dataSourceName) {
    if (dataSourceName == null || dataSourceName.length() <= 0) {
      return;
    }
    // The name is lowercased before removal, matching the lowercase use-source names that
    // writeReportToZip looks up.
    dataSourceName = dataSourceName.toLowerCase();
    this.dataSources.remove(dataSourceName);
  }

  public DataSourceFace getDataSource(String dataSourceName) {
    if (dataSourceName == null || dataSourceName.length() <= 0) {
      return null;
    }
    dataSourceName = dataSourceName.toLowerCase();
    return (DataSourceFace) this.dataSources.get(dataSourceName);
  }

  /**
   * Loads data into a registered source by name. An unknown name does nothing.
   */
  public void loadFromResultSet(String dataSourceName, ResultSet resultSet) {
    DataSourceFace dataSource = this.getDataSource(dataSourceName);
    if (dataSource == null) {
      return;
    }
    dataSource.loadFromResultSet(resultSet);
  }

  public void loadFromXmlFile(String dataSourceName, String xmlFilePath) {
    DataSourceFace dataSource = this.getDataSource(dataSourceName);
    if (dataSource == null) {
      return;
    }
    dataSource.loadFromXmlFile(xmlFilePath);
  }

  /**
   * Sets each report parameter to the matching request value, or to an empty string when no
   * parameter set is attached, and serialises it. This changes the ParamInfo objects, so a later
   * build sees these values. On any exception the error is logged and the parameters serialised so
   * far are returned.
   */
  private StringBuffer paramsXml(ScheduledReport report) {
    StringBuffer buffer = new StringBuffer("");
    ParamInfo param = null;
    String value = null;
    try {
      report.resetParamIndex();
      while (!report.hasMoreParams()) {
        param = report.getCurrentParam();
        value = "";
        if (this.params != null) {
          value = this.params.getParamValue(param.getName(), false);
        }
        param.setValue(value);
        buffer.append(param.toXml());
        report.nextParam();
      }
    }
    catch (Exception e) {
      ReportLogger.writeReport(new StringBuffer().append("ill parameter:").
                               append(e).toString());
    }
    return buffer;
  }

  /**
   * Emits a hidden Param element (Type 2) for every request parameter whose lowercased name starts
   * with "report_control". The value is read with the lowercased name and written into the
   * attribute as-is.
   */
  private StringBuffer controlParamsXml() {
    StringBuffer buffer = new StringBuffer("");
    if (this.params == null) {
      return buffer;
    }
    Enumeration names = this.params.getParamNames();
    String param = null;
    String value = null;
    while (names.hasMoreElements()) {
      param = (String) names.nextElement();
      if (param == null || param.length() <= 0) { //参数名称为空
        continue;
      }
      param = param.toLowerCase();
      if (param.startsWith("report_control")) { //控制参数
        value = this.params.getReportparam(param);
        buffer.append("<Param Name=\"");
        buffer.append(param);
        buffer.append("\" DisplayName=\"");
        buffer.append("ControlParams"); //没有名称
        buffer.append("\" Type=\"");
        buffer.append("2"); //隐藏
        buffer.append("\" Value=\"");
        buffer.append(value);
        buffer.append("\" />");
      }
    }
    return buffer;
  }

  /**
   * Same loop pattern as paramsXml; a failure logs and returns the functions serialised so far.
   */
  private StringBuffer functionsXml(ScheduledReport report) {
    StringBuffer buffer = new StringBuffer("");
    FunctionDescriptor function = null;
    try {
      report.resetFunctionIndex();
      while (!report.hasMoreFunctions()) {
        function = report.getCurrentFunction();
        buffer.append(function.toXml());
        report.nextFunction();
      }
    }
    catch (Exception e) {
      ReportLogger.writeReport(new StringBuffer().append("ill function:").
                               append(e).toString());
    }
    return buffer;
  }

  /**
   * Cache path is the history directory, then the report's toString value, then the optional tag,
   * then the extension. Type 1 takes ".yhp" (a full file), anything else ".yhd" (a data archive).
   * Example: dir "/h/", report "sales", tag "_a", type 1 gives "/h/sales_a.yhp".
   */
  private String reportFilePath(ScheduledReport report) {

    String filePath = new StringBuffer().append(report.getHistoryDirPath()).
        append(report.toString()).toString();
    if(report.getTag() != null && report.getTag().length() > 0){
      filePath += new StringBuffer().append(report.getTag()).toString();
    }

    //文件走缓存两种方式
    boolean autoRunType = (report.getAutoRunType() == 1);
    if (autoRunType) { //完整方式
      filePath += new StringBuffer().append(this.reportExt).toString();
    }
    else { //缓存方式，暂时是不存在的，生成报表之后会自动生成该文件
      filePath += new StringBuffer().append(this.dataExt).toString();
    }
    return filePath;
  }

  /**
   * A report auto-runs only if its auto-run mode is positive, a report path exists, and its cache
   * file from reportFilePath is already on disk. Mode 2 (scheduled) also needs getAutoRunFlag to
   * be true.
   */
  private boolean canAutoRun(ScheduledReport report) {
    boolean autoRunMode = (report.getAutoRunMode() > 0);
    //判断报表是否可以自动运行
    if (!autoRunMode) {
      return autoRunMode;
    }

    if (ReportInitPathFactory.hasReportPath) {
      String filePath = reportFilePath(report);
      File file = new File(filePath);
      autoRunMode = file.exists();
    }
    else {
      ReportLogger.
          writeReport(new StringBuffer().
                      append(
          "Autorun was canceled because can not get the path of report.report:").
                      append(report.getReportName()).
                      append("mode of run:").append(report.getAutoRunMode()).
                      append(":").append(report.getAutoRunType()).toString());
      return false;
    }

    if (!autoRunMode) {
      return autoRunMode;
    }

    if (report.getAutoRunMode() == 2) { //定时
      return report.getAutoRunFlag();
    }
    return autoRunMode;
  }

  /**
   * Copies one entry from an existing archive into the output under the same name. A null name or
   * an entry missing from the archive is skipped without error.
   */
  private void copyZipEntry(ZipFile zipFile, java.util.zip.ZipOutputStream zipOut,
                            String fileName) throws Exception {
    if (fileName == null) {
      return;
    }

    InputStream in = null;
    ZipEntry entry = zipFile.getEntry(fileName);
    if (entry != null) {
      // putNextEntry closes any entry still open, so consecutive copies need no explicit
      // closeEntry.
      zipOut.putNextEntry(new ZipEntry(fileName));
      in = zipFile.getInputStream(entry);

      byte[] b = new byte[1024];
      int len = 0;

      while ( (len = in.read(b)) != -1) {
        zipOut.write(b, 0, len);
      }
      in.close();
    }
  }

  private void writeReportToZip(java.util.zip.ZipOutputStream zipOut,
                                ScheduledReport report) throws Exception {
    // Only report type 0 is packaged; other types add nothing to the zip here.
    if (report.getReportType() != 0) {
      return;
    }

    // When the license limits report count, a result code other than 190 aborts the whole build,
    // and buildOutput turns the message into the error document.
    if (license.maxReports != null) {
      if (license.reportCode != 190) {
        throw new Exception(license.errorMessage);
      }
    }

    //设置用户自定义扩展参数
    if (report.getAutoRunMode() > 0 && this.userExpand != null) {
      userExpand.PrepareReport = new SysReportInfo(report, 0);
      userExpand.preparedReportBefore(report.getReportName());
      report.setUseCache(userExpand.useCachereport);
      report.setReportHisid(userExpand.ReportHisid);
    }

    String reportZipFileName = new StringBuffer().append(report.toString()).
        append(this.reportTempExt).toString();
    // Reset to 0 on every build and raised to 2 only when a full cached file is served below.
    report.setCachedAutoRunType(0);

    boolean autoRunType = (report.getAutoRunType() == 1);
    // Background engines never serve cached files, so they always regenerate from the template and
    // live data.
    boolean autoRunMode = (canAutoRun(report) && !this.runInMode);
    if (ReportLogger.isFullEnabled) {
      ReportLogger.writeReport(new StringBuffer().append("报表：").append(report.
          getReportName()).append(
          ";mode of run:").append(autoRunMode).toString());
    }
    ZipFile zipFile = null;

    if (!autoRunMode) {
      if (ReportLogger.isFullEnabled) {
        ReportLogger.writeReport(new StringBuffer().append(
            "copy report file:").append(report.getReportFilePath()).toString());
      }
      // Template path: the report file is read from the servlet context when there is no physical
      // report path, otherwise from disk. It is stored as "<report>.yrf".
      report.setUseCache(false);

      InputStream in = null;
      if (!ReportInitPathFactory.hasReportPath) { //无路径
        in = ReportProjectManager.servletContext.
            getResourceAsStream(report.getReportFilePath());
      }else{
        in = new FileInputStream(report.getReportFilePath());
      }
      ZipEntry entry = new ZipEntry(reportZipFileName);
      zipOut.putNextEntry(entry);
      byte[] b = new byte[1024];
      int len = 0;
      while ( (len = in.read(b)) != -1) {
        zipOut.write(b, 0, len);
      }
      in.close();
    }
    else { //缓存方式
      // Full-file cache: the stored .yhp file is copied as "<report>.yhp" and no template entry is
      // written.
      if (autoRunType) {
        report.setCachedAutoRunType(2);

        String filePath = reportFilePath(report);
        FileInputStream in = new FileInputStream(filePath);

        reportZipFileName = new StringBuffer().append(report.toString()).
            append(this.reportExt).toString();
        ZipEntry entry = new ZipEntry(reportZipFileName);
        zipOut.putNextEntry(entry);
        byte[] b = new byte[1024];
        int len = 0;

        while ( (len = in.read(b)) != -1) {
          zipOut.write(b, 0, len);
        }
        in.close();
      }
      else { //数据文件方式
        // Data-file cache: the .yhd archive written earlier by autoBindReports is opened to copy
        // its .yrf template entry, and stays open for the data copies below.
        String filePath = reportFilePath(report);
        zipFile = new ZipFile(filePath);
        copyZipEntry(zipFile, zipOut, reportZipFileName);
      }
    }
    String tableName = null;
    String xmlFileName = null;
    DataSourceFace dataSource = null;
    String strLowerTableName = null;
    report.resetUseSourceIndex();
    // Decides per source what writeDataSourceEntry will do, so this must run before the
    // data-source loop in buildOutput. The lookup assumes every used source was registered by
    // insertReport.
    while (!report.hasMoreUseSources()) {
      tableName = report.getCurrentUseSourceName();
      if (tableName != null) {
        tableName = tableName.toLowerCase();
      }
      strLowerTableName = tableName;
      xmlFileName = new StringBuffer().append(tableName).append(this.xmlExt).
          toString();
      dataSource = (DataSourceFace) this.dataSources.get(strLowerTableName);

      if (autoRunMode) {
        if (!autoRunType) {
          // Mode 2 sources are copied from the cached archive. They are not mode 1, so
          // writeDataSourceEntry skips them.
          if (dataSource.getOutputMode() == 2) {
            this.copyZipEntry(zipFile, zipOut, xmlFileName);
          }
        }
        else {
          if (dataSource.getOutputMode() == 3) {
            // Mode 3 sources are dropped from the map because the full cached file already holds
            // their data. They then add no XML entry and no DataSourceSets element.
            this.dataSources.remove(strLowerTableName);
          }
        }
      }
      else {
        // When not auto-running, the source is forced back to mode 1 so its SQL runs and fresh XML
        // is written.
        dataSource.setOutputMode(1);
      }
      report.nextUseSource();
    }
    if (zipFile != null) {
      zipFile.close();
    }
  }

  /**
   * Writes "<source>.xml" only for mode 1 sources. The name matches the lowercased use-source
   * names that writeReportToZip and autoBindReports copy.
   */
  private void writeDataSourceEntry(java.util.zip.ZipOutputStream zipOut,
                                    DataSourceFace dataSource) throws Exception {
    if (dataSource.getOutputMode() != 1) {
      return;
    }

    //执行外挂类
    DataSourceUserExpand dataSourceUserExpand = dataSource.
        getDataSourceExpandClass();
    // The data-source hook gets this engine, the source and the request parameters before the SQL
    // runs, so it can change them.
    if (dataSourceUserExpand != null) {
      dataSourceUserExpand.DataEngine = dataSource;
      dataSourceUserExpand.ReportEngine = this;
      dataSourceUserExpand.ReportParams = this.params;

      if (ReportLogger.isFullEnabled) {
        ReportLogger.writeReport(new StringBuffer().append(
            "running datasource expand class:")
                                 .append(dataSourceUserExpand).toString());
      }
      dataSourceUserExpand.SourceUserExpand();
    }

    if (ReportLogger.isFullEnabled) {
      ReportLogger.writeReport(new StringBuffer().append("state of run SQL:").
                               append(dataSource.isExecSQL()).toString());
    }
    // The SQL runs only if the source has not run it yet, so a source shared by several reports is
    // queried once.
    if (!dataSource.isExecSQL()) {
      dataSource.execSQL(this.params);
    }

    ByteArrayOutputStream xmlOutputStream = null;
    boolean hasData = false;

    xmlOutputStream = new ByteArrayOutputStream();
    hasData = dataSource.SourceDataToXml(xmlOutputStream);

    // Returns without an entry when SourceDataToXml reports no data, though the source still
    // appears in DataSourceSets.
    if (!hasData) {
      return;
    }

    ByteArrayInputStream in = null;
    in = new ByteArrayInputStream(xmlOutputStream.toByteArray());

    String entryName = new StringBuffer().append(dataSource.toString()).append(
        this.xmlExt).toString();
    ZipEntry entry = new ZipEntry(entryName);
    zipOut.putNextEntry(entry);
    byte[] b = new byte[1024];
    int len = 0;
    while ( (len = in.read(b)) != -1) {
      zipOut.write(b, 0, len);
    }
    in.close();
  }

  /**
   * Builds the zip in two stages. Stage one writes reports and data and builds the command XML;
   * any exception there switches to the error document. Stage two always writes
   * ReportCommands.xml, Base64-encodes the transformed zip into outputBuffer and feeds the raw zip
   * to autoBindReports when needed. outputReady ends true even if stage two fails.
   */
  private ByteArrayOutputStream buildOutput() {
    this.outputReady = false;
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    String accessDate = format.format(new Date());
    String errorMessage = "";

    //设置用户自定义参数
    if (this.userExpand != null) {
      this.userExpand.ReportEngine = this;
      this.userExpand.ReportParams = this.params;
    }

    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    ZipOutputStream zipOut = new ZipOutputStream(byteArrayOutputStream);

    StringBuffer strXml = new StringBuffer(
        "<?xml version=\"1.0\" encoding=\"GB2312\" ?>");
    strXml.append("<SysReports Sysversion=\"");
    strXml.append(reportFactory.getMaxReportVersion());

    strXml.append("\" InstanceID=\"");
    strXml.append(instanceId);
    strXml.append("\" HosAddress=\"");
    strXml.append(SoftdogConfig.serverHost);
    strXml.append("\" Port=\"");
    strXml.append(SoftdogConfig.serverPort);
    strXml.append("\" ContextPath=\"");
    strXml.append(SoftdogConfig.appContextName);
    strXml.append("\" PageType=\"0\"");

    // Copies the shared header before ServerError is added, so the error document can finish it
    // with ServerError="true" instead.
    StringBuffer strWarrantXml = new StringBuffer("");
    strWarrantXml.append(strXml);

    strXml.append(" ServerError=\"false\"");
    strXml.append(" ProductType=\"");
    strXml.append(reportFactory.getProductType());
    strXml.append("\" >");

    boolean errorOut = false;
    ScheduledReport report = null;
    try {
      if (SoftdogConfig.isNetworkCheckEnabled()) {
        // With the network check enabled, a non-local client always fails the build with this
        // message.
        if (this.localMode == false) { //非本地浏览时限制错误
          throw new Exception("Error IP address，trial edition only allow visit use ip address:127.0.0.1 !");
        }
      }

      //get license info
      if (license.reportCode != 190) {
        // License information is fetched again only while the code is not 190, and a second
        // failure aborts the build.
        license.fetchReportsInfo();
      }
      if (license.reportCode != 190) {
        throw new Exception(license.errorMessage);
      }

      if(SoftdogConfig.sessionCount > 10){
        license.fetchReportsInfo();
        SoftdogConfig.sessionCount = 0;
      }

      StringBuffer strXml1 = new StringBuffer("");
      StringBuffer strXml2 = new StringBuffer("");

      //生成报表控制参数和排除参数
      strXml1.append(this.controlParamsXml());

      strXml.append("<Reports>");
      // Reports are packaged before data sources because writeReportToZip sets or removes the
      // source modes that writeDataSourceEntry then reads.
      for (Iterator it = this.reports.values().iterator(); it.hasNext(); ) {
        report = (ScheduledReport) it.next();
        this.writeReportToZip(zipOut, report);
        strXml.append(report.toXml());
        strXml1.append(this.paramsXml(report));
        strXml2.append(this.functionsXml(report));
      }
      strXml.append("</Reports>");
      strXml.append("<DataSourceSets>");

      DataSourceFace dataSource = null;
      for (Iterator it = this.dataSources.values().iterator(); it.hasNext(); ) {
        dataSource = (DataSourceFace) it.next();
        writeDataSourceEntry(zipOut, dataSource);
        strXml.append(dataSource.SourceToXml());
      }

      strXml.append("</DataSourceSets>");
      strXml.append("<Params>");
      strXml.append(strXml1);
      strXml.append("</Params>");

      strXml.append("<Functions>");
      strXml.append(strXml2);
      strXml.append("</Functions>");

      strXml.append("</SysReports>");

      // report holds the last report iterated, so only that one is logged with status 1.
      if (report != null) {
        this.license.addMaxReportInfo(report.getReportName(),
                                    report.getReportDisplayName(), 1, accessDate,
                                    this.clientAddress);
      }
    }
    catch (Exception e) {
      errorOut = true;
      strWarrantXml.append(" ServerError=\"true\"");
      strWarrantXml.append(" >");
      strWarrantXml.append("<ErrorMessage>");

      String errorMessageStr = e.getMessage();
      errorMessage = errorMessageStr;
      if (errorMessageStr != null) {
        // The error text is Base64-encoded from platform-default bytes. A null message is appended
        // as the text "null".
        errorMessageStr = encoder.encode(errorMessageStr.getBytes());
      }
      strWarrantXml.append(errorMessageStr);
      strWarrantXml.append("</ErrorMessage>");
      strWarrantXml.append("</SysReports>");

      if (report != null) {
        this.license.addMaxReportInfo(report.getReportName(),
                                    report.getReportDisplayName(), 0, accessDate,
                                    new StringBuffer().append(this.clientAddress).
                                    append("\n\n").append(e.getMessage()).
                                    toString());
      }
    }
    try {
      String reportXmlFileName = "ReportCommands.xml";
      ByteArrayOutputStream tempByteArrayOutputStream = new
          ByteArrayOutputStream();
      ByteArrayInputStream in = null;
      if (!errorOut) {
        // Both documents are encoded as GB2312, matching the XML declaration.
        tempByteArrayOutputStream.write(strXml.toString().getBytes("GB2312"));
      }
      else {
        tempByteArrayOutputStream.write(strWarrantXml.toString().getBytes("GB2312"));
      }
      in = new ByteArrayInputStream(tempByteArrayOutputStream.toByteArray());

      ZipEntry entry = new ZipEntry(reportXmlFileName);
      zipOut.putNextEntry(entry);
      byte[] b = new byte[1024];
      int len = 0;
      while ( (len = in.read(b)) != -1) {
        zipOut.write(b, 0, len);
      }

      in.close();
      zipOut.close();
      if (ReportLogger.isFullEnabled) {
        ReportLogger.writeReport("All success!");
      }

      this.outputBuffer.reset();
      // outputBuffer gets Base64 text of the ByteTransform result, while autoBindReports below
      // gets the raw, untransformed zip bytes.
      encoder.encodeBuffer(new ByteArrayInputStream(
          ByteTransform.transform(byteArrayOutputStream.toByteArray(),
                                  byteArrayOutputStream.size())),
                           this.outputBuffer);

      //判断是否含有定时的报表
      if (this.hasAutoRunReport()) {
        ByteArrayOutputStream cacheByteArrayOutputStream = new
            ByteArrayOutputStream();
        cacheByteArrayOutputStream.write(byteArrayOutputStream.toByteArray());
        this.autoBindReports(cacheByteArrayOutputStream);
      }

      // Closing a ByteArrayOutputStream has no effect, so the buffer can still be read and reset
      // on the next build.
      this.outputBuffer.close();
    }
    catch (Exception e) {
      ReportLogger.writeReport(new StringBuffer().append("run error:").append(e).
                               toString());
    }
    this.outputReady = true;
    if (ReportLogger.isFullEnabled) {
      ReportLogger.writeReport("Return data of request successfully.");
    }

    // The hook is told the stage-one result together with the first report in iteration order.
    this.reportRunState = !errorOut;
    //>用户代码
    if (this.userExpand != null) {
      userExpand.PrepareReport = new SysReportInfo(this.getFirstReport(), 0);
      userExpand.reportRunState( (!errorOut), errorMessage);
    }

    return this.outputBuffer;
  }

  /**
   * Builds the output unless reportsBound is set, then lets the user hook receive an HTML page
   * that embeds the encoded data. The method itself always returns outputBuffer, not that page.
   */
  public ByteArrayOutputStream outEncodeData() {
    if (ReportLogger.isVerboseEnabled) {
      ReportLogger.writeReport("Starting bind reports.");
    }
    if (!this.reportsBound) {
      buildOutput();
    }

    //>用户代码
    if (this.userExpand != null){

      try{

        this.userExpand.PrepareReport = new SysReportInfo(this.getFirstReport(),0);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        StringBuffer textStr = new StringBuffer("");
        textStr.append("<Html> <head> <title>report</title> </head>");
        textStr.append("<body  Leftmargin=0 topmargin=0  rightmargin=\"0\" bottommargin=\"0\">");
        textStr.append("<table width=\"100%\" height=\"100%\">");
        textStr.append("<tr height=\"100%\"><td valign=\"top\">");


        //加入自定义标签
        textStr.append("<sysreport:ReportView />");

        //取端控件的CAB文件
        textStr.append("<OBJECT ");
        textStr.append(" id=\"SysReportViewer\" ");
        textStr.append(" classid=\"clsid:0E0F9E58-9524-4509-B71C-A06DE56A6D0B\" ");

        String cabPath = new StringBuffer().append("http://").append(SoftdogConfig.
          serverHost).toString();
        if(!"80".equalsIgnoreCase(SoftdogConfig.serverPort)){
          cabPath = new StringBuffer().append(cabPath).append(":").append(SoftdogConfig.serverPort).toString();
        }
        cabPath = new StringBuffer().append(cabPath).append(SoftdogConfig.appContextName).toString();

        textStr.append(new StringBuffer().append(" codebase=\"").append(cabPath).append("/sysreport/viewer/MaxReportViewer.cab#version=").
                       append(ReportInitPathFactory.viewerVersion).append("\"").toString());
        textStr.append(" width=\"100%\" ");
        textStr.append(" height=\"100%\" ");
        textStr.append(">  </OBJECT> ");

        textStr.append("<textarea id=\"SysReportViewer_Data\" style=\"display:none\">");
        //写入数据
        byteArrayOutputStream.write(textStr.toString().getBytes());
        // The Base64 payload is placed inside a hidden textarea, and the script below passes its
        // value to the viewer object.
        byteArrayOutputStream.write(this.outputBuffer.toByteArray());

        //生成结束脚本
        textStr = new StringBuffer("");
        textStr.append("</textarea> ");
        textStr.append("<SCRIPT LANGUAGE=\"JavaScript\"> ");
        textStr.append(" try {");
        textStr.append("     document.SysReportViewer.InitApplication(window,document); ");
        textStr.append("     document.SysReportViewer.ReportInit(document.all[\"SysReportViewer_Data\"].value); ");
        textStr.append("  }catch(ex) {");
        textStr.append("   alert(\"Install ActiveX error! Please check your IE setting.\");");
        textStr.append("   window.close();");
        textStr.append("  }");
        textStr.append("</SCRIPT> ");
        textStr.append("</td></tr></table></body></html>");

        byteArrayOutputStream.write(textStr.toString().getBytes());

        //>用户代码
        this.userExpand.outpreparedReporttoHtml(byteArrayOutputStream);
      }catch(Exception e){

      }

    }

    if (ReportLogger.isFullEnabled) {
      ReportLogger.writeReport("=====================Begin Out Data=======================");
    }
    if (ReportLogger.isFullEnabled) {
      ReportLogger.writeReport(this.outputBuffer.toString());
    }
    if (ReportLogger.isFullEnabled) {
      ReportLogger.writeReport("=====================End   Out Data=======================");
    }
    if (ReportLogger.isVerboseEnabled) {
      ReportLogger.writeReport("Reports bind finished.");
    }
    return this.outputBuffer;
  }

  /**
   * Returns true as soon as any registered report has an auto-run mode above 0.
   */
  private boolean hasAutoRunReport() {
    boolean hasAutoRunMode = false;
    ScheduledReport report = null;

    for (Iterator it = this.reports.values().iterator(); it.hasNext(); ) {
      report = (ScheduledReport) it.next();
      if (report.getAutoRunMode() > 0) {
        hasAutoRunMode = true;
      }

      if (hasAutoRunMode) {
        break;
      }
    }
    return hasAutoRunMode;
  }

  /**
   * Writes the raw zip to a temporary file in the first report's history directory, then builds a
   * separate cache archive at reportFilePath for each auto-run report not served from cache this
   * time. Those archives are what canAutoRun later finds.
   */
  private void autoBindReports(ByteArrayOutputStream cacheDataByteArrayOutputStream) throws
      Exception {
    // Temporary name suffix: the clock string from index 5 onward plus three random digits. For
    // example, "1700000012345" and 0.4213 give "0012345421".
    String fileIndex = new StringBuffer().append(new Long(System.
        currentTimeMillis()).toString().substring(5)).append(new Double(Math.
        random()).toString().substring(2, 5)).toString();

    //保存缓存的数据文件
    ScheduledReport report = this.getFirstReport();
    String filePath = report.getHistoryDirPath();
    File file = new File(filePath);

    if (!file.exists()) { //创建目录
      // mkdir creates only the last directory level, so the parent of the history directory must
      // already exist.
      file.mkdir();
    }

    filePath = new StringBuffer().append(filePath).append("datatemp").append(
        fileIndex).append(".tda").toString();
    FileOutputStream fileOutputStream = new FileOutputStream(filePath);
    fileOutputStream.write(cacheDataByteArrayOutputStream.toByteArray());
    fileOutputStream.close();

    ZipFile zipFile = null;
    zipFile = new ZipFile(filePath);

    for (Iterator it = this.reports.values().iterator(); it.hasNext(); ) {
      report = (ScheduledReport) it.next();
      if (report.getAutoRunMode() > 0) {

        //>user extend
        if (this.userExpand != null) {
          userExpand.PrepareReport = new SysReportInfo(report, 0);
          userExpand.preparedReportAfter(report.getReportName());

          report.setReportHisid(userExpand.ReportHisid);

        }
        // Rebuilds the cache when the report could not auto-run (missing file or scheduled flag
        // not set), and always in background mode.
        if (!this.canAutoRun(report) ||
            this.runInMode) {

          boolean autoRunType = (report.getAutoRunType() == 1);

          StringBuffer strXml = new StringBuffer(
              "<?xml version=\"1.0\" encoding=\"GB2312\" ?>");

          strXml.append("<SysReports Sysversion=\"");
          strXml.append(reportFactory.getMaxReportVersion());

          strXml.append("\" InstanceID=\"");
          strXml.append(instanceId);
          strXml.append("\" HosAddress=\"");
          strXml.append(SoftdogConfig.serverHost);
          strXml.append("\" Port=\"");
          strXml.append(SoftdogConfig.serverPort);
          strXml.append("\" ContextPath=\"");
          strXml.append(SoftdogConfig.appContextName);
          strXml.append("\" PageType=\"0\"");
          strXml.append(" ServerError=\"false\"");
          strXml.append(" ProductType=\"");
          strXml.append(reportFactory.getProductType());
          strXml.append("\" >");
          strXml.append("<Reports>");

          strXml.append(report.toXml());

          StringBuffer strXml1 = new StringBuffer("");
          StringBuffer strXml2 = new StringBuffer("");
          // The cached commands hold only this report, with its control and report parameters as
          // filled in during this build.
          strXml1.append(this.controlParamsXml());
          strXml1.append(this.paramsXml(report));
          strXml2.append(this.functionsXml(report));

          strXml.append("</Reports>");
          strXml.append("<DataSourceSets>");

          DataSourceFace dataSource = null;

          String reportFilePath = reportFilePath(report);
          String reportZipFileName = new StringBuffer().append(report.toString()).
              append(this.reportTempExt).toString();

          // Opening the output stream overwrites any existing cache file at this path.
          FileOutputStream fileOutputStream1 = new FileOutputStream(
              reportFilePath);
          ZipOutputStream zipOut1 = new ZipOutputStream(fileOutputStream1);

          //拷贝报表模板文件
          copyZipEntry(zipFile, zipOut1, reportZipFileName);

          String tableName = null;
          String xmlFileName = null;

          report.resetUseSourceIndex();
          while (!report.hasMoreUseSources()) {
            tableName = report.getCurrentUseSourceName();
            if (tableName != null) {
              tableName = tableName.toLowerCase();
            }
            xmlFileName = new StringBuffer().append(tableName).append(this.
                xmlExt).
                toString();
            dataSource = (DataSourceFace) this.dataSources.get(tableName);

            //拷贝数据源文件
            copyZipEntry(zipFile, zipOut1, xmlFileName);

            strXml.append(dataSource.SourceToXml());

            report.nextUseSource();
          }

          strXml.append("</DataSourceSets>");
          strXml.append("<Params>");

          strXml.append(strXml1);

          strXml.append("</Params>");
          strXml.append("<Functions>");

          strXml.append(strXml2);

          strXml.append("</Functions>");
          strXml.append("</SysReports>");

          //写入命令
          ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
          outBuffer.write(strXml.toString().getBytes("GB2312"));

          String reportXmlFileName = "ReportCommands.xml";
          ByteArrayInputStream in = new ByteArrayInputStream(outBuffer.
              toByteArray());
          ZipEntry entry = new ZipEntry(reportXmlFileName);
          zipOut1.putNextEntry(entry);
          byte[] b = new byte[1024];
          int len = 0;
          while ( (len = in.read(b)) != -1) {
            zipOut1.write(b, 0, len);

          }
          in.close();

          zipOut1.close();
          fileOutputStream1.close();

          // Full-file reports (type 1) are passed on for further binding after their archive is
          // written.
          if (autoRunType) {
            SysReportTool.reportAutoBind(reportFilePath);
          }

        }
      }
    }

    zipFile.close();

    //删除临时文件
    File tempFile = new File(filePath);
    // The temporary file is deleted only after every report is processed. An exception earlier
    // leaves it on disk.
    tempFile.delete();

  }

  public void UseRequest(boolean useRequest) {
    this.bindToRequest = useRequest;
  }

  /**
   * Stores this engine under a fixed attribute name in the request or in the session, chosen by
   * UseRequest. It needs a request, so it fails on engines built without one.
   */
  public void BindReports() {
    if (this.bindToRequest) {
      this.request.setAttribute("Session_Sys_Report_InstanceEngine", this);
    }
    else {
      HttpSession session = request.getSession();
      session.setAttribute("Session_Sys_Report_InstanceEngine", this);
    }
  }

  /**
   * Returns the cached output when ready, otherwise builds it. The content is Base64 text, so the
   * default-charset conversion keeps it unchanged.
   */
  public StringBuffer toStringBuffer() {
    StringBuffer buffer = new StringBuffer("");
    ByteArrayOutputStream outputStream = null;
    if (outputReady) {
      outputStream = this.outputBuffer;
    }
    else {
      outputStream = outEncodeData();
    }
    if (outputStream != null) {
      buffer.append(outputStream.toString());
    }
    return buffer;
  }

  public ByteArrayOutputStream getoutEncodeData() {
    if (outputReady) {
      return this.outputBuffer;
    }
    else {
      return outEncodeData();
    }
  }

  public void setParams(SysReportsParamsFace aParams) {
    this.params = aParams;
  }

  public SysReportsParamsFace getReportEngineParams() {
    return this.params;
  }

  /**
   * Writes the server host, port and context path into static SoftdogConfig fields shared by all
   * engines, then derives the client address and local mode. Without a request the client address
   * falls back to the shared host value.
   */
  public void initRequestInfo() {
    if (this.request != null) {
      SoftdogConfig.serverHost = this.request.getServerName();
      serverNameBytes = SoftdogConfig.serverHost.getBytes();
      SoftdogConfig.serverPort = Integer.toString(this.request.getServerPort());
      String contextPath = this.request.getContextPath();

      //虚拟目录
      if (contextPath.equalsIgnoreCase("/")) {

        contextPath = "";

      }
      if (contextPath == null) {
        contextPath = "";
      }

      SoftdogConfig.appContextName = contextPath;
      this.clientAddressEncoded = this.request.getRemoteAddr();
    }

    if (this.clientAddressEncoded == null ||
        this.clientAddressEncoded.length() <= 0) {
      this.clientAddressEncoded = SoftdogConfig.serverHost;
    }
    if (this.clientAddressEncoded == null) {
      this.clientAddressEncoded = "127.0.0.1";
    }
    this.clientAddress = this.clientAddressEncoded;
    // localMode below is decided by comparing this Base64 form with a fixed Base64 constant.
    this.clientAddressEncoded = this.encoder.encode(this.clientAddressEncoded.
        getBytes());

    if ("MTI3LjAuMC4x" != null) {
      localMode = "MTI3LjAuMC4x".
          equalsIgnoreCase(this.clientAddressEncoded);
    }
    else {
      localMode = true;
    }

    SoftdogConfig.getLicenseText();

    // With the network check enabled, this overrides the previous result: the engine counts as
    // local only when the server host matches the local host in the license information.
    if (SoftdogConfig.isNetworkCheckEnabled()) {
      this.localMode = SoftdogConfig.serverHost.equalsIgnoreCase(license.
          maxReportInfo.getMaxReportLocal());
    }
  }

  public String getContextpath()
  {
	  return SoftdogConfig.appContextName;
  }

  /**
   * Type 1 sets the source encoding and type 2 the target encoding; any other type is ignored. It
   * only affects reports inserted later.
   */
  public void setChartsetEncode(String chartsetEncodeName,
                                String chartsetEncodeValue,
                                int chartsetEncodeType) {
    if (chartsetEncodeType == 1) {
      this.sourceEncodingName = chartsetEncodeName;
      this.sourceEncodingValue = chartsetEncodeValue;
    }
    else if (chartsetEncodeType == 2) {
      this.targetEncodingName = chartsetEncodeName;
      this.targetEncodingValue = chartsetEncodeValue;
    }
  }

  /**
   * Returns the first report in the map's iteration order, or null when none is registered.
   */
  private ScheduledReport getFirstReport() {
    ScheduledReport report = null;
    for (Iterator it = this.reports.values().iterator(); it.hasNext(); ) {
      report = (ScheduledReport) it.next();
      break;
    }
    return report;
  }

  public boolean reportRunState() {
    return this.reportRunState;
  }

}

/*
 * Packs a set of named reports and their SQL data sources into one in-memory zip, then XORs and
 * base64-encodes it for a browser viewer. The zip holds each report definition, the XML rows of
 * each data source at export level 1, and a ReportCommands.xml manifest. insertReport registers a
 * report and its sources, and setParams supplies request values. outEncodeData, getoutEncodeData
 * and toStringBuffer run buildReportsXml whenever outputReady is false. Reports with a run mode
 * above zero can be served from history files in their history directory, and autoBindReports
 * rewrites those files from the zip just built. Server host, port and context path are written
 * into static EngineConfig fields that every engine instance shares.
 */
package com.calvitro.autorun;

import com.calvitro.app.data2.SqlDataSource;
import com.calvitro.autorun.model.AutoRunReport;
import com.calvitro.autorun.model.FunctionInfo;
import com.calvitro.autorun.model.ProjectRegistry;
import com.calvitro.autorun.model.ReportParam;
import com.calvitro.autorun.model.ReportSourceAdapter;
import com.calvitro.autorun.model.SoftdogReportManager;
import com.calvitro.core.logging.TimestampedLogger;
import com.calvitro.app.util.EngineConfig;
import com.calvitro.app.util.TextUtils;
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
 * 报表运行引擎, 处理动态报表的总入口,传入参数,验证权限,显示报表都是从这里开始的
 */
public class ReportEngineImpl implements SysReportEngineFace {
    //报表集合 从xml生成的报表文件
    private Map reports = null;
    //报表缓存集合
    private Map  loadedReports = new MaxLinkedHashMap();
    //web请求
    private HttpServletRequest request = null;
    //web响应
    private HttpServletResponse response = null;
    //数据源集合
    private Map dataSources = null;
    //yhp文件名后缀
    private String yhpSuffix = ".yhp";
    //yrf文件名后缀
    private String yrfSuffix = ".yrf";
    //数据单元序列化后的后缀
    private String xmlSuffix = ".xml";
    //sql文件名后缀
    private String sqlSuffix = ".sql";
    //yhd 文件名后缀
    private String yhdSuffix = ".yhd";
//-----------------------------------------------------------
//   用户通过web参数传递的报表参数
//-----------------------------------------------------------
    private SysReportsParamsFace reportParams = null;
//-----------------------------------------------------------
//   报表地址管理
//-----------------------------------------------------------
    //报表注册管理
    private ProjectRegistry reportFactory = ProjectRegistry.getInstance();
//-------------------------------------------------------
//   软狗
//-------------------------------------------------------
    //授权信息
    private SoftdogReportManager licence = null;
    //实例id
    private String instanceId = new StringBuffer().append(new Long(System.currentTimeMillis()).toString().substring(9,13)).append(new Double(Math.random()).toString().substring(2,5)).toString();
//-------------------------------------------------------
//   编码
//-------------------------------------------------------
    //base64编码
    private BASE64Encoder base64Encoder = new BASE64Encoder();
    //服务器名称
    private byte[] hostBytes = null;
//-------------------------------------------------------
//   使用HTTP请求传递信息
//-------------------------------------------------------
    //是否绑定到request而不是session
    private boolean useRequest = false;
    //客户端IP (base64编码)
    public String remoteAddr = "";
    /**
     * Holds the client address before base64 encoding; initRequestInfo sets it and buildReportsXml
     * passes it to licence.addReportInfo.
     */
    public String hostAddress = "";
//-------------------------------------------------------
//   允许本地访问
//-------------------------------------------------------
    private boolean localAddress = false;
    /**
     * When true, writeReportEntry never reads history files, and autoBindReports rewrites the
     * history file of every report with a run mode above zero. The int constructor also copies
     * this value into localAddress.
     */
    private boolean standaloneMode = false;
//-------------------------------------------------------
//   应用层扩展类
//-------------------------------------------------------
    private ReportEngineUserExpand userExpand = null;
//-------------------------------------------------------
//   报表数据显示状态
//-------------------------------------------------------
    private boolean bindDone = false;
    /**
     * Becomes false in insertReport and at the start of buildReportsXml, and true once a build
     * finishes. While it is true, getoutEncodeData and toStringBuffer return outputBuffer without
     * rebuilding.
     */
    private boolean outputReady = false;
    /**
     * Each build reuses this buffer: buildReportsXml resets it before writing the base64 text, so
     * callers that hold the returned reference see the newest output.
     */
    private ByteArrayOutputStream outputBuffer =new ByteArrayOutputStream();
//-------------------------------------------------------
//   报表编码显示处理
//-------------------------------------------------------
    private String reportCharset = null;
    private String reportCharsetDisplay = null;
    private String dataCharset = null;
    private String dataCharsetDisplay = null;
//-------------------------------------------------------
//   执行结果
//-------------------------------------------------------
    private boolean reportRunState = false;
//-------------------------------------------------------
//   集合初始化
//-------------------------------------------------------
    private void initReportPaths(){
        // These copies are the defaults. setChartsetEncode can replace them later, but
        // insertReport stamps the values onto each data source when it creates it, so a change
        // only reaches sources created afterwards.
        reportCharset=ReportInitPathFactory.reportCharset;
        reportCharsetDisplay=ReportInitPathFactory.reportCharsetDisplay;
        dataCharset=ReportInitPathFactory.dataCharset;
        dataCharsetDisplay=ReportInitPathFactory.dataCharsetDisplay;
        // Each engine gets its own report and data-source maps, while the licence object comes
        // from a shared getInstance call.
        reports= new MaxLinkedHashMap();
        dataSources = new MaxLinkedHashMap();
        licence = SoftdogReportManager.getInstance();
    }
//-------------------------------------------------------
//   构造函数
//-------------------------------------------------------
    public ReportEngineImpl(){
        // localAddress starts out false here, but initRequestInfo in the next lines recomputes it
        // without a request, so this default does not decide the final value.
        standaloneMode=false;
        localAddress = standaloneMode;
        loadUserExpand();
        initReportPaths();
        initRequestInfo();
        outputReady = false;
    }
    /**
     * Mode 1 selects standalone mode, and 0 or any other value does not. initRequestInfo is not
     * called, so localAddress keeps the standalone flag. For example, mode 1 gives localAddress
     * true, and the strict-mode address check in buildReportsXml then passes.
     */
    public ReportEngineImpl(int mode){
        if (TimestampedLogger.fullEnabled)
            TimestampedLogger.log(new StringBuffer().append("Starting report engine;the mode of running:").append(mode).toString());
        // The final else gives unknown modes such as 5 the same result as mode 0.
        if (mode==0) standaloneMode=false;
        else if (mode==1) standaloneMode=true;
        else standaloneMode=false;
        localAddress = standaloneMode;
        loadUserExpand();
        initReportPaths();

        outputReady = false;
    }
    /**
     * The request and response are stored before initRequestInfo runs, because that method reads
     * host, port, context path and client address from the request.
     */
    public ReportEngineImpl(HttpServletRequest request,HttpServletResponse response){
        if (TimestampedLogger.fullEnabled)
            TimestampedLogger.log("Starting report engine.");
        standaloneMode=false;
        this.request = request;
        this.response = response;
        loadUserExpand();
        initReportPaths();
        initRequestInfo();
        outputReady = false;
    }
//-------------------------------------------------------
//   设用户扩展类
//-------------------------------------------------------
    private void loadUserExpand(){
        // The class name comes from ReportInitPathFactory. Any failure, whether a missing class,
        // no public no-argument constructor or a null name, lands in the catch and leaves
        // userExpand null.
        try {
            String expandClass = ReportInitPathFactory.engineUserExpandClass;
            if (TimestampedLogger.fullEnabled)
                TimestampedLogger.log(new StringBuffer().append("EngineUserExpand Class:").append(expandClass).toString());
            Class loadclass = Class.forName(expandClass);
            Object obj = loadclass.newInstance();
            // An object of some other type is dropped silently, and userExpand keeps its earlier
            // null.
            if ((obj instanceof ReportEngineUserExpand)){
                userExpand = (ReportEngineUserExpand)obj;
            }
        }
        catch(Exception ex){
            userExpand=null;
        }
    }
//-------------------------------------------------------
//   根据报表名称,加入相应的文件到集合中中
//-------------------------------------------------------
    public void insertReport(String reportName) {
        // A null or empty name does nothing and leaves outputReady unchanged. A name that
        // ProjectRegistry does not know is only logged.
        AutoRunReport autoReport = null;
        if (reportName!=null && reportName.length()>0){
            // Clearing the flag makes the next getoutEncodeData or toStringBuffer call rebuild the
            // output so it includes this report.
            outputReady = false;
            autoReport = reportFactory.findReport(reportName);
            if (autoReport!=null){
                try {
                    // The use-source cursor lives inside the report, so it must be reset before
                    // each walk. writeReportEntry and autoBindReports walk the same cursor again
                    // later.
                    autoReport.resetUseSourceIndex();
                    while (!autoReport.hasMoreUseSources()){
                        ReportSourceAdapter useSourceAdapter = autoReport.getCurrentUseSource();
                        if (useSourceAdapter!=null){
                            DataSourceFace useSource = new SqlDataSource(useSourceAdapter);
                            // The export level comes from the run settings. A run mode of 0 gives
                            // 1, so the data is exported live. A run mode above 0 with autoRunType
                            // 1 gives 3, and any other autoRunType gives 2. Example: runMode 2 and
                            // autoRunType 1 gives level 3.
                            useSource.setExportLevel(1) ;
                            if (autoReport.getRunMode()>0){
                                if (autoReport.getAutoRunType()==1) useSource.setExportLevel(3) ;
                                else useSource.setExportLevel(2) ;
                            }
                            // Charset type 1 is the report encoding and type 2 is the data
                            // encoding, both taken from the engine's current settings.
                            useSource.setChartsetEncode(reportCharset,reportCharsetDisplay,1);
                            useSource.setChartsetEncode(dataCharset,dataCharsetDisplay,2);
                            if (TimestampedLogger.fullEnabled)
                                TimestampedLogger.log(new StringBuffer().append("The mode of data source:").append(useSource.getExportLevel()).toString());
                            if (TimestampedLogger.extendedEnabled)
                                TimestampedLogger.log(new StringBuffer().append("The coding of report data source:").append(reportCharset).append(" ->").append(reportCharsetDisplay).toString());
                            // insertDataSource decides whether this new source replaces one that
                            // two reports share under the same key.
                            insertDataSource(useSource);
                        }
                        autoReport.nextUseSource();
                    }
                    // Keyed by getReportName, so inserting the same report again replaces the
                    // earlier entry but keeps its position in the map.
                    reports.put(autoReport.getReportName(),autoReport);
                    if (TimestampedLogger.extendedEnabled)
                        TimestampedLogger.log(new StringBuffer().append("Load report success:").append(reportName).toString());
                    //计数加一, 超过10后生成报表时重新调用 fetchReportsInfo
                    EngineConfig.failureCount ++;
                }
                catch (Exception ex){
                    TimestampedLogger.log(new StringBuffer().append("Load report:").append(reportName).append(" error:").append(ex).toString());
                }
            }
            else {
                TimestampedLogger.log(new StringBuffer().append("ill report name:").append(reportName).toString());
            }
        }
    }
//-------------------------------------------------------
//   删除报表 在map集合中变为小写,进行删除
//-------------------------------------------------------
    public void removeReport(String reportName){
        // The name is lowercased before removal, so only keys stored in lowercase can match.
        if (reportName!=null && reportName.length()>0){
            reportName = reportName.toLowerCase();
            reports.remove(reportName);
        }
    }
//-------------------------------------------------------
//   增加数据源, 已存在时只在导出级别不高于原数据源时替换
//-------------------------------------------------------
    public void insertDataSource(DataSourceFace dataSource)  {
        // Null is ignored.
        if (dataSource==null)
            return;
        boolean writeable =false;
        DataSourceFace dependDataSource = null;
        //以数据源的 toString() 为键
        dependDataSource = (DataSourceFace)dataSources.get(dataSource.toString());
        writeable = (dependDataSource==null);
        if (!writeable)
            writeable = dataSource.getExportLevel()<=dependDataSource.getExportLevel();
        if (writeable){
            dataSources.put(dataSource.toString(),dataSource);
        }
    }
    public void removeDataSource(String dataSourceID){
        // IDs are lowercased, so they only match sources whose toString key is already lowercase.
        if (dataSourceID!=null && dataSourceID.length()>0){
            dataSourceID = dataSourceID.toLowerCase();
            dataSources.remove(dataSourceID);
        }
    }
    public DataSourceFace getDataSource(String dataSourceID){
        if (dataSourceID!=null && dataSourceID.length()>0){
            // Returns null for a null or empty ID, or when no source has the lowercased key.
            dataSourceID = dataSourceID.toLowerCase();
            return (DataSourceFace)dataSources.get(dataSourceID);
        }
        else
            return null;
    }
    public void loadFromResultSet(String dataSourceID,ResultSet data)  {
        // Does nothing when no data source has the given ID.
        DataSourceFace dataSource = null;
        dataSource = getDataSource(dataSourceID);
        if (dataSource==null)
            return;
        dataSource.loadFromResultSet( data);
    }
    public void loadFromXmlFile(String dataSourceID,String dataXmlFile)  {
        // Does nothing when no data source has the given ID.
        DataSourceFace dataSource = null;
        dataSource = getDataSource(dataSourceID);
        if (dataSource==null)
            return;
        dataSource.loadFromXmlFile(dataXmlFile);
    }
//-------------------------------------------------------
//   参数 function to xml
//-------------------------------------------------------
    private StringBuffer paramsToXml(AutoRunReport autoReport) {
        // Each parameter the report declares gets its value from reportParams, or an empty string
        // when no parameters were set. An exception stops the walk but keeps the XML already
        // appended.
        StringBuffer paramsXml = new StringBuffer("");
        try {
            autoReport.resetParamIndex();
            while (!autoReport.hasMoreReportParams()) {
                ReportParam rParam = autoReport.getCurrentParam();
                //默认为空字符串
                String paramValue = "";
                if (reportParams!=null)
                    paramValue = reportParams.getParamValue(rParam.getName(),false);
                //设置参数值
                rParam.setValue(paramValue);
                paramsXml.append(rParam.toXml());
                autoReport.nextParam();
            }
        }
        catch (Exception ex) {
            TimestampedLogger.log(new StringBuffer().append("ill parameter:").append(ex).toString());
        }
        return paramsXml;
    }
    private StringBuffer controlParamsXml(){
        // Empty when setParams was never called. Otherwise it emits one Param element for each
        // request parameter named with the control prefix.
        StringBuffer paramsXml = new StringBuffer("");
        if (reportParams==null)
            return paramsXml;
        Enumeration pEnum = reportParams.getParamNames();
        while (pEnum.hasMoreElements()) {
            String paramName = (String)pEnum.nextElement();
            if (paramName!=null && paramName.length()>0) {
                // Names are lowercased before the prefix test, so "REPORT_CONTROL_A" is emitted as
                // "report_control_a", and its value is read back with that lowercased name.
                paramName=paramName.toLowerCase();
                //只取参数名称中带 report_control前缀的参数
                if (paramName.startsWith("report_control")) {
                    String paramValue = reportParams.getReportparam(paramName);
                    paramsXml.append("<Param ");
                    paramsXml.append("Name=\"");
                    paramsXml.append(escapeXml(paramName));
                    paramsXml.append("\" ");
                    paramsXml.append("DisplayName=\"");
                    paramsXml.append("ControlParams");
                    paramsXml.append("\" ");
                    paramsXml.append("Type=\"");
                    paramsXml.append("2");
                    paramsXml.append("\" ");
                    paramsXml.append("Value=\"");
                    paramsXml.append(escapeXml(paramValue));
                    paramsXml.append("\" ");
                    paramsXml.append("/>");
                }
            }
        }
        return paramsXml;
    }
    //转义xml属性值中的特殊字符
    private static String escapeXml(String value){
        // Only &, <, > and double quotes are escaped, which covers values inside double-quoted
        // attributes. Example: a"b&c becomes a&quot;b&amp;c. A null input stays null, and
        // StringBuffer.append then writes it as "null".
        if (value==null) return null;
        StringBuffer escaped = new StringBuffer(value.length());
        for (int i=0;i<value.length();i++){
            char c = value.charAt(i);
            switch (c){
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }
    private StringBuffer functionsToXml(AutoRunReport autoReport) {
        // Walks the report's function cursor and joins the XML of each function. An exception
        // stops the walk and is logged, and the partial text is still returned.
        StringBuffer functionsXml = new StringBuffer("");
        try {
            autoReport.resetFunctionIndex();
            while (!autoReport.hasMoreFunctions()) {
                FunctionInfo func = autoReport.getCurrentFunction();
                functionsXml.append(func.toXml());
                autoReport.nextFunction();
            }
        }
        catch (Exception ex) {
            TimestampedLogger.log(new StringBuffer().append("ill function:").append(ex).toString());
        }
        return functionsXml;
    }

//-------------------------------------------------------
//   程序自动执行的报表生成 XML FILE
//-------------------------------------------------------

    private synchronized String reportFileName(AutoRunReport autoReport){
        // The path is the history directory, then the report's toString, then the optional
        // comment, then a suffix chosen by run type. Example: directory "/h/", toString "sales",
        // comment "42", autoRunType 1 gives "/h/sales42.yhp". Any other type ends in .yhd.
        String autoRunFileName = new StringBuffer().append(autoReport.getHistoryDirPath()).append(autoReport.toString()).toString();
        // The comment is set from the user extension's ReportHisid, so each history id gets its
        // own file.
        if (autoReport.getComment()!=null && autoReport.getComment().length()>0) {
            autoRunFileName = new StringBuffer().append(autoRunFileName).append(autoReport.getComment()).toString();
        }
        boolean fileModel = (autoReport.getAutoRunType()==1);
        if (fileModel)
            autoRunFileName = new StringBuffer().append(autoRunFileName).append(yhpSuffix).toString();
        else
            autoRunFileName = new StringBuffer().append(autoRunFileName).append(yhdSuffix).toString();
        return autoRunFileName;
    }
    private synchronized boolean canAutoRun(AutoRunReport autoReport){
        // Returns false when the run mode is 0, when no real file path is available, or when the
        // history file does not exist. For run mode 2 it also needs isAlreadyRun. Any other
        // positive mode with an existing file returns true.
        boolean execordone = (autoReport.getRunMode()>0);
        if (!execordone) return execordone;
        if (!ReportInitPathFactory.realPathAvailable){
            TimestampedLogger.log(new StringBuffer().append("Autorun was canceled because can not get the path of report.report:").append(autoReport.getReportName()).append("mode of run:").append(autoReport.getRunMode()).append(":").append(autoReport.getAutoRunType()).toString());
            return false;
        }
        String autoRunFileName = reportFileName(autoReport);
        File f = new File(autoRunFileName);
        execordone = f.exists();
        if (!execordone) return execordone;
        // For run mode 2, an existing file is reused only when the report was marked as already
        // run. writeReportEntry sets that flag from the extension's useCachereport.
        if (autoReport.getRunMode()==2){
            return  autoReport.isAlreadyRun();
        }
        return execordone;
    }

    /**
     * 复制文件内容
     * @param sourceFile ZipFile
     * @param zos ZipOutputStream
     * @param zipEntryName String
     * @throws Exception
     */
    private synchronized void copyZipEntry(ZipFile sourceFile, ZipOutputStream zos, String zipEntryName)throws Exception{
        // A null name or an entry missing from the source archive is skipped without error, so the
        // output zip just lacks that entry.
        if (zipEntryName==null) return;
        InputStream in = null;
        ZipEntry zipEntry = sourceFile.getEntry(zipEntryName);
        if (zipEntry!=null) {
            // The entry is rewritten under the same name with a fresh ZipEntry, so the stored
            // sizes and method are not carried over.
            zos.putNextEntry(new ZipEntry(zipEntryName));
            in = sourceFile.getInputStream(zipEntry);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1)
                zos.write(buf, 0, len);
            in.close();
        }
    }
//-------------------------------------------------------
//    创建报表
//-------------------------------------------------------
    private synchronized void writeReportEntry(ZipOutputStream zos,AutoRunReport report) throws Exception {
        // Only reports of type 0 get an entry and data handling. Other types are skipped here but
        // still appear in the manifest.
        if (report.getReportType()!=0) return;
        // The build stops when licence info is present and reportCode differs from the expected
        // value. The exception reaches the catch in buildReportsXml.
        if (licence.licenceInfo!=null && licence.reportCode != 190)
            throw new Exception(licence.errorMessage);
        if (report.getRunMode() > 0) {
            if (userExpand!=null){
                userExpand.PrepareReport = new SysReportInfo(report,0);
                //报表运行前
                userExpand.preparedReportBefore(report.getReportName());
                // These two calls must come before canAutoRun. The cache flag decides run mode 2,
                // and the comment becomes part of the history file name that canAutoRun checks.
                report.setAlreadyRun(userExpand.useCachereport);
                report.setComment(userExpand.ReportHisid);
            }
        }
        String entryName= new StringBuffer().append(report.toString()).append(yrfSuffix).toString();
        // Reset to 0 for every build. Only the .yhp branch below raises it to 2.
        report.setCachedAutoRunType(0);
        boolean fileModel = (report.getAutoRunType()==1);
        // History is used only when canAutoRun allows it and the engine is not standalone.
        boolean autorun = (canAutoRun(report) && !standaloneMode);
        if (TimestampedLogger.fullEnabled) {
            TimestampedLogger.log(new StringBuffer().append("报表：").append(report.getReportName()).append(";mode of run:").append(autorun).toString());
        }
        ZipFile sourceFile = null;
        if (!autorun) {
            if (TimestampedLogger.fullEnabled){
                TimestampedLogger.log(new StringBuffer().append("copy report file:").append(report.getReportFilePath()).toString());
            }
            // When running live, the already-run flag is cleared, so a later run-mode-2 check
            // falls back to the result of the user extension hook.
            report.setAlreadyRun(false);
            InputStream in = null;
            // Without a real file path, the definition is read through the servlet context as a
            // resource. Otherwise it is opened directly from the file system.
            if (!ReportInitPathFactory.realPathAvailable){
                in = reportFactory.servletContext.getResourceAsStream(report.getReportFilePath());
            }
            else {
                in = new FileInputStream(report.getReportFilePath());
            }
            ZipEntry zipEntry = new ZipEntry(entryName);
            zos.putNextEntry(zipEntry);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) zos.write(buf, 0, len);
            in.close();
        }
        else if (fileModel) {
            // In file mode the saved .yhp file replaces the definition and is stored under a .yhp
            // entry name, not .yrf.
            report.setCachedAutoRunType(2);
            String autoRunFileName = reportFileName(report);
            FileInputStream in = new FileInputStream(autoRunFileName);
            entryName= new StringBuffer().append(report.toString()).append(yhpSuffix).toString();
            ZipEntry zipEntry = new ZipEntry(entryName);
            zos.putNextEntry(zipEntry);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) zos.write(buf, 0, len);
            in.close();
        }
        else {
            String autoRunFileName = reportFileName(report);
            // The history zip stays open through the loop below so that cached data entries can be
            // copied, and it is closed at the end of the method.
            sourceFile = new ZipFile(autoRunFileName);
            copyZipEntry(sourceFile,zos,entryName);
        }
        report.resetUseSourceIndex();
        // The source names are lowercased to match the keys that were built from toString.
        while (!report.hasMoreUseSources()) {
            String useSourceName = report.getCurrentUseSourceName();
            if (useSourceName!=null) useSourceName=useSourceName.toLowerCase();
            entryName = new StringBuffer().append(useSourceName).append(xmlSuffix).toString();
            DataSourceFace dataSource = (DataSourceFace)dataSources.get(useSourceName);
            if (autorun){
                if (fileModel){
                    // In file mode, level-3 sources are removed from the shared map, so
                    // buildReportsXml neither exports their data nor lists them. This works
                    // because every report entry is written before that loop runs.
                    if (dataSource.getExportLevel()== 3){
                        dataSources.remove(useSourceName);
                    }
                }
                else
                if (dataSource.getExportLevel()== 2){
                    // In .yhd mode, cached data XML for level-2 sources is copied from the history
                    // zip in place of running SQL.
                    copyZipEntry(sourceFile,zos,entryName);
                }
            }
            else{
                // When running live, the source is forced to level 1, so writeDataSourceEntry
                // later runs its SQL and exports fresh rows.
                dataSource.setExportLevel(1);
            }
            report.nextUseSource();
        }
        if (sourceFile!=null) sourceFile.close();
    }
//-------------------------------------------------------
//    是否输出数据源中的 实际数据
//-------------------------------------------------------
    private synchronized void writeDataSourceEntry(ZipOutputStream zos, DataSourceFace dataSource) throws Exception {
        // Only level-1 sources export data. Levels 2 and 3 are served from history or dropped.
        if (dataSource.getExportLevel()!=1)
            return;
        //使用用户扩展
        DataSourceUserExpand sourceExpand = dataSource.getDataSourceExpandClass();
        if (sourceExpand!=null){
            // The source's extension receives the data source, this engine and the request
            // parameters before its hook runs, and the hook may change the source before the SQL
            // runs.
            sourceExpand.DataEngine = dataSource;
            sourceExpand.ReportEngine = this;
            sourceExpand.ReportParams = reportParams;
            if (TimestampedLogger.fullEnabled){
                TimestampedLogger.log(new StringBuffer().append("running datasource expand class:").append(sourceExpand).toString());
            }
            sourceExpand.SourceUserExpand();
        }
        if  (TimestampedLogger.fullEnabled){
            TimestampedLogger.log(new StringBuffer().append("state of run SQL:").append(dataSource.isExecSQL()).toString());
        }
        // The SQL runs at most once per source. A source already run, for example through
        // loadFromResultSet, is exported as it stands.
        if (!dataSource.isExecSQL())
            dataSource.execSQL(reportParams);
        ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream();
        // An entry is written only when SourceDataToXml reports success. The entry is named from
        // toString plus .xml, which matches the names writeReportEntry and autoBindReports use for
        // cached data.
        boolean writeable = dataSource.SourceDataToXml(dataBuffer);
        if (writeable) {
            ByteArrayInputStream in = new ByteArrayInputStream(dataBuffer.toByteArray());
            String entryName = new StringBuffer().append(dataSource.toString()).append(xmlSuffix).toString();
            ZipEntry zipEntry = new ZipEntry(entryName);
            zos.putNextEntry(zipEntry);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) zos.write(buf, 0, len);
            in.close();
        }
    }
//-------------------------------------------------------
//    输出报表格式的xml
//-------------------------------------------------------
    private synchronized ByteArrayOutputStream buildReportsXml() {
        // Building marks the output as not ready, and it is set ready again at the end even if
        // encoding failed.
        outputReady = false;
        SimpleDateFormat simpleFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String reportDate = simpleFormatter.format(new Date());
        String reportRunError = "";
        // The user extension receives the engine and parameters before any report is written,
        // because writeReportEntry calls its preparedReportBefore hook.
        if (userExpand!=null){
            userExpand.ReportEngine = this;
            userExpand.ReportParams = reportParams;
        }
        ByteArrayOutputStream xmlBufferOutputStream = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(xmlBufferOutputStream);
        // The manifest declares GB2312 and is later encoded with that same charset.
        StringBuffer reportsXML = new StringBuffer("<?xml version=\"1.0\" encoding=\"GB2312\" ?>");
        reportsXML.append("<SysReports ");
        reportsXML.append("Sysversion=\"");
        reportsXML.append(reportFactory.getMaxVersion());
        reportsXML.append("\" ");
        reportsXML.append("InstanceID=\"");
        reportsXML.append(instanceId);
        reportsXML.append("\" ");
        //服务器地址
        reportsXML.append("HosAddress=\"");
        reportsXML.append(escapeXml(EngineConfig.serverHost));
        reportsXML.append("\" ");
        reportsXML.append("Port=\"");
        reportsXML.append(escapeXml(EngineConfig.serverPort));
        reportsXML.append("\" ");
        reportsXML.append("ContextPath=\"");
        reportsXML.append(escapeXml(EngineConfig.contextName));
        reportsXML.append("\" ");
        reportsXML.append("PageType=\"");
        reportsXML.append("0");

        reportsXML.append("\" ");
        StringBuffer errorXML = new StringBuffer("");
        // The error document copies every attribute up to PageType, so a failed build keeps the
        // same header with ServerError set to true.
        errorXML.append(reportsXML);
        reportsXML.append("ServerError=\"");
        reportsXML.append("false");
        reportsXML.append("\" ");
        reportsXML.append("ProductType=\"");
        reportsXML.append(reportFactory.getProductType());

        reportsXML.append("\" >");

        boolean builderror = false;
        AutoRunReport reportTmp=null;
        try {
            // In strict mode, the build fails unless initRequestInfo or the int constructor marked
            // the engine as local.
            if (EngineConfig.isStrictMode()){
                if (!localAddress)
                    throw new Exception("Error IP address，trial edition only allow visit use ip address:127.0.0.1 !");
            }
            // On a failed status the licence info is fetched once more, and the build fails only
            // if the status is still wrong after that.
            if (licence.reportCode != 190){
                licence.fetchReportsInfo();
            }
            if (licence.reportCode != 190){
                throw new Exception(licence.errorMessage);
            }
            // After more than ten successful report loads since the last refresh, the licence info
            // is fetched again and the shared counter is reset.
            if (EngineConfig.failureCount>10) {
                licence.fetchReportsInfo();
                EngineConfig.failureCount=0;
            }
            StringBuffer paramsXML = new StringBuffer("");
            StringBuffer functionsXML = new StringBuffer("");
            // Control parameters come first in Params, followed by each report's declared
            // parameters in report order.
            paramsXML.append(controlParamsXml());
            reportsXML.append("<Reports>");
            // All report entries are written before the data-source loop, because writeReportEntry
            // may remove a source or set its export level.
            Iterator reportIterator = reports.values().iterator();
            while (reportIterator.hasNext()){
                reportTmp = (AutoRunReport)reportIterator.next();
                //创建报表 可能是自动创建
                writeReportEntry(zos,reportTmp);
                //获得报表的xml
                reportsXML.append(reportTmp.toXml());
                //获得参数的xml
                paramsXML.append(paramsToXml(reportTmp));
                //获得函数的xml
                functionsXML.append(functionsToXml(reportTmp));
            }
            reportsXML.append("</Reports>");
            reportsXML.append("<DataSourceSets>");
            // The same iterator variable is reused for the data sources. Each source's SourceToXml
            // is listed even when its export level means no data entry was written.
            reportIterator = dataSources.values().iterator();
            while (reportIterator.hasNext()){
                DataSourceFace dataSource = (DataSourceFace)reportIterator.next();
                writeDataSourceEntry(zos,dataSource);
                reportsXML.append(dataSource.SourceToXml());
            }
            reportsXML.append("</DataSourceSets>");

            reportsXML.append("<Params>");
            reportsXML.append(paramsXML);
            reportsXML.append("</Params>");

            reportsXML.append("<Functions>");
            reportsXML.append(functionsXML);
            reportsXML.append("</Functions>");

            reportsXML.append("</SysReports>");

            // After the loop reportTmp holds the last report, so only that report's name is
            // recorded as a success.
            if (reportTmp!=null)
                licence.addReportInfo(reportTmp.getReportName(),reportTmp.getReportDisplayName(),1,reportDate,hostAddress);
        }
        catch (Exception ex) {
            // Zip entries written before the failure stay in the archive, and the error manifest
            // is added after them.
            builderror = true;
            errorXML.append("ServerError=\"");
            errorXML.append("true");
            errorXML.append("\"");
            errorXML.append(" >");
            errorXML.append("<ErrorMessage>");
            String errorMessage = ex.getMessage();
            reportRunError = errorMessage;
            if (errorMessage!=null)
                errorMessage = base64Encoder.encode(errorMessage.getBytes());
            errorXML.append(errorMessage);
            errorXML.append("</ErrorMessage>");
            errorXML.append("</SysReports>");
            if (reportTmp!=null)
                licence.addReportInfo(reportTmp.getReportName(),reportTmp.getReportDisplayName(),0,reportDate,new StringBuffer().append(hostAddress).append("\n\n").append(ex.getMessage()).toString());
        }
        try {
            ByteArrayOutputStream outxmlStream = new ByteArrayOutputStream();
            // Exactly one manifest is stored, named ReportCommands.xml: the full document, or the
            // error document when the build failed.
            if (!builderror)
                outxmlStream.write(reportsXML.toString().getBytes("GB2312"));
            else
                outxmlStream.write(errorXML.toString().getBytes("GB2312"));
            ByteArrayInputStream in = new ByteArrayInputStream(outxmlStream.toByteArray());
            ZipEntry zipEntry = new ZipEntry("ReportCommands.xml");
            zos.putNextEntry(zipEntry);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) zos.write(buf, 0, len);
            in.close();
            zos.close();
            if (TimestampedLogger.fullEnabled)
                TimestampedLogger.log("All success!");
            // The finished zip bytes go through TextUtils.xorBytes with the archive size, and the
            // result is base64-encoded into outputBuffer.
            ByteArrayInputStream nin = new ByteArrayInputStream(TextUtils.xorBytes(xmlBufferOutputStream.toByteArray(),xmlBufferOutputStream.size()));
            outputBuffer.reset();
            base64Encoder.encodeBuffer(nin,outputBuffer);
            if (hasAutoRun()){
                ByteArrayOutputStream autoBindStream = new ByteArrayOutputStream();
                // autoBindReports receives the plain zip bytes, not the XORed and encoded text,
                // because it opens them as a ZipFile.
                autoBindStream.write(xmlBufferOutputStream.toByteArray());
                //绑定报表到自动创建的tmp文件中
                autoBindReports(autoBindStream);
            }
            outputBuffer.close();
        }
        catch (Exception exx) {
            TimestampedLogger.log(new StringBuffer().append("run error:").append(exx).toString());
        }
        // Even when the encode step above failed, the output is marked ready, and reportRunState
        // reflects only the build stage.
        outputReady = true;
        if (TimestampedLogger.fullEnabled)
            TimestampedLogger.log("Return data of request successfully.");
        reportRunState = !builderror;
        if (userExpand!=null){
            // The extension's run-state hook receives the first report, which may be null when no
            // report was inserted.
            userExpand.PrepareReport = new SysReportInfo(firstReport(),0);
            userExpand.reportRunState(!builderror,reportRunError);
        }
        return outputBuffer;
    }
//-------------------------------------------------------
//    输出绑定到ReportCommands 的数据
//-------------------------------------------------------
    public synchronized ByteArrayOutputStream outEncodeData(){
        // Returns the shared outputBuffer. The HTML page built below goes only to the user
        // extension and is never returned.
        if (TimestampedLogger.extendedEnabled){
            TimestampedLogger.log("Starting bind reports.");
        }
        // bindDone is false unless set elsewhere, so each call here rebuilds the output.
        if (!bindDone){
            buildReportsXml();
        }
        if (userExpand!=null){
            try {
                userExpand.PrepareReport = new SysReportInfo(firstReport(),0);
                //然后开始处理html信息
                ByteArrayOutputStream htmlBufferOutputStream = new ByteArrayOutputStream();
                StringBuffer reportHtmlxml = new StringBuffer("");

                reportHtmlxml.append("<Html> <head> <title>report</title> </head>");
                reportHtmlxml.append("<body  Leftmargin=0 topmargin=0  rightmargin=\"0\" bottommargin=\"0\">");
                reportHtmlxml.append("<table width=\"100%\" height=\"100%\">");
                reportHtmlxml.append("<tr height=\"100%\"><td valign=\"top\">");
                reportHtmlxml.append("<sysreport:ReportView />");
                reportHtmlxml.append("<OBJECT ");
                reportHtmlxml.append(" id=\"SysReportViewer\" ");
                reportHtmlxml.append(" classid=\"clsid:0E0F9E58-9524-4509-B71C-A06DE56A6D0B\" ");
                String hostAddress = new StringBuffer().append("http://").append(EngineConfig.serverHost).toString();
                if (!"80".equalsIgnoreCase(EngineConfig.serverPort))
                    hostAddress = new StringBuffer().append(hostAddress).append(":").append(EngineConfig.serverPort).toString();
                hostAddress = new StringBuffer().append(hostAddress).append(EngineConfig.contextName).toString();
                reportHtmlxml.append(new StringBuffer().append(" codebase=\"").append(escapeXml(hostAddress)).append("/sysreport/viewer/MaxReportViewer.cab#version=").append(ReportInitPathFactory.viewerVersion).append("\"").toString());
                reportHtmlxml.append(" width=\"100%\" ");
                reportHtmlxml.append(" height=\"100%\" ");
                reportHtmlxml.append(">  </OBJECT> ");
                reportHtmlxml.append("<textarea id=\"SysReportViewer_Data\" style=\"display:none\">");
                // The page text is encoded with the platform default charset, and the base64
                // report data is placed inside the hidden textarea, which the script hands to the
                // viewer.
                htmlBufferOutputStream.write(reportHtmlxml.toString().getBytes());
                htmlBufferOutputStream.write(outputBuffer.toByteArray());
                reportHtmlxml = new StringBuffer("");
                reportHtmlxml.append("</textarea> ");
                reportHtmlxml.append("<SCRIPT LANGUAGE=\"JavaScript\"> ");
                reportHtmlxml.append(" try {");
                reportHtmlxml.append("     document.SysReportViewer.InitApplication(window,document); ");
                reportHtmlxml.append("     document.SysReportViewer.ReportInit(document.all[\"SysReportViewer_Data\"].value); ");
                reportHtmlxml.append("  }catch(ex) {");
                reportHtmlxml.append("   alert(\"Install ActiveX error! Please check your IE setting.\");");
                reportHtmlxml.append("   window.close();");
                reportHtmlxml.append("  }");
                reportHtmlxml.append("</SCRIPT> ");
                reportHtmlxml.append("</td></tr></table></body></html>");
                htmlBufferOutputStream.write(reportHtmlxml.toString().getBytes());
                // Any exception while building or handing over the page is swallowed, and the
                // encoded buffer is still returned.
                userExpand.outpreparedReporttoHtml(htmlBufferOutputStream);
            }
            catch(Exception ex){
            }
        }
        if (TimestampedLogger.fullEnabled)
            TimestampedLogger.log("=====================Begin Out Data=======================");
        if (TimestampedLogger.fullEnabled)
            TimestampedLogger.log(outputBuffer.toString());
        if (TimestampedLogger.fullEnabled)
            TimestampedLogger.log("=====================End   Out Data=======================");
        if (TimestampedLogger.extendedEnabled){
            TimestampedLogger.log("Reports bind finished.");
        }
        return outputBuffer;
    }
//-------------------------------------------------------
//    是否含有自动运行的报表
//-------------------------------------------------------
    private boolean hasAutoRun(){
        // Returns true as soon as one report has a run mode above zero, and false for an empty
        // map.
        boolean autoRun = false;
        AutoRunReport reportTmp=null;
        Iterator reportIterator = reports.values().iterator();
        while (reportIterator.hasNext() ){
            reportTmp = (AutoRunReport)reportIterator.next();
            if (reportTmp.getRunMode()>0) autoRun=true;
            if (autoRun) break;
        }
        return autoRun;
    }
    private void autoBindReports(ByteArrayOutputStream zipData) throws Exception {
        // The temp name uses the current millisecond count from its sixth digit on, plus three
        // random digits, so two calls rarely collide.
        String partOfName = new StringBuffer().append(new Long(System.currentTimeMillis()).toString().substring(5)).append(new Double(Math.random()).toString().substring(2,5)).toString();
        AutoRunReport tmpReport = null;
        tmpReport = firstReport();
        String historyPath = tmpReport.getHistoryDirPath();
        File hf = new File(historyPath);
        // mkdir creates only the last directory level, so a missing parent leaves the temp file
        // write to fail.
        if (!hf.exists()) hf.mkdir();
        String tmpfilename = new StringBuffer().append(historyPath).append("datatemp").append(partOfName).append(".tda").toString();
        // The zip bytes are written to a temp .tda file because ZipFile can only read from a file.
        // The file is deleted at the end of this method.
        FileOutputStream os = new FileOutputStream(tmpfilename);
        os.write(zipData.toByteArray());
        os.close();
        ZipFile zipFile = new ZipFile(tmpfilename);
        String autoRunFileName="";
        String entryName="";
        AutoRunReport report = null;
        Iterator reportIterator = reports.values().iterator();
        while (reportIterator.hasNext() ){
            report = (AutoRunReport)reportIterator.next();
            if (report.getRunMode()>0){
                if (userExpand!=null){
                    userExpand.PrepareReport = new SysReportInfo(report,0);
                    // The extension may set a new history id, which becomes the comment and so the
                    // history file name checked and written below.
                    userExpand.preparedReportAfter(report.getReportName());
                    report.setComment(userExpand.ReportHisid);
                }
                // A history file is rewritten only when it cannot be reused, meaning it is missing
                // or a run-mode-2 report is not marked as already run, or when the engine is
                // standalone.
                if (!(canAutoRun(report) && !standaloneMode)){
                    boolean fileModel = (report.getAutoRunType()==1);
                    StringBuffer reportsXML = new StringBuffer("<?xml version=\"1.0\" encoding=\"GB2312\" ?>");
                    reportsXML.append("<SysReports ");
                    reportsXML.append("Sysversion=\"");
                    reportsXML.append(reportFactory.getMaxVersion());
                    reportsXML.append("\" ");
                    reportsXML.append("InstanceID=\"");
                    reportsXML.append(instanceId);
                    reportsXML.append("\" ");
                    reportsXML.append("HosAddress=\"");
                    reportsXML.append(escapeXml(EngineConfig.serverHost));
                    reportsXML.append("\" ");
                    reportsXML.append("Port=\"");
                    reportsXML.append(escapeXml(EngineConfig.serverPort));
                    reportsXML.append("\" ");
                    reportsXML.append("ContextPath=\"");
                    reportsXML.append(escapeXml(EngineConfig.contextName));
                    reportsXML.append("\" ");
                    reportsXML.append("PageType=\"");
                    reportsXML.append("0");
                    reportsXML.append("\" ");
                    reportsXML.append("ServerError=\"false\" ");
                    reportsXML.append("ProductType=\"");
                    reportsXML.append(reportFactory.getProductType());
                    reportsXML.append("\" >");
                    reportsXML.append("<Reports>");
                    // Each history file carries a manifest for this one report, rebuilt with the
                    // same header as the main document and always with ServerError false.
                    reportsXML.append(report.toXml());
                    StringBuffer paramsXML = new StringBuffer("");
                    StringBuffer functionsXML = new StringBuffer("");
                    paramsXML.append(controlParamsXml());
                    //参数的xml
                    paramsXML.append(paramsToXml(report));
                    //函数的xml
                    functionsXML.append(functionsToXml(report));
                    reportsXML.append("</Reports>");
                    reportsXML.append("<DataSourceSets>");

                    autoRunFileName = reportFileName(report);

                    entryName= new StringBuffer().append(report.toString()).append(yrfSuffix).toString();
                    // The history file is created fresh, so an existing file with the same name is
                    // overwritten.
                    FileOutputStream fos = new FileOutputStream(autoRunFileName);
                    ZipOutputStream zos =  new ZipOutputStream(fos);
                    // The report definition and each data entry are copied from the temp zip.
                    // Entries that were never written, such as level-3 data, are skipped.
                    copyZipEntry(zipFile,zos,entryName);
                    report.resetUseSourceIndex();
                    while (!report.hasMoreUseSources()) {
                        String useSourceName = report.getCurrentUseSourceName();
                        if (useSourceName!=null) useSourceName=useSourceName.toLowerCase();
                        entryName = new StringBuffer().append(useSourceName).append(xmlSuffix).toString();
                        DataSourceFace dataSource = (DataSourceFace)dataSources.get(useSourceName);
                        copyZipEntry(zipFile,zos,entryName);
                        reportsXML.append(dataSource.SourceToXml());
                        report.nextUseSource();
                    }
                    reportsXML.append("</DataSourceSets>");

                    reportsXML.append("<Params>");
                    reportsXML.append(paramsXML);
                    reportsXML.append("</Params>");

                    reportsXML.append("<Functions>");
                    reportsXML.append(functionsXML);
                    reportsXML.append("</Functions>");

                    reportsXML.append("</SysReports>");
                    ByteArrayOutputStream outxmlStream = new ByteArrayOutputStream();
                    outxmlStream.write(reportsXML.toString().getBytes("GB2312"));
                    ByteArrayInputStream in = new ByteArrayInputStream(outxmlStream.toByteArray());
                    ZipEntry zipEntry = new ZipEntry("ReportCommands.xml");
                    zos.putNextEntry(zipEntry);
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) != -1) zos.write(buf, 0, len);
                    in.close();
                    zos.close();
                    fos.close();
                    // File-mode reports hand the new history file to SysReportTool.reportAutoBind
                    // once the file is closed.
                    if (fileModel){
                        SysReportTool.reportAutoBind(autoRunFileName);
                    }
                }
            }
        }
        // The temp zip is closed before deletion so the delete can succeed.
        zipFile.close();
        File bf = new File(tmpfilename);
        bf.delete();
    }
//-------------------------------------------------------
//    使用HTTP请求传递数据
//-------------------------------------------------------
    public void UseRequest(boolean success)  {
        // Chooses where BindReports stores the engine: in the request when true, otherwise in the
        // HTTP session.
        useRequest = success;
    }
//-------------------------------------------------------
//    绑定到http请求
//-------------------------------------------------------
    public void BindReports()  {
        // Needs a non-null request, which only the request-taking constructor sets. The attribute
        // name is fixed, so a later bind under the same name replaces this engine.
        if (useRequest) {
            request.setAttribute("Session_Sys_Report_InstanceEngine", this);
        }
        else {
            HttpSession session = request.getSession();
            session.setAttribute("Session_Sys_Report_InstanceEngine", this);
        }
    }
    public StringBuffer toStringBuffer(){
        StringBuffer datatext = new StringBuffer("");
        ByteArrayOutputStream outdata = null;
        // Reuses the encoded output when it is ready, otherwise builds it. The base64 text is then
        // decoded with the platform default charset.
        if (outputReady) outdata = outputBuffer;
        else outdata = outEncodeData();
        if (outdata!=null){
            datatext.append(outdata.toString());
        }
        return datatext;
    }
//-------------------------------------------------------
//    返回报表数据
//-------------------------------------------------------
    public ByteArrayOutputStream getoutEncodeData(){
        // Returns the cached buffer when ready; otherwise outEncodeData builds it and also feeds
        // the HTML page to the user extension.
        if (outputReady) return outputBuffer;
        else return outEncodeData();
     }
//-------------------------------------------------------
//    得到传递过来的参数
//-------------------------------------------------------
    public void setParams(SysReportsParamsFace prams){
        // The parameters are used at build time by paramsToXml, controlParamsXml, execSQL and the
        // extension hooks, so they must be set before the first output call.
        reportParams = prams;
    }
    public SysReportsParamsFace getReportEngineParams() {
        return reportParams;
    }
//-------------------------------------------------------
//    得到参数
//-------------------------------------------------------
    public void initRequestInfo(){
        // Host, port and context path go into static EngineConfig fields, so the last request
        // handled decides the values every engine uses. A context path of "/" is stored as an
        // empty string.
        if (request!=null){
            EngineConfig.serverHost = request.getServerName();
            hostBytes = EngineConfig.serverHost.getBytes();
            EngineConfig.serverPort = Integer.toString(request.getServerPort());
            String contexpath = request.getContextPath();
            if (contexpath.equalsIgnoreCase("/"))contexpath="";
            if (contexpath==null) contexpath="";
            EngineConfig.contextName=contexpath;
            remoteAddr = request.getRemoteAddr();
        }
        // Without a request address, the client address falls back to the server host, and then to
        // a fixed loopback literal.
        if (remoteAddr==null || remoteAddr.length()<=0){
           remoteAddr = EngineConfig.serverHost;
        }
        if (remoteAddr==null) remoteAddr = "127.0.0.1";
        hostAddress = remoteAddr;
        // remoteAddr keeps only the base64 form from here on, and hostAddress keeps the plain form
        // for logging.
        remoteAddr = base64Encoder.encode(remoteAddr.getBytes());
        //与编码后的客户端地址比较
        if ("MTI3LjAuMC4x"!=null)
            localAddress = "MTI3LjAuMC4x".equalsIgnoreCase(remoteAddr);
        else
            localAddress = true;
        EngineConfig.getDefaultPrefix();
        // In strict mode the local flag is recomputed by comparing the server host with the
        // address taken from the licence's change info, which replaces the result above.
        if (EngineConfig.isStrictMode()) {
           localAddress = EngineConfig.serverHost.equalsIgnoreCase(licence.reportChangeInfo.getMaxReportLocal());
        }
    }
//-------------------------------------------------------
//    得到contextpath
//-------------------------------------------------------
    public String getContextpath(){
        return EngineConfig.contextName;
    }

//-------------------------------------------------------
//    处理存数据的 编码的时候,是否动态改变编码
//-------------------------------------------------------
    public void setChartsetEncode(String source,String display,int sourceType)  {
        // Type 1 sets the report encoding and type 2 the data encoding, and any other type is
        // ignored. Only data sources created by later insertReport calls pick up the change.
        if (sourceType==1){
            reportCharset = source;
            reportCharsetDisplay = display;
        }
        else
        if (sourceType==2){
            dataCharset = source;
            dataCharsetDisplay = display;
        }
    }
//-------------------------------------------------------
//     从集合中获得一个报表
//-------------------------------------------------------
    private AutoRunReport firstReport(){
        // Returns the first report in the map's iteration order, or null when no report is
        // registered.
        AutoRunReport reportTmp=null;
        Iterator reportIterator = reports.values().iterator();
        if (reportIterator.hasNext() ){
            reportTmp = (AutoRunReport)reportIterator.next();
        }
        return reportTmp;
    }
//-------------------------------------------------------
//    返回执行结果
//-------------------------------------------------------
    public boolean reportRunState(){
        // True only when the last buildReportsXml finished its build stage without an exception,
        // and false before any build.
        return reportRunState;
    }

}

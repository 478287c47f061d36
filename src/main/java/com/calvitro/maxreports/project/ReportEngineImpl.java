/*
 * Collects reports and their SQL data sources for one request, then packs them into a single
 * base64 response for a browser-side report viewer. insertReport registers a report and every data
 * source it uses. buildOutputData writes each report's template or cached history file and each
 * source's data as zip entries, adds a ReportCommands.xml entry describing reports, sources,
 * parameters and functions, transforms the archive with ConfigUtil.xorBytes and base64-encodes it
 * into outputBuffer. Reports marked to auto-run are also saved back to history files, so later
 * runs can reuse them instead of querying again. Constructors must run initReportConfig before
 * initServerInfo. The static LicenseConfig host, port and context path that initServerInfo writes
 * are seen by every engine.
 */
package com.calvitro.maxreports.project;

import com.calvitro.Oo0O0OOO0o0000o0o0oo00.report.ReportManager;
import com.calvitro.maxreports.report.ProjectReports;
import com.calvitro.Oo0O0OOO0o0000o0o0oo00.report.Param;
import com.calvitro.Oo0O0OOO0o0000o0o0oo00.report.ReportProjectManager;
import com.calvitro.Oo0O0OOO0o0000o0o0oo00.report.FunctionInfo;
import com.calvitro.Oo0O0OOO0o0000o0o0oo00.report.ReportWrapper;
import com.calvitro.report.io.ConfigUtil;
import com.calvitro.report.io.LicenseConfig;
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
 * An instance is stored in the request or session by BindReports, and its output is read back
 * through toStringBuffer or getoutEncodeData, which reuse outputBuffer once it has been built.
 */
public class ReportEngineImpl implements SysReportEngineFace
{

/**
 *系统报表引擎包装类，将Servlet中需要使用的方法引入该类。
 *各种报表操作必须通过引擎进行。引擎主要管理各种报表和数据源，是各种类方法的调用点。
 */

    private Map reports=null; //报表集
    private Map reportCache=new com.calvitro.engine.control.autoclass.MaxLinkedHashMap();
    private HttpServletRequest request=null; //请求
    private HttpServletResponse response=null; //响应
    /**
     * Keyed by each source's toString(); because reports share this map, a source used by two
     * loaded reports is stored and written only once.
     */
    private Map dataSources =null; //数据源
    /**
     * Name suffix of a cached history file and zip entry for auto-run reports whose
     * getAutoRunType() is 1; other auto-run reports use dataFileSuffix instead.
     */
    private String compiledReportSuffix=".yhp";
    private String reportFileSuffix=".yrf";   //报表文件扩展名
    private String xmlSuffix=".xml";  //xml数据文件名
    private String sqlSuffix=".sql"; //数据源文件名
    /**
     * Suffix of a cached history archive for auto-run reports whose getAutoRunType() is not 1;
     * writeReportEntries opens such a file with ZipFile.
     */
    private String dataFileSuffix=".yhd";
    /**
     * May stay null; paramsToXml then gives every report parameter an empty value and
     * controlParamsToXml emits nothing.
     */
    private SysReportsParamsFace params=null; //报表参数
    private ReportProjectManager reportFactory=ReportProjectManager.getInstance();
    private ReportManager licenseManager=null; //报表管理
    /**
     * Four characters from the millisecond clock string plus three from a random double; e.g.
     * millis 1700000012345 gives "2345", and 0.58213 gives "582", so the id is "2345582". A very
     * small random value prints in exponent form, so the last three characters need not be digits.
     */
    private String instanceId=new StringBuffer(new Long(System.currentTimeMillis()).toString().substring(9,13)).append(new Double(Math.random()).toString().substring(2,5)).toString();
    private BASE64Encoder base64Encoder=new BASE64Encoder(); //BASE64编码类
    private byte[] hostBytes=null; //请求服务器ip地址
    /**
     * Chooses the scope used by BindReports: request attributes when true, the HTTP session
     * otherwise.
     */
    private boolean useRequest=false; //是否用request进行报表绑定
    /**
     * Holds the base64 form of the client address after initServerInfo, while clientAddress keeps
     * the plain text.
     */
    public String remoteAddress="";
    public String clientAddress="";
    /**
     * When false, buildOutputData skips all reports and returns only an error document.
     */
    private boolean localAddressValid=false; //使用本地地址验证
    /**
     * True only for constructor mode 1; it disables reuse of cached history files, so every
     * auto-run report is rebuilt and saved again.
     */
    private boolean autoBindMode=false;  //自动输出数据

    private ReportEngineUserExpand userExpandClass=null;
    /**
     * When true, outEncodeData returns outputBuffer without rebuilding it.
     */
    private boolean reportsBound=false;
    /**
     * Cleared by loadReport and at the start of each build and set after it, so inserting a report
     * after a build makes the next read rebuild the output.
     */
    private boolean outputCached=false; //是否缓存输出
    /**
     * Reused across builds: buildOutputData resets it before writing, so earlier output is
     * replaced, not appended to.
     */
    private ByteArrayOutputStream outputBuffer=new ByteArrayOutputStream(); //数据输出地址
    /**
     * These encodings are copied into each data source when loadReport creates it; changing them
     * later does not affect sources already loaded.
     */
    private String dataEncoding=null;
    private String dataEncodingName=null;
    private String reportEncoding=null;
    private String reportEncodingName=null;
    /**
     * Set by buildOutputData to true when no exception reached the error branch, false otherwise.
     */
    private boolean reportRunState=false;    //报表执行完成状态
    /**
     * Starts from the factory default and is only applied to a source just before it runs its SQL
     * in writeDataSourceEntry.
     */
    private int reportQueryTimeOut= ReportInitPathFactory.queryTimeOut;   //sql查询超时时间

    /**
     * Creates fresh report and data-source maps, so calling it again would drop everything
     * inserted so far. It also fetches the ReportManager that initServerInfo reads, which is why
     * each constructor calls it first.
     */
    private void initReportConfig()
    {
        dataEncoding=ReportInitPathFactory.dataEncoding;
        dataEncodingName=ReportInitPathFactory.dataEncodingName;
        reportEncoding=ReportInitPathFactory.reportEncoding;
        reportEncodingName=ReportInitPathFactory.reportEncodingName;
        reports=new com.calvitro.engine.control.autoclass.MaxLinkedHashMap(); //报表集
        dataSources =new com.calvitro.engine.control.autoclass.MaxLinkedHashMap(); //数据源
        licenseManager=ReportManager.getInstance();
    }

    /**
     * With no request, initServerInfo falls back to LicenseConfig.host as the address it checks.
     */
    public ReportEngineImpl()
    {
        autoBindMode=false;
        localAddressValid=false;
        loadUserExpandClass();
        initReportConfig();
        initServerInfo();
        outputCached=false;
    }

    //mode:0:数据传输
    //mode:1:远程自动保存
    public ReportEngineImpl(int mode)
    {
        if(com.calvitro.maxreports.output.ReportLog.debugEnabled)
            com.calvitro.maxreports.output.ReportLog.logMessage(new StringBuffer().append("Starting report engine;the mode of running:").append(mode).toString());
        // Only mode 1 turns on autoBindMode; 0 and any other value run as plain data transfer.
        if(mode==0)
            autoBindMode=false;
        else if(mode==1)
            autoBindMode=true;
        else
            autoBindMode=false;

        // This constructor never calls initServerInfo, so the address check is replaced by the
        // mode: mode 1 allows output, any other mode makes buildOutputData return only an error
        // document.
        localAddressValid=autoBindMode;
        loadUserExpandClass();
        initReportConfig();
        outputCached=false;
    }

    /**
     * The only constructor that keeps a request, which BindReports and initServerInfo's header
     * values need.
     */
    public ReportEngineImpl(HttpServletRequest request,HttpServletResponse response)
    {
        if(com.calvitro.maxreports.output.ReportLog.debugEnabled)
            com.calvitro.maxreports.output.ReportLog.logMessage("Starting report engine.");
        autoBindMode=false;
        this.request=request;
        this.response=response;
        loadUserExpandClass();
        initReportConfig();
        // Must follow the assignments above, because initServerInfo reads request, and follow
        // initReportConfig, because it reads licenseManager.
        initServerInfo();
        outputCached=false;
    }

    /**
     * Instantiates the class named by ReportInitPathFactory.engineExpandClassName through its
     * no-argument constructor. A missing or null name, a failing constructor or any other
     * exception leaves userExpandClass null, and every hook call in this class is then skipped.
     */
    private void loadUserExpandClass()
    {
        try
        {
            String className=ReportInitPathFactory.engineExpandClassName;
            if(com.calvitro.maxreports.output.ReportLog.debugEnabled)
                com.calvitro.maxreports.output.ReportLog.logMessage(new StringBuffer().append("EngineUserExpand Class:").append(className).toString());
            Class clazz=Class.forName(className);
            Object classFace=clazz.newInstance();
            // An object of another type is dropped silently and userExpandClass keeps its earlier
            // value.
            if(classFace instanceof ReportEngineUserExpand)
                userExpandClass=(ReportEngineUserExpand)classFace;
        }
        catch(Exception exc)
        {
            userExpandClass=null;
        }
    }

    /**
     * Creates one SqlDataSource for each data source the report uses, registers it, then stores
     * the report by its name. A null report is only logged.
     */
    private void loadReport(ReportWrapper report,String reportName)
    {
        // Any build made before this report was added no longer matches the report set.
        outputCached=false;
        if(report!=null)
        {
            try
            {
                report.resetUseSourceIndex();
                // The loop runs until hasMoreUseSources() returns true, stepping with
                // advanceUseSourceIndex; entries whose getCurrentDataSource() is null are skipped.
                while(!report.hasMoreUseSources())
                {
                    com.calvitro.Oo0O0OOO0o0000o0o0oo00.report.SourceInfoCache data=report.getCurrentDataSource();
                    if(data!=null)
                    {
                        DataSourceFace dataSource=new com.calvitro.Oo0O0OOO0o0000o0o0oo00.datasource.SqlDataSource(report.getProjectName(),data);
                        // Output mode 1 means the data is queried live; an auto-run report
                        // switches its sources to 3 when getAutoRunType() is 1 and to 2 otherwise,
                        // e.g. autoRun 1 and type 0 give mode 2.
                        dataSource.setOutputMode(1);
                        if(report.getAutoRun()>0)
                        {
                            if(report.getAutoRunType()==1)
                                dataSource.setOutputMode(3);
                            else
                                dataSource.setOutputMode(2);
                        }
                        // The last argument picks which encoding pair is set: 1 for data, 2 for
                        // report, matching setChartsetEncode below.
                        dataSource.setChartsetEncode(dataEncoding,dataEncodingName,1);
                        dataSource.setChartsetEncode(reportEncoding,reportEncodingName,2);
                        if(com.calvitro.maxreports.output.ReportLog.debugEnabled)
                            com.calvitro.maxreports.output.ReportLog.logMessage(new StringBuffer().append("The mode of data source:").append(dataSource.getOutputMode()).toString());
                        if(com.calvitro.maxreports.output.ReportLog.warnEnabled)
                            com.calvitro.maxreports.output.ReportLog.logMessage(new StringBuffer().append("The coding of report data source:").append(dataEncoding).append(" ->").append(dataEncodingName).toString());
                        // If another report already registered a source with the same name, the
                        // lower output mode decides which object is kept.
                        insertDataSource(dataSource);
                    }
                    report.advanceUseSourceIndex();
                }
                // Stored under getReportName() as given, while getReport and removeReport
                // lowercase their argument, so those calls only find names stored in lowercase.
                reports.put(report.getReportName(),report); //添加报表
                if(com.calvitro.maxreports.output.ReportLog.warnEnabled)
                    com.calvitro.maxreports.output.ReportLog.logMessage(new StringBuffer().append("Load report success:").append(reportName).toString());
                // Counted only when the report was added without an exception.
                LicenseConfig.checkCount++;
            }
            catch(Exception exc)
            {
                // Sources inserted before the failure stay registered even though the report
                // itself is not added.
                com.calvitro.maxreports.output.ReportLog.logMessage(new StringBuffer().append("Load report:").append(reportName).append(" error:").append(exc).toString());
            }
        }
        else
            com.calvitro.maxreports.output.ReportLog.logMessage(new StringBuffer().append("ill report name:").append(reportName).toString());
        return;
    }

    //根据报表名称插入报表到报表集
    public void insertReport(String projectName,String reportName)
    {
        if(reportName==null||reportName.length()<=0)
        {
            com.calvitro.maxreports.output.ReportLog.logMessage(new StringBuffer().append("ill report name:").append(reportName).toString());
            return;
        }
        if(projectName==null||projectName.length()<=0)
        {
            insertReport(reportName);
            return;
        }
        ProjectReports projectReports=reportFactory.getProjectReports(projectName);
        ReportWrapper report=projectReports.getReport(reportName);
        loadReport(report,reportName);
    }

    public void insertReport(String reportName)
    {
        if(reportName==null||reportName.length()<=0)
        {
            com.calvitro.maxreports.output.ReportLog.logMessage(new StringBuffer().append("ill report name:").append(reportName).toString());
            return;
        }
        // Searches every project through the singleton ReportProjectManager, unlike the
        // two-argument form, which looks in one project.
        ReportWrapper report=reportFactory.findReport(reportName);
        loadReport(report,reportName);
    }
    //根据报表名称从报表集移出报表
    public void removeReport(String reportName)
    {
        if(reportName==null||reportName.length()<=0)
            return;
        reportName=reportName.toLowerCase();
        reports.remove(reportName);
    }
    //根据报表名称取得对应的报表
    public SysReportInfo getReport(String reportName)
    {
        if(reportName==null||reportName.length()<=0)
            return new SysReportInfo(null,0);
        reportName=reportName.toLowerCase();
        return new SysReportInfo((ReportWrapper)reports.get(reportName),1);
    }
    //根据数据源的名称将其插入数据源集合
    public void insertDataSource(DataSourceFace dataSource)
    {
        if(dataSource==null)
            return;
        // The key is the source's toString(), and a new source replaces an existing one when its
        // output mode is lower or equal. Example: existing mode 3 and new mode 1 replaces it;
        // existing 1 and new 2 keeps the old source.
        DataSourceFace existSource=(DataSourceFace)dataSources.get(dataSource.toString());
        boolean insertData=false;
        if(existSource==null)
            insertData=true;
        if(insertData==false){
            if(dataSource.getOutputMode()<=existSource.getOutputMode())
                insertData=true;
        }
        if(insertData==true)
            dataSources.put(dataSource.toString(),dataSource);
    }
    //根据数据源的名称将其从数据源集合中移除
    public void removeDataSource(String sourceName)
    {
        if(sourceName==null||sourceName.length()<=0)
            return;
        sourceName=sourceName.toLowerCase();
        dataSources.remove(sourceName);
    }
    //根据数据源的名称获取集合中对应的数据源
    public DataSourceFace getDataSource(String sourceName)
    {
        // Empty names return null; names are lowercased before lookup, as in removeDataSource.
        if(sourceName==null||sourceName.length()<=0)
            return null;
        sourceName=sourceName.toLowerCase();
        return (DataSourceFace)dataSources.get(sourceName);
    }
    //加载数据源
    //从jdbc 的ResultSet获取数据
    public void loadFromResultSet(String sourceName,ResultSet rs)
    {
        DataSourceFace dataSource=getDataSource(sourceName);
        if(dataSource==null)
            return;
        dataSource.loadFromResultSet(rs);
    }
    //从xml文件获取数据
    public void loadFromXmlFile(String sourceName,String fileName)
    {
        DataSourceFace dataSource=getDataSource(sourceName);
        if(dataSource==null)
            return;
        dataSource.loadFromXmlFile(fileName);
    }


    //报表参数转换为XML格式
    private StringBuffer paramsToXml(ReportWrapper report)
    {
        StringBuffer xmlString=new StringBuffer("");
        try{
            report.resetReportParamIndex();
            // Each Param object is updated in place with the current request value, or with an
            // empty string when params is null, before it is serialized.
            while(!report.hasMoreReportParams())
            {
                Param param=report.getCurrentParam();
                String paramValue="";
                if(params!=null)
                    paramValue=params.getParamValue(param.getParamName(),false);
                param.setValue(paramValue);
                xmlString.append(param.toXml());
                report.advanceReportParamIndex();
            }
        }
        catch(Exception exc)
        {
            // On an exception the parameters serialized so far are still returned.
            com.calvitro.maxreports.output.ReportLog.logMessage(new StringBuffer().append("ill parameter:").append(exc).toString());
        }
        return xmlString;
    }

    //系统参数转换为XML格式
    private StringBuffer controlParamsToXml()
    {
        StringBuffer xmlString=new StringBuffer("");
        String paramName,paramValue;
        if(params==null)
            return xmlString;
        Enumeration names=params.getParamNames();
        while(names.hasMoreElements())
        {
            paramName=(String)names.nextElement();
            if(paramName==null||paramName.length()<=0)
                continue;
            paramName=paramName.toLowerCase();
            if(!paramName.startsWith("report_control"))
                continue;
            // Read with the lowercased name, not the name as the enumeration returned it.
            paramValue=params.getReportparam(paramName);
            xmlString.append("<Param Name=\"");
            xmlString.append(paramName);
            xmlString.append("\" DisplayName=\"");
            xmlString.append("ControlParams");
            xmlString.append("\" Type=\"");
            xmlString.append("2");
            xmlString.append("\" Value=\"");
            xmlString.append(paramValue);
            xmlString.append("\" />");
        }
        return xmlString;
    }

    //报表用户函数转换为xml
    private StringBuffer functionsToXml(ReportWrapper report)
    {
        StringBuffer xmlString=new StringBuffer("");
        try{
            report.resetReportFunctionIndex();
            while(!report.hasMoreReportFunctions())
            {
                FunctionInfo function=report.getCurrentFunction();
                xmlString.append(function.toXml());
                report.advanceReportFunctionIndex();
            }
        }
        catch(Exception exc)
        {
           com.calvitro.maxreports.output.ReportLog.logMessage(new StringBuffer().append("ill function:").append(exc).toString());
        }
        return xmlString;
    }

    //根据报表类获取发布报表地址
    private String reportFilePath(ReportWrapper report)
    {
        String path=new StringBuffer().append(report.getHistoryDir()).append(report.toString()).toString();
        if(report.getNote()!=null&&report.getNote().length()>0)
            path=new StringBuffer().append(path).append(report.getNote()).toString();
        boolean dataMode=report.getAutoRunType()==1;
        if(dataMode)
            path=new StringBuffer().append(path).append(compiledReportSuffix).toString();
        else
            path=new StringBuffer().append(path).append(dataFileSuffix).toString();
        return path;
    }
    //判断该报表是否可以使用缓存
    private boolean canUseCachedReport(ReportWrapper report)
    {
        boolean reportRunned=(report.getAutoRun()>0);
        if(!reportRunned)
            return reportRunned;
        // Without a real path, history files cannot be checked, so the report is always rebuilt.
        if(!ReportInitPathFactory.hasRealPath)
        {
          com.calvitro.maxreports.output.ReportLog.logMessage(new StringBuffer().append("Autorun was canceled because can not get the path of report.report:").append(report.getReportName()).append("mode of run:").append(report.getAutoRun()).append(":").append(report.getAutoRunType()).toString());
          return false;
        }
        String fileName=reportFilePath(report);
        File dataFile=new File(fileName);
        reportRunned=dataFile.exists();
        if(!reportRunned)
            return reportRunned;
        if(report.getAutoRun()==2)
            return report.getAutoRunEnabled();
        return reportRunned;
    }

    //将zip文件中的一项复制到一个zip输出中
    //例如将一个报表文件复制到用来输出的压缩文件中
    private void copyZipEntry(ZipFile zipFile,ZipOutputStream outputFile,String entryName) throws Exception
    {
        if(entryName==null)return;
        InputStream ips=null;
        ZipEntry iterm=zipFile.getEntry(entryName);
        if(iterm!=null)
        {
            ZipEntry outputIterm=new ZipEntry(entryName);
            outputFile.putNextEntry(outputIterm);
            ips=zipFile.getInputStream(iterm);
            byte[] bytes= new byte[1024];
            int i=0;
            while((i=ips.read(bytes))!=-1)
            {
                outputFile.write(bytes,0,i);
            }
            ips.close();
        }
    }

    //制作 报表文件
    //判断模板文件的处理方式
    private void writeReportEntries(ZipOutputStream outputFile,ReportWrapper report) throws Exception
    {
        if(report.getReportType()!=0)
            return;
        // For auto-run reports the extension may veto cache use and supply the history id that
        // becomes the note in reportFilePath.
        if(report.getAutoRun()>0&&userExpandClass!=null)
        {
            userExpandClass.PrepareReport=new SysReportInfo(report,0);
            userExpandClass.preparedReportBefore(report.getReportName());
            report.setAutoRunEnabled(userExpandClass.useCachereport);
            report.setNote(userExpandClass.ReportHisid);
        }
        String entryName=new StringBuffer().append(report.toString()).append(reportFileSuffix).toString();
        // 0 marks the plain template; it is raised to 2 below only when a compiled history file is
        // sent.
        report.setCachedAutoRunType(0);

        boolean dataMode=report.getAutoRunType()==1;
        boolean autoRunMode=canUseCachedReport(report);
        // In auto-bind mode the cache is ignored so the history files get rebuilt.
        autoRunMode=autoRunMode&&!autoBindMode;
        if(com.calvitro.maxreports.output.ReportLog.debugEnabled)
            com.calvitro.maxreports.output.ReportLog.logMessage(new StringBuffer().append("report:").append(report.getReportName()).append(";mode of run:").append(autoRunMode).toString());
        ZipFile zipFile=null;
        if(!autoRunMode) //没有采用缓存机制
        {
            if(com.calvitro.maxreports.output.ReportLog.debugEnabled)
                com.calvitro.maxreports.output.ReportLog.logMessage(new StringBuffer().append("copy report file:").append(report.getReportFileName()).toString());

            // Keeps autoRun 2 reports from being reported as cached when the template is sent
            // instead.
            report.setAutoRunEnabled(false); //采用临时的报表数据
            //将报表移入压缩文件
            InputStream ins=null;
            // Without a real file system path the template is read as a servlet context resource;
            // otherwise getReportFileName() is opened as a file.
            if(!ReportInitPathFactory.hasRealPath)
                ins=reportFactory.servletContext.getResourceAsStream(report.getReportFileName());
            else
                ins=new FileInputStream(report.getReportFileName());
            ZipEntry hisEntry=new ZipEntry(entryName);
            outputFile.putNextEntry(hisEntry);
            byte[] b= new byte[1024];
            int i=0;
            while((i=ins.read(b))!=-1)
            {
                outputFile.write(b,0,i);
            }
            ins.close();
        }
        else   //采用缓存机制
        {
            if(dataMode) //采用直接数据方式
            {
                report.setCachedAutoRunType(2);
                String fileName=reportFilePath(report);
                FileInputStream ips=new FileInputStream(fileName);
                entryName=new StringBuffer().append(report.toString()).append(compiledReportSuffix).toString();
                ZipEntry sourceEntry=new ZipEntry(entryName);
                outputFile.putNextEntry(sourceEntry);
                byte[] b= new byte[1024];
                int i=0;
                while((i=ips.read(b))!=-1)
                {
                    outputFile.write(b,0,i);
                }
                ips.close();
            }
            else //采用普通方式
            {
                // The history archive already holds the template under the same ".yrf" entry name,
                // so it is copied across.
                String path=reportFilePath(report);
                zipFile=new ZipFile(path);
                copyZipEntry(zipFile,outputFile,entryName);
            }
        }
        //将数据文件移入压缩文件
        report.resetUseSourceIndex();
        // Adjusts each used source so the later data pass in buildOutputData writes only what the
        // cache lacks.
        while(!report.hasMoreUseSources())
        {
            String sourceName=report.getCurrentUseSourceName();
            if(sourceName!=null)
                sourceName=sourceName.toLowerCase();
            String xmlEntryName=new StringBuffer().append(sourceName).append(xmlSuffix).toString();
            DataSourceFace dataSource=(DataSourceFace)dataSources.get(sourceName);
            if(autoRunMode){
                if(!dataMode){
                    // Mode-2 sources take their XML from the history archive; they are not
                    // re-queried because writeDataSourceEntry writes only mode 1.
                    if(dataSource.getOutputMode()==2)
                        copyZipEntry(zipFile,outputFile,xmlEntryName);
                }
                else{
                    // Mode-3 sources are removed from dataSources, so no data entry or
                    // DataSourceSets element is written for them.
                    if(dataSource.getOutputMode()==3)
                      dataSources.remove(sourceName);
                }
            }
            else
                dataSource.setOutputMode(1);
            report.advanceUseSourceIndex();
        }
        // Null unless the history archive was opened in the cached non-data path.
        if(zipFile!=null)
            zipFile.close();
    }
    //制作 数据文件
    //判断数据源的处理方式
    private void writeDataSourceEntry(ZipOutputStream outputFile,DataSourceFace dataSource) throws Exception
    {
        if(dataSource.getOutputMode()!=1)
            return;
        DataSourceUserExpand expand=dataSource.getDataSourceExpandClass();
        // The per-source extension receives this engine, the source and the request parameters
        // before the SQL runs, so it can adjust the source first.
        if(expand!=null){
            expand.DataEngine=dataSource;
            expand.ReportEngine=this;
            expand.ReportParams=params;
            if(com.calvitro.maxreports.output.ReportLog.debugEnabled)
              com.calvitro.maxreports.output.ReportLog.logMessage(new StringBuffer().append("running datasource expand class:").append(expand).toString());
            expand.SourceUserExpand();
        }
        if(com.calvitro.maxreports.output.ReportLog.debugEnabled)
            com.calvitro.maxreports.output.ReportLog.logMessage(new StringBuffer().append("state of run SQL:").append(dataSource.isExecSQL()).toString());
        // A source that already ran (e.g. filled by loadFromResultSet) is not queried again.
        if(!dataSource.isExecSQL()){
            dataSource.setDataSourceQueryTimeOut(reportQueryTimeOut);
            dataSource.execSQL(params);
        }
        ByteArrayOutputStream outs=new ByteArrayOutputStream();
        // If the source cannot produce its XML, no entry is written for it.
        if(dataSource.SourceDataToXml(outs)==false)
            return;
        ByteArrayInputStream ins=new ByteArrayInputStream(outs.toByteArray());
        String entryName=new StringBuffer(dataSource.toString()).append(xmlSuffix).toString();
        ZipEntry e=new ZipEntry(entryName);
        outputFile.putNextEntry(e);
        byte[] b= new byte[1024];
        int i=0;
        while((i=ins.read(b))!=-1)
        {
            outputFile.write(b,0,i);
        }
        ins.close();
    }

    //创建输出数据
    private ByteArrayOutputStream buildOutputData()
    {
        outputCached=false;
        boolean serverError=false;
        SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.format(new Date());
        String exceptionInfo="";
        if(userExpandClass!=null)
        {
            userExpandClass.ReportEngine=this;
            userExpandClass.ReportParams=params;
        }
        ByteArrayOutputStream bous=new ByteArrayOutputStream();
        ZipOutputStream outputFile=new ZipOutputStream(bous);
        // The header is declared as GB2312, matching the bytes written for the commands entry
        // below.
        StringBuffer commandBuffer=new StringBuffer("<?xml version=\"1.0\" encoding=\"GB2312\" ?>");
        commandBuffer.append("<SysReports Sysversion=\"");
        commandBuffer.append(reportFactory.getMaxSysVersion());
        commandBuffer.append("\" InstanceID=\"");
        commandBuffer.append(instanceId);
        commandBuffer.append("\" HosAddress=\"");
        commandBuffer.append(LicenseConfig.host);
        commandBuffer.append("\" Port=\"");
        commandBuffer.append(LicenseConfig.port);
        commandBuffer.append("\" ContextPath=\"");
        commandBuffer.append(LicenseConfig.productCode);
        commandBuffer.append("\" PageType=\"0\"");
        StringBuffer errorBuffer=new StringBuffer("");
        // The error document copies the header before ServerError and ProductType are added, so it
        // carries ServerError="true" instead.
        errorBuffer.append(commandBuffer);
        commandBuffer.append(" ServerError=\"false\"");
        commandBuffer.append(" ProductType=\"");
        commandBuffer.append(reportFactory.getProductType());
        commandBuffer.append("\" >");
        ReportWrapper report=null;
        try
        {
            //判断本机是否可以运行
            if(!this.localAddressValid)
                 throw new Exception("Error IP address，trial edition only allow visit use ip address:127.0.0.1 !");
            if(LicenseConfig.isExpired())
            {
                //系统过期或者没有初始化
                if(!this.localAddressValid)
                    throw new Exception("Error IP address，trial edition only allow visit use ip address:127.0.0.1 !");
            }
            StringBuffer paramString=new StringBuffer("");
            StringBuffer functionString=new StringBuffer("");
            //写系统参数数据
            paramString.append(controlParamsToXml());
            commandBuffer.append("<Reports>");
            // All reports are written before any data source, because writeReportEntries sets the
            // output modes and removes cached sources that the source loop then relies on.
            for(Iterator it=reports.values().iterator();it.hasNext();)
            {
                report=(ReportWrapper)it.next();
                writeReportEntries(outputFile,report); //写报表文件
                commandBuffer.append(report.toXml());
                paramString.append(paramsToXml(report));
                functionString.append(functionsToXml(report));
            }
            commandBuffer.append("</Reports>");
            commandBuffer.append("<DataSourceSets>");
            // Iterates whatever remains in dataSources after the report pass, including sources
            // whose entries were skipped, since SourceToXml is appended for each one.
            for(Iterator it=dataSources.values().iterator();it.hasNext();)
            {
                DataSourceFace dataSource=(DataSourceFace)it.next();
                writeDataSourceEntry(outputFile,dataSource); //写数据
                commandBuffer.append(dataSource.SourceToXml());
            }
            commandBuffer.append("</DataSourceSets>");
            commandBuffer.append("<Params>");
            commandBuffer.append(paramString);
            commandBuffer.append("</Params>");
            commandBuffer.append("<Functions>");
            commandBuffer.append(functionString);
            commandBuffer.append("</Functions>");
            commandBuffer.append("</SysReports>");
        }
        catch(Exception exc)
        {
            serverError=true;
            //错误类型
            errorBuffer.append(" ServerError=\"true\"");
            errorBuffer.append(" >");
            errorBuffer.append("<ErrorMessage>");
            // The message is base64-encoded from the platform default charset bytes; a null
            // message is written as the text "null".
            String errMsg=exc.getMessage();
            exceptionInfo=errMsg;
            if(errMsg!=null){
                byte[] b=errMsg.getBytes();
                errMsg=base64Encoder.encode(b);
            }
            errorBuffer.append(errMsg);
            errorBuffer.append("</ErrorMessage>");
            errorBuffer.append("</SysReports>");
        }
        //到相应数据
        try
        {
            ByteArrayOutputStream xmls=new ByteArrayOutputStream();
            if(!serverError)
                xmls.write(commandBuffer.toString().getBytes("GB2312"));
            else
                xmls.write(errorBuffer.toString().getBytes("GB2312"));
            ByteArrayInputStream ins=new ByteArrayInputStream(xmls.toByteArray());
            ZipEntry e=new ZipEntry("ReportCommands.xml");
            // ReportCommands.xml is written as the archive's final entry.
            outputFile.putNextEntry(e);
            byte[] b= new byte[1024];
            int i=0;
            while((i=ins.read(b))!=-1)
            {
                outputFile.write(b,0,i);
            }
            ins.close();
            // Closing finishes the zip structure; only then do the bytes in bous form a complete
            // archive.
            outputFile.close();
            if(com.calvitro.maxreports.output.ReportLog.debugEnabled)
              com.calvitro.maxreports.output.ReportLog.logMessage("All success!");
            //进行BASE64编码
            ins=new ByteArrayInputStream(ConfigUtil.xorBytes(bous.toByteArray(),bous.size()));
            outputBuffer.reset();
            base64Encoder.encodeBuffer(ins,outputBuffer);
            // History files are written only when at least one loaded report has autoRun above 0,
            // which also guarantees getFirstReport is not null inside autoBindReports.
            if(hasAutoBindReport())  //输出到硬盘
            {
                ByteArrayOutputStream stream=new ByteArrayOutputStream();
                stream.write(bous.toByteArray());
                autoBindReports(stream);
            }
            outputBuffer.close();
        }
        catch(Exception exc)
        {
          com.calvitro.maxreports.output.ReportLog.logMessage(new StringBuffer().append("run error:").append(exc).toString());
        }
        // Set even when the second step failed, so later reads return whatever outputBuffer holds
        // rather than rebuilding.
        outputCached=true;
        if(com.calvitro.maxreports.output.ReportLog.debugEnabled)
         com.calvitro.maxreports.output.ReportLog.logMessage("Return data of request successfully.");
        reportRunState=!serverError;
        if(userExpandClass!=null)
        {
            // The extension is told about the first report only; it is null when no report was
            // loaded.
            userExpandClass.PrepareReport=new SysReportInfo(getFirstReport(),0);
            userExpandClass.reportRunState(!serverError,exceptionInfo);
        }
        return outputBuffer;
    }

    /**
     * Returns the encoded response, building it first unless reportsBound is set, and passes an
     * HTML page that embeds it to the extension when one is loaded.
     */
    public ByteArrayOutputStream outEncodeData()
    {
        if(com.calvitro.maxreports.output.ReportLog.warnEnabled)
         com.calvitro.maxreports.output.ReportLog.logMessage("Starting bind reports.");
        if(!reportsBound)
            buildOutputData();
        //写html代码
        if(userExpandClass!=null)
        {
          // Any failure while building the page is swallowed, so the encoded data is still
          // returned.
          try{
            userExpandClass.PrepareReport=new SysReportInfo(getFirstReport(),0);
            ByteArrayOutputStream ttps=new ByteArrayOutputStream();
            StringBuffer sb=new StringBuffer("");
            sb.append("<Html> <head> <title>report</title> </head>");
            sb.append("<body  Leftmargin=0 topmargin=0  rightmargin=\"0\" bottommargin=\"0\">");
            sb.append("<table width=\"100%\" height=\"100%\">");
            sb.append("<tr height=\"100%\"><td valign=\"top\">");
            sb.append("<sysreport:ReportView />");
            sb.append("<OBJECT ");
            sb.append(" id=\"SysReportViewer\" ");
            sb.append(" classid=\"clsid:0E0F9E58-9524-4509-B71C-A06DE56A6D0B\" ");
            // The port is added after a colon unless it is "80"; e.g. host h, port 8080 and
            // context path /app give h:8080/app as the codebase prefix.
            String codeBase="http://"+LicenseConfig.host;
            if(!"80".equalsIgnoreCase(LicenseConfig.port))
                codeBase=codeBase+ ":"+LicenseConfig.port;
            codeBase=codeBase+LicenseConfig.productCode;
            sb.append(" codebase=\""+codeBase+"/sysreport/viewer/MaxReportViewer.cab#version="+ReportInitPathFactory.viewerVersion+"\"");
            sb.append(" width=\"100%\" ");
            sb.append(" height=\"100%\" ");
            sb.append(">  </OBJECT> ");
            sb.append("<textarea id=\"SysReportViewer_Data\" style=\"display:none\">");
            ttps.write(sb.toString().getBytes());
            // The encoded response sits in a hidden textarea, and the script below passes its
            // value to the viewer's ReportInit.
            ttps.write(outputBuffer.toByteArray());
            sb=new StringBuffer("");
            sb.append("</textarea> ");
            sb.append("<SCRIPT LANGUAGE=\"JavaScript\"> ");
            sb.append(" try {");
            sb.append("     document.SysReportViewer.InitApplication(window,document); ");
            sb.append("     document.SysReportViewer.ReportInit(document.all[\"SysReportViewer_Data\"].value); ");
            sb.append("  }catch(ex) {");
            sb.append("   alert(\"Install ActiveX error! Please check your IE setting.\");");
            sb.append("   window.close();");
            sb.append("  }");
            sb.append("</SCRIPT> ");
            sb.append("</td></tr></table></body></html>");
            ttps.write(sb.toString().getBytes());
            userExpandClass.outpreparedReporttoHtml(ttps);
          }catch(Exception exc){}
        }
        if(com.calvitro.maxreports.output.ReportLog.debugEnabled)
            com.calvitro.maxreports.output.ReportLog.logMessage("=====================Begin Out Data=======================");
        if(com.calvitro.maxreports.output.ReportLog.debugEnabled)
            com.calvitro.maxreports.output.ReportLog.logMessage(outputBuffer.toString());
        if(com.calvitro.maxreports.output.ReportLog.debugEnabled)
            com.calvitro.maxreports.output.ReportLog.logMessage("=====================End   Out Data=======================");
        if(com.calvitro.maxreports.output.ReportLog.warnEnabled)
         com.calvitro.maxreports.output.ReportLog.logMessage("Reports bind finished.");
        return outputBuffer;
    }

    /**
     * Stops at the first report with autoRun above 0.
     */
    private boolean hasAutoBindReport()
    {
        boolean hasReportAutoRun=false;
        ReportWrapper report=null;
        for(Iterator it=reports.values().iterator();it.hasNext();)
        {
            report=(ReportWrapper)it.next();
            if(report.getAutoRun()>0)
                hasReportAutoRun=true;
            if(hasReportAutoRun)
                break;
        }
        return hasReportAutoRun;
    }

    /**
     * Saves a history file for each auto-run report that is not served from cache. The whole build
     * zip is first written to a temporary "datatemp" file, because ZipFile needs a file, and from
     * it each report gets its own archive at reportFilePath holding its template, its sources' XML
     * and a per-report ReportCommands.xml. The temporary file is deleted at the end.
     */
    private void autoBindReports(ByteArrayOutputStream outputFile) throws Exception
    {
        // The clock string from its sixth digit on plus three random characters, e.g.
        // 1700000012345 and 0.58213 give "0012345582".
        String suffix=new StringBuffer(new Long(System.currentTimeMillis()).toString().substring(5)).append(new Double(Math.random()).toString().substring(2,5)).toString();
        ReportWrapper report=getFirstReport();
        String path=report.getHistoryDir();
        File fileDir=new File(path);
        // mkdir creates only the last directory level; a missing parent makes the later
        // FileOutputStream fail.
        if(!fileDir.exists())
            fileDir.mkdir();
        path=new StringBuffer().append(path).append("datatemp").append(suffix).append(".tda").toString();
        FileOutputStream ops=new FileOutputStream(path);
        ops.write(outputFile.toByteArray());
        ops.close();
        ZipFile zipFile=new ZipFile(path);
        String fileName="";
        for(Iterator it=reports.values().iterator();it.hasNext();)
        {
            report=(ReportWrapper)it.next();
            if(report.getAutoRun()<=0)
                continue;
            if(userExpandClass!=null)
            {
                userExpandClass.PrepareReport=new SysReportInfo(report,0);
                // The after-hook can change the history id, which changes the note and therefore
                // the path written below.
                userExpandClass.preparedReportAfter(report.getReportName());
                report.setNote(userExpandClass.ReportHisid);
            }
            // Reports already served from a valid cache are not rewritten, unless auto-bind mode
            // forces every one to be rebuilt.
            if(canUseCachedReport(report)&&!autoBindMode)
                continue;
            boolean dataMode=report.getAutoRunType()==1;
            StringBuffer commandBuffer=new StringBuffer("<?xml version=\"1.0\" encoding=\"GB2312\" ?>");
            commandBuffer.append("<SysReports Sysversion=\"");
            commandBuffer.append(reportFactory.getMaxSysVersion());
            commandBuffer.append("\" InstanceID=\"");
            commandBuffer.append(instanceId);
            commandBuffer.append("\" HosAddress=\"");
            commandBuffer.append(LicenseConfig.host);
            commandBuffer.append("\" Port=\"");
            commandBuffer.append(LicenseConfig.port);
            commandBuffer.append("\" ContextPath=\"");
            commandBuffer.append(LicenseConfig.productCode);
            commandBuffer.append("\" PageType=\"0\"");
            commandBuffer.append(" ServerError=\"false\"");
            commandBuffer.append(" ProductType=\"");
            commandBuffer.append(reportFactory.getProductType());
            commandBuffer.append("\" >");
            commandBuffer.append("<Reports>");
            commandBuffer.append(report.toXml());
            StringBuffer paramString=new StringBuffer("");
            StringBuffer functionString=new StringBuffer("");
            //写系统参数数据
            paramString.append(controlParamsToXml());
            paramString.append(paramsToXml(report));
            functionString.append(functionsToXml(report));
            commandBuffer.append("</Reports>");
            commandBuffer.append("<DataSourceSets>");
            // The same path canUseCachedReport checks, so the next run can find this file.
            fileName=reportFilePath(report);
            String entryName=new StringBuffer().append(report.toString()).append(reportFileSuffix).toString();
            FileOutputStream fops=new FileOutputStream(fileName);
            ZipOutputStream ofiles=new ZipOutputStream(fops);
            // Only the template entry is copied; a report sent from its compiled cache has no
            // ".yrf" entry in the build zip, and nothing is copied then.
            copyZipEntry(zipFile,ofiles,entryName);//拷贝报表文件
            report.resetUseSourceIndex();
            while(!report.hasMoreUseSources())
            {
                String sourceName=report.getCurrentUseSourceName();
                if(sourceName!=null)
                    sourceName=sourceName.toLowerCase();
                String xmlEntryName=new StringBuffer().append(sourceName).append(xmlSuffix).toString();
                DataSourceFace dataSource=(DataSourceFace)dataSources.get(sourceName);
                // The source's XML exists in the build zip only if the source ran live (mode 1) in
                // this build.
                copyZipEntry(zipFile,ofiles,xmlEntryName);
                commandBuffer.append(dataSource.SourceToXml());
                report.advanceUseSourceIndex();
            }
            commandBuffer.append("</DataSourceSets>");
            commandBuffer.append("<Params>");
            commandBuffer.append(paramString);
            commandBuffer.append("</Params>");
            commandBuffer.append("<Functions>");
            commandBuffer.append(functionString);
            commandBuffer.append("</Functions>");
            commandBuffer.append("</SysReports>");
            ByteArrayOutputStream xmls=new ByteArrayOutputStream();
            xmls.write(commandBuffer.toString().getBytes("GB2312"));
            ByteArrayInputStream xins=new ByteArrayInputStream(xmls.toByteArray());
            ZipEntry e=new ZipEntry("ReportCommands.xml");
            ofiles.putNextEntry(e);
            byte[] b= new byte[1024];
            int i=0;
            while((i=xins.read(b))!=-1)
            {
                ofiles.write(b,0,i);
            }
            xins.close();

            ofiles.close();
            fops.close();
            // For data-mode reports the saved archive is then passed to
            // SysReportTool.reportAutoBind under its ".yhp" name.
            if(dataMode)   //将数据编译到报表中去
                SysReportTool.reportAutoBind(fileName);
        }
        zipFile.close();
        File f1=new File(path);
        f1.delete();
    }

    public void UseRequest(boolean useIt)
    {
        useRequest=useIt;
    }


    /**
     * Requires the request-based constructor; the attribute name is fixed, so a later engine bound
     * in the same scope replaces this one.
     */
    public void BindReports()
    {
        //将this绑定到session作用域
        if(useRequest)
            request.setAttribute("Session_Sys_Report_InstanceEngine",this);
        else
        {
            HttpSession session=request.getSession();
            session.setAttribute("Session_Sys_Report_InstanceEngine",this);
        }
    }


    /**
     * The text is the base64 response decoded with the platform default charset.
     */
    public StringBuffer toStringBuffer()
    {
        StringBuffer outString=new StringBuffer("");
        //使用缓存
        ByteArrayOutputStream outs=null;
        if(outputCached)
            outs=outputBuffer;
        else
            outs=outEncodeData();
        if(outs!=null)
            outString.append(outs.toString());
        return outString;
    }

    /**
     * Same as toStringBuffer but returns the buffer itself rather than a copy of its text.
     */
    public ByteArrayOutputStream getoutEncodeData()
    {
        if(outputCached)
        	return outputBuffer;
        else
        {
        	return outEncodeData();
        }
    }

    public void setParams(SysReportsParamsFace params)
    {
        this.params=params;
    }

    public SysReportsParamsFace getReportEngineParams()
    {
        return params;
    }

    /**
     * Takes the host, port and context path from the request into static LicenseConfig fields and
     * decides localAddressValid by comparing the base64-encoded client address with a fixed
     * encoded value. While the license is expired, that result is replaced by comparing the host
     * with the licensed local name.
     */
    public void initServerInfo()
    {
        //首先判断是否为本机地址访问get  取得servername
        if(request!=null)
        {
            LicenseConfig.host=request.getServerName();
            hostBytes=LicenseConfig.host.getBytes();
            LicenseConfig.port=Integer.toString(request.getServerPort());
            String contextPath=request.getContextPath();
            // A context path of "/" is stored as empty, so generated codebase strings do not get a
            // doubled slash.
            if(contextPath.equalsIgnoreCase("/"))
                contextPath="";
            if(contextPath==null)contextPath="";
            LicenseConfig.productCode=contextPath;
            remoteAddress=request.getRemoteAddr();
        }
        //授权检查
        if(remoteAddress==null||remoteAddress.length()<=0)
            remoteAddress=LicenseConfig.host;
        if(remoteAddress==null) remoteAddress="127.0.0.1";
        clientAddress=remoteAddress;
        // The comparison below is made on encoded forms, so remoteAddress holds base64 text from
        // here on.
        remoteAddress=base64Encoder.encode(remoteAddress.getBytes());
        String address="MTI3LjAuMC4x";
        //确保address有值
        if(address!=null)
            localAddressValid=address.equalsIgnoreCase(remoteAddress);
        else
            localAddressValid=true;
        // Called before the expiry check.
        LicenseConfig.getEmptyValue();
        if(LicenseConfig.isExpired())
            localAddressValid=LicenseConfig.host.equalsIgnoreCase(licenseManager.changeInfo.getMaxReportLocal());
        //主机地址检查完毕
    }
    public String getContextpath()
    {
        return LicenseConfig.productCode;
    }

    /**
     * Mode 1 sets the data encoding and mode 2 the report encoding; other values change nothing.
     * It affects only reports loaded afterwards.
     */
    public void setChartsetEncode(String encoding,String encodingName,int useMode)
    {
        if(useMode==1)
        {
            dataEncoding=encoding;
            dataEncodingName=encodingName;
        }
        else if(useMode==2)
        {
            reportEncoding=encoding;
            reportEncodingName=encodingName;
        }
    }

    /**
     * First report in the iteration order of reports, or null when none is loaded.
     */
    private ReportWrapper getFirstReport()
    {
        ReportWrapper report=null;
        Iterator it=reports.values().iterator();
        if(it.hasNext())
            report=(ReportWrapper)it.next();
        return report;
    }

    public boolean reportRunState(){
        return reportRunState;
    }

    //设置超时时间
    public int getReportQueryTimeOut()
    {
        return reportQueryTimeOut;
    }

    /**
     * Zero and negative values are ignored, keeping the previous timeout.
     */
    public void setReportQueryTimeOut(int reportQueryTimeOut)
    {
        if(reportQueryTimeOut>0)
            this.reportQueryTimeOut=reportQueryTimeOut;
    }

}

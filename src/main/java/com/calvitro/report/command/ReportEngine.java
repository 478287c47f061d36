/*
 * Collects reports and the SQL data sources they use, then packs everything into one zip for a
 * client-side viewer. The zip holds each report's layout data, each data source's XML, and a
 * ReportCommands.xml control document. The zip bytes go through CodecUtils.xorBytes and are
 * Base64-encoded into outputBuffer. Callers register reports with insertReport, which also
 * registers their sources through insertDataSource. They may then call setParams and read the
 * result through getoutEncodeData, toStringBuffer or outEncodeData, which build once and cache
 * behind outputReady. Auto-run reports can be served from files in their history directory, and
 * autoBindReports writes fresh runs there. The shared ReportSyncManager and static LicenseConfig
 * fields gate each build and receive run records.
 */
package com.calvitro.report.command;

import com.calvitro.datasource4.SqlDataSource;
import com.calvitro.license.LicenseConfig;
import com.calvitro.license.CodecUtils;
import com.calvitro.report.console.ReportLogger;
import com.calvitro.Oo0O0oo0Oo000oOooo0Oo0.reports.FunctionXml;
import com.calvitro.Oo0O0oo0Oo000oOooo0Oo0.reports.SysReportsWrapper;
import com.calvitro.Oo0O0oo0Oo000oOooo0Oo0.reports.ReportSyncManager;
import com.calvitro.Oo0O0oo0Oo000oOooo0Oo0.reports.ParamAccess;
import com.calvitro.Oo0O0oo0Oo000oOooo0Oo0.reports.DataRecord;
import com.calvitro.Oo0O0oo0Oo000oOooo0Oo0.reports.ProjectManager;
import com.calvitro.Oo0O0oo0Oo000oOooo0Oo0.reports.ReportWrapper;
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
 * Holds per-instance state: reports and data sources, request parameters, charset settings and the
 * cached encoded output. Server address fields are kept in static LicenseConfig fields, so every
 * engine instance sees the values from the most recent request.
 */
public class ReportEngine implements SysReportEngineFace
{
	//报表引擎中的所有报表,key 为报表名称,报表为 ReportWrapper实例
	private Map reports = null; 
	private Map initialReports = new MaxLinkedHashMap();
	//请求
	private HttpServletRequest request=null;
	//返回
	private HttpServletResponse response=null;
	//保存所有的数据源,key为数据源的toString() ,值为DataSource
	private Map dataSources = null;
	//报表文件的后缀名
	private String reportFileSuffix=".yhp";
	//报表数据文件在zip中的后缀名
	private String reportDataSuffix=".yrf";
	//数据源xml的后缀名
	private String xmlSuffix=".xml";
	private String sqlSuffix=".sql";
	//自动运行时数据文件的后缀名
	private String dataSuffix = ".yhd";
	//报表引擎接收到的参数
	private SysReportsParamsFace params=null;
	//报表工厂模式
	private ProjectManager factory=ProjectManager.getInstance();
	//运行状态与报表运行记录
	private ReportSyncManager license = null;
	//引擎实例的标识
	private String instanceId = new StringBuffer().append( (new Long(System.currentTimeMillis())).toString().substring(9,13) )
		.append(new Double(Math.random()).toString().substring(2,5)).toString();
	/**
	 * One encoder is reused for the client address, error messages in the control document and the
	 * final output.
	 */
	private BASE64Encoder base64Encoder = new BASE64Encoder();
	//服务器地址的字节流
	private byte[] serverNameBytes=null;
	//是否使用请求传送数据.
	private boolean useRequest = false;
	//请求访问 IP (Base64编码后)
	public String clientIp = "";
	//未编码前的IP
	public String rawClientIp = "";
	//是否本机访问
	private boolean localAccess = false ;
	//是否debug模式(默认不是)
	private boolean debugMode = false ;
	//用户扩展类
	private ReportEngineUserExpand userExpand = null;
	//绑定报表的标志,如果此标志为true,不再重新生成输出数据
	private boolean reportsBound = false;
	//是否已经有准备好的输出
	private boolean outputReady = false;
	//输出结果
	private ByteArrayOutputStream  outputBuffer = new ByteArrayOutputStream();
	//数据库的codepage
	private String dataSourceCharset = null;
	//数据库的字符集
	private String dataSourceEncoding = null;
	//输出页面的codepage
	private String outputCharset = null;
	//输出页面的字符集
	private String outputEncoding = null;
	
	/**
	 * Set at the end of each buildOutputZip: true when the report and data-source phase finished
	 * without an exception, false otherwise.
	 */
	private boolean reportRunState = false;
	//设置必须参数的默认值
	private void initPaths(){
		// Charset defaults are copied once from ReportInitPathFactory. setChartsetEncode can
		// replace them later, but loadReport reads them only when it creates a source, so a change
		// affects only sources registered after it.
		dataSourceCharset  = ReportInitPathFactory.dataSourceCharset;
		dataSourceEncoding = ReportInitPathFactory.dataSourceEncoding;
		outputCharset  = ReportInitPathFactory.outputCharset;
		outputEncoding = ReportInitPathFactory.outputEncoding;
		// Report and source maps are new for each engine, while the license manager is a shared
		// singleton whose status and counters span all instances.
		reports = new MaxLinkedHashMap();
		dataSources = new MaxLinkedHashMap();
		this.license = ReportSyncManager.getInstance();
	}
	
	// 启动报表引擎
	public ReportEngine(){
		// Without a request, initRequestInfo falls back to LicenseConfig.serverHost for the client
		// address and then compares its encoded form to decide local access.
		this.debugMode = false;
		this.localAccess = false;
		this.loadUserExpandClass();
		this.initPaths();
		this.initRequestInfo();
		this.outputReady = false;
	}
	// 启动报表引擎, mode 为1时以debug模式运行
	public ReportEngine(int mode){
		// Mode 1 turns on debug mode; 0 and every other value leave it off. This constructor never
		// calls initRequestInfo, so clientIp and rawClientIp stay empty strings.
		if(ReportLogger.verboseLogEnabled) ReportLogger.reportWithTimestamp(new StringBuffer().append("Starting report engine;the mode of running:") .append(mode).toString());
		if ( mode == 0 ) { 
			this.debugMode = false;
		}else if ( mode == 1 ){
			this.debugMode = true;
		}else {
			this.debugMode = false;
		}
		// In debug mode localAccess is true, which skips the network-mode address check in
		// buildOutputZip. Debug mode also prevents cached auto-run output from being used.
		this.localAccess = this.debugMode;
		this.loadUserExpandClass();
		this.initPaths();
		this.outputReady = false;
	}
	// 启动报表引擎,并且传递请求和返回
	public ReportEngine(HttpServletRequest request , HttpServletResponse response){
		if(ReportLogger.verboseLogEnabled) ReportLogger.reportWithTimestamp("Starting report engine.");
		this.debugMode = false;
		// initRequestInfo, called below, copies host, port and context path from this request into
		// static LicenseConfig fields shared by all engines.
		this.request = request;
		this.response = response;
		this.loadUserExpandClass();
		this.initPaths();
		this.initRequestInfo();
		this.outputReady = false;
	}
	//装载用户的扩展类
	private void loadUserExpandClass(){
		// Any failure, such as a missing class name, an unloadable class or a failing constructor,
		// leaves userExpand null. An instance of another type is silently ignored, so the engine
		// then runs without extension hooks.
		try{
			//读取用户的扩展类的名称
			String _userExpandClassName = ReportInitPathFactory.userExpandClassName;
			if(ReportLogger.verboseLogEnabled) ReportLogger.reportWithTimestamp(new StringBuffer().append("EngineUserExpand Class:") .append(_userExpandClassName).toString());
			Class clazz = Class.forName(_userExpandClassName);
			Object _userExpand = clazz.newInstance();
			if ( _userExpand instanceof ReportEngineUserExpand ){
				this.userExpand = (ReportEngineUserExpand)_userExpand ;
			}
		}catch(Exception e){
			this.userExpand = null;
		}
	}
	//在工厂类中装载报表
	private void loadReport(ReportWrapper rw, String reportname){
		// Clearing outputReady makes getoutEncodeData and toStringBuffer rebuild the output, so
		// the new report and its sources are included.
		this.outputReady = false;
		try {
			//如果报表存在，将报表引用的数据源注册到引擎
			if(rw != null){
				rw.resetUseSourceIndex();
				// Walks the report's used sources until hasMoreUseSources returns true. Each
				// DataRecord becomes a new SqlDataSource carrying the engine's current charset
				// settings.
				while( !rw.hasMoreUseSources()){
					DataRecord dr = rw.getUseSourceAccess();
					if ( dr != null ){
						DataSourceFace tempDs = new SqlDataSource( dr );
						// Output mode is 1 for a live query. An auto-run report turns it into 3
						// when the auto-run type is 1 and into 2 otherwise. For example,
						// getAutoRun()=2 with getAutoRunType()=0 gives mode 2.
						tempDs.setOutputMode(1);
						//有自动运行设置时,按自动运行的模式设置输出模式
						if ( rw.getAutoRun() > 0 ){
							if ( rw.getAutoRunType() == 1 ){
								tempDs.setOutputMode(3);
							}else{
								tempDs.setOutputMode(2);
							}
						}
						//设置数据源的输入编码
						tempDs.setChartsetEncode( this.dataSourceCharset , this.dataSourceEncoding , 1 );
						//设置数据源的输出编码
						tempDs.setChartsetEncode( this.outputCharset , this.outputEncoding , 2 );
						if(ReportLogger.verboseLogEnabled) ReportLogger.reportWithTimestamp(new StringBuffer().append("The mode of data source:").append( tempDs.getOutputMode() ).toString());		
						if(ReportLogger.detailLogEnabled) ReportLogger.reportWithTimestamp(new StringBuffer().append("The coding of report data source:").append(this.dataSourceCharset)
							.append(" ->")
							.append(this.dataSourceEncoding)
							.toString());
						// If a source with the same key already exists, insertDataSource keeps the
						// old one unless the new mode is less than or equal to it.
						this.insertDataSource(tempDs);
					}
					rw.nextUseSource();
				}
				
				// The key is getReportName() as given, while removeReport and getReport lowercase
				// their argument, so those calls find the entry only when the stored name is
				// already lowercase.
				this.reports.put(rw.getReportName(), rw);
				
				if(ReportLogger.detailLogEnabled) ReportLogger.reportWithTimestamp(new StringBuffer().append("Load report success:") .append(reportname).toString());
				// buildOutputZip checks this shared counter and refetches license information once
				// it exceeds 10, then resets the counter to 0.
				LicenseConfig.accessCount +=1;
			//不存在则写日志信息
			} else {
				ReportLogger.reportWithTimestamp(new StringBuffer().append("ill report name:") .append(reportname).toString());
			}
		} catch (Exception e) { 
			ReportLogger.reportWithTimestamp(new StringBuffer().append("Load report:") .append(reportname).append(" error:").append(e).toString() );
		}
	}
	/**
	 * 向报表引擎注册一个报表
	 * @param proname 项目名称
	 * @param reportname 报表名称
	 */
	public void insertReport(String proname, String reportname){
		// With a project name, the report is looked up in that project's report set. With an empty
		// or null project name, the call falls back to the factory-wide lookup.
		if (reportname != null && reportname.length() > 0){
			if ( proname != null && proname.length() > 0 ){
				SysReportsWrapper _reports = this.factory.getSysReports(proname);
				this.loadReport(_reports.getReport(reportname), reportname);
			}else {
				this.insertReport(reportname);
			}
		} else {
				ReportLogger.reportWithTimestamp(new StringBuffer().append("ill report name:") .append(reportname).toString());
		}
	}
	/**
	 * 向报表引擎注册一个报表
	 * @param reportname 报表名称
	 */
	public void insertReport(String reportname){
		if (reportname != null && reportname.length() > 0){
			ReportWrapper _rw = this.factory.findReport(reportname);
			this.loadReport(_rw , reportname);
		} else {
				ReportLogger.reportWithTimestamp(new StringBuffer().append("ill report name:") .append(reportname).toString());
		}
	}
	/**
	 * 从报表引擎删除一个已经注册的报表
	 * @param reportname 报表名称
	 */
	public void removeReport(String reportname){
		if (reportname != null && reportname.length() > 0){
			// Lowercased to match the map key; names registered with capitals are not removed.
			reportname = reportname.toLowerCase();
			reports.remove(reportname);
		}
	}
	/**
	 * 从报表引擎获取一个已经注册的报表的封装类
	 * @return  报表的封装类
	 */
	public SysReportInfo getReport(String reportname){
		if (reportname != null && reportname.length() > 0){
			reportname = reportname.toLowerCase();
			// An unknown name still returns a wrapper, holding a null report and flag 1. A null or
			// empty name gives a null report with flag 0.
			return new SysReportInfo ( (ReportWrapper)reports.get(reportname) , 1);
		}else{
			return new SysReportInfo ( null , 0);
		}
	}
	/**
	 * 向报表引擎注册一个SQL数据源.
	 * @param ds 注册的数据源，同名数据源按输出模式决定是否替换
	 */
	public void insertDataSource(DataSourceFace ds){
		if (ds == null) return;
		// Sources are keyed by toString(), and a newcomer replaces the old entry only when its
		// output mode is less than or equal to the old one. For example, an old mode 3 and a new
		// mode 1 means the entry is replaced. An old mode 1 and a new mode 2 keeps the old one. A
		// source shared with a live report therefore stays in mode 1.
		DataSourceFace dsOld = (DataSourceFace)dataSources.get(ds.toString());
		boolean needNew = (dsOld == null);
		if (!needNew) 
			needNew = (ds.getOutputMode() <= dsOld.getOutputMode());
		if (needNew) 
			dataSources.put(ds.toString(), ds);
	}
	/**
	 * 从报表引擎删除一个已经注册的数据连接.
	 * @param sourcename 将报表引擎的一个已经注册的数据连接删除.
	 */
	public void removeDataSource(String sourcename){
		if (sourcename != null && sourcename.length() > 0){
			// Lowercased like getDataSource, so only sources whose toString() is lowercase can be
			// removed by name.
			sourcename = sourcename.toLowerCase();
			dataSources.remove(sourcename);
		}
	}
	/**
	 * 获取一个数据连接的引用.
	 * @return  注册到引擎的一个指定名称的数据连接的引用
	 */
	public DataSourceFace getDataSource(String sourcename){
		if (sourcename != null && sourcename.length() > 0){
			sourcename = sourcename.toLowerCase();
			return (DataSourceFace)dataSources.get(sourcename);
		} else {
			return null;
		}
	}
	/**
	 * 用使用者提供的ResultSet装载指定的数据源.
	 */
	public void loadFromResultSet(String sourcename , ResultSet rs) {
		// An unknown source name is ignored without any message.
		DataSourceFace ds = getDataSource(sourcename);
		if (ds == null) return;
		ds.loadFromResultSet(rs);
	}
	/**
	 * 用使用者提供已经生成的数据源Xml文件装载指定的数据源.
	 */
	public void loadFromXmlFile(String sourcename , String xmlFileName){
		DataSourceFace ds = getDataSource(sourcename);
		if (ds == null) return;
		ds.loadFromXmlFile(xmlFileName);
	}

	/**
	 * For each report parameter, takes the value from params by name, or the empty string when no
	 * params were set. It stores that value into the parameter and appends its XML. An exception
	 * is logged and stops the loop, and the partial buffer is returned.
	 */
	private StringBuffer reportParamsXml(ReportWrapper rw){
		StringBuffer buf = new StringBuffer("");
		try{
			rw.resetParamIndex();
			while( !rw.hasMoreParams()){
				ParamAccess pa = rw.getParamAccess();
				String value = "";
				if ( this.params != null){
					value = this.params.getParamValue(pa.getName() , false);
				}
				// This mutates the report's own parameter object, so the value stays on the
				// wrapper after this call.
				pa.setValue(value);
				buf.append(pa.toXml());
				rw.nextParam();
			}
		}catch(Exception ex){
				ReportLogger.reportWithTimestamp(new StringBuffer().append("ill parameter:") .append(ex).toString());
		}
		return buf;
	}	

	/**
	 * Emits one Param element of Type 2 for each request parameter whose lowercased name starts
	 * with report_control. For example, Report_Control_Page is written as report_control_page, and
	 * its value is read with that lowercased key. Returns an empty buffer when no params are set.
	 */
	private StringBuffer controlParamsXml(){
		StringBuffer buf = new StringBuffer("");
		Enumeration _names = null;
		if ( this.params == null){
			return buf;
		}else{
			_names = this.params.getParamNames();
		}
		while ( _names.hasMoreElements() ){
			String _key = (String)_names.nextElement();
			if ( _key == null || _key.length() <= 0 ) continue;
			_key = _key.toLowerCase();
			if ( _key.startsWith("report_control") ){
				String value = this.params.getReportparam(_key);
				buf.append("<Param Name=\"");
				buf.append(escapeXmlAttr(_key));
				buf.append("\" DisplayName=\"");
				buf.append("ControlParams");
				buf.append("\" Type=\"");
				buf.append("2");

				buf.append("\" Value=\"");
				buf.append(escapeXmlAttr(value));
				buf.append("\" />");
			}
		}
		
		return buf;
	}

	//转义xml属性值中的特殊字符
	private static String escapeXmlAttr(String s){
		// Replaces the five XML-special characters with entities; for example a"b<c becomes
		// a&quot;b&lt;c. A null input returns null, and StringBuffer.append then writes the text
		// null.
		if ( s == null ) return s;
		StringBuffer sb = new StringBuffer(s.length());
		for ( int i = 0 ; i < s.length() ; i++ ){
			char c = s.charAt(i);
			switch ( c ){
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
	 * Same iteration pattern as reportParamsXml: errors are logged and whatever was collected
	 * before them is returned.
	 */
	private StringBuffer reportFunctionsXml(ReportWrapper rw){
		StringBuffer buf = new StringBuffer("");
		try{
			rw.resetFunctionIndex();
			while( !rw.hasMoreFunctions()){
				FunctionXml fa = rw.getFunctionAccess();
				buf.append(fa.toXml());
				rw.nextFunction();
			}
		}catch(Exception ex){
				ReportLogger.reportWithTimestamp(new StringBuffer().append("ill function:") .append(ex).toString());
		}
		return buf;
	}	
	//生成自动运行报表文件的路径
	private String reportFileName(ReportWrapper rw){
		// Joins the history directory, rw.toString(), the optional info text and a suffix: .yhp
		// for auto-run type 1, .yhd otherwise. For example, history dir /h/, name sales, info 42
		// and type 1 give /h/sales42.yhp.
		String reportname = new StringBuffer().append(rw.getHistoryDir()).append(rw.toString()).toString();
		if ( rw.getInfo() != null && rw.getInfo().length() > 0 ){
			reportname = new StringBuffer().append(reportname).append(rw.getInfo()).toString();
		}
		boolean isReportFile = rw.getAutoRunType() == 1;
		if ( isReportFile ){
			reportname = new StringBuffer().append(reportname).append(this.reportFileSuffix).toString();
		}else{
			reportname = new StringBuffer().append(reportname).append(this.dataSuffix).toString();
		}
		return reportname;
	}
	//判断是否可以进行Autorun
	private boolean shouldAutorun(ReportWrapper rw){
		// True only when auto-run is enabled, a filesystem path is available and the cached file
		// already exists. For auto-run mode 2, the report must also be marked as scheduled.
		boolean result = rw.getAutoRun() > 0;
		if ( !result ) return result;
		if ( !ReportInitPathFactory.hasPath ){
			ReportLogger.reportWithTimestamp(new StringBuffer().append("Autorun was canceled because can not get the path of report.report:") 
				.append(rw.getReportName())
				.append("mode of run:")
				.append(rw.getAutoRun())
				.append(":")
				.append(rw.getAutoRunType())
				.toString());
			return false;
		}
		String reportname = reportFileName( rw );
		File _file = new File(reportname);
		result = _file.exists();
		if ( ! result ) return result;
		if ( rw.getAutoRun() == 2 ){
			return rw.isScheduled();
		}else{
			return result;
		}
	}
	//拷贝zip中的数据文件
	private void copyZipEntry(ZipFile _zipFile , ZipOutputStream zippedReport , String entryName) throws Exception {
		// A null name or an entry absent from the source zip writes nothing. putNextEntry on
		// ZipOutputStream closes the previous entry, so entries can be copied one after another.
		if ( entryName == null) return;
		InputStream is  = null ;
		ZipEntry ze = _zipFile.getEntry(entryName);
		if ( ze != null ){
			zippedReport.putNextEntry(new ZipEntry(entryName));
			is = _zipFile.getInputStream(ze);
			byte[] _buf = new byte[1024];
			int read = 0 ;
			while( (read = is.read(_buf))!=-1 ) {
				zippedReport.write(_buf,0,read);
			}
			is.close();
		}
	}		

	private void writeReportToZip(ZipOutputStream zippedReport , ReportWrapper rw) throws Exception {
		String reportname = null;
		String entryName;
		boolean autoRun = false;
		boolean isReportFile = false;

		// Only reports of type 0 are packed; other types add nothing to the zip.
		if ( rw.getReportType() != 0 ){
			return;
		}
		// When a maximum is configured and the license status is not 190, the exception aborts the
		// whole build, and buildOutputZip writes an error control document instead.
		if ( this.license.maxReports != null && this.license.reportStatus != 190 ){
			throw new Exception(this.license.errorMessage);
		}
		//报表运行前处理
		if ( rw.getAutoRun() > 0 && this.userExpand != null ){
			this.userExpand.PrepareReport = new SysReportInfo ( rw , 0);
			this.userExpand.preparedReportBefore(rw.getReportName());
			rw.setScheduled(this.userExpand.useCachereport);
			rw.setInfo(this.userExpand.ReportHisid);
		}
		//获取报表数据文件.
		entryName=new StringBuffer().append(rw.toString()).append(this.reportDataSuffix).toString();
		// Reset to 0 for every report and set to 2 only when a cached report file is served below.
		rw.setCachedAutoRunType(0);
		isReportFile = rw.getAutoRunType() == 1;
		// Debug mode always runs live, even if a valid cache file exists.
		autoRun = this.shouldAutorun(rw) && !this.debugMode;
		
		ZipFile _zipFile = null;
		if ( ReportLogger.verboseLogEnabled) ReportLogger.reportWithTimestamp(new StringBuffer().append("报表：").append(rw.getReportName()).append(";mode of run:").append(autoRun).toString());
		// Live run: the report definition is copied into an entry named rw.toString()+".yrf". It
		// is read from the servlet context when no filesystem path is configured, otherwise from
		// disk.
		if ( ! autoRun ){
			if ( ReportLogger.verboseLogEnabled) ReportLogger.reportWithTimestamp(new StringBuffer().append("copy report file:").append(rw.getReportFile()).toString());
			rw.setScheduled(false);
			//把报表文件加入到zip中
			InputStream reportfis=null;
			if(!ReportInitPathFactory.hasPath) {
				reportfis=ProjectManager.servletContext.getResourceAsStream(rw.getReportFile());
			}else{
				reportfis=new FileInputStream(rw.getReportFile());
			}
			ZipEntry zde = new ZipEntry(entryName);
			zippedReport.putNextEntry(zde);
			
			byte[] rb = new byte[1024];
			int ch;
			while ((ch = reportfis.read(rb)) != -1) {
				zippedReport.write(rb, 0, ch);
			}
			reportfis.close();
		}else if (isReportFile){
			rw.setCachedAutoRunType(2);
			reportname = this.reportFileName(rw);
			FileInputStream fis = new FileInputStream(reportname);
			entryName=new StringBuffer().append(rw.toString()).append(this.reportFileSuffix).toString();
			ZipEntry zde = new ZipEntry(entryName);
			zippedReport.putNextEntry(zde);
			byte[] rb = new byte[1024];
			int ch;
			while ((ch = fis.read(rb)) != -1) {
				zippedReport.write(rb, 0, ch);
			}
			fis.close();
		}else{
			//从自动运行生成的文件中获取报表数据文件.
			reportname = this.reportFileName(rw);
			_zipFile=new ZipFile(reportname);
			this.copyZipEntry(_zipFile, zippedReport , entryName);
		}
		// Second pass over the report's sources decides how each is produced. Names are lowercased
		// to match the data-source keys.
		rw.resetUseSourceIndex();
		while( !rw.hasMoreUseSources()){	
			DataSourceFace ds = null;
			String usename = rw.getUseSourceName();
			if ( usename != null ){
				usename = usename.toLowerCase();
			}
			entryName = new StringBuffer().append(usename).append(this.xmlSuffix).toString();
			ds = (DataSourceFace)dataSources.get(usename);
			if ( autoRun ){
				if ( !isReportFile ){
					//如果自动运行的模式是数据(2),在此拷贝数据
					if ( ds.getOutputMode() == 2 ){
						this.copyZipEntry(_zipFile, zippedReport , entryName);
					}
				}else{
					//如果自动运行的模式是报表文件,不再输出此数据源
					if ( ds.getOutputMode() == 3 ){
						this.dataSources.remove(usename);
					}
				}
			}else{
				// A live run forces mode 1, so writeDataSourceToZip runs the query even if the
				// source was registered in auto-run mode.
				ds.setOutputMode ( 1 );
			}
			rw.nextUseSource();
		}
		if ( _zipFile != null ) _zipFile.close();
	}
	
	private void writeDataSourceToZip(ZipOutputStream zippedReport , DataSourceFace ds) throws Exception {
		// Only mode-1 sources are queried and written; auto-run modes were handled in
		// writeReportToZip.
		if ( ds.getOutputMode() != 1 ) return;
		//数据源的用户扩展类处理
		DataSourceUserExpand dsUserExpandClass = ds.getDataSourceExpandClass();
		// The source's extension receives the source, this engine and the current params before
		// any SQL runs, so it can adjust the query or load data itself.
		if ( dsUserExpandClass != null ){
			dsUserExpandClass.DataEngine = ds ;
			dsUserExpandClass.ReportEngine = this ;
			dsUserExpandClass.ReportParams = this.params;
			if(ReportLogger.verboseLogEnabled) ReportLogger.reportWithTimestamp(new StringBuffer().append("running datasource expand class:") .append(dsUserExpandClass).toString());
			dsUserExpandClass.SourceUserExpand();
		}
		if(ReportLogger.verboseLogEnabled) ReportLogger.reportWithTimestamp(new StringBuffer().append("state of run SQL:") .append(ds.isExecSQL()).toString());
		// SQL runs only when the source reports it has not executed yet, so data loaded through
		// loadFromResultSet or loadFromXmlFile, or by an extension, is reused.
		if (!ds.isExecSQL()) ds.execSQL(this.params);
		//先输出到内存,再写入ZIP 文件
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		// XML is buffered first, so a zip entry is created only when SourceDataToXml succeeds. A
		// failed source gets no entry but still appears in DataSourceSets.
		boolean execOk = ds.SourceDataToXml(bo);
		if ( execOk ){
			ByteArrayInputStream bi = new ByteArrayInputStream(bo.toByteArray());
			String entryName = new StringBuffer().append( ds.toString() ).append(this.xmlSuffix).toString();
			ZipEntry ze = new ZipEntry(entryName);
			zippedReport.putNextEntry(ze);
			byte[] _buf = new byte[1024];
			int read = 0 ;
			while( (read = bi.read(_buf))!=-1 ) {
				zippedReport.write(_buf,0,read);
			}
			bi.close();
		}
	}	
	//生成报表的zip数据并编码到输出结果
	private ByteArrayOutputStream buildOutputZip() {
		// Builds the zip for every registered report in three phases: report entries, data-source
		// entries, then the control document. The result is cached in outputBuffer, and the run is
		// reported to the license records and the extension.
		this.outputReady = false;
		StringBuffer buf = null;
		boolean serverError = false;
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String runtime = sdf.format(new Date());
		String errorMessage = "";
		if (this.userExpand != null){
			this.userExpand.ReportEngine = this;
			this.userExpand.ReportParams = this.params;
		}
		ByteArrayOutputStream  zo = new ByteArrayOutputStream();
		ZipOutputStream  zippedReport = new ZipOutputStream(zo);
		//生成控制信息
		buf = new StringBuffer("<?xml version=\"1.0\" encoding=\"GB2312\" ?>");
		buf.append("<SysReports Sysversion=\"");
		buf.append(factory.getMaxVersion());
		buf.append("\" InstanceID=\"");
		buf.append(this.instanceId);
		buf.append("\" HosAddress=\"");
		buf.append(LicenseConfig.serverHost);
		buf.append("\" Port=\"");
		buf.append(LicenseConfig.serverPort);
		buf.append("\" ContextPath=\"");
		buf.append(LicenseConfig.serverAlias);
		buf.append("\" PageType=\"0\"");
		//==========出错时信息===================
		StringBuffer errorBuffer = new StringBuffer("");
		// The header is copied before the ServerError attribute, so the error document can close
		// the same element with ServerError="true".
		errorBuffer.append(buf);
		//=====================================
		buf.append(" ServerError=\"false\"");
		buf.append(" ProductType=\"");
		buf.append(factory.getProductType());
		buf.append("\" >");

		ReportWrapper rw = null; 
		try{
			// In network mode a non-local caller is rejected. Otherwise a license status other
			// than 190 triggers one refetch before the check below.
			if ( LicenseConfig.isNetworkMode() && !this.localAccess ){
				throw new Exception("Error IP address，trial edition only allow visit use ip address:127.0.0.1 !");
			}else if ( this.license.reportStatus != 190 ){
				this.license.fetchReportsInfo();
			}
			// After more than 10 report loads, license information is refreshed even when the
			// status is valid.
			if ( this.license.reportStatus != 190 ){
				throw new Exception(this.license.errorMessage);
			} else if (LicenseConfig.accessCount > 10){
				this.license.fetchReportsInfo();
				LicenseConfig.accessCount = 0;
			}
			StringBuffer paramsBuffer = new StringBuffer("");
			StringBuffer functionsBuffer = new StringBuffer("");
			// Control parameters come first, followed by each report's own parameters in report
			// order.
			paramsBuffer.append(controlParamsXml());
			//--------第一块,报表的xml数据---------------
			buf.append("<Reports>");
			// Reports must be written before data sources because writeReportToZip sets each
			// source's mode and removes cached sources, which the data-source loop then depends
			// on.
			Iterator keys = this.reports.values().iterator();
			//遍寻所有报表对象
			while ( keys.hasNext() ) {
				rw = (ReportWrapper)keys.next();
				//将报表加入到Zip文件中
				this.writeReportToZip(zippedReport, rw);
				buf.append(rw.toXml());
				paramsBuffer.append( this.reportParamsXml(rw) );
				functionsBuffer.append( this.reportFunctionsXml(rw) )  ;
			}
			buf.append("</Reports>");
			//--------第二块,数据源的Xml数据---------------
			buf.append("<DataSourceSets>");
			keys = dataSources.values().iterator();
			while (keys.hasNext()) {
				DataSourceFace ds = (DataSourceFace)keys.next();
				this.writeDataSourceToZip(zippedReport,ds);
				buf.append(ds.SourceToXml());
			}
			buf.append("</DataSourceSets>");
			//添加参数
			buf.append("<Params>");
			buf.append(paramsBuffer);
			buf.append("</Params>");
			//添加函数说明
			buf.append("<Functions>");
			buf.append(functionsBuffer);
			buf.append("</Functions>");
			buf.append("</SysReports>");
			// rw is the last report iterated, so a successful run records status 1 for that report
			// only.
			if ( rw != null ){
				this.license.addMaxReportInfo( rw.getReportName() , rw.getReportDisplayName(), 1, runtime ,
					this.rawClientIp);
			}

		}catch(Exception ex){
			// Entries already added to the zip stay; only the control document switches to the
			// error form with a Base64-encoded message. A null message is appended as the text
			// null.
			serverError = true;
			errorBuffer.append(" ServerError=\"true\"");
			errorBuffer.append(" >");
			errorBuffer.append("<ErrorMessage>");
			String message = ex.getMessage();
			errorMessage = message;
			if ( message != null ){
				message = this.base64Encoder.encode(message.getBytes() );
			}
			errorBuffer.append(message);
			errorBuffer.append("</ErrorMessage>");
			errorBuffer.append("</SysReports>");

			if ( rw != null ){
				// The failure record uses status 0 and joins the caller address and the exception
				// message with a blank line.
				this.license.addMaxReportInfo( rw.getReportName() , rw.getReportDisplayName(), 0, runtime ,
					new StringBuffer().append(this.rawClientIp).append("\n\n").append( ex.getMessage()).toString());
			}
		}
		try{
			//把控制信息写入zip
			ByteArrayOutputStream baosOutProj = new ByteArrayOutputStream();
			// The control entry is written last in both the success and the error case, so the zip
			// always ends with ReportCommands.xml.
			if ( !serverError ){
				baosOutProj.write(buf.toString().getBytes("GB2312"));
			}else{
				baosOutProj.write(errorBuffer.toString().getBytes("GB2312"));
			}
			ByteArrayInputStream bis = new ByteArrayInputStream(baosOutProj.toByteArray());
			ZipEntry ze = new ZipEntry("ReportCommands.xml");
			zippedReport.putNextEntry(ze);
			byte[] _buf = new byte[1024];
			int read = 0 ;
			while( (read = bis.read(_buf))!=-1 ) {
				zippedReport.write(_buf,0,read);
			}
			bis.close();
			// The zip must be closed before zo.toByteArray so that the central directory is
			// included in the bytes.
			zippedReport.close();
			if(ReportLogger.verboseLogEnabled) ReportLogger.reportWithTimestamp("All success!");
			// The whole zip goes through xorBytes and then Base64. outputBuffer is reset first, so
			// a rebuild replaces earlier output instead of appending to it.
			byte[] encoderByte = CodecUtils.xorBytes(zo.toByteArray(), zo.size());
			this.outputBuffer.reset();
			this.base64Encoder.encodeBuffer(new ByteArrayInputStream(encoderByte),
					this.outputBuffer);
			
			// autoBindReports gets the untransformed zip bytes, not the encoded output.
			if ( this.hasAutorunReport() ){
				ByteArrayOutputStream baos3 = new ByteArrayOutputStream();		
				baos3.write(zo.toByteArray());
				//把自动运行的报表保存到服务器
				this.autoBindReports(baos3);
			}
			this.outputBuffer.close();
		}catch(Exception ex){
			// A failure here is only logged. outputReady is still set below, so callers receive
			// whatever outputBuffer holds at that point.
			ReportLogger.reportWithTimestamp(new StringBuffer().append("run error:") .append(ex).toString());
		}
		this.outputReady = true;
		if(ReportLogger.verboseLogEnabled) ReportLogger.reportWithTimestamp("Return data of request successfully.");

		this.reportRunState = serverError?false:true;
		//报表运行类
		if (this.userExpand != null){
			// The after-run hook sees the first registered report, whatever report actually
			// failed.
			this.userExpand.PrepareReport = new SysReportInfo ( this.getFirstReport() , 0);
			this.userExpand.reportRunState(this.reportRunState , errorMessage);
		}
		return this.outputBuffer;
	}
	
	//report output methods ..
	public ByteArrayOutputStream outEncodeData() {
		if (ReportLogger.detailLogEnabled) ReportLogger.reportWithTimestamp("Starting bind reports.");
		// Builds unless reportsBound is set; the HTML step below runs on every call.
		if ( !this.reportsBound ){
			this.buildOutputZip();
		}

		// With an extension, the encoded data is embedded in an HTML page: a viewer object plus a
		// hidden textarea whose script passes its contents to ReportInit. The page goes to
		// outpreparedReporttoHtml, any exception is swallowed, and outputBuffer is returned
		// unchanged.
		if ( this.userExpand != null ){
			try{
				//输出HTML内容
				this.userExpand.PrepareReport = new SysReportInfo ( this.getFirstReport() , 0);
				ByteArrayOutputStream bs = new ByteArrayOutputStream();
				StringBuffer buf = new StringBuffer("");
				buf.append("<Html> <head> <title>report</title> </head>");
				buf.append("<body  Leftmargin=0 topmargin=0  rightmargin=\"0\" bottommargin=\"0\">");
				buf.append("<table width=\"100%\" height=\"100%\">");
				buf.append("<tr height=\"100%\"><td valign=\"top\">");
				buf.append("<sysreport:ReportView />");
				buf.append("<OBJECT ");
				buf.append(" id=\"SysReportViewer\" ");
				buf.append(" classid=\"clsid:0E0F9E58-9524-4509-B71C-A06DE56A6D0B\" ");
				// The codebase URL leaves out the port when it is the string 80 and otherwise
				// appends :port before the context path.
				buf.append(" codebase=\"")
					.append("http://")
					.append(LicenseConfig.serverHost).append((!"80".equalsIgnoreCase(LicenseConfig.serverPort)?":"+LicenseConfig.serverPort:"")).append(LicenseConfig.serverAlias).append("/sysreport/viewer/MaxReportViewer.cab" )
					.append("#version=")
					.append(ReportInitPathFactory.clientVersion)
					.append("\"");
				buf.append(" width=\"100%\" ");
				buf.append(" height=\"100%\" ");
				buf.append(">");
				buf.append("  </OBJECT> ");
				buf.append("<textarea id=\"SysReportViewer_Data\" style=\"display:none\">");
				bs.write(buf.toString().getBytes());
				bs.write(this.outputBuffer.toByteArray());
				buf = new StringBuffer("");
				buf.append("</textarea> ");
				buf.append("<SCRIPT LANGUAGE=\"JavaScript\"> ");
				buf.append(" try {");
				buf.append("     document.SysReportViewer.InitApplication(window,document); ");
				buf.append("     document.SysReportViewer.ReportInit(document.all[\"SysReportViewer_Data\"].value); ");
				buf.append("  }catch(ex) {");
				buf.append("   alert(\"Install ActiveX error! Please check your IE setting.\");");
				buf.append("   window.close();");
				buf.append("  }");
				buf.append("</SCRIPT> ");
				buf.append("</td></tr></table></body></html>");
				bs.write(buf.toString().getBytes());
				this.userExpand.outpreparedReporttoHtml(bs);
			}catch( Exception ex ){
			}
		}
		if (ReportLogger.verboseLogEnabled) ReportLogger.reportWithTimestamp("=====================Begin Out Data=======================");
		// At verbose logging the entire encoded output is written to the log.
		if (ReportLogger.verboseLogEnabled) ReportLogger.reportWithTimestamp(this.outputBuffer.toString());
		if (ReportLogger.verboseLogEnabled) ReportLogger.reportWithTimestamp("=====================End   Out Data=======================");
		if (ReportLogger.detailLogEnabled) ReportLogger.reportWithTimestamp("Reports bind finished.");
		return this.outputBuffer;
	}
	//检查是否需要autoRun
	private boolean hasAutorunReport() {
		// True as soon as any registered report has auto-run enabled.
		boolean result = false;
		Iterator keys = this.reports.values().iterator();
		while (keys.hasNext()) {
			ReportWrapper rw = (ReportWrapper)keys.next();
			if ( rw.getAutoRun() > 0 ) result = true; 
			if ( result ) break;
		}
		return result;
	}	
	//把自动运行报表的数据保存到历史目录
	private void autoBindReports(ByteArrayOutputStream baos3) throws Exception {
		// The name suffix is built from the trailing digits of the current time plus three random
		// digits, giving a temporary file name for this run.
		String heading = (new Long(System.currentTimeMillis())).toString().substring(5)+(new Double(Math.random()).toString().substring(2,5)); 
		ReportWrapper ru = this.getFirstReport();
		// The first report's history directory is used for the temporary file, and mkdir creates
		// only the last level of that path.
		File rptb = new File(ru.getHistoryDir());
		if(!rptb.exists()) rptb.mkdir();
		
		ReportWrapper rw = null;
		FileOutputStream gos = null;
		String entryName = null;
		boolean autoRun = false;
		ZipFile _zipFile = null;
		//临时保存本次生成的zip数据
		String tdapath = ru.getHistoryDir()+"datatemp"+heading+".tda";
		gos = new FileOutputStream(tdapath);
		gos.write(baos3.toByteArray());
		gos.close();
		gos = null;
		_zipFile=new ZipFile(tdapath);
		Iterator keys3 = this.reports.values().iterator();
		while (keys3.hasNext()) {
			rw = (ReportWrapper)keys3.next();
			// For each auto-run report, the after-run hook can set a new history id. That id
			// changes the file name from reportFileName and the existence check in shouldAutorun.
			if ( rw.getAutoRun() > 0 ) {
				if ( this.userExpand != null ){
					this.userExpand.PrepareReport = new SysReportInfo (rw , 0);
					this.userExpand.preparedReportAfter(rw.getReportName());
					rw.setInfo(this.userExpand.ReportHisid);
				}
				// A cache file is written only when shouldAutorun is false, that is, when this run
				// was live because no usable cache existed or the report was not scheduled.
				autoRun = this.shouldAutorun(rw)&&(!this.debugMode);
				if ( !autoRun ) {
					boolean isReportFile = rw.getAutoRunType() == 1;
					// Per-report control document, with the same header as buildOutputZip but only
					// this report, its parameters, functions and sources.
					StringBuffer reportBuffer = new StringBuffer("<?xml version=\"1.0\" encoding=\"GB2312\" ?>");
					reportBuffer.append("<SysReports Sysversion=\"");
					reportBuffer.append(factory.getMaxVersion());
					reportBuffer.append("\" InstanceID=\"");
					reportBuffer.append(this.instanceId);
					reportBuffer.append("\" HosAddress=\"");
					reportBuffer.append(LicenseConfig.serverHost);
					reportBuffer.append("\" Port=\"");
					reportBuffer.append(LicenseConfig.serverPort);
					reportBuffer.append("\" ContextPath=\"");
					reportBuffer.append(LicenseConfig.serverAlias);
					reportBuffer.append("\" PageType=\"0\"");
					reportBuffer.append(" ServerError=\"false\"");
					reportBuffer.append(" ProductType=\"");
					reportBuffer.append(factory.getProductType());
					reportBuffer.append("\" >");
					
					reportBuffer.append("<Reports>");
					reportBuffer.append(rw.toXml());
					StringBuffer paramsBuffer = new StringBuffer("");
					StringBuffer functionsBuffer = new StringBuffer("");
					paramsBuffer.append(this.controlParamsXml());
					paramsBuffer.append( this.reportParamsXml(rw) );
					functionsBuffer.append( this.reportFunctionsXml(rw) )  ;
					reportBuffer.append("</Reports>");
					reportBuffer.append("<DataSourceSets>");

					String reportname = this.reportFileName(rw);
					// The report's .yrf entry and each source's XML entry are copied from the
					// temporary zip into the cache file named by reportFileName.
					entryName=new StringBuffer().append(rw.toString()).append(this.reportDataSuffix).toString();
					gos = new FileOutputStream(reportname);
					ZipOutputStream zippedReport = new ZipOutputStream(gos);
					this.copyZipEntry(_zipFile, zippedReport , entryName);
					rw.resetUseSourceIndex();
					while( !rw.hasMoreUseSources()){	
						DataSourceFace ds = null;
						String usename = rw.getUseSourceName();
						if ( usename != null ){
							usename = usename.toLowerCase();
						}
						entryName = new StringBuffer().append(usename).append(this.xmlSuffix).toString();
						ds = (DataSourceFace)this.dataSources.get(usename);
						this.copyZipEntry(_zipFile, zippedReport , entryName);
						reportBuffer.append(ds.SourceToXml());
						rw.nextUseSource();
					}
					reportBuffer.append("</DataSourceSets>");
					reportBuffer.append("<Params>");
					reportBuffer.append(paramsBuffer);
					reportBuffer.append("</Params>");
					reportBuffer.append("<Functions>");
					reportBuffer.append(functionsBuffer);
					reportBuffer.append("</Functions>");
					reportBuffer.append("</SysReports>");
					ByteArrayOutputStream _baos = new ByteArrayOutputStream();
					_baos.write(reportBuffer.toString().getBytes("GB2312"));
					ByteArrayInputStream _bais = new ByteArrayInputStream(_baos.toByteArray());
					ZipEntry ze = new ZipEntry("ReportCommands.xml");
					zippedReport.putNextEntry(ze);
					byte[] _buf = new byte[1024];
					int read = 0 ;
					while( (read = _bais.read(_buf))!=-1 ) {
						zippedReport.write(_buf,0,read);
					}
					_bais.close();
					zippedReport.close();
					gos.close();
					// For auto-run type 1 the finished .yhp file is also handed to
					// SysReportTool.reportAutoBind.
					if ( isReportFile ) SysReportTool.reportAutoBind( reportname );
				}
			}
		}
		// The temporary zip is deleted only here, so an exception earlier in this method leaves it
		// on disk.
		_zipFile.close();
		File f = new File(tdapath);
		f.delete();
	}

	//	设置是否使用请求传递数据
	public void UseRequest(boolean value){
		// Chooses where BindReports stores the engine: the request when true, the session when
		// false.
		this.useRequest = value;
	}
	//	用户程序可以把引擎绑定在Request或Session中
	public void BindReports(){
		// Stores the engine under a fixed attribute name. Only the constructor taking a request
		// sets request, so the other constructors leave it null here.
		if ( this.useRequest ){
			this.request.setAttribute("Session_Sys_Report_InstanceEngine" , this);
		}else{
			HttpSession _s = this.request.getSession();
			_s.setAttribute("Session_Sys_Report_InstanceEngine" , this);
		}
	}
	//	获取编码后的数据,方式StringBuffer
	public StringBuffer toStringBuffer(){
		// Builds if no output is ready, then converts the Base64 bytes with the platform charset.
		StringBuffer output = new StringBuffer("");
		ByteArrayOutputStream  buf = null;
		//当数据没输出时
		if ( this.outputReady ){
			buf = this.outputBuffer;
		}else{
			buf = this.outEncodeData();
		}
		if ( buf != null ){
			output.append(buf.toString());
		}
		return output;
	}
	//	获取编码后的数据,方式ByteArrayOutputStream
	public ByteArrayOutputStream getoutEncodeData(){
		// Returns the cached buffer when ready, which skips outEncodeData and its HTML hook.
		if ( this.outputReady ){
			return this.outputBuffer;
		}else{
			return (this.outEncodeData());
		}
	}


	public void setParams(SysReportsParamsFace params){
		this.params = params;
	}
	/**
	 * 获取报表引擎中提供的参数
	 * @return  SysReportsParamsFace接口的实例
	 */
	public SysReportsParamsFace getReportEngineParams(){
		return this.params;
	}
	
	//初始化连接服务器的数据信息,包括服务器地址,访问端口,contextPath和访问IP
	public void initRequestInfo(){
		// The request's host, port and context path overwrite the static LicenseConfig values, so
		// all engines see the latest request.
		if ( request != null ){
			LicenseConfig.serverHost=request.getServerName();
			this.serverNameBytes = LicenseConfig.serverHost.getBytes();
			LicenseConfig.serverPort = Integer.toString(request.getServerPort());
			String _contextPath = request.getContextPath(); 
			// A root context path is stored as an empty string, so URLs built from serverAlias do
			// not get a doubled slash.
			if ( _contextPath.equalsIgnoreCase("/") ) _contextPath = "";
			if ( _contextPath == null ) _contextPath = "";
			LicenseConfig.serverAlias = _contextPath;
			this.clientIp = request.getRemoteAddr();
		}
		// An empty remote address falls back to the server host, and a null result falls back to
		// the loopback literal.
		if ( this.clientIp == null || this.clientIp.length() <= 0 ){
			this.clientIp = LicenseConfig.serverHost;
		}
		if ( this.clientIp == null ){
			this.clientIp = "127.0.0.1";
		}
		// rawClientIp keeps the plain address for run records, while clientIp holds its Base64
		// form for the comparison below.
		this.rawClientIp = this.clientIp;
		this.clientIp = this.base64Encoder.encode( this.clientIp.getBytes() );
		// localAccess is true only when the encoded client address equals this encoded constant,
		// case-insensitively.
		if ( "MTI3LjAuMC4x" != null )
			this.localAccess = "MTI3LjAuMC4x".equalsIgnoreCase(this.clientIp);
		else
			this.localAccess = true;
		LicenseConfig.getEmptyValue();
		// In network mode localAccess is decided instead by whether the server host equals the
		// value from getMaxReportLocal.
		if ( LicenseConfig.isNetworkMode() ){
			this.localAccess = LicenseConfig.serverHost.equalsIgnoreCase(this.license.reportInfo.getMaxReportLocal());
		}
	}
	//获取应用的contextPath
	public String getContextpath(){
		return LicenseConfig.serverAlias;
	}

//	设置数据源与输出编码
	public void setChartsetEncode(String codetableName , String encodingName , int codeType ){
		// codeType 1 sets the data-source charset and 2 the output charset; any other value is
		// ignored. Only sources created by later insertReport calls pick up the new values.
		if ( codeType == 1 ){
			this.dataSourceCharset = codetableName;
			this.dataSourceEncoding = encodingName;
		}else if  ( codeType == 2 ){
			this.outputCharset = codetableName;
			this.outputEncoding = encodingName;
		}
	}
	//获取第一个报表
	private ReportWrapper getFirstReport(){
		// Returns the first value the reports map yields, or null when no report is registered.
		ReportWrapper rw = null;
		Iterator keys = this.reports.values().iterator();
		if ( keys.hasNext() ) {
			rw = (ReportWrapper)keys.next();
		}
		return rw;
	}
	/**
	 * Reflects only the most recent buildOutputZip; it is false before any build.
	 */
	public boolean reportRunState(){
		return this.reportRunState;
	}
}

/*
 * Builds a packaged report response. insertReport loads report runners from ReportManager and
 * wraps each runner's data sources as SqlDataSource objects; outEncodeData then writes report
 * files, data-source XML and a ReportCommands.xml document into an in-memory zip. The zip is
 * passed through TextUtil.xorBytes, Base64-encoded into outputBuffer and, when a user extension is
 * loaded, also wrapped in an HTML viewer page. Reports marked for auto run can reuse a cached file
 * from their history directory, and after a fresh build saveHistory splits the zip into one cache
 * file per such report. The servlet constructor reads host, port, context path and client address
 * from the request, and BindReports stores the engine in the request or the session.
 */
package com.calvitro.maxreports.web;

import com.calvitro.maxreports.core.ParamInfo;
import com.calvitro.maxreports.core.ReportManager;
import com.calvitro.maxreports.core.ReportCache;
import com.calvitro.maxreports.core.DataSourceWrapper;
import com.calvitro.maxreports.core.ReportAutoRunner;
import com.calvitro.maxreports.core.FunctionInfoXml;
import com.calvitro.maxreports.util.ReportLog;
import com.calvitro.maxreports.scheduler.TextUtil;
import com.calvitro.maxreports.scheduler.ReportConstants;
import com.calvitro.datasource2.SqlDataSource;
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
 * 报表引擎类<br>
 * 实现了可以独立运行的运行体；用以管理报表集合、数据源集合；生成完整的报表数据。
 */
public class ReportEngine implements SysReportEngineFace {
	/**
	 * Loaded report runners, keyed by ReportAutoRunner.getReportName(); filled by insertReport and
	 * read by every build, by saveHistory and by getFirstReport.
	 */
	private Map reports = null;
	private Map reportCache = new MaxLinkedHashMap();
	private HttpServletRequest request = null;
	private HttpServletResponse response = null;
	/**
	 * Data sources keyed by their toString() value; getDataSource and removeDataSource lower-case
	 * the name before lookup, so they only find entries whose toString() is lower case.
	 */
	private Map dataSources = null;
	/**
	 * Suffix of cache files for auto-run type 1, and of the zip entry copied from such a file.
	 */
	private String binaryReportExtension = ".yhp"; // 用于生成的拷贝文件后缀
	/**
	 * Entry-name suffix under which the raw report file is stored in the zip, and under which
	 * saveHistory looks it up again.
	 */
	private String zipReportExtension = ".yrf";

	private String xmlExtension = ".xml";
	private String sqlExtension = ".sql";
	/**
	 * Suffix of cache files for auto-run types other than 1; these files are zips whose entries
	 * are copied back one by one.
	 */
	private String dataExtension = ".yhd"; // 打包后的XML
	private com.calvitro.report.SysReportsParamsFace params = null;
	private ReportManager config = ReportManager.getInstance();
	/**
	 * ReportCache singleton set in initState; builds go on only while its resultCode is 190, and
	 * its addReportInfo records each run.
	 */
	private ReportCache license = null;
	/**
	 * Last four digits of the millisecond time plus three digits of a random fraction: a 13-digit
	 * time ending in 0123 and a random value of 0.4567... give "0123456"; written as InstanceID in
	 * every generated document.
	 */
	private String instanceId = (new StringBuffer(new Long(System
			.currentTimeMillis()).toString().substring(9, 13))).append(
			new Double(Math.random()).toString().substring(2, 5)).toString();
	private BASE64Encoder base64Encoder = new BASE64Encoder();
	/**
	 * Host, port and context path default to these values until initFromRequest replaces them;
	 * they go into the root element attributes and into the viewer codebase URL.
	 */
	private String hostAddress = "127.0.0.1";
	private byte[] hostBytes = null;
	private int port = 8080;
	private String contextPath = "";
	/**
	 * Chooses in BindReports whether the engine is stored on the request (true) or on the session
	 * (false).
	 */
	private boolean requestMode = false; // 是否使用内部请求机制;
	/**
	 * After initFromRequest this holds the Base64 form of the client address, while clientAddress
	 * keeps the plain form that is recorded with addReportInfo.
	 */
	public String remoteAddress = "";
	public String clientAddress = "";
	/**
	 * When ReportConstants.isLicenseValid() is true, buildReportCommands refuses to build unless
	 * this flag is set.
	 */
	private boolean localOnly = false;
	/**
	 * 跳过自动生成处理
	 */
	private boolean skipPreload = false;
	// 引擎用户扩展类
	private ReportEngineUserExpand userExpand = null;
	
	/**
	 * Set once buildReportCommands has run; insertReport clears it, so a later outEncodeData
	 * rebuilds instead of returning the earlier output.
	 */
	private boolean outputPrepared = false;

	/**
	 * Shared result stream: buildReportCommands resets and refills it, and outEncodeData and
	 * toStringBuffer return or read this same object.
	 */
	private ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
	/**
	 * The four charset fields start from ReportInitPathFactory in initState and are handed to each
	 * data source in insertReport, the report pair as mode 1 and the data pair as mode 2.
	 */
	private String reportCharsetName = null; // 高级属性，报表文件 编码属性
	private String reportCharsetValue = null; // 高级属性，报表文件 编码属性值
	private String dataCharsetName = null; // 高级属性，报表数据文件编码属性
	private String dataCharsetValue = null; // 高级属性，报表数据文件编码属性值

	/**
	 * 初始化系统状态描述变量
	 */
	private void initState() {
		// Reports, data sources and the license handle are set here, so every constructor must
		// call this before any report is inserted.
		reportCharsetName = ReportInitPathFactory.reportCharsetName;
		reportCharsetValue = ReportInitPathFactory.reportCharsetValue;
		dataCharsetName = ReportInitPathFactory.dataCharsetName;
		dataCharsetValue = ReportInitPathFactory.dataCharsetValue;
		reports = new MaxLinkedHashMap();
		dataSources = new MaxLinkedHashMap();
		license = ReportCache.getInstance();
	}

	/**
	 * type = 0 启动默认方式的报表引擎<br>
	 * type = 1 启动 本地方式运行<br>
	 * type = 其他值，启动为默认方式运行<br>
	 * 
	 */
	public ReportEngine(int type) {
		if (ReportLog.levelThreeEnabled)
			ReportLog.printMaxReport(new StringBuffer().append("启动报表引擎；处理模式：").append(
					type).toString());
		// Type 1 sets skipPreload, which bypasses cached auto-run files; types 0 and any other
		// value build normally.
		if (type == 0) {
			skipPreload = false;
		} else if (type == 1) {
			skipPreload = true;
		} else {
			skipPreload = false;
		}
		// An engine made without a request counts as local only when skipPreload is set, because
		// initFromRequest never runs here.
		localOnly = skipPreload;
		loadUserExpand();
		initState();
	}

	/**
	 * 构造方法
	 * 
	 * @param request
	 *            javax.servlet.http.HttpServletRequest
	 * @param response
	 *            javax.servlet.http.HttpServletResponse
	 */
	public ReportEngine(HttpServletRequest request,
			HttpServletResponse response) {
		if (ReportLog.levelThreeEnabled) 
			ReportLog.printMaxReport("启动报表引擎.");
		skipPreload = false;
		this.request = request;
		this.response = response;
		loadUserExpand();
		initState();
		// Runs after initState because its license test reads this.license, which initState
		// assigns.
		initFromRequest();
	}

	/**
	 * 装入用户的扩展报表读取类
	 * 
	 */
	private void loadUserExpand() {
		try {
			String className = ReportInitPathFactory.engineExpandClassName;
			if (ReportLog.levelThreeEnabled)
				ReportLog.printMaxReport(new StringBuffer().append("引擎扩展支持类：")
						.append(className).toString());
			// The class named in ReportInitPathFactory is created with its no-argument
			// constructor; any failure leaves userExpand null and the engine then runs without
			// extension hooks.
			Class clss = Class.forName(className);
			Object obj = clss.newInstance();
			// An object of another type is ignored, so userExpand stays null.
			if (obj instanceof com.calvitro.report.ReportEngineUserExpand) {
				userExpand = (com.calvitro.report.ReportEngineUserExpand) obj;
			}
		} catch (Exception ex) {
			userExpand = null;
		}
	}

	/**
	 * 产生报表对象
	 * 
	 * @param reportName
	 *            java.lang.String
	 */
	public void insertReport(String reportName) {
		if (reportName == null || reportName.length() <= 0)
			return;
		// Clearing the flag makes the next outEncodeData rebuild so that it includes this report.
		this.outputPrepared = false;
		try {
			// An unknown name yields null and the call returns without logging.
			ReportAutoRunner sysRun = config.getReport3(reportName);
			if (sysRun == null)
				return;
			sysRun.resetUseSourceIndex();
			// The loop runs until hasMoreUseSources() reports true, visiting each used source
			// once.
			while (!sysRun.hasMoreUseSources()) {
				DataSourceWrapper sysSe = sysRun.getUseSourceHandle();
				if (sysSe != null) {
					DataSourceFace hand = null;

					hand = new SqlDataSource(sysSe);
					// Start index 1 marks a source whose SQL runs on every build; auto-run reports
					// use 3 for type 1 and 2 for other types. writeReportEntry and
					// writeDataSourceEntry later act on these values.
					hand.setStartIndex(1);
					if (sysRun.getAutoRun() > 0) {
						if (sysRun.getAutoRunType() == 1) {
							hand.setStartIndex(3);
						} else {
							hand.setStartIndex(2);
						}
					}
					hand.setChartsetEncode(reportCharsetName, reportCharsetValue, 1);
					hand.setChartsetEncode(dataCharsetName, dataCharsetValue, 2);
					if (ReportLog.levelThreeEnabled)
						ReportLog.printMaxReport(new StringBuffer()
								.append("数据源模式：").append(hand.getStartIndex())
								.toString());
					if (ReportLog.levelTwoEnabled)
						ReportLog.printMaxReport(new StringBuffer().append(
								"报表数据源编码：").append(reportCharsetName).append(" ->")
								.append(reportCharsetValue).toString());
					// insertDataSource keeps one object per toString() name, so a source shared by
					// two reports is held once.
					this.insertDataSource(hand);
				}
				sysRun.nextUseSource();
			}
			// Stored under the runner's own name; removeReport lower-cases its argument, so it
			// removes only entries stored under a lower-case name.
			this.reports.put(sysRun.getReportName(), sysRun);
			if (ReportLog.levelTwoEnabled)
				ReportLog.printMaxReport(new StringBuffer().append("成功装载报表：")
						.append(reportName).toString());
		} catch (Exception ex) {
			// On failure the report is not added, but data sources inserted before the exception
			// stay in dataSources.
			ReportLog.printMaxReport(new StringBuffer().append("错误的报表名称：")
					.append(reportName).append(" Detail : ").append(ex)
					.toString());
		}
	}

	/**
	 * 删除报表对象
	 * 
	 * @param reportName
	 *            java.lang.String
	 */
	public void removeReport(String reportName) {
		if (reportName == null || reportName.length() <= 0)
			return;
		reportName = reportName.toLowerCase();
		this.reports.remove(reportName);
	}

	/**
	 * 增加一个数据源
	 * 
	 * @param dataSource
	 *            DataSourceFace 对象;
	 */
	public void insertDataSource(DataSourceFace dataSource) {
		if (dataSource == null)
			return;
		// The entry with the lower or equal start index wins: a new source with index 1 replaces
		// an existing one with index 2, while a new index 3 leaves an existing index 1 in place.
		DataSourceFace dataExist = (DataSourceFace) this.dataSources.get(dataSource.toString());
		boolean addNew = (dataExist == null);
		if (addNew == false) {
			addNew = (dataSource.getStartIndex() <= dataExist.getStartIndex());
		}
		if (addNew) {
			this.dataSources.put(dataSource.toString(), dataSource);
		}
	}

	/**
	 * 删除一个已存在报表数据源
	 * 
	 * @param name
	 *            java.lang.String
	 */
	public void removeDataSource(String name) {
		if (name == null || name.length() <= 0)
			return;
		name = name.toLowerCase();
		this.dataSources.remove(name);

	}

	/**
	 * 根据数据源名称获取已选的数据源
	 * 
	 * @return DataSourceFace 数据源实例； 没有返回值表明没有该数据源
	 */
	public DataSourceFace getDataSource(String name) {
		if (name == null || name.length() <= 0)
			return null;
		name = name.toLowerCase();
		return (DataSourceFace) this.dataSources.get(name);
	}

	/**
	 * 从结果集内读数据
	 * 
	 * @param dsName
	 *            数据源名
	 * @param result
	 *            结果集
	 */
	public void loadFromResultSet(String dsName, ResultSet result) {
		DataSourceFace se = this.getDataSource(dsName);
		if (se == null)
			return;
		se.loadFromResultSet(result);
	}

	/**
	 * 从XML文件内读数据
	 * 
	 * @param dsName
	 *            数据源名
	 * @param xmlName
	 *            XML文件
	 */
	public void loadFromXmlFile(String dsName, String xmlName) {
		DataSourceFace se = this.getDataSource(dsName);
		if (se == null)
			return;
		se.loadFromXmlFile(xmlName);
	}

	/**
	 * 产生独立的参数集合
	 * 
	 * @return java.lang.StringBuffer
	 */
	private StringBuffer buildParamsXml(ReportAutoRunner sysRun) {
		StringBuffer retBuf = new StringBuffer("");
		try {
			sysRun.resetReportParamIndex();
			// Each parameter's value is overwritten on the ParamInfo itself, with an empty string
			// when no params object is set, before it is serialised.
			while (!sysRun.hasMoreReportParams()) {
				ParamInfo paramInfo = sysRun.getReportParamHandle();
				String values = "";
				if (this.params != null) {
					values = this.params.getParamValue(paramInfo.getName(),
							false);
				}
				paramInfo.setValue(values);
				retBuf.append(paramInfo.toXml());
				sysRun.nextReportParam();
			}
			return retBuf;
		} catch (Exception ex) {
			// A failure part way through returns the XML built so far.
			ReportLog.printMaxReport(new StringBuffer().append("处理报表参数错误：")
					.append(ex).toString());
		}
		return retBuf;
	}

	private StringBuffer buildControlParamsXml() {
		StringBuffer retBuf = new StringBuffer("");
		if (this.params == null)
			return retBuf;
		// Every request parameter whose lower-cased name starts with report_control becomes a
		// Param element of Type 2, with its value read back through the lower-cased name.
		Enumeration keys = this.params.getParamNames();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			if (key == null || key.length() <= 0)
				continue;
			key = key.toLowerCase();
			if (key.startsWith("report_control")) {
				String value = this.params.getReportparam(key);
				retBuf.append("<Param ");
				retBuf.append("Name=\"");
				retBuf.append(key);
				retBuf.append("\" ");
				retBuf.append("DisplayName=\"");
				retBuf.append("ControlParams");
				retBuf.append("\" ");
				retBuf.append("Type=\"");
				retBuf.append("2");
				retBuf.append("\" ");
				retBuf.append("Value=\"");
				retBuf.append(value);
				retBuf.append("\" ");
				retBuf.append("/>");
			}
		}
		return retBuf;
	}

	/**
	 * 产生函数集合指令
	 * 
	 * @return java.lang.StringBuffer
	 */
	private StringBuffer buildFunctionsXml(ReportAutoRunner sysRun) {
		StringBuffer retBuf = new StringBuffer("");
		try {
			sysRun.resetReportFunctionIndex();
			// Same loop pattern as the parameters: the functions are serialised in runner order
			// until hasMoreReportFunctions() reports true.
			while (!sysRun.hasMoreReportFunctions()) {
				FunctionInfoXml fun = sysRun.getReportFunctionHandle();
				retBuf.append(fun.toXml());
				sysRun.nextReportFunction();
			}
			return retBuf;
		} catch (Exception ex) {
			ReportLog.printMaxReport(new StringBuffer().append("处理报表函数错误：").append(
					ex).toString());
		}
		return retBuf;
	}

	/**
	 * 报表文件文件名
	 * 
	 * @return String
	 */
	private synchronized String getReportFilePath(ReportAutoRunner sysRun) {
		// Path is history directory + runner toString() + optional name suffix + extension; with
		// toString "r1", suffix "_a" and auto-run type 1 the name ends in r1_a.yhp, and with
		// another type in r1_a.yhd.
		String fileName = new StringBuffer().append(sysRun.buildHistoryDirPath())
				.append(sysRun.toString()).toString();
		if (sysRun.getReportNameSuffix() != null
				&& sysRun.getReportNameSuffix().length() > 0) {
			fileName = new StringBuffer().append(fileName).append(
					sysRun.getReportNameSuffix()).toString();
		}
		boolean isT1 = (sysRun.getAutoRunType() == 1);
		if (isT1) {
			fileName = new StringBuffer().append(fileName).append(
					this.binaryReportExtension).toString();
		} else {
			fileName = new StringBuffer().append(fileName).append(
					this.dataExtension).toString();
		}
		return fileName;
	}

	/**
	 * 测试是否有可用的报表 文件生成
	 * 
	 * @param sysRun
	 *            ReportAutoRunner
	 */
	private synchronized boolean isReportCached(ReportAutoRunner sysRun) {
		// Reports that are not auto-run (getAutoRun() of 0 or less) are never cached.
		boolean isCached = (sysRun.getAutoRun() > 0);
		if (isCached == false)
			return isCached;
		// Cache files need a real file-system path; without one the cache is not used and the
		// reason is logged.
		if (ReportInitPathFactory.realPathAvailable == false) {
			ReportLog.printMaxReport(new StringBuffer()
					.append(
							"由于无法得到报表实际路径，自动运行（包括数据缓冲）被取消。报表：")
					.append(sysRun.getReportName()).append("处理模式 ：").append(
							sysRun.getAutoRun()).append("：").append(
							sysRun.getAutoRunType()).toString());
			return false;
		}
		String fileName = this.getReportFilePath(sysRun);
		File f = new File(fileName);
		isCached = f.exists();
		if (isCached == false)
			return isCached;
		// 如果是单次运行模式,但单次报表还没有运行,虽有报表文件,但不可以用
		if (sysRun.getAutoRun() == 2) {
			return sysRun.isRunOnceMode();
		}
		return isCached;
	}

	/**
	 * 拷贝一个zip文件对象
	 * 
	 * @param zipFile
	 *            zip文件
	 * @param zos
	 *            输出文件流
	 * @param entryName
	 *            包文件名
	 */
	private synchronized void copyZipEntry(ZipFile zipFile,
			ZipOutputStream zos, String entryName) throws Exception {
		if (entryName == null)
			return;
		InputStream zis = null;
		// An absent entry is skipped without writing anything, so callers may ask for names that
		// the source zip lacks.
		ZipEntry lFile = zipFile.getEntry(entryName);
		if (lFile == null) {
			return;
		}
		ZipEntry z = new ZipEntry(entryName);
		// putNextEntry closes the previous entry of the stream, so entries can be written back to
		// back without closeEntry.
		zos.putNextEntry(z);
		zis = zipFile.getInputStream(lFile);
		// 1,数据copy;
		byte[] b = new byte[1024];
		int len = 0;
		while ((len = zis.read(b)) != -1) {
			zos.write(b, 0, len);
		}
		zis.close();
	}

	/**
	 * 拷贝报表文件及其数据源xml到zip
	 * 
	 * @param zos
	 *            输出流
	 * @param sysRun
	 *            Runner
	 * @throws Exception
	 *             可能产生的异常
	 */
	private synchronized void writeReportEntry(ZipOutputStream zos,
			ReportAutoRunner sysRun) throws Exception {
		// Only report type 0 contributes a report file to the zip.
		if (sysRun.getReportType() != 0)
			return;
		if (this.license.maxReports != null
				&& this.license.resultCode != 190) {
			throw new Exception(this.license.errorMessage);
		}
		// For auto-run reports the extension hook runs before the cache test, so its
		// useCachereport value decides run-once mode and its ReportHisid becomes the runner's
		// note.
		if(sysRun.getAutoRun() > 0 && this.userExpand != null)
		{
			this.userExpand.PrepareReport = new SysReportInfo(sysRun,0);
			this.userExpand.preparedReportBefore(sysRun.getReportName());
			sysRun.setRunOnceMode(this.userExpand.useCachereport);
			sysRun.setNote(this.userExpand.ReportHisid);
		}
		String zipFileName = new StringBuffer().append(sysRun.toString()).append(
				zipReportExtension).toString();
		// Reset to 0 on each build; only the cached type-1 branch sets it to 2.
		sysRun.setCachedAutoRunType(0);
		boolean isT1 = (sysRun.getAutoRunType() == 1);
		// skipPreload forces the fresh branch even when a cache file exists.
		boolean isCached = (isReportCached(sysRun) && !this.skipPreload);
		if (ReportLog.levelThreeEnabled)
			ReportLog.printMaxReport(new StringBuffer().append("报表：").append(
					sysRun.getReportName()).append("；处理模式：")
					.append(isCached).toString());

		ZipFile zipFile = null;
		// Fresh branch: the source report file is copied under toString()+".yrf", read through the
		// servlet context when no real path exists and from the file system otherwise.
		if (isCached == false) {
			if (ReportLog.levelThreeEnabled)
				ReportLog.printMaxReport(new StringBuffer().append("拷贝报表文件：")
						.append(sysRun.getReportFileName()).toString());
			sysRun.setRunOnceMode(false);
			InputStream lis = null;
			if (ReportInitPathFactory.realPathAvailable == false) {
				lis = ReportManager.servletContext.getResourceAsStream(sysRun
						.getReportFileName());
			} else {
				lis = new FileInputStream(sysRun.getReportFileName());
			}
			ZipEntry z = new ZipEntry(zipFileName);
			zos.putNextEntry(z);
			// 1,数据copy;
			byte[] b = new byte[1024];
			int len = 0;
			while ((len = lis.read(b)) != -1) {
				zos.write(b, 0, len);
			}
			lis.close();
		} else if (isT1) // T1
		{
			sysRun.setCachedAutoRunType(2);
			String filePath = this.getReportFilePath(sysRun);
			FileInputStream lis = new FileInputStream(filePath);
			zipFileName = new StringBuffer().append(sysRun.toString()).append(
					binaryReportExtension).toString();
			ZipEntry z = new ZipEntry(zipFileName);
			zos.putNextEntry(z);
			// 1,数据copy;
			byte[] b = new byte[1024];
			int len = 0;
			while ((len = lis.read(b)) != -1) {
				zos.write(b, 0, len);
			}
			lis.close();
		} else // T2
		{
			String zipFilePath = this.getReportFilePath(sysRun);
			zipFile = new ZipFile(zipFilePath);
			this.copyZipEntry(zipFile, zos, zipFileName);
		}
		// Adjusts each used data source to the chosen mode before the data-source loop in
		// buildReportCommands runs.
		sysRun.resetUseSourceIndex();
		while (!sysRun.hasMoreUseSources()) {
			String useSourceName = sysRun.getCurrentUseSourceName();
			if (useSourceName != null) {
				useSourceName = useSourceName.toLowerCase();
			}
			String xmlFileName = new StringBuffer().append(useSourceName).append(
					this.xmlExtension).toString();
			DataSourceFace ds = (DataSourceFace) this.dataSources
					.get(useSourceName);
			if (isCached)
			{
				// For a cached zip, a source with index 2 takes its XML entry from the cache
				// instead of running SQL.
				if (isT1 == false) {
					if (ds.getStartIndex() == 2) {
						this.copyZipEntry(zipFile, zos, xmlFileName);
					}
				} else {
					// For a cached type-1 file, a source with index 3 is removed so that no XML is
					// generated or listed for it.
					if (ds.getStartIndex() == 3)
					{
						dataSources.remove(useSourceName);
					}
				}
			} else
				ds.setStartIndex(1);
			sysRun.nextUseSource();
		}
		if (zipFile != null)
			zipFile.close();
	}

	/**
	 * 拷贝数据源xml到zip
	 * 
	 * @param zos
	 *            输出流
	 * @param ds
	 *            数据源
	 */
	private synchronized void writeDataSourceEntry(ZipOutputStream zos,
			DataSourceFace ds) throws Exception {
		// Sources with index 2 or 3 have been handled by writeReportEntry from the cache and are
		// skipped here.
		if (ds.getStartIndex() != 1)
			return;
		// The data-source extension receives this engine, the source and the current params before
		// the SQL runs.
		DataSourceUserExpand us = ds.getDataSourceExpandClass();
		if (us != null) {
			us.DataEngine = ds;
			us.ReportEngine = this;
			us.ReportParams = this.params;
			if (ReportLog.levelThreeEnabled)
				ReportLog.printMaxReport(new StringBuffer().append("执行数据源扩展类：")
						.append(us).toString());
			us.SourceUserExpand();
		}
		if (ReportLog.levelThreeEnabled)
			ReportLog.printMaxReport(new StringBuffer().append("SQL执行状态：").append(
					ds.isExecSQL()).toString());
		// SQL runs at most once per source object; a source that has already executed keeps its
		// data.
		if (ds.isExecSQL() == false)
			ds.execSQL(this.params);
		ByteArrayOutputStream retBytes = new ByteArrayOutputStream();
		// When no data XML is produced, no entry is written; the source is still listed in
		// DataSourceSets by the caller.
		if (ds.SourceDataToXml(retBytes) == false) {
			return;
		}
		ByteArrayInputStream mz = new ByteArrayInputStream(retBytes.toByteArray());
		// Entry name toString()+".xml" matches the name that writeReportEntry and saveHistory look
		// up for the source.
		String zipFileName = new StringBuffer().append(ds.toString()).append(
				this.xmlExtension).toString();
		ZipEntry z = new ZipEntry(zipFileName);
		zos.putNextEntry(z);
		// 1,数据copy;
		byte[] b = new byte[1024];
		int len = 0;
		while ((len = mz.read(b)) != -1) {
			zos.write(b, 0, len);
		}
		mz.close();
	}

	/**
	 * 生成指令集合
	 * 
	 * 
	 */
	private synchronized ByteArrayOutputStream buildReportCommands() {
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		// Run time recorded with addReportInfo for both success and failure.
		String autoRunTime = formatter.format(new Date());
		String outErorMessage = "";
		if(this.userExpand != null)
		{
			this.userExpand.ReportEngine = this;
			this.userExpand.ReportParams = this.params;
		}
		ByteArrayOutputStream outs = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(outs);
		StringBuffer xml = new StringBuffer(
				"<?xml version=\"1.0\" encoding=\"GB2312\" ?>"); // GB2312
		xml.append("<SysReports ");
		xml.append("Sysversion=\"");
		xml.append(config.getSysVersion());
		xml.append("\" ");
		xml.append("InstanceID=\"");
		xml.append(this.instanceId);
		xml.append("\" ");
		xml.append("HosAddress=\"");
		xml.append(hostAddress);
		xml.append("\" ");
		xml.append("Port=\"");
		xml.append(port);
		xml.append("\" ");
		xml.append("ContextPath=\"");
		xml.append(contextPath);
		xml.append("\" ");
		xml.append("PageType=\"0\"");
		 // errorMessage copies the root element opening as built so far, so the error document has
		 // the same attributes but ServerError="true".
		 StringBuffer errorMessage = new StringBuffer("");
		 errorMessage.append(xml);
		 xml.append(" ServerError=\"false\"");
		 xml.append(" ProductType=\"");
		 xml.append(config.getProductType());
		 xml.append("\" ");
		 xml.append(">");
		 boolean hasError = false;
		 ReportAutoRunner why = null;
		 try {
			 // When isLicenseValid() is true, the build stops here unless localOnly is set.
			 if(ReportConstants.isLicenseValid() && (this.localOnly == false))
			 {
				throw new Exception("错误的IP地址，当前版本只允许指定的地址访问！");
			 }
			 if(this.license.resultCode != 190)
			 {
				throw new Exception(this.license.errorMessage);   
			 }
			StringBuffer paramsCMD = new StringBuffer("");
			StringBuffer functionCMD = new StringBuffer("");
			paramsCMD.append(this.buildControlParamsXml());
			xml.append("<Reports>");
			// Every report is written before the data-source loop, because writeReportEntry resets
			// start indexes and removes entries from dataSources.
			Iterator vector = this.reports.values().iterator();
			while (vector.hasNext()) {
				why = (ReportAutoRunner) vector.next();
				this.writeReportEntry(zos, why); // 报表文件部分
				xml.append(why.toXml()); // 报表部分
				paramsCMD.append(this.buildParamsXml(why)); // 参数部分
				functionCMD.append(this.buildFunctionsXml(why)); // 函数部分
			}
			xml.append("</Reports>");
			xml.append("<DataSourceSets>");
			vector = this.dataSources.values().iterator();
			while (vector.hasNext()) {
				DataSourceFace ds = (DataSourceFace) vector.next();
				this.writeDataSourceEntry(zos, ds); // 数据源部分存储
				xml.append(ds.SourceToXml()); // 数据源部分
			}
			xml.append("</DataSourceSets>");
			xml.append("<Params>");
			xml.append(paramsCMD);
			xml.append("</Params>");
			xml.append("<Functions>");
			xml.append(functionCMD);
			xml.append("</Functions>");
			xml.append("</SysReports>");
			// why holds the last report iterated, so only that report is recorded, with status 1.
			if(why != null)
			{
				this.license.addReportInfo(why.getReportName(), why.getReportDisplayName(), 1, autoRunTime, this.clientAddress);
			}
		 }catch(Exception ex)
		 {
			hasError = true;
			ReportLog.printMaxReport(new StringBuffer().append("引擎处理出错：").append(ex).toString());
			ex.printStackTrace();
			errorMessage.append(" ServerError=\"true\"");
			errorMessage.append(" >");
			errorMessage.append("<ErrorMessage>");
			String message = ex.getMessage();
			outErorMessage = message;
			// The message is Base64-encoded from its default-charset bytes; a null message is
			// appended as the text "null".
			if(message != null)
				message = this.base64Encoder.encode(message.getBytes());
			errorMessage.append(message);
			errorMessage.append("</ErrorMessage>");
			errorMessage.append("</SysReports>");
			if(why != null)
			{
				this.license.addReportInfo(why.getReportName(), why.getReportDisplayName(), 0, autoRunTime,
						new StringBuffer().append(this.clientAddress).append("\n\n").append(ex.getMessage()).toString()
						);
			}
		 }
		 try {
			 ByteArrayOutputStream buffer1 = new ByteArrayOutputStream();
			 // Exactly one of the two documents becomes ReportCommands.xml, written as the last
			 // zip entry after all report and data entries.
			 if(hasError == false)
			 {
				buffer1.write(xml.toString().getBytes("GB2312")); 
			 }else
			 {
				 buffer1.write(errorMessage.toString().getBytes("GB2312"));	 
			 }
			 ByteArrayInputStream zis = new ByteArrayInputStream(buffer1.toByteArray());
			 ZipEntry z = new ZipEntry("ReportCommands.xml");
				zos.putNextEntry(z);
				// 1,数据copy;
				byte[] b = new byte[1024];
				int len = 0;
				while ((len = zis.read(b)) != -1) {
					zos.write(b, 0, len);
				}
				zis.close();
				zos.close();
				if (ReportLog.levelThreeEnabled)
					ReportLog.printMaxReport("此次请求全部处理成功。");
				// The reset keeps repeated builds from appending to earlier output; a failure
				// before this point leaves outputBuffer with its previous content.
				this.outputBuffer.reset();
				// The complete zip bytes go through TextUtil.xorBytes and then Base64, which is
				// the form returned to callers.
				this.base64Encoder.encodeBuffer(new ByteArrayInputStream(
						TextUtil.xorBytes(outs.toByteArray(), outs.size())),
						outputBuffer);
				 // saveHistory receives the zip bytes as they were before the XOR step, and only
				 // when some report is auto-run.
				 if(this.hasAutoRunReports())
				 {
					 ByteArrayOutputStream buffer2 = new ByteArrayOutputStream();
					 buffer2.write(outs.toByteArray());
					 this.saveHistory(buffer2);
				 }
		 } catch (Exception ex2) {
			ReportLog.printMaxReport(new StringBuffer().append("处理错误：")
					.append(ex2).toString());
		 }
		if (ReportLog.levelThreeEnabled) {
			ReportLog.printMaxReport("成功返回请求数据。");
		}
		// The extension receives the first report and the success flag together with the error
		// message, which is empty on success.
		if(this.userExpand != null)
		{
				this.userExpand.PrepareReport = new SysReportInfo(this.getFirstReport(),0);
				this.userExpand.reportRunState(!hasError, outErorMessage);
		}
		return this.outputBuffer;
	}

	/**
	 * 将报表压缩包内容写到zip
	 * 
	 * @return java.io.ByteArrayOutputStream
	 */
	public synchronized ByteArrayOutputStream outEncodeData() {
		if (ReportLog.levelTwoEnabled) {
			ReportLog.printMaxReport("开始编译报表集合。");
		}
		// The build runs once per set of inserted reports; later calls return the same encoded
		// output.
		if(this.outputPrepared == false) {
			this.buildReportCommands();
			this.outputPrepared = true;
		}
		// With an extension loaded, the encoded data is embedded in an HTML page and passed to
		// outpreparedReporttoHtml; the method still returns outputBuffer, not the page.
		if(this.userExpand != null)
		{
			try
			{
				this.userExpand.PrepareReport = new SysReportInfo(this.getFirstReport(),0);
				ByteArrayOutputStream outs = new ByteArrayOutputStream();
				
				StringBuffer xml = new StringBuffer("");
				xml.append("<Html> <head> <title>报表</title> </head>");
				xml.append("<body  Leftmargin=0 topmargin=0  rightmargin=\"0\" bottommargin=\"0\">");
				xml.append("<table width=\"100%\" height=\"100%\">");
				xml.append("<tr height=\"100%\"><td valign=\"top\">");
				xml.append("<sysreport:ReportView />");
				xml.append("<OBJECT ");
				xml.append(" id=\"SysReportViewer\" ");
				xml.append(" classid=\"clsid:0E0F9E58-9524-4509-B71C-A06DE56A6D0B\" ");
				
				
				String sourcePath = new StringBuffer().append("http://").append(this.hostAddress).toString();
				if(this.port != 80)
				{
					sourcePath = new StringBuffer().append(sourcePath).append(":").append(this.port).toString();
				}
				sourcePath = new StringBuffer().append(sourcePath).append(this.contextPath).toString();
				xml.append(
					new StringBuffer().append(" codebase=\"").append(sourcePath).append(
							"/sysreport/viewer/MaxReportViewer.cab#version=")
							.append(ReportInitPathFactory.viewerVersion)
							.append("\"").toString()
				);
				 xml.append(" width=\"100%\" ");
				 xml.append(" height=\"100%\" ");
				 xml.append(">");
				 xml.append("  </OBJECT> ");
					xml.append("<textarea id=\"SysReportViewer_Data\" style=\"display:none\">");
					outs.write(xml.toString().getBytes());
					// The Base64 text goes inside the hidden textarea, which the page script
					// passes to ReportInit.
					outs.write(this.outputBuffer.toByteArray());
					xml = new StringBuffer("");
					xml.append("</textarea> ");
					xml.append("<SCRIPT LANGUAGE=\"JavaScript\"> ");
					xml.append(" try {");
					xml.append("     document.SysReportViewer.InitApplication(window,document); ");
					xml.append("     document.SysReportViewer.ReportInit(document.all[\"SysReportViewer_Data\"].value); ");
					xml.append("  }catch(ex) {");
					xml.append("   alert(\"你必须首先安装示例数据分析系统，或安装的有问题！\");");
					xml.append("   window.close();");
					xml.append("  }");
					xml.append("</SCRIPT> ");
				xml.append("</td></tr></table></body></html>");
				outs.write(xml.toString().getBytes());
				this.userExpand.outpreparedReporttoHtml(outs);
			}catch(Exception ex1)
			{
				
			}
		}
		if (ReportLog.levelThreeEnabled) {
			ReportLog
					.printMaxReport("=====================Begin Out Data=======================");
		}
		if (ReportLog.levelThreeEnabled)
			ReportLog.printMaxReport(this.outputBuffer.toString());
		if (ReportLog.levelThreeEnabled) {
			ReportLog
					.printMaxReport("=====================End   Out Data=======================");
		}
		if (ReportLog.levelTwoEnabled) {
			ReportLog.printMaxReport("报表集合编译结束。");
		}
		 // Marks the time of the last output on the shared ReportManager.
		 config.saveCount = System.currentTimeMillis();
		return this.outputBuffer;
	}

	/**
	 * 判断是否有预运转报表
	 * 
	 * @return boolean //如果有返回true,没有返回false;
	 */
	private boolean hasAutoRunReports() {
		boolean canAutoRun = false;
		Iterator it = this.reports.values().iterator();
		while (it.hasNext()) {
			ReportAutoRunner sysRun = (ReportAutoRunner) it.next();
			// Returns true as soon as any report has getAutoRun() greater than 0.
			if (sysRun.getAutoRun() > 0) {
				canAutoRun = true; // 有预运转；
			}
			if (canAutoRun)
				break;
		}
		return canAutoRun;
	}

	/**
	 * 保存生成的数据缓存文件
	 * 
	 * @param bufferIn
	 *            ByteArrayOutputStream
	 */
	private void saveHistory(ByteArrayOutputStream bufferIn) throws Exception {
		// Unique temporary name: the millisecond time from its sixth digit on, plus three random
		// digits.
		String tarId = (new StringBuffer(new Long(System.currentTimeMillis())
				.toString().substring(5)).append(
				new Double(Math.random()).toString().substring(2, 5)))
				.toString();
		String histDir = new StringBuffer().append(ReportInitPathFactory.reportRootPath)
				.append("historyrpts").append(File.separator).toString();
		File f = new File(histDir);
		// mkdir creates only this one directory, so reportRootPath itself must already exist.
		if (!f.exists())
			f.mkdir();
		// The whole zip is written to a temporary file so that ZipFile can read entries from it by
		// name.
		String realTmpFile = new StringBuffer().append(histDir).append("datatemp").append(
				tarId).append(".tda").toString();
		FileOutputStream fs = new FileOutputStream(realTmpFile);
		fs.write(bufferIn.toByteArray());
		fs.close();

		ZipFile zipFile = new ZipFile(realTmpFile);
		Iterator it = this.reports.values().iterator();
		while (it.hasNext()) {
			ReportAutoRunner sysRun = (ReportAutoRunner) it.next();
			// 如果是预处理模式
			if (sysRun.getAutoRun() > 0) {
				// The after-hook runs for every auto-run report, including reports skipped below
				// because their cache already exists.
				if (this.userExpand != null) {
					this.userExpand.PrepareReport = new SysReportInfo(sysRun, 0);
					this.userExpand.preparedReportAfter(sysRun.getReportName());
					sysRun.setNote(this.userExpand.ReportHisid);
				}
				// 如果报表缓存文件已经存在
				if (isReportCached(sysRun) && this.skipPreload == false) {
					continue;
				}
				boolean isT1 = (sysRun.getAutoRunType() == 1);
				StringBuffer xml = new StringBuffer(
						"<?xml version=\"1.0\" encoding=\"GB2312\" ?>"); // GB2312
				xml.append("<SysReports ");
				xml.append("Sysversion=\"");
				xml.append(config.getSysVersion());
				xml.append("\" ");
				xml.append("InstanceID=\"");
				xml.append(this.instanceId);
				xml.append("\" ");
				xml.append("HosAddress=\"");
				xml.append(this.hostAddress);
				xml.append("\" ");
				xml.append("Port=\"");
				xml.append(this.port);
				xml.append("\" ");
				xml.append("ContextPath=\"");
				xml.append(this.contextPath);
				xml.append("\" ");
				xml.append("PageType=\"0\"");
				xml.append(" ServerError=\"false\"");
				xml.append(" ProductType=\"");
				xml.append(config.getProductType());
				xml.append("\" ");
				xml.append(">");
				// The per-report document lists only this report, its used sources and its own
				// parameters and functions.
				xml.append("<Reports>");
				xml.append(sysRun.toXml()); // 报表部分
				StringBuffer paramsCMD = new StringBuffer("");
				StringBuffer functionCMD = new StringBuffer("");
				paramsCMD.append(this.buildControlParamsXml());
				paramsCMD.append(this.buildParamsXml(sysRun)); // 参数部分
				functionCMD.append(this.buildFunctionsXml(sysRun)); // 函数部分
				xml.append("</Reports>");
				xml.append("<DataSourceSets>");
				String reportFileName = this.getReportFilePath(sysRun);
				String zipFileName = new StringBuffer().append(sysRun.toString()).append(
						this.zipReportExtension).toString();
				// The cache file at getReportFilePath is rewritten as a zip with the report's .yrf
				// entry, each used source's XML and its own ReportCommands.xml.
				FileOutputStream fi = new FileOutputStream(reportFileName);
				ZipOutputStream zos = new ZipOutputStream(fi);
				this.copyZipEntry(zipFile, zos, zipFileName);
				sysRun.resetUseSourceIndex();
				while (!sysRun.hasMoreUseSources()) {
					String useSourceName = sysRun
							.getCurrentUseSourceName();
					if (useSourceName != null) {
						useSourceName = useSourceName.toLowerCase();
					}
					String xmlFileName = new StringBuffer().append(useSourceName).append(
							this.xmlExtension).toString();
					DataSourceFace ds = (DataSourceFace) this.dataSources.get(useSourceName);
					// Sources whose XML entry is missing from the temporary zip are skipped by
					// copyZipEntry but still listed in DataSourceSets.
					this.copyZipEntry(zipFile, zos, xmlFileName);
					xml.append(ds.SourceToXml()); // 数据源部分
					sysRun.nextUseSource();
				}
				xml.append("</DataSourceSets>");
				xml.append("<Params>");
				xml.append(paramsCMD);
				xml.append("</Params>");
				xml.append("<Functions>");
				xml.append(functionCMD);
				xml.append("</Functions>");
				xml.append("</SysReports>");
				ByteArrayOutputStream buffer1 = new ByteArrayOutputStream();
				buffer1.write(xml.toString().getBytes("GB2312"));
				ByteArrayInputStream zis = new ByteArrayInputStream(
						buffer1.toByteArray());
				ZipEntry z = new ZipEntry("ReportCommands.xml");
				zos.putNextEntry(z);
				// 1,数据copy;
				byte[] b = new byte[1024];
				int len = 0;
				while ((len = zis.read(b)) != -1) {
					zos.write(b, 0, len);
				}
				zis.close();
				zos.close();
				fi.close();
				// Type-1 cache files are handed to SysReportTool.reportAutoBind after the zip is
				// fully closed.
				if (isT1) {
					SysReportTool
							.reportAutoBind(reportFileName);
				}
			} // end if
		} // end while
		zipFile.close();
		// The temporary file is deleted only after every report has been processed.
		File f2 = new File(realTmpFile);
		f2.delete();
	}

	// 以上是处理中的数据
	/**
	 * 当使用request 请求机制时，置于为true;
	 * 
	 */
	public void UseRequest(boolean logPageMode) {
		this.requestMode = logPageMode;
	}

	/**
	 * 将还引擎绑定到客户端的request 或session上
	 * 
	 */
	public void BindReports() {
		// Both branches read this.request, so the engine must have been made with the request
		// constructor.
		if (this.requestMode)
			this.request.setAttribute("Session_Sys_Report_InstanceEngine", this);
		else {
			HttpSession lSession = this.request.getSession();
			lSession.setAttribute("Session_Sys_Report_InstanceEngine", this);
		}
	}

	/**
	 * StringBuffer内容视图
	 * 
	 * @return StringBuffer
	 */
	public StringBuffer toStringBuffer() {
		StringBuffer ss = new StringBuffer("");
		// Triggers a build if needed; the text is the Base64 output decoded with the platform
		// default charset.
		ByteArrayOutputStream ls = this.outEncodeData();
		if (ls != null) {
			ss.append(ls.toString());
		}
		return ss;
	}

	/**
	 * 设置引擎用户参数传递类
	 * 
	 * @param params
	 *            SysReportsParamsFace
	 */
	public void setParams(SysReportsParamsFace params) {
		this.params = params;
	}

	/**
	 * 获取引擎用户参数传递类
	 * 
	 * @return SysReportsParamsFace
	 */
	public SysReportsParamsFace getReportEngineParams() {
		return this.params;
	}

	/**
	 * 从客户端HTTP 对象获得内部参数
	 * 
	 */
	public void initFromRequest() {
		if (this.request == null)
			return;
		this.hostAddress = this.request.getServerName();
		this.hostBytes = this.hostAddress.getBytes();
		this.port = this.request.getServerPort();
		String text1 = this.request.getContextPath(); // 取环境名称
		// A context path of "/" is stored as an empty string so URLs do not get a double slash.
		if (text1.equalsIgnoreCase("/"))
			text1 = "";
		if (text1 == null)
			text1 = "";
		this.contextPath = text1;

		// 本地访问模式
		this.remoteAddress = this.request.getRemoteAddr();
		if (this.remoteAddress == null)
			this.remoteAddress = "127.0.0.1";
		this.clientAddress = this.remoteAddress;
		// The plain address is kept in clientAddress before remoteAddress is replaced by its
		// Base64 form.
		this.remoteAddress = this.base64Encoder.encode(this.remoteAddress
				.getBytes());
		// localOnly is set when the encoded client address equals this fixed encoded constant.
		this.localOnly = "MTI3LjAuMC4x".equalsIgnoreCase(this.remoteAddress);
		// When the license is valid, localOnly instead depends on whether the server name matches
		// the license's getMaxReportLocal() value, overriding the address test.
		ReportConstants.getLicenseText();
		if (ReportConstants.isLicenseValid()) {
			this.localOnly = this.hostAddress
					.equalsIgnoreCase(this.license.reportInfo.getMaxReportLocal());
		}
	}

	/**
	 * 设置报表/报表所用的 数据源模板文件的 编码格式
	 * 
	 * @param charsetName
	 *            java.lang.String
	 * @param charsetValue
	 *            java.lang.String
	 */
	public void setChartsetEncode(String charsetName, String charsetValue,
			int useMode) {
		// Affects only data sources created by later insertReport calls; modes other than 1 and 2
		// are ignored.
		if (useMode == 1) {
			this.reportCharsetName = charsetName;
			this.reportCharsetValue = charsetValue;
		} else if (useMode == 2) {
			this.dataCharsetName = charsetName;
			this.dataCharsetValue = charsetValue;
		}
	}

	/**
	 * 获取第一个报表
	 */
	private ReportAutoRunner getFirstReport()
	{
		// Returns the first value of the reports iterator, or null when no report is loaded.
		ReportAutoRunner reportRun = null;
		Iterator it = this.reports.values().iterator();
		while (it.hasNext()) {
			reportRun = (ReportAutoRunner) it.next();
			break;
		}
		return reportRun;
	}
} // end class

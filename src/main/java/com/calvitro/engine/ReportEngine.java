/*
 * Runs a set of reports and packages them for a client viewer. Report wrappers and their data
 * sources are loaded into two maps, packed into an in-memory zip, base64-encoded, and embedded in
 * an HTML page for a viewer control. Callers construct the engine and may set charsets, parameters
 * and timeout. They add reports with insertReport, then read the result through outEncodeData,
 * getoutEncodeData, toStringBuffer or getoutHtmlFileData. The package is built once and rebuilt
 * only after another report is loaded. Reports with a run mode above zero can reuse cached
 * packages in their history directory, which autoBindReports writes after a build; server host,
 * port and context path live in static LicenseChecker fields shared by every engine.
 */
package com.calvitro.engine;

import com.calvitro.maxreport.log.ReportLogger;
import com.calvitro.maxreport.project.LicenseChecker;
import com.calvitro.maxreport.project.TextFileUtil;
import com.calvitro.datasource.sql.SqlDataSource;
import com.calvitro.engine.control.autoclass.MaxLinkedHashMap;
import com.calvitro.maxdesigner.command.DataSourceAdapter;
import com.calvitro.maxdesigner.command.FunctionXmlAdapter;
import com.calvitro.maxdesigner.command.ParamWrapper;
import com.calvitro.maxdesigner.command.ReportManager;
import com.calvitro.maxdesigner.command.ReportManager2;
import com.calvitro.maxdesigner.command.ReportProjectManager;
import com.calvitro.maxdesigner.command.ReportWrapper;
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

import stub.sunmisc.BASE64Encoder;

/**
 * 报表引擎类，负责运行报表
 */
public class ReportEngine implements SysReportEngineFace {
	// 默认报表(未使用)
	private Map defaultReports = new MaxLinkedHashMap();
	// 需要运行的报表
	private Map reports = null;
	// Web请求对象
	private HttpServletRequest request = null;
	// Web响应对象
	private HttpServletResponse response = null;
	// 数据集数据源
	private Map dataSources = null;
	// 动态报表文件后缀名
	private String yhpExtension = ".yhp";
	// 报表文件的后缀名
	private String yrfExtension = ".yrf";
	// xml数据文件的后缀名
	private String xmlExtension = ".xml";
	// sql数据文件的后缀名
	private String sqlExtension = ".sql";
	// 动态数据的后缀名
	private String yhdExtension = ".yhd";
	// 报表输入参数
	private SysReportsParamsFace params = null;
	// 报表管理类
	private ReportProjectManager reportProjectManager = ReportProjectManager
			.getInstance();
	// 报表信息的管理类
	private ReportManager2 reportInfoManager = null;
	// 运行报表的实例ID
	private String instanceId = new StringBuffer(new Long(
			System.currentTimeMillis()).toString().substring(9, 13)).append(
			new Double(Math.random()).toString().substring(2, 5)).toString();
	// base64编码对象
	private BASE64Encoder encoder = new BASE64Encoder();
	// 服务器主机名的字节
	private byte serverHostBytes[] = null;
	// 用户请求标志
	private boolean useRequest = false;
	// 用户IP
	public String remoteAddr = "";
	// 用户IP
	public String clientAddress = "";
	// ip过滤标志
	private boolean ipAllowed = false;
	// 报表运行模式：一次运行还是多次运行，默认0：多次运行
	private boolean modeOne = false;
	// 报表运行用户自定义的类
	private ReportEngineUserExpand userExpand = null;
	// 报表是否准备好标志
	private boolean reportsBuilt = false;
	// 报表是否准备好标志
	private boolean built = false;
	// 进行base64编码后的报表数据
	private ByteArrayOutputStream encodedData = new ByteArrayOutputStream();
	// html文件数据
	private ByteArrayOutputStream htmlData = new ByteArrayOutputStream();
	// 数据源的数据格式
	private String sourceCharset = null;
	// 数据源数据的编码
	private String sourceEncode = null;
	// 输出数据格式
	private String outputCharset = null;
	// 输出数据编码
	private String outputEncode = null;
	// 报表是否运行成功？
	private boolean reportRunState = false;
	// 报表SQL语句设置超时
	private int queryTimeout = ReportInitPathFactory
			.defaultQueryTimeout;

	/**
	 * 加载初始化参数到全局参数中
	 */
	private void loadInitPaths() {
		// 数据库的查询字符集
		sourceCharset = ReportInitPathFactory.sourceCharset;
		// 数据库的查询编码
		sourceEncode = ReportInitPathFactory.sourceEncode;
		// 输出显示给客户端的字符集
		outputCharset = ReportInitPathFactory.outputCharset;
		// 输出显示给客户端的编码
		outputEncode = ReportInitPathFactory.outputEncode;
		// Both maps are created here, so every constructor must call loadInitPaths before any
		// report or data source is inserted.
		reports = new MaxLinkedHashMap();
		dataSources = new MaxLinkedHashMap();
		// 报表信息管理类
		reportInfoManager = ReportManager2.getInstance();
	}

	/**
	 * 默认无参构造函数
	 */
	public ReportEngine() {
		// Without a request, initServerInfo still runs below: it falls back to the static server
		// host or a loopback literal for the client address and derives ipAllowed from that.
		this.modeOne = false;
		this.ipAllowed = false;
		// 加载用户自定义的类
		loadUserExpand();
		// 加载初始化的路径参数
		loadInitPaths();
		// 初始化服务器信息
		initServerInfo();
		// built is cleared so the first getter call builds the package instead of returning the
		// still empty encodedData buffer.
		this.built = false;
	}

	/**
	 * @param runMode
	 *            运行模式：0:多次运行，1：一次运行
	 */
	public ReportEngine(int runMode) {
		if (ReportLogger.levelThreeEnabled) {
			ReportLogger.printReport(new StringBuffer(
					"Starting report engine;the mode of running:").append(
					runMode).toString());
		}
		// Only runMode 1 turns on modeOne, which makes writeReportEntries and autoBindReports
		// ignore cached history files; 0 and any other value mean repeated runs.
		if (runMode == 0) {
			this.modeOne = false;
		} else if (runMode == 1) {
			this.modeOne = true;
		} else {
			this.modeOne = false;
		}
		// initServerInfo is not called by this constructor, so ipAllowed simply equals modeOne. An
		// engine made with mode 0 therefore produces an error package unless initServerInfo is
		// called later.
		this.ipAllowed = this.modeOne;
		// 加载用户自定义的类
		loadUserExpand();
		// 加载初始化的路径参数
		loadInitPaths();
		this.built = false;
	}

	/**
	 * 带请求时候的构造函数
	 * 
	 * @param request
	 *            HttpServletRequest 请求
	 * @param response
	 *            HttpServletResponse 响应
	 */
	public ReportEngine(HttpServletRequest request,
			HttpServletResponse response) {
		if (ReportLogger.levelThreeEnabled) {
			ReportLogger.printReport("Starting report engine.");
		}
		this.modeOne = false;
		// request and response are stored before initServerInfo, which reads server name, port,
		// context path and client address from the request.
		this.request = request;
		this.response = response;
		// 加载用户自定义的类
		loadUserExpand();
		// 加载初始化的路径参数
		loadInitPaths();
		// 初始化服务器信息
		initServerInfo();
		this.built = false;
	}

	/**
	 * 加载用户定义的类
	 */
	private void loadUserExpand() {
		// The class named by the engineExpandClass setting is instantiated by reflection. A
		// missing class, a failed instantiation or any other exception leaves userExpand null, and
		// an object that does not implement ReportEngineUserExpand is ignored, so every later use
		// checks userExpand for null.
		try {
			String expandClass = ReportInitPathFactory.engineExpandClass;
			if (ReportLogger.levelThreeEnabled) {
				ReportLogger.printReport(new StringBuffer(
						"EngineUserExpand Class:").append(expandClass)
						.toString());
			}
			Class extClass = Class.forName(expandClass);
			Object extObject = extClass.newInstance();
			if (extObject instanceof ReportEngineUserExpand) {
				this.userExpand = (ReportEngineUserExpand) extObject;
			}
		} catch (Exception ex) {
			this.userExpand = null;
		}
	}

	/**
	 * 加载报表，当从报表工程中读取时候调用。
	 * 
	 * @param reportWrapper
	 *            报表封装对象
	 * @param reportName
	 *            报表名称
	 */
	private void loadReport(ReportWrapper reportWrapper, String reportName) {
		// Loading a report invalidates any earlier build, so the next getter rebuilds the package
		// with this report included.
		this.built = false;
		this.reportsBuilt = false;
		if (reportWrapper != null) {
			// hasUseSource serves as the end test: after resetUseSourceIndex rewinds the wrapper's
			// cursor, the loop runs while it returns false and advances with nextUseSource.
			try {
				// 将指针位置回到初始
				reportWrapper.resetUseSourceIndex();
				// 加载报表所使用的数据源
				while (!reportWrapper.hasUseSource()) {
					// 数据源封装对象可能为null
					DataSourceAdapter sourceWrapper = reportWrapper
							.getUseSourceWrapper();
					// A null source wrapper is skipped, but the cursor still advances at the end
					// of the loop body.
					if (sourceWrapper != null) {
						// 根据封装对象生成数据源
						DataSourceFace dataSource = new SqlDataSource(
								reportWrapper.getProjectName(), sourceWrapper);
						// 默认情况运行引擎内部的SQL语句
						dataSource.setState(1);
						// 自动运行的报表根据自动运行类型设置数据源状态
						if (reportWrapper.getRunMode() > 0) {
							// State 1 means the engine runs the source's SQL itself. For a report
							// with run mode above zero the state becomes 3 when its auto-run type
							// is 1 and 2 otherwise; writeReportEntries later drops state-3 sources
							// or copies state-2 data from a cached package, and
							// writeDataSourceEntry writes only state-1 sources.
							if (reportWrapper.getAutoRunType() == 1) {
								dataSource.setState(3);
							} else {
								dataSource.setState(2);
							}
						}
						// 设置数据库的数据格式
						dataSource.setChartsetEncode(this.sourceCharset,
								this.sourceEncode, 1);
						// 设置如何显示给客户端的数据格式
						dataSource.setChartsetEncode(this.outputCharset,
								this.outputEncode, 2);
						// The charsets were copied from the engine when this source was configured
						// just above, so the engine's setChartsetEncode must be called before
						// insertReport to affect these sources.
						if (ReportLogger.levelThreeEnabled) {
							ReportLogger.printReport(new StringBuffer(
									"The mode of data source:").append(
									dataSource.getState()).toString());
						}
						if (ReportLogger.levelTwoEnabled) {
							ReportLogger.printReport(new StringBuffer(
									"The coding of report data source:").append(
									this.sourceCharset).append(" ->").append(
									this.sourceEncode).toString());
						}
						// insertDataSource keeps an existing same-named source unless the new one
						// has an equal or lower state, so a source shared by several reports ends
						// up with the lowest state any of them asked for.
						this.insertDataSource(dataSource);
					}
					reportWrapper.nextUseSource();
				}
				// 将报表添加到引擎中
				this.reports.put(reportWrapper.getReportName(), reportWrapper);
				// The report is stored under getReportName() as returned, while removeReport and
				// getReport lowercase their argument before lookup.
				if (ReportLogger.levelTwoEnabled) {
					ReportLogger.printReport(new StringBuffer(
							"Load report success:").append(reportName)
							.toString());
				}
				// The static counter is incremented only after the report and all its sources load
				// without an exception.
				LicenseChecker.counter++;
			} catch (Exception ex) {
				// Exceptions are logged and swallowed, so a report that fails part-way may already
				// have added some of its data sources.
				ReportLogger.printReport(new StringBuffer("Load report:")
						.append(reportName).append(" error:").append(ex)
						.toString());
			}
		} else {
			ReportLogger.printReport(new StringBuffer("ill report name:")
					.append(reportName).toString());
		}
	}

	/**
	 * 将报表添加到引擎的报表列表中
	 * 
	 * @param projectName
	 *            报表工程名称
	 * @param reportName
	 *            报表名称
	 */
	public void insertReport(String projectName, String reportName) {
		// An empty project name falls back to the search by report name alone; an empty report
		// name is only logged.
		if (reportName != null && reportName.length() > 0) {
			if (projectName != null && projectName.length() > 0) {
				ReportManager reportManager = this.reportProjectManager
						.getReportGroup(projectName);
				// loadReport receives whatever the project returns and logs a null wrapper as an
				// invalid report name.
				loadReport(reportManager.getReport(reportName), reportName);
			} else {
				insertReport(reportName);
			}
		} else {
			ReportLogger.printReport(new StringBuffer("ill report name:")
					.append(reportName).toString());
		}
	}

	/**
	 * 将报表添加到引擎的报表列表中（不明确工程名称，系统会查找）
	 * 
	 * @param reportName
	 *            报表名称
	 */
	public void insertReport(String reportName) {
		if (reportName != null && reportName.length() > 0) {
			// findReport searches the projects for the name; a null result is logged by loadReport
			// as an invalid report name.
			loadReport(this.reportProjectManager.findReport(reportName),
					reportName);
		} else {
			ReportLogger.printReport(new StringBuffer("ill report name:")
					.append(reportName).toString());
		}
	}

	/**
	 * 将报表从引擎的报表列表中移去
	 * 
	 * @param reportName
	 *            报表名称
	 */
	public void removeReport(String reportName) {
		if (reportName != null && reportName.length() > 0) {
			reportName = reportName.toLowerCase();
			this.reports.remove(reportName);
		}
	}

	/**
	 * 将报表从引擎的报表列表中取出
	 * 
	 * @param reportName
	 *            报表名称
	 * @return 报表信息对象
	 */
	public SysReportInfo getReport(String reportName) {
		if (reportName != null && reportName.length() > 0) {
			// Returns a SysReportInfo flagged 1 even when no report of that name exists, wrapping
			// a null wrapper; only an empty name gives flag 0.
			reportName = reportName.toLowerCase();
			return new SysReportInfo((ReportWrapper) this.reports
					.get(reportName), 1);
		}
		return new SysReportInfo(null, 0);
	}

	// ///////////////////////////////////////////////////////////
	// 报表数据源接口实现

	// 插入数据源，已有同名数据源时根据状态决定是否替换
	public void insertDataSource(DataSourceFace dataSource) {
		if (dataSource == null) {
			return;
		}
		// Sources are keyed by toString(). Example: an existing source with state 3 is replaced by
		// a new one with state 1 (1 <= 3), while a new state-2 source does not replace a state-1
		// one (2 > 1).
		DataSourceFace oldDataSource = (DataSourceFace) this.dataSources
				.get(dataSource.toString());
		boolean insert = oldDataSource == null;
		if (!insert) {
			insert = dataSource.getState() <= oldDataSource.getState();
		}
		if (insert) {
			this.dataSources.put(dataSource.toString(), dataSource);
		}
	}

	// 移去数据源
	public void removeDataSource(String oldDataSourceName) {
		if (oldDataSourceName != null && oldDataSourceName.length() > 0) {
			oldDataSourceName = oldDataSourceName.toLowerCase();
			this.dataSources.remove(oldDataSourceName);
		}
	}

	// 根据名称获取数据源
	public DataSourceFace getDataSource(String dataSourceName) {
		if (dataSourceName != null && dataSourceName.length() > 0) {
			dataSourceName = dataSourceName.toLowerCase();
			return (DataSourceFace) this.dataSources.get(dataSourceName);
		}
		return null;
	}

	// 根据数据源名称加载数据
	public void loadFromResultSet(String dataSourceName, ResultSet dataSource) {
		// Does nothing when no source of that name is registered; otherwise the named source loads
		// its rows from the result set.
		DataSourceFace oldDataSource = this.getDataSource(dataSourceName);
		if (oldDataSource == null) {
			return;
		}
		oldDataSource.loadFromResultSet(dataSource);
	}

	/**
	 * Same lookup as loadFromResultSet, but the registered source reads its data from the XML
	 * file; an unknown name is a silent no-op.
	 */
	public void loadFromXmlFile(String dataSourceName, String xmlFileName) {
		DataSourceFace oldDataSource = this.getDataSource(dataSourceName);
		if (oldDataSource == null) {
			return;
		}
		oldDataSource.loadFromXmlFile(xmlFileName);
	}

	// ///////////////////////////////////////////////////////////
	// 报表数据包生成接口

	private StringBuffer buildParamsXml(ReportWrapper reportInfo) {
		// Each parameter takes its value from the engine parameters, or an empty string when
		// setParams was never called. The value is written into the wrapper itself before toXml.
		// An exception stops the loop and is logged, and the XML built so far is still returned.
		StringBuffer bufParams = new StringBuffer("");
		try {
			reportInfo.resetParamIndex();
			while (!reportInfo.hasReportParam()) {
				ParamWrapper currentParam = reportInfo.getParamWrapper();
				String paramValue = "";
				if (this.params != null) {
					paramValue = this.params.getParamValue(currentParam
							.getName(), false);
				}
				currentParam.setValue(paramValue);
				bufParams.append(currentParam.toXml());
				reportInfo.nextParam();
			}
			return bufParams;
		} catch (java.lang.Exception ex) {
			ReportLogger.printReport(new StringBuffer("ill parameter:").append(
					ex).toString());
		}
		return bufParams;
	}

	// 生成控制参数(report_control开头)的XML
	private StringBuffer buildControlParamsXml() {
		// Only parameters whose lowercased name starts with report_control are emitted, each as a
		// Param of type 2. For example Report_Control_Page becomes Name report_control_page, and
		// that lowercased name is also what is passed to getReportparam.
		StringBuffer bufParams = new StringBuffer("");
		if (this.params == null) {
			return bufParams;
		}
		Enumeration enumList = this.params.getParamNames();
		while (enumList.hasMoreElements()) {
			String currentParamName = (String) enumList.nextElement();
			if (currentParamName != null && currentParamName.length() > 0) {
				currentParamName = currentParamName.toLowerCase();
				if (currentParamName.startsWith("report_control")) {
					String paramValue = this.params
							.getReportparam(currentParamName);
					bufParams.append("<Param Name=\"");
					bufParams.append(TextFileUtil.escapeXml(currentParamName));
					bufParams.append("\" DisplayName=\"");
					bufParams.append("ControlParams");
					bufParams.append("\" Type=\"");
					bufParams.append("2");
					bufParams.append("\" Value=\"");
					bufParams.append(TextFileUtil.escapeXml(paramValue));
					bufParams.append("\" />");
				}
			}
		}
		return bufParams;
	}

	/**
	 * Concatenates the XML of every function of the report using the same reset, end-test and next
	 * cursor pattern as the parameters; an exception is logged and the partial XML returned.
	 */
	private StringBuffer buildFunctionsXml(ReportWrapper reportInfo) {
		StringBuffer bufFunctions = new StringBuffer("");
		try {
			reportInfo.resetFunctionIndex();
			while (!reportInfo.hasReportFunction()) {
				FunctionXmlAdapter currentFunction = reportInfo
						.getFunctionWrapper();
				bufFunctions.append(currentFunction.toXml());
				reportInfo.nextFunction();
			}
			return bufFunctions;
		} catch (java.lang.Exception ex) {
			ReportLogger.printReport(new StringBuffer("ill function:").append(
					ex).toString());
		}
		return bufFunctions;
	}

	/**
	 * The path joins history directory, report toString and remark with no separators, then adds
	 * .yhp for auto-run type 1 or .yhd otherwise. Example: history dir /h/, report sales, remark
	 * 42 and type 1 give /h/sales42.yhp. Because the remark is part of the name, it must be set
	 * before this is called.
	 */
	private String getReportFilePath(ReportWrapper reportInfo) {
		String filePath = new StringBuffer(reportInfo.getHistoryDir())
				.append(reportInfo.toString()).toString();
		if (reportInfo.getRemark() != null
				&& reportInfo.getRemark().length() > 0) {
			filePath = new StringBuffer(filePath).append(reportInfo.getRemark())
					.toString();
		}
		boolean autoRunSql = reportInfo.getAutoRunType() == 1;
		if (autoRunSql) {
			filePath = new StringBuffer(filePath).append(this.yhpExtension)
					.toString();
		} else {
			filePath = new StringBuffer(filePath).append(this.yhdExtension)
					.toString();
		}
		return filePath;
	}

	// 判断是否有预设好的报表数据文件
	private boolean hasReadyReportFile(ReportWrapper reportInfo) {
		// Returns true only for reports with run mode above zero whose history file exists while
		// the report path is available; for run mode 2 the answer then depends on the auto-run
		// pending flag. Example: run mode 1 with an existing file gives true, run mode 2 with the
		// flag cleared gives false.
		boolean hasReportFile = reportInfo.getRunMode() > 0;
		if (!hasReportFile)
			return hasReportFile;
		if (ReportInitPathFactory.reportPathAvailable) {
			String filePathName = getReportFilePath(reportInfo);
			File file = new File(filePathName);
			hasReportFile = file.exists();
			if (!hasReportFile)
				return hasReportFile;
		} else {
			hasReportFile = false;
			ReportLogger
					.printReport(new StringBuffer(
							"Autorun was canceled because can not get the path of report.report:")
							.append(reportInfo.getReportName()).append(
									"mode of run:").append(
									reportInfo.getRunMode()).append(":")
							.append(reportInfo.getAutoRunType()).toString());
			return hasReportFile;
		}
		if (reportInfo.getRunMode() == 2) {
			hasReportFile = reportInfo.isAutoRunPending();
		}
		return hasReportFile;
	}

	// 从以前打包的文件中拷贝条目到新的数据包
	private void copyZipEntries(ZipFile currentZip, ZipOutputStream zos,
			String lastEntryName) throws Exception {
		// Copies one named entry byte for byte from the old zip into the output under the same
		// name; a null name or a missing entry writes nothing. putNextEntry closes any entry still
		// open on the output stream.
		if (lastEntryName == null)
			return;
		InputStream inputStream = null;
		ZipEntry oldZipEntry = currentZip.getEntry(lastEntryName);
		if (oldZipEntry != null) {
			ZipEntry zipEntry = new ZipEntry(lastEntryName);
			zos.putNextEntry(zipEntry);
			inputStream = currentZip.getInputStream(oldZipEntry);
			int len = 0;
			byte data[] = new byte[1024];
			while ((len = inputStream.read(data)) != -1) {
				zos.write(data, 0, len);
			}
			inputStream.close();
		}
	}

	// 写报表ZipEntry
	private void writeReportEntries(ZipOutputStream zos,
			ReportWrapper reportInfo) throws Exception {
		// Only reports of type 0 put entries into the zip; the caller still adds the XML of other
		// types.
		if (reportInfo.getReportType() != 0)
			return;
		// 用户扩展方法
		if (reportInfo.getRunMode() > 0) {
			// The user extension runs before hasReadyReportFile because it sets the pending flag
			// and the remark, and the remark changes the cached file path.
			if (this.userExpand != null) {
				this.userExpand.PrepareReport = new SysReportInfo(reportInfo, 0);
				this.userExpand.preparedReportBefore(reportInfo.getReportName());
				reportInfo.setAutoRunPending(this.userExpand.useCachereport);
				reportInfo.setRemark(this.userExpand.ReportHisid);
			}
		}
		// 复制数据包里面的报表文件
		String zipEntryName = new StringBuffer(reportInfo.toString()).append(
				this.yrfExtension).toString();
		// Run type 0 marks a report sent from its raw file; it becomes 2 only when a cached .yhp
		// file is used.
		reportInfo.setRunType(0);
		boolean autoRunSql = reportInfo.getAutoRunType() == 1;
		// 使用上次的数据文件？
		boolean useOldFile = true;
		// modeOne forces the raw file even when a cache exists.
		if (!hasReadyReportFile(reportInfo) || this.modeOne) {
			useOldFile = false;
		}
		if (ReportLogger.levelThreeEnabled) {
			ReportLogger.printReport(new StringBuffer("report:").append(
					reportInfo.getReportName()).append(";mode of run:").append(
					useOldFile).toString());
		}
		ZipFile oldZipFile = null;
		// 如果没有上次的结果数据，那么采取原文件拷贝
		if (!useOldFile) {
			if (ReportLogger.levelThreeEnabled) {
				ReportLogger.printReport(new StringBuffer(
						"copy report file:").append(
						reportInfo.getReportFileName()).toString());
			}
			// The pending flag is cleared when the raw file is used. For run mode 2
			// hasReadyReportFile then returns false, so autoBindReports writes a new cache after
			// this build.
			reportInfo.setAutoRunPending(false);
			// 从报表路径中读取文件
			InputStream dataIn = null;
			// Without an available report path an exception is thrown; buildReportPackage catches
			// it and produces the error package.
			if (ReportInitPathFactory.reportPathAvailable) {
				dataIn = new FileInputStream(reportInfo.getReportFileName());
			} else {
				throw new java.lang.Exception(new StringBuffer(
						"can not load report file:").append(
						reportInfo.getReportFileName()).toString());
			}
			// 打包文件到数据包
			ZipEntry reportZipEntry = new ZipEntry(zipEntryName);
			zos.putNextEntry(reportZipEntry);
			int len = 0;
			byte data[] = new byte[1024];
			while ((len = dataIn.read(data)) != -1) {
				zos.write(data, 0, len);
			}
			dataIn.close();
		} else {
			if (autoRunSql) {
				// A .yhp cache is copied whole as a single entry named with the .yhp extension
				// instead of .yrf.
				reportInfo.setRunType(2);
				String filePathName = getReportFilePath(reportInfo);
				FileInputStream fileInput = new FileInputStream(filePathName);
				zipEntryName = new StringBuffer(reportInfo.toString()).append(
						this.yhpExtension).toString();
				// 报表文件
				ZipEntry reportZipEntry = new ZipEntry(zipEntryName);
				zos.putNextEntry(reportZipEntry);
				int len = 0;
				byte data[] = new byte[1024];
				while ((len = fileInput.read(data)) != -1) {
					zos.write(data, 0, len);
				}
				fileInput.close();
			} else {
				String filePathName = getReportFilePath(reportInfo);
				// A .yhd cache is opened as a zip and only its .yrf entry is copied here; its data
				// source entries are copied in the loop below.
				oldZipFile = new ZipFile(filePathName);
				// 拷贝以前的报表文件
				this.copyZipEntries(oldZipFile, zos, zipEntryName);
			}
		}
		reportInfo.resetUseSourceIndex();
		// 将报表所需要的数据源拷入
		while (!reportInfo.hasUseSource()) {
			// Use-source names are lowercased both for the map lookup and for the entry name of
			// the cached data.
			String useSourceName = reportInfo.getUseSourceName();
			if (useSourceName != null) {
				useSourceName = useSourceName.toLowerCase();
			}
			String sourceEntryName = new StringBuffer(useSourceName).append(
					this.xmlExtension).toString();
			DataSourceFace dataSource = (DataSourceFace) this.dataSources
					.get(useSourceName);
			// With a cache, state-3 sources are removed from the engine so writeDataSourceEntry
			// never runs them, and state-2 sources get their cached XML copied. Without a cache
			// every used source is set to state 1 so its SQL runs.
			if (useOldFile) {
				if (autoRunSql) {
					if (dataSource.getState() == 3) {
						// 从数据源组合中去除该数据源
						this.dataSources.remove(useSourceName);
					}
				} else {
					if (dataSource.getState() == 2) {
						copyZipEntries(oldZipFile, zos, sourceEntryName);
					}
				}
			} else {
				dataSource.setState(1);
			}
			reportInfo.nextUseSource();
		}
		// oldZipFile is opened only in the .yhd branch and is closed after the source loop that
		// copies from it.
		if (oldZipFile != null) {
			oldZipFile.close();
		}
	}

	// 写数据源ZipEntry
	private void writeDataSourceEntry(ZipOutputStream zos,
			DataSourceFace dataSource) throws Exception {
		// Only state-1 sources are written; sources left at 2 or 3 rely on data copied from a
		// cache.
		if (dataSource.getState() != 1) {
			return;
		}
		DataSourceUserExpand sourceExpand = dataSource
				.getDataSourceExpandClass();
		// A source's user extension receives the source, this engine and the parameters, and its
		// hook is called before the SQL is executed.
		if (sourceExpand != null) {
			sourceExpand.DataEngine = dataSource;
			sourceExpand.ReportEngine = this;
			sourceExpand.ReportParams = this.params;
			if (ReportLogger.levelThreeEnabled) {
				ReportLogger.printReport(new StringBuffer(
						"running datasource expand class:").append(sourceExpand)
						.toString());
			}
			sourceExpand.SourceUserExpand();
		}
		// 如果数据源没有被执行先执行数据源的SQL
		if (ReportLogger.levelThreeEnabled) {
			ReportLogger.printReport(new StringBuffer("state of run SQL:")
					.append(dataSource.isExecSQL()).toString());
		}
		// SQL runs once per source. A source already executed keeps its data, and the timeout from
		// setReportQueryTimeOut is applied only right before execution.
		if (!dataSource.isExecSQL()) {
			// 设置SQL的查询超时时间
			dataSource.setDataSourceQueryTimeOut(this.queryTimeout);
			dataSource.execSQL(this.params);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The XML is rendered into memory first; when SourceDataToXml returns false no entry is
		// written, though the caller still adds the source definition.
		if (dataSource.SourceDataToXml(out)) {
			ByteArrayInputStream in = new ByteArrayInputStream(out
					.toByteArray());
			String entryName = new StringBuffer(dataSource.toString()).append(
					this.xmlExtension).toString();
			ZipEntry entry = new ZipEntry(entryName);
			zos.putNextEntry(entry);
			int len = 0;
			byte data[] = new byte[1024];
			while ((len = in.read(data)) != -1) {
				zos.write(data, 0, len);
			}
			in.close();
		}
	}

	/**
	 * Builds the zip in two phases. The first writes report and data source entries and collects
	 * the ReportCommands.xml text, and any exception there switches to an error document. The
	 * second always writes ReportCommands.xml last, closes the zip and base64-encodes it into
	 * encodedData; reportRunState reflects only the first phase.
	 */
	private ByteArrayOutputStream buildReportPackage() {
		this.built = false;
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		dateFormat.format(new Date());
		// 用于用户扩展方法，运行报表是否成功
		String errorMessage = "";
		// The user extension receives the engine and parameters before any report hook is called
		// in writeReportEntries.
		if (this.userExpand != null) {
			this.userExpand.ReportEngine = this;
			this.userExpand.ReportParams = this.params;
		}
		// 报表数据包
		ByteArrayOutputStream reportStream = new ByteArrayOutputStream();
		ZipOutputStream reportsZos = new ZipOutputStream(reportStream);
		// 输出字符编码
		String outcharset = ReportInitPathFactory.outCharset;
		if (outcharset == null || outcharset.length() <= 0) {
			outcharset = "GB2312";
		}
		StringBuffer reportBuffer = new StringBuffer(new StringBuffer(
				"<?xml version=\"1.0\" encoding=\"").append(outcharset).append(
				"\" ?>").toString());
		reportBuffer.append("<SysReports Sysversion=\"");
		// 添加Report版本号
		reportBuffer.append(this.reportProjectManager.getMaxReportCount());
		reportBuffer.append("\" InstanceID=\"");
		reportBuffer.append(this.instanceId);
		reportBuffer.append("\" HosAddress=\"");
		reportBuffer.append(TextFileUtil.escapeXml(LicenseChecker.serverHost));
		reportBuffer.append("\" Port=\"");
		reportBuffer.append(LicenseChecker.serverPort);
		reportBuffer.append("\" ContextPath=\"");
		reportBuffer.append(LicenseChecker.appName);
		reportBuffer.append("\" PageType=\"0\"");
		// errorBuffer copies the header up to PageType, so the error document carries the same
		// attributes but with ServerError true and no ProductType.
		StringBuffer errorBuffer = new StringBuffer("");
		errorBuffer.append(reportBuffer);
		reportBuffer.append(" ServerError=\"false\"");
		reportBuffer.append(" ProductType=\"");
		reportBuffer.append(this.reportProjectManager.getProductType());
		reportBuffer.append("\" >");
		boolean errored = false;
		ReportWrapper reportInfo = null;
		try {
			// 判断IP地址
			boolean findLocal = this.ipAllowed;
			if (!findLocal) {
				throw new java.lang.Exception(
						"Error IP address，trial edition only allow visit use ip address:127.0.0.1 !");
			}
			if (LicenseChecker.isDisabled()) {
				if (!this.ipAllowed) {
					throw new java.lang.Exception(
							"Error IP address，trial edition only allow visit use ip address:127.0.0.1 !");
				}
			}
			// 生成参数
			StringBuffer paramBuffer = new StringBuffer("");
			// 生成方法
			StringBuffer functionBuffer = new StringBuffer("");
			// 将控制参数首先加入到参数列表中
			paramBuffer.append(buildControlParamsXml());
			// Reports are processed before data sources because writeReportEntries changes source
			// states and removes cached sources, which decides what writeDataSourceEntry writes.
			reportBuffer.append("<Reports>");
			Iterator valueList = this.reports.values().iterator();
			while (valueList.hasNext()) {
				reportInfo = (ReportWrapper) valueList.next();
				this.writeReportEntries(reportsZos, reportInfo);
				reportBuffer.append(reportInfo.toXml());
				paramBuffer.append(buildParamsXml(reportInfo));
				functionBuffer.append(this.buildFunctionsXml(reportInfo));
			}
			reportBuffer.append("</Reports>");
			reportBuffer.append("<DataSourceSets>");
			// 加入数据源数据，以及定义
			valueList = this.dataSources.values().iterator();
			while (valueList.hasNext()) {
				DataSourceFace dataSource = (DataSourceFace) valueList.next();
				// 获取数据源数据文件
				this.writeDataSourceEntry(reportsZos, dataSource);
				reportBuffer.append(dataSource.SourceToXml());
			}
			reportBuffer.append("</DataSourceSets>");
			reportBuffer.append("<Params>");
			reportBuffer.append(paramBuffer);
			reportBuffer.append("</Params>");
			reportBuffer.append("<Functions>");
			reportBuffer.append(functionBuffer);
			reportBuffer.append("</Functions>");
			reportBuffer.append("</SysReports>");
		} catch (java.lang.Exception ex) {
			errored = true;
			errorBuffer.append(" ServerError=\"true\"");
			errorBuffer.append(" >");
			errorBuffer.append("<ErrorMessage>");
			// The exception message is base64-encoded from its platform-default bytes; a null
			// message is appended as the text null.
			String message = ex.getMessage();
			errorMessage = message;
			if (message != null)
				message = encoder.encode(message.getBytes());
			errorBuffer.append(message);
			errorBuffer.append("</ErrorMessage>");
			errorBuffer.append("</SysReports>");
		}
		try {
			// 生成报表数据包
			ByteArrayOutputStream reportDataOut = new ByteArrayOutputStream();
			if (!errored) {
				reportDataOut.write(reportBuffer.toString().getBytes(outcharset));
			} else {
				reportDataOut.write(errorBuffer.toString().getBytes(outcharset));
			}
			ByteArrayInputStream inputStream = new ByteArrayInputStream(
					reportDataOut.toByteArray());
			// ReportCommands.xml is added after every other entry, and closing the zip then
			// finishes the archive in reportStream.
			ZipEntry reportDataEntry = new ZipEntry("ReportCommands.xml");
			reportsZos.putNextEntry(reportDataEntry);
			int len = 0;
			byte data[] = new byte[1024];
			while ((len = inputStream.read(data)) != -1) {
				reportsZos.write(data, 0, len);
			}
			inputStream.close();
			reportsZos.close();
			if (ReportLogger.levelThreeEnabled) {
				ReportLogger.printReport("All success!");
			}
			// 赋值报表数据，进行base64编码
			this.encodedData.reset();
			// The zip bytes pass through normalizeBytes before base64 encoding. encodedData is
			// reset first so a rebuild does not append to old data.
			this.encoder.encodeBuffer(new ByteArrayInputStream(TextFileUtil
					.normalizeBytes(reportStream.toByteArray(), reportStream.size())),
					this.encodedData);
			// 存在自动运行的报表时生成预处理文件
			if (hasAutoRunReports()) {
				ByteArrayOutputStream tempReportStream = new ByteArrayOutputStream();
				tempReportStream.write(reportStream.toByteArray());
				this.autoBindReports(tempReportStream);
			}
			this.encodedData.close();
		} catch (java.lang.Exception ex) {
			ReportLogger.printReport(new StringBuffer("run error:").append(ex)
					.toString());
		}
		// The HTML page is rebuilt and built set to true even when the second phase failed, so the
		// getters then return whatever encodedData holds.
		buildHtmlPage();
		this.built = true;
		if (ReportLogger.levelThreeEnabled) {
			ReportLogger.printReport("Return data of request successfully.");
		}
		this.reportRunState = errored ? false : true;
		if (this.userExpand != null) {
			// The extension's state hook sees the first report in the map and the first-phase
			// message, which is empty on success.
			this.userExpand.PrepareReport = new SysReportInfo(
					getFirstReport(), 0);
			this.userExpand.reportRunState(!errored, errorMessage);
		}
		return this.encodedData;
	}

	private ByteArrayOutputStream buildHtmlPage() {
		StringBuffer buffer = new StringBuffer("");
		this.htmlData.reset();
		try {
			// 加入Html页面容器
			buffer.append("<Html> <head> <title>report</title> </head>");
			buffer
					.append("<body  Leftmargin=0 topmargin=0  rightmargin=\"0\" bottommargin=\"0\">");
			buffer.append("<table width=\"100%\" height=\"100%\">");
			buffer.append("<tr height=\"100%\"><td valign=\"top\">");
			// 加入标签库代码
			buffer.append("<sysreport:ReportView />");
			buffer.append("<OBJECT ");
			buffer.append(" id=\"SysReportViewer\" ");
			buffer.append(" classid=\"clsid:0E0F9E58-9524-4509-B71C-A06DE56A6D0B\" ");
			String fullAppName = new StringBuffer("http://").append(
					LicenseChecker.serverHost).toString();
			// 非默认端口时加入端口号
			if (!"80".equalsIgnoreCase(LicenseChecker.serverPort)) {
				fullAppName = new StringBuffer(fullAppName).append(":").append(
						LicenseChecker.serverPort).toString();
			}
			fullAppName = new StringBuffer(fullAppName).append(
					LicenseChecker.appName).toString();
			buffer.append(new StringBuffer(" codebase=\"")
					.append(TextFileUtil.escapeXml(fullAppName))
					.append(
							"/sysreport/viewer/MaxReportViewer.cab#version=")
					.append(
							ReportInitPathFactory.viewerVersion)
					.append("\"").toString());
			buffer.append(" width=\"100%\" ");
			buffer.append(" height=\"100%\" ");
			buffer.append(">  </OBJECT> ");
			// 用于存放报表数据的位置
			buffer
					.append("<textarea id=\"SysReportViewer_Data\" style=\"display:none\">");
			// The markup uses the platform default charset of getBytes, and the base64 package is
			// copied as is into the hidden textarea that the script passes to the viewer's
			// ReportInit.
			htmlData.write(buffer.toString().getBytes());
			htmlData.write(this.encodedData.toByteArray());
			buffer = new StringBuffer("");
			buffer.append("</textarea> ");
			buffer.append("<SCRIPT LANGUAGE=\"JavaScript\"> ");
			buffer.append(" try {");
			buffer
					.append("     document.SysReportViewer.InitApplication(window,document); ");
			buffer
					.append("     document.SysReportViewer.ReportInit(document.all[\"SysReportViewer_Data\"].value); ");
			buffer.append("  }catch(ex) {");
			buffer
					.append("   alert(\"Install ActiveX error! Please check your IE setting.\");");
			buffer.append("   window.close();");
			buffer.append("  }");
			buffer.append("</SCRIPT> ");
			buffer.append("</td></tr></table></body></html>");
			htmlData.write(buffer.toString().getBytes());
			htmlData.close();
		} catch (Exception ex) {
		}
		return this.htmlData;
	}

	/**
	 * Before a build this renders the page around the current, possibly empty, encodedData without
	 * building the package.
	 */
	public ByteArrayOutputStream getoutHtmlFileData() {
		if (this.built) {
			return this.htmlData;
		} else {
			return buildHtmlPage();
		}
	}

	// 真正的生成报表数据包
	public ByteArrayOutputStream outEncodeData() {
		// The package is built only once, but loadReport clears reportsBuilt, so inserting another
		// report forces a rebuild on the next call. The user extension receives the HTML page on
		// every call, and its exceptions are ignored.
		if (ReportLogger.levelTwoEnabled) {
			ReportLogger.printReport("Starting bind reports.");
		}
		if (!this.reportsBuilt) {
			this.buildReportPackage();
			this.reportsBuilt = true;
		}
		// 通知用户报表完成
		if (this.userExpand != null) {
			try {
				this.userExpand.outpreparedReporttoHtml(this.getoutHtmlFileData());
			} catch (Exception ex) {
			}
		}

		if (ReportLogger.levelThreeEnabled) {
			ReportLogger
					.printReport("=====================Begin Out Data=======================");
		}
		if (ReportLogger.levelThreeEnabled) {
			// At the most detailed log level the whole base64 package is written to the log.
			ReportLogger.printReport(encodedData.toString());
		}
		if (ReportLogger.levelThreeEnabled) {
			ReportLogger
					.printReport("=====================End   Out Data=======================");
		}
		if (ReportLogger.levelTwoEnabled) {
			ReportLogger.printReport("Reports bind finished.");
		}
		return this.encodedData;
	}

	/**
	 * True as soon as one report has a run mode above zero; the loop stops at that report.
	 */
	private boolean hasAutoRunReports() {
		boolean findReport = false;
		Iterator valueList = this.reports.values().iterator();
		while (valueList.hasNext()) {
			ReportWrapper reportInfo = (ReportWrapper) valueList.next();
			if (reportInfo.getRunMode() > 0) {
				findReport = true;
			}
			if (findReport) {
				break;
			}
		}
		return findReport;
	}

	/**
	 * Writes the finished package to a temporary .tda file in the first report's history directory
	 * and reopens it as a zip. For each auto-run report without a usable cache, or for all of them
	 * in modeOne, it builds a package at the cache path with that report's .yrf entry, its used
	 * sources' .xml entries and a ReportCommands.xml limited to that report.
	 */
	private void autoBindReports(ByteArrayOutputStream reportStream)
			throws Exception {
		// 生成随机数
		String randomKey = new StringBuffer(new Long(
				System.currentTimeMillis()).toString().substring(5)).append(
				new Double(Math.random()).toString().substring(2, 5)).toString();
		// 使用第一个报表的历史目录存放临时文件
		ReportWrapper reportInfo = getFirstReport();
		// hasAutoRunReports guarantees the map is not empty, so a first report exists, though it
		// need not be an auto-run one.
		String historyPath = reportInfo.getHistoryDir();
		File historyFile = new File(historyPath);
		// mkdir creates only the last directory level of the history path.
		if (!historyFile.exists()) {
			historyFile.mkdir();
		}
		// The name is history dir, datatemp, a key and .tda. The key is the millisecond time from
		// its sixth digit plus three random digits; for example 1700000012345 and 0.4567 give
		// 00012345456.
		String zipPathName = new StringBuffer(historyPath).append("datatemp")
				.append(randomKey).append(".tda").toString();
		FileOutputStream fo = new FileOutputStream(zipPathName);
		fo.write(reportStream.toByteArray());
		fo.close();
		// 打开生成的ZIP文件
		ZipFile currentZip = new ZipFile(zipPathName);
		Iterator valueList = this.reports.values().iterator();
		while (valueList.hasNext()) {
			reportInfo = (ReportWrapper) valueList.next();
			// 如果不是自动运行报表，那么不处理
			if (reportInfo.getRunMode() > 0) {
				// 用户扩展方法
				if (this.userExpand != null) {
					this.userExpand.PrepareReport = new SysReportInfo(
							reportInfo, 0);
					// preparedReportAfter may set a new history id, which becomes the remark and
					// so decides both the cache check and the file name below.
					this.userExpand.preparedReportAfter(reportInfo
							.getReportName());
					reportInfo.setRemark(this.userExpand.ReportHisid);
				}
				if (!hasReadyReportFile(reportInfo) || this.modeOne) {
					boolean autoRunSql = reportInfo.getAutoRunType() == 1;
					// 生成报表数据文件头
					StringBuffer reportBuffer = new StringBuffer(
							"<?xml version=\"1.0\" encoding=\"GB2312\" ?>");
					reportBuffer.append("<SysReports Sysversion=\"");
					// 添加Report版本号
					reportBuffer
							.append(this.reportProjectManager.getMaxReportCount());
					reportBuffer.append("\" InstanceID=\"");
					reportBuffer.append(this.instanceId);
					reportBuffer.append("\" HosAddress=\"");
					reportBuffer.append(TextFileUtil.escapeXml(LicenseChecker.serverHost));
					reportBuffer.append("\" Port=\"");
					reportBuffer.append(LicenseChecker.serverPort);
					reportBuffer.append("\" ContextPath=\"");
					reportBuffer.append(LicenseChecker.appName);
					reportBuffer.append("\" PageType=\"0\"");
					reportBuffer.append(" ServerError=\"false\"");
					reportBuffer.append(" ProductType=\"");
					reportBuffer.append(this.reportProjectManager
							.getProductType());
					reportBuffer.append("\" >");
					reportBuffer.append("<Reports>");
					reportBuffer.append(reportInfo.toXml());
					// 生成参数
					StringBuffer paramBuffer = new StringBuffer("");
					// 生成方法
					StringBuffer functionBuffer = new StringBuffer("");
					// 将控制参数首先加入到参数列表中
					paramBuffer.append(buildControlParamsXml());
					paramBuffer.append(buildParamsXml(reportInfo));
					functionBuffer.append(buildFunctionsXml(reportInfo));
					reportBuffer.append("</Reports>");
					reportBuffer.append("<DataSourceSets>");
					String zipPath = getReportFilePath(reportInfo);
					// 添加报表文件
					String zipEntryName = new StringBuffer(reportInfo
							.toString()).append(this.yrfExtension).toString();
					// The cache is a zip written at the .yhp or .yhd path. writeReportEntries
					// later sends a .yhp file whole and opens a .yhd file as a zip.
					FileOutputStream fileOutput = new FileOutputStream(zipPath);
					ZipOutputStream zos = new ZipOutputStream(fileOutput);
					// 拷贝报表文件
					this.copyZipEntries(currentZip, zos, zipEntryName);
					reportInfo.resetUseSourceIndex();
					// 将报表所需要的数据源拷入
					while (!reportInfo.hasUseSource()) {
						String useSourceName = reportInfo.getUseSourceName();
						if (useSourceName != null) {
							useSourceName = useSourceName.toLowerCase();
						}
						String sourceEntryName = new StringBuffer(
								useSourceName).append(this.xmlExtension)
								.toString();
						DataSourceFace dataSource = (DataSourceFace) this.dataSources
								.get(useSourceName);
						// Data of each used source is copied from the temporary zip, and a source
						// with no entry there is skipped by copyZipEntries.
						copyZipEntries(currentZip, zos, sourceEntryName);
						reportBuffer.append(dataSource.SourceToXml());
						reportInfo.nextUseSource();
					}
					reportBuffer.append("</DataSourceSets>");
					reportBuffer.append("<Params>");
					reportBuffer.append(paramBuffer);
					reportBuffer.append("</Params>");
					reportBuffer.append("<Functions>");
					reportBuffer.append(functionBuffer);
					reportBuffer.append("</Functions>");
					reportBuffer.append("</SysReports>");
					// 生成报表数据包
					ByteArrayOutputStream reportDataOut = new ByteArrayOutputStream();
					reportDataOut.write(reportBuffer.toString().getBytes("GB2312"));
					ByteArrayInputStream inputStream = new ByteArrayInputStream(
							reportDataOut.toByteArray());
					ZipEntry reportDataEntry = new ZipEntry(
							"ReportCommands.xml");
					zos.putNextEntry(reportDataEntry);
					int len = 0;
					byte data[] = new byte[1024];
					while ((len = inputStream.read(data)) != -1) {
						zos.write(data, 0, len);
					}
					inputStream.close();
					zos.close();
					fileOutput.close();
					// Only auto-run type 1 caches are handed to SysReportTool.reportAutoBind,
					// after the file has been closed.
					if (autoRunSql) {
						SysReportTool.reportAutoBind(zipPath);
					}
				}
			}
		}
		// The temporary zip is closed before its file is deleted.
		currentZip.close();
		File deleteFile = new File(zipPathName);
		deleteFile.delete();
	}

	// ///////////////////////////////////////////////////////////////////
	// 特殊属性与用户交互代码区

	// 设置使用Request模式
	public void UseRequest(boolean config) {
		// Chooses where BindReports stores the engine: the request when true, the session
		// otherwise.
		this.useRequest = config;
	}

	// 将引擎保存到请求或Session中
	public void BindReports() {
		// 使用Request的模式
		if (this.useRequest) {
			// Both modes use the same attribute name, and both need the request passed to the
			// request constructor.
			this.request.setAttribute("Session_Sys_Report_InstanceEngine",
					this);
		} else {
			// 使用Session的模式
			HttpSession session = this.request.getSession();
			session.setAttribute("Session_Sys_Report_InstanceEngine", this);
		}
	}

	// 以字符串返回报表数据
	public StringBuffer toStringBuffer() {
		StringBuffer result = new StringBuffer("");
		ByteArrayOutputStream outputData = null;
		// Returns the base64 text of the package using the platform default charset of toString,
		// building it first when no build has finished.
		if (this.built) {
			outputData = this.encodedData;
		} else {
			outputData = this.outEncodeData();
		}
		if (outputData != null) {
			result.append(outputData.toString());
		}
		return result;
	}

	public ByteArrayOutputStream getoutEncodeData() {
		ByteArrayOutputStream output = null;
		// built becomes true only at the end of a build, so this returns the cached buffer or
		// builds through outEncodeData.
		if (this.built) {
			output = this.encodedData;
		} else {
			output = this.outEncodeData();
		}
		return output;
	}

	// 设置参数实例
	public void setParams(SysReportsParamsFace params) {
		// Parameters must be set before the build; parameter XML, control parameters, data source
		// SQL and the user extensions all read this field.
		this.params = params;
	}

	public SysReportsParamsFace getReportEngineParams() {
		return this.params;
	}

	// //////////////////////////////////////////////////////////////////////
	// 辅助的设置函数
	// 初始化服务端信息
	public void initServerInfo() {
		// Host, port and context path are written to static LicenseChecker fields. The last engine
		// to run this therefore sets them for all engines, including the HTML codebase URL, and a
		// context path of / is stored as empty.
		if (this.request != null) {
			LicenseChecker.serverHost = request.getServerName();
			this.serverHostBytes = LicenseChecker.serverHost.getBytes();
			LicenseChecker.serverPort = Integer.toString(request
					.getServerPort());
			String appName = request.getContextPath();
			if (appName.equalsIgnoreCase("/")) {
				appName = "";
			}
			if (appName == null) {
				appName = "";
			}
			LicenseChecker.appName = appName;
			this.remoteAddr = request.getRemoteAddr();
		}
		// Without a client address the server host is used, and the loopback literal when that is
		// also null.
		if (this.remoteAddr == null || this.remoteAddr.length() <= 0) {
			this.remoteAddr = LicenseChecker.serverHost;
		}
		if (this.remoteAddr == null) {
			this.remoteAddr = "127.0.0.1";
		}
		// clientAddress keeps the plain address, while remoteAddr is replaced by its base64 form,
		// which is what the fixed literal below is compared with.
		this.clientAddress = this.remoteAddr;
		this.remoteAddr = this.encoder.encode(this.remoteAddr.getBytes());
		if ("MTI3LjAuMC4x" != null) {
			this.ipAllowed = "MTI3LjAuMC4x".equalsIgnoreCase(this.remoteAddr);
		} else {
			this.ipAllowed = true;
		}
		// When LicenseChecker.isDisabled() is true, ipAllowed is instead decided by comparing the
		// server host with the value from the report info manager, which loadInitPaths sets up
		// before this call in both constructors that use it.
		LicenseChecker.getBlank();
		if (LicenseChecker.isDisabled()) {
			this.ipAllowed = LicenseChecker.serverHost
					.equalsIgnoreCase(this.reportInfoManager.reportInfo
							.getMaxReportLocal());
		}
	}

	// 获取应用程序名称
	public String getContextpath() {
		// Returns the static context path shared by all engines, which is empty for the root
		// context.
		return LicenseChecker.appName;
	}

	// 设置数据编码
	public void setChartsetEncode(String pageCharset, String dataEncode,
			int encodeType) {
		// Type 1 sets the source charsets used for data sources loaded afterwards, and type 2 the
		// output charsets; other types are ignored.
		if (encodeType == 1) {
			this.sourceCharset = pageCharset;
			this.sourceEncode = dataEncode;
		} else if (encodeType == 2) {
			this.outputCharset = pageCharset;
			this.outputEncode = dataEncode;
		}
	}

	// 获取引擎中的第一个报表对象
	private ReportWrapper getFirstReport() {
		// Returns null when no report has been inserted.
		ReportWrapper reportInfo = null;
		Iterator valueList = this.reports.values().iterator();
		if (valueList.hasNext()) {
			reportInfo = (ReportWrapper) valueList.next();
		}
		return reportInfo;
	}

	// 返回报表生成的运行状态
	public boolean reportRunState() {
		// Stays false until a build finishes its first phase without an exception; a failure while
		// writing the zip or HTML does not change it.
		return this.reportRunState;
	}

	// 获取SQL面板语句查询时间
	public int getReportQueryTimeOut() {
		return this.queryTimeout;
	}

	// 设置SQL面板语句查询时间
	public void setReportQueryTimeOut(int querytime) {
		// Zero or negative values are ignored and keep the previous timeout, which starts at the
		// configured default.
		if (querytime > 0) {
			this.queryTimeout = querytime;
		}
	}

}

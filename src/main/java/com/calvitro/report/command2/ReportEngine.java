/*
 * Collects report definitions and their data sources into one per-request engine, then packs them
 * into an in-memory zip for a client-side viewer. insertReport loads each report through
 * loadReport, which also registers the report's data sources in a shared map with a state of 1, 2
 * or 3. buildOutput then walks reports and sources and writes structure files, cached files or
 * freshly queried XML into the zip. It writes a ReportCommands.xml manifest last, XOR-transforms
 * and Base64-encodes the zip into outBuffer, and wraps that text in an HTML page. The public
 * getters build this output lazily on first use and reuse it while outputReady is true.
 */
package com.calvitro.report.command2;

import com.calvitro.codec.util.TextUtil;
import com.calvitro.codec.util.LicenseConfig;
import com.calvitro.designer.command2.ReportProjectManager;
import com.calvitro.designer.command2.ReportWrapper;
import com.calvitro.designer.command2.FunctionInfo;
import com.calvitro.designer.command2.ParamInfo;
import com.calvitro.designer.command2.SoftdogReportChecker;
import com.calvitro.designer.command2.ReportRegistry;
import com.calvitro.designer.command2.DataSourceWrapper;
import com.calvitro.app.logging.ReportLog;
import com.calvitro.app.xml.QueryDataSource;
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
 * Holds state for one rendering pass, so an instance is meant to be filled with reports and
 * parameters, have its output built once, and then be read; server host, port and alias live in
 * static LicenseConfig fields shared by every instance.
 */
public class ReportEngine implements SysReportEngineFace {
	// 报表命令
	private Map reports = null;
	// 挂起的报表
	private Map pendingReports = new MaxLinkedHashMap();
	// 客户请求
	private HttpServletRequest request = null;
	private HttpServletResponse response = null;
	// 数据源数据
	private Map dataSources = null;
	// 预览或导出的报表文件扩展名
	private String packedReportSuffix = ".yhp";
	// 带结构的报表数据文件扩展名
	private String reportFileSuffix = ".yrf";
	// 数据源对应的XML数据文件扩展名
	private String xmlSuffix = ".xml";
	// 数据源对应SQL语句的文件扩展名
	private String sqlSuffix = ".sql";
	// 历史报表定义文件扩展名
	private String dataFileSuffix = ".yhd";

	// 数据源输入参数
	private SysReportsParamsFace params = null;
	// 报表方案管理
	private ReportProjectManager reportManager = ReportProjectManager.getInstance();
	// 证书信息
	private SoftdogReportChecker licenseManager = null;
	// 运行实例ID
	private String instanceId = new StringBuffer()
			.append(new Long(System.currentTimeMillis()).toString().substring(
					9, 13)).append(
					new Double(Math.random()).toString().substring(2, 5))
			.toString();
	// BASE64编码器
	private BASE64Encoder base64Encoder = new BASE64Encoder();
	// 服务器地址
	private byte[] hostBytes = null;

	// 引擎是否保存在请求中(否则保存在会话中)
	private boolean useRequest = false;
	// 报表数据的字符集(用于传送到客户端)
	private String dataCharset = null;
	// 远程主机地址
	public String remoteAddress = "";
	// 远程客户端地址
	public String clientAddress = "";
	// 远程地址是否允许连接
	private boolean ipAllowed = false;
	// 报表是否总是在服务器端运行
	private boolean runAlways = false;

	// 用户实现二次开发的类
	private ReportEngineUserExpand userExpand = null;
	// 报表是否已经绑定
	private boolean reportsBound = false;
	// 数据输出是否已经准备好
	private boolean outputReady = false;
	// 返回数据
	private ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
	// 返回报表用的HTML文件数据
	private ByteArrayOutputStream htmlBuffer = new ByteArrayOutputStream();
	// 数据源数据的字符集
	private String dataCharsetEncode = null;
	// 数据文件的字符集
	private String sourceCharset = null;
	// 数据文件的字符集
	private String sourceCharsetEncode = null;
	// 报表绑定后,数据是否生成成功
	private boolean reportRunState = false;
	// 查询超时设定时间
	private int queryTimeOut = ReportInitPathFactory.defaultQueryTimeOut;

	/**
	 * Called from every constructor; it creates fresh report and data source maps and copies the
	 * configured charsets, which later setChartsetEncode calls may override.
	 */
	private void initState() {
		// 设置数据集的字符集
		dataCharset = ReportInitPathFactory.dataCharset;
		dataCharsetEncode = ReportInitPathFactory.dataCharsetEncode;
		sourceCharset = ReportInitPathFactory.sourceCharset;
		sourceCharsetEncode = ReportInitPathFactory.sourceCharsetEncode;
		reports = new com.calvitro.engine.control.autoclass.MaxLinkedHashMap();
		dataSources = new com.calvitro.engine.control.autoclass.MaxLinkedHashMap();
		licenseManager = SoftdogReportChecker.getInstance();
	}

	/**
	 * With no request, refreshServerInfo falls back to the static server host already held in
	 * LicenseConfig to decide ipAllowed.
	 */
	public ReportEngine() {
		runAlways = false;
		ipAllowed = false;
		loadUserExpand();
		initState();
		refreshServerInfo();
		outputReady = false;
	}

	/**
	 * Mode 1 makes reports always run on the server and also sets ipAllowed, so no address check
	 * follows; mode 0 or any other value leaves both false. This constructor never calls
	 * refreshServerInfo.
	 */
	public ReportEngine(int mode) {
		if (ReportLog.threeLowBitsSet) {
			com.calvitro.app.logging.ReportLog
					.logMessage("Starting report engine;the mode of running:"
							+ mode);
		}
		if (mode == 0) {
			runAlways = false;
		} else if (mode == 1) {
			runAlways = true;
		} else {
			runAlways = false;
		}
		ipAllowed = runAlways;
		loadUserExpand();
		initState();
		outputReady = false;
	}

	/**
	 * Keeps the request and response so refreshServerInfo can read host, port, context path and
	 * client address, and so BindReports can store the engine later.
	 */
	public ReportEngine(HttpServletRequest request,
			HttpServletResponse response) {
		if (ReportLog.threeLowBitsSet) {
			ReportLog.logMessage("Starting report engine.");
		}
		runAlways = false;
		this.request = request;
		this.response = response;
		loadUserExpand();
		initState();
		refreshServerInfo();
		outputReady = false;
	}

	/**
	 * Instantiates the configured extension class by reflection; a missing class, a failing
	 * no-argument constructor or an object of another type all leave userExpand null, and every
	 * later hook is then skipped.
	 */
	private void loadUserExpand() {
		try {
			// 用户预留接口
			String className = ReportInitPathFactory.engineUserExpandClass;
			if (ReportLog.threeLowBitsSet) {
				ReportLog.logMessage("EngineUserExpand Class:" + className);
			}
			Class cls = Class.forName(className);
			Object obj = cls.newInstance();
			if (obj instanceof ReportEngineUserExpand) {
				userExpand = (ReportEngineUserExpand) obj;
			}
		} catch (Exception ee) {
			userExpand = null;
		}

	}

	/**
	 * Registers each data source the report uses and then the report itself; an exception part way
	 * through is logged, so sources already inserted stay even though the report is not added.
	 */
	private void loadReport(ReportWrapper report, String reportName) {
		outputReady = false; // 数据未准备好
		if (report != null) {
			try {
				report.resetUseSourceIndex();
				// The loop runs while hasMoreUseSources() returns false, advancing with
				// nextUseSource(); createUseSource may return null, and such entries are skipped.
				while (!report.hasMoreUseSources()) {
					DataSourceWrapper data = report.createUseSource();
					if (data != null) {
						DataSourceFace dataSource = new QueryDataSource(report
								.getProjectName(), data);
						// State 1 means the source is queried live; auto-run reports mark it 3 for
						// run type 1 or 2 otherwise, and writeReportEntry later keeps, drops or
						// resets these states.
						dataSource.setState(1);
						if (report.getAutoRun() > 0) {
							// 自动运行的报表按运行类型设置数据源状态
							if (report.getAutoRunType() == 1) {
								dataSource.setState(3);
							} else {
								dataSource.setState(2);
							}
						}
						// Charset type 1 is the data charset and type 2 the source-file charset,
						// matching setChartsetEncode below.
						dataSource.setChartsetEncode(dataCharset,
								dataCharsetEncode, 1);
						dataSource.setChartsetEncode(sourceCharset,
								sourceCharsetEncode, 2);
						if (ReportLog.threeLowBitsSet) {
							ReportLog.logMessage("The mode of data source:"
									+ dataSource.getState());
						}
						if (ReportLog.twoLowBitsSet) {
							ReportLog.logMessage("The coding of report data source:"
									+ dataCharset
									+ " ->"
									+ dataCharsetEncode);
						}
						// Goes through insertDataSource, so a source already registered under the
						// same key by an earlier report is replaced only if the new state is not
						// higher.
						insertDataSource(dataSource);
					}
					report.nextUseSource();
				}

				reports.put(report.getReportName(), report);
				if (ReportLog.twoLowBitsSet) {
					ReportLog.logMessage("Load report success:" + reportName);
				}
				// Counts every successfully loaded report in a static counter shared across
				// engines.
				LicenseConfig.counter++;
			} catch (Exception ee) {
				ReportLog.logMessage("Load report:" + reportName + " error:"
						+ ee);
			}
		} else {
			ReportLog.logMessage("ill report name:" + reportName);
		}

	}

	/**
	 * With an empty project name this falls back to a lookup by report name alone; a null or empty
	 * report name is only logged.
	 */
	public void insertReport(String projectName, String reportName) {
		if (reportName != null && reportName.length() > 0) {
			if (projectName != null && projectName.length() > 0) {
				ReportRegistry projectReports = reportManager
						.getReports(projectName);
				// getReports(projectName) is dereferenced directly, so the project must be known
				// to the report manager.
				ReportWrapper report = projectReports.getReport(reportName);
				loadReport(report, reportName);
			} else {
				insertReport(reportName);
			}
		} else {
			ReportLog.logMessage("ill report name:" + reportName);
		}
	}

	public void insertReport(String reportName) {
		if (reportName != null && reportName.length() > 0) {

			ReportWrapper report = reportManager.findReport(reportName);
			loadReport(report, reportName);
		} else {
			ReportLog.logMessage("ill report name:" + reportName);
		}
	}

	public void removeReport(String reportName) {
		if (reportName != null && reportName.length() > 0) {
			reportName = reportName.toLowerCase();
			reports.remove(reportName);
		}
	}

	/**
	 * A valid name always yields a SysReportInfo with flag 1, even when no report is stored under
	 * it and the wrapped report is null; an empty name yields null with flag 0.
	 */
	public SysReportInfo getReport(String reportName) {
		if (reportName != null && reportName.length() > 0) {
			reportName = reportName.toLowerCase();
			return new SysReportInfo((ReportWrapper) reports.get(reportName), 1);
		} else {
			return new SysReportInfo(null, 0);
		}
	}

	/**
	 * 增加/更新数据源:同名数据源已存在时,新数据源的状态值不大于已有数据源的状态值才覆盖
	 */
	public void insertDataSource(DataSourceFace dataSource) {
		// A null source is ignored. When a source with the same key exists, the incoming one wins
		// only if its state is less than or equal: existing state 2 and incoming 1 replaces it,
		// incoming 3 keeps the old one.
		if (dataSource == null)
			return;
		DataSourceFace tempSource = (DataSourceFace) dataSources
				.get(dataSource.toString());
		boolean isReplace = (tempSource == null);
		if (!isReplace) {
			isReplace = (dataSource.getState() <= tempSource.getState());
		}
		if (isReplace) {
			dataSources.put(dataSource.toString(), dataSource);
		}
	}

	public void removeDataSource(String dataSourceName) {
		if (dataSourceName != null && dataSourceName.length() > 0) {
			dataSourceName = dataSourceName.toLowerCase();
			dataSources.remove(dataSourceName);
		}
	}

	public DataSourceFace getDataSource(String dataSourceName) {
		if (dataSourceName != null && dataSourceName.length() > 0) {
			dataSourceName = dataSourceName.toLowerCase();
			return (DataSourceFace) dataSources.get(dataSourceName);
		} else {
			return null;
		}
	}

	/**
	 * Both loaders silently do nothing when no source is registered under the lower-cased name.
	 */
	public void loadFromResultSet(String dataSourceName, ResultSet resultSet) {
		DataSourceFace dataSource = getDataSource(dataSourceName);
		if (dataSource == null)
			return;
		dataSource.loadFromResultSet(resultSet);
	}

	public void loadFromXmlFile(String dataSourceName, String xmlFileName) {
		DataSourceFace dataSource = getDataSource(dataSourceName);
		if (dataSource == null)
			return;
		dataSource.loadFromXmlFile(xmlFileName);
	}

	/**
	 * Emits one parameter element per report parameter, valued from params (non-strict lookup) or
	 * an empty string when no params were set; an exception stops the loop and returns what was
	 * built so far.
	 */
	private StringBuffer buildParamsXml(ReportWrapper report) {
		StringBuffer xml = new StringBuffer("");
		try {
			String paramValue = "";
			ParamInfo param = null;
			report.resetReportParamIndex();
			while (!report.hasMoreReportParams()) {
				param = report.createReportParam();
				paramValue = "";
				if (params != null) {
					paramValue = params.getParamValue(param.getParamName(),
							false);
				}
				param.setValue(paramValue);
				xml.append(param.toXml());
				report.nextReportParam();
			}
		} catch (Exception ee) {
			ReportLog.logMessage("ill parameter:" + ee);
		}
		return xml;
	}

	/**
	 * Every request parameter whose lower-cased name starts with report_control becomes a Param of
	 * Type 2, e.g. REPORT_CONTROL_Page is emitted as report_control_page; the value is also
	 * fetched with the lower-cased name.
	 */
	private StringBuffer buildControlParamsXml() {
		StringBuffer xml = new StringBuffer("");
		if (params == null)
			return xml;
		Enumeration enu = params.getParamNames();
		String paramName = "";
		String paramValue = "";
		while (enu.hasMoreElements()) {
			paramName = (String) enu.nextElement();
			if (paramName != null && paramName.length() > 0) {
				paramName = paramName.toLowerCase();
				if (paramName.startsWith("report_control")) {
					paramValue = params.getReportparam(paramName);
					// 生成报表控制参数
					xml.append("<Param Name=\"");
					xml.append(escapeXmlAttribute(paramName));
					xml.append("\" DisplayName=\"");
					xml.append("ControlParams");
					xml.append("\" Type=\"");
					xml.append("2");
					xml.append("\" Value=\"");
					xml.append(escapeXmlAttribute(paramValue));
					xml.append("\" />");
				}
			}
		}
		return xml;
	}

	/**
	 * Replaces the five XML special characters with entities so names and values cannot break out
	 * of the attribute, e.g. a<b" becomes a&lt;b&quot;; null is returned unchanged.
	 */
	private static String escapeXmlAttribute(String value) {
		if (value == null)
			return null;
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Same iteration pattern as the parameters: stops when hasMoreReportFunctions() reports true,
	 * and logs an exception, returning the partial XML.
	 */
	private StringBuffer buildFunctionsXml(ReportWrapper report) {
		StringBuffer xml = new StringBuffer("");
		try {
			report.resetReportFunctionIndex();
			while (!report.hasMoreReportFunctions()) {
				FunctionInfo function = report.createReportFunction();
				xml.append(function.toXml());
				report.nextReportFunction();
			}
		} catch (Exception ee) {
			ReportLog.logMessage("ill function:" + ee);
		}
		return xml;
	}

	/**
	 * Concatenates history directory, report.toString(), the optional report note and a suffix
	 * chosen by run type: ".yhp" for type 1, ".yhd" otherwise. With directory "/h/", name "sales",
	 * note "42" and type 1 this gives "/h/sales42.yhp"; the directory string must already end in a
	 * separator.
	 */
	private String getReportFilePath(ReportWrapper report) {
		String path = "";
		path = new StringBuffer().append(report.getHistoryDir()).append(
				report.toString()).toString();
		if (report.getReportNote() != null && report.getReportNote().length() > 0) {
			path = new StringBuffer().append(path)
					.append(report.getReportNote()).toString();
		}
		boolean packedRun = report.getAutoRunType() == 1;
		if (packedRun) {
			path = new StringBuffer().append(path).append(packedReportSuffix)
					.toString();
		} else {
			path = new StringBuffer().append(path).append(dataFileSuffix)
					.toString();
		}
		return path;
	}

	/**
	 * True only when auto-run is set, report paths are available and the cached file from
	 * getReportFilePath exists; auto-run mode 2 additionally requires getAutoRunEnabled(), which
	 * writeReportEntry may have just set from the extension.
	 */
	private boolean canAutoRun(ReportWrapper report) {
		boolean rtn = (report.getAutoRun() > 0);
		if (rtn) {
			// 是否可以自动运行
			if (!ReportInitPathFactory.reportPathAvailable) {
				ReportLog
						.logMessage("Autorun was canceled because can not get the path of report.report:"
								+ report.getReportName()
								+ "mode of run:"
								+ report.getAutoRun() + ":" + report.getAutoRunType());
				return false;
			}
			String path = getReportFilePath(report);
			File file = new File(path);
			rtn = file.exists();
			if (!rtn)
				return rtn;
			if (report.getAutoRun() == 2) {
				return report.getAutoRunEnabled();
			}
			return rtn;
		}
		return rtn;
	}

	/**
	 * Copies one named entry from an existing zip into the open output zip; a null name or an
	 * entry missing from the source zip writes nothing and raises no error.
	 */
	private void copyZipEntry(ZipFile zipFile, ZipOutputStream zipOut,
			String entryName) throws Exception {
		if (entryName == null)
			return;
		ZipEntry inEntry = null;
		InputStream in = null;
		ZipEntry outEntry = null;
		inEntry = zipFile.getEntry(entryName);
		if (inEntry != null) {
			outEntry = new ZipEntry(entryName);
			zipOut.putNextEntry(outEntry);
			in = zipFile.getInputStream(inEntry);
			int len = 0;
			byte[] temp = new byte[1024];
			while ((len = in.read(temp)) != -1) {
				zipOut.write(temp, 0, len);
			}
			in.close();
		}
	}

	/**
	 * Only report type 0 contributes files; other types still appear in the manifest through toXml
	 * in buildOutput.
	 */
	private void writeReportEntry(ZipOutputStream zipOut, ReportWrapper report)
			throws Exception {
		if (report.getReportType() != 0)
			return;
		// 采用用户自定义过程处理以满足要求
		if (report.getAutoRun() > 0) {
			// The extension's preparedReportBefore hook can choose whether a cached copy is used
			// and which history id becomes the note, so it must run before canAutoRun and
			// getReportFilePath read those values.
			if (userExpand != null) {
				// 当前运行报表
				userExpand.PrepareReport = new SysReportInfo(report, 0);
				userExpand.preparedReportBefore(report.getReportName());
				report.setAutoRunEnabled(userExpand.useCachereport);
				report.setReportNote(userExpand.ReportHisid);
			}
		}

		// Default entry is the structure file "<name>.yrf"; the packed branch replaces it with
		// "<name>.yhp".
		String entryName = new StringBuffer().append(report.toString()).append(
				reportFileSuffix).toString();
		report.setCachedAutoRunType(0);
		boolean packedRun = report.getAutoRunType() == 1;
		// runAlways forces a fresh run even when a cached file exists.
		boolean canRun = canAutoRun(report) && (!runAlways);
		if (ReportLog.threeLowBitsSet) {
			ReportLog.logMessage("report:" + report.getReportName()
					+ ";mode of run:" + canRun);
		}
		ZipFile zipFile = null;
		if (canRun) {
			// Packed run type: the whole cached ".yhp" file is embedded as one entry, and
			// cached-run type 2 is recorded on the report.
			if (packedRun) {
				// 加入已保存的报表文件
				report.setCachedAutoRunType(2);
				String path = getReportFilePath(report);
				FileInputStream fileIn = new FileInputStream(path);
				entryName = new StringBuffer().append(report.toString())
						.append(packedReportSuffix).toString();
				ZipEntry entry = new ZipEntry(entryName);
				zipOut.putNextEntry(entry);
				int len = 0;
				byte[] temp = new byte[1024];
				while ((len = fileIn.read(temp)) != -1) {
					zipOut.write(temp, 0, len);
				}
				fileIn.close();
			} else {
				String path = getReportFilePath(report);
				zipFile = new ZipFile(path);
				copyZipEntry(zipFile, zipOut, entryName);
			}
		} else {
			if (ReportLog.threeLowBitsSet) {
				com.calvitro.app.logging.ReportLog
						.logMessage("copy report file:"
								+ report.getReportFileName());
			}
			// No usable cache: auto-run is disabled for this report and the raw structure file is
			// copied, which requires report paths to be available.
			report.setAutoRunEnabled(false);
			InputStream in = null;
			if (!ReportInitPathFactory.reportPathAvailable) {
				throw new Exception("can not load report file:"
						+ report.getReportFileName());
			}
			in = new FileInputStream(report.getReportFileName());
			ZipEntry outEntry = null;
			outEntry = new ZipEntry(entryName);
			zipOut.putNextEntry(outEntry);
			int len = 0;
			byte[] temp = new byte[1024];
			// 将表结构文件内容加入
			while ((len = in.read(temp)) != -1) {
				zipOut.write(temp, 0, len);
			}
			in.close();
		}
		// 加入对应的数据文件
		report.resetUseSourceIndex();
		String sourceName = "";
		String sourceEntryName = "";
		DataSourceFace dataSource = null;
		// For each source the report uses, the state decides where its data comes from: state 2 is
		// copied from the cached zip, state 3 is dropped because the packed file already holds it,
		// and without a cache the state is reset to 1 so writeDataSourceEntry queries it.
		while (!report.hasMoreUseSources()) {
			sourceName = report.getCurrentUseSourceName();
			if (sourceName != null) {
				sourceName = sourceName.toLowerCase();
			}
			sourceEntryName = new StringBuffer().append(sourceName).append(
					xmlSuffix).toString();
			// The lookup uses the lower-cased name, so the source must have been registered under
			// a lower-case key for this to be non-null.
			dataSource = (DataSourceFace) dataSources.get(sourceName);
			if (canRun) {
				if (!packedRun) {
					if (dataSource.getState() == 2) {
						copyZipEntry(zipFile, zipOut, sourceEntryName);
					}
				} else {
					if (dataSource.getState() == 3) {
						dataSources.remove(sourceName);
					}
				}
			} else {
				dataSource.setState(1);
			}
			report.nextUseSource();
		}
		if (zipFile != null) {
			zipFile.close();
		}
	}

	/**
	 * Runs the optional per-source extension, executes the query once with the engine's timeout
	 * and parameters if it has not run yet, and adds "<source>.xml" only when SourceDataToXml
	 * reports success.
	 */
	private void writeDataSourceEntry(ZipOutputStream zipOut,
			DataSourceFace dataSource) throws Exception {
		// 只处理状态为1的数据源
		if (dataSource.getState() != 1)
			return;
		// 数据源的预处理
		DataSourceUserExpand expandClass = dataSource
				.getDataSourceExpandClass();
		if (expandClass != null) {
			// The extension sees this source, this engine and the current parameters, so it can
			// alter the source before execSQL runs.
			expandClass.DataEngine = dataSource;
			expandClass.ReportEngine = this;
			expandClass.ReportParams = params;
			if (ReportLog.threeLowBitsSet) {
				ReportLog.logMessage("running datasource expand class:"
						+ expandClass);
			}
			expandClass.SourceUserExpand();
		}
		if (ReportLog.threeLowBitsSet) {
			ReportLog.logMessage("state of run SQL:" + dataSource.isExecSQL());
		}
		// 数据源的执行
		if (!dataSource.isExecSQL()) {
			dataSource.setDataSourceQueryTimeOut(queryTimeOut);
			dataSource.execSQL(params);
		}

		// 写入XML数据文件
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (dataSource.SourceDataToXml(out)) {
			ByteArrayInputStream in = new ByteArrayInputStream(out
					.toByteArray());
			String entryName = new StringBuffer()
					.append(dataSource.toString()).append(xmlSuffix).toString();
			ZipEntry outEntry = new ZipEntry(entryName);
			zipOut.putNextEntry(outEntry);
			int len = 0;
			byte[] temp = new byte[1024];
			// 将数据文件内容加入
			while ((len = in.read(temp)) != -1) {
				zipOut.write(temp, 0, len);
			}
			in.close();
		}
	}

	/**
	 * Builds the encoded payload in three stages: zip entries plus manifest, XOR and Base64 into
	 * outBuffer, then optional binding of auto-run reports and the HTML page; outputReady is set
	 * afterwards even if an exception was logged.
	 */
	private ByteArrayOutputStream buildOutput() {
		outputReady = false; // 数据未准备好
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.format(new Date());
		String errorMsg = "";
		if (userExpand != null) {
			userExpand.ReportEngine = this;
			userExpand.ReportParams = params;
		}
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		ZipOutputStream zipOut = new ZipOutputStream(byteOut);
		// The manifest is encoded in the configured XML charset, falling back to GB2312 when none
		// is set; the same charset is declared in the XML header so the two agree.
		String charSet = ReportInitPathFactory.xmlCharset;
		if (charSet == null || charSet.length() <= 0) {
			charSet = "GB2312";
		}
		StringBuffer xml = new StringBuffer(new StringBuffer().append("<?xml version=\"1.0\" encoding=\"").append(charSet).append("\" ?>").toString());
		xml.append("<SysReports");
		xml.append(" Sysversion=\"");
		xml.append(reportManager.getMaxSysVersion());
		xml.append("\" InstanceID=\"");
		xml.append(instanceId);
		xml.append("\" HosAddress=\"");
		xml.append(LicenseConfig.serverHost);
		xml.append("\" Port=\"");
		xml.append(LicenseConfig.serverPort);
		xml.append("\" ContextPath=\"");
		xml.append(LicenseConfig.serverAlias);
		xml.append("\" PageType=\"0\"");
		// errorXml copies the shared header before ServerError is added, so the error manifest can
		// be completed with ServerError="true" if anything below throws.
		StringBuffer errorXml = new StringBuffer("");
		errorXml.append(xml);
		xml.append(" ServerError=\"false\"");
		xml.append(" ProductType=\"");
		xml.append(reportManager.getProductType());
		xml.append("\" >");
		boolean serverError = false;
		ReportWrapper report = null;
		try {
			// Without an allowed address the manifest becomes an error manifest and no report or
			// source files are written.
			if (!ipAllowed) {
				throw new Exception(
						"Error IP address，trial edition only allow visit use ip address:127.0.0.1 !");
			}
			// 先将报表集合装载
			if (LicenseConfig.isRegistered()) {
				// IP地址受到证书控制
				if (!ipAllowed) {
					throw new Exception(
							"Error IP address，trial edition only allow visit use ip address:127.0.0.1 !");
				}
			}
			StringBuffer srcParamsXml = new StringBuffer("");
			StringBuffer functionsXml = new StringBuffer("");
			// 总控制参数
			srcParamsXml.append(buildControlParamsXml());

			xml.append("<Reports>");
			// Reports are written before data sources because writeReportEntry changes source
			// states and may remove sources that the second loop would otherwise query.
			Iterator iter = reports.values().iterator();
			while (iter.hasNext()) {
				report = (ReportWrapper) iter.next();
				writeReportEntry(zipOut, report);
				xml.append(report.toXml());
				srcParamsXml.append(buildParamsXml(report));
				functionsXml.append(buildFunctionsXml(report));
			}
			xml.append("</Reports>");

			// 将数据源对象加入
			xml.append("<DataSourceSets>");
			iter = dataSources.values().iterator();
			while (iter.hasNext()) {
				DataSourceFace dataSource = (DataSourceFace) iter.next();
				writeDataSourceEntry(zipOut, dataSource);
				xml.append(dataSource.SourceToXml());
			}
			xml.append("</DataSourceSets>");
			// 将属性加入
			xml.append("<Params>");
			xml.append(srcParamsXml);
			xml.append("</Params>");
			// 存放函数对象
			xml.append("<Functions>");
			xml.append(functionsXml);
			xml.append("</Functions>");
			xml.append("</SysReports>");
		} catch (Exception ee) {
			// Any failure in the report or source stage discards the partial manifest; the
			// exception message is Base64-encoded in the platform charset so it survives as XML
			// text, while zip entries already written stay in the archive.
			serverError = true;
			errorXml.append(" ServerError=\"true\"");
			errorXml.append(" >");
			errorXml.append("<ErrorMessage>");
			String message = ee.getMessage();
			errorMsg = message;
			if (message != null) {
				message = base64Encoder.encode(message.getBytes());
			}
			errorXml.append(message);
			errorXml.append("</ErrorMessage>");
			errorXml.append("</SysReports>");
		}
		try {
			ByteArrayOutputStream xmlOut = new ByteArrayOutputStream();
			// 如果成功写入表关系对象
			if (!serverError) {
				xmlOut.write(xml.toString().getBytes(charSet));
			} else {
				// 如果失败则写入错误信息
				xmlOut.write(errorXml.toString().getBytes(charSet));
			}
			ByteArrayInputStream in = new ByteArrayInputStream(xmlOut
					.toByteArray());
			// The manifest is always the last entry, written for success and failure alike, and
			// closing zipOut finalises byteOut.
			ZipEntry outEntry = new ZipEntry("ReportCommands.xml");
			zipOut.putNextEntry(outEntry);
			int len = 0;
			byte[] temp = new byte[1024];
			// 将结构文件内容加入
			while ((len = in.read(temp)) != -1) {
				zipOut.write(temp, 0, len);
			}
			in.close();
			zipOut.close();
			if (ReportLog.threeLowBitsSet) {
				ReportLog.logMessage("All success!");
			}
			// 编码处理
			outBuffer.reset();
			base64Encoder.encodeBuffer(new ByteArrayInputStream(TextUtil
					.xorBytes(byteOut.toByteArray(), byteOut.size())), outBuffer);
			// 存在AUTORUN报表项报表绑定数据
			if (hasAutoRunReport()) {
				// 复制输出数据
				ByteArrayOutputStream byteOut1 = new ByteArrayOutputStream();
				byteOut1.write(byteOut.toByteArray());
				// 生成预览报表
				bindReportData(byteOut1);
			}
			outBuffer.close();
		} catch (Exception ee) {
			ReportLog.logMessage("run error:" + ee);
		}
		buildHtmlPage();
		outputReady = true;
		if (ReportLog.threeLowBitsSet) {
			ReportLog.logMessage("Return data of request successfully.");
		}
		// Records success for reportRunState() and reports it to the extension together with the
		// first report and the exception message.
		reportRunState = (!serverError);
		if (userExpand != null) {
			// 当前运行报表
			userExpand.PrepareReport = new SysReportInfo(
					getFirstReport(), 0);
			userExpand.reportRunState(!serverError, errorMsg);
		}
		return outBuffer;
	}

	/**
	 * Appends to htmlBuffer an HTML page with a viewer OBJECT whose codebase points at this
	 * server, followed by the Base64 payload in a hidden textarea that the page script passes to
	 * ReportInit.
	 */
	private ByteArrayOutputStream buildHtmlPage() {
		// 创建HTML预览页面
		StringBuffer html = new StringBuffer("");
		try {
			html.append("<Html> <head> <title>report</title> </head>");
			html.append("<body  Leftmargin=0 topmargin=0  rightmargin=\"0\" bottommargin=\"0\">");
			html.append("<table width=\"100%\" height=\"100%\">");
			html.append("<tr height=\"100%\"><td valign=\"top\">");
			html.append("<sysreport:ReportView />");
			html.append("<OBJECT ");
			html.append(" id=\"SysReportViewer\" ");
			html
					.append(" classid=\"clsid:0E0F9E58-9524-4509-B71C-A06DE56A6D0B\" ");
			String serverUrl = new StringBuffer().append(
					"http://").append(LicenseConfig.serverHost).toString();
			if (!"80".equalsIgnoreCase(LicenseConfig.serverPort)) {
				serverUrl = new StringBuffer().append(serverUrl).append(":")
						.append(LicenseConfig.serverPort).toString();
			}
			serverUrl = new StringBuffer().append(serverUrl).append(
					LicenseConfig.serverAlias).toString();
			html
					.append(new StringBuffer().append(
							" codebase=\"").append(serverUrl).append(
							"/sysreport/viewer/MaxReportViewer.cab#version=")
							.append(
									ReportInitPathFactory.viewerVersion)
							.append("\"").toString());
			html.append(" width=\"100%\" ");
			html.append(" height=\"100%\" ");
			html.append(">  </OBJECT> ");
			html
					.append("<textarea id=\"SysReportViewer_Data\" style=\"display:none\">");
			htmlBuffer.write(html.toString().getBytes());
			htmlBuffer.write(outBuffer.toByteArray());
			html = new StringBuffer("");
			html.append("</textarea> ");
			html
					.append("<SCRIPT LANGUAGE=\"JavaScript\"> ");
			html.append(" try {");
			html
					.append("     document.SysReportViewer.InitApplication(window,document); ");
			html
					.append("     document.SysReportViewer.ReportInit(document.all[\"SysReportViewer_Data\"].value); ");
			html
					.append("  }catch(ex) {");
			html
					.append("   alert(\"Install ActiveX error! Please check your IE setting.\");");
			html.append("   window.close();");
			html.append("  }");
			html.append("</SCRIPT> ");
			html.append("</td></tr></table></body></html>");
			htmlBuffer.write(html.toString().getBytes());
			htmlBuffer.close();
		} catch (Exception ee) {

		}
		return htmlBuffer;
	}

	/**
	 * Once output is built the stored page is returned; before that the same page is assembled
	 * around whatever outBuffer currently holds.
	 */
	public ByteArrayOutputStream getoutHtmlFileData() {
		if (outputReady)
			return this.htmlBuffer;
		else {
			// 创建HTML预览页面
			StringBuffer html = new StringBuffer("");
			try {
				html
						.append("<Html> <head> <title>report</title> </head>");
				html
						.append(
								"<body  Leftmargin=0 topmargin=0  rightmargin=\"0\" bottommargin=\"0\">");
				html.append("<table width=\"100%\" height=\"100%\">");
				html.append("<tr height=\"100%\"><td valign=\"top\">");
				html.append("<sysreport:ReportView />");
				html.append("<OBJECT ");
				html.append(" id=\"SysReportViewer\" ");
				html
						.append(
								" classid=\"clsid:0E0F9E58-9524-4509-B71C-A06DE56A6D0B\" ");
				String serverUrl = new StringBuffer().append(
						"http://").append(LicenseConfig.serverHost).toString();
				if (!"80".equalsIgnoreCase(LicenseConfig.serverPort)) {
					serverUrl = new StringBuffer().append(serverUrl).append(
							":").append(LicenseConfig.serverPort).toString();
				}
				serverUrl = new StringBuffer().append(serverUrl).append(
						LicenseConfig.serverAlias).toString();
				html
						.append(new StringBuffer().append(
								" codebase=\"").append(serverUrl).append(
								"/sysreport/viewer/MaxReportViewer.cab#version=")
								.append(
										ReportInitPathFactory.viewerVersion)
								.append("\"").toString());
				html.append(" width=\"100%\" ");
				html.append(" height=\"100%\" ");
				html.append(">  </OBJECT> ");
				html
						.append("<textarea id=\"SysReportViewer_Data\" style=\"display:none\">");
				htmlBuffer.write(html.toString().getBytes());
				htmlBuffer.write(outBuffer.toByteArray());
				html = new StringBuffer("");
				html.append("</textarea> ");
				html
						.append("<SCRIPT LANGUAGE=\"JavaScript\"> ");
				html.append(" try {");
				html
						.append("     document.SysReportViewer.InitApplication(window,document); ");
				html
						.append("     document.SysReportViewer.ReportInit(document.all[\"SysReportViewer_Data\"].value); ");
				html
						.append("  }catch(ex) {");
				html
						.append("   alert(\"Install ActiveX error! Please check your IE setting.\");");
				html.append("   window.close();");
				html.append("  }");
				html.append("</SCRIPT> ");
				html.append("</td></tr></table></body></html>");
				htmlBuffer.write(html.toString().getBytes());
				htmlBuffer.close();
			} catch (Exception ee) {

			}
			return htmlBuffer;
		}
	}

	/**
	 * Builds the output unless reportsBound is set, lets the extension receive the HTML page, and
	 * returns the encoded buffer; the Base64 text is logged only at the most verbose level.
	 */
	public ByteArrayOutputStream outEncodeData() {
		if (ReportLog.twoLowBitsSet) {
			ReportLog.logMessage("Starting bind reports.");
		}
		if (!reportsBound) {
			buildOutput();
		}
		// 采用用户自定义过程处理以满足要求
		if (userExpand != null) {
			try {
				userExpand.outpreparedReporttoHtml(this.getoutHtmlFileData());
			} catch (Exception ee) {
			}
		}
		if (ReportLog.threeLowBitsSet) {
			ReportLog
					.logMessage("=====================Begin Out Data=======================");
		}
		if (ReportLog.threeLowBitsSet) {
			ReportLog.logMessage(outBuffer.toString());
		}
		if (ReportLog.threeLowBitsSet) {
			ReportLog
					.logMessage("=====================End   Out Data=======================");
		}
		if (ReportLog.twoLowBitsSet) {
			ReportLog.logMessage("Reports bind finished.");
		}
		return outBuffer;
	}

	/**
	 * True as soon as one loaded report has an auto-run value above zero; false for an empty map.
	 */
	private boolean hasAutoRunReport() {
		ReportWrapper report = null;
		boolean hasAutoRun = false;
		Iterator iter = reports.values().iterator();
		while (iter.hasNext()) {
			report = (ReportWrapper) iter.next();
			if (report.getAutoRun() > 0) {
				hasAutoRun = true;
			}
			if (hasAutoRun) {
				break;
			}
		}
		return hasAutoRun;
	}

	/**
	 * Writes the unencoded zip to a temporary ".tda" file so it can be read as a ZipFile, then
	 * writes a fresh file for each auto-run report that was not served from cache, and deletes the
	 * temporary file at the end.
	 */
	private void bindReportData(ByteArrayOutputStream byteOut)
			throws Exception {
		// All digits of the millisecond clock from the sixth on, plus three random digits, make
		// the temporary file name unique enough per run.
		String rn = new StringBuffer().append(
				new Long(System.currentTimeMillis()).toString().substring(5))
				.append(new Double(Math.random()).toString().substring(2, 5))
				.toString();
		// Only called when hasAutoRunReport() is true, so at least one report exists; the history
		// directory of the first report hosts the temporary file, and mkdir creates only the last
		// path level.
		ReportWrapper firstReport = getFirstReport();
		// 创建临时文件来存放
		String historyDir = firstReport.getHistoryDir();
		File fileObj = new File(historyDir);
		if (!fileObj.exists()) {
			fileObj.mkdir();
		}
		String temp = new StringBuffer().append(historyDir).append("datatemp")
				.append(rn).append(".tda").toString();
		FileOutputStream fileOut = new FileOutputStream(temp);
		fileOut.write(byteOut.toByteArray());
		fileOut.close();

		ZipFile zipFile = new ZipFile(temp);

		boolean packedRun;
		// 将报表结构与数据绑定
		ReportWrapper report = null;
		Iterator iter = reports.values().iterator();
		while (iter.hasNext()) {
			report = (ReportWrapper) iter.next();
			if (report.getAutoRun() <= 0) {
				continue;
			}
			// 采用用户自定义过程处理以满足要求
			if (userExpand != null) {
				// 当前运行报表
				userExpand.PrepareReport = new SysReportInfo(report, 0);
				// The extension's preparedReportAfter hook may set a new history id, which becomes
				// the report note and therefore part of the output path.
				userExpand.preparedReportAfter(report.getReportName());
				report.setReportNote(userExpand.ReportHisid);
			}
			// Reports already served from an existing cache file are skipped, so only freshly run
			// reports are rebound.
			if (canAutoRun(report) && !runAlways) {
				continue;
			}
			packedRun = report.getAutoRunType() == 1;
			// The per-report manifest is always GB2312, unlike buildOutput, which uses the
			// configured XML charset.
			StringBuffer xml = new StringBuffer(
					"<?xml version=\"1.0\" encoding=\"GB2312\" ?>");
			xml.append("<SysReports");
			xml.append(" Sysversion=\"");
			xml.append(reportManager.getMaxSysVersion());
			xml.append("\" InstanceID=\"");
			xml.append(instanceId);
			xml.append("\" HosAddress=\"");
			xml.append(LicenseConfig.serverHost);
			xml.append("\" Port=\"");
			xml.append(LicenseConfig.serverPort);
			xml.append("\" ContextPath=\"");
			xml.append(LicenseConfig.serverAlias);
			xml.append("\" PageType=\"0\"");
			xml.append(" ServerError=\"false\"");
			xml.append(" ProductType=\"");
			xml.append(reportManager.getProductType());
			xml.append("\" >");

			xml.append("<Reports>");
			xml.append(report.toXml());
			StringBuffer srcParamsXml = new StringBuffer("");
			StringBuffer functionsXml = new StringBuffer("");
			// 总控制参数
			srcParamsXml.append(buildControlParamsXml());
			srcParamsXml.append(buildParamsXml(report));
			functionsXml.append(buildFunctionsXml(report));
			xml.append("</Reports>");
			xml.append("<DataSourceSets>");
			String path = getReportFilePath(report);

			String entryName = new StringBuffer().append(report.toString())
					.append(reportFileSuffix).toString();
			// The output path is the same one canAutoRun checks, so a later request for this
			// report finds this file as its cache.
			FileOutputStream fileOut1 = new FileOutputStream(path);
			ZipOutputStream zipOut = new ZipOutputStream(fileOut1);
			// 拷贝报表自身
			copyZipEntry(zipFile, zipOut, entryName);
			report.resetUseSourceIndex();
			String sourceName = "";
			String sourceEntryName = "";
			DataSourceFace dataSource = null;
			while (!report.hasMoreUseSources()) {
				sourceName = report.getCurrentUseSourceName();
				if (sourceName != null) {
					sourceName = sourceName.toLowerCase();
				}
				sourceEntryName = new StringBuffer().append(sourceName).append(
						xmlSuffix).toString();
				dataSource = (DataSourceFace) dataSources.get(sourceName);
				// Each source's XML is copied from the temporary zip; sources that were not
				// written there, e.g. because SourceToXml failed, are simply missing from the new
				// file.
				copyZipEntry(zipFile, zipOut, sourceEntryName);
				xml.append(dataSource.SourceToXml());
				report.nextUseSource();
			}
			xml.append("</DataSourceSets>");
			xml.append("<Params>");
			xml.append(srcParamsXml);
			xml.append("</Params>");
			xml.append("<Functions>");
			xml.append(functionsXml);
			xml.append("</Functions>");
			xml.append("</SysReports>");
			ByteArrayOutputStream xmlOut = new ByteArrayOutputStream();
			xmlOut.write(xml.toString().getBytes("GB2312"));
			ByteArrayInputStream in1 = new ByteArrayInputStream(xmlOut
					.toByteArray());
			ZipEntry outEntry = new ZipEntry("ReportCommands.xml");
			zipOut.putNextEntry(outEntry);
			int len = 0;
			byte[] temp1 = new byte[1024];
			// 将结构文件内容加入
			while ((len = in1.read(temp1)) != -1) {
				zipOut.write(temp1, 0, len);
			}
			in1.close();
			zipOut.close();
			fileOut1.close();
			// Packed run type hands the finished file to reportAutoBind for further processing.
			if (packedRun) {
				SysReportTool.reportAutoBind(path);
			}
		}
		zipFile.close();
		File file = new File(temp);
		file.delete();
	}

	public void UseRequest(boolean useRequest) {
		this.useRequest = useRequest;
	}

	/**
	 * Stores this engine under a fixed attribute name in the request or the session, depending on
	 * UseRequest; it needs the request passed to the two-argument constructor.
	 */
	public void BindReports() {
		if (useRequest) {
			request.setAttribute("Session_Sys_Report_InstanceEngine", this);
		} else {
			HttpSession session = request.getSession();
			session.setAttribute("Session_Sys_Report_InstanceEngine", this);
		}
	}

	/**
	 * Returns the Base64 text, building it first if needed; the buffer is decoded with the
	 * platform charset, which does not matter for Base64 output.
	 */
	public StringBuffer toStringBuffer() {
		StringBuffer runBuffer = new StringBuffer("");
		ByteArrayOutputStream out = null;
		if (outputReady) {
			out = outBuffer;
		} else {
			out = outEncodeData();
		}
		if (out != null) {
			runBuffer.append(out.toString());
		}
		return runBuffer;
	}

	public ByteArrayOutputStream getoutEncodeData() {
		if (outputReady) {
			return outBuffer;
		}
		return outEncodeData();
	}

	public void setParams(SysReportsParamsFace params) {
		this.params = params;
	}

	public SysReportsParamsFace getReportEngineParams() {
		return this.params;
	}

	/**
	 * Copies server name, port and context path from the request into the static LicenseConfig
	 * fields, turning a "/" context into an empty string. It then derives ipAllowed from the
	 * client address.
	 */
	public void refreshServerInfo() {
		if (request != null) {
			LicenseConfig.serverHost = request.getServerName();
			hostBytes = LicenseConfig.serverHost.getBytes();
			LicenseConfig.serverPort = Integer.toString(request
					.getServerPort());
			String contextPath = request.getContextPath();
			if (contextPath.equalsIgnoreCase("/")) {
				contextPath = "";
			}
			if (contextPath == null) {
				contextPath = "";
			}
			LicenseConfig.serverAlias = contextPath;
			remoteAddress = request.getRemoteAddr();
		}
		// When no client address is known, the server host is used, and the literal address below
		// is used only if that is null too.
		if (remoteAddress == null || remoteAddress.length() <= 0) {
			remoteAddress = LicenseConfig.serverHost;
		}
		if (remoteAddress == null)
			remoteAddress = "127.0.0.1";
		// clientAddress keeps the readable address, while remoteAddress is replaced by its Base64
		// form for comparison with the fixed encoded value.
		clientAddress = remoteAddress;
		remoteAddress = base64Encoder.encode(remoteAddress.getBytes());
		if ("MTI3LjAuMC4x" != null) {
			ipAllowed = "MTI3LjAuMC4x".equalsIgnoreCase(remoteAddress);
		} else {
			ipAllowed = true;
		}
		LicenseConfig.checkLicense();
		// For a registered licence, the comparison above is overridden: only the server host
		// matching the licence's permitted host is allowed.
		if (LicenseConfig.isRegistered()) {
			ipAllowed = LicenseConfig.serverHost
					.equalsIgnoreCase(licenseManager.reportChangeInfo
							.getMaxReportLocal());
		}
	}

	public String getContextpath() {
		return LicenseConfig.serverAlias;
	}

	/**
	 * Changes apply only to data sources created by later insertReport calls, because loadReport
	 * copies these values into each new source; types other than 1 and 2 are ignored.
	 */
	public void setChartsetEncode(String charset, String charSetEncode,
			int charsetType) {
		if (charsetType == 1) {
			dataCharset = charset;
			dataCharsetEncode = charSetEncode;
		} else if (charsetType == 2) {
			sourceCharset = charset;
			sourceCharsetEncode = charSetEncode;
		}
	}

	/**
	 * Returns the first report in the map's iteration order, or null when none is loaded.
	 */
	private ReportWrapper getFirstReport() {
		ReportWrapper rtnReport = null;
		Iterator iter = reports.values().iterator();
		if (iter.hasNext()) {
			rtnReport = (ReportWrapper) iter.next();
		}
		return rtnReport;
	}

	public boolean reportRunState() {
		return reportRunState;
	}

	public int getReportQueryTimeOut() {
		return queryTimeOut;
	}

	/**
	 * Values of zero or below are ignored, keeping the previous timeout; the value is applied to
	 * each live query in writeDataSourceEntry.
	 */
	public void setReportQueryTimeOut(int queryTimeOut) {
		if (queryTimeOut > 0) {
			this.queryTimeOut = queryTimeOut;
		}
	}
}

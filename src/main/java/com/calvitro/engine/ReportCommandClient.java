/*
 * Sends a report command to the print engine over HTTP and turns the engine's reply into result
 * data and, optionally, files in a work folder. Callers first set the command name, report name,
 * description and body, plus the mode and work folder if needed, because sendReportCommand builds
 * its request from these fields when it runs. The description is split into lowercase key/value
 * params, and later steps read export_filename and export_refshexport from them. sendReportCommand
 * wraps the fields in a GB2312 XML envelope, Base64-encodes it and POSTs it to /command on
 * ReportInitPathFactory.engineHost. It then reads the reply as a SysCommandImpl and Base64-decodes
 * its result into resultData. downloadExportFile afterwards streams the exported file from the
 * work folder to a servlet response.
 */
package com.calvitro.engine;

import com.calvitro.core.serialization.codec.Base64ObjectCodec;
import com.calvitro.maxreport.project.TextFileUtil;
import com.calvitro.maxreport.project.ZipExtractor;
import com.calvitro.maxreport.project.ReportConfig;
import com.calvitro.engine.control.autoclass.SysCommandImpl;
import com.calvitro.report.SysReportCommandFace;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletResponse;

import stub.sunmisc.BASE64Decoder;
import stub.sunmisc.BASE64Encoder;

/**
 * 通过XML+Base64报文与打印引擎服务器进行命令通信的客户端.
 * 自动构建请求报文，发送到打印引擎服务器，并接收打印引擎服务器返回的执行结果.
 */
public class ReportCommandClient implements SysReportCommandFace {

	/* 打印引擎命令名字 */
	private String command = null;

	/* 打印引擎命令目标报表文件名 */
	private String reportName = null;

	/* 打印引擎命令参数描述 */
	private String commandDesc = null;

	/* 打印引擎命令体 */
	private ByteArrayOutputStream commandBody = null;

	/* 打印引擎请求报文(Base64编码) */
	private ByteArrayOutputStream requestBuffer = null;

	/* 命令执行结果数据 */
	private ByteArrayOutputStream resultData = new ByteArrayOutputStream();

	/* Base64编码器 */
	private BASE64Encoder base64Encoder = new BASE64Encoder();

	/* 打印引擎地址 */
	private String serviceUrl = "http://" + ReportInitPathFactory.engineHost
			+ "/command";

	/* 命令执行结果数据对象 */
	private SysCommandImpl resultCommand = null;

	/* 命令执行结果文件类型(0表示没有结果文件) */
	private int resultFileType = 0;

	/* 命令工作目录 */
	private String workFolder = null;

	/* 命令执行结果页数 */
	private int resultPageCount = 0;

	/* 简单模式 */
	private boolean simpleMode = false;

	/* 命令执行结果(Base64编码) */
	public String commandResult = null;

	/* 命令参数列表 */
	private HashMap params = new HashMap();

	/**
	 * 构造函数.
	 */
	public ReportCommandClient() {
	}

	public void initialize() {
	}

	public void setReportCommand(String command) {
		this.command = command;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	/**
	 * 解析命令参数描述.
	 */
	private void parseCommandDesc() {
		// Both '=' and ';' are delimiters and empty tokens are skipped, so tokens are read in
		// pairs. For example, "Export_FileName=out.pdf;export_refshexport=0" yields
		// {export_filename=out.pdf, export_refshexport=0}.
		StringTokenizer st = new StringTokenizer(this.commandDesc, "=;");
		String oName = null;
		String vName = null;
		while (st.hasMoreTokens()) {
			oName = st.nextToken();
			if (oName != null && oName.length() > 0) {
				// Keys are lowercased so the later lookups match whatever case the caller used,
				// while values keep their case. A repeated key overwrites the earlier value, and
				// params is never cleared, so repeated calls merge.
				oName = oName.toLowerCase();
				// A trailing name with no value ends parsing, and the pairs read before it stay in
				// params.
				if (!st.hasMoreTokens()) {
					return;
				}
				vName = st.nextToken();
				if (vName != null) {
					params.put(oName, vName);
				}
			}
		}
	}

	public void setReportCommandDesc(String commandDesc) {
		this.commandDesc = commandDesc;
		// 解析命令参数描述
		this.parseCommandDesc();
	}

	public void setReportCommandBody(ByteArrayOutputStream commandBody) {
		// The caller's bytes are copied so the caller's later writes do not change the body. A
		// failed write is swallowed and leaves an empty body.
		this.commandBody = new ByteArrayOutputStream();
		try {
			this.commandBody.write(commandBody.toByteArray());
		} catch (Exception ex) {
		}
	}

	public void setReportCommandBody(String commandBody) {
		// A null string leaves any earlier body unchanged. getBytes uses the platform charset, and
		// toString in buildRequestXml decodes with the same charset.
		if (commandBody == null) {
			return;
		}
		this.commandBody = new ByteArrayOutputStream();
		try {
			this.commandBody.write(commandBody.getBytes());
		} catch (Exception ex) {
		}
	}

	/**
	 * 设置简单模式; 仅当打印引擎地址为本机时才能启用.
	 */
	public void localSimpleMode(boolean simple) {
		if (simple) {
			String localhost = ReportInitPathFactory.engineHost;
			if (localhost == null) {
				localhost = "";
			}
			localhost = localhost.toLowerCase();
			boolean isLocal = (localhost.startsWith("127.0.0.1") || localhost
					.startsWith("localhost"));
			this.simpleMode = isLocal && simple;
		} else {
			this.simpleMode = simple;
		}
	}

	public void setWorkFolder(String workFolder, boolean isOverride) {
		this.workFolder = workFolder;
		// The prefix is joined by plain concatenation with no separator added, so prefix "/data/"
		// and folder "r1" give "/data/r1".
		if (!isOverride) {
			boolean hasPathPrefix = (ReportConfig.pathPrefix != null);
			if (hasPathPrefix) {
				this.workFolder = ReportConfig.pathPrefix + workFolder;
			}
		}
	}

	public ByteArrayOutputStream getResultBuffer() {
		return this.resultData;
	}

	public ByteArrayOutputStream getCommandResultData() {
		return this.getResultBuffer();
	}

	public int getResultFileType() {
		return resultFileType;
	}

	public int getResultPageCount() {
		return resultPageCount;
	}

	/**
	 * 构造Base64编码XML报文.
	 */
	private void buildRequestXml() throws Exception {
		// A new request buffer is made on every call, and the defaults below are written back into
		// the fields, so they remain after the call.
		this.requestBuffer = new ByteArrayOutputStream();

		if (this.commandBody == null) {
			this.commandBody = new ByteArrayOutputStream();
		}

		if (this.command == null || this.command.length() <= 0) {
			this.command = "default";
		}

		if (this.commandDesc == null || this.commandDesc.length() <= 0) {
			this.commandDesc = "default";
		}

		if (this.reportName == null || this.reportName.length() <= 0) {
			this.reportName = "";
		}

		// Field values are inserted into the attributes and the body element exactly as they are.
		StringBuffer cmd = new StringBuffer("<?xml version=\"1.0\" encoding=\"GB2312\" ?>");
		cmd.append("<SysCommands Sysversion=\"30"); 
		cmd.append("\" Command=\"");
		cmd.append(this.command);
		cmd.append("\" CommandDesc=\"");
		cmd.append(this.commandDesc);
		cmd.append("\" WorkFolder=\"");
		String t = (workFolder == null ? "" : workFolder);
		cmd.append(t);
		cmd.append("\" SimpleMode=\"");
		// The boolean is written as "true" or "false".
		cmd.append(this.simpleMode);
		cmd.append("\" >");
		cmd.append("<CommandBody>");
		cmd.append(commandBody.toString());
		cmd.append("</CommandBody>");
		cmd.append("</SysCommands>");

		ByteArrayOutputStream inputStream = new ByteArrayOutputStream();
		// The text is encoded as GB2312 to match the encoding in the XML declaration.
		inputStream.write(cmd.toString().getBytes("GB2312"));
		inputStream.close();

		byte[] bytes = TextFileUtil.normalizeBytes(
				inputStream.toByteArray(), inputStream.size());
		base64Encoder.encodeBuffer(new ByteArrayInputStream(bytes),
				requestBuffer);
		requestBuffer.close();
	}

	/**
	 * 解码返回结果.
	 * 
	 * @param line
	 *            String
	 */
	private void decodeResultData(String line) {
		try {
			BASE64Decoder base64Decoder = new BASE64Decoder();
			// A decoding error is swallowed and leaves resultData unchanged; successful decodes
			// are appended to the bytes already there.
			byte[] bb = base64Decoder.decodeBuffer(line);
			resultData.write(TextFileUtil.normalizeBytes(bb,bb.length));
		} catch (Exception ex) {
		}
	}

	/**
	 * 判断结果数据.
	 * 
	 * @return boolean
	 */
	private boolean isResultValid() {
		// When resultFileType is 0 there is no result file, so an empty result still counts as
		// valid. Any other type needs at least one byte.
		boolean isValid = resultData.size() > 0;
		if (this.resultFileType == 0) {
			isValid = true;
		}
		return isValid;
	}

	/**
	 * 判断该报表参数对导出请求是否保存到磁盘.
	 * 
	 * @return boolean
	 */
	private boolean shouldWriteExport() {
		if (this.command == null || this.command.length() <= 0) {
			this.command = "default";
		}
		if (!"ExportReport".equalsIgnoreCase(this.command)) {
			return true;
		}
		String export_filename = (String) params.get("export_filename");
		String filename = this.workFolder + File.separator + export_filename;
		File f = new File(filename);
		boolean isWrite = (!f.exists());
		String export_refshexport = (String) params.get("export_refshexport");
		boolean isr = true;
		try {
			isr = true;
			if ("false".equalsIgnoreCase(export_refshexport))
				isr = false;
			if ("0".equalsIgnoreCase(export_refshexport))
				isr = false;
		} catch (Exception ex) {
			isr = true;
		}
		if (isr) {
			isWrite = true;
		}
		return isWrite;
	}

	/**
	 * 发送命令到打印引擎并接收执行结果; 有工作目录时把结果文件写入该目录.
	 */
	public boolean sendReportCommand() throws Exception {
		InputStream input = null;
		OutputStream output = null;
		boolean returnValue = false;
		try {
			// Building the request first applies the defaults for command, description and report
			// name.
			this.buildRequestXml();
			URL url = new URL(this.serviceUrl);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			output = connection.getOutputStream();
			output.write(requestBuffer.toByteArray());
			output.close();
			// For an HTTP error status getInputStream throws, and the catch below rethrows it.
			input = connection.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int read;
			while ((read = input.read(b)) != -1) {
				buf.write(b, 0, read);
			}
			input.close();

			// An empty reply leaves returnValue false and the result fields at their previous
			// values.
			if (buf.size() > 0) {
				ByteArrayInputStream data = new ByteArrayInputStream(buf
						.toByteArray());
				Base64ObjectCodec codec = new Base64ObjectCodec();
				// Base64ObjectCodec parses the reply and the result is cast to SysCommandImpl, so
				// a reply of another type throws and is rethrown below.
				resultCommand = (SysCommandImpl) codec.readObject(data,
						"com.calvitro.engine.control.autoclass");
				if (resultCommand != null) {
					returnValue = resultCommand.getRunSatte();
					resultFileType = resultCommand.getResultState();
					resultPageCount = resultCommand.getPageCount();
					this.commandResult = resultCommand.getsysCommandResult();
					this.decodeResultData(commandResult);
					resultData.close();
				}
			}
			// The command succeeds only if the engine reported success and the result data is
			// valid. For example, a true run state with type 2 and no bytes gives false.
			returnValue = (returnValue && isResultValid());

			boolean hasWorkfolder = (workFolder != null && workFolder.length() > 0);
			// Nothing is written to disk without a work folder or when the result type is 0.
			hasWorkfolder = (hasWorkfolder && resultFileType != 0);
			if (!hasWorkfolder) {
				return returnValue;
			}
			File dir = new File(workFolder);
			if (!dir.exists()) {
				// The result of mkdirs is ignored; the checks that follow report a missing or
				// unwritable folder.
				dir.mkdirs();
			}
			if (!dir.isDirectory()) {
				throw new IOException("invalid path : " + workFolder);
			}
			if (!dir.exists()) {
				throw new IOException("invalid path,can not create  : "
						+ workFolder);
			}
			if (!dir.canWrite()) {
				throw new IOException("can not create file,path is readonly : "
						+ workFolder);
			}
			// 解压输出文件
			if (!workFolder.endsWith(File.separator)) {
				// A trailing separator lets file names be appended directly to the folder path.
				workFolder += File.separator;
			}
			// Type 1 is extracted as an archive into the work folder. Any other non-zero type is
			// written raw to export_filename, and is skipped if that param is missing.
			boolean isSingleFile = (resultFileType == 1); 
			if (!isSingleFile) {
				String export_filename = (String) params.get("export_filename");
				if (export_filename != null) {
					FileOutputStream fo = new FileOutputStream(workFolder
							+ export_filename);
					fo.write(resultData.toByteArray());
					fo.close();
				}
				return returnValue;
			}
			ZipExtractor extractor = new ZipExtractor(workFolder);
			ByteArrayInputStream data = new ByteArrayInputStream(resultData
					.toByteArray());
			extractor.extract(data);
		} catch (Exception ex) {
			// Callers receive a plain Exception that carries only the original message.
			throw new Exception(ex.getMessage());
		}
		return returnValue;
	}

	/**
	 * 从打印引擎下载生成的报表文件.
	 * 
	 * @param response
	 *            HttpServletResponse
	 * @throws Exception
	 */
	public void downloadExportFile(HttpServletResponse response)
			throws Exception {
		String fileName = (String) params.get("export_filename");
		// The path comes from the work folder and the export_filename param. A missing file throws
		// before any header is set on the response.
		String destFileName = this.workFolder + File.separator + fileName;
		File f = new File(destFileName);
		if (!f.exists()) {
			throw new IOException("File Not Found.");
		}
		// The attachment header uses the file name exactly as it is.
		response.setContentType("application/unknown");
		response
				.setHeader("Content-disposition", "attachment; filename="
						+ fileName);

		FileInputStream fis = new FileInputStream(f);
		OutputStream fos = response.getOutputStream();

		BufferedInputStream bis = new BufferedInputStream(fis);
		BufferedOutputStream bos = new BufferedOutputStream(fos);
		byte[] buff = new byte[2048];
		int bytesRead = -1;

		// Simple read/write loop.
		while ((bytesRead = bis.read(buff, 0, buff.length)) > 0) {
			bos.write(buff, 0, bytesRead);
		}
		if (bis != null) {
			bis.close();
		}
		if (bos != null) {
			// Flushing sends the last buffered chunk before the response stream is closed.
			bos.flush();
			bos.close();
		}
	}
}

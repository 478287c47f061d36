/*
 * Sends one report command to the report server's /command endpoint and collects the result it
 * returns. The command, name, description, body, work folder and mode are set first.
 * sendReportCommand then builds a GB2312 XML envelope, passes its bytes through TextUtil.xorBytes,
 * Base64-encodes them and POSTs them. ObjectCodec reads the reply into a SysCommandImpl, whose
 * Base64 result text is decoded back through xorBytes into resultData. Depending on the result
 * type, the data is then extracted as a zip under the work folder or written as the named export
 * file, and downloadExportFile can later stream that file to a servlet response.
 */
package com.calvitro.app.report;

import com.calvitro.report.config.ReportConfig;
import com.calvitro.report.config.ZipExtractor;
import com.calvitro.report.config.TextUtil;
import com.calvitro.app.util.xml.ObjectCodec;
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

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

public class ReportCommandSender implements SysReportCommandFace {

	private String reportCommand = null;
	private String reportName = null;
	private String reportCommandDesc = null;

	private ByteArrayOutputStream commandBody = null;
	private ByteArrayOutputStream encodedCommand = null;
	private ByteArrayOutputStream resultData = new ByteArrayOutputStream();
	private BASE64Encoder base64Encoder = new BASE64Encoder();

	/**
	 * Built once from the static serverHost when the instance is created, so a later change to
	 * serverHost does not reach existing instances.
	 */
	private String commandUrl = "http://"
			+ ReportInitPathFactory.serverHost + "/command";

	private SysCommandImpl sysCommand = null;
	/**
	 * Set from the server reply. 0 means no file output and always counts as ready, 1 means the
	 * data is a zip to extract, and any other value means a single export file.
	 */
	private int resultFileType = 0;
	private String workFolder = null;
	private int resultPageCount = 0;
	private boolean simpleMode = false;
	public String sysCommandResult = null;
	/**
	 * Holds description entries with lowercased keys and values kept as given. It is never
	 * cleared, so a later description adds to or overwrites earlier entries.
	 */
	private HashMap params = new HashMap();

	public ReportCommandSender() {
		super();
	}

	public void onInit() {

	}

	public void setReportCommand(String reportCommand) {
		this.reportCommand = reportCommand;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	/**
	 * Both '=' and ';' split tokens, and tokens pair up in order.
	 * "Export_FileName=a.pdf;export_refshexport=0" yields export_filename→a.pdf and
	 * export_refshexport→0. Empty tokens vanish, so "a=;b=1" yields a→b and drops the unpaired
	 * "1".
	 */
	private void parseCommandDesc() {
		StringTokenizer st = new StringTokenizer(reportCommandDesc, "=;");
		while (st.hasMoreTokens()) {
			String key = st.nextToken();
			if (key != null && key.length() > 0) {
				key = key.toLowerCase();
				if (st.hasMoreTokens()) {
					String value = st.nextToken();
					if (value != null) {
						params.put(key, value);
					}
				}
			}
		}

	}

	public void setReportCommandDesc(String reportCommandDesc) {
		this.reportCommandDesc = reportCommandDesc;
		parseCommandDesc();
	}

	/**
	 * Copies the bytes, so later writes to the caller's stream do not change the body. If the copy
	 * throws, the new body stays empty.
	 */
	public void setReportCommandBody(ByteArrayOutputStream data) {
		commandBody = new ByteArrayOutputStream();
		try {
			commandBody.write(data.toByteArray());
		} catch (Exception e) {
		}

	}

	/**
	 * A null text keeps the previous body. The body is later placed raw inside the CommandBody
	 * element.
	 */
	public void setReportCommandBody(String text) {
		if (text == null) {
			return;
		}
		commandBody = new ByteArrayOutputStream();
		try {
			commandBody.write(text.getBytes());
		} catch (Exception e) {
		}
	}

	public void localSimpleMode(boolean simple) {
		if (simple) {
			String host = ReportInitPathFactory.serverHost;
			if (host == null)
				host = "";
			host = host.toLowerCase();
			boolean u = false;
			u = host.startsWith("127.0.0.1") || host.startsWith("localhost");
			simpleMode = u && simple;
		}else{
			simpleMode = simple;
		}

	}

	/**
	 * A relative folder is mapped through the servlet context only when the context reports a real
	 * root path. Otherwise, or when absolutePath is true, the folder is kept as given.
	 */
	public void setWorkFolder(String workFolder, boolean absolutePath) {

		this.workFolder = workFolder;
		boolean rs = (!absolutePath);

		if (rs) {
			rs = ReportConfig.servletContext.getRealPath("/") != null;
			if (rs) {
				String real = ReportConfig.servletContext.getRealPath(workFolder);
				this.workFolder = real;
			}

		}
	}

	/**
	 * Returns the live buffer, not a copy.
	 */
	public ByteArrayOutputStream getResultBuffer() {
		return resultData;
	}

	public ByteArrayOutputStream getCommandResultData() {
		return getResultBuffer();
	}

	public int getResultFileType() {
		return resultFileType;
	}

	public int getResultPageCount() {
		return resultPageCount;
	}

	/**
	 * Blank command and description become "default" and a blank name becomes "", and these values
	 * are written back to the fields.
	 */
	private void buildCommandXml() throws Exception {

		encodedCommand = new ByteArrayOutputStream();

		if (commandBody == null) {
			commandBody = new ByteArrayOutputStream();
		}

		if (reportCommand == null || reportCommand.length() <= 0) {
			reportCommand = "default";
		}

		if (reportCommandDesc == null || reportCommandDesc.length() <= 0) {
			reportCommandDesc = "default";
		}

		if (reportName == null || reportName.length() <= 0) {
			reportName = "";
		}

		StringBuffer commandBuffer = new StringBuffer();

		commandBuffer.append("<?xml version=\"1.0\" encoding=\"GB2312\" ?>");
		commandBuffer.append("<SysCommands Sysversion=\"30");

		commandBuffer.append("\" Command=\"");
		commandBuffer.append(this.reportCommand);
		commandBuffer.append("\" CommandDesc=\"");
		commandBuffer.append(this.reportCommandDesc);
		commandBuffer.append("\" WorkFolder=\"");
		String f = workFolder;
		if (f == null) {
			f = "";
		}

		commandBuffer.append(f);
		commandBuffer.append("\" SimpleMode=\"");
		commandBuffer.append(simpleMode);
		commandBuffer.append("\" ");

		commandBuffer.append(">");

		commandBuffer.append("<CommandBody>");

		commandBuffer.append(this.commandBody.toString());

		commandBuffer.append("</CommandBody>");

		commandBuffer.append("</SysCommands>");

		ByteArrayOutputStream xml = new ByteArrayOutputStream();

		xml.write(commandBuffer.toString().getBytes("GB2312"));

		xml.close();

		// The XML bytes go through xorBytes before Base64 encoding, and decodeResult applies the
		// same two steps in reverse order.
		base64Encoder.encodeBuffer(new ByteArrayInputStream(TextUtil.xorBytes(xml.toByteArray(), xml.size())),
				encodedCommand);

		encodedCommand.close();

	}

	/**
	 * Appends to resultData rather than replacing it. A null text or a decoding failure adds
	 * nothing, leaving isResultReady to decide.
	 */
	private void decodeResult(String text) {

		try {
			BASE64Decoder decoder = new BASE64Decoder();
			byte[] result = decoder.decodeBuffer(text);
			resultData.write(TextUtil.xorBytes(result, result.length));
		} catch (Exception e) {

		}

	}

	/**
	 * A result of type 1 with empty data gives false, while type 0 gives true even with no data.
	 */
	private boolean isResultReady() {
		boolean r = resultData.size() > 0;
		if (resultFileType == 0) {
			r = true;
		}
		return r;
	}

	// 是否需要生成数据文件.
	private boolean shouldExportFile() {
		boolean result = false;
		if (reportCommand == null || reportCommand.length() <= 0) {
			reportCommand = "default";
		}

		// 非导出命令，总是生成结果
		if (!("ExportReport".equalsIgnoreCase(reportCommand))) {
			result = true;
			return result;
		}

		// For ExportReport the method reports true when the target file does not yet exist under
		// workFolder.
		String fileName = (String) params.get("export_filename");
		String fullName = new StringBuffer().append(workFolder).append(File.separator).append(fileName).toString();
		File file = new File(fullName);
		result = !file.exists();

		// Only "false" or "0", in any case, turns off refreshing. An absent or other value keeps
		// the result true even if the file exists.
		String r = (String) params.get("export_refshexport");
		boolean refshexport = true;
		try {

			if ("false".equalsIgnoreCase(r)) {
				refshexport = false;
			}

			if ("0".equalsIgnoreCase(r)) {
				refshexport = false;
			}
		} catch (Exception e) {
			refshexport = true;
		}

		// 需要刷新导出时，总是导出。
		if (refshexport) {
			result = true;
		}

		return result;
	}

	/**
	 * Returns true only when the server's run state is true and isResultReady agrees. An empty
	 * reply leaves it false. Any exception is rethrown as a plain Exception carrying only its
	 * message.
	 */
	public boolean sendReportCommand() throws Exception {

		InputStream input = null;
		OutputStream out = null;

		boolean result = false;

		try {

			buildCommandXml();

			URL url = new URL(commandUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);

			out = conn.getOutputStream();

			out.write(encodedCommand.toByteArray());
			// The request body is closed before getInputStream so the POST is complete before the
			// reply is read.
			out.close();

			input = conn.getInputStream();

			ByteArrayOutputStream buffer = new ByteArrayOutputStream();

			byte[] bs = new byte[1024];
			int len;
			while ((len = input.read(bs)) != -1) {
				buffer.write(bs, 0, len);
			}

			input.close();

			if (buffer.size() > 0) {
				ByteArrayInputStream in = new ByteArrayInputStream(buffer.toByteArray());

				ObjectCodec codec = new ObjectCodec();
				
				// A reply decoded into a type other than SysCommandImpl fails the cast and ends up
				// in the rethrow.
				sysCommand = (SysCommandImpl) codec.readObject(in,"com.calvitro.engine.control.autoclass");

				if (sysCommand != null) {
					result = sysCommand.getRunSatte();
					resultFileType = sysCommand.getResultState();
					resultPageCount = sysCommand.getPageCount();
					sysCommandResult = sysCommand.getsysCommandResult();
					decodeResult(sysCommandResult);
					// Closing a ByteArrayOutputStream has no effect, so resultData stays readable
					// below.
					resultData.close();

				}

			}

			result = result && isResultReady();

			boolean rs = true;

			// Files are written only when a work folder is set and the result type is non-zero.
			rs = rs && workFolder != null && workFolder.length() > 0;

			rs = rs && resultFileType != 0;

			if (rs) {

				File dir = new File(workFolder);

				if (!dir.exists()) {
					dir.mkdirs();
				}

				// Covers both a path that exists as a plain file and a failed mkdirs, since
				// neither is a directory.
				if (!dir.isDirectory()) {
					throw new IOException("invalid path : " + workFolder);
				}

				if (!dir.exists()) {
					throw new IOException("invalid path,can not create  : " + workFolder);
				}

				if (!dir.canWrite()) {
					throw new IOException("can not create file,path is readonly : " + workFolder);
				}

				boolean isZipFile = false;

				// ZipExtractor receives the folder with a trailing separator.
				if (!workFolder.endsWith(File.separator)) {
					workFolder = workFolder + File.separator;
				}

				isZipFile = resultFileType == 1;

				if (!isZipFile) {

					// Without an export_filename entry nothing is written, but the result is still
					// returned.
					String exportFileName = (String) params.get("export_filename");

					if (exportFileName != null) {

						FileOutputStream fos = new FileOutputStream(resolveExportFile(exportFileName));

						fos.write(resultData.toByteArray());
						fos.close();

					}

					return result;

				}

				// Type 1 data is unpacked into workFolder by ZipExtractor.
				ZipExtractor zip = new ZipExtractor(workFolder);

				ByteArrayInputStream zipin = new ByteArrayInputStream(resultData.toByteArray());

				zip.unzipStream(zipin);

			}

		} catch (Exception ex) {
			throw new Exception(ex.getMessage());
		}

		return result;

	}

	public void downloadExportFile(HttpServletResponse response) throws Exception {

		// Uses the same workFolder and export_filename that sendReportCommand wrote to, so those
		// must be set the same way here.
		String exportFileName = (String) params.get("export_filename");

		File f = resolveExportFile(exportFileName);

		java.io.InputStream inStr = null;

		java.io.OutputStream outStr = null;

		if (!f.exists()) {
			throw new java.io.IOException("File Not Found.");
		}

		response.setContentType("application/unknown");

		// The file name goes into the header as given, without quoting.
		response.setHeader("Content-disposition", new StringBuffer().append("attachment; filename=").append(exportFileName).toString());

		inStr = new FileInputStream(f);

		outStr = response.getOutputStream();

		BufferedInputStream bis = new BufferedInputStream(inStr);

		BufferedOutputStream bos = new BufferedOutputStream(outStr);

		byte[] buff = new byte[2048];

		int bytesRead = -1;

		// Copies in 2048-byte chunks until read returns zero or -1.
		bytesRead = bis.read(buff, 0, buff.length);

		while (bytesRead > 0) {
			bos.write(buff, 0, bytesRead);
			bytesRead = bis.read(buff, 0, buff.length);
		}

		if (bis != null) {
			bis.close();
		}

		if (bos != null) {
			bos.flush();
			bos.close();
		}

	}

	/**
	 * Both paths are canonicalized, and the file must lie strictly under the base folder. With
	 * base /data/out, "sub/a.pdf" resolves to /data/out/sub/a.pdf and is allowed. "../x.pdf"
	 * resolves to /data/x.pdf and is rejected, as is "." because it equals the base itself. A null
	 * name or folder becomes the text "null".
	 */
	private File resolveExportFile(String fileName) throws IOException {
		File base = new File(String.valueOf(workFolder)).getCanonicalFile();
		File file = new File(base, String.valueOf(fileName)).getCanonicalFile();
		String prefix = base.getPath();
		if (!prefix.endsWith(File.separator)) {
			prefix = prefix + File.separator;
		}
		if (!file.getPath().startsWith(prefix)) {
			throw new IOException("invalid file name : " + fileName);
		}
		return file;
	}

}

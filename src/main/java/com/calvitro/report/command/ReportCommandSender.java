/*
 * Sends a report command to a remote report tool service by HTTP POST and stores the result
 * locally. Setters collect the command, report name, description and body, and the description is
 * parsed into lower-cased key/value params. sendReportCommand builds a GB2312 XML request, encodes
 * it with CodecUtils.xorBytes and Base64, and posts it to commandUrl. The reply is decoded through
 * ObjectCodec into a SysCommandImpl, whose Base64 payload is decoded into resultData and then
 * unpacked as a zip or written to the export file. downloadExportFile streams that file to a
 * servlet response, so it relies on setWorkFolder and setReportCommandDesc having run first.
 */
package com.calvitro.report.command;

import com.calvitro.license.CodecUtils;
import com.calvitro.license.ZipExtractor;
import com.calvitro.license.AppContextHolder;
import com.calvitro.report.crypto.ObjectCodec;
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

	private String command = null;

	private String reportName = null;

	private String commandDesc = null;

	private ByteArrayOutputStream commandBody = null;

	private ByteArrayOutputStream requestData = null;

	private ByteArrayOutputStream resultData = new ByteArrayOutputStream();

	private BASE64Encoder base64Encoder = new BASE64Encoder();

	/**
	 * Built once, when the instance is created, from ReportInitPathFactory.reportTools, so a later
	 * change to reportTools does not affect an existing sender.
	 */
	private String commandUrl = "http://" + ReportInitPathFactory.reportTools
			+ "/command";

	private SysCommandImpl commandImpl = null;

	/**
	 * Copied from the server reply: 0 means no file is written, 1 means resultData is a zip
	 * archive, and any other value means it is written as the export file.
	 */
	private int resultState = 0;

	private String workFolder = null;

	private int pageCount = 0;

	private boolean simpleMode = false;

	/**
	 * Holds the raw Base64 text returned by the server before it is decoded into resultData.
	 */
	public String sysCommandResult = null;

	/**
	 * Filled by parseParams and read later under the keys export_filename and export_refshexport.
	 */
	private HashMap params = new HashMap();

	public ReportCommandSender() {
	}

	@Override
	public void init() {
	}

	@Override
	public void setReportCommand(String br_command) {
		command = br_command;
	}

	@Override
	public void setReportName(String br_reportName) {
		reportName = br_reportName;
	}

	// parses "key=value;key=value" pairs of the command description, keys lower-cased
	private void parseParams() {
		// Both '=' and ';' are delimiters, so tokens simply alternate key then value;
		// "Export_FileName=a.pdf;x=1" yields export_filename -> a.pdf and x -> 1, and a trailing
		// key with no value is dropped.
		StringTokenizer st = new StringTokenizer(this.commandDesc, "=;");
		String key;
		while (st.hasMoreTokens()) {
			key = st.nextToken();
			if ((key != null) && (key.length() > 0)) {
				key = key.toLowerCase();
				if (st.hasMoreTokens()) {
					String value = st.nextToken();
					if (value != null) {
						this.params.put(key, value);
					}
				}
			}
		}
	}

	@Override
	public void setReportCommandDesc(String br_desc) {
		// params is never cleared, so repeated calls merge pairs, and a later value replaces an
		// earlier one with the same key.
		commandDesc = br_desc;

		parseParams();
	}

	public void setReportCommandBody(ByteArrayOutputStream xmlbody) {
		// Copies the caller's bytes; if xmlbody is null, the exception is swallowed and the body
		// stays empty.
		commandBody = new ByteArrayOutputStream();
		try {
			commandBody.write(xmlbody.toByteArray());
		} catch (Exception e) {
		}
	}

	public void setReportCommandBody(String strbody) {
		// A null body leaves any previously set body in place.
		if (strbody == null) {
			return;
		}
		commandBody = new ByteArrayOutputStream();
		try {
			commandBody.write(strbody.getBytes());
		} catch (Exception e) {
		}
	}

	public void localSimpleMode(boolean value) {
		if (value) {
			String serverTools = ReportInitPathFactory.reportTools;
			if (serverTools == null) {
				serverTools = "";
			}
			serverTools = serverTools.toLowerCase();
			boolean localServerTools = (serverTools.startsWith("127.0.0.1"))
					|| (serverTools.startsWith("localhost"));
			simpleMode = (localServerTools) && (value);
		} else {
			simpleMode = value;
		}
	}

	public void setWorkFolder(String br_workfolder, boolean absolutePath) {
		workFolder = br_workfolder;
		// A relative folder is resolved inside the web application only when getRealPath("/") is
		// non-null; otherwise the given path is kept as it is.
		if (!absolutePath) {
			boolean webContainer = AppContextHolder.servletContext
					.getRealPath("/") != null;
			if (webContainer) {
				workFolder = AppContextHolder.servletContext
						.getRealPath(br_workfolder);
			}
		}
	}

	public ByteArrayOutputStream getResultData() {
		return resultData;
	}

	public ByteArrayOutputStream getCommandResultData() {
		return getResultData();
	}

	public int getResultFileType() {
		return resultState;
	}

	public int getResultPageCount() {
		return pageCount;
	}

	private void buildRequestXml() throws Exception {

		requestData = new ByteArrayOutputStream();

		if (commandBody == null) {
			commandBody = new ByteArrayOutputStream();
		}
		// Fills in defaults on the fields themselves, so later reads of command and commandDesc
		// see "default" instead of null or empty.
		if ((command == null) || (command.length() <= 0)) {
			command = "default";
		}

		if ((commandDesc == null) || (commandDesc.length() <= 0)) {
			commandDesc = "default";
		}
		if ((reportName == null) || (reportName.length() <= 0)) {
			reportName = "";
		}

		StringBuffer xml = new StringBuffer(
				"<?xml version=\"1.0\" encoding=\"GB2312\" ?>");
		xml.append("<SysCommands Sysversion=\"");
		xml.append("30");
		xml.append("\" Command=\"");
		xml.append(command);
		xml.append("\" CommandDesc=\"");
		xml.append(commandDesc);

		xml.append("\" WorkFolder=\"");
		String wf = workFolder;
		if (wf == null) {
			wf = "";
		}
		xml.append(wf);

		xml.append("\" SimpleMode=\"");
		xml.append(simpleMode);

		xml.append("\" >");

		xml.append("<CommandBody>");
		// toString decodes the body with the platform default charset before the whole request is
		// re-encoded as GB2312.
		xml.append(commandBody.toString());
		xml.append("</CommandBody>");

		xml.append("</SysCommands>");

		ByteArrayOutputStream tmp = new ByteArrayOutputStream();
		tmp.write(xml.toString().getBytes("GB2312"));
		tmp.close();

		// the request is transformed by CodecUtils and then Base64 encoded
		base64Encoder.encodeBuffer(
				new ByteArrayInputStream(CodecUtils.xorBytes(
						tmp.toByteArray(), tmp.size())), requestData);

		requestData.close();
	}

	private void appendBase64Result(String result) {
		try {
			BASE64Decoder base64Decoder = new BASE64Decoder();
			byte[] result2 = base64Decoder.decodeBuffer(result);
			// Reverses the request encoding: Base64 decode, then CodecUtils.xorBytes. A null
			// result or a decoding failure leaves resultData unchanged.
			resultData.write(CodecUtils.xorBytes(result2, result2.length));
		} catch (Exception e) {
		}
	}

	private boolean hasResult() {
		boolean result = resultData.size() > 0;
		// Result state 0 counts as success even with no data, while any other state needs at least
		// one decoded byte.
		if (resultState == 0) {
			result = true;
		}
		return result;
	}

	private boolean shouldWriteExport() {
		if ((command == null) || (command.length() <= 0)) {
			command = "default";
		}
		// Non-export commands always report true. For ExportReport the method returns false only
		// when export_refshexport is "false" or "0" and the target file already exists.
		if (!"ExportReport".equalsIgnoreCase(command)) {
			return true;
		}
		String filename = (String) this.params.get("export_filename");
		String fullFileName = workFolder + File.separator + filename;
		File file = new File(fullFileName);
		boolean existFile = !file.exists();

		String ovFile = (String) this.params.get("export_refshexport");
		boolean shouldExport = true;
		try {
			if ("false".equalsIgnoreCase(ovFile)) {
				shouldExport = false;
			}
			if ("0".equalsIgnoreCase(ovFile)) {
				shouldExport = false;
			}
		} catch (Exception localException) {
			shouldExport = true;
		}
		if (shouldExport) {
			existFile = true;
		}
		return existFile;
	}

	public boolean sendReportCommand() throws Exception {
		InputStream in = null;
		OutputStream out = null;
		boolean result = false;
		try {
			buildRequestXml();
			URL url = new URL(commandUrl);

			HttpURLConnection cn = (HttpURLConnection) url.openConnection();
			cn.setRequestMethod("POST");
			cn.setDoOutput(true);
			out = cn.getOutputStream();
			out.write(requestData.toByteArray());
			out.close();

			in = cn.getInputStream();
			ByteArrayOutputStream commandResult = new ByteArrayOutputStream();

			int banknum = 0;
			byte[] banks = new byte[1024];
			// Reads the whole reply into memory in 1 KB chunks before decoding it.
			while ((banknum = in.read(banks)) != -1) {
				commandResult.write(banks, 0, banknum);
			}
			in.close();

			if (commandResult.size() > 0) {

				ByteArrayInputStream bout = new ByteArrayInputStream(
						commandResult.toByteArray());

				ObjectCodec objectCodec = new ObjectCodec();
				commandImpl = (SysCommandImpl) objectCodec.readObject(bout,
						"com.calvitro.engine.control.autoclass");

				if (commandImpl != null) {
					// The run flag from the server is the starting point; an empty reply or a null
					// decoded object leaves result false.
					result = commandImpl.getRunSatte();
					resultState = commandImpl.getResultState();
					pageCount = commandImpl.getPageCount();
					sysCommandResult = commandImpl.getsysCommandResult();

					appendBase64Result(sysCommandResult);

					resultData.close();
				}
			}
			// Even with a successful run flag, the command fails when a nonzero result state
			// brought no data.
			result = (result) && (hasResult());

			boolean writeFile = (workFolder != null)
					&& (workFolder.length() > 0);
			// Nothing is written when no work folder is set or the result state is 0, so the
			// method returns early.
			writeFile = (writeFile) && (resultState != 0);
			if (!writeFile) {
				return result;
			}
			File targetPath = new File(workFolder);
			if (!targetPath.exists()) {
				targetPath.mkdirs();
			}

			// mkdirs may fail silently, so these checks turn a missing, non-directory or read-only
			// folder into an IOException.
			if (!targetPath.isDirectory()) {
				throw new IOException("invalid path : " + workFolder);
			} else if (!targetPath.exists()) {
				throw new IOException("invalid path,can not create  : "
						+ workFolder);
			} else if (!targetPath.canWrite()) {
				throw new IOException(
						"can not create file,path is readonly : " + workFolder);
			}

			// Makes sure the separator is present so that the file name can be appended directly
			// below.
			if (!workFolder.endsWith(File.separator)) {
				workFolder = (workFolder + File.separator);
			}

			// result type 1 is an archive unpacked into the work folder,
			// any other type is written to the export file
			boolean saveFile = resultState == 1;
			if (saveFile) {
				ZipExtractor zipExtractor = new ZipExtractor(workFolder);
				ByteArrayInputStream zipInputStream = new ByteArrayInputStream(
						resultData.toByteArray());
				zipExtractor.extractZipStream(zipInputStream);

			} else {
				String fname = (String) this.params.get("export_filename");
				// Without an export_filename parameter nothing is written, yet the method still
				// returns the computed result.
				if (fname != null) {
					FileOutputStream fout = new FileOutputStream(workFolder
							+ fname);
					fout.write(resultData.toByteArray());
					fout.close();
				}

			}
		} catch (Exception e) {
			// Rethrows any failure as a plain Exception that keeps only the original message.
			throw new Exception(e.getMessage());
		}
		return result;
	}

	public void downloadExportFile(HttpServletResponse response)
			throws Exception {
		// Uses the same export_filename and workFolder that sendReportCommand wrote to.
		String filename = (String) this.params.get("export_filename");
		String fullFileName = workFolder + File.separator + filename;

		File fp = new File(fullFileName);
		if (!fp.exists()) {
			// Fails before any header is set, so the response is still untouched.
			throw new java.io.IOException("File Not Found.");
		}

		response.setContentType("application/unknown");
		response.setHeader("Content-disposition", "attachment; filename="
				+ filename);

		FileInputStream fin = new FileInputStream(fp);
		OutputStream outFile = response.getOutputStream();
		BufferedInputStream bin = new BufferedInputStream(fin);
		BufferedOutputStream bos = new BufferedOutputStream(outFile);
		byte[] datas;
		int content = -1;
		datas = new byte[2048];
		// Copies the file in 2 KB chunks until read returns no more bytes.
		content = bin.read(datas, 0, datas.length);
		while (content > 0) {
			bos.write(datas, 0, content);
			content = bin.read(datas, 0, datas.length);
		}
		if (bin != null) {
			bin.close();
		}
		if (bos != null) {
			bos.flush();
			bos.close();
		}
	}
}

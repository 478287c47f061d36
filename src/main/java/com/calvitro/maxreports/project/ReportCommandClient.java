/*
 * Sends a report command to a remote report server and stores what comes back. Setters collect the
 * command name, report name, a "key=value;" description parsed into params, a body and a work
 * folder. sendReportCommand then wraps these in a GB2312 XML envelope, passes the bytes through
 * ConfigUtil.xorBytes, BASE64-encodes them and POSTs them to the server's /command path. The reply
 * is decoded into a SysCommandImpl, and its result text is reversed into resultData. Depending on
 * the result type, that data is then unzipped into the work folder or written as the export file,
 * which downloadExportFile can later stream to a servlet response.
 */
package com.calvitro.maxreports.project;

import com.calvitro.text.codec.ObjectCodec;
import com.calvitro.report.io.ZipExtractor;
import com.calvitro.report.io.ReportConfig;
import com.calvitro.report.io.ConfigUtil;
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

/**
 * 远程报表执行客户端类
 */

public class ReportCommandClient  implements SysReportCommandFace
{
	
	/**
	 * Raw BASE64 result text from the last decoded server reply, kept exactly as received.
	 */
	public String sysCommandResult = null;
	
	private String reportCommand = null;
	private String reportName = null;
	private String commandDesc = null;
	private ByteArrayOutputStream commandBody = null;
	private ByteArrayOutputStream encodedRequest = null;
	/**
	 * Decoded results are appended here and never cleared in this class, so a second send on the
	 * same instance adds to earlier data.
	 */
	private ByteArrayOutputStream resultData = new ByteArrayOutputStream();
	private BASE64Encoder base64Encoder = new BASE64Encoder();
	/**
	 * Built once, when the object is created, from the static serverHost, so later changes to
	 * serverHost do not affect this instance.
	 */
	private String commandUrl = "http://" + ReportInitPathFactory.serverHost + "/command";
	private SysCommandImpl command = null;
	/**
	 * Set from the server reply: 0 means no file output, 1 means a zip archive, and any other
	 * value means a single export file.
	 */
	private int resultFileType = 0;
	private String workFolder = null;
	private int resultPageCount = 0;
	private boolean simpleMode = false;
	
	private HashMap params = new HashMap();
	
	public void reset() {

	}
	
	public void setReportCommand(String reportCommand)
	{
		this.reportCommand = reportCommand;
	}
	
	public void setReportName(String reportName)
	{
		this.reportName = reportName;
	}
	
	
	/**
	 * The tokenizer splits on both '=' and ';' and returns no empty tokens, so "A=1;;b=2" gives
	 * a→1, b→2. Keys are lowercased, values kept as they are, a trailing key with no value is
	 * dropped, and a repeated key overwrites the earlier one.
	 */
	private void parseCommandDesc()
	{
		StringTokenizer tokens = new StringTokenizer(commandDesc,"=;");
		while (tokens.hasMoreTokens())
		{
			String key = tokens.nextToken();
			if (key == null || key.length() <= 0 ) 
				continue;
			key = key.toLowerCase();
			if (tokens.hasMoreTokens())
			{
				String value = tokens.nextToken();
				if (value != null)
					params.put(key,value);
			}
		}
	}
	
	/**
	 * The description must not be null, because StringTokenizer throws NullPointerException on a
	 * null string; parsed pairs add to any already in params.
	 */
	public void setReportCommandDesc(String commandDesc)
	{
		this.commandDesc = commandDesc;
		parseCommandDesc();
	}
	
	public void setReportCommandBody(ByteArrayOutputStream body)
	{
		// The new stream is created before the copy, so a null or failing body leaves an empty
		// body rather than the previous one.
		commandBody = new ByteArrayOutputStream();
		try {
			commandBody.write(body.toByteArray());
		} catch (Exception e) {

		}
	}
	
	public void setReportCommandBody(String body)
	{
		// A null string keeps whatever body was set before; the bytes use the platform default
		// charset.
		if (body == null) return;
		commandBody = new ByteArrayOutputStream();
		try {
			commandBody.write(body.getBytes());
		} catch (Exception e) {

		}
	}
	
	public void localSimpleMode(boolean simple)
	{
		if (simple)
		{
			String localHost = ReportInitPathFactory.serverHost;
			if (localHost == null) localHost = "";
			localHost = localHost.toLowerCase();
			boolean isLocalHost = localHost.startsWith("127.0.0.1");
			isLocalHost = isLocalHost || localHost.startsWith("localhost");
			
			simpleMode = isLocalHost && simple;
		}
		else
		{
			simpleMode = simple;
		}
	}
	
	/**
	 * With systemInit the path is stored as given. Otherwise ReportConfig.servletContext must be
	 * set, and when it resolves real paths the folder is mapped through getRealPath.
	 */
	public void setWorkFolder(String workFolder,boolean systemInit)
	{
		this.workFolder = workFolder;
		if (systemInit)
			return;
		boolean webMode = (ReportConfig.servletContext.getRealPath("/") != null); 
		if (webMode) this.workFolder = ReportConfig.servletContext.getRealPath(workFolder);
	}
	
	/**
	 * Returns the live buffer, not a copy, so callers see later appends.
	 */
	public ByteArrayOutputStream getResultData()
	{	
		return resultData;
	}
	
	public ByteArrayOutputStream getCommandResultData()
	{	
		return getResultData();
	}
	
	public int getResultFileType()
	{
		return resultFileType;
	}
	
	public int getResultPageCount()
	{
		return resultPageCount;
	}
	
	/*XML属性值转义*/
	private static String escapeXmlAttribute(String value)
	{
		StringBuffer escaped = new StringBuffer();
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
	/**
	 * Blank command and description fields are replaced by "default" in the fields themselves, so
	 * later calls see the substituted values. The XML is encoded as GB2312 to match its
	 * declaration before xorBytes and BASE64 are applied.
	 */
	private void buildRequestXml() throws Exception
	{
		encodedRequest = new ByteArrayOutputStream();
		if (commandBody == null)
			commandBody = new ByteArrayOutputStream();
		if (reportCommand == null || reportCommand.length() <= 0)
			reportCommand = "default";
		if (commandDesc == null || commandDesc.length() <= 0)
			commandDesc = "default";
		if (reportName == null || reportName.length() <= 0)
			reportName = "";
		StringBuffer commandRequest = new StringBuffer("<?xml version=\"1.0\" encoding=\"GB2312\" ?>");
		commandRequest.append("<SysCommands Sysversion=\"30");
		commandRequest.append("\" Command=\"");
		commandRequest.append(escapeXmlAttribute(reportCommand));
		commandRequest.append("\" CommandDesc=\"");
		commandRequest.append(escapeXmlAttribute(commandDesc));
		commandRequest.append("\" WorkFolder=\"");
		String workFolderValue = workFolder;
		if (workFolderValue == null) workFolderValue = "";
		commandRequest.append(escapeXmlAttribute(workFolderValue));
		commandRequest.append("\" SimpleMode=\"");
		// Appends the boolean as the text "true" or "false".
		commandRequest.append(simpleMode);
		commandRequest.append("\" >");
		commandRequest.append("<CommandBody>");
		// The body goes in as raw element content with no escaping, decoded with the platform
		// default charset.
		commandRequest.append(commandBody.toString());
		commandRequest.append("</CommandBody>");
		commandRequest.append("</SysCommands>");
		ByteArrayOutputStream localeCache = new ByteArrayOutputStream();
		localeCache.write(commandRequest.toString().getBytes("GB2312"));
		localeCache.close();
		/*BASE64编码前先做加密处理*/
		base64Encoder.encodeBuffer(new ByteArrayInputStream(
				ConfigUtil.xorBytes(localeCache.toByteArray(), localeCache.size())),encodedRequest);
		
		encodedRequest.close();
	}
	
	/**
	 * Reverses the request encoding, BASE64 decode then xorBytes, and appends the result. Any
	 * failure is swallowed, leaving resultData unchanged.
	 */
	private void decodeResultBody(String textBody)
	{
		try
		{
			BASE64Decoder base64Decoder = new BASE64Decoder();	
			byte[] objectXorData = base64Decoder.decodeBuffer(textBody);
			resultData.write(ConfigUtil.xorBytes(objectXorData,objectXorData.length));
		} catch (Exception e) {

			
		}
	}
	
	private boolean hasResultData()
	{
		// Type 0 counts as success even with no data; other types need at least one decoded byte.
		boolean hasData = (resultData.size() > 0 );
		if (resultFileType == 0)
			hasData = true;

		return hasData;
	}
	
	
	/**
	 * Any command other than ExportReport always saves. For ExportReport, an export_refshexport of
	 * "false" or "0" (any case) saves only when the file is missing, e.g. "0" with an existing
	 * file gives false.
	 */
	private boolean shouldSaveExport()
	{
		if (reportCommand == null || reportCommand.length() <= 0)
			reportCommand = "default";
		if (!"ExportReport".equalsIgnoreCase(reportCommand))
			return true;
		
		String exportFileName = (String)params.get("export_filename");
		String absoluteFileName = workFolder + File.separator + exportFileName;
		File exportFile = new File(absoluteFileName);
		boolean fileMissing = !exportFile.exists();
		String refreshExport = (String)params.get("export_refshexport");
		boolean refresh = true;
		try
		{
			if ("false".equalsIgnoreCase(refreshExport))
				refresh = false;
			if ("0".equalsIgnoreCase(refreshExport))
				refresh = false;
		} catch (Exception e) {

			refresh = true;
		}
		if (refresh)
			return true;
		else
			return fileMissing;
	
	}
	/**
	 * Returns true only when the server reports a successful run and hasResultData agrees. Any
	 * exception is rethrown as a plain Exception carrying only the original message.
	 */
	public boolean sendReportCommand() throws Exception
	{
		InputStream commandResponse = null;
		OutputStream commandRequest = null;
		boolean commandState = false;
		try
		{
			buildRequestXml();
			URL postUrl = new URL(commandUrl);
			
			HttpURLConnection connection = (HttpURLConnection)postUrl.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			 
			commandRequest = connection.getOutputStream();
			
			commandRequest.write(encodedRequest.toByteArray());
			// The request stream is closed before the response is read, which completes the POST
			// body.
			commandRequest.close();
			

			commandResponse = connection.getInputStream();
			
			ByteArrayOutputStream commandRequestBuffer = new ByteArrayOutputStream();
			byte [] buffer = new byte[1024];
			int alen = 0;
			while ((alen = commandResponse.read(buffer)) != -1)
			{
				commandRequestBuffer.write(buffer ,0,alen);
			}
			commandResponse.close();
			// An empty reply leaves commandState false and the result fields unchanged.
			if (commandRequestBuffer.size() > 0)
			{
				ByteArrayInputStream commandBuffer = 
					new ByteArrayInputStream(commandRequestBuffer.toByteArray());
				ObjectCodec decoder = new ObjectCodec();
				// The codec is told which package to resolve the decoded classes from; the result
				// is cast to SysCommandImpl.
				command = (SysCommandImpl)decoder.readFromStream(commandBuffer,
							"com.calvitro.engine.control.autoclass");
				if (command != null)
				{
					commandState = command.getRunSatte();
					resultFileType = command.getResultState();
					resultPageCount = command.getPageCount();
					sysCommandResult = command.getsysCommandResult();
					decodeResultBody(sysCommandResult);
					resultData.close();
				}
			}
			/*检测是否获取到处理响应报文*/
			commandState = commandState && hasResultData();
			
			boolean saveResultData = true;
			// Nothing is written when there is no work folder or when the result type is 0.
			if (workFolder == null || workFolder.length() <= 0)
				saveResultData = false;
			
			else if (resultFileType == 0)
				saveResultData = false;
		
			if (!saveResultData)
				return commandState;
			
			File reportRootPath = new File(workFolder);
            // If mkdirs fails, the directory check that follows throws "invalid path".
            if (!reportRootPath.exists())
            	reportRootPath.mkdirs();
            if (!reportRootPath.isDirectory())
            	throw new IOException("invalid path : "+ workFolder);
            if (!reportRootPath.exists())
            	throw new IOException("invalid path,can not create  : "+ workFolder);
            if (!reportRootPath.canWrite())
            	throw new IOException("can not create file,path is readonly : "+ workFolder);
            // The separator is appended to the field itself, so it persists for later calls.
            if (!workFolder.endsWith(File.separator))
            	workFolder += File.separator;
					
			// Type 1 is unzipped into the work folder. Other types are written to the
			// export_filename param; if that param is absent, nothing is written but the state is
			// still returned.
			boolean saveZipData = (resultFileType == 1);
			if (saveZipData)
			{
				ZipExtractor zipFile = new ZipExtractor(workFolder);
				ByteArrayInputStream zis = new ByteArrayInputStream(resultData.toByteArray());
				zipFile.extractZipStream(zis);
			}
			else
			{
				String exportFileName = (String)params.get("export_filename");
				if (exportFileName != null)
				{
					FileOutputStream exportFile = new FileOutputStream(workFolder + exportFileName);
					exportFile.write(resultData.toByteArray());
					exportFile.close();
				}
					
			}
		
		}
		catch (Exception e)
		{		
			throw new Exception(e.getMessage());
		}
		
		return commandState;
	}
	
	/**
	 * Streams the file named by export_filename from the work folder as an attachment, throwing
	 * IOException when it does not exist.
	 */
	public void downloadExportFile(HttpServletResponse response) throws Exception
	{
		String exportFileName = (String)params.get("export_filename");
		String absoluteFileName = workFolder + File.separator + exportFileName;
		File exportFile = new File(absoluteFileName);
		if (!exportFile.exists())
			throw new IOException("File Not Found.");
		
		response.setContentType("application/unknown");
		response.setHeader("Content-disposition",
			    "attachment; filename=" + exportFileName);

		FileInputStream input = new FileInputStream(exportFile);
		OutputStream output = response.getOutputStream();
		BufferedInputStream binput = null;
		BufferedOutputStream boutput = null;
		binput =  new BufferedInputStream(input);
		boutput = new BufferedOutputStream(output);
		byte[] buffer = new byte[2048];
		int nbytes = -1;
		nbytes = binput.read(buffer, 0, buffer.length);
		while ( nbytes > 0) {
			boutput.write(buffer, 0, nbytes);
			nbytes = binput.read(buffer, 0, buffer.length);
		}
		if (binput != null) binput.close();
		// Flushing before close pushes any buffered bytes to the response.
		if (boutput != null) {
			boutput.flush();
			boutput.close();
		}
	}
}

/*
 * Builds an XML command from a command name, a description of key=value pairs, a work folder and a
 * body, passes its bytes through TextUtil.xorWithKey and Base64-encodes them, then POSTs the
 * result to the /command endpoint of the configured server. Base64ObjectCodec decodes the reply
 * into a SysCommandImpl, whose run state, result type and page count are kept on the instance. Its
 * Base64 payload goes back through the same two steps in reverse and into resultData. When a work
 * folder is set and the result type is nonzero, the payload is saved to disk: as one file named by
 * export_filename, or for type 1 as an extracted zip. The setters must run before
 * sendReportCommand, and downloadExportFile later streams the saved export file to a servlet
 * response.
 */
package com.calvitro.maxreports.service;

import com.calvitro.codec.transform.ReportConfig;
import com.calvitro.codec.transform.TextUtil;
import com.calvitro.codec.transform.ZipExtractor;
import com.calvitro.report.loader.xml.Base64ObjectCodec;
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
 * 负责发送报表命令，与报表服务器通讯
 */

public class ReportCommandSender implements SysReportCommandFace {
	private String command = null;
	private String reportName = null;
	private String commandDesc = null;
	private ByteArrayOutputStream commandBody = null;
	private ByteArrayOutputStream encodedRequest = null;
	/**
	 * Created once per instance and only appended to, so payloads from repeated sends on the same
	 * sender accumulate.
	 */
	private ByteArrayOutputStream resultData = new ByteArrayOutputStream();
	private BASE64Encoder encoder = new BASE64Encoder();

	/**
	 * Built when the object is constructed, so a later change to serverAddress does not affect an
	 * existing sender.
	 */
	private String url = "http://"+ReportInitPathFactory.serverAddress+"/command";
	private SysCommandImpl sysCommand = null;
	/**
	 * 0 means no file result: hasOutput then reports success even with no data, and nothing is
	 * saved; 1 means a zip archive; any other nonzero value is saved as a single file.
	 */
	private int resultFileType = 0;
	
	private String workFolder = null;
	private int    resultPageCount = 0;
	/**
	 * Sent as the SimpleMode attribute; localSimpleMode sets it true only for a local server
	 * address.
	 */
	private boolean simpleMode = false;
    
	public String sysCommandResult = null;
    //由命令描述解析出的参数
	private HashMap params = new HashMap(); 
    
    public void init(){
    }
	
	public void setReportCommand(String command) {
		this.command = command;
	}

	public void setReportName(String name) {
		this.reportName = name;
	}
	
	private void parseCommandDesc(){
		// Both '=' and ';' separate tokens, so tokens alternate key, value;
		// "Export_FileName=a.pdf;Export_RefshExport=0" yields export_filename->a.pdf and
		// export_refshexport->0.
		StringTokenizer token1 = new StringTokenizer(commandDesc, "=;");
		String key = null;
		String values = null;
		while (token1.hasMoreTokens()) {
			key = token1.nextToken();
			if (key == null || key.length() <= 0)
				continue;
			// Keys are lowercased so lookups such as "export_filename" match any case; values keep
			// their case.
			key = key.toLowerCase();
			// A trailing key with no value is dropped.
			if (!token1.hasMoreTokens())
				continue;
			values = token1.nextToken();
			if (values == null)
				continue;
			params.put(key, values);
		}
	}

	public void setReportCommandDesc(String desc) {
		this.commandDesc = desc;
		// The map is never cleared, so a later description adds to earlier entries and overwrites
		// keys that repeat.
		this.parseCommandDesc();
	}

	public void setReportCommandBody(ByteArrayOutputStream body) {
		// Copies the bytes, so later writes to the caller's stream do not change the body.
		commandBody = new ByteArrayOutputStream();
		try {
			commandBody.write(body.toByteArray());
		} catch (Exception ex) {
		}
	}
	
	public void setReportCommandBody(String body) {
		// A null body keeps any body set before.
		if (body == null) return;
		
		commandBody = new ByteArrayOutputStream();
		try {
			commandBody.write(body.getBytes());
		} catch (Exception ex) {
		}
	}
	
	public void localSimpleMode(boolean mode){
		if (mode){
			String host = ReportInitPathFactory.serverAddress;
			if (host == null) host = "";
			
			host = host.toLowerCase();
			boolean isLocal = host.startsWith("127.0.0.1") | host.startsWith("localhost");
			
			simpleMode = isLocal & mode;
		}else{
			simpleMode = mode;
		}
	}
	
	//当absolute=true时直接使用传入的路径，否则转换为servlet的真实路径
	public void setWorkFolder(String workFolder, boolean absolute){
		this.workFolder = workFolder;
		if (absolute) return;//绝对路径就直接使用
		
		// getRealPath returns null when the container has no file system; the relative folder is
		// then kept as given.
		boolean sw = ReportConfig.servletContext.getRealPath("/") != null;
		//如果服务器不支持文件系统则会返回空！！
		if (sw){
			this.workFolder = ReportConfig.servletContext.getRealPath(workFolder);
		}
	}

	public ByteArrayOutputStream getResultData() {
		return this.resultData;
	}
	
	public ByteArrayOutputStream getCommandResultData() {
		return this.getResultData();
	}
	
	public int getResultFileType(){
		return resultFileType;
	}
	
	public int getResultPageCount(){
		return resultPageCount;
	}
	

	/**
	 * Missing fields get defaults that are written back into the fields, so the attributes below
	 * are never null.
	 */
	private void buildRequest() throws Exception {
		
		encodedRequest = new ByteArrayOutputStream();
		if (commandBody == null){
			commandBody = new ByteArrayOutputStream();
		}
		
		if (command == null || command.length() <= 0){
			command = "default";
		}
		if (commandDesc == null || commandDesc.length() <= 0){
			commandDesc = "default";
		}
		if (reportName == null || reportName.length() <= 0){
			reportName = "";
		}
		
		StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"GB2312\" ?>");
		
		String sysversion = "30";
		
		xml.append("<SysCommands Sysversion=\""+sysversion+"\" Command=\"");
		xml.append(command);
		
		xml.append("\" CommandDesc=\"");
		xml.append(commandDesc);
		
		xml.append("\" WorkFolder=\"");
		String wf = workFolder;
		if (wf == null) wf = "";
		xml.append(wf);
		xml.append("\" SimpleMode=\"");
		xml.append(simpleMode);
		xml.append("\" >");
		
		xml.append("<CommandBody>");
		xml.append(commandBody.toString());
		xml.append("</CommandBody>");
		
		
		xml.append("</SysCommands>");
		
		ByteArrayOutputStream pack = new ByteArrayOutputStream();
		pack.write(xml.toString().getBytes());
		pack.close();
		
		// The whole packed XML length is passed as the length argument; storeResult undoes this
		// with decodeBuffer and then xorWithKey on the decoded length.
		encoder.encodeBuffer(new ByteArrayInputStream(TextUtil.xorWithKey(pack.toByteArray(), pack.size())), encodedRequest);
		
		encodedRequest.close();
		
	}

	private void storeResult(String ss){
		try{
			BASE64Decoder decoder = new BASE64Decoder();
			byte[] data = decoder.decodeBuffer(ss);
			resultData.write(TextUtil.xorWithKey(data, data.length));
		}catch(Exception ex){
		}
	}
	
	/**
	 * Type 0 counts as output even with no data; any other type needs at least one byte.
	 */
	private boolean hasOutput(){
		boolean sw = resultData.size() > 0;
		if (resultFileType == 0) sw = true;
		return sw;
	}
	
	/*
	 * 是否必须保存到服务端：当导出文件不存在或要求强迫刷新时为true
	 * */
	private boolean isSaveRequired(){
		// Same default as buildRequest, so a missing command is never treated as an export.
		if (command == null || command.length() <= 0){
			command = "default";
		}
		
		//非导出命令总是返回true
		if (!"ExportReport".equalsIgnoreCase(command)) return true;
		
		// Builds the same workFolder + separator + export_filename path that downloadExportFile
		// reads.
		String export_filename = (String)params.get("export_filename");
		String fileName = new StringBuffer().append(workFolder).append(File.separator).append(export_filename).toString();
		File file = new File(fileName);
		boolean sw = !file.exists();
		
		String export_refshexport = (String)params.get("export_refshexport");
		// A missing or unrecognised export_refshexport forces a refresh; with "0" or "false" and
		// an existing file, the method returns false.
		boolean forceRefresh = true;
		try{
			if ("false".equalsIgnoreCase(export_refshexport)) forceRefresh = false;
			if ("0".equalsIgnoreCase(export_refshexport)) forceRefresh = false;
		}catch(Exception ex){
			forceRefresh = true;
		}
		
		if (forceRefresh) sw = true;
		
		return sw;
	}
	
	
	public boolean sendReportCommand() throws Exception {
		URL u = null;
		HttpURLConnection con = null;
		OutputStream outstream = null;
		InputStream instream = null;
		boolean result = false;

		try {
			// Rebuilds encodedRequest from the current fields before every send.
			buildRequest();
			u = new URL(url);

			con = (HttpURLConnection) u.openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);

			outstream = con.getOutputStream();
			outstream.write(encodedRequest.toByteArray());
			outstream.close();
			instream = con.getInputStream();

			ByteArrayOutputStream ostream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int size;
			while ((size = instream.read(buffer)) != -1)
				ostream.write(buffer, 0, size);
			instream.close();
			
			// An empty reply leaves result false and keeps the earlier result type and page count.
			if (ostream.size() > 0){

				ByteArrayInputStream istream = new ByteArrayInputStream(ostream.toByteArray());
				com.calvitro.report.loader.xml.Base64ObjectCodec base64Codec = new com.calvitro.report.loader.xml.Base64ObjectCodec();
				sysCommand = (SysCommandImpl) base64Codec.readStream(istream,"com.calvitro.engine.control.autoclass");
				if (sysCommand != null) {
					result = sysCommand.getRunSatte();
					resultFileType = sysCommand.getResultState();
					resultPageCount = sysCommand.getPageCount();
					sysCommandResult = sysCommand.getsysCommandResult();
					this.storeResult(sysCommandResult);
					resultData.close();
				}
			}
			// Success needs both the server's run state and hasOutput.
			result = result & hasOutput();
			
			//客户端保存文件是可选项，不是必须的
			boolean saveToClient = workFolder != null && workFolder.length() > 0;
			saveToClient = saveToClient & (resultFileType != 0);
			if (!saveToClient) return result;//明确不必保存时也返回结果
			
			File f = null;
			f = new File(workFolder);
			
			if (!f.exists()){
				f.mkdirs();
			}
			
			//检查是否是文件夹
			if (!f.isDirectory()){
				throw new IOException("invalid path : " +workFolder);
			}

			if (!f.exists()){
				throw new IOException("invalid path,can not create  : " +workFolder);
			}
			
			//检查是否可以建文件
			if (!f.canWrite()){
				throw new IOException("can not create file,path is readonly : "+workFolder);
			}
			
			// A trailing separator lets file names be appended directly below.
			if (!workFolder.endsWith(File.separator)){
				workFolder = new StringBuffer().append(workFolder).append(File.separator).toString();
			}
			
			boolean IsCompress = resultFileType == 1;
			
			if (!IsCompress){
				//普通的文件，直接按要求文件名保存即可
				String export_filename = (String)params.get("export_filename");
				// Without export_filename nothing is written, but the result is still returned.
				if (export_filename != null){
					FileOutputStream fileWriter = new FileOutputStream(new StringBuffer().append(workFolder).append(export_filename).toString());
					fileWriter.write(resultData.toByteArray());
					fileWriter.close();
				}
				return result;
			}
		
			// Type 1 payloads are unpacked into the work folder instead of saved as one file.
			ZipExtractor extractor = new ZipExtractor(workFolder);
			
			ByteArrayInputStream incoming = new ByteArrayInputStream(resultData.toByteArray());
			extractor.extractZipStream(incoming);
		} catch (Exception ex) {
			// Every failure, including the IOExceptions above, reaches the caller as a plain
			// Exception carrying the same message.
			throw new Exception(ex.getMessage());
		}//end catch

		return result;
	}
	
	
	public void downloadExportFile(HttpServletResponse response) throws Exception{
		// Relies on workFolder and export_filename set earlier on this instance, normally by a
		// send that saved the file.
		String export_filename = (String)params.get("export_filename");
		String fileName = new StringBuffer().append(workFolder).append(File.separator).append(export_filename).toString();
		File f = new File(fileName);
		if (!f.exists()){
			throw new IOException("File Not Found.");
		}
		
        response.setContentType("application/unknown");
        // The stored file name is sent as the attachment name the client offers to save.
        response.setHeader("Content-disposition", new StringBuffer().append("attachment; filename=").append(export_filename).toString());
        
		FileInputStream inputStream = new FileInputStream(f);
		OutputStream outputStream = response.getOutputStream();
	
		BufferedInputStream bufferedReader = new BufferedInputStream(inputStream);
		BufferedOutputStream bufferedWriter = new BufferedOutputStream(outputStream);

		byte[] buffer = new byte[2048];
		int size = -1;
		// Copies in 2048-byte chunks until read returns -1 at end of file.
		size = bufferedReader.read(buffer, 0, buffer.length);
		while(size > 0){
			bufferedWriter.write(buffer, 0, size);
			size = bufferedReader.read(buffer, 0, buffer.length);
		}
		if(bufferedReader != null){
			bufferedReader.close();
		}
		if(bufferedWriter != null){
			bufferedWriter.flush();			
			bufferedWriter.close();
		}		
	}

}

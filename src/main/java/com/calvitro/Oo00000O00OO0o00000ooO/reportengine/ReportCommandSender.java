/*
 * Sends a report command to a report server over HTTP and stores what comes back. Callers first
 * set the command, its description (parsed into lowercase key/value params), an optional body, the
 * work folder and simple mode. They then call sendReportCommand, which builds a GB2312 XML
 * request, passes it through ByteTransform, Base64-encodes it and POSTs it to the server's
 * /command endpoint. The Base64 reply is deserialized into a SysCommandImpl whose result text is
 * decoded back into resultData. Depending on the result file type, the data stays in memory, is
 * written as the export_filename file, or is unpacked as a zip into the work folder, from which
 * downloadExportFile can later stream it to a web client.
 */
package com.calvitro.Oo00000O00OO0o00000ooO.reportengine;

import com.calvitro.Oo00000O00OO0o00000ooO.Oo0oO000OOo00OOo00o0OO.codec.Base64Codec;
import com.calvitro.maxreport.event.ReportConfigLoader;
import com.calvitro.maxreport.event.ByteTransform;
import com.calvitro.maxreport.event.ZipExtractor;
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

  /**
   * Built once when the instance is created, so the server host is read from ReportInitPathFactory
   * at that moment only.
   */
  private String url = "http://" + ReportInitPathFactory.serverHost + "/command";
  private SysCommandImpl syscommand;
  /**
   * Created once per instance; decodeResult appends decoded bytes to it and nothing in the shown
   * code empties it.
   */
  private ByteArrayOutputStream resultData = new ByteArrayOutputStream();
  private BASE64Encoder encoder = new BASE64Encoder();
  private ByteArrayOutputStream commandBody;
  private ByteArrayOutputStream requestBody;
  private String reportName = null;
  private String command = null;
  private String commandDesc = null;
  private int resultPageCount = 0;
  /**
   * Set from the server reply: 0 means no result data is required and nothing is saved, 1 means
   * the data is a zip to unpack into workFolder, and other values mean the data is written as the
   * export_filename file.
   */
  private int resultFileType;
  private String workFolder; //文件生成的路径
  private boolean simpleMode; //是否简单模式



  public String commandResult; //执行结果

  /**
   * Filled by parseParams from commandDesc; keys are lowercased and values kept as given.
   */
  private HashMap params = new HashMap();

  public void reset() {

  }

  public void setReportCommand(String command) {
    this.command = command;
  }

  public void setReportName(String reportName) {
    this.reportName = reportName;
  }

  /**
   * Both '=' and ';' are delimiters, so tokens simply alternate key, value:
   * "Export_FileName=a.xls;export_refshexport=0" stores export_filename→a.xls and
   * export_refshexport→0. Runs of delimiters are skipped, a trailing key without a value is
   * dropped, and a repeated key keeps its last value.
   */
  private void parseParams() {
    StringTokenizer st = new StringTokenizer(this.commandDesc, "=;");
    while (st.hasMoreTokens()) {
      String key = st.nextToken();
      if (key != null && key.length() > 0) {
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


  public void setReportCommandDesc(String commandDesc) {
    this.commandDesc = commandDesc;
    // Params are added on each call without clearing, so keys from an earlier description stay
    // unless overwritten.
    parseParams();
  }

  public void setReportCommandBody(ByteArrayOutputStream body) {
    // Copies the caller's bytes into a fresh stream, so later writes to the argument do not change
    // the request; write errors are ignored.
    this.commandBody = new ByteArrayOutputStream();
    try {
      this.commandBody.write(body.toByteArray());
    } catch (Exception ex) {}
  }

  public void setReportCommandBody(String body) {
    // A null body leaves any earlier body in place.
    if (body == null) {
      return;
    }
    this.commandBody = new ByteArrayOutputStream();
    try {
      // Uses the platform default charset; buildRequestXml turns the body back into text with the
      // same default before the whole request is encoded as GB2312.
      this.commandBody.write(body.getBytes());
    } catch (Exception ex) {}
  }

  /**
   * 是否采用简单模式，仅当服务地址为本机时才能启用
   *
   * @param simple
   */
  public void localSimpleMode(boolean simple) {
    if (simple) {
      String val = ReportInitPathFactory.serverHost;
      if (val == null) {
        val = "";
      }
      val = val.toLowerCase();
      boolean localhost = val.startsWith("127.0.0.1") || val.startsWith("localhost");
      this.simpleMode = localhost && simple;
    }
    else {
      this.simpleMode = simple;
    }
  }

  /**
   * 设置文件存放路径
   *
   * @param value path
   * @param appMode 是否在应用程序模式下
   */
  public void setWorkFolder(String value, boolean appMode) {
    this.workFolder = value;

    if (!appMode) {
      // Outside application mode, a servlet context with a real root path means the value is
      // treated as a web-app-relative path and resolved to a filesystem path; otherwise it is kept
      // as given.
      boolean webMode = ReportConfigLoader.servletContext.getRealPath("/") != null;
      if (webMode) {
        this.workFolder = ReportConfigLoader.servletContext.getRealPath(value);
      }
    }
  }

  public java.io.ByteArrayOutputStream getResultData() {
    return resultData;
  }

  public java.io.ByteArrayOutputStream getCommandResultData() {
    return getResultData();
  }

  public int getResultFileType() {
    return resultFileType;
  }

  public int getResultPageCount() {
      return resultPageCount;
    }

  /**
   * Writes defaults into the command, commandDesc and reportName fields when they are empty, so
   * the defaults persist after the call.
   */
  private void buildRequestXml() throws Exception {
    requestBody = new ByteArrayOutputStream();
    if (commandBody == null) {
      commandBody = new ByteArrayOutputStream();
    }
    if (command == null || command.length() <= 0) {
      command = "default";
    }
    if (commandDesc == null || commandDesc.length() <= 0) {
      commandDesc = "default";
    }
    if (reportName == null || reportName.length() <= 0) {
      reportName = "";
    }

    // Produces, for example, <SysCommands Sysversion="30" Command="ExportReport"
    // CommandDesc="export_filename=a.xls" WorkFolder=""
    // SimpleMode="false"><CommandBody>...</CommandBody></SysCommands>.
    StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"GB2312\" ?>");
    sb.append("<" + "SysCommands").append(" ");
    sb.append(
        "Sysversion").append("=\"").append(
        "30").append("\" ");
    sb.append(
        "Command").append("=\"").append(
        command).append("\" ");
    sb.append(
        "CommandDesc").append("=\"").append(
        commandDesc).append("\" ");
    sb.append(
        "WorkFolder").append("=\"").append( (workFolder == null ? "" : workFolder)).append("\" ");
    sb.append(
        "SimpleMode").append("=\"").append(simpleMode).append("\" ").append(">");

    sb.append("<" + "CommandBody" + ">");
    sb.append(commandBody.toString());

    sb.append("</" + "CommandBody" + ">");
    sb.append("</" + "SysCommands" + ">");

    ByteArrayOutputStream tmpo = new ByteArrayOutputStream();

    // Encoded as GB2312 to match the declared encoding.
    tmpo.write(sb.toString().getBytes("GB2312"));
    tmpo.close();

    // The bytes go through ByteTransform.transform before Base64 encoding, and decodeResult
    // applies the same transform after decoding the reply; requestBody holds the exact bytes that
    // sendReportCommand posts.
    encoder.encodeBuffer(new ByteArrayInputStream(ByteTransform.transform(tmpo.toByteArray(),tmpo.size())), requestBody);
    requestBody.close();
  }

  /**
   * Base64-decodes, applies ByteTransform.transform, then appends to resultData. Any failure is
   * swallowed and leaves resultData as it was, which hasResultData then reports as missing data
   * unless the type is 0.
   */
  private void decodeResult(String result) {
    try {
      BASE64Decoder dec = new BASE64Decoder();
      byte[] b = dec.decodeBuffer(result);
      resultData.write(ByteTransform.transform(b,b.length));
    }
    catch (Exception ex) {}
  }

  private boolean hasResultData() {
    boolean result = resultData.size() > 0;

    //结果类型为0时不要求有结果数据
    if (this.resultFileType==0) {
      result = true;
    }

    return result;
  }

  /**
   * Only an ExportReport command can be refused. It returns false only when the export_filename
   * file already exists in workFolder and export_refshexport is "false" or "0" in any case; a
   * missing parameter counts as refresh, so an existing file with no export_refshexport still
   * returns true.
   */
  private boolean canSend() {
    if (command == null || command.length() <= 0) {
      command = "default";
    }
    if (! "ExportReport".equalsIgnoreCase(command)) {
      return true;
    }

    //当前为导出操作
    boolean result = false;
    String flname = (String) this.params.get("export_filename");
    String flpath = this.workFolder + File.separator + flname;
    File fl = new File(flpath);

    //文件不存在，可发送
    result = !fl.exists();

    //取export_refshexport参数值，（是否刷新已存在的导出文件）
    String para = (String) this.params.get("export_refshexport");
    boolean refresh = true;
    try {
      if ( "false".equalsIgnoreCase(para)) {
        refresh = false;
      }
      if ( "0".equalsIgnoreCase(para)) {
        refresh = false;
      }
    }
    catch (Exception ex1) {
      refresh = true;
    }

    if (refresh) {
      result = true;
    }

    return result;
  }

  /**
   * Must run after the setters. Returns true only when the server reported success and, for
   * non-zero result types, some data was decoded.
   */
  public boolean sendReportCommand() throws Exception {
    InputStream in = null;
    OutputStream os = null;
    boolean reuslt = false;
    try {

      this.buildRequestXml();
      //发送命令到服务器
      URL urlObj = new URL(this.url);
      HttpURLConnection myhtpp = (HttpURLConnection) urlObj.openConnection();
      myhtpp.setRequestMethod("POST");
      myhtpp.setDoOutput(true);
      //向服务端写入数据（要发送的command信息，主要在requestBody中）
      os = myhtpp.getOutputStream();
      os.write(requestBody.toByteArray());
      os.close();
      //读取/接受服务端返回的结果集
      in = myhtpp.getInputStream();
      ByteArrayOutputStream rebyts = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      int count = 0;
      while ( -1 != (count = in.read(buf))) {
        rebyts.write(buf, 0, count);
      }
      in.close();
      if (rebyts.size() > 0) {
        //如果接受到了数据
        ByteArrayInputStream bais = new ByteArrayInputStream(rebyts.
            toByteArray());

        Base64Codec coder = new Base64Codec();
        // The response body is itself Base64 text, deserialized into an object from the given
        // package; a null object leaves the run flag false and the earlier result type and page
        // count unchanged.
        this.syscommand = (SysCommandImpl) coder.deserializeBase64Stream(
           bais, "com.calvitro.engine.control.autoclass");
        //如果返回了结果值，需要进一步解析结果值
        if (this.syscommand != null) {
          reuslt = syscommand.getRunSatte();
          this.resultFileType = syscommand.getResultState();
          this.resultPageCount = syscommand.getPageCount();
          this.commandResult = syscommand.getsysCommandResult();
          decodeResult(this.commandResult);
          // Closing a ByteArrayOutputStream has no effect, so the data stays readable through
          // getResultData.
          resultData.close();
        }
      }
      reuslt = reuslt && hasResultData();
      // Files are written only with a non-empty work folder and a non-zero result type.
      boolean savefile = workFolder != null && workFolder.length() > 0;
      savefile = savefile && this.resultFileType!=0;
      if (savefile) {
        File fl = new File(workFolder);
        if (fl.exists() == false) {
          // mkdirs may fail without an exception, so the following checks catch a missing,
          // non-directory or read-only path before any write.
          fl.mkdirs();
        }
        if (fl.isDirectory() == false) {
          throw new IOException("invalid path : " + workFolder);
        }

        if (fl.exists() == false) {
          throw new IOException("invalid path,can not create  : " + workFolder);
        }

        if (fl.canWrite() == false) {
          throw new IOException("can not create file,path is readonly : " + workFolder);
        }
        //在workFolder后面添加分隔符，以保证能正确保存文件
        if (workFolder.endsWith(File.separator) == false) {
          // exportFile builds the target as folder + name by string concatenation, so the folder
          // must end with a separator.
          workFolder = workFolder + File.separator;
        }

        boolean expfile = this.resultFileType == 1;
        //类型1的结果为压缩包，解压到工作目录；其他类型按导出文件名直接保存
        if (!expfile) {
          String flname = (String) this.params.get("export_filename");
          // Without an export_filename the data stays only in memory, yet the run result is still
          // returned.
          if (flname != null) {
            FileOutputStream fsos = new FileOutputStream(exportFile(this.workFolder, flname));
            fsos.write(resultData.toByteArray());
            fsos.close();
          }
          return reuslt;
        }

        // ZipExtractor receives the work folder and the in-memory result bytes.
        ZipExtractor ez = new ZipExtractor(workFolder);
        ByteArrayInputStream bais = new ByteArrayInputStream(resultData.
            toByteArray());
        ez.extractZip(bais);
      }

      return reuslt;
    }
    catch (Exception ex) {
      // Callers get a plain Exception carrying only the original message, not its type or cause.
      throw new Exception(ex.getMessage());
    }
  }

  /**
   * 用于web下的下载导出操作
   * @throws Exception
   */
  public void downloadExportFile(HttpServletResponse hsr) throws Exception {
    // Relies on an earlier sendReportCommand having saved export_filename into workFolder with the
    // same params and folder.
    String flname = (String) this.params.get("export_filename");
    // A separator is appended because exportFile joins folder and name as strings; its path check
    // rejects names that leave the folder.
    File fl = exportFile(this.workFolder + File.separator, flname);
    if (!fl.exists()) {
      throw new IOException("File Not Found.");
    }

    String dispositionPrefix = "attachment; filename=";
    String fileName = flname;
    hsr.setContentType("application/unknown");
    hsr.setHeader("Content-disposition",
                  dispositionPrefix + fileName);
    FileInputStream fr = new FileInputStream(fl);
    OutputStream op = hsr.getOutputStream(); //得到输出流
    BufferedInputStream bis = new BufferedInputStream(fr);
    BufferedOutputStream bos = new BufferedOutputStream(op);
    byte[] buff = new byte[2048];
    int bytesRead = bis.read(buff, 0, buff.length);
    // Copies in 2048-byte chunks until read returns -1 at end of file.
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
   * Rejects names that leave the folder: with folder "/data/out/" and name "../x", the canonical
   * path "/data/x" lacks the prefix "/data/out/" and an IOException is thrown. The separator added
   * to basePath keeps a sibling such as "/data/outer/x" from matching.
   */
  private static File exportFile(String folder, String name) throws IOException {
    String basePath = new File(folder).getCanonicalPath();
    if (!basePath.endsWith(File.separator)) {
      basePath = basePath + File.separator;
    }
    File fl = new File(folder + name);
    if (!fl.getCanonicalPath().startsWith(basePath)) {
      throw new IOException("invalid file name : " + name);
    }
    return fl;
  }
}

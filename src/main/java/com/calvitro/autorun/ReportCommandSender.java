/*
 * Sends a command to a remote engine over HTTP and collects its result. A caller sets the command,
 * its key=value description, body and work folder, then calls sendReportCommand. That call builds
 * a GB2312 XML envelope, passes it through TextUtils.xorBytes and Base64, and POSTs it to the
 * /command URL. The reply is deserialized into a SysCommandImpl, whose status, page count and
 * result type are copied into fields, and its Base64 payload is decoded into resultData. By result
 * type, the payload stays in memory, is written to the work folder as export_filename, or goes to
 * ZipUnpacker; writeExportFile later streams that file to an HTTP response.
 */
package com.calvitro.autorun;

import com.calvitro.app.codec.base64.ObjectCodec;
import com.calvitro.app.util.ReportConfig;
import com.calvitro.app.util.TextUtils;
import com.calvitro.app.util.ZipUnpacker;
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
 * 提交命令到SysBase引擎的WEB服务，并返回执行的结果。
 */
public class ReportCommandSender implements SysReportCommandFace
{
    private String command = null;

    private String reportName = null;

    /**
     * Raw description string; buildRequest sends it as the CommandDesc attribute, replacing a null
     * or empty value with "default".
     */
    private String commandDesc = null;

    /**
     * Request body; it is a fresh copy, so later changes to the caller's stream are not seen.
     */
    private ByteArrayOutputStream commandBody = null;

    /**
     * Base64 text of the whole request, rebuilt by each buildRequest call and posted as the HTTP
     * body.
     */
    private ByteArrayOutputStream encodedOutput = null;

    /**
     * Created once per sender and never reset, so each send appends its decoded payload after any
     * earlier one.
     */
    private ByteArrayOutputStream resultData = new ByteArrayOutputStream();

    private BASE64Encoder base64Encoder = new BASE64Encoder();

    /**
     * Built once when the object is created, so a later change to
     * ReportInitPathFactory.serverAddress does not affect this sender.
     */
    private String commandUrl = new StringBuffer().append("http://")
            .append(ReportInitPathFactory.serverAddress)
            .append("/command").toString();

    private SysCommandImpl sysCommand = null;

    /**
     * Result kind reported by the engine: 0 means no file, 1 means a zip for the work folder, any
     * other value means a single file named by export_filename.
     */
    private int resultFileType = 0;

    private String workFolder = null;

    private int pageCount = 0;

    private boolean simpleMode = false;

    public String commandResult = null;

    /**
     * Lower-cased keys from the command description mapped to their values; export_filename is
     * read from here.
     */
    private HashMap parameters = new HashMap();

    public void init()
    {
    }

    /**
     * 设置要执行的命令
     * 
     * @param command
     */
    public void setReportCommand(String command)
    {
        this.command = command;
    }

    /**
     * 设置报表文件名称
     * 
     * @param reportName
     */
    public void setReportName(String reportName)
    {
        this.reportName = reportName;
    }

    private void parseCommandDesc()
    {
        // Both '=' and ';' are delimiters, so tokens are paired purely by alternation: "A=1;b=2"
        // gives a→1 and b→2. An empty value shifts the pairing: "a=;b=2" gives a→b, and the
        // trailing "2" has no partner and is dropped.
        StringTokenizer tokenizer = new StringTokenizer(commandDesc, "=;");
        /**
         * 解析串
         */
        while (tokenizer.hasMoreTokens())
        {
            String key = tokenizer.nextToken();
            if (key != null && key.length() > 0)
            {
                key = key.toLowerCase();
                if (tokenizer.hasMoreTokens())
                {
                    String value = tokenizer.nextToken();
                    if (value != null)
                    {
                        // HashMap.put keeps the last value when a key repeats, and entries from
                        // earlier descriptions are never removed.
                        parameters.put(key, value);
                    }
                }
            }
        }
    }

    /**
     * 设置命令的一些附加描述信息，格式为 key=value;key=value，作为命令的参数传递
     * 
     * @param commandDesc
     */
    public void setReportCommandDesc(String commandDesc)
    {
        this.commandDesc = commandDesc;
        // Parsing happens here, not in buildRequest, so the "default" fallback applied there never
        // adds parameters.
        parseCommandDesc();
    }

    /**
     * 设置要操作的数据体，流的方式
     * 
     * @param os
     */
    public void setReportCommandBody(ByteArrayOutputStream os)
    {
        commandBody = new ByteArrayOutputStream();
        try
        {
            // Any write failure is swallowed, leaving the body empty or partial.
            commandBody.write(os.toByteArray());
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * 设置要操作的数据体，字符串的方式
     * 
     * @param cmdBodyXML
     */
    public void setReportCommandBody(String cmdBodyXML)
    {
        if (cmdBodyXML == null)
        {
            return;
        }
        commandBody = new ByteArrayOutputStream();
        try
        {
            // getBytes() uses the platform default charset, while buildRequest re-encodes the
            // final envelope as GB2312.
            commandBody.write(cmdBodyXML.getBytes());
        }
        catch (Exception ex)
        {
        }
    }

    public void localSimpleMode(boolean simple)
    {
        if (simple == true)
        {
            String localhost = ReportInitPathFactory.serverAddress;
            if (localhost == null)
            {
                localhost = "";
            }
            localhost = localhost.toLowerCase();
            simple = localhost.startsWith("127.0.0.1")
                    || localhost.startsWith("localhost");
            simpleMode = simple;
            return;
        }
        simpleMode = simple;
    }

    /**
     * 设置操作时候的工作目录。
     * 
     * @param workFolder
     * @param isRealPath
     */
    public void setWorkFolder(String workFolder, boolean isRealPath)
    {
        this.workFolder = workFolder;
        if (isRealPath == false)
        {
            // Relative paths are mapped through the servlet context only when it can resolve "/".
            // When it cannot, such as in an unpacked-less deployment, the path is kept as given.
            boolean isServletPath = ReportConfig.servletContext
                    .getRealPath("/") != null;
            if (isServletPath)
            {
                this.workFolder = ReportConfig.servletContext
                        .getRealPath(workFolder);
            }
        }
    }

    /**
     * 取得返回的结果信息。
     * 
     * @return
     */
    public ByteArrayOutputStream getResultBuffer()
    {
        return resultData;
    }

    /**
     * 取得返回的结果信息。
     * 
     * @return
     */
    public ByteArrayOutputStream getCommandResultData()
    {
        return getResultBuffer();
    }

    /**
     * 结果文件类型：（0）没有结果文件 （1）返回的是一个压缩包，解压到工作目录
     * （其他）返回的是一个单个文件，以 export_filename 参数为名写入工作目录
     * 
     * @return
     */
    public int getResultFileType()
    {
        return resultFileType;
    }

    /**
     * 取得返回的结果文件所包含页面总数
     * 
     * @return
     */
    public int getResultPageCount()
    {
        return pageCount;
    }

    private void buildRequest() throws Exception
    {
        encodedOutput = new ByteArrayOutputStream();
        if (commandBody == null)
        {
            commandBody = new ByteArrayOutputStream();
        }
        if (command == null || command.length() <= 0)
        {
            // The empty-value fallbacks are written back into the fields, so they persist into
            // later sends.
            command = "default";
        }
        if (commandDesc == null || commandDesc.length() <= 0)
        {
            commandDesc = "default";
        }
        if (reportName == null || reportName.length() <= 0)
        {
            reportName = "";
        }
        StringBuffer sysCommand = new StringBuffer();
        sysCommand.append("<?xml version=\"1.0\" encoding=\"GB2312\" ?>");
        sysCommand.append("<SysCommands Sysversion=\"30");
        sysCommand.append("\" Command=\"");
        sysCommand.append(command);
        sysCommand.append("\" CommandDesc=\"");
        sysCommand.append(commandDesc);
        sysCommand.append("\" WorkFolder=\"");
        String workDir = workFolder;
        if (workDir == null)
        {
            workDir = "";
        }
        sysCommand.append(workDir);
        sysCommand.append("\" SimpleMode=\"");
        // Appends "true" or "false".
        sysCommand.append(simpleMode);
        sysCommand.append("\" >");
        sysCommand.append("<CommandBody>");
        // The body is inserted as text without escaping, so it must already be well-formed XML
        // content.
        sysCommand.append(commandBody.toString());
        sysCommand.append("</CommandBody>");
        sysCommand.append("</SysCommands>");
        ByteArrayOutputStream inputData = new ByteArrayOutputStream();
        inputData.write(sysCommand.toString().getBytes("GB2312"));
        inputData.close();
        // The GB2312 bytes go through TextUtils.xorBytes before Base64, and the reply is reversed
        // in the same order in appendDecodedResult.
        base64Encoder.encodeBuffer(new ByteArrayInputStream(TextUtils
                .xorBytes(inputData.toByteArray(), inputData.size())), encodedOutput);
        encodedOutput.close();
    }

    private void appendDecodedResult(String commandResult)
    {
        try
        {
            BASE64Decoder base64Decoder = new BASE64Decoder();
            // A decode failure is swallowed, leaving resultData unchanged; the missing payload
            // then shows up only through hasResult.
            byte[] encodedResult = base64Decoder.decodeBuffer(commandResult);
            resultData.write(TextUtils
                    .xorBytes(encodedResult, encodedResult.length));
        }
        catch (Exception ex)
        {
        }
    }

    private boolean hasResult()
    {
        boolean hasResultData = resultData.size() > 0;
        // With no result file expected, an empty buffer still counts as success; for types 1 and
        // others at least one payload byte is needed.
        if (resultFileType == 0)
        {
            hasResultData = true;
        }
        return hasResultData;
    }

    /**
     * 向SysBase引擎发送命令，并接收执行后的结果。
     * 
     * @return 命令的执行状态，命令结果保存在 commandResult 中。
     * @throws Exception
     */
    public boolean sendReportCommand() throws Exception
    {
        InputStream inputResult = null;
        OutputStream responseData = null;
        boolean commandState = false;
        try
        {
            // Everything in this block, including the IOExceptions below, is rethrown as a plain
            // Exception carrying only the message.
            buildRequest();
            URL servlet = new URL(commandUrl);
            HttpURLConnection servletConnection = (HttpURLConnection) servlet
                    .openConnection();
            servletConnection.setRequestMethod("POST");
            servletConnection.setDoOutput(true);
            responseData = servletConnection.getOutputStream();
            responseData.write(encodedOutput.toByteArray());
            responseData.close();
            inputResult = servletConnection.getInputStream();
            /**
             * 得到返回的结果
             */
            ByteArrayOutputStream resultBytes = new ByteArrayOutputStream();
            byte[] ioBuff = new byte[1024];
            int readLength = -1;
            while ((readLength = inputResult.read(ioBuff)) != -1)
            {
                resultBytes.write(ioBuff, 0, readLength);
            }
            inputResult.close();
            if (resultBytes.size() > 0)
            {
                ByteArrayInputStream in = new ByteArrayInputStream(
                        resultBytes.toByteArray());
                /**
                 * 从返回的数据中反序列化出命令对象
                 */
                ObjectCodec objectCodec = new ObjectCodec();
                // Only classes from the named package are used to rebuild the reply object; a null
                // result leaves the status false and the type 0.
                sysCommand = (SysCommandImpl) objectCodec.readObjectFromStream(in,
                        "com.calvitro.engine.control.autoclass");
                if (sysCommand != null)
                {
                    commandState = sysCommand.getRunSatte();
                    //取得返回的文件的类型
                    resultFileType = sysCommand.getResultState();
                    //取得返回啦多少页面的信息
                    pageCount = sysCommand.getPageCount();
                    commandResult = sysCommand.getsysCommandResult();
                    //将反馈的文件结果Base64解码后，输出
                    appendDecodedResult(commandResult);
                    //关闭结果流
                    resultData.close();
                }
            }
            if (commandState == true)
            {
                // A success reported by the engine is downgraded to false when a file was expected
                // but no bytes were decoded.
                commandState = hasResult();
            }
            /**
             * 如果结果状态不为0，说明反馈的是一个文件
             */
            boolean isResultFile = workFolder != null && workFolder.length() > 0;
            isResultFile = isResultFile && resultFileType != 0;

            // With no work folder or a type 0 result, nothing touches the file system.
            if (isResultFile == false)
            {
                return commandState;
            }
            /**
             * 检查当前的工作目录是否就绪，如果不就绪那么抛出异常
             */
            File workDir = new File(workFolder);
            if (workDir.exists() == false)
            {
                // The mkdirs result is not checked; the isDirectory test that follows catches a
                // failed creation.
                workDir.mkdirs();
            }
            if (workDir.isDirectory() == false)
            {
                throw new IOException("invalid path : " + workFolder);
            }
            if (workDir.exists() == false)
            {
                throw new IOException("invalid path,can not create  : "
                        + workFolder);
            }
            if (workDir.canWrite() == false)
            {
                throw new IOException(
                        "can not create file,path is readonly : " + workFolder);
            }
            //将工作目录转换为标准的目录字串
            if (workFolder.endsWith(File.separator) == false)
            {
                // The trailing separator lets the file name below be appended directly, e.g. "out"
                // plus "a.pdf" becomes "out/a.pdf" on a "/" system.
                workFolder = workFolder + File.separator;
            }

            /**
             * 如果结果是一个压缩文件，那么进行解压操作
             */
            isResultFile = resultFileType == 1;
            if (isResultFile == false)
            {
                /**
                 * 返回的是一个单个文件，那么直接将结果流写入文件就可以了。
                 * 文件名通过附加描述参数传入,名称就是export_filename的取值
                 */
                String exportFileName = (String) parameters
                        .get("export_filename");
                // Without export_filename the payload is silently not written, and the status is
                // still returned.
                if (exportFileName != null)
                {
                    FileOutputStream rawFile = new FileOutputStream(
                            new StringBuffer().append(workFolder).append(
                                    exportFileName).toString());
                    rawFile.write(resultData.toByteArray());
                    rawFile.close();
                }
                return commandState;
            }

            // A type 1 result is extracted into the work folder; extraction errors propagate
            // through the catch below.
            ZipUnpacker gunzip = new ZipUnpacker(workFolder);
            ByteArrayInputStream stream = new ByteArrayInputStream(resultData
                    .toByteArray());
            gunzip.extractStream(stream);
        }
        catch (Exception ex)
        {
            throw new Exception(ex.getMessage());
        }
        return commandState;
    }

    /**
     * 将工作目录中导出的文件内容写出到响应
     * 
     * @param resp
     * @throws Exception
     */
    public void writeExportFile(HttpServletResponse resp) throws Exception
    {
        // Needs the same export_filename parameter and work folder as the earlier send; a missing
        // file raises IOException before any header is set.
        String fileName = (String) parameters.get("export_filename");
        String file = new StringBuffer().append(workFolder)
                .append(File.separator).append(fileName).toString();
        File file2stream = new File(file);
        if (!file2stream.exists())
        {
            throw new IOException("File Not Found.");
        }
        resp.setContentType("application/unknown");
        // The file name is placed unquoted in the header, so names containing spaces or semicolons
        // may be cut short by clients.
        resp.setHeader("Content-disposition", new StringBuffer().append(
                "attachment; filename=").append(fileName).toString());
        FileInputStream fi = new FileInputStream(file2stream);
        OutputStream os = resp.getOutputStream();
        BufferedInputStream input = new BufferedInputStream(fi);
        BufferedOutputStream output = new BufferedOutputStream(os);
        byte[] buffer = new byte[2048];
        int bytesIn = -1;
        bytesIn   =   input.read(buffer,   0,   buffer.length); 
        // read returns -1 at end of file and never 0 for a non-empty buffer, so this loop stops
        // exactly at end of file.
        while(bytesIn>0){ 
            output.write(buffer, 0, bytesIn);
            bytesIn   =   input.read(buffer,   0,   buffer.length); 
        } 
        // Only reached when no exception occurs; a read or write failure leaves both streams open.
        if (input != null)
            input.close();
        if (output != null)
        {
            output.flush();
            output.close();
        }
    }
}

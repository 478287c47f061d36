/*
 * Sends a report command to the report server and handles its reply. Callers first set the
 * command, description, body, work folder and simple mode. sendReportCommand then builds and
 * encodes the request, posts it, and decodes the reply into resultData plus a page count and
 * result type. When a work folder is set and the type is non-zero, the result is written there,
 * either as one named file or as an unpacked zip. The params map comes from the description, and
 * both saving and downloadExportFile read it.
 */
package com.calvitro.report.command2;

import com.calvitro.codec.io.cache.ObjectCodec;
import com.calvitro.codec.util.TextUtil;
import com.calvitro.codec.util.ZipExtractor;
import com.calvitro.codec.util.ReportConfig;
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
    * 报表服务端通讯实现
 *
 */
public class ReportCommandClient implements SysReportCommandFace
   {

    //命令和参数
   private String command=null;
   private String reportName=null;
   private String commandDesc=null;
   /**
    * Holds its own copy of the body bytes until buildRequest places their text inside the
    * CommandBody element.
    */
   private ByteArrayOutputStream commandBody=null;

    //通讯数据和结果
   private ByteArrayOutputStream requestBuffer=null;
   /**
    * Created once per instance and only ever appended to, so a second send on the same instance
    * adds its result after the first one.
    */
   private ByteArrayOutputStream resultData=new ByteArrayOutputStream();
   private BASE64Encoder base64Encoder=new BASE64Encoder();

    //通讯的服务端
   private String serverUrl="http://"+ ReportInitPathFactory.serverHost+"/command" ;

   private SysCommandImpl  sysCommandResult=null;

   //服务端通信机制
   private int resultFileType=0;
   private String workFolder=null;
   private int resultPageCount=0;

   private boolean simpleMode=false;

   public String commandResult=null;

   /**
    * Filled by parseCommandDesc with lower-cased keys. Later code reads export_filename and
    * export_refshexport from it.
    */
   private HashMap params=new HashMap();


    //---------------------------------------------------------------------------
   public  void    initialize()
   {

   }

    //---------------------------------------------------------------------------
   public  void    setReportCommand(String cmd)
   {
       command=cmd ;
   }

    //---------------------------------------------------------------------------
   public  void    setReportName (String rptName)
   {
     reportName=rptName ;
   }

   private void parseCommandDesc()
   {
       // Both '=' and ';' act as plain delimiters, so pairs are taken by position and empty tokens
       // collapse. For example, "Export_FileName=a.pdf;Mode=1" gives export_filename=a.pdf and
       // mode=1. A final key with no value is dropped, and values keep their case.
       StringTokenizer st=new StringTokenizer(commandDesc,"=;");
       while(st.hasMoreTokens())
       {
           String   key=st.nextToken();
           if (key!=null&&key.length()>0)
             {
               key=key.toLowerCase();
               if (st.hasMoreTokens())
                  {
                     String value=st.nextToken();
                     if (value!=null) params.put(key,value);
                  }
             }
       }

   }

    //---------------------------------------------------------------------------
   public  void    setReportCommandDesc(String cmdDesc)
   {
      commandDesc=cmdDesc ;
      // Parsing adds to params without clearing it, so a repeated key overwrites the earlier value
      // and keys from earlier descriptions remain.
      parseCommandDesc();
   }

    //---------------------------------------------------------------------------
   public  void    setReportCommandBody(ByteArrayOutputStream cmdbody)
   {
     // Copies the bytes so later writes to the caller's stream do not change the request. A null
     // argument fails inside the try and leaves an empty body.
     commandBody=new ByteArrayOutputStream();
     try
       {
          commandBody.write(cmdbody.toByteArray());
       }
     catch(Exception e)
      {
      }
   }

    //---------------------------------------------------------------------------
   public  void    setReportCommandBody(String cmdbody)
   {
       if (cmdbody==null) return ;
       commandBody=new ByteArrayOutputStream();
       try
         {
             // getBytes() uses the platform default charset, which matches the default-charset
             // toString() used in buildRequest.
             commandBody.write(cmdbody.getBytes());
         }
       catch(Exception e)
        {
        }
   }

   //--简单报表模式
   public  void    localSimpleMode(boolean simpleMode )
   {
     if (simpleMode)
       {
          String  localip=ReportInitPathFactory.serverHost;
          if (localip==null) localip="" ;
          localip=localip.toLowerCase();
          boolean localAddr=localip.startsWith("127.0.0.1")||
                            localip.startsWith("localhost");
          this.simpleMode=localAddr&&simpleMode;
       }
     else
      {
       this.simpleMode=simpleMode;
      }
   }

   public  void    setWorkFolder(String WorkFolder,boolean systemtemp)
   {
       workFolder=WorkFolder ;
       // The prefix is applied only when systemtemp is false and ReportConfig.pathPrefix is set.
       // It is joined as is, so prefix "/data" with "rpt" gives "/datarpt".
       boolean tempmode=ReportConfig.pathPrefix!=null;
       if (!systemtemp&&tempmode)
          {
        workFolder=ReportConfig.pathPrefix+WorkFolder;
          }
   }

    //---------------------------------------------------------------------------
   public  ByteArrayOutputStream getResultData()
   {
      // Returns the live buffer, not a copy.
      return resultData ;
   }

   public  ByteArrayOutputStream getCommandResultData()
   {
     return getResultData();
   }

    //---------------------------------------------------------------------------
   public   int    getResultFileType()
   {
     return resultFileType;
   }

    //---------------------------------------------------------------------------
   public   int    getResultPageCount()
   {
     return resultPageCount;
   }

    //---------------------------------------------------------------------------
   private  void   buildRequest() throws  Exception
   {
     // Blank fields are replaced with defaults before the XML is built. These defaults are written
     // back into the fields, so later reads of command or commandDesc see "default".
     requestBuffer=new ByteArrayOutputStream();
     if (commandBody==null)
       {
         commandBody=new  ByteArrayOutputStream();
       }
     if (command==null||command.length()<=0)
       {
         command="default" ;
       }
     if (commandDesc==null||commandDesc.length()<=0)
       {
         commandDesc="default" ;
       }
     if (reportName==null||reportName.length()<=0)
       {
         reportName="";
       }

     StringBuffer xml=new StringBuffer("<?xml version=\"1.0\" encoding=\"GB2312\" ?>");
     xml.append("<SysCommands Sysversion=\"") ;
     xml.append("30");
     xml.append("\" " ) ;
     xml.append("Command=\"") ;
     xml.append(command);
     xml.append("\" ") ;
     xml.append("CommandDesc=\"") ;
     xml.append(commandDesc);
     xml.append("\" ") ;
     xml.append("WorkFolder=\"");
     String wfo=workFolder;
     if (wfo==null)  wfo="" ;
     xml.append(wfo);
     xml.append("\" "  );
     xml.append("SimpleMode=\"");
     // Appended as the text "true" or "false".
     xml.append(simpleMode);
     xml.append("\" >") ;
     xml.append("<CommandBody>") ;
     xml.append(commandBody.toString()) ;
     xml.append("</CommandBody>") ;
     xml.append("</SysCommands>") ;



     ByteArrayOutputStream rbs=new ByteArrayOutputStream() ;
     // The XML is encoded as GB2312, matching its declaration. It then passes through
     // TextUtil.xorBytes and is base64-encoded into requestBuffer, which becomes the POST body.
     rbs.write(xml.toString().getBytes("GB2312"));
     rbs.close();
     byte[] xorb=TextUtil.xorBytes(rbs.toByteArray(),rbs.size());

     base64Encoder.encodeBuffer(new ByteArrayInputStream(xorb),requestBuffer);
     requestBuffer.close();
   }

   private void    decodeAndStore(String cmdResult)
   {
       try
         {
           BASE64Decoder base64Decoder = new BASE64Decoder();
           // Reverses the request encoding: base64-decode, then TextUtil.xorBytes. Any failure is
           // swallowed and leaves resultData unchanged.
           byte[]  rbyte = base64Decoder.decodeBuffer(cmdResult);
           resultData.write(TextUtil.xorBytes(rbyte,rbyte.length));
         }
       catch(Exception e)
      {

      }
   }

   private  boolean   isResultValid()
   {
       // A type-0 result is valid even when empty. Any other type needs at least one byte of data.
       boolean ret=resultData.size()>0;
       // 结果类型 0 不带数据
       if (resultFileType==0)
         {
             ret=true;
         }
      return ret ;
   }

   private boolean shouldExport()
   {
       if (command==null||command.length()<=0) command="default" ;

       // Commands other than ExportReport always need export. For ExportReport the result is true
       // when the file is missing or refresh is not disabled.
       if (!"ExportReport".equalsIgnoreCase(command)) return true ;

       String exportfilename=(String)params.get("export_filename");

       String fileReal=workFolder+File.separator+exportfilename;
       File ff=new File(fileReal);
       boolean retFile=false;
       retFile=!ff.exists();

       //是否需要刷新
         String  strRefresh= (String)params.get("export_refshexport");
         boolean refresh=true;
         try
           {
             // Only "false" or "0", in any case, disables refresh. A missing key gives null, so
             // refresh stays on. For example, an existing file with export_refshexport=0 gives
             // false.
             if ("false".equalsIgnoreCase(strRefresh)) refresh=false;
             if ("0".equalsIgnoreCase(strRefresh)) refresh=false;
           }
         catch(Exception e)
        {
      	 refresh=true;
        }
       if (refresh)
         {
            retFile=true;
         }
     return retFile ;
   }
    //---------------------------------------------------------------------------
   public  boolean sendReportCommand() throws Exception
   {
     InputStream is=null;
     OutputStream os=null;

     boolean retBool=false;

     try
       {
       buildRequest();
       // The encoded request is posted, and the whole response is read into memory before
       // decoding.
       URL url = new URL(serverUrl);
       HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
       urlc.setRequestMethod("POST");
       urlc.setDoOutput(true);
       os = urlc.getOutputStream();
       os.write(requestBuffer.toByteArray());
       os.close();

       is=urlc.getInputStream();
       ByteArrayOutputStream mimeb64result=new ByteArrayOutputStream() ;
       int i=0;
       byte[] bytes=new byte[1024];
       while((i=is.read(bytes))!=-1)
         {
            mimeb64result.write(bytes,0,i);
         }
       is.close();

        if (mimeb64result.size()>0)
           {

            ByteArrayInputStream  bais=new ByteArrayInputStream(mimeb64result.toByteArray());
            ObjectCodec oc=new ObjectCodec();
            // ObjectCodec rebuilds the reply object using the given package name, and the result
            // is cast to SysCommandImpl.
            sysCommandResult= (SysCommandImpl)oc.readObjectFromStream(bais, "com.calvitro.engine.control.autoclass");
            if (sysCommandResult!=null)
              {
               // These fields are set only when a reply object was read. Otherwise retBool stays
               // false and the earlier type and page count remain.
               retBool=sysCommandResult.getRunSatte();
               resultFileType=sysCommandResult.getResultState();
               resultPageCount=sysCommandResult.getPageCount();
               commandResult=sysCommandResult.getsysCommandResult();
               decodeAndStore(commandResult);
               resultData.close();
        }
           }

       // Success needs both the server's run state and a valid result from isResultValid.
       retBool=retBool&&isResultValid();
       boolean needSave=false;
       // Files are written only for a non-blank work folder and a result type that carries data.
       needSave=(workFolder!=null)&&(workFolder.length()>0);
       needSave=needSave&&(resultFileType!=0);
       if (!needSave) return retBool;
         {
           File  ff=new File(workFolder);
           // The folder is created if needed, then checked for being a writable directory before
           // anything is written.
           if (!ff.exists()) ff.mkdirs();
          if (!ff.isDirectory())
            {
              throw new IOException("invalid path : "+workFolder);
            }
          if (!ff.exists())
            {
              throw new IOException("invalid path,can not create  : "+workFolder);
            }
           if (!ff.canWrite())
              {
              throw new IOException("can not create file,path is readonly : "+workFolder);
              }
         // A trailing separator lets the later workFolder+fileName form a valid path. The field
         // itself is changed.
         if (!workFolder.endsWith(File.separator))
           {
             workFolder=workFolder+File.separator;
           }
         }

       // 结果类型 1 为 zip 包
       boolean zipFile=(resultFileType==1);

         if (!zipFile)
           {
             //输出其他类型
             String fileName=(String)params.get("export_filename");
             // Any non-zip result is saved under export_filename. Without that key nothing is
             // written, but the method still returns success.
             if (fileName!=null)
             {
               FileOutputStream fs=new FileOutputStream(workFolder+fileName);
               fs.write(resultData.toByteArray());
               fs.close();
             }
           }
         else
          {
            //zip格式解包
            ZipExtractor ze=new ZipExtractor(workFolder);
            ByteArrayInputStream bais=new ByteArrayInputStream(resultData.toByteArray());
            ze.extractZipStream(bais);
          }

     return retBool;
     }
     catch(Exception e)
         {
          // Any failure is rethrown as a plain Exception carrying only the message, so callers
          // lose the original exception type.
          throw new Exception(e.getMessage()) ;

         }
   }

    //---------------------------------------------------------------------------
    //download the export file
   public  void  downloadExportFile(HttpServletResponse response)throws  Exception
     {
       String fileName=(String)params.get("export_filename");

       // The file path comes from the work folder and the export_filename taken from the
       // description. A missing file raises an IOException before any header is set.
       String fileReal=workFolder+File.separator+fileName;
       File ff=new File(fileReal);
       if(!ff.exists())
         {
          throw new java.io.IOException("File Not Found.");
         }
       response.setContentType("application/unknown");
       // The generic content type and attachment disposition ask the browser to save the file
       // under export_filename.
       response.setHeader("Content-disposition","attachment; filename="+fileName);
       FileInputStream fis=new FileInputStream(ff);
       OutputStream servletOutputStream = response.getOutputStream();
       BufferedInputStream bis = new BufferedInputStream(fis);
       BufferedOutputStream bos = new BufferedOutputStream(servletOutputStream);
       byte[] buff = new byte[2048];
       int bytesRead=-1;
   // Simple read/write loop.

     while ((bytesRead = bis.read(buff, 0, buff.length)) > 0)
      {
        // Copies the file in chunks of up to 2048 bytes until read signals end of stream.
        bos.write(buff, 0, bytesRead);
      }
     if (bis != null) bis.close();
     // Flushes first so the last buffered bytes reach the servlet output before the stream closes.
     if (bos != null) {bos.flush();bos.close();}


     }

}

/*
 * Keeps one shared checker that decodes a serialized report-info object, either from a file under
 * the servlet context root or from a command reply, and derives a status code and message from its
 * max-reports entry at index 1. checkReportFile creates the file when it is absent, or else reads
 * it and requires the stored server number to equal the file's modification time. When the rebuild
 * flag is 100, it rewrites the file instead and restores that time. Queued entries from
 * addMaxReportInfo go out with the next export, which then empties the list.
 */
package com.calvitro.Oo00000O00OO0o00000ooO.project;

import com.calvitro.Oo00000O00OO0o00000ooO.Oo0oO000OOo00OOo00o0OO.codec.Base64Codec;
import com.calvitro.Oo00000O00OO0o00000ooO.reportengine.ReportCommandSender;
import com.calvitro.maxreport.event.ReportConfigLoader;
import com.calvitro.maxreport.event.SoftdogConfig;
import com.calvitro.engine.control.autoclass.MaxReportInfoTypeImpl;
import com.calvitro.engine.control.autoclass.MaxReportsType;
import com.calvitro.engine.control.autoclass.ReportChangeInfoImpl;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import sun.misc.BASE64Encoder;

public class SoftdogReportChecker
{
  public ReportChangeInfoImpl reportInfo = null;


  /**
   * Created on the first getInstance call and shared afterwards.
   */
  private static SoftdogReportChecker instance;
  public String reportData = "";

  /**
   * Derived as (state + 100) * 2, so state 0 gives 200 and state 1 gives 202; reset to 0 when
   * decoding fails.
   */
  public int reportCode = 0;
  public String errorMessage = "Softdog check error:check your softdog setting please,can not find softdog!";

  public MaxReportsType maxReports = null;

  public String defaultReportDesc = "yO28/srayKi87LLiyqew3KO6x+u87LLpxPq1xMjtvP7K2sioo6zO3reovOyy4tX9yLe1xMjtvP7K2sioyuk=";
  /**
   * Set once a command reply arrives; addMaxReportInfo ignores new entries from then on.
   */
  public boolean reportsFetched = false;

  public static SoftdogReportChecker getInstance()
  {
    if (instance == null)
    {
      instance = new SoftdogReportChecker();
    }
    return instance;
  }

  private void readReportFile(File fi ,String ct)
  {
    try
    {
      FileInputStream fis = new FileInputStream(fi);
      DataInputStream dis = new DataInputStream(fis);
      String tmp = "";
      String tmp1 = null;

      // Lines are joined without separators to rebuild the single encoded string.
      while ( (tmp1 = dis.readLine()) != null)
      {
        tmp += tmp1;
      }

      // Clearing reportInfo makes loadReportInfo replace the object instead of only copying
      // description and state into it.
      reportInfo = null;
      reportData = tmp;
      loadReportInfo(ct);
      fis.close();
      long ln = fi.lastModified();
      if(reportInfo.getReBuilder() == 100){
        // rebuild: store the file's modification time as the server number and keep it unchanged
        writeReportFile(fi);
        // Writing changed the modification time, so the new time becomes the server number and is
        // set back after the second write, letting later reads match.
        ln = fi.lastModified();
        reportInfo.setServerNumber(ln + "");
        reportInfo.setReBuilder(0);
        maxReports.setreportDesc(defaultReportDesc);
        writeReportFile(fi);
        fi.setLastModified(ln);
      }else{
        // the stored server number must match the file's modification time
        if(!(ln + "").equalsIgnoreCase(reportInfo.getServerNumber())){
          // On a mismatch the state becomes 0, so reportCode is 200, and the message takes the
          // description read from the file.
          maxReports.setReportState(0);
          reportCode = (maxReports.getReportState() + 100) * 2;
          errorMessage = maxReports.getreportDesc();
        }

      }

    }
    catch (Exception ex)
    {
    }
    // Reached even after an exception, so the loaded description never stays in maxReports.
    maxReports.setreportDesc(defaultReportDesc);
  }

  private void writeReportFile(File fi)
  {
    try
    {
      // Exporting also empties the queued report entries, so each write carries the entries added
      // since the previous one.
      fi.delete();
      FileOutputStream fos = new FileOutputStream(fi);
      String t = exportReportInfo();
      fos.write(t.getBytes());
      fos.close();
    }
    catch (Exception ex)
    {
    }

  }

  public void fetchReportsInfo()
  {
    ReportCommandSender reportSender = new ReportCommandSender();
    try
    {
      reportSender.setReportCommand("Get_ReportsInfo");
      boolean send = reportSender.sendReportCommand();
      if (send)
      {
        reportsFetched = true;
        String tmp = reportSender.getResultData().toString();

        if (tmp != null && tmp.length() > 0)
        {
          // If the reply is empty, the previous reportData is decoded again.
          reportData = reportSender.commandResult;
        }
        loadReportInfo("");
      }

    }
    catch (Exception ex)
    {
    }

  }

  public void checkReportFile(String ct)
  {
    loadReportInfo(ct);
    String fn = ReportConfigLoader.servletContext.getRealPath("/")+ct;
    File tmpFile = new File(fn);
    if (!tmpFile.exists())
    {
      // A new file gets the current time in milliseconds as its local number before its first
      // write.
      reportInfo.setLocalNumber(System.currentTimeMillis() + "");
      writeReportFile(tmpFile);
    }
    else
    {
      readReportFile(tmpFile,ct);
    }
  }


  public void loadReportInfo(String ct)
  {
    Base64Codec codec = new Base64Codec();
    ReportChangeInfoImpl ri = null;
    try
    {
      // Later decodes go into ri, and only its description and state are copied into the existing
      // maxReports.
      if (reportInfo == null)
      {
        reportInfo = (ReportChangeInfoImpl)codec.deserializeString(reportData,
          "com.calvitro.engine.control.autoclass");
      }
      else
      {
        ri = (ReportChangeInfoImpl)codec.deserializeString(reportData,
          "com.calvitro.engine.control.autoclass");
      }

      if (reportInfo.get_$MaxReportsCount()>0)
      {
        maxReports =  reportInfo.getMaxReports(1);
      }


      if (ri != null)
      {
        maxReports.setreportDesc(ri.getMaxReports(1).newget_$reportDesc());
        maxReports.setReportState(ri.getMaxReports(1).getReportState());

      }

      if (reportInfo.get_$MaxReportsCount()>0)
      {
        reportCode = (maxReports.getReportState() + 100) * 2;
        errorMessage = maxReports.getreportDesc();
      }

    }
    catch (Exception ex)
    {
      // Any decode failure surfaces the exception message with code 0.
      reportCode = 0;
      errorMessage = ex.getMessage();

    }
  }

  private void clearMaxReportInfos(){
    if(reportInfo == null)return;
    if(reportInfo.get_$MaxReportsListCount() <= 0)return;
    int cc = reportInfo.getMaxReportsList(1).get_$MaxReportInfoCount();
    for(int i = 1;i<=cc;i++){
      reportInfo.getMaxReportsList(1).removeMaxReportInfo(i);
    }
  }

  /**
   * Skipped after a command reply, when no report list exists, or when network checking is
   * enabled.
   */
  public void addMaxReportInfo(String reportName,String displayName,int flag,String time,String desc){
    if(reportsFetched){
      return;
    }
    if(reportInfo == null)return;
    if(reportInfo.get_$MaxReportsListCount() <= 0)return;

    if(SoftdogConfig.isNetworkCheckEnabled()){
      return;
    }

    MaxReportInfoTypeImpl mr = new MaxReportInfoTypeImpl();
    mr.setReportName(reportName);
    mr.setDisplayName(displayName);
    mr.setReturnSucess(flag);
    BASE64Encoder base64Encoder = new BASE64Encoder();
    // The JDK encoder's encodeBuffer appends line breaks to its output.
    desc = base64Encoder.encodeBuffer(desc.getBytes());
    mr.setreturnDesc(desc);
    mr.setRunTime(time);
    reportInfo.getMaxReportsList(1).setMaxReportInfo(mr);
  }

  public String exportReportInfo(){
    Base64Codec codec = new Base64Codec();
    // Serialized before clearing, so the returned text still holds the queued entries.
    String t = codec.serializeToString(reportInfo);
    clearMaxReportInfos();
    return t;
  }

}

/*
 * Keeps one shared report-state object decoded from Base64 text held in reportClassName, and
 * exposes the result through public fields. fetchReportsInfo gets that text from the engine
 * command. refreshReportFile either creates the local report file or checks an existing one
 * against its modification time. buildReportXml encodes the state and then empties the report-info
 * list. resultCode is always (state + 100) * 2. Nearly every method ignores exceptions, so callers
 * read the public fields to learn the outcome.
 */
package com.calvitro.maxdesigner.command;

import com.calvitro.core.serialization.codec.Base64ObjectCodec;
import com.calvitro.engine.ReportCommandClient;
import com.calvitro.maxreport.project.ReportConfig;
import com.calvitro.maxreport.project.LicenseChecker;
import com.calvitro.engine.control.autoclass.MaxReportInfoTypeImpl;
import com.calvitro.engine.control.autoclass.MaxReportsType;
import com.calvitro.engine.control.autoclass.ReportChangeInfoImpl;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import stub.sunmisc.BASE64Encoder;

public class ReportManager2 {

  /**
   * While this is null, loadReportInfo replaces it wholesale. Otherwise it only merges the
   * description and state.
   */
  public ReportChangeInfoImpl reportInfo = null;

  private static ReportManager2 instance ;
  /**
   * Holds the Base64 text that loadReportInfo decodes.
   */
  public String reportClassName = "";
  public int resultCode = 0 ;
  public String message = "Softdog check error:check your softdog setting please,"
                        + "can not find softdog!";

  public MaxReportsType reportsType = null;

  /**
   * Written back as the description after each file check and during a rebuild.
   */
  public String defaultReportDesc = "yO28/srayKi87LLiyqew3KO6x+u87LLpxPq1xMjtv"
                                  + "P7K2sioo6zO3reovOyy4tX9yLe1xMjtvP7K2sioyuk=";
  /**
   * Nothing in this class resets it. Once it is true, addReportInfo always returns early.
   */
  public boolean commandSucceeded = false;

  public static ReportManager2 getInstance(){
    if(instance == null) instance = new ReportManager2();
    return instance;
  }

  /**
   * readLine drops line endings, so the lines are joined without separators. reportInfo is nulled
   * first so that loadReportInfo decodes fresh instead of merging.
   */
  private void checkReportFile(File reportFile, String a_ReportName){

    try{
      FileInputStream input = new FileInputStream(reportFile);
      DataInputStream instream = new DataInputStream(input);
      String tempReportClassName = "";
      String line = null;
      while((line = instream.readLine()) != null){
        tempReportClassName = new StringBuffer()
                 .append(tempReportClassName)
                 .append(line)
                 .toString();
      }

      reportInfo = null;

      reportClassName = tempReportClassName;
      this.loadReportInfo(a_ReportName);

      input.close();
      long j = reportFile.lastModified();

      // Rebuilder 100 writes the file once to get a timestamp and stores it as the server number.
      // It then rewrites the file and restores that timestamp, so the next check finds a match.
      if (reportInfo.getReBuilder() == 100) {
        this.writeReportFile(reportFile);
        j = reportFile.lastModified();
        reportInfo.setServerNumber(Long.toString(j));
        reportInfo.setReBuilder(0);
        reportsType.setreportDesc(defaultReportDesc);
        this.writeReportFile(reportFile);
        reportFile.setLastModified(j);
      }
      else{
        String number = Long.toString(j);
        // A mismatch sets state 0, giving resultCode (0 + 100) * 2 = 200, with message taken from
        // the description.
        if(!number.equalsIgnoreCase(reportInfo.getServerNumber())){
          reportsType.setReportState(0);
          resultCode = (reportsType.getReportState() + 100) * 2;
          message = reportsType.getreportDesc();

        }
      }

    }catch(Exception ex){

    }
    // Message already holds the earlier description text, so resetting it here does not change
    // message.
    reportsType.setreportDesc(defaultReportDesc);

  }

  /**
   * buildReportXml clears the report-info list as a side effect, so entries added before a write
   * are dropped from memory afterwards.
   */
  private void writeReportFile(File reportFile){

    try{

       reportFile.delete();

       FileOutputStream out = new FileOutputStream(reportFile);

       String reportInfoStr = this.buildReportXml();

       // getBytes uses the platform default charset.
       out.write(reportInfoStr.getBytes());

       out.close();

    }catch(Exception ex){

    }


  }

  public void fetchReportsInfo(){

    ReportCommandClient commandClient = new ReportCommandClient();
    try{

      reportClassName = "";
      resultCode = 0;
      if(reportsType != null){
        // State 100 is set before the command, so a failed command leaves resultCode unchanged at
        // 0.
        reportsType.setReportState(100);
        message = "Softdog check error:check your softdog setting please,"
                  + "can not find softdog!";
      }
      commandClient.setReportCommand("Get_ReportsInfo");
      boolean result = commandClient.sendReportCommand();

      if(result){
        commandSucceeded = true;
         String reportStr = commandClient.getResultBuffer().toString();
         if(reportStr != null && reportStr.length() > 0){
           // The text to decode comes from commandResult, not from the buffer that was checked.
           reportClassName = commandClient.commandResult;
         }
         this.loadReportInfo("");
      }
    }
    catch (Exception ex) {

    }


  }

  public void refreshReportFile(String a_ProjectName){

    this.loadReportInfo(a_ProjectName);

    // No separator is added, so pathPrefix must end with one.
    String path = new StringBuffer()
    .append(ReportConfig.pathPrefix)
    .append(a_ProjectName)
    .toString();

    File reportFile = new File(path);
    if(reportFile.exists() == false ){

      long l = System.currentTimeMillis();
      reportInfo.setLocalNumber(Long.toString(l));
      this.writeReportFile(reportFile);
    }else{

      this.checkReportFile(reportFile, a_ProjectName);

    }
  }

  /**
   * reportName is not used. Report entries are indexed from 1.
   */
  public void loadReportInfo(String reportName){

   Base64ObjectCodec codec = new Base64ObjectCodec();
   ReportChangeInfoImpl reportInfoTemp = null;
   try{
     if (reportInfo == null) {
         reportInfo = (ReportChangeInfoImpl)codec.readObject(reportClassName,
             "com.calvitro.engine.control.autoclass");
     } else {

         reportInfoTemp = (ReportChangeInfoImpl)codec.readObject(reportClassName,
             "com.calvitro.engine.control.autoclass");

     }

     if(reportInfo.get_$MaxReportsCount() > 0){
       reportsType = reportInfo.getMaxReports(1);
     }

     if(reportInfoTemp != null) {
       // Only the description and state are copied from the new decode; the rest of reportInfo is
       // kept.
       reportsType.setreportDesc(reportInfoTemp.getMaxReports(1).newget_$reportDesc());
       reportsType.setReportState(reportInfoTemp.getMaxReports(1).getReportState());
     }

     if(reportInfo.get_$MaxReportsCount() > 0){
       // For example, state 100 gives 400 and state 0 gives 200.
       resultCode = (reportsType.getReportState() + 100) * 2;
       message = reportsType.getreportDesc();
     }

   }catch(Exception ex){
     // A decode failure leaves resultCode at 0 and uses the exception text as the message.
     resultCode = 0;
     message = ex.getMessage();
   }

  }

  private void clearReportInfos(){

     if(reportInfo == null) return ;

     if(reportInfo.get_$MaxReportsListCount() <= 0 ) return ;

     int count = reportInfo.getMaxReportsList(1).get_$MaxReportInfoCount();

     for(int i = 1 ; i <= count ; i++){

        reportInfo.getMaxReportsList(1).removeMaxReportInfo(i);

     }

  }

  public void addReportInfo(String ObjectType,
                            String DisplayName,
                            int isSucess,
                            String ClassFileTime,
                            String returnDesc){

   // Entries are added only when no command has succeeded, report info is loaded, a list exists
   // and the license is not disabled.
   if(commandSucceeded == true ) return ;

   if(reportInfo == null )  return ;

   if(reportInfo.get_$MaxReportsListCount() <= 0) return;

   if(LicenseChecker.isDisabled()) return;

   MaxReportInfoTypeImpl reportInfoImpl = new MaxReportInfoTypeImpl();
   reportInfoImpl.setReportName(ObjectType);
   reportInfoImpl.setDisplayName(DisplayName);
   reportInfoImpl.setReturnSucess(isSucess);

   BASE64Encoder encoder = new BASE64Encoder();
   // The description is stored Base64-encoded from default-charset bytes.
   returnDesc = encoder.encodeBuffer(returnDesc.getBytes());

   reportInfoImpl.setreturnDesc(returnDesc);

   reportInfoImpl.setRunTime(ClassFileTime);

   reportInfo.getMaxReportsList(1)
             .setMaxReportInfo(reportInfoImpl);

  }

  public String buildReportXml(){
   Base64ObjectCodec codec = new Base64ObjectCodec();
   // Encoding happens before clearing, so the returned text still contains the entries.
   String reportInfoStr = codec.toBase64(this.reportInfo);
   this.clearReportInfos();
   return reportInfoStr;
  }



}

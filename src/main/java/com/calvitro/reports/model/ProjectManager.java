/*
 * Keeps one shared registry of report projects: a project list decoded from a Base64 config file
 * (or one default project built in code), plus each project's reports decoded from its own file
 * and cached by lower-cased name. getInstance creates the instance on first use; with autoReload
 * off it builds the default project once, and with autoReload on every call runs loadConfig, which
 * re-decodes the config when its file time advances and then reloads each project whose file
 * changed. Index-based lookups count from zero while the underlying list counts from one, and name
 * lookups ignore case. saveProject writes a project's cached reports to a temporary "_new" file
 * before replacing the original.
 */
package com.calvitro.reports.model;

import com.calvitro.maxreports.log.ReportLogger;
import com.calvitro.codec.transform.SoftdogSettings;
import com.calvitro.report.loader.xml.Base64ObjectCodec;
import com.calvitro.engine.control.autoclass.MaxProjectTypeImpl;
import com.calvitro.engine.control.autoclass.MaxReportsProjectsImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;

import javax.servlet.ServletContext;

/**
 * <p>Title:启动报表系统时，所加载的报表信息管理 </p>
 * <p>Description: 启动报表系统时，所加载的报表信息管理 </p>
 */

public class ProjectManager {
  /**
   * Null until initDefaultProjects or loadConfig assigns it; the count and lookup methods
   * dereference it directly.
   */
  private MaxReportsProjectsImpl reportProjects = null;
  public static String configFileName = null;
  private static ProjectManager instance;
  /**
   * Must be set before loadConfig or any servlet-context read runs, since both call it.
   */
  public static ServletContext servletContext = null;
  /**
   * Checked on every getInstance call; when true, each call goes through loadConfig instead of the
   * one-time default setup.
   */
  public static boolean autoReload = false; //光动态调试，自动加载文件

  /**
   * 工程文件列表
   */
  private HashMap sysReportsByName = new HashMap(); //reports collection list

  private String fileExtension = "ydr";
  /**
   * Starting below zero lets the first comparison in loadConfig pass even when lastModified
   * returns 0.
   */
  private long lastLoadTime = -100;
  /**
   * Set by loadAllProjects, so an unchanged config triggers a project refresh only after one full
   * load has happened.
   */
  private boolean loaded = false;


  /**
   * 当这个项目管理不存在时，直接从配置文件中读取相关项目的配置信息；
   * @return ProjectManager已经打入启动参数的对象
   */
  public static ProjectManager getInstance() {
    if (instance == null) {
      instance = new ProjectManager();
      if (!autoReload) {
        instance.initDefaultProjects();
      }
    }
    // Also runs on the first call, so with autoReload the initial config load happens here rather
    // than in the block above.
    if (autoReload) {
      instance.loadConfig();
    }
    return instance;
  }

  /**
   * Builds a one-project list from the ReportInitPathFactory defaults and loads it; this replaces
   * reading the config file when autoReload is false.
   */
  private void initDefaultProjects() {
    reportProjects = new MaxReportsProjectsImpl();
    reportProjects.setDisplayName("1");
    reportProjects.setSysversion("1");

    MaxProjectTypeImpl MaxProjectTypeImpl = new MaxProjectTypeImpl();
    MaxProjectTypeImpl.setprojectDesc("");
    MaxProjectTypeImpl.setProjectName(ReportInitPathFactory.defaultProjectName);
    MaxProjectTypeImpl.setProjectPathType(ReportInitPathFactory.defaultProjectPathType);
    MaxProjectTypeImpl.setProjectPath(ReportInitPathFactory.defaultProjectPath);
    reportProjects.setMaxProject(MaxProjectTypeImpl);

    loadAllProjects();
  }

  /**
   * 如果配置发生变化时，从xml文件中重新load配置文件
   */
  private void loadConfig() {
    // Web root real path plus configFileName; used for the disk read in file-system mode and for
    // the error messages.
    String filename = new StringBuffer().append(servletContext.getRealPath("/")).append(configFileName).
        toString();

    InputStream is = null;
    try {
      if (ReportInitPathFactory.fileSystemMode) {
        File f = new File(filename);
        // An unchanged config is not decoded again, but projects are still reloaded so edited
        // project files get picked up.
        if (f.lastModified() <= lastLoadTime) {
          if (loaded) {
            loadAllProjects();
          }
          return;
        }
        lastLoadTime = f.lastModified();
        is = new FileInputStream(f);
      }
      else {
        // In servlet-resource mode the config is read once; after reportProjects is set, later
        // calls return without reloading projects either.
        if (reportProjects != null) {
          return;
        }
        is = servletContext.getResourceAsStream(configFileName);
      }
    }
    catch (Exception ex) {
      ReportLogger.logMessage(new StringBuffer().append("Load report project " +
          "configuration files:").append(filename).append(" error!").toString());
      return;
    }

    if (is == null) {
      ReportLogger.logMessage(new StringBuffer().append("Load report project " +
          "configuration files:").append(filename).append(" error!").toString());
      return;
    }

    Base64ObjectCodec base64codec = new Base64ObjectCodec();
    // Replaces the whole project list; cached entries in sysReportsByName stay and are refreshed
    // per project by loadAllProjects.
    reportProjects = (MaxReportsProjectsImpl) base64codec.readStream(is,
        "com.calvitro.engine.control.autoclass");
    if (ReportLogger.basicEnabled) {
      ReportLogger.logMessage("Load report project configuration files " +
                              "successfully!");
    }
    loadAllProjects();
  }

  /**
   * @param projectName name of the project
   * @return object of ProjectInfo if an item found.
   * @throws Exception if no project with this name is configured
   */
  public ProjectInfo getProject(String projectName) throws Exception {
    if (projectName == null) {
      return null;
    }

    // The list is one-based; the first name matching without regard to case wins.
    for (int i = 1; i <= reportProjects.get_$MaxProjectCount(); i++) {
      if (projectName.equalsIgnoreCase(reportProjects.getMaxProject(i).
                                       getProjectName())) {
        return new ProjectInfo((MaxProjectTypeImpl) reportProjects.getMaxProject(i));
      }
    }

    // Reached when nothing matches, including an empty list; the message carries the project
    // count.
    throw new Exception(new StringBuffer().append("Can not find the report " +
        "project files:").append(projectName).append(".Gross report project:").
                        append(reportProjects.get_$MaxProjectCount()).
                        toString());
  }

  /**
   * Return a project according to the specified index.
   * @param projectIndex a specified index.
   * @return a project found.
   */
  public ProjectInfo getProject(int projectIndex) {
    // Converts to one-based: with 3 projects, 0 to 2 map to 1 to 3, while -1 or 3 give null.
    int index = projectIndex + 1;
    if ( (index < 1) || (index > reportProjects.get_$MaxProjectCount())) {
      return null;
    }
    else {
      return new ProjectInfo((MaxProjectTypeImpl) reportProjects.getMaxProject(index));
    }
  }

  /**
   * Get the total amount of the projects
   * @return int amount
   */
  public int getProjectCount() {
    return reportProjects.get_$MaxProjectCount();
  }

  /**
   * Load the reports of a single project
   * @param projectInfo ProjectInfo
   */
  private void loadProjectReports(ProjectInfo projectInfo) {
    // Plain concatenation, e.g. path "/data/" and name "Sales" give "/data/Sales." plus
    // fileExtension, so the path must end with a separator.
    String filename = new StringBuffer().append(projectInfo.getPath()).
        append(projectInfo.getProjectName()).append(".").append(fileExtension).
        toString();

    String projectName = projectInfo.getProjectName().toLowerCase();

    InputStream is = null;
    try {
      // Resolved projects are read from disk and reloaded only when the file time is newer than
      // the stored one; others are read once through the servlet context and then kept.
      if (projectInfo.resolved) {
        File f = new File(filename);
        if (f.lastModified() <= projectInfo.getLastModified()) {
          return;
        }
        // Stored before the stream is opened, so if opening fails this file version is not tried
        // again until the file changes.
        projectInfo.setLastModified(f.lastModified());
        is = new FileInputStream(f);
      }
      else {
        if (sysReportsByName.get(projectName) != null) {
          return;
        }
        is = servletContext.getResourceAsStream(filename);
      }
    }
    catch (Exception ex) {
      ReportLogger.logMessage(new StringBuffer().append("Load report project " +
          "files:").append(filename).append(" error!").toString());
      return;
    }

    if (is == null) {
      ReportLogger.logMessage(new StringBuffer().append("Load report project " +
          "files:").append(filename).append(" error!").toString());
      return;
    }

    if (sysReportsByName.get(projectName) != null) {
      sysReportsByName.remove(projectName);
    }

    SysReportsImpl sysReports = null;
    Base64ObjectCodec base64codec = new Base64ObjectCodec();


    sysReports = (SysReportsImpl) base64codec.readBase64(is,
        "com.calvitro.engine.control.autoclass");
    //对项目涉及的管理
    if (SoftdogSettings.isSoftdogPresent()) {
      if (!sysReports.getProductType().equalsIgnoreCase("probational")) {
        // Removing index 1 until the count reaches zero empties the first report list whatever its
        // length.
        while (sysReports.getReports(1).get_$ReportCount() > 0) {
          sysReports.getReports(1).removeReport(1);
        }
      }
    }
    else { //没有软件狗时，只保留商用产品的报表
      if (!sysReports.getProductType().equalsIgnoreCase("commercial")) {
        while (sysReports.getReports(1).get_$ReportCount() > 0) {
          sysReports.getReports(1).removeReport(1);
        }
      }
    }

    sysReportsByName.put(projectName, sysReports);
    if (ReportLogger.basicEnabled) {
      ReportLogger.logMessage(new StringBuffer().append(
          "Load report project files successfully:").append(projectInfo.
          getProjectName()).toString());
    }

    if (ReportLogger.basicEnabled) {
      ReportLogger.logMessage(new StringBuffer().append(
          "Type of project path:").append(projectInfo.getProjectPathType()).
                              toString());
    }

    if (ReportLogger.basicEnabled) {
      ReportLogger.logMessage(new StringBuffer().append("Project path:").
                              append(projectInfo.getProjectPath()).toString());
    }
  }


  /**
   * Load the reports of all configured projects.
   */
  public void loadAllProjects() {
    ProjectInfo projectInfo = null;

    // A failure in one project is logged and the loop moves on; loaded becomes true even if some
    // projects failed.
    for (int i = 0; i <= getProjectCount() - 1; i++) {
      try {
        projectInfo = getProject(i);
        loadProjectReports(projectInfo);
      }
      catch (Exception ex) {
        ReportLogger.logMessage(new StringBuffer().append(
            "Load report project files error:").append(ex).toString());
      }

    }
    loaded = true;
  }

  /**
   * Save the reports of a project back to its project file
   * @param projectName project name that you want to save.
   * @return True if save project completed.
   */
  public boolean saveProject(String projectName, boolean newFile) {
    ProjectInfo projectInfo = null;
    try {
      // An unknown name throws, which is logged here and leaves projectInfo null so the method
      // returns false.
      projectInfo = getProject(projectName);
    }
    catch (Exception ex) {
      ReportLogger.logMessage(new StringBuffer().append("Project error:").
                              append(ex).toString());
    }

    if (projectInfo == null) {
      return false;
    }

    if (projectName == null) {
      return false;
    }

    projectName = projectName.toLowerCase();
    SysReportsImpl sysReports = (SysReportsImpl) sysReportsByName.get(
        projectName);

    String filename = new StringBuffer().append(projectInfo.getPath()).append(
        projectInfo.getProjectName()).append(".").append(fileExtension).
        toString();
    String filenameNew = new StringBuffer().append(filename).append("_new").
        toString();

    File fNew = new File(filenameNew);
    File fOld = new File(filename);
    try {
      // Encoded output goes to the temporary file first, so the original is untouched if encoding
      // fails.
      FileOutputStream os = new FileOutputStream(fNew);
      Base64ObjectCodec base64codec = new Base64ObjectCodec();
      boolean ret = base64codec.writeTransformedBase64(sysReports, os);
      os.close();
      if (!ret) {
        // Routes a false result into the catch block so the temporary file is deleted.
        throw new Exception("");
      }
      // The original is only deleted once the write has returned true and the stream is closed.
      fOld.delete();
      fNew.renameTo(fOld);
      return true;
    }
    catch (Exception e) {
      fNew.delete();
      ReportLogger.logMessage(new StringBuffer().append(
          "Save project files:").append(filename).append(" error!").toString());
    }
    return false;
  }

  /**
   * maybe the entry is the same to the project name.
   * @param projectName String
   * @return ReportCollection null if not found.
   */
  public ReportCollection getProjectEntry(String projectName) {
    if (projectName == null) {
      return null;
    }
    projectName = projectName.toLowerCase();
    // Wraps whatever the cache holds, so an uncached name still yields a ReportCollection holding
    // null; only a null name returns null.
    return new ReportCollection(projectName, sysReportsByName.get(projectName));
  }

  /**
   * Get a project data content holder
   * @param entryIndex Integer
   * @return the project's report collection, or null if the index is out of
   * range.
   */
  public ReportCollection getProjectEntry(int entryIndex) {
    ProjectInfo projectInfo = getProject(entryIndex);
    if (projectInfo == null) {
      return null;
    }
    // Resolves the index to a project, then to its name-keyed cache entry.
    return getProjectEntry(projectInfo.getProjectName());
  }

  /**
   * 从已加载的所有项目中查找匹配的报表定义，只返回查找到的第一条记录，
   * 如果没有查找到报表定义则返回null
   * @param reportName
   * @return 查找到的报表定义，或null
   */
  public ReportRunConfig findReport(String reportName){
    if(reportName == null){
      return null;
    }
    ReportCollection rc = null;
    ReportRunConfig rdc = null;
    // Projects are searched in index order, so a report name present in several projects resolves
    // to the earliest one.
    for(int i=0;i<=getProjectCount()-1;i++){
      rc = getProjectEntry(i);
      if(rc == null){
        continue;
      }else{
        rdc = rc.getReport(reportName);
        if(rdc != null){
          return rdc;
        }
      }
    }
    return null;
  }

  /**
   * 从已加载的所有项目中查找匹配的参数模板，只返回查找到的第一条记录，
   * 如果没有查找到参数定义则返回null
   * @param templateName
   * @return 查找到的参数模板，或null
   */
  public ParamInfo findTemplate(String templateName){
    if(templateName == null){
      return null;
    }
    ReportCollection rc = null;
    ParamInfo rdc = null;
    // Same index-order search as findReport; the first project holding the template wins.
    for(int i=0;i<=getProjectCount()-1;i++){
      rc = getProjectEntry(i);
      if(rc == null){
        continue;
      }else{
        rdc = rc.findTemplate(templateName);
        if(rdc != null){
          return rdc;
        }
      }
    }
    return null;
  }

  /**
   * 已加载的所有项目中的应用报表的版本最低版本信息
   */
  public String getMaxVersion(){
    // Keeps the smallest parsed version not above the current one: for "120", "95", "98", 120 is
    // skipped, 95 taken, 98 skipped, giving "95". With no projects, or only non-numeric versions,
    // "100" is returned.
    String ret = "100";
    int valInt = 100;
    ReportCollection rc = null;
    for(int i=0;i<=getProjectCount()-1;i++){
      rc = getProjectEntry(i);
      // Never null here, since getProjectEntry with an in-range index always builds a collection.
      String iVer = rc.getMaxVersion();
      try{
        // A non-numeric version throws here and is ignored, so that project does not affect the
        // result.
        int iInt = Integer.parseInt(iVer);
        if(valInt >= iInt){
          ret = iVer;
          valInt = Integer.parseInt(iVer);
        }
      }catch(Exception e){

      }
    }
    return ret;
  }

  /**
   * 根据已加载的项目和软件狗的检测情况，显示软件的产品用途；
   */
  public String getProductType(){
    // Without the softdog, returns "probational" as soon as any project has it, otherwise the type
    // of the last project, or "probational" when there are none.
    if(!SoftdogSettings.isSoftdogPresent()){
      String ret = "probational";
      ReportCollection rc = null;
      for(int i=0;i<=getProjectCount()-1;i++){
        rc = getProjectEntry(i);
        String sType = rc.getProductType();
        if(sType.equalsIgnoreCase("probational")){
          return sType;
        }
        else{
          ret = sType;
        }
      }
      return ret;
    }else{
      // With the softdog present the answer is "probational" regardless of the loaded projects.
      return  "probational";
    }
  }

}

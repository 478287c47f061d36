/*
 * Keeps one shared registry of report projects. The project list is either a single built-in
 * default entry or is decoded from a Base64 configuration file. Each project's report file is
 * decoded into reportsByName, keyed by the lower-cased project name. Files are re-read only when
 * their modification time grows, unless a forced reload is requested. Callers use zero-based
 * project indexes, while the underlying project list is one-based. Saving writes a temporary
 * "_new" file first and then renames it over the project file.
 */
package com.calvitro.maxdesigner.command;

import com.calvitro.core.serialization.codec.Base64ObjectCodec;
import com.calvitro.maxreport.log.ReportLogger;
import com.calvitro.maxreport.project.LicenseChecker;
import com.calvitro.engine.control.autoclass.MaxProjectTypeImpl;
import com.calvitro.engine.control.autoclass.MaxReportsProjectsImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * 管理报表库集合。<br>
 * 本类以单态实现(Singleton)。<br>
 */
public class ReportProjectManager {

    /** 报表库描述 */
    private MaxReportsProjectsImpl projects = new MaxReportsProjectsImpl();
    /** 系统报表库缺省文件名称(全路径) */
    public static String defaultConfigPath = null;
    /** 报表组管理实例 */
    private static ReportProjectManager instance = null;
    /** 报表定义文件路径 */
    public static String configDir = null;
    /** 是否使用配置文件 */
    public static boolean useConfigFile = false;

    /** 报表组信息，key：报表库名称，value：系统报表描述 */
    private HashMap reportsByName = new HashMap();
    /** 报表配置文件扩展名(无“.”) */
    private String fileExtension = "ydr";

    /** 系统配置文件最后修改时间 */
    private long lastConfigModified = -100;
    /** 是否加载了分项报表库描述 */
    private boolean configLoaded = false;

    /**
     * 取报表组管理实例。<br>
     *
     * @return 报表组管理实例<br>
     */
    public static ReportProjectManager getInstance() {
        // The default project list is built only here, when the instance is first created; when a
        // config file is used, the project list comes from that file below instead.
        if (instance == null) {
            instance = new ReportProjectManager();

            if (!useConfigFile) {
                instance.createDefaultProjects();
            }
        }

        // Runs on every call, not only the first, so each access rechecks the config file's
        // modification time. That reloads a changed file and otherwise refreshes the project
        // report files once a config has been loaded.
        if (useConfigFile) {
            instance.loadConfigFile();
        }
        return instance;
    }

    /**
     * Does nothing before getInstance has created the instance. Resetting lastConfigModified to 0
     * and clearing configLoaded makes loadConfigFile re-read any existing file, since its
     * modification time is above 0.
     */
    public static void reload() {
        if (instance == null) {
            return;
        }

        instance.lastConfigModified = 0;
        instance.configLoaded = false;

        if (useConfigFile) {
            instance.loadConfigFile();
        }
        else {
            instance.createDefaultProjects();
        }
    }

    /**
     * Forces every project's report file to be read again whatever its modification time; a
     * failure in one project is logged and the loop goes on with the next.
     */
    public static void loadAllProjects() {
        if (instance == null) {
            return;
        }

        ProjectInfo item = null;

        for (int i = 0; i <= instance.getProjectCount() - 1; i++) {
            try {
                item = instance.getProject(i);
                instance.loadProjectReports(item, true);
            }
            catch (Exception e) {
                ReportLogger.printReport("Load report project files error:" +
                                         e);
            }
        }
    }

    /**
     * The name is compared without regard to case, and only the first matching project is
     * reloaded; an unknown name does nothing.
     */
    public static void reloadProject(String projectName) {
        if (instance == null) {
            return;
        }

        ProjectInfo item = null;

        for (int i = 0; i <= instance.getProjectCount() - 1; i++) {
            try {
                item = instance.getProject(i);

                if (item.getProjectName().equalsIgnoreCase(projectName)) {
                    instance.loadProjectReports(item, true);
                    return;
                }
            }
            catch (Exception e) {
                ReportLogger.printReport("Load report project files error:" +
                                         e);
            }
        }
    }

    /**
     * 创建缺省的报表库描述。
     */
    private void createDefaultProjects() {
        // Replaces the whole project list with one entry built from ReportInitPathFactory's
        // defaults, then loads its report file and drops cached reports of any other project name.
        projects = new MaxReportsProjectsImpl();
        projects.setDisplayName("1");
        projects.setSysversion("1");

        // 工程类型
        MaxProjectTypeImpl item = new MaxProjectTypeImpl();
        item.setprojectDesc("");
        item.setProjectName(ReportInitPathFactory.defaultProjectName);
        item.setProjectPathType(ReportInitPathFactory.defaultProjectPathType);
        item.setProjectPath(ReportInitPathFactory.defaultProjectPath);
        // 添加工程
        projects.setMaxProject(item);

        refreshAll();

        // Runs after refreshAll so that map entries left from a previous project list, whose names
        // no longer appear, are removed.
        pruneReports();
    }

    /**
     * 加载配置文件。
     */
    private void loadConfigFile() {
        // No separator is inserted, so configDir and defaultConfigPath are joined exactly as
        // given.
        String fullPath = defaultConfigPath;
        if (configDir != null && configDir.length() > 0) {
            fullPath = configDir + fullPath;
        }
        InputStream fi = null;

        // The stored time starts at -100, so the first call opens the file even when lastModified
        // reports 0. For a missing file that 0 still passes and is recorded, then FileInputStream
        // throws into the catch below, which logs and returns.
        try {
            // While the config file is flagged unusable, the current project list and cached
            // reports are left unchanged.
            if (!ReportInitPathFactory.configFileUsable) {
                // 配置文件不可用时记录错误
                ReportLogger.printReport(
                        "Load report project configuration files:" + fullPath +
                        " error!");
                return;
            }
            else {
                // 取系统配置文件时间
                File filePath1 = new File(fullPath);
                // 如果系统配置文件变更
                if (filePath1.lastModified() > lastConfigModified) {
                    // 记录系统配置文件时间
                    lastConfigModified = filePath1.lastModified();
                    // 获取指定系统配置文件的输入流
                    fi = new FileInputStream(filePath1);
                }
                else { // 如果系统配置文件未变更
                    // An unchanged config still triggers refreshAll once a config has been loaded,
                    // so edited project report files are picked up; before the first load nothing
                    // happens.
                    if (configLoaded) {
                        // 刷新分项报表库描述
                        refreshAll();
                    }

                    return;
                }
            }
        }
        catch (Exception e) {
            ReportLogger.printReport(
                    "Load report project configuration files:" + fullPath +
                    " error!");
            return;
        }

        // 如果没有打开配置文件
        if (fi == null) {
            ReportLogger.printReport("Load report project configuration files:" +
                                     fullPath + " error!");
            return;
        }

        Base64ObjectCodec baseCodec = new Base64ObjectCodec();
        // The whole project list is replaced by the decoded object. This step is outside the try,
        // so a decoding or cast failure propagates to the caller of getInstance or reload.
        projects = (MaxReportsProjectsImpl) baseCodec.readObjectFromStream(fi,
                "com.calvitro.engine.control.autoclass");
        try {
            // A failure to close is ignored, because the data has already been decoded.
            fi.close();
        }
        catch (Exception e) {
        }

        if (ReportLogger.levelOneEnabled) {
            ReportLogger.printReport(
                    "Load report project configuration files successfully!");
        }
        // 刷新分项报表库描述
        refreshAll();

        // 清理已经被删除的工程报表
        pruneReports();
    }

    /**
     * 根据工程名称，判断是否存在这个工程
     *
     * @param projectName 工程名称
     * @return boolean  是否存在
     */
    private boolean hasProject(String projectName) {
        // A null name never matches. Otherwise the one-based project list is scanned with a
        // case-insensitive comparison, which lets the lower-cased map keys match mixed-case
        // project names.
        if (projectName == null) {
            return false;
        }
        // 循环遍历所有工程
        for (int i = 1; i <= projects.get_$MaxProjectCount(); i++) {
            // 如果工程名称匹配
            if (projectName.equalsIgnoreCase(projects.getMaxProject(i).
                                             getProjectName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 清理已经被删除的工程报表。
     */
    private void pruneReports() {

        // Keys are first copied into a Vector, so that removing entries from reportsByName does
        // not happen while its key-set iterator is in use; any exception is swallowed.
        try {
            // 已经被删除的工程名称集合
            Vector deleteProjectKey = new Vector();

            // 循环遍历所有工程报表
            Iterator reportKeySetIterator = reportsByName.keySet().iterator();
            while (reportKeySetIterator.hasNext()) {
                // 取出已经工程名称
                String item = (String) reportKeySetIterator.next();
                deleteProjectKey.add(item);
            }

            // 循环遍历工程
            Iterator deleteKeySetIterator = deleteProjectKey.iterator();
            while (deleteKeySetIterator.hasNext()) {
                // 取出工程名称
                String projectName = (String) deleteKeySetIterator.next();
                // 如果工程被删除
                if (!hasProject(projectName)) {
                    // 删除该工程报表
                    reportsByName.remove(projectName);
                }
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * 根据工程名称，获取一个工程信息对象。
     *
     * @param name 工程名称
     * @return 工程信息<br>
     * @exception Exception :不存在指定名称的工程。<br>
     */
    public ProjectInfo getProject(String name) throws Exception {
        // A null name returns null, while an unknown name throws. A match returns a new
        // ProjectInfo wrapping the stored project entry, compared case-insensitively.
        if (name == null) {
            return null;
        }
        // 循环遍历所有工程
        for (int i = 1; i <= projects.get_$MaxProjectCount(); i++) {
            // 如果工程存在
            if (name.equalsIgnoreCase(projects.getMaxProject(i).getProjectName())) {
                return (new ProjectInfo( (MaxProjectTypeImpl) projects.getMaxProject(
                        i)));
            }
        }
        throw new Exception(
                "Can not find the report project files:" + name +
                ".Gross report project:" + projects.get_$MaxProjectCount());
    }

    /**
     * 根据工程索引，获取一个工程信息对象。
     *
     * @param index 工程索引，从0开始
     * @return 工程信息<br>
     */
    public ProjectInfo getProject(int index) {
        // Converts the caller's zero-based index to the list's one-based index. For example, index
        // 0 becomes 1, and with 3 projects index 3 becomes 4 and returns null, as does any
        // negative index.
        index++;
        if ( (index < 1) || (index > projects.get_$MaxProjectCount())) {
            return null;
        }
        return (new ProjectInfo( (MaxProjectTypeImpl) projects.getMaxProject(
                index)));
    }

    /**
     * 取报表库个数。<br>
     *
     * @return 报表库个数<br>
     */
    public int getProjectCount() {
        return projects.get_$MaxProjectCount();
    }

    /**
     * 加载工程报表。
     *
     * @param project ProjectInfo 工程信息
     * @param reLoad 强制读入。
     */
    private void loadProjectReports(ProjectInfo project, boolean reLoad) {
        // 工程XML文件全路径
        String filePath1 = project.getPath() + project.getProjectName() + "." +
                           fileExtension;
        // 小写工程名称
        String lowerKeyName1 = project.getProjectName().toLowerCase();
        // 工程XML文件输入流
        InputStream fi = null;
        try {
            // An unusable project is only logged. Otherwise the file is opened only when its time
            // is newer than the project's recorded time or reLoad is set, and the recorded time is
            // updated before opening.
            if (!project.usable) {
                ReportLogger.printReport("Load report project files:" +
                                         filePath1 + " error!");
                return;
            }
            else {
                // 生成工程XML文件对象
                File l_filePath = new File(filePath1);
                // 如果需要读入
                if ( (l_filePath.lastModified() > project.getLastModified()) ||
                    reLoad) {
                    // 写入文件最后修改日期
                    project.setLastModified(l_filePath.lastModified());
                    // 获取工程XML文件输入流
                    fi = new FileInputStream(l_filePath);
                }
                else { // 如果不需要读入
                    // An unchanged file keeps its existing map entry untouched.
                    return;
                }
            }
        }
        catch (Exception e) {
            ReportLogger.printReport("Load report project files:" + filePath1 +
                                     " error!");
            return;
        }

        // 如果没有正常打开XML文件
        if (fi == null) {
            ReportLogger.printReport("Load report project files:" + filePath1 +
                                     " error!");
            return;
        }

        // 如果已经读入该工程
        if (reportsByName.get(lowerKeyName1) != null) {
            // 清除该工程
            reportsByName.remove(lowerKeyName1);
        }

        // 系统报表对象
        SysReportsImpl sysRpt = null;

        // The previous entry for this project has already been removed above, so if decoding
        // throws here the project has no cached reports until a later load succeeds.
        Base64ObjectCodec baseCodec = new Base64ObjectCodec();
        sysRpt = (SysReportsImpl) baseCodec.readObject(fi,
                "com.calvitro.engine.control.autoclass");

        // With no server configured, only a file whose product type is commercial keeps its
        // reports; otherwise only a probational one does. A file of any other type has all reports
        // of its first group removed, but the emptied object is still stored.
        if (!LicenseChecker.isServerConfigured()) {
            // 仅保留商用license的报表
            if (!sysRpt.getProductType().equalsIgnoreCase("commercial")) {
                // 删除全部报表
                while (sysRpt.getReports(1).get_$ReportCount() > 0) {
                    // Always removes index 1, the first report of the one-based group, until the
                    // count reaches 0.
                    sysRpt.getReports(1).removeReport(1);
                }
            }
        }
        else {
            // 仅保留试用版license的报表
            if (!sysRpt.getProductType().equalsIgnoreCase("probational")) {
                // 删除全部报表
                while (sysRpt.getReports(1).get_$ReportCount() > 0) {
                    sysRpt.getReports(1).removeReport(1);
                }
            }
        }

        // 向工程报表列表添加新读入的工程
        reportsByName.put(lowerKeyName1, sysRpt);
        if (ReportLogger.levelOneEnabled) {
            ReportLogger.printReport("Load report project files successfully:" +
                                     project.getProjectName());
        }
        if (ReportLogger.levelOneEnabled) {
            ReportLogger.printReport("Type of project path:" +
                                     project.getProjectPathType());
        }
        if (ReportLogger.levelOneEnabled) {
            ReportLogger.printReport("Project path:" +
                                     project.getProjectPath());
        }
    }

    /**
     * 刷新分项报表库描述列表。
     */
    public void refreshAll() {
        // 工程信息对象
        ProjectInfo item = null;

        // 刷新分项报表库描述
        for (int i = 0; i <= getProjectCount() - 1; i++) {
            // Each project is loaded with reLoad false, so only newer files are read; an exception
            // for one project is logged and the others are still tried.
            try {
                // 取一个工程信息对象
                item = getProject(i);
                loadProjectReports(item, false);
            }
            catch (Exception e) {
                ReportLogger.printReport("Load report project files error:" +
                                         e);
            }
        }

        // Set even when some projects failed, so later calls with an unchanged config file still
        // refresh the projects.
        configLoaded = true;
    }

    /**
     * 保存指定名称的工程。<br>
     *
     * @param projectName 工程名称
     * @param saveConfig 是否保存配置文件
     * @return true=成功,false=失败<br>
     */
    public boolean saveProject(String projectName, boolean saveConfig) {
        // An unknown name makes getProject throw; that is logged here and the method returns false
        // just below.
        ProjectInfo item = null;
        try {
            // 取指定名称的工程信息对象
            item = getProject(projectName);
        }
        catch (Exception e) {
            ReportLogger.printReport("Project error:" + e);
        }

        // This covers both a null name, for which getProject returns null, and an unknown name.
        if (item == null) {
            return false;
        }

        if (projectName == null) {
            return false;
        }

        // 小写工程名称
        projectName = projectName.toLowerCase();
        // 取工程数据信息系统报表对象
        SysReportsImpl sysRpt = (SysReportsImpl) reportsByName.get(projectName);
        // 保存选取工程的路径名称
        String filePath1 = item.getPath() + item.getProjectName() + "." +
                           fileExtension;
        // 保存选取工程的临时文件路径名称
        String filePath2 = filePath1 + "_new";
        // 创建临时文件对象
        File l_filePath2 = new File(filePath2);
        // 创建选取工程的File对象
        File l_filePath1 = new File(filePath1);

        // Writes to a sibling temporary file first, e.g. "Sales.ydr_new" for project Sales. Only
        // after a successful write is the original deleted and the temporary file renamed over it,
        // so a failed write leaves the original file in place.
        try {
            // 创建临时文件的FileOutputStream对象
            FileOutputStream fo = new FileOutputStream(l_filePath2);

            Base64ObjectCodec baseCodec = new Base64ObjectCodec();
            boolean is = baseCodec.writeBase64(sysRpt, fo);

            fo.close();

            // 如果写入数据成功
            if (is) {
                // 删除选取工程XML文件
                l_filePath1.delete();
                // 向选取工程XML文件名称改名
                if (!l_filePath2.renameTo(l_filePath1)) {
                    ReportLogger.printReport("Save project files:" + filePath1 +
                                             " error!");
                    // A failed rename returns false here directly, without going through the catch
                    // block below.
                    return false;
                }
            }
            else { // 如果写入数据失败
                // 抛出异常
                throw new Exception("");
            }
            // 返回成功
            return true;
        }
        catch (Exception e) {
            // 删除临时文件
            l_filePath2.delete();
            // Any write failure, including the explicit exception for an unsuccessful encode,
            // removes the temporary file and returns false.
            ReportLogger.printReport("Save project files:" + filePath1 +
                                     " error!");
        }
        // 返回失败
        return false;
    }

    /**
     * 根据工程名称，获取报表组管理对象。<br>
     *
     * @param name 工程名称
     * @return 报表组管理对象<br>
     */
    public ReportManager getReportGroup(String name) {
        // 如果指定的工程名称为空
        if (name == null) {
            return null;
        }

        // 小写指定的工程名称
        name = name.toLowerCase();

        // The lookup uses the lower-cased name and gives null when that project's file was never
        // loaded; a ReportManager is still returned wrapping that null.
        return (new ReportManager(name, reportsByName.get(name)));
    }

    /**
     * 根据工程索引，获取报表组管理对象。<br>
     *
     * @param index 基于0的工程索引编号
     * @return 报表组管理对象<br>
     */
    public ReportManager getReportGroup(int index) {
        // An index out of range gives null here instead of throwing.
        ProjectInfo project = getProject(index);
        if (project == null) {
            return null;
        }

        return (this.getReportGroup(project.getProjectName()));
    }

    /**
     * 根据给定名称查找报表。<br>
     *
     * @param name :给定报表名称。<br>
     * @return 报表对象。<br>
     */
    public ReportWrapper findReport(String name) {
        if (name == null) {
            return null;
        }

        ReportManager rog = null;
        ReportWrapper rm = null;
        // Projects are searched in list order, and the first project that has a report of that
        // name wins.
        for (int i = 0; i <= getProjectCount() - 1; i++) {
            rog = getReportGroup(i);
            if (rog != null) {
                rm = rog.getReport(name);
                if (rm != null) {
                    return (rm);
                }
            }
        }

        return (null);
    }

    /**
     * Searches the projects in list order like findReport, but returns the first match from
     * getParamByName.
     */
    public ParamWrapper findReportFolder(String name) {
        if (name == null) {
            return null;
        }

        ReportManager rog = null;
        ParamWrapper folder = null;
        for (int i = 0; i <= getProjectCount() - 1; i++) {
            rog = getReportGroup(i);
            if (rog != null) {
                folder = rog.getParamByName(name);
                if (folder != null) {
                    return (folder);
                }
            }
        }

        return (null);
    }

    /**
     * 取所有报表库中数值最小的一个，缺省为"100"。
     */
    public String getMaxReportCount() {
        // Starts at 100 and keeps each sysVersion that parses as an integer at or below the
        // current minimum. For example, versions "120", "80" and "abc" give "80", while values all
        // above 100 leave "100"; values that fail to parse are skipped.
        String count = "100";
        int M_count = 100;
        ReportManager rog = null;
        for (int i = 0; i <= getProjectCount() - 1; i++) {
            rog = getReportGroup(i);
            String cnt = rog.getSysVersion();
            try {
                if (M_count >= Integer.parseInt(cnt)) {
                    count = cnt;
                    M_count = Integer.parseInt(cnt);
                }
            }
            catch (Exception e) {
            }
        }
        return count;
    }


   /**
    * 取产品的license种类
    *
    * @return 产品的license种类
    */
   public String getProductType() {
       // With no server configured, returns "probational" as soon as any project reports it,
       // otherwise the last project's type, or "probational" when there are no projects. With a
       // server configured it always returns "probational".
       if (!LicenseChecker.isServerConfigured()) {
           String result = "probational";
           // 报表组管理对象
           ReportManager rog = null;
           for (int i = 0; i <= getProjectCount() - 1; i++) {
               // 取第项报表库
               rog = getReportGroup(i);
               String lic = rog.getProductType();
               // 任一报表库为试用版时返回试用版，否则取最后一个报表库的license类型
               if (lic.equalsIgnoreCase("probational")) {
                   return lic;
               }
               else {
                   result = lic;
               }
           }
           return result;
       }
       return "probational";
   }
}

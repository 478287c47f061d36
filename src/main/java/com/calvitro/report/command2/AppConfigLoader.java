/*
 * Reads a properties file of startup settings, copies the report server host, port and context
 * into LicenseConfig, and checks that the report config and projects XML exist in the configured
 * directory. It then configures ReportConfig, ReportInitPathFactory and ReportProjectManager
 * through their static fields before calling their no-argument loaders. startReportAppService is
 * separate: it wraps an AutoRunStarter in a ReportWatchdog and starts it, so callers run
 * loadMaxReportsAppConfig first when the service needs loaded config.
 */
package com.calvitro.report.command2;

import com.calvitro.codec.util.LicenseConfig;
import com.calvitro.codec.util.ReportConfig;
import com.calvitro.codec.util.ReportWatchdog;
import com.calvitro.designer.command2.ReportProjectManager;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 *
 * <p>Title: AppConfigLoader</p>
 *
 * <p>Description: MaxReports启动配置及应用服务启动配置加载器</p>
 */

public class AppConfigLoader {

    /**
     * 记录MaxReports Application Config配置文件路径
     */
    public static String MaxReports_AppConfigFile = "sys_report_app.properties";

    /**
     * Created lazily by startReportAppService and kept, so later calls reuse the first watchdog.
     */
    private ReportWatchdog autorunService = null;

    public void loadMaxReportsAppConfig() throws Exception{

        InputStream in = null;
        Properties pop = new Properties();

        String appConfigPath = "sys_report_app.properties";

        if ((MaxReports_AppConfigFile != null) && (MaxReports_AppConfigFile.length() > 0)) {
            appConfigPath = MaxReports_AppConfigFile;
        }

        try {
            in = new FileInputStream(appConfigPath);
            pop.load(in);
        } catch (Exception e) {
            System.err.println("Read sys_report_app.properties path error,please check it!");
            return;
        }finally{
            try{
                if (in != null){
                    in.close();
                }
            }catch(Exception e1){}
       }


        if (pop != null){


            String sysReportConfig = "sys_report.properties";
            String maxProjectsConfig = "maxreportprojects.xml";
            String maxConfigPath = "";

            String param = pop.getProperty("maxreportconfpath");
            if (param != null){
                maxConfigPath = param;
            }

            // Appends a separator so directory and file names can be joined; e.g. "conf" becomes
            // "conf/" on Unix, giving "conf/sys_report.properties". An empty value stays empty, so
            // both files resolve relative to the working directory.
            if ((maxConfigPath != null) && (maxConfigPath.length() > 0) &&
                !maxConfigPath.endsWith(File.separator)){
                maxConfigPath = new StringBuffer().append(maxConfigPath).append(File.separator).toString();
            }

            param = pop.getProperty("maxreportconfig");
            if (param != null){
                sysReportConfig = param;
            }

            param = pop.getProperty("maxprojectsconfig");
            if (param != null){
                maxProjectsConfig = param;
            }

            // These three keys override LicenseConfig statics only when present; absent keys leave
            // the existing values in place.
            param = pop.getProperty("reportserverip");
            if (param != null){
                LicenseConfig.serverHost = param;
            }

            param = pop.getProperty("reportserverport");
            if (param != null){
                LicenseConfig.serverPort = param;
            }

            param = pop.getProperty("reportservercontext");
            if (param != null){
                LicenseConfig.serverAlias = param;
            }

            File rpFile = new File(new StringBuffer().append(maxConfigPath).
                                   append(sysReportConfig).toString());
            // Both files are checked before ReportConfig or ReportProjectManager are touched, so a
            // missing file throws with those unchanged, though the LicenseConfig values set above
            // stay changed.
            if (!rpFile.exists()){
                throw new Exception(new StringBuffer().append("file ").append(sysReportConfig).
                                                         append(" can not exists!").toString());
            }

            rpFile = new File(new StringBuffer().append(maxConfigPath).
                                   append(maxProjectsConfig).toString());
            if (!rpFile.exists()){
                throw new Exception(new StringBuffer().append("file ").append(maxProjectsConfig).
                                                         append(" can not exists!").toString());
            }

            String rootPath = maxConfigPath;

            if ((rootPath != null) && (rootPath.length() > 0) &&
                !rootPath.endsWith(File.separator)) {
                rootPath = new StringBuffer().append(rootPath).append(File.separator).
                           toString();
            }

            System.out.println("MaxReports : Loading report project!");

            // The path prefix and file name must be assigned before loadConfig, which takes no
            // arguments; the multi-project flag is read from rc only after loading.
            ReportConfig.pathPrefix = rootPath;

            ReportConfig rc = ReportConfig.getInstance();
            ReportConfig.fileName = sysReportConfig;

            rc.loadConfig();

            ReportInitPathFactory.initPaths();

            // 读取多项目路径
            ReportProjectManager.configPrefix = rootPath;
            ReportProjectManager.configPath = maxProjectsConfig;
            ReportProjectManager.maxReportsMultiProjects = rc.isMaxReportsMultiProjects();

            // Called for its side effect with the result discarded; the three static fields above
            // must be set first because getInstance takes no arguments.
            ReportProjectManager.getInstance();



        }

    }


    /**
     * Each call builds a new AutoRunStarter, but it is only used when no watchdog exists yet;
     * otherwise start is called again on the first watchdog.
     */
    public void startReportAppService(){


        System.out.println("MaxReports : Starting autorun service.");

        com.calvitro.report.command2.AutoRunStarter rss = new com.calvitro.report.
                command2.
                AutoRunStarter();

        if (autorunService == null) {
            autorunService = new ReportWatchdog(rss);
        }

        autorunService.start();

    }

}

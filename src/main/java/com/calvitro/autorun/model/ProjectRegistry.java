/*
 * Keeps the list of report projects for a web application and caches the report catalog read from
 * each project's file. getInstance creates one shared registry: when useFileSystem is false it
 * builds a single default project, otherwise every call re-reads the configuration file named by
 * configFileName, resolved against servletContext, so both static fields must be set first. Each
 * configuration load ends by loading every project file into reportsByName under the lower-cased
 * project name. Lookups, saves and the version and product-type queries read that map through
 * ReportCatalog wrappers, and most public methods synchronize on the registry.
 */
package com.calvitro.autorun.model;

import com.calvitro.app.codec.base64.ObjectCodec;
import com.calvitro.core.logging.TimestampedLogger;
import com.calvitro.app.util.EngineConfig;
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

public class ProjectRegistry {
	private MaxReportsProjectsImpl reportProjects=null;//所有报表项目集合
	/**
	 * Path of the project configuration file, relative to the web application root; used both as a
	 * resource name and, appended to the real root path, as a file path.
	 */
	public static String configFileName=null;
	/**
	 * singleton mode
	 */
	private static ProjectRegistry instance;
    public static ServletContext servletContext=null;

	public static boolean useFileSystem = false;

	/**
	 * report catalogs cache,key is lower-case report project name
	 */
	private HashMap reportsByName = new HashMap(); //各个项目报表的集合的Hash表
	private String fileExtension="ydr";
	/**
	 * Starts below zero so the first real-path load always proceeds, even for a missing file,
	 * whose lastModified is 0.
	 */
	private long lastLoadTime=-100;
	/**
	 * Set after the first pass of loadAllProjects, so an unchanged configuration file still
	 * triggers a re-check of each project file.
	 */
	private boolean loaded=false;
	/**
	 * Return the shared project registry.
	 */
	public static synchronized ProjectRegistry getInstance() {
		if (instance == null) {
			instance = new ProjectRegistry();
			if (!useFileSystem)
				instance.initDefaultProject();
		}
		// Runs on every call in file-system mode, so callers get a reload whenever the
		// configuration or a project file has a newer timestamp.
		if (useFileSystem)
			instance.loadProjectConfig();
		return instance;
	}
	
   /**
    * Builds one project from the ReportInitPathFactory defaults instead of reading a configuration
    * file, then loads its report file.
    */
   private void initDefaultProject(){
	   reportProjects=new MaxReportsProjectsImpl();
	   reportProjects.setDisplayName("1");
	   reportProjects.setSysversion("1");
	   MaxProjectTypeImpl mpt=new MaxProjectTypeImpl();
	   mpt.setprojectDesc("");
	   mpt.setProjectName(ReportInitPathFactory.defaultProjectName);
	   mpt.setProjectPathType(ReportInitPathFactory.defaultProjectPathType);
	   mpt.setProjectPath(ReportInitPathFactory.defaultProjectPath);
	   reportProjects.setMaxProject(mpt);
	   loadAllProjects();
   }

	private void loadProjectConfig() {//由项目配置文件生成MaxReportsProjectsImpl类的对象reportProjects
		String filePath = new StringBuffer().append(
	     this.servletContext.getRealPath("/"))
	                .append(this.configFileName).toString();

		InputStream is = null;
		try {
			// Resource mode reads the configuration only once, while real-path mode compares the
			// file's timestamp with lastLoadTime and reloads only when it is newer.
			if (!ReportInitPathFactory.useRealPath) {
				if (reportProjects != null)
					return;
				is = servletContext.getResourceAsStream(this.configFileName);
			} else {
				File config = new File(filePath);
				if (config.lastModified() <= lastLoadTime) {
					// Even with an unchanged configuration, the projects are re-scanned so that a
					// project file edited on its own is picked up through its own timestamp.
					if (loaded)
						loadAllProjects();
					return;
				}
				// The timestamp is recorded before opening, so if the open fails the same file is
				// not retried until it changes again.
				lastLoadTime = config.lastModified();
				is = new FileInputStream(config);
			}

		} catch (Exception ex) {
			TimestampedLogger.log(new StringBuffer().append(
					"Load report project configuration files:").append(
					this.configFileName).append(" error!").toString());
			return;
		}
		if (is == null) {
			TimestampedLogger.log(new StringBuffer().append(
					"Load report project configuration files:").append(
					this.configFileName).append(" error!").toString());
			return;
		}
		ObjectCodec oc = new ObjectCodec();
		reportProjects = (MaxReportsProjectsImpl) oc.readObjectDirect(is,
				     "com.calvitro.engine.control.autoclass");
		if (TimestampedLogger.basicEnabled) {
			TimestampedLogger
					.log("Load report project configuration files successfully!");
		}
		loadAllProjects();//读取
	}
	
	/**
	 * Return count of report projects.
	 */
	public synchronized int getProjectCount() {
		// The underlying project list is indexed from 1 up to this count.
		return reportProjects.get_$MaxProjectCount();
	}

	/**
	 * Return a project by project name,if not exist,fail.
	 */
	public synchronized ProjectInfo getProject(String projectName)
			throws Exception {
		// A null name gives null, while an unknown name raises an exception whose message includes
		// the project count.
		if (projectName == null)
			return null;
		for (int i = 1; i<=this.reportProjects.get_$MaxProjectCount(); i++) {
			if (projectName.equalsIgnoreCase(this.reportProjects.getMaxProject(i).getProjectName())) {
				return new ProjectInfo((MaxProjectTypeImpl)this.reportProjects.getMaxProject(i));
			}
		}
		throw new Exception(new StringBuffer().append(
				"Can not find the report project files:").append(projectName)
				.append(".Gross report project:").append(
						this.reportProjects.get_$MaxProjectCount()).toString());
	}

	public synchronized ProjectInfo getProject(int slot) {
		// Slots are 0-based for callers and the project list is 1-based; slot 0 reads project 1,
		// and slot equal to the count gives null.
		int start=slot+1;
		if (start < 1 || start > this.reportProjects.get_$MaxProjectCount())
			return null;
		return new ProjectInfo((MaxProjectTypeImpl)this.reportProjects.getMaxProject(start));
	}
    private void loadProjectFile(ProjectInfo projectInfo){
	   // The project file is the resolved path plus the project name plus the extension, for
	   // example a name of Sales gives "Sales.ydr" under that path.
	   String file =projectInfo.getResolvedPath() + projectInfo.getProjectName() + "."+this.fileExtension;
	   String projectName = projectInfo.getProjectName().toLowerCase();
	   InputStream is = null;
		try {
			// As with the configuration, resource mode loads a project only while it is not
			// cached, and real-path mode reloads only when the file is newer than the stored
			// timestamp.
			if (!projectInfo.useRealPath) {
				if (reportsByName.get(projectName) != null)
					return;
				is = servletContext.getResourceAsStream(file);
			} else {
				File reportFile = new File(file);
				if (reportFile.lastModified() <= projectInfo.getLastModified()) {
					return;
				}
				projectInfo.setLastModified(reportFile.lastModified());
				is = new FileInputStream(reportFile);
			}
		} catch (Exception ex) {
			TimestampedLogger.log(new StringBuffer().append(
			"Load report project files:").append(file).append(" error!")
			.toString());
			return;
		}
		if (is == null) {
			TimestampedLogger.log(new StringBuffer().append(
			"Load report project files:").append(file).append(" error!")
			.toString());
			return;
		}
		if (reportsByName.get(projectName) != null)
			reportsByName.remove(projectName);
		//切割版本权限代码段
			SysReportsImpl sysReports = null;
			ObjectCodec oc = new ObjectCodec();
			sysReports = (SysReportsImpl) oc.readObjectFromStream(is,
					"com.calvitro.engine.control.autoclass");
			// With a softdog present, any product type other than probational has every report of
			// group 1 removed; without one, any type other than commercial does.
			if (EngineConfig.isSoftdogPresent()) {
				if (!sysReports.getProductType().equalsIgnoreCase("probational")) {
					while (sysReports.getReports(1).get_$ReportCount() > 0) {
						sysReports.getReports(1).removeReport(1);
					}
				}
			} else {
				if (!sysReports.getProductType().equalsIgnoreCase("commercial")) {
					while (sysReports.getReports(1).get_$ReportCount() > 0) {
						sysReports.getReports(1).removeReport(1);
					}
				}
			}
			reportsByName.put(projectName, sysReports);
			if (TimestampedLogger.basicEnabled) {
				TimestampedLogger.log(new StringBuffer().append(
						"Load report project files successfully:").append(
						projectInfo.getProjectName()).toString());
			}
			if (TimestampedLogger.basicEnabled) {
				TimestampedLogger.log(new StringBuffer().append(
						"Type of project path:").append(
						projectInfo.getProjectPathType()).toString());
			}
			if (TimestampedLogger.basicEnabled) {
				TimestampedLogger.log(new StringBuffer().append(
						"Project path:").append(
						projectInfo.getProjectPath()).toString());
			}

   }
	/**
	 * Load the report files of all projects.
	 */
	public synchronized void loadAllProjects() {
		 ProjectInfo projectInfo=null;
		// Each project is loaded on its own, so one failing project is logged and the rest still
		// load, and loaded is set regardless.
		for (int i = 0; i <=getProjectCount() - 1; i++) {
			try {
				projectInfo=getProject(i);
				loadProjectFile(projectInfo);
			} catch (Exception ex) {
				TimestampedLogger.log(new StringBuffer().append(
						"Load report project files error:").append(ex)
						.toString());
			}
		}
		this.loaded=true;
	}

	/**
	 * Save the reports of a project to its project file.
	 */
	public synchronized boolean saveProject(String projectName,
			boolean newDocument) {
	       ProjectInfo projectInfo=null;
	       try{
	    	   projectInfo=getProject(projectName);
	       }catch(Exception e){
	    	   TimestampedLogger.log(new StringBuffer().append(
	           "Project error:").append(e).toString());
	       }
      // getProject returns null only for a null name; an unknown name throws, is logged above, and
      // also ends here with false.
      if (projectInfo == null)
          return false;
      if (projectName == null)
          return false;
      projectName = projectName.toLowerCase();
      SysReportsImpl catalog = (SysReportsImpl) reportsByName
              .get(projectName);
      String file =  projectInfo.getResolvedPath() + projectInfo.getProjectName() + "."+this.fileExtension;
      // The catalog is first written to a sibling file ending in "_new", and only after a
      // successful encode is the old file deleted and replaced by a rename.
      String safeFile =  file + "_new";
      File newFile = new File(safeFile);
      File oldFile = new File(file);
      try {
          FileOutputStream fi = new FileOutputStream(newFile);
          ObjectCodec oc = new ObjectCodec();
          boolean result = oc.encodeToStream(
              catalog, fi);
          fi.close();
          // A false result from the encoder is turned into an exception so the catch block removes
          // the partial "_new" file and reports failure.
          if (!result)
              throw new Exception("");
          oldFile.delete();
          newFile.renameTo(oldFile);

          return true;
      } catch (Exception ex) {
          newFile.delete();
          TimestampedLogger.log(new StringBuffer().append(
                  "Save project files:").append(file).append(" error!")
                  .toString());
          return false;

      }

	}

	/**
	 * Return project of reports .
	 */
	public synchronized ReportCatalog getProjectSlot(String projectName) {
		if (projectName == null)
			return null;
		String key=projectName.toLowerCase();
		// A ReportCatalog is returned for any non-null name, wrapping whatever the map holds under
		// the lower-cased key, including null.
		return new ReportCatalog(key, reportsByName.get(key));
	}

	/**
	 * Return project of reports by slot.
	 */
	public synchronized ReportCatalog getProjectSlot(int slot) {
		ProjectInfo projectInfo=getProject(slot);
		if (projectInfo == null)
			return null;
		return getProjectSlot(projectInfo.getProjectName());
	}

	/**
	 * Find a report by reportName from all projects.
	 */
	public synchronized AutoRunReport findReport(String reportName) {
		if (reportName == null)
			return null;
		AutoRunReport rc = null;
		ReportCatalog catalog = null;
		// Projects are searched in slot order and the first catalog holding the name wins, so a
		// report name repeated across projects resolves to the earliest project.
		for (int i = 0; i <= getProjectCount() - 1; i++) {
			catalog = getProjectSlot(i);
			if (catalog != null) {
				rc = catalog.getReport(reportName);
				if (rc != null)
					return rc;
			}
		}
		return null;
	}

	/**
	 * Find record of report by idreport from all projects.
	 */
	public synchronized ReportParam findRecord(String idReport) {
		if (idReport == null)
			return null;
		ReportParam pm = null;
		ReportCatalog catalog = null;
		// Same slot-order search as findReport, keyed by report id instead of name.
		for (int i = 0; i <= getProjectCount() - 1; i++) {
			catalog = getProjectSlot(i);
			if (catalog != null) {
				pm = catalog.getParam( idReport);
				if (pm != null)
					return pm;
			}
		}
		return null;
	}
    
    /**
     * Returns the smallest numeric catalog version not above 100, or "100" when there is none; for
     * versions "90", "120" and "80" the result is "80", and non-numeric versions are skipped by
     * the empty catch.
     */
    public String getMaxVersion(){
    	String maxVersion="100";//固定值
    	int maxValue=100;
    	ReportCatalog catalog = null;
		for (int i = 0; i <= getProjectCount() - 1; i++) {
			catalog = getProjectSlot(i);
			String version=catalog.getSysVersion();
			 try{
			if(maxValue>=Integer.parseInt(version)){	
				 maxVersion=version;
				 maxValue=Integer.parseInt(version);
			 }
			 }catch(Exception e){

			 }
			
		}
		return maxVersion;
    }
    public String getProductType(){
    	// Without a softdog, any catalog reporting probational decides the result; otherwise the
    	// last project's type is returned, and "probational" when there are no projects.
    	if(!EngineConfig.isSoftdogPresent()){
    		String productType="probational";
    		ReportCatalog catalog = null;
    		for (int i = 0; i <= getProjectCount() - 1; i++) {
    			catalog = getProjectSlot(i);
    			String type=catalog.getProductType();
    			if(type.equalsIgnoreCase("probational"))
    				return type;
    			else
    				productType=type;
    		}
    		return productType;
    	}
    	
    	return "probational";
    }
}

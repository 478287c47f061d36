/*
 * Keeps one shared instance that holds a project configuration and, for each project, a decoded
 * report file stored in a map under the project's lower-cased name. The configuration is either
 * built with one default project or decoded from a file under the servlet context, depending on
 * reloadEnabled when getInstance runs. Each configuration load ends in reloadAll, which loads
 * every project's report file and empties its reports when the file's product type does not match
 * the license kind. Lookups by name, index, report id or parameter walk the projects in
 * configuration order, and saveProject writes through a temporary file that is then renamed.
 */
package com.calvitro.app.data;

import com.calvitro.report.config.SoftdogConfig;
import com.calvitro.app.log.ReportLog;
import com.calvitro.app.util.xml.ObjectCodec;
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

// 管理报表工程配置，并按工程加载和保存报表文件。
public class ReportProjectManager {
	/**
	 * 一开始就会根据返个配置文件把其它文件都加载了。
	 */
	private MaxReportsProjectsImpl projectsConfig = null;

	/**
	 * Both modes of loadConfig use this name: it is appended to the context's real path and also
	 * used as a resource path, so it must be set before getInstance runs with reloadEnabled true.
	 */
	public static String configFileName = null;

	private static ReportProjectManager instance;
	/**
	 * loadConfig and loadProjectFiles call this context directly, so it must be set before any
	 * load runs.
	 */
	public static ServletContext servletContext = null;
	/**
	 * This flag is read when the instance is created and again on every getInstance call, so
	 * changing it later switches modes without rebuilding the instance.
	 */
	public static boolean reloadEnabled = false;

	/**
	 * Maps each lower-cased project name to its decoded SysReportsImpl, so lookups ignore case.
	 */
	private HashMap reportsByName = new HashMap();

	private String fileExtension = "ydr";

	/**
	 * File.lastModified returns 0 for a missing file, and 0 is greater than -100, so the first
	 * load still tries to open it and logs the failure in the catch.
	 */
	private long lastLoadTime = -100L;
	/**
	 * reloadAll sets this flag, which lets an unchanged configuration still trigger per-project
	 * reloads.
	 */
	private boolean loaded = false;

	public static synchronized ReportProjectManager getInstance() {
		if (instance == null) {
			instance = new ReportProjectManager();
			if (!reloadEnabled) {
				// The default project is built only once, when the instance is first created with
				// reloading off.
				instance.createDefaultProject();
			}
		}

		if (reloadEnabled) {
			// Each call re-checks the configuration and, through it, the project files, so callers
			// see edits without a restart.
			instance.loadConfig();
		}
		return instance;
	}

	private void createDefaultProject() {
		projectsConfig = new MaxReportsProjectsImpl();
		projectsConfig.setDisplayName("1");
		projectsConfig.setSysversion("1");

		MaxProjectTypeImpl projectType = new MaxProjectTypeImpl();
		projectType.setprojectDesc("");
		projectType.setProjectName(ReportInitPathFactory.defaultProjectName);
		projectType.setProjectPathType(ReportInitPathFactory.defaultProjectPathType);
		projectType.setProjectPath(ReportInitPathFactory.defaultProjectPath);

		projectsConfig.setMaxProject(projectType);
		reloadAll();
	}

	private void loadConfig() {
		String filePath = (new StringBuffer()).append(servletContext.getRealPath("/")).append(configFileName).toString();

		InputStream configIn = null;
		try {
			// In resource mode the configuration is read only once: after projectsConfig is set,
			// this branch returns without reloading any projects.
			if (!ReportInitPathFactory.useRealPath) {
				if (projectsConfig != null) {
					return;
				}
				configIn = servletContext.getResourceAsStream(configFileName);
			} else {
				File file = new File(filePath);
				// When the configuration file has not changed, the project files are still
				// rechecked once a first load has finished.
				if (file.lastModified() <= lastLoadTime) {
					if (loaded) {
						reloadAll();
					}
					return;
				}
				// The timestamp is recorded before the file is opened, so a file that fails to
				// open is not retried until it changes again.
				lastLoadTime = file.lastModified();
				configIn = new FileInputStream(file);
			}
		} catch (Exception ex) {
			ReportLog.logReport((new StringBuffer()).append("Load report project configuration files:").append(configFileName).append(" error!").toString());
			return;
		}

		if (configIn == null) {
			ReportLog.logReport((new StringBuffer()).append("Load report project configuration files:").append(configFileName).append(" error!").toString());
			return;
		}

		ObjectCodec cd = new ObjectCodec();
		projectsConfig = (MaxReportsProjectsImpl) cd.readRawObject(configIn, "com.calvitro.engine.control.autoclass");

		if (ReportLog.lowLevelEnabled) {
			ReportLog.logReport("Load report project configuration files successfully!");
		}

		reloadAll();
	}

	public synchronized ProjectInfo getProjectByName(String projectName) throws Exception {
		if (projectName == null) {
			return null;
		}

		// Project positions in the configuration run from 1 to the count, and the first
		// case-insensitive name match wins.
		for (int i = 1; i <= projectsConfig.get_$MaxProjectCount(); i++) {
			if (!projectName.equalsIgnoreCase(projectsConfig.getMaxProject(i).getProjectName())) {
				continue;
			}
			return new ProjectInfo((MaxProjectTypeImpl) projectsConfig.getMaxProject(i));
		}

		// An unknown name throws instead of returning null, and the message includes the total
		// project count.
		throw new Exception((new StringBuffer()).append("Can not find the report project files:").append(projectName).append(".Gross report project:").append(projectsConfig.get_$MaxProjectCount()).toString());
	}

	public synchronized ProjectInfo getProjectByIndex(int index) {
		// 工程配置中的序号从1开始
		int projectNumber = index + 1;

		if (projectNumber < 1 || projectNumber > projectsConfig.get_$MaxProjectCount()) {
			return null;
		}

		return new ProjectInfo((MaxProjectTypeImpl) projectsConfig.getMaxProject(projectNumber));
	}

	public synchronized int getProjectCount() {
		return projectsConfig.get_$MaxProjectCount();
	}

	private void loadProjectFiles(ProjectInfo projectInfo) {
		// For example, a project named Sales yields its resolved path followed by Sales.ydr.
		String fileName = (new StringBuffer()).append(projectInfo.getResolvedPath()).append(projectInfo.getName()).append(".").append(fileExtension).toString();

		String projectName = projectInfo.getName().toLowerCase();

		InputStream inputStream = null;
		try {
			// In resource mode each project is decoded at most once; after that its map entry
			// blocks further loads.
			if (!projectInfo.useRealPath) {
				if (reportsByName.get(projectName) != null) {
					return;
				}
				inputStream = servletContext.getResourceAsStream(fileName);
			} else {
				File file = new File(fileName);
				// In real-path mode the file is decoded only when its modification time is later
				// than the one recorded on the project.
				if (file.lastModified() <= projectInfo.getLastModified()) {
					return;
				}

				projectInfo.setLastModified(file.lastModified());
				inputStream = new FileInputStream(file);
			}
		} catch (Exception ex) {
			ReportLog.logReport((new StringBuffer()).append("Load report project files:").append(fileName).append(" error!").toString());
			return;
		}

		if (inputStream == null) {
			ReportLog.logReport((new StringBuffer()).append("Load report project files:").append(fileName).append(" error!").toString());
			return;
		}

		// The old entry is dropped before decoding, so if decoding throws, the project is left
		// with no entry and the exception reaches the catch in reloadAll.
		if (reportsByName.get(projectName) != null) {
			reportsByName.remove(projectName);
		}

		SysReportsImpl sysReports = null;

		ObjectCodec cd = new ObjectCodec();
		sysReports = (SysReportsImpl) cd.readObject(inputStream, "com.calvitro.engine.control.autoclass");

		// 根据service的许可的种类，调整报表数量
		if (SoftdogConfig.isTrialLicense()) {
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

		if (ReportLog.lowLevelEnabled) {
			ReportLog.logReport((new StringBuffer()).append("Load report project files successfully:").append(projectInfo.getName()).toString());
		}

		if (ReportLog.lowLevelEnabled) {
			ReportLog.logReport((new StringBuffer()).append("Type of project path:").append(projectInfo.getPathType()).toString());
		}

		if (ReportLog.lowLevelEnabled) {
			ReportLog.logReport((new StringBuffer()).append("Project path:").append(projectInfo.getPath()).toString());
		}
	}

	/**
	 * A failure in one project is logged and the loop moves on, and loaded becomes true even when
	 * some projects failed.
	 */
	public synchronized void reloadAll() {
		ProjectInfo projectInfo = null;
		for (int i = 0; i <= getProjectCount() - 1; i++) {
			try {
				projectInfo = getProjectByIndex(i);
				loadProjectFiles(projectInfo);
			} catch (Exception ex) {
				ReportLog.logReport((new StringBuffer()).append("Load report project files error:").append(ex).toString());
			}
		}

		loaded = true;
	}

	public synchronized boolean saveProject(String projectName, boolean fileOnly) {
		ProjectInfo projectInfo = null;
		try {
			projectInfo = getProjectByName(projectName);
		} catch (Exception ex) {
			ReportLog.logReport((new StringBuffer()).append("Project error:").append(ex).toString());
		}
		if (projectInfo == null) {
			return false;
		}

		if (projectName == null) {
			return false;
		}

		projectName = projectName.toLowerCase();

		SysReportsImpl project = (SysReportsImpl) reportsByName.get(projectName);

		String fileName = (new StringBuffer()).append(projectInfo.getResolvedPath()).append(projectInfo.getName()).append(".").append(fileExtension).toString();

		// The content is first written to a sibling file, for example Sales.ydr_new, so the
		// existing file is left alone until encoding succeeds.
		String newFileName = (new StringBuffer()).append(fileName).append("_new").toString();

		File newFile = new File(newFileName);
		File existingFile = new File(fileName);

		try {
			FileOutputStream fileOut = new FileOutputStream(newFile);

			ObjectCodec cd = new ObjectCodec();
			boolean succ = cd.encodeToStream(project, fileOut);

			fileOut.close();
			if (!succ) {
				// The empty exception only routes a failed encode into the catch, which deletes
				// the temporary file and logs the error.
				throw new Exception("");
			}

			// The old file is deleted before the rename. If the rename then fails, false is
			// returned and the content remains in the _new file.
			existingFile.delete();

			if (!newFile.renameTo(existingFile)) {
				ReportLog.logReport((new StringBuffer()).append("Save project files:").append(fileName).append(" error!").toString());
				return false;
			}

			return true;
		} catch (Exception ex) {
			newFile.delete();
			ReportLog.logReport((new StringBuffer()).append("Save project files:").append(fileName).append(" error!").toString());

			return false;
		}
	}

	public synchronized ReportCollection getProjectReports(String projectName) {
		if (projectName == null) {
			return null;
		}
		projectName = projectName.toLowerCase();
		// The map value is null when the project has not been loaded, and it is passed on to
		// ReportCollection unchanged.
		return new ReportCollection(projectName, reportsByName.get(projectName));
	}

	public synchronized ReportCollection getProjectReports(int projectIndex) {
		ProjectInfo projectInfo = getProjectByIndex(projectIndex);
		if (projectInfo == null) {
			return null;
		}

		return getProjectReports(projectInfo.getName());
	}

	/**
	 * Projects are searched in configuration order, and the first one that holds the id wins.
	 */
	public synchronized AutoRunReport getReport(String reportId) {
		if (reportId == null) {
			return null;
		}

		ReportCollection reports = null;
		AutoRunReport report = null;

		for (int i = 0; i <= getProjectCount() - 1; i++) {
			reports = getProjectReports(i);
			if (reports == null) {
				continue;
			}
			report = reports.getReport(reportId);
			if (report != null) {
				return report;
			}
		}

		return null;
	}

	/**
	 * The search uses the same first-match order as getReport, but it matches on parameter
	 * filters.
	 */
	public synchronized ParamFilter getReportItem(String paramName) {
		if (paramName == null) {
			return null;
		}

		ReportCollection reports = null;
		ParamFilter retElement = null;

		for (int i = 0; i <= getProjectCount() - 1; i++) {
			reports = getProjectReports(i);
			if (reports == null) {
				continue;
			}

			retElement = reports.getParamFilter(paramName);
			if (retElement != null) {
				return retElement;
			}
		}

		return null;
	}

	/**
	 * The code keeps the smallest numeric version that does not exceed 100. For example, with
	 * versions 120, 95 and 98, 120 is skipped, 95 is taken and 98 is skipped, giving "95".
	 * Versions that are not numbers are ignored, and with no projects the result is "100".
	 */
	public String getMaxVersion() {
		String retVersion = "100";
		int maxVersion = 100;

		ReportCollection reports = null;
		String reportSysVer = null;

		for (int i = 0; i <= getProjectCount() - 1; i++) {
			reports = getProjectReports(i);
			reportSysVer = reports.getSysVersion();

			try {
				if (maxVersion >= Integer.parseInt(reportSysVer)) {
					maxVersion = Integer.parseInt(reportSysVer);
					retVersion = reportSysVer;
				}
			} catch (Exception ex) {
			}
		}

		return retVersion;
	}

	/**
	 * A trial license always yields probational. Otherwise the first project whose effective type
	 * is probational decides the result; if none is, the last project's type is returned, and with
	 * no projects the result is probational.
	 */
	public String getProductType() {
		if (SoftdogConfig.isTrialLicense()) {
			return "probational";
		}

		String retProductType = "probational";

		ReportCollection reports = null;
		String reportProductType = null;

		for (int i = 0; i <= getProjectCount() - 1; i++) {
			reports = getProjectReports(i);
			reportProductType = reports.getEffectiveProductType();

			if (reportProductType.equalsIgnoreCase("probational")) {
				return reportProductType;
			}

			retProductType = reportProductType;
		}

		return retProductType;
	}
}

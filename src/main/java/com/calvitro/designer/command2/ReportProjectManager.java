/*
 * Keeps a list of report projects and caches the report set read from each project's file, keyed
 * by lowercased project name. The list comes either from a configuration file read through
 * ObjectCodec (when fromConfigFile is set) or from one default project built from
 * ReportInitPathFactory values. After the list is built, each project file is read, and cached
 * reports of projects no longer listed are dropped. getInstance creates the shared instance lazily
 * and, in config-file mode, rechecks the config file's timestamp on every call. Name lookups
 * ignore case, and public index methods are 0-based while the underlying list is walked from 1.
 */
package com.calvitro.designer.command2;

import com.calvitro.codec.io.cache.ObjectCodec;
import com.calvitro.codec.util.LicenseConfig;
import com.calvitro.app.logging.ReportLog;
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

public class ReportProjectManager {
	private MaxReportsProjectsImpl reportProjects = null;
	public static String configPath = null;
	private static ReportProjectManager instance = null;
	/**
	 * When non-empty, this is prepended to configPath to form the file actually opened.
	 */
	public static String configPrefix = null;
	/**
	 * Selects config-file mode over the single default project; getInstance and reload both branch
	 * on it.
	 */
	public static boolean fromConfigFile = false;

	/**
	 * Maps lowercased project name to the SysReportsImpl read from that project's file.
	 */
	private HashMap loadedReports = new HashMap();
	private String extension = "ydr";
	/**
	 * Timestamp of the config file last opened; since it starts below 0, the first call opens even
	 * a file whose timestamp is 0.
	 */
	private long lastModified = -100;
	/**
	 * Set by reloadAllProjects, so an unchanged config file only triggers a refresh of project
	 * files after one full pass has run.
	 */
	private boolean initialized = false;

	/**
	 * In config-file mode every call goes through loadConfigFile, which rereads the list only when
	 * the file is newer and otherwise refreshes project files.
	 */
	public static ReportProjectManager getInstance() {
		if (instance == null) {
			instance = new ReportProjectManager();
			if (!fromConfigFile)
				instance.initDefaultProject();
		}
		if (fromConfigFile)
			instance.loadConfigFile();

		return instance;
	}

	/**
	 * Resetting lastModified to 0 makes loadConfigFile reread any config file whose timestamp is
	 * positive; in default mode the default project is rebuilt.
	 */
	public static void reload() {
		if (instance == null)
			return;

		instance.lastModified = 0;
		instance.initialized = false;
		if (fromConfigFile)
			instance.loadConfigFile();
		else
			instance.initDefaultProject();
	}

	/**
	 * forceLoad true rereads every project file whatever its timestamp; a failure is logged and
	 * the loop moves on.
	 */
	public static void loadAllProjects() {
		if (instance == null)
			return;
		int i;
		ProjectInfo pi = null;
		for (i = 0; i <= instance.getProjectCount() - 1; ++i) {
			try {
				pi = instance.getProject(i);
				instance.loadProjectFile(pi, true);
			} catch (Exception e) {
				ReportLog.logMessage("Load report project files error:" + e);
			}
		}
	}

	/**
	 * Only the first project whose name matches ignoring case is loaded; an unknown name does
	 * nothing.
	 */
	public static void loadProject(String pName) {
		if (instance == null)
			return;
		int i;
		ProjectInfo pi = null;
		for (i = 0; i <= instance.getProjectCount() - 1; ++i) {
			try {
				pi = instance.getProject(i);
				if (pi.getProjectName().equalsIgnoreCase(pName)) {
					instance.loadProjectFile(pi, true);
					break;
				}
			} catch (Exception e) {
				ReportLog.logMessage("Load report project files error:" + e);
			}
		}
	}

	private void initDefaultProject() {
		MaxProjectTypeImpl mpi;

		reportProjects = new MaxReportsProjectsImpl();
		reportProjects.setDisplayName("1");
		reportProjects.setSysversion("1");

		mpi = new MaxProjectTypeImpl();
		mpi.setprojectDesc("");
		mpi.setProjectName(ReportInitPathFactory.defaultProjectName);
		mpi.setProjectPathType(ReportInitPathFactory.defaultProjectPathType);
		mpi.setProjectPath(ReportInitPathFactory.defaultProjectPath);
		reportProjects.setMaxProject(mpi);

		// Reads each project file, then drops cached reports of projects not in the new one-entry
		// list.
		reloadAllProjects();
		removeStaleReports();
	}

	private void loadConfigFile() {
		String actualPath = configPath;
		if (configPrefix != null && configPrefix.length() > 0)
			actualPath = configPrefix + actualPath;

		InputStream is = null;
		try {
			// Until the factory paths are set up, the current project list is left untouched.
			if (!ReportInitPathFactory.pathsInitialized) {
				ReportLog.logMessage("Load report project configuration files:" + actualPath + " error!");
				return;
			}
			File f = new File(actualPath);
			// Example: file timestamp 5000 with lastModified 5000 means unchanged, so only project
			// files newer than their own timestamps are reread.
			if (f.lastModified() <= lastModified) {
				if (initialized)
					reloadAllProjects();
				return;
			}
			// The timestamp is stored before parsing, so a later call with the same file timestamp
			// does not try the read again.
			lastModified = f.lastModified();
			is = new FileInputStream(f);
		} catch (Exception e) {
			ReportLog.logMessage("Load report project configuration files:" + actualPath + " error!");
			return;
		}

		if (is == null) {
			ReportLog.logMessage("Load report project configuration files:" + actualPath + " error!");
			return;
		}

		ObjectCodec codec = new ObjectCodec();
		try {
			// The parsed object replaces the whole project list.
			reportProjects = (MaxReportsProjectsImpl) (codec.readPlainObjectFromStream(is,
					"com.calvitro.engine.control.autoclass"));
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
		if (ReportLog.logEnabled)
			ReportLog.logMessage("Load report project configuration files successfully!");
		reloadAllProjects();
		removeStaleReports();
	}

	private boolean hasProjectNamed(String pName) {
		if (pName == null) return false;
		for (int i = 1; i <= reportProjects.get_$MaxProjectCount(); ++i) {
			if (pName.equalsIgnoreCase(reportProjects.getMaxProject(i).getProjectName()))
				return true;
		}
		return false;
	}

	/**
	 * Keys are copied first so entries are not removed from the map while its key set is being
	 * iterated; any exception is ignored.
	 */
	private void removeStaleReports() {
		try {
			Vector reomvedProjects = new Vector();
			String pName;
			Iterator iter = loadedReports.keySet().iterator();
			while (iter.hasNext()) {
				pName = (String) iter.next();
				reomvedProjects.add(pName);
			}
			iter = reomvedProjects.iterator();
			while (iter.hasNext()) {
				pName = (String) iter.next();
				if (!hasProjectNamed(pName)) {
					loadedReports.remove(pName);
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * A null name gives null; an unknown name throws with the project count in the message; a
	 * match gives a new ProjectInfo for the first hit.
	 */
	public ProjectInfo getProject(String pName) throws Exception {
		if (pName == null)
			return null;

		ProjectInfo projectInfo = null;
		for (int i = 1; i <= reportProjects.get_$MaxProjectCount(); ++i) {
			if (pName.equalsIgnoreCase(reportProjects.getMaxProject(i).getProjectName())) {
				projectInfo = new ProjectInfo((MaxProjectTypeImpl) (reportProjects.getMaxProject(i)));
				break;
			}
		}
		if (projectInfo == null)
			throw new Exception("Can not find the report project files:" + pName + ".Gross report project:"
					+ reportProjects.get_$MaxProjectCount());
		return projectInfo;
	}

	/**
	 * Example: index 0 maps to entry 1; an index equal to the count falls outside and gives null.
	 */
	public ProjectInfo getProject(int index) {
		ProjectInfo projectInfo = null;
		int corrIndex = index + 1;
		if (corrIndex < 1 || corrIndex > reportProjects.get_$MaxProjectCount())
			return projectInfo;

		projectInfo =
			new ProjectInfo((MaxProjectTypeImpl) (reportProjects.getMaxProject(corrIndex)));
		return projectInfo;
	}

	public int getProjectCount() {
		return reportProjects.get_$MaxProjectCount();
	}

	private void loadProjectFile(ProjectInfo projectInfo, boolean forceLoad) {
		// Example: path "/r/" and name "Sales" give "/r/Sales.ydr", cached under "sales".
		String filename = projectInfo.getPath() + projectInfo.getProjectName() + "." + extension;
		String projectName = projectInfo.getProjectName().toLowerCase();

		InputStream is = null;
		try {
			if (!projectInfo.prefixed) {
				ReportLog.logMessage("Load report project files:" + filename + " error!");
				return;
			}
			File f = new File(filename);
			// Without forceLoad, only a file newer than the project's recorded timestamp is
			// reread.
			if (f.lastModified() <= projectInfo.getLastModified() && !forceLoad)
				return;
			projectInfo.setLastModified(f.lastModified());
			is = new FileInputStream(f);
		} catch (Exception e) {
			ReportLog.logMessage("Load report project files:" + filename + " error!");
			return;
		}

		if (is == null) {
			ReportLog.logMessage("Load report project files:" + filename + " error!");
			return;
		}

		// The old entry goes before parsing, so if the read throws the project is left with no
		// cached reports.
		if (loadedReports.get(projectName) != null) {
			loadedReports.remove(projectName);
		}

		SysReportsImpl reports = null;
		ObjectCodec codec = new ObjectCodec();
		try {
			reports = (SysReportsImpl) (codec.readObjectFromStream(is,
					"com.calvitro.engine.control.autoclass"));
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}

		// drop all reports whose product type does not fit the license mode
		if (LicenseConfig.hasEncodedLabel()) {
			// Removal always takes position 1 until the count is zero, so reports group 1 is
			// emptied while the object is still cached.
			if (!reports.getProductType().equalsIgnoreCase("probational")) {
				while (reports.getReports(1).get_$ReportCount() > 0) {
					reports.getReports(1).removeReport(1);
				}
			}
		} else {
			if (!reports.getProductType().equalsIgnoreCase("commercial")) {
				while (reports.getReports(1).get_$ReportCount() > 0) {
					reports.getReports(1).removeReport(1);
				}
			}
		}

		loadedReports.put(projectName, reports);
		if (ReportLog.logEnabled)
			ReportLog.logMessage("Load report project files successfully:" + projectInfo.getProjectName());
		if (ReportLog.logEnabled)
			ReportLog.logMessage("Type of project path:" + projectInfo.getProjectPathType());
		if (ReportLog.logEnabled)
			ReportLog.logMessage("Project path:" + projectInfo.getProjectPath());
	}

	/**
	 * Non-forced pass: each file is read only if newer; initialized is set even when some projects
	 * fail.
	 */
	public void reloadAllProjects() {
		int i;
		ProjectInfo pi = null;
		for (i = 0; i <= getProjectCount() - 1; ++i) {
			try {
				pi = getProject(i);
				loadProjectFile(pi, false);
			} catch (Exception e) {
				ReportLog.logMessage("Load report project files error:" + e);
			}
		}
		initialized = true;
	}

	/**
	 * Writes to a "_new" file beside the target, then renames it over the target; if the rename
	 * fails, the target is deleted and the rename retried once.
	 */
	public boolean saveProject(String pName, boolean keepBackup) {
		ProjectInfo projectInfo = null;
		try {
			projectInfo = getProject(pName);
		} catch (Exception e) {
			ReportLog.logMessage("Project error:" + e);
		}

		// An unknown name throws inside getProject, is logged, and ends here with false.
		if (projectInfo == null)
			return false;

		if (pName == null)
			return false;

		pName = pName.toLowerCase();
		SysReportsImpl sri = (SysReportsImpl) loadedReports.get(pName);
		String fout = projectInfo.getPath() + projectInfo.getProjectName() + "." + extension;
		String fout2 = fout + "_new";
		File f2 = new File(fout2);
		File f = new File(fout);
		try {
			FileOutputStream os = new FileOutputStream(f2);
			ObjectCodec codec = new ObjectCodec();
			boolean saved = codec.writeCompressedBase64Object(sri, os);
			os.close();
			// A failed write jumps to the catch, which deletes the temporary file.
			if (!saved)
				throw new Exception("");

			if (!f2.renameTo(f)) {
				f.delete();
				if (!f2.renameTo(f)) {
					ReportLog.logMessage("Save project files:" + fout + " error!");
					return false;
				}
			}
		} catch (Exception e) {
			f2.delete();
			ReportLog.logMessage("Save project files:" + fout + " error!");
			return false;
		}
		return true;
	}

	/**
	 * For any non-null name a registry is returned, even when nothing is cached under that name.
	 */
	public ReportRegistry getReports(String projectName) {
		if (projectName == null)
			return null;
		projectName = projectName.toLowerCase();
		return new ReportRegistry(projectName, loadedReports.get(projectName));
	}

	public ReportRegistry getReports(int index) {
		ProjectInfo pi = getProject(index);
		if (pi == null)
			return null;
		return getReports(pi.getProjectName());
	}

	/**
	 * Projects are searched in index order and the first match wins.
	 */
	public ReportWrapper findReport(String rName) {
		if (rName == null) return null;
		ReportRegistry rr = null;
		ReportWrapper rw = null;
		for (int i = 0; i <= getProjectCount() - 1; ++i) {
			rr = getReports(i);
			if (rr != null) {
				rw = rr.getReport(rName);
				if (rw != null) return rw;
			}
		}
		return null;
	}
	/**
	 * Same search order as findReport, asking each registry for a parameter by name.
	 */
	public ParamInfo findItem(String pName) {
		if (pName == null) return null;
		ReportRegistry rr = null;
		ParamInfo pi=null;
		for (int i = 0; i <= getProjectCount() - 1; ++i) {
			rr = getReports(i);
			if (rr != null) {
				pi = rr.findParam(pName);
				if (pi != null) return pi;
			}
		}
		return null;
	}

	public String getMaxSysVersion() {
		String maxVersion = "100";
		int maxValue = 100;
		ReportRegistry rr = null;
		// Example: versions "120", "90", "95": 100 >= 120 fails, 100 >= 90 picks "90", 90 >= 95
		// fails, so "90" is returned; non-numeric versions are skipped, and no projects give
		// "100".
		for (int i = 0; i <= getProjectCount() - 1; ++i) {
			rr = getReports(i);
			String ver = rr.getSysVersion();
			try {
				// keeps the lowest numeric version, starting from 100
				if (maxValue >= Integer.parseInt(ver)) {
					maxVersion = ver;
					maxValue = Integer.parseInt(ver);
				}
			} catch (Exception e) {
			}
		}
		return maxVersion;
	}

	/**
	 * Without the encoded label, the first project reporting "probational" wins; otherwise the
	 * last project's type is returned, e.g. "commercial", "trial" gives "trial"; no projects give
	 * "probational".
	 */
	public String getProductType() {
		if (LicenseConfig.hasEncodedLabel())
			return "probational";
		String pType = "probational";
		ReportRegistry rr = null;
		for (int i = 0; i <= getProjectCount() - 1; ++i) {
			rr = getReports(i);
			String pTypeTmp = rr.getProductType();
			if (pTypeTmp.equalsIgnoreCase("probational"))
				return pTypeTmp;
			pType = pTypeTmp;
		}
		return pType;
	}
}

/*
 * Wraps a project record so that each getter returns a neutral default when no project was given:
 * "" for text, 0 for path type and -100 for last-modified. At construction, it resolves the
 * project's directory once into a path that ends with a separator.
 */
package com.calvitro.Oo0O0oo0Oo000oOooo0Oo0.reports;

import com.calvitro.engine.control.autoclass.MaxProjectTypeImpl;

import java.io.File;

public class ProjectInfo {
	private MaxProjectTypeImpl project = null;
	private String resolvedPath = "";

	public boolean usesRealPath = false;

	public ProjectInfo(MaxProjectTypeImpl project) {
		this.project = project;
		resolvePath();
	}

	public String getProjectName() {
		if (project == null) {
			return "";
		}

		return project.getProjectName();
	}

	public String getProjectDisplayName() {
		if (project == null) {
			return "";
		}

		return project.getProjectDisplayName();
	}

	public String getProjectPath() {
		if (project == null) {
			return "";
		}

		return project.getProjectPath();
	}

	public String getProjectDesc() {
		if (project == null) {
			return "";
		}

		return project.getprojectDesc();
	}

	public int getProjectPathType() {
		if (project == null) {
			return 0;
		}

		return project.getProjectPathType();
	}

	public long getLastModified() {
		if (project == null) {
			return -100;
		}

		return project.lastmodiProject;
	}

	public void setLastModified(long lastModified) {
		if (project == null) {
			return;
		}

		project.lastmodiProject = lastModified;
	}

	/**
	 * A path type of 1 is mapped through the servlet context's real path when the web root has
	 * one, and other types keep the stored path. usesRealPath is false only for type 1 with no
	 * real root. With no project, the type is 0 and the path is "", so usesRealPath is true and
	 * the resolved path becomes a lone separator. A null mapped path stays null because the
	 * separator step skips it.
	 */
	private void resolvePath() {
		boolean isLocalType = getProjectPathType() == 1;
		boolean hasRealRoot = ProjectManager.servletContext.getRealPath("/") != null;

		usesRealPath = !isLocalType || hasRealRoot;

		String path = getProjectPath();

		if (hasRealRoot && isLocalType) {
			path = ProjectManager.servletContext.getRealPath(getProjectPath());
		}

		if (path != null && !path.endsWith(File.separator) && !path.endsWith("/")) {
			path = path + File.separator;
		}

		this.resolvedPath = path;
	}

	public String getResolvedPath() {
		return resolvedPath;
	}
}

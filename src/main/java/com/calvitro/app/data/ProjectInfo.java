/*
 * Wraps a project record with null-safe getters and works out, once in the constructor, a
 * directory path that ends in a separator. With no project, the getters return "", 0 or -100, and
 * setLastModified does nothing. Resolving the path reads the static servlet context of
 * ReportProjectManager, so that context must be set before any instance is built.
 */
package com.calvitro.app.data;

import com.calvitro.engine.control.autoclass.MaxProjectTypeImpl;

import java.io.File;

public class ProjectInfo {
	private MaxProjectTypeImpl project=null;
	private String resolvedPath="";
	/**
	 * False only when the path type is 1 and the servlet context maps "/" to null; the stored path
	 * is then used without mapping.
	 */
	public boolean useRealPath=false;

	public ProjectInfo(MaxProjectTypeImpl project) {
		this.project = project;
		resolvePath();
	}

	public String getName() {
		if (this.project == null) {
			return "";
		}
		return this.project.getProjectName();
	}

	public String getDisplayName() {
		if (this.project == null) {
			return "";
		}
		return this.project.getProjectDisplayName();
	}

	public String getPath() {
		if (this.project == null) {
			return "";
		}
		return this.project.getProjectPath();
	}

	public String getDesc() {
		if (this.project == null) {
			return "";
		}
		return this.project.getprojectDesc();
	}

	public int getPathType() {
		if (this.project == null) {
			return 0;
		}
		return this.project.getProjectPathType();
	}

	public long getLastModified() {
		if (this.project == null) {
			return -100L;
		}
		return this.project.lastmodiProject;
	}

	public void setLastModified(long lastModified) {
		if (this.project == null) {
			return;
		}
		this.project.lastmodiProject = lastModified;
	}

	// path type 1 is relative to the web application and is mapped through the servlet context
	private void resolvePath() {
		boolean isRealPath = getPathType() == 1;
		boolean servletContextPathIsAvailable = ReportProjectManager.servletContext
				.getRealPath("/") != null;
		this.useRealPath = ((!isRealPath) || (servletContextPathIsAvailable));
		String path = getPath();
		if ((servletContextPathIsAvailable) && (isRealPath)) {
			path = ReportProjectManager.servletContext
					.getRealPath(getPath());
		}
		// A null mapping stays null. Otherwise one separator is added unless the path already ends
		// in one or in "/", so a null project's "" becomes File.separator.
		if ((path != null) && (!path.endsWith(File.separator))
				&& (!path.endsWith("/"))) {
			path = new StringBuilder(String.valueOf(path)).append(
					File.separator).toString();
		}
		this.resolvedPath = path;
	}

	public String getResolvedPath() {
		return this.resolvedPath;
	}
}

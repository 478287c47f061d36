/*
 * Wraps a project definition and returns empty strings, 0 or -100 when no project is wrapped. At
 * construction it computes a directory path ending in a separator, optionally prefixed by
 * ReportProjectManager.configPrefix. That prefix is read only at construction, so later changes to
 * it do not affect an existing instance.
 */
package com.calvitro.designer.command2;

import com.calvitro.engine.control.autoclass.MaxProjectTypeImpl;

import java.io.File;

public class ProjectInfo {

	private MaxProjectTypeImpl project = null;

	private String path = "";

	public boolean prefixed = false;

	public ProjectInfo(MaxProjectTypeImpl project) {
		super();
		this.project = project;
		this.computePath();
	}

	public String getProjectName() {
		if (this.project == null) {
			return "";
		}
		return this.project.getProjectName();
	}

	public String getProjectDisplayName() {
		if (this.project == null) {
			return "";
		}
		return this.project.getProjectDisplayName();
	}

	public String getProjectPath() {
		if (this.project == null) {
			return "";
		}
		return this.project.getProjectPath();
	}

	public String getProjectDesc() {
		if (this.project == null) {
			return "";
		}
		return this.project.getprojectDesc();
	}

	public int getProjectPathType() {
		if (this.project == null) {
			return 0;
		}
		return this.project.getProjectPathType();
	}

	public long getLastModified() {
		if (this.project == null) {
			// -100 marks the absence of a project rather than a real modification time.
			return -100;
		}
		return this.project.lastmodiProject;
	}

	public void setLastModified(long lastmodi) {
		if (this.project == null) {
			return;
		}
		this.project.lastmodiProject = lastmodi;
	}

	private void computePath() {
		// prefixed is false only when the path type is 1 and no config prefix is set.
		this.prefixed = (!(this.getProjectPathType() == 1))
				|| (ReportProjectManager.configPrefix != null);
		String path = this.getProjectPath();
		if (ReportProjectManager.configPrefix != null) {
			// 首先看绝对路径。
			if ((this.getProjectPathType() == 1)) {
				path = new StringBuffer().append(
						ReportProjectManager.configPrefix).append(
						this.getProjectPath()).toString();
			}
		}
		// A separator is added unless the path already ends in the platform separator or '/', e.g.
		// prefix /data/ with a type-1 path reports gives /data/reports plus the separator. A null
		// path stays null.
		if (path != null) {
			if ((!path.endsWith(File.separator)) && (!path.endsWith("/"))) {
				path = new StringBuffer().append(path).append(File.separator)
						.toString();
			}
		}
		this.path = path;
	}

	public String getPath() {
		return this.path;
	}
}

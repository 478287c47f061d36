package com.calvitro.engine.control.autoclass;

public class MaxProjectTypeImpl {
	private String projectName = null;
	private String projectDisplayName = null;
	private String projectPath = null;
	private int projectPathType = 0;
	private String projectDesc = null;
	public long lastmodiProject = 0;

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String value) {
		this.projectName = value;
	}

	public String getProjectDisplayName() {
		return projectDisplayName;
	}

	public void setProjectDisplayName(String value) {
		this.projectDisplayName = value;
	}

	public String getProjectPath() {
		return projectPath;
	}

	public void setProjectPath(String value) {
		this.projectPath = value;
	}

	public int getProjectPathType() {
		return projectPathType;
	}

	public void setProjectPathType(int value) {
		this.projectPathType = value;
	}

	public String getprojectDesc() {
		return projectDesc;
	}

	public void setprojectDesc(String value) {
		this.projectDesc = value;
	}
}

package com.calvitro.engine.control.autoclass;

import java.util.ArrayList;

public class MaxReportsProjectsImpl {
	private String displayName = null;
	private String sysversion = null;
	private ArrayList maxProjectList = new ArrayList();

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String value) {
		this.displayName = value;
	}

	public String getSysversion() {
		return sysversion;
	}

	public void setSysversion(String value) {
		this.sysversion = value;
	}

	public void setMaxProject(MaxProjectTypeImpl value) {
		maxProjectList.add(value);
	}

	public MaxProjectTypeImpl getMaxProject(int index) {
		if (index < 1 || index > maxProjectList.size()) {
			return null;
		}
		return (MaxProjectTypeImpl) maxProjectList.get(index - 1);
	}

	public int get_$MaxProjectCount() {
		return maxProjectList.size();
	}

	public void removeMaxProject(int index) {
		if (index < 1 || index > maxProjectList.size()) {
			return;
		}
		maxProjectList.remove(index - 1);
	}
}

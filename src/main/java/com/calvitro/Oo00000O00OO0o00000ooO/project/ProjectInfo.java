/*
 * Wraps a MaxProjectTypeImpl and resolves the project's root directory once, at construction. The
 * getters return fallbacks ("", 0, -100) when the wrapped project is null. Path type 1 means the
 * project path is resolved through ReportProjectManager's servlet context; pathValid records
 * whether that was possible.
 */
package com.calvitro.Oo00000O00OO0o00000ooO.project;

import com.calvitro.engine.control.autoclass.MaxProjectTypeImpl;

import java.io.File;

 public class ProjectInfo {
 	 private MaxProjectTypeImpl project=null;
	 private String rootPath="";
	 public boolean pathValid=false;

	 public ProjectInfo(MaxProjectTypeImpl theProject) {
		 project=theProject;
		 initRootPath();
	 }

	 public String getProjectName() {
		 if(project==null)return "";
		 return project.getProjectName();
	 }

	 public String getProjectDisplayName() {
		 if(project==null)return "";
		 return project.getProjectDisplayName();
	 }

	 public String getProjectPath() {
		 if(project==null)return "";
		 return project.getProjectPath();
	 }

	 public String getProjectDesc() {
		 if(project==null)return "";
		 return project.getprojectDesc();
	 }

	 public int getProjectPathType() {
		 if(project==null)return 0;
		 return project.getProjectPathType();
	 }

	 public long getLastModiProject() {
		 if(project==null)return -100;
		 return project.lastmodiProject;
	 }

	 public void setLastModiProject(long value) {
		 if(project==null)return;
		 project.lastmodiProject=value;
	 }

	 private void initRootPath() {
		 //如果是基于web路径
		boolean checkIsWebPath=(getProjectPathType()==1);
		 // Reads the static servletContext even for non-web paths, so it must be set before any
		 // ProjectInfo is built.
		 boolean hasWebRoot=(ReportProjectManager.servletContext.getRealPath("/") != null);
		 // Example: type 1 with no real path for "/" gives pathValid false, and the unresolved
		 // project path is kept.
		 pathValid=(!checkIsWebPath)
				 || hasWebRoot;
		 String path = getProjectPath();
		if (pathValid && checkIsWebPath) {
			path=ReportProjectManager.servletContext.getRealPath(getProjectPath());
		 }
		 if(path!=null){
			// Adds a trailing separator so callers can append file names directly, e.g. "reports"
			// becomes "reports/" on Unix; a null path stays null.
			if (!path.endsWith(File.separator)&&!path.endsWith("/")) path+=File.separator;
		 }
		 rootPath=path;
	 }

	 public String getRootPath(){
	 	return rootPath;
	 }
 }

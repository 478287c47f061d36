/*
 * Wraps a project definition and, at construction, resolves its path once into resolvedPath and
 * sets available. Getters fall back to empty strings, 0 or -100 when no project is given.
 */
package com.calvitro.Oo0O0OOO0o0000o0o0oo00.report;

import com.calvitro.engine.control.autoclass.MaxProjectTypeImpl;

import java.io.File;

public class ProjectInfo {

   private MaxProjectTypeImpl  project = null;
   private String resolvedPath = "";
   public boolean available = false; //路径类型不是1，或能取得真实路径时为true

   public ProjectInfo(MaxProjectTypeImpl project) {
     this.project = project;
     init();
   }

   public String getProjectName() {
     if (project==null)return "";
    return project.getProjectName();
   }
  public String getProjectDisplayName() {
     if (project==null)return "";
    return project.getProjectDisplayName();
  }
  public String getProjectPath() {
    if (project==null)return "";
    return project.getProjectPath();
  }
  public String getProjectDesc() {
    if (project==null)return "";
    return project.getprojectDesc();
  }
  public int getProjectPathType() {
    if (project==null)return 0;
    return project.getProjectPathType();
  }
  public long getLastModified() {
    if (project==null)return -100;
    return project.lastmodiProject;
  }

  public void setLastModified(long last) {
    if (project==null)return;
    project.lastmodiProject = last;
  }
/**
 * Path type 1 is resolved through ReportProjectManager.servletContext, which must be set before
 * construction; available is false only when the type is 1 and getRealPath("/") is null, and then
 * the unresolved path is kept.
 */
private void init() {
   boolean isFile = this.getProjectPathType()==1?true:false;
   boolean b1= ReportProjectManager.servletContext.getRealPath("/")==null?false:true;
   available = ((!isFile) || (isFile && b1))?true:false;
   //处理获取项目的真实路径
   String path = getProjectPath();
   if (b1 && isFile) {
     path = ReportProjectManager.servletContext.getRealPath(getProjectPath());
   }
   // Adds a trailing separator so file names can be appended directly, e.g. "reports" becomes
   // "reports" plus File.separator; with no project the empty path becomes just the separator.
   if (path!=null && !path.endsWith(File.separator) && !path.endsWith("/")) {
     path+=File.separator;
    }
   resolvedPath = path;
}

public String getResolvedPath() {
  return resolvedPath;
}
}

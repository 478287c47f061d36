/*
 * Wraps a project record and works out the directory where its files live. Every getter guards
 * against a missing project by returning an empty string, 0 or -100. The constructor resolves the
 * path at once, so ReportProjectManager.configDir must be set before construction for relative
 * paths to be prefixed.
 */
package com.calvitro.maxdesigner.command;

import com.calvitro.engine.control.autoclass.MaxProjectTypeImpl;

import java.io.File;

public class ProjectInfo{

  private MaxProjectTypeImpl project = null;
  private String path = "";
  public boolean usable = false;

  public ProjectInfo(MaxProjectTypeImpl a_Project){
    project = a_Project;
    this.resolvePath();
  }

  public String getProjectName(){
    if(project == null) return "" ;
    return project.getProjectName();
  }

  public String getProjectDisplayName(){
    if(project == null) return "" ;
    return project.getProjectDisplayName();
  }

  public String getProjectPath(){
    if(project == null) return "" ;
    return project.getProjectPath();
  }

  public String getProjectDesc(){
    if(project == null) return "" ;
    return project.getprojectDesc();
  }

  public int getProjectPathType(){
    if(project == null) return 0 ;
    return project.getProjectPathType();
  }

  public long getLastModified(){
    if(project == null) return -100 ;
    // -100 marks that there is no project.
    return this.project.lastmodiProject;
  }

  public void setLastModified(long ll){
   if(project == null) return;
   this.project.lastmodiProject = ll;
  }


  /**
   * Relative paths are joined directly to configDir with no separator between them. For example,
   * configDir "/cfg/" and path "p1" give "/cfg/p1" plus a separator. A missing project yields a
   * path that is only the separator.
   */
  private void resolvePath(){

    // path type 1 marks a path relative to the configuration directory
    boolean isRelativePath = this.getProjectPathType() == 1;
    boolean isRelativePathEnable = ReportProjectManager.configDir != null;

    // A relative path with no configDir is marked unusable and left unprefixed.
    usable = !isRelativePath || isRelativePathEnable;
    String thePath = this.getProjectPath();

    if(isRelativePathEnable && isRelativePath){
      thePath = new StringBuffer().append(
                 ReportProjectManager.configDir)
                 .append(thePath)
                 .toString();
    }
    if(thePath != null){
      // Checking both the platform separator and "/" avoids adding a second separator after a
      // forward slash on Windows.
      if( ! thePath.endsWith(File.separator) && !thePath.endsWith("/")){
        thePath = new StringBuffer()
                  .append(thePath)
                  .append(File.separator)
                  .toString();
      }
    }
    path = thePath;


  }

  public String getPath(){
    return path;
  }

}

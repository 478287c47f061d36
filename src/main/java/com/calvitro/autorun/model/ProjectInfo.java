/*
 * Wraps an engine project descriptor and works out the project's directory once, at construction,
 * from its path type and the servlet context in ProjectRegistry. That context must be set before
 * any instance is built.
 */
package com.calvitro.autorun.model;

import com.calvitro.engine.control.autoclass.MaxProjectTypeImpl;

import java.io.File;

public class ProjectInfo
{
  private MaxProjectTypeImpl project = null;
  private String path = "";
  public boolean useRealPath = false;

  public ProjectInfo(MaxProjectTypeImpl project)
  {
    this.project = project;
    // The path is worked out only here, so later changes to the project's path are not seen by
    // getResolvedPath.
    resolvePath();  
  }
  public String getProjectName()
  {
    if(project == null)
      return "";
    return project.getProjectName();
  }
  public String getProjectDisplayName()
  {
    if(project == null)
      return "";    
    return project.getProjectDisplayName();
  }
  public String getProjectPath()
  {
    if(project == null)
      return "";    
    return project.getProjectPath();
  }
  public String getProjectDesc()
  {
    if(project == null)
      return "";    
    return project.getprojectDesc();
  }
  public int getProjectPathType()
  {
    if(project == null)
      return 0;    
    return project.getProjectPathType();
  }
  public long getLastModified()
  {
    // A missing project gives -100 rather than a timestamp.
    if(project == null)
      return -100; 
    return project.lastmodiProject;
  }
  public void setLastModified(long lastModified)
  {
    if(project == null)
      return;
    project.lastmodiProject = lastModified;
  }

  private void resolvePath()
  {
    // path type 1 means the project path is relative to the web application
    boolean isRelative = getProjectPathType()==1;
    boolean hasRealPath = ProjectRegistry.servletContext.getRealPath("/") != null;
    // useRealPath is false only when the path is relative and the container gives no real path for
    // "/".
    this.useRealPath = true;
    if(isRelative && !hasRealPath)
      this.useRealPath = false;

    String tmpPath = getProjectPath();
    if(hasRealPath && isRelative)
    {
       // A relative path is mapped through the servlet context. Otherwise the stored path is used
       // unchanged.
       tmpPath = ProjectRegistry.servletContext.getRealPath(getProjectPath());
    }
    // A null from getRealPath stays null as the resolved path.
    if(tmpPath != null)
    {
      // Adds a trailing separator so a file name can be appended directly, e.g. "reports" becomes
      // "reports" plus File.separator.
      if(!tmpPath.endsWith(File.separator) && !tmpPath.endsWith("/"))
      {
        tmpPath = new StringBuffer().append(tmpPath).append(File.separator).toString();
      }
    }
    this.path = tmpPath;
  }
  public String getResolvedPath()
  {
    return this.path;
  }



}

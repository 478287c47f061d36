/*
 * Wraps a MaxProjectTypeImpl project, returns neutral defaults when it is null, and resolves the
 * project's directory into path at construction. resolvePath reads the static
 * ProjectManager.servletContext, so that context must be set before any ProjectInfo is built.
 * getPath then returns the stored result.
 */
package com.calvitro.reports.model;

import com.calvitro.engine.control.autoclass.MaxProjectTypeImpl;

import java.io.File;

public class ProjectInfo 
{
	private MaxProjectTypeImpl project = null;
	private String path = "";
	/**
	 * Public flag; false only when the path type is 1 and the servlet context gives no real path
	 * for the web root.
	 */
	public boolean resolved = false;

	public ProjectInfo(MaxProjectTypeImpl project)
	{
		this.project = project;
		this.resolvePath();	
	}

	public String getProjectName()
	{
		if(this.project == null) return "";
		
		return this.project.getProjectName();	
	}

	public String getProjectDisplayName()
	{
		if(this.project == null) return "";
		
		return this.project.getProjectDisplayName();	
	}

	public String getProjectPath()
	{
		if(this.project == null) return "";
		
		return this.project.getProjectPath();	
	}
	
	public String getProjectDesc()
	{
		if(this.project == null) return "";
		
		return this.project.getprojectDesc();
	}
	
	public int getProjectPathType()
	{
		if(this.project == null) return 0;
		
		return this.project.getProjectPathType();	
	}
	
	public long getLastModified()
	{
		// A missing project reports -100 instead of a timestamp.
		if(this.project == null) return -100;	
	
		return this.project.lastmodiProject;
	}
	
	public void setLastModified(long lastmodified)
	{
		if(this.project == null) return;
		
		this.project.lastmodiProject = lastmodified;	
	}
	
	/**
	 * When type 1 cannot be resolved, the configured path is kept unchanged; a non-null result is
	 * given a trailing separator, e.g. reports becomes reports plus File.separator, while a null
	 * from getRealPath stays null.
	 */
	private void resolvePath()	
	{
		boolean flag = (getProjectPathType() == 1);
		boolean flg2 = ProjectManager.servletContext.getRealPath("/")!=null;
								
		if(flag && !flg2)
			resolved = false;
		else
			resolved = true;
		
		String temp = getProjectPath();
		
		// path type 1 is relative to the web application root
		if(flg2 && flag)
			temp = ProjectManager.servletContext.getRealPath(getProjectPath());
			
		if(temp != null && (!temp.endsWith(File.separator) && !temp.endsWith("/")))
			temp = temp + File.separator;
						
		this.path = temp;
	}
	
	public String getPath()
	{
		return this.path;	
	}
}

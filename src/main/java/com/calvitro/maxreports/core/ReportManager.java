/*
 * Finds the project file from ReportInitPathFactory settings, decodes it with Base64ObjectCodec
 * into one shared SysReportsImpl, and answers report and parameter lookups from it. getInstance
 * builds the singleton once but calls load on every call. load re-reads the file only when its
 * modification time is newer than the last one seen, or only once when reading through the servlet
 * context. save writes a temporary _new file and renames it over the project file. Lookups need a
 * successful load first, because they dereference sysReports.
 */
package com.calvitro.maxreports.core;

import com.calvitro.core.serialization.codec.Base64ObjectCodec;
import com.calvitro.maxreport.log.ReportLogger;
import com.calvitro.maxdesigner.command.ParamWrapper;
import com.calvitro.maxdesigner.command.ReportProjectManager;
import com.calvitro.maxdesigner.command.ReportWrapper;
import com.calvitro.engine.control.autoclass.ParamTypeImpl;
import com.calvitro.engine.control.autoclass.ReportTypeImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.servlet.ServletContext;

/**
 * 管理项目文件中的报表与参数
 */
public class ReportManager{
	private SysReportsImpl sysReports=null;
	private String extension="ydr";
	/**
	 * Starts below zero so the first timestamp check in load passes even when File.lastModified
	 * reports 0.
	 */
	private long lastModified=-100;
	private static ReportManager instance;
	/**
	 * 用于取得资源路径和读取资源的 Servlet Context
	 */
	public static ServletContext servletContext=null;
	public long loadCount=0;
	public long saveCount=0;

	/**
	 * 取得实例，每次取得时都重新装载一次
	 * 
	 * @return
	 */
	public static synchronized ReportManager getInstance(){
		// The class lock makes construction and reload happen one caller at a time.
		if(instance==null) instance=new ReportManager();
		instance.load();
		return instance;
	}

	public ReportManager(){
		// In web mode with path type 1, the configured project path is taken as relative to
		// configDir.
		boolean isWeb=ReportProjectManager.configDir!=null;
		ReportInitPathFactory.initPaths();
		if(ReportLogger.levelOneEnabled){
			ReportLogger.printReport("装载报表，报表路径类型："
					+ReportInitPathFactory.defaultProjectPathType);
		}
		String resourcePath=ReportInitPathFactory.defaultProjectPath;
		if(isWeb&&ReportInitPathFactory.defaultProjectPathType==1)
			resourcePath=ReportProjectManager.configDir+ReportInitPathFactory.defaultProjectPath;
		// Adds a trailing separator only when one is missing, so the path can be joined directly
		// with the project name.
		if(resourcePath!=null&&(!resourcePath.endsWith(File.separator))
			&&(!resourcePath.endsWith("/"))) resourcePath+=File.separator;
		// Writes the resolved path back to the shared static field, which save and load use to
		// build the file name.
		ReportInitPathFactory.defaultProjectPath=resourcePath;
		if(ReportLogger.levelOneEnabled)
			ReportLogger.printReport("装载项目，项目路径："+resourcePath);

		if(ReportLogger.levelOneEnabled)
			ReportLogger.printReport("装载项目，项目名称："
					+ReportInitPathFactory.defaultProjectName);
		// False only for path type 1 outside web mode; load then reads through servletContext
		// instead of the file system.
		ReportInitPathFactory.reportPathAvailable=(ReportInitPathFactory.defaultProjectPathType==1?isWeb:true);
	}

	/**
	 * 保存项目文件，先写入 _new 文件再替换原文件
	 * 
	 * @param changeTime
	 *          为 false 时保留原来的修改时间
	 * @return <p/>
	 *         boolean
	 */
	public boolean save(boolean changeTime){
		// With path /data/ and name sales, the target is /data/sales.ydr and the temporary file is
		// /data/sales.ydr_new.
		String filename=ReportInitPathFactory.defaultProjectPath
			+ReportInitPathFactory.defaultProjectName+"."+extension;
		String newfilename=filename+"_new";
		File newfile=new File(newfilename);
		File oldfile=new File(filename);
		try{
			FileOutputStream fo=new FileOutputStream(newfile);
			Base64ObjectCodec c=new Base64ObjectCodec();
			boolean ifSuccess=c.writeBase64(sysReports,fo);
			fo.close();
			// Turns a codec failure into an exception, so the catch branch deletes the partial
			// temporary file.
			if(ifSuccess==false) throw new Exception("");
			// The old file is removed first because File.renameTo may fail when the target exists
			// on some platforms.
			oldfile.delete();
			if(!newfile.renameTo(oldfile)){
				ReportLogger.printReport("设置项目文件："+filename+" 错误！");
				return false;
			}
			// Putting back the previous timestamp keeps the next load from re-reading the data
			// just saved. With changeTime true, the newer time makes the next getInstance reload.
			if(changeTime==false) oldfile.setLastModified(lastModified);
			return true;
		}catch(Exception ex){
			newfile.delete();
			ReportLogger.printReport("设置项目文件："
					+ReportInitPathFactory.defaultProjectPath
					+ReportInitPathFactory.defaultProjectName+"."+extension+" 错误！");
			return false;
		}
	}

	/**
	 * 装载, 每次改之前都进行一次装载,保证和修改同步
	 */
	private void load(){
		String filename=ReportInitPathFactory.defaultProjectPath
			+ReportInitPathFactory.defaultProjectName+"."+extension;
		InputStream in=null;
		try{
			if(ReportInitPathFactory.reportPathAvailable==false)
			{
				// 从资源读取时只装载一次
				if(sysReports!=null) return;
				// In this mode the file name is resolved by the servlet context, not the file
				// system.
				in=servletContext.getResourceAsStream(filename);
			}else{
				File srcfile=new File(filename);
				// 文件未修改时不重新装载
				if(srcfile.lastModified()<=lastModified)
					return;
				else lastModified=srcfile.lastModified();
				in=new FileInputStream(srcfile);
			}
		}catch(Exception ex){
			ReportLogger.printReport("装载项目文件："
					+ReportInitPathFactory.defaultProjectPath
					+ReportInitPathFactory.defaultProjectName+"."+extension+" 错误！");
			return;
		}
		// getResourceAsStream returns null when the resource does not exist.
		if(in==null){
			ReportLogger.printReport("装载项目文件："
					+ReportInitPathFactory.defaultProjectPath
					+ReportInitPathFactory.defaultProjectName+"."+extension+" 错误！");
			return;
		}else{
			Base64ObjectCodec c=new Base64ObjectCodec();
			try{
				sysReports=(SysReportsImpl)c.readObject(in,
						"com.calvitro.engine.control.autoclass");
			}finally{
				try{
					in.close();
				}catch(Exception e){
				}
			}
			if(ReportLogger.levelOneEnabled) ReportLogger.printReport("装载项目成功！");
		}
	}

	/**
	 * 按序号取得报表
	 * 
	 * @param index
	 *          报表序号，从 0 开始
	 * @return <p/>
	 *         ReportAutoRunner
	 */
	public synchronized ReportWrapper getReport2(int index) throws Exception{
		// Converts the 0-based argument to the 1-based collection index: with three reports, 0
		// gives report 1, and 3 becomes 4 and is rejected with 3 in the message.
		index++;
		if(index<1||index>sysReports.getReports(1).get_$ReportCount()){
			throw new Exception("错误的报表序列（报表序列从0开始）:"+(index-1));
		}
		return new ReportWrapper(ReportInitPathFactory.defaultProjectName,sysReports,(ReportTypeImpl)sysReports.getReports(
				1).getReport(index));
	}

	public synchronized ReportWrapper getReport3(String name) throws Exception{
		// The match ignores case, and the first report with that name is returned.
		for(int i=1;i<=sysReports.getReports(1).get_$ReportCount();i++){
			if(sysReports.getReports(1).getReport(i).getName().equalsIgnoreCase(name)){
				return new ReportWrapper(ReportInitPathFactory.defaultProjectName,sysReports,(ReportTypeImpl)sysReports
						.getReports(1).getReport(i));
			}
		}
		throw new Exception("没有找到对应的报表:"+name+"。"+"报表总个数："
				+sysReports.getReports(1).get_$ReportCount()+"，"
				+" 使用 SysReportsList类 得到项目所有报表检查项目正确性！");
	}

	/**
	 * 按名称取得 ParamInfo
	 * 
	 * @param paramName
	 * @return <p/>
	 *         ParamInfo
	 * @throws Exception
	 */
	public synchronized ParamWrapper getParam2(String paramName) throws Exception{
		// Same case-insensitive first-match scan as getReport3, but over the parameter collection,
		// wrapping the match in a ParamWrapper.
		for(int i=1;i<=sysReports.getParams(1).get_$ParamCount();i++){
			if(sysReports.getParams(1).getParam(i).getName()
					.equalsIgnoreCase(paramName)){
				return new ParamWrapper((ParamTypeImpl)sysReports.getParams(1)
						.getParam(i));
			}
		}
		throw new Exception("没有找到对应的Param :"+paramName);
	}
	public synchronized int getReportCount(){
		return sysReports.getReports(1).get_$ReportCount();
	}

	/**
	 * 取得系统版本
	 * 
	 * @return <p/>
	 *         String
	 */
	public String getSysVersion(){
		return sysReports.getSysversion();
	}

	/**
	 * 取得产品类型
	 * 
	 * @return <p/>
	 *         String
	 */
	public String getProductType(){
		return sysReports.getProductType();
	}
}

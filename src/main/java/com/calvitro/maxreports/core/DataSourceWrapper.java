/*
 * Wraps one report data source together with the report's parameter definitions, giving lowercased
 * and defaulted names, a Base64-decoded description, fields of the first master-source entry and a
 * cursor over the source's data parameters. The cursor state is paramIndex: callers call
 * resetParamIndex before reading, since the field starts at 0 and the parameter lists are indexed
 * from 1, then step with nextParam. Each current-parameter getter reads the entry at paramIndex,
 * and getCurrentParam resolves it by name against the report-level parameter list.
 */
package com.calvitro.maxreports.core;

import com.calvitro.maxreports.scheduler.DelimitedString;
import com.calvitro.engine.control.autoclass.DataSourceTypeImpl;
import com.calvitro.engine.control.autoclass.ParamTypeImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;

import sun.misc.BASE64Decoder;

public class DataSourceWrapper{
	private SysReportsImpl sysReports=null;
	private DataSourceTypeImpl dataSource=null;
	private BASE64Decoder decoder = new BASE64Decoder();
	/**
	 * Shared cursor into the data-parameter list, 1-based once resetParamIndex has run.
	 */
	private int paramIndex=0;
	public DataSourceWrapper(SysReportsImpl sysReports,DataSourceTypeImpl dataSource){
		this.sysReports=sysReports;
		this.dataSource=dataSource;
	}
	public synchronized String getLowerSourceName(){
		String sourceName=dataSource.getSourceName();
		if(sourceName!=null)
			sourceName=sourceName.toLowerCase();
		return sourceName;		
	}
	/**
	 * Stores a default back into the data source when none is set, so later reads see it too; a
	 * source named "Orders" with no instance name gets "orders".
	 */
	public synchronized String getSourceInstanceName(){
		String sourceInstanceName=dataSource.getSourceInstanceName();
		if(sourceInstanceName==null||sourceInstanceName.length()<=0){
			dataSource.setSourceInstanceName(getLowerSourceName());
			
		}
		return dataSource.getSourceInstanceName();
	}
	public synchronized void setSourceInstanceName(String sourceInstanceName){
		dataSource.setSourceInstanceName(sourceInstanceName);
	}

	
	public String getExpandClass(){
		return dataSource.getExpandClass();
	}
	public void setExpandClass(String expandClass){
		dataSource.setExpandClass(expandClass);
	}
		
	/**
	 * Decodes with the platform default charset; a decoding failure prints its trace and yields an
	 * empty string instead of throwing.
	 */
	public synchronized String getDecodedSourceDesc(){
		try{
			byte[] temp=decoder.decodeBuffer(dataSource.getsourceDesc());
			return new String(temp);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return "";
	}
	
	
	
	public synchronized int getSourceType(){
		return dataSource.getType();		
	}
	
	
	public synchronized String getParentSourceName(){
		return dataSource.getParentSourceName();
	}
	/**
	 * These three read master-source entry 1 only; any further entries are ignored.
	 */
	public synchronized String getMastSourceName4(){
		return dataSource.getMastSource(1).getMastSourceName();
	}
	public synchronized String getMastIndexName4(){
		return dataSource.getMastSource(1).getMastIndexName();
	}
	public synchronized String getDetailIndexName4(){
		return dataSource.getMastSource(1).getDetailIndexName();
	}
	//以下代码用于读取参数
	public synchronized int getDataParamCount(){
		return dataSource.getDataParams(1).get_$DataParamCount();
	}
	public synchronized boolean hasMoreParams(){
		return paramIndex>this.dataSource.getDataParams(1).get_$DataParamCount();		
	}
	/**
	 * Linear, case-insensitive scan over the 1-based report parameter list; returns null when no
	 * name matches, and getCurrentParam then wraps that null.
	 */
	private ParamTypeImpl findParam(String paramName)throws Exception{
		int i=1;
		while(i<=this.sysReports.getParams(1).get_$ParamCount()){
			if(this.sysReports.getParams(1).getParam(i).getName().equalsIgnoreCase(paramName))
				return (ParamTypeImpl)this.sysReports.getParams(1).getParam(i);
			i++;
		}
		return null;
	}
	public synchronized void resetParamIndex(){
		paramIndex=1;
	}
	public synchronized void nextParam(){
		paramIndex++;
	}
	public synchronized ParamInfo getCurrentParam()throws Exception{
		String paramName=this.dataSource.getDataParams(1).getDataParam(paramIndex).getName();
		ParamTypeImpl currentParam=this.findParam(paramName);
		return new ParamInfo(currentParam);
	}
	public synchronized String getCurrentParamName(){
		String paramName=this.dataSource.getDataParams(1).getDataParam(paramIndex).getName();
		return paramName;
	}
	public synchronized String getCurrentParamValue(){
		String paramValue=this.dataSource.getDataParams(1).getDataParam(paramIndex).getValue();
		return paramValue;
	}
	/**
	 * Parses the text returned by the first advance() over the "_"-delimited type string; a null
	 * or non-numeric result gives -1. For a type such as "3_7_1", if advance() steps one field per
	 * call, this returns 3.
	 */
	public synchronized int getCurrentParamTypeNumber(){
		String tempCurrentParamTypeNumber=this.dataSource.getDataParams(1).getDataParam(paramIndex).getType();
		DelimitedString tempDelimitedString=new DelimitedString(tempCurrentParamTypeNumber);
		tempDelimitedString.setDelimiter("_");
		tempCurrentParamTypeNumber=tempDelimitedString.advance();
		try{
			return  Integer.parseInt(tempCurrentParamTypeNumber);
		}
		catch(Exception ex){
			return -1;
		}
	}
	/**
	 * Same parsing but after two advance() calls, so "3_7_1" would give 7 under the same stepping;
	 * failures give -1.
	 */
	public synchronized int getCurrentParamTypeLastNumber(){
		String tempCurrentParamTypeNumber=this.dataSource.getDataParams(1).getDataParam(paramIndex).getType();
		DelimitedString tempDelimitedString=new DelimitedString(tempCurrentParamTypeNumber);
		tempDelimitedString.setDelimiter("_");
		tempCurrentParamTypeNumber=tempDelimitedString.advance();
		tempCurrentParamTypeNumber=tempDelimitedString.advance();
		try{
			return  Integer.parseInt(tempCurrentParamTypeNumber);
		}
		catch(Exception ex){
			return -1;
		}
	}
	/**
	 * Reads the value after three advance() calls and reports true only when it parses to exactly
	 * 1; "3_7_1" would give true, while "3_7_0" or a missing field gives false.
	 */
	public synchronized boolean isCurrentParamFlagSet(){
		String tempCurrentParamFlagSet=this.dataSource.getDataParams(1).getDataParam(paramIndex).getType();
		DelimitedString tempDelimitedString=new DelimitedString(tempCurrentParamFlagSet);
		tempDelimitedString.setDelimiter("_");
		tempCurrentParamFlagSet=tempDelimitedString.advance();
		tempCurrentParamFlagSet=tempDelimitedString.advance();
		tempCurrentParamFlagSet=tempDelimitedString.advance();
		try{
			int temp=Integer.parseInt(tempCurrentParamFlagSet);
			return  (temp==1);
		}
		catch(Exception ex){
			return false;
		}
	}
}

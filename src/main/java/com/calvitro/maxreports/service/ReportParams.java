/*
 * Holds report parameters in a Properties map whose keys, when written through putReportparam, are
 * upper-cased, so the getter family finds them whatever case the caller uses. initRequestParams
 * fills the map from a servlet request, re-encoding each value and joining repeated values with
 * commas. Typed put methods store text, and the typed getters parse it back with fixed fallbacks.
 * The whole map can be turned into a query string, and that string hashed with MD5.
 */
package com.calvitro.maxreports.service;

import com.calvitro.codec.transform.TextUtil;
import com.calvitro.reports.model.ParamInfo;
import com.calvitro.reports.model.ProjectManager;
import com.calvitro.engine.control.autoclass.MD5;
import com.calvitro.report.SysReportsParamsFace;

import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Title:        ReportParams  报表参数对象
 *
 */
public class ReportParams  extends Properties implements SysReportsParamsFace{


	public ReportParams() {
		super();
	}
	
	/**
	 * JSP或Servlet页面初始化参数调用,从request中获得所有参数
	 * @param request
	 */
	public void initRequestParams(HttpServletRequest request) {
		// Delegates with ISO-8859-1 as the source charset and GB2312 as the target.
		this.initRequestParams(request, "ISO-8859-1", "GB2312");
	}
	
	/**
	 * JSP或Servlet页面初始化参数调用, 从request中获得所有参数,
	 * 参数值从charSetFrom编码转换为charSetTo编码.
	 * @param request
	 */
	public void initRequestParams(HttpServletRequest request, String charSetFrom, String charSetTo) {
			Enumeration paramNames = request.getParameterNames();
			String paramString = null;
			String temp = null;
			while(paramNames.hasMoreElements()) {
					paramString = (String)paramNames.nextElement();
					// A null name is replaced by "NoParam" before its values are looked up.
					if(paramString==null) paramString ="NoParam";
					String[] str = request.getParameterValues(paramString);
					temp=null;
					// Lower-casing only serves the sys_ prefix test below; putReportparam
					// upper-cases the key again.
					paramString = paramString.toLowerCase();
					for(int i=0; i<=str.length-1; i++) {
							   String s = str[i];
							   s = TextUtil.CodeTran(s, charSetFrom, charSetTo);
								
								// Repeated values are joined with commas, e.g. a=1&a=2 gives
								// "1,2"; an empty value array leaves temp null, and putReportparam
								// then ignores it.
								if(temp==null) {
									   temp = s;
								}else {
									   temp = temp + "," + s;
								}
					}
					
					// e.g. SYS_TITLE becomes sys_title, then title, and is stored as TITLE, so it
					// overwrites a plain TITLE parameter and is overwritten by it.
					if ( paramString.startsWith("sys_") ) {      //这是报表的系统参数
						   paramString = paramString.substring(4);
					}
					putReportparam(paramString, temp);
			}
	}
	
	/**
	 * 把参数列表转为URL string: key=xxx&key2=xxx2 格式的字符串
	 * @return
	 */
	public String paramsToURLstring() {
		String temp=null;
		// Keys come in Hashtable enumeration order, not insertion order; the casts assume every
		// key and value is a String.
		Enumeration keyNames = this.keys();
		while(keyNames.hasMoreElements()) {
			String key = (String)keyNames.nextElement();
			String value = (String)get(key);
			if(temp==null) {
				temp = key+"="+value;
			}else {
				temp = temp+"&"+key+"="+value;
			}
		}
		// An empty map gives "", otherwise a leading "?" is added, e.g. {A=1, B=2} gives
		// "?A=1&B=2" or "?B=2&A=1".
		if(temp==null) {
			temp="";
		}else {
			temp="?"+temp;
		}
		return temp;
	}

	/**
	 * 把参数列表转为URL string后, 生成MD5 code 
	 * @return
	 */
	public String paramsToMd5string() {
		// The hash covers the whole query string, including the "?", so it depends on the same key
		// order.
		String temp=paramsToURLstring();
		MD5 md5 = new MD5();
		temp = md5.getMD5ofStr(temp);
		return temp;
	}

	/**
	 * 写入报表参数,如果已存在,则替换
	 * @param aParamName
	 * @param aParamValue
	 */
	public void putReportparam(String aParamName, int aParamValue) {
		if(aParamName==null||aParamName.length()<=0) return;
		// Numbers and booleans are stored as their text, which the typed getters parse back.
		super.put(aParamName.toUpperCase(),Integer.toString(aParamValue));
	}
	
	/**
	 * 写入报表参数,如果已存在,则替换
	 * @param aParamName
	 * @param aParamValue
	 */
	public void putReportparam(String aParamName, String aParamValue) {
		if(aParamName==null||aParamName.length()<=0) return;
		// A null value is dropped without removing the entry, so an earlier value for that name
		// stays.
		if(aParamValue==null) return;
		super.put(aParamName.toUpperCase(),aParamValue);
	}

	/**
	 * 写入报表参数,如果已存在,则替换
	 * @param aParamName
	 * @param aParamValue
	 */
	public void putReportparam(String aParamName, float aParamValue) {
		if(aParamName==null||aParamName.length()<=0) return;
		super.put(aParamName.toUpperCase(),Float.toString(aParamValue));
	}

	/**
	 * 写入报表参数,如果已存在,则替换
	 * @param aParamName
	 * @param aParamValue
	 */
	public void putReportparam(String aParamName, boolean aParamValue) {
		if(aParamName==null||aParamName.length()<=0) return;
		// Stored as "True" or "False", which getReportparamToBool reads case-insensitively.
		if (aParamValue)
			super.put(aParamName.toUpperCase(),"True" );
		else
		    super.put(aParamName.toUpperCase(),"False" );
	}
	
	
	/**
	 * 获取REPORT参数值
	 * @param aParamName
	 * @return
	 */
	public String getReportparam(String aParamName) {
		if(aParamName==null||aParamName.length()<=0) return null;
		return (String) super.get(aParamName.toUpperCase());
	}

	/**
	 * 获取REPORT int参数值
	 * @param aParamName
	 * @return
	 */
	public int getReportparamToInt(String aParamName) {
		// Returns -1 for an empty name, a missing key (parseInt(null) throws) or unparsable text,
		// so a stored -1 looks the same as these cases.
		if(aParamName==null||aParamName.length()<=0) return -1;
	    String value0= (String) super.get(aParamName.toUpperCase());
	  	try {
	  		return Integer.parseInt(value0);
        }catch(Exception e) {
	        return -1;
        } 
	}

	/**
	 * 获取REPORT float参数值
	 * @param aParamName
	 * @return
	 */
	public float getReportparamToFloat(String aParamName) {
		// Same fallbacks as the int getter: -1 for an empty name, a missing key or text
		// Float.parseFloat rejects.
		if(aParamName==null||aParamName.length()<=0) return -1;
	    String value0= (String) super.get(aParamName.toUpperCase());
	    try {
	    	return Float.parseFloat(value0);
	    }catch(Exception e) {
	    	return -1;
	    } 
	}
	
	/**
	 * 获取REPORT boolean参数值
	 * @param aParamName
	 * @return
	 */
	public boolean getReportparamToBool(String aParamName) {
		if(aParamName==null||aParamName.length()<=0) return false;
	    String value0= (String) super.get(aParamName.toUpperCase());
	    try {
			boolean value = false;
	        // Only "true" in any case and "1" give true; calling equalsIgnoreCase on the constant
	        // accepts null, so a missing key gives false.
	        if("true".equalsIgnoreCase(value0)) value = true;
	        if("1".equalsIgnoreCase(value0)) value = true;
	        return value;
	    }catch(Exception e) {
	    	return false;
	    } 
	}
	
	
	
	/**
	 * 删除REPORT参数
	 * @param aParamName
	 */
	public void removeReportparam(String aParamName) {
		if(aParamName==null||aParamName.length()<=0) return;
		super.remove(aParamName.toUpperCase());
	}
	
	public String getParamValue(String key, boolean format) {
		   if ((key == null) || (key.length() <= 0)) {
				return null;
			}
			// The raw value is read with the upper-cased key, while the template lookup below uses
			// the key as passed.
			String s = (String) get(key.toUpperCase());
			if (!format) {
				return s;
			}
			// 按参数定义格式化参数值
			ProjectManager projectManager = ProjectManager.getInstance();
			// When format is true, the value goes through the matching ParamInfo's formatValue;
			// with no template, or on any exception, the raw value is returned.
			try {
				ParamInfo info = projectManager.findTemplate(key);
				if (info != null) {
					return info.formatValue(s);
				}
				return s;
			}
			catch (Exception e) {
			   e.printStackTrace();
			}
			return s;
	}

	/**
	 * Enumerates the keys as stored, upper-cased when written through putReportparam.
	 */
	public Enumeration getParamNames() {
		return super.keys();
	}

}

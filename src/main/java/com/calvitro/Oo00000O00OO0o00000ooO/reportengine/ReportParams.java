/*
 * Holds report parameters in a Properties table and works them as strings. The put, get and remove
 * helpers upper-case every key, so lookups through them ignore case. Values come in from an HTTP
 * request through initRequestParams, which joins repeated parameters and strips a sys_ prefix, or
 * from the typed putReportparam overloads, which turn each value into a string. The typed getters
 * parse those strings back and return fixed defaults on failure. paramsToURLstring renders the
 * whole table as a query string, and paramsToMd5string passes that string to MD5.getMD5ofStr.
 */
package com.calvitro.Oo00000O00OO0o00000ooO.reportengine;

import com.calvitro.Oo00000O00OO0o00000ooO.project.ReportProjectManager;
import com.calvitro.Oo00000O00OO0o00000ooO.project.ParamInfo;
import com.calvitro.engine.control.autoclass.MD5;
import com.calvitro.report.SysReportsParamsFace;
import com.calvitro.report.util.SysReportEncodeUtil;

import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class ReportParams extends Properties implements SysReportsParamsFace{
	
	public ReportParams() {
		super();
	}
    
    /**
     * 初始化参数集,从HTTP request 初始化
     **/
    public void initRequestParams(HttpServletRequest request) {
    	Enumeration names;
    	String name = null;
    	String value = null;
    	String[] values;
    	int i,n;
    	
    	names = request.getParameterNames();
		while (names.hasMoreElements()) {
			name = (String) names.nextElement();
			if ( name == null ) { name= "NoParam";}
			values = request.getParameterValues(name);
			value =  null;
			// Lower-casing here makes the sys_ check below ignore case, and putReportparam
			// upper-cases the name again, so SYS_Year is stored as YEAR.
			name = name.toLowerCase();
			n = values.length - 1;
			// Each value passes through ISOToGB, and repeated values are joined with commas, so
			// a=1&a=2 stores "1,2". An empty array leaves value null, and putReportparam then
			// stores nothing.
			for ( i= 0; i <= n; i++) {
				if ( value == null ) { 
					value = SysReportEncodeUtil.ISOToGB(values[i]);
				} else {
					value = value + "," + SysReportEncodeUtil.ISOToGB(values[i]);
				}
			}
			if(name.startsWith("sys_")) {
				name = name.substring(4);
			}
			putReportparam(name,value);
		}
    }
    
    public String paramsToURLstring() {
    	String rtnstr  =  null;
		Enumeration names;
		String name,value;
    	
		// Keys come out in the table's own enumeration order, not sorted, and names and values are
		// written without URL encoding. For example, {YEAR=2020, ID=5} gives ?YEAR=2020&ID=5 or
		// the reverse order.
		names = this.keys();
		while (names.hasMoreElements()) {
			name = (String) names.nextElement();
			value = (String) this.get(name);
			if(rtnstr == null) {
				rtnstr = name + "="+value;
			}else {
				rtnstr = rtnstr + "&" + name + "="+value;
			}
		}
		// An empty table gives an empty string with no leading question mark.
		if ( rtnstr == null ) { 
			rtnstr = ""; 
		}else {
			rtnstr = "?" + rtnstr;
		}
		return rtnstr;
    }

    
    public String paramsToMd5string() {
		// Takes the full query string, leading question mark included, so an empty table passes an
		// empty string.
		String rtnstr = paramsToURLstring();
		MD5 md5 = new MD5();
		rtnstr = md5.getMD5ofStr(rtnstr);
		return rtnstr;
	}


	/**
	 * Null or empty names are ignored, and the int is stored as decimal text.
	 */
	public void putReportparam(String paramname,int paramvalue) {
    	if ((paramname == null) || (paramname.length() <= 0)) {return; }
    	super.put(paramname.toUpperCase(), Integer.toString(paramvalue));
    }

    
    public void putReportparam(String paramname,String paramvalue) {
    	if ((paramname == null) || (paramname.length() <= 0)) {return; }
    	// A null value is dropped, because Properties does not accept null values.
    	if (paramvalue == null) {return; }
    	super.put(paramname.toUpperCase(),paramvalue);
    }

    
    public void putReportparam(String paramname,float paramvalue) {
    	if ((paramname == null) || (paramname.length() <= 0)) {return; }
    	super.put(paramname.toUpperCase(), Float.toString(paramvalue));
    }

    
    /**
     * Stores True or False, which getReportparamToBool reads back because it compares without
     * regard to case.
     */
    public void putReportparam(String paramname,boolean paramvalue) {
    	if ((paramname == null) || (paramname.length() <= 0)) {return; }
    	if (paramvalue) {
    		super.put(paramname.toUpperCase(),"True");
    	} else {
    		super.put(paramname.toUpperCase(),"False");
    	}
    }
   


    public String getReportparam(String paramname) {
    	String rtnstr;
    	
    	if ((paramname == null) || (paramname.length() <= 0)) {return null; }
    	rtnstr = (String) super.get(paramname.toUpperCase());
    	return rtnstr;
    }

    
    /**
     * Returns -1 for an empty name, a missing key or text that does not parse, so a stored -1
     * looks the same as a failure.
     */
    public int getReportparamToInt(String paramname) {
    	String str;
    	int I;
    	
    	if ((paramname == null) || (paramname.length() <= 0)) {return -1; }
    	str = (String) super.get(paramname.toUpperCase());
    	try {
    		I = Integer.parseInt(str);
    	}
	    catch(Exception e){
	    	I = -1;
	    }
    	return I;
    }

    
    /**
     * Works like the int getter: an empty name, a missing key or an unparsable value all give
     * -1.0.
     */
    public float getReportparamToFloat(String paramname) {
    	String str;
    	float F;
    	
    	if ((paramname == null) || (paramname.length() <= 0)) {return -1.0F; }
    	str = (String) super.get(paramname.toUpperCase());
    	try {
    		F = Float.parseFloat(str);
    	}
	    catch(Exception e){
	    	F = -1.0F;
	    }
    	return F;
    }

    
    /**
     * Only "true" in any case, or "1", gives true; a missing key, other text or an empty name
     * gives false.
     */
    public boolean getReportparamToBool(String paramname){
      String str;
      boolean B = false;

      if ((paramname == null) || (paramname.length() <= 0)) {return false; }
      str = (String) super.get(paramname.toUpperCase());
      try {
        if ("true".equalsIgnoreCase(str)){
        	B = true;
        }
        if ("1".equalsIgnoreCase(str)){
         	B = true;
         }
      }
      catch(Exception e){
        B = false;
      }
      return B;
    }

    
    public void removeReportparam(String paramname){
      if ((paramname == null) || (paramname.length() <= 0)) {return; }
      super.remove(paramname.toUpperCase());
    }
    
    /**
     * With diplayalias false, returns the stored string as it is. Otherwise the definition is
     * looked up by the name as passed, not upper-cased, and its formatValue result replaces the
     * value. Any exception is printed, and the unformatted value is returned.
     */
    public String getParamValue(String paramname,boolean diplayalias){
        if ((paramname == null) || (paramname.length() <= 0)) {return null; }
        String value = (String) this.get(paramname.toUpperCase());
        if (! diplayalias) {
        	return value;
        }
        ReportProjectManager rpm = ReportProjectManager.getInstance();
        try {
        	ParamInfo rd = rpm.findReportDefinition(paramname);
        	if ( rd != null) {
        		value = rd.formatValue(value);
        	}
		} catch (Exception e) {
			e.printStackTrace();
		}
        return value;
    }
    
    
    /**
     * Returns the keys as stored, which are upper-case when they went in through putReportparam.
     */
    public Enumeration getParamNames(){
    	return super.keys();
    } 
}

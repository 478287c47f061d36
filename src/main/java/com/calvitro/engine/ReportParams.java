/*
 * Holds report parameters as a Properties map whose keys are always upper-cased names and whose
 * values are strings. initRequestParams fills it from an HTTP request, transcoding each value and
 * joining repeated values with commas. The typed put and get methods convert to and from those
 * strings and fall back to fixed values on bad input. paramsToURLstring turns the whole map into a
 * query string, and paramsToMd5string passes that same string to the MD5 helper, so both depend on
 * the map's current contents.
 */
package com.calvitro.engine;

import com.calvitro.maxdesigner.command.ParamWrapper;
import com.calvitro.maxdesigner.command.ReportProjectManager;
import com.calvitro.maxreport.project.TextFileUtil;
import com.calvitro.engine.control.autoclass.MD5;
import com.calvitro.report.SysReportsParamsFace;

import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class ReportParams extends Properties implements SysReportsParamsFace{

     /**
      * Uses the source and target charset names ISO-8859-1 and GB2312 for the transcoding step.
      */
     public void initRequestParams(HttpServletRequest req){
       this.initRequestParams(req , "ISO-8859-1" , "GB2312");
     }

     public void initRequestParams(HttpServletRequest req
        ,     String fromCode  , String toCode){
     Enumeration reqParams  = req.getParameterNames();
     String reqName = null ,
            reqValue = null ,
            curValue = null;
     String[] reqValues = null;
     while (reqParams.hasMoreElements()) {
         reqName = (String)reqParams.nextElement();
         // A null name becomes "NoParam" so the lower-casing and prefix check below do not fail.
         if(reqName == null) reqName = "NoParam";
         reqValues = req.getParameterValues(reqName);
         reqValue  = null;
         // Lower-casing first makes the "sys_" test case-insensitive; putReportparam upper-cases
         // again, so "SYS_Year" becomes "sys_year", then "year", and is stored as "YEAR".
         reqName       = reqName.toLowerCase();
         // Each value is transcoded and then comma-joined in request order, so values ["a","b"]
         // give "a,b".
         for (int i = 0; i <=reqValues.length-1; i++) {
           curValue = reqValues[i];
           curValue = TextFileUtil.CodeTran(curValue , fromCode , toCode);
           if(reqValue == null)
               reqValue =curValue ;
           else
               reqValue =reqValue + "," +curValue ;
         }
         if(reqName.startsWith("sys_")){
             reqName      = reqName.substring(4);
         }
         // If there were no values, reqValue stays null and the String overload stores nothing.
         putReportparam(reqName , reqValue);
     }
    }

    public String paramsToURLstring(){
      String params = null ,
             tmpstr = null ,
             value = null;
      // Order follows the Hashtable key enumeration, not insertion order, and names and values are
      // appended as stored.
      Enumeration reqParams = keys();
      while (reqParams.hasMoreElements()) {
          tmpstr = (String)reqParams.nextElement();
          value = (String)get(tmpstr);
          if (params == null) {
              params = tmpstr + "=" + value;
          }
          else {
              params = params + "&" + tmpstr + "=" + value;
        }
      }
      // An empty map gives "" rather than a bare "?"; {A=1, B=2} gives "?A=1&B=2" or "?B=2&A=1".
      if(params == null)
          params = "";
      else params = "?" + params;

      return params;
    }
    /**
     * The digest input is the exact query string, so it is "" when there are no parameters.
     */
    public String paramsToMd5string(){
      String url = this.paramsToURLstring();
      MD5 md5 = new MD5();
      url  = md5.getMD5ofStr(url);
      return url;
    }

    /**
     * Upper-casing the name on every put and get makes lookups case-insensitive; an empty or null
     * name is ignored.
     */
    public void putReportparam(String paramName , int paramvalue){
      if(paramName == null || paramName.length() <= 0)
          return;
        super.put(paramName.toUpperCase() , Integer.toString(paramvalue));

    }
    public void putReportparam(String paramName , String paramvalue){
        if(paramName == null || paramName.length() <= 0)
            return;
          // A null value is skipped because Hashtable.put throws NullPointerException on null
          // values.
          if(paramvalue == null)  
              return ;
          super.put(paramName.toUpperCase() , paramvalue);
      }
    public void putReportparam(String paramName , float paramvalue){
        if(paramName == null || paramName.length() <= 0)
            return;
          super.put(paramName.toUpperCase() , Float.toString(paramvalue));
      }
    public void putReportparam(String paramName , boolean paramvalue){
        if(paramName == null || paramName.length() <= 0)
            return;
        // Stored as "True" or "False", which getReportparamToBool reads back through a
        // case-insensitive match.
        if(paramvalue)
            super.put(paramName.toUpperCase() , "True");
        else
            super.put(paramName.toUpperCase() , "False");
    }
    public String getReportparam(String paramName ){
      if(paramName == null || paramName.length() <= 0)
          return null;

      return (String)super.get(paramName.toUpperCase());
    }
    /**
     * Returns -1 for an empty name, a missing key (parseInt(null) throws) or unparsable text, so a
     * stored "-1" cannot be told apart from these cases.
     */
    public int getReportparamToInt(String paramName ){
      if(paramName == null || paramName.length() <= 0)
          return -1;

      String pValue = (String)super.get(paramName.toUpperCase());
      try {
        return Integer.parseInt(pValue);
      } catch (Exception ex) {
        return -1;
      }
    }

   /**
    * Same fallback rule as the int reader, using -1.00f.
    */
   public float getReportparamToFloat(String paramName ){
      if(paramName == null || paramName.length() <= 0)
          return -1.00f;

      String pValue = (String)super.get(paramName.toUpperCase());
      try {
        return Float.parseFloat(pValue);
      } catch (Exception ex) {
        return -1.00f;
      }
    }
    /**
     * True only for "true" in any case or for "1"; "yes", "0" or a missing key give false.
     */
    public boolean getReportparamToBool(String paramName ){
      if(paramName == null || paramName.length() <= 0)
          return false;

      String pValue = (String)super.get(paramName.toUpperCase());
      try {
          boolean r = false;
          if("true".equalsIgnoreCase(pValue)) r = true;
          if("1".equalsIgnoreCase(pValue)) r = true;
          return r;
      } catch (Exception ex) {
        return false;
      }
    }

    public void removeReportparam(String paramName ){
        if(paramName == null || paramName.length() <= 0)
            return ;
        super.remove(paramName.toUpperCase());
    }

    /**
     * Without modify, returns the raw stored value. With modify, it looks up a ParamWrapper using
     * the name as given and lets it format the value; any exception is printed and the unformatted
     * value is returned.
     */
    public String getParamValue(String name, boolean modify) {
        if(name == null || name.length() <= 0) return null;
        String fRet = (String)get(name.toUpperCase());
        if(!modify )
            return fRet;
        ReportProjectManager reportManager = ReportProjectManager.getInstance();
        try {
            ParamWrapper paramw = reportManager.findReportFolder(name) ;
            if(paramw != null){
              fRet = paramw.formatValue(fRet);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return fRet;
      }

       /**
        * The enumerated names are the upper-cased keys, not the names as first passed in.
        */
       public Enumeration getParamNames(){
           return super.keys();
       }

}

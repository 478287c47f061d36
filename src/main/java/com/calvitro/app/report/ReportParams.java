/*
 * Holds report parameters as upper-cased names mapped to string values in a Properties table. Int,
 * float and boolean values are turned into text on the way in and parsed back on the way out.
 * initRequestParams fills the table from a servlet request through the string putReportparam.
 * paramsToURLstring serializes the table, and paramsToMd5string hashes that text. getParamValue
 * can pass a value through a ParamFilter taken from the ReportProjectManager singleton.
 */
package com.calvitro.app.report;

import com.calvitro.app.data.ParamFilter;
import com.calvitro.app.data.ReportProjectManager;
import com.calvitro.engine.control.autoclass.MD5;
import com.calvitro.report.SysReportsParamsFace;
import com.calvitro.report.util.SysReportEncodeUtil;

import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * 报表参数
 * 
 * 可支持以下类型数据：
 * String, int, float, boolean
 * 其他类型请以String类型提交。参数名统一以大写保存。
 * 
 * initRequestParams
 * 在servlet中读取请求参数的综合方法，参数名前缀"sys_"会被去掉。
 * 
 * @see com.calvitro.report.SysReportsParamsFace
 * 
 */

public class ReportParams extends Properties implements SysReportsParamsFace {

    /**
     * 以请求对象的参数列表初始化报表参数对象，建议在Servlet中使用。
     * @param request HttpServletRequest
     */
    public void initRequestParams(HttpServletRequest request) {
        Enumeration pNames = request.getParameterNames();
        String pName = null;
        String pValue = null;
        String[] pValues;

        for(; pNames.hasMoreElements(); pValue = null) {
            pName = (String)pNames.nextElement();
            if(pName == null)
                pName = "NoParam";
            pValues = request.getParameterValues(pName);
            pValue = null;
            // The name is lowercased so the sys_ prefix test below matches any case, e.g. SYS_Year
            // becomes year; putReportparam upper-cases it again and stores YEAR.
            pName = pName.toLowerCase();
            //多个取值以逗号串接
            for(int i=0; i<=pValues.length-1; i++) {
                // Multiple values are joined with commas after ISOToGB conversion, e.g. values a
                // and b give a,b. A parameter with no values leaves pValue null, and the string
                // putReportparam then stores nothing.
                if(pValue == null)
                    pValue = SysReportEncodeUtil.ISOToGB(pValues[i]);
                else
                    pValue = pValue+","+SysReportEncodeUtil.ISOToGB(pValues[i]);
            }
            //put parameter to report rt params
            //参数名前缀为“sys_”的去掉前缀后存入
            if(pName.startsWith("sys_"))
                pName = pName.substring(4);
            this.putReportparam(pName, pValue);
        }
    }
  
    /**
     * 返回一个URL字符串，格式如： ?key=value&key=value ，没有参数时返回空串。
     * @return String
     */
    public String paramsToURLstring()
    {
       String urlString = null;
       String key,val;
       Enumeration keyEnum = this.keys();
       while(keyEnum.hasMoreElements())
       {
           key = (String)keyEnum.nextElement();
           val = (String)this.get(key);
           // Pairs are joined in the order the Hashtable enumerates its keys, with keys and values
           // written as stored, e.g. A=1 and B=2 give ?A=1&B=2 or ?B=2&A=1.
           if(urlString == null)
               urlString = key + "=" + val;
           else
               urlString = urlString + "&" + key + "=" +val ;
       }

       if(urlString == null)
           urlString = "";
       else
           urlString = "?" + urlString;

       return urlString;
    }


    public String paramsToMd5string()
    {
        // The digest is taken over the full URL string, leading question mark included, so two
        // tables give the same digest only when their URL strings match exactly.
        String str = this.paramsToURLstring();
        MD5 md5 = new MD5();
        str = md5.getMD5ofStr(str);
        return str;
    }

    public void putReportparam(String name, int value) {
        if(name == null || name.length()<=0)
            return;

        // Every setter upper-cases the name, so getters match names in any case; a null or empty
        // name is ignored.
        super.put(name.toUpperCase(),Integer.toString(value));
    }

    public void putReportparam(String name, String value) {
        if(name == null || name.length()<=0)
            return;
        if(value == null)
            return;

        super.put(name.toUpperCase(), value);
    }

    public void putReportparam(String name, float value) {
        if(name == null || name.length()<=0)
            return;

        super.put(name.toUpperCase(),Float.toString(value));
    }

    public void putReportparam(String name, boolean value) {
        if(name == null || name.length()<=0)
            return;

        if(value)
            super.put(name.toUpperCase(),"True");
        else
            super.put(name.toUpperCase(),"False");
    }

    public String getReportparam(String name) {
        String rtvalue = null;
        if(name == null || name.length()<=0)
            return rtvalue;

        rtvalue = (String)super.get(name.toUpperCase());
        return rtvalue;
    }

    public int getReportparamToInt(String name) {
        // Returns -1 for a missing name, since parseInt on null throws and is caught, and also for
        // unparsable text such as abc, so a stored -1 cannot be told apart from failure.
        int rtvalue = -1;
        if(name == null || name.length()<=0)
            return rtvalue;

        String sss = (String)super.get(name.toUpperCase());
        try {
            rtvalue = Integer.parseInt(sss);
        } catch(Exception e){}

        return rtvalue;
    }

    public float getReportparamToFloat(String name) {
        float rtvalue = -1;
        if(name == null || name.length()<=0)
            return rtvalue;

        String sss = (String)super.get(name.toUpperCase());
        try {
            rtvalue = Float.parseFloat(sss);
        } catch(Exception e){}

        return rtvalue;
    }

    public boolean getReportparamToBool(String name) {
        boolean rtvalue = false;
        if(name == null || name.length()<=0)
            return rtvalue;

        // Only true in any case, or 1, counts as true, so the True written by the boolean setter
        // reads back as true while yes or 0 give false.
        String sss = (String)super.get(name.toUpperCase());
        try {
            if("true".equalsIgnoreCase(sss))
                rtvalue = true;
            if("1".equalsIgnoreCase(sss))
                rtvalue = true;

        } catch(Exception e){}
        return rtvalue;
    }

    public void removeReportparam(String name){
        if(name == null || name.length()<=0)
            return;
        super.remove(name.toUpperCase());
    }

    /**
     * 读取报表参数值，该值可以经过项目参数定义中的规则处理。
     * @see getReportparam
     * @param paramName 报表参数名。
     * @param withFilter 是否进行规则处理。
     * @return 参数值，withFilter 为 true 时为经过规则处理的值。
     */
    public String getParamValue(String paramName, boolean withFilter) {
        if (paramName != null && paramName.length() > 0) {
            ParamFilter pf = null;
            // The lookup upper-cases the name, but the filter below is fetched with the name
            // exactly as passed.
            String val = (String) this.get(paramName.toUpperCase());

            if (withFilter == false)
                return val;

            //这里调用的参数引擎来自项目参数定义中的同名型。
            ReportProjectManager rpm = ReportProjectManager.getInstance();
            try {
                pf = rpm.getReportItem(paramName);
                if (pf != null)
                    val = pf.filterValue(val);
            } catch (Exception e) {
                // If fetching or applying the filter throws, the trace is printed and the
                // unfiltered value is returned.
                e.printStackTrace();
            }
            return val;
        }

        return null;
    }

    /**
     * 枚举全部参数名。
     * @return Enumeration 枚举类型，可以调用 hasMoreElements 判断是否有下一个成员。
     */
    public Enumeration getParamNames() {

        // Names enumerate in their stored upper-case form.
        return super.keys();
    }
}

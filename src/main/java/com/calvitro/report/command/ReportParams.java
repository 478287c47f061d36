/*
 * Holds report parameters as a Properties table: every put and get method upper-cases the name, so
 * lookups through them ignore case. initRequestParams copies HTTP request parameters in. It
 * converts each value's charset, joins repeated values with commas and strips a "sys_" prefix
 * before storing. paramsToURLstring turns the table into a query string, and paramsToMd5string
 * hashes that string. getParamValue can also pass a value through the ParamAccess that
 * ProjectManager finds for the name.
 */
package com.calvitro.report.command;

import com.calvitro.license.CodecUtils;
import com.calvitro.Oo0O0oo0Oo000oOooo0Oo0.reports.ParamAccess;
import com.calvitro.Oo0O0oo0Oo000oOooo0Oo0.reports.ProjectManager;
import com.calvitro.engine.control.autoclass.MD5;
import com.calvitro.report.SysReportsParamsFace;

import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * 报表参数信息
 *
 */
public class ReportParams
        extends Properties
        implements SysReportsParamsFace {

    public ReportParams() {
        super();
    }

//将Http请求参数整体压入Properties.需要考虑字符集问题
    public void initRequestParams(HttpServletRequest request) {
        // Defaults the conversion to ISO-8859-1 in and GB2312 out.
        initRequestParams(request, "ISO-8859-1", "GB2312");
    }

    public void initRequestParams(final HttpServletRequest request,
                                  final String fromCharset, final String CharsetTo) {

        Enumeration paramnames = request.getParameterNames();
        String paramname = null;
        String paramvalue = null;
        String tmpvalue = null;
        String[] pvalues = null;
        while (paramnames.hasMoreElements()) {
            paramname = (String) paramnames.nextElement();

            if (paramname == null) paramname = "NoParam";

            // Values are fetched with the name as the request gave it, before it is lower-cased
            // below.
            pvalues = request.getParameterValues(paramname);
            paramvalue = null;

            // Lower-casing here makes the "sys_" test below ignore case; putReportparam
            // upper-cases the name again when storing.
            paramname = paramname.toLowerCase();
            // Each value is converted, then joined with commas, so values "a" and "b" give "a,b".
            // An empty array leaves paramvalue null, and putReportparam then stores nothing.
            for (int i = 0; i <= pvalues.length - 1; i++) {
                tmpvalue = pvalues[i];
                tmpvalue = CodecUtils.CodeTran(tmpvalue, fromCharset, CharsetTo);

                if (paramvalue == null) {
                    paramvalue = tmpvalue;
                } else {
                    paramvalue = paramvalue + "," + tmpvalue;
                }

            } //end for

            // Both "SYS_DATE" and "date" end up stored as "DATE", so whichever the enumeration
            // reaches last replaces the other.
            if (paramname.startsWith("sys_")) {
                paramname = paramname.substring(4);
            }
            this.putReportparam(paramname, paramvalue);

        } //end while
    }

//将参数转成URL字符串的形式:name1=value1&name2=value2&name3=value3
    public String paramsToURLstring() {
        String res = null;
        // Pairs come out in the Hashtable's key enumeration order, not insertion order, so the
        // same entries need not always yield the same string.
        Enumeration paramnams = this.keys();
        String name, value;
        while (paramnams.hasMoreElements()) {
            name = (String) paramnams.nextElement();
            value = (String) this.get(name);

            if (res == null)
                res = name + "=" + value;
            else
                res = res + "&" + name + "=" + value;
        }

        // An empty table gives "", and {A=1,B=2} gives "?A=1&B=2" (or "?B=2&A=1"), with the
        // leading "?" ready to append to a URL.
        if (res == null)
            res = "";
        else
            res = "?" + res;

        return res;
    }

    /**
     * Hashes the exact query string, leading "?" included, so the digest changes whenever a name,
     * value or key order changes; an empty table hashes "".
     */
    public String paramsToMd5string() {
        String res = this.paramsToURLstring();
        MD5 md5 = new MD5();

        res = md5.getMD5ofStr(res);

        return res;
    }

    /**
     *
     * @param paramname String
     * @param paramvalue int
     */
    public void putReportparam(String paramname, int paramvalue) {
        // Null or empty names are ignored silently; the same guard appears in every accessor
        // below.
        if (paramname == null || paramname.length() <= 0) {

            return;
        }

        this.put(paramname.toUpperCase(), Integer.toString(paramvalue));
    }

    /**
     *
     * @param paramname String
     * @param paramvalue String
     */
    public void putReportparam(String paramname, String paramvalue) {

        if (paramname == null || paramname.length() <= 0) {

            return;
        }

        // Null values are dropped here, because Hashtable.put throws NullPointerException for a
        // null value.
        if (paramvalue == null) {

            return;
        }
        this.put(paramname.toUpperCase(), paramvalue);
    }

    /**
     *
     * @param paramname String
     * @param paramvalue float
     */
    public void putReportparam(String paramname, float paramvalue) {
        if (paramname == null || paramname.length() <= 0) {
            return;
        }

        this.put(paramname.toUpperCase(), Float.toString(paramvalue));
    }

    /**
     *
     * @param paramname String
     * @param paramvalue boolean
     */
    public void putReportparam(String paramname, boolean paramvalue) {
        if (paramname == null || paramname.length() <= 0) {
            return;
        }
        // Booleans are stored as "True"/"False"; getReportparamToBool compares ignoring case, so a
        // stored true reads back as true.
        if (paramvalue == true) {
            this.put(paramname.toUpperCase(), "True");
        } else {
            this.put(paramname.toUpperCase(), "False");
        }
    }

    /**
     * 获取指定名参数的值
     *
     * @param paramname String
     * @return String
     */
    public String getReportparam(String paramname) {
        if (paramname == null || paramname.length() <= 0) {
            return null;
        }
        String resstr = (String) this.get(paramname.toUpperCase());
        return resstr;
    }

    /**
     * 以整形的方式获取指定参数
     *
     * @param paramname String
     * @return int
     */
    public int getReportparamToInt(String paramname) {
        if (paramname == null || paramname.length() <= 0) {
            return -1;
        }
        String resstr = (String) this.get(paramname.toUpperCase());
        // A missing name makes parseInt(null) throw, and the throw is caught, so absent,
        // non-numeric and a stored "-1" all return -1.
        try {
            return Integer.parseInt(resstr);
        } catch (Exception e) {
            return -1;
        }

    }

    /**
     * 以浮点形式获取指定参数
     *
     * @param paramname String
     * @return float
     */
    public float getReportparamToFloat(String paramname) {
        if (paramname == null || paramname.length() <= 0) {
            return -1f;
        }
        String resstr = (String) this.get(paramname.toUpperCase());
        // As with the int form, an absent or unparsable value returns -1f, which callers cannot
        // tell apart from a stored -1.
        try {
            return Float.parseFloat(resstr);
        } catch (Exception e) {
            return -1f;
        }

    }

    /**
     * 以布尔形式获取指定参数
     *
     * @param paramname String
     * @return boolean
     */
    public boolean getReportparamToBool(String paramname) {
        if (paramname == null || paramname.length() <= 0) {
            return false;
        }
        String resstr = (String) this.get(paramname.toUpperCase());
        try {
            boolean bres = false;

            // Only "true" in any case, or "1", count as true; "yes", "0" or a missing value give
            // false. A null resstr gives false without throwing, because equalsIgnoreCase(null)
            // returns false.
            if ("true".equalsIgnoreCase(resstr)) {
                bres = true;
            }

            if ("1".equalsIgnoreCase(resstr)) {
                bres = true;
            }

            return bres;
        } catch (Exception e) {
            return false;
        }

    }

    public void removeReportparam(String paramname) {
        if (paramname == null || paramname.length() <= 0) {
            return;
        }
        this.remove(paramname.toUpperCase());

    }

    /**
     * 获取转化后参数值
     *
     * @param paramname String
     * @return String
     */
    public String getParamValue(String paramname, boolean useAccesscode) {

        if (paramname == null || paramname.length() <= 0) {
            return null;
        }

        // The value is read under the upper-cased name, but the definition below is looked up with
        // the name exactly as passed.
        String pvalue = (String) this.get(paramname.toUpperCase());
        ParamAccess paramaccess = null;
        if (useAccesscode) {
            ProjectManager projectmanager = ProjectManager.getInstance();
            try {
                // The value is decoded only if a definition is found. If the lookup or decode
                // throws, the stack trace is printed and the raw stored value is returned.
                paramaccess = projectmanager.findReportDefinition(paramname);
                if (paramaccess != null) {
                    pvalue = paramaccess.decodeValue(pvalue);
                }
            } catch (Exception e) {

                e.printStackTrace();
            }

        }
        return pvalue;
    }

    /**
     * 获取参数名列表
     *
     * @return Enumeration
     */
    public Enumeration getParamNames() {
        // Yields the stored keys, which are the upper-cased names when entries came through
        // putReportparam.
        return this.keys();
    }
}

/*
 * Holds report parameters as upper-cased keys with string values in a Properties table, filled
 * from an HTTP request or by typed put calls and read back as strings, ints, floats or booleans.
 * initRequestParams re-encodes and joins request values before storing them through
 * putReportparam, and paramsToURLstring and paramsToMd5string serialize the whole table.
 * getParamValue can also pass a value through the parameter definition that ReportProjectManager
 * finds.
 */
package com.calvitro.maxreports.project;

import com.calvitro.Oo0O0OOO0o0000o0o0oo00.report.Param;
import com.calvitro.Oo0O0OOO0o0000o0o0oo00.report.ReportProjectManager;
import com.calvitro.report.io.ConfigUtil;
import com.calvitro.engine.control.autoclass.MD5;
import com.calvitro.report.SysReportsParamsFace;

import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class ReportParams extends Properties implements SysReportsParamsFace {
    public void initRequestParams(HttpServletRequest request) {
        // Defaults to re-encoding from ISO-8859-1 to GB2312.
        initRequestParams(request, "ISO-8859-1", "GB2312");
    }

    public void initRequestParams(HttpServletRequest request, String ioencoding, String oiencoding) {
        Enumeration e = request.getParameterNames();
        String param = null;
        while (e.hasMoreElements()) {
            param = (String) e.nextElement();
            if (param == null) param = "NoParam";
            String[] paramv = request.getParameterValues(param);
            String sparamv = null;

            // Lower-casing first lets the "sys_" check below match any casing, e.g. "SYS_Year"
            // becomes "year" and is finally stored as "YEAR".
            param = param.toLowerCase();

            // Several values for one name are re-encoded one by one and joined with commas, e.g.
            // values "a" and "b" give "a,b".
            for (int i = 0; i <= (paramv.length - 1); i++) {
                String pv = paramv[i];
                pv = ConfigUtil.CodeTran(pv, ioencoding, oiencoding);
                if (sparamv == null) {
                    sparamv = pv;
                } else {
                    sparamv = sparamv + "," + pv;
                }
            }
            //save to reportparams
            if (param.startsWith("sys_")) param = param.substring(4);
            // If the parameter had no values, sparamv stays null and putReportparam stores
            // nothing.
            putReportparam(param, sparamv);
        }
    }

    public String paramsToURLstring() {
        //'==================================================
        //'功能：  将参数列表转化成URL参数格式的字符串
        //'==================================================
        String sResult = null, sParam = null, sParv = null;
        // Pairs come out in the table's key enumeration order, not insertion order.
        Enumeration dEnu = this.keys();
        while (dEnu.hasMoreElements()) {
            sParam = (String) dEnu.nextElement();
            sParv = (String) this.get(sParam);
            if (sResult == null) {
                sResult = sParam + "=" + sParv;
            } else {
                sResult = sResult + "&" + sParam + "=" + sParv;
            }
        }
        // An empty table gives an empty string; otherwise the result starts with "?", e.g.
        // "?A=1&B=x".
        if (sResult == null) {
            sResult = "";
        } else {
            sResult = "?" + sResult;
        }
        return sResult;
    }

    public String paramsToMd5string() {
    	//'==================================================
        //'功能：  将参数列表转化成URL参数格式的字符串再转化成MD5
        //'==================================================
        String sParam = paramsToURLstring();

        MD5 md5 = new MD5();
        // Hashes exactly the string from paramsToURLstring, including its leading "?" and the
        // enumeration order of the pairs.
        sParam = md5.getMD5ofStr(sParam);
        return sParam;
    }

    /**
     * 参数赋值-INT
     *
     * @param sParam java.lang.String
     * @param iParv  int
     */
    public void putReportparam(String sParam, int iParv) {
        // Null or empty names are ignored; names are stored upper-cased, so every getter and
        // remove call matches regardless of case.
        if (sParam == null) return;
        if (sParam.length() <= 0) return;
        super.put(sParam.toUpperCase(), Integer.toString(iParv));
    }

    /**
     * 参数赋值-STRING
     *
     * @param sParam java.lang.String
     * @param sParv  java.lang.String
     */
    public void putReportparam(String sParam, String sParv) {
        if (sParam == null) return;
        if (sParam.length() <= 0) return;
        // A null value is dropped rather than stored, because the Hashtable behind Properties
        // rejects null values.
        if (sParv == null) return;
        super.put(sParam.toUpperCase(), sParv);
    }

    /**
     * 参数赋值-FLOAT
     *
     * @param sParam java.lang.String
     * @param fParv  float
     */
    public void putReportparam(String sParam, float fParv) {
        if (sParam == null) return;
        if (sParam.length() <= 0) return;
        super.put(sParam.toUpperCase(), Float.toString(fParv));
    }

    /**
     * 参数赋值-BOOLEAN
     *
     * @param sParam java.lang.String
     * @param bParv  boolean
     */
    public void putReportparam(String sParam, boolean bParv) {
        if (sParam == null) return;
        if (sParam.length() <= 0) return;
        // Stored as "True" or "False", which getReportparamToBool reads back as expected because
        // it compares ignoring case.
        if (bParv)
            super.put(sParam.toUpperCase(), "True");
        else
            super.put(sParam.toUpperCase(), "False");
    }

    /**
     * 参数取值-STRING
     *
     * @param sParam java.lang.String
     */
    public String getReportparam(String sParam) {
        if (sParam == null) return null;
        if (sParam.length() <= 0) return null;
        return (String) super.get(sParam.toUpperCase());
    }

    /**
     * 参数取值-INT
     *
     * @param sParam java.lang.String
     */
    public int getReportparamToInt(String sParam) {
        if (sParam == null) return -1;
        if (sParam.length() <= 0) return -1;
        String sParv = (String) super.get(sParam.toUpperCase());
        // -1 is returned for a null or empty name, a missing key or non-integer text, so it cannot
        // be told apart from a stored -1.
        int iParv = -1;
        try {
            iParv = Integer.parseInt(sParv);
        } catch (Exception e) {
            iParv = -1;
        }
        return iParv;
    }

    /**
     * 参数取值-FLOAT
     *
     * @param sParam java.lang.String
     */
    public float getReportparamToFloat(String sParam) {
        if (sParam == null) return -1;
        if (sParam.length() <= 0) return -1;
        String sParv = (String) super.get(sParam.toUpperCase());
        // Same -1 fallback as the int getter, e.g. "abc" or a missing key both give -1.0.
        float fParv = -1;
        try {
            fParv = Float.parseFloat(sParv);
        } catch (Exception e) {
            fParv = -1;
        }
        return fParv;
    }

    /**
     * 参数取值-BOOLEAN
     *
     * @param sParam java.lang.String
     */
    public boolean getReportparamToBool(String sParam) {
        if (sParam == null) return false;
        if (sParam.length() <= 0) return false;
        String sParv = (String) super.get(sParam.toUpperCase());
        //如果是true或者1,表示为true
        boolean bParv = false;
        try {
            // Only "true" or "1", in any case, count as true; a missing key compares as false.
            if ("true".equalsIgnoreCase(sParv)) bParv = true;
            if ("1".equalsIgnoreCase(sParv)) bParv = true;
        } catch (Exception e) {
            bParv = false;
        }
        return bParv;
    }

    /**
     * 移除参数行
     *
     * @param sParam java.lang.String
     */
    public void removeReportparam(String sParam) {
        if (sParam == null) return;
        if (sParam.length() <= 0) return;
        super.remove(sParam.toUpperCase());
    }

    /**
     * With raw false the stored string is returned unchanged; with raw true it is passed through
     * convertValue of the definition found for paramName.
     */
    public String getParamValue(String paramName, boolean raw) {
        if (paramName == null || paramName.length() <= 0) {
            return null;
        }
        String s = (String) this.get(paramName.toUpperCase());
        if (!raw) {
            return s;
        }
        ReportProjectManager rpm = ReportProjectManager.getInstance();
        Param rdef = null;
        try {
            // The definition lookup uses paramName as passed, not upper-cased; any exception is
            // printed and the unconverted value is returned.
            rdef = rpm.findReportDefinition(paramName);
            if (rdef != null) {
                s = rdef.convertValue(s);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Yields the upper-cased stored keys.
     */
    public Enumeration getParamNames() {
        return super.keys();
    }
}

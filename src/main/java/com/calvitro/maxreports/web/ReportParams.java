/*
 * Collects report parameters in a Properties table, upper-casing every key passed through
 * putReportparam so that names are matched without regard to case. initRequestParams copies each
 * HTTP request parameter in through the String putReportparam, joining repeated values and
 * dropping a sys_ prefix. The typed getters parse the stored strings back, falling back to -1 or
 * false. getParamValue can also format a value through the parameter info that ReportManager holds
 * for the name.
 */
package com.calvitro.maxreports.web;

import com.calvitro.maxreports.core.ParamInfo;
import com.calvitro.maxreports.core.ReportManager;
import com.calvitro.report.SysReportsParamsFace;
import com.calvitro.report.util.SysReportEncodeUtil;

import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class ReportParams extends Properties implements SysReportsParamsFace
{
    /**
     * Adds to the table rather than clearing it, so a request with no parameters leaves earlier
     * entries as they are.
     */
    public void initRequestParams(HttpServletRequest request)
    {
        Enumeration e = request.getParameterNames();
        String vParamName = null;
        String vParamValue = null;
        while (e.hasMoreElements())
        {
            vParamName = (String) e.nextElement();
            if (vParamName == null)
            {
                vParamName = "NoParam";
            }
            String ParamValues[] = request.getParameterValues(vParamName);
            int ParamValueNum = ParamValues.length;
            // Reset for each name so the values of the previous parameter are not carried into
            // this one's join.
            vParamValue = null;
            vParamName = vParamName.toLowerCase();
            // multiple values of one parameter are joined with commas
            for (int i = 0; i <= ParamValueNum - 1; i++)
            {
                // Values a and b of one name become "a,b" after conversion; a parameter with no
                // values leaves vParamValue null, which putReportparam then skips.
                if (vParamValue == null)
                {
                    vParamValue = SysReportEncodeUtil.ISOToGB(ParamValues[i]);
                }
                else
                {
                    vParamValue = vParamValue + "," + SysReportEncodeUtil.ISOToGB(ParamValues[i]);
                }
            }
            // system parameters are stored without their "sys_" prefix
            if (vParamName.startsWith("sys_"))
            {
                // sys_user is stored as USER, so it replaces, or is replaced by, a plain user
                // parameter depending on enumeration order.
                vParamName = vParamName.substring(4);
            }
            this.putReportparam(vParamName, vParamValue);
        }
    }
    /**
     * Each overload ignores a null or empty name and upper-cases the key, which matches the
     * upper-cased lookups in the getters.
     */
    public void putReportparam(String reportParam, int value)
    {
        if (reportParam != null && reportParam.length() > 0)
        {
            super.put(reportParam.toUpperCase(), Integer.toString(value));
        }
    }

    public void putReportparam(String reportParam, String value)
    {
        if (reportParam != null && reportParam.length() > 0)
        {
            // Hashtable rejects null values, so a null is skipped and any earlier value under the
            // key is kept.
            if (value == null)
            {
                return;
            }
            super.put(reportParam.toUpperCase(), value);
        }
    }

    public void putReportparam(String reportParam, float value)
    {
        if (reportParam != null && reportParam.length() > 0)
        {
            super.put(reportParam.toUpperCase(), Float.toString(value));
        }
    }

    public void putReportparam(String reportParam, boolean value)
    {
        if (reportParam != null && reportParam.length() > 0)
        {
            if (value)
            {
                // True and False read back correctly through getReportparamToBool, since
                // Boolean.valueOf ignores case.
                super.put(reportParam.toUpperCase(), "True");
            }
            else
            {
                super.put(reportParam.toUpperCase(), "False");
            }
        }
    }

    public String getReportparam(String reportParam)
    {
        if (reportParam != null && reportParam.length() > 0)
        {
            return (String) super.get(reportParam.toUpperCase());
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns -1 for an empty name, a missing key or a non-numeric value, so a stored -1 cannot be
     * told apart from these cases.
     */
    public int getReportparamToInt(String reportParam)
    {
        if (reportParam != null && reportParam.length() > 0)
        {
            Object obj = super.get(reportParam.toUpperCase());
            int i = 0;
            try
            {
                i = Integer.parseInt((String) obj);
            }
            catch (Exception ex)
            {
                i = -1;
            }
            return i;
        }
        else
        {
            return -1;
        }
    }

    /**
     * Same fallback as the int getter: "2.5" gives 2.5, while a missing or unparsable value gives
     * -1.
     */
    public float getReportparamToFloat(String reportParam)
    {
        if (reportParam != null && reportParam.length() > 0)
        {
            Object obj = super.get(reportParam.toUpperCase());
            float i = 0;
            try
            {
                i = Float.parseFloat((String) obj);
            }
            catch (Exception ex)
            {
                i = -1;
            }
            return i;
        }
        else
        {
            return -1;
        }
    }

    public boolean getReportparamToBool(String reportParam)
    {
        if (reportParam != null && reportParam.length() > 0)
        {
            Object obj = super.get(reportParam.toUpperCase());
            boolean b = false;
            try
            {
                // Only a case-insensitive "true" gives true; null and any other text give false.
                b = Boolean.valueOf((String) obj).booleanValue();
            }
            catch (Exception ex)
            {
                b = false;
            }
            return b;
        }
        else
        {
            return false;
        }
    }

    public void removeReportparam(String reportParam)
    {
        if (reportParam != null && reportParam.length() > 0)
        {
            super.remove(reportParam.toUpperCase());
        }
    }

    /**
     * With SupportCode false, returns the raw stored string; otherwise the value goes through the
     * ParamInfo that ReportManager returns for the name, if there is one.
     */
    public String getParamValue(String ParamName, boolean SupportCode)
    {
        String d = null;
        if (ParamName != null && ParamName.length() > 0)
        {
            Object Value = this.get(ParamName.toUpperCase());
            d = (String) Value;
            if (!SupportCode)
            {
                return d;
            }
            else
            {
                {
                    ParamInfo pInfo = null;
                    ReportManager rptManager = ReportManager.getInstance();
                    try
                    {
                        // The lookup uses the name as given, not upper-cased like the table key;
                        // on any exception the trace is printed and the unformatted value is
                        // returned.
                        pInfo = rptManager.getParam2(ParamName);
                        if (pInfo != null)
                        {
                            d = pInfo.formatValue(d);
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    return d;
                }
            }
        }
        else
        {
            return null;
        }
    }
    /**
     * Names come back upper-cased and, for sys_ request parameters, without the prefix.
     */
    public Enumeration getParamNames()
    {
        return super.keys();
    }
}

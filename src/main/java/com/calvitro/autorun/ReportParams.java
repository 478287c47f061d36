/*
 * Holds report parameters in a Properties table whose keys are stored uppercased, because every
 * put, get and remove uppercases its key; lookups therefore ignore case. initRequestParams fills
 * the table from an HTTP request, buildQueryString writes it back out as a query string, and
 * getParamValue can pass a value through the registry's matching parameter record. The typed
 * putters store text, and the typed getters parse it back with fixed fallbacks.
 */
package com.calvitro.autorun;

import com.calvitro.autorun.model.ProjectRegistry;
import com.calvitro.autorun.model.ReportParam;
import com.calvitro.report.SysReportsParamsFace;
import com.calvitro.report.util.SysReportEncodeUtil;

import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class ReportParams extends Properties implements SysReportsParamsFace {

	public void initRequestParams(HttpServletRequest request) {
		Enumeration en = request.getParameterNames();
		String key = null;
		String value = null;
		while (en.hasMoreElements()) {
			key = (String) en.nextElement();
			// A null name is replaced by "NoParam", which is finally stored as "NOPARAM".
			if (key == null)
				key = "NoParam";
			String[] paramArray = request.getParameterValues(key);
			value = null;
			// The name is lowercased first so the "sys_" test below matches any case; for example
			// "SYS_Date" becomes "sys_date", then "date", and is stored as "DATE".
			key = key.toLowerCase();
			// Each value of a repeated parameter is converted by ISOToGB and joined with commas,
			// so values x and y give "x,y"; a parameter with no values leaves value null and is
			// not stored.
			for (int i = 0; i <= paramArray.length - 1; i++) {
				if (value == null) {
					value = SysReportEncodeUtil.ISOToGB(paramArray[i]);
				} else {
					value += "," + SysReportEncodeUtil.ISOToGB(paramArray[i]);
				}
			}

			if (key.startsWith("sys_")) { // 剔除参数关键字
				key = key.substring(4);
			}
			// A bare "sys_" name shrinks to an empty key, which putReportparam drops.
			this.putReportparam(key, value);
		}
	}

	public String buildQueryString() {
		String r = null;
		String key;
		String data;
		// Order follows the table's key enumeration, not the order of insertion; keys and values
		// are joined exactly as stored, so {A=1, B=2} gives "?A=1&B=2" or "?B=2&A=1", and an empty
		// table gives "" with no "?".
		for (Enumeration e = keys(); e.hasMoreElements();) {
			key = (String) e.nextElement();
			data = (String) get(key);
			if (r == null) {
				r = key + "=" + data;
			} else {
				r += "&" + key + "=" + data;
			}
		}
		if (r == null) {
			r = "";
		} else {
			r = "?" + r;
		}
		return r;
	}

	public void putReportparam(String key, int value) {
		if (key == null || key.length() <= 0)
			return;
		super.put(key.toUpperCase(), Integer.toString(value));

	}

	public void putReportparam(String key, String value) {
		if (key == null || key.length() <= 0)
			return;
		// A null value is skipped because a Hashtable-based Properties throws on null values.
		if (value == null)
			return;
		super.put(key.toUpperCase(), value);
	}

	public void putReportparam(String key, float value) {
		if (key == null || key.length() <= 0)
			return;
		super.put(key.toUpperCase(), Float.toString(value));
	}

	public void putReportparam(String key, boolean flag) {
		if (key == null || key.length() <= 0)
			return;
		// Stored as "True" or "False"; getReportparamToBool reads these back correctly because
		// Boolean.parseBoolean ignores case.
		if (flag) {
			super.put(key.toUpperCase(), "True");
		} else {
			super.put(key.toUpperCase(), "False");
		}
	}

	public String getReportparam(String key) {
		if (key == null || key.length() <= 0)
			return null;
		return (String) super.get(key.toUpperCase());
	}

	/**
	 * Returns -1 for an empty key, a missing value or text that does not parse, so a stored -1
	 * cannot be told apart from these cases.
	 */
	public int getReportparamToInt(String key) {
		if (key == null || key.length() <= 0)
			return -1;
		String value = (String) super.get(key.toUpperCase());
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
		}
		return -1;
	}

	public float getReportparamToFloat(String key) {
		if (key == null || key.length() <= 0)
			return -1;
		String value = (String) super.get(key.toUpperCase());
		try {
			return Float.parseFloat(value);
		} catch (Exception e) {
		}
		return -1;
	}

	/**
	 * Boolean.parseBoolean never throws, and a missing value gives false.
	 */
	public boolean getReportparamToBool(String key) {
		if (key == null || key.length() <= 0)
			return false;
		String value = (String) super.get(key.toUpperCase());
		try {
			return Boolean.parseBoolean(value);
		} catch (Exception e) {
		}
		return false;
	}

	public void removeReportparam(String key) {
		if (key == null || key.length() <= 0)
			return;
		super.remove(key.toUpperCase());
	}

	public String getParamValue(String aProgram, boolean decode) {
		String paramValue = null;
		if (aProgram == null || aProgram.length() <= 0)
			return null;
		paramValue = (String) this.get(aProgram.toUpperCase());
		if (!decode) {
			return paramValue;
		}
		ProjectRegistry commConfig = ProjectRegistry.getInstance();
		try {
			// The record is looked up by the name in its given case, not uppercased; if
			// formatValue throws, paramValue keeps the raw stored value.
			ReportParam p = commConfig.findRecord(aProgram);
			if (p != null) {
				paramValue = p.formatValue(paramValue);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return paramValue;
	}

	public Enumeration getParamNames() {
		// The names returned are the uppercased stored keys.
		return super.keys();
	}
}

/*
 * Gives read access to a system reports record by wrapping matching entries from its first report
 * and parameter lists. It falls back to fixed values when no record was passed in: version "10",
 * product type "probational", a count of 0 and null lookups. The constructor casts the given
 * object, so any other type fails there.
 */
package com.calvitro.Oo0O0oo0Oo000oOooo0Oo0.reports;

import com.calvitro.core.system.LicenseMode;
import com.calvitro.engine.control.autoclass.ParamTypeImpl;
import com.calvitro.engine.control.autoclass.ReportTypeImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;

public class SysReportsWrapper {
	private SysReportsImpl sysReports = null;
	private String rootPath = null;

	public SysReportsWrapper(String rootPath, Object sysReports) {
		this.rootPath = rootPath;
		this.sysReports = (SysReportsImpl) sysReports;
	}

	/**
	 * The match ignores case, and the first hit in the 1-based list wins.
	 */
	public ReportWrapper getReport(String name) {
		if (sysReports == null)
			return null;

		for (int i = 1; i <= sysReports.getReports(1).get_$ReportCount(); i++) {
			if (sysReports.getReports(1).getReport(i).getName().equalsIgnoreCase(name)) {
				return new ReportWrapper(rootPath, sysReports, (ReportTypeImpl) sysReports.getReports(1).getReport(i));
			}
		}

		return null;
	}

	public ReportWrapper getReport(int i) {
		if (sysReports == null)
			return null;

		// the report list is 1-based, the given index is 0-based
		if (i + 1 < 1 || i + 1 > sysReports.getReports(1).get_$ReportCount())
			return null;

		return new ReportWrapper(rootPath, sysReports, (ReportTypeImpl) sysReports.getReports(1).getReport(i + 1));
	}

	public int getReportCount() {
		if (sysReports == null)
			return 0;

		return sysReports.getReports(1).get_$ReportCount();
	}

	/**
	 * Parameters are matched the same way, by case-insensitive name, and the first match is
	 * returned.
	 */
	public ParamAccess getParam(String name) {
		if (sysReports == null)
			return null;

		for (int i = 1; i <= sysReports.getParams(1).get_$ParamCount(); i++) {
			if (sysReports.getParams(1).getParam(i).getName().equalsIgnoreCase(name)) {
				return new ParamAccess((ParamTypeImpl) sysReports.getParams(1).getParam(i));
			}
		}

		return null;
	}

	public String getSysVersion() {
		if (sysReports == null)
			return "10";

		return sysReports.getSysversion();
	}

	/**
	 * Trial mode overrides whatever product type the record holds.
	 */
	public String getProductType() {
		if (sysReports == null)
			return "probational";

		if (LicenseMode.isTrialMode()) {
			return "probational";
		}

		return sysReports.getProductType();
	}
}

/*
 * Looks up reports and parameters in a sysReports tree under the object's lock, wrapping matches
 * in AutoRunReport or ParamFilter. The tree's lists are counted from 1, and name matching ignores
 * case and returns the first hit. A missing tree or no match gives null, or 0 for the count.
 */
package com.calvitro.app.data;

import com.calvitro.report.config.SoftdogConfig;
import com.calvitro.engine.control.autoclass.ParamTypeImpl;
import com.calvitro.engine.control.autoclass.ReportTypeImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;

public class ReportCollection {
	private SysReportsImpl sysReports=null;
	private String baseName=null;

	public ReportCollection(String baseName,Object sysReports) {
		this.baseName=baseName;
		// The cast throws ClassCastException at construction when the object is not a
		// SysReportsImpl.
		this.sysReports=(SysReportsImpl)sysReports;
	}

	public synchronized AutoRunReport getReport(String reportname) {
		if (this.sysReports == null) return null;

		for (int i = 1; i <= this.sysReports.getReports(1).get_$ReportCount(); i++) {
			if (this.sysReports.getReports(1).getReport(i).getName()
					.equalsIgnoreCase(reportname)) {
				return new AutoRunReport(this.baseName,sysReports,(ReportTypeImpl)this.sysReports.getReports(1).getReport(i));
			}
		}
		return null;
	}

	public synchronized AutoRunReport getReport(int index) {
		if (this.sysReports == null) {
			return null;
		}

		// The index is 0-based: with three reports, index 0 gives report 1 and index 2 gives
		// report 3, while 3 or -1 give null.
		if ((index + 1 < 1) || (index + 1 > this.sysReports.getReports(1).get_$ReportCount())) {
			return null;
		}
		return new AutoRunReport(this.baseName,sysReports,(ReportTypeImpl)this.sysReports.getReports(1).getReport(index + 1));
	}

	public synchronized int getReportCount() {
		if (this.sysReports == null) return 0;
		return this.sysReports.getReports(1).get_$ReportCount();
	}

	public synchronized ParamFilter getParam(String paramName) {
		if (this.sysReports == null) return null;

		for (int i = 1; i <= this.sysReports.getParams(1).get_$ParamCount(); i++) {
			if (this.sysReports.getParams(1).getParam(i).getName()
					.equalsIgnoreCase(paramName)) {
				return new ParamFilter((ParamTypeImpl)this.sysReports.getParams(1).getParam(i));
			}
		}
		return null;
	}

	public String getSysVersion() {
		if (this.sysReports == null) return "10";
		return this.sysReports.getSysversion();
	}
	/**
	 * The product type comes from the tree only when a tree exists and the license is not a trial;
	 * otherwise the result is "probational".
	 */
	public String getEffectiveProductType() {
		if (this.sysReports == null) return "probational";
		if (!SoftdogConfig.isTrialLicense()) return this.sysReports.getProductType();
		return "probational";
	}
}

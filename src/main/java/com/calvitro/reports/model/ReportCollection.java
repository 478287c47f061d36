/*
 * Looks up reports and parameters in a report set by name or by position, wrapping each hit in a
 * new ReportDefinition or ParamInfo. Every method tolerates a missing report set and returns null,
 * zero or a fixed default instead.
 */
package com.calvitro.reports.model;

import com.calvitro.codec.transform.SoftdogSettings;
import com.calvitro.engine.control.autoclass.ParamTypeImpl;
import com.calvitro.engine.control.autoclass.ReportTypeImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;

public class ReportCollection
{
	private SysReportsImpl sysReports = null;
	private String reportKey = null;

	public ReportCollection(String _reportKey, Object _sysReports)
	{
		reportKey = _reportKey;
		// The cast lets a null argument through, and the null checks in each method rely on that.
		sysReports = (SysReportsImpl) _sysReports;
	}

	public ReportDefinition getReport(String reportName)
	{
		if( sysReports == null )
			return null;
		for( int i=1; i<=sysReports.getReports(1).get_$ReportCount(); i ++ )
		{
			// Names match case-insensitively and the first match is returned; each call builds a
			// fresh ReportDefinition.
			if( sysReports.getReports(1).getReport(i).getName()
				.equalsIgnoreCase(reportName) )
			{
				return new ReportDefinition(reportKey
					, sysReports
					, (ReportTypeImpl) sysReports.getReports(1).getReport(i));
			}
		}
		return null;
	}

	public ReportDefinition getReport(int index)
	{
		if( sysReports == null )
			return null;
		// Callers pass a 0-based index while the report list is 1-based, so index 0 maps to entry
		// 1. An index equal to the count maps past the end and yields null.
		int i = index + 1;
		if( i<1
			|| i>sysReports.getReports(1).get_$ReportCount() )
			return null;
		return new ReportDefinition(reportKey
					, sysReports
					, (ReportTypeImpl) sysReports.getReports(1).getReport(i));
	}

	public int getReportCount()
	{
		if( sysReports == null ) return 0;
		return sysReports.getReports(1).get_$ReportCount();
	}

	public ParamInfo getParam(String paramName)
	{
		if( sysReports == null )
			return null;
		for( int i=1; i<=sysReports.getParams(1).get_$ParamCount(); i ++ )
		{
			if( sysReports.getParams(1).getParam(i).getName()
				.equalsIgnoreCase(paramName) )
			{
				return new ParamInfo((ParamTypeImpl) sysReports.getParams(1).getParam(i));
			}
		}
		return null;
	}

	public String getSysVersion()
	{
		if( sysReports == null )
			return "10";
		return sysReports.getSysversion();
	}

	public String getProductType()
	{
		if( sysReports == null )
			return "probational";
		// The stored product type is returned only when isSoftdogPresent reports false; otherwise
		// the answer is "probational".
		if( ! SoftdogSettings.isSoftdogPresent() )
			return sysReports.getProductType();
		else
			return "probational";
	}

}

/*
 * Wraps one data source definition together with the report set that owns it, giving the report
 * engine its names, type, database and Base64-encoded description. It also walks the source's data
 * parameters with a shared cursor. resetReportParamIndex sets the cursor to the first entry, the
 * dataParam and currentParam methods read the entry under it, and nextReportParam advances it.
 * currentParam matches a data parameter to the report-level parameter of the same name.
 */
package com.calvitro.reports.model;

import com.calvitro.reports.model.Tokenizer;
import com.calvitro.engine.control.autoclass.DataSourceTypeImpl;
import com.calvitro.engine.control.autoclass.ParamTypeImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;

import sun.misc.BASE64Decoder;

public class DataSourceWrapper
{
	private SysReportsImpl sysReports = null;
	private DataSourceTypeImpl dataSource = null;
	/**
	 * One decoder is kept per wrapper; decodedSourceDesc is synchronized, so only one thread at a
	 * time uses it.
	 */
	private BASE64Decoder decoder = new BASE64Decoder();
	/**
	 * Position in the 1-based data parameter list; it starts at 0, so resetReportParamIndex must
	 * run before any method that reads the current entry.
	 */
	private int reportParamIndex = 0;

	public DataSourceWrapper(SysReportsImpl _sysReports
		, DataSourceTypeImpl _dataSource)
	{
		sysReports = _sysReports;
		dataSource = _dataSource;
	}

	public synchronized String lowerSourceName()
	{
		String sourceName = dataSource.getSourceName();
		if( sourceName != null )
			sourceName = sourceName.toLowerCase();
		return sourceName;
	}

	public synchronized String getSourceInstanceName()
	{
		String result = dataSource.getSourceInstanceName();
		// A missing or empty instance name is replaced with the lowercased source name and stored
		// back, so a source named "Orders" answers "orders" now and on later calls.
		if( result == null || result.length() <= 0 )
		{
			dataSource.setSourceInstanceName( 
				lowerSourceName() );
		}
		return dataSource.getSourceInstanceName();
	}

	public synchronized void setSourceInstanceName(String sourceInstanceName)
	{
		dataSource.setSourceInstanceName(sourceInstanceName);
	}

	public String getExpandClass()
	{
		return dataSource.getExpandClass();
	}

	public void setExpandClass(String value)
	{
		dataSource.setExpandClass(value);
	}

	public synchronized String decodedSourceDesc()
	{
		try
		{
			// The text is decoded from Base64 and turned into a string with the platform default
			// charset; any failure prints the stack trace and yields an empty string.
			byte[] desc = decoder.decodeBuffer(
				dataSource.getsourceDesc() );
			return new String(desc);
		}
		catch(Exception e)
		{ e.printStackTrace(); return ""; }
	}

	public synchronized int sourceType()
	{
		return dataSource.getType();
	}

	public synchronized String parentSourceName()
	{
		return dataSource.getParentSourceName();
	}

	public synchronized String mastSourceName()
	{
		// Only the first master-source entry is consulted, here and in the two index getters
		// below, since these collections count from 1.
		return dataSource.getMastSource(1).getMastSourceName();
	}

	public synchronized String mastIndexName()
	{
		return dataSource.getMastSource(1).getMastIndexName();
	}

	public synchronized String detailIndexName()
	{
		return dataSource.getMastSource(1).getDetailIndexName();
	}
	
	public synchronized String useDataBase()
	{
		String result = dataSource.getUseDataBase();
		// A missing or empty database name falls back to "default".
		if( result == null || result.length() <= 0 )
			result = "default";
		return result;
	}

	public synchronized int dataParamCount()
	{
		return dataSource.getDataParams(1).get_$DataParamCount();
	}

	// true once the index has moved past the last data parameter
	public synchronized boolean hasMoreReportParams()
	{
		return reportParamIndex > dataSource.getDataParams(1).get_$DataParamCount();
	}

	private ParamTypeImpl findParam(String paramName) throws Exception
	{
		// Scans report parameters 1 through the count, matching names case-insensitively; the
		// first match wins, and null means no parameter has that name.
		for( int i=1; i<=sysReports.getParams(1).get_$ParamCount(); i ++ )
		{
			if( sysReports.getParams(1).getParam(i).getName()
				.equalsIgnoreCase(paramName) )
			{
				return (ParamTypeImpl) sysReports.getParams(1).getParam(i);
			}
		}
		return null;
	}

	public synchronized void resetReportParamIndex()
	{
		reportParamIndex = 1;
	}

	public synchronized void nextReportParam()
	{
		reportParamIndex ++;
	}

	public synchronized ParamInfo currentParam() throws Exception
	{
		String paramName = dataSource.getDataParams(1).getDataParam(reportParamIndex).getName();
		// The data parameter's name links it to the report parameter whose details ParamInfo
		// carries; param is null when no name matches.
		ParamTypeImpl param = findParam(paramName);
		return new ParamInfo(param);
	}

	public synchronized String dataParamName()
	{
		return dataSource.getDataParams(1).getDataParam(reportParamIndex).getName();
	}

	public synchronized String dataParamValue()
	{
		return dataSource.getDataParams(1).getDataParam(reportParamIndex).getValue();
	}

	// the data parameter type holds numeric parts separated by "_"
	public synchronized int dataParamFirstPart()
	{
		String s = dataSource.getDataParams(1).getDataParam(reportParamIndex).getType();
		Tokenizer tk = new Tokenizer(s);
		tk.setSeparator("_");
		s = tk.nextToken();
		try
		{
			// For a type of "3_2_1" this returns 3; any exception while parsing gives -1.
			return Integer.parseInt(s);
		}
		catch(Exception e)
		{
			return -1;
		}
	}

	public synchronized int dataParamSecondPart()
	{
		String s = dataSource.getDataParams(1).getDataParam(reportParamIndex).getType();
		Tokenizer tk = new Tokenizer(s);
		tk.setSeparator("_");
		s = tk.nextToken();
		// The first token is skipped, so for "3_2_1" the second part, 2, is parsed, with -1 on any
		// failure.
		s = tk.nextToken();
		try
		{
			return Integer.parseInt(s);
		}
		catch(Exception e)
		{
			return -1;
		}
	}

	public synchronized boolean dataParamThirdIsOne()
	{
		String s = dataSource.getDataParams(1).getDataParam(reportParamIndex).getType();
		Tokenizer tk = new Tokenizer(s);
		tk.setSeparator("_");
		s = tk.nextToken();
		s = tk.nextToken();
		s = tk.nextToken();
		try
		{
			// Only a third part that parses to exactly 1 gives true; "3_2_0" or an unparseable
			// part gives false.
			int v = Integer.parseInt(s);
			if( v == 1 ) return true;
			else return false;
		}
		catch(Exception e)
		{
			return false;
		}
	}

}

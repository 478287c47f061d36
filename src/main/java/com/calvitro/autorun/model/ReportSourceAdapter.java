/*
 * Exposes a report's data source and walks its parameter list with a 1-based cursor, paramIndex.
 * Most accessors read the data source, and some fill defaults: a lowercased source name, or the
 * database name "default". Callers call resetParamIndex, read the current* values and call
 * nextParam, until isParamsExhausted is true. getCurrentParam matches the current data-source
 * parameter by name against the report's own parameter definitions. Every method is synchronized
 * except the expand-class pair, since they share the cursor and the data source.
 */
package com.calvitro.autorun.model;

import com.calvitro.app.util.KeyValueParser;
import com.calvitro.engine.control.autoclass.DataSourceTypeImpl;
import com.calvitro.engine.control.autoclass.ParamTypeImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;

import sun.misc.BASE64Decoder;

public class ReportSourceAdapter {
	private SysReportsImpl reports = null;
	private DataSourceTypeImpl dataSource = null;
	private BASE64Decoder decoder = new BASE64Decoder();
	private int paramIndex = 0;

	public ReportSourceAdapter(SysReportsImpl reports,
			DataSourceTypeImpl dataSource) {
		this.reports = reports;
		this.dataSource = dataSource;
	}

	public synchronized String getLowerSourceName() {
		String name = dataSource.getSourceName();
		if (name != null)
			name = name.toLowerCase();
		return name;
	}

	public synchronized String getSourceInstanceName() {
		String instanceName = dataSource.getSourceInstanceName();
		// A missing instance name is filled from the lowercased source name and written back into
		// the data source, so later calls return the stored value.
		if (instanceName == null || instanceName.length() <= 0) {
			dataSource.setSourceInstanceName(getLowerSourceName());
		}
		return dataSource.getSourceInstanceName();
	}

	public synchronized void setSourceInstanceName(String instanceName) {
		dataSource.setSourceInstanceName(instanceName);
	}

    public String getExpandClass(){
      return dataSource.getExpandClass();
    }

    public void setExpandClass(String expandClass){
      dataSource.setExpandClass(expandClass);
    }

	public synchronized String getSourceDesc() {
		try {
			// The description is stored Base64-encoded and decoded with the platform default
			// charset. Any decoding failure prints the stack trace and yields "".
			byte[] bytes = decoder.decodeBuffer(dataSource.getsourceDesc());
			return new String(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public synchronized int getSourceType() {
		return dataSource.getType();
	}

	public synchronized String getParentSourceName() {
		return dataSource.getParentSourceName();
	}

	public synchronized String getMastSourceName7() {
		// These three getters read only the first master-source entry.
		return dataSource.getMastSource(1).getMastSourceName();
	}

	public synchronized String getMastIndexName7() {
		return dataSource.getMastSource(1).getMastIndexName();
	}

	public synchronized String getDetailIndexName7() {
		return dataSource.getMastSource(1).getDetailIndexName();
	}

	public synchronized String getDatabaseName() {
		String dbName = dataSource.getUseDataBase();
		if (dbName == null || dbName.length() <= 0)
			dbName = "default";
		return dbName;
	}

	public synchronized int getDataParamCount() {
		return dataSource.getDataParams(1).get_$DataParamCount();
	}

	public synchronized boolean isParamsExhausted() {
		// With 3 parameters, indexes 1 to 3 are valid. After the third nextParam the index is 4,
		// and 4 > 3 ends the walk.
		return paramIndex > dataSource.getDataParams(1).get_$DataParamCount();
	}

	private ParamTypeImpl findParam(String name) throws Exception {
		// Case-insensitive linear search that returns the first matching definition, or null when
		// none matches.
		for (int i = 1; i <= reports.getParams(1).get_$ParamCount(); i++) {
			if (reports.getParams(1).getParam(i)
					.getName().equalsIgnoreCase(name)) {
				return (ParamTypeImpl) reports.getParams(1)
						.getParam(i);
			}
		}
		return null;
	}

	public synchronized void resetParamIndex() {
		paramIndex = 1;
	}

	public synchronized void nextParam() {
		paramIndex++;
	}

	public synchronized ReportParam getCurrentParam() throws Exception {
		String paramName = dataSource.getDataParams(1)
				.getDataParam(paramIndex).getName();
		// Matching is by name, not position, so the report definition supplies the type and
		// display name.
		ParamTypeImpl param = findParam(paramName);
		return new ReportParam(param);
	}

	public synchronized String getCurrentParamName() {
		return dataSource.getDataParams(1).getDataParam(paramIndex)
				.getName();
	}

	public synchronized String getCurrentParamValue() {
		return dataSource.getDataParams(1).getDataParam(paramIndex)
				.getValue();
	}

	// the param type holds underscore-separated fields: size, scale, flag
	public synchronized int getCurrentParamSize() {
		String type = dataSource.getDataParams(1)
				.getDataParam(paramIndex).getType();
		KeyValueParser kvp = new KeyValueParser(type);
		kvp.setSeparator("_");
		// The first field is the size; for a type such as 10_2_1 this is 10. A missing or
		// non-integer field gives -1.
		type = kvp.parseKey();
		try {
			return Integer.parseInt(type);
		} catch (Exception e) {
			return -1;
		}
	}

	public synchronized int getCurrentParamScale() {
		String type = dataSource.getDataParams(1)
				.getDataParam(paramIndex).getType();
		KeyValueParser kvp = new KeyValueParser(type);
		kvp.setSeparator("_");
		// The first field is skipped, so the second field gives the scale, 2 in that example. A
		// failed parse gives -1.
		kvp.parseKey();
		type = kvp.parseKey();
		try {
			return Integer.parseInt(type);
		} catch (Exception e) {
			return -1;
		}
	}

	public synchronized boolean isCurrentParamFlagged() {
		String type = dataSource.getDataParams(1)
				.getDataParam(paramIndex).getType();
		KeyValueParser kvp = new KeyValueParser(type);
		kvp.setSeparator("_");
		kvp.parseKey();
		kvp.parseKey();
		// The third field counts as flagged only when it parses to exactly 1. Any other number, or
		// no parsable field, gives false.
		type = kvp.parseKey();
		try {
			return Integer.parseInt(type) == 1;
		} catch (Exception e) {
			return false;
		}
	}
}

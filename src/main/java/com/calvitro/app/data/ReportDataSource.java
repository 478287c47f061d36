/*
 * Wraps one data-source record of a sysReports tree: it lower-cases and defaults its names,
 * decodes its Base64 description and walks its data parameters with a cursor. Callers call
 * resetDataParamIndex first, then read the current parameter and advance with nextDataParam while
 * hasMoreDataParams is false. The type getters for the current parameter split its type string on
 * "_" and return -1 or false when a field won't parse. getCurrentParam looks up the parameter's
 * name in the tree-wide parameter list by case-insensitive match.
 */
package com.calvitro.app.data;

import com.calvitro.app.data.TypeTokenizer;
import com.calvitro.engine.control.autoclass.DataSourceTypeImpl;
import com.calvitro.engine.control.autoclass.ParamTypeImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;

import sun.misc.BASE64Decoder;

public class ReportDataSource  {
	private SysReportsImpl sysReports=null;
	private DataSourceTypeImpl dataSource=null;
	private BASE64Decoder decoder = null;
	/**
	 * Cursor into the data parameter list. It starts at 0 while that list is counted from 1, so
	 * resetDataParamIndex must run before the current-parameter getters.
	 */
	private int paramIndex=0;

	public ReportDataSource(SysReportsImpl sysReports,DataSourceTypeImpl dataSource) {
		this.decoder = new BASE64Decoder();
		this.sysReports=sysReports;
		this.dataSource=dataSource;

	}
	public synchronized String getSourceName() {
		String name = this.dataSource.getSourceName();
		if (name != null) {
			name = name.toLowerCase();
		}
		return name;
	}

	public synchronized String getSourceInstanceName() {
		String name = this.dataSource.getSourceInstanceName();
		// A null or empty instance name is replaced by the lower-cased source name and stored in
		// the record, so later calls return it without working it out again.
		if ((name == null) || (name.length() <= 0)) {
			this.dataSource.setSourceInstanceName(getSourceName());
		}
		return this.dataSource.getSourceInstanceName();
	}

	public synchronized void setSourceInstanceName(String name) {
		this.dataSource.setSourceInstanceName(name);
	}

	public String getExpandClass() {
		return this.dataSource.getExpandClass();
	}

	public void setExpandClass(String instanceName) {
		this.dataSource.setExpandClass(instanceName);
	}

	public synchronized String getDecodedSourceDesc() {
		try {
			// The bytes become text through the platform default charset; any decoding error is
			// printed and "" is returned.
			byte[] decoded = this.decoder.decodeBuffer(this.dataSource
					.getsourceDesc());
			return new String(decoded);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public synchronized int getType() {
		return this.dataSource.getType();
	}

	public synchronized String getParentSourceName() {
		return this.dataSource.getParentSourceName();
	}

	public synchronized String getMastSourceName() {
		return this.dataSource.getMastSource(1).getMastSourceName();
	}

	public synchronized String getMastIndexName() {
		return this.dataSource.getMastSource(1).getMastIndexName();
	}

	public synchronized String getDetailIndexName() {
		return this.dataSource.getMastSource(1).getDetailIndexName();
	}

	public synchronized String getUseDataBase() {
		String uDB = this.dataSource.getUseDataBase();
		if ((uDB == null) || (uDB.length() <= 0)) {
			uDB = "default";
		}
		return uDB;
	}

	public synchronized int getDataParamCount() {
		return this.dataSource.getDataParams(1).get_$DataParamCount();
	}

	// true once the index has moved past the last data parameter
	public synchronized boolean hasMoreDataParams() {
		// With two data parameters, indexes 1 and 2 give false and index 3 gives true.
		return this.paramIndex > this.dataSource.getDataParams(1)
				.get_$DataParamCount();
	}

	private ParamTypeImpl findParam(String paramName) throws Exception {
		for (int i = 1; i <= this.sysReports.getParams(1).get_$ParamCount(); i++) {
			if (this.sysReports.getParams(1).getParam(i).getName()
					.equalsIgnoreCase(paramName)) {
				return (ParamTypeImpl) this.sysReports.getParams(1).getParam(i);
			}
		}
		return null;
	}

	public synchronized void resetDataParamIndex() {
		this.paramIndex = 1;
	}

	public synchronized void nextDataParam() {
		this.paramIndex += 1;
	}

	public synchronized ParamFilter getCurrentParam() throws Exception {
		String pname = this.dataSource.getDataParams(1)
				.getDataParam(this.paramIndex).getName();
		// When no tree parameter has that name, findParam gives null, and that null is passed to
		// ParamFilter unchanged.
		ParamTypeImpl ptimpl = findParam(pname);
		return new ParamFilter(ptimpl);
	}

	public synchronized String getCurrentParamName() {
		return this.dataSource.getDataParams(1).getDataParam(this.paramIndex)
				.getName();
	}

	public synchronized String getCurrentParamValue() {
		return this.dataSource.getDataParams(1).getDataParam(this.paramIndex)
				.getValue();
	}

	// the type string holds "_"-separated fields: number, sub number, flag
	public synchronized int getCurrentParamTypeNumber() {
		String t = this.dataSource.getDataParams(1).getDataParam(
				this.paramIndex).getType();
		TypeTokenizer stk = new TypeTokenizer(t);
		stk.setSeparator("_");
		// For the type "3_2_1" this returns 3; a first field such as "x" gives -1.
		t = stk.nextKey();
		try {
			return Integer.parseInt(t);
		} catch (Exception e) {
		}
		return -1;
	}

	public synchronized int getCurrentParamTypeSubNumber() {
		String t = this.dataSource.getDataParams(1).getDataParam(
				this.paramIndex).getType();
		TypeTokenizer stk = new TypeTokenizer(t);
		stk.setSeparator("_");
		t = stk.nextKey();
		// The first field is skipped, so "3_2_1" gives 2.
		t = stk.nextKey();
		try {
			return Integer.parseInt(t);
		} catch (Exception e) {
		}
		return -1;
	}

	public synchronized boolean isCurrentParamFlagged() {
		String t = this.dataSource.getDataParams(1).getDataParam(
				this.paramIndex).getType();
		TypeTokenizer stk = new TypeTokenizer(t);
		stk.setSeparator("_");
		t = stk.nextKey();
		t = stk.nextKey();
		t = stk.nextKey();
		try {
			// Only a third field that parses to exactly 1 counts: "3_2_1" is true, while "3_2_0"
			// or a third field that won't parse give false.
			return Integer.parseInt(t) == 1;
		} catch (Exception e) {
		}
		return false;

	}
}

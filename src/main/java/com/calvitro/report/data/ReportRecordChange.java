package com.calvitro.report.data;

/**
 * The integrator's change of each fetched record, named by a data source's ExpandClass.
 */
public abstract class ReportRecordChange {
	public DataSourceFace DataEngine = null;
	private DataSourceRecordFace record = null;

	public void setRecord(DataSourceRecordFace record) {
		this.record = record;
	}

	public DataSourceRecordFace getRecord() {
		return record;
	}

	public abstract void ChangRecord() throws Exception;
}

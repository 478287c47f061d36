package com.calvitro.engine.control.autoclass;

public class MastSourceTypeImpl {
	private String mastSourceName = null;
	private String mastIndexName = null;
	private String detailIndexName = null;

	public String getMastSourceName() {
		return mastSourceName;
	}

	public void setMastSourceName(String value) {
		mastSourceName = value;
	}

	public String getMastIndexName() {
		return mastIndexName;
	}

	public void setMastIndexName(String value) {
		mastIndexName = value;
	}

	public String getDetailIndexName() {
		return detailIndexName;
	}

	public void setDetailIndexName(String value) {
		detailIndexName = value;
	}
}

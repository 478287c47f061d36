package com.calvitro.engine.control.autoclass;

public class MastSourceTypeImpl {
	private String mastSourceName = null;
	private String mastIndexName = null;
	private String detailIndexName = null;

	public String getMastSourceName() {
		return mastSourceName;
	}

	public void setMastSourceName(String value) {
		this.mastSourceName = value;
	}

	public String getMastIndexName() {
		return mastIndexName;
	}

	public void setMastIndexName(String value) {
		this.mastIndexName = value;
	}

	public String getDetailIndexName() {
		return detailIndexName;
	}

	public void setDetailIndexName(String value) {
		this.detailIndexName = value;
	}
}

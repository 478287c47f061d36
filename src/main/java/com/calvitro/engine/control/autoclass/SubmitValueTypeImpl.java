package com.calvitro.engine.control.autoclass;

public class SubmitValueTypeImpl {
	private String fieldName = null;
	private String fieldValue = null;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String value) {
		this.fieldName = value;
	}

	public String getFieldValue() {
		return fieldValue;
	}

	public void setFieldValue(String value) {
		this.fieldValue = value;
	}
}

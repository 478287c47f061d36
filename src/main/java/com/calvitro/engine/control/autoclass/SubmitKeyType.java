package com.calvitro.engine.control.autoclass;

public interface SubmitKeyType {
	public String getKeyValue();
	public SubmitValueTypeImpl getSubmitValue(int index);
	public int get_$SubmitValueCount();
}

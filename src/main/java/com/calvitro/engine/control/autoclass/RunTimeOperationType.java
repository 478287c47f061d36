package com.calvitro.engine.control.autoclass;

public interface RunTimeOperationType {
	public int getTimeType();
	public void setTimeType(int value);
	public int getWeekNum();
	public void setWeekNum(int value);
	public int getDayNum();
	public void setDayNum(int value);
	public int getHourNum();
	public void setHourNum(int value);
	public int getMinuteNum();
	public void setMinuteNum(int value);
}

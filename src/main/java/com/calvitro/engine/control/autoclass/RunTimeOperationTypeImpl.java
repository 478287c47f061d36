package com.calvitro.engine.control.autoclass;

public class RunTimeOperationTypeImpl implements RunTimeOperationType {
	private int timeType = 0;
	private int weekNum = 0;
	private int dayNum = 0;
	private int hourNum = 0;
	private int minuteNum = 0;

	public int getTimeType() {
		return timeType;
	}

	public void setTimeType(int value) {
		this.timeType = value;
	}

	public int getWeekNum() {
		return weekNum;
	}

	public void setWeekNum(int value) {
		this.weekNum = value;
	}

	public int getDayNum() {
		return dayNum;
	}

	public void setDayNum(int value) {
		this.dayNum = value;
	}

	public int getHourNum() {
		return hourNum;
	}

	public void setHourNum(int value) {
		this.hourNum = value;
	}

	public int getMinuteNum() {
		return minuteNum;
	}

	public void setMinuteNum(int value) {
		this.minuteNum = value;
	}
}

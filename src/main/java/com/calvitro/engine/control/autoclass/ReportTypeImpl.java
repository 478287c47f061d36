package com.calvitro.engine.control.autoclass;

import java.util.ArrayList;

public class ReportTypeImpl {
	private String name = null;
	private String displayName = null;
	private String path = null;
	private int type = 0;
	private int autoRun = 0;
	private int autoRunType = 0;
	private String reportInfoDesc = null;
	private boolean alreadyRun = false;
	private ArrayList useSourcesList = new ArrayList();
	private ArrayList reportParamsList = new ArrayList();
	private ArrayList reportFunctionsList = new ArrayList();
	private ArrayList runTimeOperationList = new ArrayList();

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String value) {
		this.displayName = value;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String value) {
		this.path = value;
	}

	public int getType() {
		return type;
	}

	public void setType(int value) {
		this.type = value;
	}

	public int getAutoRun() {
		return autoRun;
	}

	public void setAutoRun(int value) {
		this.autoRun = value;
	}

	public int getAutoRunType() {
		return autoRunType;
	}

	public void setAutoRunType(int value) {
		this.autoRunType = value;
	}

	public String getReportInfoDesc() {
		return reportInfoDesc;
	}

	public void setReportInfoDesc(String value) {
		this.reportInfoDesc = value;
	}

	public boolean getAlreadyRun() {
		return alreadyRun;
	}

	public void setAlreadyRun(boolean value) {
		this.alreadyRun = value;
	}

	public void setUseSources(UseSourcesTypeImpl value) {
		useSourcesList.add(value);
	}

	public UseSourcesTypeImpl getUseSources(int index) {
		if (index < 1 || index > useSourcesList.size()) {
			return null;
		}
		return (UseSourcesTypeImpl) useSourcesList.get(index - 1);
	}

	public int get_$UseSourcesCount() {
		return useSourcesList.size();
	}

	public void removeUseSources(int index) {
		if (index < 1 || index > useSourcesList.size()) {
			return;
		}
		useSourcesList.remove(index - 1);
	}

	public void setReportParams(ReportParamsTypeImpl value) {
		reportParamsList.add(value);
	}

	public ReportParamsTypeImpl getReportParams(int index) {
		if (index < 1 || index > reportParamsList.size()) {
			return null;
		}
		return (ReportParamsTypeImpl) reportParamsList.get(index - 1);
	}

	public int get_$ReportParamsCount() {
		return reportParamsList.size();
	}

	public void removeReportParams(int index) {
		if (index < 1 || index > reportParamsList.size()) {
			return;
		}
		reportParamsList.remove(index - 1);
	}

	public void setReportFunctions(ReportFunctionsTypeImpl value) {
		reportFunctionsList.add(value);
	}

	public ReportFunctionsTypeImpl getReportFunctions(int index) {
		if (index < 1 || index > reportFunctionsList.size()) {
			return null;
		}
		return (ReportFunctionsTypeImpl) reportFunctionsList.get(index - 1);
	}

	public int get_$ReportFunctionsCount() {
		return reportFunctionsList.size();
	}

	public void removeReportFunctions(int index) {
		if (index < 1 || index > reportFunctionsList.size()) {
			return;
		}
		reportFunctionsList.remove(index - 1);
	}

	public void setRunTimeOperation(RunTimeOperationType value) {
		runTimeOperationList.add(value);
	}

	public RunTimeOperationType getRunTimeOperation(int index) {
		if (index < 1 || index > runTimeOperationList.size()) {
			return null;
		}
		return (RunTimeOperationType) runTimeOperationList.get(index - 1);
	}

	public int get_$RunTimeOperationCount() {
		return runTimeOperationList.size();
	}

	public void removeRunTimeOperation(int index) {
		if (index < 1 || index > runTimeOperationList.size()) {
			return;
		}
		runTimeOperationList.remove(index - 1);
	}
}

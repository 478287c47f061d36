package com.calvitro.report;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Report submit helper
 */
public class SysReportSubmit {
    private String encodedText = "PT55bG0hd2RzcmhubzwjMC8xIyFkb2JuZWhvZjwjRkMzMjAzIyE+PwwLPUxgeVVzckJubGxgb2UhQm5sbGBvZTwjU2RxbnN1UnRjbGh1RWB1YCMhQm5sbGBvZVNkcnRtdTwjVXN0ZCM/DAshIT1CbmxsYG9lUWBzYGxyPwwLISEhIT1CbmxsYG9lUWBzYGwhUWBzYGxPYGxkPCNTZHFuc3VeQm5vdXNubV5SdGNsaHVIb2duIyFRYHNgbFV4cWQ8IzIjP1VzdGQ9LkJubGxgb2VRYHNgbD8MCyEhPS5CbmxsYG9lUWBzYGxyPwwLISE9Qm5sbGBvZUxkcnJgZmQhT2RkZVJpbnY8I0dgbXJkIy4/DAs9LkxgeVVzckJubGxgb2U/";
	public MaxDesignerCommandFace submitCommand = null;
	
	/**
	 * Set the report submit command result
	 */
	public void setReportSubmitResult(boolean result){
		try{
			submitCommand.setCommandResult(result);
		}
		catch(Exception e){}
	}
	
	/**
	 * Set the report submit command result and message info
	 */
	public void setReportSubmitMessage(boolean result, String msg){
		try{
			submitCommand.setCommandMessage(result, msg);
		}
		catch(Exception e){}
	}
	
	/**
	 * Set the report submit param value
	 */
	public void setReportSubmitParam(String name, Object paramVal){
		try{
			submitCommand.setCommandParamValue(name, paramVal);
		}
		catch(Exception e){}
	}
	
	/**
	 * Set the refresh report body 
	 */
	public void setRefshReportBody(ByteArrayOutputStream byOut)
	{
		try{			
			ByteArrayInputStream byIn;
			byIn = new ByteArrayInputStream(byOut.toByteArray());
			submitCommand.addFileData("Report_Control_SubmitRefshData", byIn);
		}
		catch(Exception e){}
	}
}

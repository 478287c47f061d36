/*
 * Walks the submit keys of one ReportSubmitDataImpl with a 1-based index and exposes the current
 * key and its field name/value pairs. Callers run FistSubmitData, then loop while
 * HasmoreSubmitData, reading with the getters before each NextSubmitData. The index starts at 0,
 * so FistSubmitData must come first. With no submit data the String getters return an empty string
 * and the loop ends at once.
 */
package com.calvitro.maxreports.web;

import com.calvitro.engine.control.autoclass.ReportSubmitDataImpl;
import com.calvitro.engine.control.autoclass.SubmitKeyType;
import com.calvitro.report.SysReportSubmitFace;

import java.util.ArrayList;

public class ReportSubmitCursor implements SysReportSubmitFace
{
	private ReportSubmitDataImpl submitData = null;
	private int submitIndex = 0;
	
	public ReportSubmitCursor()
	{		
	}
	
	public ReportSubmitCursor(ReportSubmitDataImpl submitImp)
	{
		submitData = submitImp;
	}

	public String getSubmitReportName()
	{
		if (submitData == null)
			return "";
		return submitData.getReportName();		
	}
	
	// submit keys are numbered from 1
	public void FistSubmitData()
	{
		submitIndex = 1;
	}
	public boolean HasmoreSubmitData()
	{
		if (submitData == null)
			return false;
		// With 3 keys, indexes 1, 2 and 3 pass, and NextSubmitData moving to 4 ends the loop.
		return (submitIndex <= submitData.get_$SubmitKeyCount());
	}
	public void NextSubmitData()
	{
		submitIndex ++;
	}
	public String getSubmitDataKey()
	{
		if (submitData == null)
			return "";
		return submitData.getSubmitKey(submitIndex).getKeyValue();		
	}
	public String getSubmitDataValue(String fieldname)
	{
		if (submitData == null)
			return "";
		if (fieldname == null)
			return "";
		SubmitKeyType keyValue = submitData.getSubmitKey(submitIndex);
		// Field names match ignoring case and the first match wins; no match returns "", the same
		// as an empty value.
		for (int i = 1; i <= keyValue.get_$SubmitValueCount(); i++)
		{
			if (fieldname.equalsIgnoreCase(keyValue.getSubmitValue(i).getFieldName()))
			{
				return keyValue.getSubmitValue(i).getFieldValue();
			}
		}
		return "";
	}
	public Object[] getSubmitDataFields()
	{
		ArrayList tmp = new ArrayList();
		SubmitKeyType keyValue = submitData.getSubmitKey(submitIndex);
		// Names are collected in stored order, from 1 through the value count.
		for (int i = 1; i <= keyValue.get_$SubmitValueCount(); i++)
		{
			tmp.add(keyValue.getSubmitValue(i).getFieldName());
		}
		return tmp.toArray();
	}
}

/*
 * Wraps submitted data as a cursor over its submit keys. FistSubmitData sets the index to 1,
 * HasmoreSubmitData compares it with the key count, NextSubmitData moves it on, and the getters
 * read the key and field values at the current index. Keys and values are numbered from 1.
 */
package com.calvitro.maxreports.service;

import com.calvitro.engine.control.autoclass.ReportSubmitDataImpl;
import com.calvitro.engine.control.autoclass.SubmitKeyType;
import com.calvitro.report.SysReportSubmitFace;

import java.util.ArrayList;

public class SubmitDataAdapter implements SysReportSubmitFace {
   private ReportSubmitDataImpl  submitData = null;
   private int  SubmitIndex =0;
   public SubmitDataAdapter(){

   };
   
   public SubmitDataAdapter(ReportSubmitDataImpl submitdata){
   	submitData = submitdata ;
   }

   public String getSubmitReportName()	{
   	if (submitData == null) return "";
   	    return submitData.getReportName() ;
  }
  public void FistSubmitData()	{
     SubmitIndex = 1;
  }
  public boolean HasmoreSubmitData()	{
     if (submitData == null) return false;
     // With a key count of 2, indexes 1 and 2 pass and the loop stops at 3.
     return  SubmitIndex  <= submitData.get_$SubmitKeyCount();
  }
  public void NextSubmitData()	{
     SubmitIndex ++;
   }
   public String getSubmitDataKey()	{
   	 if (submitData == null) return "";
	   return submitData.getSubmitKey(SubmitIndex).getKeyValue();
   }

   public String getSubmitDataValue(String Fieldname)	{
   	 if (submitData == null) return "";
   	 if (Fieldname == null) return "";
   	 SubmitKeyType tmpSubmitKey = submitData.getSubmitKey(SubmitIndex);
	 // Field names match case-insensitively; the first match wins, and no match gives an empty
	 // string.
	 for(int i=1; i<=tmpSubmitKey.get_$SubmitValueCount();i++)
	{
		  if (Fieldname.equalsIgnoreCase(tmpSubmitKey.getSubmitValue(i).getFieldName()))
		  {
		  	   return tmpSubmitKey.getSubmitValue(i).getFieldValue();
		  }
	}
	return "";
   }
	public Object[] getSubmitDataFields()	{
		ArrayList a = new ArrayList();
		SubmitKeyType tmpSubmitKey = submitData.getSubmitKey(SubmitIndex);
		// Names are collected in their numbered order for the current key.
		for(int i=1;i<=tmpSubmitKey.get_$SubmitValueCount();i++) {
			a.add(tmpSubmitKey.getSubmitValue(i).getFieldName());
		}
		return a.toArray();
	}
}

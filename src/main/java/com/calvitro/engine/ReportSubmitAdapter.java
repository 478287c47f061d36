/*
 * Walks the submit keys of one ReportSubmitDataImpl with a 1-based cursor. FistSubmitData sets the
 * cursor to 1, HasmoreSubmitData checks it against the key count, NextSubmitData advances it, and
 * the key and field getters read the key at the cursor.
 */
package com.calvitro.engine;

import com.calvitro.engine.control.autoclass.ReportSubmitDataImpl;
import com.calvitro.engine.control.autoclass.SubmitKeyType;
import com.calvitro.report.SysReportSubmitFace;

import java.util.ArrayList;



public class ReportSubmitAdapter implements SysReportSubmitFace{
    private ReportSubmitDataImpl reportData = null;
    /**
     * Starts at 0, so FistSubmitData must be called before reading any key.
     */
    private int index = 0;
		
    public ReportSubmitAdapter() {
    }

    public ReportSubmitAdapter(ReportSubmitDataImpl data) {
      reportData = data;
    }
     public String getSubmitReportName(){
         if (reportData == null)
           return "";
         return reportData.getReportName();
     }
     
    public void FistSubmitData(){
        index = 1;
    }
    
    public boolean HasmoreSubmitData() {
        if (reportData == null)
            return false;
        // With 3 keys, the cursor values 1, 2 and 3 pass and 4 stops the loop.
        if (index > reportData.get_$SubmitKeyCount())
            return false;
        return true;
    }
   
    public void NextSubmitData() {
        index++;
    }
    public String getSubmitDataKey(){
        if (reportData == null)
            return "";
        return reportData.getSubmitKey(index).getKeyValue();
    }
    public String getSubmitDataValue(String Fieldname){
        if (reportData == null)
            return "";
        if (Fieldname == null)
            return "";
        SubmitKeyType keytype = reportData.getSubmitKey(index);
        // Field names are compared case-insensitively and the first match wins; "" means there is
        // no such field.
        for (int i = 1; i <= keytype.get_$SubmitValueCount(); i++) {
            if (Fieldname.equalsIgnoreCase(keytype.getSubmitValue(i).
                                           getFieldName())) {
                return keytype.getSubmitValue(i).getFieldValue();
            }
        }
        return "";
    }

  /**
   * Collects the field names of the current key in index order 1 to count.
   */
  public Object[] getSubmitDataFields() {
      ArrayList list = new ArrayList();
      SubmitKeyType keytype = reportData.getSubmitKey(index);
      for (int i = 1; i <= keytype.get_$SubmitValueCount(); i++) {
          list.add(keytype.getSubmitValue(i).getFieldName());
      }
      return list.toArray();
  }
    
}

/*
 * Wraps a ReportSubmitDataImpl as a cursor over its submit keys, which are numbered from 1. A
 * caller calls FistSubmitData, then loops while HasmoreSubmitData is true, reads the key and field
 * values at the current position, and calls NextSubmitData to advance. With no wrapped data, the
 * string getters return "" and HasmoreSubmitData returns false.
 */
package com.calvitro.report.command;

import com.calvitro.engine.control.autoclass.ReportSubmitDataImpl;
import com.calvitro.engine.control.autoclass.SubmitKeyType;
import com.calvitro.report.SysReportSubmitFace;

import java.util.ArrayList;

//报表提交数据对象
public class ReportSubmitData implements SysReportSubmitFace {
    private ReportSubmitDataImpl submitData = null;
    /**
     * The cursor starts at 0, so FistSubmitData must be called before reading to move it to the
     * first key.
     */
    private int submitIndex = 0;

    public ReportSubmitData () {

    }

    public ReportSubmitData (ReportSubmitDataImpl submitData) {
        this.submitData = submitData;
    }

    public String getSubmitReportName(){
        if (submitData == null)
            return "";
        return submitData.getReportName();
    }

    public void FistSubmitData (){
        submitIndex = 1;
    }

    public boolean HasmoreSubmitData (){
        if (submitData == null)
            return false;
        // With 3 keys, positions 1 to 3 are valid; after the third NextSubmitData the index is 4,
        // so this returns false.
        return submitIndex <= submitData.get_$SubmitKeyCount();
    }

    public void NextSubmitData (){
        submitIndex += 1;
    }

    public String getSubmitDataKey(){
        if (submitData == null)
            return "";
        return submitData.getSubmitKey(submitIndex).getKeyValue();
    }

    public String getSubmitDataValue (String fieldName){
        if (submitData == null)
            return "";
        if (fieldName == null)
            return "";
        SubmitKeyType key = submitData.getSubmitKey(submitIndex);
        // Field names are matched case-insensitively and the first match wins. If nothing matches,
        // the method returns "", the same as when there is no data.
        for (int i=1; i<=key.get_$SubmitValueCount(); i++){
            if (fieldName.equalsIgnoreCase(key.getSubmitValue(i).getFieldName()))
                return key.getSubmitValue(i).getFieldValue();
        }		

        return "";
    }

    public Object[] getSubmitDataFields(){
        ArrayList fields = new ArrayList();
        SubmitKeyType key = submitData.getSubmitKey(submitIndex);
        // Collects the current key's field names in position order 1 to count.
        for (int i=1; i<=key.get_$SubmitValueCount(); i++){
            fields.add(key.getSubmitValue(i).getFieldName());
        }
        return fields.toArray();
    }
}

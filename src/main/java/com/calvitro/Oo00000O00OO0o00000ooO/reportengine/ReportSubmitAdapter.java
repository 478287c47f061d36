/*
 * Wraps a ReportSubmitDataImpl as a cursor over its submit keys, in recordset style:
 * FistSubmitData moves to key 1, HasmoreSubmitData tests the position against the key count,
 * NextSubmitData advances, and the getters read the key at the current position. Keys are numbered
 * from 1 while index starts at 0, so FistSubmitData comes before any getter.
 */
package com.calvitro.Oo00000O00OO0o00000ooO.reportengine;

import com.calvitro.engine.control.autoclass.ReportSubmitDataImpl;
import com.calvitro.report.SysReportSubmitFace;

public class ReportSubmitAdapter implements SysReportSubmitFace {

    private ReportSubmitDataImpl reportData = null;
    private int index = 0;


    public ReportSubmitAdapter() {
    }

    public ReportSubmitAdapter(ReportSubmitDataImpl reportData) {
        super();
        this.reportData = reportData;
    }

    public String getSubmitReportName() { //proxy报表的名称
        // An adapter built without data makes the getters that check return an empty string and
        // HasmoreSubmitData return false.
        if (reportData == null) return "";
        return reportData.getReportName();
    }


    //--------聚合出来的子报表记录指针，类似于记录集Recordset
    public void FistSubmitData() {
        index = 1;
    }


    public boolean HasmoreSubmitData() {
        if (reportData == null) return false;
        // The test is inclusive because keys are 1-based: with 3 keys, positions 1, 2 and 3 pass
        // and 4 ends the loop.
        return index <= reportData.get_$SubmitKeyCount();
    }

    public void NextSubmitData() {
        index = index + 1;
    }


    public String getSubmitDataKey() { //返回聚合条件(组名)
        if (reportData == null) return "";
        return reportData.getSubmitKey(index).getKeyValue();
    }


    public String getSubmitDataValue(String sFieldName) { //返回聚合出来的字段的值
        if (reportData == null) return "";
        if (sFieldName == null) return "";

        com.calvitro.engine.control.autoclass.SubmitKeyType aSubmitKeyType;
        aSubmitKeyType = reportData.getSubmitKey(index);

        // Field names match ignoring case; the first match wins, and no match gives an empty
        // string.
        for (int i = 1; i <= aSubmitKeyType.get_$SubmitValueCount(); i++) {
            if (sFieldName.equalsIgnoreCase(aSubmitKeyType.getSubmitValue(i).getFieldName()))
                return aSubmitKeyType.getSubmitValue(i).getFieldValue();
        }
        return "";
    }

    public Object[] getSubmitDataFields() {
        java.util.ArrayList ar = new java.util.ArrayList();
        com.calvitro.engine.control.autoclass.SubmitKeyType aSubmitKeyType;
        aSubmitKeyType = reportData.getSubmitKey(index);

        // Names keep their 1-based order, so element 0 of the array is the field at position 1.
        for (int i = 1; i <= aSubmitKeyType.get_$SubmitValueCount(); i++) {
            ar.add(aSubmitKeyType.getSubmitValue(i).getFieldName());
        }

        return ar.toArray();
    }

}

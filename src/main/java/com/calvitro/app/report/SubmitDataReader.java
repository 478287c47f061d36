/*
 * Walks the records of a ReportSubmitDataImpl through a cursor index, letting the caller read each
 * record's key and field values through the SysReportSubmitFace methods. The caller is expected to
 * call FistSubmitData, then loop while HasmoreSubmitData returns true, reading getSubmitDataKey
 * and getSubmitDataValue before each NextSubmitData. Without the first call the index stays at 0.
 */
package com.calvitro.app.report;

import com.calvitro.engine.control.autoclass.ReportSubmitDataImpl;
import com.calvitro.engine.control.autoclass.SubmitKeyType;
import com.calvitro.report.SysReportSubmitFace;

import java.util.ArrayList;

/**
 * 报表提交数据接口实现类，隐藏内部数据结构，按接口方法逐条提供提交的数据。
 * 
 * 本类已经实现 SysReportSubmitFace 接口的所有方法。
 * 
 * @see com.calvitro.report.SysReportSubmitFace
 * 
 *
 */

public class SubmitDataReader implements SysReportSubmitFace {

    private ReportSubmitDataImpl submitData = null;

    /**
     * Cursor into the 1-based record list; it is 0 until FistSubmitData sets it to 1.
     */
    private int index = 0;

    /**
     * 无参数构造函数。
     */
    public SubmitDataReader() {

    }

    public SubmitDataReader(ReportSubmitDataImpl data) {
        submitData = data;
    }

    /**
     * 获得报表提交的名称。
     * @return 已提交的报表名称，没有提交数据时返回空串。
     */
    public String getSubmitReportName() {
        if(submitData == null)
            return "";

        return submitData.getReportName();
    }

    /**
     * 引擎将依次读取所有提交数据，该方法作用是告诉本类应从第一个记录开始读取。
     */
    public void FistSubmitData() {
        index = 1;
    }

    /**
     * 引擎通过本方法向本类查询是否有更多的数据需要提交。
     * @return true 则继续调用 getSubmitDataKey。
     */
    public boolean HasmoreSubmitData() {
        // A reader built without data reports no records. Otherwise, with two records, the check
        // holds for index 1 and 2 and fails at 3.
        if(submitData == null)
            return false;

        //记录序号从1开始
        return (index <= submitData.get_$SubmitKeyCount());
    }

    /**
     * 引擎通过本方法告诉本类应从下一个记录开始读取。
     */
    public void NextSubmitData() {
        index++;
    }

    /**
     * 获取当前提交记录的键值。
     * @return 键值。
     */
    public String getSubmitDataKey() {
        if(submitData == null)
            return "";

        return submitData.getSubmitKey(index).getKeyValue();
    }

    /**
     * 按字段名称读取当前记录的关联数据，字段名不区分大小写。
     * @param fieldName 需要读取关联字段的名称。
     * @return 字段名为 fieldName 的字段对应的数据，找不到时返回空串。
     */
    public String getSubmitDataValue(String fieldName) {
        if(submitData == null)
            return "";

        if(fieldName == null)
            return "";

        SubmitKeyType key = this.submitData.getSubmitKey(this.index);
        // Field values are also 1-based; the first field whose name matches case-insensitively
        // wins, so later duplicates are never returned.
        for(int i = 1; i <= key.get_$SubmitValueCount(); i++) {
            if(fieldName.equalsIgnoreCase(key.getSubmitValue(i).getFieldName())) {
                return key.getSubmitValue(i).getFieldValue();
            }
        }

        return "";
    }

    /**
     * 返回当前记录提交了的所有字段名称。
     * @return Object[] 提交了的字段的名称数组。
     */
    public Object[] getSubmitDataFields() {
        ArrayList datas = new ArrayList();
        SubmitKeyType key = this.submitData.getSubmitKey(this.index);
        for(int i = 1; i <= key.get_$SubmitValueCount(); i++) {
            datas.add(key.getSubmitValue(i).getFieldName());
        }
        return datas.toArray();
    }


}

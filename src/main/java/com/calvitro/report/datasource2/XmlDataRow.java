/*
 * Holds one record as field values keyed by lower-cased field name and renders it as a single
 * empty XML element whose attributes are those fields.
 */
package com.calvitro.report.datasource2;

import com.calvitro.report.data.DataSourceRecordFace;

import java.util.HashMap;
import java.util.Iterator;

/**
 * <p>Description: 数据集中的一行记录，可转为xml字符串</p>
 */

public class XmlDataRow implements DataSourceRecordFace {

	/**
	 * 行名称(数据表名称)
	 */
	protected String rowName = null;

	/**
	 * 记录包含的所有字段及其值信息
	 */
	private HashMap fields = new HashMap();

	public void setFieldValue(String fieldName, String fieldValue) {
		// Lower-casing here and in getFieldValue makes names case-insensitive: "Name" and "NAME"
		// share one entry, and the later value replaces the earlier.
		fieldName = fieldName.toLowerCase();
		fields.put(fieldName, fieldValue);
	}

	public String getFieldValue(String fieldName) {
		fieldName = fieldName.toLowerCase();
		return (String)fields.get(fieldName);
	}

	/**
	 * 将当前记录的所有数据转化为对应的xml格式字符串
	 * @return String
	 */
	public String toXml(){
		StringBuffer oResult = new StringBuffer();
        //生成对应的XML字符串
        oResult.append("<");
        String tableName = "ROW";
        if (rowName!=null && rowName.length()>0)  { //有指定行名称
            // The row name is appended with no separator, so rowName "Emp" gives the tag ROWemp.
            tableName += rowName.toLowerCase();  //生成对应的标签
        }
        oResult.append(tableName);
        //取得字段关键字
        Iterator iterator = fields.keySet().iterator();
        String fieldName = "";
        String fieldValue = "";
        // Attributes follow HashMap iteration order, which is unspecified, and a null value is
        // written as the text null.
        while (iterator.hasNext()) {
            fieldName = (String)iterator.next();
            fieldValue = (String)fields.get(fieldName);
            oResult.append(" " + fieldName + "=" + "\"" + fieldValue + "\" ");

        }
        oResult.append(">");
        oResult.append("</" + tableName + ">");
        return oResult.toString();
	}

}

/*
 * Holds one data row as string values keyed by field name and renders it as a single XML element
 * whose attributes are the fields. Keys are lowercased on both put and get, so lookups ignore
 * case.
 */
package com.calvitro.datasource2;

import com.calvitro.report.data.DataSourceRecordFace;

import java.util.HashMap;
import java.util.Iterator;

public class MapDataRecord implements DataSourceRecordFace {

  //数据记录名称
  protected String name = null;
  //存放数据值
  private HashMap values = new HashMap();

  public void setFieldValue(String key, String value) {
    key = key.toLowerCase();
    values.put(key,value);
  }

  public String getFieldValue(String key) {
    key = key.toLowerCase();
    return (String) values.get(key);
  }

  /**
   * Attribute order follows HashMap iteration, not insertion. A record name of "Order" gives tag
   * ROWorder, and without a name the tag is plain ROW.
   */
  public String toXml(){

    StringBuffer sbtemp = new StringBuffer("<");
    String tagName = "ROW";
    if ( name != null && name.length() > 0 ) {
      tagName = tagName + name.toLowerCase();
    }
    sbtemp.append(tagName);

    Iterator it = values.keySet().iterator();
    String key = "";
    String value = "";
    while (it.hasNext()) {
      key = (String) it.next();
      value = (String) values.get(key);
      sbtemp.append(" "+key + "=\"" + value  + "\" ");
    }
    sbtemp.append(">");
    sbtemp.append("</"+tagName+">");

    return sbtemp.toString();
  }

}

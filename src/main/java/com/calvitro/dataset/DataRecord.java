/*
 * Keeps one record's field values keyed by lower-cased field name and renders them as a single
 * empty XML element whose attributes are the fields. Setting and getting both lower-case the name,
 * so lookups ignore case.
 */
package com.calvitro.dataset;

import com.calvitro.report.data.DataSourceRecordFace;

import java.util.HashMap;
import java.util.Iterator;

/**
* 功能描述：存取的每条记录的值
*/
public class DataRecord implements DataSourceRecordFace
{
    //标记名字
    protected String tagName=null;
    private HashMap fields = new HashMap();
/**
* 功能描述：设置不同字段的值，如id=1
*/
    public void setFieldValue(String StrFieldName,String StrValue)
    {
        // "ID" and "id" share one entry, so a later set replaces the earlier value.
        StrFieldName = StrFieldName.toLowerCase();

        fields.put(StrFieldName,StrValue);
    }
/**
* 功能描述：取出不同字段的值，如id=1
*/
    public String getFieldValue(String StrFieldName)
    {
    	StrFieldName = StrFieldName.toLowerCase();
    	
        return (String) fields.get(StrFieldName);
    }
/**
* 功能描述：输出Xml，如<ROW id="1" ></ROW>
*/
    public String toXml()
    {
        StringBuffer xml=new StringBuffer();
        String StrTagName="ROW";
        String key="",value="";

        xml.append("<");
        if(this.tagName!=null && this.tagName.length()>0){
            // The tag name is appended to "ROW", e.g. tagName "Dept" gives element ROWdept.
            StrTagName=StrTagName+this.tagName.toLowerCase();
        }
            xml.append(StrTagName);
            for(Iterator it=fields.keySet().iterator();it.hasNext();){
                key=(String)it.next();
                value=(String)fields.get(key);
                // Attribute order follows HashMap iteration, not insertion; a null value is
                // written as "null".
                xml.append(" ").append(key).append("="+'"').append(value).append('"').append(" ");
            }
            xml.append(">");
            xml.append("</").append(StrTagName).append(">");
            
        return xml.toString();
    }
}

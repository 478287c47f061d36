/*
 * Collects one row's values in a map keyed by lower-cased field name and serialises the row as an
 * empty XML element whose attributes are those values. Names are lower-cased on both write and
 * read, so lookups ignore case, and setting the same name again replaces the earlier value.
 */
package com.calvitro.Oo0O0OOO0o0000o0o0oo00.datasource;

import com.calvitro.report.data.DataSourceRecordFace;

import java.util.HashMap;
import java.util.Iterator;

public class DataSourceRecord implements DataSourceRecordFace {
    
    /**
     * Optional suffix for the element name; it starts null, so a row is named plain ROW unless
     * something sets it.
     */
    protected String tableName = null;
    
    private HashMap fields = new HashMap();

    /**
     * A null fName throws NullPointerException at the lower-case call, while a null value is
     * stored as is.
     */
    public void setFieldValue(String fName, String fValue) {
    	//该函数设置某个域的内容。fName是域的名称，fValue是域的内容。注意：FieldName会自动转换为小写
        fName = fName.toLowerCase();
        fields.put(fName, fValue);
    }

    public String getFieldValue(String fName) {
    	//该函数读取某个域的内容。fName是域的名称，返回域的内容。注意：FieldName会自动转换为小写
        fName = fName.toLowerCase();
        return (String) fields.get(fName);
    }
    
    public String toXml()
    {
        StringBuffer sb =new StringBuffer("<");
        String rName = "ROW";
        // Example: tableName "Orders" gives the element name ROWorders.
        if(tableName != null && tableName.length() > 0)
        {
            rName +=  tableName.toLowerCase();
        }
        sb.append(rName);
        
        // HashMap iteration order is unspecified, so attribute order need not follow the order
        // values were set; a null value is written as the text null.
        Iterator itr = fields.keySet().iterator();
        String attrName = "";
        String attrValue = "";
        
        while(itr.hasNext())
        {
            attrName = (String) itr.next();
            attrValue = (String)fields.get(attrName);
            
            sb.append(" " + attrName + "=\"" + attrValue + "\" ");
        }
        sb.append(">");
        sb.append("</" + rName + ">");
        
        return sb.toString();
    }
}

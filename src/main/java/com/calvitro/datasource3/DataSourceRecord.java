/*
 * Holds one data row as a map from lowercased field name to string value. It renders the row as an
 * empty XML element whose attributes are the fields.
 */
package com.calvitro.datasource3;

import com.calvitro.report.data.DataSourceRecordFace;

import java.util.HashMap;
import java.util.Iterator;

public class DataSourceRecord implements DataSourceRecordFace {
	protected String rowName=null;
	private HashMap values=new HashMap();
	/**
	 * 设置字段值
	 * @param fieldname
	 * @param fieldvalue
	 */
	public void setFieldValue(String fieldname , String fieldvalue)
	{
		// Lowercasing here and in getFieldValue makes names case-insensitive, so setting "Price"
		// and then "price" overwrites the same entry. Throws if fieldname is null.
		fieldname	=	fieldname.toLowerCase();
		values.put(fieldname , fieldvalue);
	}
	public String getFieldValue(String fieldname)
	{
		fieldname	=	fieldname.toLowerCase();
		return (String) values.get(fieldname);
	}
	public String toXml()
	{
		StringBuffer ret=new StringBuffer("<");
		String rowtag="ROW";
		if(rowName!=null&&rowName.length()>0)
		{
			// The row name is appended to "ROW" with no separator, so rowName "Sales" yields the
			// tag ROWsales.
			rowtag+=rowName.toLowerCase();
		}
		ret.append(rowtag);
		// Attributes come out in HashMap iteration order, not insertion order. Only values are
		// escaped; names are written as stored.
		Iterator iterator=values.keySet().iterator();
		String fieldname	=	"";
		String fieldvalue	=	"";
		while(iterator.hasNext())
		{
			fieldname	=	(String)iterator.next();
			fieldvalue	=	(String)values.get(fieldname);
			ret.append(" " + fieldname +"=\"" + escapeAttr(fieldvalue) +"\" ");
		}
		ret.append(">");
		ret.append("</"+rowtag+">");
		return ret.toString();
	}
	private static String escapeAttr(String s)
	{
		if(s==null)
		{
			return null;
		}
		StringBuffer sb=new StringBuffer(s.length());
		for(int i=0;i<s.length();i++)
		{
			char c=s.charAt(i);
			switch(c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}

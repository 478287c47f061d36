/*
 * Wraps a ParamTypeImpl parameter, maps its numeric type code to a display name and to a SQL
 * literal form, and holds a string value that toXml writes out as one Param element. The value
 * stored by setValue is kept apart from formatValue, which formats only the argument it is given.
 */
package com.calvitro.reports.model;

import com.calvitro.engine.control.autoclass.ParamTypeImpl;

public class ParamInfo
{
	private ParamTypeImpl param = null;
	private String value = "";
	
	public ParamInfo(ParamTypeImpl param)
	{
		this.param = param;
	}

	public String getName()
	{
		return this.param.getName();
	}
	
	public int getType()
	{
		return this.param.getType();	
	}

	/**
	 * Codes 0 to 4 map to fixed names; any other code falls back to "String", the same name as
	 * code 2.
	 */
	public String getTypeName()
	{
		switch(this.param.getType())
		{
			case 0:
				return "Integer";
			case 1:
				return "Float";
			case 2:
				return "String";
			case 3:
				return "Date";
			case 4:
				return "Arrary";
			default:
				return "String";
		}
	}

	public String getDisplayName()
	{
		return this.param.getDisplayName(); 
	}

	/**
	 * Types 0, 1, 4 and unknown codes return the argument unchanged, so it goes into the SQL as
	 * raw text; type 2 quotes it, e.g. O'Brien becomes 'O''Brien', and type 3 wraps the quoted
	 * text in to_date with the YYYY-MM-DD mask.
	 */
	public String formatValue(String value)
	{
		  // single quotes are doubled so the value stays inside the SQL literal
		  switch(this.param.getType())
		  {
			case 0:
				return value;
			case 1:
				return value;
			case 2:
				return "'"+(value == null ? null : value.replace("'", "''"))+"'";
			case 3:
				return "to_date('"+(value == null ? null : value.replace("'", "''"))+"','YYYY-MM-DD')";
			case 4:
				return value;
			default:
				return value;				
		  }
	}
	
	public void setValue(String value)
	{
		this.value = value;	
	}
	
	/**
	 * Attributes are appended as raw text in the order Name, DisplayName, Type, Value; Type is the
	 * numeric code, and Value is the field set by setValue, an empty string until then.
	 */
	public StringBuffer toXml()
	{
		StringBuffer buftemp = new StringBuffer("");
		
		buftemp.append("<Param");
		buftemp.append(" Name=\"");
		buftemp.append(this.getName());
		buftemp.append("\"");
		buftemp.append(" DisplayName=\"");
		buftemp.append(this.getDisplayName());
		buftemp.append("\"");
		buftemp.append(" Type=\"");
		buftemp.append(this.getType());
		buftemp.append("\"");
		buftemp.append(" Value=\"");
		buftemp.append(this.value);
		buftemp.append("\"");
		buftemp.append(" />");
		
		return buftemp;	
	}
}

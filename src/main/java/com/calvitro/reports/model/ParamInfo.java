/*
 * Wraps a report parameter descriptor, maps its numeric type code to a label, turns raw user input
 * into an SQL literal for that type, and writes the parameter as an XML element. formatValue works
 * on its argument, not on the stored value, which only setValue and toXml use.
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
	 * Types 0 and 1 go through checkNumber, 4 through checkList; text becomes quoted, so it's
	 * becomes 'it''s'.
	 */
	public String formatValue(String value)
	{
		  // single quotes are doubled so the value stays inside the SQL literal
		  switch(this.param.getType())
		  {
			case 0:
				return checkNumber(value);
			case 1:
				return checkNumber(value);
			case 2:
				return "'"+(value == null ? null : value.replace("'", "''"))+"'";
			case 3:
				return "to_date('"+(value == null ? null : value.replace("'", "''"))+"','YYYY-MM-DD')";
			case 4:
				return checkList(value);
			default:
				return value;				
		  }
	}

	// numbers only, several joined by commas; anything else gives null
	private static String checkNumber(String value)
	{
		// Blank or null input is returned unchanged rather than null.
		if (value == null || value.trim().length() == 0)
			return value;
		// For " 1, 2.5 " the items "1" and " 2.5" each parse as BigDecimal, so "1, 2.5" is
		// returned.
		String[] items = value.trim().split(",");
		try
		{
			for (int i = 0; i < items.length; i++)
				new java.math.BigDecimal(items[i].trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		return value.trim();
	}

	// numbers or quoted strings, several joined by commas; anything else gives null
	private static String checkList(String value)
	{
		if (value == null || value.trim().length() == 0)
			return value;
		// One item is a single-quoted string with inner quotes doubled, or an optionally signed
		// integer or decimal; "1,'a''b'" matches, "1;2" gives null.
		String item = "\\s*('([^']|'')*'|[-+]?[0-9]+(\\.[0-9]+)?)\\s*";
		return value.matches(item + "(," + item + ")*") ? value.trim() : null;
	}
	
	public void setValue(String value)
	{
		this.value = value;	
	}
	
	/**
	 * Type is written as the numeric code, not the label from getTypeName.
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

package com.calvitro.app.data2;

import com.calvitro.report.data.DataSourceFieldFace;

/**
 * Descripteur d'un champ de source de données
 */
public class DataSourceField implements DataSourceFieldFace
{

	private String fieldName = "";

	/** type du champ : string, integer, float, date, datetime */
	private String fieldType = "";

	private int fieldWidth = 0;

	/** nom à insérer dans le rapport */
	private String displayName = "";

	/** Constructeur vide pour instanciation d'objet */
	public DataSourceField()
	{
	}

	/** Constructeur complet
	 * 
	 * @param name nom du champ
	 * @param type type de champ : voir getFieldtype
	 * @param width largeur pour une chaine de caractères
	 * @param display nom à afficher dans le rapport */
	public DataSourceField(String name, String type, int width, String display)
	{
		fieldName = name;
		if (fieldName != null)
			fieldName = fieldName.toLowerCase();
		fieldType = type;
		fieldWidth = width;
		// The fallback keeps the original case: name "Client" with no display gives fieldName
		// "client" and displayName "Client".
		if (display != null && display.length() > 0)
			displayName = display;
		else
			displayName = name;
	}

	/**
	 * Retourne la description xml de cet élément de champ
	 */
	public String toXml()
	{
		String xmlContent = "";

		// Types match case-insensitively; a null fieldType throws here, and any other value leaves
		// xmlContent empty, so only the displayname text is returned.
		if (fieldType.equalsIgnoreCase("integer"))
		{
			xmlContent = "<FIELD attrname=\"" + fieldName + "\" fieldtype=\"i4\" ";
		}
		else if (fieldType.equalsIgnoreCase("float"))
		{
			xmlContent = "<FIELD attrname=\"" + fieldName + "\" fieldtype=\"r8\" ";
		}
		else if (fieldType.equalsIgnoreCase("string"))
		{
			// Width is written only for string fields.
			xmlContent = "<FIELD attrname=\"" + fieldName + "\" fieldtype=\"string\" width=\"" + fieldWidth + "\" ";
		}
		else if (fieldType.equalsIgnoreCase("date"))
		{
			xmlContent = "<FIELD attrname=\"" + fieldName + "\" fieldtype=\"date\" ";
		}
		else if (fieldType.equalsIgnoreCase("datetime"))
		{
			xmlContent = "<FIELD attrname=\"" + fieldName + "\" fieldtype=\"datetime\" ";
		}

		//ajouter le display name
		xmlContent += " displayname=\"" + displayName + "\"/>";

		return xmlContent;
	}

	/**
	 * @return the displayName
	 */
	public String getDisplayname()
	{
		return displayName;
	}

	/**
	 * @param displayName the displayName to set
	 */
	public void setDisplayname(String displayName)
	{
		this.displayName = displayName;
	}

	/**
	 * @return the fieldName
	 */
	public String getFieldname()
	{
		return fieldName;
	}

	/**
	 * @param fieldName the fieldName to set
	 */
	public void setFieldname(String fieldName)
	{
		// Lower-cased like in the constructor; null and empty names are stored unchanged.
		if (fieldName != null && fieldName.length() > 0)
			fieldName = fieldName.toLowerCase();
		this.fieldName = fieldName;
	}

	/**
	 * @return the fieldType
	 */
	public String getFieldtype()
	{
		return fieldType;
	}

	/**
	 * @param fieldType the fieldType to set
	 */
	public void setFieldtype(String fieldType)
	{
		this.fieldType = fieldType;
	}

	/**
	 * @return the fieldWidth
	 */
	public int getFieldwidth()
	{
		return fieldWidth;
	}

	/**
	 * @param fieldWidth the fieldWidth to set
	 */
	public void setFieldwidth(int fieldWidth)
	{
		this.fieldWidth = fieldWidth;
	}

}

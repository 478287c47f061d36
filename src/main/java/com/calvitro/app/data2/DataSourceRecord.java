package com.calvitro.app.data2;

import com.calvitro.report.data.DataSourceRecordFace;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Enregistrement d'une source de données externe
 */
public class DataSourceRecord implements DataSourceRecordFace
{

	/** suffixe ajouté à la racine xml dans la description xml de la source de données */
	protected String rootName = null;

	/** stockage des valeurs indexées par la colonne */
	private HashMap fieldValues = new HashMap();

	/**
	 * Positionne la valeur d'un champ particulier
	 * 
	 * @param field
	 * @param value
	 */
	public void setFieldValue(String field, String value)
	{
		// Keys are lower-cased, so "Name" and "NAME" address the same value; a null field throws.
		field = field.toLowerCase();
		fieldValues.put(field, value);
	}

	/**
	 * Retourne la valeur d'un champ.
	 */
	public String getFieldValue(String field)
	{
		field = field.toLowerCase();
		// Returns null for a field never set.
		return (String) fieldValues.get(field);
	}

	/**
	 * Retourne cet enregistrement au format Xml
	 * 
	 * @return une chaîne xml
	 */
	public String toXml()
	{
		StringBuffer xmlContent = new StringBuffer("<");
		String root = "ROW";
		// rootName "Client" gives the element name "ROWclient".
		if (rootName != null && rootName.length() > 0)
			root += rootName.toLowerCase();
		xmlContent.append(root);

		//éléments de champs
		Iterator it = fieldValues.keySet().iterator();
		String key = "";
		String value = "";
		// Attribute order follows HashMap iteration, not the order values were set.
		while (it.hasNext())
		{
			key = (String) it.next();
			value = (String) fieldValues.get(key);
			xmlContent.append(" " + key + "=\"" + value + "\" ");
		}

		//terminaison de l'élément xml
		xmlContent.append(">");
		xmlContent.append("</" + root + ">");

		return xmlContent.toString();
	}

}

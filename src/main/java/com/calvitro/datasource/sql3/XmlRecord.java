/*
 * Stores a record's fields by lowercased name and serializes them as attributes on one XML element
 * with no content. Lookups ignore case because reads lowercase the name too.
 */
package com.calvitro.datasource.sql3;

import com.calvitro.report.data.DataSourceRecordFace;

import java.util.HashMap;
import java.util.Iterator;

public class XmlRecord implements DataSourceRecordFace {

   protected String tableName = null; // table name
   private HashMap fields = new HashMap();
   //构造方法
   public XmlRecord() {

   }
   public void setFieldValue (String fieldName, String fieldValue) {
         // A repeated name in any letter case overwrites the earlier value, since "Id" and "id"
         // map to one key.
         fieldName = fieldName.toLowerCase();
         fields.put (fieldName, fieldValue); //保存字段值

   }
   public String getFieldValue (String fieldName) {
         fieldName = fieldName.toLowerCase();
         return (String) fields.get (fieldName);
   }
   public String toXml () {
         StringBuffer sbXml = new StringBuffer ("<"); //转成XML
         String tName = "ROW";
         if (tableName != null && tableName.length () > 0)
            tName = tName + tableName.toLowerCase ();
         sbXml.append (tName);
         Iterator iterList = fields.keySet ().iterator ();
         String tName2 = "";
         String str2 = "";
         // Each attribute gets a space on both sides and comes out in HashMap order; with no
         // fields the result is <ROW></ROW>, and a null value appears as null.
         while (iterList.hasNext ()) {
             tName2 = (String) iterList.next ();
             str2 = (String) fields.get (tName2);
             sbXml.append (" " + tName2 + "=\"" + escapeAttr (str2) + "\" ");
         }
         sbXml.append (">");
         sbXml.append ("</" + tName + ">");
         return sbXml.toString ();
   }
   /**
    * Returns null for null input; otherwise replaces & < > " and ' with their entities, so x<y
    * becomes x&lt;y.
    */
   private static String escapeAttr (String value) {
         if (value == null) return null;
         StringBuffer sb = new StringBuffer (value.length ());
         for (int i = 0; i < value.length (); i++) {
            char c = value.charAt (i);
            switch (c) {
               case '&': sb.append ("&amp;"); break;
               case '<': sb.append ("&lt;"); break;
               case '>': sb.append ("&gt;"); break;
               case '"': sb.append ("&quot;"); break;
               case '\'': sb.append ("&apos;"); break;
               default: sb.append (c);
            }
         }
         return sb.toString ();
   }
}

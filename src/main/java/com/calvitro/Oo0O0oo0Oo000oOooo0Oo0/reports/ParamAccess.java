/*
 * Wraps one report parameter type and a text value. The type code picks a label and decides how
 * user text becomes an SQL literal. toXml writes the name, display name, code and stored value as
 * one Param element. formatValue works only on its argument and never reads the stored value.
 */
package com.calvitro.Oo0O0oo0Oo000oOooo0Oo0.reports;

import com.calvitro.engine.control.autoclass.ParamTypeImpl;

public class ParamAccess {
  private ParamTypeImpl  paramType = null;
  /**
   * Starts empty, so toXml writes Value="" before any setValue call.
   */
  private String         value = "";

  public ParamAccess( ParamTypeImpl paramType ){
    this.paramType = paramType;
  }

  public String getParamName(){
    return this.paramType.getName();
  }

  public int    getParamType(){
    return this.paramType.getType();
  }

  public String getTypeName(){
    // Any code outside 0 to 4 is also reported as String.
    switch( this.paramType.getType() ){
    case( 2 ):
      return "String";
    case( 0 ):
      return "Integer";
    case( 1 ):
      return "Float";
    case( 3 ):
      return "Date";
    case ( 4 ):
      return "Arrary";
    }
    return "String";
  }

  public String getDisplayName(){
    return this.paramType.getDisplayName();
  }

  public String formatValue( String source ){
    // Codes 0 and 1 are only validated, while 2 and 3 are wrapped in quotes after quotes are
    // doubled, so O'Brien gives 'O''Brien'; a rejected number or list gives null, and an unknown
    // code returns source unchanged.
    switch( this.paramType.getType() ){
    case( 0 ):
      return checkNumber( source );
    case( 1 ):
      return checkNumber( source );
    case( 2 ):
      return new StringBuffer( "\'" )
                  .append( escapeQuotes( source ) )
                  .append( "\'" )
                  .toString();
    case( 3 ):
	return new StringBuffer( "to_date('" )
		.append( escapeQuotes( source ) )
		.append( "','YYYY-MM-DD')" )
		.toString();
    case( 4 ):
      return checkList( source );
    }
    return source;
  }

  // accepts only numeric literals, several joined by commas; anything else gives null
  private static String checkNumber( String text ){
    // Blank or null input is returned as it is, not as null; " 1, 2.5 " passes because each piece
    // parses as a BigDecimal, and it comes back as "1, 2.5".
    if( text == null || text.trim().length() == 0 )
      return text;
    String[] items = text.trim().split( "," );
    try {
      for( int i = 0; i < items.length; i++ )
        new java.math.BigDecimal( items[i].trim() );
    } catch( NumberFormatException e ){
      return null;
    }
    return text.trim();
  }

  // accepts only numbers or quoted strings, several joined by commas; anything else gives null
  private static String checkList( String text ){
    if( text == null || text.trim().length() == 0 )
      return text;
    // An item is a quoted string with doubled inner quotes or a signed integer or decimal, so "1,
    // 'a''b'" matches but "1,,2" does not.
    String item = "\\s*('([^']|'')*'|[-+]?[0-9]+(\\.[0-9]+)?)\\s*";
    return text.matches( item + "(," + item + ")*" ) ? text.trim() : null;
  }

  // doubles single quotes so the value stays inside the SQL literal
  private static String escapeQuotes( String text ){
    return text == null ? null : text.replace( "'", "''" );
  }

  // replaces markup characters so the value stays inside the XML attribute
  private static String escapeXml( String text ){
    if( text == null )
      return null;
    return text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" )
               .replace( "\"", "&quot;" ).replace( "'", "&apos;" );
  }

  public void   setValue( String newValue ){
    this.value = newValue;
  }

  public StringBuffer toXml(){
    StringBuffer result = new StringBuffer( "" );

    result.append( "<Param" );
    result.append( " Name=\"" );
    result.append( getParamName() );
    result.append( "\" DisplayName=\"" );
    result.append( getDisplayName() );
    result.append( "\" Type=\"" );
    result.append( getParamType() );
    result.append( "\" Value=\"" );
    // Escaping here keeps quotes and ampersands in the value from ending the attribute; a null
    // value is appended as the text null.
    result.append( escapeXml( this.value ) );
    result.append( "\" />" );

    return result;
  }
}

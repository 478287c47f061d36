/*
 * Pairs one declared report parameter with a text value. It turns raw text into an SQL fragment
 * according to the parameter's type code (0 Integer, 1 Float, 2 String, 3 Date, 4 array) and
 * writes the parameter out as an XML Param element.
 */
package com.calvitro.Oo0O0oo0Oo000oOooo0Oo0.reports;

import com.calvitro.engine.control.autoclass.ParamTypeImpl;

public class ParamAccess {
  private ParamTypeImpl  paramType = null;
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
    // Any code outside 0 to 4 is reported as "String", the same as code 2.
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
    // For example, code 2 with O'Brien gives 'O''Brien', and code 3 wraps the escaped text in
    // to_date(...,'YYYY-MM-DD'); code 4 and unknown codes fall through and return the text
    // unchanged.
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
    }
    return source;
  }

  // accepts only a numeric literal, so the value is used in SQL as a number
  private static String checkNumber( String text ){
    if( text == null || text.trim().length() == 0 )
      return text;
    // The BigDecimal is built only as a check: non-numeric text throws NumberFormatException,
    // which propagates out of formatValue, and valid text is returned untrimmed. Null or blank
    // text is returned as it is.
    new java.math.BigDecimal( text.trim() );
    return text;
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
    // Only the value is escaped here; the name and display name are appended as stored.
    result.append( escapeXml( this.value ) );
    result.append( "\" />" );

    return result;
  }
}

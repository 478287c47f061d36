/*
 * Wraps one report data-source definition together with the report's declared parameters, and
 * exposes the source names, a decoded description and the details of each data parameter. Most
 * getters read straight through to the data source, and master and parameter lists are always read
 * at position 1. The parameter getters all read the entry under a shared cursor, so callers call
 * resetParamIndex first, read, then call nextParam, using hasMoreParams to stop. Each method that
 * reads or moves the cursor is synchronized, so these steps on one shared instance do not
 * interleave.
 */
package com.calvitro.Oo0O0oo0Oo000oOooo0Oo0.reports;

import com.calvitro.license.Tokenizer;
import com.calvitro.engine.control.autoclass.DataSourceTypeImpl;
import com.calvitro.engine.control.autoclass.ParamTypeImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;

import sun.misc.BASE64Decoder;

public class DataRecord {
  private SysReportsImpl sysReports = null;
  private DataSourceTypeImpl dataSource = null;
  private BASE64Decoder decoder = new BASE64Decoder();
  /**
   * Cursor into the data-parameter list, read by every per-parameter getter; it is 0 until
   * resetParamIndex sets it to 1, the first position the list is read from.
   */
  private int paramIndex = 0;

  public DataRecord( SysReportsImpl reports, DataSourceTypeImpl source ){
    this.sysReports = reports;
    this.dataSource = source;
  }

  public synchronized String getSourceNameLower(){
    String name = this.dataSource.getSourceName();

    if( name != null )
      name = name.toLowerCase();

    return name;
  }

  public synchronized String getSourceInstanceName(){
    String name = this.dataSource.getSourceInstanceName();

    // A null or empty instance name is replaced by the lowercased source name and written back
    // into the data source, so later calls return the stored value; if the source name is null
    // too, null is stored.
    if( name == null || name.length() <= 0 ){
      this.dataSource.setSourceInstanceName( this.getSourceNameLower() );
    }

    return this.dataSource.getSourceInstanceName();
  }

  public synchronized void setSourceInstanceName( String instanceName ){
    this.dataSource.setSourceInstanceName( instanceName );
  }

  public String getExpandClass(){
  	return this.dataSource.getExpandClass();
  }
  
  public void setExpandClass(String classname){
  	this.dataSource.setExpandClass(classname);
  }
  
  public synchronized String getSourceDesc(){
    try{
      // The stored description is Base64 text, and the decoded bytes are turned into a String with
      // the platform default charset; any decoding error is printed and gives "" instead of
      // propagating.
      byte[] buffer = this.decoder.decodeBuffer( this.dataSource.getsourceDesc() );
      String result = new String( buffer );
      return result;
    }catch( Exception e ){
      e.printStackTrace();
    }

    return "";
  }

  public synchronized int getType() {
    return this.dataSource.getType();
  }

  public synchronized String getParentSourceName(){
    return this.dataSource.getParentSourceName();
  }

  public synchronized String getMastSourceName(){
    // Master values come only from the master entry at position 1; the same holds for the two
    // index-name getters below.
    return this.dataSource.getMastSource( 1 ).getMastSourceName();
  }

  public synchronized String getMastIndexName(){
    return this.dataSource.getMastSource( 1 ).getMastIndexName();
  }

  public synchronized String getDetailIndexName(){
    return this.dataSource.getMastSource( 1 ).getDetailIndexName();
  }

  public synchronized String getUseDataBase(){
    String database = this.dataSource.getUseDataBase();

    // A null or empty database name falls back to "default".
    if( database == null || database.length() <= 0 ){
      database = "default";
    }

    return database;
  }

  public synchronized int getDataParamCount() {
    return this.dataSource.getDataParams( 1 ).get_$DataParamCount();
  }

  // true once the index has moved past the last data parameter
  public synchronized boolean hasMoreParams(){
    return this.paramIndex > this.dataSource.getDataParams( 1 ).get_$DataParamCount();
  }

  /**
   * Linear, case-insensitive search of the report's declared parameters by name, returning the
   * first match or null; getParamAccess passes that result into ParamAccess unchecked.
   */
  private ParamTypeImpl findParamType( String paramName ) throws Exception {
    for( int i = 1; i <= this.sysReports.getParams( 1 ).get_$ParamCount(); i ++ ){
      if( this.sysReports.getParams( 1 ).getParam( i ).getName().equalsIgnoreCase( paramName ) ){
        return (ParamTypeImpl)this.sysReports.getParams( 1 ).getParam( i );
      }
    }

    return null;
  }

  public synchronized void resetParamIndex(){
    this.paramIndex = 1;
  }

  public synchronized void nextParam(){
    this.paramIndex ++;
  }

  public synchronized ParamAccess getParamAccess() throws Exception {
    String name = this.dataSource.getDataParams( 1 ).getDataParam( this.paramIndex ).getName();

    ParamTypeImpl param = this.findParamType( name );

    return new ParamAccess( param );
  }

  public synchronized String getParamName(){
    return this.dataSource.getDataParams( 1 ).getDataParam( this.paramIndex ).getName();
  }

  public synchronized String getParamValue(){
    return this.dataSource.getDataParams( 1 ).getDataParam( this.paramIndex ).getValue();
  }

  public synchronized int getParamDataType(){
    // The type string holds underscore-separated fields: data type, then length, then a flag, so
    // "2_40_1" gives type 2 here, length 40 in getParamDataLength and a set flag in
    // isParamFlagSet; a field that does not parse as an integer gives -1.
    String value = this.dataSource.getDataParams( 1 ).getDataParam( this.paramIndex ).getType();

    Tokenizer segment = new Tokenizer( value );

    segment.setDelimiter( "_" );
    value = segment.nextToken();

    try{
      return Integer.parseInt( value );
    }catch( Exception e ){
      return -1;
    }
  }

  public synchronized int getParamDataLength(){
    String value = this.dataSource.getDataParams( 1 ).getDataParam( this.paramIndex ).getType();

    Tokenizer segment = new Tokenizer( value );
    segment.setDelimiter( "_" );

    // The first token is read and dropped to skip the data-type field.
    String token = segment.nextToken();

    token = segment.nextToken();

    try{
      return Integer.parseInt( token );
    }catch( Exception e ){
      return -1;
    }
  }

  public synchronized boolean isParamFlagSet(){
    String value = this.dataSource.getDataParams( 1 ).getDataParam( this.paramIndex ).getType();

    Tokenizer segment = new Tokenizer( value );
    segment.setDelimiter( "_" );

    String token = segment.nextToken();

    token = segment.nextToken();

    value = segment.nextToken();

    try{
      int flag = Integer.parseInt( value );

      // Only exactly 1 counts as set; 0, any other number or unparsable text gives false.
      return ( flag == 1 );
    }catch( Exception e ){
      return false;
    }
  }
}

/*
 * Loads a report data source either by running configured SQL over JDBC or by reading a raw XML
 * file, and writes it back out as an XML data packet. The constructor copies settings from
 * DataSourceConfig. execSQL then builds the query through QueryRunner, picks a database-specific
 * query method from the product name, and passes the ResultSet to loadResultSet. loadResultSet
 * registers one field per column in a map keyed by lowercase name and appends records, raising
 * each field's width to the longest byte length seen. SourceDataToXml later streams the field
 * metadata and the records, or the raw file text when the source was loaded from a file.
 */
package com.calvitro.datasource.sql3;

import com.calvitro.config.StringCodec;
import com.calvitro.datasource.core.DataSourceConfig;
import com.calvitro.datasource.core.ReportContext;
import com.calvitro.datasource.log.ReportLog;
import com.calvitro.report.DBConnFace;
import com.calvitro.report.DataSourceUserExpand;
import com.calvitro.report.SysReportsParamsFace;
import com.calvitro.report.data.DataSourceFace;
import com.calvitro.report.data.DataSourceFieldFace;
import com.calvitro.report.data.DataSourceRecordFace;
import com.calvitro.report.data.ReportRecordChange;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import sun.misc.BASE64Encoder;

public class SqlDataSource implements DataSourceFace
{



  /**
   * Keyed by lowercase field name, so columns that differ only in case share one entry.
   */
  private HashMap fields =new HashMap();
  /**
   * Records are kept in load order, and RecordstoXml writes them in this order.
   */
  private Vector records=new Vector();
  private String sqlString=null;  
  private String sqlDescription=null; 
  private String sourceName=null;
  /**
   * Set to true when loading starts, and execSQL returns at once while it is true. Only the
   * failure paths and setExecSQL set it back to false, so each instance runs its SQL once unless a
   * run fails.
   */
  private boolean execSqlRunning=false;
  private SysReportsParamsFace reportParams=null;
  private String sourceInstanceName=""; //数据源实例名称
  private ReportRecordChange recordChange=null;
  private DataSourceUserExpand expandClass=null;
  /**
   * Values other than 1 pass false as the SQL type to QueryRunner. Only 3 turns off output in
   * execSQL, SourceDataToXml and SourceToXml.
   */
  private int loadMode=0;   //1:SQL语句数据集
                            //3:不输出数据
  private String parentSourceName=null; 
  private String mastSourceName=""; //子数据库的主数据源
  private String mastIndexName=""; //子数据数据集对应的主数据源字段
  private String detailIndexName="";//子数据数据集对应的子数据源字段
  private DataSourceConfig config=null;
  protected String dataSourceName=null;

  /**
   * SourceDataToXml writes xmlBuffer unchanged when this is 2 and rebuilds the packet from fields
   * and records otherwise.
   */
  private int loadType=0; //1:ResultSet,2:xml文件

  /**
   * Set in the constructor from the report state when a state object exists. Any nonzero value
   * makes execSQL throw before it queries the database.
   */
  private int errorCode=0;
  /**
   * Holds the raw file text after loadFromXmlFile. SourceDataToXml reuses it as a scratch buffer
   * when it builds XML from records.
   */
  private StringBuffer xmlBuffer=null;
  private int version=1;
  /**
   * The charset pair applied to each column value in loadResultSet. It is set by setChartsetEncode
   * with fileType 1.
   */
  private String charsetEncode=null;
  private String charsetDecode=null;
  /**
   * The file charset pair handed to QueryRunner.init. It is set by setChartsetEncode with fileType
   * 2.
   */
  private String fileEncode=null;
  private String fileDecode=null;  
  private ReportContext reportInfo=null;
  private String connectionName="default";
  /*创建一个 SqlDataSource*/ 
  public SqlDataSource(DataSourceConfig config)  
  {
    // A null config leaves every default in place, including a null reportInfo and the "default"
    // connection name.
    if(config==null) return;
    this.config=config;
    sqlString=config.getSqlString();
    sourceName=config.getSourceName();
    sourceInstanceName=config.getSourceInstanceName();
    // One loaded class can fill both expandClass and recordChange if it implements both
    // interfaces.
    setExpandClass(config.getExpandClass());
    loadMode=config.getLoadMode();
    this.parentSourceName=config.getParentSourceName();
    mastSourceName=config.getMastSourceName();
    mastIndexName=config.getMastIndexName();
    detailIndexName=config.getDetailIndexName(); 
    connectionName=config.getConnectionName();
    if(ReportLog.infoEnabled) ReportLog.write("Initializeing datasource:"+config.getSourceName());
    reportInfo=ReportContext.getInstance();
    // For example, a report state of 0 gives errorCode 5. The state must be -5 for errorCode to
    // stay 0.
    if(reportInfo.stateInfo!=null)
    	errorCode=5+reportInfo.stateInfo.getReportState();
  }
       
  /**
   * Lowercases the key, so a later field named "NAME" replaces an earlier "name". The field object
   * keeps its own name in its original case.
   */
  public void insertField(DataSourceFieldFace field)
  {
  	String key=null;
  	key=field.getFieldname();
  	key=key.toLowerCase();
  	DataSourceFieldFace f=(DataSourceFieldFace)this.fields.get(key);
  	if(f!=null)  fields.remove(key);
  	fields.put(key,field);
  }

  /**
   * Only ever widens a field, and names not in the map are ignored. For example, width 4 and a
   * 6-byte value give width 6, and a later 3-byte value leaves it at 6.
   */
  private void updateFieldWidth(String fieldname,int length){
    DataSourceFieldFace f=null;
    fieldname=fieldname.toLowerCase();
    f=(DataSourceFieldFace)fields.get(fieldname);
    if(f!=null){
      if(length>f.getFieldwidth()){
        f.setFieldwidth(length);
      }
    }
  }
  
  /**
   * Visits every registered field, not just the record's own values. A missing value counts as
   * length 0, and byte length uses the platform default charset, so a multibyte character adds
   * more than one.
   */
  private void updateFieldWidths(DataSourceRecordFace record){
    Iterator it=fields.keySet().iterator();
    String f="";
    String key=null;
    int length=0;
    while(it.hasNext()){
      key=(String)it.next();
      f=record.getFieldValue(key);
      if(f==null) f="";
      length=f.getBytes().length;
      updateFieldWidth(key,length);
    }
  }

  public void insertRecord(DataSourceRecordFace record)
  {
  	// Widths are recomputed after the add, so every stored record fits within its field widths.
  	this.records.add(record);
  	updateFieldWidths(record);
  }

  public String getSQLString(){return sqlString;}

  public void setSQLString(String sourceName,String sqlstring)
  {
  	this.sourceName=sourceName;
  	sqlString=sqlstring;
  }
  public void setSQLString(String sqlstring)
  {
  	sqlString=sqlstring;
  }

  public void setSourceInstanceName(String name){
    if(name==null) return;
    sourceInstanceName=name;
    
  }
  
  /**
   * Falls back to sourceName when the instance name is empty, which can return null.
   */
  public String getSourceInstanceName(){
    if(sourceInstanceName!=null&&sourceInstanceName.length()>0)
       return sourceInstanceName;
    else
      return sourceName; 
  }
  public void loadFromResultSet(ResultSet resultset){
  	// On failure the records are cleared and the flag is reset, but fields registered from the
  	// metadata stay. The error is only logged, not rethrown.
  	if(resultset==null) return;
  	try{
  	  loadType=1;
   	  execSqlRunning=true;
   	  loadResultSet(resultset);
    }catch(Exception e){
    	execSqlRunning=false;
    	records.clear();
    	ReportLog.write("Load data error:"+e); 
    }
  	
  }
  /**
   * Reading as ISO-8859-1 maps each byte to exactly one char, so SourceDataToXml can write the
   * same bytes back with that charset. Read errors are logged and swallowed, and xmlBuffer keeps
   * whatever was read before the error.
   */
  public void loadFromXmlFile(String filename){
      if(filename==null) return;
    	try{
    	  loadType=2;
    	  execSqlRunning=true;
    	  xmlBuffer=new StringBuffer("");
    	  FileInputStream f = new FileInputStream(filename);
    	  try{
    	  BufferedReader d = new BufferedReader(new InputStreamReader(f,"ISO-8859-1"));
    	  char[] buf = new char[4096];
    	  int n;
    	  while((n = d.read(buf)) != -1) {
    	      xmlBuffer.append(buf,0,n);
    	  }
    	  }finally{
    	      f.close();
    	  }
      	
      }catch(Exception e){
      	ReportLog.write("Load data error:"+e);	
      	
      }  
    
  }
  public int getVersion(){
  	return version;
  }
  public void setVersion(int v){
  	this.version=v;
  }
  /**
   * Works in two passes: the column metadata defines the fields, then each row becomes an
   * XmlRecord.
   */
  private void loadResultSet(ResultSet resultset) throws Exception{
  	String fieldname="";
  	String fieldtype="";
  	String fieldwidth="";
  	if(resultset==null) throw new Exception("Can not get deferent result,check your program please!");
    DataSourceRecordFace record;
    StringBuffer value=null;
    ResultSetMetaData metaData=null;
  	try{
  	  metaData=resultset.getMetaData();
  	  // Character columns become "String" with their precision as width, or 4 when the precision
  	  // is 0 or less. NUMERIC, DECIMAL, FLOAT and DOUBLE become "float", and TIME and TIMESTAMP
  	  // become "datetime". Any other type becomes "string" with width 4. Width -1 lets the first
  	  // value set the real width through updateFieldWidth.
  	  for(int i=1;i<=metaData.getColumnCount();i++){
  	    int fieldtypes=metaData.getColumnType(i);
  	    fieldtype="";
  	    fieldwidth="";
  	    fieldname="";
  	    fieldname=metaData.getColumnName(i).toLowerCase();

  	  	switch(fieldtypes){
  			case java.sql.Types.VARCHAR:
  				int nSize=metaData.getPrecision(i);
  				if(nSize<=0) nSize=4;
  				this.insertField(new DataSourceFieldImpl(fieldname,"String",nSize,null));
  				break;
  			case java.sql.Types.NUMERIC:
  				fieldtype="float";
  				this.insertField(new DataSourceFieldImpl(fieldname,fieldtype,-1,null));
  				break;
  			case java.sql.Types.INTEGER:
  				this.insertField(new DataSourceFieldImpl(fieldname,"integer",-1,null));
  				break;
  			case java.sql.Types.DATE:
  				this.insertField(new DataSourceFieldImpl(fieldname,"date",-1,null));
  				break;
  			case java.sql.Types.DECIMAL:
  				this.insertField(new DataSourceFieldImpl(fieldname,"float",-1,null));
  				break;
  			case java.sql.Types.FLOAT:
  				this.insertField(new DataSourceFieldImpl(fieldname,"float",-1,null));
  				break;
  			case java.sql.Types.DOUBLE:
  				this.insertField(new DataSourceFieldImpl(fieldname,"float",-1,null));
  				break;
  			case java.sql.Types.TIMESTAMP:
  				this.insertField(new DataSourceFieldImpl(fieldname,"datetime",-1,null));
  				break;
  			case java.sql.Types.TIME:
  				this.insertField(new DataSourceFieldImpl(fieldname,"datetime",-1,null));
  				break;
  			default:
      		this.insertField(new DataSourceFieldImpl(fieldname,"string",4,null));
      		break;
  	  	}
  	  }
    }catch(SQLException ex){
    	// Rethrows with the message only, so the original exception's cause and SQL state are not
    	// carried over.
    	throw new SQLException(ex.getMessage());	
    	
    }
    int index=0;
  	try{
  		while(resultset.next()){
  		  index++;
        record=new XmlRecord();
  		  for(int i=1;i<=metaData.getColumnCount();i++){
  		  	int ftype=metaData.getColumnType(i);
          fieldname=metaData.getColumnName(i).toLowerCase();
          value=null;
          // A SQL NULL becomes an empty string. Every value is then converted with the charset
          // pair, formatted by StringCodec, and measured for width in the same order.
          String s=resultset.getString(i);
          if(s!=null) value=new StringBuffer(s);

          if(value==null) value=new StringBuffer("");

          value=new StringBuffer(StringCodec.convertCharset(value.toString(),charsetEncode,charsetDecode));
          value=new StringBuffer(StringCodec.formatValue(value.toString()));
           record.setFieldValue(fieldname,value.toString());
          updateFieldWidth(fieldname,value.toString().getBytes().length);
  		  }
        // The record-change hook gets this source and the record, and may return a different
        // record. Widths are then recomputed over every field, because the hook can change any
        // value.
        if(recordChange!=null){
          recordChange.DataEngine=this;
          recordChange.setRecord(record);
          recordChange.ChangRecord();
          record=recordChange.getRecord();
          updateFieldWidths(record);

        }
        this.insertRecord(record);
    	}
  	}catch(Exception e){

      // Any failure while reading rows is rethrown as an SQLException. Records inserted before the
      // failure stay in the list.
      e.printStackTrace();
      throw new SQLException(e.getMessage());

    }
  }

  private boolean isOutputEnabled(){
  	return this.loadMode!=3;
  }
  private boolean isSqlType(){
  	return this.loadMode==1;	
  }
  /*
  * 通过name获取一个连接工厂的实例
  */
  private DBConnFace createConnFactory(){
    String className=ReportInitPathFactory.dbConnFactoryClass;
    try
    {
      Class cls=Class.forName(className);
      Object obj=cls.newInstance();
      return (DBConnFace)obj;
    }catch(Exception e){
      return null;
    }

  }

  
   /**
    * Builds the SQL, gets a pooled connection, runs the matching query, and loads the rows. Both
    * the success path and the failure path close the runner and return the connection.
    */
   public void execSQL(SysReportsParamsFace rParams) throws Exception{
   	if(sqlString==null||sqlString.length()<=0)
	 throw new Exception("Can not run a empty storage procedure!");
	// A second call while a load is marked as running, or after one has finished, does nothing.
	if(this.execSqlRunning) return;
	DBConnFace dbConnFactory=createConnFactory();
   	reportParams=rParams;

	execSqlRunning=true;
   	Connection connection=null;
   	QueryRunner queryrunner=null;

   	try{

    		queryrunner=new QueryRunner();
    		queryrunner.init(this.fileEncode,this.fileDecode);
    		queryrunner.sqlString=sqlString;
    		queryrunner.reportParams=this.reportParams;
        queryrunner.config=this.config;
    		queryrunner.sqlType=this.isSqlType();
		// The SQL and its description are built before any connection exists. In load mode 3 the
		// method returns after logging, so execSqlRunning stays true and no database is touched.
		String preSql=queryrunner.buildSql();
      		sqlDescription=queryrunner.sqlDescription;
	      	if(ReportLog.infoEnabled){
	      	  ReportLog.write("Prepareing SQL:");
	      	  ReportLog.write("=============================================");
	      	  ReportLog.write(this.sqlDescription);
	      	  
	      	  if(ReportLog.detailEnabled){
	      	  	ReportLog.write("              ================               ");
	      	  	ReportLog.write(preSql);

	      	  }

	      	  ReportLog.write("=============================================");
	      	}
	      	if(ReportLog.infoEnabled){
	      		ReportLog.write("Datasource coding:"+this.charsetEncode+" ->"+charsetDecode);
	      	}
          if(!this.isOutputEnabled()){
            		if(ReportLog.infoEnabled) ReportLog.write("successful to run,already output data.");
            		return ;
          }
	  if(dbConnFactory==null)
	    throw new Exception("There is not active database connect factory,set it in file:sys_report.properties!");
          // A connection is requested only when report state info exists. Otherwise it stays null,
          // and the next check throws.
          if(reportInfo.stateInfo!=null)
          	connection=dbConnFactory.getConnection(this.connectionName);


          if(connection==null) throw new Exception("Can not get database connection!");

    		
          queryrunner.connection=connection;
          DatabaseMetaData metaData=connection.getMetaData();
      	  String dbName=metaData.getDatabaseProductName().toLowerCase();
      	  ResultSet resultset=null;
      	  if(ReportLog.detailEnabled)
          	  ReportLog.write("Prepareing operate database:"+dbName);
         	// A nonzero errorCode from the constructor stops the query here, with the same message
         	// in both branches.
         	if(errorCode!=0){
         	   if(reportInfo.stateInfo!=null){
         	   	
	         	   throw new Exception("Softdog check error:check your softdog setting please,can not find softdog!");
	         	}else{
	         		throw new Exception("Softdog check error:check your softdog setting please,can not find softdog!");
	         	}
         	
         	}
         	
          // Chooses by substring of the lowercased product name, and the first match wins. For
          // example, "Microsoft SQL Server" becomes "microsoft sql server" and matches "sql
          // server". Any unmatched product falls back to querySqlServer.
          if(dbName.indexOf("oracle")!=-1){
	        resultset=queryrunner.queryOracle();
          }else if(dbName.indexOf("postgres")!=-1){
	        resultset=queryrunner.queryPostgres();
          }else if(dbName.indexOf("interbase")!=-1){
	        resultset=queryrunner.queryInterbase();
          }else if(dbName.indexOf("sql server")!=-1){
	        resultset=queryrunner.querySqlServer();
    	   }else if(dbName.indexOf("mysql")!=-1){
	        resultset=queryrunner.queryMysql();
    	   }else if(dbName.indexOf("db2")!=-1){
	        resultset=queryrunner.queryDb2();
    	  }else if(dbName.indexOf("sybase")!=-1){
	        resultset=queryrunner.querySybase();
    	   }else {
        		resultset=queryrunner.querySqlServer();
        }
         try{
          if(ReportLog.infoEnabled) ReportLog.write("Successful to run,prepareing output data.");
          loadResultSet(resultset);
          if(ReportLog.infoEnabled) ReportLog.write("Successful to output data.");
         }catch(Exception ex){
           ReportLog.write("error:"+ex);
           throw ex;
         }
          
          // The runner is closed before the connection goes back to the factory under the same
          // connection name.
          queryrunner.close();
          dbConnFactory.freeConnection(connectionName,connection);

        }catch(Exception ex){

          // Resetting the flag lets a later execSQL try again. The rethrown Exception carries only
          // the message.
          this.execSqlRunning=false;
          queryrunner.close();
          if(dbConnFactory!=null) dbConnFactory.freeConnection(connectionName,connection);
          throw new Exception(ex.getMessage());

        }
   }
   /**
    * Writes one line per field in HashMap iteration order, which need not match the column order.
    * Any value that is not a DataSourceFieldFace gives an empty line.
    */
   private StringBuffer FieldstoXml() throws Exception
   {
   	Iterator it;
       	StringBuffer buffer=new StringBuffer("<METADATA><FIELDS>\n");
   	it=this.fields.values().iterator();
   	Object field=null;
   	String fieldstring="";
   	while(it.hasNext()){
     		field=it.next();
     		if(field instanceof DataSourceFieldFace)
       			fieldstring=((DataSourceFieldFace)field).toXml();
     		else
         		fieldstring="";
           	buffer.append(fieldstring);
     		buffer.append("\n");
   	}
   	buffer.append("</FIELDS><PARAMS/></METADATA>");
   	buffer.append("\n");
   	return buffer;
  }
   
   
  /**
   * The ROWDATA tags are encoded with the platform default charset, while each record's XML is
   * encoded as GB2312 to match the packet header.
   */
  private void RecordstoXml(OutputStream out)  throws Exception
  {
	String recordstring="<ROWDATA>";
      out.write(recordstring.getBytes());  	
  	Iterator it;
   	it=this.records.iterator();
   	recordstring="";

   	Object record=null;
   	if(ReportLog.detailEnabled) ReportLog.write("==========Out Data Begin=============");
   	while(it.hasNext()){
     	  record=it.next();
     	  if(record instanceof DataSourceRecordFace)
        	recordstring=((DataSourceRecordFace)record).toXml();
     	  else
         	recordstring="";
           out.write(recordstring.getBytes("GB2312"));
           if(ReportLog.detailEnabled) ReportLog.write(recordstring);
   	}
   	if(ReportLog.detailEnabled) ReportLog.write("==========Out Data   End=============");
   	recordstring="</ROWDATA>";
        out.write(recordstring.getBytes());

  }
  
  /**
   * Returns false without writing when output is disabled. Otherwise it writes the header and
   * fields, then the records, then the closing tag, one after another to the same stream.
   */
  public boolean SourceDataToXml(OutputStream out) throws Exception
  {

   	if(!this.isOutputEnabled()) return false;
   	if(this.loadType==2){
   	 // File-loaded data is written back byte for byte, and no header or field metadata is added.
   	 if(xmlBuffer!=null) out.write(xmlBuffer.toString().getBytes("ISO-8859-1"));
	  return true;
   	}

    xmlBuffer=new StringBuffer("<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"yes\"?>"+"<DATAPACKET Version=\"2.0\">\n");
   	StringBuffer fields=new StringBuffer("");
    fields.append(this.FieldstoXml().toString());
    fields.append("\n");
    xmlBuffer.append(fields);
    out.write(xmlBuffer.toString().getBytes("GB2312"));
    xmlBuffer=new StringBuffer("");
    RecordstoXml(out);

    xmlBuffer.append("</DATAPACKET>");
    out.write(xmlBuffer.toString().getBytes());

    if(ReportLog.infoEnabled) ReportLog.write("Successful to output data to :OutputStream");    
    return true;
  }

  /**
   * Builds the data source descriptor with the query text Base64-encoded inside SourceDesc. A null
   * sourceName or parentSourceName is appended as the text "null".
   */
  public StringBuffer SourceToXml(){
    BASE64Encoder encoder;
  	StringBuffer buffer=new StringBuffer("<DataSource SourceName=\"");
  	buffer.append(this.sourceName);
	buffer.append("\" SourceInstanceName=\"");
  	buffer.append(this.getSourceInstanceName());
	buffer.append("\" Type=\"");
  	buffer.append(loadMode);
	buffer.append("\" ParentSourceName=\"");
  	buffer.append(parentSourceName);
  	buffer.append("\" >");  	
  	buffer.append("<SourceDesc>");
  	encoder = new sun.misc.BASE64Encoder();
  	String tmpStr=this.sqlString;
  	if(tmpStr==null) tmpStr="";
  	// With output disabled, the description from execSQL is encoded instead of the SQL. If execSQL
  	// never ran, sqlDescription takes the SQL text and keeps it.
  	if(this.isOutputEnabled()){
	  tmpStr=encoder.encodeBuffer(tmpStr.getBytes());  		
  	}else{
  	  if(sqlDescription==null)
  		sqlDescription=tmpStr;
  	   tmpStr=encoder.encodeBuffer(sqlDescription.getBytes());
  	}
  	buffer.append(tmpStr);
  	
  	buffer.append("</SourceDesc>");
  	buffer.append("<MastSource MastSourceName=\"");
  	buffer.append(this.mastSourceName);
	buffer.append("\" MastIndexName=\"");
  	buffer.append(this.mastIndexName);
	buffer.append("\" DetailIndexName=\"");
  	buffer.append(this.detailIndexName);
  	buffer.append("\" />");
  	buffer.append("</DataSource>");
  	return buffer;
  	
}
  public boolean isExecSQL(){return execSqlRunning;}
  public void setExecSQL(boolean b){ execSqlRunning=b;}


	
	

 /**
  * Lowercases sourceName in place, so later calls such as SourceToXml also see the lowercased
  * name.
  */
 public String toString(){
 	if(sourceName!=null&&sourceName.length()>0)
 		sourceName=sourceName.toLowerCase();
 	return sourceName;
 }
  
  public DataSourceUserExpand getDataSourceExpandClass(){
    return expandClass;
  }
  public void setDataSourceExpandClass(DataSourceUserExpand expandClass){
     this.expandClass=expandClass;
  }
  /**
   * Any failure is swallowed and the previous values stay, including a null name or a class
   * without a no-argument constructor. A class implementing neither interface is instantiated and
   * then dropped.
   */
  public void setExpandClass(String name){
  if(ReportLog.detailEnabled) ReportLog.write("Seting datasource or record expend:"+name);
  try
  {
    Class cls=Class.forName(name);
    Object obj=cls.newInstance();
    if(obj instanceof DataSourceUserExpand)
      expandClass=(DataSourceUserExpand)obj;
    if(obj instanceof ReportRecordChange)
      recordChange=(ReportRecordChange)obj;
  }catch(Exception e){

  }
  
  }
  public void setRecordExpand(ReportRecordChange recordChange){
    this.recordChange=recordChange;
  }
  public ReportRecordChange getRecordExpand(){ 
    return recordChange;
  }
  /**
   * fileType 1 sets the per-value conversion used in loadResultSet, and fileType 2 sets the pair
   * passed to QueryRunner.init. Any other fileType changes nothing.
   */
  public void setChartsetEncode(String listEncode,String listDecode,int fileType){
      if(fileType==1){
         charsetEncode=listEncode;
         charsetDecode=listDecode;
      }else if(fileType==2){
         fileEncode=listEncode;
         fileDecode=listDecode;
      }
      
  }
  public String getDatabaseConnectionName(){
      return connectionName;
  }
  /**
   * Returns the live map, so changes made by callers affect later XML output and width updates.
   */
  public HashMap getDataSourceFields(){
    return fields;
  }
}

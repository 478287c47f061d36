/*
 * Models one report data source: it takes its SQL and master/detail links from a SourceInfo, then
 * loads data in one of three ways: running the SQL through a SqlDataLoader picked by database
 * product name, reading a caller's ResultSet, or reading an XML file as raw text. Result-set
 * columns become field definitions keyed by lowercased name, and each row becomes an XmlRecord
 * whose value byte lengths can widen those fields. SourceDataToXml writes a DATAPACKET with
 * METADATA and ROWDATA sections, or replays the file text unchanged, while SourceToXml writes the
 * source definition with its SQL in Base64. The executed flag makes execSQL a one-shot until it is
 * reset, and the charset pairs are read during loading, so setChartsetEncode has to come first.
 */
package com.calvitro.reportengine.xmlrecord;

import com.calvitro.reportengine.config.ValueCodec;
import com.calvitro.reportengine.source.ReportSource;
import com.calvitro.reportengine.source.SourceInfo;
import com.calvitro.reportengine.log.DebugLog;
import com.calvitro.report.DBConnFace;
import com.calvitro.report.DataSourceUserExpand;
import com.calvitro.report.SysReportsParamsFace;
import com.calvitro.report.data.DataSourceFace;
import com.calvitro.report.data.DataSourceFieldFace;
import com.calvitro.report.data.DataSourceRecordFace;
import com.calvitro.report.data.ReportRecordChange;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import sun.misc.BASE64Encoder;

public class SqlDataSource implements DataSourceFace {
// init var 
protected String baseName = null;

// 存储SQL执行结果，以MetaData方式装载
private HashMap fieldMap=new HashMap();
// 存储对应的记录描述信息
private Vector  records=new Vector();
// 需要执行的SQL字符串
private String  sqlString=null;
// 实际执行的SQL字符串
private String  executedSql=null;
// 数据源的名称,并不是数据源的类型全名称
private String  sourceName=null;
// 是否执行了
private boolean executed=false;
// 使用的报表参数
private SysReportsParamsFace  params =null;
// 名称
private String sourceInstanceName ="";
//记录修改扩充的引用
private ReportRecordChange recordChange=null;
//用户的扩充类
private DataSourceUserExpand expandObject=null;
/**
 * Compared with 3 in isDataOutput (no data is produced) and with 1 when passed to the loader as
 * sourceTypeOne.
 */
private int sourceType=0;
private String parentSourceName=null;
private String mastSourceName="";
private String mastIndexName="";
private String detailIndexName="";
private SourceInfo sourceDefinition=null;
/**
 * Set to 1 by loadFromResultSet and 2 by loadFromXmlFile; only 2 changes what SourceDataToXml
 * writes.
 */
private int loadMode=0;
//0 not load data
//1 result set
//2 xml file
private int status=0;
/**
 * Holds the whole file text in mode 2; otherwise SourceDataToXml reuses it as a scratch buffer.
 */
private StringBuffer xmlBuffer=null;
private int version=1;
//字符编码控制
private String sourceCharset=null;
private String sourceCharsetName=null;
private String targetCharset=null;
private String targetCharsetName=null;
//报表装载方式
private ReportSource reportSource=null;
/**
 * A null SourceInfo leaves every field at its default; an expand class name that cannot be loaded
 * is silently ignored by setExpandClass.
 */
public SqlDataSource(SourceInfo value) {
  if (value==null) return;
  sourceDefinition=value;
  sqlString=value.getSqlText();
  sourceName=value.getSourceName();
  sourceInstanceName=value.getSourceInstanceName();
  setExpandClass(value.getExpandClassName());
  sourceType=value.getSourceType();
  parentSourceName=value.getParentSourceName();
  mastSourceName=value.getMastSourceName();
  mastIndexName=value.getMastIndexName();
  detailIndexName=value.getDetailIndexName();
  if (DebugLog.debugEnabled)
     DebugLog.log("初始化数据源："+value.getSourceName());
}
/**
 * Keys are lowercased, so "Name" and "NAME" share one entry and the later definition replaces the
 * earlier.
 */
public void insertField(DataSourceFieldFace field) {
  String key=field.getFieldname();
  key=key.toLowerCase();
  DataSourceFieldFace old=(DataSourceFieldFace)this.fieldMap.get(key);
  if (old!=null) this.fieldMap.remove(key);
  this.fieldMap.put(key,field);
}
/**
 * Width only grows: a field of width 10 becomes 14 for a 14-byte value but stays 10 for a 6-byte
 * one; unknown names are ignored.
 */
private void updateFieldWidth(String fieldName,int width) {
  fieldName=fieldName.toLowerCase();
  DataSourceFieldFace field=(DataSourceFieldFace)
                            this.fieldMap.get(fieldName);
  if (field!=null) {
    if (width>field.getFieldwidth())
      field.setFieldwidth(width);
  }
}
/**
 * Checks every defined field against the record, counting a missing or null value as zero bytes in
 * the platform default encoding.
 */
private void updateFieldWidths(DataSourceRecordFace record) {
  Iterator it=this.fieldMap.keySet().iterator();
  String fieldName="";
  String value="";
  while (it.hasNext()) {
     fieldName=(String)it.next();
     value=record.getFieldValue(fieldName);
     if (value==null) value="";
     updateFieldWidth(fieldName,value.getBytes().length);
  }
}
/**
 * Records keep insertion order, which is the order RecordstoXml writes them in.
 */
public void insertRecord(DataSourceRecordFace record) {
  this.records.add(record);
  updateFieldWidths(record);
}
public String getSQLString() {
  return this.sqlString;
}
/**
 * Besides the SQL, this also replaces the source name used by toString and SourceToXml.
 */
public void setSQLString(String key,String value) {
  this.sourceName=key;
  this.sqlString=value;
}
public void setSQLString(String value) {
  this.sqlString=value;
}
public void setSourceInstanceName(String value) {
  if (value==null) return;
  this.sourceInstanceName=value;
}
/**
 * Falls back to sourceName when the instance name is null or empty.
 */
public String getSourceInstanceName() {
  if (this.sourceInstanceName!=null&&
      sourceInstanceName.length()>0)
      return this.sourceInstanceName;
  return this.sourceName;
}

/**
 * executed is set before loading so a failure can reset it and drop any rows already added; field
 * definitions already inserted stay.
 */
public void loadFromResultSet(ResultSet crs) {
 if (crs==null) return;
 try {
   loadMode=1;
   executed=true;

   loadResultSet(crs);
 }catch(Exception e) {
   executed=false;
   records.clear();
   DebugLog.log("装载数据错误："+e);
 }
}
/**
 * ISO-8859-1 maps each byte to one char, so writing the buffer back with the same charset
 * reproduces the file bytes exactly; read errors are only logged and executed stays true.
 */
public void loadFromXmlFile(String xmlfile) {
 if (xmlfile==null) return;
 try {
   loadMode=2;
   executed=true;
   this.xmlBuffer =new StringBuffer("");
   FileInputStream fis=new FileInputStream(xmlfile);
   try {
   BufferedReader dis=new BufferedReader(new InputStreamReader(fis,"ISO-8859-1"));
   char[] buf=new char[4096];
   int n;
   while ((n=dis.read(buf))!=-1 ) {
     xmlBuffer.append(buf,0,n);
   }
   } finally {
     fis.close();
   }

 }catch(Exception ex) {
  DebugLog.log("装载数据错误："+ex);
 }

}
public int getVersion() {
  return this.version;
}
public void setVersion(int value) {
  this.version=value;
}
/**
 * Two passes: column metadata first becomes field definitions, then each row becomes a record with
 * every value stored as a string.
 */
private void loadResultSet(ResultSet rs) throws Exception {
  if (rs==null)
    throw new Exception("无法获得输出结果，请检查你的语句！");

  ResultSetMetaData rsmd=null;

  try {
     rsmd=rs.getMetaData();

     // Mapping: DATE to "date", TIME and TIMESTAMP to "datetime", FLOAT, NUMERIC, DECIMAL and
     // DOUBLE to "float", INTEGER to "integer", VARCHAR to "String" sized by precision, and
     // anything else to "string" of width 4.
     for (int i= 1; i <= rsmd.getColumnCount(); i++) {

        int columntype=rsmd.getColumnType(i);
        String columnname="";
        String colType="";
        String fieldname="";
        fieldname=rsmd.getColumnName(i);

        fieldname=fieldname.toLowerCase();

        switch (columntype) {
             case java.sql.Types.DATE:
                 insertField(new FieldDef(fieldname,"date",-1,null));
                 break;
             case java.sql.Types.TIME:
                 insertField(new FieldDef(fieldname,"datetime",-1,null));
                 break;
             case java.sql.Types.TIMESTAMP:
                 insertField(new FieldDef(fieldname,"datetime",-1,null));
                 break;
             case java.sql.Types.FLOAT:
                 colType="float";
                  insertField(new FieldDef(fieldname,
                      colType,-1,null));
                 break;
             case java.sql.Types.INTEGER:
                  insertField(new FieldDef(fieldname,
                      "integer",-1,null));
                 break;
             case java.sql.Types.NUMERIC:
             case java.sql.Types.DECIMAL:
               insertField(new FieldDef(fieldname,
                     "float",-1,null));
                 break;
             case java.sql.Types.VARCHAR:
                  // A driver reporting precision 0 or less gives a starting width of 4; row values
                  // can still widen it.
                  int length=rsmd.getPrecision(i);
                  if (length<=0) length=4;
                  insertField(new FieldDef(fieldname,
                              "String",length,null));
                 break;
             case java.sql.Types.DOUBLE:
                  insertField(new FieldDef(fieldname,
                     "float",-1,null));
                 break;
             default:
               // 装进来时候全部按照字符串装进来
               insertField(new FieldDef(fieldname,
                     "string",4,null));
        }
     }
  }catch(java.sql.SQLException e) {
     throw new SQLException(e.getMessage());
  }
  int count=0;
  try {

      DataSourceRecordFace record=null;
      while (rs.next()) {
        count++;
       // Each row gets a fresh record; column names are lowercased again so they match the
       // fieldMap keys.
       record= new XmlRecord();
       for (int i= 1; i <= rsmd.getColumnCount(); i++) {

           int columntype= rsmd.getColumnType(i);
           String fieldname=rsmd.getColumnName(i).toLowerCase();
           String recordvalue="";

           // SQL NULL becomes an empty string before charset conversion and cleanup, and the width
           // is measured on the final cleaned value.
           recordvalue=rs.getString(i);
           if (recordvalue==null) recordvalue="";
           recordvalue=ValueCodec
               .convertCharset(recordvalue,sourceCharset,sourceCharsetName);

           recordvalue=ValueCodec
               .cleanValue(recordvalue);
           record.setFieldValue(fieldname,recordvalue);

           updateFieldWidth(fieldname,recordvalue.getBytes().length);
        }
        // The record-change hook may replace or rewrite the record, so widths are checked again
        // over all fields afterwards.
        if (recordChange!=null) {
          recordChange.setRecord(record);
          recordChange.ChangRecord();
          record=recordChange.getRecord();
          updateFieldWidths(record);
        }
        this.insertRecord(record);

             }
     } catch(Exception e) {
       e.printStackTrace();
       throw new SQLException(e.getMessage());
     }
  }

/**
 * 说明此数据对象是否真实提供了数据（打印对象不输出数据）
 * @return boolean
 */
private boolean isDataOutput() {
  // Type 3 sources only carry SQL text; execSQL and SourceDataToXml both stop early for them.
  return this.sourceType!=3;
}
private boolean isSourceTypeOne() {
  return sourceType==1;
}
/**
 * The connection class is named by ReportInitPathFactory.dbConnClassName and built with its
 * no-argument constructor; any failure gives null.
 */
private DBConnFace createDbConnFace() {
  String loadNm=ReportInitPathFactory.dbConnClassName;

  try {
       Class cls=Class.forName(loadNm);
       Object obj=cls.newInstance();
       return (DBConnFace)obj;
   }catch(Exception ex) {
     return  null;
   }
}
/**
 * Runs at most once: empty SQL throws, and a source already marked executed returns at once
 * without touching the database.
 */
public void execSQL(SysReportsParamsFace params) throws Exception {
     if (sqlString==null||sqlString.length()<=0)
            throw new Exception("无法执行空的存储过程！");
     if (isExecSQL()) return;

   DBConnFace connFace=this.createDbConnFace();
   this.params=params;
     // Marked before any work so the outer catch can reset it and let a later call retry.
     executed=true;
   SqlDataLoader loader=null;
   Connection conn=null;
     try {

       loader=new SqlDataLoader();
       loader.setCharset(this.targetCharset,this.targetCharsetName);
       loader.sqlString=sqlString;
       loader.params=this.params;
       loader.sourceDefinition=sourceDefinition;
       loader.sourceTypeOne=isSourceTypeOne();

       // Building the display SQL also fills loader.executedSql, which is copied here for logging
       // and for SourceToXml.
       String srcSql=loader.getDisplaySql();
       executedSql=loader.executedSql;
       if (DebugLog.debugEnabled) {
         DebugLog.log("准备执行的SQL：");
         DebugLog.log("=============================================");
         DebugLog.log(this.executedSql);
         if (DebugLog.verboseEnabled) {
           DebugLog.log("              ================               ");
           DebugLog.log(srcSql);
         }
         DebugLog.log("=============================================");
       }

       if(DebugLog.debugEnabled)
          DebugLog.log("数据源编码："+this.sourceCharset+" ->"+this.sourceCharsetName);

       // Non-output sources stop after the SQL is prepared, without a connection, and remain
       // marked executed.
       if (isDataOutput()==false) {
         if (DebugLog.debugEnabled)
             DebugLog.log("成功执行，已输出数据");
         return;
       }
       conn=connFace.getConnection();
       if (conn==null)
            throw new Exception("报表无法获取数据库连接！");
       loader.connection=conn;
       DatabaseMetaData metaData=conn.getMetaData();
       String databaseName=metaData.getDatabaseProductName();

       databaseName=databaseName.toLowerCase();
       java.sql.ResultSet resultSet=null;
       if (DebugLog.verboseEnabled)
             DebugLog.log("准备处理数据库："+databaseName);
       // The product name is lowercased and tested by substring in this order, first match wins;
       // for example "Microsoft SQL Server" becomes "microsoft sql server" and matches "sql
       // server", and a product matching nothing also uses querySqlServer.
       if (databaseName.indexOf("oracle")!=-1) {
         //oracle
         resultSet=loader.queryOracle();
       }
       else if (databaseName.indexOf("postgres")!=-1)
       {
           resultSet=loader.queryPostgres();
       }
       else if (databaseName.indexOf("interbase")!=-1) {
         //interbase
         resultSet=loader.queryInterbase();
       }
       else if (databaseName.indexOf("sql server")!=-1) {
         resultSet=loader.querySqlServer();
       }
       else if (databaseName.indexOf("mysql")!=-1) {
         resultSet=loader.queryMysql();
       }
       else if (databaseName.indexOf("db2")!=-1) {
           resultSet=loader.queryDb2();
       }
       else if (databaseName.indexOf("sybase")!=-1) {
           resultSet=loader.querySybase();
       }
       else {
         // others
         resultSet=loader.querySqlServer();
       }
       try {
         if (DebugLog.debugEnabled)
             DebugLog.log("成功执行，准备输出数据");
         this.loadResultSet(resultSet);
         if (DebugLog.debugEnabled)
         DebugLog.log("成功输出数据");
       }catch(Exception ex) {
         DebugLog.log("处理出错：");
         ex.printStackTrace();
         throw ex;
       }
       // The loader is closed and the connection freed on success here, and in the catch below on
       // failure.
       loader.close();
       connFace.freeConnection(conn);
    }catch(Exception e) {
      // Resetting executed lets execSQL run again; only the message of the original exception is
      // rethrown.
      executed=false;
      loader.close();
      connFace.freeConnection(conn);
      throw new Exception(e.getMessage());
    }
}
/**
 * Fields come out in HashMap order, not column order; a non-field entry would add just a blank
 * line.
 */
private StringBuffer FieldstoXml() throws Exception {
   StringBuffer xml=new StringBuffer("<METADATA><FIELDS>\n");
   Iterator it=this.fieldMap.values().iterator();
   Object obj=null;
   String text="";
   while (it.hasNext()) {
     obj=it.next();
     if (obj instanceof DataSourceFieldFace) {
       text=((DataSourceFieldFace)obj).toXml();
     } else
       text="";
     xml.append(text);
     xml.append("\n");
   }
   xml.append("</FIELDS><PARAMS/></METADATA>");
   xml.append("\n");
   return xml;
}
/**
 * The ROWDATA tags use the platform default encoding while each record's XML is encoded as GB2312,
 * matching the header written by SourceDataToXml.
 */
private void RecordstoXml(java.io.OutputStream out) throws Exception {
  String text="<ROWDATA>";
  out.write(text.getBytes());
  java.util.Iterator it=this.records.iterator();
  Object obj=null;
  String xml="";
  if (DebugLog.verboseEnabled)
      DebugLog.log("==========Out Data Begin=============");
  while (it.hasNext()) {
    obj=it.next();
    if (obj instanceof DataSourceRecordFace) {
      xml=((DataSourceRecordFace)obj).toXml();
    } else
      xml="";
    text=xml;
    out.write(text.getBytes("GB2312"));
    if (DebugLog.verboseEnabled)
      DebugLog.log(text);
  }
  if (DebugLog.verboseEnabled)
  DebugLog.log("==========Out Data   End=============");
  text="</ROWDATA>";
  out.write(text.getBytes());
}
/**
 * Returns false only for non-output sources; mode 2 writes the stored file text, or nothing when
 * none was read, and returns true.
 */
public boolean SourceDataToXml(java.io.OutputStream out) throws Exception {
   if (isDataOutput()==false)
     return false;

   if (this.loadMode==2) { // xml file direct mode
     if (this.xmlBuffer!=null)
       out.write(xmlBuffer.toString().getBytes("ISO-8859-1"));
     return true;
   }
  // The header declares GB2312, and the METADATA block is encoded in GB2312 to match it.
  xmlBuffer =new StringBuffer("<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"yes\"?><DATAPACKET Version=\"2.0\">\n");
  StringBuffer xML=new StringBuffer("");
  xML.append(FieldstoXml().toString());
  xML.append("\n");
  xmlBuffer.append((Object)xML);
  out.write(xmlBuffer.toString().getBytes("GB2312"));
  // The buffer is emptied so only the closing tag is written after the records; it is left holding
  // just that tag.
  xmlBuffer=new StringBuffer("");
  RecordstoXml(out);
  xmlBuffer.append("</DATAPACKET>");
  out.write(xmlBuffer.toString().getBytes());
  if (DebugLog.debugEnabled)
    DebugLog.log("成功输出数据到：OutputStream");
  return true;
}
/**
 * Output sources embed the original SQL; non-output sources embed the SQL built by execSQL,
 * falling back to the original when execSQL never set it.
 */
public StringBuffer SourceToXml() {
  StringBuffer xml=new StringBuffer("<DataSource SourceName=\"");
  xml.append(sourceName);
  xml.append("\" SourceInstanceName=\"");
  xml.append(getSourceInstanceName());
  xml.append("\" Type=\"");
  xml.append(sourceType);
  xml.append("\" ParentSourceName=\"");
  xml.append(parentSourceName);
  xml.append("\" >");
  //content
  xml.append("<SourceDesc>");
  BASE64Encoder enc=new BASE64Encoder();
  String text=this.sqlString;
  if (text==null) text="";
  if (isDataOutput())
    text=enc.encodeBuffer(text.getBytes());
  else {
    if (executedSql==null) executedSql=text;
    text=enc.encodeBuffer(executedSql.getBytes());
  }
  xml.append(text);

  xml.append("</SourceDesc>");
  xml.append("<MastSource MastSourceName=\"");
  xml.append(mastSourceName);
  xml.append("\" MastIndexName=\"");
  xml.append(mastIndexName);
  xml.append("\" DetailIndexName=\"");
  xml.append(detailIndexName);
  xml.append("\" />");
  xml.append("</DataSource>");
  return xml;
}
public boolean isExecSQL() {
  return executed;
}

/**
 * Setting false lets the next execSQL call query the database again.
 */
public void setExecSQL(boolean isExecSQL) {
  executed=isExecSQL;
}
/**
 * Lowercases sourceName in place, so later SourceToXml output shows the lowercased name too.
 */
public String toString() {
    if  (sourceName!=null&&sourceName.length()>0)
     sourceName=sourceName.toLowerCase();
    return sourceName;
  }

public DataSourceUserExpand getDataSourceExpandClass() {
  return expandObject;
}

public void setDataSourceExpandClass(DataSourceUserExpand value) {
  expandObject=value;
}
/**
 * One object can fill both the user-expand and record-change slots; a null name or a class that
 * cannot be loaded or built leaves both unchanged.
 */
public void setExpandClass(String instanceName) {
   if (DebugLog.verboseEnabled)
     DebugLog.log("设置数据源或者记录扩展："+instanceName);

   try {
       Class cls=Class.forName(instanceName);
       Object obj=cls.newInstance();
       if (obj instanceof DataSourceUserExpand) {
         this.expandObject=(DataSourceUserExpand)obj;
       }
       if (obj instanceof ReportRecordChange) {
          recordChange=(ReportRecordChange)obj;
       }
    } catch(Exception ex) {
      ;
    }

}
public void setRecordExpand(ReportRecordChange value) {
  recordChange=value;
}
public ReportRecordChange getRecordExpand() {
  return this.recordChange;
}
/**
 * Type 1 sets the pair applied to values read from result sets, type 2 the pair given to the
 * loader; any other type changes nothing.
 */
public void setChartsetEncode(String chartset,String chartsetName,int type) {
  if (type==1) {
    this.sourceCharset=chartset;
    this.sourceCharsetName=chartsetName;
  }
  else if (type==2) {
    this.targetCharset=chartset;
    this.targetCharsetName=chartsetName;
  }
}
}

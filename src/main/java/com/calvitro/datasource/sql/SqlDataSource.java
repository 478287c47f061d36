/*
 * Holds one report data source: the field definitions, the records and the SQL text taken from a
 * DataSourceAdapter, and writes them out as an XML data packet. Data comes in one of three ways.
 * execSQL runs the SQL through a ProcedureCaller on a connection from a reflectively created
 * factory. loadFromResultSet reads an existing ResultSet. loadFromXmlFile keeps a file's raw text.
 * The first two both go through fillFromResultSet, which builds typed fields, fills in null
 * values, converts charsets, escapes XML and tracks each field's widest value in bytes. execFlag
 * and loadMode are shared state: execFlag makes execution happen only once, and loadMode tells
 * SourceDataToXml whether to rebuild XML or replay the loaded file.
 */
package com.calvitro.datasource.sql;

import com.calvitro.maxreport.log.ReportLogger;
import com.calvitro.maxreport.project.TextFileUtil;
import com.calvitro.maxdesigner.command.DataSourceAdapter;
import com.calvitro.maxdesigner.command.ReportManager2;
import com.calvitro.report.DBConnFace;
import com.calvitro.report.DataSourceUserExpand;
import com.calvitro.report.SysReportsParamsFace;
import com.calvitro.report.data.DataSourceFace;
import com.calvitro.report.data.DataSourceFieldFace;
import com.calvitro.report.data.DataSourceRecordFace;
import com.calvitro.report.data.ReportRecordChange;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import stub.sunmisc.BASE64Encoder;

/**
 * <p>Title: SqlDataSource</p>
 * <p>Description: 基础数据类.封装了SQL数据,XML数据.</p>
 */
public class SqlDataSource implements DataSourceFace {
  /**
   * Field definitions keyed by lower-cased field name; insertField and the width updates depend on
   * that key form.
   */
  protected String name = null;
  /**
   * Records in insertion order; SourceDataToXml writes them in this order.
   */
  private HashMap fields = new HashMap();
  private Vector records = new Vector();
  private String sql = null;
  /**
   * SQL text as the ProcedureCaller reported it after buildSql; SourceToXml uses it when not in
   * run mode.
   */
  private String executedSql = null;
  private String sourceName = null;
  /**
   * Set to true before execution starts so that repeated execSQL calls return at once; reset to
   * false on failure so a retry can run.
   */
  private boolean execFlag = false;
  private SysReportsParamsFace params = null;
  private String sourceInstanceName = "";
  private ReportRecordChange recordExpand = null;
  private DataSourceUserExpand dataSourceExpand = null;
  /**
   * Value 3 turns off query execution (isRunMode); value 1 makes the caller read parameters from
   * sourceConfig.
   */
  private int sourceType = 0;
  private String parentSourceName = null;
  private String mastSourceName = "";
  private String mastIndexName = "";
  private String detailIndexName = "";
  private DataSourceAdapter sourceConfig = null;
  private int state = 1;
  private String fromCharset = null;
  private String toCharset = null;
  private String connectionName = null;
  private String connectionCode = null;
  private ReportManager2 reportManager = null;
  /**
   * 0 means nothing loaded, 1 means loaded from a ResultSet, 2 means loaded from an XML file;
   * SourceDataToXml branches on 2.
   */
  private int loadMode = 0;
  private int pendingCount = 0;
  /**
   * In load mode 2 this holds the file text read as ISO-8859-1; SourceDataToXml also reuses it as
   * a scratch buffer.
   */
  private StringBuffer xmlBuffer = null;
  private String databaseConnectionName = "default";
  private int queryTimeOut = 0;
  private String databaseName = null;

  /**
   * With a null adapter the object keeps every default, including a null sql, so a later execSQL
   * throws. The databaseName argument and the adapter's own database name are stored separately,
   * and both are used when looking up a connection.
   */
  public SqlDataSource(String databaseName,DataSourceAdapter adap) {
    if (adap == null) {
      return;
    }
    this.databaseName = databaseName;
    this.sourceConfig = adap;
    this.sql = adap.getDecodedSourceDesc();
    this.sourceName = adap.getLowerSourceName();
    this.sourceInstanceName = adap.getSourceInstanceName();
    setExpandClass(adap.getExpandClass());
    this.sourceType = adap.getType3();
    this.parentSourceName = adap.getParentSourceName();
    this.mastSourceName = adap.getMastSourceName3();
    this.mastIndexName = adap.getMastIndexName3();
    this.detailIndexName = adap.getDetailIndexName3();
    this.databaseConnectionName = adap.getDatabaseName();
    if (ReportLogger.levelTwoEnabled) {
      ReportLogger.printReport("Initializeing datasource:" + adap.getLowerSourceName());
    }
  }

  /**
   * Keys are lower-cased, so fields whose names differ only in case replace each other; the most
   * recent insert wins.
   */
  public void insertField(DataSourceFieldFace field) { //添加字段到哈希表中
    String fieldname = field.getFieldname();
    fieldname = fieldname.toLowerCase();
    DataSourceFieldFace fieldExists = (DataSourceFieldFace) fields.get(fieldname);
    if (fieldExists != null) {
      fields.remove(fieldname);
    }

    fields.put(fieldname, field);
  }

  /**
   * Width only grows. For example, a field of width 4 given a 3-byte value stays 4, and given a
   * 6-byte value becomes 6. Unknown field names are ignored.
   */
  private void updateFieldWidth(String fieldname, int len) { //更新当前字段的宽度
    fieldname = fieldname.toLowerCase();
    DataSourceFieldFace field = (DataSourceFieldFace) fields.get(fieldname);
    if (field != null) {
      if (len > field.getFieldwidth()) {
        field.setFieldwidth(len);
      }
    }
  }

  /**
   * Missing or null values count as zero bytes. Lengths are measured with the platform default
   * encoding.
   */
  private void updateFieldWidths(DataSourceRecordFace record) { //更新宽度
    Iterator itor = fields.keySet().iterator();
    String fieldname = null;
    String value = null;

    for (; itor.hasNext(); ) {
      fieldname =     (String) itor.next();
      value = record.getFieldValue(fieldname);

      if (value == null) {
        value = "";
      }

      updateFieldWidth(fieldname, value.getBytes().length);
    }
  }

  /**
   * Widths are recomputed over every field for each inserted record.
   */
  public void insertRecord(DataSourceRecordFace record) { //把记录添加到数据源中
    this.records.add(record);
    updateFieldWidths(record);
  }

  public String getSQLString() {//SQL
    return this.sql;
  }

  public void setSQLString(String sourceName,String sql) {
    this.sourceName = sourceName;
    this.sql = sql;
  }

  public void setSQLString(String sql) {
    this.sql = sql;
  }

  /**
   * Null is ignored, but an empty string is accepted and makes getSourceInstanceName fall back to
   * sourceName.
   */
  public void setSourceInstanceName(String instanceName) {
    if (instanceName == null) {
      return;
    }

    this.sourceInstanceName = instanceName;
  }

  public String getSourceInstanceName() { //取数据源名称
    if (sourceInstanceName != null && sourceInstanceName.length() > 0) {
      return this.sourceInstanceName;
    }

    return this.sourceName;
  }

  /**
   * If loading fails, the records are cleared and execFlag is dropped, but loadMode stays 1 and
   * any fields already inserted stay in place.
   */
  public void loadFromResultSet(ResultSet rs) {
    if (rs == null) {
      return;
    }

    try {
      this.loadMode = 1;
      execFlag = true;
      fillFromResultSet(rs);
    }catch(Exception ex) {
      execFlag = false;
      records.clear();
      ReportLogger.printReport("Load data error:"+ex);
    }

  }

  /**
   * Reading the bytes as ISO-8859-1 maps each byte to one char. SourceDataToXml writes them back
   * with the same charset, so the file's bytes come out unchanged whatever its real encoding.
   */
  public void loadFromXmlFile(String fileName) {
    if (fileName == null) {
      return;
    }

    try {
      this.loadMode = 2;
      execFlag = true;
      xmlBuffer = new StringBuffer("");
      xmlBuffer.append(new String(TextFileUtil.readBytes(fileName), "ISO-8859-1"));

    }catch(Exception ex) {
      execFlag = false;
      this.loadMode = 0;
      ReportLogger.printReport("Load data error:"+ex);
    }
  }

  public int getState() { //数据源状态
    return this.state;
  }

  public void setState(int value) {
    this.state = value;
  }

  /**
   * Works in two passes: first it defines a field for each column from the metadata, then it
   * converts each row into a ReportRecord.
   */
  private void fillFromResultSet(ResultSet rs) throws Exception {
    if (rs == null) {
      throw new Exception("Can not get deferent result,check your program please!");
    }

    ResultSetMetaData rsmd = null;
    try {
      rsmd = rs.getMetaData();
      int type = 0;
      String fieldtype = "";
      String fieldname = "";

      // Numeric types become "float" or "integer" with width -1, and date and time types become
      // "datetime". VARCHAR uses the column precision, with a minimum of 4. Every other type
      // becomes "string" with width 4.
      for (int i = 1; i <= rsmd.getColumnCount(); i++) {
        type = rsmd.getColumnType(i);
        fieldtype = "";
        fieldname = "";
        fieldname = rsmd.getColumnName(i);
        fieldname = fieldname.toLowerCase();
        switch (type) {
          case Types.NUMERIC:
            fieldtype = "float";
            insertField(new ReportField(fieldname,fieldtype,-1,null));
            break;
          case Types.DECIMAL:
            insertField(new ReportField(fieldname,"float",-1,null));
            break;
          case Types.INTEGER:
            insertField(new ReportField(fieldname,"integer",-1,null));
            break;
          case Types.DOUBLE:
            insertField(new ReportField(fieldname,"float",-1,null));
            break;
          case Types.FLOAT:
            insertField(new ReportField(fieldname,"float",-1,null));
            break;
          case Types.VARCHAR:
            int tmpWidth = rsmd.getPrecision(i);
            if (tmpWidth <= 0) {
              tmpWidth = 4;
            }
            insertField(new ReportField(fieldname,"String",tmpWidth,null));
            break;
          case Types.TIMESTAMP:
            insertField(new ReportField(fieldname,"datetime",-1,null));
            break;
          case Types.TIME:
            insertField(new ReportField(fieldname,"datetime",-1,null));
            break;
          case Types.DATE:
            insertField(new ReportField(fieldname,"datetime",-1,null));
            break;
          default:
            insertField(new ReportField(fieldname,"string",4,null));
            break;
        }
      }
    }catch(SQLException ex) {
      throw new SQLException(ex.getMessage());
    }

    int iRecordPos = 0;
    try {
      DataSourceRecordFace record = null;
      // Columns are looked up by lower-cased name. If two columns share a name, the later column's
      // value overwrites the earlier one in the record.
      while (rs.next()) {
        iRecordPos++;
        record = new ReportRecord();
        for (int i = 1; i <= rsmd.getColumnCount(); i++) {
          String fieldname = rsmd.getColumnName(i);
          fieldname = fieldname.toLowerCase();
          String value = rs.getString(i);
          DataSourceFieldFace fieldInfo = (DataSourceFieldFace)fields.get(fieldname);
          try {
            if (fieldInfo != null) {
              // Null values are replaced according to the field type: "" for string, "0" for
              // integer and float, and "1900-01-01" for any other type such as datetime.
              if (value == null) {
                if (fieldInfo.getFieldtype().equalsIgnoreCase("string")) {
                  value = "";
                }else if (fieldInfo.getFieldtype().equalsIgnoreCase("integer")) {
                  value = "0";
                }else if (fieldInfo.getFieldtype().equalsIgnoreCase("float")) {
                  value = "0";
                }else {
                  value = "1900-01-01";
                }
              }else {
                if ( ( fieldInfo.getFieldtype().equalsIgnoreCase("datetime")) ||
                    (fieldInfo.getFieldtype().equalsIgnoreCase("date"))) {
                  // Replaces the space between date and time with "T", so a timestamp string like
                  // "date time" becomes "dateTtime".
                  value = TextFileUtil.replaceAll(value," ","T");
                }
              }
            }
          }catch(Exception ex) {
            // If type handling throws, the value becomes "" and processing continues with the
            // charset conversion.
            value = "";
          }

          value = TextFileUtil.CodeTran(value,fromCharset,toCharset);
          value = TextFileUtil.escapeXml(value);
          record.setFieldValue(fieldname, value);
          // Width is measured after charset conversion and XML escaping, so an escaped "&" counts
          // as the bytes of its entity, not as one byte.
          updateFieldWidth(fieldname, value.getBytes().length);
        }

        // The record-change hook can replace the record (getRecord). Widths are then recomputed
        // from the changed record before it is stored.
        if (recordExpand != null) {
          recordExpand.DataEngine = this;
          recordExpand.setRecord(record);
          recordExpand.ChangRecord();
          record = recordExpand.getRecord();
          updateFieldWidths(record);
        }

        insertRecord(record);
      }
    } catch (Exception e) {
      e.printStackTrace();
      // Every failure while reading rows is rethrown as an SQLException that carries only the
      // message.
      throw new SQLException(e.getMessage());
    }
  }

  private boolean isRunMode() {
    return sourceType != 3;  //类型 3 时不执行查询
  }

  private boolean isBase64Mode() {
    return sourceType == 1;
  }

  /**
   * Reads the factory class name from configuration and creates it with its no-arg constructor.
   * Any failure gives null, which execSQL reports only when a query actually has to run.
   */
  private DBConnFace createConnFactory() {
    String factoryClsName = ReportInitPathFactory.dbConnFactoryClass;
    try {
      Class cls = Class.forName(factoryClsName);
      Object obj = cls.newInstance();
      return (DBConnFace)obj;
    }catch(Exception ex) {
      return null;
    }
  }

  /**
   * Order: validate the SQL, check execFlag, build the SQL, return early when not in run mode, get
   * a connection, pick the execute method, fill the data, then release resources. On any error,
   * the flag is reset, the caller and connection are released, and the error is rethrown as a
   * plain Exception that keeps only the message.
   */
  public void execSQL(SysReportsParamsFace reportParams) throws Exception {
    if (sql == null || sql.length() <= 0) {
      throw new Exception("Can not run a empty storage procedure!");
    }

    if (execFlag) {
      return;
    }

    DBConnFace connFactory = createConnFactory();
    params = reportParams;

    //设置已执行标志
    execFlag = true;

    ProcedureCaller caller = null;
    Connection conn = null;
    ResultSet rs = null;

    try {
      caller = new ProcedureCaller();

      caller.setTags(connectionName,connectionCode);
      caller.procedureName = sql;
      caller.reportParams = params;
      caller.queryTimeout = this.queryTimeOut;
      caller.paramIterator = sourceConfig;
      caller.useIterator = isBase64Mode();
      // descSql is the SQL after parameters are built; it is logged only at level three, while
      // executedSql keeps the caller's original text.
      String descSql = caller.buildSql();
      executedSql = caller.originalSql;

      //开始准备
      if (ReportLogger.levelTwoEnabled) {
        ReportLogger.printReport("Prepareing SQL:");
        ReportLogger.printReport("=============================================");
        ReportLogger.printReport(executedSql);
        if (ReportLogger.levelThreeEnabled) {
          ReportLogger.printReport("              ================               ");
          ReportLogger.printReport(descSql);
        }

        ReportLogger.printReport("=============================================");
      }

      if (ReportLogger.levelTwoEnabled) {
        ReportLogger.printReport("Datasource coding:"+fromCharset+" ->"+toCharset);
      }

      //非运行模式下不执行查询
      if (!isRunMode()) {
        if (ReportLogger.levelTwoEnabled) {
          ReportLogger.printReport("successful to run,already output data.");
        }
        return;
      }

      if (connFactory == null) {
        throw new Exception(
            "There is not active database connect factory,set it in file:sys_report.properties!");
      }

      // Tries the connection name alone first, then the database name together with the connection
      // name.
      conn = connFactory.getConnection(databaseConnectionName);
      if (conn == null) {
        conn = connFactory.getConnection(databaseName,databaseConnectionName);
      }

      if (conn == null) {
        throw new Exception("Can not get database connection!");
      }

      //设置连接
      caller.connection = conn;

      DatabaseMetaData meta = conn.getMetaData();
      String dbName = meta.getDatabaseProductName();
      dbName = dbName.toLowerCase();

      rs = null;

      if (ReportLogger.levelThreeEnabled) {
        ReportLogger.printReport("Prepareing operate database:"+dbName);
      }

      // The execute method depends on a substring of the lower-cased database product name. The
      // first match wins, and any product not listed uses executeCursor.
      if (dbName.indexOf("oracle") != -1) {
        rs = caller.executeQuery();
      }else if (dbName.indexOf("postgres") != -1) {
        rs = caller.executeProcedure();
      }else if (dbName.indexOf("interbase") != -1) {
        rs = caller.executeFunction();
      }else if (dbName.indexOf("sql server") != -1) {
        rs = caller.executeCursor();
      }else if (dbName.indexOf("mysql") != -1) {
        rs = caller.executeOutOnly();
      }else if (dbName.indexOf("db2") != -1) {
        rs = caller.executeDb2Query();
      }else if (dbName.indexOf("sybase") != -1) {
        rs = caller.executeUpdate();
      }else {
        rs = caller.executeCursor();
      }

      try {
        if (ReportLogger.levelTwoEnabled) {
          ReportLogger.printReport("Successful to run,prepareing output data.");
        }
        fillFromResultSet(rs);
        if (ReportLogger.levelTwoEnabled) {
          ReportLogger.printReport("Successful to output data.");
        }
      }catch(Exception ex) {
        ReportLogger.printReport("error:"+ex);
        throw ex;
      }

      caller.close();
      // The connection is handed back through both freeConnection overloads, matching the two ways
      // getConnection may have obtained it.
      connFactory.freeConnection(databaseConnectionName,conn);
      connFactory.freeConnection(databaseName,databaseConnectionName,conn);
    }catch(Exception ex) {
      execFlag = false;
      if (caller != null) {
        caller.close();
      }
      if (connFactory != null) {
        connFactory.freeConnection(databaseConnectionName,conn);
        connFactory.freeConnection(databaseName,databaseConnectionName,conn);
      }
      throw new Exception(ex.getMessage());
    }
  }

  /**
   * Fields come out in the HashMap's iteration order, which is not the order of the result set
   * columns.
   */
  private StringBuffer FieldstoXml() throws Exception {
    StringBuffer returnVal = new StringBuffer( "<METADATA><FIELDS>\n");
    Iterator itor = fields.values().iterator();
    Object obj = null;
    String tempStr = "";

    for (; itor.hasNext(); ) {
      obj = itor.next();
      if ( (obj instanceof DataSourceFieldFace)) {
        tempStr = ( (DataSourceFieldFace)obj).toXml();
      }else {
        tempStr = "";
      }

      returnVal.append(tempStr);
      returnVal.append("\n");
    }
    returnVal.append("</FIELDS><PARAMS/></METADATA>");
    returnVal.append("\n");
    return returnVal;
  }

  /**
   * The ROWDATA tags are written with the platform default encoding, while each record's XML uses
   * the given encoding.
   */
  private void RecordstoXml(OutputStream stream, String encoding) throws Exception {
    String returnval = "<ROWDATA>";
    stream.write(returnval.getBytes());
    Iterator itor = records.iterator();
    String tempStr = "";
    Object obj = null;
    if (ReportLogger.levelThreeEnabled) {
      ReportLogger.printReport("==========Out Data Begin=============");
    }

    for (; itor.hasNext(); ) {
      obj = itor.next();
      if ( (obj instanceof DataSourceRecordFace)) {
        tempStr = ( (DataSourceRecordFace)obj).toXml();
      }else {
        tempStr = "";
      }

      returnval = tempStr;
      stream.write(returnval.getBytes(encoding));
      if (ReportLogger.levelThreeEnabled) {
        ReportLogger.printReport(returnval);
      }
    }
    if (ReportLogger.levelThreeEnabled) {
      ReportLogger.printReport("==========Out Data   End=============");
    }
    returnval = "</ROWDATA>";
    stream.write(returnval.getBytes());
  }

  /**
   * Returns false only when not in run mode. In load mode 2 the saved file bytes are written as
   * they are, and a null buffer writes nothing but still returns true. Otherwise it writes a
   * header, the field metadata and the records, using the configured XML encoding or GB2312 when
   * none is configured.
   */
  public boolean SourceDataToXml(OutputStream stream) throws Exception{ //数据集转换为 XML格式数据,并且输出到流
    if (!isRunMode()) {
      return false;
    }

    if (this.loadMode == 2) {
      if (xmlBuffer != null) {
        stream.write(xmlBuffer.toString().getBytes("ISO-8859-1"));
      }

      return true;
    }

    String encoding = ReportInitPathFactory.xmlEncoding;
    if (encoding == null || encoding.length() <= 0) {
      encoding = "GB2312";
    }

    xmlBuffer = new StringBuffer("<?xml version=\"1.0\" encoding=\"");
    xmlBuffer.append(encoding);
    xmlBuffer.append("\" standalone=\"yes\"?>");
    xmlBuffer.append("<DATAPACKET Version=\"2.0\">\n");

    StringBuffer tempBuf = new StringBuffer("");
    tempBuf.append(FieldstoXml().toString());
    tempBuf.append("\n");
    xmlBuffer.append(tempBuf);
    stream.write(xmlBuffer.toString().getBytes(encoding));
    // xmlBuffer is emptied here so that it holds only the closing tag written after the records.
    xmlBuffer = new StringBuffer("");
    RecordstoXml(stream, encoding);

    xmlBuffer.append("</DATAPACKET>");
    stream.write(xmlBuffer.toString().getBytes());

    if (ReportLogger.levelTwoEnabled) {
      ReportLogger.printReport("Successful to output data to :OutputStream");
    }
    return true;
  }

  /**
   * Builds the definition of the source, not its data: names, type, parent, the master/detail
   * link, and the SQL encoded with the BASE64Encoder.
   */
  public StringBuffer SourceToXml() { //数据源转化为XML格式数据
  StringBuffer returnval = new StringBuffer(
      "<DataSource SourceName=\"");

  returnval.append(sourceName);
  returnval.append("\" SourceInstanceName=\"");
  returnval.append(getSourceInstanceName());
  returnval.append("\" Type=\"");
  returnval.append( (new Integer(sourceType)).toString());
  returnval.append("\" ParentSourceName=\"");
  returnval.append(parentSourceName);
  returnval.append("\" >");

  returnval.append("<SourceDesc>");
  BASE64Encoder encoder = new BASE64Encoder();
  String tempStr = sql;
  if (tempStr == null) {
    tempStr = "";
  }

  // In run mode the stored SQL is encoded. Otherwise the executed SQL is used, and if nothing has
  // run yet the stored SQL is copied into executedSql first.
  if (isRunMode()) {
    tempStr = encoder.encodeBuffer(tempStr.getBytes());
  }else {
    if (executedSql == null) {
      executedSql = tempStr;
    }
    tempStr = encoder.encodeBuffer(executedSql.getBytes());
  }

  returnval.append(tempStr);
  returnval.append("</SourceDesc>");

  returnval.append("<MastSource MastSourceName=\"");
  returnval.append(mastSourceName);
  returnval.append("\" MastIndexName=\"");
  returnval.append(mastIndexName);
  returnval.append("\" DetailIndexName=\"");
  returnval.append(detailIndexName);
  returnval.append("\" />");

  returnval.append("</DataSource>");
  return returnval;
}





  public boolean isExecSQL() {
    return execFlag;
  }

  public void setExecSQL(boolean value) {
    execFlag = value;
  }

  /**
   * Lower-cases sourceName in place as a side effect, and returns null when no name is set.
   */
  public String toString() {
    if (sourceName != null && sourceName.length() > 0) {
      sourceName = sourceName.toLowerCase();
    }

    return sourceName;
  }

  public DataSourceUserExpand getDataSourceExpandClass() {
    return dataSourceExpand;
  }

  public void setDataSourceExpandClass(DataSourceUserExpand value) {
    dataSourceExpand = value;
  }

  /**
   * Creates the named class with its no-arg constructor. One object may fill both the source hook
   * and the record hook. A null or unloadable name is silently ignored and leaves the existing
   * hooks as they are.
   */
  public void setExpandClass(String expandCls) { //扩展类名
    if (ReportLogger.levelThreeEnabled) {
      ReportLogger.printReport("Seting datasource or record expend:"+expandCls);
    }
    try {
      Class cls = Class.forName(expandCls);
      Object obj = cls.newInstance();
      if (obj instanceof DataSourceUserExpand) {
        dataSourceExpand = (DataSourceUserExpand) obj;
      }

      if (obj instanceof ReportRecordChange) {
        recordExpand = (ReportRecordChange) obj;
      }

    }catch(Exception ex) {

    }
  }

  public void setRecordExpand(ReportRecordChange value) {
    recordExpand = value;
  }

  public ReportRecordChange getRecordExpand() {
    return recordExpand;
  }

  /**
   * Mode 1 sets the from/to charsets that fillFromResultSet passes to CodeTran. Mode 2 sets the
   * connection tags passed to ProcedureCaller.setTags. Any other mode does nothing.
   */
  public void setChartsetEncode(String source,String target,
                                int mode) {
    if (mode == 1) {
      this.fromCharset = source;
      this.toCharset = target;
    }else if (mode == 2) {
      this.connectionName = source;
      this.connectionCode = target;
    }
  }

  public String getDatabaseConnectionName() { //取数据库连接名称
    return this.databaseConnectionName;
  }

  /**
   * Returns the live map, so changes made by the caller affect later width updates and XML output.
   */
  public HashMap getDataSourceFields() {
    return this.fields;
  }

  public int getDataSourceQueryTimeOut() {
    return queryTimeOut;
  }

  /**
   * Values of zero or below are ignored, so once a timeout has been set it cannot be put back to
   * 0.
   */
  public void setDataSourceQueryTimeOut(int value) {
    if (value > 0) {
      this.queryTimeOut = value;
    }
  }

}

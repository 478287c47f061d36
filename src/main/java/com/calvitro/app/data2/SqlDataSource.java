/*
 * Holds one report data source: a stored-procedure or SQL description that is run through a
 * connection factory, or rows fed in directly from a ResultSet or an XML file. execSQL builds the
 * call with ProcedureExecutor and picks an execution method from the database product name. The
 * result columns go into a lower-case-keyed field map and the rows into a record vector, with each
 * field's width tracking the widest value seen. SourceDataToXml then streams fields and rows as an
 * XML data packet. The sqlExecuted flag keeps the query from running twice, loadMode picks the
 * output path, and charsets must be set before loading because values are recoded as they are
 * read.
 */
package com.calvitro.app.data2;

import com.calvitro.autorun.model.SoftdogReportManager;
import com.calvitro.autorun.model.ReportSourceAdapter;
import com.calvitro.core.logging.TimestampedLogger;
import com.calvitro.app.util.TextUtils;
import com.calvitro.report.DBConnFace;
import com.calvitro.report.DataSourceUserExpand;
import com.calvitro.report.SysReportsParamsFace;
import com.calvitro.report.data.DataSourceFace;
import com.calvitro.report.data.DataSourceFieldFace;
import com.calvitro.report.data.DataSourceRecordFace;
import com.calvitro.report.data.ReportRecordChange;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.DataInputStream;
import java.io.FileInputStream;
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

/**
 * Each source type is set once in the constructor: type 3 makes the query run without its data
 * being output, and type 1 makes ProcedureExecutor call it directly.
 */
public class SqlDataSource implements DataSourceFace {
  protected String sourceName = null;
  /**
   * Field definitions keyed by lower-cased column name; a name inserted again replaces the earlier
   * field.
   */
  private HashMap fieldMap = new HashMap();
  /**
   * Loaded records in arrival order; nothing here clears it except a failed loadFromResultSet.
   */
  private Vector records = new Vector();
  private String sqlString = null;
  /**
   * Raw SQL text produced by ProcedureExecutor.buildSql, kept for SourceToXml when the source is
   * not output.
   */
  private String executedSql = null;
  private String sourceNameBase = null;
  /**
   * Set before any loading starts, so a second execSQL returns at once; reset to false only on
   * failure or by setExecSQL.
   */
  private boolean sqlExecuted = false;
  /**
   * 0 until loaded; 1 after loadFromResultSet and 2 after loadFromXmlFile, where 2 makes
   * SourceDataToXml replay xmlBuffer verbatim.
   */
  private int loadMode = 0;
  private SysReportsParamsFace params = null;
  private String sourceInstanceName = "";
  private ReportRecordChange recordExpand = null;
  private DataSourceUserExpand dataSourceExpand = null;
  private int type = 0;
  private String parentSourceName = null;
  private String mastSourceName = "";
  private String mastIndexName = "";
  private String detailIndexName = "";
  private ReportSourceAdapter sourceAdapter = null;
  /**
   * execSQL refuses to run while this is nonzero, so it stays 0 only when maxReports is absent or
   * its state is -5.
   */
  private int softdogState = 0;
  /**
   * In XML-file mode holds the whole file; during SourceDataToXml it is reused as a scratch buffer
   * for header and footer.
   */
  private StringBuffer xmlBuffer = null;
  private int exportLevel = 1;
  /**
   * Used with charsetEncode to recode every value read from a result set; set through
   * setChartsetEncode with type 1.
   */
  private String charsetName = null;
  private String charsetEncode = null;

  /**
   * Passed to ProcedureExecutor.setSchemaAndCatalog before the call is built; set through
   * setChartsetEncode with type 2.
   */
  private String dbCharsetName = null;
  private String dbCharsetEncode = null;

  private SoftdogReportManager reportContext = null;
  /**
   * Name handed to the connection factory both to get and to free the connection.
   */
  private String databaseConnectionName = "default";

  /**
   * A null adapter leaves every field at its default, including a null reportContext.
   */
  public SqlDataSource(ReportSourceAdapter oReport) {
    if (oReport == null) return;
    sourceAdapter = oReport;
    sqlString = oReport.getSourceDesc();
    sourceNameBase = oReport.getLowerSourceName();
    sourceInstanceName = oReport.getSourceInstanceName();
    // An unloadable class name is ignored silently, so the source then runs without expanders.
    setExpandClass(oReport.getExpandClass());
    this.type = oReport.getSourceType();
    this.parentSourceName = oReport.getParentSourceName();

    this.mastSourceName = oReport.getMastSourceName7();
    this.mastIndexName = oReport.getMastIndexName7();
    this.detailIndexName = oReport.getDetailIndexName7();
    databaseConnectionName = oReport.getDatabaseName();

    if (TimestampedLogger.extendedEnabled)
      TimestampedLogger.log("Initializeing datasource:" + oReport.getLowerSourceName());

    this.reportContext = SoftdogReportManager.getInstance();
    // Computed once here, so a later change in the report state does not affect this instance.
    if (reportContext.maxReports != null)
      this.softdogState = reportContext.maxReports.getReportState() + 5;
  }

  /**
   * Keys are lower-cased so lookups from record values, also lower-cased, match regardless of the
   * column name's case.
   */
  public void insertField(DataSourceFieldFace oField) {
    String sFieldName = oField.getFieldname();
    sFieldName = sFieldName.toLowerCase();
    DataSourceFieldFace oOldField = (DataSourceFieldFace)this.fieldMap.get(sFieldName);
    if (oOldField != null)
      this.fieldMap.remove(sFieldName);
    this.fieldMap.put(sFieldName, oField);
  }

  /**
   * Widths only ever grow: with a width of 4, a 6-byte value raises it to 6 and a later 3-byte
   * value leaves it at 6; names not in the map are ignored.
   */
  private void updateFieldWidth(String sFieldName, int iWidth) {
    sFieldName = sFieldName.toLowerCase();
    DataSourceFieldFace oField = (DataSourceFieldFace)this.fieldMap.get(sFieldName);
    if ((oField != null) &&
      (iWidth > oField.getFieldwidth()))
      oField.setFieldwidth(iWidth);
  }

  /**
   * Walks every known field, not just those the record sets; a missing value counts as 0 bytes and
   * so never changes a width.
   */
  private void updateFieldWidths(DataSourceRecordFace oRecord) {
    Iterator e = this.fieldMap.keySet().iterator();
    while (e.hasNext()) {
      String sKey = (String)e.next();
      String sValue = oRecord.getFieldValue(sKey);
      if (sValue == null) sValue = "";
      updateFieldWidth(sKey, sValue.getBytes().length);
    }
  }

  public void insertRecord(DataSourceRecordFace oRecord) {
    this.records.add(oRecord);
    updateFieldWidths(oRecord);
  }

  public String getSQLString() {
    return this.sqlString;
  }

  public void setSQLString(String sDataSourceName, String sSQL) {
    this.sourceNameBase = sDataSourceName;
    this.sqlString = sSQL;
  }

  public void setSQLString(String sSQL) {
    this.sqlString = sSQL;
  }

  public void setSourceInstanceName(String sValue) {
    if (sValue == null) return;
    this.sourceInstanceName = sValue;
  }

  /**
   * Falls back to the base source name when no instance name has been given, including the
   * empty-string default.
   */
  public String getSourceInstanceName() {
    if ((this.sourceInstanceName == null) || (this.sourceInstanceName.length() <= 0))
      return this.sourceNameBase;
    return this.sourceInstanceName;
  }

  /**
   * Marks the source executed before loading so execSQL will not overwrite these rows; on failure
   * the flag and records are cleared, but fields already inserted remain.
   */
  public void loadFromResultSet(ResultSet oResultSet) {
    if (oResultSet == null) return;
    try {
      this.loadMode = 1;
      this.sqlExecuted = true;
      loadFieldsAndRecords(oResultSet);
    } catch (Exception e) {
      this.sqlExecuted = false;
      this.records.clear();
      TimestampedLogger.log("Load data error:" + e);
    }
  }

  /**
   * Lines are joined with no separators; an error is only logged, leaving loadMode 2, the flag set
   * and whatever was read so far in the buffer.
   */
  public void loadFromXmlFile(String sFileName) {
    if (sFileName == null) return;
    try {
      this.loadMode = 2;
      this.sqlExecuted = true;
      this.xmlBuffer = new StringBuffer("");
      FileInputStream fInput = new FileInputStream(sFileName);
      DataInputStream dataInput = new DataInputStream(fInput);
      String sLine = null;
      while ((sLine = dataInput.readLine()) != null) {
        this.xmlBuffer.append(sLine);
      }
    } catch (Exception e) {
      TimestampedLogger.log("Load data error:" + e);
    }
  }

  public int getExportLevel()
  {
    return this.exportLevel;
  }

  public void setExportLevel(int iExportLevel) {
    this.exportLevel = iExportLevel;
  }

  /**
   * Two passes: first the column metadata becomes field definitions, then each row is read,
   * recoded, escaped and stored.
   */
  private void loadFieldsAndRecords(ResultSet oResultSet) throws Exception
  {
    if (oResultSet == null)
      throw new Exception("Can not get deferent result,check your program please!");
    ResultSetMetaData oMeta = null;
    try {
      oMeta = oResultSet.getMetaData();
      // Column types are java.sql.Types codes: INTEGER becomes integer; FLOAT, DOUBLE, NUMERIC and
      // DECIMAL become float; DATE becomes date; TIME and TIMESTAMP become datetime.
      for (int i = 1; i <= oMeta.getColumnCount(); i++) {
        int iType = oMeta.getColumnType(i);
        String sMyField = "";
        String sTypeString = "";
        String fieldName = "";

        fieldName = oMeta.getColumnName(i).toLowerCase();

        switch (iType)
        {
        case 4:
          insertField(new DataSourceField(fieldName, "integer", -1, null));
          break;
        case 6:
          insertField(new DataSourceField(fieldName, "float", -1, null));
          break;
        case 8:
          insertField(new DataSourceField(fieldName, "float", -1, null));
          break;
        case 2:
          sTypeString = "float";
          insertField(new DataSourceField(fieldName, sTypeString, -1, null));
          break;
        case 3:
          insertField(new DataSourceField(fieldName, "float", -1, null));
          break;
        case 12:
          // A VARCHAR column starts at its declared precision, or 4 when the driver reports none;
          // values read later can only widen it.
          int precision = oMeta.getPrecision(i);
          if (precision <= 0) precision = 4;
          insertField(new DataSourceField(fieldName, "String", precision, null));
          break;
        case 91:
          insertField(new DataSourceField(fieldName, "date", -1, null));
          break;
        case 92:
          insertField(new DataSourceField(fieldName, "datetime", -1, null));
          break;
        case 93:
          insertField(new DataSourceField(fieldName, "datetime", -1, null));
          break;
        default:
          // Every other type becomes a string field starting at width 4.
          insertField(new DataSourceField(fieldName, "string", 4, null));
        }

      }

    }
    catch (SQLException e)
    {
      throw new SQLException(e.getMessage());
    }
    int iMaxSize = 0;
    try {
      DataSourceRecordFace oRecord = null;
      while (oResultSet.next()) {
        iMaxSize++;
        oRecord = new DataSourceRecord();
        for (int i = 1; i <= oMeta.getColumnCount(); i++) {
          int iType = oMeta.getColumnType(i);
          String fieldName = oMeta.getColumnName(i);
          fieldName = fieldName.toLowerCase();
          // SQL NULL is stored as an empty string, so records never hold null values.
          String sValue = oResultSet.getString(i);
          if (sValue == null) {
            sValue = "";
          }

          // Recoding happens before escaping, and the width is measured on the escaped text that
          // is actually written out.
          sValue = TextUtils.recode(sValue, this.charsetName, this.charsetEncode);

          sValue = TextUtils.escapeXml(sValue);

          oRecord.setFieldValue(fieldName, sValue);
          updateFieldWidth(fieldName, sValue.getBytes().length);
        }
        // The expander receives this source as its DataEngine and may return a different record,
        // so widths are recomputed over all fields afterwards.
        if (this.recordExpand != null) {
          this.recordExpand.DataEngine = this;
          this.recordExpand.setRecord(oRecord);
          this.recordExpand.ChangRecord();
          oRecord = this.recordExpand.getRecord();
          updateFieldWidths(oRecord);
        }
        insertRecord(oRecord);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // Any row failure, including one raised by the expander, becomes an SQLException carrying
      // only the message; rows already inserted stay.
      throw new SQLException(e.getMessage());
    }
  }

  private boolean shouldOutput() {
    return this.type != 3;
  }

  private boolean isSimpleType() {
    return this.type == 1;
  }

  /**
   * Instantiates the class named in ReportInitPathFactory.connFactoryClassName by reflection; any
   * failure yields null, which execSQL turns into an error.
   */
  private DBConnFace createConnFactory() {
    String sClassName = ReportInitPathFactory.connFactoryClassName;

    try {
      Class classFactory = Class.forName(sClassName);
      Object oFactory = classFactory.newInstance();
      return (DBConnFace)oFactory;
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * Rows are added to the existing record list, so a rerun after setExecSQL(false) appends to rows
   * already held.
   */
  public void execSQL(SysReportsParamsFace oParams)
    throws Exception
  {
    if ((this.sqlString == null) || (this.sqlString.length() <= 0)) {
      throw new Exception("Can not run a empty storage procedure!");
    }

    // Already loaded or already run: nothing is done and no error is raised.
    if (this.sqlExecuted) return;

    DBConnFace connectionFactory = createConnFactory();
    this.params = oParams;
    this.sqlExecuted = true;
    ProcedureExecutor statementExecutor = null;
    Connection conn = null;
    try
    {
      statementExecutor = new ProcedureExecutor();
      statementExecutor.setSchemaAndCatalog(this.dbCharsetName, this.dbCharsetEncode);
      statementExecutor.procedureName = this.sqlString;
      statementExecutor.reportParams = this.params;
      statementExecutor.params = this.sourceAdapter;
      statementExecutor.directCall = isSimpleType();
      // Builds the call text before any connection exists, so executedSql is recorded even for
      // sources that are never output.
      String sql = statementExecutor.buildSql();
      this.executedSql = statementExecutor.rawSql;

      if (TimestampedLogger.extendedEnabled) {
        TimestampedLogger.log("Prepareing SQL:");
        TimestampedLogger.log("=============================================");
        TimestampedLogger.log(this.executedSql);
        if (TimestampedLogger.fullEnabled) {
          TimestampedLogger.log("              ================               ");
          TimestampedLogger.log(sql);
        }
        TimestampedLogger.log("=============================================");
      }

      if (TimestampedLogger.extendedEnabled) {
        TimestampedLogger.log("Datasource coding:" + this.charsetName + " ->" + this.charsetEncode);
      }
      // A source that is not output stops here without connecting, leaving sqlExecuted true.
      if (!shouldOutput()) {
        if (TimestampedLogger.extendedEnabled) {
          TimestampedLogger.log("successful to run,already output data.");
        }
        return;
      }

      if (connectionFactory == null) {
        throw new Exception("There is not active database connect factory,set it in file:sys_report.properties!");
      }

      // Without a maxReports object no connection is requested, and the null check below then
      // fails.
      if (this.reportContext.maxReports != null) {
        conn = connectionFactory.getConnection(this.databaseConnectionName);
      }
      if (conn == null) {
        throw new Exception("Can not get database connection!");
      }

      statementExecutor.connection = conn;

      DatabaseMetaData meta = conn.getMetaData();
      String sDBName = meta.getDatabaseProductName().toLowerCase();
      ResultSet oResultSet = null;

      if (TimestampedLogger.fullEnabled) {
        TimestampedLogger.log("Prepareing operate database:" + sDBName);
      }

      // Both branches throw the same message; the check runs after the connection is taken, so the
      // catch below frees it.
      if (this.softdogState != 0) {
        if (this.reportContext.maxReports != null)
          throw new Exception("Softdog check error:check your softdog setting please,can not find softdog!");
        throw new Exception("Softdog check error:check your softdog setting please,can not find softdog!");
      }
      // The first match on the lower-cased product name wins; for example a name containing "sql
      // server" uses executeCallable.
      if (sDBName.indexOf("oracle") != -1)
        oResultSet = statementExecutor.executeWithOutParams();
      else if (sDBName.indexOf("postgres") != -1)
        oResultSet = statementExecutor.executeSimpleProcedure();
      else if (sDBName.indexOf("interbase") != -1)
        oResultSet = statementExecutor.executeFunctionCall();
      else if (sDBName.indexOf("sql server") != -1)
        oResultSet = statementExecutor.executeCallable();
      else if (sDBName.indexOf("mysql") != -1)
        oResultSet = statementExecutor.executeInputCall();
      else if (sDBName.indexOf("db2") != -1)
        oResultSet = statementExecutor.executeTypedCall();
      else if (sDBName.indexOf("sybase") != -1)
        oResultSet = statementExecutor.executeOutputCall();
      else {
        // Any database not matched above falls back to the same callable execution as SQL Server.
        oResultSet = statementExecutor.executeCallable();
      }
      try
      {
        if (TimestampedLogger.extendedEnabled) {
          TimestampedLogger.log("Successful to run,prepareing output data.");
        }
        loadFieldsAndRecords(oResultSet);
        if (TimestampedLogger.extendedEnabled)
          TimestampedLogger.log("Successful to output data.");
      }
      catch (Exception e)
      {
        TimestampedLogger.log("error:" + e);
        throw e;
      }
      // Statements are closed and the connection returned only after all rows have been copied
      // into records.
      statementExecutor.closeStatements();
      connectionFactory.freeConnection(this.databaseConnectionName, conn);
    }
    catch (Exception e) {
      // Resets the flag so the query can be retried, releases resources, and rethrows a plain
      // Exception with only the message.
      this.sqlExecuted = false;
      statementExecutor.closeStatements();
      if (connectionFactory != null)
        connectionFactory.freeConnection(this.databaseConnectionName, conn);
      throw new Exception(e.getMessage());
    }
  }

  /**
   * Field order follows HashMap iteration and is not fixed; a value that is not a field adds an
   * empty line.
   */
  private StringBuffer FieldstoXml() throws Exception {
    StringBuffer fieldBuffer = new StringBuffer("<METADATA><FIELDS>\n");
    Iterator e = this.fieldMap.values().iterator();
    Object oField = null;
    String sXml = "";
    while (e.hasNext()) {
      oField = e.next();
      if ((oField instanceof DataSourceFieldFace))
        sXml = ((DataSourceFieldFace)oField).toXml();
      else {
        sXml = "";
      }
      fieldBuffer.append(sXml);
      fieldBuffer.append("\n");
    }
    fieldBuffer.append("</FIELDS><PARAMS/></METADATA>");
    fieldBuffer.append("\n");
    return fieldBuffer;
  }

  /**
   * Records are streamed one at a time rather than built into one string, so memory is not doubled
   * for large results.
   */
  private void RecordstoXml(OutputStream oOutputStream) throws Exception {
    String sValue = "<ROWDATA>";
    oOutputStream.write(sValue.getBytes());
    Iterator e = this.records.iterator();
    String sXml = "";
    Object oRecord = null;

    if (TimestampedLogger.fullEnabled) TimestampedLogger.log("==========Out Data Begin=============");
    while (e.hasNext()) {
      oRecord = e.next();

      if ((oRecord instanceof DataSourceRecordFace))
        sXml = ((DataSourceRecordFace)oRecord).toXml();
      else {
        sXml = "";
      }

      sValue = sXml;
      // Record XML is encoded as GB2312 to match the packet header, while the ROWDATA tags use the
      // platform default charset.
      oOutputStream.write(sValue.getBytes("GB2312"));

      if (TimestampedLogger.fullEnabled) TimestampedLogger.log(sValue);
    }
    if (TimestampedLogger.fullEnabled) TimestampedLogger.log("==========Out Data   End=============");
    sValue = "</ROWDATA>";

    oOutputStream.write(sValue.getBytes());
  }

  /**
   * Returns false without writing for sources that are not output; an XML-file source writes its
   * stored text as ISO-8859-1 bytes and skips the packet building below.
   */
  public boolean SourceDataToXml(OutputStream oOutputStream) throws Exception {
    if (!shouldOutput()) return false;
    if (this.loadMode == 2) {
      if (this.xmlBuffer != null) oOutputStream.write(this.xmlBuffer.toString().getBytes("ISO-8859-1"));
      return true;
    }

    this.xmlBuffer = new StringBuffer("<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"yes\"?><DATAPACKET Version=\"2.0\">\n");
    StringBuffer xmlFields = new StringBuffer("");
    xmlFields.append(FieldstoXml().toString());
    xmlFields.append("\n");
    this.xmlBuffer.append(xmlFields);

    oOutputStream.write(this.xmlBuffer.toString().getBytes("GB2312"));
    // The buffer is emptied after the header is written so it can carry the closing tag after the
    // records.
    this.xmlBuffer = new StringBuffer("");

    RecordstoXml(oOutputStream);
    this.xmlBuffer.append("</DATAPACKET>");
    oOutputStream.write(this.xmlBuffer.toString().getBytes());
    if (TimestampedLogger.extendedEnabled) {
      TimestampedLogger.log("Successful to output data to :OutputStream");
    }

    return true;
  }

  /**
   * Builds the definition element, not the data; a null parent or master name is appended as the
   * text "null".
   */
  public StringBuffer SourceToXml()
  {
    StringBuffer xmlInfo = new StringBuffer("<DataSource SourceName=\"");
    xmlInfo.append(this.sourceNameBase);
    xmlInfo.append("\"");
    xmlInfo.append(" SourceInstanceName=\"");
    xmlInfo.append(getSourceInstanceName());
    xmlInfo.append("\"");
    xmlInfo.append(" Type=\"");
    xmlInfo.append(this.type);
    xmlInfo.append("\"");
    xmlInfo.append(" ParentSourceName=\"");
    xmlInfo.append(this.parentSourceName);
    xmlInfo.append("\"");
    xmlInfo.append(" >");

    xmlInfo.append("<SourceDesc>");
    BASE64Encoder encode = new BASE64Encoder();

    String sourceDesc = this.sqlString;
    if (sourceDesc == null) sourceDesc = "";
    // Output sources describe their stored SQL; the others describe the built SQL from execSQL, or
    // the stored SQL if it never ran, caching that fallback in executedSql.
    if (shouldOutput()) {
      sourceDesc = encode.encodeBuffer(sourceDesc.getBytes());
    } else {
      if (this.executedSql == null) this.executedSql = sourceDesc;
      sourceDesc = encode.encodeBuffer(this.executedSql.getBytes());
    }
    xmlInfo.append(sourceDesc);
    xmlInfo.append("</SourceDesc>");

    xmlInfo.append("<MastSource");
    xmlInfo.append(" MastSourceName=\"");
    xmlInfo.append(this.mastSourceName);
    xmlInfo.append("\"");
    xmlInfo.append(" MastIndexName=\"");
    xmlInfo.append(this.mastIndexName);
    xmlInfo.append("\"");
    xmlInfo.append(" DetailIndexName=\"");
    xmlInfo.append(this.detailIndexName);
    xmlInfo.append("\"");
    xmlInfo.append(" />");

    xmlInfo.append("</DataSource>");
    return xmlInfo;
  }

  public boolean isExecSQL() {
    return this.sqlExecuted;
  }

  /**
   * Setting false lets execSQL run again; setting true makes it a no-op.
   */
  public void setExecSQL(boolean bValue) {
    this.sqlExecuted = bValue;
  }

  /**
   * Lower-cases the stored base name in place, so later calls to SourceToXml and
   * getSourceInstanceName also see the lower-case form.
   */
  public String toString() {
    if ((this.sourceNameBase != null) && (this.sourceNameBase.length() > 0)) {
      this.sourceNameBase = this.sourceNameBase.toLowerCase();
    }
    return this.sourceNameBase;
  }

  public DataSourceUserExpand getDataSourceExpandClass() {
    return this.dataSourceExpand;
  }

  public void setDataSourceExpandClass(DataSourceUserExpand oDataSourceUserExpand) {
    this.dataSourceExpand = oDataSourceUserExpand;
  }

  /**
   * One object may fill both roles at once; any failure, including a null name, is swallowed and
   * leaves the previous expanders in place.
   */
  public void setExpandClass(String sExpandClassName) {
    if (TimestampedLogger.fullEnabled)
      TimestampedLogger.log("Seting datasource or record expend:" + sExpandClassName);
    try {
      Class expandClass = Class.forName(sExpandClassName);
      Object oExpandClass = expandClass.newInstance();
      if ((oExpandClass instanceof DataSourceUserExpand))
        this.dataSourceExpand = ((DataSourceUserExpand)oExpandClass);
      if ((oExpandClass instanceof ReportRecordChange))
        this.recordExpand = ((ReportRecordChange)oExpandClass);
    }
    catch (Exception e)
    {
    }
  }

  public void setRecordExpand(ReportRecordChange oRecordExpand) {
    this.recordExpand = oRecordExpand;
  }

  public ReportRecordChange getRecordExpand() {
    return this.recordExpand;
  }

  /**
   * Type 1 sets the charset used for reading values, type 2 the pair given to the procedure
   * executor; any other type changes nothing.
   */
  public void setChartsetEncode(String sCharset, String sEncoding, int iCharsetType)
  {
    if (iCharsetType == 1) {
      this.charsetName = sCharset;
      this.charsetEncode = sEncoding;
    } else if (iCharsetType == 2) {
      this.dbCharsetName = sCharset;
      this.dbCharsetEncode = sEncoding;
    }
  }

  public String getDatabaseConnectionName() {
    return this.databaseConnectionName;
  }

  /**
   * Returns the live map, so changes made by callers affect this source's fields and widths.
   */
  public HashMap getDataSourceFields()
  {
    return this.fieldMap;
  }
}

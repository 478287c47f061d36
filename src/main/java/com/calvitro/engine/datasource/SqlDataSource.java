/*
 * Loads report data from a configured SQL definition and writes it out as an XML data packet. The
 * constructor copies settings from the config and loads an optional expand class by reflection.
 * execSQL gets a connection from a factory class named in configuration and runs the statement
 * through a ProcedureQuery call chosen by database product name. loadResultSet then turns the rows
 * into field definitions and string records. Fields live in a map keyed by lower-cased column
 * name, and each field's width grows to the longest byte length seen. execFlag stops a second load
 * and is cleared when a load fails.
 */
package com.calvitro.engine.datasource;

import com.calvitro.app.data.AutoRunService;
import com.calvitro.app.data.ReportDataSource;
import com.calvitro.app.log.ReportLog;
import com.calvitro.report.config.TextUtil;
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
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import sun.misc.BASE64Encoder;

public class SqlDataSource implements DataSourceFace {

    protected String sourceName = null;

    /**
     * Maps a lower-cased field name to its DataSourceFieldFace; inserting a field with an existing
     * name replaces the old entry and its width.
     */
    private HashMap fields = new HashMap();

    /**
     * Rows kept in the order they were inserted; SourceDataToXml writes them in this order.
     */
    private Vector records = new Vector();

    /**
     * The statement as configured; prepareSql hands it to ProcedureQuery, and SourceToXml encodes
     * it for sources whose output is enabled.
     */
    private String sqlString = null;

    /**
     * Set from ProcedureQuery.rawSql after buildSql; used for tracing and by SourceToXml for type
     * 3 sources.
     */
    private String sqlText = null;

    private String sourceBaseName = null;

    /**
     * Set to true before any loading starts, so a later execSQL returns at once; load failures in
     * execSQL and loadFromResultSet set it back to false.
     */
    private boolean execFlag = false;

    private SysReportsParamsFace params = null;

    private String instanceName = "";

    private ReportRecordChange recordChange = null;

    private DataSourceUserExpand dataSourceExpand = null;

    /**
     * Type 3 builds its SQL but neither runs it nor writes data; type 1 makes prepareSql mark the
     * query as callable.
     */
    private int sourceType = 0;

    private String parentSourceName = null;

    // MastSource
    private String mastSourceName = "";

    private String mastIndexName = "";

    private String detailIndexName = "";

    private ReportDataSource config = null;

    /**
     * 1 after loadFromResultSet, 2 after loadFromXmlFile; only 2 changes how SourceDataToXml
     * writes.
     */
    private int loadMode = 0;

    /**
     * execSQL runs a query only when this is 0; any other value makes it throw before reaching the
     * database.
     */
    private int reportState = 0;

    /**
     * In file mode this holds the file text; in other modes SourceDataToXml reuses it as a scratch
     * buffer for the header and closing tag.
     */
    private StringBuffer fileContent = null;

    private int outputMode = 1;

    /**
     * encoding and altEncoding are passed to TextUtil.convertCharset for every loaded value;
     * setChartsetEncode with selector 1 sets them.
     */
    private String encoding = null;

    private String altEncoding = null;

    /**
     * charset and altCharset go to ProcedureQuery.setParamMarkers; setChartsetEncode with selector
     * 2 sets them.
     */
    private String charset = null;

    private String altCharset = null;

    private AutoRunService autoRunService = null;

    /**
     * The connection name used for both getConnection and freeConnection; the constructor replaces
     * the default with the config's value.
     */
    private String databaseConnectionName = "default";

    /**
     * A null config leaves every field at its default, so sqlString stays null and execSQL would
     * throw on the empty-SQL check.
     */
    public SqlDataSource(ReportDataSource config) {
        if (config == null) {
            return;
        }
        this.config = config;
        this.sqlString = config.getDecodedSourceDesc();
        this.sourceBaseName = config.getSourceName();
        this.instanceName = config.getSourceInstanceName();
        this.setExpandClass(config.getExpandClass());
        this.sourceType = config.getType4();
        this.parentSourceName = config.getParentSourceName();
        this.mastSourceName = config.getMastSourceName5();
        this.mastIndexName = config.getMastIndexName5();
        this.detailIndexName = config.getDetailIndexName5();
        this.databaseConnectionName = config.getUseDataBase();// 连接使用的数据库名称
        if (ReportLog.midLevelEnabled) {
            ReportLog.logReport("Initializeing datasource:"
                    + config.getSourceName());
        }
        // 检查软件狗
        this.autoRunService = AutoRunService.getInstance();
        // The state is stored as the context's state plus 5, so it equals 0 only when the context
        // reports -5; without a context it stays 0.
        if (this.autoRunService.reportContext != null) {
            this.reportState = this.autoRunService.reportContext
                    .getReportState() + 5;
        }
    }

    /**
     * Lower-casing the key means "Amount" and "AMOUNT" end up as one field, and the field inserted
     * last wins.
     */
    public void insertField(DataSourceFieldFace newField) {
        // 如果同名的field已经存在,先删除
        String newName = newField.getFieldname();
        newName = newName.toLowerCase();
        DataSourceFieldFace oldField = (DataSourceFieldFace) fields
                .get(newName);
        if (oldField != null) {
            fields.remove(newName);
        }
        // 插入新的Field
        fields.put(newName, newField);
    }

    /**
     * Widths only grow, and names with no field are ignored. Example: a field of width 4 given a
     * 6-byte value becomes 6, and a later 2-byte value leaves it at 6. The length comes from
     * getBytes() in the platform default charset, so a multi-byte character counts as more than
     * one.
     */
    private void updateFieldWidth(String fieldName, int length) {
        fieldName = fieldName.toLowerCase();
        DataSourceFieldFace field = (DataSourceFieldFace) fields.get(fieldName);
        if (field != null) {
            if (length > field.getFieldwidth()) {
                field.setFieldwidth(length);
            }
        }
    }

    /**
     * Every known field is checked against the row. A missing value counts as empty, which is 0
     * bytes and never shrinks a width.
     */
    private void updateFieldWidths(DataSourceRecordFace newRow) {
        Iterator iterator = fields.keySet().iterator();
        while (iterator.hasNext()) {
            String fieldName = (String) iterator.next();
            String value = newRow.getFieldValue(fieldName);
            value = value == null ? "" : value;
            updateFieldWidth(fieldName, value.getBytes().length);
        }
    }

    /**
     * 插入一行纪录
     * 
     * @param newRow
     */
    public void insertRecord(DataSourceRecordFace newRow) {
        // Widths are updated from every field of the row, not only the ones the row sets.
        records.add(newRow);
        // 更新字段类型宽度
        this.updateFieldWidths(newRow);
    }

    public String getSQLString() {
        return sqlString;
    }

    /**
     * Also renames the source, which getSourceInstanceName falls back to and SourceToXml writes
     * out.
     */
    public void setSQLString(String sourceName, String SQLString) {
        this.sourceBaseName = sourceName;
        this.sqlString = SQLString;
    }

    public void setSQLString(String SQLString) {
        this.sqlString = SQLString;
    }

    /**
     * 设置数据源的实例名称
     * 
     * @param instanceName
     */
    public void setSourceInstanceName(String instanceName) {
        // A null name keeps the current one. An empty name is stored, and getSourceInstanceName
        // then falls back to the base name.
        if (instanceName == null) {
            return;
        }
        this.instanceName = instanceName;
    }

    /**
     * 得到数据源名称,如果重新定义了实例名称,就使用实例名称.
     */
    public String getSourceInstanceName() {
        if (this.instanceName != null && this.instanceName.length() > 0) {
            return this.instanceName;
        } else {
            return this.sourceBaseName;
        }
    }

    /**
     * loadMode and execFlag are set before loading, so a later execSQL returns without querying.
     * On failure the records are cleared, but fields already inserted from the metadata stay.
     */
    public void loadFromResultSet(ResultSet m) {
        if (m == null) {
            return;
        }
        try {
            this.loadMode = 1;
            execFlag = true;
            this.loadResultSet(m);
        } catch (Exception ex) {
            execFlag = false;
            records.clear();
            ReportLog.logReport("Load data error:" + ex);
        }
    }

    /**
     * Lines are joined without separators, so line breaks in the file are lost. Errors are only
     * logged; execFlag stays true and fileContent keeps whatever was read before the failure.
     */
    public void loadFromXmlFile(String filePath) {
        if (filePath == null) {
            return;
        }
        try {
            this.loadMode = 2;
            execFlag = true;
            fileContent = new StringBuffer("");
            FileInputStream inStream = new FileInputStream(filePath);
            DataInputStream in = new DataInputStream(inStream);
            String readedLine = null;
            while ((readedLine = in.readLine()) != null) {
                fileContent.append(readedLine);
            }
        } catch (Exception ex) {
            ReportLog.logReport("Load data error:" + ex);
        }
    }

    public int getOutputMode() {
        return outputMode;
    }

    public void setOutputMode(int iType) {
        outputMode = iType;
    }

    /**
     * Works in two passes: first the column metadata becomes fields, then each row becomes a
     * DataRecord. A null result set throws, which execSQL passes on to its caller.
     */
    private void loadResultSet(ResultSet resultSet) throws Exception {
        if (resultSet == null) {
            throw new Exception(
                    "Can not get deferent result,check your program please!");
        }
        ResultSetMetaData resultSetMetaData = null;
        try {
            resultSetMetaData = resultSet.getMetaData();

            // 把Result记录中的字段全部保存到数据集中
            for (int i = 1; i <= resultSetMetaData.getColumnCount(); i++) {
                int columnType = resultSetMetaData.getColumnType(i);
                // 1,得到列的类型和名称
                String columnName = "";
                String columnTypeName = "";
                columnName = resultSetMetaData.getColumnName(i);
                columnName = columnName.toLowerCase();
                // 把相关字段插入到数据集中
                String typeName;
                // Types map as follows: DATE to "date", TIME and TIMESTAMP to "datetime", DECIMAL,
                // DOUBLE, NUMERIC and FLOAT to "float", and INTEGER to "integer", all with width
                // -1. VARCHAR becomes "String" with a width from its precision, and any other type
                // becomes "string" with width 4.
                switch (columnType) {
                case Types.DATE:
                    typeName = "date";
                    this.insertField(new DataField(columnName, typeName, -1,
                            null));
                    break;
                case Types.TIME:
                    typeName = "datetime";
                    this.insertField(new DataField(columnName, typeName, -1,
                            null));
                    break;
                case Types.TIMESTAMP:
                    typeName = "datetime";
                    this.insertField(new DataField(columnName, typeName, -1,
                            null));
                    break;
                case Types.DECIMAL:
                    typeName = "float";
                    this.insertField(new DataField(columnName, typeName, -1,
                            null));
                    break;
                case Types.DOUBLE:
                    typeName = "float";
                    this.insertField(new DataField(columnName, typeName, -1,
                            null));
                    break;
                case Types.INTEGER:
                    typeName = "integer";
                    this.insertField(new DataField(columnName, typeName, -1,
                            null));
                    break;
                case Types.NUMERIC:
                    typeName = "float";
                    this.insertField(new DataField(columnName, typeName, -1,
                            null));
                    break;
                case Types.FLOAT:
                    typeName = "float";
                    this.insertField(new DataField(columnName, typeName, -1,
                            null));
                    break;
                case Types.VARCHAR:
                    // A VARCHAR(40) column starts at width 40; a driver that reports 0 or less
                    // gives 4. Row values can still widen the field later.
                    int precision = resultSetMetaData.getPrecision(i);
                    if (precision <= 0) {
                        precision = 4;
                    }
                    ;
                    typeName = "String";
                    this.insertField(new DataField(columnName, typeName,
                            precision, null));
                    break;
                default:
                    typeName = "string";
                    this.insertField(new DataField(columnName, typeName, 4,
                            null));
                    break;
                }
            }
        } catch (java.sql.SQLException ex) {
            // Only the message of the metadata error is carried into the new SQLException.
            throw new SQLException(ex.getMessage());
        }
        // 把Result记录中的字段全部保存到纪录集中
        try {
            int recordCount = 0, i;
            DataSourceRecordFace record = null;
            while (resultSet.next()) {
                recordCount++;
                record = new DataRecord();
                String valueGet;
                // Each value is read as a string, null becomes "", then it is converted with the
                // encoding pair and passed through TextUtil.escapeXml. The width is measured on
                // that final text, not on the raw database value.
                for (i = 1; i <= resultSetMetaData.getColumnCount(); i++) {
                    int columnType = resultSetMetaData.getColumnType(i);
                    String columnName = resultSetMetaData.getColumnName(i);
                    columnName = columnName.toLowerCase();
                    valueGet = resultSet.getString(i);
                    valueGet = (valueGet == null ? "" : valueGet);
                    valueGet = TextUtil.convertCharset(valueGet, this.encoding,
                            this.altEncoding);
                    valueGet = TextUtil.escapeXml(valueGet);
                    record.setFieldValue(columnName, valueGet);
                    this.updateFieldWidth(columnName, valueGet.getBytes().length);
                }
                // The record-change hook sees this source and the current record and may return a
                // different record. All widths are checked again because the hook may have changed
                // or added values.
                if (this.recordChange != null) {
                    this.recordChange.DataEngine = this;
                    this.recordChange.setRecord(record);
                    this.recordChange.ChangRecord();
                    record = this.recordChange.getRecord();
                    this.updateFieldWidths(record);
                }
                this.insertRecord(record);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new SQLException(ex.getMessage());
        }

    }

    // 类型为3的数据源不向报表文件输出数据
    private boolean isOutputEnabled() {
        return this.sourceType != 3;
    }

    private boolean isDirectMode() {
        return this.sourceType == 1;
    }

    /**
     * The class name comes from ReportInitPathFactory. Any reflective failure returns null, and
     * execSQL reports that only when output is enabled.
     */
    private DBConnFace createConnectionFactory() {
        String propertyName = ReportInitPathFactory.connectionFactoryClassName;
        try {
            Class connClass = Class.forName(propertyName);
            Object connClassFace = connClass.newInstance();
            return (DBConnFace) connClassFace;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The config object doubles as the parameter iterator, and the callable flag is true only for
     * type 1 sources.
     */
    private ProcedureQuery prepareSql() throws Exception {
        ProcedureQuery oRacle = new ProcedureQuery();
        oRacle.setParamMarkers(charset, altCharset);
        oRacle.sqlString = sqlString;
        oRacle.params = params;
        oRacle.paramIterator = config;
        oRacle.callable = isDirectMode();
        return oRacle;
    }

    /**
     * The unbound SQL is logged at mid level, and the bound SQL is added only at high level.
     */
    private void traceSqlInfo(String bindedSql) {
        if (!ReportLog.midLevelEnabled) {
            return;
        }
        ReportLog.logReport("Prepareing SQL:");
        ReportLog
                .logReport("=============================================");
        ReportLog.logReport(sqlText);
        if (ReportLog.highLevelEnabled) {
            ReportLog
                    .logReport("              ================               ");
            ReportLog.logReport(bindedSql);
        }
        ReportLog
                .logReport("=============================================");
    }

    private void traceEncodingInfo() {
        if (ReportLog.midLevelEnabled) {
            ReportLog.logReport("Datasource coding:" + encoding + " ->"
                    + altEncoding);
        }
    }

    /**
     * The empty-SQL check comes before the execFlag check, so an empty statement throws even after
     * data was loaded another way. execFlag is set before any work and cleared in the catch block,
     * so a failed run can be retried.
     */
    public void execSQL(SysReportsParamsFace p) throws Exception {
        if (sqlString == null || sqlString.length() <= 0) {
            throw new Exception("Can not run a empty storage procedure!");
        }

        if (execFlag) {
            return;
        }

        DBConnFace connectionFactory = createConnectionFactory();

        this.params = p;
        this.execFlag = true;
        ProcedureQuery oRacle = null;
        Connection conn = null;
        try {
            oRacle = prepareSql();
            String bindedSql = oRacle.buildSql();
            // 把sql转换为正常的sql
            sqlText = oRacle.rawSql;
            traceSqlInfo(bindedSql);
            traceEncodingInfo();
            // 判断是否一定要执行,执行为真
            if (!this.isOutputEnabled()) {
                if (ReportLog.midLevelEnabled) {
                    ReportLog.logReport("successful to run,already output data.");

                }
                // 对于不需要向报表文件输出的数据,不执行sql语句
                return;
            }
            if (connectionFactory == null) {
                throw new Exception(
                        "There is not active database connect factory,set it in file:sys_report.properties!");
            }
            // A connection is requested only when a report context exists; otherwise conn stays
            // null and the next check throws.
            if (autoRunService.reportContext != null) {
                conn = connectionFactory.getConnection(databaseConnectionName);
            }
            if (conn == null) {
                throw new Exception("Can not get database connection!");
            }
            oRacle.connection = conn;
            // The product name is lower-cased and matched by substring in the order below.
            // Example: "Microsoft SQL Server" becomes "microsoft sql server", which contains "sql
            // server" and uses executeCallWithOutputs. "PostgreSQL" matches "postgres".
            DatabaseMetaData DbMetaData = conn.getMetaData();
            String DatabaseProductName = DbMetaData.getDatabaseProductName()
                    .toLowerCase();
            ResultSet m = null;
            if (ReportLog.highLevelEnabled) {
                ReportLog.logReport("Prepareing operate database:"
                        + DatabaseProductName);
            }
            if (this.reportState == 0) {
                // 运行SQL过程
                if (DatabaseProductName.indexOf("oracle") != -1) {
                    // 运行ORACLE存储过程
                    m = oRacle.executeProcedure();

                } else if (DatabaseProductName.indexOf("postgres") != -1) {
                    // 运行postgres存储过程
                    m = oRacle.executeFunction();
                } else if (DatabaseProductName.indexOf("interbase") != -1) {
                    // 运行interbase存储过程
                    m = oRacle.executeCallable();
                } else if (DatabaseProductName.indexOf("sql server") != -1) {
                    // 运行sqlserver存储过程
                    m = oRacle.executeCallWithOutputs();
                } else if (DatabaseProductName.indexOf("mysql") != -1) {
                    // 运行MYSQL存储过程
                    m = oRacle.executeStoredCall();
                } else if (DatabaseProductName.indexOf("db2") != -1) {
                    // 运行DB2存储过程
                    m = oRacle.executeFunctionCall();
                } else if (DatabaseProductName.indexOf("sybase") != -1) {
                    // 运行Sybase存储过程
                    m = oRacle.executeOutputCall();
                } else {
                    // 若无法判断数据库类型,按sqlserver的执行方式运行语句
                    m = oRacle.executeCallWithOutputs();
                }
            } else {
                // Any nonzero reportState ends here with an exception, before any result is
                // loaded.
                if (this.autoRunService.reportContext != null) {
                    throw (new Exception(
                            "Softdog check error:check your softdog setting please,can not find softdog!"));
                } else {
                    throw (new Exception(
                            "Softdog check error:check your softdog setting please,can not find softdog!"));
                }
            }
            // 载入Result集合到数据源中
            try {
                if (ReportLog.midLevelEnabled) {
                    ReportLog
                            .logReport("Successful to run,prepareing output data.");
                }
                this.loadResultSet(m);
                if (ReportLog.midLevelEnabled) {
                    ReportLog.logReport("Successful to output data.");
                }
            } catch (Exception e1) {
                ReportLog.logReport("error:" + e1);
                throw e1;
            }
            // On success the statements are closed and the connection is returned to the factory
            // under the same name it was taken with.
            oRacle.closeStatements();
            connectionFactory.freeConnection(databaseConnectionName, conn);
        } catch (Exception e) {
            execFlag = false;
            oRacle.closeStatements();
            connectionFactory.freeConnection(databaseConnectionName, conn);
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Each field writes its own toXml on a separate line. The order follows the HashMap, not the
     * column order, and the params element is always empty.
     */
    private StringBuffer FieldstoXml() throws Exception {
        StringBuffer xmlStr = new StringBuffer("<METADATA><FIELDS>\n");
        Iterator iterator = fields.values().iterator();
        Object eachElement = null;
        String eachElementXml = "";
        while (iterator.hasNext()) {
            eachElement = iterator.next();
            if (eachElement instanceof DataSourceFieldFace) {
                eachElementXml = ((DataSourceFieldFace) eachElement).toXml();
            } else {
                eachElementXml = "";
            }
            xmlStr.append(eachElementXml);
            xmlStr.append("\n");
        }
        xmlStr.append("</FIELDS><PARAMS/></METADATA>");
        xmlStr.append("\n");
        return xmlStr;
    }

    /**
     * The ROWDATA tags are encoded with the platform default charset, while each record's XML is
     * encoded as GB2312 to match the header SourceDataToXml declares.
     */
    private void RecordstoXml(OutputStream outStream) throws Exception {
        String recordsHead = "<ROWDATA>";
        outStream.write(recordsHead.getBytes());

        Iterator iterator = records.iterator();
        String eachElementXml = "";
        Object eachElement = null;
        if (ReportLog.highLevelEnabled) {
            ReportLog.logReport("==========Out Data Begin=============");
        }
        while (iterator.hasNext()) {
            eachElement = iterator.next();
            if (eachElement instanceof DataSourceRecordFace) {
                eachElementXml = ((DataSourceRecordFace) eachElement).toXml();
            } else {
                eachElementXml = "";
            }
            recordsHead = eachElementXml;
            outStream.write(recordsHead.getBytes("GB2312"));
            if (ReportLog.highLevelEnabled) {
                ReportLog.logReport(recordsHead);
            }
        }
        if (ReportLog.highLevelEnabled) {
            ReportLog.logReport("==========Out Data   End=============");
        }
        recordsHead = "</ROWDATA>";
        outStream.write(recordsHead.getBytes());

    }

    /**
     * Returns false and writes nothing for type 3 sources. In file mode it writes the stored text
     * as ISO-8859-1 bytes and returns true, even if nothing was read. Otherwise it writes the
     * GB2312 header and field metadata, then the records, then the closing DATAPACKET tag.
     */
    public boolean SourceDataToXml(OutputStream outStream) throws Exception {
        if (!this.isOutputEnabled()) {
            return false;
        }
        if (loadMode == 2) {
            // 采用文件模式导入数据
            if (fileContent != null) {
                outStream.write(fileContent.toString().getBytes("ISO-8859-1"));
            }
            return true;
        }

        fileContent = new StringBuffer(
                "<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"yes\"?><DATAPACKET Version=\"2.0\">\n");
        StringBuffer fieldsBuffer = new StringBuffer("");
        fieldsBuffer.append(this.FieldstoXml().toString());
        fieldsBuffer.append("\n");
        fileContent.append(fieldsBuffer);
        // 写入数据头
        // 写入MetaData
        outStream.write(fileContent.toString().getBytes("GB2312"));
        // 写入Record
        fileContent = new StringBuffer("");
        this.RecordstoXml(outStream);
        // 结束
        fileContent.append("</DATAPACKET>");
        outStream.write(fileContent.toString().getBytes());
        if (ReportLog.midLevelEnabled) {
            ReportLog.logReport("Successful to output data to :OutputStream");
        }
        return true;
    }

    /**
     * Attribute values are appended as they are, so a null parent name appears as the text "null".
     */
    public StringBuffer SourceToXml() {
        StringBuffer strbXml = new StringBuffer("<DataSource SourceName=\"");
        strbXml.append(this.sourceBaseName);
        strbXml.append("\" SourceInstanceName=\"");
        strbXml.append(this.getSourceInstanceName());
        strbXml.append("\" Type=\"");
        strbXml.append(this.sourceType);
        strbXml.append("\" ParentSourceName=\"");
        strbXml.append(this.parentSourceName);
        strbXml.append("\" >");
        // 把SQL语句转化成为BASE64格式
        strbXml.append("<SourceDesc>");
        BASE64Encoder base64Encoder = new BASE64Encoder();
        String content = this.sqlString;
        if (content == null) {
            content = "";
        }
        // Sources with output enabled encode the configured SQL. Type 3 sources encode sqlText,
        // the SQL built by execSQL, and fall back to the configured SQL, storing it in sqlText,
        // when execSQL has not run.
        if (this.isOutputEnabled()) {
            content = base64Encoder.encodeBuffer(content.getBytes());
        } else {
            if (sqlText == null) {
                sqlText = content;
            }
            content = base64Encoder.encodeBuffer(sqlText.getBytes());
        }
        strbXml.append(content);
        strbXml.append("</SourceDesc>");
        strbXml.append("<MastSource MastSourceName=\"");
        strbXml.append(this.mastSourceName);
        strbXml.append("\" MastIndexName=\"");
        strbXml.append(this.mastIndexName);
        strbXml.append("\" DetailIndexName=\"");
        strbXml.append(this.detailIndexName);
        strbXml.append("\" />");
        strbXml.append("</DataSource>");
        return strbXml;
    }

    public boolean isExecSQL() {
        return this.execFlag;
    }

    public void setExecSQL(boolean execFlag) {
        this.execFlag = execFlag;
    }

    /**
     * Lower-cases the base name in place, so after the first call getSourceInstanceName and
     * SourceToXml also see the lower-case name. A null or empty name is returned unchanged.
     */
    public String toString() {
        if (this.sourceBaseName != null && this.sourceBaseName.length() > 0) {
            this.sourceBaseName = this.sourceBaseName.toLowerCase();
        }
        return sourceBaseName;
    }

    public DataSourceUserExpand getDataSourceExpandClass() {
        return dataSourceExpand;
    }

    public void setDataSourceExpandClass(
            DataSourceUserExpand dataSourceExpandClass) {
        this.dataSourceExpand = dataSourceExpandClass;
    }

    /**
     * One class may fill both roles if it implements both interfaces. A null name, a class that
     * cannot be loaded or one that cannot be instantiated is silently ignored, leaving both hooks
     * as they were.
     */
    public void setExpandClass(String expandClassName) {
        if (ReportLog.highLevelEnabled) {
            ReportLog.logReport("Seting datasource or record expend:"
                    + expandClassName);
        }
        try {
            Class expClass = Class.forName(expandClassName);
            Object expandObject = expClass.newInstance();
            if (expandObject instanceof DataSourceUserExpand) {
                dataSourceExpand = (DataSourceUserExpand) expandObject;
            }
            if (expandObject instanceof ReportRecordChange) {
                recordChange = (ReportRecordChange) expandObject;
            }
        } catch (Exception ex1) {

        }
    }

    public void setRecordExpand(ReportRecordChange recordExpand) {
        this.recordChange = recordExpand;
    }

    public ReportRecordChange getRecordExpand() {
        return this.recordChange;
    }

    /**
     * Selector 1 sets the pair used to convert loaded values, selector 2 sets the pair passed to
     * ProcedureQuery for parameters, and any other value changes nothing.
     */
    public void setChartsetEncode(String encoding, String altEncoding,
            int isemail) {
        if (isemail == 1) {
            this.encoding = encoding;
            this.altEncoding = altEncoding;
        } else if (isemail == 2) {
            this.charset = encoding;
            this.altCharset = altEncoding;
        }
    }

    public String getDatabaseConnectionName() {
        return this.databaseConnectionName;
    }

    /**
     * Returns the live map, so changes made by the caller show up in later loads and in the XML
     * output.
     */
    public HashMap getDataSourceFields() {
        return fields;
    }

}

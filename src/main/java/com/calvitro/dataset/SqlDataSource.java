/*
 * Holds one report data source: field definitions keyed by lower-cased name, plus an ordered list
 * of row records. It is filled in one of three ways: by running its SQL through SqlExecutor on a
 * connection from a reflectively loaded factory (execSQL), from a caller's ResultSet, or from a
 * raw XML file kept as text. Every value stored widens its field's width to the value's byte
 * length, so widths only grow. SourceDataToXml then streams either the file text or a DATAPACKET
 * of fields and rows, and SourceToXml describes the configuration with the SQL in Base64. The
 * execSQL flag stops a second run until a failure or setExecSQL clears it, and loadMode picks the
 * output path.
 */
package com.calvitro.dataset;

import com.calvitro.engine.config.SourceDescriptor;
import com.calvitro.engine.config.SourceConfig;
import com.calvitro.config2.CharsetConverter;
import com.calvitro.engine.log.DebugLog;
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

/**
 * <p> Description: 报表数据源类</p>
 */
public class SqlDataSource implements DataSourceFace {
    //数据源名称
    protected String sourceTitle = null;
    //数据字段
    private HashMap fieldsByName = new HashMap();
    //数据
    private Vector records = new Vector();
    //SQL语句
    private String sqlString = null;
    //实际成功执行的SQL语句
    private String executedSql = null;
    //数据源名称
    private String sourceName = null;
    //当前SQL语句是否在数据库已经被执行过
    private boolean execSQL = false;

    //执行SQL语句时的参数列表
    private SysReportsParamsFace params = null;
    //数据源实例
    private String sourceInstanceName = "";
    //对数据源内容逐记录变更的插件实例
    private ReportRecordChange recordExpand = null;

    //数据源扩展类
    private DataSourceUserExpand dataSourceExpand = null;

    //数据源类型
    private int sourceType = 0;
    /**
     * Parent and master/detail link names, copied from the config and only echoed by SourceToXml.
     */
    private String parentSourceName = null;
    private String mastSourceName = "";
    private String masterIndexName = "";
    private String detailIndexName = "";
    private SourceConfig sourceConfig = null;

    //数据装载模式
    private int loadMode = 0;
    private int extraCount = 0;
    /**
     * In file mode this holds the whole file text; SourceDataToXml also reuses it as a scratch
     * buffer in the other modes.
     */
    private StringBuffer xmlBuffer = null;
    private int sourceIndex = 1;

    /**
     * Set through setChartsetEncode: the first pair (flag 1) converts every value read from a
     * ResultSet, the second pair (flag 2) is handed to SqlExecutor for the SQL text.
     */
    private String sourceCharset = null;
    private String targetCharset = null;
    private String sqlSourceCharset = null;
    private String sqlTargetCharset = null;
    private SourceDescriptor connectionInfo = null;

    //数据库连接名称
    private String databaseConnectionName = "default";

    /**
     * A null config leaves every field at its default, so sqlString stays null and execSQL will
     * throw.
     */
    public SqlDataSource(SourceConfig aSourceConfig) {
        if (aSourceConfig == null) {
            return;
        }
        sourceConfig = aSourceConfig;
        sqlString = aSourceConfig.getSqlString();
        sourceName = aSourceConfig.getSourceName();
        //数据源实例
        sourceInstanceName = aSourceConfig.getSourceInstanceName();
        // Loads the extension by reflection; a bad or missing class name is swallowed and leaves
        // both extension slots unchanged.
        setExpandClass(aSourceConfig.getExpandClass());
        sourceType = aSourceConfig.getSourceType();
        parentSourceName = aSourceConfig.getParentSourceName();
        mastSourceName = aSourceConfig.getMastSourceName();
        masterIndexName = aSourceConfig.getMastIndexName();
        detailIndexName = aSourceConfig.getDetailIndexName();
        databaseConnectionName = aSourceConfig.getDatabaseConnectionName();

        if (DebugLog.enabled) {
            DebugLog.log(("初始化数据源：" +
                    aSourceConfig.getSourceName()));
        }
    }

    /** 向数据源添加字段
     * @param aField DataSourceFieldFace*/
    public void insertField(DataSourceFieldFace aField) {
        // Names are lower-cased, so "Name" and "NAME" are one field and the later insert replaces
        // the earlier definition.
        String fieldName = aField.getFieldname();
        fieldName = fieldName.toLowerCase();
        //查看要添加的字段是否存在同名字段
        DataSourceFieldFace field = (DataSourceFieldFace) fieldsByName.get(
                fieldName);
        if (field != null) { //如果存在，则先删除原来的字段
            fieldsByName.remove(fieldName);
        }
        fieldsByName.put(fieldName, aField);
    }

    /** 更新字段的宽度
     * @param aFieldname String
     * @param aFieldNewWidth int*/
    private void updateFieldWidth(String aFieldname, int aFieldNewWidth) {
        // Widths only grow and unknown names are ignored; e.g. a field at width 4 given a 6-byte
        // value becomes 6, and a later 3-byte value leaves it at 6.
        aFieldname=aFieldname.toLowerCase();
        DataSourceFieldFace dataField = (DataSourceFieldFace) fieldsByName.
                get(aFieldname);
        if (dataField != null) {
            if (aFieldNewWidth > dataField.getFieldwidth()) {
                dataField.setFieldwidth(aFieldNewWidth);
            }
        }
    }

    /**
     * Walks the known fields rather than the record's values, so values for undefined fields are
     * ignored and a missing value counts as 0 bytes, which can never shrink a width.
     */
    private void updateFieldWidths(DataSourceRecordFace aRecord) {
        String fieldname = null;
        String fieldvalue = null;
        Iterator it = fieldsByName.keySet().iterator();
        //遍历所有字段，并在本记录中尝试更新字段的宽度
        while (it.hasNext()) {
            fieldname = (String) it.next();
            fieldvalue = aRecord.getFieldValue(fieldname);
            if (fieldvalue == null) {
                fieldvalue = "";
            }
            //更新字段宽度
            updateFieldWidth(fieldname, fieldvalue.getBytes().length);
        }
    }

    /** 向数据源添加记录集
     * @param aRecord DataSourceRecordFace*/
    public void insertRecord(DataSourceRecordFace aRecord) {
        //将记录加入记录集
        records.add(aRecord);
        //更新原始字段列表的宽度
        updateFieldWidths(aRecord);
    }

    /** 获取数据源执行所用的SQL语句
     * @return String*/
    public String getSQLString() {
        return sqlString;
    }

    /**
     * Does not clear execSQL, so once the source has run, execSQL returns early and the new SQL is
     * not executed until setExecSQL(false).
     */
    public void setSQLString(String anSourceName, String anSqlString) {
        sourceName = anSourceName;
        sqlString = anSqlString;
    }

    /** 设置数据源执行所用的SQL语句
     * @param anSqlString String*/
    public void setSQLString(String anSqlString) {
        sqlString = anSqlString;
    }

    /** 设置数据源的实例名称
     * @param sName String*/
    public void setSourceInstanceName(String sName) {
        if (sName == null) {
            return;
        }
        sourceInstanceName = sName;
    }

    /** 获取数据源的实例名称
     * @return String*/
    public String getSourceInstanceName() {
        // Falls back to sourceName when no instance name is set; the setter ignores null, so only
        // an empty config value triggers the fallback.
        if(sourceInstanceName != null && sourceInstanceName.length()>0) {
            return sourceInstanceName;
        }
        return sourceName;
    }

    /** 使用ResultSet装载数据源（数据模式）
     * @param aResultSet ResultSet*/
    public void loadFromResultSet(ResultSet aResultSet) {
        if (aResultSet == null) {
            return;
        }
        try {
            // Setting execSQL before filling means a later execSQL call will not query the
            // database for this source.
            loadMode = 1;
            //已被执行
            execSQL = true;
            fillFromResultSet(aResultSet);
        } catch (Exception e) {
            // On failure rows are cleared and the flag reset, but field definitions already
            // inserted remain; the error is logged, not thrown.
            execSQL = false;
            records.clear();
            DebugLog.log(("装载数据错误："+e));
        }
    }

    /** 使用XML文件来装载数据源(文件模式)
     * @param aFileName String*/
    public void loadFromXmlFile(String aFileName) {
        if (aFileName == null) {
            return;
        }
        try {
            // Mode 2 makes SourceDataToXml write the buffer verbatim instead of building XML from
            // fields and rows.
            loadMode = 2;
            //已被执行
            execSQL = true;
            //在此不具体分解XML文件，直接显示出来即可
            xmlBuffer = new StringBuffer("");
            FileInputStream fs = new FileInputStream(aFileName);
            // ISO-8859-1 maps each byte to one char, so writing the buffer back with the same
            // charset reproduces the file's bytes; readLine drops line terminators, so the text is
            // joined without newlines.
            BufferedReader in = new BufferedReader(new InputStreamReader(fs, "ISO-8859-1"));
            try {
                String line = null;
                //把文件内容全部读进来
                while ( (line = in.readLine()) != null) {
                    xmlBuffer.append(line);
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // On failure execSQL stays true and the buffer keeps whatever was read, possibly
            // nothing.
            DebugLog.log(("装载数据错误："+e));
        }
    }

    /** 获取数据源索引
     * @return int*/
    public int getSourceIndex() {
        return sourceIndex;
    }
    /** 设置数据源索引
     * @param value int*/
    public void setSourceIndex(int value){
        sourceIndex=value;
    }

    /** 使用ResultSet的内容装载数据源记录集
     * @param aResultSet ResultSet*/
    private void fillFromResultSet(ResultSet aResultSet) throws Exception {
        // Two passes: column metadata becomes field definitions, then each row becomes a
        // DataRecord. Numeric and date types start at width -1, so their first value sets the
        // width.
        if (aResultSet == null) {
            throw new Exception("无法获得输出结果，请检查你的语句！");
        }
        ResultSetMetaData rsmd = null;
        try {
            rsmd = aResultSet.getMetaData();
            //填充字段定义
            for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                //字段类型
                int colType = rsmd.getColumnType(i);
                //字段长度
                String fieldLen = "";
                //字段类型名称
                String fieldType = "";
                //字段名称
                String fieldName = "";

                //取字段名称
                fieldName = rsmd.getColumnName(i).toLowerCase();
                switch (colType) {
                    case java.sql.Types.NUMERIC: //2
                        fieldType = "float";
                        insertField(new FieldDefinition(fieldName, fieldType, -1, null));
                        break;
                    case java.sql.Types.DECIMAL: //3
                        insertField(new FieldDefinition(fieldName, "float", -1, null));
                        break;
                    case java.sql.Types.INTEGER: //4
                        insertField(new FieldDefinition(fieldName, "integer", -1, null));
                        break;
                    case java.sql.Types.FLOAT: //6
                        insertField(new FieldDefinition(fieldName, "float", -1, null));
                        break;
                    case java.sql.Types.DOUBLE: //8
                        insertField(new FieldDefinition(fieldName, "float", -1, null));
                        break;
                    case java.sql.Types.VARCHAR: //12
                        // A VARCHAR reporting precision 0 or less gets width 4, e.g. precision 0
                        // becomes 4, then grows as longer values arrive.
                        int cWidth = rsmd.getPrecision(i);
                        if (cWidth <= 0) {
                            cWidth = 4;
                        }
                        insertField(new FieldDefinition(fieldName, "String", cWidth, null));
                        break;
                    case java.sql.Types.DATE: //91
                        insertField(new FieldDefinition(fieldName, "date", -1, null));
                        break;
                    case java.sql.Types.TIME: //92
                        insertField(new FieldDefinition(fieldName, "datetime", -1, null));
                        break;
                    case java.sql.Types.TIMESTAMP: //93
                        insertField(new FieldDefinition(fieldName, "datetime", -1, null));
                        break;
                    default:
                        // Any other JDBC type, such as CHAR or CLOB, is kept as text with width 4.
                        insertField(new FieldDefinition(fieldName, "string", 4, null));
                        break;
                }

            }
        } catch (SQLException e) {
            // Only the message survives; the original exception's type and stack are not carried
            // on.
            throw new SQLException(e.getMessage());
        }
        int iii = 0;
        //抽取数据
        try {
            DataSourceRecordFace record = null;
            while (aResultSet.next()) {
                iii++;
                record = new DataRecord();
                for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                    int colType = rsmd.getColumnType(i);
                    String colname = rsmd.getColumnName(i).toLowerCase();
                    //取值
                    String colVal = aResultSet.getString(i);

                    // Null column values become empty strings before conversion, so records never
                    // hold null and an empty value adds 0 to the width.
                    if (colVal == null ) {
                        colVal = "";
                    }
                    colVal = CharsetConverter.convert(colVal,
                            sourceCharset, targetCharset);
                    colVal = CharsetConverter.sanitize(colVal);
                    record.setFieldValue(colname, colVal);
                    //更新本字段的宽度
                    updateFieldWidth(colname, colVal.getBytes().length);
                }
                //变更记录
                if (recordExpand != null) {
                    //传入当前数据源
                    recordExpand.DataEngine = this;
                    recordExpand.setRecord(record);
                    recordExpand.ChangRecord();
                    //get back
                    record = recordExpand.getRecord();
                    //更新字段的宽度
                    updateFieldWidths(record);
                }
                //添加这条记录到本数据源
                insertRecord(record);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * Type 3 sources are executed but produce no data: execSQL stops before connecting,
     * SourceDataToXml writes nothing, and SourceToXml reports the executed SQL.
     */
    private boolean shouldOutputData() {
        if(sourceType == 3) {
            return false;
        }
        return true;
    }
    /**
     * Only type 1 is passed to SqlExecutor as primary.
     */
    private boolean isPrimaryType() {
        if(sourceType == 1) {
            return true;
        }
        return false;
    }

    /** 创建一个数据库连接工厂实例
     * @return DBConnFace*/
    private DBConnFace createConnectionFactory() {
        // Instantiates the class named in ReportInitPathFactory through its no-argument
        // constructor; any failure yields null, which execSQL reports only when it actually needs
        // a connection.
        String className = ReportInitPathFactory.connFactoryClassName;
        DBConnFace connFactory = null;
        try {
            Class c = Class.forName(className);
            Object obj = c.newInstance();
            connFactory = (DBConnFace) obj;
        } catch (Exception e) {

        }
        return (connFactory);
    }

    /** 在给定的报表参数列表下执行SQL
     * @param aParams SysReportsParamsFace*/
    public void execSQL(SysReportsParamsFace aParams) throws Exception {
        // The empty-SQL check comes before the already-executed check, so an empty source throws
        // even after loadFromResultSet.
        if (sqlString == null || sqlString.length() <= 0) {
            throw new Exception("无法执行空的存储过程！");
        }
        if (execSQL) {
            return;
        }
        DBConnFace connFactory = null;
        connFactory = createConnectionFactory();
        params = aParams;
        // The flag is set before any work so a repeated call returns early; the catch block resets
        // it so a failed run can be retried.
        execSQL = true;

        SqlExecutor sqlExec = null;
        Connection conn = null;
        try {
            sqlExec = new SqlExecutor();
            sqlExec.setCharsets(sqlSourceCharset, sqlTargetCharset);
            sqlExec.sqlString = sqlString;
            sqlExec.params = params;
            sqlExec.sourceConfig = sourceConfig;
            sqlExec.primaryType = isPrimaryType();

            // prepareSql returns the source form for logging while realSql holds the statement
            // actually run; executedSql is recorded before any connection so type 3 sources still
            // have it.
            String sourceSql = sqlExec.prepareSql();
            String realSql = sqlExec.realSql;
            executedSql = realSql;

            if(DebugLog.enabled) {
                DebugLog.log("准备执行的SQL：");
                DebugLog.log("=============================================");
                DebugLog.log(executedSql);
                if(DebugLog.verbose) {
                    DebugLog.log("              ================               ");
                    DebugLog.log(sourceSql);
                }
                DebugLog.log("=============================================");
            }
            if(DebugLog.enabled) {
                DebugLog.log(("数据源编码：" + sourceCharset + " ->" + targetCharset));
            }
            if(!shouldOutputData()) {
                if(DebugLog.enabled) {
                    DebugLog.log("成功执行，已输出数据");
                }
                return;
            }
            if(connFactory == null) {
                throw new Exception("没有有效的数据库连接工厂，请在sys_report.properties内设置！");
            }
            // Connections are named, defaulting to "default" unless the config supplies another
            // name; the same name is used to free the connection.
            conn = connFactory.getConnection(databaseConnectionName);
            if(conn == null) {
                throw new Exception("报表无法获取数据库连接！");
            }

            sqlExec.connection = conn;

            DatabaseMetaData dbmd = conn.getMetaData();
            // The product name is lower-cased and matched by substring in this order, e.g.
            // "Microsoft SQL Server" becomes "microsoft sql server" and takes the SQL Server
            // branch.
            String dbname = dbmd.getDatabaseProductName().toLowerCase();
            ResultSet result = null;
            if (DebugLog.verbose) {
                DebugLog.log(("准备处理数据库：" + dbname));
            }
            ///////////////////////////////////
            if (dbname.indexOf("oracle") != (-1)) {
                result = sqlExec.executeOracle();
            } else if (dbname.indexOf("postgres") != (-1)) {
                result = sqlExec.executePostgres();
            } else if (dbname.indexOf("interbase") != (-1) ) {
                result = sqlExec.executeInterbase();
            } else if (dbname.indexOf("sql server") != (-1)) {
                result = sqlExec.executeSqlServer();
            } else if (dbname.indexOf("mysql") != (-1)) {
                result = sqlExec.executeMysql();
            } else if (dbname.indexOf("db2") != (-1)) {
                result = sqlExec.executeDb2();
            } else if (dbname.indexOf("sybase") != (-1)) {
                result = sqlExec.executeSybase();
            } else {
                //其他数据库按SQL Server的方式处理
                result = sqlExec.executeSqlServer();
            }
            try {
                if(DebugLog.enabled) {
                    DebugLog.log("成功执行，准备输出数据");
                }
                fillFromResultSet(result);
                if(DebugLog.enabled) {
                    DebugLog.log("成功输出数据");
                }
            } catch (Exception ex) {
                DebugLog.log("处理出错：");
                ex.printStackTrace();
                // Rethrown to the outer catch, which closes the executor, frees the connection and
                // resets execSQL.
                throw ex;
            }
            // On success the executor is closed and the connection returned to the factory before
            // the method returns.
            sqlExec.close();
            connFactory.freeConnection(databaseConnectionName ,conn);
        } catch (Exception e) {
            execSQL = false;
            sqlExec.close();
            if (connFactory != null) {
                connFactory.freeConnection(databaseConnectionName ,conn);
            }
            // Only the message is kept in the rethrown exception.
            throw new Exception(e.getMessage());
        }

    }

    /**
     * Fields come out in HashMap order, not column order; a value that is not a field definition
     * becomes a blank line.
     */
    private StringBuffer FieldstoXml() throws Exception {
        StringBuffer fieldstring = new StringBuffer(
                "<METADATA><FIELDS>\n");
        Iterator it = fieldsByName.values().iterator();
        Object dbDataField = null;
        String fieldXml = "";
        //导出字段的XML
        while (it.hasNext()) {
            dbDataField = it.next();
            if (dbDataField instanceof DataSourceFieldFace) {
                fieldXml = ( (DataSourceFieldFace) dbDataField).toXml();
            } else {
                fieldXml = "";
            }
            fieldstring.append(fieldXml);
            fieldstring.append("\n");
        }
        fieldstring.append("</FIELDS><PARAMS/></METADATA>");
        fieldstring.append("\n");
        return fieldstring;
    }

    /**
     * Rows are written in insertion order; each row's XML is encoded as GB2312, while the ROWDATA
     * tags use the platform default charset.
     */
    private void RecordstoXml(OutputStream OutStream) throws Exception {
        String tmpString = "<ROWDATA>";
        OutStream.write(tmpString.getBytes());

        Iterator it = records.iterator();
        Object dbDataField = null;
        //导出数据的XML
        String fieldXml = "";
        if (DebugLog.verbose) {
            DebugLog.log("==========Out Data Begin=============");
        }
        while (it.hasNext()) {
            dbDataField = it.next();
            if (dbDataField instanceof DataSourceRecordFace) {
                fieldXml = ( (DataSourceRecordFace) dbDataField).toXml();
            } else {
                fieldXml = "";
            }
            tmpString = fieldXml;
            OutStream.write(tmpString.getBytes("GB2312"));
            if (DebugLog.verbose) {
                DebugLog.log(tmpString);
            }
        }
        if (DebugLog.verbose) {
            DebugLog.log("==========Out Data   End=============");
        }
        tmpString = "</ROWDATA>";
        OutStream.write(tmpString.getBytes());

    }

    /**
     * Returns false for type 3 sources without writing; file mode returns true even when loading
     * failed and the buffer is null.
     */
    public boolean SourceDataToXml(OutputStream anOutputStream) throws Exception {
        //是否输出当前数据源
        if(!shouldOutputData()) {
            return false;
        }
        //文件模式直接输出StringBuffer内容
        if (loadMode == 2) {
            if (xmlBuffer != null) {
                anOutputStream.write(xmlBuffer.toString().getBytes("ISO-8859-1"));
            }
            return true;
        }
        // The header and field metadata are encoded as GB2312 and written in one piece before the
        // rows are streamed.
        xmlBuffer = new StringBuffer("<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"yes\"?><DATAPACKET Version=\"2.0\">\n");
        //导出字段定义
        StringBuffer xmlStringBuffer = new StringBuffer("");
        xmlStringBuffer.append(FieldstoXml().toString());
        xmlStringBuffer.append("\n");
        xmlBuffer.append(xmlStringBuffer);
        anOutputStream.write(xmlBuffer.toString().getBytes("GB2312"));
        xmlBuffer = new StringBuffer("");
        RecordstoXml(anOutputStream);
        xmlBuffer.append( "</DATAPACKET>");
        anOutputStream.write(xmlBuffer.toString().getBytes());

        if(DebugLog.enabled) {
            DebugLog.log("成功输出数据到：OutputStream");
        }
        return true;
    }

    /** 导出数据源配置部分的XML
     * @return StringBuffer*/
    public StringBuffer SourceToXml() {
        // Attribute values are appended without escaping; a null parent name is written as the
        // text "null".
        StringBuffer buffer = new StringBuffer("<DataSource SourceName=\"");
        buffer.append(sourceName);
        buffer.append("\" SourceInstanceName=\"");
        buffer.append(getSourceInstanceName());
        buffer.append("\" Type=\"");
        buffer.append(sourceType);
        buffer.append("\" ParentSourceName=\"");
        buffer.append(parentSourceName);
        buffer.append("\" >");
        buffer.append("<SourceDesc>");
        //用BASE64编码SQL语句，以免引起问题
        BASE64Encoder encoder=new BASE64Encoder();
        String str = sqlString;
        if(str == null) {
            str = "";
        }
        // Data-producing sources carry their configured SQL; type 3 sources carry the executed
        // SQL, falling back to the configured SQL, which is then stored in executedSql.
        if(shouldOutputData()) {
            str = encoder.encodeBuffer(str.getBytes());
        } else {
            if(executedSql == null) {
                executedSql = str;
            }
            str = encoder.encodeBuffer(executedSql.getBytes());
        }
        buffer.append(str);
        buffer.append("</SourceDesc>");
        buffer.append("<MastSource MastSourceName=\"");
        buffer.append(mastSourceName);
        buffer.append("\" MastIndexName=\"");
        buffer.append(masterIndexName);
        buffer.append("\" DetailIndexName=\"");
        buffer.append(detailIndexName);
        buffer.append("\" />");
        buffer.append("</DataSource>");
        return buffer;
    }

    /** 当前SQL语句在数据库是否已经成功被执行了？
     * @return boolean*/
    public boolean isExecSQL() {
        return (execSQL);
    }

    /** 设置一个值，表明当前SQL语句是否已经在数据库内被执行。
     * @param aValue boolean*/
    public void setExecSQL(boolean aValue) {
        execSQL = aValue;
    }

    /** 获取当前数据源的名称
     * @return String*/
    public String toString() {
        // Lower-cases the stored name itself, so later reads of sourceName see the lower-case
        // form; a null name is returned as null.
        if(sourceName != null && sourceName.length()>0) {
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

    public void setExpandClass(String expandClassName) {
        if(DebugLog.verbose) {
            DebugLog.log(("设置数据源或者记录扩展："+expandClassName));
        }
        // A class implementing both interfaces fills both slots with one shared instance; a null
        // name or load failure is swallowed.
        try {
            Class c = Class.forName(expandClassName);
            Object obj = c.newInstance();
            //数据源扩展
            if (obj instanceof DataSourceUserExpand) {
                dataSourceExpand = (DataSourceUserExpand) obj;
            }
            //记录扩展
            if (obj instanceof ReportRecordChange) {
                recordExpand = (ReportRecordChange) obj;
            }
        } catch (Exception e) {
        }
    }

    public void setRecordExpand(ReportRecordChange value) {
        recordExpand = value;
    }

    public ReportRecordChange getRecordExpand() {
        return recordExpand;
    }

    public void setChartsetEncode(String sourceEncode, String targetEncode ,int aFlag) {
        // Flag 1 sets the data charsets, flag 2 the SQL charsets; any other flag changes nothing.
        if(aFlag == 1) {
            sourceCharset = sourceEncode;
            targetCharset = targetEncode;
        } else if(aFlag == 2) {
            sqlSourceCharset = sourceEncode;
            sqlTargetCharset = targetEncode;
        }
    }

    public String getDatabaseConnectionName() {
        return databaseConnectionName ;
    }

    /**
     * Returns the live map, so callers' changes alter this source's fields.
     */
    public HashMap getDataSourceFields() {
        return fieldsByName;
    }
}

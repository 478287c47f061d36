/*
 * Loads report rows into an in-memory table of field definitions, keyed by lowercase name, plus a
 * list of records, then writes them out as an XML data packet. Rows arrive by one of three paths:
 * execSQL translates the configured SQL through StoredProcedure, runs it in a call style picked
 * from the database product name and reads the result; loadFromResultSet reads a ResultSet the
 * caller supplies; loadFromXmlFile caches a prepared packet as it stands. The execSql flag is
 * shared by all three, so once any of them has run without error, execSQL does nothing. Field
 * widths only grow as records arrive, and SourceDataToXml writes metadata before rows, except for
 * a cached file, which it copies whole.
 */
package com.calvitro.datasource3;

import com.calvitro.maxreports.log.ReportLogger;
import com.calvitro.codec.transform.TextUtil;
import com.calvitro.reports.model.ReportChecker;
import com.calvitro.reports.model.DataSourceWrapper;
import com.calvitro.report.DBConnFace;
import com.calvitro.report.DataSourceUserExpand;
import com.calvitro.report.SysReportsParamsFace;
import com.calvitro.report.data.DataSourceFace;
import com.calvitro.report.data.DataSourceFieldFace;
import com.calvitro.report.data.DataSourceRecordFace;
import com.calvitro.report.data.ReportRecordChange;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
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

public class SqlDataSource implements DataSourceFace {

    /**
     * Only declared here; nothing in this class reads or writes it.
     */
    protected String procedureName = null;
    /**
     * Keys are lowercased field names, so lookups from result-set columns and records must
     * lowercase too. Values are DataSourceFieldFace objects.
     */
    private HashMap fields = new HashMap();
    private Vector records = new Vector();
    private String sqlString = null;
    private String sqlDescription = null;
    private String sourceName = null;
    /**
     * True once data has been loaded or a query run. It is set before the work starts and reset on
     * failure so that a retry can run again.
     */
    private boolean execSql = false;
    private SysReportsParamsFace params = null;
    private String sourceInstanceName = "";
    private ReportRecordChange recordChange = null;
    private DataSourceUserExpand expandClass = null;
    /**
     * Compared against 1, which makes StoredProcedure take its parameters from a list, and 3,
     * which suppresses all data output and database access.
     */
    private int type = 0;
    private String parentSourceName = null;
    private String mastSourceName = "";
    private String mastIndexName = "";
    private String detailIndexName = "";
    private DataSourceWrapper definition = null;
    /**
     * 0 means nothing loaded, 1 means rows taken from a ResultSet and 2 means a cached XML file
     * that SourceDataToXml copies verbatim.
     */
    private int loadMode = 0;
    /**
     * Stays 0 unless the checker has reports. Otherwise it is the report state plus 5, and execSQL
     * refuses to query unless this sum is zero. For example, a state of -5 gives 0 and allows the
     * query.
     */
    private int licenseState = 0;
    /**
     * Holds the raw file text in load mode 2. In other modes SourceDataToXml reuses it as scratch
     * space while writing.
     */
    private StringBuffer xmlBuffer = null;
    private int outputMode = 1;
    private String encodingFrom = null;
    private String encodingTo = null;
    private String dbEncodingFrom = null;
    private String dbEncodingTo = null;
    private ReportChecker reportContext = null;
    private String connectionName = "default";

    /**
     * A null definition returns at once, leaving every field at its initializer and the checker
     * context unset.
     */
    public SqlDataSource(DataSourceWrapper definition) {
        if (definition == null) {
            return;
        }
        this.definition = definition;
        sqlString = definition.getSqlString();
        sourceName = definition.getSourceName();
        sourceInstanceName = definition.getSourceInstanceName();
        // Can set both expandClass and recordChange, depending on which interfaces the named class
        // implements.
        setExpandClass(definition.getExpandClassName());
        type = definition.getType();
        parentSourceName = definition.getParentSourceName();
        mastSourceName = definition.getMastSourceName();
        mastIndexName = definition.getMastIndexName();
        detailIndexName = definition.getDetailIndexName();
        connectionName = definition.getConnectionName();
        if (ReportLogger.detailEnabled) {
            ReportLogger.logMessage("Initializeing datasource:" +
                                    definition.getSourceName());
        }
        reportContext = ReportChecker.getInstance();
        if (reportContext.reports != null) {
            licenseState = reportContext.reports.getReportState() + 5;
        }
    }

    public void insertField(DataSourceFieldFace fielddefine) {

        // The map key is lowercased, but the definition keeps its own spelling. A second field
        // with the same name in any case replaces the first.
        String fieldName = fielddefine.getFieldname();
        fieldName = fieldName.toLowerCase();
        DataSourceFieldFace fieldDefine = (DataSourceFieldFace) this.fields.get(fieldName);
        if (fieldDefine != null) {
            this.fields.remove(fieldName);
        }
        this.fields.put(fieldName, fielddefine);
    }

    /**
     * Widths only grow. A field defined with width -1 takes the byte length of the first value it
     * sees, so "abc" gives 3, and only longer values widen it later.
     */
    private void updateFieldWidth(String fieldName, int width) {
        fieldName = fieldName.toLowerCase();
        DataSourceFieldFace field = (DataSourceFieldFace) this.fields.get(fieldName);
        if (field != null && width > field.getFieldwidth()) {
            field.setFieldwidth(width);
        }
    }

    /**
     * Measures every known field in the record and treats a missing value as the empty string,
     * which has length 0 and never widens anything.
     */
    private void widenFieldsForRecord(DataSourceRecordFace record) {
        Iterator iterator = this.fields.keySet().iterator();
        while (iterator.hasNext()) {
            String fieldName = (String) iterator.next();
            String value = record.getFieldValue(fieldName);
            if (value == null) {
                value = "";
            }
            // Uses the platform default charset, so the width of non-ASCII text depends on the JVM
            // settings.
            updateFieldWidth(fieldName, value.getBytes().length);
        }
    }

    /**
     * Widening here means any record added from outside also adjusts the metadata widths that
     * FieldstoXml writes out later.
     */
    public void insertRecord(DataSourceRecordFace record) {
        this.records.add(record);
        widenFieldsForRecord(record);

    }

    public String getSQLString() {
        return sqlString;
    }

    public void setSQLString(String name, String sql) {
        this.sourceName = name;
        sqlString = sql;
    }

    public void setSQLString(String sql) {
        sqlString = sql;
    }

    public void setSourceInstanceName(String name) {
        if (name == null) {
            return;
        }
        sourceInstanceName = name;
    }

    /**
     * Falls back to the source name when no instance name is set or it is empty.
     */
    public String getSourceInstanceName() {
        if (sourceInstanceName != null &&
            sourceInstanceName.length() > 0) {
            return sourceInstanceName;
        } else {
            return this.sourceName;
        }
    }

    /**
     * A null result set returns without touching any state. On failure the records are cleared and
     * execSql reset, but fields already defined by the metadata stay in place.
     */
    public void loadFromResultSet(ResultSet result) {
        try {
            if (result == null) {
                return;
            }
            loadMode = 1;
            execSql = true;
            loadResultSet(result);
        } catch (Exception exc) {
            execSql = false;
            records.clear();
            ReportLogger.logMessage("Load data error:" + exc);
        }

    }

    public void loadFromXmlFile(String fileName) {

        try {
            if (fileName == null) {
                return;
            }
            // Mode 2 tells SourceDataToXml to write this buffer instead of building a packet from
            // fields and records.
            loadMode = 2; //cache
            execSql = true;
            xmlBuffer = new StringBuffer("");
            FileInputStream in = new FileInputStream(fileName);
            try {
            // ISO-8859-1 maps each byte to exactly one char, so writing the buffer back in the
            // same charset reproduces the file's bytes unchanged, whatever its real encoding.
            BufferedReader ds = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
            char[] buf = new char[4096];
            int n;
            while ( (n = ds.read(buf)) != -1) {
                xmlBuffer.append(buf, 0, n);
            }
            } finally {
                in.close();
            }
        } catch (Exception exc) {
            // Resetting all three values keeps a failed read from being treated as a cached
            // packet.
            execSql = false;
            loadMode = 0;
            xmlBuffer = null;
            ReportLogger.logMessage("Load data error:" + exc);
        }

    }

    public int getOutputMode() {
        return outputMode;
    }

    public void setOutputMode(int mode) {
        outputMode = mode;
    }

    /**
     * Defines fields from the column metadata first, then fills one record per row. Fields must
     * exist before the row loop, because null defaults and the datetime rewrite depend on each
     * field's type.
     */
    private void loadResultSet(ResultSet result) throws Exception {
        if (result == null) {
            throw new Exception(
                    "Can not get deferent result,check your program please!");
        }

        ResultSetMetaData metaData = null;

        try {
            metaData = result.getMetaData();

            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                int sqlType = metaData.getColumnType(i);
                String typeName = "";
                String type = "";
                String fieldName = "";
                fieldName = metaData.getColumnName(i).toLowerCase();
                // NUMERIC, DECIMAL, FLOAT and DOUBLE all become "float" and INTEGER becomes
                // "integer", all with width -1 so that the data sets their width. Date and time
                // types become "datetime", and any other type becomes "string" with width 4.
                switch (sqlType) {

                case java.sql.Types.NUMERIC:
                    type = "float";
                    this.insertField(new DataSourceField(fieldName, type, -1, null));
                    break;
                case java.sql.Types.DECIMAL:
                    this.insertField(new DataSourceField(fieldName, "float", -1, null));
                    break;
                case java.sql.Types.INTEGER:
                    this.insertField(new DataSourceField(fieldName, "integer", -1, null));
                    break;
                case java.sql.Types.FLOAT:
                case java.sql.Types.DOUBLE:
                    this.insertField(new DataSourceField(fieldName, "float", -1, null));
                    break;
                case java.sql.Types.VARCHAR:
                    // A driver that reports no precision gets width 4. The width can still grow
                    // later as values are measured.
                    int len = metaData.getPrecision(i);
                    if (len <= 0) {
                        len = 4;
                    }
                    this.insertField(new DataSourceField(fieldName, "String", len, null));
                    break;
                case java.sql.Types.DATE:
                case java.sql.Types.TIME:
                case java.sql.Types.TIMESTAMP:
                    this.insertField(new DataSourceField(fieldName, "datetime", -1, null));
                    break;
                default:
                    this.insertField(new DataSourceField(fieldName, "string", 4, null));
                }
            }
        } catch (SQLException ex) {
            throw new SQLException(ex.getMessage());
        }

        int position = 0;
        try {
            DataSourceRecordFace aRecord = null;
            while (result.next()) {
                position++;
                aRecord = new DataSourceRecord();
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    String name = metaData.getColumnName(i).toLowerCase();
                    // Column names are lowercased again here so they match the keys that the
                    // metadata pass inserted.
                    String value = result.getString(i);
                    DataSourceFieldFace field = (DataSourceFieldFace) fields.
                            get(name);
                    try {
                        if (field != null) {
                            if (value == null) {
                                // Null values are replaced by type: empty text for string fields,
                                // "0" for integer and float fields, and a fixed date literal for
                                // every other type, datetime included.
                                if (field.getFieldtype().equalsIgnoreCase("string")) {
                                    value = "";
                                } else if (field.getFieldtype().equalsIgnoreCase(
                                        "integer")) {
                                    value = "0";
                                } else if (field.getFieldtype().equalsIgnoreCase(
                                        "float")){
                                    value = "0";
                                } else {
                                    value="1900-01-01";
                                }
                            }else {
                                if (field.getFieldtype().equalsIgnoreCase("datetime") ||
                                    field.getFieldtype().equalsIgnoreCase("date")) {
                                    // Turns a space-separated date and time into the XML form, so
                                    // "yyyy-mm-dd hh:mm:ss" becomes "yyyy-mm-ddThh:mm:ss".
                                    value = TextUtil.replaceAll(value," ","T");
                                }
                            }
                        }
                    }
                    catch (Exception ex) {
                        value = "";
                    }
                    // The encoding conversion set by setChartsetEncode type 1 runs before
                    // escaping, and the width is then measured on the final text, which is the
                    // form written to the packet.
                    value = TextUtil.CodeTran(value, encodingFrom, encodingTo);
                    value = TextUtil.escapeXml(value);
                    aRecord.setFieldValue(name, value);
                    updateFieldWidth(name, value.getBytes().length);
                }
                if (recordChange != null) {
                    // The hook sees this data source and can replace the record. The returned
                    // record is measured again because its values may differ from those already
                    // measured.
                    recordChange.DataEngine = this;
                    recordChange.setRecord(aRecord);
                    recordChange.ChangRecord();
                    aRecord = recordChange.getRecord();
                    widenFieldsForRecord(aRecord);
                }
                insertRecord(aRecord);
            }
        } catch (Exception ex) {
            // Every failure inside the row loop is printed and then rethrown as an SQLException
            // that carries only the message.
            ex.printStackTrace();
            throw new SQLException(ex.getMessage());
        }
    }

    /**
     * 是否输出数据
     * @return boolean
     */
    private boolean hasDataOutput() {
        //输入数据类型存在输出
        boolean result = (type != 3);

        return result;
    }

    private boolean isPrimaryType() {
        return (type == 1);
    }

    /**
     * The factory class name comes from ReportInitPathFactory. Any failure to load or instantiate
     * it gives null, which execSQL turns into an error only after the SQL has been translated.
     */
    private DBConnFace newDbConnFactory() {
        String className = ReportInitPathFactory.dbConnFactoryClassName;

        try {
            Class msgClass = Class.forName(className);
            Object o = msgClass.newInstance();
            return (DBConnFace) o;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * An empty SQL string is rejected before the run-once check, so it fails even after data has
     * been loaded.
     */
    public void execSQL(SysReportsParamsFace params) throws Exception {
        if (sqlString == null || sqlString.length() <= 0) {
            throw new Exception("Can not run a empty storage procedure!");
        }
        if (execSql) {
            return;
        }

        DBConnFace dbFactory = this.newDbConnFactory();
        this.params = params;
        // Set before any work, so a reentrant or repeated call returns early. The catch block
        // resets it so a later call can try again.
        execSql = true;
        Connection connection = null;
        StoredProcedure sp = null;
        try {

            sp = new StoredProcedure();

            // These are the encodings set by setChartsetEncode type 2. The type 1 encodings apply
            // only to values read back from the result set.
            sp.setDelimiters(this.dbEncodingFrom, this.dbEncodingTo);
            sp.procedureName = sqlString;
            sp.reportParams = params;
            sp.params = definition;
            sp.paramsFromList = this.isPrimaryType();

            // This local hides the field, so the field keeps the untranslated text that
            // SourceToXml encodes.
            String sqlString = sp.getTranslatedSql();

            // The raw SQL kept here becomes the description that SourceToXml writes when this
            // source has no data output.
            sqlDescription = sp.rawSql;
            if (ReportLogger.detailEnabled) {
                ReportLogger.logMessage("Prepareing SQL:");
                ReportLogger.logMessage(
                        "=============================================");
                ReportLogger.logMessage(sqlDescription);
                if (ReportLogger.fullEnabled) {
                    ReportLogger.logMessage(
                            "              ================               ");
                    ReportLogger.logMessage(sqlString);
                }
                ReportLogger.logMessage(
                        "=============================================");
            }
            if (ReportLogger.detailEnabled) {
                ReportLogger.logMessage("Datasource coding:" + encodingFrom + " ->" +
                                        encodingTo);
            }
            //如果数据源未使用则不执行
            if (!hasDataOutput()) {
                if (ReportLogger.detailEnabled) {
                    ReportLogger.logMessage("successful to run,already output data.");
                }
                return;
            }

            if (dbFactory == null) {
                throw new
                        Exception(
                                "There is not active database connect factory,set it in file:sys_report.properties!");
            }
            // With no reports in the checker no connection is requested, so the null check below
            // fails.
            if (reportContext.reports != null) {
                connection = dbFactory.getConnection(connectionName);
            }

            if (connection == null) {
                throw new Exception("Can not get database connection!");
            }
            sp.connection = connection;
            DatabaseMetaData databasemd = connection.getMetaData();
            // The product name is matched by lowercase substring in a fixed order, and any product
            // that matches none of the names falls back to a call statement.
            String productdes = databasemd.getDatabaseProductName().toLowerCase();
            ResultSet result = null;
            if (ReportLogger.fullEnabled) {
                ReportLogger.logMessage("Prepareing operate database:" + productdes);
            }
            // This check runs after the connection is taken, and the catch block below frees it
            // when the exception is thrown.
            if (this.licenseState != 0) {
                if (reportContext.reports != null) {
                    throw new
                            Exception(
                                    "Softdog check error:check your softdog setting please,can not find softdog!");
                } else {
                    throw new
                            Exception(
                                    "Softdog check error:check your softdog setting please,can not find softdog!");
                }

            }
            if (productdes.indexOf("oracle") != -1) {
                result = sp.executeWithParams();

            } else if (productdes.indexOf("postgres") != -1) {

                result = sp.executeProcedure();

            } else if (productdes.indexOf("interbase") != -1) {

                result = sp.executeFunction();

            } else if (productdes.indexOf("sql server") != -1) {

                result = sp.executeCallStatement();

            } else if (productdes.indexOf("mysql") != -1) {

                result = sp.executeTyped();

            } else if (productdes.indexOf("db2") != -1) {

                result = sp.executeWithCursor();

            } else if (productdes.indexOf("sybase") != -1) {

                result = sp.executeWithOutput();

            } else {

                result = sp.executeCallStatement();
            }

            try {
                if (ReportLogger.detailEnabled) {
                    ReportLogger.logMessage("Successful to run,prepareing output data.");
                }

                // Reads the rows while the connection is still open, so the connection is freed
                // only after loading ends.
                loadResultSet(result);

                if (ReportLogger.detailEnabled) {
                    ReportLogger.logMessage("Successful to output data.");
                }
            } catch (Exception ex) {
                ReportLogger.logMessage("error:");
                throw ex;
            }

            sp.close();
            dbFactory.freeConnection(this.connectionName, connection);

        } catch (Exception e) {
            // Releases the statement and returns the connection on any failure, then rethrows with
            // only the message, which drops the original exception type.
            execSql = false;
            sp.close();
            if (dbFactory != null) {
                dbFactory.freeConnection(this.connectionName, connection);
            }
            throw new Exception(e.getMessage());
        }

    }

    /**
     * Writes one child per field in hash-map order. Entries that are not field definitions add an
     * empty line.
     */
    private StringBuffer FieldstoXml() throws Exception {
        StringBuffer fieldXml;
        fieldXml = new StringBuffer("<METADATA><FIELDS>\n");
        Iterator iterator = fields.values().iterator();

        Object field = null;
        String xml = "";
        while (iterator.hasNext()) {
            field = iterator.next();
            if (field instanceof DataSourceFieldFace) {
                xml = ((DataSourceFieldFace) field).toXml();
            } else {
                xml = "";
            }
            fieldXml.append(xml);
            fieldXml.append("\n");
        }
        fieldXml.append("</FIELDS><PARAMS/></METADATA>");
        fieldXml.append("\n");
        return fieldXml;
    }

    /**
     * Each record is encoded in GB2312 to match the declaration in the packet header, and the
     * wrapping tags use the default charset.
     */
    private void RecordstoXml(OutputStream stream) throws Exception {
        String xmlTemp = "<ROWDATA>";
        stream.write(xmlTemp.getBytes());
        Iterator iterator = records.iterator();
        String xml = "";
        Object record = null;
        if (ReportLogger.fullEnabled) {
            ReportLogger.logMessage("==========Out Data Begin=============");
        }
        while (iterator.hasNext()) {
            record = iterator.next();
            if (record instanceof DataSourceRecordFace) {
                xml = ((DataSourceRecordFace) record).toXml();
            } else {
                xml = "";
            }
            xmlTemp = xml;
            stream.write(xmlTemp.getBytes("GB2312"));
            if (ReportLogger.fullEnabled) {
                ReportLogger.logMessage(xmlTemp);
            }
        }
        if (ReportLogger.fullEnabled) {
            ReportLogger.logMessage("==========Out Data   End=============");
        }
        xmlTemp = "</ROWDATA>";
        stream.write(xmlTemp.getBytes());
    }

    /**
     * Returns false and writes nothing for type 3 sources. A cached file is written as its
     * original bytes with no header added.
     */
    public boolean SourceDataToXml(OutputStream stream) throws Exception {
        if (!hasDataOutput()) {
            return false;
        }

        if (this.loadMode == 2) {

            if (xmlBuffer != null) {
                stream.write(xmlBuffer.toString().getBytes("ISO-8859-1"));
            }

            return true;
        }

        // The header declares GB2312 and is written in that charset along with the field metadata.
        // The records follow, and the closing tag is last.
        xmlBuffer = new StringBuffer(
                "<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"yes\"?><DATAPACKET Version=\"2.0\">\n");
        StringBuffer fieldsXml = new StringBuffer("");
        fieldsXml.append(this.FieldstoXml().toString());
        fieldsXml.append("\n");
        xmlBuffer.append(fieldsXml);
        stream.write(xmlBuffer.toString().getBytes("GB2312"));
        // Overwrites the buffer, so after this call it holds only the closing tag rather than the
        // packet.
        xmlBuffer = new StringBuffer("");
        RecordstoXml(stream);
        xmlBuffer.append("</DATAPACKET>");
        stream.write(xmlBuffer.toString().getBytes());
        if (ReportLogger.detailEnabled) {
            ReportLogger.logMessage("Successful to output data to :OutputStream");
        }
        return true;
    }

    /**
     * A null parent name is appended as the text "null", and the attribute values are written as
     * they stand.
     */
    public StringBuffer SourceToXml() {
        StringBuffer xml = new StringBuffer("<DataSource SourceName=\"");
        xml.append(this.sourceName);
        xml.append("\" SourceInstanceName=\"");
        xml.append(this.getSourceInstanceName());
        xml.append("\" Type=\"");
        xml.append(type);
        xml.append("\" ParentSourceName=\"");
        xml.append(parentSourceName);
        xml.append("\" >");

        xml.append("<SourceDesc>");
        BASE64Encoder encoder = new BASE64Encoder();
        String sqlStrTemp = this.sqlString;
        if (sqlStrTemp == null) {
            sqlStrTemp = "";
        }
        // Output sources encode the configured SQL. Type 3 sources encode the raw SQL recorded by
        // execSQL, or the configured SQL if execSQL has not stored one yet.
        if (hasDataOutput()) {

            sqlStrTemp = encoder.encodeBuffer(sqlStrTemp.getBytes());
        } else {
            if (sqlDescription == null) {
                sqlDescription = sqlStrTemp;
            }
            sqlStrTemp = encoder.encodeBuffer(sqlDescription.getBytes());
        }
        xml.append(sqlStrTemp);

        xml.append("</SourceDesc>");
        xml.append("<MastSource MastSourceName=\"");
        xml.append(mastSourceName);
        xml.append("\"");
        xml.append(" MastIndexName=\"");
        xml.append(mastIndexName);
        xml.append("\"");
        xml.append(" DetailIndexName=\"");
        xml.append(detailIndexName);
        xml.append("\"");
        xml.append(" />");
        xml.append("</DataSource>");
        return xml;
    }

    public boolean isExecSQL() {
        return execSql;
    }

    public void setExecSQL(boolean sql) {
        execSql = sql;
    }

    /**
     * Stores the lowercased name back in the field, so later calls such as SourceToXml see it in
     * lowercase. A null name is returned as null.
     */
    public String toString() {
        if (sourceName == null) {
            return sourceName;
        }
        if(sourceName.length()>0){
        sourceName = sourceName.toLowerCase();}
        return sourceName;
    }

    public DataSourceUserExpand getDataSourceExpandClass() {
        return expandClass;
    }

    public void setDataSourceExpandClass(DataSourceUserExpand userClass) {
        expandClass = userClass;
    }

    /**
     * A class that implements both interfaces fills both roles. Any exception, including one from
     * a null name, leaves both fields unchanged.
     */
    public void setExpandClass(String className) {
        if (ReportLogger.fullEnabled) {
            ReportLogger.logMessage("Seting datasource or record expend:" +
                                    className);
        }
        Object userClass;
        try {
            Class msgClass = Class.forName(className);
            userClass = msgClass.newInstance();
            if (userClass instanceof DataSourceUserExpand) {
                expandClass = (DataSourceUserExpand) userClass;
            }
            if (userClass instanceof ReportRecordChange) {
                recordChange = (ReportRecordChange) userClass;
            }
        } catch (Exception ex) {

        }
    }

    public void setRecordExpand(ReportRecordChange recordchangeclass) {
        recordChange = recordchangeclass;
    }

    public ReportRecordChange getRecordExpand() {
        return recordChange;
    }

    /**
     * Any type other than 1 or 2 is ignored.
     */
    public void setChartsetEncode(String from, String to, int type) {
        // 1: encoding of the loaded data, 2: encoding used when executing the SQL
        if (type == 1) {
            encodingFrom = from;
            encodingTo = to;
        } else if (type == 2) {
            dbEncodingFrom = from;
            dbEncodingTo = to;
        }
    }

    public String getDatabaseConnectionName() {
        return this.connectionName;
    }

    /**
     * Returns the live map, so changes made by the caller alter the field metadata used for widths
     * and XML output.
     */
    public HashMap getDataSourceFields() {
        return this.fields;
    }
}

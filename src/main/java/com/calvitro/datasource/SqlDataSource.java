/*
 * Holds one report data source: its field definitions keyed by lowercased name and its rows. It is
 * filled in one of three ways: by running the configured SQL through a SqlPreExecutor on a
 * factory-supplied connection, by reading a JDBC result set, or by reading an XML file. The
 * constructor copies settings from a DataSourceAccessor. execSQL prepares the SQL, picks a
 * database-specific execute call from the product name, and hands the result to readResultSet,
 * which turns columns into typed fields and rows into records, widening each field to its longest
 * value in bytes. The execSQLDone flag keeps loading to one run until it is reset or a load fails;
 * SourceDataToXml and SourceToXml then serialize the rows and the definition.
 */
package com.calvitro.datasource;

import com.calvitro.engine.log.ReportLogger;
import com.calvitro.Oo00000O00OO0o00000ooO.project.DataSourceAccessor;
import com.calvitro.Oo00000O00OO0o00000ooO.project.SoftdogReportChecker;
import com.calvitro.maxreport.event.ByteTransform;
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

/**
 * 报表数据源
 */
public class SqlDataSource implements DataSourceFace {
    protected String tableName = null;

    /**
     * Keyed by lowercased field name, so each name has one entry and a later insertField replaces
     * the earlier definition.
     */
    private HashMap fields = new HashMap(); //数据表字段集
    /**
     * Records in load order; every record added through insertRecord also widens the field widths.
     */
    private Vector records = new Vector(); // 数据记录集合

    /**
     * Taken from the accessor's source description; execSQL throws when it is null or empty.
     */
    private String sqlString = null; // SQL包括结构存储过程和Table
    /**
     * Read back from the pre-executor after prepareSql; SourceToXml writes this instead of
     * sqlString for type 3 sources.
     */
    private String originalSql = null; // 原始SQL
    private String sourceName = null; // 数据模块名称
    /**
     * Set before loading starts and cleared again when loading fails, so execSQL queries at most
     * once per successful load and a failed load can be retried.
     */
    private boolean execSQLDone = false;//是否已经运行过了数据返回
    private SysReportsParamsFace params = null;//SQL参数表

    private String sourceInstanceName = "";

    //私有属性
    private ReportRecordChange recordExpand = null; //扩展类
    private DataSourceUserExpand dataSourceExpand = null; //数据源扩展类

    /**
     * Type 1 marks embedded mode for the pre-executor; type 3 stops fetching and output; other
     * values take the normal path.
     */
    private int type = 0; // 数据模块类型
    private String parentSourceName = null; // 所属父数据源的名称
    private String mastSourceName = "";
    private String mastIndexName = "";
    private String detailIndexName = "";
    private DataSourceAccessor sourceConfig = null;
    /**
     * Mode 2 makes SourceDataToXml write xmlBuffer back unchanged instead of building XML from
     * fields and records.
     */
    private int loadMode = 0; //0=SQL,1=Resultset,2=XML
    /**
     * Set in the constructor to the softdog's report state plus 5 when a softdog is present;
     * execSQL stops before querying whenever it is non-zero.
     */
    private int licenseState = 0; //0=正常，非0=加密狗校验失败
    /**
     * Holds the whole file text in XML mode; in the other modes SourceDataToXml reuses it as
     * scratch for the header and the closing tag.
     */
    private StringBuffer xmlBuffer = null; //XML流缓冲

    private int outputMode = 1;

    /**
     * Slot 1 charsets from setChartsetEncode, applied to every fetched value in readResultSet.
     */
    private String sourceCharset = null;
    private String targetCharset = null;
    /**
     * Slot 2 charsets, handed to the SqlPreExecutor before it prepares the SQL.
     */
    private String altSourceCharset = null;
    private String altTargetCharset = null;

    private SoftdogReportChecker softdogChecker = null;
    
    /**
     * Name passed to the connection factory both to get and to free a connection; replaced by the
     * accessor's database setting.
     */
    private String connectionName = "default";

    /**
     * With a null accessor every field keeps its default, so sqlString stays null and execSQL
     * throws at once.
     */
    public SqlDataSource(DataSourceAccessor dAccessor) {
        if(dAccessor == null) return;
        sourceConfig = dAccessor;
        sqlString = dAccessor.getSourceDescription();
        sourceName = dAccessor.getSourceNameLower();
        this.sourceInstanceName = dAccessor.getSourceInstanceName();
        // Instantiates the named expand class; if it cannot be created, no expander is installed
        // and construction continues.
        this.setExpandClass(dAccessor.getExpandClass());
        this.type = dAccessor.getType2();
        this.parentSourceName = dAccessor.getParentSourceName();
        this.mastSourceName = dAccessor.getMastSourceName2();
        this.mastIndexName = dAccessor.getMastIndexName2();
        this.detailIndexName = dAccessor.getDetailIndexName2();
        this.connectionName = dAccessor.getUseDatabase();
        if (ReportLogger.isVerboseEnabled) {
            ReportLogger.writeReport("Initializeing datasource:" +
                                     dAccessor.getSourceNameLower());
        }
        // When the checker holds no softdog, licenseState stays 0, and execSQL never requests a
        // connection either.
        softdogChecker = SoftdogReportChecker.getInstance();
        if (softdogChecker.softdog != null) {
            licenseState = softdogChecker.softdog.getReportState() + 5;
        }
    }

    /**
     * Lowercasing makes lookups from readResultSet match regardless of column case, so "Amount"
     * and "AMOUNT" share one entry and the last definition wins.
     */
    public void insertField(DataSourceFieldFace fieldVO) {
        String fieldname = fieldVO.getFieldname();
        fieldname = fieldname.toLowerCase();
        DataSourceFieldFace fieldVO2 = (DataSourceFieldFace) fields.get(fieldname);
        if (fieldVO2 != null) {
            fields.remove(fieldname);
        }
        fields.put(fieldname, fieldVO);
    }

    /**
     * Widths only grow: a field at width 10 stays 10 for a 6-byte value and becomes 12 for a
     * 12-byte value; names with no definition are ignored.
     */
    private void updateFieldWidth(String fieldname, int fieldwidth) { 
        fieldname = fieldname.toLowerCase();
        DataSourceFieldFace fieldVO2 = (DataSourceFieldFace) fields.get(fieldname);
        if (fieldVO2 != null && fieldwidth > fieldVO2.getFieldwidth()) {
            fieldVO2.setFieldwidth(fieldwidth);
        }
    }

    /**
     * Measures every defined field in the record, treating a missing value as empty (width 0), so
     * fields the record lacks never change width.
     */
    private void updateFieldWidths(DataSourceRecordFace record) {
        Iterator it = fields.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            String fieldvalue = record.getFieldValue(key);
            if (fieldvalue == null) fieldvalue = "";
            updateFieldWidth(key, fieldvalue.getBytes().length);
        }
    }

    /**
     * Widths are measured from the record as stored, after any record expander has altered it.
     */
    public void insertRecord(DataSourceRecordFace record) {
        records.add(record);
        updateFieldWidths(record);
    }

    public String getSQLString() {
        return sqlString;
    }

    /**
     * Also renames the source; toString later returns this name lowercased.
     */
    public void setSQLString(String sourceName, String sqlString) {
        this.sourceName = sourceName;
        this.sqlString = sqlString;
    }

    public void setSQLString(String sqlString) {
        this.sqlString = sqlString;
    }

    /**
     * A null is ignored, keeping the accessor's instance name; an empty string makes
     * getSourceInstanceName fall back to sourceName.
     */
    public void setSourceInstanceName(String vl) {
        if (vl == null) return;
        sourceInstanceName = vl;
    }

    public String getSourceInstanceName() {
        if (sourceInstanceName != null && sourceInstanceName.length() > 0)
            return sourceInstanceName;
        else
            return sourceName;
    }

    /**
     * 从结果集中加载数据
     * @param mRs ResultSet
     */
    public void loadFromResultSet(ResultSet mRs) {
        // Marks the source as loaded before reading, so a later execSQL returns without querying;
        // on failure the rows are cleared and the flag reset, but field definitions already
        // inserted stay.
        if (mRs == null)
            return;
        try {
            loadMode = 1;
            execSQLDone = true;
            readResultSet(mRs);
        } catch (Exception ex) {
            execSQLDone = false;
            records.clear();
            ReportLogger.writeReport("Load data error:" + ex);
        }

    }

    /**
     * 从Xml文件中加载
     * @param fileName String
     */
    public void loadFromXmlFile(String fileName) {
        // The source is marked loaded before the file opens; a read error is only logged, leaving
        // whatever was read in xmlBuffer and the source still marked as loaded.
        if (fileName == null)
            return;
        try {
            loadMode = 2;
            execSQLDone = true;
            xmlBuffer = new StringBuffer("");
            FileInputStream fis = new FileInputStream(fileName);
            DataInputStream in = new DataInputStream(fis);
            String line = null;
            // readLine drops line terminators, so the stored XML is the file's lines joined end to
            // end.
            while ( (line = in.readLine()) != null) {
                xmlBuffer.append(line);
            }
        } catch (Exception ex) {
            ReportLogger.writeReport("Load data error:" + ex);
        }

    }

    public int getOutputMode() {
        return this.outputMode;
    }

    public void setOutputMode(int outputMode) {
        this.outputMode = outputMode;
    }

    /**
     * Works in two passes: first each column's JDBC type is mapped to a field type and definition,
     * then every row is read into a ReportRecord.
     */
    private void readResultSet(ResultSet mRs) throws Exception {
        if (mRs == null) {
            throw (new Exception("Can not get deferent result,check your program please!"));
        } else {
            ResultSetMetaData meta = null;
            try {
                meta = mRs.getMetaData();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    String stype = "";
                    String sval = "";

                    int fdtype = meta.getColumnType(i);
                    String fieldname = "";
                    fieldname = meta.getColumnName(i);
                    fieldname = fieldname.toLowerCase();
                    // NUMERIC, DECIMAL, DOUBLE and FLOAT map to float, INTEGER to integer, DATE to
                    // date, TIME and TIMESTAMP to datetime, all with width -1 so the first value
                    // sets the real width.
                    switch (fdtype) {
                        case Types.NUMERIC:
                            stype = "float";
                            insertField(new ReportField(fieldname, stype, -1, null));
                            break;

                        case Types.DATE:
                            stype = "date";
                            insertField(new ReportField(fieldname, stype, -1, null));
                            break;

                        case Types.DECIMAL:
                            stype = "float";
                            insertField(new ReportField(fieldname, stype, -1, null));
                            break;

                        case Types.DOUBLE:
                            stype = "float";
                            insertField(new ReportField(fieldname, stype, -1, null));
                            break;

                        case Types.FLOAT:
                            stype = "float";
                            insertField(new ReportField(fieldname, stype, -1, null));

                            break;

                        case Types.INTEGER:
                            stype = "integer";
                            insertField(new ReportField(fieldname, stype, -1, null));

                            break;

                        case Types.TIME:
                            stype = "datetime";
                            insertField(new ReportField(fieldname, stype, -1, null));
                            break;

                        case Types.TIMESTAMP:
                            stype = "datetime";
                            insertField(new ReportField(fieldname, stype, -1, null));

                            break;

                        case Types.VARCHAR:
                            // VARCHAR starts at its declared precision, or 4 when the driver
                            // reports 0 or less; the capitalised "String" still matches the
                            // equalsIgnoreCase checks below.
                            int csize = meta.getPrecision(i);
                            if (csize <= 0)
                                csize = 4;
                            stype = "String";
                            insertField(new ReportField(fieldname, stype,
                                    csize, null));

                            break;

                        // Every other JDBC type is kept as a string starting at width 4, which
                        // later values can widen.
                        default:
                            stype = "string";
                            insertField(new ReportField(fieldname, stype, 4, null));

                            break;
                    }
                }
            } catch (SQLException es) {
                // Rethrown with only the message of the original exception.
                throw (new SQLException(es.getMessage()));
            }
            //
            try {
                int countrs = 0;
                DataSourceRecordFace record = null;
                DataSourceFieldFace ff = null;
                String fieldname = "";
                String fieldvalue = "";
                // Every value is fetched with getString, so records hold text only.
                while (mRs.next()) {
                    countrs = countrs + 1;
                    record = new ReportRecord();
                    for (int j = 1; j <= meta.getColumnCount(); j++) {
                        int dbfttype = meta.getColumnType(j);
                        fieldname = meta.getColumnName(j);
                        fieldname = fieldname.toLowerCase();
                        fieldvalue = mRs.getString(j);
                        // SQL NULL becomes a per-type default: empty for string, "0" for integer
                        // and float, "1900-01-01" for date, datetime and any other type; with no
                        // definition the value stays null.
                        if (fieldvalue == null) {
                            try {
                                ff = (DataSourceFieldFace) fields.get(
                                        fieldname);
                                if (ff != null) {
                                    if (ff.getFieldtype().equalsIgnoreCase(
                                            "string"))
                                        fieldvalue = "";
                                    else if (ff.getFieldtype().equalsIgnoreCase(
                                            "integer"))
                                        fieldvalue = "0";
                                    else if (ff.getFieldtype().equalsIgnoreCase(
                                            "float"))
                                        fieldvalue = "0";
                                    else
                                        fieldvalue = "1900-01-01";
                                }
                            } catch (Exception ew) {
                                fieldvalue = "";
                            }
                        }
                        // Slot 1 charset conversion runs first, then normalization, and the width
                        // is measured in default-charset bytes after both steps.
                        fieldvalue = ByteTransform.convertCharset(
                                fieldvalue, sourceCharset, targetCharset);
                        fieldvalue = ByteTransform.normalizeValue(
                                fieldvalue);
                        record.setFieldValue(fieldname, fieldvalue);
                        updateFieldWidth(fieldname,
                                         fieldvalue.getBytes().length);

                    } //结束字段循环
                    // The record expander is given this data source and the record, may replace or
                    // change it, and widths are recomputed from what it returns.
                    if (recordExpand != null) {
                        recordExpand.DataEngine = this;
                        recordExpand.setRecord(record);
                        recordExpand.ChangRecord();
                        record = recordExpand.getRecord();
                        updateFieldWidths(record); //重新计算字段宽度
                    }
                    insertRecord(record);
                } // 结束记录

            } catch (Exception ex) {
                ex.printStackTrace();
                throw (new SQLException(ex.getMessage()));
            }

        }

    }

    /**
     * Type 3 sources are embed-only: execSQL prepares the SQL but stops before connecting,
     * SourceDataToXml writes nothing and SourceToXml emits the pre-preparation SQL.
     */
    private boolean isOutputEnabled() {
        if (type == 3) //仅仅嵌入，不获得数据
            return false;
        else
            return true;
    }

    private boolean isEmbeddedMode() {
        if (type == 1)
            return true;
        else
            return false;
    }

    /**
     * Creates the factory through the no-argument constructor of the class named in
     * ReportInitPathFactory; any failure yields null, which execSQL reports only after the SQL has
     * been prepared.
     */
    private DBConnFace createConnectionFactory() {
        String oclassname = ReportInitPathFactory.
                            connFactoryClassName;
        try {
            Class clall = Class.forName(oclassname);
            Object obj = clall.newInstance();
            return (DBConnFace) obj;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * An empty sqlString throws even if the source is already loaded; otherwise a loaded source
     * makes this call return at once.
     */
    public void execSQL(SysReportsParamsFace oparams) throws Exception {
        if (sqlString == null || sqlString.length() <= 0)
            throw (new Exception("Can not run a empty storage procedure!"));
        if (execSQLDone)
            return;
        DBConnFace moperator = createConnectionFactory();
        params = oparams;
        // Set before any work so repeated calls return early; the outer catch clears it so a
        // failed run can be tried again.
        execSQLDone = true;
        SqlPreExecutor prexec = null;
        Connection conn = null;
        try {
            prexec = new SqlPreExecutor();
            prexec.setCharsetEncode(altSourceCharset, altTargetCharset);
            prexec.sqlString = this.sqlString;
            prexec.params = params;
            prexec.sourceConfig = sourceConfig;
            prexec.embeddedMode = isEmbeddedMode();
            // Parameters and slot 2 charsets are applied to the SQL text before any connection
            // exists; originalSql is read back for logging and SourceToXml.
            String newSql = prexec.prepareSql();
            originalSql = prexec.originalSql;

            if (ReportLogger.isVerboseEnabled) {
                ReportLogger.writeReport("Prepareing SQL:");
                ReportLogger.writeReport(
                        "=============================================");
                ReportLogger.writeReport(originalSql);
                if (ReportLogger.isFullEnabled) {
                    ReportLogger.writeReport(
                            "              ================               ");
                    ReportLogger.writeReport(newSql);
                }
                ReportLogger.writeReport(
                        "=============================================");
            }

            if (ReportLogger.isVerboseEnabled) {
                ReportLogger.writeReport("Datasource coding:" + sourceCharset +
                                         " ->" + targetCharset);
            }

            // Embed-only sources end here with execSQLDone true and no records.
            if (isOutputEnabled() == false) {
                if (ReportLogger.isVerboseEnabled) {
                    ReportLogger.writeReport(
                            "successful to run,already output data.");
                }
                return;
            }

            if (moperator == null)
                throw (new Exception(
                        "There is not active database connect factory,set it in file:sys_report.properties!"));

            // A connection is only requested when the checker holds a softdog; otherwise conn
            // stays null and the next check throws.
            if (softdogChecker.softdog != null) {
                conn = moperator.getConnection(connectionName);
            }

            if (conn == null) {
                throw (new Exception("Can not get database connection!"));
            }

            prexec.connection = conn;
            DatabaseMetaData odbmdt = conn.getMetaData();
            String oDbName = odbmdt.getDatabaseProductName();
            oDbName = oDbName.toLowerCase();
            ResultSet omrs = null;
            if (ReportLogger.isFullEnabled) {
                ReportLogger.writeReport(
                        "Prepareing operate database:" + oDbName);
            }

            // Any non-zero licenseState ends the run here, before the query executes, and the
            // outer catch releases the connection.
            if (licenseState != 0) {
                if (softdogChecker.softdog != null) {
                    throw (new Exception(
                            "Softdog check error:check your softdog setting please,can not find softdog!"));
                } else {
                    throw (new Exception(
                            "Softdog check error:check your softdog setting please,can not find softdog!"));
                }
            }

            // The lowercased product name is matched by substring in this order; a name matching
            // none of them uses the same call as the "sql server" case.
            if (oDbName.indexOf("oracle") != -1) {
                omrs = prexec.executeOracle();

            } else if (oDbName.indexOf("postgres") != -1) {
                omrs = prexec.executePostgres();

            } else if (oDbName.indexOf("interbase") != -1) {
                omrs = prexec.executeInterbase();

            } else if (oDbName.indexOf("sql server") != -1) {
                omrs = prexec.executeSqlServer();

            } else if (oDbName.indexOf("mysql") != -1) {
                omrs = prexec.executeMysql();

            } else if (oDbName.indexOf("db2") != -1) {
                omrs = prexec.executeDb2();

            } else if (oDbName.indexOf("sybase") != -1) {
                omrs = prexec.executeSybase();

            } else {
                omrs = prexec.executeSqlServer();

            }
            // Read errors are logged here and rethrown to the outer catch, which closes the
            // pre-executor and frees the connection.
            try {
                if (ReportLogger.isVerboseEnabled) {
                    ReportLogger.writeReport(
                            "Successful to run,prepareing output data.");
                }
                readResultSet(omrs);
                if (ReportLogger.isVerboseEnabled) {
                    ReportLogger.writeReport("Successful to output data.");
                }

            } catch (Exception ep) {
                ReportLogger.writeReport("error:" + ep);
                throw ep;
            }
            // On success the pre-executor is closed before the connection goes back to the factory
            // under the same connection name.
            prexec.close();
            moperator.freeConnection(connectionName, conn);
        } catch (Exception e) {
            // Any failure resets the load flag and is rethrown as a plain Exception carrying only
            // the message.
            execSQLDone = false;
            prexec.close();
            if (moperator != null)
                moperator.freeConnection(connectionName, conn);
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Each definition writes its own XML on one line inside METADATA/FIELDS with an empty PARAMS
     * element; order follows HashMap iteration, not column order.
     */
    private StringBuffer FieldstoXml() throws Exception {
        StringBuffer osb = new StringBuffer(
                "<METADATA><FIELDS>\n");
        Iterator it = fields.values().iterator();
        Object obj = null;
        String xmlstr = "";
        while (it.hasNext()) {
            obj = it.next();
            if (obj instanceof DataSourceFieldFace) {
                DataSourceFieldFace odf = (DataSourceFieldFace) obj;
                xmlstr = odf.toXml();
            } else
                xmlstr = "";
            osb.append(xmlstr);
            osb.append("\n");
        }
        osb.append("</FIELDS><PARAMS/></METADATA>");
        osb.append("\n");
        return osb;
    }

    /**
     * Streams rows between ROWDATA tags; each record's XML is encoded as GB2312 to match the
     * declared encoding, while the tags use the platform default.
     */
    private void RecordstoXml(OutputStream ops) throws Exception {
        String tmpstr = "<ROWDATA>";
        ops.write(tmpstr.getBytes());
        Iterator it = records.iterator();
        Object obj = null;
        String xmlstr = "";
        if (ReportLogger.isFullEnabled)
            ReportLogger.writeReport("==========Out Data Begin=============");
        while (it.hasNext()) {
            obj = it.next();
            if (obj instanceof DataSourceRecordFace) {
                DataSourceRecordFace oor = (DataSourceRecordFace) obj;
                xmlstr = oor.toXml();
            } else
                xmlstr = "";
            tmpstr = xmlstr;
            ops.write(tmpstr.getBytes("GB2312"));
            if (ReportLogger.isFullEnabled)
                ReportLogger.writeReport(tmpstr);
        }
        if (ReportLogger.isFullEnabled)
            ReportLogger.writeReport("==========Out Data   End=============");
        tmpstr = "</ROWDATA>";
        ops.write(tmpstr.getBytes());
    }

    /**
     * Returns false and writes nothing for type 3 sources. In XML mode the loaded text is written
     * as ISO-8859-1 bytes; otherwise header, field metadata, rows and closing tag go out in that
     * order, so data must be loaded first for rows to appear.
     */
    public boolean SourceDataToXml(OutputStream ops) throws Exception {
        if (isOutputEnabled() == false) {
            return false;
        }
        if (loadMode == 2) {

            if (xmlBuffer != null)
                ops.write(xmlBuffer.toString().getBytes("ISO-8859-1"));
            return true;
        }
        xmlBuffer = new StringBuffer(
                "<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"yes\"?><DATAPACKET Version=\"2.0\">\n");
        StringBuffer osb = new StringBuffer("");
        osb.append(FieldstoXml().toString());
        osb.append("\n");
        xmlBuffer.append(osb);
        ops.write(xmlBuffer.toString().getBytes("GB2312"));
        // Cleared after the header is written so only the closing tag is left to append at the
        // end.
        xmlBuffer = new StringBuffer("");
        RecordstoXml(ops);

        xmlBuffer.append("</DATAPACKET>");
        ops.write(xmlBuffer.toString().getBytes());
        if (ReportLogger.isVerboseEnabled) {
            ReportLogger.writeReport("Successful to output data to :" +
                                     "OutputStream");
        }

        return true;
    }

    /**
     * Describes the source rather than its rows: names, type, parent, Base64-encoded SQL and the
     * master-detail link.
     */
    public StringBuffer SourceToXml() {
        StringBuffer ossb = new StringBuffer("<DataSource SourceName=\"");
        ossb.append(sourceName);
        ossb.append("\" SourceInstanceName=\"");
        ossb.append(getSourceInstanceName());
        ossb.append("\" Type=\"");
        ossb.append(this.type);
        ossb.append("\" ParentSourceName=\"");
        ossb.append(this.parentSourceName);

        ossb.append("\" >");
        ossb.append("<SourceDesc>");
        sun.misc.BASE64Encoder oe = new sun.misc.BASE64Encoder();
        String sval = sqlString;
        if (sval == null) sval = "";
        // Outputting sources store the current sqlString; type 3 sources store the SQL as it was
        // before preparation, falling back to sqlString and caching it when execSQL has not run.
        if (isOutputEnabled()) {
            sval = oe.encodeBuffer(sval.getBytes());
        } else {
            if (originalSql == null) originalSql = sval;
            sval = oe.encodeBuffer(originalSql.getBytes());
        }
        ossb.append(sval);
        ossb.append("</SourceDesc>");

        ossb.append("<MastSource MastSourceName=\"");
        ossb.append(mastSourceName);
        ossb.append("\" MastIndexName=\"");
        ossb.append(mastIndexName);
        ossb.append("\" DetailIndexName=\"");
        ossb.append(detailIndexName);
        ossb.append("\" />");

        ossb.append("</DataSource>");
        return ossb;
    }

    public boolean isExecSQL() {
        return execSQLDone;
    }

    /**
     * Setting false lets execSQL query again; records already held are not cleared, so the next
     * run appends to them.
     */
    public void setExecSQL(boolean isdo) {
        execSQLDone = isdo;
    }

    /**
     * Lowercases sourceName in place, so later SourceToXml output also shows the lowercased name.
     */
    public String toString() {
        if (sourceName != null && sourceName.length() > 0)
            sourceName = sourceName.toLowerCase();
        return this.sourceName;
    }

    public DataSourceUserExpand getDataSourceExpandClass() {
        return dataSourceExpand;
    }

    public void setDataSourceExpandClass(DataSourceUserExpand a) {
        dataSourceExpand = a;
    }

    /**
     * One instance can fill both slots when it implements both interfaces; a null or unloadable
     * name is ignored and the previous expanders are kept.
     */
    public void setExpandClass(String expandClsname) {
        if (ReportLogger.isFullEnabled) {
            ReportLogger.writeReport(
                    "Seting datasource or record expend:" + expandClsname);
        }
        try {
            Class oclass = Class.forName(expandClsname);
            Object oObj = oclass.newInstance();
            if (oObj instanceof DataSourceUserExpand) {
                dataSourceExpand = (DataSourceUserExpand) oObj;
            }
            if (oObj instanceof ReportRecordChange) {
                recordExpand = (ReportRecordChange) oObj;
            }
        } catch (Exception ex) {

        }
    }

    public void setRecordExpand(ReportRecordChange ea) {
        recordExpand = ea;
    }

    public ReportRecordChange getRecordExpand() {
        return recordExpand;
    }

    /**
     * Slot: 1-结果数据编码；2-SQL预处理编码
     * @param sourceCharset String
     * @param targetCharset String
     * @param slot int
     */
    public void setChartsetEncode(String sourceCharset,
                                  String targetCharset,
                                  int slot) {
        // Slot 1 affects fetched values, slot 2 affects SQL preparation; any other slot number is
        // ignored.
        if (slot == 1) {
            this.sourceCharset = sourceCharset;
            this.targetCharset = targetCharset;
        } else if (slot == 2) {
            this.altSourceCharset = sourceCharset;
            this.altTargetCharset = targetCharset;
        }
    }

    public String getDatabaseConnectionName() {
        return connectionName;
    }

	/**
	 * @return the fields
	 */
	public HashMap getDataSourceFields() {
		// Returns the live map, so changes made through it affect widths and XML output.
		return fields;
	}
}

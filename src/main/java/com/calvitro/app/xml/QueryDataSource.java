/*
 * Wraps one report data source. It keeps a map of field definitions keyed by lowercase name and a
 * list of records. It fills them in one of three ways: by running the configured SQL through a
 * QueryExecutor, from a caller's JDBC ResultSet, or by reading a whole XML file. It then writes
 * them out as an XML data packet. All three load paths raise the execSQL flag, so a later execSQL
 * call does nothing until a failure or setExecSQL(false) clears it; while rows load, each field's
 * width grows to its longest value in bytes, and an optional record-change hook may rewrite each
 * row before it is stored.
 */
package com.calvitro.app.xml;

import com.calvitro.codec.util.TextUtil;
import com.calvitro.designer.command2.SoftdogReportChecker;
import com.calvitro.designer.command2.DataSourceWrapper;
import com.calvitro.app.logging.ReportLog;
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

public class QueryDataSource implements DataSourceFace
{

    protected String sourceAlias = null;
    //字段集
    private HashMap fields = new HashMap();
    //记录集
    private Vector records = new Vector();
    //定义的sql语义
    private String sqlString = null;
    //预处理定义的sql语义
    private String preparedSql = null;
    //数据集名称
    private String sourceName = null;
    //是否已经执行过sql语义
    private boolean execSQL = false;
    //参数接口
    private SysReportsParamsFace params = null;

    /**
     * Returned by getSourceInstanceName when it is not empty; otherwise the source name is
     * returned instead.
     */
    private String sourceInstanceName = "";
    //数据装载采用的方式
    private ReportRecordChange recordChange = null;

    /**
     * Optional hook created by setExpandClass when the named class implements
     * DataSourceUserExpand.
     */
    private DataSourceUserExpand dataSourceExpand = null;

    /**
     * Source kind copied from the wrapper. Type 1 makes the executor treat the SQL as a callable.
     * Type 3 stops execSQL before any connection is opened, makes SourceDataToXml write nothing,
     * and makes SourceToXml publish the prepared SQL.
     */
    private int type = 0;

    /**
     * This name and the master source and index names below are only echoed as attributes by
     * SourceToXml.
     */
    private String parentSourceName = null;

    private String mastSourceName = "";

    private String mastIndexName = "";

    private String detailIndexName = "";

    /**
     * Wrapper passed to the constructor; execSQL hands it to the executor as its parameter cursor.
     */
    private DataSourceWrapper sourceInfo = null;

    /**
     * 0 by default and after execSQL, 1 after loadFromResultSet, 2 after loadFromXmlFile. Only the
     * value 2 changes what SourceDataToXml writes.
     */
    private int loadMode = 0;

    private int rowCount = 0;

    /**
     * In mode 2 this holds the file text. Otherwise SourceDataToXml reuses it as a scratch buffer
     * and overwrites whatever it held.
     */
    private StringBuffer xmlBuffer = null;

    /**
     * Only read and written through getState and setState; starts at 1.
     */
    private int state = 1;

    /**
     * Charset pair applied to every value read from a result set; set by setChartsetEncode with
     * type 1.
     */
    private String dataSourceCharset = null;

    private String dataSourceCodeTo = null;

    /**
     * Pair set by setChartsetEncode with type 2 and passed on to the executor's setDelimiters.
     */
    private String outputCharset = null;

    private String outputCodeTo = null;

    private SoftdogReportChecker reportChecker = null;

    /**
     * Connection name asked of the connection factory first; the constructor replaces it with the
     * wrapper's database name.
     */
    private String databaseConnectionName = "default";

    /**
     * Passed to the executor. It is zero by default and only ever changed to a positive value.
     */
    private int queryTimeOut = 0;

    /**
     * Name given to the constructor, used as the extra key in the fallback connection lookup and
     * when freeing connections.
     */
    private String sourceKey = null;

    /**
     * Copies the SQL text, names and kind from the wrapper. A null wrapper leaves every field at
     * its default, including a null SQL string that makes execSQL throw.
     */
    public QueryDataSource(String sourceName,DataSourceWrapper source)
    {
        if (source == null)
            return;
        sourceKey = sourceName;
        sourceInfo = source;
        sqlString = source.getSourceDescription();
        this.sourceName = source.getSourceNameLower();
        this.sourceInstanceName = source.getSourceInstanceName();
        // Instantiates the named class once here; any failure is swallowed, so a bad name leaves
        // both hooks null.
        setExpandClass(source.getExpandClass());
        type = source.getType();
        parentSourceName = source.getParentSourceName();
        mastSourceName = source.getMastSourceName();
		mastIndexName = source.getMastIndexName();
		detailIndexName = source.getDetailIndexName();
		databaseConnectionName = source.getDatabaseName();
		if ((ReportLog.twoLowBitsSet)){
			ReportLog.logMessage("Initializeing datasource:"+source.getSourceNameLower());
		}
    }
    /**
     * Names are stored lowercase, so "Amount" and "AMOUNT" share one entry and the field inserted
     * last replaces the earlier one.
     */
    public void insertField(DataSourceFieldFace field)
    {
        String fieldname = field.getFieldname();
        fieldname = fieldname.toLowerCase();
        DataSourceFieldFace f = (DataSourceFieldFace) fields.get(fieldname);
        if (f != null)
        {
            fields.remove(fieldname);
        }
        fields.put(fieldname, field);
    }
    /**
     * Widths only grow: a field of width 10 stays 10 for a 6-byte value and becomes 12 for a
     * 12-byte one. Unknown names are ignored, and length is counted in bytes of the platform
     * default charset, so a multibyte character counts as more than one.
     */
    private void updateFieldWidth(String fieldName, int width)
    {
        fieldName = fieldName.toLowerCase();
        DataSourceFieldFace field = (DataSourceFieldFace) fields.get(fieldName);
        if (field != null && width > field.getFieldwidth())
        {
            field.setFieldwidth(width);
        }
    }
    /**
     * Checks every known field against the record and counts a missing value as zero bytes, so
     * fields the record lacks keep their width.
     */
    private void updateFieldWidths(DataSourceRecordFace record)
    {
        String codename, codevalue;
        Iterator it = fields.keySet().iterator();
        while (it.hasNext())
        {
            codename = (String) it.next();
            codevalue = record.getFieldValue(codename);
            if (codevalue == null)
                codevalue = "";
            updateFieldWidth(codename, codevalue.getBytes().length);
        }
    }
    /**
     * Records keep arrival order, which is the order RecordstoXml writes them.
     */
    public void insertRecord(DataSourceRecordFace record)
    {
        records.add(record);
        updateFieldWidths(record);
    }
    public String getSQLString()
    {
        return sqlString;
    }

    public void setSQLString(String sourceName, String sqlStr)
    {
        this.sourceName = sourceName;
        this.sqlString = sqlStr;
    }

    public void setSQLString(String sqlStr)
    {
        this.sqlString = sqlStr;
    }

    public void setSourceInstanceName(String source_instance_name)
    {
        if (source_instance_name == null)
            return;
        sourceInstanceName = source_instance_name;
    }
    /**
     * Falls back to the source name when the instance name is null or empty; setSourceInstanceName
     * ignores null, so only the constructor can leave it null.
     */
    public String getSourceInstanceName()
    {
        if (sourceInstanceName != null && sourceInstanceName.length() > 0)
        {
            return sourceInstanceName;
        }
        return sourceName;
    }

    /**
     * Marks the source as loaded before reading, so a later execSQL will not query again. On
     * failure the flag is cleared and the rows are dropped, but fields already defined stay in the
     * map.
     */
    public void loadFromResultSet(ResultSet result)
    {
		if (result == null)
			return;
		try{
	        loadMode = 1;
	        execSQL = true;
	        loadFromResult(result);
		} catch(Exception e){
			execSQL = false;
			records.clear();
			ReportLog.logMessage("Load data error:"+e);
		}
    }

    /**
     * Reads the file line by line and joins the lines with no separator, so line breaks are lost.
     * The source counts as executed even when reading fails: the error is only logged, and the
     * buffer keeps whatever was read.
     */
    public void loadFromXmlFile(String xmlFile)
    {
		if (xmlFile == null)
			return;
		try{
	        loadMode = 2;
	        execSQL = true;
	        this.xmlBuffer = new StringBuffer("");
	        FileInputStream fstream = new FileInputStream(xmlFile);
	        DataInputStream sin = new DataInputStream(fstream);
	        String msg = null;
	        while ((msg = sin.readLine()) != null)
	        {
	            xmlBuffer.append(msg);
	        }
		} catch(Exception e){
			ReportLog.logMessage("Load data error:"+e);
		}
    }
    public int getState()
    {
        return state;
    }
    public void setState(int s)
    {
        state = s;
    }

    /**
     * Works in two passes. First, every column becomes a field typed from its JDBC type. Then each
     * row becomes an XmlRecord whose values are defaulted, converted, escaped, measured and
     * optionally rewritten by the record-change hook. Any failure is rethrown as an SQLException
     * carrying only the message.
     */
    private void loadFromResult(ResultSet result) throws Exception
    {
        if (result == null)
        {
            throw new Exception("Can not get deferent result,check your program please!");
        }
        ResultSetMetaData structure = null;
        try
        {
            structure = result.getMetaData();
            for (int i = 1; i <= structure.getColumnCount(); i++)
            {
                int j = structure.getColumnType(i);
                String flag = "";
                String type = "";
                String name = "";
                name = structure.getColumnName(i).toLowerCase();
                switch (j)
                { //数据类型
                case java.sql.Types.VARCHAR:
                    {
                        // A VARCHAR starts at its declared precision, or at 4 when the driver
                        // reports none; the width still grows to fit the data.
                        int width = structure.getPrecision(i);
                        if (width <= 0)
                            width = 4;
                        DataSourceFieldFace field = new XmlField(name, "String", width, null);
                        this.insertField(field);
                    }
                    break;
                // Date, time and timestamp columns all become datetime, the four numeric kinds
                // below become float, and only INTEGER becomes integer. A width of -1 means the
                // first value, even an empty one, sets the width.
                case java.sql.Types.DATE:
                    DataSourceFieldFace field = new XmlField(name, "datetime", -1, null);
                    this.insertField(field);
                    break;
                case java.sql.Types.DECIMAL:
                    field = new XmlField(name, "float", -1, null);
                    this.insertField(field);
                    break;
                case java.sql.Types.DOUBLE:
                    field = new XmlField(name, "float", -1, null);
                    this.insertField(field);
                    break;
                case java.sql.Types.FLOAT:
                    field = new XmlField(name, "float", -1, null);
                    this.insertField(field);
                    break;
                case java.sql.Types.INTEGER:
                    field = new XmlField(name, "integer", -1, null);
                    this.insertField(field);
                    break;
                case java.sql.Types.NUMERIC:
                    type = "float";
                    field = new XmlField(name, type, -1, null);
                    this.insertField(field);
                    break;
                case java.sql.Types.TIME:
                    field = new XmlField(name, "datetime", -1, null);
                    this.insertField(field);
                    break;
                case java.sql.Types.TIMESTAMP:
                    field = new XmlField(name, "datetime", -1, null);
                    this.insertField(field);

                    break;
                // Any other JDBC type, such as CHAR or BIGINT, is kept as a string with a starting
                // width of 4.
                default:
                    field = new XmlField(name, "string", 4, null);
                    this.insertField(field);
                    break;
                }
            }
        } catch (SQLException e)
        {
            throw new SQLException(e.getMessage());
        }
        int rowno = 0;
        try
        {
			String codename,codevalue;
			DataSourceRecordFace record = null;
            while (result.next())
            {
				rowno++;
				record = new XmlRecord();
                for (int i = 1; i <= structure.getColumnCount(); i++)
                {
					// Lowercased again so the name matches the keys insertField stored.
					codename = structure.getColumnName(i).toLowerCase();
                    codevalue = result.getString(i);
                    DataSourceFieldFace f = (DataSourceFieldFace) fields.get(codename);
                    try
                    {
                        if (f != null)
                        {
                            // SQL NULL becomes a type default, so every record holds a value for
                            // every column. That default is "" for string, "0" for integer and
                            // float, and "1900-01-01" for datetime or any other type.
                            if (codevalue == null)
                            {
                                if (f.getFieldtype().equalsIgnoreCase("string"))
                                {
                                    codevalue = "";
                                } else if (f.getFieldtype().equalsIgnoreCase("integer"))
                                {
                                    codevalue = "0";
                                } else if (f.getFieldtype().equalsIgnoreCase("float"))
                                {
									codevalue = "0";
                                } else
                                {
                                    codevalue = "1900-01-01";
                                }
                            } else
                            {
                                // A non-null date value has each space replaced by T, so a date
                                // and a time separated by a space become joined by T instead.
                                if (f.getFieldtype().equalsIgnoreCase("datetime")||
                                    f.getFieldtype().equalsIgnoreCase("date"))
                                {
                                    codevalue = TextUtil.replaceAll(codevalue," ","T");
                                }
							}
                        }
                    } catch (Exception e)
                    {
                        // If reading the field type throws, the value is blanked instead of
                        // failing the row.
                        codevalue = "";
                    }
                    // Conversion runs before escaping, and the width is measured on the final
                    // text, so it reflects what is written out.
                    codevalue = TextUtil.CodeTran(codevalue,dataSourceCharset,dataSourceCodeTo);
					codevalue = TextUtil.escapeXml(codevalue);
                    record.setFieldValue(codename, codevalue);
					updateFieldWidth(codename, codevalue.getBytes().length);
                }

		        // The hook gets this source as its data engine and may replace the record. The
		        // record it returns then widens the fields again.
		        if (recordChange != null){
					recordChange.DataEngine = (DataSourceFace)this;
					recordChange.setRecord(record);
					recordChange.ChangRecord();
					record = recordChange.getRecord();
					updateFieldWidths(record);
		        }
				// insertRecord measures the same record once more; repeated measuring can never
				// shrink a width.
				insertRecord(record);
            }
        } catch (Exception e)
        {
			e.printStackTrace();
            throw new SQLException(e.getMessage());
        }
    }
    private boolean isOutputEnabled()
    {
        return type != 3;
    }
    private boolean isSimpleType()
    {
        return type == 1;
    }
    /**
     * Instantiates the configured factory class by reflection. Any failure yields null, which
     * execSQL reports only when it needs a connection.
     */
    private DBConnFace createConnFace()
    {
        DBConnFace connpool = null;
        String dbconn = ReportInitPathFactory.dbConnFactoryClassName;
        try
        {
            Class dbclass = Class.forName(dbconn);
            Object dbobj = dbclass.newInstance();
            connpool = (DBConnFace) dbobj;
        } catch (Exception e)
        {
        }
        return connpool;
    }
    /**
     * 执行并保存结果集
     * 解析sql语义,并执行相应的过程或语义,保存结果集
     */
    public void execSQL(SysReportsParamsFace params) throws Exception
    {
        // Empty SQL is rejected even when the source is already loaded, because this check comes
        // before the executed-flag test.
        if (sqlString == null || sqlString.length() <= 0)
        {
            throw new Exception("Can not run a empty storage procedure!");
        }
        // Once loaded by any path, later calls return at once, so a source is queried at most once
        // unless a failure or setExecSQL(false) clears the flag.
        if (execSQL)
            return;
        DBConnFace dbconn = (DBConnFace) createConnFace();
        this.params = params;
        // The flag is raised before the query runs; the outer catch lowers it again so a failed
        // source can be retried.
        execSQL = true;
        QueryExecutor executor = null;
        Connection connection = null;
        try {
            executor = new QueryExecutor();
            executor.setDelimiters(outputCharset,outputCodeTo);
            executor.procedureName = sqlString;
            executor.reportParams = params;
            executor.queryTimeout = queryTimeOut;
            executor.paramCursor = sourceInfo;
            executor.callable = isSimpleType();
			// Parsing happens before any connection is taken, so preparedSql is set even for
			// output-disabled sources, whose SourceToXml then publishes it.
			String parsedSql = executor.parseSql();
            preparedSql = executor.sql;
			if ((ReportLog.twoLowBitsSet)){
				ReportLog.logMessage("Prepareing SQL:");
                ReportLog.logMessage("=============================================");
				ReportLog.logMessage(preparedSql);
				if ((ReportLog.threeLowBitsSet)){
                    ReportLog.logMessage("              ================               ");
					ReportLog.logMessage(parsedSql);
				}
                ReportLog.logMessage("=============================================");
			}
			if ((ReportLog.twoLowBitsSet)){
				ReportLog.logMessage("Datasource coding:"+dataSourceCharset+" ->"+dataSourceCodeTo);
			}
			// With output disabled the method returns here, leaving the flag set and no rows
			// loaded.
			if (!isOutputEnabled()){
				if ((ReportLog.twoLowBitsSet)){
					ReportLog.logMessage("successful to run,already output data.");
				}
				return;
			}
            if (dbconn == null)
            {
                throw new Exception("There is not active database connect factory,set it in file:sys_report.properties!");
            }
            // Looks the connection up by connection name first, then by source key plus name.
            connection = dbconn.getConnection(this.databaseConnectionName);
            if (connection == null){
                connection = dbconn.getConnection(sourceKey, this.databaseConnectionName);
            }
            if (connection == null)
                throw new Exception("Can not get database connection!");
            executor.connection = connection;
            DatabaseMetaData dbmeta = connection.getMetaData();
            // The lowercased product name picks the executor call below by substring, tested in
            // the order written. A name that matches none of them uses executeCallable, as the
            // "sql server" match does.
            String dbname = dbmeta.getDatabaseProductName().toLowerCase();
            ResultSet result = null;
			if ((ReportLog.threeLowBitsSet)){
				ReportLog.logMessage("Prepareing operate database:"+dbname);
			}
            //Oracle,Sybase,MSSql,MySql,DB2,PostgreSQL,
			//InterBase
            if (dbname.indexOf("oracle") != -1){
                result = executor.executeQuery();
            }else if (dbname.indexOf("postgres") != -1){
                result = executor.executeStoredProc();
            }else if (dbname.indexOf("interbase") != -1){
                result = executor.executeFunction();
            }else if (dbname.indexOf("sql server") != -1){
                result = executor.executeCallable();
            }else if (dbname.indexOf("mysql") != -1){
                result = executor.executeInOutCall();
            }else if (dbname.indexOf("db2") != -1){
                result = executor.executeNamedCall();
            }else if (dbname.indexOf("sybase") != -1){
                result = executor.executeOutputCall();
            }else{
                result = executor.executeCallable();
            }
            try {
				if ((ReportLog.twoLowBitsSet)){
					ReportLog.logMessage("Successful to run,prepareing output data.");
				}
                loadFromResult(result);
				if ((ReportLog.twoLowBitsSet)){
					ReportLog.logMessage("Successful to output data.");
				}
            } catch (Exception e)
            {
                // Rows are dropped before rethrowing, and the outer catch then closes the executor
                // and frees the connection.
                ReportLog.logMessage("error:"+e);
                records.clear();
                throw e;
            }
            executor.close();
            // The connection is released under both keys, matching the two lookups above.
            dbconn.freeConnection(this.databaseConnectionName, connection);
            dbconn.freeConnection(sourceKey, this.databaseConnectionName, connection);
        } catch (Exception e)
        {
            // Clears the flag so the next call tries again, then releases whatever was acquired
            // before the failure.
            execSQL = false;
            if (executor != null)
                executor.close();
            if (dbconn != null)
            {
                dbconn.freeConnection(this.databaseConnectionName, connection);
                dbconn.freeConnection(sourceKey, this.databaseConnectionName, connection);
            }
            // Only the message survives; the original exception type and stack trace are not kept.
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Field order follows HashMap iteration, not insertion order. A value that is not a field
     * yields an empty line, and PARAMS is always written empty.
     */
    private StringBuffer FieldstoXml() throws Exception
    {
        StringBuffer tmp = null;
        tmp = new StringBuffer("<METADATA><FIELDS>\n");
        Iterator it = fields.values().iterator();
        Object obj = null;
        String field = "";
        while (it.hasNext())
        {
            obj = it.next();
            if (obj instanceof DataSourceFieldFace)
            {
                field = ((DataSourceFieldFace) obj).toXml();
            } else
            {
                field = "";
            }
            tmp.append(field);
            tmp.append("\n");
        }
        tmp.append("</FIELDS><PARAMS/></METADATA>");
        tmp.append("\n");
        return tmp;
    }

    /**
     * The ROWDATA tags are encoded with the platform default charset, while the record text uses
     * the given charset. Each record is also logged at the detailed log level.
     */
    private void RecordstoXml(OutputStream sout, String Charset) throws Exception
    {
        String xmlstr = "<ROWDATA>";
        sout.write(xmlstr.getBytes());
        Iterator it = records.iterator();
        String record = "";
        Object obj = null;
		if ((ReportLog.threeLowBitsSet)){
			ReportLog.logMessage("==========Out Data Begin=============");
		}
        while (it.hasNext())
        {
            obj = it.next();
            if (obj instanceof DataSourceRecordFace)
            {
                record = ((DataSourceRecordFace) obj).toXml();
            } else
            {
                record = "";
            }
            xmlstr = record;
            sout.write(xmlstr.getBytes(Charset));
			if ((ReportLog.threeLowBitsSet)){
				ReportLog.logMessage(xmlstr);
			}
        }
		if ((ReportLog.threeLowBitsSet)){
			ReportLog.logMessage("==========Out Data   End=============");
		}
        xmlstr = "</ROWDATA>";
        sout.write(xmlstr.getBytes());
    }

    /**
     * Returns false and writes nothing when output is disabled. A file-loaded source has its text
     * written as ISO-8859-1 bytes with no header added; otherwise the header, metadata, rows and
     * closing tag are streamed in that order.
     */
    public boolean SourceDataToXml(OutputStream sout) throws Exception
    {
		if (!isOutputEnabled()){
			return false;
		}
        if (loadMode == 2)
        {
            if (xmlBuffer != null)
                sout.write(xmlBuffer.toString().getBytes("ISO-8859-1"));
		    return true;
        }
		// Charset comes from configuration, or GB2312 when unset. It is named in the XML
		// declaration and used for the header, the metadata and the rows.
		String Charset = ReportInitPathFactory.xmlCharset;
		if (Charset == null || Charset.length()<=0){
			Charset = "GB2312";
		}
        xmlBuffer = new StringBuffer("<?xml version=\"1.0\" encoding=\"");
        xmlBuffer.append(Charset).append("\" standalone=\"yes\"?>").append("<DATAPACKET Version=\"2.0\">\n");
		StringBuffer tmp = new StringBuffer("");
        tmp.append(this.FieldstoXml().toString()).append("\n");
        xmlBuffer.append(tmp);
        sout.write(xmlBuffer.toString().getBytes(Charset));
		// From here xmlBuffer only holds the closing tag; the packet itself is streamed, not kept.
		xmlBuffer = new StringBuffer("");
        this.RecordstoXml(sout, Charset);
        xmlBuffer.append("</DATAPACKET>");
        sout.write(xmlBuffer.toString().getBytes());
		if ((ReportLog.twoLowBitsSet)){
			ReportLog.logMessage("Successful to output data to :OutputStream");
		}
		return true;
    }

	/**
	 * Builds the data source description element. Attribute values are inserted as they are, so a
	 * null name appears as the text "null".
	 */
	public StringBuffer SourceToXml(){
		StringBuffer source = new StringBuffer("<DataSource SourceName=\"");
		source.append(this.sourceName);
		source.append("\" SourceInstanceName=\"");
		source.append(this.getSourceInstanceName());
		source.append("\" Type=\"");
		source.append(this.type);
		source.append("\" ParentSourceName=\"");
		source.append(this.parentSourceName);
		source.append("\" >");
		source.append("<SourceDesc>");
		BASE64Encoder encoder = new BASE64Encoder();
		String value = sqlString;
		if (value == null)
			value = "";
		// Output-enabled sources publish the SQL as written. Disabled ones publish the executor's
		// prepared SQL, falling back to the raw SQL, which is cached in preparedSql, when execSQL
		// never prepared it; both are Base64 of default-charset bytes.
		if (isOutputEnabled()){
			value = encoder.encodeBuffer(value.getBytes());
		}else{
			if (preparedSql == null){
				preparedSql = value;
			}
			value = encoder.encodeBuffer(preparedSql.getBytes());
		}
		source.append(value);
		source.append("</SourceDesc>");
		source.append("<MastSource MastSourceName=\"");
		source.append(this.mastSourceName);
		source.append("\" MastIndexName=\"");
		source.append(this.mastIndexName);
		source.append("\" DetailIndexName=\"");
		source.append(this.detailIndexName);
		source.append("\" />");
		source.append("</DataSource>");
		return source ;
	}

    /*
     * execSQL
     * 判断该数据源是否已经执行
     */
    public boolean isExecSQL()
    {
        return execSQL;
    }

    public void setExecSQL(boolean execSQL)
    {
        this.execSQL = execSQL;
    }

    /**
     * Lowercases the stored source name in place as a side effect, and returns null when no name
     * was set.
     */
    public String toString()
    {
        if (sourceName != null && sourceName.length() > 0)
            sourceName = sourceName.toLowerCase();
        return sourceName;
    }

    public DataSourceUserExpand getDataSourceExpandClass()
    {
        return dataSourceExpand;
    }

    public void setDataSourceExpandClass(DataSourceUserExpand dataSourceExpand)
    {
        this.dataSourceExpand = dataSourceExpand;
    }

    /**
     * One instance can serve as both hooks if it implements both interfaces. Any failure,
     * including a null or unknown name, is swallowed and leaves both hooks as they were.
     */
    public void setExpandClass(String className){
		if ((ReportLog.threeLowBitsSet)){
			ReportLog.logMessage("Seting datasource or record expend:"+className);
		}
        try
        {
            Class expandClass = Class.forName(className);
            Object expandObject = expandClass.newInstance();
            if (expandObject instanceof DataSourceUserExpand)
            {
                dataSourceExpand = (DataSourceUserExpand) expandObject;
            }
            if (expandObject instanceof ReportRecordChange)
            {
                recordChange = (ReportRecordChange) expandObject;
            }
        }catch(Exception e){
        }
    }
    public void setRecordExpand(ReportRecordChange exp)
    {
        recordChange = exp;
    }

    public ReportRecordChange getRecordExpand()
    {
        return recordChange;
    }

    /**
     * Type 1 sets the pair used to convert incoming values, and type 2 sets the pair handed to the
     * executor; any other type is ignored.
     */
    public void setChartsetEncode(String charsetFrom, String charsetTo, int type)
    {
        if (type == 1)
        {
            this.dataSourceCharset = charsetFrom;
            this.dataSourceCodeTo = charsetTo;
        } else if (type == 2)
        {
            this.outputCharset = charsetFrom;
            this.outputCodeTo = charsetTo;
        }
    }

    public String getDatabaseConnectionName()
    {
        return databaseConnectionName;
    }

    /**
     * Returns the live map, so a caller's changes alter the fields that are measured and written
     * out.
     */
    public HashMap getDataSourceFields()
    {
        return fields;
    }

    public int getDataSourceQueryTimeOut()
    {
        return queryTimeOut;
    }

    /**
     * Zero or negative values are ignored, keeping the previous timeout.
     */
    public void setDataSourceQueryTimeOut(int dataSourceQueryTimeOut)
    {
        if (dataSourceQueryTimeOut > 0)
            queryTimeOut = dataSourceQueryTimeOut;
    }
}

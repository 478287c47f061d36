/*
 * Holds the field definitions and records of one report data source and writes them out as an XML
 * data packet. Data comes from one of three places: running its SQL through a QueryExecutor, a
 * supplied ResultSet, or raw XML text read from a file. execSQL builds the SQL, picks a query
 * method by database product name and hands the ResultSet to fillFromResultSet, which registers
 * one field per column and then one record per row, widening field widths to the longest byte
 * length seen. The sqlExecuted flag makes loading happen once until a failure clears it, and
 * loadMode decides whether SourceDataToXml replays buffered file text or generates XML from fields
 * and records.
 */
package com.calvitro.datasource.sql2;

import com.calvitro.datasource.util.CharsetUtil;
import com.calvitro.datasource.log.ReportLog;
import com.calvitro.datasource.core.ReportContext;
import com.calvitro.datasource.core.SourceConfig;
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

import static com.calvitro.datasource.log.ReportLog.debugEnabled;
import static com.calvitro.datasource.log.ReportLog.verboseEnabled;
import static com.calvitro.datasource.log.ReportLog.log;

public class SqlDataSource implements DataSourceFace {
	protected String sourceName = null;


	/**
	 * Fields keyed by lowercased name, so a later field with the same name in any case replaces
	 * the earlier one.
	 */
	private HashMap fieldMap = new HashMap();

	/**
	 * Records in insertion order, which is also the order they are written to XML.
	 */
	private Vector records = new Vector();

	/**
	 * Filled from config.getSqlName() in the constructor, while sqlName below comes from
	 * config.getSourceName().
	 */
	private String sqlText = null; 

	private String sqlName = null; 
	private String targetCharset = null;
	/**
	 * Set before loading starts so a repeated execSQL returns early; failures in execSQL and
	 * loadFromResultSet set it back to false.
	 */
	private boolean sqlExecuted = false;

	private SysReportsParamsFace params = null;
	private String sourceInstanceName = "";

	private ReportRecordChange recordExpand = null;

	private DataSourceUserExpand dataSourceExpand = null;

	/**
	 * Type 1 is passed to the executor as typeOne; type 3 skips the database query and all data
	 * output.
	 */
	private int type = 0;

	private String parentSourceName = null;

	private String mastSourceName = "";

	private String mastIndexName = "";

	private String detailIndexName = "";

	private SourceConfig config = null;

	/**
	 * 0 before loading, 1 after loadFromResultSet, 2 after loadFromXmlFile; only 2 changes how
	 * SourceDataToXml writes.
	 */
	private int loadMode = 0; 

	/**
	 * Any nonzero value makes execSQL throw before querying.
	 */
	private int reportState = 0;

	/**
	 * Holds the whole file text in load mode 2; otherwise it is rebuilt as scratch space on each
	 * SourceDataToXml call.
	 */
	private StringBuffer xmlBuffer = null;

	private int outputMode = 1;

	/**
	 * Source pair converts each value as rows are read; the target pair below is handed to
	 * QueryExecutor.setup.
	 */
	private String sourceCharset = null;

	private String sourceEncoding = null;

	private String targetEncoding = null;

	/**
	 * SQL text as reported by the executor after buildSql; SourceToXml emits it for type 3
	 * sources.
	 */
	private String sqlDesc = null;

	private ReportContext reportContext = null;

	/**
	 * A null config leaves every field at its default; a bad or missing expand class name is
	 * ignored by setExpandClass.
	 */
	public SqlDataSource(SourceConfig config) {
		if (config == null)
			return;
		this.config = config;
		sqlText = config.getSqlName();
		sqlName = config.getSourceName();

		sourceInstanceName = config.getSourceInstanceName();

		this.setExpandClass(config.getExpandClass());

		type = config.getType();
		this.parentSourceName = config.getParentSourceName();
		this.mastSourceName = config.getMastSourceName();
		this.mastIndexName = config.getMastIndexName();
		this.detailIndexName = config.getDetailIndexName();

		if (debugEnabled)
			log("初始化数据源：" + config.getSourceName());

		reportContext = ReportContext.current();

		if (reportContext.info != null) {
			// Derived as the context's report state plus 5, so a state of 0 gives 5, and execSQL
			// throws whenever the result is nonzero.
			reportState = reportContext.info.getReportState() + 5;
		}
	}

	/**
	 * Only the map key is lowercased; the stored field object keeps its own name. Removing first
	 * has the same effect as a plain put.
	 */
	public void insertField(DataSourceFieldFace field) {
		String fieldName = field.getFieldname();
		fieldName = fieldName.toLowerCase();
		DataSourceFieldFace f = (DataSourceFieldFace) fieldMap
				.get(fieldName);
		if (f != null) {
			fieldMap.remove(fieldName);
		}
		fieldMap.put(fieldName, field);
	}

	/**
	 * Widths only grow: a width of 4 and a 6-byte value give 6, a 3-byte value leaves 4. Names not
	 * in fieldMap are ignored.
	 */
	private void updateFieldWidth(String fieldName, int size) {
		fieldName = fieldName.toLowerCase();
		DataSourceFieldFace f = (DataSourceFieldFace) fieldMap
				.get(fieldName);
		if (f != null) {
			if (size > f.getFieldwidth()) {
				f.setFieldwidth(size);
			}
		}
	}

	/**
	 * Measures every known field against the record, with a missing value counted as 0 bytes;
	 * getBytes uses the platform default charset, so multibyte characters count as several bytes.
	 */
	private void updateFieldWidths(DataSourceRecordFace record) {
		Iterator it = this.fieldMap.keySet().iterator();
		while (it.hasNext()) {
			String fieldName = (String) it.next();
			String value = record.getFieldValue(fieldName);
			if (value == null)
				value = "";
			this.updateFieldWidth(fieldName, value.getBytes().length);

		}
	}

	/**
	 * Widths are re-measured here even when the caller already measured them, which only repeats
	 * the same maximum.
	 */
	public void insertRecord(DataSourceRecordFace record) {
		records.add(record);

		updateFieldWidths(record);

	}

	public String getSQLString() {
		return sqlText;
	}

	public void setSQLString(String sName, String sql) {
		sqlName = sName;
		sqlText = sql;
	}

	public void setSQLString(String sql) {
		sqlText = sql;
	}

	public void setSourceInstanceName(String sName) {
		if (sName == null)
			return;
		this.sourceInstanceName = sName;
	}

	/**
	 * Falls back to sqlName when the instance name is null or empty.
	 */
	public String getSourceInstanceName() {
		if (sourceInstanceName != null && sourceInstanceName.length() > 0)
			return sourceInstanceName;
		return this.sqlName;
	}

	/**
	 * On failure the records are cleared and the flag reset, but fields already registered from
	 * the metadata stay; the error is only logged, never thrown.
	 */
	public void loadFromResultSet(ResultSet rs) {
		if (rs == null)
			return;
		try {
			loadMode = 1;
			sqlExecuted = true;
			fillFromResultSet(rs);
		} catch (Exception ex) {
			sqlExecuted = false;
			records.clear();
			log("装载数据错误：" + ex);
		}
	}

	/**
	 * Lines are appended with their line breaks dropped. On a read failure the error is logged,
	 * sqlExecuted stays true and whatever text was read is kept.
	 */
	public void loadFromXmlFile(String fileName) {
		if (fileName == null)
			return;
		try {
			loadMode = 2;
			sqlExecuted = true;
			xmlBuffer = new StringBuffer("");
			FileInputStream fis = new FileInputStream(fileName);
			DataInputStream dis = new DataInputStream(fis);
			String outString = null;
			while ((outString = dis.readLine()) != null) {
				xmlBuffer.append(outString);
			}
		} catch (Exception ex) {
			log("装载数据错误：" + ex);
		}
	}

	public int getOutputMode() {
		return outputMode;
	}

	public void setOutputMode(int outputMode) {
		this.outputMode = outputMode;
	}

	/**
	 * Runs in two passes: first one field per column from the metadata, then one record per row.
	 * Numeric kinds other than INTEGER map to float, TIME and TIMESTAMP to datetime, and unlisted
	 * types to a 4-wide string.
	 */
	private void fillFromResultSet(ResultSet rs) throws Exception {
		if (rs == null) {
			throw new Exception("无法获得输出结果，请检查你的语句！");
		}
		ResultSetMetaData meta = null;

		try {
			meta = rs.getMetaData();

			for (int i = 1; i <= meta.getColumnCount(); i++) {
				int sqltype = meta.getColumnType(i);
				String size = "";
				String fieldType = "";
				String fieldName = "";

				fieldName = meta.getColumnName(i);
				fieldName = fieldName.toLowerCase();
				switch (sqltype) {
				case Types.INTEGER:

					fieldType = "integer";
					this.insertField(new FieldDef(fieldName, "integer", -1,
							null));
					break;
				case Types.FLOAT:

					this.insertField(new FieldDef(fieldName, "float", -1, null));

					break;
				case Types.DECIMAL:

					fieldType = "float";
					this.insertField(new FieldDef(fieldName, "float", -1, null));

					break;
				case Types.DOUBLE:

					this.insertField(new FieldDef(fieldName, "float", -1, null));

					break;
				case Types.NUMERIC:

					fieldType = "float";
					this.insertField(new FieldDef(fieldName, "float", -1, null));
					break;
				case Types.DATE:

					fieldType = "date";
					this.insertField(new FieldDef(fieldName, "date", -1, null));
					break;
				case Types.TIME:

					this.insertField(new FieldDef(fieldName, "datetime", -1,
							null));
					break;
				case Types.TIMESTAMP:

					this.insertField(new FieldDef(fieldName, "datetime", -1,
							null));
					break;
				case Types.VARCHAR:
					int varcharSize = meta.getPrecision(i);
					// A driver reporting no precision, such as 0, gives a default width of 4.
					if (varcharSize <= 0) {
						varcharSize = 4;
					}
					this.insertField(new FieldDef(fieldName, "String",
							varcharSize, null));
					break;
				default:

					this.insertField(new FieldDef(fieldName, "string", 4, null));
					break;
				}
			}

		} catch (SQLException sqlex) {

			// Only the message survives; the SQL state and cause are dropped.
			throw new SQLException(sqlex.getMessage());
		}
		int count = 0;

		try {
			DataSourceRecordFace record = null;

			while (rs.next()) {
				count = count + 1;
				record = new DataRecord();
				for (int i = 1; i <= meta.getColumnCount(); ++i) {
					int sqltype = meta.getColumnType(i);
					String dbfieldName = meta.getColumnName(i);
					dbfieldName = dbfieldName.toLowerCase();
					// SQL NULL becomes an empty string before charset conversion and
					// normalization, so every stored value is non-null.
					String value = rs.getString(i);
					if (value == null)
						value = "";
					value = CharsetUtil.convert(value,
							this.sourceCharset, sourceEncoding);
					value = CharsetUtil.normalize(value);
					record.setFieldValue(dbfieldName, value);
					this.updateFieldWidth(dbfieldName, value.getBytes().length);
				}

				// The expand may return a different record object, so widths are measured again
				// over all fields after the change.
				if (recordExpand != null) {
					recordExpand.setRecord(record);
					recordExpand.ChangRecord();
					record = recordExpand.getRecord();
					this.updateFieldWidths(record);
				}
				this.insertRecord(record);

			}

		} catch (Exception sqlex) {
			sqlex.printStackTrace();
			// Any failure while reading rows, including from the record expand, becomes an
			// SQLException carrying only the message.
			throw new SQLException(sqlex.getMessage());

		}
	}

	// sources of type 3 produce no data output
	private boolean isOutputEnabled() {
		if (type == 3)
			return false;
		else
			return true;
	}

	private boolean isTypeOne() {
		if (type == 1)
			return true;
		return false;
	}

	/**
	 * Returns null when the configured class cannot be loaded, instantiated or cast; the exception
	 * is discarded.
	 */
	private DBConnFace createDbConn() {
		String dbConnClass = ReportInitPathFactory.dbConnClassName;
		Class lenderClass = null;
		try {
			lenderClass = Class.forName(dbConnClass);
			Object obj = lenderClass.newInstance();
			return (DBConnFace) obj;
		} catch (Exception ex) {

		}
		return null;
	}

	/**
	 * Throws on empty SQL, returns at once if already executed, and otherwise builds the SQL,
	 * opens a connection, queries and fills the records.
	 */
	public void execSQL(SysReportsParamsFace params) throws Exception {
		if (sqlText == null || sqlText.length() <= 0)
			throw new Exception("无法执行空的存储过程！");
		if (sqlExecuted)
			return;

		DBConnFace dbconn = this.createDbConn();
		QueryExecutor dbctl = null;
		this.params = params;
		// Set before any work; the outer catch clears it so the call can be retried after a
		// failure.
		sqlExecuted = true;

		Connection connection = null;

		ResultSet rs = null;
		try {
			dbctl = new QueryExecutor();
			dbctl.setup(this.targetCharset, this.targetEncoding);

			String execsql = "";
			dbctl.sqlText = sqlText;
			dbctl.params = this.params;
			dbctl.config = this.config;
			dbctl.typeOne = isTypeOne();
			// Builds the SQL from the text, params and config; executedSql is the form kept for
			// logs and SourceToXml.
			execsql = dbctl.buildSql();

			sqlDesc = dbctl.executedSql;
			if (debugEnabled) {
				log("准备执行的SQL：");
				log("=============================================");
				log(sqlDesc);
				if (verboseEnabled) {
					log("              ================               ");
					log(execsql);
				}
				log("=============================================");
			}

			if (debugEnabled)
				log("数据源编码：" + sourceCharset + " ->" + sourceEncoding);

			// Type 3 sources stop here after the SQL is built: no connection is opened and
			// sqlExecuted stays true.
			if (!isOutputEnabled()) {
				if (debugEnabled)
					log("成功执行，已输出数据");
				return;
			}

			// A connection is requested only when the context carries report info; otherwise it
			// stays null and the next check throws.
			if (reportContext.info != null)
				connection = dbconn.getConnection();

			if (connection == null)
				throw new Exception("报表无法获取数据库连接！");

			dbctl.connection = connection;

			DatabaseMetaData conmd = connection.getMetaData();
			String drivername = conmd.getDatabaseProductName().toLowerCase();
			if (verboseEnabled)
				log("准备处理数据库：" + drivername);
			if (reportState != 0) {
				if (reportContext.info != null) {
					throw new Exception(reportContext.info.getreportDesc());
				} else
					throw new Exception("软件狗检测失败：请检查您的软件狗的安装情况，无法检测到软件狗！");
			}

			// Matched by substring of the lowercased product name, so "PostgreSQL" becomes
			// "postgresql" and hits "postgres"; any unmatched name uses sqlServerQuery.
			if (drivername.indexOf("oracle") != -1) {
				rs = dbctl.oracleQuery();
			} else if (drivername.indexOf("postgres") != -1) {
				rs = dbctl.postgresQuery();
			} else if (drivername.indexOf("interbase") != -1) {
				rs = dbctl.interbaseQuery();
			} else if (drivername.indexOf("sql server") != -1) {
				rs = dbctl.sqlServerQuery();
			} else if (drivername.indexOf("mysql") != -1) {
				rs = dbctl.mysqlQuery();
			} else if (drivername.indexOf("db2") != -1) {
				rs = dbctl.db2Query();
			} else if (drivername.indexOf("sybase") != -1) {
				rs = dbctl.sybaseQuery();
			} else {
				rs = dbctl.sqlServerQuery();
			}

			try {

				if (debugEnabled)
					log("成功执行，准备输出数据");
				fillFromResultSet(rs);
				if (debugEnabled)
					log("成功输出数据");

			} catch (Exception ex) {
				log("处理出错：");
				ex.printStackTrace();
				throw ex;
			}

			// Both success and failure paths close the executor and free the connection; the catch
			// below rethrows only the message.
			dbctl.close();
			dbconn.freeConnection(connection);
		} catch (Exception ex) {
			sqlExecuted = false;
			dbctl.close();
			dbconn.freeConnection(connection);

			throw new Exception(ex.getMessage());
		}
	}

	/**
	 * Iterates HashMap values, so field order follows hashing rather than column order; a
	 * non-field entry yields an empty line.
	 */
	private StringBuffer FieldstoXml() throws Exception {
		StringBuffer sBuffer = new StringBuffer("<METADATA><FIELDS>\n");
		Iterator it = fieldMap.values().iterator();
		Object element = null;
		String str = "";
		while (it.hasNext()) {
			element = it.next();
			if (element instanceof DataSourceFieldFace) {
				str = ((DataSourceFieldFace) element).toXml();
			} else
				str = "";
			sBuffer.append(str);
			sBuffer.append("\n");
		}

		sBuffer.append("</FIELDS><PARAMS/></METADATA>");
		sBuffer.append("\n");
		return sBuffer;
	}

	/**
	 * Each record is encoded as GB2312 and written straight to the stream, so rows are not held in
	 * one buffer.
	 */
	private void RecordstoXml(OutputStream out) throws Exception {
		String xmlStr = "<ROWDATA>";
		out.write(xmlStr.getBytes("GB2312"));
		Iterator it = records.iterator();
		String str = "";
		Object element = null;
		if (verboseEnabled)
			log("==========Out Data Begin=============");
		while (it.hasNext()) {
			element = it.next();
			if (element instanceof DataSourceRecordFace) {
				str = ((DataSourceRecordFace) element).toXml();
			} else
				str = "";
			xmlStr = str;
			out.write(xmlStr.getBytes("GB2312"));
			if (verboseEnabled)
				log(xmlStr);
		}
		if (verboseEnabled)
			log("==========Out Data   End=============");
		xmlStr = "</ROWDATA>";
		out.write(xmlStr.getBytes("GB2312"));
	}

	/**
	 * Returns false for type 3. Load mode 2 writes the file text as ISO-8859-1 bytes, even when
	 * nothing was read; otherwise it writes header and metadata, then rows, then the closing tag.
	 */
	public boolean SourceDataToXml(OutputStream out) throws Exception {
		if (!isOutputEnabled())
			return false;

		if (loadMode == 2) {
			if (xmlBuffer != null)
				out.write(xmlBuffer.toString().getBytes("ISO-8859-1"));
			return true;
		}

		xmlBuffer = new StringBuffer(
				"<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"yes\"?><DATAPACKET Version=\"2.0\">\n");

		StringBuffer tempBuffer = new StringBuffer("");
		tempBuffer.append(FieldstoXml().toString());

		tempBuffer.append("\n");
		xmlBuffer.append(tempBuffer);
		out.write(xmlBuffer.toString().getBytes("GB2312"));

		// Cleared so that only the closing tag is written after the rows.
		xmlBuffer = new StringBuffer("");

		RecordstoXml(out);

		xmlBuffer.append("</DATAPACKET>");
		out.write(xmlBuffer.toString().getBytes("GB2312"));

		if (debugEnabled)
			log("成功输出数据到：OutputStream");

		return true;
	}

	/**
	 * Attribute values are appended as-is; a null parentSourceName appears as the text "null". The
	 * SQL in SourceDesc is Base64 of its default-charset bytes, as lines broken by encodeBuffer.
	 */
	public StringBuffer SourceToXml() {
		StringBuffer datasourcelXmlBuff = new StringBuffer(
				"<DataSource SourceName=\"");
		datasourcelXmlBuff.append(this.sqlName);
		datasourcelXmlBuff.append("\" SourceInstanceName=\"");
		datasourcelXmlBuff.append(getSourceInstanceName());
		datasourcelXmlBuff.append("\" Type=\"");
		datasourcelXmlBuff.append(this.type);
		datasourcelXmlBuff.append("\" ParentSourceName=\"");
		datasourcelXmlBuff.append(this.parentSourceName);
		datasourcelXmlBuff.append("\" >");
		datasourcelXmlBuff.append("<SourceDesc>");

		BASE64Encoder encoder = new BASE64Encoder();
		String outsql = this.sqlText;
		if (outsql == null)
			outsql = "";
		// Type 3 sources emit sqlDesc when execSQL has set it; otherwise it is filled from the raw
		// SQL text, or an empty string when that is null.
		if (!isOutputEnabled()) {
			if (sqlDesc == null)
				sqlDesc = outsql;
			outsql = sqlDesc;
			outsql = encoder.encodeBuffer(outsql.getBytes());
		} else {
			outsql = encoder.encodeBuffer(outsql.getBytes());
		}

		datasourcelXmlBuff.append(outsql);
		datasourcelXmlBuff.append("</SourceDesc>");
		datasourcelXmlBuff.append("<MastSource MastSourceName=\"");
		datasourcelXmlBuff.append(this.mastSourceName);
		datasourcelXmlBuff.append("\" MastIndexName=\"");
		datasourcelXmlBuff.append(this.mastIndexName);
		datasourcelXmlBuff.append("\" DetailIndexName=\"");
		datasourcelXmlBuff.append(this.detailIndexName);
		datasourcelXmlBuff.append("\" />");
		datasourcelXmlBuff.append("</DataSource>");
		return datasourcelXmlBuff;
	}

	public boolean isExecSQL() {
		return sqlExecuted;
	}

	public void setExecSQL(boolean isExecSQL) {
		sqlExecuted = isExecSQL;
	}

	/**
	 * Lowercases sqlName in place, so later SourceToXml and getSourceInstanceName calls see the
	 * lowercased name; a null name returns null.
	 */
	public String toString() {
		if (sqlName != null && sqlName.length() > 0)
			sqlName = sqlName.toLowerCase();
		return sqlName;
	}

	public DataSourceUserExpand getDataSourceExpandClass() {
		return dataSourceExpand;
	}

	public void setDataSourceExpandClass(DataSourceUserExpand dataexpand) {
		dataSourceExpand = dataexpand;
	}

	/**
	 * One object can fill both roles if it implements both interfaces; any failure, including a
	 * null name, leaves the current expands unchanged.
	 */
	public void setExpandClass(String expandClassName) {
		if (verboseEnabled)
			log("设置数据源或者记录扩展：" + expandClassName);

		Class lenderClass = null;
		try {
			lenderClass = Class.forName(expandClassName);
			Object obj = lenderClass.newInstance();

			if (obj instanceof DataSourceUserExpand)
				dataSourceExpand = (DataSourceUserExpand) obj;
			if (obj instanceof ReportRecordChange)
				recordExpand = (ReportRecordChange) obj;
		} catch (Exception ex) {

		}
	}

	public void setRecordExpand(ReportRecordChange expand) {
		recordExpand = expand;
	}

	public ReportRecordChange getRecordExpand() {
		return recordExpand;
	}

	/**
	 * The type parameter shadows the field: 1 sets the source pair, 2 the target pair, and any
	 * other value is ignored.
	 */
	public void setChartsetEncode(String charset, String encode, int type) {
		if (type == 1) {
			sourceCharset = charset;
			sourceEncoding = encode;
		} else {
			if (type == 2) {
				targetCharset = charset;
				targetEncoding = encode;
			}
		}
	}

}

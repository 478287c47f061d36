/*
 * Holds one report data source: its query text and settings copied from a SourceInfoCache, a map
 * of field definitions and a list of loaded records. Data arrives in one of three ways: execSQL
 * runs the query over a connection from a factory created by reflection, loadFromResultSet loads a
 * ResultSet it is given, or loadFromXmlFile reads a ready-made XML packet as text. loadRecords
 * builds fields from column metadata, normalizes and escapes each value, runs an optional
 * record-change hook and grows field widths. SourceDataToXml later writes fields and records as an
 * XML data packet, or replays the file text, while SourceToXml describes the source itself. The
 * executed flag stops the query from running again until it is cleared.
 */
package com.calvitro.Oo0O0OOO0o0000o0o0oo00.datasource;

import com.calvitro.Oo0O0OOO0o0000o0o0oo00.report.ReportManager;
import com.calvitro.Oo0O0OOO0o0000o0o0oo00.report.SourceInfoCache;
import com.calvitro.maxreports.output.ReportLog;
import com.calvitro.report.io.ConfigUtil;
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
import java.io.IOException;
import java.io.InputStreamReader;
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
	 * Field definitions keyed by lower-cased field name, so each name appears at most once
	 * whatever its case.
	 */
	private HashMap fields = new HashMap();

	/**
	 * Loaded records in insertion order; RecordstoXml writes them in this order.
	 */
	private Vector records = new Vector();

	/**
	 * Query or procedure text taken from the source description; execSQL refuses to run while it
	 * is null or empty.
	 */
	private String sqlString = null;

	/**
	 * Raw SQL captured after preparation in execSQL; SourceToXml reports it for sources of kind 3.
	 */
	private String preparedSql = null;

	private String sourceType = null;

	/**
	 * Set before loading starts, so a second execSQL call returns at once; execSQL and
	 * loadFromResultSet set it back to false when they fail.
	 */
	private boolean executed = false;

	private SysReportsParamsFace runParams = null;

	private String sourceInstanceName = ""; // 数据源实例名称

	private ReportRecordChange recordExpand = null;

	private DataSourceUserExpand dataSourceExpand = null;

	/**
	 * Kind 3 turns output off and kind 1 makes the query run as a procedure.
	 */
	private int sourceKind = 0;

	private String parentSourceName = null;

	private String mastSourceName = "";

	private String mastIndexName = "";

	private String detailIndexName = "";

	private SourceInfoCache config = null;

	/**
	 * 1 after loadFromResultSet and 2 after loadFromXmlFile; execSQL leaves it unchanged. Only
	 * mode 2 makes SourceDataToXml replay xmlBuffer as it stands.
	 */
	private int loadMode = 0;

	private int rowCount = 0;

	/**
	 * Holds the file text in load mode 2; otherwise SourceDataToXml reuses it as scratch for the
	 * packet header and closing tag.
	 */
	private StringBuffer xmlBuffer = null;

	private int outputMode = 1;

	private String encoding = null; // 输入编码

	private String encodingCode = null; // 输出编码

	/**
	 * This pair is set by setChartsetEncode with kind 2 and handed to the query for translation;
	 * encoding and encodingCode, set with kind 1, are applied to loaded values instead.
	 */
	private String altEncoding = null;

	private String altEncodingCode = null;

	private ReportManager pendingExpand = null;

	private String databaseConnectionName = "default";

	/**
	 * Stays 0 until setDataSourceQueryTimeOut is given a positive value.
	 */
	private int queryTimeOut = 0;

	private String databaseSourceName = null;

	/**
	 * With a null info the constructor returns early and leaves every field at its default, so
	 * sqlString stays null and execSQL would throw. Otherwise it copies the settings and tries to
	 * instantiate the configured expand class.
	 */
	public SqlDataSource(String dbSourceName, SourceInfoCache info) {
		if (info == null) {
			return;
		}

		// Set the database name
		this.databaseSourceName = dbSourceName;

		config = info;

		sqlString = info.getSourceDescription();
		sourceType = info.getLowerSourceName();
		sourceInstanceName = info.getSourceInstanceName();

		setExpandClass(info.getExpandClass());

		sourceKind = info.getSourceType();
		parentSourceName = info.getParentSourceName();

		mastSourceName = info.getMastSourceName6();
		mastIndexName = info.getMastIndexName6();
		detailIndexName = info.getDetailIndexName6();
		databaseConnectionName = info.getUseDatabase();

		if (ReportLog.warnEnabled) {
			ReportLog.logMessage(new StringBuffer("Initializeing datasource:")
					.append(info.getLowerSourceName()).toString());
		}
	}

	/**
	 * The key is the lower-cased name, so a field whose name differs only in case replaces the
	 * earlier one; the field object keeps its own spelling.
	 */
	public void insertField(DataSourceFieldFace field) {
		String fieldName = field.getFieldname();
		fieldName = fieldName.toLowerCase();

		DataSourceFieldFace existing = (DataSourceFieldFace) fields
				.get(fieldName);
		if (existing != null) {
			fields.remove(fieldName);
		}

		fields.put(fieldName, field);
	}

	/**
	 * Widths only grow and names with no field are ignored. Width is the byte length in the
	 * platform charset: a width-4 field given "abcdef" becomes 6, and a later "ab" leaves it at 6.
	 */
	private void updateFieldWidth(String fieldName, int width) {
		fieldName = fieldName.toLowerCase();

		DataSourceFieldFace field = (DataSourceFieldFace) fields.get(fieldName);
		if (field != null) {
			if (width > field.getFieldwidth()) {
				field.setFieldwidth(width);
			}
		}
	}

	/**
	 * Checks every defined field against the record; a missing value counts as an empty string,
	 * which can never grow a width.
	 */
	private void updateFieldWidths(DataSourceRecordFace record) {
		Iterator keys = fields.keySet().iterator();
		while (keys.hasNext()) {
			String fieldName = (String) keys.next();

			String fieldValue = record.getFieldValue(fieldName);
			if (fieldValue == null) {
				fieldValue = "";
			}

			updateFieldWidth(fieldName, fieldValue.getBytes().length);
		}
	}

	/**
	 * Appends the record and widens fields to fit its values.
	 */
	public void insertRecord(DataSourceRecordFace record) {
		records.add(record);
		updateFieldWidths(record);
	}

	public String getSQLString() {
		return sqlString;
	}

	public void setSQLString(String type, String sql) {
		this.sourceType = type;
		this.sqlString = sql;
	}

	public void setSQLString(String sql) {
		this.sqlString = sql;
	}

	public void setSourceInstanceName(String name) {
		if (name == null) {
			return;
		}

		this.sourceInstanceName = name;
	}

	/**
	 * Falls back to the source type when no instance name has been set.
	 */
	public String getSourceInstanceName() {
		if (sourceInstanceName != null && sourceInstanceName.length() > 0) {
			return sourceInstanceName;
		}

		return sourceType;
	}

	/**
	 * Errors are logged, not thrown: the records are cleared and executed is reset, but any fields
	 * already defined from the metadata stay in place.
	 */
	public void loadFromResultSet(ResultSet resultSet) {
		if (resultSet == null)
			return;

		try {
			loadMode = 1;
			executed = true;

			loadRecords(resultSet);

		} catch (Exception e) {
			executed = false;
			records.clear();
			ReportLog.logMessage(new StringBuffer("Load data error:").append(e)
					.toString());
		}

	}

	/**
	 * Reads with ISO-8859-1 so each byte becomes one char; SourceDataToXml writes the text back
	 * with the same charset, so the file's bytes pass through unchanged. On a read error the error
	 * is logged, executed stays true and xmlBuffer keeps what was read so far.
	 */
	public void loadFromXmlFile(String fileName) {
		if (fileName == null) {
			return;
		}

		FileInputStream fileInput = null;
		try {
			loadMode = 2;
			executed = true;
			xmlBuffer = new StringBuffer("");

			fileInput = new FileInputStream(fileName);

			BufferedReader dataInput = new BufferedReader(new InputStreamReader(fileInput, "ISO-8859-1"));

			char[] buffer = new char[4096];
			int count;
			while ((count = dataInput.read(buffer)) != -1) {
				xmlBuffer.append(buffer, 0, count);
			}

		} catch (Exception e) {
			ReportLog.logMessage(new StringBuffer("Load data error:").append(e)
					.toString());
		} finally {
			if (fileInput != null) {
				try {
					fileInput.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public int getOutputMode() {
		return outputMode;
	}

	public void setOutputMode(int value) {
		outputMode = value;
	}

	/**
	 * Works in two passes: column metadata first defines the fields, then each row becomes a
	 * record keyed by the same lower-cased column names.
	 */
	private void loadRecords(ResultSet resultSet) throws Exception {
		if (resultSet == null) {
			throw new Exception(
					"Can not get deferent result,check your program please!");
		}

		ResultSetMetaData metaData = null;

		try {
			metaData = resultSet.getMetaData();

			for (int i = 1; i <= metaData.getColumnCount(); i++) {
				int columnType = metaData.getColumnType(i);
				String columnName = "";
				String columnClass = "";
				String columnValue = "";

				columnName = metaData.getColumnName(i);
				columnName = columnName.toLowerCase();

				// NUMERIC, DECIMAL, FLOAT and DOUBLE become "float", INTEGER becomes "integer",
				// and DATE, TIME and TIMESTAMP become "datetime", each with width -1 so the first
				// value sets the width. VARCHAR takes its precision, and any other type becomes
				// "string" with width 4.
				switch (columnType) {
				case Types.NUMERIC:
					columnClass = "float";
					insertField(new DataSourceField(columnName, columnClass, -1,
							null));
					break;
				case Types.DECIMAL:
					insertField(new DataSourceField(columnName, "float", -1,
							null));
					break;
				case Types.INTEGER:
					insertField(new DataSourceField(columnName, "integer", -1,
							null));
					break;
				case Types.FLOAT:
					insertField(new DataSourceField(columnName, "float", -1,
							null));
					break;
				case Types.DOUBLE:
					insertField(new DataSourceField(columnName, "float", -1,
							null));
					break;
				case Types.DATE:
					insertField(new DataSourceField(columnName, "datetime", -1,
							null));
					break;
				case Types.TIME:
					insertField(new DataSourceField(columnName, "datetime", -1,
							null));
					break;
				case Types.TIMESTAMP:
					insertField(new DataSourceField(columnName, "datetime", -1,
							null));
					break;
				case Types.VARCHAR:
					int precision = metaData.getPrecision(i);
					// A driver that reports no precision gives width 4, the same as unmapped
					// types.
					if (precision <= 0) {
						precision = 4;
					}
					insertField(new DataSourceField(columnName, "String",
							precision, null));
					break;
				default:
					insertField(new DataSourceField(columnName, "string", 4,
							null));
					break;
				}
			}
		} catch (SQLException ex) {
			// Only the message is kept when the metadata error is rethrown.
			throw new SQLException(ex.getMessage());
		}

		int rowCount1 = 0;

		try {
			String value;
			DataSourceRecordFace record = null;
			while (resultSet.next()) {
				rowCount1++;
				record = new DataSourceRecord();
				for (int i = 1; i <= metaData.getColumnCount(); i++) {
					String fieldName = metaData.getColumnName(i).toLowerCase();
					value = resultSet.getString(i);

					DataSourceFieldFace field = (DataSourceFieldFace) fields
							.get(fieldName);

					try {
						if (field != null) {
							// Nulls get a default by field type: "" for string (which also matches
							// "String"), "0" for integer and float, and "1900-01-01" for datetime
							// or any other type. That default skips the date conversion below
							// because it takes the null branch.
							if (value == null) {
								if (field.getFieldtype().equalsIgnoreCase(
										"string"))
									value = "";
								else if (field.getFieldtype().equalsIgnoreCase(
										"integer"))
									value = "0";
								else if (field.getFieldtype().equalsIgnoreCase(
										"float"))
									value = "0";
								else
									value = "1900-01-01";
							} else {
								// Date and datetime values are passed to ConfigUtil.replaceAll
								// with a space and "T".
								if (field.getFieldtype().equalsIgnoreCase(
										"datetime")
										|| field.getFieldtype()
												.equalsIgnoreCase("date")) {
									value = ConfigUtil.replaceAll(value, " ",
											"T");
								}
							}

						}
					} catch (Exception e) {
						// A failure while normalizing blanks the value instead of dropping the
						// row.
						value = "";
					}
					// Translation comes before XML escaping, and the width is measured on the
					// escaped text that will actually be written.
					value = ConfigUtil.CodeTran(value, encoding,
							encodingCode);

					value = ConfigUtil.escapeXml(value);
					record.setFieldValue(fieldName, value);
					updateFieldWidth(fieldName, value.getBytes().length);
				}
				// The hook gets this source as DataEngine and may replace the record, so widths
				// are checked again against the record it returns.
				if (recordExpand != null) {
					recordExpand.DataEngine = this;
					recordExpand.setRecord(record);
					recordExpand.ChangRecord();
					record = recordExpand.getRecord();
					updateFieldWidths(record);
				}

				insertRecord(record);
			} // End While

		} catch (Exception ex) {
			// Any row-level failure is printed and rethrown as an SQLException with only its
			// message.
			ex.printStackTrace();
			throw new SQLException(ex.getMessage());
		}

	}

	// Source type 3 produces no output data
	private boolean isOutputEnabled() {
		return sourceKind != 3;
	}

	/**
	 * Kind 1 makes execSQL mark the query as a procedure.
	 */
	private boolean isSimpleType() {
		return sourceKind == 1;
	}

	/**
	 * The factory class name comes from ReportInitPathFactory; any failure to load or instantiate
	 * it yields null, and execSQL only reports that after the kind 3 early return.
	 */
	private DBConnFace createDbConnFactory() {
		String className = ReportInitPathFactory.DB_CONN_FACTORY_CLASS;

		try {
			Class factoryClass = Class.forName(className);
			Object factory = factoryClass.newInstance();

			return (DBConnFace) factory;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The empty-query check comes before the executed check, so an empty query throws even after a
	 * successful run.
	 */
	public void execSQL(SysReportsParamsFace params) throws Exception {
		if (sqlString == null || sqlString.length() <= 0) {
			throw new Exception("Can not run a empty storage procedure!");
		}

		if (executed) {
			return;
		}

		DBConnFace connFactory = this.createDbConnFactory();

		runParams = params;
		// Marked before any work so repeat calls return early; the catch block clears it again on
		// failure.
		executed = true;

		ReportProcedureQuery query = null;

		Connection connection = null;

		try {
			query = new ReportProcedureQuery();

			// Set the query language translation method
			query.setTranslation(altEncoding, altEncodingCode);

			query.procedureName = sqlString;
			query.reportParams = runParams;
			query.queryTimeout = queryTimeOut;
			query.paramIterator = config;
			query.procedure = isSimpleType();

			// prepareSql's result is only logged at debug level; the raw SQL is kept for
			// SourceToXml.
			String prepared = query.prepareSql();
			preparedSql = query.rawSql;

			if (ReportLog.warnEnabled) {
				ReportLog.logMessage("Prepareing SQL:");
				ReportLog
						.logMessage("=============================================");
				ReportLog.logMessage(preparedSql);
				if (ReportLog.debugEnabled) {
					ReportLog
							.logMessage("              ================               ");
					ReportLog.logMessage(prepared);
				}
				ReportLog
						.logMessage("=============================================");
			}

			if (ReportLog.warnEnabled) {
				ReportLog.logMessage(new StringBuffer("Datasource coding:")
						.append(encoding).append(" ->").append(encodingCode)
						.toString());
			}

			// If output entry does not exit,just return
			if (!isOutputEnabled()) {
				if (ReportLog.warnEnabled) {
					ReportLog.logMessage("successful to run,already output data.");
				}
				return;
			}

			if (connFactory == null) {
				throw new Exception(
						"There is not active database connect factory,set it in file:sys_report.properties!");
			}

			// Looks the connection up by connection name first, then by database source name
			// together with connection name.
			connection = connFactory.getConnection(databaseConnectionName);

			if (connection == null) {
				connection = connFactory.getConnection(this.databaseSourceName,
						databaseConnectionName);
			}

			if (connection == null) {
				throw new Exception("Can not get database connection!");
			}

			query.connection = connection;
			DatabaseMetaData metaData = connection.getMetaData();
			String productName = metaData.getDatabaseProductName()
					.toLowerCase();
			ResultSet resultSet = null;

			if (ReportLog.debugEnabled) {
				ReportLog.logMessage(new StringBuffer(
						"Prepareing operate database:").append(productName)
						.toString());
			}

			// Oracle
			if (productName.indexOf("oracle") != -1) {
				resultSet = query.executeCursorQuery();
			} else if (productName.indexOf("postgres") != -1) {
				resultSet = query.executeProcedure();
			} else if (productName.indexOf("interbase") != -1) {
				resultSet = query.executeFunction();
			} else if (productName.indexOf("sql server") != -1) {
				resultSet = query.executeCallable();
			} else if (productName.indexOf("mysql") != -1) {
				resultSet = query.executeUpdate();
			} else if (productName.indexOf("db2") != -1) {
				resultSet = query.executeWithOutParams();
			} else if (productName.indexOf("sybase") != -1) {
				resultSet = query.executeTypedQuery();
			} else {
				resultSet = query.executeCallable();
			}

			try {
				if (ReportLog.warnEnabled) {
					ReportLog
							.logMessage("Successful to run,prepareing output data.");
				}
				loadRecords(resultSet); // Load resultSet into the records

				if (ReportLog.warnEnabled) {
					ReportLog.logMessage("Successful to output data.");
				}
			} catch (Exception ex) {
				ReportLog.logMessage("error:");
				throw ex;
			}
			// Statements are closed and the connection released under both lookup keys only after
			// loading succeeds; the catch block does the same on failure.
			query.closeStatements(); // Close statement

			connFactory.freeConnection(databaseConnectionName, connection);
			connFactory.freeConnection(this.databaseSourceName,
					this.databaseConnectionName, connection);

		} catch (Exception ex) {
			// Clears the run flag so a later call may retry, then rethrows as a plain Exception
			// carrying only the message.
			executed = false;
			if (query != null) {
				query.closeStatements();
			}

			if (connFactory != null) {
				connFactory.freeConnection(databaseConnectionName, connection);
				connFactory.freeConnection(this.databaseSourceName,
						this.databaseConnectionName, connection);
			}

			throw new Exception(ex.getMessage());
		}
	}

	/**
	 * Fields come out in HashMap iteration order, not insertion order, one per line; a value that
	 * is not a field adds an empty line.
	 */
	private StringBuffer FieldstoXml() throws Exception {
		StringBuffer buffer = new StringBuffer("<METADATA><FIELDS>\n");

		Iterator iterator = fields.values().iterator();
		Object item = null;
		String xml = "";
		while (iterator.hasNext()) {
			item = iterator.next();
			if (item instanceof DataSourceFieldFace) {
				xml = ((DataSourceFieldFace) item).toXml();
			} else {
				xml = "";
			}
			buffer.append(xml);
			buffer.append("\n");
		}

		buffer.append("</FIELDS><PARAMS/></METADATA>");
		buffer.append("\n");

		return buffer;
	}

	/**
	 * Record text is encoded as GB2312 to match the packet header, while the surrounding tags use
	 * the platform charset.
	 */
	private void RecordstoXml(OutputStream output) throws Exception {
		String text = "<ROWDATA>";
		output.write(text.getBytes());

		Iterator iterator = records.iterator();
		String xml = "";
		Object item = null;

		if (ReportLog.debugEnabled) {
			ReportLog.logMessage("==========Out Data Begin=============");
		}
		while (iterator.hasNext()) {
			item = iterator.next();
			if (item instanceof DataSourceRecordFace) {
				xml = ((DataSourceRecordFace) item).toXml();
			} else {
				xml = "";
			}
			text = xml;
			output.write(text.getBytes("GB2312"));

			if (ReportLog.debugEnabled) {
				ReportLog.logMessage(text);
			}
		}

		if (ReportLog.debugEnabled) {
			ReportLog.logMessage("==========Out Data   End=============");
		}

		text = "</ROWDATA>";
		output.write(text.getBytes());
	}

	/**
	 * Returns false without writing when output is off. In load mode 2 it writes the file text
	 * back with ISO-8859-1 and returns true even if nothing was read.
	 */
	public boolean SourceDataToXml(OutputStream output) throws Exception {
		if (!isOutputEnabled()) {
			return false;
		}

		if (loadMode == 2) {
			if (xmlBuffer != null) {
				output.write(xmlBuffer.toString().getBytes("ISO-8859-1"));
			}
			return true;
		}

		xmlBuffer = new StringBuffer(
				"<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"yes\"?>"
						+ "<DATAPACKET Version=\"2.0\">\n");

		StringBuffer buffer = new StringBuffer("");
		buffer.append(FieldstoXml().toString());
		buffer.append("\n");

		xmlBuffer.append(buffer);

		// The header and field metadata must reach the stream before the records, because
		// RecordstoXml writes straight to it.
		output.write(xmlBuffer.toString().getBytes("GB2312"));
		// Reset so that only the closing tag is written after the records.
		xmlBuffer = new StringBuffer("");

		RecordstoXml(output);
		xmlBuffer.append("</DATAPACKET>");

		output.write(xmlBuffer.toString().getBytes());
		if (ReportLog.warnEnabled) {
			ReportLog.logMessage("Successful to output data to :OutputStream");
		}

		return true;
	}

	/**
	 * StringBuffer.append writes "null" for a null parent name or type. Output sources describe
	 * themselves by the Base64 of sqlString.
	 */
	public StringBuffer SourceToXml() {
		StringBuffer buffer = new StringBuffer("<DataSource SourceName=\"");
		buffer.append(this.sourceType);
		buffer.append("\" SourceInstanceName=\"");
		buffer.append(this.getSourceInstanceName());
		buffer.append("\" Type=\"");
		buffer.append(sourceKind);
		buffer.append("\" ParentSourceName=\"");
		buffer.append(parentSourceName);
		buffer.append("\" >");

		buffer.append("<SourceDesc>");
		BASE64Encoder encoder = new BASE64Encoder();

		String encoded = sqlString;
		if (encoded == null) {
			encoded = "";
		}

		if (this.isOutputEnabled()) {
			encoded = encoder.encodeBuffer(encoded.getBytes());
		} else {
			// A kind 3 source that never ran falls back to sqlString, which is stored as
			// preparedSql as well.
			if (preparedSql == null) {
				preparedSql = encoded;
			}

			encoded = encoder.encodeBuffer(preparedSql.getBytes());
		}
		buffer.append(encoded);
		buffer.append("</SourceDesc>");

		// 数据源父子关系定义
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

	public boolean isExecSQL() {
		return executed;
	}

	public void setExecSQL(boolean flag) {
		executed = flag;
	}

	/**
	 * Lower-cases and stores the source type as a side effect; returns null when none is set.
	 */
	public String toString() {
		if (this.sourceType != null && this.sourceType.length() > 0) {
			this.sourceType = this.sourceType.toLowerCase();
		}

		return this.sourceType;
	}

	public DataSourceUserExpand getDataSourceExpandClass() {
		return dataSourceExpand;
	}

	public void setDataSourceExpandClass(DataSourceUserExpand value) {
		dataSourceExpand = value;
	}

	/**
	 * One instance can fill both roles if it implements both interfaces. Any failure, including a
	 * null class name, is ignored and leaves the previous expand objects in place.
	 */
	public void setExpandClass(String className) {
		if (ReportLog.debugEnabled) {
			ReportLog.logMessage(new StringBuffer(
					"Seting datasource or record expend:").append(className)
					.toString());
		}

		try {
			Class expandClass = Class.forName(className);
			Object expand = expandClass.newInstance();

			if (expand instanceof DataSourceUserExpand) {
				dataSourceExpand = (DataSourceUserExpand) expand;
			}

			if (expand instanceof ReportRecordChange) {
				recordExpand = (ReportRecordChange) expand;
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

	/**
	 * Kind 1 sets the pair applied to loaded values in loadRecords, kind 2 the pair passed to the
	 * query; other kinds change nothing.
	 */
	public void setChartsetEncode(String charset, String charsetCode, int kind) {
		if (kind == 1) {
			encoding = charset;
			encodingCode = charsetCode;
		} else if (kind == 2) {
			altEncoding = charset;
			altEncodingCode = charsetCode;
		}
	}

	public String getDatabaseConnectionName() {
		return databaseConnectionName;
	}

	/**
	 * Returns the live map, so callers' changes affect later loading and output.
	 */
	public HashMap getDataSourceFields() {
		return fields;
	}

	public int getDataSourceQueryTimeOut() {
		return queryTimeOut;
	}

	public void setDataSourceQueryTimeOut(int value) {
		// Zero and negative values are ignored and keep the previous timeout.
		if (value > 0) {
			queryTimeOut = value;
		}
	}
}

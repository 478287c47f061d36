/*
 * Holds one report data source: field definitions keyed by lower-cased column name plus a list of
 * records, filled from a JDBC result set, from a query run through a pooled connection, or as raw
 * text from an XML file. Both the result-set load and the query path build fields from column
 * metadata and then fill records through loadRecords, which defaults nulls, applies the configured
 * code conversion and grows each field's width to the longest value seen. SourceDataToXml then
 * writes the loaded data as a DATAPACKET document, and SourceToXml writes a description of the
 * source itself. The sqlExecuted flag is shared by every loader, so each source runs its query at
 * most once until the flag is cleared.
 */
package com.calvitro.report.datasource2;

import com.calvitro.designer.command.ReportContext;
import com.calvitro.designer.command.DataSourceConfig;
import com.calvitro.core.config.DataValueUtil;
import com.calvitro.designer.logging.ReportLog;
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

/**
 * Datasource filled from an sql query, a result set or an xml file.
 */
public class SqlDataSource implements DataSourceFace
{

	protected String rowTag = null;

	/** save fields field name is lowerCase*/
	private HashMap fieldMap = new HashMap();

	/** save records for read*/
    private Vector recordList = new Vector();

	/** sql string*/
	private String sqlString = null;

	/**
	 * Text returned by the query runner while preparing the SQL; SourceToXml writes it in place of
	 * the SQL when sourceType is 3.
	 */
	private String sourceDescription = null;

	/** source name*/
	private String sourceName = null;

	/** source excute flag*/
	private boolean sqlExecuted = false;

	/**
	 * Report parameters handed to execSQL and passed on to the query runner.
	 */
	private SysReportsParamsFace params = null;

	/**
	 * Optional alias; when empty, getSourceInstanceName falls back to sourceName.
	 */
	private String sourceInstanceName = "";

	private ReportRecordChange recordExpand=null;

	private DataSourceUserExpand dataSourceExpand=null;

	/**
	 * Read by hasOutput (3 means no output) and isTypeOne (1), and written as the Type attribute
	 * by SourceToXml.
	 */
	private int sourceType=0;
	private String parentSourceName=null;
	private String mastSourceName="";
	private String mastIndexName="";
	private String detailIndexName="";

	private DataSourceConfig config = null;

	private int loadMode = 0;
	/*
	1		loaded from a result set
	2		loaded from an xml file
	0		otherwise
	 */

	private int softdogCheck = 0;

	/**
	 * Holds the raw file text in load mode 2; in other modes SourceDataToXml reuses it as a
	 * scratch buffer, so afterwards it holds only the closing tag.
	 */
	private StringBuffer xmlBuffer = null;

	/**
	 * Stored and returned only; nothing else in this class reads it.
	 */
	private int outputMode = 1;

	/**
	 * Conversion pair applied to every value in loadRecords, set by setChartsetEncode with mode 1.
	 */
	private String codeFrom=null;
	private String codeTo=null;

	/**
	 * Conversion pair handed to the query runner in execSQL, set by setChartsetEncode with mode 2.
	 */
	private String altCodeFrom=null;
	private String altCodeTo=null;

	private ReportContext reportContext = null;

	/**
	 * Passed to the connection factory both when a connection is taken and when it is freed.
	 */
	private String databaseConnectionName="default";


	/**Constructor*/
	public SqlDataSource(DataSourceConfig sourceConfig)
	{
		super();

		// With a null config every field keeps its default and no context or softdog state is
		// read.
		if(sourceConfig==null)return;

		config = sourceConfig;

		sqlString = sourceConfig.getSqlString();
		sourceName = sourceConfig.getSourceName();

		sourceInstanceName = sourceConfig.getSourceInstanceName();

		// May set dataSourceExpand, recordExpand or both, depending on which interfaces the named
		// class implements.
		setExpandClass(sourceConfig.getExpandClass());

		sourceType = sourceConfig.getType();
		parentSourceName = sourceConfig.getParentSourceName();
		mastSourceName = sourceConfig.getMastSourceName();
		mastIndexName = sourceConfig.getMastIndexName();
		detailIndexName = sourceConfig.getDetailIndexName();

		databaseConnectionName = sourceConfig.getDatabaseConnectionName();

		if(ReportLog.debugEnabled)ReportLog.log("Initializeing datasource:" + sourceConfig.getSourceName());

		reportContext = ReportContext.getInstance();
		// softdogCheck stays 0 unless the context has a softdog; execSQL refuses to query while it
		// is non-zero.
		if(reportContext.softdog!=null)
		{
			softdogCheck = reportContext.softdog.getReportState()+5;
		}

	}

	/**
	 * insert a field to datasource
	 * @param field Field
	 */
	public void insertField(DataSourceFieldFace field)
	{
		String name = field.getFieldname();
		// Keys are always lower case, so "Name" and "NAME" map to the same entry and the later
		// insert replaces the earlier one.
		name = name.toLowerCase();
		DataSourceFieldFace old = (DataSourceFieldFace)fieldMap.get(name);
		if(old!=null)
		{
			fieldMap.remove(name);
		}
		fieldMap.put(name,field);
	}

	/**
	 * Widths only grow: a field at 4 given a 3-byte value stays 4, and a field created with -1
	 * takes the first value's length, e.g. "12.5" sets it to 4. Width is the byte count in the
	 * platform default charset, and names with no field are ignored.
	 */
	private void updateFieldWidth(String fieldName,int size)
	{
		fieldName = fieldName.toLowerCase();
		DataSourceFieldFace field = (DataSourceFieldFace)fieldMap.get(fieldName);
		if(field!=null)
		{
			if(size>field.getFieldwidth())
			{
				field.setFieldwidth(size);
			}
		}
	}
	
	/**
	 * Only keys already in fieldMap are measured; a record value with no matching field is
	 * skipped, and a missing value counts as width 0.
	 */
	private void updateFieldWidths(DataSourceRecordFace r)
	{
		Iterator it = this.fieldMap.keySet().iterator();
		String key=null;
		String s = null;
		while(it.hasNext())
		{
			key = (String)it.next();
			s = r.getFieldValue(key);
			if(s==null)
			{
				s = "";
			}
			updateFieldWidth(key,s.getBytes().length);
		}
	}
	

	/**
	 * insert a record to datasource
	 * @param r record
	 */
	public void insertRecord(DataSourceRecordFace r)
	{
	    recordList.add(r);
		// Widths are recomputed after adding the record, so a record inserted directly still
		// widens the fields it fills.
		updateFieldWidths(r);
	}
	/**
	 * Get sql execute string
	 * @return String
	 */
	public String getSQLString()
	{
		return sqlString;
	}

	/**
	 * Also renames the source, which changes what toString and SourceToXml report.
	 */
	public void setSQLString(String sourceName,String sql)
	{
		this.sourceName = sourceName;
		sqlString = sql;
	}

	public void setSQLString(String sql)
	{
		sqlString = sql;
	}

	public void setSourceInstanceName(String name)
	{
		if(name==null)return;
		this.sourceInstanceName = name;
	}

	public String getSourceInstanceName()
	{
		// An empty or null instance name makes the source name stand in for it.
		if(sourceInstanceName!=null&&sourceInstanceName.length()>0)
		{
			return sourceInstanceName;
		}
		else
		{
			return sourceName;
		}
	}

	/**
	 * Load fields and records from a query result
	 * @param resultSet ResultSet
	 */
	public void loadFromResultSet(ResultSet resultSet)
	{
		// The flag is set before loading so the source counts as executed; on failure it is reset
		// and records cleared, but fields already inserted stay.
		if(resultSet==null)return;

		try
		{
			loadMode = 1;

			sqlExecuted = true;

			loadRecords(resultSet);
		}
		catch(Exception ex)
		{
			sqlExecuted = false;
			recordList.clear();
			ReportLog.log("Load data error:" + ex);
		}

	}

	public void loadFromXmlFile(String xmlFile)
	{
		if(xmlFile==null)return;

		try
		{
			// Mode and flag are set before reading; a read failure is only logged, leaving both
			// set and xmlBuffer holding whatever was read.
			loadMode = 2;

			sqlExecuted = true;

			xmlBuffer = new StringBuffer("");

			FileInputStream fis = new FileInputStream(xmlFile);
			// Decoding as ISO-8859-1 maps each byte to one char, so SourceDataToXml can write the
			// same bytes back unchanged.
			BufferedReader dis = new BufferedReader(new InputStreamReader(fis,"ISO-8859-1"));
			char[] buf = new char[4096];
			int n;
			while((n=dis.read(buf))!=-1)
			{
				xmlBuffer.append(buf,0,n);
			}

		}
		catch(Exception ex)
		{
			ReportLog.log("Load data error:" + ex);
		}

	}

	public int getOutputMode()
	{
		return outputMode;
	}

	public void setOutputMode(int m)
	{
		outputMode = m;
	}

	/**
	 * get table information and all records
	 * @param resultSet ResultSet
	 */
	private void loadRecords(ResultSet resultSet) throws Exception
	{
		if(resultSet==null)throw new Exception("Can not get deferent result,check your program please!");

		//get table information
		ResultSetMetaData metaData = null;

		try
		{
			metaData = resultSet.getMetaData();

			// Each column becomes one field whose type string is chosen from its JDBC type; fields
			// start at width -1 except text types, and updateFieldWidth grows them from the values
			// read later.
			for(int i = 1; i <= metaData.getColumnCount(); i++)
			{
				int ctype = metaData.getColumnType(i);
				String dbtype = "";
				String tp = "";
				String colname = "";
				//column names are stored in lower case
				colname = metaData.getColumnName(i).toLowerCase();

				switch(ctype)
				{
					case java.sql.Types.DECIMAL: //3
						insertField(new DataSourceFieldImpl(colname,"float",-1,null));
						break;
					case java.sql.Types.NUMERIC: //2
						tp = "float";
						insertField(new DataSourceFieldImpl(colname,tp,-1,null));
						break;
					case java.sql.Types.INTEGER: //4
						insertField(new DataSourceFieldImpl(colname,"integer",-1,null));
						break;
					case java.sql.Types.FLOAT: //6
						insertField(new DataSourceFieldImpl(colname,"float",-1,null));
						break;
					case java.sql.Types.DOUBLE: //8
						insertField(new DataSourceFieldImpl(colname,"float",-1,null));
						break;
					case java.sql.Types.DATE: //91
						insertField(new DataSourceFieldImpl(colname,"datetime",-1,null));
						break;
					case java.sql.Types.TIME: //92
						insertField(new DataSourceFieldImpl(colname,"datetime",-1,null));
						break;
					case java.sql.Types.TIMESTAMP: //93
						insertField(new DataSourceFieldImpl(colname,"datetime",-1,null));
						break;
					case java.sql.Types.VARCHAR: //12
						//this type have size info
						int vsize = metaData.getPrecision(i);
						// Drivers may report no precision; a width of 4 is then assumed, the same
						// as for unlisted types.
						if(vsize<=0)
							vsize = 4;
						insertField(new DataSourceFieldImpl(colname,"String",vsize,null));
						break;
					default:
						insertField(new DataSourceFieldImpl(colname,"string",4,null));
						break;
				}

			}

		}
		catch(SQLException ex)
		{
			throw new SQLException(ex.getMessage());
		}

		//get records
		int i = 0;
		try
		{

			DataSourceRecordFace r = null;
			// The column count is re-read per row, and each row becomes one XmlDataRow keyed by
			// the lower-cased column name so it matches fieldMap.
			while(resultSet.next())
			{
				i++;
				r = new XmlDataRow();
				for(int j = 1; j <= metaData.getColumnCount(); j++)
				{
					String fil1 = metaData.getColumnName(j).toLowerCase();
					String val1 = resultSet.getString(j);

					//check field type:default is string
					DataSourceFieldFace fieldTest = (DataSourceFieldFace)fieldMap.get(fil1);
					try
					{
						if(fieldTest!=null)
						{
							// Nulls are replaced by type: string types give "", integer and float
							// give "0", and any other type, datetime included, gives "1900-01-01".
							// VARCHAR fields are typed "String", which equalsIgnoreCase still
							// matches.
							if(val1==null)
							{
								if(fieldTest.getFieldtype().equalsIgnoreCase("string"))
								{
									val1 = "";
								}
								else
								{
									if(fieldTest.getFieldtype().equalsIgnoreCase("integer"))
									{
										val1 = "0";
									}
									else
									{
										if(fieldTest.getFieldtype().equalsIgnoreCase("float"))
										{
											val1 = "0";
										}
										else
										{
											//empty date
											val1 = "1900-01-01";
										}

									}
								}
							}
							else
							{
								// Non-null date and datetime values go through
								// DataValueUtil.replace with a space and "T", so "2001-02-03
								// 04:05:06" is passed in expecting the ISO form
								// "2001-02-03T04:05:06".
								if(fieldTest.getFieldtype().equalsIgnoreCase("datetime"))
								{
									//convert datetime to string
									val1 = DataValueUtil.replace(val1," ","T");
								}
								else if(fieldTest.getFieldtype().equalsIgnoreCase("date"))
								{
									//convert date to string
									val1 = DataValueUtil.replace(val1," ","T");
								}
							}
						}
					}
					catch(Exception e)
					{
						// Any failure while defaulting or converting one value blanks only that
						// value; the row still loads.
						val1 = "";
					}

					// Conversion and normalisation run on every value, defaulted ones included,
					// and the width is measured after both.
					val1 = DataValueUtil.CodeTran(val1,this.codeFrom,this.codeTo);

					val1 = DataValueUtil.normalizeValue(val1);

					r.setFieldValue(fil1, val1);

					updateFieldWidth(fil1,val1.getBytes().length);

				}

				//let the record expand change the record
				if(recordExpand!=null)
				{
					// The expand object gets this source as DataEngine and may replace the record,
					// so the returned record is the one stored, and widths are measured again
					// because values may have changed.
					recordExpand.DataEngine = this;
					recordExpand.setRecord(r);
					recordExpand.ChangRecord();
					r = recordExpand.getRecord();
					//check again
					updateFieldWidths(r);
				}

				insertRecord(r);

			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// Any failure in the row loop is printed, then rethrown as an SQLException carrying
			// only the message.
			throw new SQLException(ex.getMessage());
		}

	}

	private boolean hasOutput()
	{
		return sourceType!=3;
	}

	private boolean isTypeOne()
	{
		return sourceType==1;
	}

	private DBConnFace createConnFactory()
	{
		// Instantiates the configured factory class reflectively; any failure, including a missing
		// class name, yields null, which execSQL turns into an error only when output is needed.
		String className = ReportInitPathFactory.dbConnFactoryClassName;

		try
		{
			Class clz = Class.forName(className);
			Object obj = clz.newInstance();
			return (DBConnFace)obj;
		}
		catch(Exception dke)
		{
			return null;
		}
	}

	/**
	 * Runs the sql of this datasource and loads its result.
	 * @param paramsface report params
	 * @exception Exception
	 */
	public void execSQL(SysReportsParamsFace paramsface) throws Exception
	{

		// Repeated calls are no-ops once sqlExecuted is set, whichever loader set it; clear it
		// with setExecSQL(false) to run again.
		if(sqlString==null||sqlString.length()<=0)throw new Exception("Can not run a empty storage procedure!");

		if(sqlExecuted)
		{
			//execed already!
			return;
		}

		DBConnFace connFactory = createConnFactory();

		params = paramsface;

		// Set before running so a nested or repeated call does not run the query twice; the outer
		// catch resets it on failure.
		sqlExecuted = true;

		DbQueryRunner runner = null;

		Connection con = null;

		try
		{

			runner = new DbQueryRunner();

			runner.setEncoding(this.altCodeFrom,this.altCodeTo);

			runner.sqlString = sqlString;
			runner.params = this.params;
			runner.config = config;
			runner.typeOne = this.isTypeOne();

			// The SQL is prepared before any connection is taken, so a sourceType 3 source gets
			// its description filled in and returns without touching the database.
			String preparedSql = runner.getPreparedSql();
			sourceDescription = runner.sourceDescription;

			if(ReportLog.debugEnabled)
			{
				ReportLog.log("Prepareing SQL:");
				ReportLog.log("=============================================");
				ReportLog.log(sourceDescription);
				if(ReportLog.verboseEnabled)
				{
					ReportLog.log("              ================               ");
					ReportLog.log(preparedSql);
				}
				ReportLog.log("=============================================");
			}

			if(ReportLog.debugEnabled)ReportLog.log("Datasource coding:" + this.codeFrom + " ->" + this.codeTo);

			if(!hasOutput())
			{
				if(ReportLog.debugEnabled)ReportLog.log("successful to run,already output data.");
				return;
			}

			if(connFactory==null)throw new Exception("There is not active database connect factory,set it in file:sys_report.properties!");

			// A connection is requested only when the context has a softdog; otherwise con stays
			// null and the next line throws.
			if(reportContext.softdog!=null)
				con = connFactory.getConnection(this.databaseConnectionName);

			if(con==null)throw new Exception("Can not get database connection!");
			runner.connection = con;

			DatabaseMetaData metaData = con.getMetaData();
			String dbName = metaData.getDatabaseProductName().toLowerCase();

			ResultSet rs = null;

			if(ReportLog.verboseEnabled)ReportLog.log("Prepareing operate database:" + dbName);

			if(softdogCheck!=0)
			{
				if(reportContext.softdog!=null)
				{
					throw new Exception("Softdog check error:check your softdog setting please,can not find softdog!");
				}
				else
				{
					throw new Exception("Softdog check error:check your softdog setting please,can not find softdog!");
				}

			}

			// The driver's product name, lower-cased, picks the query method by substring, checked
			// in this order: "PostgreSQL" contains "postgres", and "Microsoft SQL Server" contains
			// "sql server". Any unmatched product falls back to querySqlServer.
			if(dbName.indexOf("oracle")!=-1)
			{
				rs = runner.queryOracle();
			}
			else
			{
				if(dbName.indexOf("postgres")!=-1)
				{
					rs = runner.queryPostgres();
				}
				else
				{
					if(dbName.indexOf("interbase")!=-1)
					{
						rs = runner.queryInterbase();
					}
					else
					{
						if(dbName.indexOf("sql server")!=-1)
						{
							rs = runner.querySqlServer();
						}
						else if(dbName.indexOf("mysql")!=-1)
						{
							rs = runner.queryMysql();
						}
						else if(dbName.indexOf("db2")!=-1)
						{
							rs = runner.queryDb2();
						}
						else if(dbName.indexOf("sybase")!=-1)
						{
							rs = runner.querySybase();
						}
						else
						{
							//other databases use the sql server query
							rs = runner.querySqlServer();
						}
					}
				}
			}

			try
			{
				if(ReportLog.debugEnabled)ReportLog.log("Successful to run,prepareing output data.");
				loadRecords(rs);
				if(ReportLog.debugEnabled)ReportLog.log("Successful to output data.");
			}
			catch(Exception ex)
			{
				ReportLog.log("error:");
				// Records half-loaded from a failing result set are dropped before the error
				// reaches the outer catch, which releases the runner and connection.
				recordList.clear();
				throw ex;
			}

			runner.close();
			connFactory.freeConnection(this.databaseConnectionName,con);

		}
		catch(Exception sqlex)
		{
			// The flag is reset so a later call can retry, and the connection is freed here, since
			// the success path's free was skipped.
			sqlExecuted = false;
			runner.close();
			if(connFactory!=null)
				connFactory.freeConnection(this.databaseConnectionName,con);
			throw new Exception(sqlex.getMessage());
		}

	}

	/**
	 * Fields come out in HashMap order, not column order, wrapped in METADATA with an empty PARAMS
	 * element.
	 */
	private StringBuffer FieldstoXml() throws Exception
	{
		StringBuffer fs = new StringBuffer("<METADATA><FIELDS>\n");
		Iterator it = fieldMap.values().iterator();
		Object obj = null;
		String xmlstr = "";
		while(it.hasNext())
		{
			obj = it.next();
			if(obj instanceof DataSourceFieldFace)
			{
				xmlstr = ((DataSourceFieldFace)obj).toXml();
			}
			else
			{
				xmlstr = "";
			}
			fs.append(xmlstr);
			fs.append("\n");
		}

		fs.append("</FIELDS><PARAMS/></METADATA>");

		fs.append("\n");
		return fs;
	}

	private void RecordstoXml(OutputStream os) throws Exception
	{
		String strRow = "<ROWDATA>";

		os.write(strRow.getBytes());
		Iterator iv = recordList.iterator();
		String xmlstring = "";
		Object obj = null;

		if(ReportLog.verboseEnabled)ReportLog.log("==========Out Data Begin=============");

		while(iv.hasNext())
		{
			obj = iv.next();
			if(obj instanceof DataSourceRecordFace)
			{
				xmlstring = ( (DataSourceRecordFace) obj).toXml();
			}
			else
			{
				xmlstring = "";
			}
			strRow = xmlstring;
			// Rows are encoded as GB2312 to match the declaration in the header, while the opening
			// and closing tags use the default charset.
			os.write(strRow.getBytes("GB2312"));

			if(ReportLog.verboseEnabled)ReportLog.log(strRow);
		}

		if(ReportLog.verboseEnabled)ReportLog.log("==========Out Data   End=============");

		strRow = "</ROWDATA>";
		os.write(strRow.getBytes());
	}

	public boolean SourceDataToXml(OutputStream os) throws Exception
	{
		// A sourceType 3 source writes nothing and reports false; every other case returns true.
		if(!hasOutput())return false;

		//data loaded from an xml file is written as it is
		if(loadMode==2)
		{
			if(xmlBuffer!=null)
			{
				// Writes back the file bytes read by loadFromXmlFile; if that load failed
				// part-way, only the part read is written.
				os.write(xmlBuffer.toString().getBytes("ISO-8859-1"));
			}
		}
		else
		{
			xmlBuffer = new StringBuffer("<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"yes\"?><DATAPACKET Version=\"2.0\">\n");

			StringBuffer xmlBuffer2 = new StringBuffer("");

			//output fields
			xmlBuffer2.append(FieldstoXml().toString());
			xmlBuffer2.append("\n");

			xmlBuffer.append(xmlBuffer2);
			// Header and fields are written before rows so that RecordstoXml can stream each row
			// straight to the stream.
			os.write(xmlBuffer.toString().getBytes("GB2312"));
			xmlBuffer = new StringBuffer("");

			//output records
			RecordstoXml(os);

			xmlBuffer.append("</DATAPACKET>");
			os.write(xmlBuffer.toString().getBytes());

			if(ReportLog.debugEnabled)ReportLog.log("Successful to output data to :OutputStream");

		}

		return true;
	}

	public StringBuffer SourceToXml()
	{
		StringBuffer tmpBuffer = new StringBuffer("<DataSource SourceName=\"");
		// A null name or parent is appended as the text "null".
		tmpBuffer.append(this.sourceName);
		tmpBuffer.append("\" SourceInstanceName=\"");
		tmpBuffer.append(this.getSourceInstanceName());
		tmpBuffer.append("\" Type=\"");
		tmpBuffer.append(String.valueOf(this.sourceType));
		tmpBuffer.append("\" ParentSourceName=\"");
		tmpBuffer.append(this.parentSourceName);

		tmpBuffer.append("\" >");

		tmpBuffer.append("<SourceDesc>");
		BASE64Encoder encoder = new BASE64Encoder();
		String iSql = this.sqlString;
		if(iSql == null)
			iSql = "";
		// Normal sources carry their SQL base64-encoded; sourceType 3 sources carry the runner's
		// description instead, falling back to the SQL when execSQL has not set one.
		if(this.hasOutput())
			iSql = encoder.encodeBuffer(iSql.getBytes());
		else
		{
			if(sourceDescription==null)
				sourceDescription = iSql;
			iSql = encoder.encodeBuffer(sourceDescription.getBytes());
		}

		tmpBuffer.append(iSql);
		tmpBuffer.append("</SourceDesc>");

		tmpBuffer.append("<MastSource MastSourceName=\"");
		tmpBuffer.append(this.mastSourceName);
		tmpBuffer.append("\" MastIndexName=\"");
		tmpBuffer.append(this.mastIndexName);
		tmpBuffer.append("\" DetailIndexName=\"");
		tmpBuffer.append(this.detailIndexName);
		tmpBuffer.append("\" />");

		tmpBuffer.append("</DataSource>");

		return tmpBuffer;
	}

	public boolean isExecSQL()
	{
		return this.sqlExecuted;
	}

	public void setExecSQL(boolean b)
	{
		this.sqlExecuted = b;
	}

	public String toString()
	{
		if(sourceName!=null&&sourceName.length()>0)
		{
			// Lower-casing is stored back into sourceName, so after the first call every use of
			// the name, such as SourceToXml, sees the lower-case form.
			sourceName = sourceName.toLowerCase();
		}
		return sourceName;
	}

	public DataSourceUserExpand getDataSourceExpandClass()
	{
		return this.dataSourceExpand;
	}

	public void setDataSourceExpandClass(DataSourceUserExpand expand)
	{
		this.dataSourceExpand = expand;
	}

	public void setExpandClass(String className)
	{
		if(ReportLog.verboseEnabled)ReportLog.log("Seting datasource or record expend:" + className);

		// A null or unloadable class name, or a class without a public no-argument constructor, is
		// silently ignored, leaving both expand fields as they were.
		try
		{
			Class clz = Class.forName(className);
			Object obj = clz.newInstance();
			if(obj instanceof DataSourceUserExpand)
			{
				this.dataSourceExpand = (DataSourceUserExpand)obj;
			}
			if(obj instanceof ReportRecordChange)
			{
				this.recordExpand = (ReportRecordChange)obj;
			}
		}
		catch(Exception e)
		{
		}

	}

	public void setRecordExpand(ReportRecordChange exp)
	{
		this.recordExpand = exp;
	}

	public ReportRecordChange getRecordExpand()
	{
		return this.recordExpand;
	}

	public void setChartsetEncode(String from,String to,int mode)
	{
		// Mode 1 converts each loaded value; mode 2 is handed to the query runner; any other mode
		// changes nothing.
		if(mode==1)
		{
			this.codeFrom = from;
			this.codeTo = to;
		}
		else if(mode==2)
		{
			this.altCodeFrom = from;
			this.altCodeTo = to;
		}
	}

	public String getDatabaseConnectionName()
	{
		return this.databaseConnectionName;
	}

	public HashMap getDataSourceFields()
	{
		// Returns the live map, keyed by lower-case field name, so changes made by callers affect
		// this source.
		return this.fieldMap;
	}

}

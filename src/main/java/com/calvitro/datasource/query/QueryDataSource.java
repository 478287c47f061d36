/*
 * Holds one report data source built from a SQL query: a map of field descriptors keyed by
 * lowercase name and a list of row records. The data comes from execSQL, which evaluates the SQL
 * through a QueryRunner and queries a pooled connection, or from loadFromResultSet, or, as raw
 * text, from loadFromXmlFile. Loading a result set registers one field per column from its JDBC
 * type, then copies each row as strings with defaults for nulls and lets a record-change extension
 * rewrite it. Each field's width grows to the longest byte length seen. The sqlExecuted flag keeps
 * a successful load from repeating, and failures reset it. SourceDataToXml writes a DATAPACKET of
 * field metadata and rows to a stream, and SourceToXml describes the source itself with its SQL
 * Base64-encoded.
 */
package com.calvitro.datasource.query;

import com.calvitro.maxdesigner.log.DebugLog;
import com.calvitro.maxdesigner.command2.DataSourceManager;
import com.calvitro.maxdesigner.command2.DataSourceDefinition;
import com.calvitro.Oo0o000o0000o0O0OO0oo0.OoOooOOooOO00oo0o00o00.StringUtil;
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
 * a db QueryDataSource.
 * 一个基于SQL查询结果数据集的报表数据源类
 */
public class QueryDataSource implements DataSourceFace {
	
	protected String title = null;
	
	/**
	 * Keys are lowercase field names; insertField replaces any entry under the same key, so a
	 * duplicate column name keeps only the last descriptor.
	 */
	private HashMap fields = new HashMap();		//数据源字段集合
	private Vector records = new Vector();		//数据源记录集合
	private String sqlString = null;			//数据源查询SQL字符串
	private String preparedSql = null;			//经评估后的查询SQL字符串
	private String sourceName = null;			//数据源名称
	/**
	 * Set before loading starts and reset to false when a database load fails; execSQL returns at
	 * once while it is true, so a successful load is not repeated unless setExecSQL(false) clears
	 * it.
	 */
	private boolean sqlExecuted = false;		//数据源SQL字符串是否评估执行标志
	private SysReportsParamsFace params = null;	//计算出来的查询参数
	private String sourceInstanceName = "";		//该数据源查询的实例别名
	
	private ReportRecordChange recordChange = null;	//记录扩展实例
	private DataSourceUserExpand expandClass = null;//数据源扩展实例

	private int sourceType = 0;			//数据源类型
	private String parentSourceName = null;	//数据源所属源树的父节点数据源名称.

	private String masterSourceName = "";
	private String masterIndexName = "";
	private String detailIndexName = "";

	private DataSourceDefinition definition = null;	//该数据源定义的包装.

	/**
	 * Mode 2 makes SourceDataToXml copy xmlBuffer verbatim instead of serializing fields and
	 * records.
	 */
	private int loadMode = 0; //0-未装载,1-数据库,2-文件

	/**
	 * Stays 0 when the manager has no softdog; otherwise it is getReportState()+5, so execSQL goes
	 * on only when that state is exactly -5.
	 */
	private int softdogCheck = 0;	//软狗核查标识,非零-不能执行.
	/**
	 * Holds the file text in file mode; in other modes SourceDataToXml overwrites it as a scratch
	 * buffer.
	 */
	private StringBuffer xmlBuffer = null;	//文件模式缓存
	/**
	 * shouldOutputData treats every value except 3 as outputting data; isResultSetMode is true
	 * only for 1, and that flag is handed to QueryRunner.resultSetMode.
	 */
	private int outputMode = 1;		//输出模式,3-不输出数据,默认1

	/**
	 * The db pair converts each value read in loadResultSet and the xml pair is handed to
	 * QueryRunner.setCharset; setChartsetEncode sets both.
	 */
	private String dbCharsetFrom = null;
	private String dbCharsetTo = null;
	private String xmlCharsetFrom = null;
	private String xmlCharsetTo = null;

	private DataSourceManager manager = null;

	/**
	 * Key for connection lookup and release; the constructor overwrites this default with the
	 * definition's connection name.
	 */
	private String connectionName = "default";	//数据库连接名称
	/**
	 * Stays 0 until setDataSourceQueryTimeOut gets a positive value; it is copied to the runner
	 * before evaluation.
	 */
	private int queryTimeOut = 0;			//数据源SQL最大执行时间
	/**
	 * Second lookup key, used together with connectionName when the factory finds no connection by
	 * connection name alone.
	 */
	private String datasourceName = null;	//指定的数据源名称

	/**
	 * Creates a data source from its definition.
	 */
	public QueryDataSource(String datasourceName, DataSourceDefinition definition){
		// A null definition leaves every field at its default, including a null sqlString, so a
		// later execSQL throws on the empty SQL.
		if (definition == null) return;

		//取得数据源定义
		this.datasourceName = datasourceName;
		this.definition = definition;				//数据源定义实例
		this.sqlString = definition.getSqlString();	//SQL语句
		this.sourceName = definition.getSourceName();
		this.sourceInstanceName = definition.getSourceInstanceName();
		// setExpandClass loads the named class by reflection and can fill both expandClass and
		// recordChange when one instance implements both interfaces.
		this.setExpandClass(definition.getExpandClassName());		//扩展类名
		this.sourceType = definition.getSourceType();
		this.parentSourceName = definition.getParentSourceName();
		this.masterSourceName = definition.getMasterSourceName();
		this.masterIndexName = definition.getMasterIndexName();
		this.detailIndexName = definition.getDetailIndexName();

		this.connectionName = definition.getConnectionName();

		if (DebugLog.debug) DebugLog.log("Initializeing datasource:" + definition.getSourceName());
		this.manager = DataSourceManager.getInstance();
		// The manager is looked up here once and reused by execSQL to decide whether a connection
		// is requested at all.
		if (manager.softdog != null) this.softdogCheck = manager.softdog.getReportState() +5;
	}

	//=============================================================
	// methods for fields
	//=============================================================
	/**
	 * insert a field into the collection
	 * @param field DataSourceFieldFace
	 */
	public void insertField(DataSourceFieldFace field){
		// Lowercasing here matches the lowercase keys used by loadResultSet and updateFieldWidth,
		// so ORDER_ID and order_id share one entry.
		String intrinsic = field.getFieldname();
		intrinsic = intrinsic.toLowerCase();
		DataSourceFieldFace existing =(DataSourceFieldFace)this.fields.get(intrinsic);
		if(existing!=null) this.fields.remove(intrinsic);
		this.fields.put(intrinsic,field);
	}

	/**
	 * 私有方法,取得并改变字段最大长度
	 * @param fieldname String
	 * @param len int
	 */
	private void updateFieldWidth(String fieldname,int len){
		// Widths only grow: with a stored width of 4, a length of 10 sets 10, and a later 6 leaves
		// it at 10. Unknown names are ignored.
		fieldname = fieldname.toLowerCase();
		DataSourceFieldFace field = (DataSourceFieldFace)fields.get(fieldname);
		if(field!=null){
			if(len > field.getFieldwidth()){
				field.setFieldwidth(len);
			}
		}
	}

	/**
	 * 私有方法,检测并改变当前行字段长度
	 * @param record DataSourceRecordFace
	 */
	private void updateFieldWidths(DataSourceRecordFace record){
		// Each known field is measured against the record, and a missing value counts as length 0,
		// so such a field never grows from this record.
		Iterator iterator = fields.keySet().iterator();
		while(iterator.hasNext()){
			String fieldName = (String)iterator.next();
			String str = record.getFieldValue(fieldName);
			if(str==null)
				str="";
			// Length is in bytes of the platform default charset, so under a GBK default two
			// Chinese characters measure 4.
			updateFieldWidth(fieldName,str.getBytes().length);
		}
	}

	//=============================================================
	// methods for records
	//=============================================================
	/**
	 * insert a record into the collection.
	 * @param record DataSourceRecordFace
	 */
	public void insertRecord(DataSourceRecordFace record){
		// Rows keep arrival order, which is the order RecordstoXml writes them.
		this.records.add(record);
		updateFieldWidths(record);
	}

	public String getSQLString(){
		return sqlString;
	}

	/**
	 * 设置数据源查询语句.
	 * @param sourcename String
	 * @param sql String
	 */
	public void setSQLString(String sourcename,String sql){
		this.sourceName = sourcename;
		this.sqlString = sql;
	}

	/**
	 * 设置数据源查询语句(仅当前数据源)
	 * @param sql  String
	 */
	public void setSQLString(String sql){
		this.sqlString = sql;
	}

	/**
	 * 设置当前数据源查询实例别名
	 * @param name String
	 */
	public void setSourceInstanceName(String name){
		if(name==null) return;
		sourceInstanceName = name;
	}

	/**
	 * 取得当前数据源查询实例别名,若未设置,则取查询定义别名
	 * @return String
	 */
	public String getSourceInstanceName(){
		// An empty alias counts as unset and falls back to the definition's source name;
		// setSourceInstanceName ignores null but accepts the empty string, which brings this
		// fallback back.
		if ((sourceInstanceName!=null)&&(sourceInstanceName.length()>0)) return sourceInstanceName;
		else return sourceName;
	}

	/**
	 * load the fields and records from the provided result set.
	 * @param rs ResultSet
	 */
	public void loadFromResultSet(ResultSet rs){
		if(rs==null) return;

		try{
			// On failure only the records are cleared and the flag reset; field descriptors
			// already registered stay in the map, and the error is logged rather than thrown.
			loadMode = 1;
			sqlExecuted = true;
			loadResultSet(rs);
		}catch(Exception e){
			sqlExecuted = false;
			records.clear();
			DebugLog.log("Load data error:"+e);
		}
	}

	/**
	 * load the data of an XML file into the file mode buffer.
	 * @param filepathname String,e.g. templates/template.xml
	 */
	public void loadFromXmlFile(String filepathname){
		if(filepathname==null) return;

		try{
			// The file is kept as text, not parsed into fields or records. The flag is set before
			// the file is opened and the catch does not reset it, so execSQL still returns early
			// after a failed read.
			loadMode = 2;
			this.sqlExecuted = true;
			xmlBuffer = new StringBuffer("");

			FileInputStream ins = new FileInputStream(filepathname);	//打开数据文件
			DataInputStream dis = new DataInputStream(ins);

			try{
				String tmp = null;
				while((tmp=dis.readLine())!=null) xmlBuffer.append(tmp);
			}finally{
				dis.close();
			}

		}catch(Exception e){
			DebugLog.log("Load data error:"+e);
		}
	}

	/**
	 * 取得该数据源数据的输出模式
	 * @return int 输出模式
	 */
	public int getOutputMode(){
		return outputMode;
	}

	public void setOutputMode(int m){
		outputMode = m;
	}

	private void loadResultSet(ResultSet resultSet) throws Exception{
		    if(resultSet==null) throw new Exception("Can not get deferent result,check your program please!");

            //获取字段描述信息
            ResultSetMetaData metaData=null;
            try{
                metaData=resultSet.getMetaData();

                // Pass one registers every column before any row is read, so the null handling in
                // pass two can look up each column's type.
                for(int counter=1;counter<=metaData.getColumnCount();counter++){
                    int columntype=metaData.getColumnType(counter);
                    String pattern="";
                    String type="";
                    String name="";

                    name=metaData.getColumnName(counter).toLowerCase();
                    // VARCHAR keeps its precision as width, or 4 if that is not positive. NUMERIC,
                    // DECIMAL, FLOAT and DOUBLE become float, INTEGER becomes integer, and TIME,
                    // DATE and TIMESTAMP become datetime, all with width -1. Any other type, CHAR
                    // and BIGINT included, becomes string with width 4.
                    switch(columntype){
                        case Types.VARCHAR://nvarchar,varchar
                            int width=metaData.getPrecision(counter);
                            if(width<=0)width=4;
                            // The type name is "String" here but "string" in the default branch;
                            // the null handling compares with equalsIgnoreCase, so both match.
                            insertField(new FieldDescriptor(name,"String",width,null));
                            break;

                        case Types.NUMERIC://numeric(n)
                            insertField(new FieldDescriptor(name,"float",-1,null));
                            break;

                        case Types.DECIMAL://decimal(a,b)
                            insertField(new FieldDescriptor(name,"float",-1,null));
                            break;

                        case Types.FLOAT://float
                            insertField(new FieldDescriptor(name,"float",-1,null));
                            break;

                        case Types.DOUBLE://double
                            insertField(new FieldDescriptor(name,"float",-1,null));
                            break;

                        case Types.INTEGER://int
                            insertField(new FieldDescriptor(name,"integer",-1,null));
                            break;

                        case Types.TIME://time
                            insertField(new FieldDescriptor(name,"datetime",-1,null));
                            break;

                        case Types.DATE://date
                            insertField(new FieldDescriptor(name,"datetime",-1,null));
                            break;

                        case Types.TIMESTAMP://datetime
                            insertField(new FieldDescriptor(name,"datetime",-1,null));
                            break;

                        default:
                            insertField(new FieldDescriptor(name,"string",4,null));
                    }
                }
            }catch(SQLException e){
            	throw new SQLException(e.getMessage());
            }

            //获取字段值
            int c=0;
            try {
            	DataSourceRecordFace record=null;

                while(resultSet.next()){
                    c++;
                    	// Pass two builds one record per row, with every column value stored as a
                    	// string under its lowercase name.
                    	record=new DataSourceRecord();
                        for (int i = 1; i <= metaData.getColumnCount(); i++) {
                            String name = metaData.getColumnName(i).toLowerCase();

                            String str = resultSet.getString(i);

                            //按照字段类型检测是否为null
                            DataSourceFieldFace f=(DataSourceFieldFace) fields.get(name);

							try {
								// Null defaults depend on the descriptor type: string gives "",
								// integer and float give "0", and any other type gets the fixed
								// date literal. Non-null datetime or date values have their spaces
								// replaced by T. A column with no descriptor passes through
								// unchanged, and any exception here leaves the value empty.
								if(f!=null)if (str == null) {
									if (f.getFieldtype().equalsIgnoreCase("string")) {
										str = "";
									} else if (f.getFieldtype().equalsIgnoreCase("integer")) {
										str = "0";
									} else if (f.getFieldtype().equalsIgnoreCase("float")) {
										str = "0";
									} else {
										str = "1900-01-01";
									}
								}else if(f.getFieldtype().equalsIgnoreCase("datetime")||f.getFieldtype().equalsIgnoreCase("date")) {
									//日期与时间之间的空格替换为T
									str = StringUtil.replaceString(str," ","T");
								}
							} catch (Exception e) {
								str="";
							}
                            str = StringUtil.CodeTran(str,this.dbCharsetFrom,this.dbCharsetTo);
                            str = StringUtil.normalizeValue(str);
                            record.setFieldValue(name,str);
                            // Width is measured after the defaults and conversions, so a null
                            // integer counts 1 byte for its "0".
                            updateFieldWidth(name,str.getBytes().length);
                        }

                        // The extension gets this data source and the row and may return a
                        // different record object, which is what gets stored. Widths are measured
                        // again because the extension can lengthen values.
                        if(this.recordChange!=null){	//记录扩展类修改当前记录
                        	this.recordChange.DataEngine = this;
                        	this.recordChange.setRecord(record);
                        	this.recordChange.ChangRecord();
                        	record = this.recordChange.getRecord();
                        	updateFieldWidths(record);
                        }
                        // insertRecord measures all field widths once more before the row is
                        // appended.
                        insertRecord(record);
                }
            }catch(Exception e){
            	e.printStackTrace();
                throw new SQLException(e.getMessage());
            }
	}

	/**
	 * 判断是否需要输出数据
	 * @return boolean
	 */
	private boolean shouldOutputData(){
		return (this.outputMode!=3);
	}
	private boolean isResultSetMode(){
		return (this.outputMode==1);
	}

	/**
	 * Creates the class named by ReportInitPathFactory.connectionFactoryClass on each call, using
	 * its no-argument constructor. Any failure yields null, which execSQL reports as a missing
	 * factory only after the SQL has been evaluated.
	 */
	private DBConnFace newConnectionFactory(){
	   String classname = ReportInitPathFactory.connectionFactoryClass;
       try {
            Class onmyconnectionfactory = Class.forName(classname);
            Object obj = onmyconnectionfactory.newInstance();
            return (DBConnFace)obj;
        }catch (Exception e) {
	   }
       return null;
	}

	/**
	 * 从数据库执行SQL语句,将查询结果映射到Vector对象.
	 * @param params SysReportsParamsFace	//脚本执行需要的参数
	 */
	public void execSQL(SysReportsParamsFace params)throws Exception{
		// The empty-SQL check comes before the executed-flag check, so empty SQL throws even after
		// a file or result set was loaded.
		if((this.sqlString==null)||(this.sqlString.length()<=0))throw new Exception("Can not run a empty storage procedure!");
		if(this.sqlExecuted) return;

		//取得数据库连接工厂类
		DBConnFace connFactory = newConnectionFactory();

		this.params = params;
		// Marked executed before running, so a second call after a successful run returns at once;
		// the catch below resets the flag on every failure.
		this.sqlExecuted = true;

		//数据库连接及查询执行可选项
		QueryRunner runner = null;
		Connection icon = null;

		try{
			runner = new QueryRunner();
			runner.setCharset(this.xmlCharsetFrom, this.xmlCharsetTo);	//charator set

			//执行前,查询处理
			runner.sqlString = this.sqlString;
			runner.params = this.params;	//参数设置
			runner.queryTimeOut = this.queryTimeOut;	//最大执行查询时间(秒)
			runner.definition = this.definition;	//数据源定义
			runner.resultSetMode = isResultSetMode();

			// evalSql returns the evaluated text, which is logged only in verbose mode, and leaves
			// the prepared form in runner.preparedSql; SourceToXml encodes that form when data is
			// not output.
			String evalsql = runner.evalSql();
			this.preparedSql = runner.preparedSql;

            if(DebugLog.debug){
            	DebugLog.log("Prepareing SQL:");
            	DebugLog.log("=============================================");
                DebugLog.log(this.preparedSql);
                if(DebugLog.verbose){
                	DebugLog.log("              ================               ");
                	DebugLog.log(evalsql);
                }
                DebugLog.log("=============================================");
            }

            if(DebugLog.debug)
            	DebugLog.log("Datasource coding:" + this.dbCharsetFrom+ " ->" +this.dbCharsetTo);

    		//当前数据源SQL执行模式
            if(!shouldOutputData()){	//该数据源不需要输出数据到结果集,直接返回.
                if(DebugLog.debug)
            		DebugLog.log("successful to run,already output data.");
            	return;
            }

			//建立数据库连接
            if (connFactory != null) {
            	// A connection is requested only when the manager has a softdog; otherwise icon
            	// stays null and the check below throws.
            	if (this.manager.softdog != null) {
	                icon = connFactory.getConnection(this.connectionName);
	                if(icon==null)	//按数据源名称和连接名称再取连接
	                	icon = connFactory.getConnection(this.datasourceName,this.connectionName);
            	}
            }else
            	throw new Exception("There is not active database connect factory,set it in file:sys_report.properties!");

            if(icon==null)
            	throw new Exception("Can not get database connection!");

            //进行数据库操作.
			runner.connection = icon;
            DatabaseMetaData dbmeta = icon.getMetaData();
            String dbname=dbmeta.getDatabaseProductName();
            dbname=dbname.toLowerCase();

            ResultSet rs = null;
            if (DebugLog.verbose)
            	DebugLog.log("Prepareing operate database:"+dbname);

			// The softdog value from the constructor is checked only once a connection is open;
			// both branches throw the same message, and the catch releases the connection.
			if(this.softdogCheck!=0){				//dogCheck,
				if (this.manager.softdog != null)
					throw new Exception("Softdog check error:check your softdog setting please,can not find softdog!");
				else
					throw new Exception("Softdog check error:check your softdog setting please,can not find softdog!");
			}

			// The product name is matched as a lowercase substring in this order, so the first
			// match wins, and an unrecognised database takes the SQL Server path.
			if (dbname.indexOf("oracle")!=-1) {
				rs = runner.queryOracle();
			} else if (dbname.indexOf("postgres")!=-1) {
				rs = runner.queryPostgres();
			} else if (dbname.indexOf("interbase")!=-1) {
			    rs = runner.queryInterbase();
			} else if (dbname.indexOf("sql server")!=-1) {
			    rs = runner.querySqlServer();
			} else if (dbname.indexOf("mysql")!=-1) {
			    rs = runner.queryMysql();
			} else if (dbname.indexOf("db2")!=-1) {
			    rs = runner.queryDb2();
			} else if (dbname.indexOf("sybase")!=-1) {
			    rs = runner.querySybase();
			} else {
				rs = runner.querySqlServer();
			}

			try{
				if(DebugLog.debug)
					DebugLog.log("Successful to run,prepareing output data.");
				loadResultSet(rs);
				if(DebugLog.debug)
					DebugLog.log("Successful to output data.");
			}catch(Exception e){DebugLog.log("error:"+e); throw e;}
			// On success the runner is closed and the connection is released under both key forms,
			// the same release the catch block performs.
			runner.close();

			if(connFactory!=null){
				connFactory.freeConnection(this.connectionName,icon);	//close conn
				connFactory.freeConnection(this.datasourceName,this.connectionName,icon);
			}

		}catch(Exception e){
			// Failure clears the executed flag so the query can run again, and the exception is
			// rethrown with only its message.
			this.sqlExecuted = false;
			if(runner!=null)runner.close();
			if(connFactory!=null){
				connFactory.freeConnection(this.connectionName,icon);	//close conn
				connFactory.freeConnection(this.datasourceName,this.connectionName,icon);
			}
			throw new Exception(e.getMessage());
		}
   	}

	//=============================================================
	// methods for output
	//=============================================================
	/**
	 *转换 fields 数据结构为 XML 字符串形式, 该方法为内部方法.
	 * @return StringBuffer
	 */
	private StringBuffer FieldstoXml()throws Exception{
		// Fields are written in HashMap iteration order, not column order; a value that is not a
		// descriptor adds an empty line, and PARAMS is always empty.
		StringBuffer xml = new StringBuffer("<METADATA><FIELDS>\n");
		Iterator iterator = fields.values().iterator();
		Object object = null;
		String data = "";
		while(iterator.hasNext()){
			object = iterator.next();
			if(object instanceof DataSourceFieldFace){
				data = ((DataSourceFieldFace)object).toXml();
			}else data ="";
			xml.append(data);
			xml.append("\n");
		}
		xml.append("</FIELDS><PARAMS/></METADATA>");
		xml.append("\n");
		return xml;
	}

	/**
	 *转换 records 数据结构为 XML 字符串形式并写入输出流, 该方法为内部方法.
	 * @param os OutputStream
	 */
	private void RecordstoXml(OutputStream os, String encoding)throws Exception{
		// Row XML uses the given encoding, while the ROWDATA tags use the platform default, which
		// gives the same bytes for these ASCII-only tags.
		String data ="<ROWDATA>";
		os.write(data.getBytes());
		Iterator iterator = records.iterator();
		String xml = "";
		Object object = null;
		if(DebugLog.verbose) DebugLog.log("==========Out Data Begin=============");
		while(iterator.hasNext()){
			object = iterator.next();
			if(object instanceof DataSourceRecordFace){
				xml = ((DataSourceRecordFace)object).toXml();
			}else xml = "";
			data = xml;
			os.write(data.getBytes(encoding));
			if(DebugLog.verbose) DebugLog.log(data);
		}
		if(DebugLog.verbose) DebugLog.log("==========Out Data   End=============");
		data = "</ROWDATA>";
		os.write(data.getBytes());
	}

	/**
	 * 转换数据集为客户端数据包格式并写入输出流.
	 * @return boolean
	 */
	public boolean SourceDataToXml(OutputStream os) throws Exception {
		// Returns false only for output mode 3. In file mode the buffer is written as ISO-8859-1,
		// one byte per char, and true is returned even if there is no buffer and nothing was
		// written.
		if(!shouldOutputData()) return false;

		if(this.loadMode==2){	//文件模式数据拷贝返回
			if(xmlBuffer!=null)
				os.write(this.xmlBuffer.toString().getBytes("ISO-8859-1"));
			return true;
		}

		// An unset xmlEncoding falls back to GB2312, and the same name goes into the XML
		// declaration and encodes the header and the rows.
		String encoding = ReportInitPathFactory.xmlEncoding;
        if ((encoding == null) || (encoding.length() <= 0))
            encoding = "GB2312";
		xmlBuffer = new StringBuffer("<?xml version=\"1.0\" encoding=\"" +
		                             encoding +
                                     "\" standalone=\"yes\"?>" +
                                     "<DATAPACKET Version=\"2.0\">\n");

		StringBuffer message = new StringBuffer("");

		//for fields
		message.append(FieldstoXml().toString());
		message.append("\n");
		xmlBuffer.append(message);

		os.write(this.xmlBuffer.toString().getBytes(encoding));

		// xmlBuffer is reused as scratch, so after this call it holds only the closing tag, not
		// the header.
		xmlBuffer = new StringBuffer("");
		//for records
		RecordstoXml(os, encoding);
		xmlBuffer.append("</DATAPACKET>");
		os.write(xmlBuffer.toString().getBytes());	//直接写入输出流
		if(DebugLog.debug) DebugLog.log("Successful to output data to :OutputStream");
		return true;
	}

	/**
	 *转换 Datasource 数据结构为 XML 字符串形式.
	 * @return StringBuffer
	 */
	public StringBuffer SourceToXml(){
		// A null sourceName or parentSourceName is appended as the text null.
		StringBuffer xml = new StringBuffer("<DataSource SourceName=\"");

		xml.append(this.sourceName);
		xml.append("\" SourceInstanceName=\"");
		xml.append(getSourceInstanceName());
		xml.append("\" Type=\"");
		xml.append(sourceType);
		xml.append("\" ParentSourceName=\"");
		xml.append(parentSourceName);
		xml.append("\" >");

		xml.append("<SourceDesc>");
		BASE64Encoder encoder = new BASE64Encoder();
		String data = this.sqlString;
		if (data == null) data = "";

    	// When data is output, the raw SQL is encoded. Otherwise the prepared SQL from execSQL is
    	// used; if it was never evaluated, the raw SQL is stored as preparedSql and encoded.
    	// encodeBuffer adds line breaks to its output.
    	if (shouldOutputData())
	    	data = encoder.encodeBuffer(data.getBytes());
	    else {
            if(this.preparedSql==null) this.preparedSql = data;
            data = encoder.encodeBuffer(this.preparedSql.getBytes());
    	}
    	xml.append(data);
		xml.append("</SourceDesc>");

		xml.append("<MastSource MastSourceName=\"");
		xml.append(this.masterSourceName);
		xml.append("\" MastIndexName=\"");
		xml.append(this.masterIndexName);
		xml.append("\" DetailIndexName=\"");
		xml.append(this.detailIndexName);
		xml.append("\" />");

		xml.append("</DataSource>");

		return xml;
	}

	/**
	 * 判断是否已经运行过sql语句
	 * @return boolean
	 */
	public boolean isExecSQL(){
		return this.sqlExecuted;
	}

	/**
	 * 设置数据源SQL执行完毕标识,不再执行
	 * @param b boolean
	 */
	public void setExecSQL(boolean b){
		this.sqlExecuted = b;
	}

	/**
	 * 取得当前数据源的名称
	 * @return String
	 */
	public String toString(){
		// This also lowercases the stored sourceName, so later fallbacks in getSourceInstanceName
		// and SourceToXml see the lowercase name.
		if((this.sourceName!=null)&&(this.sourceName.length()>0))
			this.sourceName = this.sourceName.toLowerCase();
		return this.sourceName;
	}

	/**
	 * 取得当前数据源的扩展类
	 * @return DataSourceUserExpand
	 */
	public DataSourceUserExpand getDataSourceExpandClass(){
		return expandClass;
	}

	/**
	 * 设置当前数据源扩展类
	 * @param expand DataSourceUserExpand
	 */
	public void setDataSourceExpandClass(DataSourceUserExpand expand){
		expandClass = expand;
	}

	public void setExpandClass(String classname){
        if (DebugLog.verbose)
        	DebugLog.log("Seting datasource or record expend:" +
                             classname);
        // A null or unknown name, or a class without a public no-argument constructor, is silently
        // ignored and leaves both extensions unchanged.
        try {
            Class recordchange = Class.forName(classname);
            Object obj = recordchange.newInstance();
            if (obj instanceof DataSourceUserExpand)
            	this.expandClass = (DataSourceUserExpand) obj;
            if (obj instanceof ReportRecordChange)
                this.recordChange = (ReportRecordChange) obj;
        }catch (Exception e) {
	   	}
	}

	public void setRecordExpand(ReportRecordChange change){
		recordChange = change;
	}
	public ReportRecordChange getRecordExpand(){
		return recordChange;
	}

	/**
	 * Type 1 sets the pair that converts each database value in loadResultSet, type 2 the pair
	 * given to QueryRunner; any other type is ignored.
	 */
	public void setChartsetEncode(String from,String to,int type){
		if(type==1){
			this.dbCharsetFrom = from;
			this.dbCharsetTo = to;
		}else if(type==2){
			this.xmlCharsetFrom = from;
			this.xmlCharsetTo = to;
		}
	}

	public String getDatabaseConnectionName(){
		return this.connectionName;
	}

	/**
	 * Returns the live map, so changes by callers affect width tracking and the XML output.
	 */
	public HashMap getDataSourceFields(){
		return fields;
	}

	public int getDataSourceQueryTimeOut(){
		return queryTimeOut;
	}

	public void setDataSourceQueryTimeOut(int tmo){
		// Zero or negative values are ignored, so once a timeout is set it cannot go back to 0
		// through this method.
		if(tmo>0)
			this.queryTimeOut = tmo;
	}

}

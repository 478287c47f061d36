/*
 * Holds one report data source's field definitions and records. It fills them from a JDBC result
 * set, from running the configured SQL through a ProcedureExecutor, or from the raw text of an XML
 * file, and writes them back out as an XML data packet. The constructor copies settings from a
 * DataRecord. execSQL gets a connection from a factory class named in ReportInitPathFactory and
 * picks an executor call by database product name. readResultSet then builds FieldDef entries and
 * RecordData rows, filling nulls, recoding and escaping values, and tracking field widths. The
 * sqlExecuted flag makes loading happen once until it is reset or a load fails.
 */
package com.calvitro.datasource4;

import com.calvitro.license.CodecUtils;
import com.calvitro.report.console.ReportLogger;
import com.calvitro.Oo0O0oo0Oo000oOooo0Oo0.reports.DataRecord;
import com.calvitro.Oo0O0oo0Oo000oOooo0Oo0.reports.ReportSyncManager;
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
 * 报表数据源类
 * <p>
 * 报表数据源类,该类的实例负责保存报表的数据.
 * 数据源类在执行{@link #execSQL(SysReportsParamsFace paramsFace)}方法后，
 * 内部包含有报表最后一次执行查询产生的数据及字段信息,并可将自己的内容转换为XML数据.
 */
public class SqlDataSource implements DataSourceFace {
	
	protected String storageName = null;

    /** Hash表 ，包含该数据源的所有字段,以小写字段名为键*/
    private HashMap fieldMap = new HashMap();

    /**数据源记录集合*/
    private Vector records = new Vector();

    /**执行数据查询SQL语句*/
    private String sqlString = null;

    /**执行器准备后的SQL语句*/
    private String executedSql = null;
    
    /**数据源名称*/
    private String sourceName = null;
    
    /**数据源SQL是否已经执行*/
    private boolean sqlExecuted = false;

    /**系统参数，执行SQL时传递给执行器*/
    private SysReportsParamsFace params = null;

    /**数据源实例名称*/
    private String sourceInstanceName = "";

    /**记录用户扩展实现类*/
    private ReportRecordChange recordExpand = null;

    /** 数据源扩展*/
    private DataSourceUserExpand dataSourceExpand = null;

    /**数据源类型:3 为无效数据源*/
    private int type = 0;

    /**所属父数据源名称*/
    private String parentSourceName = null;

    /**数据源所属的主数据源实例名称*/
    private String mastSourceName = "";

    /**数据源所属的主数据源索引*/
    private String masterIndexName = "";
    /**数据源所属的明细数据源索引*/
    private String detailIndexName = "";

    /**数据源配置记录*/
    private DataRecord sourceDefinition = null;
    
    /**报表数据读取模式:1 为源自数据库；2:源自XML文件*/
	private int loadMode = 0;
	
	/**软锁值*/
	private int softdogCode = 0;
	
	/**数据读取后，写入此XML缓存中*/
	private StringBuffer xmlBuffer = null;
	
	/**报表数据输出方式*/
	private int outputMode = 1;
	
	/**数据源查询结果集编码方式*/
	private String sourceEncoding = null;
	/**输出流编码方式*/
	private String targetEncoding = null;
	
	/**数据源查询结果集编码方式--另一组,传给执行器*/
	private String sourceEncodingAlt = null;
	/**输出流编码方式---另一组,传给执行器*/
	private String targetEncodingAlt = null;
    
	/**报表参数设置*/
	private ReportSyncManager config=null;
	
    /** 使用当前数据源创建的连接的名字 */
    private String databaseConnectionName = "default";
	
    /**
     * 创建数据源实例，
     * 需要原始的数据源配置
     * @param sdefine DataRecord 数据源原始配置
     */
    public SqlDataSource(DataRecord sdefine) {
        // With no definition every field keeps its initial value, including config, which stays
        // null.
        if (sdefine == null) {
            return;
        }

        sourceDefinition = sdefine;
        sqlString = sdefine.getSqlString();
        sourceName = sdefine.getSourceName();
        
        sourceInstanceName = sdefine.getSourceInstanceName();
        //设置对象扩展
        setExpandClass(sdefine.getExpandClassName());
        
        type = sdefine.getType();
        parentSourceName = sdefine.getParentSourceName();
        mastSourceName = sdefine.getMastSourceName();
        masterIndexName = sdefine.getMasterIndexName();
        detailIndexName = sdefine.getDetailIndexName();
        // Replaces the initial "default" connection name with whatever the definition returns,
        // even null.
        this.databaseConnectionName = sdefine.getDatabaseConnectionName();
        
        if(ReportLogger.detailLogEnabled==true){
        	ReportLogger.reportWithTimestamp("Initializeing datasource:"+sdefine.getSourceName());
        }

        // ReportSyncManager is read as a shared instance; its maxReports decides both softdogCode
        // here and whether execSQL requests a connection at all.
        this.config=ReportSyncManager.getInstance();
        
        // softdogCode stays 0 when maxReports is null. Otherwise it is getReportState()+5, which
        // is 0 only when that state is -5; any nonzero value makes execSQL throw before a query
        // runs.
        if(this.config.maxReports!=null){
        	this.softdogCode=this.config.maxReports.getReportState()+5;
        }
    }

    /**
     * 向数据集添加字段
     * @param field DataSourceFieldFace
     */
    public void insertField(DataSourceFieldFace field) {
        // Field names are keyed in lower case, so "Name" and "NAME" share one entry and the field
        // inserted last replaces the earlier one.
        String fname = field.getFieldname();

        fname = fname.toLowerCase();
        DataSourceFieldFace ftmp = (DataSourceFieldFace) fieldMap.get(
            fname);

        if (ftmp != null) {
            fieldMap.remove(fname);
        }
        fieldMap.put(fname, field);
    }

    //根据字段长度设置字段宽度
    private void updateFieldWidth(String fname, int width) {
        // Lower-casing here lets callers pass any case. Names with no field are ignored, and the
        // width only grows: a stored width of 10 stays 10 when a 6-byte value arrives.
        fname = fname.toLowerCase();
        DataSourceFieldFace ftmp = (DataSourceFieldFace) fieldMap.get(
            fname);

        if (ftmp == null) {
            return;
        }

        if (width > ftmp.getFieldwidth()) {
            ftmp.setFieldwidth(width);
        }
    }


    /**
     * 在数据集每次插入新的记录后，自动调用此方法，
     * 以跟踪各字段的最大长度，从而决定字段宽度
     * @param rec DataSourceRecordFace
     */
    private void measureFieldWidths(DataSourceRecordFace rec) {
        // Walks every known field, not just the values present in the record, so a field the
        // record lacks counts as an empty string of length 0.
        Iterator it = fieldMap.keySet().iterator();

        while (it.hasNext()) {
            String key = (String) it.next();
            String fvalue = rec.getFieldValue(key);

            if (fvalue == null) {
                fvalue = "";
            }

            // Width is the byte count in the platform default charset, so a multi-byte character
            // adds more than 1 to the width.
            updateFieldWidth(key, fvalue.getBytes().length);
        }
    }

    /**
     * 向数据集添加新的记录
     * @param rec DataSourceRecordFace
     */
    public void insertRecord(DataSourceRecordFace rec) {
        // The record is stored before measuring, and readResultSet has already measured it, so
        // each field ends with the largest width seen.
        records.add(rec);
        measureFieldWidths(rec);
    }

    /**
     * 取得执行本数据源的SQL脚本
     * @return String
     */
    public String getSQLString() {
        return this.sqlString;
    }

    /**
     * 设置执行本数据源的SQL脚本
     * @param sourceName String
     * @param sqlString String
     */
    public void setSQLString(String sourceName,String sqlString) {
        this.sourceName=sourceName;
        this.sqlString = sqlString;
    }

    /**
     * Unlike the two-argument overload, this leaves sourceName unchanged.
     */
    public void setSQLString(String sqlString) {
        this.sqlString = sqlString;
    }

    /**
     * 设置数据源实例的名称
     * @param instname String
     */
    public void setSourceInstanceName(String instname) {
        // A null name is ignored, but an empty string is stored, and getSourceInstanceName then
        // falls back to sourceName.
        if (instname == null) {
            return;
        }
        this.sourceInstanceName = instname;
    }
    
    /**
     * 取得数据源实例的名称,未设置时返回数据源名称
     * @return String
     */
    public String getSourceInstanceName() {
        if (this.sourceInstanceName != null && this.sourceInstanceName.length() > 0) {
            return this.sourceInstanceName;
        } else{
            return this.sourceName;
        }
    }

    /**
     * 将JDBC结果集转换为数据源数据.
     * @param result ResultSet
     */
    public void loadFromResultSet(ResultSet result) {
        // A null result set leaves both loadMode and sqlExecuted untouched.
        if (result == null) {
            return;
        }
        try {
        	// The mode and flag are set before reading, so a later execSQL returns at once instead
        	// of querying.
        	this.loadMode=1;
        	this.sqlExecuted=true;
            readResultSet(result);
        } catch (Exception ex) {
            // On failure the flag is cleared and the records dropped so a later load can retry.
            // Fields added before the failure stay in fieldMap, and the error is only logged, not
            // rethrown.
            this.sqlExecuted=false;
            records.clear();
            ReportLogger.reportWithTimestamp("Load data error:" + ex);
        }
    }
    
    /**
     * 读取XML文件的数据作为报表数据源
     * @param fileName String
     */
    public void loadFromXmlFile(String fileName) {
        if (fileName == null) {
            return;
        }
        try {
        	// In mode 2, SourceDataToXml writes this buffer as is instead of building XML from
        	// fields and records.
        	this.loadMode=2;
        	// sqlExecuted stays true even if reading the file fails, leaving whatever text was
        	// read so far in the buffer.
        	this.sqlExecuted=true;
        	this.xmlBuffer=new StringBuffer("");
        	FileInputStream fis=new FileInputStream(fileName);
			DataInputStream in = new DataInputStream(fis);
	        String strLine = null;
	        // DataInputStream.readLine turns each byte into one char and strips line terminators,
	        // so the lines are joined with no breaks and the original bytes can be restored later
	        // with ISO-8859-1.
	        while ((strLine = in.readLine()) != null)   {
	            this.xmlBuffer.append(strLine);
	        }
        } catch (Exception ex) {
            ReportLogger.reportWithTimestamp("Load data error:" + ex);
        }
    }
    
    /**
     * 返回输出模式
     * @return int
     */
    public int getOutputMode(){
    	return this.outputMode;
    }
    
    /**
     * 设置输出模式
     * @param mode int
     */
    public void setOutputMode(int mode){
    	this.outputMode=mode;
    }

    /**
     * 将JDBC结果集读入本数据源的字段与记录
     * @param result ResultSet
     * @throws Exception
     */
    private void readResultSet(ResultSet result) throws Exception {
        // Works in two passes: first it builds the field map from the result metadata, then it
        // reads every row into a RecordData.
        if (result == null) {
            throw new Exception(
                "Can not get deferent result,check your program please!");
        }

        ResultSetMetaData resultMeteData = null;
        //构造字段信息
        try {
            resultMeteData = result.getMetaData();
            for (int i = 1; i <= resultMeteData.getColumnCount(); i++) {
                int ctype = resultMeteData.getColumnType(i);
                String ctName = "";
                String ddType = ctName;
                String fname = "";

                fname = resultMeteData.getColumnName(i);
                fname = fname.toLowerCase();

                // Maps each JDBC column type code to a field type: several codes become "float",
                // one becomes "integer", three become "datetime", one becomes "String" sized by
                // precision, and any other code becomes "string" with width 4. Type checks later
                // use equalsIgnoreCase, so "String" and "string" behave the same.
                switch (ctype) {
                case 2:
                    ddType = "float";
                    insertField(new FieldDef(fname, ddType, -1, null));
                    break;
                case 3:
                    ddType = "float";
                    insertField(new FieldDef(fname, ddType, -1, null));
                    break;
                case 4:
                    ddType = "integer";
                    insertField(new FieldDef(fname, ddType, -1, null));
                    break;
                case 6:
                    ddType = "float";
                    insertField(new FieldDef(fname, ddType, -1, null));
                    break;
                case 8:
                    ddType = "float";
                    insertField(new FieldDef(fname, ddType, -1, null));
                    break;
                case 12:
                    int len = resultMeteData.getPrecision(i);

                    // Fields with an unknown length get a width of 4, for example when
                    // getPrecision returns 0.
                    if (len <= 0) { //长度未知时，默认为4
                        len = 4;
                    }
                    insertField(new FieldDef(fname, "String", len, null));
                    break;
                case 91:
                    ddType = "datetime";
                    insertField(new FieldDef(fname, ddType, -1, null));
                    break;
                case 92:
                    ddType = "datetime";
                    insertField(new FieldDef(fname, ddType, -1, null));
                    break;
                case 93:
                    ddType = "datetime";
                    insertField(new FieldDef(fname, ddType, -1, null));
                    break;
                default:
                    insertField(new FieldDef(fname, "string", 4, null));
                    break;
                }
            } //end for

        } catch (SQLException ex) {
            // Only the message is carried into the new SQLException.
            throw new SQLException(ex.getMessage());
        }

        //获取数据集并构造记录
        int rows = 0;
        // Each row is built fully, given to the record extension, and only then stored.
        try {
            DataSourceRecordFace rec = null;
            while (result.next()) { //遍历数据集中记录构造Records集
                rows++;

                rec = new RecordData();
                for (int i = 1; i <= resultMeteData.getColumnCount(); i++) {
                    String fname = resultMeteData.getColumnName(i);
                    fname = fname.toLowerCase();
                    // getString returns null for SQL NULL, which the block below replaces with a
                    // type default.
                    String fvalue = result.getString(i);
                    //空值按字段类型取默认值
                    DataSourceFieldFace dsf = (DataSourceFieldFace) this.fieldMap.
                        get(fname);
                    try {
                        if (dsf != null) {
                            // Null defaults by field type: "" for string, "0" for integer and
                            // float, and a fixed date string for datetime and every other type. A
                            // column with no field entry keeps its value unchanged.
                            if (fvalue == null) {
                                if (dsf.getFieldtype().equalsIgnoreCase("string")) {
                                    fvalue = "";
                                } else if (dsf.getFieldtype().equalsIgnoreCase("integer")) {
                                    fvalue = "0";
                                } else if (dsf.getFieldtype().equalsIgnoreCase("float")) {
                                    fvalue = "0";
                                } else { //datetime and other
                                    fvalue = "1900-01-01";
                                }
                            } else //fvalue not null
                            if (dsf.getFieldtype().equalsIgnoreCase("datetime") ||
                                dsf.getFieldtype().equalsIgnoreCase("date")) {
                                //Date时，替换字符
                                fvalue = CodecUtils.replaceAllLiteral(
                                    fvalue, " ", "T");
                            }
                        }
                    } catch (Exception ex1) { //二进制字段取不出来
                        // If any step of the type handling throws, the value becomes an empty
                        // string rather than aborting the row.
                        fvalue = "";
                    }
                    // The value is recoded with the primary encoding pair first and escaped for
                    // XML second. The width at 435 is therefore measured on the text that will
                    // actually be written.
                    fvalue = CodecUtils.CodeTran(fvalue,this.sourceEncoding,this.targetEncoding);

                    fvalue= CodecUtils.escapeXml(fvalue);
                    rec.setFieldValue(fname, fvalue);
                    updateFieldWidth(fname, fvalue.getBytes().length);
                } //end for

                //对每一条记录的数据进行扩展调用，以便用户对其内容进行改变
                if(this.recordExpand!=null){
                	// The extension gets this data source as its engine and may return a different
                	// record object. That returned record is re-measured, and then stored by
                	// insertRecord.
                	this.recordExpand.DataEngine=this;
                	recordExpand.setRecord(rec);
                	recordExpand.ChangRecord();
                	rec=recordExpand.getRecord();
                	measureFieldWidths(rec);
                }

                //插入数据
                insertRecord(rec);
            } //end while

        } catch (Exception ex) {
            // Any failure while reading rows aborts the load with only its message. Records
            // inserted before the failure stay in the list.
            ex.printStackTrace();
            throw new SQLException(ex.getMessage());
        }
    }

    /**
     * 数据源是否有效(类型不为3)
     * @return boolean
     */
    private boolean isActive() {
        // Type 3 marks an inactive source: execSQL stops after preparing the SQL, SourceDataToXml
        // writes nothing, and SourceToXml emits the prepared SQL.
        return this.type != 3;
    }

    private boolean isMainSource() {
        // Only type 1 sources have the executor's isFunction flag set.
        return this.type == 1;
    }
    private DBConnFace createConnectionFactory() {
    	// The factory class is loaded by reflection from a static name. Any failure, such as a
    	// missing class, no public no-argument constructor, or a wrong type, yields null, which
    	// execSQL reports only for active sources.
    	String className = ReportInitPathFactory.dbConnFactoryClassName;
    	
		try {
			Class cls = Class.forName(className);
			Object factory = cls.newInstance();
			return (DBConnFace)factory;
		} catch (Exception e) {
			return null;
		}
    }
    
    
    /**
     * 执行SQL脚本
     * @param paramsFace DataSourceParamsFace
     */
    public void execSQL(SysReportsParamsFace paramsFace) throws
        Exception {
        // An empty or null SQL goes straight to the exception at the end. An already executed
        // source returns without querying, so a caller must call setExecSQL(false) to run the SQL
        // again.
        if (this.sqlString != null && this.sqlString.length() > 0) {
        	if(this.sqlExecuted==true) return;    
            DBConnFace cfactory=this.createConnectionFactory();
            
            this.params=paramsFace;
            
        	// The flag is set before the attempt and cleared again in the catch block, so only a
        	// successful or inactive run stays marked as executed.
        	this.sqlExecuted=true;
        	
        	
        	java.sql.Connection conn = null;
        	
        	ProcedureExecutor procedureExecutor = null;
        	
            try {

            	// The executor gets the alternate encoding pair, the SQL text as its procedure
            	// name, the report parameters, and the definition record to iterate parameters
            	// from. getSql prepares the statement text, and rawSql is kept in executedSql for
            	// SourceToXml.
            	procedureExecutor = new ProcedureExecutor();
            	procedureExecutor.setCodeParams(this.sourceEncodingAlt,this.targetEncodingAlt);
            	procedureExecutor.procedureName = sqlString;
            	procedureExecutor.paramsFace = paramsFace;
            	procedureExecutor.paramIterator = this.sourceDefinition;
            	procedureExecutor.isFunction = this.isMainSource();
            	String sql1 = procedureExecutor.getSql();
            	executedSql=procedureExecutor.rawSql;
                if(ReportLogger.detailLogEnabled==true){
			        ReportLogger.reportWithTimestamp("Prepareing SQL:");
                    ReportLogger.reportWithTimestamp("=============================================");
                    ReportLogger.reportWithTimestamp(this.executedSql);
                    if (ReportLogger.verboseLogEnabled==true){
                        ReportLogger.reportWithTimestamp("              ================               ");
                        ReportLogger.reportWithTimestamp(sql1);
                    }
                    ReportLogger.reportWithTimestamp(
                        "=============================================");
                }
                
                if(ReportLogger.detailLogEnabled==true){
                	ReportLogger.reportWithTimestamp("Datasource coding:"+this.sourceEncoding+" ->"+this.targetEncoding);
                }
            	
                // Inactive sources return here, after SQL preparation but before any connection is
                // requested. sqlExecuted stays true.
                if (this.isActive() != true) {
                	if(ReportLogger.detailLogEnabled==true){
                        ReportLogger.reportWithTimestamp(
                            "successful to run,already output data.");
                    }
                    return;
                }
                if (cfactory == null) {
                    throw new Exception(
                        "There is not active database connect factory,set it in file:sys_report.properties!");
                }

                // A connection is requested only when config.maxReports is non-null. Otherwise
                // conn stays null and the next check throws.
                if(this.config.maxReports!=null){
                	conn = cfactory.getConnection(this.databaseConnectionName);
                }
                
                if (conn == null) {
                    throw new Exception("Can not get database connection!");
                }
                
                procedureExecutor.connection = conn;
                
                java.sql.DatabaseMetaData dbMetaData = conn.getMetaData();
                // The product name is lower-cased so the substring checks below match regardless
                // of how the driver capitalises it.
                String dbName=dbMetaData.getDatabaseProductName().toLowerCase();
                    
                ResultSet result = null;
                
                if(ReportLogger.verboseLogEnabled==true){
                    ReportLogger.reportWithTimestamp("Prepareing operate database:"+dbName);
                }
                

                //对于不同的数据库，使用不同的调用方式;软锁检验未通过时抛出异常中止
                if(this.softdogCode!=0){
                	if(this.config.maxReports!=null){
                		throw new Exception("Softdog check error:check your softdog setting please,can not find softdog!");
                	}else{
                		throw new Exception("Softdog check error:check your softdog setting please,can not find softdog!");
                	}
                	
                }else{
                    // The first matching product-name substring picks the executor method. Names
                    // that match none fall back to executeSql, the same call used for SQL Server.
                    if (dbName.indexOf("oracle") != -1) {
                    	result=procedureExecutor.executeProcedure();
                    } else if (dbName.indexOf("postgres") != -1) {
                    	result=procedureExecutor.executeFunction();
                    } else if (dbName.indexOf("interbase") != -1) {
                    	result=procedureExecutor.executeStatement();
                    } else if (dbName.indexOf("sql server") != -1) {
                        result=procedureExecutor.executeSql();
                        
                    } else if(dbName.indexOf("mysql")!=-1) {
                    	result=procedureExecutor.executeProcedureQuery();
                    }else if(dbName.indexOf("db2")!=-1){
                    	result=procedureExecutor.executeUpdate();
                    }else if(dbName.indexOf("sybase")!=-1){
                    	result=procedureExecutor.executeCall();
                    }else{
                    	result = procedureExecutor.executeSql();
                    }   
                	//再读取数据
	                try{
	                    if(ReportLogger.detailLogEnabled==true){
	                        ReportLogger.reportWithTimestamp("Successful to run,prepareing output data.");
	                    }
	                    // Fills fieldMap and records from the executor's result. Failures are
	                    // logged and rethrown to the outer catch, which resets the flag and frees
	                    // the connection.
	                    readResultSet(result);
		                if(ReportLogger.detailLogEnabled==true){
		                    ReportLogger.reportWithTimestamp("Successful to output data.");
		                }
	                }
	                catch(Exception ex1){
	                    ReportLogger.reportWithTimestamp("error:" + ex1);
	                    throw ex1;
	                }
	                
                }
                //最后释放资源
                procedureExecutor.close();
                // The connection is handed back under the same name it was obtained with.
                cfactory.freeConnection(this.databaseConnectionName,conn);
            } catch (Exception ex) {
            	
            	// Any failure clears the flag so a later call can retry. The executor is closed
            	// and the connection freed, which may be null if the failure came first, and the
            	// error is rethrown with only its message.
            	this.sqlExecuted=false;
            	procedureExecutor.close();
            	if (cfactory != null) {
            		cfactory.freeConnection(this.databaseConnectionName,conn);
            	}
            	
                throw new Exception(ex.getMessage());
            }
        } else {
            // Reached when the SQL string is null or empty, whether or not the source was already
            // executed.
            throw new Exception("Can not run a empty storage procedure!");
        }
    }

    /**
     * Fields转换为XML
     * @return StringBuffer 返回XML字符串缓存
     * @throws Exception 异常
     */
    private StringBuffer FieldstoXml() throws Exception {
        // Each field's own toXml output goes on its own line. HashMap iteration order decides the
        // field order, not insertion order, and the packet always carries an empty PARAMS element.
        StringBuffer xml = new StringBuffer(
            "<METADATA><FIELDS>\n");

        Iterator it = this.fieldMap.values().iterator();
        Object obj = null;

        String xmlstr = "";

        while (it.hasNext()) {
            obj = it.next();

            if (obj instanceof DataSourceFieldFace) {
                DataSourceFieldFace field = (DataSourceFieldFace) obj;
                xmlstr = field.toXml();
            } else {
                xmlstr = "";
            }

            xml.append(xmlstr);
            xml.append("\n");
        }

        xml.append("</FIELDS><PARAMS/></METADATA>");

        xml.append("\n");

        return xml;
    }

    /**
     * Records转换为XML,写入输出流
     * @param oStream OutputStream
     * @throws Exception
     */
    private void RecordstoXml(OutputStream oStream) throws Exception {
        String strXml = "<ROWDATA>";
        // The ROWDATA tags are written in the platform default charset, while record bodies below
        // are written as GB2312 to match the header's declared encoding.
        oStream.write(strXml.getBytes());
        

        Iterator it = this.records.iterator();
        Object obj = null;
        

        if(ReportLogger.verboseLogEnabled==true){
            ReportLogger.reportWithTimestamp("==========Out Data Begin=============");
        }

        while (it.hasNext()) {
            obj = it.next();

            if (obj instanceof DataSourceRecordFace) {
                DataSourceRecordFace record = (DataSourceRecordFace) obj;
                // Anything in the list that is not a DataSourceRecordFace contributes an empty
                // string.
                strXml = record.toXml();
            } else {
                strXml = "";
            }

            String xml = strXml;
            oStream.write(xml.getBytes("GB2312"));
            // With verbose logging on, every row's XML is logged in full, which grows with the
            // record count.
            if (ReportLogger.verboseLogEnabled==true) {
                ReportLogger.reportWithTimestamp(xml);
            }
        }

        if (ReportLogger.verboseLogEnabled==true) {
            ReportLogger.reportWithTimestamp("==========Out Data   End=============");
        }

        strXml = "</ROWDATA>";
        oStream.write(strXml.getBytes());
    }

    /**
     * 将数据源的数据以XML DataPacket输出到流
     * @param oStream OutputStream
     * @return boolean 数据源无效时返回false
     * @throws Exception
     */
    public boolean SourceDataToXml(OutputStream oStream) throws Exception {
        // Inactive sources write nothing, and false tells the caller no packet was produced.
        if(!this.isActive()){
        	return false;
        }
        
        // In XML-file mode, the stored text is written back through ISO-8859-1, which turns each
        // char into the byte it was read from. A null buffer writes nothing but still reports
        // success.
        if(this.loadMode==2){
        	if(this.xmlBuffer!=null){
        		oStream.write(this.xmlBuffer.toString().getBytes("ISO-8859-1"));
        	}
        	return true;
        }
        
        // The header declares GB2312, matching how the metadata and record bodies are encoded
        // below.
        this.xmlBuffer = new StringBuffer(
            "<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"yes\"?><DATAPACKET Version=\"2.0\">\n");

        StringBuffer fxml = new StringBuffer("");
        fxml.append(FieldstoXml().toString());
        fxml.append("\n");

        this.xmlBuffer.append(fxml);

        // The header and metadata are flushed first. The buffer is then emptied and reused only
        // for the closing tag after the records are streamed.
        oStream.write(this.xmlBuffer.toString().getBytes("GB2312"));
        
        this.xmlBuffer = new StringBuffer("");
        RecordstoXml(oStream);

        this.xmlBuffer.append("</DATAPACKET>");
        oStream.write(this.xmlBuffer.toString().getBytes());
        if (ReportLogger.detailLogEnabled==true) {
            ReportLogger.reportWithTimestamp("Successful to output data to :OutputStream");
        } //end if
        return true;
    }


    /**
     * 将数据源定义输出为XML,SQL以BASE64编码
     * @return StringBuffer
     */
    public StringBuffer SourceToXml() {
        // Attribute values are appended without escaping, and a null String field is written as
        // the text "null" by StringBuffer.append.
        StringBuffer xml = new StringBuffer("<DataSource ");


        xml.append("SourceName=\"");
        xml.append(this.sourceName);
        xml.append("\" ");
        xml.append("SourceInstanceName=\"");
        xml.append(this.getSourceInstanceName());
        xml.append("\" ");
        //type
        xml.append("Type=\"");
        xml.append(this.type);
        xml.append("\" ");
        //parent source name
        xml.append("ParentSourceName=\"");
        xml.append(this.parentSourceName);
        xml.append("\" ");

        xml.append(">");

        //datasource 开始
        xml.append("<SourceDesc>");

        sun.misc.BASE64Encoder engine = new sun.misc.BASE64Encoder();

        String sql = this.sqlString;
        
        if (sql == null) {
            sql = "";
        }

        
        // Active sources emit the configured SQL. Inactive ones emit the prepared SQL from
        // execSQL, or, if it never ran, the configured SQL, which is then cached in executedSql.
        if(this.isActive()==true){
        	// encodeBuffer splits its Base64 output into lines with line breaks, and those breaks
        	// end up inside SourceDesc.
        	sql = engine.encodeBuffer(sql.getBytes());
        }else{
        	if(this.executedSql==null){
        		this.executedSql=sql;
        	}
        	sql = engine.encodeBuffer(this.executedSql.getBytes());
        }
        

        xml.append(sql);

        
        xml.append("</SourceDesc>");

        //添加所属的主从关系相关信息
        xml.append("<MastSource MastSourceName=\"");
        // The master/detail names and indexes come straight from the definition and are written
        // even when empty.
        xml.append(this.mastSourceName);
        xml.append("\" MastIndexName=\"");
        xml.append(this.masterIndexName);
        xml.append("\" DetailIndexName=\"");
        xml.append(this.detailIndexName);

        xml.append("\" />");

        //datasource 结束
        xml.append("</DataSource>");
        
        
         return xml;
    }


    /**
     * 标识本数据源是否已经执行
     * @return boolean
     */
    public boolean isExecSQL() {
        return this.sqlExecuted;
    }

    /**
     * 设置数据源是否已经执行
     * @param isExec boolean
     */
    public void setExecSQL(boolean isExec) {
        this.sqlExecuted = isExec;
    }

    /**
     * 返回数据源名称
     * @return String
     */
    public String toString() {
        // Lower-cases sourceName in place, so after any toString call SourceToXml and setSQLString
        // callers see the lower-case name. A null name returns null.
        if (this.sourceName != null && this.sourceName.length() > 0) {
            this.sourceName = this.sourceName.toLowerCase();
        }
        return this.sourceName;
    }

    /**
     * 返回数据源扩展用户接口对象
     * @return DataSourceUserExpand
     */
    public DataSourceUserExpand getDataSourceExpandClass() {
        return this.dataSourceExpand;
    }

    /**
     * 设置数据源扩展用户接口对象
     * @param expandClass DataSourceUserExpand
     */
    public void setDataSourceExpandClass(DataSourceUserExpand expandClass) {
        this.dataSourceExpand = expandClass;
    }

    /**
     * 通过扩展类文件名，设置扩展接口对象
     * @param expandClass String
     */
    public void setExpandClass(String expandClass) {
    	// Logs the requested class name before loading; only verbose logging shows it.
    	if(ReportLogger.verboseLogEnabled==true){
    		ReportLogger.reportWithTimestamp("Seting datasource or record expend:"+expandClass);
    	}
        try {
            // A single class may implement both interfaces and then fills both slots. Any failure,
            // including a null name, for which Class.forName throws, is swallowed and leaves the
            // earlier extensions in place.
            Class expclass=Class.forName(expandClass);
            Object obj=(Object)expclass.newInstance();

        	if(obj instanceof DataSourceUserExpand){
            	this.dataSourceExpand=(DataSourceUserExpand)obj;
            }
            if(obj instanceof ReportRecordChange){
            	this.recordExpand=(ReportRecordChange)obj;
            }
        }
        catch(Exception e){
        }
    }

    /**
     * 设置记录扩展实现类
     * @param recExpand ReportRecordChange
     */
    public void setRecordExpand(ReportRecordChange recExpand){
        this.recordExpand=recExpand;
    }

    /**
     * 返回记录扩展实现类
     * @return ReportRecordChange
     */
    public ReportRecordChange getRecordExpand(){
        return this.recordExpand;
    }
    
    /**
     * 设置编码方式
     * @param srcEncode String：数据源编码
     * @param targetEncode String：输出流编码
     * @param replace int 是否取替代组
     */
    public void setChartsetEncode(String srcEncode,String targetEncode,int replace){
    	// Pair 1 is used by readResultSet to recode each value, and pair 2 is handed to the
    	// ProcedureExecutor. Any other replace value changes nothing.
    	if(replace==1){
    		this.sourceEncoding=srcEncode;
    		this.targetEncoding=targetEncode;
    	}else if(replace==2){
    		this.sourceEncodingAlt=srcEncode;
    		this.targetEncodingAlt=targetEncode;
    	}
    }

    /**
     * 返回查询类数据源使用的数据库连接名字
     * @return String
     */
    public String getDatabaseConnectionName() {
		return databaseConnectionName;
	}

	/**
     * 返回数据集的所有字段(查询类数据源使用)
     * @return HashMap
     */
    public HashMap getDataSourceFields() {
		// Returns the live map, so changes through it alter this source's fields and their widths.
		return fieldMap;
	}
	
    
}

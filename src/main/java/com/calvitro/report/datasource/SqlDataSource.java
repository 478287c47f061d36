/*
 * Holds one report data source: it fills a field dictionary and a record list, then writes them
 * out as an XML data packet. The data comes from running its SQL through a connection factory and
 * SqlQueryRunner, from a ResultSet passed in, or as raw XML text read from a file. execSQL and
 * loadFromResultSet both feed buildFromResultSet, which first registers one field per column and
 * then copies each row into a ConfigMapRecord, raising each field's width to the longest value
 * seen. execSQLFlag makes execution happen once, and it is reset when loading fails so a later
 * call can retry. The charset pairs set through setChartsetEncode take effect only if they are set
 * before loading.
 */
package com.calvitro.report.datasource;

import com.calvitro.engine.log.ReportLog;
import com.calvitro.engine.config.DataSourceConfig;
import com.calvitro.engine.config.ReportContext;
import com.calvitro.engine.util.CharsetUtil;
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
 * Fields and records build up across loads, because neither collection is cleared before building;
 * the one exception is that records are cleared when loadFromResultSet fails.
 */
public class SqlDataSource implements DataSourceFace
{
    protected String dataSourceName = null;
    /**
    * 结构定义字段集合
    *
    */
    private HashMap fieldMap = new HashMap();
    /**
    * 记录数据集合
    */
    private Vector records = new Vector();
    /**
    * 数据源描述(sql语句、存储过程、xml字符串等)
    */
    private String sqlText = null;

    /**
     * Holds the SQL as rewritten by SqlQueryRunner.parseSql during execSQL; SourceToXml stores
     * sqlText here when this is still null.
     */
    private String preparedSql = null;

    /**
     * toString lower-cases this value in place, and getSourceInstanceName returns it when no
     * instance name is set.
     */
    private String sourceName = null;

    /**
    * 当前数据源执行状态:false-未执行;true-已执行。确保只执行一次本数据源。
    *
    */
    private boolean execSQLFlag = false;
    /**
    * 运行时的系统变量对象
    *
    */
    private SysReportsParamsFace reportParams = null;

    /**
     * Empty by default, so getSourceInstanceName falls back to sourceName until a non-empty value
     * is set; setSourceInstanceName ignores null.
     */
    private String sourceInstanceName = "";

    /**
     * 数据源记录后期处理
     */
    private ReportRecordChange recordExpand = null;
   /**
    * 数据源后期处理
    */
    private DataSourceUserExpand dataSourceExpand = null;

    /**
     * A value of 1 switches SqlQueryRunner to record-set mode. A value of 3 disables output:
     * execSQL stops after parsing, SourceDataToXml returns false, and SourceToXml emits the
     * prepared SQL instead of the raw text.
     */
    private int sourceType = 0;
    /**
    * 建立集合数据源时的父亲数据源
    */
    private String parentSourceName = null;
    /**
    * 主数据源名称
    */
    private String mastSourceName = "";
    /**
    * 数据源的索引字段
    */
    private String mastIndexName = "";
    /**
    * 明细数据源的索引名称
    */
    private String detailIndexName = "";

    private DataSourceConfig config = null;

    /**
    * 1：表示直接从ResultSet中取得数据集;2：表示直接从xml文件中取出数据集合
    */
    private int loadMode = 0;

    private int reportStateOffset = 0;

    /**
     * In load mode 2 this holds the whole file text; otherwise SourceDataToXml reuses it as a
     * scratch buffer for the packet header and closing tag.
     */
    private StringBuffer xmlBuffer = null;
    /**
    * 行数
    */
    private int rowCount = 1;

    /**
     * The primary pair converts each column value while records are built; the secondary pair is
     * handed to SqlQueryRunner. setChartsetEncode sets one pair or the other by type.
     */
    private String primaryCharset = null;
    private String primaryEncode = null;
    private String secondaryCharset = null;
    private String secondaryEncode = null;

    private ReportContext reportContext = null;

    /**
     * The same name is passed to the factory for getConnection and freeConnection; the constructor
     * replaces this default with the configured name.
     */
    private String databaseConnectionName = "default";

    /**
     * With a null config every field keeps its default and no expand class is loaded; otherwise
     * setExpandClass runs here, so a configured class is instantiated at construction.
     */
    public SqlDataSource(DataSourceConfig config)
     {
         if(config == null) return;

         this.config = config;

         this.sqlText  = config.getSqlText();
         this.sourceName = config.getSourceName();
         this.sourceInstanceName = config.getSourceInstanceName();
         this.setExpandClass(config.getExpandClassName());
         this.sourceType = config.getSourceType();
         this.parentSourceName = config.getParentSourceName();
         this.mastSourceName = config.getMastSourceName();
         this.mastIndexName = config.getMastIndexName();
         this.detailIndexName = config.getDetailIndexName();
         this.databaseConnectionName =  config.getDatabaseConnectionName();

         if(ReportLog.infoEnabled)
         { ReportLog.log("Initializeing datasource:" + config.getSourceName()); }
         reportContext = ReportContext.getInstance();
         if(reportContext.reportMonitor != null)
         { this.reportStateOffset = reportContext.reportMonitor.getReportState() + 5; }
    }

    /**
     * Keys are lower-cased names, so a field whose name differs only in case replaces the earlier
     * one. The new field object is stored as given, so any width recorded on the old one is
     * dropped.
     */
    public void insertField(DataSourceFieldFace field)
    {
        String fieldName = field.getFieldname();
        fieldName = fieldName.toLowerCase();
        DataSourceFieldFace f = (DataSourceFieldFace) fieldMap.get(fieldName);
        if(f != null)
        { fieldMap.remove(fieldName); }
        fieldMap.put(fieldName, field);
    }

    /**
     * Widths only grow. For example, width 4 with a 10-byte value becomes 10, and a later 6-byte
     * value leaves it at 10. Names not in fieldMap are ignored.
     */
    private void updateFieldWidth(String fieldName, int widthSize)
    {
        fieldName = fieldName.toLowerCase();
        DataSourceFieldFace f = (DataSourceFieldFace) fieldMap.get(fieldName);
        if(f != null)
         {
           if(widthSize > f.getFieldwidth())
            { f.setFieldwidth(widthSize); }
         }
    }

    /**
     * Checks every known field against the record and treats a missing value as empty (0 bytes),
     * so fields absent from the record never widen.
     */
    private void updateFieldWidths(DataSourceRecordFace rec)
    {
        Iterator it = this.fieldMap.keySet().iterator();
        String fieldName = "";
        String fieldValue = "";
        while(it.hasNext())
         {
            fieldName = (String) it.next();
            fieldValue = rec.getFieldValue(fieldName);
            if(fieldValue == null) fieldValue = "";
            // Width is counted in bytes of the platform default charset, not characters, so
            // multi-byte text counts for more than its length.
            updateFieldWidth(fieldName, fieldValue.getBytes().length);
         }
    }

    /**
     * Widths are updated on every insert, so records added directly by callers also count toward
     * field widths.
     */
    public void insertRecord(DataSourceRecordFace dataRecord)
    {
        records.add(dataRecord);
        updateFieldWidths(dataRecord);
    }

    public String getSQLString()
    { return this.sqlText;}

    public void setSQLString(String sourceName, String sqlText)
    {
        this.sourceName = sourceName;
        this.sqlText = sqlText;
    }

    public void setSQLString(String sqlText)
    { this.sqlText = sqlText; }

    public void setSourceInstanceName(String name)
     {
         if(name == null) return;
         this.sourceInstanceName = name;
     }

    /**
     * A null or empty instance name falls back to sourceName.
     */
    public String getSourceInstanceName()
     {
         if((sourceInstanceName != null) && (sourceInstanceName.length() > 0))
          { return sourceInstanceName; }
         else return sourceName;
     }

    /**
     * The source is marked as executed before building, so a later execSQL returns at once. On
     * failure the flag is reset and collected records are dropped, but fields already registered
     * remain.
     */
    public void loadFromResultSet(ResultSet resultSet)
    {
        if(resultSet == null) return;
        try
         {
            loadMode = 1;
            execSQLFlag = true;
            buildFromResultSet(resultSet);
         }
        catch(Exception e)
         {
            execSQLFlag = false;
            records.clear();
            ReportLog.log("Load data error:" + e);
         }
    }
    /**
     * Only stores the file text for SourceDataToXml to copy as is; no fields or records are built.
     * Lines are joined without newline characters. A read failure is only logged, leaving load
     * mode 2, execSQLFlag true and whatever text was read.
     */
    public void loadFromXmlFile(String fileName)
     {
       if(fileName == null) return;
       try
        {
            loadMode = 2;
            execSQLFlag = true;
            xmlBuffer = new StringBuffer("");
            FileInputStream fis = new FileInputStream(fileName);
            DataInputStream dis = new DataInputStream(fis);
            try
             {
            String str = null;
            while ((str=dis.readLine()) != null)
             {
                xmlBuffer.append(str);
             }
             }
            finally
             { dis.close(); }
        }
       catch(Exception e)
        {
            ReportLog.log("Load data error:" + e);
        }
    }

    public int getRowCount()
     { return rowCount; }
    public void setRowCount(int value)
     { rowCount = value; }

    /**
     * Works in two passes: column metadata defines the fields, then each row becomes a record.
     * Column names are lower-cased in both passes so that record keys match fieldMap keys.
     */
    private void buildFromResultSet(ResultSet resultDataSet ) throws Exception
    {
       if(resultDataSet == null)
        {
            throw new Exception("Can not get deferent result,check your program please!");
        }
       ResultSetMetaData rsmd = null;

        try
        {
            rsmd = resultDataSet.getMetaData();
            ///遍历数据集合的各个字段，同时基于此确定运行时字典的字段定义
            int intType = 0;
            String strType = "";
            String typeName = "";
            String fieldName = "";
            int maxSize = 4;
            // JDBC column indexes start at 1, hence the range runs from 1 to getColumnCount
            // inclusive.
            for(int i=1;i<=rsmd.getColumnCount();i++)
            {
                intType = rsmd.getColumnType(i);
                fieldName = "";
                fieldName = rsmd.getColumnName(i).toLowerCase();
                // The cases are java.sql.Types codes. Numeric kinds map to float or integer with
                // width -1, and only VARCHAR takes its width from metadata.
                switch(intType)
                {
                    case 2:
                    {//NUMERIC
                        strType = "float";
                        this.insertField(new DataField(fieldName ,strType ,-1,null));
                        break;
                    }
                    case 3:
                    {//DECIMAL
                        this.insertField(new DataField(fieldName ,"float" ,-1,null));
                        break;
                    }
                    case 4:
                    {//INTEGER
                        this.insertField(new DataField(fieldName ,"integer" ,-1,null));
                        break;
                    }
                    case 6:
                    {//FLOAT
                        this.insertField(new DataField(fieldName ,"float", -1, null));
                        break;
                    }
                    case 8:
                    {//DOUBLE
                        this.insertField(new DataField(fieldName ,"float" ,-1,null));
                        break;
                    }
                    case 12:
                    {   //VARCHAR
                        maxSize = rsmd.getPrecision(i);
                        // A precision of 0 or less, which drivers may report for unbounded
                        // columns, gives the default width 4.
                        if(maxSize <= 0 ) maxSize = 4;
                        this.insertField(new DataField(fieldName, "String", maxSize,null ));
                        break;
                    }
                    case 91:
                    {//DATE
                        this.insertField(new DataField(fieldName ,"date" ,-1,null));
                        break;
                    }
                    case 92:
                    {//TIME
                        this.insertField(new DataField(fieldName ,"datetime" ,-1,null));
                        break;
                    }
                    case 93:
                    {//TIMESTAMP
                        this.insertField(new DataField(fieldName ,"datetime" ,-1,null));
                        break;
                    }
                    default:
                    {
                        // Any other type, such as CHAR, becomes the lower-case type name string
                        // with width 4, which value widths can then raise.
                        this.insertField(new DataField(fieldName,"string" ,4, null));
                        break;
                    }
                }
            }
        }
        catch(SQLException sqle)
        {
            // Rethrown as a new SQLException that carries only the original message.
            throw new SQLException(sqle.getMessage());
        }

        int recCount = 0;
        try
        {
            DataSourceRecordFace dataRecord = null;
            while (resultDataSet.next())
            {
              recCount = recCount + 1;

               dataRecord = new ConfigMapRecord();

              //填写每个字段的值;
              String tmp = "";
              for(int i=1;i<=rsmd.getColumnCount();i++)
              {
                rsmd.getColumnType(i);
                String fieldName = rsmd.getColumnName(i).toLowerCase();
                tmp = resultDataSet.getString(i);
                // SQL NULL becomes an empty string before charset conversion and filtering, so
                // stored values are never null.
                if(tmp == null) tmp = "";

                tmp =  CharsetUtil.convertCharset(tmp, primaryCharset, primaryEncode);
                tmp =  CharsetUtil.filterValue(tmp);
                dataRecord.setFieldValue(fieldName, tmp);
                updateFieldWidth(fieldName, tmp.getBytes().length);
              }

              //如果设置了记录实例后期处理
                if(recordExpand != null)
                 {
                   // The record hook receives this data source and the record, then ChangRecord
                   // runs. The record it returns, possibly a different object, is the one stored,
                   // and its widths are rechecked because its values may have changed.
                   recordExpand.DataEngine = this;
                   recordExpand.setRecord(dataRecord);
                   recordExpand.ChangRecord();

                   dataRecord = recordExpand.getRecord();
                   updateFieldWidths(dataRecord);
                 }
               insertRecord(dataRecord);
            }//while
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Any failure while reading rows is printed and rethrown as an SQLException with the
            // same message; rows already inserted stay in records.
            throw new SQLException(e.getMessage());
        }
	}

    private boolean isOutputEnabled()
     {
       if(sourceType == 3) return false;
       else return true;
     }

    private boolean isRecordSetMode()
     {
       if((sourceType == 1)) return true;
       else return false;
     }

    /**
     * Instantiates the class named in ReportInitPathFactory.connFactoryClassName through its
     * no-argument constructor. Any failure, including a null or unknown class name, yields null,
     * and execSQL reports that only after the SQL is parsed.
     */
    private DBConnFace createConnFactory()
    {
        String className = ReportInitPathFactory.connFactoryClassName;
        try
         {
             Class factoryClass = Class.forName(className);
             Object instance = factoryClass.newInstance();
             return (DBConnFace)instance;
          }
        catch(Exception ex)
         { return null; }
      }
	/**
	 * 立即从数据库执行存储过程。
	 *
     */
	public void execSQL(SysReportsParamsFace paramsFace) throws Exception
	{
        // Empty SQL is rejected even when the source has already run, because this check comes
        // before the flag test.
        if((sqlText == null) || (sqlText.length() <= 0 ))
         {
            throw new Exception("Can not run a empty storage procedure!");
         }

        ////////设置当前数据源的执行状态
        if(execSQLFlag) return;

        // The steps run in order: parse the SQL, stop early for no-output sources, get a
        // connection, pick an executor by database product name, build fields and records, then
        // release the runner and the connection.
        DBConnFace dbConnFace = createConnFactory();

        reportParams = paramsFace;
        // Set before any work so repeat calls return early; the catch block resets it on failure
        // so the source can be run again.
        this.execSQLFlag = true;

        SqlQueryRunner sqlQueryRun = null;
        Connection conn = null;

        try
        {
            sqlQueryRun = new SqlQueryRunner();
            sqlQueryRun.setCharsetEncode(this.secondaryCharset, secondaryEncode);

            //设置执行参数
            sqlQueryRun.sqlText = this.sqlText;
            sqlQueryRun.reportParams = this.reportParams;
            sqlQueryRun.config = this.config;
            sqlQueryRun.recordSetMode = this.isRecordSetMode();

            String preSql ;
            // The returned text is logged only at debug level, while the runner's preparedSql is
            // kept for SourceToXml.
            preSql = sqlQueryRun.parseSql();
            this.preparedSql = sqlQueryRun.preparedSql;

            if(ReportLog.infoEnabled)
            {
             ReportLog.log("Prepareing SQL:");
             ReportLog.log("=============================================");
             ReportLog.log(this.preparedSql );
                if(ReportLog.debugEnabled)
                 {
                  ReportLog.log("              ================               ");
                  ReportLog.log(preSql);
                 }
             ReportLog.log("=============================================");
            }

           if(ReportLog.infoEnabled)
            {
              ReportLog.log("Datasource coding:" + this.primaryCharset + " ->" + this.primaryEncode);
            }

           // For sources of type 3 the run ends here, after parsing: no connection is taken and
           // execSQLFlag stays true.
           if(!this.isOutputEnabled())
            {
               if(ReportLog.infoEnabled)
                {
                  ReportLog.log("successful to run,already output data.");
                }

               return;
            }

          if(dbConnFace == null)
            {
               throw new Exception("There is not active database connect factory,set it in file:sys_report.properties!");
            }

          if(reportContext.reportMonitor != null)
           {conn = dbConnFace.getConnection(this.databaseConnectionName);}

          if(conn == null)
            {
               throw new Exception("Can not get database connection!");
            }

         sqlQueryRun.connection = conn;

        DatabaseMetaData dmd = conn.getMetaData();
        // The product name is lower-cased so the substring tests below match regardless of case.
        String dbType = dmd.getDatabaseProductName().toLowerCase();

        ResultSet rs = null;

        if(ReportLog.debugEnabled)
        {
             ReportLog.log("Prepareing operate database:" + dbType);
        }

        if(reportStateOffset != 0)
         {
             if(this.reportContext.reportMonitor != null)
             {
               throw new Exception("Softdog check error:check your softdog setting please,can not find softdog!");
             }
             else
              {
                throw new Exception("Softdog check error:check your softdog setting please,can not find softdog!");
              }
         }

        // The first match wins in this order, and an unrecognised product falls back to the SQL
        // Server executor. For example, "PostgreSQL" becomes "postgresql" and takes the Postgres
        // branch.
        if(dbType.indexOf("oracle") != -1)
         { rs = sqlQueryRun.executeOracle(); }
        else if( dbType.indexOf("postgres") != -1)
         { rs = sqlQueryRun.executePostgres(); }
        else if( dbType.indexOf("interbase") != -1)
         { rs = sqlQueryRun.executeInterbase(); }
        else if( dbType.indexOf("sql server") != -1)
         { rs = sqlQueryRun.executeSqlServer(); }
        else if( dbType.indexOf("mysql") != -1)
         { rs = sqlQueryRun.executeMysql(); }
        else if( dbType.indexOf("db2") != -1)
         { rs = sqlQueryRun.executeDb2(); }
        else if( dbType.indexOf("sybase") != -1)
         { rs = sqlQueryRun.executeSybase(); }
        else
          { rs = sqlQueryRun.executeSqlServer(); }

         try {
             if(ReportLog.infoEnabled)
             {   ReportLog.log("Successful to run,prepareing output data."); }
                this.buildFromResultSet(rs);
             if(ReportLog.infoEnabled)
                 {  ReportLog.log("Successful to output data.");  }
            }
         catch(Exception ex)
             {
                 ReportLog.log("error:" + ex);
                 throw ex;
             }
           // On success the runner and connection are released here; the outer catch releases them
           // on failure.
           sqlQueryRun.close();
           dbConnFace.freeConnection(this.databaseConnectionName, conn);
	  }
      catch(Exception e)//发生异常，应将原状态设置为未处理
      {
          // On failure the flag returns to false and the error is rethrown as a plain Exception
          // with the same message.
          this.execSQLFlag = false;
          sqlQueryRun.close();
          if(dbConnFace != null)
           { dbConnFace.freeConnection(this.databaseConnectionName, conn); }
          throw new Exception(e.getMessage());
      }
	  }

	/**
	 * Writes one toXml line per field inside METADATA/FIELDS, followed by an empty PARAMS element.
	 * Field order follows HashMap iteration, not column order.
	 */
	private StringBuffer FieldstoXml() throws Exception
	{
	     StringBuffer fieldsStrBuf = new StringBuffer("<METADATA><FIELDS>\n");
	     Iterator it = fieldMap.values().iterator();
	     Object oo = null;
	     String strField = "";

	     while(it.hasNext())
	      {
	        oo = it.next();
	        if(oo instanceof DataSourceFieldFace)
	         { strField = ((DataSourceFieldFace)oo).toXml(); }
	        else strField = "";

             fieldsStrBuf.append(strField);
             fieldsStrBuf.append("\n");
	       }

	     fieldsStrBuf.append("</FIELDS><PARAMS/></METADATA>");
	     fieldsStrBuf.append("\n");
	     return fieldsStrBuf;
	  }

    /**
     * Streams records straight to the output instead of building one buffer. Each record's XML is
     * encoded as GB2312, while the ROWDATA tags use the platform default charset.
     */
    private void RecordstoXml(OutputStream os) throws Exception
      {
            String strText = "<ROWDATA>";
            os.write(strText.getBytes());

            Iterator it = records.iterator();
            String strXml = "";
            Object oo = null;

            if(ReportLog.debugEnabled)
             {
               ReportLog.log("==========Out Data Begin=============");
             }
            while(it.hasNext())
             {
                oo = it.next();
                if(oo instanceof DataSourceRecordFace)
                 { strXml = ((DataSourceRecordFace)oo).toXml(); }
                else strXml = "";

                strText = strXml;
                os.write(strText.getBytes("GB2312"));

                if(ReportLog.debugEnabled)
                 { ReportLog.log(strText); }
             }
            if(ReportLog.debugEnabled)
             { ReportLog.log("==========Out Data   End============="); }
            strText = "</ROWDATA>";

            os.write(strText.getBytes());
      }

	/**
	 * Returns false without writing for no-output sources. In load mode 2 it copies the file text
	 * as ISO-8859-1 bytes, or nothing if no text was loaded, and returns true. Otherwise it writes
	 * the declaration, the DATAPACKET open tag and the field metadata, streams the records, then
	 * writes the closing tag.
	 */
	public boolean SourceDataToXml(OutputStream os) throws Exception
	{
        if(!this.isOutputEnabled()) return false;

        if(this.loadMode == 2)
        {
            if(xmlBuffer != null)
             { os.write(this.xmlBuffer.toString().getBytes("ISO-8859-1")); }
            return true;
        }

        xmlBuffer = new StringBuffer("<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"yes\"?><DATAPACKET Version=\"2.0\">\n");

        StringBuffer fieldsStr = new StringBuffer("");
        fieldsStr.append(this.FieldstoXml().toString());
        fieldsStr.append("\n");
        xmlBuffer.append(fieldsStr);
        os.write(this.xmlBuffer.toString().getBytes("GB2312"));

        // Reset so that only the closing tag is written after the records.
        xmlBuffer = new StringBuffer("");
        this.RecordstoXml(os);
        xmlBuffer.append("</DATAPACKET>");

        os.write(this.xmlBuffer.toString().getBytes());

        if(ReportLog.infoEnabled)
            {  ReportLog.log("Successful to output data to :OutputStream"); }
         return true;
       }
	/**
	 * 输出数据源描述部分
	 *
	 * @return java.lang.StringBuffer
	 */
	public StringBuffer SourceToXml()
     {
        // Attribute values are appended as they are; a null parentSourceName appears as the text
        // "null".
        StringBuffer xmlBuf = new StringBuffer("<DataSource SourceName=\"");
        xmlBuf.append(sourceName);
        xmlBuf.append("\" SourceInstanceName=\"");
        xmlBuf.append(this.getSourceInstanceName());
        xmlBuf.append("\" Type=\"");
        xmlBuf.append(this.sourceType);
        xmlBuf.append("\" ParentSourceName=\"");
        xmlBuf.append(this.parentSourceName);
        xmlBuf.append("\" >");

        xmlBuf.append("<SourceDesc>");
        BASE64Encoder bae = new BASE64Encoder();
        String sql = this.sqlText;
        if(sql == null) sql = "";
        // Output-enabled sources describe themselves by their raw SQL. Type 3 sources use the
        // prepared SQL, or the raw text if execSQL never parsed it. encodeBuffer puts line breaks
        // into its Base64 output.
        if(this.isOutputEnabled())
         { sql = bae.encodeBuffer(sql.getBytes()); }
        else
         {
             if(this.preparedSql == null)
              {this.preparedSql = sql; }
            sql = bae.encodeBuffer(this.preparedSql.getBytes());
         }
        xmlBuf.append(sql);
        xmlBuf.append("</SourceDesc>");

        xmlBuf.append("<MastSource MastSourceName=\"");
        xmlBuf.append(mastSourceName);
        xmlBuf.append("\" MastIndexName=\"");
        xmlBuf.append(mastIndexName);
        xmlBuf.append("\" DetailIndexName=\"");
        xmlBuf.append(detailIndexName);
        xmlBuf.append("\" />");

        xmlBuf.append("</DataSource>");
        return xmlBuf;
     }
	/**
	 * @return   在数据源被赋与SQL值情况下，如果已经执行，则值为true
	 */
	public boolean isExecSQL()
	{ return this.execSQLFlag; }
	/**
	 * @param value  设置当前数据源的执行状态
	 */
	public void setExecSQL(boolean value)
	{  this.execSQLFlag = value; }
	/**
	 * @return   返回数据源名称(小写)
	 */
	public String toString()
	{
         // Lower-cases sourceName in place, so after the first call the stored name itself is
         // lower case; a null or empty name is returned unchanged.
         if( (this.sourceName != null) && (this.sourceName.length() > 0 ) )
           {sourceName = sourceName.toLowerCase(); }
         return sourceName;
	 }

    /**
     * 得到数据源的后期处理接口
     * @return DataSourceUserExpand
     */
    public DataSourceUserExpand getDataSourceExpandClass()
     { return dataSourceExpand; }

    /**
     * 设置数据源的后期处理接口
     * @param value DataSourceUserExpand
     */
    public void setDataSourceExpandClass(DataSourceUserExpand value)
     {  this.dataSourceExpand = value;}

    /**
	 * 根据类名创建DataSourceUserExpand或ReportRecordChange实例，用于对数据源或记录进行后期处理。
	 */
	public void setExpandClass(String className)
	{
        // One class fills both hooks if it implements both interfaces. Any failure, including a
        // null or unknown class name, is swallowed and leaves the existing hooks unchanged.
        if(ReportLog.debugEnabled)
         { ReportLog.log("Seting datasource or record expend:" + className); }

        try
         {
           Class expandClass = Class.forName(className);
           Object instance = expandClass.newInstance();

          if(instance instanceof DataSourceUserExpand)
           { this.dataSourceExpand = (DataSourceUserExpand)instance; }

          if(instance instanceof ReportRecordChange)
           { this.recordExpand = (ReportRecordChange)instance; }

         }
        catch(Exception ex)
         { }
    }
    /**
     * 设置记录扩展类
     * @param value ReportRecordChange
     */
     public void setRecordExpand(ReportRecordChange value)
      {
        this.recordExpand = value;
      }
    /**
     * 得到记录扩展类
     * @return ReportRecordChange
     */
    public ReportRecordChange getRecordExpand()
     {return this.recordExpand;}

    /**
     * Type 1 sets the pair used when reading column values and type 2 the pair handed to
     * SqlQueryRunner; any other type is ignored.
     */
    public void setChartsetEncode(String charset , String encode ,int type)
     {
        if(type == 1)
         {
             primaryCharset = charset;
             primaryEncode = encode;
         } else if(type == 2) {
             secondaryCharset = charset;
             secondaryEncode = encode;
         }
      }

    public String getDatabaseConnectionName()
     { return this.databaseConnectionName; }

    /**
     * Returns the live map, keyed by lower-case names, so changes made by callers affect this
     * source.
     */
    public HashMap getDataSourceFields()
     { return this.fieldMap; }

}

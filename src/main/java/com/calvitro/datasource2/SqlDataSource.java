/*
 * Holds the field definitions and rows of one report data source and writes them out as an XML
 * data packet. Rows come from one of three places: a stored procedure run over a pooled JDBC
 * connection, a ResultSet passed in by the caller, or a raw XML file that is replayed unchanged.
 * The execSQL flag is shared by all three loaders, so data is loaded at most once until the flag
 * is cleared. Each field's width only ever grows, up to the largest byte length seen in any row.
 * SourceDataToXml writes the loaded data and SourceToXml writes the source's own definition.
 */
package com.calvitro.datasource2;

import com.calvitro.maxreports.core.ReportCache;
import com.calvitro.maxreports.core.DataSourceWrapper;
import com.calvitro.maxreports.util.ReportLog;
import com.calvitro.maxreports.scheduler.TextUtil;
import com.calvitro.report.DBConnFace;
import com.calvitro.report.DataSourceUserExpand;
import com.calvitro.report.SysReportsParamsFace;
import com.calvitro.report.data.DataSourceFace;
import com.calvitro.report.data.DataSourceFieldFace;
import com.calvitro.report.data.DataSourceRecordFace;
import com.calvitro.report.data.ReportRecordChange;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

/**
 * 从存储过程调用数据源
 */
public class SqlDataSource implements DataSourceFace {

  /**
   * Name of the source; nothing in this class reads or writes it.
   */
  protected String dataSourceName=null;
  /**
   * Maps lower-cased field name to its DataSourceFieldFace; a later definition under the same name
   * replaces the earlier one.
   */
  private HashMap fieldMap = new HashMap();
  /**
   * Loaded rows in insertion order; RecordstoXml writes them in this order.
   */
  private Vector recordList=new Vector();
  private String sqlString=null;
  /**
   * The SQL as resolved by StoredProcedure during execSQL; SourceToXml falls back to sqlString
   * when this is still null.
   */
  private String executedSql=null;
  private String sourceName=null;
  /**
   * True once data has been loaded or a load is under way; execSQL returns early while it is set,
   * and failed loads reset it.
   */
  private boolean execSQL=false;
  //报表参数
  private SysReportsParamsFace params=null;
  //存储数据源真实实例对应API的名称，用于调用扩展的地方
  private String sourceInstanceName="";
  //行处理
  private ReportRecordChange recordExpand=null;
  //数据源扩展API
  private DataSourceUserExpand dataSourceExpandClass=null;
  //数据源的类型：1-主数据源 3-不在打印端输出数据的数据源
  private int sourceType=0;
  //是对于主-明表而言的.即本表的主表是哪张表!
  private String parentSourceName=null;
  //定义主数据源
  private String mastSourceName= "";
  //定义主切换字段
  private String mastIndexName= "";
  //定义从切换字段
  private String detailIndexName = "";

  /**
   * The wrapper this source was built from; execSQL passes it to StoredProcedure as paramCursor.
   */
  private DataSourceWrapper sourceWrapper = null;

  //装载方式：0-执行SQL 1-从ResultSet装载 2-从XML文件装载
  private int loadMode=0;

  //授权检测状态，非0时不允许执行
  private int reportState=0;

  //记录的XML格式
  private StringBuffer xmlBuffer=null;

  private int startIndex=1;

  //原始字符集设置
  private String srcCharset=null;
  //目标字符集设置
  private String dstCharset=null;
  //XML内部字符集设置
  private String xmlSrcCharset=null;
  private String xmlDstCharset=null;
  /**
   * Shared ReportCache instance; execSQL only opens a connection when its maxReports member is
   * non-null.
   */
  private ReportCache licenseChecker=null;

  /**
   * Copies the SQL text, lower-cased name, type, master/detail link names and extension class name
   * from the wrapper; with a null wrapper every field keeps its default.
   */
  public SqlDataSource(DataSourceWrapper sourcewrap) {

    if (sourcewrap==null) return;
    sourceWrapper = sourcewrap;
    sqlString=sourcewrap.getDecodedSourceDesc();
    sourceName=sourcewrap.getLowerSourceName();
    sourceInstanceName=sourcewrap.getSourceInstanceName();
    setExpandClass(sourcewrap.getExpandClass());
    sourceType=sourcewrap.getSourceType();
    parentSourceName=sourcewrap.getParentSourceName();

    mastSourceName=sourcewrap.getMastSourceName4();
    mastIndexName=sourcewrap.getMastIndexName4();
    detailIndexName=sourcewrap.getDetailIndexName4();

		if (ReportLog.levelTwoEnabled)
      ReportLog.printMaxReport("初始化数据源："+sourcewrap.getLowerSourceName());

    // reportState is derived here once; execSQL later refuses to run unless it is 0, and it stays
    // 0 when maxReports is null.
    licenseChecker=ReportCache.getInstance();
    if (licenseChecker.maxReports!=null) {
      reportState=licenseChecker.maxReports.getReportState()+5;
    }
  }

  /**
   * 增加字段
   * @param dsf DataSourceFieldFace
   */
  public void insertField(DataSourceFieldFace dsf) {
    // Keys are lower-cased, so "NAME" and "name" map to one field. A null field name throws
    // NullPointerException here.
    String sfieldName=dsf.getFieldname();
    sfieldName= sfieldName.toLowerCase();

    DataSourceFieldFace bfieldobj=(DataSourceFieldFace)this.fieldMap.get(sfieldName);

    if (bfieldobj!=null) this.fieldMap.remove(sfieldName);

    fieldMap.put(sfieldName,dsf);
  }

  /**
   * Widens a known field to fieldlen when that is larger. Unknown names are ignored, and a shorter
   * value never narrows the field. Example: width 4 and fieldlen 7 gives width 7.
   */
  private void updateFieldWidth(String sfieldName,int fieldlen) {

    sfieldName= sfieldName.toLowerCase();

    DataSourceFieldFace bfieldobj=(DataSourceFieldFace)fieldMap.get(sfieldName);
    if (bfieldobj != null && fieldlen>bfieldobj.getFieldwidth() )
			bfieldobj.setFieldwidth(fieldlen);
  }

  /**
   * Checks every defined field against this record. A field the record lacks counts as "" with
   * length 0, so it never changes the width.
   */
  private void updateFieldWidths(DataSourceRecordFace record) {

		String sfieldName="";
		String sfieldValue="";
		java.util.Iterator iterator=fieldMap.keySet().iterator();
		while(iterator.hasNext()) {
			sfieldName=(String)iterator.next();
			sfieldValue=record.getFieldValue(sfieldName);
      if (sfieldValue==null) sfieldValue="";

      // Width is measured in bytes in the platform default charset, not in characters, so
      // multi-byte text counts for more than its character count.
      updateFieldWidth(sfieldName,sfieldValue.getBytes().length);

    }
  }

  /**
   * Callers that add rows directly still get field widths adjusted to the new row.
   */
  public void insertRecord(DataSourceRecordFace record) {

    recordList.add(record);

    updateFieldWidths(record);
  }

  //获得SqlBuffer
  public String getSQLString() {
    return sqlString;
  }

  //设定名称和存储过程
  public void setSQLString(String sourcename,String sqlbuf) {
    sourceName=sourcename;
    sqlString=sqlbuf;
  }

  //设定存储过程
  public void setSQLString(String sqlbuf) {
    sqlString=sqlbuf;
  }

  public void setSourceInstanceName(String sourceinstancename) {
    if (sourceinstancename==null) return;
    sourceInstanceName=sourceinstancename;
  }

  /**
   * An empty or null instance name falls back to sourceName, which may itself be null.
   */
  public String getSourceInstanceName() {
    if (sourceInstanceName!=null && sourceInstanceName.length()>0)
      return sourceInstanceName;
    else
      return sourceName;
  }

  //直接从结果集装载数据
  public void loadFromResultSet(ResultSet rs) {

    // A null ResultSet is ignored, leaving loadMode and execSQL as they were.
    if (rs==null) return;

    try {
      // The flag is set before loading so that a later execSQL call will not run the procedure
      // over this data.
      loadMode=1;
      execSQL=true;
      loadRecords(rs);
    }
    catch (Exception ee) {
			// On failure the rows are cleared and the flag reset, but field definitions already
			// added by loadRecords stay in fieldMap.
			execSQL=false;
			recordList.clear();
			ReportLog.printMaxReport("装载数据错误："+ee);
		}
  }

  //从XML文件装载数据，输出时直接写出
  public void loadFromXmlFile(String xmlfile) {

    // Lines are joined without their line breaks. If reading fails, loadMode stays 2 and execSQL
    // stays true, so output writes whatever part was read.
    if (xmlfile==null) return;

    try {
      loadMode=2;
      execSQL=true;
      xmlBuffer = new StringBuffer("");

    	java.io.FileInputStream fis = new java.io.FileInputStream(xmlfile);
      java.io.DataInputStream d = new java.io.DataInputStream(fis);
      String s=null;
      while ((s=d.readLine())!=null) xmlBuffer.append(s);
    }
    catch (Exception ee) {
			ReportLog.printMaxReport("装载数据错误："+ee);
		}
  }

  public int getStartIndex() {
    return startIndex;
  }

  public void setStartIndex(int ss){
    startIndex=ss;
  }

  /**
   * 按照结果集加载全部记录
   * @param rs ResultSet
   */
  private void loadRecords(ResultSet rs) throws Exception {

    // Throws when the database call returned no ResultSet, for example a branch in execSQL whose
    // execute method returned null.
    if (rs==null) throw (new Exception("无法获得输出结果，请检查你的语句！"));

    int cols_i=0;
    ResultSetMetaData metadata=null;

    //=====================装载字段对象=========================
    //后面每一个记录都要比较该字段原有的长度，当大后更新

    try{
      // JDBC column indexes start at 1, so the loops run from 1 to getColumnCount() inclusive.
      metadata=rs.getMetaData();

      //取各个字段
      for (int fi = 1; fi <=metadata.getColumnCount(); fi++) {

        //取数据类型和长度
        cols_i=metadata.getColumnType(fi);

        String fieldname="";
        String fieldtype="";
        int fieldwidth=0;

        // Column names are lower-cased to match the keys used by insertField and by the row values
        // set below.
        fieldname=metadata.getColumnName(fi).toLowerCase();

        switch(cols_i){
          // 普通字串
          case java.sql.Types.VARCHAR:

            // VARCHAR takes its declared precision as its starting width. A driver that reports 0
            // or less gets 4, and rows can widen it later.
            fieldwidth = metadata.getPrecision(fi);
            //未取得长度时使用默认长度
            if (fieldwidth<=0)
              fieldwidth=4;
            insertField(new FieldDefinition(fieldname,"String",fieldwidth,null));
            break;

          case java.sql.Types.INTEGER:

            // Numeric, date and time types start at width -1, so the first row's byte length
            // always replaces it.
            fieldwidth = -1;
            insertField(new FieldDefinition(fieldname,"integer",fieldwidth,null));
            break;

          //数字类型
          case java.sql.Types.DECIMAL:

            fieldtype="float";
            fieldwidth = -1;
            insertField(new FieldDefinition(fieldname,fieldtype,fieldwidth,null));
            break;

          case java.sql.Types.FLOAT:
            fieldwidth = -1;
            insertField(new FieldDefinition(fieldname,"float",fieldwidth,null));
            break;

          case java.sql.Types.DOUBLE:
            fieldwidth = -1;
            insertField(new FieldDefinition(fieldname,"float",fieldwidth,null));
            break;

          case java.sql.Types.NUMERIC:
            fieldwidth = -1;
            insertField(new FieldDefinition(fieldname,"float",fieldwidth,null));
            break;

          case java.sql.Types.DATE:
            fieldwidth = -1;
            insertField(new FieldDefinition(fieldname,"date",fieldwidth,null));
            break;

          case java.sql.Types.TIME:
            fieldwidth = -1;
            insertField(new FieldDefinition(fieldname,"datetime",fieldwidth,null));
            break;

          case java.sql.Types.TIMESTAMP:
            fieldwidth = -1;
            insertField(new FieldDefinition(fieldname,"datetime",fieldwidth,null));
            break;

          default:
            // Any other JDBC type, such as CHAR or CLOB, becomes a "string" field with starting
            // width 4.
            insertField(new FieldDefinition(fieldname,"string",4,null));
        }
      }
    }
    catch(SQLException e){
      throw (new SQLException(e.getMessage()));
    }

    int counti=0;
    try {
      //活动当前记录
      DataSourceRecordFace dbfrecord = null;

      // Each row becomes a new MapDataRecord holding every column as text.
      while (rs.next()) {
        counti++;

        dbfrecord=(DataSourceRecordFace)new MapDataRecord();

        for (int col_i = 1; col_i <= metadata.getColumnCount(); col_i++) {

          metadata.getColumnType(col_i);
          String sfieldName=metadata.getColumnName(col_i).toLowerCase();

          // SQL NULL is stored as an empty string, so every field of every row holds a non-null
          // value.
          String sfieldValue = rs.getString(col_i);
          if (sfieldValue==null) sfieldValue="";
          //处理字符集
          sfieldValue=TextUtil.convertEncoding(sfieldValue,srcCharset,dstCharset);

          // Values are XML-escaped before they are measured, so widths count the escaped form.
          // Example: "a&b" is 3 bytes raw, but "a&amp;b" gives 7.
          sfieldValue=TextUtil.escapeXml(sfieldValue);

          dbfrecord.setFieldValue(sfieldName,sfieldValue);

          // A field listed in fieldMap but missing from this result set keeps its width, because
          // updateFieldWidth ignores names it doesn't know.
          updateFieldWidth(sfieldName,sfieldValue.getBytes().length);

        }

        // The row hook may edit the record or return a different object, so widths are measured
        // again over the returned record.
        if (recordExpand != null) {
          recordExpand.setRecord(dbfrecord);
          recordExpand.ChangRecord();
          //取得返回的对象!
          dbfrecord = recordExpand.getRecord();
          updateFieldWidths(dbfrecord);
        }

        // insertRecord measures widths once more, so the last record kept sets the final width for
        // this row.
        insertRecord(dbfrecord);
      }
    }
    catch(Exception e) {
      e.printStackTrace();
      throw (new SQLException(e.getMessage()));
    }
  }

  /**
   * Type 3 sources are executed for their side effects only; they produce no data output and are
   * never connected in execSQL.
   */
  private boolean isOutputEnabled()
  {
    //是否要输出数据
    if (sourceType==3)
      return false;
    else
      return true;
  }

  //判断是否是主数据源
  private boolean isMasterType()
  {
    if (sourceType==1)
      return true;
    else
      return false;
  }

  /**
   * Instantiates the connection provider named by ReportInitPathFactory.dbConnClassName through
   * its no-arg constructor. Any failure, including a class that isn't a DBConnFace, yields null.
   */
  private DBConnFace createConnFace(){
    String connclassname=ReportInitPathFactory.dbConnClassName;

    String className=connclassname;
    try{
      Class classA=Class.forName(className);
      Object objA=(Object) classA.newInstance();
      return (DBConnFace)objA;
    }
    catch(Exception e){
      return null;
    }
  }

  public void execSQL(SysReportsParamsFace sysPars) throws Exception {

    // An empty or null SQL string is rejected before the loaded-flag check, so it throws even if
    // data is already loaded.
    if (sqlString==null || sqlString.length()<=0) throw (new Exception("无法执行空的存储过程！"));
    // Data already loaded, whether by an earlier call or by loadFromResultSet or loadFromXmlFile,
    // is not fetched again.
    if (execSQL) return;

    DBConnFace conface=null;

    conface=createConnFace();

    params=sysPars;

    // The flag is set before the database work and reset in the catch below, so a failed run can
    // be retried.
    execSQL = true;
    StoredProcedure storedPro=null;

    Connection conn=null;
    try {
      storedPro=new StoredProcedure();
      // The XML charset pair set through setChartsetEncode with unittype 2 is handed to the
      // procedure builder here.
      storedPro.setNameParts(xmlSrcCharset,xmlDstCharset);
      storedPro.procedureName=sqlString;
      storedPro.reportParams=params;
      storedPro.paramCursor = sourceWrapper;
      // Only master sources (type 1) are run as a function.
      storedPro.isFunction = isMasterType();

      String strTmp = storedPro.getSqlText();

      // getSqlText fills resolvedSql as a side effect, which is why executedSql is read only after
      // that call.
      executedSql = storedPro.resolvedSql;

      if (ReportLog.levelTwoEnabled) {
        ReportLog.printMaxReport("准备执行的SQL：");
        ReportLog.printMaxReport("=============================================");
        ReportLog.printMaxReport(executedSql);
        if (ReportLog.levelThreeEnabled) {
          ReportLog.printMaxReport("              ================               ");
          ReportLog.printMaxReport(strTmp);
        }
        ReportLog.printMaxReport("=============================================");
      }
      if (ReportLog.levelTwoEnabled)
        ReportLog.printMaxReport("数据源编码："+srcCharset+" ->" +dstCharset);

      // Type 3 sources stop here with the SQL resolved and executedSql recorded, before any
      // connection is taken.
      if (isOutputEnabled()== false) {
        if (ReportLog.levelTwoEnabled) ReportLog.printMaxReport("成功执行，已输出数据");
        return;
      }

      // When maxReports is null no connection is requested, conn stays null, and the next line
      // throws.
      if (licenseChecker.maxReports != null) {
        conn=conface.getConnection();
      }
      if (conn==null)	throw (new Exception("报表无法获取数据库连接！"));

      storedPro.connection=conn;

      DatabaseMetaData dd=conn.getMetaData();
      String szDBName=dd.getDatabaseProductName();
      // The product name is lower-cased and matched by substring in the order below, and the first
      // match wins. Example: "Microsoft SQL Server" becomes "microsoft sql server", which matches
      // "sql server".
      szDBName=szDBName.toLowerCase();

      ResultSet rs=null;

      if (ReportLog.levelThreeEnabled)
      ReportLog.printMaxReport("准备处理数据库："+szDBName);

      // Any non-zero reportState skips execution and throws from the else branch below.
      if (reportState==0) {
        if (szDBName.indexOf("oracle") != -1 ){
          //Oracle
          rs=storedPro.executeProcedure();
        }
        else if (szDBName.indexOf("postgres") != -1 ){
          //postgreSQL
          rs=storedPro.executeFunction();
        }
        else if (szDBName.indexOf("interbase") != -1 ){
          //interbase
          rs=storedPro.executeCallable();
        }
        else if (szDBName.indexOf("sql server") != -1 ){
          //Microsoft SQL
          rs=storedPro.executeWithResult();
        }
        else if (szDBName.indexOf("mysql") != -1 ){
          //MySQL
          rs=storedPro.executeUpdate();
        }
        else if (szDBName.indexOf("db2") != -1 ){
          //DB2
          rs=storedPro.executeNoResult();
        }
        else if (szDBName.indexOf("sybase") != -1 ){
          //Sybase
          rs=storedPro.executeSetProc();
        }
        else{
          //其他数据库按Microsoft SQL处理
          rs=storedPro.executeWithResult();
        }

        // Loading errors are logged with their stack trace, then passed on to the outer catch,
        // which frees the connection.
        try {
          if (ReportLog.levelTwoEnabled) ReportLog.printMaxReport("成功执行，准备输出数据");
          loadRecords(rs);
          if (ReportLog.levelTwoEnabled) ReportLog.printMaxReport("成功输出数据");
        } catch (Exception ee){
          ReportLog.printMaxReport( "处理出错：");
          ee.printStackTrace();
          throw ee;
        }
      }
      else  {
        // The message comes from maxReports when it exists, otherwise a fixed text is used.
        if (licenseChecker.maxReports!=null)
          throw (new Exception(licenseChecker.maxReports.getreportDesc()));
        else
          throw (new Exception("软件狗检测失败：请检查您的软件狗的安装情况，无法检测到软件狗！"));
      }
      // Statements are closed and the connection returned on success here, and on failure in the
      // catch below.
      storedPro.closeStatements();
      conface.freeConnection(conn);
    }
    catch (Exception ee1) {
      // The outer catch rethrows a new Exception with the message only, so the original exception
      // type and stack trace are dropped.
      execSQL=false;
      storedPro.closeStatements();
      conface.freeConnection(conn);
      throw (new Exception(ee1.getMessage()));
    }

  }

  /**
   * Builds the METADATA block with one line per field in fieldMap's iteration order and an
   * always-empty PARAMS element.
   */
  private StringBuffer FieldstoXml() throws Exception {
  	java.util.Iterator iterator;
    StringBuffer xmlbuf = new StringBuffer("<METADATA><FIELDS>\n");

  	iterator=fieldMap.values().iterator();
    Object obj=null;
    String sxmlHead="";

    while (iterator.hasNext()) {
      obj=iterator.next();
      sxmlHead="";
      // A value that isn't a DataSourceFieldFace still adds an empty line.
      if (obj instanceof DataSourceFieldFace ) {
        sxmlHead = ((DataSourceFieldFace)obj).toXml();
      }
      xmlbuf.append(sxmlHead);
      xmlbuf.append("\n");
    }

    xmlbuf.append("</FIELDS><PARAMS/></METADATA>");
    xmlbuf.append("\n");
    return xmlbuf;
  }

  /**
   * 输出XML
   * @param bufout OutputStream
   */
  private void RecordstoXml(OutputStream bufout) throws Exception  {
  	java.util.Iterator iterator;
    String xmlhead = null;

    xmlhead = "<ROWDATA>";
    // Rows are streamed straight to the output one at a time in GB2312 and are not gathered into
    // one buffer.
    bufout.write(xmlhead.getBytes("GB2312"));

  	iterator=recordList.iterator();
    String xmlvalue="";
    Object obj=null;

    if (ReportLog.levelThreeEnabled)
      ReportLog.printMaxReport("==========Out Data Begin=============");
    while (iterator.hasNext()) {
      xmlvalue="";
      obj=iterator.next();
      if (obj instanceof DataSourceRecordFace ) {
        xmlvalue =((DataSourceRecordFace)obj).toXml();
      }
      xmlhead = xmlvalue;
      bufout.write(xmlhead.getBytes("GB2312"));
      if (ReportLog.levelThreeEnabled)
        ReportLog.printMaxReport(xmlhead);
    }
    if (ReportLog.levelThreeEnabled)
      ReportLog.printMaxReport("==========Out Data   End=============");
    xmlhead = "</ROWDATA>";
    bufout.write(xmlhead.getBytes("GB2312"));
  }

  public boolean SourceDataToXml(OutputStream buf) throws Exception {

    // Type 3 sources write nothing and return false; every other path returns true.
    if (isOutputEnabled()== false) return false;

    //从XML文件装载的数据直接输出
    if (loadMode==2) {
      // Data loaded from a file is written byte for byte in ISO-8859-1, with no header or field
      // block added.
      if (xmlBuffer!=null)  {
        buf.write(xmlBuffer.toString().getBytes("ISO-8859-1"));
      }
      return true;
    }

    // xmlBuffer is used here as scratch space, which replaces any earlier contents; on this path
    // it is rebuilt from the loaded fields and rows.
    xmlBuffer=new StringBuffer("<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"yes\"?><DATAPACKET Version=\"2.0\">\n");

    //输出描述信息
    StringBuffer fieldsbuf=new StringBuffer("");

    fieldsbuf.append(FieldstoXml().toString());

    fieldsbuf.append("\n");

    xmlBuffer.append(fieldsbuf);

    // The header and field block go out before any rows, and the closing DATAPACKET tag is written
    // last.
    buf.write(xmlBuffer.toString().getBytes("GB2312"));

    xmlBuffer=new StringBuffer("");

    //输出记录
    RecordstoXml(buf);
    xmlBuffer.append("</DATAPACKET>");
    buf.write(xmlBuffer.toString().getBytes("GB2312"));

    if (ReportLog.levelTwoEnabled)
      ReportLog.printMaxReport("成功输出数据到：OutputStream");
    return true;
  }

  public StringBuffer SourceToXml() {
    // A null sourceName or parentSourceName is written as the text "null", because
    // StringBuffer.append turns null into that text.
    StringBuffer sourcexml = new StringBuffer("<DataSource SourceName=\"");
    sourcexml.append(sourceName);
    sourcexml.append("\" SourceInstanceName=\"");
    sourcexml.append(getSourceInstanceName());
    sourcexml.append("\" Type=\"");
    sourcexml.append(this.sourceType);
    sourcexml.append("\" ParentSourceName=\"");
    sourcexml.append(parentSourceName);
    sourcexml.append("\" ");
    
    sourcexml.append( ">");

    sourcexml.append("<SourceDesc>");
    
    sun.misc.BASE64Encoder encoder=new sun.misc.BASE64Encoder();
    // SQL text is Base64-encoded, so quotes and angle brackets in it cannot break the surrounding
    // XML.
    String tempDesc=sqlString;
    if (tempDesc==null) tempDesc="";
    //要输出的数据源就输出SQL,否则输出执行中的SQL

    if (isOutputEnabled())
    tempDesc= encoder.encodeBuffer(tempDesc.getBytes());
    else {
      // Sources that output data write the original SQL. Type 3 sources write the resolved SQL, or
      // the original text if execSQL never resolved it; that text is also stored in executedSql.
      if (executedSql==null) executedSql=tempDesc;
      tempDesc= encoder.encodeBuffer(executedSql.getBytes());
    }
    sourcexml.append(tempDesc);
    sourcexml.append("</SourceDesc>");
    
    //主\从数据源
    sourcexml.append("<MastSource MastSourceName=\"");
    // Master/detail link names come from the wrapper and are written even when empty.
    sourcexml.append(mastSourceName);
    sourcexml.append("\" MastIndexName=\"");
    sourcexml.append(mastIndexName);
    sourcexml.append("\" DetailIndexName=\"");
    sourcexml.append(detailIndexName);
    sourcexml.append("\" />");

    sourcexml.append("</DataSource>");

    return sourcexml;

  }

  public boolean isExecSQL() {
    return execSQL;
  }

  public void setExecSQL(boolean execsql) {
    execSQL=execsql;
  }

  /**
   * Lower-cases sourceName in place as a side effect and returns null when the name is null.
   */
  public String toString () {
    if (sourceName!=null && sourceName.length() > 0)
      sourceName=sourceName.toLowerCase();
    return sourceName;
  }

  //获得数据源扩展
  public DataSourceUserExpand getDataSourceExpandClass() {
    return dataSourceExpandClass;
  }

  public void setDataSourceExpandClass(DataSourceUserExpand datasourceexpand){
    dataSourceExpandClass=datasourceexpand;
  }

  /**
   * The loaded class may implement both interfaces and then fills both roles. Any load failure,
   * including a null name, is silently ignored and leaves both fields unchanged.
   */
  public void setExpandClass(String  expandcalssname) {
    String className=expandcalssname;
    if (ReportLog.levelThreeEnabled)
      ReportLog.printMaxReport("设置数据源或者记录扩展："+className);
    try{
      // Needs a public no-arg constructor; newInstance fails without one.
      Class classA=Class.forName(className);
      Object objA=(Object) classA.newInstance();

      if (objA instanceof DataSourceUserExpand) {
        dataSourceExpandClass=((DataSourceUserExpand)objA);
      }

      if (objA instanceof ReportRecordChange) {
        recordExpand=((ReportRecordChange)objA);
      }
    }
    catch(Exception e){
    }
  }

  public void setRecordExpand(ReportRecordChange recordobject) {
    recordExpand = recordobject;
  }


  public ReportRecordChange getRecordExpand() {
    return recordExpand;
  }

  /**
   * unittype 1 sets the charsets used to convert row values in loadRecords. unittype 2 sets those
   * passed to StoredProcedure.setNameParts, and other values are ignored.
   */
  public void setChartsetEncode(String sourcetype, String desttype,
                                int unittype) {
    if (unittype == 1) {
      this.srcCharset = sourcetype;
      this.dstCharset = desttype;
    }
    else if (unittype == 2) {
      this.xmlSrcCharset = sourcetype;
      this.xmlDstCharset = desttype;
    }
  }

}

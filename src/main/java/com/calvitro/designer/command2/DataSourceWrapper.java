/*
 * Wraps one data source definition from a report set, exposing its name, instance name,
 * description, master-detail link and connection name, and walking its query parameters with a
 * cursor field. resetDataParamIndex puts the cursor on the first parameter. The getCurrent methods
 * read the parameter at the cursor, advanceDataParam moves on, and isDataParamsExhausted ends the
 * walk.
 */
package com.calvitro.designer.command2;

import com.calvitro.codec.util.TokenSplitter;
import com.calvitro.engine.control.autoclass.DataSourceTypeImpl;
import com.calvitro.engine.control.autoclass.ParamTypeImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;

import sun.misc.BASE64Decoder;

/**
 * 数据源信息的封装，并可按序遍历其数据参数
 */
public class DataSourceWrapper {
    /**
     * Report set whose report-level parameter definitions findParamByName searches.
     */
    private SysReportsImpl reports=null;
    private DataSourceTypeImpl dataSource=null;
    private BASE64Decoder d1=new BASE64Decoder();
    /**
     * 1-based cursor into the data parameters; it starts at 0, so resetDataParamIndex must run
     * before the first read to land on parameter 1.
     */
    private int dataParamSeries=0;
    public DataSourceWrapper(SysReportsImpl reports,DataSourceTypeImpl dataSource) {
        this.reports=reports;
        this.dataSource=dataSource;
    }
    //取数据源名小写形式
    public synchronized String getSourceNameLower(){
        String ret=dataSource.getSourceName();
        if (ret!=null){
            ret=ret.toLowerCase();
        }
        return ret;
    }
    //取数据对象实例名
    public synchronized String getSourceInstanceName(){
        String ret=dataSource.getSourceInstanceName();
        // A null or empty instance name falls back to the lowercased source name and is written
        // back, so later calls return the stored value; the result is still null if the source
        // name is null.
        if (ret==null || ret.length()<=0){
            ret=this.getSourceNameLower();
            dataSource.setSourceInstanceName(ret);
        }
        ret=dataSource.getSourceInstanceName();
        return ret;
    }
    public synchronized void setSourceInstanceName(String name){
      dataSource.setSourceInstanceName(name);
    }

    public String getExpandClass() {
      return dataSource.getExpandClass();
    }
    public void setExpandClass(String expClass){
      dataSource.setExpandClass(expClass);
    }
    //取数据源描述
    public synchronized String getSourceDescription(){
        try{
            // The stored description is Base64 text; the decoded bytes become a String in the
            // platform default charset, and any failure is printed and yields an empty string.
            byte[] b=d1.decodeBuffer(dataSource.getsourceDesc());
            String s = new String(b);
            return s;
        }catch(Exception ec){
            ec.printStackTrace();
        }
        return "";
    }
    //取源类型
    public synchronized int getType5(){
        return dataSource.getType();
    }
    //取父数据源名
    public synchronized String getParentSourceName(){
        return dataSource.getParentSourceName();
    }
    //取主明细关联主表名
    public synchronized String getMastSourceName8(){
        // Master-detail link data comes from the first master-source entry only.
        return dataSource.getMastSource(1).getMastSourceName();
    }
    //取主明细关联主表索引字段名称
    public synchronized String getMastIndexName8(){
        return dataSource.getMastSource(1).getMastIndexName();
    }
    //取主明细关联明细表索引字段名称
    public synchronized String getDetailIndexName8(){
        return dataSource.getMastSource(1).getDetailIndexName();
    }

    //取使用的数据库连接名称
    public synchronized String getDatabaseName(){
        String value=dataSource.getUseDataBase();
        // A null or empty connection name maps to "default".
        return (value==null || value.length()<=0)?"default":value;
    }

    //====================================================
    //数据参数相关函数
    //====================================================
    //取查询使用参数个数
    public synchronized int getDataParamCount(){
        return dataSource.getDataParams(1).get_$DataParamCount();
    }
    //参数指针是否已越过最后一个参数
    public synchronized boolean isDataParamsExhausted(){
        // Uses greater-than, so reads stay valid while the cursor equals the count: with 3
        // parameters, positions 1 to 3 are read and a cursor of 4 ends the walk.
        return this.dataParamSeries>dataSource.getDataParams(1).get_$DataParamCount();
    }
    //根据参数名称查找数据类型实例,参数从1开始
    private ParamTypeImpl findParamByName(String name)throws Exception{
        // Case-insensitive linear search over report parameters 1..count; the first match wins,
        // and null comes back when none matches.
        for (int i=1;i<=reports.getParams(1).get_$ParamCount();i++){
            if (reports.getParams(1).getParam(i).getName().equalsIgnoreCase(name)){
                return (ParamTypeImpl)reports.getParams(1).getParam(i);
            }
        }
        return null;
    }
    //重置参数指针到第一个参数
    public synchronized void resetDataParamIndex(){
      dataParamSeries=1;
    }
    //移动参数指针
    public synchronized void advanceDataParam(){
        dataParamSeries++;
    }
    //取当前参数实例
    public synchronized ParamInfo getCurrentParam()throws Exception{
      // Joins the data parameter at the cursor to the report-level parameter of the same name,
      // which holds its full definition.
      String name=dataSource.getDataParams(1).getDataParam(dataParamSeries).getName();
      ParamTypeImpl p=this.findParamByName(name);
      return new ParamInfo(p);
    }

    //取当前参数名
    public synchronized String getCurrentParamName(){
        return dataSource.getDataParams(1).getDataParam(dataParamSeries).getName();
    }
    //取当前参数初始值
    public synchronized String getCurrentParamValue(){
        return dataSource.getDataParams(1).getDataParam(dataParamSeries).getValue();
    }
    //取当前参数数据类型,回传整数值
    public synchronized int getCurrentParamIntType(){
      // The type string is underscore-separated; its first segment is returned as an int, so
      // "12_3_1" gives 12, and -1 whenever parsing throws.
      String value=dataSource.getDataParams(1).getDataParam(dataParamSeries).getType();
      TokenSplitter ts=new TokenSplitter(value);
      ts.setDelimiter("_");
      value=ts.splitNext();
      try{
        return Integer.parseInt(value);
      }catch(Exception e){
        return -1;
      }
    }
    //取当前参数类型下标,回传整数值
    public synchronized int getCurrentParamTypeIndex(){
      String value=dataSource.getDataParams(1).getDataParam(dataParamSeries).getType();
      TokenSplitter ts=new TokenSplitter(value);
      ts.setDelimiter("_");
      value=ts.splitNext();
      // Skips the first segment and parses the second, so "12_3_1" gives 3.
      value=ts.splitNext();
      try{
        return Integer.parseInt(value);
      }catch(Exception e){
        return -1;
      }
    }
    //参数类型第三段的标志是否为1
    public synchronized boolean isCurrentParamFlagSet(){
      String value=dataSource.getDataParams(1).getDataParam(dataParamSeries).getType();
      TokenSplitter ts=new TokenSplitter(value);
      ts.setDelimiter("_");
      value=ts.splitNext();
      value=ts.splitNext();
      value=ts.splitNext();
      try{
        // The third segment must parse to exactly 1: "12_3_1" gives true, while "12_3_0" or an
        // unparsable segment gives false.
        return Integer.parseInt(value)==1;
      }catch(Exception e){
        return false;
      }
    }
}

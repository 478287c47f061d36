/*
 * Wraps one data-source definition together with the report structure configuration, reading
 * fields from the data source and filling in defaults where they are empty. It keeps a cursor,
 * dataParamIndex, over the data source's 1-based data-parameter list. resetDataParamIndex sets the
 * cursor to 1, nextDataParam advances it, hasMoreDataParams reports when it has passed the count,
 * and the getCurrent* methods read the entry at the cursor. getCurrentParam links the current data
 * parameter to the report parameter of the same name. Most methods are synchronized on the
 * instance, so cursor moves and the stored instance-name default happen under one lock.
 */
package com.calvitro.Oo00000O00OO0o00000ooO.project;

import com.calvitro.maxreport.event.TokenReader;
import com.calvitro.engine.control.autoclass.DataSourceTypeImpl;
import com.calvitro.engine.control.autoclass.ParamTypeImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;

import sun.misc.BASE64Decoder;

/**
 * 数据源访问器类
 */
public class DataSourceAccessor {

    //结构配置文件
    private SysReportsImpl sysReports = null;

    //数据源
    private DataSourceTypeImpl dataSource = null;

    //base64解码器
    private BASE64Decoder    decoder = new BASE64Decoder();

    //数据参数索引
    private int dataParamIndex = 0;

    /**
     * 数据源访问器类构造函数
     * @param sysReports 结构配置文件
     * @param dataSource 数据源对象
     */
    public DataSourceAccessor(SysReportsImpl sysReports, DataSourceTypeImpl dataSource) {
        this.sysReports = sysReports;
        this.dataSource = dataSource;
    }

    /**
     * 获取数据源名称（用小写）
     * @return 数据源名称
     */
    public synchronized String getSourceNameLower() {
        String sourceName = dataSource.getSourceName();
        // A missing source name is returned as null rather than lowercased.
        if (sourceName != null) sourceName = sourceName.toLowerCase();
        return sourceName;
    }

    /**
     * 获取数据源实例名称
     * @return 数据源实例名称
     */
    public synchronized String getSourceInstanceName() {
        String instanceName = dataSource.getSourceInstanceName();
        // When the instance name is null or empty, the lowercased source name is written back into
        // the data source, so the default is stored and not just returned; e.g. source name
        // "Orders" with no instance name stores and returns "orders".
        if ((instanceName == null) || (instanceName.length() <= 0)) dataSource.setSourceInstanceName(getSourceNameLower());
        return dataSource.getSourceInstanceName();
    }

    /**
     * 设置数据源实例名称
     * @param sourceInstanceName 数据源实例名称
     */
    public synchronized void setSourceInstanceName(String sourceInstanceName) {
        dataSource.setSourceInstanceName(sourceInstanceName);
    }

    /**
     * 获取扩展类
     * @return 扩展类
     */
    public  String getExpandClass() {
        return dataSource.getExpandClass();
    }

    /**
     * 使用指定扩展类
     * @param expandClass 扩展类
     */
    public void setExpandClass(String expandClass) {
        dataSource.setExpandClass(expandClass);
    }

    /**
     * 获取数据源说明文字
     * @return 数据源说明
     */
    @SuppressWarnings("CallToThreadDumpStack")
    public synchronized String getSourceDescription() {
        try {
            // The stored description is Base64 text; it is decoded to bytes and turned into a
            // String using the platform default charset.
            byte b[] = decoder.decodeBuffer(dataSource.getsourceDesc());
            String temp=new String(b);
            return temp;
        }
        catch (Exception e) {
            // Any decoding failure is printed and swallowed, so callers get an empty string
            // instead of an exception.
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取数据源类型
     * @return 数据源类型
     */
    public synchronized int getType2() {
        return dataSource.getType();
    }

    /**
     * 获取父数据源名称
     * @return 父数据源名称
     */
    public synchronized String getParentSourceName() {
        return dataSource.getParentSourceName();
    }

    /**
     * 获取主表名称
     * @return 主表名称
     */
    public synchronized String getMastSourceName2() {
        // Master-table lookups read only the first master-source entry (index 1); the two
        // index-name getters below do the same.
        return dataSource.getMastSource(1).getMastSourceName();
    }

    /**
     * 获取主表索引名称
     * @return 主表索引名称
     */
    public synchronized String getMastIndexName2() {
        return dataSource.getMastSource(1).getMastIndexName();
    }

    /**
     * 获取明细表索引名称
     * @return 明细表索引名称
     */
    public synchronized String getDetailIndexName2() {
        return dataSource.getMastSource(1).getDetailIndexName();
    }

    /**
     * 获取使用数据库
     * @return 使用数据库
     */
    public synchronized String getUseDatabase() {
        String dataBase = dataSource.getUseDataBase();
        // A null or empty database name becomes "default".
        if ((dataBase == null) || (dataBase.length() <= 0)) dataBase = "default";
        return dataBase;
    }

    /**
     * 获取数据参数数量
     * @return 数据参数数量
     */
    public synchronized  int   getDataParamCount() {
        return dataSource.getDataParams(1).get_$DataParamCount();
    }

    /**
     * 判断数据参数索引是否已超出数据参数数量（即已遍历完毕）
     * @return 索引超出数量时为true
     */
    public synchronized boolean hasMoreDataParams() {
        // True only once the cursor has moved past the last entry, so it signals that iteration is
        // finished; with 3 data params it is false for indexes 1 to 3 and turns true at 4.
        return dataParamIndex > dataSource.getDataParams(1).get_$DataParamCount();
    }

    /**
     * 根据参数名称查找参数
     * @param paramName 参数名称
     * @return 参数对象
     * @throws java.lang.Exception
     */
    private ParamTypeImpl findParamByName(String paramName)  throws Exception
    {
        // Linear, case-insensitive scan over the configuration's 1-based parameter list; the first
        // match wins and null means no match.
        for (int i=1; i<=sysReports.getParams(1).get_$ParamCount(); i++) {
            if (sysReports.getParams(1).getParam(i).getName().equalsIgnoreCase(paramName)) {
                return (ParamTypeImpl) sysReports.getParams(1).getParam(i);
            }
        }
        return null;
    }

    /**
     * 重置数据参数索引
     */
    public synchronized void resetDataParamIndex() {
        // The cursor starts at 0, which is not a valid 1-based position, so this must be called
        // before any getCurrent* method reads the current data parameter.
        dataParamIndex = 1;
    }

    /**
     * 设置下一个数据参数
     */
    public synchronized void nextDataParam() {
        dataParamIndex++;
    }

    /**
     * 获取当前参数
     * @return 参数信息
     * @throws java.lang.Exception
     */
    public synchronized ParamInfo getCurrentParam() throws Exception {
        // The data parameter's name is matched case-insensitively against the report parameters;
        // if none matches, the null result is passed to ParamInfo as is.
        String paramName = dataSource.getDataParams(1).getDataParam(dataParamIndex).getName();
        ParamTypeImpl paramInfo = findParamByName(paramName);
        return new ParamInfo(paramInfo);
    }

    /**
     * 获取当前数据参数名称
     * @return 当前数据参数名称
     */
    public synchronized String getCurrentDataParamName() {
        return dataSource.getDataParams(1).getDataParam(dataParamIndex).getName();
    }

    /**
     * 获取当前数据参数取值
     * @return 当前数据参数取值
     */
    public synchronized String getCurrentDataParamValue() {
        return dataSource.getDataParams(1).getDataParam(dataParamIndex).getValue();
    }

    /**
     * 获取当前数据参数类型中第一个数字
     * @return 当前数据参数第一个数字
     */
    public synchronized  int   getCurrentDataParamFirstNumber() {
        // The type string is read as tokens separated by "_" and the first token is parsed as an
        // int; e.g. "12_3_1" gives 12, and a token that does not parse gives -1.
        String type = dataSource.getDataParams(1).getDataParam(dataParamIndex).getType();
        TokenReader tokenReader = new TokenReader(type);
        tokenReader.setDelimiter("_");
        type = tokenReader.nextToken();
        try {
            return Integer.parseInt(type);
        }
        catch (Exception e) {
            return -1;
        }
    }

    /**
     * 获取当前数据参数类型中第二个数字
     * @return 当前数据参数第二个数字
     */
    public synchronized  int   getCurrentDataParamThirdNumber() {
        String type = dataSource.getDataParams(1).getDataParam(dataParamIndex).getType();
        TokenReader tokenReader = new TokenReader(type);
        tokenReader.setDelimiter("_");
        // The first token is skipped and the second is parsed, so "12_3_1" gives 3; a failed parse
        // gives -1.
        tokenReader.nextToken();
        type = tokenReader.nextToken();
        try {
            return Integer.parseInt(type);
        }
        catch (Exception e) {
            return -1;
        }
    }

    /**
     * 判断当前数据参数类型中第三个数字是否为1
     * @return 有标志
     */
    public synchronized boolean isCurrentDataParamFlagged() {
        String type = dataSource.getDataParams(1).getDataParam(dataParamIndex).getType();
        TokenReader tokenReader = new TokenReader(type);
        tokenReader.setDelimiter("_");
        // The first two tokens are skipped; only a third token equal to 1 makes this true, so
        // "12_3_1" is true while "12_3_0" or an unparsable third token gives false.
        tokenReader.nextToken();
        tokenReader.nextToken();
        type = tokenReader.nextToken();
        try {
            return Integer.parseInt(type) == 1;
        }
        catch (Exception e) {
            return false;
        }
    }
}

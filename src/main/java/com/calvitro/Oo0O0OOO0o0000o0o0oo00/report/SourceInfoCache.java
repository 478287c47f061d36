/*
 * Wraps a report definition and one of its data source definitions, answering queries about the
 * source and storing a default instance name when none is set. A cursor walks the source's data
 * parameters by 1-based index, and the current-parameter methods split the entry's
 * underscore-separated type string into numbers. Callers reset the cursor, read, advance, and stop
 * once hasMoreDataParams turns true.
 */
package com.calvitro.Oo0O0OOO0o0000o0o0oo00.report;

import com.calvitro.report.io.SpaceTokenizer;
import com.calvitro.engine.control.autoclass.DataSourceTypeImpl;
import com.calvitro.engine.control.autoclass.ParamTypeImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;

import sun.misc.BASE64Decoder;

/**
 * Gives access to the values of a data source definition and to the report's
 * parameters, and keeps a 1-based cursor over the data source's parameters.
 *
 * Most methods are synchronized.
 */
public class SourceInfoCache {

    /**
     * Report definition whose parameters are searched by name to build a Param for the current
     * data parameter.
     */
    private SysReportsImpl sysReports = null;
    private DataSourceTypeImpl dataSource = null;
    /**
     * Used only by getSourceDescription, which is synchronized, so one thread at a time decodes.
     */
    private BASE64Decoder decoder = new BASE64Decoder();
    /**
     * Starts at 0, below the first valid index, so resetParamIndex must run before any
     * current-parameter read.
     */
    private int paramIndex = 0;

    public SourceInfoCache(SysReportsImpl sysReports, DataSourceTypeImpl dataSource) {
        this.sysReports = sysReports;
        this.dataSource = dataSource;
    }

    /**
     * Returns lower case source name
     */
    public synchronized String getLowerSourceName() {
        String sourceName = dataSource.getSourceName();
        if (sourceName != null) {
            sourceName = sourceName.toLowerCase();
        }
        return sourceName;
    }

    /**
     * Returns source instance name if it has been set, lower case source name otherwise
     */
    public synchronized String getSourceInstanceName() {
        // A null or empty instance name is replaced by the lower-cased source name and stored
        // back, so later calls return that stored value.
        String val = dataSource.getSourceInstanceName();
        if (val == null || val.length() <= 0) {
            dataSource.setSourceInstanceName(getLowerSourceName());
        }

        return dataSource.getSourceInstanceName();
    }

    /**
     * Sets source instance name
     */
    public synchronized void setSourceInstanceName(String sourceInstanceName) {
        dataSource.setSourceInstanceName(sourceInstanceName);
    }

    public String getExpandClass() {
        return dataSource.getExpandClass();
    }

    public void setExpandClass(String expandClass) {
        dataSource.setExpandClass(expandClass);
    }

    /**
     * Returns DataSource Description, converted from BASE64 into a string
     */
    public synchronized String getSourceDescription() {
        try {
            // Bytes become text in the platform default charset; any failure is printed and yields
            // an empty string.
            byte[] xb3 = decoder.decodeBuffer(dataSource.getsourceDesc());
            return new String(xb3);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
    
    public synchronized int getSourceType() {
        return dataSource.getType();
    }

    public synchronized String getParentSourceName() {
        return dataSource.getParentSourceName();
    }

    public synchronized String getMastSourceName6() {
        return dataSource.getMastSource(1).getMastSourceName();
    }

    public synchronized String getMastIndexName6() {
        return dataSource.getMastSource(1).getMastIndexName();
    }

    public synchronized String getDetailIndexName6() {
        return dataSource.getMastSource(1).getDetailIndexName();
    }

    public synchronized String getUseDatabase() {
        String db = dataSource.getUseDataBase();
        // For example, null or "" gives "default", while "sales" comes back unchanged.
        if (db == null || db.length() <= 0) {
            db = "default";
        }

        return db;
    }

    public synchronized int getDataParamCount() {
        return dataSource.getDataParams(1).get_$DataParamCount();
    }

    // true once the cursor has moved past the last data parameter
    public synchronized boolean hasMoreDataParams() {
        // With three data parameters, indexes 1 to 3 give false and 4 gives true, so a loop reads
        // while this is false.
        return paramIndex > dataSource.getDataParams(1).get_$DataParamCount();
    }

    private ParamTypeImpl findParam(String paramName) throws Exception {
        // Linear search from 1 to the count; the first case-insensitive name match wins, and null
        // means no match.
        for (int i = 1; i <= sysReports.getParams(1).get_$ParamCount(); i++) {
            if (sysReports.getParams(1).getParam(i).getName().equalsIgnoreCase(paramName)) {
                return (ParamTypeImpl) sysReports.getParams(1).getParam(i);
            }
        }
        return null;
    }
    
    public synchronized void resetParamIndex() {
        paramIndex = 1;
    }
    
    public synchronized void advanceParamIndex() {
        paramIndex++;
    }
    
    public synchronized Param getCurrentParamInfo() throws Exception {
        String paramName = dataSource.getDataParams(1).getDataParam(paramIndex).getName();
        // A data parameter with no matching report parameter passes null into Param unchanged.
        ParamTypeImpl param = findParam(paramName);
        return new Param(param);
    }
    
    
    public synchronized String getCurrentParamName() {
        return dataSource.getDataParams(1).getDataParam(paramIndex).getName();
    }
    
    public synchronized String getCurrentParamValue() {
        return dataSource.getDataParams(1).getDataParam(paramIndex).getValue();
    }
    
    // the parameter type string has the form "type_subtype_flag"
    public synchronized int getCurrentParamTypeCode() {
        // Only the first token is parsed: "12_3_1" gives 12, and "x_3_1" gives -1 through the
        // caught exception.
        String p_Stringype = dataSource.getDataParams(1).getDataParam(paramIndex).getType();
        SpaceTokenizer pst = new SpaceTokenizer(p_Stringype);
        pst.setDelimiter("_");
        p_Stringype = pst.nextToken();
        try {
            return Integer.parseInt(p_Stringype);
        } catch (Exception e) {
            return -1;
        }
        
    }
    
    public synchronized int getCurrentParamSubtype() {
        String p_Subtype = dataSource.getDataParams(1).getDataParam(paramIndex).getType();
        SpaceTokenizer pst = new SpaceTokenizer(p_Subtype);
        pst.setDelimiter("_");
        // The type token is skipped, so for "12_3_1" the second token gives 3.
        p_Subtype = pst.nextToken(); // type
        p_Subtype = pst.nextToken(); // subtype
        try {
            return Integer.parseInt(p_Subtype);
        } catch (Exception e) {
            return -1;
        }

    }
    
    public synchronized boolean isCurrentParamFlagged() {
        String p_Subtype = dataSource.getDataParams(1).getDataParam(paramIndex).getType();
        SpaceTokenizer pst = new SpaceTokenizer(p_Subtype);
        pst.setDelimiter("_");
        p_Subtype = pst.nextToken(); // type
        p_Subtype = pst.nextToken(); // subtype
        p_Subtype = pst.nextToken(); // flag
        try {
            // Only a third token equal to 1 counts as flagged: "12_3_1" gives true, while "12_3_0"
            // or an unparsable flag gives false.
            return Integer.parseInt(p_Subtype) == 1;
        } catch (Exception e) {
            return false;
        }
    }

}

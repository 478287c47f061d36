/*
 * Wraps one data source definition and the report set it belongs to, giving synchronized read
 * access to its names, database, description and parameters. Parameters are walked with an
 * internal cursor: resetDataParamIndex moves it to the first data param and nextDataParam advances
 * it. The getCurrent methods and the type-code readers all read the data param at that cursor.
 * getCurrentParamInfo joins a data param to the report-level parameter of the same name, matched
 * without regard to case.
 */
package com.calvitro.maxdesigner.command;

import com.calvitro.maxreport.project.NameValue;
import com.calvitro.engine.control.autoclass.DataSourceTypeImpl;
import com.calvitro.engine.control.autoclass.ParamTypeImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;

import stub.sunmisc.BASE64Decoder;

public class DataSourceAdapter
{
    private SysReportsImpl sysReports = null;
    private DataSourceTypeImpl dataSource = null;
    private BASE64Decoder decoder = new BASE64Decoder();
    /**
     * Cursor into the one-based data param list; it starts at 0, which names no param, so
     * resetDataParamIndex must run before any getCurrent or type-code call.
     */
    private int paramIndex = 0;

    public DataSourceAdapter(SysReportsImpl sysReports, DataSourceTypeImpl dataSource)
    {
        this.sysReports = sysReports;
        this.dataSource = dataSource;
    }

    public synchronized String getLowerSourceName()
    {
        String name=dataSource.getSourceName();
        if(name!=null)
        {
            name=name.toLowerCase();
        }
        return name;
    }
    public synchronized String getSourceInstanceName()
    {
        String name = dataSource.getSourceInstanceName();
        // An empty or missing instance name is replaced by the lower-cased source name and written
        // back, so the default persists in the data source; a null source name leaves it null.
        if (name == null || name.length() <= 0)
        {
            dataSource.setSourceInstanceName(getLowerSourceName());
        }
        return dataSource.getSourceInstanceName();
    }

    public synchronized void setSourceInstanceName(String name)
    {
        dataSource.setSourceInstanceName(name);
    }

    public String getExpandClass()
    {
        return dataSource.getExpandClass();
    }
    
    public void setExpandClass(String expandClass)
    {
        dataSource.setExpandClass(expandClass);
    }

    public synchronized String getDecodedSourceDesc()
    {
        try
        {
            // Decoded bytes become text with the platform default charset; any failure while
            // decoding is printed and yields an empty string rather than an exception.
            byte[] buffer=decoder.decodeBuffer(dataSource.getsourceDesc());
            return new String(buffer);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }

    public synchronized int getType3()
    {
        return dataSource.getType();
    }
    public synchronized String getParentSourceName()
    {
        return dataSource.getParentSourceName();
    }
    public synchronized String getMastSourceName3()
    {
        return dataSource.getMastSource(1).getMastSourceName();
    }

    public synchronized String getMastIndexName3()
    {
        return dataSource.getMastSource(1).getMastIndexName();
    }

    public synchronized String getDetailIndexName3()
    {
        return dataSource.getMastSource(1).getDetailIndexName();
    }

    public synchronized String getDatabaseName()
    {
        String dbName = dataSource.getUseDataBase();
        // A null or empty database name falls back to "default".
        if (dbName == null || dbName.length() <= 0)
        {
            dbName = "default";
        }
        return dbName;
    }
    
    public synchronized int getDataParamCount()
    {
        return dataSource.getDataParams(1).get_$DataParamCount();
    }
    
    // true once the index has moved past the last data param
    public synchronized boolean hasMoreDataParams()
    {
        return paramIndex > dataSource.getDataParams(1).get_$DataParamCount();
    }

    private ParamTypeImpl findParamByName(String paramName) throws Exception
    {
        // Linear, case-insensitive scan over the report-level params; the first match wins, and
        // null means no param of that name exists.
        int index = 1;
        for (; index <= sysReports.getParams(1).get_$ParamCount(); index++)
        {
            if (sysReports.getParams(1).getParam(index).getName().equalsIgnoreCase(paramName))
            {
                return (ParamTypeImpl) sysReports.getParams(1).getParam(index);
            }
        }
        return null;
    }

    public synchronized void resetDataParamIndex()
    {
        paramIndex = 1;
    }

    public synchronized void nextDataParam()
    {
        paramIndex++;
    }

    public synchronized ParamWrapper getCurrentParamInfo() throws Exception
    {
        String paramName = dataSource.getDataParams(1).getDataParam(paramIndex).getName();
        ParamTypeImpl param = findParamByName(paramName);
        // findParamByName can pass null here when the data param names no report-level param.
        return new ParamWrapper(param);
    }

    public synchronized String getCurrentParamName()
    {
        return dataSource.getDataParams(1).getDataParam(paramIndex).getName();
    }

    public synchronized String getCurrentParamValue()
    {
        return dataSource.getDataParams(1).getDataParam(paramIndex).getValue();
    }

    // the param type is an underscore-separated list of codes
    public synchronized int getParamTypeFirstCode()
    {
        String paramType = dataSource.getDataParams(1).getDataParam(paramIndex).getType();
        // Tokens are split on underscores, so for a type of 12_4_1 the first token 12 is returned;
        // a token that is not an integer gives -1.
        NameValue nameValue=new NameValue(paramType);
        nameValue.setDelimiter("_");
        paramType=nameValue.nextToken();
        try
        {
            return Integer.parseInt(paramType);
        } catch (Exception ex)
        {
        }
        return -1;
    }

    public synchronized int getParamTypeSecondCode()
    {
        String paramType = dataSource.getDataParams(1).getDataParam(paramIndex).getType();
        NameValue nameValue=new NameValue(paramType);
        nameValue.setDelimiter("_");
        // The first token is skipped, so 12_4_1 yields 4; a second token that does not parse gives
        // -1.
        nameValue.nextToken();
        paramType=nameValue.nextToken();
        
        try
        {
            return Integer.parseInt(paramType);
        } catch (Exception ex)
        {
        }
        return -1;
    }

    public synchronized boolean isParamTypeThirdFlagSet()
    {
        String paramType = dataSource.getDataParams(1).getDataParam(paramIndex).getType();
        NameValue nameValue=new NameValue(paramType);
        nameValue.setDelimiter("_");
        // The first two tokens are skipped; 12_4_1 returns true, while 12_4_0, 12_4_2 or a
        // non-numeric third token return false.
        nameValue.nextToken();
        nameValue.nextToken();
        paramType=nameValue.nextToken();
        
        try
        {
            return Integer.parseInt(paramType) == 1;
        } catch (Exception ex)
        {
        }
        return false;
    }
}

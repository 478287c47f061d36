/*
 * Holds report parameters in a Properties table whose keys are upper-cased and whose values are
 * strings. initRequestParams copies every HTTP request parameter in: it re-codes each value
 * between charsets, joins multiple values with commas and strips a leading sys_ prefix. The typed
 * put and get methods convert to and from strings, with -1 or false as fallbacks. The whole table
 * can be serialized as a query string or an MD5 digest, and getParamValue can format a value
 * through the project manager's ParamInfo.
 */
package com.calvitro.report.command2;

import com.calvitro.codec.util.TextUtil;
import com.calvitro.designer.command2.ReportProjectManager;
import com.calvitro.designer.command2.ParamInfo;
import com.calvitro.engine.control.autoclass.MD5;
import com.calvitro.report.SysReportsParamsFace;

import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 *
 * This class is an implementation of SysReportsParamsFace
 * get parameter from http request, and modified them
 *
 */
public class ReportParams extends Properties implements SysReportsParamsFace
{

    /**
     * This function accept the http request parameter and save it to property.
     * @param request HttpServletRequest , http request,from which it get the parameter
     */
    public void initRequestParams ( HttpServletRequest request )
    {
        // Defaults treat incoming values as ISO-8859-1 and re-code them as GB2312.
        this.initRequestParams ( request, "ISO-8859-1", "GB2312" );
    }


    /**
     * This function accept the http request parameter and save it to property,with
     * change the character set
     * @param request HttpServletRequest, http request,from which it get the parameter
     * @param srcCharset String, original character set
     * @param desCharset String, character set used
     */
    public void initRequestParams ( HttpServletRequest request, String srcCharset, String desCharset )
    {
        Enumeration params = request.getParameterNames ();
        String paramValue = null;
        while ( params.hasMoreElements () )
        {
            String paramName = ( String ) params.nextElement ();
            if ( paramName == null )
            {
                paramName = "NoParam";
            }
            String[] paramValues = request.getParameterValues ( paramName );
            paramValue = null;

            // Lower-casing first lets the sys_ check below match any casing; the key is
            // upper-cased again when stored.
            paramName = paramName.toLowerCase (); // lowcased key param name

            int valueCount = paramValues.length;
            // Values are joined in request order, so a=1&a=2 yields "1,2"; with an empty values
            // array paramValue stays null and putReportparam ignores it.
            for ( int m = 0; m <= valueCount - 1; m++ )
            {
                String aValue = paramValues[ m ];
                aValue = TextUtil.CodeTran ( aValue, srcCharset, desCharset ); // change Char set
                if ( paramValue == null )
                {
                    paramValue = aValue;
                }
                else
                {
                    paramValue = paramValue + ',' + aValue;
                }
            }
            // remove sys_ param name
            if ( paramName.startsWith ( "sys_" ) )
            {
                // For example, sys_pagesize becomes pagesize and is stored as PAGESIZE, so a
                // prefixed and a plain name collide and whichever is processed later wins.
                paramName = paramName.substring ( 4 );
            }
            this.putReportparam ( paramName, paramValue );
        }

    }

    /**
     * Return the params as url string
     * @return String, url string
     */
    public String paramsToURLstring ()
    {
        String url = null;
        // Hashtable keys come out in hash order, not insertion order, so the same parameters may
        // serialize in a different order.
        Enumeration enumKey = this.keys ();
        while ( enumKey.hasMoreElements () )
        {
            String key = ( String ) enumKey.nextElement (); // get key
            String value = ( String ) this.get ( key );  // get value
            if ( url == null )
            {
                url = key + '=' + value;
            }
            else
            {
                url = url + '&' + key + '=' + value;
            }
        }
        if ( url == null )
        {
            url = "";
        }
        else
        {
            // For example, A=1 and B=2 give ?A=1&B=2 in some order; an empty table gives the empty
            // string rather than "?".
            url = '?' + url;
        }
        return url;
    }

    /**
     * Generate MD5 code for url
     * @return String
     */
    public String paramsToMd5string ()
    {
        String paramString = this.paramsToURLstring ();

        MD5 md5 = new MD5 ();
        // The digest covers the whole query string including the leading ?, so it depends on the
        // key order produced above.
        paramString = md5.getMD5ofStr ( paramString );
        return paramString;
    }

    // Add param to collection
    public void putReportparam ( String key, int value )
    {
        // Null or empty keys are ignored by every put and get; upper-casing makes all lookups
        // case-insensitive.
        if ( ( key == null ) || ( key.length () <= 0 ) ) return;

        key = key.toUpperCase ();
        super.put ( key, Integer.toString ( value ) );


    }

    public void putReportparam ( String key, String value )
    {
        if ( ( key == null ) || ( key.length () <= 0 ) ) return;
        // A null value is dropped because Hashtable rejects null values.
        if ( value == null ) return;
        key = key.toUpperCase ();
        super.put ( key, value );

    }

    public void putReportparam ( String key, float value )
    {
        if ( ( key == null ) || ( key.length () <= 0 ) ) return;

        key = key.toUpperCase ();
        super.put ( key, Float.toString ( value ) );

    }

    public void putReportparam ( String key, boolean value )
    {
        if ( ( key == null ) || ( key.length () <= 0 ) ) return;
        key = key.toUpperCase ();
        if ( value )
        {
            // getReportparamToBool reads True back case-insensitively and also accepts 1.
            super.put ( key, "True" );
        }
        else
        {
            super.put ( key, "False" );
        }

    }

    // Get param from collections
    public String getReportparam ( String key )
    {
        if ( ( key == null ) || ( key.length () <= 0 ) ) return null;
        key = key.toUpperCase ();
        return ( String ) super.get ( key );
    }

    public int getReportparamToInt ( String key )
    {
        // A missing key, an unparsable value and a stored -1 all return -1, so callers cannot tell
        // them apart.
        if ( ( key == null ) || ( key.length () <= 0 ) ) return -1;
        key = key.toUpperCase ();
        String value = ( String ) super.get ( key );
        try
        {
            // parseInt throws on null, so an absent key also ends in the -1 branch.
            return Integer.parseInt ( value );
        }
        catch ( Exception e )
        {
            return -1;
        }
    }

    public float getReportparamToFloat ( String key )
    {
        if ( ( key == null ) || ( key.length () <= 0 ) ) return -1;
        key = key.toUpperCase ();
        String value = ( String ) super.get ( key );
        try
        {
            return Float.parseFloat ( value );
        }
        catch ( Exception e )
        {
            return -1;
        }
    }

    public boolean getReportparamToBool ( String key )
    {
        if ( ( key == null ) || ( key.length () <= 0 ) ) return false;
        key = key.toUpperCase ();
        String value = ( String ) super.get ( key );
        try
        {
            boolean result = false;
            // Only "true" in any case, or "1", counts as true; anything else, including an absent
            // key, is false.
            if ( "true".equalsIgnoreCase ( value ) )
            {
                result = true;
            }
            if ( "1".equalsIgnoreCase ( value ) )
            {
                result = true;
            }
            return result;
        }
        catch ( Exception e )
        {
            return false;
        }
    }

    public void removeReportparam ( String key )
    {
        if ( ( key == null ) || ( key.length () <= 0 ) ) return;
        key = key.toUpperCase ();

        super.remove ( key );

    }

    public String getParamValue ( String paramName, boolean isFormat )
    {

        if ( ( paramName == null ) || ( paramName.length () <= 0 ) ) return null;
        // Read with the upper-cased name to match how putReportparam stores keys.
        String value = ( String ) this.get ( paramName.toUpperCase () );

        if ( !isFormat )
        {
            return value;
        }
        ReportProjectManager pc = ReportProjectManager.getInstance ();
        try
        {

            // The manager is searched with the name as given; if no ParamInfo matches, or lookup
            // or formatting throws, the raw value is returned.
            ParamInfo pi = pc.findItem ( paramName );
            if ( pi != null )
            {
                value = pi.formatValue ( value );

            }
        }
        catch ( Exception e )
        {
            e.printStackTrace ();
        }


        return value;

    }

    public Enumeration getParamNames ()
    {
        // Names come back upper-cased, as stored.
        return super.keys ();
    }

}

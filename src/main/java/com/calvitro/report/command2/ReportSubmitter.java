package com.calvitro.report.command2;

import com.calvitro.engine.control.autoclass.ReportSubmitDataImpl;
import com.calvitro.engine.control.autoclass.SubmitKeyType;
import com.calvitro.report.SysReportSubmitFace;

import java.util.ArrayList;

/**
 *
 * This class used to operate the submitted report data
 * and help analyse the data
 *
 */
public class ReportSubmitter implements SysReportSubmitFace
{

    private ReportSubmitDataImpl reportData = null;
    /**
     * Submit keys are indexed from 1. The cursor stays at 0 until FistSubmitData is called.
     */
    private int submitIndex = 0;

    public ReportSubmitter ()
    {
    }

    public ReportSubmitter ( ReportSubmitDataImpl submitData )
    {
        reportData = submitData;
    }

    /**
     * get report name
     * @return String, report name
     */
    public String getSubmitReportName ()
    {
        if ( reportData == null ) return "";
        return reportData.getReportName ();
    }

    /**
     * initialize params for fist increase
     */
    public void FistSubmitData ()
    {
        // index from 1
        submitIndex = 1;
    }

    /**
     * If has more submit data
     * @return boolean, if has more submit data
     */
    public boolean HasmoreSubmitData ()
    {
        if ( reportData == null ) return false;
        // The count is an inclusive upper bound, so valid indexes run from 1 to the count.
        if ( submitIndex <= reportData.get_$SubmitKeyCount () )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Increase to next submit data node
     */
    public void NextSubmitData ()
    {
        ++submitIndex;
    }

    /**
     * Get the value of the current submit key
     * @return String, value of key
     */
    public String getSubmitDataKey ()
    {
        if ( reportData == null ) return "";
        // Call only after FistSubmitData and while HasmoreSubmitData returns true.
        return reportData.getSubmitKey ( submitIndex ).getKeyValue ();
    }

    /**
     * Get the value of the named field in the current submit key
     * @param FieldName String, the name of the field
     * @return String, the value of the field, or "" if not found
     */
    public String getSubmitDataValue ( String FieldName )
    {
        if ( reportData == null ) return "";
        if ( FieldName == null ) return "";
        SubmitKeyType submitKey = reportData.getSubmitKey ( submitIndex );
        int FieldCount = submitKey.get_$SubmitValueCount ();
        // Field values are also indexed from 1. The first field whose name matches, ignoring case,
        // wins.
        for ( int i = 1; i <= FieldCount; i++ )
        {
            if ( FieldName.equalsIgnoreCase ( submitKey.getSubmitValue ( i ).getFieldName () ) )
                return submitKey.getSubmitValue ( i ).getFieldValue ();
        }
        return "";
    }

    /**
     * Get the field names of the current submit key
     * @return Object[], the field names
     */
    public Object[] getSubmitDataFields ()
    {
        // Names are returned in index order, and duplicates are kept.
        ArrayList fields = new ArrayList ();
        SubmitKeyType submitKey = reportData.getSubmitKey ( submitIndex );
        int FieldCount = submitKey.get_$SubmitValueCount ();
        for ( int i = 1; i <= FieldCount; i++ )
        {
            fields.add ( submitKey.getSubmitValue ( i ).getFieldName () );
        }
        return fields.toArray ();
    }

}

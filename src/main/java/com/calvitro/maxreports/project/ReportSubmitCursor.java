/*
 * Read-only cursor over one ReportSubmitDataImpl that exposes its submit keys and each key's field
 * name/value pairs through SysReportSubmitFace. Keys and values are 1-based. Callers call
 * FistSubmitData, loop while HasmoreSubmitData, read the current key and fields, then call
 * NextSubmitData. With no data wrapped, the string getters return an empty string and
 * HasmoreSubmitData returns false.
 */
package com.calvitro.maxreports.project;

import com.calvitro.engine.control.autoclass.ReportSubmitDataImpl;
import com.calvitro.engine.control.autoclass.SubmitKeyType;
import com.calvitro.report.SysReportSubmitFace;

import java.util.ArrayList;

public class ReportSubmitCursor implements SysReportSubmitFace
{
  private ReportSubmitDataImpl submitData = null;
  /**
   * Current 1-based key position; it starts at 0 and is valid only after FistSubmitData.
   */
  private int index = 0;
  public ReportSubmitCursor()
  {
  }

  public ReportSubmitCursor(ReportSubmitDataImpl data)
  {
    this.submitData = data;
  }

  public String getSubmitReportName()
  {
    if (this.submitData == null)
    {
      return "";
    }
    return submitData.getReportName();
  }

  public void FistSubmitData()
  {
    this.index = 1;
  }

  public boolean HasmoreSubmitData()
  {
    if (this.submitData == null)
    {
      return false;
    }
    // Example: with 3 keys, index values 1, 2 and 3 give true and 4 gives false.
    return this.index <= this.submitData.get_$SubmitKeyCount();
  }

  public void NextSubmitData()
  {
    this.index++;
  }

  public String getSubmitDataKey()
  {
    if (this.submitData == null)
    {
      return "";
    }
    return this.submitData.getSubmitKey(this.index).getKeyValue();
  }

  public String getSubmitDataValue(String fieldName)
  {
    if (this.submitData == null)
    {
      return "";
    }

    if (fieldName == null)
    {
      return "";
    }
    SubmitKeyType submitKey = this.submitData.getSubmitKey(this.index);
    // Field names match case-insensitively and the first match wins; no match yields an empty
    // string.
    for (int i = 1; i <= submitKey.get_$SubmitValueCount(); i++)
    {
      if (fieldName.equalsIgnoreCase(submitKey.getSubmitValue(i).getFieldName()))
      {
        return submitKey.getSubmitValue(i).getFieldValue();
      }

    }
    return "";
  }

  public Object[] getSubmitDataFields()
  {
    ArrayList list = new ArrayList();
    SubmitKeyType submitKey = this.submitData.getSubmitKey(this.index);
    for (int i = 1; i <= submitKey.get_$SubmitValueCount(); i++)
    {
      list.add(submitKey.getSubmitValue(i).getFieldName());
    }
    return list.toArray();
  }
}

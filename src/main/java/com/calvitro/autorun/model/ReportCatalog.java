package com.calvitro.autorun.model;

import com.calvitro.app.util.EngineConfig;
import com.calvitro.engine.control.autoclass.ParamTypeImpl;
import com.calvitro.engine.control.autoclass.ReportTypeImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;

/**
 * This facade provides access to the report catalog of the engine.
 *
 */
public class ReportCatalog
{

  private SysReportsImpl sysReports = null;
  /** The project name handed on to every report of this catalog */
  private String projectName = null;

  /**
  * Construct a new instance which uses the specified project
  * and report catalog.
  * @param projectName the name of the project
  * @param reports the catalog of the engine to work with
  */
  public ReportCatalog(String projectName, Object reports)
  {
    this.projectName = projectName;
    // reports must be a SysReportsImpl or null, or this cast throws ClassCastException. With null,
    // every lookup returns null or 0.
    sysReports = (SysReportsImpl)reports;
  }

  /**
  * Returns the <CODE>AutoRunReport</CODE> with
  * the specified name, ignoring case.
  * @param name the name of the report
  * @return the named report or null if no report has
  * the specified name
  */
  public synchronized AutoRunReport getReport (String name)
  {
    if (sysReports == null) return null;
    // Engine indices run from 1 to the count inclusive. The first case-insensitive match wins, and
    // each call wraps it in a new AutoRunReport.
    for (int i = 1; i <= sysReports.getReports(1).get_$ReportCount(); i++)
    {
      if (sysReports.getReports(1).getReport(i).getName().equalsIgnoreCase(name))
        return new AutoRunReport( projectName, sysReports,
                                 (ReportTypeImpl)sysReports.getReports(1).getReport(i));
    }
    return null;
  }//-- getReport






  /**
  * Returns the report with the specified index.
  * @param index the zero-based index of the report
  * @return the report or <CODE>null</CODE> if no report with
  * the specified index is available
  */
  public synchronized AutoRunReport getReport(int index)
  {
    if (sysReports == null) return null;
    // Converts the zero-based index to the engine's one-based index, so 0 asks for report 1.
    // Negative or too large values give null.
    index++;
    if ( index >= 1 && index <= sysReports.getReports(1).get_$ReportCount())
    {
      return new AutoRunReport( projectName,
                                sysReports,
                               (ReportTypeImpl)sysReports.getReports(1).getReport(index));
    }
    return null;
  }//-- getReport

  /**
  * Returns the number of available reports.
  * @return the number of available reports
  */
  public synchronized int getReportCount()
  {
    if (sysReports == null) return 0;
    return sysReports.getReports(1).get_$ReportCount();
  }//-- getReportCount




  /**
  * Returns the searched object.
  * @param name the name of the parameter
  * @return the parameter with the specified name or <CODE>null</CODE>
  * if the searched parameter is not available
  */
  public synchronized ReportParam getParam(String name)
  {
    if (sysReports == null) return null;
    // Same one-based scan over the parameters. A null name matches nothing, so the result is null.
    for (int i = 1; i <= sysReports.getParams(1).get_$ParamCount(); i++)
    {
      if (sysReports.getParams(1).getParam(i).getName().equalsIgnoreCase(name))
        return new ReportParam((ParamTypeImpl)sysReports.getParams(1).getParam(i));
    }
    return null;
  }//-- getParam




  /**
  * Gibt die Produktversion der Autorun Engine zurück.
  * @return die Produktversion
  */
  public String getSysVersion()
  {
    if(sysReports==null) return "10";
    return sysReports.getSysversion();
  }//-- getSysVersion

  /**
  * Gibt die Produktart der Autorun Engine zurück.<br>
  * Ohne Katalog oder bei vorhandenem Softdog ist sie <code>probational</code>.
  * @return die Produktart
  */
  public String getProductType()
  {
    if(sysReports==null) return "probational";
    // The engine's own product type is returned only when no softdog is present.
    if (EngineConfig.isSoftdogPresent() == false)
      return sysReports.getProductType();
    return  "probational";
  }//-- getProductType

}//-- ReportCatalog

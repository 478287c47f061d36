/*
 * Runs a report's data query over JDBC, either as a plain prepared SQL statement or as a
 * stored-procedure call, chosen by the procedure flag. For plain SQL, prepareSql builds this.sql
 * from procedureName with report parameter values put in and then passed through CodeTran, and the
 * execute methods run that text. For procedures, they build a JDBC call escape from procedureName
 * and the parameter list read through paramIterator, binding inputs and registering outputs by
 * position. The statement and result set of each run stay in fields until closeStatements closes
 * them.
 */
package com.calvitro.Oo0O0OOO0o0000o0o0oo00.datasource;

import com.calvitro.Oo0O0OOO0o0000o0o0oo00.report.SourceInfoCache;
import com.calvitro.maxreports.output.ReportLog;
import com.calvitro.report.io.ConfigUtil;
import com.calvitro.report.SysReportsParamsFace;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ReportProcedureQuery
{
  /**
   * Source of named parameter values; while it is null, getParamValue yields "" for every name.
   */
  protected SysReportsParamsFace reportParams = null;
  /**
   * Parameter cursor: every pass calls resetParamIndex, then reads the current entry and calls
   * advanceParamIndex until hasMoreDataParams returns true.
   */
  protected SourceInfoCache paramIterator = null;
  protected Connection connection = null;
  /**
   * In SQL mode this holds the statement text with parameter tags; in procedure mode it is the
   * name placed inside the call escape.
   */
  protected String procedureName = null;
  /**
   * When true, every execute method takes its procedure path; when false, each one falls back to
   * executePrepared.
   */
  protected boolean procedure = false;
  /**
   * In seconds; a value of zero or less is never applied to a statement.
   */
  protected int queryTimeout = 0;
  private CallableStatement callStatement = null;
  private PreparedStatement preparedStatement = null;
  private ResultSet resultSet = null;
  private String sql = null;
  public String rawSql = null;
  private String sourceCode = null;
  private String targetCode = null;

  /**
   * Must run before any non-procedure execute, because executePrepared prepares whatever this.sql
   * holds at that moment.
   */
  protected String prepareSql()
  {
    if (this.procedure) {
      this.sql = "";
    } else
      this.sql = expandParams();
    // Keeps the expanded text before translation, so callers can see it.
    this.rawSql = this.sql;
    // Uses the codes stored by setTranslation; both are null if it was never called.
    this.sql = ConfigUtil.CodeTran(this.sql, this.sourceCode, 
      this.targetCode);
    return this.sql;
  }
  private ResultSet executePrepared() throws Exception {
    this.preparedStatement = this.connection.prepareStatement(this.sql);
    // A failure to set the timeout is only logged, and the statement still runs without it.
    try {
      if (this.queryTimeout > 0) {
        this.preparedStatement.setQueryTimeout(this.queryTimeout);
      }
      // Logs the configured value whenever debug is on, even 0, which was not applied.
      if (ReportLog.debugEnabled) {
        ReportLog.logMessage(new StringBuffer().append("set QueryTimeout:").append(this.queryTimeout).append(" seconds").toString());
      }
    }
    catch (Exception ex) {
      ReportLog.logMessage("set QueryTimeout error.");
    }

    this.preparedStatement.execute();
    // Under JDBC this is null when the first result is an update count, so data-changing
    // statements return null here.
    this.resultSet = this.preparedStatement.getResultSet();

    return this.resultSet;
  }

  protected ResultSet executeCursorQuery() throws Exception {
    if (this.procedure) {
      return callCursorProcedure();
    }

    return executePrepared();
  }

  /**
   * Calls a procedure that hands back a cursor through an out parameter. For example, types
   * [1,4,2] give isCall false and two markers, so the call text is "{? = call name (?,?) }".
   */
  private ResultSet callCursorProcedure() throws Exception {
    int outType = -10;
    String paramMarks = null;
    boolean isCall = true;
    int paramType = -1;
    this.paramIterator.resetParamIndex();
    // Runs until hasMoreDataParams reports true, counting one marker for each parameter whose type
    // is not 4.
    while (!this.paramIterator.hasMoreDataParams()) {
      paramType = this.paramIterator.getCurrentParamTypeCode();
      // A type-4 entry adds no marker; it only switches the text to the function-call form.
      if (paramType == 4)
        isCall = false;
      else if (paramMarks == null)
        paramMarks = "?";
      else {
        paramMarks = new StringBuffer().append(paramMarks).append(",?").toString();
      }
      this.paramIterator.advanceParamIndex();
    }

    if (paramMarks == null) {
      paramMarks = "";
    }
    String callText = null;
    if (isCall) {
      callText = new StringBuffer().append("{call ").append(this.procedureName).append(" (").append(paramMarks).append(") }").toString();
    }
    else {
      callText = new StringBuffer().append("{? = call ").append(this.procedureName).append(" (").append(paramMarks).append(") }").toString();
    }

    this.callStatement = this.connection.prepareCall(callText);
    try {
      if (this.queryTimeout > 0) {
        this.callStatement.setQueryTimeout(this.queryTimeout);
      }
      if (ReportLog.debugEnabled) {
        ReportLog.logMessage(new StringBuffer().append("set QueryTimeout:").append(this.queryTimeout).append(" seconds").toString());
      }
    }
    catch (Exception ex) {
      ReportLog.logMessage("set QueryTimeout error.");
    }
    // The index grows for every entry, type 4 included, so each parameter is bound at its position
    // in the list.
    int paramIndex = 1;
    int resultIndex = 1;
    this.paramIterator.resetParamIndex();
    while (!this.paramIterator.hasMoreDataParams()) {
      String paramName = this.paramIterator.getCurrentParamName();
      String paramValue = this.paramIterator.getCurrentParamValue();
      paramType = this.paramIterator.getCurrentParamTypeCode();
      // Every entry except type 1 is registered as an out parameter.
      if (paramType != 1) {
        // Flagged entries get type code -10 and become the cursor to read back. If several are
        // flagged, the last one wins; if none is, resultIndex stays 1.
        if (this.paramIterator.isCurrentParamFlagged()) {
          this.callStatement.registerOutParameter(paramIndex, outType);
          resultIndex = paramIndex;
        } else {
          // Unflagged outputs are registered as VARCHAR.
          this.callStatement.registerOutParameter(paramIndex, 12);
        }
      }
      // Types 1 and 2 are bound as strings. Names with the YD_ProcedureParamValue_ prefix use the
      // cursor's own value; any other name is looked up in reportParams.
      if ((paramType == 1) || (paramType == 2)) {
        if (paramName.startsWith("YD_ProcedureParamValue_"))
          this.callStatement.setString(paramIndex, paramValue);
        else {
          this.callStatement.setString(paramIndex, getParamValue(paramName));
        }
      }
      paramIndex++;
      this.paramIterator.advanceParamIndex();
    }
    this.callStatement.execute();
    // The cast throws ClassCastException if the driver returns something other than a ResultSet at
    // that index.
    this.resultSet = ((ResultSet)this.callStatement.getObject(resultIndex));

    return this.resultSet;
  }

  /**
   * This method and the executeFunction, executeCallable, executeUpdate and executeTypedQuery
   * wrappers differ only in name; in procedure mode each of them reaches callProcedureStatement.
   */
  protected ResultSet executeProcedure() throws Exception {
    if (this.procedure) {
      return executeProcedureBody();
    }

    return executePrepared();
  }

  private ResultSet executeProcedureBody() throws Exception
  {
    return callProcedureStatement();
  }

  protected ResultSet executeFunction() throws Exception {
    if (this.procedure) {
      return executeFunctionBody();
    }

    return executePrepared();
  }

  private ResultSet executeFunctionBody() throws Exception
  {
    return callProcedureStatement();
  }

  protected ResultSet executeCallable() throws Exception {
    if (this.procedure) {
      return callProcedureStatement();
    }

    return executePrepared();
  }

  /**
   * Builds and runs a general call escape. If the name has a count suffix after ';' at a position
   * past 0, a value of 0 or less switches to the function form "{? = call ...}". The return slot
   * is then index 1, and parameters start at 2.
   */
  private ResultSet callProcedureStatement() throws Exception {
    boolean isCall = true;
    String countText = null;
    int semi = this.procedureName.indexOf(";");
    if (semi > 0) {
      countText = this.procedureName.substring(semi + 1);
      try {
        // Text after ';' that is not a number, such as "abc", throws inside the try and leaves
        // isCall true.
        isCall = Integer.parseInt(countText) > 0;
      }
      catch (Exception localException) {
      } 
    }
    String paramMarks = null;
    int paramType = -1;
    this.paramIterator.resetParamIndex();
    while (!this.paramIterator.hasMoreDataParams()) {
      paramType = this.paramIterator.getCurrentParamTypeCode();
      // Type-4 entries are left out of the marker list; every other type code adds one marker.
      if (paramType == 4) {
        this.paramIterator.advanceParamIndex();
      }
      else
      {
        if (paramMarks == null)
          paramMarks = "?";
        else {
          paramMarks = new StringBuffer().append(paramMarks).append(",?").toString();
        }
        this.paramIterator.advanceParamIndex();
      }
    }
    if (paramMarks == null) {
      paramMarks = "";
    }
    String callText = null;
    if (isCall) {
      callText = new StringBuffer().append("{call ").append(this.procedureName).append(" (").append(paramMarks).append(") }").toString();
    }
    else {
      callText = new StringBuffer().append("{? = call ").append(this.procedureName).append(" (").append(paramMarks).append(") }").toString();
    }

    this.callStatement = this.connection.prepareCall(callText);
    try {
      if (this.queryTimeout > 0) {
        this.callStatement.setQueryTimeout(this.queryTimeout);
      }
      if (ReportLog.debugEnabled) {
        ReportLog.logMessage(new StringBuffer().append("set QueryTimeout:").append(this.queryTimeout).append(" seconds").toString());
      }
    }
    catch (Exception ex) {
      ReportLog.logMessage("set QueryTimeout error.");
    }
    // With the function form, slot 1 holds the VARCHAR return value, so the first parameter binds
    // at 2.
    int paramIndex = isCall ? 1 : 2;
    if (!isCall) {
      this.callStatement.registerOutParameter(1, 12);
    }
    this.paramIterator.resetParamIndex();
    while (!this.paramIterator.hasMoreDataParams()) {
      String paramName = this.paramIterator.getCurrentParamName();
      String paramValue = this.paramIterator.getCurrentParamValue();
      paramType = this.paramIterator.getCurrentParamTypeCode();
      // Types 2 and 3 are outputs, and type 2 is also bound as an input below, so type 2 acts as
      // in/out.
      if ((paramType == 2) || (paramType == 3))
        this.callStatement.registerOutParameter(paramIndex, 12);
      if ((paramType == 1) || (paramType == 2)) {
        if (paramName.startsWith("YD_ProcedureParamValue_"))
          this.callStatement.setString(paramIndex, paramValue);
        else {
          this.callStatement.setString(paramIndex, getParamValue(paramName));
        }
      }
      // Only types 1 to 3 use a position, so type-4 entries do not shift the indexes of the ones
      // after them.
      if ((paramType >= 1) && (paramType <= 3)) {
        paramIndex++;
      }
      this.paramIterator.advanceParamIndex();
    }

    // When execute reports no result set, resultSet is left as it was: null on a fresh instance,
    // or the result of an earlier run.
    if (this.callStatement.execute()) {
      this.resultSet = this.callStatement.getResultSet();
    }
    return this.resultSet;
  }

  protected ResultSet executeUpdate() throws Exception {
    if (this.procedure) {
      return executeUpdateBody();
    }

    return executePrepared();
  }

  private ResultSet executeUpdateBody() throws Exception
  {
    return callProcedureStatement();
  }

  protected ResultSet executeWithOutParams() throws Exception {
    if (this.procedure) {
      return executeWithOutParamsBody();
    }

    return executePrepared();
  }

  /**
   * Same binding rules as callProcedureStatement, but with no ';' suffix parsing.
   */
  private ResultSet executeWithOutParamsBody() throws Exception {
    // isCall is never changed here, so the text always uses the plain "{call ...}" form and
    // binding starts at index 1.
    boolean isCall = true;
    String paramMarks = null;
    int paramType = -1;
    this.paramIterator.resetParamIndex();
    while (!this.paramIterator.hasMoreDataParams()) {
      paramType = this.paramIterator.getCurrentParamTypeCode();
      if (paramType == 4) {
        this.paramIterator.advanceParamIndex();
      }
      else
      {
        if (paramMarks == null)
          paramMarks = "?";
        else {
          paramMarks = new StringBuffer().append(paramMarks).append(",?").toString();
        }
        this.paramIterator.advanceParamIndex();
      }
    }
    if (paramMarks == null) {
      paramMarks = "";
    }
    String callText = null;
    if (isCall) {
      callText = new StringBuffer().append("{call ").append(this.procedureName).append(" (").append(paramMarks).append(") }").toString();
    }
    else {
      callText = new StringBuffer().append("{? = call ").append(this.procedureName).append(" (").append(paramMarks).append(") }").toString();
    }

    this.callStatement = this.connection.prepareCall(callText);
    try {
      if (this.queryTimeout > 0) {
        this.callStatement.setQueryTimeout(this.queryTimeout);
      }
      if (ReportLog.debugEnabled) {
        ReportLog.logMessage(new StringBuffer().append("set QueryTimeout:").append(this.queryTimeout).append(" seconds").toString());
      }
    }
    catch (Exception ex) {
      ReportLog.logMessage("set QueryTimeout error.");
    }
    int paramIndex = 1;
    this.paramIterator.resetParamIndex();
    while (!this.paramIterator.hasMoreDataParams()) {
      String paramName = this.paramIterator.getCurrentParamName();
      String paramValue = this.paramIterator.getCurrentParamValue();
      paramType = this.paramIterator.getCurrentParamTypeCode();
      if ((paramType == 2) || (paramType == 3))
        this.callStatement.registerOutParameter(paramIndex, 12);
      if ((paramType == 1) || (paramType == 2)) {
        if (paramName.startsWith("YD_ProcedureParamValue_"))
          this.callStatement.setString(paramIndex, paramValue);
        else {
          this.callStatement.setString(paramIndex, getParamValue(paramName));
        }
      }
      if ((paramType >= 1) && (paramType <= 3)) {
        paramIndex++;
      }
      this.paramIterator.advanceParamIndex();
    }

    // As in callProcedureStatement, resultSet is replaced only when execute reports a result set.
    if (this.callStatement.execute()) {
      this.resultSet = this.callStatement.getResultSet();
    }
    return this.resultSet;
  }

  protected ResultSet executeTypedQuery() throws Exception {
    if (this.procedure) {
      return executeTypedQueryBody();
    }

    return executePrepared();
  }

  private ResultSet executeTypedQueryBody() throws Exception
  {
    return callProcedureStatement();
  }

  /**
   * Closes the result set first, then the callable statement, then the prepared one. An exception
   * from any close stops the remaining closes and is swallowed.
   */
  protected void closeStatements() {
    try {
      if (this.resultSet != null) {
        this.resultSet.close();
      }
      if (this.callStatement != null) {
        this.callStatement.close();
      }
      if (this.preparedStatement != null) {
        this.preparedStatement.close();
      }
    }
    catch (Exception localException) {
    } 
  }

  // Replaces each parameter tag in the statement text with the report's value for it.
  private String expandParams() {
    // The statement text comes from procedureName, which holds plain SQL in this mode.
    StringBuffer result = new StringBuffer("");
    StringBuffer source = new StringBuffer(this.procedureName);
    StringBuffer tag = new StringBuffer();
    String paramName = null;
    // Each name that parseTag returns adds the tag buffer's current contents and then that
    // parameter's value to the result.
    while ((paramName = ConfigUtil.parseTag(source, 
      tag)) != null) {
      result.append(tag);
      result.append(getParamValue(paramName));
    }

    // Appends whatever the tag buffer holds after parseTag returns null, so the text after the
    // last tag is not lost.
    result.append(tag);
    return result.toString();
  }

  /**
   * Asks reportParams for the value, passing true as the second argument; with no params object
   * every name maps to "".
   */
  private String getParamValue(String paramName) {
    if (this.reportParams != null) {
      return this.reportParams.getParamValue(paramName, true);
    }
    return "";
  }

  /**
   * Has effect only if called before prepareSql, which passes these two codes to CodeTran.
   */
  protected void setTranslation(String source, String target)
  {
    this.sourceCode = source;
    this.targetCode = target;
  }
}

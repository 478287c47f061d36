/*
 * Runs either a prepared SQL text or a stored-routine call over a JDBC connection and returns the
 * resulting ResultSet. With useIterator false, buildSql makes the SQL from procedureName by
 * swapping quoted parameter names for report values and passing the text through
 * TextFileUtil.CodeTran with the tags from setTags. Every public-facing execute method then runs
 * that text through executeSql. With useIterator true, the execute methods build a JDBC escape
 * call from the parameters walked by paramIterator, binding or registering each one by its type
 * code. Statements and the result set are kept in fields so that close can release them later.
 */
package com.calvitro.datasource.sql;

import com.calvitro.maxreport.log.ReportLogger;
import com.calvitro.maxreport.project.TextFileUtil;
import com.calvitro.maxdesigner.command.DataSourceAdapter;
import com.calvitro.report.SysReportsParamsFace;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;

public class ProcedureCaller
{
  /**
   * Source of parameter values for getParamValue; when null, every name falls back to its ":name"
   * form.
   */
  protected SysReportsParamsFace reportParams = null;
  protected DataSourceAdapter paramIterator = null;
  protected Connection connection = null;
  /**
   * Holds either a SQL template with quoted parameter names (non-iterator mode) or the routine
   * name put into the call escape (iterator mode).
   */
  protected String procedureName = null;
  protected boolean useIterator = false;
  /**
   * Seconds; the timeout is applied only when this is above zero.
   */
  protected int queryTimeout = 0;
  private CallableStatement callableStatement = null;
  private PreparedStatement preparedStatement = null;
  private ResultSet resultSet = null;
  private String sql = null;
  public String originalSql = null;
  private String openTag = null;
  private String closeTag = null;

  /**
   * Must run before any non-iterator execute, because executeSql prepares the sql field this
   * method sets. setTags should be called first so that CodeTran sees the intended tags.
   */
  protected String buildSql()
  {
    if (this.useIterator)
      this.sql = "";
    else {
      this.sql = buildSqlParams();
    }
    // Keeps the text from before CodeTran, so the converted and unconverted forms can both be read
    // afterwards.
    this.originalSql = this.sql;
    this.sql = TextFileUtil.CodeTran(this.sql, this.openTag, this.closeTag);
    return this.sql;
  }

  /**
   * Prepares and runs whatever buildSql left in the sql field. getResultSet gives null when the
   * statement produced an update count instead of rows.
   */
  private ResultSet executeSql() throws Exception {
    this.preparedStatement = this.connection.prepareStatement(this.sql);
    try {
      if (this.queryTimeout > 0) {
        this.preparedStatement.setQueryTimeout(this.queryTimeout);
      }
      if (ReportLogger.levelThreeEnabled)
        ReportLogger.printReport(new StringBuffer().append("set QueryTimeout:").append(this.queryTimeout).append(" seconds").toString());
    }
    catch (Exception ex)
    {
      ReportLogger.printReport(new StringBuffer().append("set QueryTimeout error:").append(ex).toString());
    }
    this.preparedStatement.execute();
    this.resultSet = this.preparedStatement.getResultSet();
    return this.resultSet;
  }

  protected ResultSet executeQuery()
    throws Exception
  {
    if (this.useIterator) {
      return callWithIterator();
    }

    return executeSql();
  }

  /**
   * Two passes over the same parameters. The first pass sizes the placeholder list and chooses
   * between the procedure and function escape forms. The second pass binds values and registers
   * outputs.
   */
  private ResultSet callWithIterator() throws Exception {
    // Used as the SQL type only for parameters whose third flag is set.
    int outType = -10;
    String paramPlaceholders = null;
    boolean isProcedure = true;
    int paramType = -1;
    this.paramIterator.resetDataParamIndex();
    // The loop keeps going as long as hasMoreDataParams returns false. resetDataParamIndex above
    // rewinds the iterator so both passes see the same list.
    while (!this.paramIterator.hasMoreDataParams()) {
      paramType = this.paramIterator.getParamTypeFirstCode();
      // A type-4 parameter adds no "?" to the list but switches the escape to the "{? = call ...}"
      // form. For example, types 1, 4 and 2 give "{? = call name (?,?) }".
      if (paramType == 4)
        isProcedure = false;
      else if (paramPlaceholders == null)
        paramPlaceholders = "?";
      else {
        paramPlaceholders = new StringBuffer().append(paramPlaceholders).append(",?").toString();
      }
      this.paramIterator.nextDataParam();
    }
    String callSql;
    if (paramPlaceholders == null) {
      paramPlaceholders = "";
    }
    if (isProcedure) {
      callSql = new StringBuffer().append("{call ").append(this.procedureName).append(" (").append(paramPlaceholders).append(") }").toString();
    }
    else
    {
      callSql = new StringBuffer().append("{? = call ").append(this.procedureName).append(" (").append(paramPlaceholders).append(") }").toString();
    }

    this.callableStatement = this.connection.prepareCall(callSql);

    try {
      if (this.queryTimeout > 0) {
        this.callableStatement.setQueryTimeout(this.queryTimeout);
      }
      if (ReportLogger.levelThreeEnabled) ReportLogger.printReport(new StringBuffer().append("set QueryTimeout:").append(this.queryTimeout).append(" seconds").toString());
    }
    catch (Exception ex) {
      ReportLogger.printReport("set QueryTimeout error.");
    }
    // Positions here advance for every parameter, type 4 included, unlike callProcedure.
    // outPosition stays at 1 when no parameter has the third flag set.
    int paramPosition = 1;
    int outPosition = 1;
    this.paramIterator.resetDataParamIndex();
    while (!this.paramIterator.hasMoreDataParams()) {
      String paramName = this.paramIterator.getCurrentParamName();
      String paramValue = this.paramIterator.getCurrentParamValue();
      paramType = this.paramIterator.getParamTypeFirstCode();
      // Every parameter type except 1 is registered as an output: with outType when flagged,
      // otherwise as VARCHAR.
      if (paramType != 1)
      {
        if (this.paramIterator.isParamTypeThirdFlagSet()) {
          this.callableStatement.registerOutParameter(paramPosition, outType);
          outPosition = paramPosition;
        } else {
          this.callableStatement.registerOutParameter(paramPosition, Types.VARCHAR);
        }
      }
      if ((paramType == 1) || (paramType == 2)) {
        // Names with this prefix carry their own value. All other names are looked up through
        // getParamValue.
        if (paramName.startsWith("YD_ProcedureParamValue_"))
          this.callableStatement.setString(paramPosition, paramValue);
        else
          this.callableStatement.setString(paramPosition, getParamValue(paramName));
      }
      paramPosition++;
      this.paramIterator.nextDataParam();
    }

    this.callableStatement.execute();
    // The result is read from the flagged output slot and cast, so that slot must return a
    // ResultSet.
    this.resultSet = ((ResultSet)this.callableStatement.getObject(outPosition));
    return this.resultSet;
  }

  /**
   * Like the other execute methods below, this only chooses between the iterator call path and
   * executeSql. The iterator paths of executeProcedure, executeFunction, executeCursor,
   * executeUpdate and executeOutOnly all end in callProcedure.
   */
  protected ResultSet executeProcedure() throws Exception {
    if (this.useIterator) {
      return executeProcedureInOut();
    }

    return executeSql();
  }

  private ResultSet executeProcedureInOut() throws Exception {
    return callProcedure();
  }

  protected ResultSet executeFunction() throws Exception {
    if (this.useIterator) {
      return executeFunctionInOut();
    }

    return executeSql();
  }

  private ResultSet executeFunctionInOut() throws Exception {
    return callProcedure();
  }

  protected ResultSet executeCursor() throws Exception {
    if (this.useIterator) {
      return callProcedure();
    }

    return executeSql();
  }

  /**
   * A ";N" suffix on procedureName chooses the escape form: N above zero keeps "{call ...}", while
   * zero or below gives "{? = call ...}". If N cannot be parsed, the procedure form is kept. The
   * suffix stays in the name, so "p;0" with two placeholders becomes "{? = call p;0 (?,?) }".
   */
  private ResultSet callProcedure() throws Exception {
    boolean isProcedure = true;
    int semicolonIndex = this.procedureName.indexOf(";");
    // The check is greater than zero, so a semicolon at index 0 is ignored.
    if (semicolonIndex > 0) {
      String countText = this.procedureName.substring(semicolonIndex + 1);
      try {
        isProcedure = Integer.parseInt(countText) > 0;
      } catch (Exception ex) {
      }
    }
    String paramPlaceholders = null;
    int paramType = -1;
    this.paramIterator.resetDataParamIndex();
    while (!this.paramIterator.hasMoreDataParams()) {
      paramType = this.paramIterator.getParamTypeFirstCode();
      // Every type other than 4 gets a placeholder, so unknown codes still take a "?" slot.
      if (paramType != 4)
      {
        if (paramPlaceholders == null)
          paramPlaceholders = "?";
        else {
          paramPlaceholders = new StringBuffer().append(paramPlaceholders).append(",?").toString();
        }
      }
      this.paramIterator.nextDataParam();
    }
    String callSql;
    if (paramPlaceholders == null) {
      paramPlaceholders = "";
    }

    if (isProcedure)
      callSql = new StringBuffer().append("{call ").append(this.procedureName).append(" (").append(paramPlaceholders).append(") }").toString();
    else {
      callSql = new StringBuffer().append("{? = call ").append(this.procedureName).append(" (").append(paramPlaceholders).append(") }").toString();
    }

    this.callableStatement = this.connection.prepareCall(callSql);

    try {
      if (this.queryTimeout > 0) {
        this.callableStatement.setQueryTimeout(this.queryTimeout);
      }
      if (ReportLogger.levelThreeEnabled) ReportLogger.printReport(new StringBuffer().append("set QueryTimeout:").append(this.queryTimeout).append(" seconds").toString());
    }
    catch (Exception ex) {
      ReportLogger.printReport("set QueryTimeout error.");
    }
    int paramPosition = 1;
    // In the function form, slot 1 is the VARCHAR return value, so the first real parameter moves
    // to slot 2.
    if (!isProcedure) {
      this.callableStatement.registerOutParameter(paramPosition, Types.VARCHAR);
      paramPosition++;
    }
    this.paramIterator.resetDataParamIndex();
    while (!this.paramIterator.hasMoreDataParams()) {
      String paramName = this.paramIterator.getCurrentParamName();
      String paramValue = this.paramIterator.getCurrentParamValue();
      paramType = this.paramIterator.getParamTypeFirstCode();
      // Type 2 is both registered and bound, type 3 is only registered, and type 1 is only bound.
      if ((paramType == 2) || (paramType == 3))
        this.callableStatement.registerOutParameter(paramPosition, Types.VARCHAR);
      if ((paramType == 1) || (paramType == 2)) {
        if (paramName.startsWith("YD_ProcedureParamValue_"))
          this.callableStatement.setString(paramPosition, paramValue);
        else
          this.callableStatement.setString(paramPosition, getParamValue(paramName));
      }
      // Only types 1 to 3 move the position forward. A parameter of any other type that still
      // added a "?" leaves its slot unbound, and the next parameter takes its place.
      if ((paramType >= 1) && (paramType <= 3)) {
        paramPosition++;
      }
      this.paramIterator.nextDataParam();
    }

    // The result set is taken only when execute reports one. Otherwise the field keeps what it
    // held before, which is null on a fresh instance.
    if (this.callableStatement.execute()) this.resultSet = this.callableStatement.getResultSet();

    return this.resultSet;
  }

  protected ResultSet executeUpdate()
    throws Exception
  {
    if (this.useIterator) {
      return executeUpdateInOut();
    }

    return executeSql();
  }

  private ResultSet executeUpdateInOut() throws Exception {
    return callProcedure();
  }

  protected ResultSet executeOutOnly() throws Exception {
    if (this.useIterator) {
      return executeOutOnlyInOut();
    }

    return executeSql();
  }

  private ResultSet executeOutOnlyInOut() throws Exception {
    return callProcedure();
  }

  protected ResultSet executeDb2Query() throws Exception {
    if (this.useIterator) {
      return runCursorProcedure();
    }

    return executeSql();
  }

  /**
   * This follows the callProcedure binding rules. isProcedure is never changed here, so the call
   * always takes the "{call ...}" form with no return slot.
   */
  private ResultSet runCursorProcedure()
    throws Exception
  {
    boolean isProcedure = true;
    String paramPlaceholders = null;
    int paramType = -1;
    this.paramIterator.resetDataParamIndex();
    while (!this.paramIterator.hasMoreDataParams()) {
      paramType = this.paramIterator.getParamTypeFirstCode();
      if (paramType != 4)
      {
        if (paramPlaceholders == null)
          paramPlaceholders = "?";
        else {
          paramPlaceholders = new StringBuffer().append(paramPlaceholders).append(",?").toString();
        }
      }
      this.paramIterator.nextDataParam();
    }
    String callSql;
    if (paramPlaceholders == null) {
      paramPlaceholders = "";
    }
    if (isProcedure) {
      callSql = new StringBuffer().append("{call ").append(this.procedureName).append(" (").append(paramPlaceholders).append(") }").toString();
    }
    else
    {
      callSql = new StringBuffer().append("{? = call ").append(this.procedureName).append(" (").append(paramPlaceholders).append(") }").toString();
    }

    this.callableStatement = this.connection.prepareCall(callSql);

    try {
      if (this.queryTimeout > 0) {
        this.callableStatement.setQueryTimeout(this.queryTimeout);
      }
      if (ReportLogger.levelThreeEnabled) ReportLogger.printReport(new StringBuffer().append("set QueryTimeout:").append(this.queryTimeout).append(" seconds").toString());
    }
    catch (Exception ex) {
      ReportLogger.printReport("set QueryTimeout error.");
    }
    int paramPosition = 1;
    this.paramIterator.resetDataParamIndex();
    while (!this.paramIterator.hasMoreDataParams()) {
      String paramName = this.paramIterator.getCurrentParamName();
      String paramValue = this.paramIterator.getCurrentParamValue();
      paramType = this.paramIterator.getParamTypeFirstCode();
      if ((paramType == 2) || (paramType == 3))
        this.callableStatement.registerOutParameter(paramPosition, Types.VARCHAR);
      if ((paramType == 1) || (paramType == 2)) {
        if (paramName.startsWith("YD_ProcedureParamValue_"))
          this.callableStatement.setString(paramPosition, paramValue);
        else
          this.callableStatement.setString(paramPosition, getParamValue(paramName));
      }
      if ((paramType >= 1) && (paramType <= 3)) {
        paramPosition++;
      }
      this.paramIterator.nextDataParam();
    }

    if (this.callableStatement.execute()) this.resultSet = this.callableStatement.getResultSet();

    return this.resultSet;
  }

  /**
   * Everything runs inside one try block, so an exception from an earlier close skips the later
   * closes, and the exception is discarded.
   */
  protected void close() {
    try {
      if (this.resultSet != null) {
        this.resultSet.close();
      }
      if (this.callableStatement != null) {
        this.callableStatement.close();
      }
      if (this.preparedStatement != null)
        this.preparedStatement.close();
    }
    catch (Exception ex) {
    }
  }

  /**
   * parseQuoted appears to consume sqlBuffer and put the text before each quoted name into
   * tagBuffer. That text is appended, followed by the value for the name. The final append adds
   * whatever text remains after the last name.
   */
  private String buildSqlParams() {
    StringBuffer result = new StringBuffer("");
    StringBuffer sqlBuffer = new StringBuffer(this.procedureName);
    StringBuffer tagBuffer = new StringBuffer();
    String name = null;
    while ((name = TextFileUtil.parseQuoted(sqlBuffer, tagBuffer)) != null) {
      result.append(tagBuffer);
      result.append(getParamValue(name));
    }

    result.append(tagBuffer);
    return result.toString();
  }

  /**
   * Falls back to ":" plus the name when there are no report parameters or the value is null. For
   * example, an unset "dept" yields ":dept".
   */
  private String getParamValue(String name) {
    String defaultValue = new StringBuffer().append(":").append(name).toString();

    if (this.reportParams == null) {
      return defaultValue;
    }
    String value = this.reportParams.getParamValue(name, true);
    if (value == null) {
      return defaultValue;
    }
    return value;
  }

  /**
   * The tags are read only by buildSql, so they must be set before it runs.
   */
  protected void setTags(String openTagValue, String closeTagValue) {
    this.openTag = openTagValue;
    this.closeTag = closeTagValue;
  }
}

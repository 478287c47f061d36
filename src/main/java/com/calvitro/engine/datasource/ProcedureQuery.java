/*
 * Runs a named database procedure or function for a report in one of two ways, picked by
 * usesParamIterator. When it is false, buildSql expands parameter tokens in procedureName into
 * literal SQL and runPrepared executes that text as a plain prepared statement. When it is true,
 * the run methods read parameter types from paramIterator, build a JDBC escape call with one
 * placeholder per parameter, bind inputs and register outputs. Every execute method stores its
 * statement and result set in shared fields, which closeStatements later closes.
 */
package com.calvitro.engine.datasource;

import com.calvitro.report.config.TextUtil;
import com.calvitro.app.data.ReportDataSource;
import com.calvitro.report.SysReportsParamsFace;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;

/**
 * Used to build and execute procedure queries.
 */
public class ProcedureQuery {
  protected SysReportsParamsFace  params = null ;
  /**
   * Supplies the ordered parameter list, with a type number per entry, for callable execution; it
   * is read only when usesParamIterator is true.
   */
  protected ReportDataSource paramIterator = null ;
  protected Connection connection = null ;
  /**
   * Used as the call target in callable mode and as the token template expanded by
   * expandParamValues in prepared mode.
   */
  protected String procedureName = null ;
  protected boolean usesParamIterator = false ;

  private CallableStatement callableStatement = null ;
  private PreparedStatement preparedStatement = null ;
  private ResultSet resultSet = null ;
  private String sql = null ;
  /**
   * Holds the built SQL before the charset conversion in buildSql, while sql holds the converted
   * text.
   */
  public String rawSql = null ;

  private String paramPrefix = null ;
  private String paramSuffix = null ;

  /**
   * Builds the SQL used for prepared statements.
   */
  protected String buildSql() {
    if (usesParamIterator)  {
      this.sql = "" ;
    }
    else {
      // In iterator mode the SQL text stays empty, because the callable paths build their own call
      // strings.
      this.sql = expandParamValues() ;
    }
    this.rawSql = this.sql ;
    // The markers come from setParamMarkers, so that method must run before this one for them to
    // apply.
    sql = TextUtil.convertCharset(sql, paramPrefix, paramSuffix) ;
    return sql ;
  }

  /**
   * Executes a procedure using a prepared statement.
   */
  private ResultSet runPrepared() throws Exception {
    // Relies on buildSql having already filled sql.
    preparedStatement = connection.prepareStatement(sql) ;
    preparedStatement.execute() ;
    resultSet = preparedStatement.getResultSet() ;
    return resultSet ;
  }

  /**
   * Executes a procedure.
   */
  protected ResultSet executeProcedure() throws Exception  {
    if(usesParamIterator) {
      return runProcedure() ;
    }
    else {
      return runPrepared() ;
    }
  }

  /**
   * Executes a procedure using a callable statement.
   */
  private ResultSet runProcedure() throws Exception  {
    // Only the parameter whose current entry is flagged is registered with this type; all other
    // outputs are registered as VARCHAR.
    int outType = -10 ;  // cursor type code for the flagged output parameter
    String paramList = null ;
    boolean isProcedureCall = true ;
    int paramType = -1 ;

    // Builds the parameter list; type 4 marks a return value.
    paramIterator.resetDataParamIndex() ;
    while(!paramIterator.hasMoreDataParams()) {
      paramType = paramIterator.getCurrentParamTypeNumber() ;
      // Type 4 adds no list placeholder, because the leading "?" of the return form stands for it;
      // for example, types 4, 1, 2 give "{? = call name (?,?) }".
      if (paramType == 4) { isProcedureCall = false ; }
      else if (paramList == null) { paramList = "?" ; }
      else { paramList = paramList + ",?" ; }
      paramIterator.nextDataParam() ;
    }
    if (paramList == null) { paramList = "" ; }

    // Determines whether to use a procedure or stored call.
    String callSql = null ;
    if (isProcedureCall) {
      callSql = "{call " + procedureName + " (" + paramList + ") }" ;
    }
    else {
      callSql = "{? = call " + procedureName + " (" + paramList + ") }" ;
    }

    callableStatement = connection.prepareCall(callSql) ;
    // Advances for every parameter, type 4 included, so a type 4 entry listed first binds to
    // placeholder 1.
    int index = 1 ;  // Index includes return value.
    // Stays 1 unless a flagged output parameter is seen, so the object read after execution comes
    // from that position.
    int resultIndex = 1 ;
    paramIterator.resetDataParamIndex() ;
    while(!paramIterator.hasMoreDataParams()) {
      String paramName = paramIterator.getCurrentParamName() ;
      String paramValue = paramIterator.getCurrentParamValue() ;
      paramType = paramIterator.getCurrentParamTypeNumber() ;
      if (paramType != 1) {
        if (paramIterator.isCurrentParamFlagged()) {
          callableStatement.registerOutParameter(index, outType) ;
          resultIndex = index ;
        }
        else {
          callableStatement.registerOutParameter(index, Types.VARCHAR) ;
        }
      }
      if (paramType == 1 ||
          paramType == 2) {
        // Parameters named with this prefix carry their value directly; any other name is looked
        // up through params.
        if (paramName.startsWith("YD_ProcedureParamValue_")) {
          callableStatement.setString(index, paramValue) ;
        }
        else {
          callableStatement.setString(index, getParamValue(paramName)) ;
        }
      }
      index++ ;
      paramIterator.nextDataParam() ;
    }
    callableStatement.execute() ;
    // The output at resultIndex must hold a result set, or the cast fails.
    resultSet = (ResultSet) callableStatement.getObject(resultIndex) ;
    return resultSet ;
  }

  /**
   * Executes a function.
   */
  protected ResultSet executeFunction() throws Exception  {
    if(usesParamIterator) {
      return runFunction() ;
    }
    else {
      return runPrepared() ;
    }
  }

  /**
   * Executes a function using a callable statement.
   */
  private ResultSet runFunction() throws Exception  {
    return runCallWithOutputs() ;
  }

  /**
   * Executes a procedure.
   */
  protected ResultSet executeCallable() throws Exception  {
    if(usesParamIterator) {
      return runCallable() ;
    }
    else {
      return runPrepared() ;
    }
  }

  /**
   * Executes a procedure using a callable statement.
   */
  private ResultSet runCallable() throws Exception  {
    return runCallWithOutputs() ;
  }

  /**
   * Executes a stored call.
   */
  protected ResultSet executeCallWithOutputs() throws Exception  {
    if(usesParamIterator) {
      return runCallWithOutputs() ;
    }
    else {
      return runPrepared() ;
    }
  }

  /**
   * Executes a stored call with parameters.
   */
  private ResultSet runCallWithOutputs() throws Exception  {
    boolean  isProcedureCall = true ;
    // A suffix such as ";2" sets the call form: a count above zero keeps the plain call, while
    // ";0" gives the "{? = call" form. Text that does not parse leaves the plain call, and a
    // semicolon at position 0 is ignored. The suffix stays in procedureName and so in the call
    // text.
    int semicolonIndex = procedureName.indexOf(";") ;
    if (semicolonIndex > 0) {
      String countText = procedureName.substring(semicolonIndex + 1) ;
      try {
        int resultCount = Integer.parseInt(countText) ;
        isProcedureCall = (resultCount > 0) ;
      } catch (Exception ex) {}
    }

    // Builds the parameter list; type 4 marks a return value.
    String paramList = null ;
    int paramType = -1 ;
    paramIterator.resetDataParamIndex() ;
    while(!paramIterator.hasMoreDataParams()) {
      paramType = paramIterator.getCurrentParamTypeNumber() ;
      // Type 4 entries get no placeholder here and, below, no index either.
      if (paramType != 4) {
        if (paramList == null) { paramList = "?" ; }
        else { paramList = paramList + ",?" ; }
      }
      paramIterator.nextDataParam() ;
    }
    if (paramList == null) { paramList = "" ; }

    // Determines whether to use a procedure or stored call.
    String callSql = null ;
    if (isProcedureCall) {
      callSql = "{call " + procedureName + " (" + paramList + ") }" ;
    }
    else {
      callSql = "{? = call " + procedureName + " (" + paramList + ") }" ;
    }
    callableStatement = connection.prepareCall(callSql) ;
    int index = 1 ;  // No method return value to include.
    paramIterator.resetDataParamIndex() ;
    while(!paramIterator.hasMoreDataParams()) {
      String paramName = paramIterator.getCurrentParamName() ;
      String paramValue = paramIterator.getCurrentParamValue() ;
      paramType = paramIterator.getCurrentParamTypeNumber() ;
      // Types 2 and 3 are outputs and are registered as VARCHAR; types 2 and 1 then receive input
      // values, so type 2 is both.
      if (paramType == 2 ||
          paramType == 3) {
        callableStatement.registerOutParameter(index, Types.VARCHAR) ;
      }
      if (paramType == 1 ||
          paramType == 2) {
        if (paramName.startsWith("YD_ProcedureParamValue_")) {
          callableStatement.setString(index, paramValue) ;
        }
        else {
          callableStatement.setString(index, getParamValue(paramName)) ;
        }
      }
      // Only types 1 to 3 take a placeholder position, so other types leave the index unchanged;
      // for example, types 1, 4, 3 bind to positions 1 and 2.
      if (paramType >= 1 &&
          paramType <= 3) index++ ;
      paramIterator.nextDataParam() ;
    }
    boolean hasResultSet = callableStatement.execute() ;
    // If execute reports no result set, the method returns whatever resultSet already holds from
    // an earlier call, which may be null.
    if (hasResultSet) {
      resultSet = callableStatement.getResultSet() ;
    }
    return resultSet ;
  }


  /**
   * Executes a procedure.
   */
  protected ResultSet executeOutputCall() throws Exception  {
    if(usesParamIterator) {
      return runOutputCall() ;
    }
    else {
      return runPrepared() ;
    }
  }

  /**
   * Executes a procedure using a callable statement.
   */
  private ResultSet runOutputCall() throws Exception  {
    return runCallWithOutputs() ;
  }

  /**
   * Executes a stored call.
   */
  protected ResultSet executeStoredCall() throws Exception  {
    if(usesParamIterator) {
      return runStoredCall() ;
    }
    else {
      return runPrepared() ;
    }
  }

  /**
   * Executes a stored call.
   */
  private ResultSet runStoredCall() throws Exception  {
    return runCallWithOutputs() ;
  }

  /**
   * Executes a stored call.
   */
  protected ResultSet executeFunctionCall() throws Exception  {
    if(usesParamIterator) {
      return runFunctionCall() ;
    }
    else {
      return runPrepared() ;
    }
  }

  /**
   * Executes a stored call.
   */
  private ResultSet runFunctionCall() throws Exception  {
    // Never changes, so this method always builds the plain "{call ...}" form; unlike
    // runCallWithOutputs it does not read a semicolon count from the name.
    boolean  isProcedureCall = true ;

    // Builds the parameter list; type 4 marks a return value.
    String paramList = null ;
    int paramType = -1 ;
    paramIterator.resetDataParamIndex() ;
    while(!paramIterator.hasMoreDataParams()) {
      paramType = paramIterator.getCurrentParamTypeNumber() ;
      if (paramType != 4) {
        if (paramList == null) { paramList = "?" ; }
        else { paramList = paramList + ",?" ; }
      }
      paramIterator.nextDataParam() ;
    }
    if (paramList == null) { paramList = "" ; }

    // Determines whether to use a procedure or stored call.
    String callSql = null ;
    if (isProcedureCall) {
      callSql = "{call " + procedureName + " (" + paramList + ") }" ;
    }
    else {
      callSql = "{? = call " + procedureName + " (" + paramList + ") }" ;
    }

    // Executes the callable statement.
    callableStatement = connection.prepareCall(callSql) ;
    int index = 1 ;  // No method return value to include.
    paramIterator.resetDataParamIndex() ;
    while(!paramIterator.hasMoreDataParams()) {
      String paramName = paramIterator.getCurrentParamName() ;
      String paramValue = paramIterator.getCurrentParamValue() ;
      paramType = paramIterator.getCurrentParamTypeNumber() ;
      if (paramType == 2 ||
          paramType == 3) {
        callableStatement.registerOutParameter(index, Types.VARCHAR) ;
      }
      if (paramType == 1 ||
          paramType == 2) {
        if (paramName.startsWith("YD_ProcedureParamValue_")) {
          callableStatement.setString(index, paramValue) ;
        }
        else {
          callableStatement.setString(index, getParamValue(paramName)) ;
        }
      }
      if (paramType >= 1 &&
          paramType <= 3) index++ ;
      paramIterator.nextDataParam() ;
    }
    boolean hasResultSet = callableStatement.execute() ;
    if (hasResultSet) {
      resultSet = callableStatement.getResultSet() ;
    }
    return resultSet ;
  }

  /**
   * Closes resultset and statements.
   */
  protected void closeStatements()  {
    try {
      // Closes the result set first, then the callable statement, then the prepared one; any
      // exception ends the sequence and is ignored. The fields keep their references afterwards.
      if (resultSet != null) { resultSet.close() ; }
      if (callableStatement != null) { callableStatement.close() ; }
      if (preparedStatement != null) { preparedStatement.close() ; }
    } catch (Exception e) {}
  }

  /////////////////////////////////////////////////////////////////////
  // Methods for parsing the SQL and adding parameter values to a
  // stored procedure
  /////////////////////////////////////////////////////////////////////

  private String expandParamValues() {
    // Builds the SQL by taking each token returned by TextUtil.parseTokenValue and appending the
    // marker text gathered before it, then the token's parameter value.
    StringBuffer result = new StringBuffer("") ;
    StringBuffer sqlBuffer = new StringBuffer(procedureName) ;
    StringBuffer marker = new StringBuffer() ;
    String token = null ;
    while ((token = TextUtil.parseTokenValue(sqlBuffer, marker)) != null) {
      result.append(marker) ;
      result.append(getParamValue(token)) ;
    }
    // Appends the marker text left after the last token.
    result.append(marker) ;
    return result.toString() ;
  }

  /**
   * Returns an empty string when no params object is set, so tokens expand to nothing instead of
   * failing.
   */
  private String getParamValue(String token) {
    if (params != null) {
      return params.getParamValue(token, true) ;
    }
    else return "" ;
  }

  /**
   * Stores the markers passed to TextUtil.convertCharset in buildSql.
   */
  protected void setParamMarkers(String prefix, String suffix) {
    paramPrefix = prefix ;
    paramSuffix = suffix ;
  }
}

/*
 * Runs a report's data query over a JDBC connection in one of two modes, chosen by paramsFromList.
 * When the flag is false, getTranslatedSql expands parameter directives in procedureName using
 * report parameter values and passes the text through TextUtil.CodeTran; the execute methods then
 * run that text as a prepared statement, so setDelimiters and getTranslatedSql must be called
 * first. When the flag is true, the execute methods build a JDBC call escape from procedureName
 * and the entries walked through params, binding inputs and registering outputs by each entry's
 * type code. The last statement and result set stay in fields until close releases them.
 */
package com.calvitro.datasource3;

import com.calvitro.codec.transform.TextUtil;
import com.calvitro.reports.model.DataSourceWrapper;
import com.calvitro.report.SysReportsParamsFace;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;

public class StoredProcedure{

protected SysReportsParamsFace reportParams = null;
protected DataSourceWrapper params  = null;
protected Connection         connection = null;
protected String             procedureName = null;
/**
 * Every execute method branches on this: true builds a call from the params list, false runs the
 * expanded sqlText.
 */
protected boolean            paramsFromList = false;

private CallableStatement callStatement   = null;
private PreparedStatement preparedStatement = null;
private ResultSet           resultSet    = null;
private String              sqlText      = null;
/**
 * Holds the expanded text before CodeTran, readable after getTranslatedSql; it is empty in list
 * mode.
 */
public  String              rawSql = null;
private String              startDelimiter = null;
private String              endDelimiter = null;
/*______________________________________________________________________________
/
/ getTranslatedSql substitutes the report parameters into the sql text
/ and converts the result with CodeTran
/
/_____________________________________________________________________________*/
protected String getTranslatedSql(){
String codeTep;
    if (paramsFromList){
        // In list mode the call text is built from params instead, so there is no template to
        // expand.
        sqlText = "";
    } else{	
		  sqlText    = expandParams();
	  }
		rawSql = sqlText;
    // CodeTran uses the delimiters from setDelimiters, and its output is the text that
    // executeQuery runs.
    codeTep = TextUtil.CodeTran(sqlText,startDelimiter,endDelimiter);
    sqlText = codeTep;
	    return sqlText;
}

/*______________________________________________________________________________
/
/ executeQuery executes query with already translated query
/
/_____________________________________________________________________________*/
private ResultSet executeQuery() throws Exception{
	
	// Relies on sqlText having been set by getTranslatedSql.
	preparedStatement = connection.prepareStatement(sqlText);
  preparedStatement.execute();
	// Under JDBC, getResultSet gives null when the statement produced an update count instead of
	// rows.
	resultSet = preparedStatement.getResultSet();
	return resultSet;
}
/**
 * In list mode this takes the cursor-returning call path; otherwise it runs the translated query.
 */
protected ResultSet executeWithParams() throws Exception{
	   if (paramsFromList){
       return executeCallWithParamList();
    } else{
	      return executeQuery();
	  }
}

private ResultSet executeCallWithParamList() throws Exception{
    // driver-specific cursor type code used for the result out parameter
    int     outParamType = -10;
    String  paramList = null;
    boolean isCallProcedure = true;
    int     paramType = -1;
    params.reset();
	// This first pass only sizes the placeholder list: a type 4 entry switches to the function
	// form with a leading return slot instead of adding a placeholder, and every other entry adds
	// one.
	while (!params.isEnd()){
		paramType = params.getParamType();
		if (paramType == 4){
			isCallProcedure = false;
		}else if(paramList == null){
		    paramList = "?";
		}else{
			paramList = paramList + ",?";
		}
		params.next();
	}

	if (paramList == null){
		paramList = "";
	}

	String callText =null;
	if (isCallProcedure){
	    callText = "{call "+procedureName+" ("+paramList+") }";
	}else{
        callText = "{? = call "+procedureName+" ("+paramList+") }";
	}
	// For entries typed 1 and 3 this prepares {call name (?,?) }, with index 1 bound as input and
	// index 2 registered as output.
	callStatement = connection.prepareCall(callText);
	int     paramIndex = 1;
	int     resultIndex = 1;
	params.reset();
	while (!params.isEnd()){
		String paramName  = params.getParamName();
		String paramValue = params.getParamValue();
		paramType = params.getParamType();
		// Each entry not of type 1 is registered as an output. An entry flagged isOutParam gets
		// the cursor type code and becomes the index read back after execute; the others are
		// VARCHAR.
		if (paramType != 1){
		    if (params.isOutParam()){
  		    callStatement.registerOutParameter(paramIndex,outParamType);
  		    resultIndex = paramIndex;
		    }else{
  		    callStatement.registerOutParameter(paramIndex,Types.VARCHAR);
		    }
		}
		if (paramType == 1 || paramType == 2){
		    // A name with this prefix carries its value directly in the list; any other name is
		    // looked up in the report parameters.
		    if (paramName.startsWith("YD_ProcedureParamValue_")){
		        callStatement.setString(paramIndex,paramValue);
		    }else{
                      callStatement.setString(paramIndex,getParamValue(paramName));	    }
        }
        paramIndex++;
    	params.next();
	}
    callStatement.execute();
	// Reads the cursor from the last out-flagged entry's index, or from index 1 if no entry was
	// flagged.
	resultSet = (ResultSet)callStatement.getObject(resultIndex);
	return resultSet;
}    

/**
 * In list mode this method and the function, typed, output and call-statement variants all reach
 * runCallStatement, either directly or through a one-line helper.
 */
protected ResultSet executeProcedure() throws Exception{
	if (paramsFromList){
		return executeProcedureInternal();			
	}else{
		return executeQuery();
	}
}
	
private ResultSet executeProcedureInternal() throws Exception{
	return runCallStatement();
}
	
protected ResultSet executeFunction() throws Exception{
	if (paramsFromList){
		return executeFunctionInternal();			
	}else{
		return executeQuery();
	}
}
	
private ResultSet executeFunctionInternal() throws Exception{
	return runCallStatement();
}
	
protected ResultSet executeTyped() throws Exception{
	if (paramsFromList){
		return runCallStatement();			
	}else{
		return executeQuery();
	}
}
	
private ResultSet runCallStatement() throws Exception{
	boolean isCallProcedure = true;
	// An optional suffix after the first semicolon picks the form. For example, name;0 gives the
	// function form, a number above 0 keeps the plain call, and a non-numeric suffix is ignored. A
	// semicolon at position 0 does not count.
	int    semicolonIndex = procedureName.indexOf(";");
	if (semicolonIndex > 0){
		String flagText = procedureName.substring(semicolonIndex+1);
		try{
			isCallProcedure = (Integer.parseInt(flagText) > 0);
		}catch (Exception e){
		}
	 
	}

	String  paramList = null;
	int     paramType = -1;
	params.reset();

	while (!params.isEnd()){
	    paramType = params.getParamType();
        if (paramType != 4){
	            if (paramList == null){
	                paramList = "?";
	            }else{
	                paramList = paramList + ",?";
	            }
        }
		    params.next();
	}

	if (paramList == null){
		paramList = "";
	}

	String callText =null;
	if (isCallProcedure){
		callText = "{call "+procedureName+" ("+paramList+") }";
	}else{
    callText = "{? = call "+procedureName+" ("+paramList+") }";
	}
  callStatement = connection.prepareCall(callText);

	int     paramIndex = 1;
	// In the function form, index 1 is the VARCHAR return value, so entry binding starts at index
	// 2.
	if (!isCallProcedure){
		callStatement.registerOutParameter(paramIndex,Types.VARCHAR);
		paramIndex++;
	}
	params.reset();
  while (!params.isEnd()){
  	String paramName  = params.getParamName();
  	String paramValue = params.getParamValue();
  	paramType = params.getParamType();

  	if (paramType == 2 || paramType == 3){
        callStatement.registerOutParameter(paramIndex,Types.VARCHAR);
  	}
  	if (paramType == 1 || paramType == 2){
  	    if (paramName.startsWith("YD_ProcedureParamValue_")){
  	        callStatement.setString(paramIndex,paramValue);
  	    }else{
            callStatement.setString(paramIndex,getParamValue(paramName));
  	    }
      }
  	// Only types 1 to 3 use up a placeholder index, so a type 4 entry leaves the numbering
  	// unchanged.
  	if (paramType >= 1 && paramType <= 3){
  	    paramIndex++;
  	}
	params.next();
  }
  // resultSet is replaced only when the first result is a row set; otherwise the value from an
  // earlier execute, or null, is returned.
  if (callStatement.execute()){ 
      resultSet = callStatement.getResultSet();
  }
  return resultSet;
}

protected ResultSet executeWithOutput() throws Exception{
	if (paramsFromList){
		return executeWithOutputInternal();			
	}else{
		return executeQuery();
	}
}

private ResultSet executeWithOutputInternal() throws Exception{
	return runCallStatement();
}

protected ResultSet executeCallStatement() throws Exception{
	if (paramsFromList){
		return executeCallStatementInternal();			
	}else{
		return executeQuery();
	}
}

private ResultSet executeCallStatementInternal() throws Exception{
	return runCallStatement();
}
/**
 * In list mode this uses executeWithCursorInternal, which ignores any semicolon suffix.
 */
protected ResultSet executeWithCursor() throws Exception{
	if (paramsFromList){
		return executeWithCursorInternal();			
	}else{
		return executeQuery();
	}
}

private ResultSet executeWithCursorInternal() throws Exception{
	// This is fixed to the plain procedure form, so the call text never has a leading return slot.
	boolean isCallProcedure = true;
	String  paramList = null;
	int     paramType = -1;
	params.reset();
	while (!params.isEnd()){
	    paramType = params.getParamType();
	    if (paramType != 4){
	        if (paramList == null){
	            paramList = "?";
	        }else{
	            paramList = paramList + ",?";
	        }
	    }
        params.next();
	}

	if (paramList == null){
	    paramList = "";
	}

	String callText =null;
	if (isCallProcedure){
	    callText = "{call "+procedureName+" ("+paramList+") }";
	}else{
        callText = "{? = call "+procedureName+" ("+paramList+") }";
	}
    callStatement = connection.prepareCall(callText);

	int     paramIndex = 1;
	params.reset();
    while (!params.isEnd()){
	    String paramName  = params.getParamName();
	    String paramValue = params.getParamValue();
	    paramType = params.getParamType();

	    if (paramType == 2 || paramType == 3){
 	        callStatement.registerOutParameter(paramIndex,Types.VARCHAR);
	    }
	    if (paramType == 1 || paramType == 2){
	        if (paramName.startsWith("YD_ProcedureParamValue_")){
	      	    callStatement.setString(paramIndex,paramValue);
	        }else{
                callStatement.setString(paramIndex,getParamValue(paramName));
	        }
      }
	  if (paramType >= 1 && paramType <= 3){
	        paramIndex++;
	    }
	  params.next();
	}
    // As in runCallStatement, a call whose first result is not a row set leaves the previous
    // resultSet in place.
    if (callStatement.execute()){
        resultSet = callStatement.getResultSet();
    }
    return resultSet;
}




/**
 * Closes the result set, then the call statement, then the prepared statement. An exception from
 * one skips the rest and is discarded, and the fields keep their references.
 */
protected void close(){
	try{
		if (resultSet != null) {
			resultSet.close();
		}
		if (callStatement != null){
			callStatement.close();
		}
    if (preparedStatement != null){
        preparedStatement.close();
    }
	} catch(Exception ex){
	}


}

/**
 * Treats procedureName as the template. Each token that parseDirective pulls from sqlBuffer is
 * replaced by its report parameter value, preceded by the text it leaves in delimiter, and
 * whatever remains after the last token is appended at the end.
 */
private String expandParams(){
	StringBuffer buffer      = new StringBuffer("");
	StringBuffer sqlBuffer   = new StringBuffer(procedureName);
	StringBuffer delimiter   = new StringBuffer();
	String token     = null;
	while ((token = TextUtil.parseDirective(sqlBuffer,delimiter)) != null) {
		    buffer.append(delimiter);
		    buffer.append(getParamValue(token));
	}
	buffer.append(delimiter);
	return buffer.toString();
}

/**
 * Without report parameters every lookup yields an empty string, so expanded directives and bound
 * inputs come out empty.
 */
private String getParamValue(String paramName){
	if (reportParams != null){
		return reportParams.getParamValue(paramName,true);
	}else{
		return "";
	}
}


/**
 * Only getTranslatedSql reads these, when it calls CodeTran, so set them before that call.
 */
protected void setDelimiters(String startDelim, String endDelim){
	this.startDelimiter = startDelim;
	this.endDelimiter = endDelim;
}
	
}

/*
 * Runs a report's data query on a JDBC connection, either as text expanded from procName or as a
 * stored call whose placeholders come from the data params in dataAccessor. The useDataParams flag
 * picks the style in each execute method. The param-free style runs whatever the shared sql field
 * holds, so buildSql must run first. The param style builds its own call escape, binds in values
 * from each param's own value or from the report parameters, and registers out parameters as
 * VARCHAR or a cursor. close releases the result set and statements kept in fields by the last
 * run.
 */
package com.calvitro.maxreport.datasource;

import com.calvitro.maxreport.data.DataParamAccessor;
import com.calvitro.maxreport.event.TagTools;
import com.calvitro.report.SysReportsParamsFace;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ProcedureDataSource{

//instance variables:

	protected SysReportsParamsFace reportParams = null;
	/**
	 * Each walk over the data params starts with resetDataParamIndex, so the two passes in one
	 * method see the same params in the same order.
	 */
	protected DataParamAccessor dataAccessor = null;
	protected Connection connection = null;

	protected String procName = null;
	/**
	 * True binds data params into a call escape at execution time; false runs the text built by
	 * buildSql.
	 */
	protected boolean useDataParams = false;

	private CallableStatement callStatement = null;
	private PreparedStatement preparedStatement = null;
	private ResultSet resultSet = null;

	/**
	 * Shared by buildSql and every execute path; each call-building method overwrites it with the
	 * call escape it prepares.
	 */
	private String sql = null;
	/**
	 * Holds the expanded text before tags are applied, and the empty string when useDataParams is
	 * set.
	 */
	public String lastSql = null;

	private String openTag = null;
	private String closeTag = null;

//METHODS:
//-------------------------------------

	protected String buildSql(){
		// With data params the call escape is built later, at execution, so only the empty string
		// goes through tag application here.
		if (useDataParams){
			sql = "";
		} else {
			sql = expandParams();
		}
		lastSql = sql;
		sql = TagTools.applyTags( sql, openTag, closeTag );
		return sql;
	}

	/**
	 * getResultSet yields null when the statement produced an update count instead of rows.
	 */
	private ResultSet executePrepared() throws Exception{
		preparedStatement = connection.prepareStatement( sql );
		preparedStatement.execute();
		resultSet = preparedStatement.getResultSet();
		return resultSet;
	}


	protected ResultSet executeQuery() throws Exception{
		if ( useDataParams ){
			return executeWithParams();
		} else {
			return executePrepared();
		}
	}

	private ResultSet executeWithParams() throws Exception{
		boolean procedure = true;

		String questionMarkList = null;
		String tempName = null;
		String tempValue = null;

		int paramIndex = 1;

		dataAccessor.resetDataParamIndex();

		int type = -1;

		// The first pass only shapes the call: a param whose first number is 4 switches to the
		// function form instead of adding a '?'. The walk stops once hasMoreDataParams returns
		// true.
		while (!dataAccessor.hasMoreDataParams()){

			type = dataAccessor.getCurrentDataParamFirstNumber();

			//a return value turns the call into a function call
			if ( type == 4 ){

				procedure = false;
			} else {
				if ( questionMarkList == null ) {
					questionMarkList = "?";
				} else {
					questionMarkList = questionMarkList + ",?";
				}
			}

			dataAccessor.nextDataParam();
		}

		// With no placeholder params the call still gets empty parentheses, as in {call name () }.
		if ( questionMarkList == null ){
			questionMarkList = "";
		}
		
		if ( procedure ){
			sql = "{call " + procName + " (" + questionMarkList + ") }";
		} else {
			sql = "{? = call " + procName + " (" + questionMarkList + ") }";
		}

		callStatement = connection.prepareCall( sql );


		dataAccessor.resetDataParamIndex();

		paramIndex = 1;
		int outParamIndex = 1;

		while (!dataAccessor.hasMoreDataParams()){

			tempName = dataAccessor.getCurrentDataParamName();
			tempValue = dataAccessor.getCurrentDataParamValue();

			type = dataAccessor.getCurrentDataParamFirstNumber();

			// Every param not of type 1 is registered as out, and a flagged one as a cursor whose
			// index is kept for reading the rows.
			if ( type != 1 ){
				if ( dataAccessor.isCurrentDataParamFlagged() ) {
					//-10 is the Oracle cursor type; this parameter carries the result set
					callStatement.registerOutParameter( paramIndex, -10 );
					outParamIndex = paramIndex;

				} else {
						callStatement.registerOutParameter( paramIndex, java.sql.Types.VARCHAR );
				}
			}


			if (( type == 1 ) || ( type == 2 )){
				// Names with this prefix carry their literal value; other names are looked up in
				// the report parameters.
				if ( tempName.startsWith( "YD_ProcedureParamValue_" )){
					callStatement.setString( paramIndex, tempValue );
				} else {
					callStatement.setString( paramIndex, getParamValue( tempName ) );
				}
			}

			++paramIndex;

			dataAccessor.nextDataParam();
		}

		callStatement.execute();

		// Rows come from the last flagged out param, or from index 1 when none was flagged.
		resultSet = (ResultSet)callStatement.getObject( outParamIndex );

		return resultSet;
	}


	/**
	 * With data params the procedure, function, update and batch runs all reach
	 * executeCallFlagged, so the call form comes from the id in procName, not from which method
	 * was called.
	 */
	protected ResultSet executeProcedure() throws Exception{
		if ( useDataParams ){
			return executeProcedureDirect();
		} else {
			return executePrepared();
		}
	}
	
	private ResultSet executeProcedureDirect() throws Exception{
		return executeCallFlagged();
	}

	protected ResultSet executeFunction() throws Exception{
		if ( useDataParams ){
			return executeFunctionDirect();
		} else {
			return executePrepared();
		}
	}
	
	private ResultSet executeFunctionDirect() throws Exception{
		return executeCallFlagged();
	}


	protected ResultSet executeCall() throws Exception{
		if ( useDataParams ){
			return executeCallFlagged();
		} else {
			return executePrepared();
		}
	}
	
	private ResultSet executeCallFlagged() throws Exception{

		boolean procedure = true;

		int parIndx = 1;
		
		String qs = null;
		String tempName = null;
		String tempValue = null;

		//an id after ';' in the name selects procedure (> 0) or function call
		int dot = procName.indexOf( ";" );
		// For name;0 the id 0 gives the function form {? = call ...}, name;3 gives a procedure
		// call, and a non-numeric id such as name;x falls back to a procedure. A ';' at position 0
		// is ignored.
		if ( dot > 0 ) {
			String pid = procName.substring( dot + 1 );
		
			try{
				procedure = Integer 
					.parseInt( pid ) > 0;
			} catch( Exception e ){
				procedure = true;
			}
		}

		int paramType = -1;
		dataAccessor.resetDataParamIndex();
		while (!dataAccessor.hasMoreDataParams()){

			paramType = dataAccessor.getCurrentDataParamFirstNumber();

			//if not return value
			if ( paramType != 4 ){
				if ( qs == null ){
					qs = "?";
				} else {
					qs = qs + ",?";
				}
			}

			dataAccessor.nextDataParam();
		}
		
		if ( qs == null ){
			qs = "";
		}
		
		if ( procedure ){
			sql = "{call " + procName + " (" + qs + ") }";
		} else {
			sql = "{? = call " + procName + " (" + qs + ") }";
		}

		callStatement = connection.prepareCall( sql );

		dataAccessor.resetDataParamIndex();

		parIndx = 1;

		//a function call's return placeholder takes index 1
		if ( !procedure ){
			callStatement.registerOutParameter( parIndx, java.sql.Types.VARCHAR );
			++parIndx;
		}

		while (!dataAccessor.hasMoreDataParams()){

			tempName = dataAccessor.getCurrentDataParamName();
			tempValue = dataAccessor.getCurrentDataParamValue();

			paramType = dataAccessor.getCurrentDataParamFirstNumber();

			//if out
			if ( ( paramType == 2 ) || ( paramType == 3 ) ) {
					callStatement.registerOutParameter( parIndx, java.sql.Types.VARCHAR );
			}

			//if in or inOut
			if ( ( paramType == 1 ) || ( paramType == 2 ) ) {
				if ( tempName.startsWith( "YD_ProcedureParamValue_" )){
					callStatement.setString( parIndx, tempValue );
				} else {
					callStatement.setString( parIndx, getParamValue( tempName ) );
				}
			}

			//only in, inOut and out params take a placeholder
			if ( ( paramType >= 1 ) && ( paramType <= 3 ) ){
				++parIndx;
			}

			dataAccessor.nextDataParam();
		}

		// When execute reports no result set, the method returns whatever resultSet already held
		// from an earlier run, possibly null.
		boolean gotIt = callStatement.execute();

		if ( gotIt ) {
			resultSet = callStatement.getResultSet();
		}
		return resultSet;
	}

	protected ResultSet executeUpdate() throws Exception{

		if ( useDataParams ){
			return executeUpdateDirect();
		} else {
			return executePrepared();
		}
	}

	private ResultSet executeUpdateDirect() throws Exception{
		return executeCallFlagged();
	}

	protected ResultSet executeBatch() throws Exception{

		if ( useDataParams ){
			return executeBatchDirect();
		} else {
			return executePrepared();
		}
	}


	private ResultSet executeBatchDirect() throws Exception{
		return executeCallFlagged();
	}

	protected ResultSet executeScalar() throws Exception{

		if ( useDataParams ){
			return executeScalarDirect();
		} else {
			return executePrepared();
		}
	}

	private ResultSet executeScalarDirect() throws Exception{

		// The call is built as in executeCallFlagged but in procedure form with no return
		// placeholder, since procedure stays true.
		boolean procedure = true;

		String qs = null;

		int paramType = -1;
		dataAccessor.resetDataParamIndex();
		while (!dataAccessor.hasMoreDataParams()){

			paramType = dataAccessor.getCurrentDataParamFirstNumber();

			//if not return value
			if ( paramType != 4 ){
				if ( qs == null ){
					qs = "?";
				} else {
					qs = qs + ",?";
				}
			}

			dataAccessor.nextDataParam();
		}

		if ( qs == null ){
			qs = "";
		}

		if ( procedure ){
			sql = "{call " + procName + " (" + qs + ") }";
		} else {
			sql = "{? = call " + procName + " (" + qs + ") }";
		}

		callStatement = connection.prepareCall( sql );

		int parIndx = 1;

		dataAccessor.resetDataParamIndex();

		while (!dataAccessor.hasMoreDataParams()){

			String tempName = dataAccessor.getCurrentDataParamName();
			String tempValue = dataAccessor.getCurrentDataParamValue();

			paramType = dataAccessor.getCurrentDataParamFirstNumber();

			//if out
			if ( ( paramType == 2 ) || ( paramType == 3 ) ) {
				callStatement.registerOutParameter( parIndx, java.sql.Types.VARCHAR );
			}

			//if in or inOut
			if ( ( paramType == 1 ) || ( paramType == 2 ) ) {
				if ( tempName.startsWith( "YD_ProcedureParamValue_" )){
					callStatement.setString( parIndx, tempValue );
				} else {
					callStatement.setString( parIndx, getParamValue( tempName ) );
				}
			}

			//only in, inOut and out params take a placeholder
			if ( ( paramType >= 1 ) && ( paramType <= 3 ) ){
				++parIndx;
			}

			dataAccessor.nextDataParam();
		}

		if ( callStatement.execute() ) {
			resultSet = callStatement.getResultSet();
		}
		return resultSet;
	}

	/**
	 * Closes the result set, then the call statement, then the prepared statement; any exception
	 * is swallowed, so close never throws.
	 */
	protected void close(){
		try{
			if ( resultSet != null ) resultSet.close();
			if ( callStatement != null ) callStatement.close();
			if ( preparedStatement != null ) preparedStatement.close();
		} catch ( Exception e ){

		} finally {

		}
	}
	
	/**
	 * Rebuilds procName with each tag label replaced by its report parameter value. The prefix
	 * text that TagTools.nextTag fills goes before each value, and the prefix is appended once
	 * more after the loop ends.
	 */
	private String expandParams() {

		StringBuffer answer = new StringBuffer( "" );

		StringBuffer sb = new StringBuffer( procName );
		StringBuffer prefix = new StringBuffer();
		String label = null;
		
		while ( ( label = TagTools.nextTag(sb,prefix) ) != null ){
			answer.append( prefix );			
			answer.append( getParamValue( label ));
		}

		answer.append( prefix );

		return answer.toString();
	}


	private String getParamValue( String myLabel ){

		// Gives the empty string when no report params are set, so a label expands to nothing
		// rather than null.
		String answer = "";

		if ( reportParams != null ){
			answer = reportParams.getParamValue( myLabel, true );
		}

		return answer;
	}


	/**
	 * The delimiters are only read by buildSql, so they must be set before it runs.
	 */
	protected void setTags(String openTag2, String closeTag2) {
		openTag = openTag2;
		closeTag = closeTag2;
	}
}

/*
 * Runs either expanded SQL text or a named database routine over a JDBC connection, choosing by
 * isFunction between a plain prepared statement and a JDBC call escape. In the callable paths,
 * paramIterator is walked twice: once to build the placeholder list, then again to register
 * outputs and bind string inputs in the same order. A caller sets the fields, calls getSql (needed
 * before any prepared path, which runs sqlText), runs one execute method, then calls close to
 * release the statement and result set held in fields.
 */
package com.calvitro.datasource4;

import com.calvitro.license.CodecUtils;
import com.calvitro.Oo0O0oo0Oo000oOooo0Oo0.reports.DataRecord;
import com.calvitro.report.SysReportsParamsFace;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;

public class ProcedureExecutor
{
	protected SysReportsParamsFace paramsFace = null;
	/**
	 * Cursor over the routine's parameters; every pass rewinds it with first, so passes do not
	 * disturb one another.
	 */
	protected DataRecord paramIterator = null;
	protected Connection connection = null;
	protected String procedureName = null;
	protected boolean isFunction = false;

	private CallableStatement callableStatement = null;
	private PreparedStatement preparedStatement = null;
	private ResultSet resultSet = null;

	private String sqlText = null;
	/**
	 * Holds the SQL before CodecUtils.CodeTran converts it with codeFrom and codeTo; sqlText holds
	 * the converted form.
	 */
	public String rawSql = null;

	private String codeFrom = null;
	private String codeTo = null;

	/**
	 * When isFunction is set, sqlText becomes empty, because the callable paths build their call
	 * text from procedureName instead.
	 */
	protected String getSql()
	{
		if (isFunction)
			sqlText = "";
		else
			sqlText = expandParams();
		rawSql = sqlText;
		
		sqlText = CodecUtils.CodeTran(sqlText, codeFrom, codeTo);

		return sqlText;
	}

	/**
	 * Runs whatever sqlText getSql last built; the result set is null when the statement produced
	 * an update count instead of rows.
	 */
	private ResultSet executePrepared() throws Exception
	{
		preparedStatement = connection.prepareStatement(sqlText);
		preparedStatement.execute();
		resultSet = preparedStatement.getResultSet();

		return resultSet;
	}

	protected ResultSet executeProcedure() throws Exception
	{
		if (isFunction)
		{
			return executeProcedureCallable();
		}
		else
		{
			return executePrepared();
		}
	}

	/**
	 * A type-4 parameter switches to the return-value form and takes no placeholder in the list.
	 * Yet paramIndex advances for every entry, so for [4,1,3] the text is "{? = call name (?,?) }"
	 * with indexes 1, 2 and 3.
	 */
	private ResultSet executeProcedureCallable() throws Exception
	{
		int outType = -10; // cursor-type
		String paramList = null;
		boolean isProcedure = true;
		int paramType = -1;
		
		paramIterator.first();
		while (!paramIterator.eof())
		{
			paramType = paramIterator.getType();
			if (paramType == 4)
				isProcedure = false;
			else
			{
				if (paramList == null)
				{
					paramList = "?";
				}
				else
				{
					paramList = paramList + ",?";
				}
			}
			paramIterator.next();
		}

		if (paramList == null)
			paramList = "";

		String callSql = null;
		if (isProcedure)
			callSql = "{call " + procedureName + " (" + paramList + ") }";
		else
			callSql = "{? = call " + procedureName + " (" + paramList + ") }";

		callableStatement = connection.prepareCall(callSql);

		int paramIndex = 1;
		int resultIndex = 1;		
		paramIterator.first();
		while (!paramIterator.eof())
		{
			String paramName = paramIterator.getName();
			String paramValue = paramIterator.getValue();
			paramType = paramIterator.getType();
			// register as output parameter
			if (paramType != 1)
			{
				// Every parameter other than type 1 is registered as an output: those flagged
				// isOutput as the cursor type, the rest as VARCHAR.
				if (paramIterator.isOutput())
				{
					callableStatement.registerOutParameter(paramIndex,
							outType);
					// When several parameters are flagged as output, the last one decides which
					// index the result set is read from.
					resultIndex = paramIndex;
				}
				else
				{
					callableStatement.registerOutParameter(paramIndex,
							Types.VARCHAR);
				}
			}
			// pass parameter value
			if (paramType == 1 || paramType == 2)
				// pass parameter value
			{
				// Names with this prefix carry their own literal value; all other names are
				// resolved through paramsFace.
				if (paramName.startsWith("YD_ProcedureParamValue_"))
					callableStatement.setString(paramIndex, paramValue);
				else
					callableStatement.setString(paramIndex,
						getParamValue(paramName));
			}
			paramIndex++;
			paramIterator.next();
		}

		callableStatement.execute();
		// resultIndex stays 1 when no parameter is flagged as output.
		resultSet = (ResultSet) callableStatement.getObject(resultIndex);

		return resultSet;
	}

	/**
	 * These dispatchers all reach executeCallableSql when isFunction is set, and executePrepared
	 * otherwise.
	 */
	protected ResultSet executeFunction() throws Exception
	{
		if (isFunction)
			return executeFunctionCallable();
		else
			return executePrepared();
	}

	private ResultSet executeFunctionCallable() throws Exception
	{
		return executeCallableSql();
	}

	protected ResultSet executeStatement() throws Exception
	{
		if (isFunction)
			return executeStatementCallable();
		else
			return executePrepared();
	}

	private ResultSet executeStatementCallable() throws Exception
	{
		return executeCallableSql();
	}

	protected ResultSet executeSql() throws Exception
	{
		if (isFunction)
			return executeCallableSql();
		else
			return executePrepared();
	}
	
	private ResultSet executeCallableSql() throws Exception
	{
	    boolean isProcedure = true;
	    // A suffix after ";" gives the return count: "calc;0" selects the "{? = call ...}" form,
	    // while "calc;2", no suffix, or an unparseable suffix keeps "{call ...}". A ";" at
	    // position 0 is ignored. The whole name, suffix included, goes into the call text.
	    int semicolonIndex = procedureName.indexOf(";");
	    if(semicolonIndex > 0){
	        String returnCountText = procedureName.substring(semicolonIndex + 1);
	        try{
	            isProcedure = Integer.parseInt(returnCountText) > 0;
	        }
	        catch(Exception e){}
	    }
		String paramList = null;
		int paramType = -1;
		
		paramIterator.first();
		while(!paramIterator.eof()){
			paramType = paramIterator.getType();
			if (paramType != 4) {
				if (paramList == null) {
					paramList = "?";
				} else {
					paramList = paramList + ",?";
				}
			}
			paramIterator.next();
		}
		if (paramList == null)
			paramList = "";

		String callSql = null;
		if (isProcedure)
			callSql = "{call " + procedureName + " (" + paramList + ") }";
		else
			callSql = "{? = call " + procedureName + " (" + paramList + ") }";

		callableStatement = connection.prepareCall(callSql);

		int paramIndex = 1;
		// In the return-value form index 1 is the VARCHAR return slot, so parameter binding starts
		// at 2.
		if (!isProcedure) {
			callableStatement.registerOutParameter(paramIndex, Types.VARCHAR);
			paramIndex++;
		}
		paramIterator.first();
		while (!paramIterator.eof()) {
			String paramName = paramIterator.getName();
			String paramValue = paramIterator.getValue();
			paramType = paramIterator.getType();
			
			// register as output parameter
			if (paramType == 2 || paramType == 3) {
				// Types 2 and 3 are outputs and types 1 and 2 are inputs, so a type-2 parameter is
				// both registered and bound.
				callableStatement.registerOutParameter(paramIndex, Types.VARCHAR);
			}
			// pass parameter value
			if (paramType == 1 || paramType == 2) {
				// pass parameter value
				if (paramName.startsWith("YD_ProcedureParamValue_"))
					callableStatement.setString(paramIndex,
							paramValue);
				else
					callableStatement.setString(paramIndex,
							getParamValue(paramName));
			}
			// Only types 1 to 3 take an index, keeping indexes in step with the placeholders while
			// type-4 entries are skipped.
			if(paramType >= 1 && paramType <= 3)
				paramIndex++;
			paramIterator.next();
		}

		// When execute returns false, the field keeps whatever result set it held before.
		if (callableStatement.execute()) {
			resultSet = callableStatement.getResultSet();
        }

		return resultSet;
	}

	protected ResultSet executeCall() throws Exception
	{
		if (isFunction)
			return executeCallCallable();
		else
			return executePrepared();
	}

	private ResultSet executeCallCallable() throws Exception
	{
		return executeCallableSql();
	}

	protected ResultSet executeProcedureQuery() throws Exception
	{
		if (isFunction)
			return executeProcedureQueryCallable();
		else
			return executePrepared();
	}

	private ResultSet executeProcedureQueryCallable() throws Exception
	{
		return executeCallableSql();
	}

	protected ResultSet executeUpdate() throws Exception
	{
		if (isFunction)
			return executeUpdateCallable();
		else
			return executePrepared();
	}

	private ResultSet executeUpdateCallable() throws Exception
	{
		// Unlike executeCallableSql, this never reads a ";" suffix, so it always uses "{call ...}"
		// with no return slot.
		boolean isProcedure = true;
		String paramList = null;
		int paramType = -1;
		
		paramIterator.first();
		while (!paramIterator.eof())
		{
			paramType = paramIterator.getType();
			if (paramType != 4)
			{
				if (paramList == null)
				{
					paramList = "?";
				}
				else
				{
					paramList = paramList + ",?";
				}
			}
			paramIterator.next();
		}

		if (paramList == null)
			paramList = "";

		String callSql = null;
		if (isProcedure)
			callSql = "{call " + procedureName + " (" + paramList + ") }";
		else
			callSql = "{? = call " + procedureName + " (" + paramList + ") }";

		callableStatement = connection.prepareCall(callSql);

		int paramIndex = 1;
		paramIterator.first();
		while (!paramIterator.eof())
		{
			String paramName = paramIterator.getName();
			String paramValue = paramIterator.getValue();
			paramType = paramIterator.getType();
			// register as output parameter
			if (paramType == 2 || paramType == 3)
			{
	            callableStatement.registerOutParameter(paramIndex,
	                    Types.VARCHAR);
			}
			// pass parameter value
			if (paramType == 1 || paramType == 2)
			{
				// pass parameter value
				if (paramName.startsWith("YD_ProcedureParamValue_"))
					callableStatement.setString(paramIndex,
							paramValue);
				else
					callableStatement.setString(paramIndex,
							getParamValue(paramName));
			}
			if(paramType >= 1 && paramType <= 3)
				paramIndex++;
			paramIterator.next();
		}

		if (callableStatement.execute())
		{
			resultSet = callableStatement.getResultSet();
        }

		return resultSet;
	}

	protected void close()
	{
		// Closes the result set before the statements. An exception from any close skips the
		// remaining closes and is discarded, and the fields are not reset to null.
		try
		{
			if (resultSet != null)
				resultSet.close();

			if (callableStatement != null)
				callableStatement.close();

			if (preparedStatement != null)
				preparedStatement.close();
		}
		catch (Exception e)
		{
		}
	}

	private String expandParams()
	{
		// Each name returned by CodecUtils.extractQuoted is replaced by its parameter value,
		// appended after the text gathered in token. After the last name, the remaining token text
		// is appended once more.
		StringBuffer result = new StringBuffer("");
		StringBuffer buffer = new StringBuffer(procedureName);
		StringBuffer token = new StringBuffer();
		String name = null;

		while ((name = CodecUtils.extractQuoted(buffer, token)) != null)
		{
			result.append(token);
			result.append(getParamValue(name));
		}
		result.append(token);

		return result.toString();
	}

	private String getParamValue(String paramName)
	{
		// Without paramsFace every lookup yields an empty string, so unresolved names bind or
		// expand to "".
		if (paramsFace != null)
        {
            return paramsFace.getParamValue(paramName, true);
        }
		return "";
	}

	/**
	 * Must be called before getSql for the code conversion to use these values.
	 */
	protected void setCodeParams(String codeFrom, String codeTo)
    {
        this.codeFrom = codeFrom;
        this.codeTo = codeTo;
    }
}

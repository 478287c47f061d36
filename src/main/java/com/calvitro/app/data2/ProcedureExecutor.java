/*
 * Runs report SQL either as plain text or as a JDBC callable escape. Every execute method checks
 * directCall: when it is false the method runs sqlText, which buildSql must fill first, as a
 * prepared statement; when it is true a run method builds a call string from the params adapter
 * and binds values to it. Each run method walks the adapter twice, once to count placeholders and
 * once to bind them, calling resetParamIndex before each pass. The statement and result set stay
 * in fields until closeStatements releases them.
 */
package com.calvitro.app.data2;

import com.calvitro.autorun.model.ReportSourceAdapter;
import com.calvitro.app.util.TextUtils;
import com.calvitro.report.SysReportsParamsFace;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;

/**
 * Executes report SQL text or stored procedure and function calls over JDBC
 * and returns the produced ResultSet.
 *
 * Parameter type codes: 1 input, 2 input/output, 3 output, 4 function return value.
 */
public class ProcedureExecutor {

	protected SysReportsParamsFace reportParams = null;
	protected ReportSourceAdapter params = null;
	protected Connection connection = null;
	protected String procedureName = null;
	/**
	 * Chooses the path: false runs sqlText as prepared text, true builds a callable statement from
	 * params.
	 */
	protected boolean directCall = false;

	private CallableStatement callStatement = null;
	private PreparedStatement preparedStatement = null;
	private ResultSet resultSet = null;
	private String sqlText = null;
	/**
	 * Holds the text built by buildSql before TextUtils.recode applies schema and catalog.
	 */
	public String rawSql = null;
	private String schemaName = null;
	private String catalogName = null;


	/**
	 * When directCall is set, sqlText becomes the recoded empty string, because the run methods
	 * build their own call text. setSchemaAndCatalog must run first for its values to reach
	 * recode.
	 */
	protected String buildSql() {
		if (directCall)
			sqlText = "";
		else
			sqlText = buildParamString();
		rawSql = sqlText;
		sqlText = TextUtils.recode(sqlText, schemaName, catalogName);
		return sqlText;
	}

	private ResultSet executePrepared() throws Exception {
		preparedStatement = connection.prepareStatement(sqlText);
		preparedStatement.execute();
		// getResultSet returns null when the first result is an update count instead of rows.
		resultSet = preparedStatement.getResultSet();
		return resultSet;
	}

	protected ResultSet executeWithOutParams() throws Exception {
		if (directCall)
			return runProcedureWithOut();
		return executePrepared();
	}

	private ResultSet runProcedureWithOut() throws Exception {

		int paramStartIndex = 1;
		int index = 1;
		// SQL type code registered for the out parameter that returns the result set
		int cursorType = -10;
		int paramType = -1;
		int outParameterIndex = 1;
		String paramName = null;
		String paramValue = null;
		String paramConstant = null;
		boolean isProcedure = true;

		// First pass: each parameter except type 4 adds one "?". Any type 4 parameter switches to
		// the function form with a leading "? =".
		params.resetParamIndex();
		while (!params.isParamsExhausted()) {
			// getCurrentParamSize is read as the type code listed on the class.
			paramType = params.getCurrentParamSize();
			if (paramType == 4) {
				isProcedure = false;
			} else {
				if (paramConstant == null) {
					paramConstant = "?";
				} else {
					paramConstant = paramConstant + "," + "?";
				}
			}
			params.nextParam();
		}
		if (paramConstant == null)
			paramConstant = "";
		// For example, types 1, 3, 4 give "{? = call P (?,?) }".
		if (isProcedure)
			paramConstant = "{call " + procedureName + " (" + paramConstant + ") }";
		else
			paramConstant = "{? = call " + procedureName + " (" + paramConstant + ") }";

		callStatement = connection.prepareCall(paramConstant);
		index = paramStartIndex;

		// Second pass: every parameter, type 4 included, takes the next index in list order.
		params.resetParamIndex();
		while (!params.isParamsExhausted()) {
			paramName = params.getCurrentParamName();
			paramValue = params.getCurrentParamValue();
			paramType = params.getCurrentParamSize();

			if (paramType != 1) {
				// The flagged parameter is registered with cursorType and its index is kept so the
				// result set can be read from it; if none is flagged the index stays 1.
				if (params.isCurrentParamFlagged()) {
					callStatement.registerOutParameter(index, cursorType);
					outParameterIndex = index;
				} else {
					callStatement.registerOutParameter(index, Types.VARCHAR);
				}
			}

			if ((paramType == 1) || (paramType == 2)) {
				// Names with this prefix bind the adapter's own value; any other name is looked up
				// through getParamValue in the report parameters.
				if (paramName.startsWith("YD_ProcedureParamValue_")) {
					callStatement.setString(index, paramValue);
				} else {
					paramValue = getParamValue(paramName);
					callStatement.setString(index, paramValue);
				}
			}

			index++;
			params.nextParam();
		}

		callStatement.execute();
		// The out value at the kept index is cast to ResultSet.
		resultSet = (ResultSet) callStatement.getObject(outParameterIndex);
		return resultSet;
	}

	protected ResultSet executeSimpleProcedure() throws Exception {
		if (directCall)
			return runSimpleProcedure();
		return executePrepared();
	}

	private ResultSet runSimpleProcedure() throws Exception {
		return runCallable();
	}

	protected ResultSet executeFunctionCall() throws Exception {
		if (directCall)
			return runFunctionCall();
		return executePrepared();
	}

	private ResultSet runFunctionCall() throws Exception {
		return runCallable();
	}

	protected ResultSet executeCallable() throws Exception {
		if (directCall)
			return runCallable();
		return executePrepared();
	}

	private ResultSet runCallable() throws Exception {

		int psz = -1;
		String s = null;
		boolean boolp = true;
		// a positive number after ';' in the name selects the plain call form
		int pos = procedureName.indexOf(";");
		// A suffix that does not parse leaves the call form; zero or a negative number selects the
		// function form, whose return value is registered as VARCHAR at index 1, so parameters
		// start at index 2. For example, "P;0" gives "{? = call P;0 (?) }" for one input. The
		// suffix stays inside the call text.
		if (pos > 0) {
			s = procedureName.substring(pos + 1);
			try {
				psz = Integer.parseInt(s);
				if (psz > 0)
					boolp = true;
				else
					boolp = false;
			} catch (Exception pe) {
			}
		}

		int paramStartIndex = boolp ? 1 : 2;
		int index = 1;
		int paramType = -1;
		String paramName = null;
		String paramValue = null;
		String paramConstant = null;

		params.resetParamIndex();
		while (!params.isParamsExhausted()) {
			paramType = params.getCurrentParamSize();
			if (paramType == 4) {
			} else {
				if (paramConstant == null) {
					paramConstant = "?";
				} else {
					paramConstant = paramConstant + "," + "?";
				}
			}
			params.nextParam();
		}

		if (paramConstant == null)
			paramConstant = "";
		if (boolp)
			paramConstant = "{call " + procedureName + " (" + paramConstant + ") }";
		else
			paramConstant = "{? = call " + procedureName + " (" + paramConstant + ") }";

		callStatement = connection.prepareCall(paramConstant);
		if (!boolp)
			callStatement.registerOutParameter(1, Types.VARCHAR);

		index = paramStartIndex;

		params.resetParamIndex();
		while (!params.isParamsExhausted()) {
			paramName = params.getCurrentParamName();
			paramValue = params.getCurrentParamValue();
			paramType = params.getCurrentParamSize();

			// Types 2 and 3 are registered as VARCHAR outputs; types 1 and 2 are bound as inputs.
			if ((paramType == 2) || (paramType == 3)) {
				callStatement.registerOutParameter(index, Types.VARCHAR);
			}

			if ((paramType == 1) || (paramType == 2)) {
				if (paramName.startsWith("YD_ProcedureParamValue_")) {
					callStatement.setString(index, paramValue);
				} else {
					paramValue = getParamValue(paramName);
					callStatement.setString(index, paramValue);
				}
			}

			// Only types 1 to 3 use a position, matching the placeholders counted in the first
			// pass.
			if ((paramType >= 1) && (paramType <= 3))
				index++;
			params.nextParam();
		}

		// When execute reports no result set, the method returns whatever the resultSet field
		// already holds.
		if (callStatement.execute()) {
			resultSet = callStatement.getResultSet();
		}

		return resultSet;
	}

	protected ResultSet executeOutputCall() throws Exception {
		if (directCall)
			return runOutputCall();
		return executePrepared();
	}

	private ResultSet runOutputCall() throws Exception {
		return runCallable();
	}

	protected ResultSet executeInputCall() throws Exception {
		if (directCall)
			return runInputCall();
		return executePrepared();
	}

	private ResultSet runInputCall() throws Exception {
		return runCallable();
	}

	protected ResultSet executeTypedCall() throws Exception {
		if (directCall)
			return runTypedCall();
		return executePrepared();
	}

	/**
	 * Works like runCallable but never parses a suffix, so it always uses the plain call form with
	 * parameters from index 1.
	 */
	private ResultSet runTypedCall() throws Exception {

		boolean boolp = true;

		int paramStartIndex = 1;
		int index = 1;
		int paramType = -1;
		String paramName = null;
		String paramValue = null;
		String paramConstant = null;

		params.resetParamIndex();
		while (!params.isParamsExhausted()) {
			paramType = params.getCurrentParamSize();
			if (paramType == 4) {
			} else {
				if (paramConstant == null) {
					paramConstant = "?";
				} else {
					paramConstant = paramConstant + "," + "?";
				}
			}
			params.nextParam();
		}

		if (paramConstant == null)
			paramConstant = "";
		if (boolp)
			paramConstant = "{call " + procedureName + " (" + paramConstant + ") }";
		else
			paramConstant = "{? = call " + procedureName + " (" + paramConstant + ") }";

		callStatement = connection.prepareCall(paramConstant);

		index = paramStartIndex;

		params.resetParamIndex();
		while (!params.isParamsExhausted()) {
			paramName = params.getCurrentParamName();
			paramValue = params.getCurrentParamValue();
			paramType = params.getCurrentParamSize();

			if ((paramType == 2) || (paramType == 3)) {
				callStatement.registerOutParameter(index, Types.VARCHAR);
			}

			if ((paramType == 1) || (paramType == 2)) {
				if (paramName.startsWith("YD_ProcedureParamValue_")) {
					callStatement.setString(index, paramValue);
				} else {
					paramValue = getParamValue(paramName);
					callStatement.setString(index, paramValue);
				}
			}

			if ((paramType >= 1) && (paramType <= 3))
				index++;
			params.nextParam();
		}

		if (callStatement.execute()) {
			resultSet = callStatement.getResultSet();
		}

		return resultSet;
	}

	/**
	 * Closes the result set, then the callable statement, then the prepared statement. Exceptions
	 * are swallowed, so the caller never sees a close failure.
	 */
	protected void closeStatements() {
		try {
			if (resultSet != null)
				resultSet.close();
			if (callStatement != null)
				callStatement.close();
			if (preparedStatement != null)
				preparedStatement.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Runs TextUtils.parseValue over a copy of procedureName. Before the value of each name it
	 * returns, it appends the separator text left in sep, and it appends sep once more after the
	 * loop.
	 */
	private String buildParamString() {
		String constant = null;
		String var = null;
		StringBuffer buff = new StringBuffer("");
		StringBuffer temp = new StringBuffer(procedureName);
		StringBuffer sep = new StringBuffer();

		while ((var = TextUtils.parseValue(temp, sep)) != null) {
			buff.append(sep);
			constant = getParamValue(var);
			buff.append(constant);
		}

		buff.append(sep);
		constant = buff.toString();

		return constant;
	}

	/**
	 * Returns an empty string when no report parameters are set; otherwise it passes true to the
	 * lookup.
	 */
	private String getParamValue(String paramName) {
		String paramValue = "";
		if (reportParams != null) {
			paramValue = reportParams.getParamValue(paramName, true);
		}
		return paramValue;
	}

	protected void setSchemaAndCatalog(String schemeName, String catalogName) {
		this.schemaName = schemeName;
		this.catalogName = catalogName;
	}
}

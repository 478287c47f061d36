/*
 * Runs report queries over JDBC, either as plain SQL or as stored-procedure calls. In plain mode,
 * buildSql fills tokens in procedureName with report parameter values, translates the text with
 * the delimiters, and stores it in sql for executeSimple. In call mode, the procedure variants
 * walk the data source's parameter list twice: once to count "?" placeholders and pick the call
 * form, and once to register outputs and bind inputs by position. The statement and result-set
 * fields are shared by every variant, so close releases whatever the last execution left open.
 */
package com.calvitro.app.xml;

import com.calvitro.codec.util.TextUtil;
import com.calvitro.designer.command2.DataSourceWrapper;
import com.calvitro.app.logging.ReportLog;
import com.calvitro.report.SysReportsParamsFace;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ReportSqlExecutor {
    /**
     * Source for values of parameters referenced by name. When null, every lookup falls back to
     * the ":name" placeholder.
     */
    protected SysReportsParamsFace reportParams = null;
    protected DataSourceWrapper dataSource = null;
    protected Connection connection = null;
    /**
     * In plain mode, the SQL template holding parameter tokens. In call mode, the procedure name
     * written into the call escape.
     */
    protected String procedureName = null;
    protected boolean callMode = false;
    /**
     * Seconds passed to setQueryTimeout. Zero or negative leaves the driver default.
     */
    protected int queryTimeout = 0;
    private CallableStatement callStatement = null;
    private PreparedStatement preparedStatement = null;
    private ResultSet resultSet = null;
    private String sql = null;
    /**
     * Text before CodeTran translation, kept for callers that need the untranslated SQL.
     */
    public String rawSql = null;
    private String startDelimiter = null;
    private String endDelimiter = null;

    /**
     * sql is assigned only here, so this must run before any plain-mode execution. setDelimiters
     * must also run first, or null delimiters reach CodeTran.
     */
    protected String buildSql() {
        if (this.callMode) {
            this.sql = "";
        } else {
            this.sql = expandParams();
        }
        // Captured before translation, so rawSql and sql can differ.
        this.rawSql = this.sql;
        this.sql = TextUtil.CodeTran(this.sql, this.startDelimiter,this.endDelimiter);
        return this.sql;
    }

    /**
     * Runs the translated SQL as a prepared statement. Any statement type is accepted; if it
     * produces no result set, getResultSet yields null.
     */
    private ResultSet executeSimple() throws Exception {
        this.preparedStatement = this.connection.prepareStatement(this.sql);
        // A failure to set the timeout or to log it is only logged, and the query still runs,
        // without a timeout if setting it failed.
        try {
            if (this.queryTimeout > 0) {
                this.preparedStatement.setQueryTimeout(this.queryTimeout);
            }
            if (ReportLog.threeLowBitsSet) {
                ReportLog.logMessage(new StringBuffer().append("set QueryTimeout:").append(this.queryTimeout).append(" seconds").toString());
            }
        } catch (Exception ex) {
            ReportLog.logMessage(new StringBuffer().append("set QueryTimeout error:").append(ex).toString());
        }
        this.preparedStatement.execute();
        this.resultSet = this.preparedStatement.getResultSet();
        return this.resultSet;
    }

    /**
     * In call mode, returns a result set read from an output parameter instead of the statement's
     * result set.
     */
    protected ResultSet executeQuery() throws Exception {
        if (this.callMode) {
            return executeProcedureWithOutput();
        }
        return executeSimple();
    }

    /**
     * First pass: a type-4 parameter switches to the "? = call" form and adds no placeholder, and
     * every other type adds one "?". For example, types [1,2] give "{call P (?,?) }", while [4,1]
     * give "{? = call P (?) }".
     */
    private ResultSet executeProcedureWithOutput() throws Exception {
        int outType = -10;
        String paramList = null;
        boolean isProcedureCall = true;
        int paramType = -1;
        // The data-source cursor is shared, so it is rewound before each pass.
        this.dataSource.resetDataParamIndex();
        while (!this.dataSource.isDataParamsExhausted()) {
            paramType = this.dataSource.getCurrentParamIntType();
            if (paramType == 4) {
                isProcedureCall = false;
            } else if (paramList == null) {
                paramList = "?";
            } else {
                paramList = new StringBuffer().append(paramList).append(",?").toString();
            }
            this.dataSource.advanceDataParam();
        }
        if (paramList == null) {
            paramList = "";
        }
        String callText = null;
        if (isProcedureCall) {
            callText = new StringBuffer().append("{call ").append(this.procedureName).append(" (").append(paramList).append(") }").toString();
        } else {
            callText = new StringBuffer().append("{? = call ").append(this.procedureName).append(" (").append(paramList).append(") }").toString();
        }
        this.callStatement = this.connection.prepareCall(callText);
        try {
            if (this.queryTimeout > 0) {
                this.callStatement.setQueryTimeout(this.queryTimeout);
            }
            if (ReportLog.threeLowBitsSet) {
                ReportLog.logMessage(new StringBuffer().append("set QueryTimeout:").append(this.queryTimeout).append(" seconds").toString());
            }
        } catch (Exception e2) {
            ReportLog.logMessage("set QueryTimeout error.");
        }
        // outIndex stays 1 unless a flagged output parameter is found, so the result is then read
        // from position 1.
        int paramIndex = 1;
        int outIndex = 1;
        this.dataSource.resetDataParamIndex();
        while (!this.dataSource.isDataParamsExhausted()) {
            String paramName = this.dataSource.getCurrentParamName();
            String paramValue = this.dataSource.getCurrentParamValue();
            paramType = this.dataSource.getCurrentParamIntType();
            // Every non-input parameter is registered as an output: flagged ones with outType, the
            // rest as VARCHAR (12). A flagged one also becomes the position the result set is read
            // from.
            if (paramType != 1) {
                if (this.dataSource.isCurrentParamFlagSet()) {
                    this.callStatement.registerOutParameter(paramIndex, outType);
                    outIndex = paramIndex;
                } else {
                    this.callStatement.registerOutParameter(paramIndex, 12);
                }
            }
            if (paramType == 1 || paramType == 2) {
                // Names with this prefix carry a literal value in the data source; other names are
                // resolved through the report parameters.
                if (paramName.startsWith("YD_ProcedureParamValue_")) {
                    this.callStatement.setString(paramIndex, paramValue);
                } else {
                    this.callStatement.setString(paramIndex, getParamValue(paramName));
                }
            }
            // Unlike executeCall, every parameter consumes a position here, type 4 included.
            paramIndex++;
            this.dataSource.advanceDataParam();
        }
        this.callStatement.execute();
        // The cast needs the driver to return a ResultSet object for that output position.
        this.resultSet = (ResultSet) this.callStatement.getObject(outIndex);
        return this.resultSet;
    }

    protected ResultSet executeOutputCallInternal() throws Exception {
        if (this.callMode) {
            return executeFunctionInternal();
        }
        return executeSimple();
    }

    /**
     * Delegates to executeCall.
     */
    private ResultSet executeFunctionInternal() throws Exception {
        return executeCall();
    }

    protected ResultSet executeFunction() throws Exception {
        if (this.callMode) {
            return executeFunctionInternal2();
        }
        return executeSimple();
    }

    private ResultSet executeFunctionInternal2() throws Exception {
        return executeCall();
    }

    /**
     * In call mode, builds and runs the call through executeCall.
     */
    protected ResultSet executeCallable() throws Exception {
        if (this.callMode) {
            return executeCall();
        }
        return executeSimple();
    }

    /**
     * Shared call path for most public variants. Positions are assigned to types 1–3 only; types 2
     * and 3 are VARCHAR outputs, and types 1 and 2 get string inputs.
     */
    private ResultSet executeCall() throws Exception {
        boolean isProcedureCall = true;
        // a numeric suffix after ';' chooses between a plain call (> 0) and a "? = call" form
        int semicolon = this.procedureName.indexOf(";");
        // The suffix must follow at least one character. Non-numeric text keeps the plain form,
        // and 0 or a negative number selects the "? = call" form. The full procedureName, suffix
        // included, goes into the call text.
        if (semicolon > 0) {
            String timeoutText = this.procedureName.substring(semicolon + 1);
            try {
                isProcedureCall = Integer.parseInt(timeoutText) > 0;
            } catch (Exception e) {
            }
        }
        String paramList = null;
        int paramType = -1;
        this.dataSource.resetDataParamIndex();
        while (!this.dataSource.isDataParamsExhausted()) {
            paramType = this.dataSource.getCurrentParamIntType();
            // Any type other than 4 adds a placeholder in this first pass.
            if (paramType != 4) {
                if (paramList == null) {
                    paramList = "?";
                } else {
                    paramList = new StringBuffer().append(paramList).append(",?").toString();
                }
            }
            this.dataSource.advanceDataParam();
        }
        if (paramList == null) {
            paramList = "";
        }
        String callText = null;
        if (isProcedureCall) {
            callText = new StringBuffer().append("{call ").append(this.procedureName).append(" (").append(paramList).append(") }").toString();
        } else {
            callText = new StringBuffer().append("{? = call ").append(this.procedureName).append(" (").append(paramList).append(") }").toString();
        }
        this.callStatement = this.connection.prepareCall(callText);
        try {
            if (this.queryTimeout > 0) {
                this.callStatement.setQueryTimeout(this.queryTimeout);
            }
            if (ReportLog.threeLowBitsSet) {
                ReportLog.logMessage(new StringBuffer().append("set QueryTimeout:").append(this.queryTimeout).append(" seconds").toString());
            }
        } catch (Exception e2) {
            ReportLog.logMessage("set QueryTimeout error.");
        }
        int paramIndex = 1;
        // In the function form, position 1 is the VARCHAR return value, so parameters start at 2.
        // For example, "P;0" with types [1,3] binds the input at 2 and registers the output at 3.
        if (!isProcedureCall) {
            this.callStatement.registerOutParameter(paramIndex, 12);
            paramIndex++;
        }
        this.dataSource.resetDataParamIndex();
        while (!this.dataSource.isDataParamsExhausted()) {
            String paramName = this.dataSource.getCurrentParamName();
            String paramValue = this.dataSource.getCurrentParamValue();
            paramType = this.dataSource.getCurrentParamIntType();
            if (paramType == 2 || paramType == 3) {
                this.callStatement.registerOutParameter(paramIndex, 12);
            }
            if (paramType == 1 || paramType == 2) {
                if (paramName.startsWith("YD_ProcedureParamValue_")) {
                    this.callStatement.setString(paramIndex, paramValue);
                } else {
                    this.callStatement.setString(paramIndex, getParamValue(paramName));
                }
            }
            // Only types 1 to 3 advance the position. Any other type is skipped without consuming
            // an index.
            if (paramType >= 1 && paramType <= 3) {
                paramIndex++;
            }
            this.dataSource.advanceDataParam();
        }
        // execute returns true only when the first result is a result set. Otherwise the field
        // keeps any earlier value, or null.
        if (this.callStatement.execute()) {
            this.resultSet = this.callStatement.getResultSet();
        }
        return this.resultSet;
    }

    protected ResultSet executeOutputCall() throws Exception {
        if (this.callMode) {
            return executeOutputCallInternal2();
        }
        return executeSimple();
    }

    private ResultSet executeOutputCallInternal2() throws Exception {
        return executeCall();
    }

    protected ResultSet executeInOutCall() throws Exception {
        if (this.callMode) {
            return executeInOutCallInternal();
        }
        return executeSimple();
    }

    private ResultSet executeInOutCallInternal() throws Exception {
        return executeCall();
    }

    /**
     * In call mode, uses the variant that never builds the "? = call" form.
     */
    protected ResultSet executeNamedCall() throws Exception {
        if (this.callMode) {
            return executeNamedCallInternal();
        }
        return executeSimple();
    }

    /**
     * Same two passes as executeCall, but without the ';' suffix check, so the call is always
     * "{call name (...) }" with no return slot.
     */
    private ResultSet executeNamedCallInternal() throws Exception {
        boolean isProcedureCall = true;
        String paramList = null;
        int paramType = -1;
        this.dataSource.resetDataParamIndex();
        while (!this.dataSource.isDataParamsExhausted()) {
            paramType = this.dataSource.getCurrentParamIntType();
            if (paramType != 4) {
                if (paramList == null) {
                    paramList = "?";
                } else {
                    paramList = new StringBuffer().append(paramList).append(",?").toString();
                }
            }
            this.dataSource.advanceDataParam();
        }
        if (paramList == null) {
            paramList = "";
        }
        String callText = null;
        if (isProcedureCall) {
            callText = new StringBuffer().append("{call ").append(this.procedureName).append(" (").append(paramList).append(") }").toString();
        } else {
            callText = new StringBuffer().append("{? = call ").append(this.procedureName).append(" (").append(paramList).append(") }").toString();
        }
        this.callStatement = this.connection.prepareCall(callText);
        try {
            if (this.queryTimeout > 0) {
                this.callStatement.setQueryTimeout(this.queryTimeout);
            }
            if (ReportLog.threeLowBitsSet) {
                ReportLog.logMessage(new StringBuffer().append("set QueryTimeout:").append(this.queryTimeout).append(" seconds").toString());
            }
        } catch (Exception e2) {
            ReportLog.logMessage("set QueryTimeout error.");
        }
        int paramIndex = 1;
        this.dataSource.resetDataParamIndex();
        while (!this.dataSource.isDataParamsExhausted()) {
            String paramName = this.dataSource.getCurrentParamName();
            String paramValue = this.dataSource.getCurrentParamValue();
            paramType = this.dataSource.getCurrentParamIntType();
            if (paramType == 2 || paramType == 3) {
                this.callStatement.registerOutParameter(paramIndex, 12);
            }
            if (paramType == 1 || paramType == 2) {
                if (paramName.startsWith("YD_ProcedureParamValue_")) {
                    this.callStatement.setString(paramIndex, paramValue);
                } else {
                    this.callStatement.setString(paramIndex, getParamValue(paramName));
                }
            }
            if (paramType >= 1 && paramType <= 3) {
                paramIndex++;
            }
            this.dataSource.advanceDataParam();
        }
        if (this.callStatement.execute()) {
            this.resultSet = this.callStatement.getResultSet();
        }
        return this.resultSet;
    }

    /**
     * Closes in this order. An exception from one close skips the later ones and is discarded. The
     * fields are not cleared afterwards.
     */
    protected void close() {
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
        } catch (Exception e) {
        }
    }

    /**
     * Copies the template from procedureName. Each time parseToken returns a name, the contents of
     * token are appended, followed by that parameter's value. token is appended once more after
     * the loop ends.
     */
    private String expandParams() {
        StringBuffer result = new StringBuffer("");
        StringBuffer remaining = new StringBuffer(this.procedureName);
        StringBuffer token = new StringBuffer();
        String tokenName = null;
        while ((tokenName = TextUtil.parseToken(remaining, token)) != null) {
            result.append((Object) token);
            result.append(getParamValue(tokenName));
        }
        result.append((Object) token);
        return result.toString();
    }

    /**
     * Falls back to a colon-prefixed name, so "deptId" becomes ":deptId" when there is no
     * parameter object or it returns null for that name.
     */
    private String getParamValue(String paramName) {
        String defaultValue = new StringBuffer().append(":").append(paramName).toString();
        if (this.reportParams == null) {
            return defaultValue;
        }
        String value = this.reportParams.getParamValue(paramName, true);
        if (value == null) {
            return defaultValue;
        }
        return value;
    }

    /**
     * Stored for the CodeTran step in buildSql, so call this before buildSql.
     */
    protected void setDelimiters(String startDelimiterValue, String endDelimiterValue) {
        this.startDelimiter = startDelimiterValue;
        this.endDelimiter = endDelimiterValue;
    }
}

/*
 * Runs a report query either as expanded SQL text or as a JDBC callable-statement escape, and
 * returns the resulting ResultSet. Each protected execute method branches on isFunction: when
 * false it runs the sqlText field through a PreparedStatement, and when true it walks the
 * parameter list held by dataSourceWrapper to build "{call ...}" or "{? = call ...}", binds values
 * and registers outputs. runPlainQuery reads sqlText, which only getSqlText assigns, so getSqlText
 * must run first. The statements and result set stay in fields so that closeStatements can release
 * them after the caller has read the rows.
 */
package com.calvitro.datasource2;

import com.calvitro.maxreports.core.DataSourceWrapper;
import com.calvitro.maxreports.scheduler.TextUtil;
import com.calvitro.report.SysReportsParamsFace;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;

/**
 * Handler for all forms of calling SQL procedures.
 */
public class StoredProcedure {
    protected SysReportsParamsFace reportParams = null;
    protected DataSourceWrapper dataSourceWrapper = null;
    protected Connection connection = null;

    /**
     * With isFunction true this is the name used in the call escape; otherwise it is SQL text
     * whose parameter references are expanded.
     */
    protected String procedureName = null;
    protected boolean isFunction = false;

    /**
     * These three fields are overwritten on each execution and closed together by closeStatements.
     */
    private CallableStatement callStatement = null;
    private PreparedStatement statement = null;
    private ResultSet resultSet = null;
    private String sqlText = null;
    /**
     * Holds the text after parameter expansion but before the encoding conversion, so callers can
     * see what was resolved.
     */
    public String resolvedSql = null;

    /**
     * Set through setNameParts and passed to TextUtil.convertEncoding; null until setNameParts is
     * called.
     */
    private String paramPrefix = null;
    private String paramSuffix = null;

    /**
     * Builds the text that runPlainQuery executes and stores it in sqlText; with isFunction true
     * both sqlText and resolvedSql are based on an empty string.
     */
    protected String getSqlText() {
        if (isFunction) {
            sqlText = "";
        } else {
            sqlText = expandParamValues();
        }
        resolvedSql = sqlText;
        sqlText = TextUtil.convertEncoding(
                sqlText, paramPrefix, paramSuffix);

        return sqlText;
    }

    /**
     * execute the expanded SQL text
     */
    private ResultSet runPlainQuery() throws Exception {
        // The statement is kept in a field rather than closed here, because closing it would also
        // close the returned result set.
        statement = connection.prepareStatement(sqlText);
        statement.execute();
        resultSet = statement.getResultSet();

        return resultSet;
    }

    /**
     * The callable branch goes through callWithOutParams, which reads the result from an output
     * parameter rather than from getResultSet.
     */
    protected ResultSet executeProcedure() throws Exception {
        if (isFunction) {
            return callWithOutParams();
        } else {
            return runPlainQuery();
        }
    }

    /**
     * Every parameter except type 1 is registered as an output: flagged ones with the cursor type
     * and the rest as VARCHAR. The result set is taken from the last flagged index. For example,
     * parameters of type 1 and then a flagged type 3 give "{call p (?,?) }", with index 2
     * registered as -10 and read by getObject(2).
     */
    private ResultSet callWithOutParams() throws Exception {
        int paramDir = -10; // Oracle cursor type
        String callParams = null;
        boolean executeStyle = true; //false indicates function
        int ptype = -1;

        // check procedure execute style; type 4 is the return value
        dataSourceWrapper.resetParamIndex();
        // First pass only counts placeholders; a type 4 entry adds none and switches to the "? ="
        // form.
        while (!dataSourceWrapper.hasMoreParams()) {
            ptype = dataSourceWrapper.getCurrentParamTypeNumber();
            if (ptype == 4) {
                executeStyle = false;
            } else {
                if (callParams == null) {
                    callParams = "?";
                } else {
                    callParams = callParams + ",?";
                }
            }

            dataSourceWrapper.nextParam();
        }
        if (callParams == null) {
            callParams = "";
        }

        String sql = null;
        if (executeStyle) {
            sql = "{call " + procedureName + " (" + callParams + ") }";
        } else {
            sql = "{? = call " + procedureName + " (" + callParams + ") }";
        }

        callStatement = connection.prepareCall(sql);
        int paramIndex = 1;
        int resultSetParamIndex = 1;
        // The cursor is rewound because the counting pass above left it at the end of the list.
        dataSourceWrapper.resetParamIndex();
        while (!dataSourceWrapper.hasMoreParams()) {
            String paramName = dataSourceWrapper.getCurrentParamName();
            String paramValue = dataSourceWrapper.getCurrentParamValue();
            ptype = dataSourceWrapper.getCurrentParamTypeNumber();

            if (ptype != 1) {
                if (dataSourceWrapper.isCurrentParamFlagSet()) {
                    callStatement.registerOutParameter(paramIndex, paramDir);
                    // If no parameter is flagged, the default of 1 is the index passed to
                    // getObject below.
                    resultSetParamIndex = paramIndex;
                } else {
                    callStatement.registerOutParameter(paramIndex, Types.VARCHAR);
                }
            }

            if (ptype == 1 ||
                ptype == 2) {
                // Names with this prefix carry their own literal value; any other name is looked
                // up in the report parameters.
                if (paramName.startsWith("YD_ProcedureParamValue_")) {
                    callStatement.setString(paramIndex, paramValue);
                } else {
                    paramValue = getParamValue(paramName);
                    callStatement.setString(paramIndex, paramValue);
                }
            }

            paramIndex++;

            dataSourceWrapper.nextParam();
        }

        callStatement.execute();

        resultSet = (ResultSet) callStatement.getObject(resultSetParamIndex);

        return resultSet;
    }

    /**
     * executeFunction, executeCallable, executeWithResult, executeSetProc and executeUpdate all
     * end in runCallWithResult when isFunction is true, so they differ only in their names.
     */
    protected ResultSet executeFunction() throws Exception {
        if (isFunction) {
            return runFunction();
        } else {
            return runPlainQuery();
        }
    }

    private ResultSet runFunction() throws Exception {
        return runCallWithResult();
    }

    protected ResultSet executeCallable() throws Exception {
        if (isFunction) {
            return runCallable();
        } else {
            return runPlainQuery();
        }
    }

    private ResultSet runCallable() throws Exception {
        return runCallWithResult();
    }

    protected ResultSet executeWithResult() throws Exception {
        if (isFunction) {
            return runCallWithResult();
        } else {
            return runPlainQuery();
        }
    }

    /**
     * Binds parameters by position: types 1 and 2 get string values, types 2 and 3 are registered
     * as VARCHAR outputs, and only types 1 to 3 advance the index, matching the placeholders built
     * below.
     */
    private ResultSet runCallWithResult() throws Exception {
        boolean executeStyle = true; //false indicates function

        // a count after ';' in the name selects the call form
        int si = procedureName.indexOf(";");
        // A ';' at index 0 is ignored. "totals;0" gives pcount 0 and the "{? = call totals;0 (...)
        // }" form; "totals;2" or an unparsable count such as "totals;x" keeps the plain call form.
        // The suffix stays in the name sent to the driver.
        if (si > 0) {
            String paramCountStr = procedureName.substring(si + 1);
            try {
                int pcount = Integer.parseInt(paramCountStr);
                executeStyle = (pcount <= 0) ? false : true;
            } catch (Exception ex) {
            }
        }

        // build parameter placeholders; type 4 is the return value
        String callParams = null;
        int ptype = -1;

        dataSourceWrapper.resetParamIndex();
        while (!dataSourceWrapper.hasMoreParams()) {
            ptype = dataSourceWrapper.getCurrentParamTypeNumber();

            if (ptype != 4) {
                if (callParams == null) {
                    callParams = "?";
                } else {
                    callParams = callParams + ",?";
                }
            }

            dataSourceWrapper.nextParam();
        }
        if (callParams == null) {
            callParams = "";
        }

        String sql = null;
        if (executeStyle) {
            sql = "{call " + procedureName + " (" + callParams + ") }";
        } else {
            sql = "{? = call " + procedureName + " (" + callParams + ") }";
        }

        callStatement = connection.prepareCall(sql);
        int paramIndex = 1;
        // In the "? =" form the first placeholder is the return value, so the procedure's own
        // parameters start at index 2.
        if (!executeStyle) {
            callStatement.registerOutParameter(paramIndex, Types.VARCHAR);
            paramIndex++;
        }

        dataSourceWrapper.resetParamIndex();
        while (!dataSourceWrapper.hasMoreParams()) {
            String paramName = dataSourceWrapper.getCurrentParamName();
            String paramValue = dataSourceWrapper.getCurrentParamValue();
            ptype = dataSourceWrapper.getCurrentParamTypeNumber();

            if (ptype == 2 ||
                ptype == 3) {
                callStatement.registerOutParameter(paramIndex, Types.VARCHAR);
            }

            if (ptype == 1 ||
                ptype == 2) {
                if (paramName.startsWith("YD_ProcedureParamValue_")) {
                    callStatement.setString(paramIndex, paramValue);
                } else {
                    paramValue = getParamValue(paramName);
                    callStatement.setString(paramIndex, paramValue);
                }
            }

            if (ptype >= 1 &&
                ptype <= 3) {
                paramIndex++;
            }

            dataSourceWrapper.nextParam();
        }

        // When execute returns false, the resultSet field is not updated and keeps its earlier
        // value, which is null on a fresh object.
        if (callStatement.execute()) {
            resultSet = callStatement.getResultSet();
        }

        return resultSet;
    }

    protected ResultSet executeSetProc() throws Exception {
        if (isFunction) {
            return runSetProc();
        } else {
            return runPlainQuery();
        }
    }

    private ResultSet runSetProc() throws Exception {
        return runCallWithResult();
    }

    protected ResultSet executeUpdate() throws Exception {
        if (isFunction) {
            return runUpdate();
        } else {
            return runPlainQuery();
        }
    }

    private ResultSet runUpdate() throws Exception {
        return runCallWithResult();
    }

    /**
     * Reaches runNoResult, which binds parameters as runCallWithResult does but never uses the "?
     * =" form.
     */
    protected ResultSet executeNoResult() throws Exception {
        if (isFunction) {
            return runNoResult();
        } else {
            return runPlainQuery();
        }
    }

    private ResultSet runNoResult() throws Exception {
        // Nothing in this method changes this flag, so the plain call form is always built and no
        // return value is registered.
        boolean executeStyle = true; //false indicates function

        // build parameter placeholders; type 4 is the return value
        String callParams = null;
        int ptype = -1;

        dataSourceWrapper.resetParamIndex();
        while (!dataSourceWrapper.hasMoreParams()) {
            ptype = dataSourceWrapper.getCurrentParamTypeNumber();

            if (ptype != 4) {
                if (callParams == null) {
                    callParams = "?";
                } else {
                    callParams = callParams + ",?";
                }
            }

            dataSourceWrapper.nextParam();
        }
        if (callParams == null) {
            callParams = "";
        }

        String sql = null;
        if (executeStyle) {
            sql = "{call " + procedureName + " (" + callParams + ") }";
        } else {
            sql = "{? = call " + procedureName + " (" + callParams + ") }";
        }

        callStatement = connection.prepareCall(sql);
        // Without a leading return placeholder, binding starts at index 1 for the first type 1 to
        // 3 parameter.
        int paramIndex = 1;

        dataSourceWrapper.resetParamIndex();
        while (!dataSourceWrapper.hasMoreParams()) {
            String paramName = dataSourceWrapper.getCurrentParamName();
            String paramValue = dataSourceWrapper.getCurrentParamValue();
            ptype = dataSourceWrapper.getCurrentParamTypeNumber();

            if (ptype == 2 ||
                ptype == 3) {
                callStatement.registerOutParameter(paramIndex, Types.VARCHAR);
            }

            if (ptype == 1 ||
                ptype == 2) {
                if (paramName.startsWith("YD_ProcedureParamValue_")) {
                    callStatement.setString(paramIndex, paramValue);
                } else {
                    paramValue = getParamValue(paramName);
                    callStatement.setString(paramIndex, paramValue);
                }
            }

            if (ptype >= 1 &&
                ptype <= 3) {
                paramIndex++;
            }

            dataSourceWrapper.nextParam();
        }

        if (callStatement.execute()) {
            resultSet = callStatement.getResultSet();
        }

        return resultSet;
    }

    /**
     * close all open statements
     */
    protected void closeStatements() {
        // Closing goes from the result set to the call statement to the statement, inside one try
        // block, so an exception from one close skips those after it and is discarded.
        try {
            if (resultSet != null) {
                resultSet.close();
            }
            if (callStatement != null) {
                callStatement.close();
            }
            if (statement != null) {
                statement.close();
            }
        } catch (Exception e) {}
    }

    /**
     * @return procedure text with its parameter references substituted
     */
    private String expandParamValues() {
        // Each non-null result of parseAnnotation is treated as a parameter name: tokenBuf is
        // appended first, followed by that parameter's value. After the loop ends, tokenBuf is
        // appended once more to add the remaining text.
        StringBuffer resultBuf = new StringBuffer( "" );
        StringBuffer sqlBuf = new StringBuffer( procedureName );
        StringBuffer tokenBuf = new StringBuffer();

        String param = null;
        while ( ( param = TextUtil.parseAnnotation( sqlBuf, tokenBuf ) ) != null ) {
            resultBuf.append( tokenBuf );
            resultBuf.append( getParamValue( param ) );
        }
        resultBuf.append( tokenBuf );

        return resultBuf.toString();
    }

    /**
     * retrieve parameter value
     */
    private String getParamValue(String pname) {
        // Without report parameters every reference expands to an empty string; the second
        // argument is passed as true on every lookup.
        return (reportParams != null) ? reportParams.getParamValue(pname, true) : "";
    }

    /**
     * Must be called before getSqlText for the encoding conversion to receive a prefix and suffix
     * other than null.
     */
    protected void setNameParts(String prefix, String suffix) {
        this.paramPrefix = prefix;
        this.paramSuffix = suffix;
    }
}

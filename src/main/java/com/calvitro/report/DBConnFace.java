package com.calvitro.report;

import java.sql.Connection;

/**
 * The integrator's database connections, named by DBCONN_CLASS in sys_report.properties.
 */
public interface DBConnFace {

	public Connection getConnection(String connName) throws Exception;

	public Connection getConnection(String databaseName, String connName) throws Exception;

	public void freeConnection(String connName, Connection conn) throws Exception;

	public void freeConnection(String databaseName, String connName, Connection conn) throws Exception;
}

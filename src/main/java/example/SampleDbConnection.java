package example;

import com.calvitro.maxreport.project.ReportConfig;
import com.calvitro.report.DBConnFace;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

/**
 * The integrator's connection class of the README's example, named by DBCONN_CLASS:
 * a new JDBC connection per call, to the database that DB_URL, DB_USER and DB_PASSWORD
 * in sys_report.properties name.
 */
public class SampleDbConnection implements DBConnFace {

	public Connection getConnection(String connName) throws Exception {
		Properties settings = new Properties();
		FileInputStream in = new FileInputStream(ReportConfig.pathPrefix + ReportConfig.configFileName);
		try {
			settings.load(in);
		} finally {
			in.close();
		}
		Class.forName(settings.getProperty("DB_DRIVER"));
		return DriverManager.getConnection(settings.getProperty("DB_URL"),
				settings.getProperty("DB_USER"), settings.getProperty("DB_PASSWORD"));
	}

	public Connection getConnection(String databaseName, String connName) throws Exception {
		return getConnection(connName);
	}

	public void freeConnection(String connName, Connection conn) throws Exception {
		if (conn != null && !conn.isClosed())
			conn.close();
	}

	public void freeConnection(String databaseName, String connName, Connection conn) throws Exception {
		freeConnection(connName, conn);
	}
}

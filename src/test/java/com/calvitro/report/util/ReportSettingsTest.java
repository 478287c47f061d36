package com.calvitro.report.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvitro.maxreport.log.ReportLogger;
import com.calvitro.maxreport.project.ReportConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class ReportSettingsTest {

	private static File dir;

	@BeforeClass
	public static void readSettings() throws Exception {
		dir = Files.createTempDirectory("settings").toFile();
		// The log file lies in the temporary folder, so the logger test can read it back. The pair
		// in REPORT_RESULTSET_ENCODE is split into sourceCharset and sourceEncode.
		String settings = "REPORTPROJECT_NAME=Sales\n"
				+ "REPORT_HOME=projects/sales/\n"
				+ "REPORT_HOME_TYPE=1\n"
				+ "DBCONN_CLASS=example.SampleDbConnection\n"
				+ "REPORT_DEBUG_LEVEL=1\n"
				+ "REPORT_DEBUG_LOGFILE=" + new File(dir, "report.log").getPath() + "\n"
				+ "REPORT_TOOLS=127.0.0.1:8099\n"
				+ "REPORT_RESULTSET_ENCODE=ISO-8859-1,GBK\n";
		// All values are ASCII, so writing them as ISO-8859-1 bytes leaves them unchanged.
		FileOutputStream out = new FileOutputStream(new File(dir, "sys_report.properties"));
		out.write(settings.getBytes("ISO-8859-1"));
		out.close();
		// pathPrefix and configFileName must both be set before init.
		ReportConfig.pathPrefix = dir.getPath() + File.separator;
		ReportConfig config = ReportConfig.getInstance();
		ReportConfig.configFileName = "sys_report.properties";
		config.init();
		// initPaths copies the read settings into the static fields of ReportInitPathFactory.
		ReportInitPathFactory.initPaths();
	}

	@Test
	public void settingsReachTheFactory() {
		assertEquals("Sales", ReportInitPathFactory.defaultProjectName);
		assertEquals("projects/sales/", ReportInitPathFactory.defaultProjectPath);
		assertEquals(1, ReportInitPathFactory.defaultProjectPathType);
		assertEquals("example.SampleDbConnection", ReportInitPathFactory.dbConnFactoryClass);
		assertEquals(1, ReportInitPathFactory.logLevel);
		assertEquals("127.0.0.1:8099", ReportInitPathFactory.engineHost);
		assertEquals("ISO-8859-1", ReportInitPathFactory.sourceCharset);
		assertEquals("GBK", ReportInitPathFactory.sourceEncode);
		assertTrue(ReportInitPathFactory.reportPathAvailable);
	}

	@Test
	public void loggerWritesToTheFileAtItsLevel() throws Exception {
		// REPORT_DEBUG_LEVEL=1 enables level one only.
		assertTrue(ReportLogger.levelOneEnabled);
		assertFalse(ReportLogger.levelTwoEnabled);
		assertFalse(ReportLogger.levelThreeEnabled);
		ReportLogger.printReport("report run finished");
		System.out.flush();
		String log = new String(Files.readAllBytes(new File(dir, "report.log").toPath()));
		assertTrue(log, log.indexOf("MaxReports :") >= 0);
		assertTrue(log, log.indexOf("report run finished") >= 0);
	}
}

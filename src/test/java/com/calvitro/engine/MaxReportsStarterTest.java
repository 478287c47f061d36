package com.calvitro.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvitro.maxdesigner.command.ReportProjectManager;
import com.calvitro.maxreport.project.HeartbeatThread;
import com.calvitro.maxreport.project.LicenseChecker;
import com.calvitro.testsupport.SampleWebapp;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Iterator;

import org.junit.Test;

public class MaxReportsStarterTest {

	/**
	 * Writes a temporary application settings file pointing at the copied web application. Its
	 * reportservercontext is expected to become LicenseChecker.appName.
	 */
	private static String appSettings(File root, String settingsFile) throws Exception {
		File file = Files.createTempFile("sys_report_app", ".properties").toFile();
		FileOutputStream out = new FileOutputStream(file);
		out.write(("maxreportconfpath=" + root.getPath() + "\n"
				+ "maxreportconfig=" + settingsFile + "\n"
				+ "maxprojectsconfig=WEB-INF/maxreportprojects.xml\n"
				+ "reportservercontext=/maxreports\n").getBytes());
		out.close();
		return file.getPath();
	}

	@Test
	public void loadsTheSampleProjectsWithoutAServlet() throws Exception {
		File root = SampleWebapp.copy();
		// A static field, so it must be set before the starter loads its settings.
		MaxReportsStarter.MaxReports_AppConfigFile = appSettings(root, "WEB-INF/sys_report.properties");
		MaxReportsStarter starter = new MaxReportsStarter();
		starter.loadMaxReportsAppConfig();
		assertEquals("/maxreports", LicenseChecker.appName);
		ReportProjectManager manager = ReportProjectManager.getInstance();
		assertEquals(1, manager.getProjectCount());
		assertEquals(2, manager.getReportGroup("Sample").getReportCount());
		// The relative part keeps its forward slashes after File.separator.
		assertEquals(root.getPath() + File.separator + "WEB-INF/projects/sample/", manager.getProject("Sample").getPath());

		starter.startReportAppService();
		boolean autorun = false;
		// Any live HeartbeatThread in the JVM counts, whichever code started it.
		Iterator threads = Thread.getAllStackTraces().keySet().iterator();
		while (threads.hasNext())
			autorun |= threads.next() instanceof HeartbeatThread;
		assertTrue(autorun);
	}

	@Test
	public void aMissingSettingsFileStopsTheStart() throws Exception {
		MaxReportsStarter.MaxReports_AppConfigFile = appSettings(SampleWebapp.copy(), "WEB-INF/none.properties");
		try {
			new MaxReportsStarter().loadMaxReportsAppConfig();
			fail("started with no settings file");
		} catch (Exception e) {
			// The message text must match exactly, including its wording.
			assertEquals("file WEB-INF/none.properties can not exists!", e.getMessage());
		}
	}
}

package com.calvitro.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvitro.maxdesigner.command.ReportProjectManager;
import com.calvitro.maxdesigner.command.ReportWrapper;
import com.calvitro.report.util.ReportInitPathFactory;
import com.calvitro.testsupport.WebappServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stub.reportserver.ReportServerStub;

/** The autorun thread of the sample web application; needs the sample database of db/setup.sh. */
public class AutorunTest {

	private static HttpServer reportServer;
	private static WebappServer webapp;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, and engineHost sends the engine's commands
		// there.
		reportServer = ReportServerStub.start("127.0.0.1", 0);
		webapp = new WebappServer();
		ReportInitPathFactory.engineHost = "127.0.0.1:" + reportServer.getAddress().getPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		webapp.stop();
		reportServer.stop(0);
	}

	/**
	 * Done once the history file exists and no ".tda" file is left in its folder.
	 */
	private static boolean finished(File history) {
		if (!history.exists())
			return false;
		String[] names = history.getParentFile().list();
		for (int i = 0; i < names.length; i++)
			if (names[i].endsWith(".tda"))
				return false;
		return true;
	}

	@Test
	public void aDueReportRunsAndItsHistoryFileIsWritten() throws Exception {
		Calendar now = Calendar.getInstance();
		// From second 45 on, waits until just past the next minute. For example, at second 50 it
		// sleeps (61 - 50) s = 11 s and wakes at second 1, so the minute set below does not pass
		// before the run.
		if (now.get(Calendar.SECOND) >= 45) {
			Thread.sleep((61 - now.get(Calendar.SECOND)) * 1000L);
			now = Calendar.getInstance();
		}
		ReportWrapper daily = ReportProjectManager.getInstance().findReport("DailySales");
		daily.setTimeType2(0);
		daily.setMinuteNum2(now.get(Calendar.MINUTE));

		File history = new File(webapp.root, "WEB-INF/projects/sample/historyrpts/dailysales.yhp");
		// Polls up to 60 times at 250 ms, about 15 s in all.
		for (int i = 0; i < 60 && !finished(history); i++)
			Thread.sleep(250);
		assertTrue("no history file after the heartbeat", finished(history));

		HashMap entries = WebappServer.unzip(Files.readAllBytes(history.toPath()));
		assertEquals(3, entries.size());
		assertEquals("", entries.get("dailysales.yrf"));
		String data = (String) entries.get("daily_total.xml");
		// The attribute order is not fixed, so both orders are accepted.
		assertTrue(data, data.indexOf("<ROW sold_on=\"2026-12-01\"  total=\"245.75\" >") > 0
				|| data.indexOf("<ROW total=\"245.75\"  sold_on=\"2026-12-01\" >") > 0);
		String commands = (String) entries.get("ReportCommands.xml");
		assertTrue(commands, commands.indexOf("<Report Name=\"DailySales\"") > 0);
		assertTrue(commands, commands.indexOf("<DataSource SourceName=\"daily_total\"") > 0);
	}
}

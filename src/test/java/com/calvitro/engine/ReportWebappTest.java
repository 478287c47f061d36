package com.calvitro.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvitro.maxdesigner.command.ReportProjectManager;
import com.calvitro.maxreport.project.HeartbeatThread;
import com.calvitro.report.SysReportsListFace;
import com.calvitro.testsupport.WebappServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The sample web application as Jetty starts it; needs the sample database of db/setup.sh. */
public class ReportWebappTest {

	private static WebappServer webapp;

	@BeforeClass
	public static void start() throws Exception {
		webapp = new WebappServer();
	}

	@AfterClass
	public static void stop() throws Exception {
		webapp.stop();
	}

	private static String viewerData(String page) {
		// end is the first "</textarea>" in the page, so the viewer data must be the first
		// textarea.
		int start = page.indexOf("<textarea id=\"SysReportViewer_Data\" style=\"display:none\">");
		int end = page.indexOf("</textarea>");
		return page.substring(start + "<textarea id=\"SysReportViewer_Data\" style=\"display:none\">".length(), end);
	}

	@Test
	public void theServletLoadsTheProjectsAndStartsAutorun() throws Exception {
		ReportProjectManager manager = ReportProjectManager.getInstance();
		assertEquals(1, manager.getProjectCount());
		assertEquals(2, manager.getReportGroup("Sample").getReportCount());
		boolean autorun = false;
		Iterator threads = Thread.getAllStackTraces().keySet().iterator();
		while (threads.hasNext())
			autorun |= threads.next() instanceof HeartbeatThread;
		assertTrue(autorun);
		System.out.flush();
		String log = new String(Files.readAllBytes(new File("target/maxreports.log").toPath()));
		int started = log.indexOf("Starting autorun service.");
		assertTrue(log, started > 0);
		String start = log.substring(0, started);
		assertTrue(start, start.indexOf("Load report project files successfully:Sample") >= 0);
		// Nothing logged before the autorun start may contain "error" in any case.
		assertFalse(start, start.toLowerCase().indexOf("error") >= 0);
	}

	@Test
	public void theReportPageFromThisMachineHoldsTheReportAndItsData() throws Exception {
		String page = new String(webapp.request("127.0.0.1", "GET",
				"/report.jsp?report=SalesByRegion&REGION=North&MINAMOUNT=100", null));
		assertTrue(page, page.indexOf("classid=\"clsid:0E0F9E58-9524-4509-B71C-A06DE56A6D0B\"") > 0);
		// The codebase is built from the request's host and port plus the "/maxreports" context.
		assertTrue(page, page.indexOf("codebase=\"http://127.0.0.1:" + webapp.port
				+ "/maxreports/sysreport/viewer/MaxReportViewer.cab#version=3,0,0,1\"") > 0);
		HashMap entries = WebappServer.unpack(viewerData(page));
		// The layout entry is expected to be empty in the package.
		assertEquals("", entries.get("salesbyregion.yrf"));
		String commands = (String) entries.get("ReportCommands.xml");
		assertTrue(commands, commands.indexOf("ServerError=\"false\" ProductType=\"probational\"") > 0);
		assertTrue(commands, commands.indexOf("<Report Name=\"SalesByRegion\" Path=\"reports\" DisplayName=\"Sales by region\"") > 0);
		assertTrue(commands, commands.indexOf("<Param Name=\"REGION\" DisplayName=\"Region\" Type=\"2\" Value=\"North\" />") > 0);
		assertTrue(commands, commands.indexOf("<Function Name=\"FormatAmount\"") > 0);
		assertTrue(commands, commands.indexOf("<DataSource SourceName=\"region_totals\"") > 0);
		String sales = (String) entries.get("sales.xml");
		assertTrue(sales, sales.indexOf("product=\"Green tea\"") > 0 && sales.indexOf("product=\"Cocoa\"") > 0);
		// REGION=North must filter out every South row.
		assertFalse(sales, sales.indexOf("South") > 0);
		String totals = (String) entries.get("region_totals.xml");
		assertTrue(totals, totals.indexOf("total=\"255.25\"") > 0);
	}

	/** A request of a page on this machine, as the engine reads it. */
	private static HttpServletRequest requestFromThisMachine() {
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getName().equals("getServerName") || method.getName().equals("getRemoteAddr"))
							return "127.0.0.1";
						if (method.getName().equals("getServerPort"))
							return Integer.valueOf(webapp.port);
						if (method.getName().equals("getContextPath"))
							return "/maxreports";
						return null;
					}
				});
	}

	@Test
	public void aReportInsertedAgainAfterTheOutputGivesAWholeNewPackage() throws Exception {
		ReportEngine engine = new ReportEngine(requestFromThisMachine(), null);
		ReportParams params = new ReportParams();
		params.putReportparam("REGION", "North");
		params.putReportparam("MINAMOUNT", "100");
		params.putReportparam("REPORT_CONTROL_TITLE", "Sales & costs <North>");
		engine.setParams(params);
		engine.insertReport("SalesByRegion");
		String first = engine.outEncodeData().toString();
		// A second outEncodeData call must give the same text, so producing output does not use up
		// the engine's state.
		assertEquals(first, engine.outEncodeData().toString());

		params.putReportparam("REGION", "South");
		// Inserting again after output must build a whole new package, with only South rows and no
		// North left.
		engine.insertReport("SalesByRegion");
		HashMap entries = WebappServer.unpack(engine.toStringBuffer().toString());
		String sales = (String) entries.get("sales.xml");
		assertTrue(sales, sales.indexOf("region=\"South\"") > 0 && sales.indexOf("North") < 0);
		String commands = (String) entries.get("ReportCommands.xml");
		// Parsed as XML, so the title's & and < are checked after unescaping. The name is looked
		// up in lower case although it was put in upper case.
		NodeList paramElements = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(commands.getBytes())).getElementsByTagName("Param");
		String title = null;
		for (int i = 0; i < paramElements.getLength(); i++)
			if (((Element) paramElements.item(i)).getAttribute("Name").equals("report_control_title"))
				title = ((Element) paramElements.item(i)).getAttribute("Value");
		assertEquals("Sales & costs <North>", title);
	}

	@Test
	public void theReportPageFromAnotherAddressGetsTheTrialError() throws Exception {
		// A request from another address must get only ReportCommands.xml, carrying the error.
		String page = new String(webapp.request("127.0.0.2", "GET", "/report.jsp?report=SalesByRegion&REGION=North", null));
		HashMap entries = WebappServer.unpack(viewerData(page));
		assertEquals(1, entries.size());
		String commands = (String) entries.get("ReportCommands.xml");
		assertTrue(commands, commands.indexOf("ServerError=\"true\"") > 0);
		int start = commands.indexOf("<ErrorMessage>") + "<ErrorMessage>".length();
		// The message is MIME base64 between the ErrorMessage tags.
		String message = new String(java.util.Base64.getMimeDecoder().decode(commands.substring(start, commands.indexOf("</ErrorMessage>"))));
		assertEquals("Error IP address，trial edition only allow visit use ip address:127.0.0.1 !", message);
	}

	@Test
	public void listsUpdatesAndRemovesReports() throws Exception {
		ProjectListService projects = new ProjectListService();
		assertEquals(1, projects.getMaxProjectsList().size());
		assertTrue(projects.getMaxProjectsList().containsKey("Sample"));
		assertNull(projects.getMaxProjectInfo("Nothing"));
		SysReportsListFace reports = projects.getMaxProjectReportsList("Sample");
		HashMap list = reports.getMaxReportsList();
		assertEquals(2, list.size());
		assertTrue(list.containsKey("salesbyregion") && list.containsKey("dailysales"));
		File layout = new File(webapp.root, "WEB-INF/projects/sample/reports/DailySales.yrf");
		// Gives the full path of the layout file under the project's reports folder.
		assertEquals(layout.getPath(), reports.getMaxReportFileName("DailySales"));

		ReportProjectManager.getInstance().findReport("SalesByRegion").setDisplayName("Sales of a region");
		// Writes the changed display name; the reload below proves it was persisted.
		assertTrue(reports.updateMaxReports("Sample"));
		projects.reloadMaxProject("Sample");
		assertEquals("Sales of a region", ReportProjectManager.getInstance().findReport("SalesByRegion").getReportDisplayName());

		ReportsList sample = new ReportsList("Sample");
		assertTrue(sample.removeMaxReport("DailySales"));
		// Removing a report also deletes its layout file.
		assertFalse(layout.exists());
		assertTrue(sample.updateMaxReports());
		projects.reloadMaxProject("Sample");
		assertEquals(1, new ReportsList("Sample").getMaxReportsList().size());
		// A list made without a project name cannot be updated and returns false.
		assertFalse(new ReportsList().updateMaxReports());
	}
}

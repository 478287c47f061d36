package com.calvitro.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvitro.maxdesigner.command.ReportManager2;
import com.calvitro.report.util.ReportInitPathFactory;
import com.calvitro.testsupport.SampleWebapp;
import com.calvitro.testsupport.WebappServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stub.reportserver.ReportServerStub;

/** Commands to the report server, here its stand-in; needs the sample database of db/setup.sh. */
public class ReportCommandClientTest {

	private static HttpServer reportServer;

	@BeforeClass
	public static void start() throws Exception {
		SampleWebapp.loadProjects(SampleWebapp.copy());
		// Port 0 lets the system pick a free port.
		reportServer = ReportServerStub.start("127.0.0.1", 0);
		ReportInitPathFactory.engineHost = "127.0.0.1:" + reportServer.getAddress().getPort();
	}

	@AfterClass
	public static void stop() {
		reportServer.stop(0);
	}

	/** A response that keeps what is written to it and its headers. */
	private static HttpServletResponse response(final ByteArrayOutputStream body, final HashMap headers) {
		final ServletOutputStream out = new ServletOutputStream() {
			public void write(int b) {
				body.write(b);
			}

			// Always ready, so writes never wait for a listener.
			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener listener) {
			}
		};
		return (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(),
				new Class[] { HttpServletResponse.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getName().equals("getOutputStream"))
							return out;
						if (method.getName().equals("setHeader"))
							headers.put(args[0], args[1]);
						if (method.getName().equals("setContentType"))
							headers.put("Content-Type", args[0]);
						return null;
					}
				});
	}

	@Test
	public void anExportComesBackAndIsSavedInTheWorkFolder() throws Exception {
		ReportEngine engine = new ReportEngine(1);
		ReportParams params = new ReportParams();
		params.putReportparam("REGION", "South");
		params.putReportparam("MINAMOUNT", "0");
		engine.setParams(params);
		engine.insertReport("SalesByRegion");

		File work = Files.createTempDirectory("exports").toFile();
		ReportCommandClient client = new ReportCommandClient();
		client.setReportCommand("ExportReport");
		client.setReportName("SalesByRegion");
		// Semicolon-separated key=value pairs; export_filename names the file saved in the work
		// folder.
		client.setReportCommandDesc("export_filename=sales.zip;export_refshexport=1");
		client.setWorkFolder(work.getPath(), true);
		client.setReportCommandBody(engine.outEncodeData());
		assertTrue(client.sendReportCommand());
		assertEquals(2, client.getResultFileType());
		assertEquals(1, client.getResultPageCount());

		File saved = new File(work, "sales.zip");
		byte[] export = Files.readAllBytes(saved.toPath());
		// The saved file must hold exactly the bytes of the command result.
		assertArrayEquals(client.getCommandResultData().toByteArray(), export);
		String sales = (String) WebappServer.unzip(export).get("sales.xml");
		assertTrue(sales, sales.indexOf("product=\"Coffee\"") > 0 && sales.indexOf("region=\"South\"") > 0);

		ByteArrayOutputStream body = new ByteArrayOutputStream();
		HashMap headers = new HashMap();
		client.downloadExportFile(response(body, headers));
		assertEquals("attachment; filename=sales.zip", headers.get("Content-disposition"));
		assertEquals("application/unknown", headers.get("Content-Type"));
		assertArrayEquals(export, body.toByteArray());
	}

	@Test
	public void theLicenceQueryIsRefused() throws Exception {
		ReportCommandClient client = new ReportCommandClient();
		client.setReportCommand("Get_ReportsInfo");
		// This command is expected to fail, leaving commandSucceeded false and the class name
		// empty.
		assertFalse(client.sendReportCommand());

		ReportManager2 licence = ReportManager2.getInstance();
		licence.fetchReportsInfo();
		assertFalse(licence.commandSucceeded);
		assertEquals("", licence.reportClassName);
	}
}

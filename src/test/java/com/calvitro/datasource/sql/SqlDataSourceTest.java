package com.calvitro.datasource.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvitro.engine.ReportParams;
import com.calvitro.maxdesigner.command.ReportProjectManager;
import com.calvitro.maxdesigner.command.ReportWrapper;
import com.calvitro.report.util.ReportInitPathFactory;
import com.calvitro.testsupport.SampleWebapp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Types;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

import org.junit.BeforeClass;
import org.junit.Test;

/** Needs the sample database that db/setup.sh starts. */
public class SqlDataSourceTest {

	@BeforeClass
	public static void loadProjects() throws Exception {
		// Copies the sample web application once and loads its projects for every test in this
		// class.
		SampleWebapp.loadProjects(SampleWebapp.copy());
	}

	/** The data source as ReportEngine.loadReport makes it. */
	static SqlDataSource source(String reportName, int useSource) throws Exception {
		// useSource counts from 1. After the reset, the loop advances useSource - 1 times, so 2
		// moves once, to the second source.
		ReportWrapper report = ReportProjectManager.getInstance().findReport(reportName);
		report.resetUseSourceIndex();
		for (int i = 1; i < useSource; i++)
			report.nextUseSource();
		return new SqlDataSource(report.getProjectName(), report.getUseSourceWrapper());
	}

	static String packet(SqlDataSource source) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(source.SourceDataToXml(out));
		// Decoded with the platform default charset.
		return out.toString();
	}

	static int count(String text, String part) {
		int n = 0;
		// The search resumes at i + 1, so overlapping matches count: count("aaa", "aa") is 2.
		for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1))
			n++;
		return n;
	}

	@Test
	public void queryWithAParameterGivesItsRowsAsADataPacket() throws Exception {
		ReportParams params = new ReportParams();
		params.putReportparam("region", "North");
		SqlDataSource sales = source("SalesByRegion", 1);
		sales.execSQL(params);
		String xml = packet(sales);
		assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"yes\"?><DATAPACKET Version=\"2.0\">"));
		assertTrue(xml, xml.indexOf("<FIELD attrname=\"id\" fieldtype=\"i4\"") >= 0);
		assertTrue(xml, xml.indexOf("<FIELD attrname=\"region\" fieldtype=\"string\" width=\"20\"") >= 0);
		assertTrue(xml, xml.indexOf("<FIELD attrname=\"amount\" fieldtype=\"r8\"") >= 0);
		assertTrue(xml, xml.indexOf("<FIELD attrname=\"sold_on\" fieldtype=\"datetime\"") >= 0);
		assertEquals(xml, 3, count(xml, "<ROW "));
		assertTrue(xml, xml.indexOf("product=\"Green tea\"") >= 0);
		assertTrue(xml, xml.indexOf("amount=\"120.50\"") >= 0);
		assertTrue(xml, xml.indexOf("sold_on=\"2026-12-01\"") >= 0);
		// The region parameter filters the rows, so no South row may appear.
		assertFalse(xml, xml.indexOf("South") >= 0);
		assertTrue(xml.endsWith("</ROWDATA></DATAPACKET>"));
		// SourceToXml describes the source definition, not its rows, and must begin at index 0.
		assertTrue(sales.SourceToXml().toString().indexOf("<DataSource SourceName=\"sales\"") == 0);
	}

	@Test
	public void procedureSourceGivesTheFunctionsRows() throws Exception {
		ReportParams params = new ReportParams();
		// Only MINAMOUNT is set here. Two regions pass the threshold and East does not.
		params.putReportparam("MINAMOUNT", "100");
		SqlDataSource totals = source("SalesByRegion", 2);
		totals.execSQL(params);
		String xml = packet(totals);
		assertEquals(xml, 2, count(xml, "<ROW "));
		assertTrue(xml, xml.indexOf("region=\"North\"") >= 0 && xml.indexOf("total=\"236.25\"") >= 0);
		assertTrue(xml, xml.indexOf("region=\"South\"") >= 0 && xml.indexOf("total=\"255.25\"") >= 0);
		assertFalse(xml, xml.indexOf("East") >= 0);
	}

	@Test
	public void xmlFileAndResultSetFillASourceWithoutADatabase() throws Exception {
		File file = Files.createTempFile("packet", ".xml").toFile();
		FileOutputStream out = new FileOutputStream(file);
		out.write("<DATAPACKET Version=\"2.0\"><ROWDATA><ROW region=\"West\"></ROW></ROWDATA></DATAPACKET>".getBytes());
		out.close();
		SqlDataSource fromFile = source("DailySales", 1);
		fromFile.loadFromXmlFile(file.getPath());
		// Loading from a file counts as executed, with no database involved.
		assertTrue(fromFile.isExecSQL());
		// The packet is written back exactly as read, with no XML header added.
		assertEquals("<DATAPACKET Version=\"2.0\"><ROWDATA><ROW region=\"West\"></ROW></ROWDATA></DATAPACKET>", packet(fromFile));

		CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
		RowSetMetaDataImpl meta = new RowSetMetaDataImpl();
		meta.setColumnCount(2);
		meta.setColumnName(1, "REGION");
		meta.setColumnType(1, Types.VARCHAR);
		// The declared precision is 10, but the expected width below is 13, the length of "Western
		// Isles".
		meta.setPrecision(1, 10);
		meta.setColumnName(2, "TOTAL");
		meta.setColumnType(2, Types.INTEGER);
		rows.setMetaData(meta);
		rows.moveToInsertRow();
		rows.updateString(1, "Western Isles");
		// A null INTEGER value is expected to come out as total="0".
		rows.updateNull(2);
		rows.insertRow();
		rows.moveToCurrentRow();
		rows.beforeFirst();
		SqlDataSource fromRows = source("DailySales", 1);
		fromRows.loadFromResultSet(rows);
		assertTrue(fromRows.isExecSQL());
		String xml = packet(fromRows);
		assertTrue(xml, xml.indexOf("<FIELD attrname=\"region\" fieldtype=\"string\" width=\"13\"") >= 0);
		assertTrue(xml, xml.indexOf("<FIELD attrname=\"total\" fieldtype=\"i4\"") >= 0);
		assertTrue(xml, xml.indexOf("total=\"0\"") >= 0);
		assertEquals(xml, 1, count(xml, "<ROW "));
	}

	@Test
	public void chineseTextLineBreaksAndMarkupReachThePacketAsTheyAre() throws Exception {
		// The bytes are compared exactly: the header, the CRLF, the newline inside the row and the
		// GB2312 text must all come back unchanged.
		byte[] packet = "<?xml version=\"1.0\" encoding=\"GB2312\"?>\r\n<DATAPACKET Version=\"2.0\"><ROWDATA><ROW region=\"西部\"\nproduct=\"茶\"></ROW></ROWDATA></DATAPACKET>"
				.getBytes("GB2312");
		File file = Files.createTempFile("packet", ".xml").toFile();
		Files.write(file.toPath(), packet);
		SqlDataSource fromFile = source("DailySales", 1);
		fromFile.loadFromXmlFile(file.getPath());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		fromFile.SourceDataToXml(out);
		assertArrayEquals(packet, out.toByteArray());

		CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
		RowSetMetaDataImpl meta = new RowSetMetaDataImpl();
		meta.setColumnCount(1);
		meta.setColumnName(1, "REGION");
		meta.setColumnType(1, Types.VARCHAR);
		rows.setMetaData(meta);
		rows.moveToInsertRow();
		rows.updateString(1, "华北 & \"华南\"");
		rows.insertRow();
		rows.moveToCurrentRow();
		rows.beforeFirst();
		SqlDataSource fromRows = source("DailySales", 1);
		fromRows.loadFromResultSet(rows);
		out = new ByteArrayOutputStream();
		fromRows.SourceDataToXml(out);
		// Decoded as GB2312, the encoding the packet header declares.
		String xml = new String(out.toByteArray(), "GB2312");
		// The ampersand and the quotes in the value must be escaped inside the attribute.
		assertTrue(xml, xml.indexOf("region=\"华北 &amp; &quot;华南&quot;\"") >= 0);
	}

	@Test
	public void aMissingConnectionClassGivesTheProgramsError() throws Exception {
		String connectionClass = ReportInitPathFactory.dbConnFactoryClass;
		// This is a static setting shared by all tests, so it is restored in finally.
		ReportInitPathFactory.dbConnFactoryClass = null;
		SqlDataSource sales = source("SalesByRegion", 1);
		try {
			sales.execSQL(new ReportParams());
			fail("ran with no connection class");
		} catch (Exception e) {
			// The message text must match exactly, including its wording.
			assertEquals("There is not active database connect factory,set it in file:sys_report.properties!", e.getMessage());
		} finally {
			ReportInitPathFactory.dbConnFactoryClass = connectionClass;
		}
		// A failed execSQL must leave the source marked as not executed.
		assertFalse(sales.isExecSQL());
	}
}

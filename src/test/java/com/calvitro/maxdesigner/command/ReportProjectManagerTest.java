package com.calvitro.maxdesigner.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvitro.common.xml.binding.ObjectXmlWriter;
import com.calvitro.core.serialization.codec.Base64ObjectCodec;
import com.calvitro.engine.control.autoclass.SysReportsImpl;
import com.calvitro.testsupport.SampleWebapp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class ReportProjectManagerTest {

	private static final String AUTOCLASS = "com.calvitro.engine.control.autoclass";
	private static File root;

	@BeforeClass
	public static void start() throws Exception {
		// The tests work on a copy, so rewriting the project file leaves src/main/webapp
		// untouched.
		root = SampleWebapp.copy();
		// The manager is a singleton shared by all tests in this class, loaded once here.
		SampleWebapp.loadProjects(root);
	}

	@Test
	public void loadsTheSampleProjectsAndReports() throws Exception {
		ReportProjectManager manager = ReportProjectManager.getInstance();
		assertEquals(1, manager.getProjectCount());
		ProjectInfo project = manager.getProject("sample");
		// The project path ends with a separator, so file names are appended to it directly.
		assertEquals(new File(root, "WEB-INF/projects/sample").getPath() + File.separator, project.getPath());

		ReportManager reports = manager.getReportGroup("Sample");
		assertEquals(2, reports.getReportCount());
		ReportWrapper report = manager.findReport("salesbyregion");
		assertEquals("Sales by region", report.getReportDisplayName());
		assertEquals(project.getPath() + "reports" + File.separator + "SalesByRegion.yrf", report.getReportFileName());

		// Params, sources and functions are read through cursors. Each must be reset before its
		// first element is read.
		report.resetParamIndex();
		assertEquals("String", report.getParamWrapper().getTypeName());
		report.resetUseSourceIndex();
		DataSourceAdapter source = report.getUseSourceWrapper();
		assertEquals("sales", source.getLowerSourceName());
		assertTrue(source.getDecodedSourceDesc().indexOf("where region = :REGION") > 0);
		report.nextUseSource();
		source = report.getUseSourceWrapper();
		assertEquals(1, source.getType3());
		source.resetDataParamIndex();
		assertEquals("MINAMOUNT", source.getCurrentParamName());
		// The first and second type codes come from the stored type "1_0_0" checked below.
		assertEquals(1, source.getParamTypeFirstCode());
		assertEquals(0, source.getParamTypeSecondCode());
		report.resetFunctionIndex();
		assertEquals("Formats an amount with two decimals", report.getFunctionWrapper().getFunDescInfo());

		ReportWrapper daily = reports.getReport("DailySales");
		assertEquals(1, daily.getRunMode());
		assertEquals(1, daily.getTimeType2());
		assertEquals(6, daily.getHourNum2());
		assertEquals(0, daily.getMinuteNum2());
		// A manager for a project name that is not loaded still reports version "10".
		assertEquals("10", new ReportManager("none", null).getSysVersion());
		assertEquals("30", manager.getMaxReportCount());
	}

	@Test
	public void aReportDefinitionSurvivesTheCodec() throws Exception {
		Base64ObjectCodec codec = new Base64ObjectCodec();
		SysReportsImpl first = (SysReportsImpl) codec.readObject(new FileInputStream(SampleWebapp.projectFile(root)), AUTOCLASS);
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		assertTrue(codec.writeBase64(first, written));
		SysReportsImpl second = (SysReportsImpl) codec.readObject(new ByteArrayInputStream(written.toByteArray()), AUTOCLASS);
		ObjectXmlWriter writer = new ObjectXmlWriter();
		// Comparing the XML of both objects covers every field, not only the ones asserted below.
		assertEquals(writer.toXml(first), writer.toXml(second));
		assertEquals("probational", second.getProductType());
		// These indexes start at 1. With two reports, index 3 gives null.
		assertEquals("DailySales", second.getReports(1).getReport(2).getName());
		assertEquals(6, second.getReports(1).getReport(2).getRunTimeOperation(1).getHourNum());
		assertEquals("1_0_0", second.getDataSourceSets(1).getDataSource(2).getDataParams(1).getDataParam(1).getType());
		assertEquals("FormatAmount(value)", second.getFunctions(1).getFunction(1).getfunMessage());
		assertNull(second.getReports(1).getReport(3));
	}

	@Test
	public void aCommercialProjectLoadsNoReports() throws Exception {
		Base64ObjectCodec codec = new Base64ObjectCodec();
		File file = SampleWebapp.projectFile(root);
		SysReportsImpl reports = (SysReportsImpl) codec.readObject(new FileInputStream(file), AUTOCLASS);
		// With product type "commercial", the reloaded group holds no reports.
		reports.setProductType("commercial");
		writeProject(codec, reports, file);
		try {
			ReportProjectManager.reloadProject("Sample");
			ReportProjectManager manager = ReportProjectManager.getInstance();
			assertEquals(0, manager.getReportGroup("Sample").getReportCount());
			assertNull(manager.findReport("SalesByRegion"));
		} finally {
			reports.setProductType("probational");
			writeProject(codec, reports, file);
			ReportProjectManager.reloadProject("Sample");
		}
	}

	private static void writeProject(Base64ObjectCodec codec, SysReportsImpl reports, File file) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		assertTrue(codec.writeBase64(reports, out));
		out.close();
	}
}

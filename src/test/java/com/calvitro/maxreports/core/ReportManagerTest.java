package com.calvitro.maxreports.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvitro.maxdesigner.command.ReportProjectManager;
import com.calvitro.maxreport.project.ReportConfig;
import com.calvitro.testsupport.SampleWebapp;

import java.io.File;

import org.junit.Test;

public class ReportManagerTest {

	@Test
	public void loadsTheDefaultProjectAndSavesItBack() throws Exception {
		File root = SampleWebapp.copy();
		// ReportConfig and configDir are set before init and getInstance read them.
		ReportConfig.pathPrefix = root.getPath() + File.separator;
		ReportConfig.configFileName = "WEB-INF/sys_report.properties";
		ReportConfig.getInstance().init();
		ReportProjectManager.configDir = root.getPath() + File.separator;

		ReportManager manager = ReportManager.getInstance();
		assertEquals(2, manager.getReportCount());
		// Report names are stored lower case, and lookup ignores case.
		assertEquals("dailysales", manager.getReport3("DAILYSALES").getReportName());
		assertEquals("salesbyregion", manager.getReport2(0).getReportName());
		assertEquals("Minimum amount", manager.getParam2("minamount").getDisplayName());
		assertEquals("probational", manager.getProductType());

		File project = SampleWebapp.projectFile(root);
		// Setting an old time first lets the check below prove that save rewrote the file.
		project.setLastModified(1000000000000L);
		assertTrue(manager.save(true));
		assertTrue(project.lastModified() > 1000000000000L);
		assertEquals(2, ReportManager.getInstance().getReportCount());
	}
}

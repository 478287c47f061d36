package com.calvitro.report;

import com.calvitro.engine.ReportCommandClient;
import com.calvitro.maxreport.project.TextFileUtil;

import java.io.File;

import stub.sunmisc.BASE64Encoder;

/**
 * Report tools that call on the MaxReports report server.
 */
public class SysReportTool {

	/**
	 * Compiles the data of an autorun report file (.yhp) into the report: the
	 * report server binds the file sent to it, and the bound file it returns
	 * takes the place of the one given.
	 */
	public static void reportAutoBind(String yhpPath) throws Exception {
		File file = new File(yhpPath);
		byte[] data = TextFileUtil.readBytes(yhpPath);
		ReportCommandClient client = new ReportCommandClient();
		client.setReportCommand("ReportAutoBind");
		client.setReportName(file.getName());
		client.setReportCommandDesc("export_filename=" + file.getName());
		client.setWorkFolder(file.getParent(), true);
		client.setReportCommandBody(new BASE64Encoder().encodeBuffer(TextFileUtil.normalizeBytes(data, data.length)));
		if (!client.sendReportCommand())
			throw new Exception("report server can not bind the report:" + yhpPath);
	}
}

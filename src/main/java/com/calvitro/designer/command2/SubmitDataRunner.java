/*
 * Decodes a received command payload into a report submit-data object and passes it to a handler
 * class named by configuration, leaving the response bytes in resultData. loadSubmitData must run
 * before run: it fills the shared command wrapper, extracts the "SubmitData" entry and decodes it.
 * On failure it records an error message and clears submitDataImpl. run then either returns the
 * wrapper's error response, or creates the configured class and hands it the submitter, the
 * wrapper and the named report. It finally collects whatever the handler wrote into the wrapper.
 */
package com.calvitro.designer.command2;

import com.calvitro.codec.io.cache.ObjectCodec;
import com.calvitro.report.command2.ReportSubmitter;
import com.calvitro.report.command2.ProjectReportList;
import com.calvitro.app.logging.ReportLog;
import com.calvitro.engine.control.autoclass.ReportSubmitDataImpl;
import com.calvitro.report.ReportSubmitDataUserExpand;
import com.calvitro.report.SysReportSubmitFace;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * 运行一个提交数据的后处理类
 * 
 */
public class SubmitDataRunner {

	private ReportSubmitDataImpl submitDataImpl = null;

	/**
	 * Stays null if the configured class is not a ReportSubmitDataUserExpand, or if building the
	 * response throws.
	 */
	public ByteArrayOutputStream resultData = null;

	/**
	 * Shared by loading and running: it holds the incoming entries first and the outgoing message
	 * and result afterwards.
	 */
	private MaxDesignerCommandWrapper commandData = new MaxDesignerCommandWrapper();

	/**
	 * 装载提交数据。
	 */
	public void loadSubmitData(ByteArrayOutputStream byteSubmitData) {
		try {
			this.commandData.clearCommandData();
			this.commandData.loadRecieveCommandData(byteSubmitData);
			ByteArrayOutputStream submitData = this.commandData
					.getFileData("SubmitData");
			ByteArrayInputStream inputStream = new ByteArrayInputStream(
					submitData.toByteArray());
			ObjectCodec objectCodec = new ObjectCodec();
			// Package name the codec uses to resolve the classes it decodes.
			String packk = "com.calvitro.engine.control.autoclass";
			this.submitDataImpl = (ReportSubmitDataImpl) objectCodec
					.readPlainObjectFromStream(inputStream, packk);
		} catch (Exception e) {
			try {
				this.commandData.setCommandMessage(true,
						"error:load submitdata error!");
				this.commandData.setCommandResult(false);
			} catch (Exception ex) {
			}
			this.submitDataImpl = null;
		}
	}

	public void run() {
		// Reached when loading failed, so the response carries the error message set in
		// loadSubmitData.
		if (this.submitDataImpl == null) {
			try {
				this.resultData = this.commandData.resultCommandData();
			} catch (Exception ex) {
			}
			return;
		}
		SysReportSubmitFace SubmitData = new ReportSubmitter(submitDataImpl);
		ReportSubmitDataUserExpand ReportDataSubmit = null;
		try {
			String callClass = ReportInitPathFactory.submitDataClass;
			if (ReportLog.debug) {
				ReportLog.logMessage("Accessorial class of report submit data:"
						+ callClass);
			}
			Class clazz = Class.forName(callClass);
			Object instance = clazz.newInstance();
			if (instance instanceof ReportSubmitDataUserExpand) {
				ReportDataSubmit = (ReportSubmitDataUserExpand) instance;
			}
			// Returns without setting resultData.
			if (ReportDataSubmit == null) {
				return;
			}
			
			// Drops the loaded request entries so the handler writes into an empty response.
			this.commandData.clearCommandData();
			
			ReportDataSubmit.SubmitData = SubmitData;
			ReportDataSubmit.commandWrapper = this.commandData;

			// 获得报表实体。
			ProjectReportList reportList = new ProjectReportList();
			ReportDataSubmit.SubmitReport = reportList
					.getMaxReport(SubmitData.getSubmitReportName());

			// The handler reports its message and result through commandWrapper, and the next line
			// reads them back.
			ReportDataSubmit.DoReportSubmitData();
			
			this.resultData = this.commandData.resultCommandData();
		} catch (Exception ex) {
			ReportLog.logMessage("Accessorial class of report submit data error:" + ex);
			try {
				this.commandData.setCommandMessage(true,
						"error:report submit data error!");
				this.commandData.setCommandResult(false);
				this.resultData = this.commandData.resultCommandData();
			} catch (Exception ex2) {
			}
		}
	}

}

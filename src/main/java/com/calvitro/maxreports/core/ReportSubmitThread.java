/*
 * Runs one report submission on its own thread: loadSubmitDataImpl must be called before start,
 * then run wraps that data in a cursor, builds the configured handler reflectively, gives it the
 * data and the report found by name, and calls its submit method. Failures are logged, not thrown.
 */
package com.calvitro.maxreports.core;

import com.calvitro.maxreports.util.ReportLog;
import com.calvitro.maxreports.web.MaxReportService;
import com.calvitro.maxreports.web.ReportSubmitCursor;
import com.calvitro.objects.codec.SecureObjectCodec;
import com.calvitro.engine.control.autoclass.ReportSubmitDataImpl;
import com.calvitro.report.ReportSubmitDataUserExpand;
import com.calvitro.report.SysReportInfo;
import com.calvitro.report.SysReportSubmitFace;
import com.calvitro.report.util.ReportInitPathFactory;

/*
 * 报表提交线程
 * 
 */

public class ReportSubmitThread extends java.lang.Thread {

	private ReportSubmitDataImpl submitDataImpl = null;

	/**
	 * 从输入流加载报表提交数据，失败时置为空
	 */
	public void loadSubmitDataImpl(java.io.InputStream inStream) {

		SecureObjectCodec objectCodec = new SecureObjectCodec();
		try {
			submitDataImpl = (ReportSubmitDataImpl) objectCodec.loadFromStream(inStream, "com.calvitro.engine.control.autoclass");
		}
		catch (Exception e) {
			// Any decode failure leaves the field null, and run still wraps that null in the
			// cursor.
			submitDataImpl = null;
		}

	}

	public void run() {
		//读取需要的报表数据
		SysReportSubmitFace SubmitData = new ReportSubmitCursor(submitDataImpl);
		ReportSubmitDataUserExpand impl = null;
		try {

			String className = ReportInitPathFactory.submitDataClassName; //数据支持类名称

			if (ReportLog.levelThreeEnabled) {

				ReportLog.printMaxReport("报表提交数据支持类：" + className);

			}

			// The class needs an accessible no-argument constructor; lookup or creation failures
			// end in the catch below.
			Class cla = Class.forName(className);
			Object obj = cla.newInstance();

			if (obj instanceof ReportSubmitDataUserExpand) {

				impl = (ReportSubmitDataUserExpand) obj;

			}

			// A class of another type ends the thread here without any log.
			if (impl == null) {

				return;

			}

			impl.SubmitData = SubmitData;

			// 需要传递提交报表的名称

			MaxReportService service = new MaxReportService();

			SysReportInfo sysReport = service.getMaxReport(SubmitData.getSubmitReportName());

			impl.SubmitReport = sysReport;

			impl.DoReportSubmitData();

		}
		catch (Exception e) {

			ReportLog.printMaxReport("报表提交数据支持类错误：" + e);

		}

	}

}

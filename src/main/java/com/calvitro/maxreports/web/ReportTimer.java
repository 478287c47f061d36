/*
 * Poll callback that checks every configured report on each tick and starts a new ReportRunner
 * thread for each report whose isDue is true.
 */
package com.calvitro.maxreports.web;

import com.calvitro.maxreports.core.ReportAutoRunner;
import com.calvitro.maxreports.core.ReportManager;
import com.calvitro.maxreports.scheduler.PollListener;
import com.calvitro.maxreports.scheduler.PollThread;
import com.calvitro.maxreports.util.ReportLog;

/**
 * 定时运行报表服务
 */
public class ReportTimer implements PollListener {
    @Override
	public void onPoll(PollThread thread) {
		ReportManager reportManager = ReportManager.getInstance();
		ReportAutoRunner rr = null;
		// A failure on one index is logged and does not stop checks of the remaining reports.
		for (int i = 0; i <= reportManager.getReportCount() - 1; i++) {
			try {
				rr = reportManager.getReport2(i);
				if (rr != null) {
					if (rr.isDue()) { // 处理时间到的报表
						if (ReportLog.levelTwoEnabled)
							ReportLog.printMaxReport("准备定时运行报表："
									+ rr.getReportName());
						// 线程启动
						ReportRunner runThread = new ReportRunner(rr);
						// Each due report runs on its own thread, so a slow report does not delay
						// this poll loop.
						runThread.start(); // 运行线程
					}
				}
			} catch (Exception e) {
				ReportLog.printMaxReport("定时运行报表错误：" + e);
			}
		}
	}
}

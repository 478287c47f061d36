package example;

import com.calvitro.report.DBConnFace;
import com.calvitro.report.ReportSubmitDataUserExpand;
import com.calvitro.report.SysReportSubmit;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * The integrator's submit class of the README's example, named by REPORTSUBMIT_EXPAND:
 * it writes every field of every submitted row to the table sales_submit and answers
 * the viewer through SysReportSubmit.
 */
public class SampleReportSubmit extends ReportSubmitDataUserExpand {

	public void DoReportSubmitData() throws Exception {
		SysReportSubmit reply = new SysReportSubmit();
		reply.submitCommand = commandAdapter;
		DBConnFace connections = new SampleDbConnection();
		Connection conn = connections.getConnection("default");
		int rows = 0;
		try {
			PreparedStatement insert = conn.prepareStatement("insert into sales_submit"
					+ " (report_name, key_value, field_name, field_value) values (?, ?, ?, ?)");
			for (SubmitData.FistSubmitData(); SubmitData.HasmoreSubmitData(); SubmitData.NextSubmitData()) {
				Object[] fields = SubmitData.getSubmitDataFields();
				for (int i = 0; i < fields.length; i++) {
					insert.setString(1, SubmitData.getSubmitReportName());
					insert.setString(2, SubmitData.getSubmitDataKey());
					insert.setString(3, (String) fields[i]);
					insert.setString(4, SubmitData.getSubmitDataValue((String) fields[i]));
					insert.executeUpdate();
				}
				rows++;
			}
			insert.close();
		} finally {
			connections.freeConnection("default", conn);
		}
		reply.setReportSubmitResult(true);
		reply.setReportSubmitMessage(false, rows + " rows saved");
		reply.setReportSubmitParam("Report_Control_SubmitInfo", Boolean.TRUE);
	}
}

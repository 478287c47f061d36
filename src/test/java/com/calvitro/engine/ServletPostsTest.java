package com.calvitro.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvitro.core.serialization.codec.Base64ObjectCodec;
import com.calvitro.engine.control.autoclass.ReportChangeInfoImpl;
import com.calvitro.maxdesigner.command.MaxDesignerCommandAdapter;
import com.calvitro.maxdesigner.command.ReportManager2;
import com.calvitro.maxreport.project.LicenseChecker;
import com.calvitro.testsupport.ViewerPost;
import com.calvitro.testsupport.WebappServer;

import example.SampleDbConnection;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The servlets' POSTs in the sample web application; needs the sample database of db/setup.sh. */
public class ServletPostsTest {

	private static final String AUTOCLASS = "com.calvitro.engine.control.autoclass";
	private static WebappServer webapp;

	@BeforeClass
	public static void start() throws Exception {
		webapp = new WebappServer();
	}

	@AfterClass
	public static void stop() throws Exception {
		webapp.stop();
	}

	@Test
	public void aSubmitReachesTheSubmitClassAndItsReplyComesBack() throws Exception {
		String key = "k" + System.currentTimeMillis();
		String submitData = "<ReportSubmitData ReportName=\"SalesByRegion\">"
				+ "<SubmitKey KeyValue=\"" + key + "-1\"><SubmitValue FieldName=\"amount\" FieldValue=\"130.00\"/>"
				+ "<SubmitValue FieldName=\"product\" FieldValue=\"Green tea\"/></SubmitKey>"
				+ "<SubmitKey KeyValue=\"" + key + "-2\"><SubmitValue FieldName=\"amount\" FieldValue=\"85.00\"/></SubmitKey>"
				+ "</ReportSubmitData>";
		byte[] reply = webapp.request("127.0.0.1", "POST", "/ReportSubmitServlet",
				ViewerPost.command("ReportSubmitData", "SubmitData", submitData).toByteArray());
		ByteArrayOutputStream replyData = new ByteArrayOutputStream();
		replyData.write(reply);
		MaxDesignerCommandAdapter answer = new MaxDesignerCommandAdapter();
		answer.loadRecieveCommandData(replyData);
		assertEquals("ReportSubmitData", answer.getCommand());
		assertTrue(answer.getCommandResult());
		assertEquals("2 rows saved", answer.getCommandMessage());
		assertEquals(Boolean.TRUE, answer.getCommandParamValue("Report_Control_SubmitInfo"));

		Connection conn = new SampleDbConnection().getConnection("default");
		PreparedStatement query = conn.prepareStatement("select report_name, key_value, field_name, field_value"
				+ " from sales_submit where key_value like ? order by key_value, field_name");
		query.setString(1, key + "-%");
		ResultSet rows = query.executeQuery();
		StringBuffer saved = new StringBuffer();
		while (rows.next())
			saved.append(rows.getString(1)).append(' ').append(rows.getString(2).substring(key.length()))
					.append(' ').append(rows.getString(3)).append('=').append(rows.getString(4)).append(';');
		conn.close();
		assertEquals("SalesByRegion -1 amount=130.00;SalesByRegion -1 product=Green tea;SalesByRegion -2 amount=85.00;",
				saved.toString());
	}

	@Test
	public void aSubmitWithoutItsDataGetsTheLoadError() throws Exception {
		byte[] reply = webapp.request("127.0.0.1", "POST", "/ReportSubmitServlet",
				ViewerPost.command("ReportSubmitData", "OtherData", "<ReportSubmitData/>").toByteArray());
		ByteArrayOutputStream replyData = new ByteArrayOutputStream();
		replyData.write(reply);
		MaxDesignerCommandAdapter answer = new MaxDesignerCommandAdapter();
		answer.loadRecieveCommandData(replyData);
		assertFalse(answer.getCommandResult());
		assertEquals("error:load submitdata error!", answer.getCommandMessage());
	}

	@Test
	public void aSubmitTheSubmitClassFailsOnGetsAnError() throws Exception {
		StringBuffer note = new StringBuffer();
		for (int i = 0; i < 30; i++)
			note.append("Delivered late. ");
		String submitData = "<ReportSubmitData ReportName=\"SalesByRegion\"><SubmitKey KeyValue=\"k-long\">"
				+ "<SubmitValue FieldName=\"note\" FieldValue=\"" + note + "\"/></SubmitKey></ReportSubmitData>";
		byte[] reply = webapp.request("127.0.0.1", "POST", "/ReportSubmitServlet",
				ViewerPost.command("ReportSubmitData", "SubmitData", submitData).toByteArray());
		ByteArrayOutputStream replyData = new ByteArrayOutputStream();
		replyData.write(reply);
		MaxDesignerCommandAdapter answer = new MaxDesignerCommandAdapter();
		answer.loadRecieveCommandData(replyData);
		assertFalse(answer.getCommandResult());
		assertEquals("error:report submit data error!", answer.getCommandMessage());
	}

	@Test
	public void aPostThatIsNoSubmitGetsNoReply() throws Exception {
		assertEquals(0, webapp.request("127.0.0.1", "POST", "/ReportSubmitServlet", "no command".getBytes()).length);
	}

	@Test
	public void theLicenceCallbackAnswersThePostedRecordReEncoded() throws Exception {
		assertEquals(0, webapp.request("127.0.0.1", "POST", "/ReportServlet", "no licence record".getBytes()).length);

		StringBuffer record = new StringBuffer();
		for (int i = 0; i < LicenseChecker.encodedStringsB.length; i++)
			record.append(LicenseChecker.encodedStringsB[i]);
		byte[] reply = webapp.request("127.0.0.1", "POST", "/ReportServlet", record.toString().getBytes());
		Base64ObjectCodec codec = new Base64ObjectCodec();
		ReportChangeInfoImpl posted = (ReportChangeInfoImpl) codec.readObject(record.toString(), AUTOCLASS);
		ReportChangeInfoImpl answered = (ReportChangeInfoImpl) codec.readObject(new String(reply), AUTOCLASS);
		assertEquals(4539, answered.getMaxReports(1).getReportState());
		assertEquals(posted.getMaxReports(1).getreportDesc(), answered.getMaxReports(1).getreportDesc());
		assertEquals(posted.getServerNumber(), answered.getServerNumber());
		assertEquals((4539 + 100) * 2, ReportManager2.getInstance().resultCode);
	}
}

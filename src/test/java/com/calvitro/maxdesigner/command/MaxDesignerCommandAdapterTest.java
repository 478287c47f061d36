package com.calvitro.maxdesigner.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvitro.testsupport.ViewerPost;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class MaxDesignerCommandAdapterTest {

	@Test
	public void carriesACommandThroughItsTransfer() throws Exception {
		MaxDesignerCommandAdapter received = new MaxDesignerCommandAdapter();
		// ViewerPost gives the ByteArrayOutputStream that loadRecieveCommandData reads.
		received.loadRecieveCommandData(ViewerPost.command("ReportSubmitData", "SubmitData", "<ReportSubmitData/>"));
		assertEquals("ReportSubmitData", received.getCommand());
		// The block was posted as "SubmitData", so file keys are matched regardless of case.
		assertEquals("<ReportSubmitData/>", received.getFileData("submitdata").toString());

		received.setCommandResult(true);
		received.setCommandMessage(true, "3 rows saved");
		received.setCommandParamValue("Report_Control_SubmitInfo", Boolean.TRUE);
		received.setCommandParamValue("rows", Integer.valueOf(3));
		received.setCommandParamValue("region", "North");
		received.addFileData("Report_Control_SubmitRefshData", "refreshed".getBytes());

		MaxDesignerCommandAdapter reply = new MaxDesignerCommandAdapter();
		// resultCommandData is fed into a fresh adapter, so this checks the whole round trip.
		reply.loadRecieveCommandData(received.resultCommandData());
		assertEquals("ReportSubmitData", reply.getCommand());
		assertTrue(reply.getCommandResult());
		assertEquals("3 rows saved", reply.getCommandMessage());
		// Parameter names are matched regardless of case as well.
		assertEquals(Boolean.TRUE, reply.getCommandParamValue("report_control_submitinfo"));
		assertEquals(Integer.valueOf(3), reply.getCommandParamValue("ROWS"));
		assertEquals("North", reply.getCommandParamValue("region"));
		assertEquals("refreshed", reply.getFileData("Report_Control_SubmitRefshData").toString());
		// The file block loaded at the start is carried into the reply.
		assertEquals("<ReportSubmitData/>", reply.getFileData("SubmitData").toString());

		// Clearing resets the result to false and drops the parameters. A missing name throws "no
		// param:" followed by the name.
		reply.clearCommandData();
		assertFalse(reply.getCommandResult());
		try {
			reply.getCommandParamValue("rows");
			fail("a cleared command kept its parameters");
		} catch (Exception e) {
			assertEquals("no param:rows", e.getMessage());
		}
	}

	@Test
	public void refusesDataWithNoCommand() throws Exception {
		MaxDesignerCommandAdapter adapter = new MaxDesignerCommandAdapter();
		try {
			// A stream with no bytes is refused before any decoding.
			adapter.loadRecieveCommandData(new ByteArrayOutputStream());
			fail("empty command data was taken");
		} catch (Exception e) {
			assertEquals("max designer command error,command data is empty.", e.getMessage());
		}
		ByteArrayOutputStream notACommand = new ByteArrayOutputStream();
		// The header here is not a command header, even though the file block after it is well
		// formed.
		notACommand.write("bm90IHhtbA==@[<Data=x>$eA==]@".getBytes());
		try {
			adapter.loadRecieveCommandData(notACommand);
			fail("a header that is no command was taken");
		} catch (Exception e) {
			assertTrue(e.getMessage().startsWith("max designer command error,can not load command."));
		}
	}
}

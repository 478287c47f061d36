/*
 * Decodes a submitted report command, rebuilds its submit data object from a Base64-encoded entry,
 * and hands it to a configurable class that processes it and writes a reply. loadSubmitData must
 * be called before run. It stores the decoded object in submitDataImpl, or stores null after
 * recording an error on commandData. run then either returns that error reply, or builds the class
 * named by ReportInitPathFactory.accessorialClassName, gives it the submit data, the command
 * adapter and the named report, and calls DoReportSubmitData; the encoded reply ends up in
 * resultData.
 */
package com.calvitro.maxdesigner.command;

import com.calvitro.core.serialization.codec.Base64ObjectCodec;
import com.calvitro.maxreport.log.ReportLogger;
import com.calvitro.engine.ReportSubmitAdapter;
import com.calvitro.engine.ReportsList;
import com.calvitro.engine.control.autoclass.ReportSubmitDataImpl;
import com.calvitro.report.ReportSubmitDataUserExpand;
import com.calvitro.report.SysReportSubmitFace;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class ReportSubmitHandler {
    /**
     * Decoded submit data set by loadSubmitData; null means decoding failed or nothing was loaded,
     * so run returns only the error reply.
     */
    private ReportSubmitDataImpl submitDataImpl = null;
    /**
     * 报表生成返回的数据。
     */
    public ByteArrayOutputStream resultData = null;

    /**
     * Shared by both methods: it parses the incoming command, holds messages and result flags, and
     * is passed to the handling class so its output becomes the reply.
     */
    private MaxDesignerCommandAdapter commandData = new MaxDesignerCommandAdapter();

    public void loadSubmitData(ByteArrayOutputStream submitData1) {
        try {
            // Cleared first so entries from an earlier command do not mix with this one.
            commandData.clearCommandData();
            commandData.loadRecieveCommandData(submitData1);
            // The payload is the entry named "SubmitData"; an absent entry or a read failure lands
            // in the catch block.
            ByteArrayOutputStream submitData = commandData.getFileData("SubmitData");
            ByteArrayInputStream tmpin = new ByteArrayInputStream(submitData.toByteArray());

            Base64ObjectCodec oCodec = new Base64ObjectCodec();
            // The package name passed to the codec scopes the classes it reads; the cast throws
            // into the catch block if another type comes back.
            this.submitDataImpl = (ReportSubmitDataImpl)
                oCodec.readObjectFromStream(tmpin, "com.calvitro.engine.control.autoclass");

        } catch (Exception exx) {
            try {
                commandData.setCommandMessage(true, "error:load submitdata error!");
                commandData.setCommandResult(false);
            } catch (Exception ex) {
            }
            // Reset so run takes the error path instead of reusing an older object.
            this.submitDataImpl = null;
            return;
        }

    }

    public void run() {
        if (this.submitDataImpl == null) {
            try {
                // Returns what loadSubmitData recorded, normally the load error message with a
                // false result.
                this.resultData = commandData.resultCommandData();
            } catch (Exception ex) {
            }
            return;
        }
        SysReportSubmitFace SubmitData = new ReportSubmitAdapter(this.
                                     submitDataImpl);
                                 ReportSubmitDataUserExpand UserReportSubmitData = null;

                                 try {
                                     String className = ReportInitPathFactory.
                                         accessorialClassName;
                                     if (ReportLogger.levelThreeEnabled) {
                                         ReportLogger.printReport(
                                                 "Accessorial class of report submit data:" +
                                                 className);
                                     }
                                     // Loaded by reflection so the handling class is chosen by
                                     // configuration; newInstance needs an accessible no-argument
                                     // constructor.
                                     Class accessorialclass = Class.forName(
                                             className);
                                     Object oo = accessorialclass.newInstance();
                                     if (oo instanceof ReportSubmitDataUserExpand) {
                                         UserReportSubmitData = (
                                                 ReportSubmitDataUserExpand) oo;
                                     }
                                     if (UserReportSubmitData == null) {
                                         return;
                                     }

                                     // Cleared again so the reply holds only what
                                     // DoReportSubmitData writes, not the parsed request.
                                     commandData.
                                             clearCommandData();

                                     UserReportSubmitData.SubmitData = SubmitData;
                                     UserReportSubmitData.
                                             commandAdapter = commandData;

                                     ReportsList dd = new ReportsList();
                                     // The target report is looked up by the name carried in the
                                     // submit data.
                                     UserReportSubmitData.SubmitReport = dd.
                                             getMaxReport(SubmitData.
                                             getSubmitReportName());

                                     UserReportSubmitData.DoReportSubmitData();

                                     // Collected after DoReportSubmitData so the reply includes
                                     // every message and result it set.
                                     this.resultData = commandData.
                                             resultCommandData();

                                 } catch (Exception ex) {
                                     ReportLogger.printReport(
                                             "Accessorial class of report submit data error:" +
                                             ex);
                                     try {
                                         // Any failure in loading the class, looking up the report
                                         // or processing becomes a generic error reply with a
                                         // false result; a failure while building that reply is
                                         // ignored and leaves resultData unchanged.
                                         commandData.setCommandMessage(true, "error:report submit data error!");
                                         commandData.setCommandResult(false);
                                         this.resultData = commandData.resultCommandData();
                                     } catch (Exception ex2) {
                                     }
                                 }


    }
}

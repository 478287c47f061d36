/*
 * Loads report submit data from a Base64-encoded XML stream and passes it to a configurable
 * extension class. loadSubmitData must be called before run, otherwise run wraps a null rsd. run
 * instantiates the class named in ReportInitPathFactory.submitDataExpandClassName, injects the
 * submit data and the named report, then calls DoReportSubmitData.
 */
package com.calvitro.Oo00000O00OO0o00000ooO.project;

import com.calvitro.engine.log.ReportLogger;
import com.calvitro.Oo00000O00OO0o00000ooO.Oo0oO000OOo00OOo00o0OO.codec.Base64Codec;
import com.calvitro.Oo00000O00OO0o00000ooO.reportengine.MaxReportsManager;
import com.calvitro.Oo00000O00OO0o00000ooO.reportengine.ReportSubmitAdapter;
import com.calvitro.engine.control.autoclass.ReportSubmitDataImpl;
import com.calvitro.report.ReportSubmitDataUserExpand;
import com.calvitro.report.SysReportSubmitFace;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.InputStream;

public class ReportSubmitRunner {
	private ReportSubmitDataImpl rsd = null;

	public void loadSubmitData(InputStream in){
               Base64Codec codec = new Base64Codec();
               try{
                  // The codec returns null instead of throwing on bad input; a result of another
                  // type makes the cast fail, and the catch also leaves rsd null.
                  rsd = (ReportSubmitDataImpl) codec.deserializeBase64Stream(
                      in, "com.calvitro.engine.control.autoclass");
               }catch(Exception e){
                  rsd = null;
               }
       }

         public void run() {

		SysReportSubmitFace SubmitData = new ReportSubmitAdapter(rsd);


		ReportSubmitDataUserExpand submitDataUserExpandSourceImpl = null;

		try{

			String realClassName =
					ReportInitPathFactory.
					submitDataExpandClassName;

			if (ReportLogger.isFullEnabled)
				ReportLogger.
						writeReport("Accessorial class of report submit data:" +
								realClassName);

			// The configured class needs a public no-argument constructor; a load or instantiation
			// failure is logged by the catch below.
			Object o = Class.forName(realClassName).newInstance();
			if (o instanceof ReportSubmitDataUserExpand){
				submitDataUserExpandSourceImpl = (ReportSubmitDataUserExpand) o;
			}else{
				// A class of the wrong type ends the run silently, without logging.
				return;
			}

			submitDataUserExpandSourceImpl.SubmitData = SubmitData;

			MaxReportsManager maxReportsmanager = new MaxReportsManager();
			submitDataUserExpandSourceImpl.SubmitReport =
					maxReportsmanager.getMaxReport(SubmitData.getSubmitReportName());

			// The extension fields must be assigned before this call, since it reads the data and
			// report injected above.
			submitDataUserExpandSourceImpl.DoReportSubmitData();

		}catch(Exception e){
			ReportLogger.
					writeReport(
					"Accessorial class of report submit data error:" +
					e);
		}

        }
}

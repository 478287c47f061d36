/*
 * Handles report submission over POST. processRequest reads the whole request body into memory and
 * gives it to a ReportRunner as a byte-array stream, then runs the runner. The response gets no
 * body; its output stream is only closed.
 */
package com.calvitro.report.command;

import com.calvitro.Oo0O0oo0Oo000oOooo0Oo0.reports.ReportRunner;
import com.calvitro.report.SysReportSubmit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 报表提交，生成服务器本地报表servlet
 *
 */

public class ReportSubmitServlet extends HttpServlet {

    public ReportSubmitServlet() {
    }

    public void init() throws ServletException {
        SysReportSubmit sysreport = new SysReportSubmit();
        String sname = sysreport.toString();
    }

    public void doGet(HttpServletRequest req, HttpServletResponse resp) {
    }

    public void doPost(HttpServletRequest req, HttpServletResponse resp) {
        this.processRequest(req, resp);
    }

    public void processRequest(HttpServletRequest request,
                               HttpServletResponse response) {
        try {
            ServletOutputStream out = response.getOutputStream();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ServletInputStream ris = request.getInputStream();

            // Reads in 1024-byte chunks until -1, so a 2500-byte body arrives as reads of 1024,
            // 1024 and 452 bytes, all appended to baos.
            byte[] bodyb = new byte[1024];
            int rc = 0;
            while ( (rc = ris.read(bodyb)) != -1) {
                baos.write(bodyb, 0, rc);
            }

            try {


                // The buffered body is wrapped in a memory stream, so the runner reads the
                // complete body rather than the live socket.
                ByteArrayInputStream bais = new ByteArrayInputStream(baos.
                        toByteArray());

                ReportRunner rrunner = new ReportRunner();
                rrunner.setInputStream(bais);

                bais.close();
                rrunner.run();

            } catch (Exception ex) {
                // Exceptions from the runner are swallowed, so control still reaches the close of
                // the response below.
                ;
            }

            // Closing with nothing written sends an empty body. An IOException while reading the
            // request jumps past this close.
            out.close();
        } catch (IOException e) {
        }
    }

}

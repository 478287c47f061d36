/*
 * Servlet that reads a POST body whole, hands it to a ReportRequestParser to parse and run, and
 * writes the parser's result buffer back as the response. GET requests produce no output.
 */
package com.calvitro.maxreports.project;

import com.calvitro.Oo0O0OOO0o0000o0o0oo00.report.ReportRequestParser;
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

public class ReportSubmitServlet extends HttpServlet {
    public void init() throws ServletException {
        SysReportSubmit dd = new SysReportSubmit();
        dd.toString();
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res) {
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res) {
        processRequest(req, res);
    }

    public void processRequest(HttpServletRequest req,
                               HttpServletResponse res) {
        try {
            ServletOutputStream sos = res.getOutputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            //首先接收请求内容
            ServletInputStream in = req.getInputStream();
            // The body is collected in 1024-byte chunks so the parser receives one complete byte
            // array.
            byte[] bs = new byte[1024];
            int size = 0;
            while ((size = in.read(bs)) != -1) {
                out.write(bs, 0, size);
            }

            //解析请求
            try {
                ByteArrayInputStream bi = new ByteArrayInputStream(out.toByteArray());
                ReportRequestParser sa = new ReportRequestParser();
                sa.parse(bi);
                bi.close();
                // run is called only after parse has consumed the stream; its result field then
                // replaces the buffer that held the request body.
                sa.run();
                out = sa.result;

                // A null result, or an exception anywhere in parsing or running, leaves the
                // response body empty.
                if (out != null) {
                    sos.write(out.toByteArray());
                }
            } catch (Exception ex) {
            }
        } catch (IOException ex) {
        }
    }
}

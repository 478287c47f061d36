/*
 * Builds a reply command through DesignerCommand: the constructor loads a fixed template into it,
 * the setters put a result flag, a message and named parameter values into that same command, and
 * getResultCommandData returns the assembled data.
 */
package com.calvitro.maxreports.project;

import com.calvitro.Oo0O0OOO0o0000o0o0oo00.report.DesignerCommand;

import java.io.ByteArrayOutputStream;

public class ReportSubmitter {
    private String commandTemplate = "PT55bG0hd2RzcmhubzwjMC8xIyFkb2JuZWhvZjwjRkMzMjAzIyE+PwwLPUxgeVVzckJubGxgb2UhQm5sbGBvZTwjU2RxbnN1UnRjbGh1RWB1YCMhQm5sbGBvZVNkcnRtdTwjVXN0ZCM/DAshIT1CbmxsYG9lUWBzYGxyPwwLISEhIT1CbmxsYG9lUWBzYGwhUWBzYGxPYGxkPCNTZHFuc3VeQm5vdXNubV5SdGNsaHVIb2duIyFRYHNgbFV4cWQ8IzIjP1VzdGQ9LkJubGxgb2VRYHNgbD8MCyEhPS5CbmxsYG9lUWBzYGxyPwwLISE9Qm5sbGBvZUxkcnJgZmQhT2RkZVJpbnY8I0dgbXJkIy4/DAs9LkxgeVVzckJubGxgb2U/";

    private DesignerCommand submitter = null;

    public ReportSubmitter() {
        submitter = new DesignerCommand();
        submitter.useAltLoader=true;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            // The template's bytes, in the platform default charset, reach the command through an
            // in-memory buffer; any failure is ignored, so the object is still built if loading
            // failed.
            buf.write(commandTemplate.getBytes());
            submitter.loadRecieveCommandData(buf);
        } catch (Exception e) {
        }
    }

    /**
     * 设置返回命令的公共数据信息
     *
     * @param bResult boolean
     */
    public void setReportSubmitResult(boolean bResult) {
        try {
            // Errors from the command are swallowed here and in the other setters, so a failed set
            // leaves no trace.
            submitter.setCommandResult(bResult);
        } catch (Exception e) {
        }
    }

    /**
     * 设置返回命令的公共数据信息
     *
     * @param bResult boolean
     * @param sMsg    java.lang.String
     */
    public void setReportSubmitMessage(boolean bResult, String sMsg) {
        try {
            submitter.setCommandMessage(bResult, sMsg);
        } catch (Exception e) {
        }
    }


    /**
     * 设置返回命令的私有数据信息
     *
     * @param sParamName java.lang.String
     * @param oParamv    java.lang.Object
     */
    public void setReportSubmitParam(String sParamName, Object oParamv) {
        try {
            submitter.setCommandParamValue(sParamName, oParamv);

        } catch (Exception e) {
        }
    }

    public ByteArrayOutputStream getResultCommandData() {
        try {
            // Returns null instead of throwing when the data cannot be produced.
            return submitter.resultCommandData();
        } catch (Exception e) {
            return null;
        }
    }
}

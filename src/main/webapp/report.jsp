<%@ page import="com.calvitro.engine.ReportEngine, com.calvitro.engine.ReportParams" %><%
	// The integrator's report page of the README's example: report.jsp?report=SalesByRegion&REGION=North&MINAMOUNT=100
	ReportEngine engine = new ReportEngine(request, response);
	ReportParams params = new ReportParams();
	params.initRequestParams(request);
	engine.setParams(params);
	engine.insertReport(request.getParameter("report"));
	engine.BindReports();
	engine.outEncodeData();
	out.print(engine.getoutHtmlFileData().toString());
%>

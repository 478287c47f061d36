package stub.reportserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Stand-in for the MaxReports report server, the Windows print and export renderer and
 * licence server that takes commands posted to http://REPORT_TOOLS/command. It is not
 * rebuilt: this one reads the posted SysCommands, refuses every licence query
 * (Get_ReportsInfo), and answers any other command by handing its CommandBody back as
 * the result file, so that the client's result handling runs.
 *
 * Start: java stubs/reportserver/stub/reportserver/ReportServerStub.java [host] [port]
 */
public class ReportServerStub {

	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "127.0.0.1";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8099;
		start(host, port);
		System.out.println("Report server stand-in on http://" + host + ":" + port + "/command");
	}

	public static HttpServer start(String host, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext("/command", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] reply;
				try {
					reply = answer(readAll(exchange.getRequestBody()));
				} catch (Exception e) {
					reply = new byte[0];
				}
				exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
				OutputStream out = exchange.getResponseBody();
				out.write(reply);
				out.close();
			}
		});
		server.start();
		return server;
	}

	/** The reply to a posted command: a SysCommand, scrambled and Base64-encoded like the request. */
	static byte[] answer(byte[] posted) throws Exception {
		byte[] xml = scramble(Base64.getMimeDecoder().decode(posted));
		Element command = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml)).getDocumentElement();
		String body = command.getElementsByTagName("CommandBody").item(0).getTextContent().trim();
		StringBuffer reply = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		if ("Get_ReportsInfo".equalsIgnoreCase(command.getAttribute("Command")))
			reply.append("<SysCommand RunSatte=\"false\" ResultState=\"0\" PageCount=\"0\"/>");
		else
			reply.append("<SysCommand RunSatte=\"true\" ResultState=\"").append(body.length() == 0 ? 0 : 2)
					.append("\" PageCount=\"1\"><sysCommandResult>").append(body).append("</sysCommandResult></SysCommand>");
		return Base64.getMimeEncoder().encode(scramble(reply.toString().getBytes("UTF-8")));
	}

	/** The transfer's scramble: every byte XOR the high byte of the data's length taken as a short. */
	static byte[] scramble(byte[] data) {
		byte key = (byte) (((short) data.length) >> 8);
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			result[i] = (byte) (data[i] ^ key);
		return result;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1)
			all.write(buffer, 0, read);
		return all.toByteArray();
	}
}

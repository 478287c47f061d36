package com.calvitro.testsupport;

import com.calvitro.maxreport.project.TextFileUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The sample web application in Jetty 9.4, on a free loopback port, with JSP.
 */
public class WebappServer {
	public final File root;
	public final Server server;
	public final int port;

	public WebappServer() throws Exception {
		root = SampleWebapp.copy();
		server = new Server();
		// No port is set, so a free port is taken. Its number can only be read after start.
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		WebAppContext context = new WebAppContext();
		context.setResourceBase(root.getPath());
		// request puts "/maxreports" in front of every path it is given.
		context.setContextPath("/maxreports");
		// With parent loader priority, the servlets share the test classpath's classes and
		// statics, such as ReportManager2.getInstance().
		context.setParentLoaderPriority(true);
		// The Jasper initializer and the InstanceManager attribute let Jetty compile and run the
		// JSPs.
		context.setAttribute("org.eclipse.jetty.containerInitializers",
				Arrays.asList(new ContainerInitializer[] { new ContainerInitializer(new JettyJasperInitializer(), null) }));
		context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		context.addBean(new ServletContainerInitializersStarter(context), true);
		server.setHandler(context);
		server.start();
		port = connector.getLocalPort();
	}

	/** An HTTP/1.0 request from the given local address; returns the response body. */
	public byte[] request(String fromAddress, String method, String path, byte[] body) throws Exception {
		// The local end is bound to fromAddress on any free port.
		Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), port, InetAddress.getByName(fromAddress), 0);
		OutputStream out = socket.getOutputStream();
		// With HTTP/1.0 the server closes the connection after replying, which ends the read loop
		// below.
		String head = method + " /maxreports" + path + " HTTP/1.0\r\nHost: 127.0.0.1:" + port + "\r\n";
		// Content-Length is sent only when there is a body.
		if (body != null)
			head += "Content-Length: " + body.length + "\r\n";
		out.write((head + "\r\n").getBytes());
		if (body != null)
			out.write(body);
		out.flush();
		InputStream in = socket.getInputStream();
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1)
			all.write(buffer, 0, read);
		socket.close();
		byte[] response = all.toByteArray();
		// ISO-8859-1 maps each byte to one char, so offsets in text equal byte offsets in
		// response.
		String text = new String(response, "ISO-8859-1");
		// Jetty answers HTTP/1.1 even to a 1.0 request. Any status but 200 throws with the whole
		// response.
		if (!text.startsWith("HTTP/1.1 200"))
			throw new Exception("answer: " + text);
		// The body starts after the first blank line. A blank line starting at 118 puts the body
		// at 122.
		int start = text.indexOf("\r\n\r\n") + 4;
		return Arrays.copyOfRange(response, start, response.length);
	}

	/** The report package as the viewer decodes it: Base64, the XOR of TextFileUtil, unzip. */
	public static HashMap unpack(String encoded) throws Exception {
		// The MIME decoder passes over the line breaks in the encoded text.
		byte[] zip = Base64.getMimeDecoder().decode(encoded);
		zip = TextFileUtil.normalizeBytes(zip, zip.length);
		return unzip(zip);
	}

	public static HashMap unzip(byte[] zip) throws Exception {
		HashMap entries = new HashMap();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		ZipEntry entry;
		while ((entry = in.getNextEntry()) != null) {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1)
				data.write(buffer, 0, read);
			// Entries are kept as platform-charset text. A later entry with the same name replaces
			// an earlier one.
			entries.put(entry.getName(), data.toString());
		}
		return entries;
	}

	public void stop() throws Exception {
		server.stop();
	}
}

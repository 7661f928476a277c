/*
 * Starts the server with the ISO, JSON and XML-RPC cores on fresh ports and the YM core on the
 * loopback port from "ym.network.port", then signals system shutdown once before any test runs, so
 * every request below arrives after the signal. The two XML files are written into the working
 * directory, and the port property is set, before new Server() is called. Each test sends one
 * request to a core. The ISO, JSON and XML-RPC cores must answer with response code 90 and keep
 * fields from the request. The YM core must answer the sender with the fixed "try later" text.
 */
package id.co.lanrilin.systemcore.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import id.co.lanrilin.ServerProcess;
import id.co.lanrilin.common.ISO8583.ISO8583Message;
import id.co.lanrilin.common.ISO8583.ISO8583Parser;
import id.co.lanrilin.common.shutdown.SystemShutdownMonitor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Once shutdown is signalled, each core answers with its cut-off reply instead of a plugin's.
 */
public class ShutdownReplyTest
{
	private static int cISOPort;
	private static int cJSONPort;
	private static int cXMLRPCPort;
	private static int cYMPort;

	/**
	 * Binds port 0 so the operating system assigns a free port, then reads its number. The socket
	 * closes when the try block ends, which leaves the port free for the server to bind.
	 */
	private static int freePort() throws Exception
	{
		try (ServerSocket tSocket = new ServerSocket(0))
		{
			return tSocket.getLocalPort();
		}
	}

	@BeforeAll
	public static void startServerAndSignalShutdown() throws Exception
	{
		cISOPort = freePort();
		cJSONPort = freePort();
		cXMLRPCPort = freePort();
		// the YM session logs in once per JVM: on the port another test may have set already
		cYMPort = Integer.getInteger("ym.network.port", freePort());
		Files.writeString(Path.of("system-config.xml"), "<system-config><maxthreads>1</maxthreads><enable-json-core>true</enable-json-core>"
			+ "<enable-xmlrpc-core>true</enable-xmlrpc-core><enable-ym-core>true</enable-ym-core></system-config>");
		Files.writeString(Path.of("connection-config.xml"), "<connection-config>"
			+ "<connection><port>" + cISOPort + "</port><socket-type>ISOMessage</socket-type></connection>"
			+ "<connection><port>" + cJSONPort + "</port><socket-type>JSONMessage</socket-type></connection>"
			+ "<connection><port>" + cXMLRPCPort + "</port><socket-type>XMLRPCMessage|xml</socket-type></connection></connection-config>");
		// This must come before new Server(): the stub Session reads this property at login to
		// choose the loopback port it binds, and the YM test connects to that same port.
		System.setProperty("ym.network.port", String.valueOf(cYMPort));
		new Server();
		// Signalled after the server is built, so all four tests see the cut-off replies rather
		// than plugin replies, in whatever order they run.
		SystemShutdownMonitor.getInstance().signalSystemShutdown();
	}

	@Test
	public void isoGetsCutOff() throws Exception
	{
		// The request is MTI 0200, then a bitmap whose first hex digit 4 (binary 0100) sets only
		// bit 2, then field 2 as a two-digit length "04" followed by "4111". trim() drops the line
		// ending before parsing.
		ISO8583Message tReply = new ISO8583Parser().parseMessage(ServerProcess.request(cISOPort, "0200" + "4000000000000000" + "044111").trim());
		assertEquals("2210", tReply.getValueForDataElement(0));
		assertEquals("90", tReply.getValueForDataElement(39));
		assertEquals("4111", tReply.getValueForDataElement(2));
	}

	@Test
	public void jsonGetsCutOff() throws Exception
	{
		// The expected reply is the request's own fields plus RC 90, followed by a newline.
		assertEquals("{\"PAN\":\"1\",\"RC\":\"90\"}\n", ServerProcess.request(cJSONPort, "{\"PAN\":\"1\"}"));
	}

	@Test
	public void xmlRpcGetsCutOff() throws Exception
	{
		String tReply = ServerProcess.request(cXMLRPCPort, "<methodCall><methodName>INQUIRY</methodName><params><param><value><struct>"
			+ "<member>  <name>PAN</name>  <value><string>1</string></value></member></struct></value></param></params></methodCall>");
		// The match includes the two spaces between name and value that the core writes inside a
		// member. The reply is passed as the failure message so a mismatch shows what came back.
		assertTrue(tReply.contains("<name>RESPONSE_CODE</name>  <value><string>90</string></value>"), tReply);
	}

	@Test
	public void ymGetsTryLater() throws Exception
	{
		try (Socket tSocket = new Socket("localhost", cYMPort))
		{
			// The 10-second timeout makes a missing reply fail the test instead of blocking it.
			tSocket.setSoTimeout(10000);
			new PrintWriter(tSocket.getOutputStream(), true).println("alice: hello");
			// The stub session reads "alice: hello" as a message from alice. Its sendMessage
			// writes "alice: <text>" back on alice's last connection, which is this socket.
			assertEquals("alice: Request tidak dapat diproses, silahkan coba beberapa saat lagi.", new BufferedReader(new InputStreamReader(tSocket.getInputStream())).readLine());
		}
	}
}

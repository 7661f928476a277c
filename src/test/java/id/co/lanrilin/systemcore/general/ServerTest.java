/*
 * Starts one server process for the whole class, with a freshly generated keystore, the midlet
 * core enabled, a 3 s midlet timeout and an extra broken midlet connection. Each core is then
 * exercised through its own channel: ISO 8583, JSON and XML-RPC lines over plain sockets, SMS
 * files in watched folders, YM lines on port 5050, and midlet lines over TLS. Because all tests
 * share the process and its output, waitFor may match log lines written during any earlier test.
 */
package id.co.lanrilin.systemcore.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import id.co.lanrilin.ServerProcess;
import id.co.lanrilin.common.ISO8583.ISO8583Message;
import id.co.lanrilin.common.ISO8583.ISO8583Parser;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Every core of the server, started with the README's command from a copy of the run directory,
 * answered by the example plugins.
 */
public class ServerTest
{
	/**
	 * Shared by every test; started in startServer and killed in stopServer.
	 */
	private static ServerProcess cServer;

	@BeforeAll
	public static void startServer() throws Exception
	{
		cServer = new ServerProcess();
		Files.createDirectories(cServer.mDirectory.resolve("security"));
		// keytool writes a self-signed RSA key for CN=localhost into the copy's
		// security/server.jks. Exit code 0 is required before the server starts, because the
		// midlet connections and this test's TLS client both use that file.
		Process tKeytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "server", "-keyalg", "RSA",
			"-keystore", "security/server.jks", "-storetype", "JKS", "-storepass", "changeit", "-keypass", "changeit", "-dname", "CN=localhost")
			.directory(cServer.mDirectory.toFile()).inheritIO().start();
		assertEquals(0, tKeytool.waitFor());
		cServer.setConfig("system-config.xml", "enable-midlet-core", "true");
		// setConfig changes only the first timeout element; the midlet checks below rely on a 3 s
		// timeout for port 43501.
		cServer.setConfig("connection-config.xml", "timeout", "3000");
		// a second midlet connection, whose timeout is not a number
		Path tConnections = cServer.mDirectory.resolve("connection-config.xml");
		// Inserted before the closing root tag on port 43502, using the generated keystore as its
		// truststore too.
		Files.writeString(tConnections, Files.readString(tConnections).replace("</connection-config>", "<ssl-midlet-connection><connection-name>broken</connection-name>"
			+ "<port>43502</port><incoming-request-queue>10</incoming-request-queue><timeout>3 s</timeout><keystore-file>security/server.jks</keystore-file>"
			+ "<truststore-file>security/server.jks</truststore-file><certificate-password>changeit</certificate-password></ssl-midlet-connection></connection-config>"));
		// The YM core's port comes from the ym.network.port system property; tests begin only once
		// the ready line has been printed.
		cServer.startServer("-Dym.network.port=5050").waitFor("Server ready at [");
	}

	@AfterAll
	public static void stopServer()
	{
		cServer.close();
	}

	@Test
	public void startPrintsBannerPluginsAndPorts()
	{
		String tOutput = cServer.output();
		assertTrue(tOutput.contains("Transaction Switching Service v1.0.0 build 7665\n"), tOutput);
		assertTrue(tOutput.contains("Registered to A/bIh5D2bpyRYXYIuTJXeZw053WvSgk0WYU@l@J/HdfTPVW9dsFmVsgQFeU\n"), tOutput);
		assertTrue(tOutput.contains("Plugin id.co.lanrilin.example.ExampleISOPlugin loaded."), tOutput);
		// Each socket type is listed with its port: isomessage 8583, jsonmessage 8584,
		// xmlrpcmessage 8585.
		assertTrue(tOutput.contains("Server listening to all interface(s) at port(s): \nisomessage: [8583] \njsonmessage: [8584] \nxmlrpcmessage: [8585] \n"), tOutput);
		assertTrue(tOutput.contains("LoginID [chatbot01]"), tOutput);
	}

	@Test
	public void isoRequestIsAnsweredByItsPlugin() throws Exception
	{
		// The bitmap sets bits 2, 3 and 4 (digit 7 is 0111), 11 (third digit 2 is 0010) and 41
		// (eleventh digit 8 is 1000). The fields are the PAN with length 16, the processing code,
		// a 12-digit amount, trace 123456 and terminal TERM0001.
		String tRequest = "0200" + "7020000000800000" + "164111111111111111" + "000000" + "000000010000" + "123456" + "TERM0001";
		String tReply = ServerProcess.request(8583, tRequest);
		ISO8583Message tResponse = new ISO8583Parser().parseMessage(tReply.trim());
		// The plugin answers 0210 with code 00 and echoes fields 2 and 41.
		assertEquals("0210", tResponse.getValueForDataElement(0));
		assertEquals("00", tResponse.getValueForDataElement(39));
		assertEquals("4111111111111111", tResponse.getValueForDataElement(2));
		assertEquals("TERM0001", tResponse.getValueForDataElement(41));

		// An 0800 message holding only field 11 finds no plugin, so the connection closes with no
		// reply and the message is logged.
		assertEquals("", ServerProcess.request(8583, "0800" + "0020000000000000" + "123456"));
		cServer.waitFor("No suitable plugin found for message 08000020000000000000123456");
		assertEquals("", ServerProcess.request(8583, " "));
	}

	@Test
	public void jsonRequestIsAnsweredByItsPlugin() throws Exception
	{
		assertEquals("{\"PAN\":\"123\",\"RC\":\"00\"}\n", ServerProcess.request(8584, "{\"PAN\":\"123\"}"));
		// Text that is not JSON gets no reply, only a logged error.
		assertEquals("", ServerProcess.request(8584, "not json"));
		cServer.waitFor("Error in constructing JSON Object for input: not json");
	}

	@Test
	public void xmlRpcRequestIsAnsweredByItsPlugin() throws Exception
	{
		String tRequest = "<?xml version=\"1.0\"?><methodCall><methodName>INQUIRY</methodName><params><param><value><struct>"
			+ "<member>  <name>PAN</name>  <value><string>99502</string></value></member></struct></value></param></params></methodCall>";
		String tReply = ServerProcess.request(8585, tRequest);
		assertTrue(tReply.contains("<methodResponse>"), tReply);
		assertTrue(tReply.contains("<name>RESPONSE_CODE</name>  <value><string>00</string></value>"), tReply);
		assertTrue(tReply.contains("<name>METHOD_NAME</name>  <value><string>INQUIRY</string></value>"), tReply);
		// With the member renamed from PAN to NAME, the request gets no reply.
		assertEquals("", ServerProcess.request(8585, tRequest.replace("PAN", "NAME")));
	}

	@Test
	public void smsFilesAreAnsweredAndParked() throws Exception
	{
		// valid has headers, a blank line and a padded body; empty stops after the blank line;
		// invalid has no blank line at all.
		dropSMS("valid.txt", "From: 08111\nX-Operator: 1\n\n  hello  \n");
		dropSMS("empty.txt", "From: 08222\nX-Operator: 1\n\n");
		dropSMS("invalid.txt", "From: 08333\nX-Operator: 1");
		Path tMessages = cServer.mDirectory.resolve("messages");
		cServer.waitFor("is invalid, discarding message.");
		// The body is trimmed in the reply. Answered files move to processed, the empty one moves
		// to unprocessed, and the invalid one gets no reply.
		assertEquals("To: 08111\n\nReceived: hello", readWhenWritten(tMessages.resolve("outgoing/valid.txt")));
		assertEquals("To: 08222\n\nPesan kosong, silahkan kirim ulang.", readWhenWritten(tMessages.resolve("outgoing/empty.txt")));
		assertTrue(Files.exists(tMessages.resolve("processed/valid.txt")));
		assertTrue(Files.exists(tMessages.resolve("unprocessed/empty.txt")));
		assertFalse(Files.exists(tMessages.resolve("outgoing/invalid.txt")));
	}

	private static void dropSMS(String pName, String pText) throws Exception
	{
		// Written under a .proc name and then renamed, so the file appears under its final name
		// only once it is complete.
		Path tWriting = cServer.mDirectory.resolve("messages/incoming/" + pName + ".proc");
		Files.writeString(tWriting, pText);
		Files.move(tWriting, tWriting.resolveSibling(pName));
	}

	private static String readWhenWritten(Path pFile) throws Exception
	{
		// Waits up to about 10 s for a non-empty file, then 100 ms more so the writer can finish.
		// Line separators become \n for the comparison.
		for (int i = 0; i < 100 && (!Files.exists(pFile) || Files.size(pFile) == 0); i++)
		{
			Thread.sleep(100);
		}
		Thread.sleep(100);
		return Files.readString(pFile).replace(System.lineSeparator(), "\n");
	}

	@Test
	public void ymUsersChatWithTheirPlugin() throws Exception
	{
		try (Socket tAlice = new Socket("localhost", 5050); Socket tBob = new Socket("localhost", 5050))
		{
			tAlice.setSoTimeout(10000);
			tBob.setSoTimeout(10000);
			// The first client's opening line, bye, finds no plugin and is only logged, so the
			// first line each client reads is its own greeting, returned on its own socket.
			new PrintWriter(tAlice.getOutputStream(), true).println("alice: bye");
			new PrintWriter(tAlice.getOutputStream(), true).println("alice: hello");
			new PrintWriter(tBob.getOutputStream(), true).println("bob: hello");
			assertEquals("alice: Hello alice!", new BufferedReader(new InputStreamReader(tAlice.getInputStream())).readLine());
			assertEquals("bob: Hello bob!", new BufferedReader(new InputStreamReader(tBob.getInputStream())).readLine());
		}
		cServer.waitFor("No suitable plugin found for message bye");
	}

	/**
	 * Per the expected lists, every message line is answered at once with status 0, and stop
	 * brings the result: status -1 for an unknown product or a bad checksum. Port 43502, the
	 * broken connection, closes without sending any line.
	 */
	@Test
	public void midletClientIsAnsweredOverTls() throws Exception
	{
		String tChecksum = "aaf4c61ddcc5e8a2dabede0f3b482cd9aea9434d";
		String tRequest = "{\"productId\":\"1\",\"message\":\"hello\",\"checksum\":\"" + tChecksum + "\"}";
		// Product 7 is expected to get status -1 at stop.
		assertEquals(List.of("{\"status\":\"0\"}", "{\"message\":\"Received: hello\",\"status\":\"0\"}"), midlet(43501, tRequest, "stop"));
		assertEquals(List.of("{\"status\":\"0\"}", "{\"status\":\"-1\"}"), midlet(43501, tRequest.replace("\"1\"", "\"7\""), "stop"));
		// after a bad checksum the message may be sent again
		assertEquals(List.of("{\"status\":\"0\"}", "{\"status\":\"-1\"}", "{\"status\":\"0\"}", "{\"message\":\"Received: hello\",\"status\":\"0\"}"),
			midlet(43501, tRequest.replace(tChecksum, "0"), "stop", tRequest, "stop"));
		// Sending nothing gets nothing back; the server closes only at the timeout.
		assertEquals(List.of(), midlet(43501));

		// a client that closes its side without "stop" is closed before the 3 s timeout
		long tStart = System.nanoTime();
		assertEquals(List.of("{\"status\":\"0\"}"), midlet(43501, tRequest, null));
		// Finishing under 2.5 s, including the 500 ms pause, shows the close did not wait for the
		// 3 s timeout.
		assertTrue(System.nanoTime() - tStart < 2_500_000_000L);
		// a connection that cannot be prepared is closed at once
		assertEquals(List.of(), midlet(43502, tRequest, "stop"));
	}

	/**
	 * Sends the lines (null closes the client's side, after a pause), and gives the lines that
	 * come back until the server closes the connection, after the configured 3 s timeout at the
	 * latest.
	 */
	private static List<String> midlet(int pPort, String... pLines) throws Exception
	{
		KeyStore tTrustStore = KeyStore.getInstance("JKS");
		try (FileInputStream tStream = new FileInputStream(cServer.mDirectory.resolve("security/server.jks").toFile()))
		{
			tTrustStore.load(tStream, "changeit".toCharArray());
		}
		// Trusting the generated keystore lets the self-signed server certificate pass; null key
		// managers mean no client certificate is sent.
		TrustManagerFactory tTrustFactory = TrustManagerFactory.getInstance("SunX509");
		tTrustFactory.init(tTrustStore);
		SSLContext tContext = SSLContext.getInstance("TLS");
		tContext.init(null, tTrustFactory.getTrustManagers(), null);
		List<String> tLines = new ArrayList<String>();
		try (Socket tSocket = tContext.getSocketFactory().createSocket("localhost", pPort))
		{
			tSocket.setSoTimeout(10000);
			PrintWriter tWriter = new PrintWriter(tSocket.getOutputStream(), true);
			for (String tLine : pLines)
			{
				if (tLine == null)
				{
					Thread.sleep(500);
					// shutdownOutput closes only the sending side, so the server reads end of
					// stream while replies can still arrive.
					tSocket.shutdownOutput();
				}
				else
				{
					tWriter.println(tLine);
				}
			}
			BufferedReader tReader = new BufferedReader(new InputStreamReader(tSocket.getInputStream(), StandardCharsets.UTF_8));
			// Reads until the server closes; lines read before a SocketException are still
			// returned.
			for (String tLine; (tLine = tReader.readLine()) != null;)
			{
				tLines.add(tLine);
			}
		}
		catch (java.net.SocketException ex)
		{
			// the server may close the connection while its last lines are read
		}
		return tLines;
	}
}

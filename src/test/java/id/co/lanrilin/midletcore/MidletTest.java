/*
 * Tests MidletClientHandler's message checks, and MidletUtil's printing of every
 * ssl-midlet-connection in connection-config.xml.
 */
package id.co.lanrilin.midletcore;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class MidletTest
{
	@Test
	public void messageNeedsItsChecksumAndAProduct()
	{
		MidletClientHandler tHandler = new MidletClientHandler(new MidletCommonData(), "token");
		// This checksum is accepted for "hello". The next one differs only in its last digit and
		// is refused, as is a message without a checksum.
		assertTrue(tHandler.validateMessage(new JSONObject("{\"message\":\"hello\",\"checksum\":\"aaf4c61ddcc5e8a2dabede0f3b482cd9aea9434d\"}")));
		assertFalse(tHandler.validateMessage(new JSONObject("{\"message\":\"hello\",\"checksum\":\"aaf4c61ddcc5e8a2dabede0f3b482cd9aea9434e\"}")));
		assertFalse(tHandler.validateMessage(new JSONObject("{\"message\":\"hello\"}")));
		// Without a productId, no plugin is chosen.
		assertNull(tHandler.selectSuitablePlugin(new JSONObject("{\"message\":\"hello\"}")));
	}

	@Test
	public void settingsOfEveryConfiguredConnection() throws Exception
	{
		String tConnection = "<ssl-midlet-connection><connection-name>%s</connection-name><port>%s</port><incoming-request-queue>10</incoming-request-queue>"
			+ "<timeout>20000</timeout><keystore-file>k.jks</keystore-file><truststore-file>t.jks</truststore-file><certificate-password>p</certificate-password></ssl-midlet-connection>";
		// Two named connections, on ports 43501 and 43502, are written into connection-config.xml
		// in the working directory.
		Files.writeString(Path.of("connection-config.xml"), "<connection-config>" + String.format(tConnection, "pulsa", "43501") + String.format(tConnection, "twitter", "43502") + "</connection-config>");
		PrintStream tOut = System.out;
		ByteArrayOutputStream tOutput = new ByteArrayOutputStream();
		// Standard output is captured with autoflush and restored in finally, even if main throws,
		// so later tests print normally.
		System.setOut(new PrintStream(tOutput, true));
		try
		{
			MidletUtil.main(new String[0]);
		}
		finally
		{
			System.setOut(tOut);
		}
		// Both names and the second port must appear, which shows that every entry is printed, not
		// only the first. The captured output serves as the failure message.
		assertTrue(tOutput.toString().contains("connectionName=pulsa"), tOutput.toString());
		assertTrue(tOutput.toString().contains("connectionName=twitter"), tOutput.toString());
		assertTrue(tOutput.toString().contains("port=43502"), tOutput.toString());
	}
}

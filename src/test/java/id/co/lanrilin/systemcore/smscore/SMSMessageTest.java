/*
 * Checks how SMSMessage parses a text file that parse() writes to a temporary file. Header lines
 * run up to the first blank line. "From:" gives the sender with its inner space kept, and the
 * other headers are kept whole as attributes. The content is stripped of the blank lines and
 * spaces around it, and its lines are joined with the platform line separator. A file with no
 * blank line after the header, or an empty file, is invalid and not loaded. The last test parses
 * many files and checks that the number of open descriptors does not grow.
 */
package id.co.lanrilin.systemcore.smscore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

public class SMSMessageTest
{
	private static SMSMessage parse(String pText) throws Exception
	{
		File tFile = File.createTempFile("sms", ".txt");
		Files.writeString(tFile.toPath(), pText);
		return new SMSMessage(tFile);
	}

	@Test
	public void headerAttributesAndContent() throws Exception
	{
		SMSMessage tMessage = parse("From: 0811 222\nX-Operator: 1\nX-Time: 2\n\n\n  hello\nthere  \n\n");
		assertTrue(tMessage.isMessageValid());
		assertTrue(tMessage.isSuccessfullyLoaded());
		assertEquals("0811 222", tMessage.getMessageSender());
		assertEquals(List.of("X-Operator: 1", "X-Time: 2"), tMessage.getMessageAttributes());
		assertEquals("hello" + System.lineSeparator() + "there", tMessage.getMessageContent());
	}

	@Test
	public void headerWithoutBlankLineIsInvalid() throws Exception
	{
		SMSMessage tMessage = parse("From: 0811\nX-Operator: 1\n");
		assertFalse(tMessage.isMessageValid());
		assertFalse(tMessage.isSuccessfullyLoaded());
		assertFalse(parse("").isMessageValid());
	}

	private static long openFileCount() throws Exception
	{
		// /proc/self/fd lists this process's open file descriptors, so this count works only on
		// Linux.
		try (Stream<Path> tFiles = Files.list(Path.of("/proc/self/fd")))
		{
			return tFiles.count();
		}
	}

	@Test
	public void parsingClosesTheFile() throws Exception
	{
		long tOpenFiles = openFileCount();
		for (int i = 0; i < 40; i++)
		{
			parse(i % 2 == 0 ? "From: 0811\n\nhello\n" : "From: 0811\n");
		}
		// 40 parses, 20 of them valid and 20 invalid, would leave about 40 more descriptors if
		// each parse left its file open. The margin of 10 allows for descriptors opened elsewhere
		// in the JVM.
		assertTrue(openFileCount() < tOpenFiles + 10);
	}
}

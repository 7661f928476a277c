package id.co.lanrilin.systemcore.smscore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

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
}

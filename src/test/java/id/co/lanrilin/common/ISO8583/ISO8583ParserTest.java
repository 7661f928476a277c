/*
 * Checks ISO8583Parser and ISO8583Message on hand-built strings: field layout, round-tripping,
 * truncated input, and the response type of a request.
 */
package id.co.lanrilin.common.ISO8583;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

public class ISO8583ParserTest
{
	@Test
	public void variableFieldsAndSecondaryBitmap()
	{
		// The primary bitmap sets bits 1, 2 and 48 (hex digit 12 is 0001); bit 1 announces the
		// secondary bitmap, whose second digit 4 sets bit 70. Field 2 has a two-digit length (04),
		// field 48 a three-digit length (003), and field 70 is three fixed digits.
		String tText = "0200" + "C000000000010000" + "0400000000000000" + "044111" + "003abc" + "301";
		ISO8583Message tMessage = new ISO8583Parser().parseMessage(tText);
		assertEquals("0200", tMessage.getValueForDataElement(0));
		assertEquals("4111", tMessage.getValueForDataElement(2));
		assertEquals("abc", tMessage.getValueForDataElement(48));
		assertEquals("301", tMessage.getValueForDataElement(70));
		assertEquals(tText, tMessage.getMessageStream());

		ISO8583Message tPrimaryOnly = new ISO8583Message();
		tPrimaryOnly.setValueForDataElement(0, "0800");
		tPrimaryOnly.setValueForDataElement(11, "123456");
		// Bit 11 is the third bit of the third hex digit, hence 002. With no field above 64, no
		// secondary bitmap is written.
		assertEquals("0800" + "0020000000000000" + "123456", tPrimaryOnly.getMessageStream());
	}

	@Test
	public void messageEndingInsideAFieldIsRejected()
	{
		// Bit 2 announces 16 digits, but only 4 follow.
		assertThrows(IllegalArgumentException.class, () -> new ISO8583Parser().parseMessage("0200" + "4000000000000000" + "164111"));
	}

	@Test
	public void responseEquivalentTypeDropsTheRepeat()
	{
		for (String[] tCase : new String[][] {{"0200", "0210"}, {"0201", "0210"}, {"0400", "0410"}, {"0220", "0230"}})
		{
			ISO8583Message tMessage = new ISO8583Message();
			tMessage.setValueForDataElement(0, tCase[0]);
			tMessage.setMessageTypeIdentifier(tMessage.getMessageTypeWithRepeat().getResponseEquivalentMessageType(), MessageVersion.VERSION_1987);
			assertEquals(tCase[1], tMessage.getValueForDataElement(0));
		}
		ISO8583Message tMessage = new ISO8583Message();
		tMessage.setValueForDataElement(0, "0200");
		tMessage.setMessageTypeIdentifier(tMessage.getMessageTypeWithRepeat().getResponseEquivalentMessageType(), MessageVersion.VERSION_2003);
		assertEquals("2210", tMessage.getValueForDataElement(0));
	}
}

/*
 * Reads an ASCII ISO 8583 string into an ISO8583Message, moving one position forward through the
 * text. It takes the MTI, then the bitmaps, then each present field, sized by the shared
 * cFieldLengths table.
 */
package id.co.lanrilin.common.ISO8583;

/**
 * Parses ASCII ISO 8583 messages: the message type identifier, the bitmaps in hexadecimal, and the
 * fields as ISO 8583:1987 defines them.
 */
public class ISO8583Parser
{
	public ISO8583Message parseMessage(String pMessage)
	{
		ISO8583Message tMessage = new ISO8583Message();
		tMessage.setValueForDataElement(0, pMessage.substring(0, 4));
		int tPosition = 4;
		// parseUnsignedLong is needed because a bitmap with its top bit set exceeds the signed
		// range. The result is negative exactly when field 1, the secondary bitmap flag, is set.
		long tPrimaryBitmap = Long.parseUnsignedLong(pMessage.substring(tPosition, tPosition + 16), 16);
		tPosition += 16;
		long tSecondaryBitmap = 0;
		if (tPrimaryBitmap < 0)
		{
			tSecondaryBitmap = Long.parseUnsignedLong(pMessage.substring(tPosition, tPosition + 16), 16);
			tPosition += 16;
		}
		for (int tField = 2; tField <= 128; tField++)
		{
			long tBitmap = tField <= 64 ? tPrimaryBitmap : tSecondaryBitmap;
			// This uses the same bit order as getMessageStream. Primary bitmap "6000000000000000"
			// marks fields 2 and 3 only.
			if ((tBitmap & (1L << (63 - (tField - 1) % 64))) == 0)
			{
				continue;
			}
			int tLength = ISO8583Message.cFieldLengths[tField];
			if (tLength < 0)
			{
				int tPrefixLength = -tLength;
				// For example, "16" before a PAN gives length 16. A prefix that is not digits
				// throws NumberFormatException, and a text ending inside the prefix makes
				// substring throw.
				tLength = Integer.parseInt(pMessage.substring(tPosition, tPosition + tPrefixLength));
				tPosition += tPrefixLength;
			}
			// This check stops before substring with a message that names the field. Any text
			// after the last present field is left unread.
			if (tPosition + tLength > pMessage.length())
			{
				throw new IllegalArgumentException("Message ends inside field " + tField + ": " + pMessage);
			}
			tMessage.setValueForDataElement(tField, pMessage.substring(tPosition, tPosition + tLength));
			tPosition += tLength;
		}
		return tMessage;
	}
}

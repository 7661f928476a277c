/*
 * Holds an ISO 8583 message as text fields by number and writes it out as one ASCII string. Field
 * 0 keeps the full four-digit MTI: getMessageTypeWithRepeat drops its version digit, and
 * setMessageTypeIdentifier puts one back. getMessageStream derives the bitmaps from the fields
 * present and prefixes each variable field with its length. It uses the cFieldLengths table, which
 * ISO8583Parser also reads.
 */
package id.co.lanrilin.common.ISO8583;

import id.co.lanrilin.common.systemcore.TransactionMessage;

import java.util.Map;
import java.util.TreeMap;

/**
 * An ASCII ISO 8583 message: its fields by number, field 0 being the message type identifier.
 */
public class ISO8583Message implements TransactionMessage
{
	/**
	 * The length of each field as ISO 8583:1987 defines it: a fixed length, or -2 and -3 for a
	 * variable length with a two (LLVAR) or three (LLLVAR) digit length prefix. Binary fields are
	 * written in hexadecimal.
	 */
	static final int[] cFieldLengths = {
		4, 16, -2, 6, 12, 12, 12, 10, 8, 8, 8, 6, 6, 4, 4, 4, 4, 4, 4, 3, 3,
		3, 3, 3, 3, 2, 2, 1, 9, 9, 9, 9, -2, -2, -2, -2, -3, 12, 6, 2, 3,
		8, 15, 40, -2, -2, -3, -3, -3, 3, 3, 3, 16, 16, -3, -3, -3, -3, -3, -3, -3,
		-3, -3, -3, 16, 1, 1, 2, 3, 3, 3, 4, 4, 6, 10, 10, 10, 10, 10, 10, 10,
		10, 12, 12, 12, 12, 16, 16, 16, 16, 42, 1, 2, 5, 7, 42, 16, 17, 25, -2, -2,
		-2, -2, -2, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3,
		-3, -3, -3, -3, -3, -3, -3, 16};

	/**
	 * A TreeMap, so getMessageStream walks the fields in ascending number, the order that both the
	 * bitmap and the stream need.
	 */
	private final Map<Integer, String> mDataElements = new TreeMap<Integer, String>();

	public String getValueForDataElement(int pDataElement)
	{
		return mDataElements.get(pDataElement);
	}

	public void setValueForDataElement(int pDataElement, String pValue)
	{
		mDataElements.put(pDataElement, pValue);
	}

	public MessageType getMessageTypeWithRepeat()
	{
		// Field 0 must already be set; "0200" gives type "200".
		return new MessageType(getValueForDataElement(0).substring(1));
	}

	public void setMessageTypeIdentifier(MessageType pMessageType, MessageVersion pMessageVersion)
	{
		setValueForDataElement(0, pMessageVersion.getDigit() + pMessageType.toString());
	}

	/**
	 * The message type identifier, the bitmaps and the fields in order, each variable field after
	 * its length.
	 */
	public String getMessageStream()
	{
		long[] tBitmaps = new long[2];
		StringBuilder tFields = new StringBuilder();
		for (Map.Entry<Integer, String> tElement : mDataElements.entrySet())
		{
			int tField = tElement.getKey();
			// Fields 0 and 1 are not written as data: the MTI is prepended below, and the bitmaps
			// are built here.
			if (tField < 2)
			{
				continue;
			}
			// Field n sets bit 63-(n-1)%64 of bitmap (n-1)/64. For example, field 3 sets bit 61 of
			// the primary bitmap, and field 65 sets the top bit of the secondary.
			tBitmaps[(tField - 1) / 64] |= 1L << (63 - (tField - 1) % 64);
			if (cFieldLengths[tField] < 0)
			{
				// The length is zero-padded to the table's digit count: a 16-character field 2
				// gets "16", and a 5-character LLLVAR field gets "005".
				tFields.append(String.format("%0" + (-cFieldLengths[tField]) + "d", tElement.getValue().length()));
			}
			tFields.append(tElement.getValue());
		}
		if (tBitmaps[1] != 0)
		{
			// The top bit of the primary bitmap is field 1, which announces that a secondary
			// bitmap follows.
			tBitmaps[0] |= 1L << 63;
		}
		// Each bitmap is 16 upper-case hex digits. The secondary is written only when a field
		// above 64 is present.
		String tBitmapString = String.format("%016X", tBitmaps[0]) + (tBitmaps[1] != 0 ? String.format("%016X", tBitmaps[1]) : "");
		return getValueForDataElement(0) + tBitmapString + tFields;
	}

	@Override
	public String toString()
	{
		return getMessageStream();
	}
}

/*
 * Maps each ISO 8583 version to the digit that setMessageTypeIdentifier writes first in an MTI.
 */
package id.co.lanrilin.common.ISO8583;

/**
 * The version of ISO 8583 that the first digit of a message type identifier names.
 */
public enum MessageVersion
{
	VERSION_1987('0'), VERSION_1993('1'), VERSION_2003('2');

	private final char mDigit;

	MessageVersion(char pDigit)
	{
		mDigit = pDigit;
	}

	public char getDigit()
	{
		return mDigit;
	}
}

/*
 * Wraps the three digits of an MTI that follow its version digit, and derives the response type
 * from them.
 */
package id.co.lanrilin.common.ISO8583;

/**
 * The message type identifier without its version digit: class, function and origin, the origin
 * telling a repeat (odd) from a first send.
 */
public class MessageType
{
	private final String mCode;

	public MessageType(String pCode)
	{
		mCode = pCode;
	}

	/**
	 * The type that answers this one: a request (function 0) or advice (2) is answered by the next
	 * function, from the same origin without the repeat, so 200 and 201 give 210, 400 gives 410.
	 */
	public MessageType getResponseEquivalentMessageType()
	{
		int tFunction = mCode.charAt(1) - '0';
		int tOrigin = mCode.charAt(2) - '0';
		// For example, "201" has function 0 and origin 1: 0|1 gives 1 and 1&~1 gives 0, so the
		// result is "210". Likewise "220" gives "230". The digits are appended as ints after the
		// class character.
		return new MessageType("" + mCode.charAt(0) + (tFunction | 1) + (tOrigin & ~1));
	}

	@Override
	public String toString()
	{
		return mCode;
	}
}

/*
 * Hands text back unchanged from its single static method.
 */
package id.co.lanrilin.common.etc;

public class Base64
{
	/**
	 * The registered text is hidden by its code, which is not decoded here: the text comes back as
	 * it is given.
	 */
	public static String decode1701ScrambledString(String pText)
	{
		return pText;
	}
}

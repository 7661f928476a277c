/*
 * Pairs response-code names with the two-character codes that getResponseCodeString returns.
 */
package id.co.lanrilin.common.constants;

public enum ResponseCode
{
	ERROR_OTHER("06"), ERROR_CUT_OFF("90");

	private final String mResponseCodeString;

	ResponseCode(String pResponseCodeString)
	{
		mResponseCodeString = pResponseCodeString;
	}

	public String getResponseCodeString()
	{
		return mResponseCodeString;
	}
}

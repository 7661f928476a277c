/*
 * Holds a version string, which VersionChecker fills with the highest revision number it finds.
 */
package id.co.lanrilin.common.etc;

public class ClassVersion
{
	private final String mVersionNumber;

	public ClassVersion(String pVersionNumber)
	{
		mVersionNumber = pVersionNumber;
	}

	public String getVersionNumber()
	{
		return mVersionNumber;
	}
}

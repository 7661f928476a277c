/*
 * Reads the version property anew on each call, without caching.
 */
package id.co.lanrilin.common.version;

import java.io.InputStream;
import java.util.Properties;

/**
 * The project's version, which the build writes into version.properties beside this class.
 */
public class SystemVersion
{
	public static String getVersion()
	{
		Properties tProperties = new Properties();
		try (InputStream tStream = SystemVersion.class.getResourceAsStream("version.properties"))
		{
			tProperties.load(tStream);
		}
		catch (Exception ex)
		{
			// A missing resource fails inside load and ends here; a file lacking the key returns
			// null instead.
			return "Unknown";
		}
		return tProperties.getProperty("version");
	}
}

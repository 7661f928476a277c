/*
 * Writes XML files into the working directory and reads them back as namespaces named after each
 * file. Covers single and repeated paths, defaults, counters and a missing file.
 */
package id.co.lanrilin.common.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class SystemConfigTest
{
	@Test
	public void pathsRepeatedPathsAndDefaults() throws Exception
	{
		Files.writeString(Path.of("settings-test.xml"), "<settings-test><connection><port>1</port><socket-type>A</socket-type></connection>"
			+ "<connection><port>2</port></connection><configdb><type>postgresql</type></configdb><enabled>true</enabled></settings-test>");
		SystemConfig.ConfigHelper tConfig = SystemConfig.getNameSpace("settings-test");
		// A path found twice gives a List of its texts; a path found once gives a plain String,
		// which getArrayParameter wraps in a list.
		assertEquals(List.of("1", "2"), tConfig.getParameter("connection/port"));
		assertEquals("A", tConfig.getParameter("connection/socket-type"));
		assertEquals(List.of("A"), tConfig.getArrayParameter("connection/socket-type"));
		assertEquals("postgresql", tConfig.getStringParameter("configdb/type"));
		assertTrue(tConfig.getBooleanParameter("enabled", false));
		// The singleton takes the namespace as the first path step; of the repeated ports it
		// returns 1, the first.
		assertEquals(1, SystemConfig.getSingleton().getIntParameter("settings-test/connection/port", 9));

		// An element with child elements has no value of its own.
		assertNull(tConfig.getParameter("configdb"));
		assertEquals("d", tConfig.getStringParameter("missing", "d"));
		assertEquals(5, SystemConfig.getSingleton().getIntParameter("settings-test/missing", 5));
		assertEquals(new ArrayList<Object>(), tConfig.getArrayParameter("missing"));
		// A missing counter starts at 0, so 0+1+1-1 gives 1.
		tConfig.incrementParameter("hits");
		tConfig.incrementParameter("hits");
		tConfig.decrementParameter("hits");
		assertEquals(1, tConfig.getIntParameter("hits"));
	}

	@Test
	public void missingFileIsAnEmptyNameSpace()
	{
		assertNull(SystemConfig.getNameSpace("no-such-settings").getParameter("connection/port"));
		assertTrue(SystemConfig.getNameSpace("no-such-settings").getArrayParameter("connection/port").isEmpty());
	}
}

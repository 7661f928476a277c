/*
 * Calls Main in-process to test its argument handling, and starts it as a separate process against
 * a configuration database to test the module pools. The pool test needs a PostgreSQL server on
 * localhost:5432 with the databases core and core_module. It measures the pools by counting
 * sessions on core_module against a baseline taken before the server starts.
 */
package id.co.lanrilin.systemcore.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import id.co.lanrilin.ServerProcess;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Main's arguments, and the module database pools it loads from a PostgreSQL configuration
 * database (the one the README's test command prepares).
 */
public class MainTest
{
	/**
	 * Configuration database settings in the key=value; form that the configdb element takes.
	 */
	private static final String cConfigDB = "serverAddress=localhost;databaseName=core;user=core;password=core;serverPort=5432";
	/**
	 * The JDBC URL written into every module row, so every pool connects to core_module.
	 */
	private static final String cModuleDB = "jdbc:postgresql://localhost:5432/core_module?user=core&password=core";

	private static String runMain(String... pArguments)
	{
		PrintStream tOut = System.out;
		ByteArrayOutputStream tOutput = new ByteArrayOutputStream();
		// Captured in UTF-8 and decoded the same way.
		System.setOut(new PrintStream(tOutput, true, StandardCharsets.UTF_8));
		try
		{
			Main.main(pArguments);
		}
		finally
		{
			System.setOut(tOut);
		}
		return tOutput.toString(StandardCharsets.UTF_8);
	}

	@Test
	public void versionOptionPrintsTheVersion()
	{
		// The version argument comes after the configuration name.
		assertEquals("id.co.lanrilin.systemcore.general.Main version 1.0.0 build 7665\n", runMain("system-config", "--version"));
	}

	@Test
	public void noArgumentPrintsTheUsage()
	{
		assertEquals("ERROR : execute with config file name as an argument\n", runMain());
	}

	private static ServerProcess serverWithConfigDB(String pType, String pConnectionString) throws Exception
	{
		ServerProcess tServer = new ServerProcess();
		// Replaces system-config.xml entirely: the ISO, SMS and YM cores are turned off, and
		// MODULE1 and MODULE3 are listed as the keys to load.
		String tConfig = "<system-config><enable-iso-core>false</enable-iso-core><enable-sms-core>false</enable-sms-core><enable-ym-core>false</enable-ym-core>"
			+ "<configdb><type>" + pType + "</type><connectionstring>" + pConnectionString + "</connectionstring></configdb>"
			+ "<loadedkey>MODULE1</loadedkey><loadedkey>MODULE3</loadedkey></system-config>";
		Files.writeString(tServer.mDirectory.resolve("system-config.xml"), tConfig);
		return tServer.startServer();
	}

	/**
	 * The connections to the module database once they are the expected count, or after 5 s.
	 */
	private static int moduleConnectionCount(Connection pConnection, int pExpected) throws Exception
	{
		// -1 is never a real count, so the loop always queries at least once. The first round does
		// not sleep, so waiting ends after 49 pauses, about 4.9 s. The last count is returned even
		// if it differs from the expected one.
		int tCount = -1;
		for (int i = 0; i < 50 && tCount != pExpected; i++)
		{
			Thread.sleep(i == 0 ? 0 : 100);
			tCount = moduleConnectionCount(pConnection);
		}
		return tCount;
	}

	private static int moduleConnectionCount(Connection pConnection) throws Exception
	{
		// pg_stat_activity also shows other clients' sessions, which is why callers compare
		// against a baseline.
		try (ResultSet tResult = pConnection.createStatement().executeQuery("SELECT count(*) FROM pg_stat_activity WHERE datname = 'core_module'"))
		{
			tResult.next();
			return tResult.getInt(1);
		}
	}

	@Test
	public void poolsOfTheListedKeysAreOpenedAndClosedAtShutdown() throws Exception
	{
		try (Connection tConnection = DriverManager.getConnection("jdbc:postgresql://localhost:5432/core?user=core&password=core"))
		{
			Statement tStatement = tConnection.createStatement();
			// Dropping both tables first lets the schema script recreate them empty on every run;
			// the whole script goes in one execute.
			tStatement.execute("DROP TABLE IF EXISTS \"CDCCORE_SVC_MODULE_DB_CONFIG\", \"CSCCORE_SVC_MODULE_DB_CONFIG\"");
			try (InputStream tSchema = Main.class.getResourceAsStream("/sql/postgresql.sql"))
			{
				tStatement.execute(new String(tSchema.readAllBytes(), StandardCharsets.UTF_8));
			}
			// A switcher, the default instance type, reads the CSC table.
			PreparedStatement tInsert = tConnection.prepareStatement("INSERT INTO \"CSCCORE_SVC_MODULE_DB_CONFIG\" VALUES (?, ?, 3, ?, 'Y')");
			// MODULE2, with 4 connections, is in the table but not among the loaded keys.
			for (String[] tRow : Arrays.asList(new String[] {"MODULE1", "2"}, new String[] {"MODULE2", "4"}, new String[] {"MODULE3", "1"}))
			{
				tInsert.setString(1, tRow[0]);
				tInsert.setString(2, cModuleDB);
				tInsert.setInt(3, Integer.parseInt(tRow[1]));
				tInsert.execute();
			}
			int tConnectionsBefore = moduleConnectionCount(tConnection);
			try (ServerProcess tServer = serverWithConfigDB("postgresql", cConfigDB))
			{
				String tOutput = tServer.waitFor("Server ready at [");
				assertTrue(tOutput.contains("Adding MODULE1 to database connection pool with 2 connection(s)... \nAdding MODULE3 to database connection pool with 1 connection(s)... \n"), tOutput);
				assertFalse(tOutput.contains("MODULE2"), tOutput);
				// MODULE1's 2 connections plus MODULE3's 1 give 3 more sessions.
				assertEquals(tConnectionsBefore + 3, moduleConnectionCount(tConnection, tConnectionsBefore + 3));
				tServer.stop();
				// After stop the count returns to the baseline, showing that shutdown closes the
				// pools.
				assertEquals(tConnectionsBefore, moduleConnectionCount(tConnection, tConnectionsBefore));
			}
		}
	}

	@Test
	public void unreachableConfigDBStartsWithoutPools() throws Exception
	{
		// serverPort=1 makes the configuration database unreachable.
		try (ServerProcess tServer = serverWithConfigDB("postgresql", cConfigDB.replace("5432", "1")))
		{
			tServer.waitFor("Cannot connect to database(s), starting server with no database connection.");
			tServer.waitFor("Server ready at [");
		}
	}

	@Test
	public void unknownConfigDBTypeExits() throws Exception
	{
		try (ServerProcess tServer = serverWithConfigDB("sqlite", "core.db"))
		{
			// An unknown database type ends the process with exit code 1.
			assertEquals(1, tServer.waitForExit());
			assertTrue(tServer.output().contains("Invalid configuration file, closing application."), tServer.output());
		}
	}
}

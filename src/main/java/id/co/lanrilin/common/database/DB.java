/*
 * Opens a fixed number of JDBC connections for one module when created, and closes them all
 * together. The key and type serve only to label error messages.
 */
package id.co.lanrilin.common.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The connections of one module's pool, opened to its JDBC URL.
 */
public class DB
{
	private final String mKey;
	private final DBType mType;
	private final List<Connection> mConnections = new ArrayList<Connection>();

	/**
	 * Private, so instances come only from createInstance, already filled.
	 */
	private DB(String pKey, DBType pType)
	{
		mKey = pKey;
		mType = pType;
	}

	public static DB createInstance(String pKey, DBType pType, String pConnectionString, int pMaxConnections) throws SQLException
	{
		DB tDB = new DB(pKey, pType);
		try
		{
			// All connections are opened at once; a count of zero or less opens none.
			for (int i = 0; i < pMaxConnections; i++)
			{
				tDB.mConnections.add(DriverManager.getConnection(pConnectionString));
			}
		}
		catch (SQLException ex)
		{
			// Closes the connections already opened, so a failure partway leaves none open, then
			// rethrows the error.
			tDB.close();
			throw ex;
		}
		return tDB;
	}

	synchronized void close()
	{
		for (Connection tConnection : mConnections)
		{
			try
			{
				tConnection.close();
			}
			catch (SQLException ex)
			{
				System.out.println("Cannot close a connection of " + mKey + " (" + mType + "): " + ex.getMessage());
			}
		}
		// Cleared so a second close has nothing left to close.
		mConnections.clear();
	}
}

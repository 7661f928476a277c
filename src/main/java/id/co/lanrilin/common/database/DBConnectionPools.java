/*
 * Holds the shared DB pools by key in a single instance. addDB registers a pool, and
 * initiateShutdown closes them all and empties the map. CommonClassLoader passes this instance to
 * plugins.
 */
package id.co.lanrilin.common.database;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The module database pools, by key.
 */
public class DBConnectionPools
{
	private static final DBConnectionPools cInstance = new DBConnectionPools();

	private final Map<String, DB> mPools = new ConcurrentHashMap<String, DB>();

	public static DBConnectionPools getInstance()
	{
		return cInstance;
	}

	public void addDB(String pKey, DB pDB)
	{
		// A later DB under the same key replaces the earlier one in the map.
		mPools.put(pKey, pDB);
	}

	/**
	 * Closes every pool.
	 */
	public void initiateShutdown()
	{
		for (DB tDB : mPools.values())
		{
			tDB.close();
		}
		mPools.clear();
	}
}

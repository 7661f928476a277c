/*
 * An abstract base for JSON plugins. Subclasses supply identity, cloning, execution and self-test.
 * It holds the request address and timestamp that ClientHandlerJSON sets before execution, and a
 * registry of named handlers.
 */
package id.co.lanrilin.systemcore.jasoncore;

import id.co.lanrilin.common.database.DBConnectionPools;
import id.co.lanrilin.systemcore.general.ParentPlugin;

import java.util.HashMap;

public abstract class JSONPlugin extends ParentPlugin
{
	public static final String cRevisionNumber = "$Revision: 4974 $";
	
	public static boolean cIsLoadable = false;
	
	public abstract Object clone();
	public abstract HashMap<String, HashMap<String, String>> performSelfTest();
	
	public abstract String getPluginId();
	
	public abstract Object execute(Object pMessage);

	public abstract void initialize();
	
	public void setDBConnectionPools(DBConnectionPools p_ConnectionPools)
	{
		m_ConnectionPools = p_ConnectionPools;
	}
	
	/**
	 * Per-instance request state; it holds the values of the last request set on this instance.
	 */
	protected String m_RequestAddress;
	protected String mThreadID;
	private long mRequestTimeStamp;
	
	public void setRequestAddress(String p_RequestAddress)
	{
		m_RequestAddress = p_RequestAddress;
	}
	
	public String getRequestAddress()
	{
		return m_RequestAddress;
	}
	
	public void setThreadID(String pThreadID) {
			mThreadID = pThreadID;
	}
	
	public String getThreadID() {
			return mThreadID;
	}
	
	/**
	 * The default rejects every message, so a subclass must override this to be selected by
	 * ClientHandlerJSON.
	 */
	public boolean canHandleMessage(JSONMessage pMessage)
	{
		return false;
	}
	/**
	 * Registering under an existing key replaces the earlier handler.
	 */
	public void registerHandler(String pHandlerKey, JSONPluginHandler pPluginHandler)
	{
		mHandlerHashMap.put(pHandlerKey, pPluginHandler);
	}
	public JSONPluginHandler getHandler(String pHandlerKey)
	{
		// The map is set at declaration, but this guard returns null if a subclass has cleared the
		// field.
		if (mHandlerHashMap == null)
		{
			return null;
		}
		
		return mHandlerHashMap.get(pHandlerKey);
	}
	public abstract String getModuleDescription();
	
	public long getRequestTimeStamp()
    {
    	return mRequestTimeStamp;
    }
	
	/**
	 * ClientHandlerJSON fills this with the packet timestamp's getTime() value.
	 */
	public void setRequestTimeStamp(long pRequestTimeStamp)
    {
    	this.mRequestTimeStamp = pRequestTimeStamp;
    }
	
	// plugin type of JSON core derivatives
	public int getPluginType()
	{
		return ParentPlugin.cJSONPluginType;
	}
	
	protected HashMap<String, JSONPluginHandler> mHandlerHashMap = new HashMap<String, JSONPluginHandler>();
}

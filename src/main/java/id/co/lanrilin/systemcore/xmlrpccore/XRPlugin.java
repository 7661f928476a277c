package id.co.lanrilin.systemcore.xmlrpccore;

import id.co.lanrilin.common.database.DBConnectionPools;
import id.co.lanrilin.systemcore.general.ParentPlugin;

import java.util.HashMap;

/**
 * The parent class of all XML-RPC message plugins in the systems.<br>
 * The main system can only deal with plugins that has parent of this class in its operation.<br>
 * The main system will use this plugin to process the XML-RPC element in one request module.
 * 
 * @version $Revision: 7665 $
*/

public abstract class XRPlugin extends ParentPlugin
{
	/**
	 * Revision number, used for revision keeping purposes.
	 */
	public static final String cRevisionNumber="$Revision: 7665 $";
	
	/**
	 * The class loader specification element.<br>
	 * Must be set to <code>true</code> in all child classes which implements {@link XRPlugin}.
	 */
	public static boolean cIsLoadable=false;
	
	/**
	 * The address used for request from remote system.
	 */
	protected String m_RequestAddress;
	/**
	 * An ID of XR Thread which handle this plugin.
	 */
	protected String mThreadID;
	/**
	 * Keeps the timestamp of plugin when a request is received.
	 */
	private long mRequestTimeStamp;
	
	/**
	 * Standard method to clone plugin
	 */
	@Override
	public abstract Object clone();
	
	/**
	 * A method to be called by multi threaded systems, in order to execute the processing of
	 * a specific input object.
	 * @param pInput The input object.
	 * @return the returning object of this process.
	 */
	@Override
	public abstract Object execute(Object pInput);
	
	/**
	 * Standard method for plugin initialization.
	*/
	public abstract void initialize();
	
	/**
	 * Set the DBConnectionPools reference within the system.<br>
	 * Specifically added to avoid possible re-initialization of DBConnectionPools class in one JVM.
	 * 
	 * @param p_ConnectionPools The DBConnectionPools to be set
	 */
	public void setDBConnectionPools(DBConnectionPools p_ConnectionPools)
	{
		// The field is inherited from ParentPlugin and is stored as given, null included.
		m_ConnectionPools = p_ConnectionPools;
	}
	
	/**
	 * Sets the source request address of this plugin's operation, prior to an invocation
	 * to {@link #execute(Object)} method.
	 * 
	 * @param p_RequestAddress The request address to be set
	 */
	public void setRequestAddress(String p_RequestAddress)
	{
		// Kept on the plugin instance, so it has to be set again before each execute call.
		m_RequestAddress = p_RequestAddress;
	}
	
	/**
	 * Get the request address of this plugin's operation.
	 * 
	 * @return The request address.
	 */
	public String getRequestAddress()
	{
		return m_RequestAddress;
	}
	
	/**
	 * Helper class to set internal thread ID for the multi-threaded execution tracing purposes only.<br>
	 * @param pThreadID The thread id of the handler executing the Plugin.s
	 */
	public void setThreadID(String pThreadID)
	{
		mThreadID=pThreadID;
	}
	
	/**
	 * Helper class to get internal thread ID for the multi-threaded execution tracing purposes only.<br>
	 * 
	 * @return the thread id of the handler executing the Plugin.
	 */
	public String getThreadID()
	{
		return mThreadID;
	}
	
	/**
	 * Checks whether this plugin can handle a specific message.
	 * 
	 * @param pMessage The {@link XRMessage} object to be checked.
	 * @return true if the message can be handled, false otherwise. Always false by default.
	 */
	public boolean canHandleMessage(XRMessage pMessage)
	{
		// Rejects every message by default; a subclass must override this or it is never chosen
		// for any message.
		return false;
	}
	
	/**
	 * Helper class to register a Plugin Handler to handle a specific type of objects.
	 * 
	 * @param pHandlerKey The key for plugin handler registration.
	 * @param pPluginHandler the {@link XRPluginHandler} to be registered.
	 */
	public void registerHandler(String pHandlerKey, XRPluginHandler pPluginHandler)
	{
		// A second registration under the same key replaces the earlier handler.
		mHandlerHashMap.put(pHandlerKey, pPluginHandler);
	}
	
	/**
	 * Method to get the {@link XRPluginHandler} by the registration key.
	 * 
	 * @param pHandlerKey The registration key.
	 * @return The {@link XRPluginHandler} at the given key.
	 */
	public XRPluginHandler getHandler(String pHandlerKey)
	{
		// The map is created at declaration, so this guard only matters if a subclass replaces it
		// with null. An unknown key also yields null.
		if(mHandlerHashMap==null) return null;
		return mHandlerHashMap.get(pHandlerKey);
	}
	
	/**
	 * Abstract method, implemented by the developer, to provide description what this {@link XRPlugin} derivatives
	 * are supposed to do.
	 * 
	 * @return The description of the {@link XRPlugin}.
	 */
	public abstract String getModuleDescription();
	
	/**
	 * Redeclared abstract, so each concrete subclass must supply its own id.
	 */
	@Override
	public abstract String getPluginId();
	
	/**
	 * An internally accessed method, to self test a {@link XRPlugin} object to be able to be accepted by the systems.<br>
	 * 
	 * @return HashMap&lt;String, HashMap&lt;String, String&gt;&gt; which consist of, in order <br>
	 * 1. String ("Properties") = a HashMap of needed properties to be filled and used by the plugin<br>
	 * 2. String ("Description") = a String of description of this plugin<br>
	 * 
	 * Properties address consists of<br>
	 * 1. The address used, which correspond to {@link #getRequestAddress()} returning value.<br>
	 * 2. Any implementation requested value, assuming they are all of String order. <br>
	 */
	public abstract HashMap<String, HashMap<String, String>> performSelfTest();
	
	/**
	 * Returns 0 until setRequestTimeStamp is called; no unit is imposed here.
	 */
	public long getRequestTimeStamp()
	{
		return mRequestTimeStamp;
	}
	
	public void setRequestTimeStamp(long pRequestTimeStamp)
	{
		mRequestTimeStamp=pRequestTimeStamp;
	}
	
	@Override
	public int getPluginType()
	{
		return ParentPlugin.cXRPluginType;
	}
	
	/**
	 * The hashmap containing plugin handlers, registered to be called on a condition of a specific incoming message.
	 */
	protected HashMap<String, XRPluginHandler> mHandlerHashMap=new HashMap<String, XRPluginHandler>();
}

/*
 * Base for ISO 8583 plugins. It sets the plugin type to the ISO code and declares the matching
 * checks ClientHandlerISO uses to pick a plugin. It carries per-request fields (origin address,
 * thread id, time stamp) that the handler sets before execute, and keeps a map of PluginHandler
 * objects registered by key. The new-validation hooks default to off, so a subclass is matched by
 * MTI and product unless it overrides them.
 */
package id.co.lanrilin.systemcore.isocore;

import id.co.lanrilin.common.ISO8583.ISO8583Message;
import id.co.lanrilin.common.database.DBConnectionPools;
import id.co.lanrilin.systemcore.general.ParentPlugin;

import java.util.HashMap;

public abstract class ISOPlugin
        extends ParentPlugin
{

    public static final String cRevisionNumber = "$Revision: 4974 $";
    public static boolean cIsLoadable = false;
    public static String KODE_BILLING_PROVIDER = "";
    /**
     * Set by ClientHandlerISO from the packet origin before each execute.
     */
    protected String m_RequestAddress;
    protected String mThreadID;
    private long mRequestTimeStamp;
    protected HashMap<String, PluginHandler> mHandlerHashMap = new HashMap<String, PluginHandler>();

    /**
     * Always the ISO type.
     */
    @Override
    public int getPluginType() {
        return ParentPlugin.cISOPluginType;
    }

    @Override
    public abstract Object clone();

    @Override
    public abstract Object execute(Object pISO8583Message);

    @Override
    public abstract String getPluginId();

    public abstract String getModuleDescription();

    public abstract boolean isValidProduct(String pProductNumber);

    public abstract HashMap<String, HashMap<String, String>> performSelfTest();

    public abstract void initialize();

    public abstract boolean isMessageTypeHandled(String pMTI);

    /**
     * Stores into the m_ConnectionPools field inherited from ParentPlugin.
     */
    public void setDBConnectionPools(DBConnectionPools p_ConnectionPools) {
        this.m_ConnectionPools = p_ConnectionPools;
    }

    public void setRequestAddress(String p_RequestAddress) {
        this.m_RequestAddress = p_RequestAddress;
    }

    public String getRequestAddress() {
        return this.m_RequestAddress;
    }

    public void setThreadID(String pThreadID) {
        this.mThreadID = pThreadID;
    }

    public String getThreadID() {
        return this.mThreadID;
    }

    public boolean isUsingNewISO8583() {
        return false;
    }

    /**
     * A subclass that returns true from isUsingNewValidation has to override this as well, since
     * with the default false ClientHandlerISO never selects it.
     */
    public boolean canHandleMessage(ISO8583Message pMessage) {
        return false;
    }

    public boolean isUsingNewValidation() {
        return false;
    }

    /**
     * A second registration under the same key replaces the first.
     */
    public void registerHandler(String pHandlerKey, PluginHandler pPluginHandler) {
        this.mHandlerHashMap.put(pHandlerKey, pPluginHandler);
    }

    /**
     * Returns null both for an unknown key and when the map is null.
     */
    public PluginHandler getHandler(String pHandlerKey) {
        if (this.mHandlerHashMap == null) {
            return null;
        }
        return this.mHandlerHashMap.get(pHandlerKey);
    }

    public long getRequestTimeStamp() {
        return this.mRequestTimeStamp;
    }

    public void setRequestTimeStamp(long pRequestTimeStamp) {
        this.mRequestTimeStamp = pRequestTimeStamp;
    }
}

/*
 * Defines the abstract base for loadable plugins. Each subclass supplies an id, a numeric type
 * code from the constants at the end, a clone, and an execute method that takes one message object
 * and returns a result.
 */
package id.co.lanrilin.systemcore.general;

import id.co.lanrilin.common.classloader.LoadablePlugin;
import id.co.lanrilin.common.database.DBConnectionPools;

public abstract class ParentPlugin
    implements LoadablePlugin
{
    public static final String cRevisionNumber = "$Revision: 4974 $";

    /**
     * Shared with subclasses; ISOPlugin fills it through setDBConnectionPools.
     */
    protected DBConnectionPools m_ConnectionPools;


    @Override
    public abstract Object clone();

    public abstract String getPluginId();

    public abstract int getPluginType();

    public boolean isLoadable() {
        return true;
    }

    public abstract Object execute(Object pMessage);

    /**
     * Type codes returned by getPluginType().
     */
    public static final int cISOPluginType = 0;
    public static final int cSMSPluginType = 1;
    public static final int cYMPluginType = 2;
    public static final int cMidletPluginType = 3;
    public static final int cJSONPluginType = 4;
    public static final int cXRPluginType = 5;
}

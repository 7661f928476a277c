/*
 * Base type for the handlers chosen per client message. MidletUtil.midletPlugin registers each
 * loaded subclass under its productId(). MidletClientHandler then calls execute with the session
 * token and the parsed JSON message, and the returned Hashtable is sent to the client as JSON
 * text.
 */
package id.co.lanrilin.midletcore;

import id.co.lanrilin.systemcore.general.ParentPlugin;

import java.util.Hashtable;
import java.util.Map;

/**
 * Handle the custom logic rather than default logic when engine is executing
 * while receving message from mobile. <i>MidletPlugin</i> encapsulates the way
 * to request custom logic in order to process the messages.
 * <p>
 * This implementation is based on abstract way, the developer can create the
 * plugin by extending MidletPlugin class. Implement <i>execute</i> method to do
 * the main function for plugin and <i>productId</i> method to deliver the
 * unique ID. The <i>productId</i> in the client message determines which plugin
 * serves the client request, so <i>productId</i> should be unique.
 * <p>
 * Sample usage :
 * <pre>
 *    public class PulsaSalesPlugin extends MidletPlugin {
 * 
 *       public PulsaSalesPlugin()
 *       {
 *       }
 * 
 *       public int productId() {
 *           return 1;
 *       }
 * 
 *       public Hashtable execute(Map<String, Object> params)
 *       {
 *        //TODO
 *       }
 *    }
 * </pre>
 * <p>
 */
public abstract class MidletPlugin extends ParentPlugin {

    static final public String cRevisionNumber = "$Revision: 1 $";

    /**
     * Does nothing.
     */
    public void initialize() {
    }

    /**
     * Handle the custom logic rather than default logic when engine is
     * executing while receving message from mobile. <i>MidletPlugin</i>
     * encapsulates the way to request custom logic in order to process the
     * messages.
     * @param params Map parameter to delivered from engine to Plugin
     * @return Hashtable response for client
     */
    public abstract Hashtable execute(Map<String, Object> params);

    /**
     * Obtain the unique product id for handling in plugin.
     * @return productId unique ID
     */
    public abstract int productId();

    @Override
    public int getPluginType() {
        // midletPlugin keeps only plugins reporting this type, so a subclass that overrides it is
        // not registered.
        return ParentPlugin.cMidletPluginType;
    }
}

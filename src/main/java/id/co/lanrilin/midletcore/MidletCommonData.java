/*
 * Holds the state shared by the server and all of its sessions: live connections by token, plugins
 * by productId loaded once on construction, and a flag the shutdown watcher clears to stop the
 * server accepting clients.
 */
package id.co.lanrilin.midletcore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MidletCommonData {

    /**
     * Concurrent because sessions add and remove themselves from their own threads while the
     * server thread reads the size.
     */
    private final ConcurrentHashMap<String, MidletClientConnection> clientConnectionByToken;
    /**
     * Keyed by productId and filled from the loaded plugins; getPlugin returns null for an unknown
     * id.
     */
    private final Map<Integer, MidletPlugin> pluginsByType;
    /**
     * True until shutdown is detected; once false, the next accepted client is refused and the
     * server socket is closed.
     */
    private boolean isEnableClientConnection = true;

    /*-------------------------------------------------------------------
     * CONSTRUCTORS
     * ------------------------------------------------------------------
     */
    public MidletCommonData() {
        this.clientConnectionByToken = new ConcurrentHashMap<String, MidletClientConnection>();
        this.pluginsByType = MidletUtil.midletPlugin();
    }

    /*-------------------------------------------------------------------
     * METHOD GETTER
     * ------------------------------------------------------------------
     */
    public ConcurrentHashMap<String, MidletClientConnection> mapClientConnection() {
        return clientConnectionByToken;
    }

    public Map<Integer, MidletPlugin> mapPluginsByType() {
        return pluginsByType;
    }

    /*-------------------------------------------------------------------
     * METHOD SETTER
     * ------------------------------------------------------------------
     */

    public void putClientConnectionToken(String token, MidletClientConnection midletClientConnection) {
        clientConnectionByToken.put(token, midletClientConnection);
    }

    public void putPluginsByType(Integer type, MidletPlugin midletPlugin) {
        pluginsByType.put(type, midletPlugin);
    }

    /*-------------------------------------------------------------------
     * METHOD HELPER
     * ------------------------------------------------------------------
     */
    public MidletClientConnection getClientConnection(String token) {
        return clientConnectionByToken.get(token);
    }

    public MidletPlugin getPlugin(Integer type) {
        return pluginsByType.get(type);
    }

    public boolean isEnableClientConnection() {
        return isEnableClientConnection;
    }

    public void setIsEnableClientConnection(boolean isEnableClientConnection) {
        this.isEnableClientConnection = isEnableClientConnection;
    }
}

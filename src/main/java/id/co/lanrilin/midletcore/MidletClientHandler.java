/*
 * Acts for one session. It checks that a buffered client message carries a checksum matching its
 * message text, then picks the plugin registered for the message's productId and runs it. The
 * plugin's Hashtable result is turned into the JSON reply. processCloseConnection ends a session
 * by flagging and closing the MidletClientConnection found in the shared registry and removing its
 * entry. A thread started by the constructor polls for system shutdown until the session closes;
 * on shutdown it turns off new client connections for the whole server.
 */
package id.co.lanrilin.midletcore;

import id.co.lanrilin.common.log.LogType;
import id.co.lanrilin.common.log.SystemLog;
import id.co.lanrilin.common.shutdown.SystemShutdownMonitor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

public class MidletClientHandler {

    private static SystemLog system = MidletUtil.logging();
    private final MidletCommonData commonData;
    private final String token;
    private volatile boolean isClosed;

    /*-------------------------------------------------------------------
     * CONSTRUCTORS
     * ------------------------------------------------------------------
     */
    public MidletClientHandler(MidletCommonData commonData, String token) {
        this.commonData = commonData;
        this.token = token;
        processSystemShutdown();
    }

    /*-------------------------------------------------------------------
     * METHOD HELPER
     * ------------------------------------------------------------------
     */
    public void processCloseConnection(String token) {
        // Set before the lookup so the shutdown watcher stops even when the token is no longer
        // registered. A second call for the same token finds no entry and closes nothing.
        isClosed = true;
        if (commonData.mapClientConnection().containsKey(token)) {
            try {
                MidletClientConnection client = commonData.getClientConnection(token);
                // Both flags are set before closing, so when the session's blocked reader fails
                // and its timer wakes, neither calls this method again.
                client.setIsEndMessage(true);
                client.setIsTimeout(true);
                // Closing the socket makes a readLine blocked in the reader thread throw, which
                // ends that thread.
                client.getSocket().close();
                client.getIn().close();
                client.getOut().close();
                commonData.mapClientConnection().remove(token);
            } catch (IOException ex) {
                system.log(this, MidletUtil.getLevelMidletCore(), "IOException", ex);
            }
        }
    }

    public String processResponseMessage(JSONObject messagesJson) {
        MidletPlugin plugin = selectSuitablePlugin(messagesJson);
        if (plugin != null) {
            // The plugin receives the session token and the whole parsed JSONObject under message,
            // not only its message field.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("token", token);
            params.put("message", messagesJson);
            system.log(this, MidletUtil.getLevelMidletCore(), params.toString());
            Hashtable messageResponse = plugin.execute(params);
            return MidletJsonUtil.getInstance().convertToJson(messageResponse);
        }
        // Also returned when productId is missing or unusable, so the client receives an error
        // status instead of a plugin answer.
        return MidletJsonUtil.getInstance().error();
    }

    public void processSystemShutdown() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Watches for shutdown as long as the connection is open.
                while (!isClosed && !SystemShutdownMonitor.getInstance().isSystemShutDownInProgress()) {
                    MidletUtil.sleep(100);
                }
                // Checked again because the loop also ends when the session closes; only a real
                // shutdown disables new connections.
                if (SystemShutdownMonitor.getInstance().isSystemShutDownInProgress()) {
                    commonData.setIsEnableClientConnection(false);
                    LogType type = LogType.TRACE;
                    StringBuilder messageBuilder = new StringBuilder();
                    messageBuilder.append("System shutdown detected.  ClientHandler #");
                    messageBuilder.append(Thread.currentThread().getId());
                    SystemLog.getSingleton().log(this, type, messageBuilder.toString());
                }
            }
        }).start();
    }

    public MidletPlugin selectSuitablePlugin(JSONObject messagesJson) {
        try {
            // productId must be a JSON string holding a decimal integer. "productId":"1" gives
            // Integer 1 and the plugin whose productId() returns 1. A missing key or a numeric
            // JSON value throws here, and the method returns null.
            String productId = (String) messagesJson.get("productId");
            Map<String, String> keys = MidletJsonUtil.getInstance().convertJsonToMap(messagesJson.toString());
            if (!keys.containsKey("productId")) {
                return null;
            }
            return commonData.getPlugin(Integer.valueOf(productId));
        } catch (Exception e) {
            system.log(this, MidletUtil.getLevelMidletCore(), "Exception", e);
            return null;
        }
    }

    /**
     * Both keys must be present with string values, and the checksum must equal checksumMessage of
     * the message text. {"message":"hi","checksum":X} passes only when X is the digest of hi. Any
     * exception gives false.
     */
    public boolean validateMessage(JSONObject messagesJson) {
        try {
            Map<String, String> keys = MidletJsonUtil.getInstance().convertJsonToMap(messagesJson.toString());
            if (!keys.containsKey("checksum") || !keys.containsKey("message")) {
                return false;
            }
            String checksum = (String) messagesJson.get("checksum");
            String message = (String) messagesJson.get("message");
            if (checksum == null || message == null) {
                return false;
            }
            if (!checksum.equals(MidletUtil.checksumMessage(message))) {
                return false;
            }
            return true;
        } catch (Exception e) {
            system.log(this, MidletUtil.getLevelMidletCore(), "Exception", e);
        }
        return false;
    }
}

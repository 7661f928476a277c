/*
 * Builds the fixed status replies sent to clients and converts between JSON text and maps. One
 * lazily created instance is shared through getInstance.
 */
package id.co.lanrilin.midletcore;

import id.co.lanrilin.common.log.SystemLog;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MidletJsonUtil {

    private static final SystemLog system = MidletUtil.logging();
    private static MidletJsonUtil instance;
    private final String statusError = "-1";
    private final String statusSuccess = "0";
    private final String statusTimeout = "-3";

    public static MidletJsonUtil getInstance() {
        if (instance == null) {
            instance = new MidletJsonUtil();
        }
        return instance;
    }

    /*-------------------------------------------------------------------
     * METHOD HELPER
     * ------------------------------------------------------------------
     */
    public Map<String, String> convertJsonToMap(String message) {
        Map<String, String> returnValue = new HashMap<String, String>();
        try {
            JSONObject messages = new JSONObject(message);
            // Each value is kept as its toString text, so numbers and nested objects become
            // strings. Invalid JSON text gives an empty map, which containsKey checks treat as
            // missing keys.
            for (Iterator keys = messages.keys(); keys.hasNext();) {
                String key = (String) keys.next();
                returnValue.put(key, messages.get(key).toString());
            }
        } catch (JSONException ex) {
            system.log(this, MidletUtil.getLevelMidletCore(), "convertJsonToMap", ex);
        }
        return returnValue;
    }

    public String convertToJson(Hashtable messages) {
        return new JSONObject(messages).toString();
    }

    /**
     * Each reply is a one-field object such as {"status":"-1"}; success uses "0" and timeout uses
     * "-3".
     */
    public String error() {
        Hashtable returnValue = new Hashtable();
        returnValue.put("status", statusError);
        return MidletUtil.convertToJson(returnValue);
    }

    public String success() {
        Hashtable returnValue = new Hashtable();
        returnValue.put("status", statusSuccess);
        return MidletUtil.convertToJson(returnValue);
    }

    public String timeout() {
        Hashtable returnValue = new Hashtable();
        returnValue.put("status", statusTimeout);
        return MidletUtil.convertToJson(returnValue);
    }
}

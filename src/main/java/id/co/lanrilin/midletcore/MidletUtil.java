/*
 * Static helpers used across the midlet server. They read per-connection settings from the
 * connection-config namespace, compute the checksum that validateMessage compares, and build JSON
 * text. They also create session tokens, load plugins by productId, sleep without throwing and
 * supply the logger and its level. applicationSettings turns configuration values, given either as
 * single strings or as parallel lists, into one settings map per connection name for MidletServer
 * to read by key. isValidApplication prints digests of an application's properties.
 */
package id.co.lanrilin.midletcore;

import id.co.lanrilin.common.classloader.CommonClassLoader;
import id.co.lanrilin.common.classloader.LoadablePlugin;
import id.co.lanrilin.common.log.LogType;
import id.co.lanrilin.common.log.SystemLog;
import id.co.lanrilin.common.settings.SystemConfig;
import id.co.lanrilin.systemcore.general.ParentPlugin;

import java.io.File;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Common utility class would be needed when using engine.
 *
 */
public class MidletUtil {

    /**
     * Initialised when the class loads; logging() returns the shared SystemLog singleton.
     */
    private static final SystemLog system = logging();

    /*-------------------------------------------------------------------
     * METHOD HELPER
     * ------------------------------------------------------------------
     */
    /**
     * Obtain the application settings for midlet socket. This would be handy
     * when using multiple applications. <i>key</i> is the connection name
     * configured under <i>ssl-midlet-connection</i>.
     * <p>
     * Sample usage :
     * <pre>
     *    Map<String, Object> settings = MidletUtil.applicationSettings();
     *    System.out.println("settings : " + settings);
     * </pre>
     * Output :
     * <pre>
     *    settings : {pln={port=43501, connectionName=pln, timeout=20000, password=password,
     *    queue=10, keystore=D:/NetBeans/Common/src/security/keycert.p12, truststore=D:/NetBeans/Common/src/security/MobileclientTrustEmulatorSource.jks},
     *    twitter={port=43502, connectionName=twitter, timeout=200000, password=password,
     *    queue=50, keystore=D:/NetBeans/Common/src/security/keycert.p12,
     *    truststore=D:/NetBeans/Common/src/security/MobileclientTrustEmulatorSource.jks}}
     * </pre>
     * @return Map<String, Object>
     */
    public static Map<String, Object> applicationSettings() {
        String connectionConfig = "connection-config";
        String sslConnection = "ssl-midlet-connection";
        String separator = File.separator;
        // Parameters are looked up by paths joined with File.separator, for example
        // ssl-midlet-connection, the separator, then port.
        SystemConfig.ConfigHelper systemConfig = SystemConfig.getNameSpace(connectionConfig);
        Map<String, Object> returnValue = new HashMap<String, Object>();
        Map<String, Object> midletSettings = new HashMap<String, Object>();

        /*
         * Get all parameters settings for midlet socket.
         */
        Object connectionNames = systemConfig.getParameter(sslConnection + separator + "connection-name");
        Object passwords = systemConfig.getParameter(sslConnection + separator + "certificate-password");
        Object keystores = systemConfig.getParameter(sslConnection + separator + "keystore-file");
        Object truststores = systemConfig.getParameter(sslConnection + separator + "truststore-file");
        Object ports = systemConfig.getParameter(sslConnection + separator + "port");
        Object queues = systemConfig.getParameter(sslConnection + separator + "incoming-request-queue");
        Object timeouts = systemConfig.getParameter(sslConnection + separator + "timeout");

        /*
         * Settings given as lists describe multiple applications, one entry per connection name.
         */
        if (connectionNames instanceof List<?> && passwords instanceof List<?>
                && keystores instanceof List<?> && truststores instanceof List<?> && ports instanceof List<?>
                && queues instanceof List<?> && timeouts instanceof List<?>) {
            // Values are matched by index: the i-th port, timeout and so on belong to the i-th
            // connection name, so every list must hold at least as many items as connection-name.
            List<Object> connectionName = (List<Object>) connectionNames;
            int size = connectionName.size();
            for (int i = 0; i < size; i++) {
                midletSettings.put("port", ((List<Object>) ports).get(i));
                midletSettings.put("connectionName", connectionName.get(i));
                midletSettings.put("timeout", ((List<Object>) timeouts).get(i));
                midletSettings.put("password", ((List<Object>) passwords).get(i));
                midletSettings.put("queue", ((List<Object>) queues).get(i));
                midletSettings.put("keystore", ((List<Object>) keystores).get(i));
                midletSettings.put("truststore", ((List<Object>) truststores).get(i));
                // midletSettings is reused for every index, so a copy is stored; storing it
                // directly would give every connection the last entry's values. A repeated name
                // replaces the earlier entry.
                returnValue.put((String) connectionName.get(i), new HashMap<String, Object>(midletSettings));
            }
        } else {
            // If the names are neither all lists with the other values nor a single string,
            // nothing is added and an empty map is returned.
            if (connectionNames instanceof String) {
                String connectionName = (String) connectionNames;
                midletSettings.put("port", ports);
                midletSettings.put("connectionName", connectionName);
                midletSettings.put("timeout", timeouts);
                midletSettings.put("password", passwords);
                midletSettings.put("queue", queues);
                midletSettings.put("keystore", keystores);
                midletSettings.put("truststore", truststores);
                returnValue.put(connectionName, midletSettings);
            }
        }
        return returnValue;
    }

    /**
     * Obtain the SHA checksum of the message, which lets us check that the
     * message has not been changed.
     * <p>
     * Sample usage :
     * <pre>
     * MidletSHA shaDigest = new MidletSHA();
     * byte[] bytes = message.getBytes();
     * int length = bytes.length;
     * shaDigest.init();
     * for (int i = 0; i < length; i++) {
     *   shaDigest.update(bytes[i]);
     * }
     * shaDigest.finish();
     * return shaDigest.digout();
     * </pre>
     *
     * @param message
     * @return checksum message.
     */
    public static String checksumMessage(String message) {
        MidletSHA shaDigest = new MidletSHA();
        // getBytes uses the platform default charset, so non-ASCII text gives the same checksum
        // only when the client encodes it the same way.
        byte[] bytes = message.getBytes();
        int length = bytes.length;
        shaDigest.init();
        for (int i = 0; i < length; i++) {
            shaDigest.update(bytes[i]);
        }
        shaDigest.finish();
        // This text is compared as is with the checksum field of the client message.
        return shaDigest.digout();
    }

    /**
     * Convert Hashtable to Json format.
     * @param messages Hashtable parameter for process convert
     * @return Json
     */
    public static String convertToJson(Hashtable messages) {
        return new JSONObject(messages).toString();
    }

    /**
     * Create unique token == UUID.
     * @return unique token
     */
    public static String createToken() {
        // A random version 4 UUID in its 36-character text form.
        return UUID.randomUUID().toString();
    }

    /**
     * Simple logging for supporting system maintenance.
     * @return SystemLog
     */
    public static SystemLog logging() {
        return SystemLog.getSingleton();
    }

    public static void main(String[] args) {
        // Prints the settings read from configuration, so they can be checked without starting a
        // server.
        Map<String, Object> settings = MidletUtil.applicationSettings();
        System.out.println("[debug] - [" + new Date(System.currentTimeMillis()) + "] - settings = " + settings);
    }

    /**
     * Retrieve the plugin-type for MIDlet application.
     * @return Map<Integer,MidletPlugin> HashMap based on product-id
     */
    public static Map<Integer, MidletPlugin> midletPlugin() {
        // Plugins arrive from the shared class loader keyed by name and are rekeyed by productId.
        // Two plugins with the same productId leave only the one the HashMap iteration reaches
        // last.
        HashMap<String, LoadablePlugin> mapPlugins = CommonClassLoader.getInstance().getPluginHashMap(MidletPlugin.class);
        Map<Integer, MidletPlugin> returnValue = new HashMap<Integer, MidletPlugin>();
        MidletPlugin midletPlugin;
        for (String plugin : mapPlugins.keySet()) {
            midletPlugin = (MidletPlugin) mapPlugins.get(plugin);
            if (midletPlugin.getPluginType() == ParentPlugin.cMidletPluginType) {
                returnValue.put(midletPlugin.productId(), midletPlugin);
            }
        }
        return returnValue;
    }

    /**
     * The interrupt is consumed here after printing its stack trace, so the sleep ends early and
     * the polling loops that call this keep running.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Get level logging within <i>midlet-core</i>
     * @return Level
     */
    public static Level getLevelMidletCore() {
        return LogType.useTemporaryType("midlet-core");
    }

    public static boolean isValidApplication(Map<String, String> applicationProperty) {
        // Keys and values are joined in the map's iteration order with no separator, so {a=1} and
        // {a1=} give the same text.
        StringBuilder stringBuilder = new StringBuilder();
        for (String key : applicationProperty.keySet()) {
            stringBuilder.append(key);
            stringBuilder.append(applicationProperty.get(key));
        }
        MidletSHA shaDigest = new MidletSHA();
        byte[] bytes = stringBuilder.toString().getBytes();
        int length = bytes.length;
        shaDigest.init();
        for (int i = 0; i < length; i++) {
            shaDigest.update(bytes[i]);
        }
        shaDigest.finish();
        try {

            // The same bytes also get an MD5 digest through checksumCreate.
            byte[] checksumCreate = checksumCreate(bytes);
            String result = "";
            for (byte checksumByte : checksumCreate) {
                // Adding 0x100 forces three hex digits and substring(1) drops the first, leaving
                // two per byte: byte 0x0A gives 10 + 256 = 266, hex 10a, kept as 0a.
                result += Integer.toString((checksumByte & 0xff) + 0x100, 16).substring(1);
            }
            System.out.println("Client Application MD5  = " + result.toUpperCase());

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        System.out.println("Client Application SHA1 = " + shaDigest.digout());
        return true;
    }

    /**
     * Feeds the bytes one at a time into an MD5 MessageDigest and returns the 16-byte digest; an
     * unavailable algorithm surfaces as the declared Exception.
     */
    private static byte[] checksumCreate(byte[] bytes) throws Exception {
        MessageDigest complete = MessageDigest.getInstance("MD5");
        int length = bytes.length;
        for (int i = 0; i < length; i++) {
            complete.update(bytes[i]);
        }
        return complete.digest();
    }
}

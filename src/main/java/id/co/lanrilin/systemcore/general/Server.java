/*
 * Boots the system core during construction. The constructor first loads classes from the lib and
 * plugins directories. It then reads boolean switches from the system-config namespace and starts
 * each enabled core in order: Midlet, then ISO/JSON/XML-RPC, then SMS, then YM, printing a
 * dot-padded progress line for each of the last three blocks. Static helpers read the instance
 * type and the registration text from the same namespace. The client handler thread group nests
 * under the core group, which itself sits under the shared system group.
 */
package id.co.lanrilin.systemcore.general;

import id.co.lanrilin.common.classloader.CommonClassLoader;
import id.co.lanrilin.common.etc.Base64;
import id.co.lanrilin.common.settings.SystemConfig;
import id.co.lanrilin.common.socket.listener.ConnectionListenerManager;
import id.co.lanrilin.common.threadgroups.SystemThreadGroups;
import id.co.lanrilin.common.threads.MultiThreadManager;
import id.co.lanrilin.midletcore.MidletCommonData;
import id.co.lanrilin.midletcore.MidletServer;
import id.co.lanrilin.midletcore.MidletUtil;
import id.co.lanrilin.systemcore.isocore.ClientHandlerISO;
import id.co.lanrilin.systemcore.jasoncore.ClientHandlerJSON;
import id.co.lanrilin.systemcore.smscore.SMSCommon;
import id.co.lanrilin.systemcore.smscore.SMSMessageMonitor;
import id.co.lanrilin.systemcore.smscore.SMSMessageProcessor;
import id.co.lanrilin.systemcore.smscore.SMSResponseMessageQueue;
import id.co.lanrilin.systemcore.smscore.SMSResponseMessageWriter;
import id.co.lanrilin.systemcore.xmlrpccore.ClientHandlerXR;
import id.co.lanrilin.systemcore.ymcore.ClientHandlerYM;
import id.co.lanrilin.systemcore.ymcore.YMResponseMessageWriter;
import id.co.lanrilin.systemcore.ymcore.YMSessionAdapter;
import id.co.lanrilin.systemcore.ymcore.YMSessionHolder;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Map;

public class Server
    extends Thread
{

    public static final String cRevisionNumber = "$Revision: 4993 $";

    public static String cBusyClientHandlerKey = "busyclienthandler";
    public static String cConfigDB = "configdb/connectionstring";
    public static String cConfigDBType = "configdb/type";

    public static String cCoreMonitoringNamespace = "core";
    public static String cEnableHandlerStatKey = "enable-handler-stat";
    public static String cInstanceTypeKey = "instance-type";
    public static String cLoadedKey = "loadedkey";
    public static String cNHitKey = "nhit";
    public static String cRegisteredTextKey = "reg-text";
    public static String cStartTimeKey = "starttime";
    public static String cSystemNameSpace = "system-config";
    public static String cTimeoutUnprocessedKey = "timeout-unprocessed";
    public static String cMemoryMonitorIntervalCheckToggleKey = "memory-monitor-interval-toggle";
    public static String cKeyTableDBKey = "key-table-db";
    public static final ThreadGroup cSystemCoreThreadGroup = new ThreadGroup(SystemThreadGroups.cSystemThreadGroup,
                                                                                 "vsi-system-core");

    public static final ThreadGroup cClientHandlerThreadGroup = new ThreadGroup(cSystemCoreThreadGroup,
                                                                                    "vsi-system-client-handlers");

    private ServerSocket mSocket;

    public Server()
    {
        // The server thread belongs to the core group; the constructor does not start it.
        super(cSystemCoreThreadGroup, "MainServerThread");

        // Plugin classes have to be loaded before any core starts, because each ClientHandlerISO
        // looks up its ISOPlugin implementations from the same CommonClassLoader singleton when it
        // is constructed.
        initPlugins();

        String tCorePrintOutString = "";

        // The Midlet core is off unless configured. Each key of the application settings gets its
        // own anonymous thread, which builds a MidletServer from that key's settings map. All of
        // these servers share one MidletCommonData, and an empty settings map starts no threads.
        if (SystemConfig.getNameSpace(cSystemNameSpace).getBooleanParameter("enable-midlet-core", false)) {
            final Map<String, Object> applicationSettings = MidletUtil.applicationSettings();
            final MidletCommonData commonData = new MidletCommonData();

            for (final String applicationSetting : applicationSettings.keySet()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        new MidletServer(commonData, (Map)applicationSettings.get(applicationSetting));
                    } 
                }).start();
            } 
        } 

        // ISO defaults to on, while JSON and XML-RPC default to off, so with no configuration only
        // the ISO handlers start. The label is built only from enabled cores, and only the ISO
        // part begins with "Starting".
        if (SystemConfig.getNameSpace(cSystemNameSpace).getBooleanParameter("enable-iso-core", true) || SystemConfig.getNameSpace(cSystemNameSpace).getBooleanParameter("enable-json-core", false) || SystemConfig.getNameSpace(cSystemNameSpace).getBooleanParameter("enable-xmlrpc-core", false))
        {

            if (SystemConfig.getNameSpace(cSystemNameSpace).getBooleanParameter("enable-iso-core", true)) {
                tCorePrintOutString = "Starting ISOMessage-Core, ";
            }
            if (SystemConfig.getNameSpace(cSystemNameSpace).getBooleanParameter("enable-json-core", false)) {
                tCorePrintOutString = tCorePrintOutString + " JSON-Core, ";
            }
            if (SystemConfig.getNameSpace(cSystemNameSpace).getBooleanParameter("enable-xmlrpc-core", false)) {
                tCorePrintOutString = tCorePrintOutString + " XML RPC-Core ";
            }
            // Pads the label with dots up to 41 characters so the " done." markers line up. For
            // example, "Starting ISOMessage-Core, " is 26 characters and gets 15 dots, while a
            // label already 41 or longer, such as all three cores at 52, gets none.
            while (tCorePrintOutString.length() < 41) {
                tCorePrintOutString = tCorePrintOutString + ".";
            }
            System.out.print(tCorePrintOutString);

            // Obtains the listener manager singleton before any handler starts, then waits two
            // seconds; an interruption only ends the wait early and startup continues.
            ConnectionListenerManager.getInstance();

            try {
                Thread.sleep(2000L);
            }
            catch (InterruptedException ex) {

            }

            // Each enabled protocol gets its own MultiThreadManager, built for that protocol's
            // handler class and started.
            if (SystemConfig.getNameSpace(cSystemNameSpace).getBooleanParameter("enable-iso-core", true)) {
                MultiThreadManager.initializeInstance(ClientHandlerISO.class).start();
            }
            if (SystemConfig.getNameSpace(cSystemNameSpace).getBooleanParameter("enable-json-core", false))
            {
                MultiThreadManager.initializeInstance(ClientHandlerJSON.class).start();
            }
            if (SystemConfig.getNameSpace(cSystemNameSpace).getBooleanParameter("enable-xmlrpc-core", false))
            {
                MultiThreadManager.initializeInstance(ClientHandlerXR.class).start();
            }

            System.out.println(" done.");
        }

        if (SystemConfig.getNameSpace(cSystemNameSpace).getBooleanParameter("enable-sms-core", false))
        {

            // "Starting SMS-Core " is 18 characters, so the loop below adds 23 dots.
            tCorePrintOutString = "Starting SMS-Core ";

            while (tCorePrintOutString.length() < 41) {
                tCorePrintOutString = tCorePrintOutString + ".";
            }
            System.out.print(tCorePrintOutString);

            // The monitored directories default to the single entry messages/incoming when the SMS
            // namespace lists none. One SMSMessageMonitor thread starts per listed directory, and
            // each entry is cast to String.
            ArrayList<Object> tDefaultMonitoredDir = new ArrayList<Object>();
            tDefaultMonitoredDir.add("messages/incoming");
            ArrayList<Object> tMonitoredDir = SystemConfig.getNameSpace(SMSCommon.cSMSCoreNameSpace).getArrayParameter(SMSCommon.cMonitoredDirKey,
                                                                                                             tDefaultMonitoredDir);

            for (int i = 0; i < tMonitoredDir.size(); i++) {
                SMSMessageMonitor tMonitor = new SMSMessageMonitor(new File((String)tMonitoredDir.get(i)));
                tMonitor.start();
            }
            MultiThreadManager.initializeInstance(SMSMessageProcessor.class).start();
            SMSResponseMessageQueue.getInstance().start();

            // The output directory is set before the writer singleton is started, and it defaults
            // to messages/outgoing.
            SMSResponseMessageWriter.setOutputDirectory(SystemConfig.getNameSpace(SMSCommon.cSMSCoreNameSpace).getStringParameter(SMSCommon.cOutputDirKey, "messages/outgoing"));

            SMSResponseMessageWriter.getInstance().start();

            System.out.println(" done.");
        }

        if (SystemConfig.getNameSpace(cSystemNameSpace).getBooleanParameter("enable-ym-core", false))
        {

            tCorePrintOutString = "Starting YM-Core ";

            while (tCorePrintOutString.length() < 41) {
                tCorePrintOutString = tCorePrintOutString + ".";
            }
            System.out.print(tCorePrintOutString);

            // The adapter wraps the session holder singleton and is registered back on that same
            // holder as a session listener, all before the YM handlers start.
            YMSessionAdapter adapter = new YMSessionAdapter(YMSessionHolder.getInstance());
            YMSessionHolder.getInstance().addSessionListener(adapter);

            MultiThreadManager.initializeInstance(ClientHandlerYM.class).start();

            YMResponseMessageWriter.getInstance().start();

            System.out.println(" done.");
        }

        System.out.println();
    }

    /**
     * The three instance-type checks compare case-insensitively against the same key, which
     * defaults to switcher. With no setting, isSwitcher is true and the other two are false; a
     * value outside the three names makes all three false.
     */
    public static boolean isAdapter() {
        return SystemConfig.getNameSpace(cSystemNameSpace).getStringParameter(cInstanceTypeKey, "switcher").equalsIgnoreCase("adapter");
    }

    public static boolean isGateway() {
        return SystemConfig.getNameSpace(cSystemNameSpace).getStringParameter(cInstanceTypeKey, "switcher").equalsIgnoreCase("gateway");
    }

    public static boolean isSwitcher() {
        return SystemConfig.getNameSpace(cSystemNameSpace).getStringParameter(cInstanceTypeKey, "switcher").equalsIgnoreCase("switcher");
    }

    /**
     * Reads the registration text, falling back to a built-in scrambled default. Either value goes
     * through Base64.decode1701ScrambledString before being returned.
     */
    protected static String getRegisteredText() {
        String tRegText = SystemConfig.getNameSpace(cSystemNameSpace).getStringParameter(cRegisteredTextKey, "A/bIh5D2bpyRYXYIuTJXeZw053WvSgk0WYU@l@J/HdfTPVW9dsFmVsgQFeU");

        tRegText = Base64.decode1701ScrambledString(tRegText);
        return tRegText;
    }

    @Override
    public void run() {
    }

    /**
     * Registers lib and plugins as class directories and then loads everything registered in one
     * pass, so the registrations have to come before loadRegisteredClasses. The dashed lines frame
     * whatever the loading prints.
     */
    public void initPlugins() {
        System.out.println("---------------------------------------------------------------");
        CommonClassLoader.registerClassDir("lib");
        CommonClassLoader.registerClassDir("plugins");

        CommonClassLoader.getInstance().loadRegisteredClasses();
        System.out.println("---------------------------------------------------------------\n");
    }

    /**
     * Closes the server socket when one is held. Any exception from close is printed and not
     * rethrown.
     */
    public void quit() {
        try {
            if (this.mSocket != null) this.mSocket.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}

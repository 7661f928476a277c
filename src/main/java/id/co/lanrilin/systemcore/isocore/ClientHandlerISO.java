/*
 * Handles ISO 8583 traffic for one client handler worker. It polls the ISOMessage connection
 * packet queue and parses each non-blank request with its own ISO8583Parser. It then picks a
 * plugin from its private set of plugin clones, stamps the request's origin address and time on
 * that plugin, and writes the plugin's response back onto the same ConnectionPacket. Each step is
 * an override of a ClientHandler hook, and run hands control to the inherited runClientHandler.
 * Every hook casts the MessageHolder to ConnectionPacket, and the cut-off path answers with an
 * error response instead of calling a plugin.
 */
package id.co.lanrilin.systemcore.isocore;

import id.co.lanrilin.common.ISO8583.ISO8583Message;
import id.co.lanrilin.common.ISO8583.ISO8583Parser;
import id.co.lanrilin.common.ISO8583.MessageVersion;
import id.co.lanrilin.common.classloader.CommonClassLoader;
import id.co.lanrilin.common.classloader.LoadablePlugin;
import id.co.lanrilin.common.communication.IncomingMessagePacketQueue;
import id.co.lanrilin.common.communication.packet.ConnectionPacket;
import id.co.lanrilin.common.constants.ResponseCode;
import id.co.lanrilin.common.log.LogType;
import id.co.lanrilin.common.log.SystemLog;
import id.co.lanrilin.common.systemcore.MessageHolder;
import id.co.lanrilin.common.systemcore.TransactionMessage;
import id.co.lanrilin.systemcore.general.ClientHandler;
import id.co.lanrilin.systemcore.general.ParentPlugin;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class ClientHandlerISO
        extends ClientHandler
{

    public static final String cRevisionNumber = "$Revision: 4993 $";
    /**
     * Name of the incoming packet queue this handler polls.
     */
    protected final String cISOMessageType = "ISOMessage";
    private ISO8583Parser mISO8583Parser;

    public ClientHandlerISO()
    {
        super("ClientHandlerISO");

        // Each handler owns its parser, so handler instances do not share parse state.
        mISO8583Parser = new ISO8583Parser();

        // Every ISOPlugin found by the class loader is put into this handler's mPlugins under its
        // plugin id, as the object returned by clone(). Per-request fields such as the request
        // address and time stamp are therefore set on that object. A later plugin with the same id
        // replaces an earlier one.
        HashMap<String, LoadablePlugin> tLoaderLoadablePlugin = CommonClassLoader.getInstance().getPluginHashMap(ISOPlugin.class);
        SystemLog.getSingleton().log(this, LogType.CONFIG, "Loadableplugin list: " + tLoaderLoadablePlugin);

        for (String tPluginKey : tLoaderLoadablePlugin.keySet()) {
            ISOPlugin tSystemCoreDerivativePlugin = (ISOPlugin)tLoaderLoadablePlugin.get(tPluginKey);

            SystemLog.getSingleton().log(this, LogType.CONFIG, "type plugin: " + tSystemCoreDerivativePlugin + " : " + tSystemCoreDerivativePlugin.getPluginType());

            // This branch only adds a log line.
            if (tSystemCoreDerivativePlugin.getPluginType() == ParentPlugin.cISOPluginType) {
                SystemLog.getSingleton().log(this, LogType.CONFIG, "before insert " + tSystemCoreDerivativePlugin + " : " + mPlugins);
            }
            mPlugins.put(tSystemCoreDerivativePlugin.getPluginId(), (ISOPlugin)tSystemCoreDerivativePlugin.clone());

            SystemLog.getSingleton().log(this, LogType.CONFIG, "after insert " + tSystemCoreDerivativePlugin + " : " + mPlugins);
        }
    }

    @Override
    public void run() {
        runClientHandler();
    }

    @Override
    protected TransactionMessage getIncomingMessage(MessageHolder pMessageHolder)
            throws Exception
    {
        ConnectionPacket tConnectionPacket = (ConnectionPacket)pMessageHolder;
        // A poll timeout in getMessageHolder produces a null holder, which is skipped without
        // touching any connection.
        if (tConnectionPacket == null) {
            SystemLog.getSingleton().log(this, LogType.useTemporaryType(cChTraceLog), "Skip connection packet = " + tConnectionPacket + ",  ClientHandler #" + Thread.currentThread().getId());
            return null;
        }
        // A request that is empty or only whitespace still holds a connection, so the connection
        // is finalized here before the request is skipped.
        if (tConnectionPacket.getRequestMessage().trim().isEmpty()) {
            SystemLog.getSingleton().log(this, LogType.useTemporaryType(cChTraceLog), "Skip connection packet = " + tConnectionPacket + ",  ClientHandler #" + Thread.currentThread().getId());

            tConnectionPacket.finalizeConnection();
            return null;
        }

        String tMessage = tConnectionPacket.getRequestMessage();

        SystemLog.getSingleton().log(this, LogType.useTemporaryType(cRawStreamLog), "Raw message incoming: " + tMessage);

        return this.mISO8583Parser.parseMessage(tMessage);
    }

    @Override
    protected boolean validateMessage(TransactionMessage pMessage)
            throws Exception
    {
        // Only a null parse result fails; any non-null message passes this check.
        if (pMessage == null) {
            return false;
        }
        return true;
    }

    @Override
    protected void processSystemShutdown(TransactionMessage pMessage, MessageHolder pMessageHolder)
            throws Exception
    {
        ISO8583Message tISOMessage = (ISO8583Message)pMessage;
        ConnectionPacket tConnectionPacket = (ConnectionPacket)pMessageHolder;

        // Turns the request into its own response in place. The MTI becomes the response
        // equivalent of the request type, written as the 2003 version, and element 39 carries the
        // cut-off error code before the reply is sent and the connection is finalized.
        tISOMessage.setMessageTypeIdentifier(tISOMessage.getMessageTypeWithRepeat().getResponseEquivalentMessageType(), MessageVersion.VERSION_2003);

        tISOMessage.setValueForDataElement(39, ResponseCode.ERROR_CUT_OFF.getResponseCodeString());
        tConnectionPacket.putOutgoingMessage(tISOMessage.getMessageStream());
        tConnectionPacket.finalizeConnection();
    }

    @Override
    protected ISOPlugin selectSuitablePlugin(TransactionMessage pMessage)
    {
        // Plugins are visited in HashMap order, which is unspecified, and the first match wins.
        // When several plugins accept a message, which one is chosen is therefore not fixed; null
        // means no plugin matched.
        ISO8583Message tISOMessage = (ISO8583Message)pMessage;

        String tMTI = tISOMessage.getValueForDataElement(0);
        String tProductNumber = tISOMessage.getValueForDataElement(2);
        ISOPlugin tUsedPlugin = null;


        SystemLog.getSingleton().log(this, LogType.CONFIG, "plugins: " + this.mPlugins.values());
        for (ParentPlugin tPluginElmt : this.mPlugins.values())
        {
            // Plugins that opt into new validation decide from the whole message through
            // canHandleMessage, and the MTI and product checks below are skipped for them.
            if (((ISOPlugin)tPluginElmt).isUsingNewValidation()) {
                boolean isHandled = ((ISOPlugin)tPluginElmt).canHandleMessage(tISOMessage);
                SystemLog.getSingleton().log(this, LogType.CONFIG, "Plugin " + tPluginElmt.getPluginId() + "|" + tPluginElmt + " can handle Product Number [" + tProductNumber + "] ? " + isHandled);

                if (isHandled) {
                    tUsedPlugin = (ISOPlugin)tPluginElmt;
                } else {
                    continue;
                }
            } else {
                SystemLog.getSingleton().log(this, LogType.CONFIG, "Plugin " + tPluginElmt.getPluginId() + "|" + tPluginElmt + " can handle MTI [" + tMTI + "] ? " + ((ISOPlugin)tPluginElmt).isMessageTypeHandled(tMTI));
                // Old-style matching requires that the MTI (element 0) is handled and that element
                // 2 is either absent or passes isValidProduct. A message whose MTI the plugin
                // handles and which has no element 2 is accepted on the MTI alone. Both checks run
                // once for the log and again for the decision.
                if (tProductNumber != null) {
                    SystemLog.getSingleton().log(this, LogType.CONFIG, "Plugin " + tPluginElmt.getPluginId() + "|" + tPluginElmt + " can handle Product Number [" + tProductNumber + "] ? " + ((ISOPlugin)tPluginElmt).isValidProduct(tProductNumber));
                }
                if (((ISOPlugin)tPluginElmt).isMessageTypeHandled(tMTI) && (tProductNumber == null || ((ISOPlugin)tPluginElmt).isValidProduct(tProductNumber)))
                {
                    tUsedPlugin = (ISOPlugin)tPluginElmt;
                } else {
                    continue;
                }
            }
            // Reached only after a match, since both non-matching branches continue.
            break;
        }

        return tUsedPlugin;
    }

    @Override
    protected void processPraExecute(TransactionMessage pMessage, MessageHolder pMessageHolder, ParentPlugin pUsedPlugin)
            throws Exception
    {
        // The same plugin object serves each request this handler processes, so these two values
        // are overwritten on every request. The time stamp is stored as the long returned by
        // getTime().
        ConnectionPacket tConnectionPacket = (ConnectionPacket)pMessageHolder;

        ((ISOPlugin)pUsedPlugin).setRequestAddress(tConnectionPacket.getMessageOriginAddress());
        ((ISOPlugin)pUsedPlugin).setRequestTimeStamp(tConnectionPacket.getMessageTimeStamp().getTime());
    }

    @Override
    protected MessageHolder getMessageHolder()
            throws Exception
    {
        // Waits at most 500 ms for a packet and returns null on timeout, which both
        // getIncomingMessage and processCloseConnection accept.
        return IncomingMessagePacketQueue.getConnectionPacketQueue(cISOMessageType).poll(500L, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void processResponseMessage(Object pMessage, MessageHolder pMessageHolder, ParentPlugin pUsedPlugin)
            throws Exception
    {
        ConnectionPacket tConnectionPacket = (ConnectionPacket)pMessageHolder;

        // The plugin's execute result is cast to ISO8583Message, and a null stream from it is
        // reported with the plugin id. The connection stays open here; processCloseConnection
        // finalizes it.
        ISO8583Message tMsg = (ISO8583Message)pMessage;
        String tRespMsg = tMsg.getMessageStream();

        if (tRespMsg == null) {
            throw new NullPointerException("Returned object from plugin " + pUsedPlugin.getPluginId() + " is null.");
        }

        SystemLog.getSingleton().log(this, LogType.useTemporaryType(cChTraceLog), "Finish execute to plugin. ClientHandler #" + Thread.currentThread().getId());

        tConnectionPacket.putOutgoingMessage(tRespMsg);
    }

    @Override
    protected void processCloseConnection(MessageHolder pMessageHolder)
            throws Exception
    {
        ConnectionPacket tConnectionPacket = (ConnectionPacket)pMessageHolder;
        // A null holder is possible here after a poll timeout.
        if (tConnectionPacket == null) {
            return;
        }
        tConnectionPacket.finalizeConnection();
    }
}

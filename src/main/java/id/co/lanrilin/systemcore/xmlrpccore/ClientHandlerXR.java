/*
 * Serves XML-RPC requests by plugging XML-RPC specifics into the general ClientHandler loop that
 * run starts. The constructor copies every loaded XRPlugin into mPlugins. ConnectionPacket holders
 * are polled from the XMLRPCMessage packet queue, and their request text is parsed into an
 * XRMessage. The first plugin whose canHandleMessage accepts the message is chosen.
 * processPraExecute hands that plugin the packet's timestamp, and the plugin's reply is rendered
 * back onto the same packet. The connection is finalised for blank requests, on system shutdown
 * and on close.
 */
package id.co.lanrilin.systemcore.xmlrpccore;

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

public class ClientHandlerXR extends ClientHandler {

	public static final String cRevisionNumber = "$Revision: 7665 $";
	/**
	 * Key passed to IncomingMessagePacketQueue to select the connection packet queue this handler
	 * reads.
	 */
	protected final String cXMLRPCMessageType = "XMLRPCMessage";

	public ClientHandlerXR() {
		super("ClientHandlerXR");
		HashMap<String, LoadablePlugin> tLoaderLoadablePlugin = CommonClassLoader.getInstance().getPluginHashMap(XRPlugin.class);
		SystemLog.getSingleton().log(this, LogType.CONFIG, "Loadableplugin list: "+tLoaderLoadablePlugin);
		for (String tPluginKey : tLoaderLoadablePlugin.keySet()) {
			XRPlugin tSystemCoreDerivativePlugin = (XRPlugin) tLoaderLoadablePlugin.get(tPluginKey);
			SystemLog.getSingleton().log(this, LogType.CONFIG, "type plugin: "+tSystemCoreDerivativePlugin+" : "+tSystemCoreDerivativePlugin.getPluginType());
			// This only adds an extra log line; every plugin is inserted regardless of type.
			if (tSystemCoreDerivativePlugin.getPluginType() == ParentPlugin.cXRPluginType) {
				SystemLog.getSingleton().log(this, LogType.CONFIG, "before insert "+tSystemCoreDerivativePlugin+" : "+mPlugins);
			}
			// Stored under the plugin id, so two plugins with the same id leave only the one met
			// later. HashMap key order is not fixed, so which one that is is not fixed either. The
			// handler keeps a clone rather than the loaded instance.
			mPlugins.put(tSystemCoreDerivativePlugin.getPluginId(), (XRPlugin) tSystemCoreDerivativePlugin.clone());
			SystemLog.getSingleton().log(this, LogType.CONFIG, "after insert "+tSystemCoreDerivativePlugin+" : "+mPlugins);
		}

	}

	public void run() {
		runClientHandler();
	}

	@Override
	protected TransactionMessage getIncomingMessage(MessageHolder pMessageHolder) throws Exception {
		// A null holder passes the cast and is skipped just below, with no connection to finalise.
		ConnectionPacket tConnectionPacket = (ConnectionPacket) pMessageHolder;

		if (tConnectionPacket == null) {
			SystemLog.getSingleton().log(this, LogType.useTemporaryType(cChTraceLog), "Skip connection packet = " + tConnectionPacket + ",  ClientHandler #" + Thread.currentThread().getId());
			return null;
		}

		// A request that is empty or only whitespace gets its connection finalised here, since no
		// message is built for it.
		if (tConnectionPacket.getRequestMessage().trim().isEmpty()) {
			SystemLog.getSingleton().log(this, LogType.useTemporaryType(cChTraceLog), "Skip connection packet = " + tConnectionPacket + ",  ClientHandler #" + Thread.currentThread().getId());
			tConnectionPacket.finalizeConnection();
			return null;
		}
		String tMessage = tConnectionPacket.getRequestMessage();
		SystemLog.getSingleton().log(this, LogType.useTemporaryType(cRawStreamLog), "Raw message incoming: " + tMessage);

		// The untrimmed text is parsed as a request, so the method name is taken from the
		// methodName element.
		return new XRMessage(tMessage, XRMessage.REQUEST);
	}

	@Override
	protected boolean validateMessage(TransactionMessage pMessage) throws Exception {
		// Only a null message is rejected. A parse failure caught inside XRMessage still yields a
		// message with an empty member map, which passes.
		if (pMessage == null) {
			return false;
		}
		return true;
	}

	@Override
	protected void processSystemShutdown(TransactionMessage pMessage, MessageHolder pMessageHolder) throws Exception {
		XRMessage tXmlRpcMessage = (XRMessage) pMessage;
		ConnectionPacket tConnectionPacket = (ConnectionPacket) pMessageHolder;

		// Sets RESPONSE_CODE on the request message itself. This makes getMessageStream render it
		// as a methodResponse carrying the original members, which is then sent before the
		// connection is closed.
		tXmlRpcMessage.setResponseCode(ResponseCode.ERROR_CUT_OFF.getResponseCodeString());
		tConnectionPacket.putOutgoingMessage(tXmlRpcMessage.getMessageStream());
		tConnectionPacket.finalizeConnection();
	}

	@Override
	protected ParentPlugin selectSuitablePlugin(TransactionMessage pMessage) {
		XRMessage tXmlRpcMessage = (XRMessage) pMessage;
		String tProductNumber = tXmlRpcMessage.getPAN();
		XRPlugin tUsedPlugin = null;
		SystemLog.getSingleton().log(this, LogType.CONFIG, "plugins: "+mPlugins.values());
		// The first plugin, in HashMap value order, whose canHandleMessage returns true is used;
		// if none accepts, null is returned.
		for (ParentPlugin tPluginElmt : mPlugins.values()) {
			boolean isHandled = ((XRPlugin) tPluginElmt).canHandleMessage(tXmlRpcMessage);
			SystemLog.getSingleton().log(this, LogType.CONFIG, "Plugin "+((XRPlugin) tPluginElmt).getPluginId()+"|"+tPluginElmt + " can handle Product Number [" + tProductNumber + "] ? " + isHandled);
			if (isHandled) {
				tUsedPlugin = (XRPlugin) tPluginElmt;
				break;
			}
		}
		return tUsedPlugin;
	}

	@Override
	protected void processPraExecute(TransactionMessage pMessage, MessageHolder pMessageHolder, ParentPlugin pUsedPlugin) throws Exception {
		// Passes the packet's timestamp, as returned by getTime, to the chosen plugin.
		ConnectionPacket tConnectionPacket = (ConnectionPacket) pMessageHolder;
		((XRPlugin) pUsedPlugin).setRequestTimeStamp(tConnectionPacket.getMessageTimeStamp().getTime());
	}

	@Override
	protected MessageHolder getMessageHolder() throws Exception {
		// Waits up to 500 ms for a connection packet from the XMLRPCMessage queue.
		return IncomingMessagePacketQueue.getConnectionPacketQueue(cXMLRPCMessageType).poll(500, TimeUnit.MILLISECONDS);
	}

	@Override
	protected void processResponseMessage(Object pMessage, MessageHolder pMessageHolder, ParentPlugin pUsedPlugin) throws Exception {
		ConnectionPacket tConnectionPacket = (ConnectionPacket) pMessageHolder;

		XRMessage tXmlRpcMessage = (XRMessage) pMessage;
		String tRespMsg = tXmlRpcMessage.getMessageStream();

		// The reply's form comes from getMessageStream: a methodResponse if RESPONSE_CODE is set,
		// otherwise a methodCall.
		if (tRespMsg == null) {
			throw new NullPointerException("Returned object from plugin " + pUsedPlugin.getPluginId() + " is null.");
		}
		SystemLog.getSingleton().log(this, LogType.useTemporaryType(cChTraceLog), "Finish execute to plugin. ClientHandler #" + Thread.currentThread().getId());
		tConnectionPacket.putOutgoingMessage(tRespMsg);
	}

	@Override
	protected void processCloseConnection(MessageHolder pMessageHolder) throws Exception {
		ConnectionPacket tConnectionPacket = (ConnectionPacket) pMessageHolder;
		// Tolerates a null holder, so closing also works when nothing was polled.
		if (tConnectionPacket != null) {
			tConnectionPacket.finalizeConnection();
		}
	}
}

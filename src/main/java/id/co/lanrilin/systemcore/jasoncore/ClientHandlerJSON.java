/*
 * A client handler that takes JSON requests from the "JSONMessage" connection packet queue and
 * passes each one to a JSON plugin. The constructor clones every plugin the class loader knows for
 * JSONPlugin into mPlugins. run() hands control to the inherited runClientHandler, which calls the
 * overridden hooks. These hooks poll for a packet, parse it, reject a null message, pick a plugin,
 * copy the request origin onto the plugin, write the response, and finalize the connection. Each
 * handler works on its own cloned plugin set, so per-request fields set on a plugin belong to that
 * handler.
 */
package id.co.lanrilin.systemcore.jasoncore;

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

public class ClientHandlerJSON extends ClientHandler
{
	public static final String cRevisionNumber = "$Revision: 4993 $";
	/**
	 * Queue name that getMessageHolder polls.
	 */
	protected final String cJSONMessageType = "JSONMessage";
	
	public ClientHandlerJSON()
	{
		super("ClientHandlerJSON");
		
		HashMap<String, LoadablePlugin> tLoaderLoadablePlugin = CommonClassLoader.getInstance().getPluginHashMap(JSONPlugin.class);
		SystemLog.getSingleton().log(this, LogType.CONFIG, "Loadableplugin list: " + tLoaderLoadablePlugin);
		
		for (String tPluginKey : tLoaderLoadablePlugin.keySet())
		{
			JSONPlugin tSystemCoreDerivativePlugin = (JSONPlugin)tLoaderLoadablePlugin.get(tPluginKey);
			SystemLog.getSingleton().log(this, LogType.CONFIG, "type plugin: " + tSystemCoreDerivativePlugin + " : " + tSystemCoreDerivativePlugin.getPluginType());
			// This type check only gates the "before insert" log line; the plugin is added to
			// mPlugins whatever its type is.
			if (tSystemCoreDerivativePlugin.getPluginType() == ParentPlugin.cJSONPluginType)
			{
				SystemLog.getSingleton().log(this, LogType.CONFIG, "before insert " + tSystemCoreDerivativePlugin + " : " + mPlugins);
			}
			// The entry is keyed by plugin id, so a later plugin with the same id replaces an
			// earlier one.
			mPlugins.put(tSystemCoreDerivativePlugin.getPluginId(), (JSONPlugin)tSystemCoreDerivativePlugin.clone());
			SystemLog.getSingleton().log(this, LogType.CONFIG, "after insert " + tSystemCoreDerivativePlugin + " : " + mPlugins);
		}
	}

	public void run()
	{
		runClientHandler();
	}
	@Override
	protected TransactionMessage getIncomingMessage(MessageHolder pMessageHolder) throws Exception
	{
		ConnectionPacket tConnectionPacket = (ConnectionPacket)pMessageHolder;
		
		// A null holder occurs when the 500 ms poll in getMessageHolder times out; there is no
		// connection to close.
		if(tConnectionPacket == null){//skip if connection packet is null
			SystemLog.getSingleton().log(this, LogType.useTemporaryType(cChTraceLog), "Skip connection packet = "+tConnectionPacket+",  ClientHandler #" + Thread.currentThread().getId());
			return null;
		}
		
		// A whitespace-only request gets no response, so the connection is finalized here; the
		// null return then fails validateMessage.
		if(tConnectionPacket.getRequestMessage().trim().isEmpty()){//skip if message is empty
			SystemLog.getSingleton().log(this, LogType.useTemporaryType(cChTraceLog), "Skip connection packet = "+tConnectionPacket+",  ClientHandler #" + Thread.currentThread().getId());
			tConnectionPacket.finalizeConnection();
			return null;
		}
		
		String tMessage = tConnectionPacket.getRequestMessage();
		
		SystemLog.getSingleton().log(this, LogType.useTemporaryType(cRawStreamLog), "Raw message incoming: " + tMessage);
		// Invalid JSON does not throw here: the JSONMessage constructor logs the error and leaves
		// the message empty.
		return new JSONMessage(tMessage);
	}
	@Override
	protected boolean validateMessage(TransactionMessage pMessage) throws Exception
	{
		// Only null is rejected, so an empty message from a failed parse still moves on to plugin
		// selection.
		if (pMessage == null)
		{
			return false;
		}
		
		return true;
	}
	@Override
	protected void processSystemShutdown(TransactionMessage pMessage, MessageHolder pMessageHolder) throws Exception
	{		
		JSONMessage tJSONMessage = (JSONMessage)pMessage;
		ConnectionPacket tConnectionPacket = (ConnectionPacket)pMessageHolder;
	
		// The request itself is sent back, with RC set to the cut-off code, as the shutdown reply.
		tJSONMessage.setResponseCode(ResponseCode.ERROR_CUT_OFF.getResponseCodeString());
		tConnectionPacket.putOutgoingMessage(tJSONMessage.getMessageStream());
		tConnectionPacket.finalizeConnection();
	}
	@Override
	protected ParentPlugin selectSuitablePlugin(TransactionMessage pMessage)
	{
		JSONMessage tJSONMessage = (JSONMessage)pMessage;
		
		// The PAN is used only in the log line; selection depends entirely on each plugin's
		// canHandleMessage.
		String tProductNumber = tJSONMessage.getPAN();
		JSONPlugin tUsedPlugin = null;
		
		SystemLog.getSingleton().log(this, LogType.CONFIG, "plugins: " + mPlugins.values());
		// HashMap order is unspecified, so when several plugins accept a message, which one is
		// chosen is not fixed.
		for (ParentPlugin tPluginElmt : mPlugins.values())
		{			
			boolean isHandled = ((JSONPlugin) tPluginElmt).canHandleMessage(tJSONMessage);
			SystemLog.getSingleton().log(this, LogType.CONFIG, "Plugin " + ((JSONPlugin) tPluginElmt).getPluginId() + "|" + tPluginElmt + " can handle Product Number [" + tProductNumber + "] ? " + isHandled);
			if (isHandled)
			{
				tUsedPlugin = (JSONPlugin) tPluginElmt;
				break;
			}
		}
		
		// Returns null when no plugin accepts the message.
		return tUsedPlugin;
	}
	@Override
	protected void processPraExecute(TransactionMessage pMessage, MessageHolder pMessageHolder, ParentPlugin pUsedPlugin) throws Exception
	{
		// Sets the origin address and the timestamp's getTime() value on the chosen plugin before
		// it executes.
		ConnectionPacket tConnectionPacket = (ConnectionPacket)pMessageHolder;
		((JSONPlugin) pUsedPlugin).setRequestAddress(tConnectionPacket.getMessageOriginAddress());
		((JSONPlugin) pUsedPlugin).setRequestTimeStamp(tConnectionPacket.getMessageTimeStamp().getTime());
	}
	@Override
	protected MessageHolder getMessageHolder() throws Exception
	{
		// Blocks for up to 500 ms and returns null on timeout, so the handler loop can wake up
		// regularly.
		return IncomingMessagePacketQueue.getConnectionPacketQueue(cJSONMessageType).poll(500, TimeUnit.MILLISECONDS);
	}
	@Override
	protected void processResponseMessage(Object pMessage, MessageHolder pMessageHolder, ParentPlugin pUsedPlugin) throws Exception
	{		
		ConnectionPacket tConnectionPacket = (ConnectionPacket)pMessageHolder;
		JSONMessage tMsg = (JSONMessage ) pMessage;			
		 
		String tRespMsg = tMsg.getMessageStream();
		// A null stream raises an exception that names the plugin, instead of writing null to the
		// client.
		if (tRespMsg == null)
		{
			throw new NullPointerException("Returned object from plugin " + pUsedPlugin.getPluginId() + " is null.");
		}

		SystemLog.getSingleton().log(this, LogType.useTemporaryType(cChTraceLog), "Finish execute to plugin. ClientHandler #" + Thread.currentThread().getId());
		// The connection is not finalized here; that is left to processCloseConnection.
		tConnectionPacket.putOutgoingMessage(tRespMsg);		
		
	}
	
	@Override
	protected void processCloseConnection(MessageHolder pMessageHolder) throws Exception
	{
		ConnectionPacket tConnectionPacket = (ConnectionPacket)pMessageHolder;
		// Null check covers the polls that timed out.
		if (tConnectionPacket != null)
		{
			tConnectionPacket.finalizeConnection();
		}
	}
}

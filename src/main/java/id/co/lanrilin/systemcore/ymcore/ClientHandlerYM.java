/*
 * Takes YM messages from the shared incoming queue, finds a YM plugin that can handle each one,
 * and puts the plugin's result on the response queue. mPlugins is filled once, in the constructor,
 * from the plugins the class loader holds, and run hands control to the inherited
 * runClientHandler. No MessageHolder is kept, so the holder-related hooks here do nothing or
 * return null.
 */
package id.co.lanrilin.systemcore.ymcore;

import id.co.lanrilin.common.ISO8583.ISO8583Parser;
import id.co.lanrilin.common.classloader.CommonClassLoader;
import id.co.lanrilin.common.classloader.LoadablePlugin;
import id.co.lanrilin.common.log.LogType;
import id.co.lanrilin.common.log.SystemLog;
import id.co.lanrilin.common.systemcore.MessageHolder;
import id.co.lanrilin.common.systemcore.TransactionMessage;
import id.co.lanrilin.systemcore.general.ClientHandler;
import id.co.lanrilin.systemcore.general.ParentPlugin;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class ClientHandlerYM extends ClientHandler
{
	/**
	 * Revision number, used for revision keeping purposes.
	 */
	public static final String cRevisionNumber = "$Revision: 4993 $";
	
	protected final String cYMMessageType="YMMessage";
	
	private ISO8583Parser mISO8583Parser ;
	
	/**
	 * constructor
	 */
	public ClientHandlerYM()
	{
		super("ClientHandlerYM");
		mISO8583Parser = new ISO8583Parser();
		
		// Each value is cast to YMPlugin, so an entry of another type would throw
		// ClassCastException here.
		HashMap<String, LoadablePlugin> tLoaderLoadablePlugin = CommonClassLoader.getInstance().getPluginHashMap(YMPlugin.class);
		YMPlugin tSystemCoreDerivativePlugin;
		
		SystemLog.getSingleton().log(this, LogType.CONFIG, "Loadableplugin list: " + tLoaderLoadablePlugin);
		
		for (String tPluginKey : tLoaderLoadablePlugin.keySet())
		{
			tSystemCoreDerivativePlugin = (YMPlugin) tLoaderLoadablePlugin.get(tPluginKey);
			SystemLog.getSingleton().log(this, LogType.CONFIG, "type plugin: " + tSystemCoreDerivativePlugin + " : " + tSystemCoreDerivativePlugin.getPluginType());
			// The type check only decides whether the extra "before insert" line is logged; the
			// put below runs for every plugin either way.
			if(tSystemCoreDerivativePlugin.getPluginType()==ParentPlugin.cYMPluginType)
			{
				SystemLog.getSingleton().log(this, LogType.CONFIG, "before insert " + tSystemCoreDerivativePlugin + " : " + mPlugins);	
			}
			// Stores the object returned by clone(), not the loaded instance, keyed by its plugin
			// id.
			mPlugins.put(tSystemCoreDerivativePlugin.getPluginId(), (YMPlugin) tSystemCoreDerivativePlugin.clone());
			SystemLog.getSingleton().log(this, LogType.CONFIG, "after insert " + tSystemCoreDerivativePlugin + " : " + mPlugins);
		}
	}
	
	/**
	 * Start the client hander thread
	 */
	public void run()
	{
		runClientHandler();
	}
	
	@Override
	protected TransactionMessage getIncomingMessage(MessageHolder pMessageHolder) throws Exception
	{
		
		YMMessage tIncomingMessage = null;
		try
		{
			// Waits up to 500 ms for a message. On timeout poll returns null, and an interrupt is
			// swallowed and also leaves null, so the caller must cope with a null result.
			tIncomingMessage = YMIncomingMessageQueue.getInstance().
			poll(500, TimeUnit.MILLISECONDS);
			
		} catch (InterruptedException ex)
		{
			// Catch interupted exception and continue normally
		}
		
		return tIncomingMessage;
	}
	
	@Override
	protected boolean validateMessage(TransactionMessage pMessage) throws Exception
	{
		// A null here is the normal outcome of an empty poll, not an error, so it is simply
		// rejected.
		if (pMessage == null)
		{
			return false;
		}
		return true;
	}
	
	@Override
	protected void processSystemShutdown(TransactionMessage pMessage,
	MessageHolder pMessageHolder) throws Exception
	{
		
		// Instead of running a plugin, the message becomes a retry-later reply to its own sender:
		// it is marked invalid, its content is replaced, and sending is forced on so
		// YMResponseMessageWriter delivers it.
		YMMessage tIncomingMessage = (YMMessage) pMessage;
		
		tIncomingMessage.invalidateMessage();
		tIncomingMessage.setMessageContent("Request tidak dapat diproses, silahkan coba beberapa saat lagi.");
		tIncomingMessage.setSendMessage(true);
		// An interrupt leaves the reply unqueued; runClientHandler reports it.
		YMResponseMessageQueue.getInstance().put(tIncomingMessage);
		
	}
	
	@Override
	protected YMPlugin selectSuitablePlugin(TransactionMessage pMessage)
	{
		// Asks each plugin about the raw message text and returns the first that accepts it, or
		// null when none does; when several accept, the winner depends on the iteration order of
		// mPlugins.
		YMMessage tIncomingMessage = (YMMessage) pMessage;
		YMPlugin tUsedPlugin = null;
		boolean isHandled;
		
		SystemLog.getSingleton().log(this, LogType.CONFIG, "plugins: "+mPlugins.values());
		
		for (ParentPlugin tPluginElmt : this.mPlugins.values())
		{
			isHandled = ((YMPlugin) tPluginElmt).canHandleMessage(
			tIncomingMessage.getMessageStream());
			
			SystemLog.getSingleton().log(this, LogType.CONFIG, "Plugin " + tPluginElmt.getPluginId() + "|"+tPluginElmt+" can handle message ["
			+ tIncomingMessage.getMessageStream() + "] ? " + isHandled);
			
			if (isHandled)
			{
				tUsedPlugin = (YMPlugin) tPluginElmt;
				break;
			}
		}
		return tUsedPlugin;
	}
	
	@Override
	protected void processPraExecute(TransactionMessage pMessage,MessageHolder pMessageHolder,ParentPlugin pUsedPlugin) throws Exception
	{
		//no process here
	}
	
	@Override
	protected MessageHolder getMessageHolder()throws Exception
	{
		return null;
	}
	
	@Override
	protected void processResponseMessage(Object pMessage, MessageHolder pMessageHolder, ParentPlugin pUsedPlugin) throws Exception
	{
		// The cast accepts null, so the explicit check right after is what turns a null plugin
		// result into an exception naming the plugin.
		YMMessage tMsg = (YMMessage)pMessage;
		
		if(tMsg==null) throw new NullPointerException("Returned object from plugin "+pUsedPlugin.getPluginId()+" is null.");
		
		SystemLog.getSingleton().log(this, LogType.useTemporaryType(cChTraceLog), 
		                             "Finish execute to plugin. ClientHandler #"+Thread.currentThread().getId());
		// put blocks while the response queue is full, and also while a resize holds producers.
		// An interrupt leaves the reply unqueued; runClientHandler reports it.
		YMResponseMessageQueue.getInstance().put(tMsg);
		
		
	}
	
	@Override
	protected void processCloseConnection(MessageHolder pMessageHolder) throws Exception{}
	
}

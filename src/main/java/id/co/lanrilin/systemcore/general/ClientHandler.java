/*
 * Runs a worker thread's request loop: each pass gets a message holder, reads and validates a
 * message, hands it to a plugin chosen by the subclass, and returns the plugin's result through
 * subclass hooks. Subclasses supply the transport and the plugin choice through the abstract
 * hooks. While a validated message is handled, the handler counts itself busy in the shared
 * monitoring namespace. Every pass, whether it fails or not, ends by closing the connection in a
 * finally block. All handlers share one class lock for the statistics updates and one spawn
 * counter that names their threads.
 */
package id.co.lanrilin.systemcore.general;

import id.co.lanrilin.common.log.LogType;
import id.co.lanrilin.common.log.SystemLog;
import id.co.lanrilin.common.settings.SystemConfig;
import id.co.lanrilin.common.shutdown.SystemShutdownMonitor;
import id.co.lanrilin.common.systemcore.MessageHolder;
import id.co.lanrilin.common.systemcore.TransactionMessage;
import id.co.lanrilin.common.threads.ManagedThread;

import java.io.ByteArrayOutputStream;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public abstract class ClientHandler extends ManagedThread{
	
	public static final String cRevisionNumber = "$Revision: 4993 $";

	public static String cThreadCountConfigKey = Server.cSystemNameSpace+SystemConfig.getSeparatorString()+"maxthreads";
	
	// number of client handlers spawned so far
	private static int cSpawnedClientHandlerCount = 0;
	
	/**
	 * Counts one accepted message in the monitoring namespace and logs the new total. As a static
	 * synchronized method it shares the class lock with the busy-count update, so no two handlers
	 * run these updates at once. The statistics flag counts as true when it is unset.
	 */
	private static synchronized void synchronizeUpdateNHitCount(){
		// update general statistic
		if (SystemConfig.getNameSpace(Server.cSystemNameSpace).getBooleanParameter(Server.cEnableHandlerStatKey, true)){
			SystemConfig.getNameSpace(Server.cCoreMonitoringNamespace).incrementParameter(Server.cNHitKey);
			SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook,LogType.useTemporaryType(cChMonitorLog),"increase nhit count: '"+SystemConfig.getNameSpace(Server.cCoreMonitoringNamespace).getIntParameter(Server.cNHitKey)+"'");
		}
	}
	
	/**
	 * Moves the busy-handler gauge by one, up when pIncrease is true and down when it is false,
	 * then logs the new value. Nothing is updated or logged while handler statistics are turned
	 * off.
	 */
	private static synchronized void synchronizedUpdateClientHandlerCount(boolean pIncrease){
		// update general statistic only when handler statistics are enabled
		if (SystemConfig.getNameSpace(Server.cSystemNameSpace).getBooleanParameter(Server.cEnableHandlerStatKey, true)){
			if (pIncrease){
				SystemConfig.getNameSpace(Server.cCoreMonitoringNamespace).incrementParameter(Server.cBusyClientHandlerKey);
				SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook,LogType.useTemporaryType(cChMonitorLog),"increase ch count: '"+SystemConfig.getNameSpace(Server.cCoreMonitoringNamespace).getIntParameter(Server.cBusyClientHandlerKey)+"'");
			}
			else{
				SystemConfig.getNameSpace(Server.cCoreMonitoringNamespace).decrementParameter(Server.cBusyClientHandlerKey);
				SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook,LogType.useTemporaryType(cChMonitorLog),"decrease ch count: '"+SystemConfig.getNameSpace(Server.cCoreMonitoringNamespace).getIntParameter(Server.cBusyClientHandlerKey)+"'");
			}
			
		}
	}
	private void increaseBusyClientHandlerCount(){
		synchronizedUpdateClientHandlerCount(true);
	}
	
	private void decreaseBusyClientHandlerCount(){
		synchronizedUpdateClientHandlerCount(false);
	}

	private ByteArrayOutputStream mByteArrayStream = new ByteArrayOutputStream();
	/**
	 * SimpleDateFormat keeps mutable state, so each handler holds its own formatter rather than
	 * sharing one across threads.
	 */
	private SimpleDateFormat mLogDateFormatter = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss.SSS]");
	
	protected HashMap<String,ParentPlugin> mPlugins = new HashMap<String,ParentPlugin>();
	
	public static final String cRawStreamLog = "raw-stream";
	public static final String cChMonitorLog = "chmonitor";
	public static final String cChTraceLog = "ch-trace";
	public static final String cChTraceLog1 = "ch-trace-1";
	public static final String cChTimeoutUnprocessed = "chtimeout-unprocessed";
	
	public ClientHandler(){
		// The thread joins the client-handler group and is named from the spawn count before the
		// count is raised, so the first handler is ClientHandler_0 and the next is
		// ClientHandler_1.
		super(Server.cClientHandlerThreadGroup,"ClientHandler_"+cSpawnedClientHandlerCount);
		SystemLog.getSingleton().log(this, LogType.useTemporaryType(cChTraceLog1), "New ClientHandler Created. ClientHandler # is "+cSpawnedClientHandlerCount);
		cSpawnedClientHandlerCount++;
	}
	
	public ClientHandler(String pClientHandlerType){
		// Uses the same numbering with a caller-chosen prefix. Both constructors share the
		// counter, so a handler of type X created after two plain handlers is named X_2.
		super(Server.cClientHandlerThreadGroup,pClientHandlerType+"_"+cSpawnedClientHandlerCount);
		SystemLog.getSingleton().log(this, LogType.useTemporaryType(cChTraceLog1), "New ClientHandler Created. ClientHandler # is "+cSpawnedClientHandlerCount);
		cSpawnedClientHandlerCount++;
	}
	
	protected abstract MessageHolder getMessageHolder() throws Exception;
	protected abstract TransactionMessage getIncomingMessage(MessageHolder pMessageHolder) throws Exception;
	protected abstract boolean validateMessage(TransactionMessage pMessage) throws Exception;
	protected abstract void processSystemShutdown(TransactionMessage pMessage, MessageHolder pMessageHolder) throws Exception;
	protected abstract ParentPlugin selectSuitablePlugin(TransactionMessage pMessage);
	/**
	 * Optional hook that runs after a plugin is chosen and before it executes. It does nothing by
	 * default.
	 */
	protected void processPraExecute(TransactionMessage pMessage, MessageHolder pMessageHolder, ParentPlugin pUsedPlugin) throws Exception{}
	/**
	 * Called at the end of every pass, including after a rejected or failed message.
	 * pMessageHolder is null when getMessageHolder threw.
	 */
	protected void processCloseConnection(MessageHolder pMessageHolder) throws Exception{}
	protected abstract void processResponseMessage(Object pResponse, MessageHolder pMessageHolder, ParentPlugin pUsedPlugin) throws Exception;
	
	/**
	 * Steps run in a fixed order: holder, message, validation, busy count, shutdown check, hit
	 * count, plugin choice, pre-execute hook, execute, response. An exception ends only the
	 * current pass: it is printed with a timestamp to standard output, and the loop carries on.
	 */
	protected void runClientHandler(){
		while (true){
			MessageHolder tMessageHolder = null;
			// Set once this message is counted as busy, so only a counted message is uncounted.
			boolean tIsBusy = false;
			try{
				tMessageHolder = getMessageHolder();
				TransactionMessage tIncomingMessage = getIncomingMessage(tMessageHolder);
				if (!validateMessage(tIncomingMessage)){
					// A rejected message is counted neither as busy nor as a hit. The continue
					// still runs the finally block, so the connection is closed, but it skips the
					// termination check at the bottom of the loop.
					continue;
				}
				
				increaseBusyClientHandlerCount();
				tIsBusy = true;
				SystemLog.getSingleton().log(this, LogType.useTemporaryType(cChTraceLog), "Process message. ClientHandler #"+Thread.currentThread().getId());
				// During shutdown the subclass answers the message itself and no plugin runs. The
				// break still passes through the finally block, which closes the connection before
				// the loop ends.
				if (SystemShutdownMonitor.getInstance().isSystemShutDownInProgress()){
					processSystemShutdown(tIncomingMessage,tMessageHolder);
					decreaseBusyClientHandlerCount();
					SystemLog.getSingleton().log(this,LogType.TRACE, "System shutdown detected.  ClientHandler #"+Thread.currentThread().getId());
					break;
				}
				
				// increase counter of accepted incoming messages after validation passed
				synchronizeUpdateNHitCount();
				// The busy count in this log line shows as 0 when the key is missing.
				if (SystemConfig.getNameSpace(Server.cSystemNameSpace).getBooleanParameter(Server.cEnableHandlerStatKey, true)){					
					SystemLog.getSingleton().log(this, LogType.STREAM, "After receiving message [" + tIncomingMessage.getMessageStream() + "]. Busy client handler: " + SystemConfig.getNameSpace(Server.cCoreMonitoringNamespace).getIntParameter(Server.cBusyClientHandlerKey,0));
				}
				
				ParentPlugin tUsedPlugin = selectSuitablePlugin(tIncomingMessage);
				// A missing plugin, or a null result from a plugin, is turned into an exception.
				// The catch below then lowers the busy count, and the response step is skipped.
				if (tUsedPlugin == null){
					throw new Exception("No suitable plugin found for message "+tIncomingMessage.getMessageStream());
				}
				processPraExecute(tIncomingMessage, tMessageHolder, tUsedPlugin);
				
				SystemLog.getSingleton().log(this, LogType.useTemporaryType(cChTraceLog),"before execute to plugin. ClientHandler #"+Thread.currentThread().getId());
				Object tObject = tUsedPlugin.execute(tIncomingMessage);

				if (tObject == null){
					throw new NullPointerException("Returned object from plugin "+tUsedPlugin.getPluginId()+" is null.");
				}
				SystemLog.getSingleton().log(this, LogType.useTemporaryType(cChTraceLog), "Finish execute to plugin. ClientHandler #"+Thread.currentThread().getId());
				processResponseMessage(tObject, tMessageHolder, tUsedPlugin);
				
				// This line is reached only when every step succeeded. Failures rely on tIsBusy in
				// the catch blocks instead.
				decreaseBusyClientHandlerCount();
			}
			catch (SocketTimeoutException ex){
				if (tIsBusy){
					decreaseBusyClientHandlerCount();
				}
				System.out.println(mLogDateFormatter.format(new Date())+" Exception "+ex.getClass()+", message : "+ex.getMessage()+", stack trace :");
				ex.printStackTrace(System.out);
			}
			catch (Exception ex){
				if (tIsBusy){
					decreaseBusyClientHandlerCount();
				}
				System.out.println(mLogDateFormatter.format(new Date())+" Exception "+ex.getClass()+", message : "+ex.getMessage()+", stack trace :");
				ex.printStackTrace(System.out);
			}
			finally{
				try{
					processCloseConnection(tMessageHolder);
				}
				catch (Exception ex){
					SystemLog.getSingleton().log(this, LogType.WARNING, "Exception when closing connection in Client Handler. Exception message = "+ex.getMessage(), ex);
				}
			}
			// Checked only after a full pass, so a termination request takes effect once the
			// current pass finishes.
			if (mIsTerminationRequested){
				break;
			}
		}
		SystemLog.getSingleton().log(this,LogType.TRACE, "Terminating ClientHandler #"+Thread.currentThread().getId());
	}

}

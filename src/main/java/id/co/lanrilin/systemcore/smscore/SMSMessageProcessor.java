/*
 * Takes messages from the shared incoming queue on its own thread, picks a plugin that accepts
 * each one, runs it and puts the resulting message on the response queue. Invalid messages are
 * dropped. Messages not yet loaded are offered back to the queue or, if that fails, written back
 * to the monitored directory. When a plugin throws SMSMessageException, the incoming message
 * itself is invalidated and queued as the response. Before each put, the static output directory
 * of SMSResponseMessageWriter is set from configuration; any other exception is printed to
 * standard output and the loop goes on polling.
 */
package id.co.lanrilin.systemcore.smscore;

import id.co.lanrilin.common.classloader.CommonClassLoader;
import id.co.lanrilin.common.classloader.LoadablePlugin;
import id.co.lanrilin.common.exception.SMSMessageException;
import id.co.lanrilin.common.log.LogType;
import id.co.lanrilin.common.log.SystemLog;
import id.co.lanrilin.common.settings.SystemConfig;
import id.co.lanrilin.common.threads.ManagedThread;
import id.co.lanrilin.systemcore.general.LoggingHookMain;
import id.co.lanrilin.systemcore.general.ParentPlugin;
import id.co.lanrilin.systemcore.general.Server;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Common SMS message processor.
 */
public class SMSMessageProcessor extends ManagedThread
{
    public static final String cRevisionNumber = "$Revision: 6587 $";
    /**
     * Filled once in the constructor and scanned in list order for every message.
     */
    private ArrayList<SMSPlugin> mProcessorPluginList									= null;
    /**
     * Key of message processing thread count config entry
     */
    public static String cThreadCountConfigKey = Server.cSystemNameSpace + SystemConfig.getSeparatorString() +
												"maxthreads";
	
	public SMSMessageProcessor()
	{
		// Each processor holds its own clones of the registered plugins, so plugin state is not
		// shared between processor threads. Only SMS-type plugins are kept.
		mProcessorPluginList													= new ArrayList<SMSPlugin>();
		
		//-----------------------------------------------------------
		//	# Instantiate plugins and register it in processor plugin list
		for (LoadablePlugin tPlugin : CommonClassLoader.getInstance().getPluginHashMap(SMSPlugin.class).values())
		{
			// The cast assumes the map holds only SMSPlugin objects; anything else throws
			// ClassCastException out of the constructor.
			SMSPlugin tAddedSMSPlugin = (SMSPlugin) ((SMSPlugin) tPlugin).clone();
			
			// A subclass that overrides getPluginType with another value is left out here.
			if (tAddedSMSPlugin.getPluginType() == ParentPlugin.cSMSPluginType)
			{
				mProcessorPluginList.add(tAddedSMSPlugin);
			}
		}

		SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, LogType.TRACE, "New SMS MessageProcessor " + this + " initialized with processor plugin " + mProcessorPluginList);
	}

	@Override
	public void run()
	{	
            while(true)
            {
                try
		{
                    SMSMessage tIncomingMessage				= null; 
                    
                    //	#	Wait up to 500 ms for an incoming message
                    try 
                    {
                    	// The 500 ms timeout wakes the loop regularly to check the termination
                    	// flag even with no traffic; an interrupt leaves the message null and is
                    	// treated like an empty poll.
                    	tIncomingMessage = SMSIncomingMessageQueue.getInstance().poll(500, TimeUnit.MILLISECONDS); 
                    }
                    catch (InterruptedException ex) 
                    {
                    }
					
                    if (tIncomingMessage == null)
                    {
                        if (mIsTerminationRequested)
			{
			    break;
			}
						
                        continue;
                    }
                    
                    // A message whose file failed to parse arrives with the valid flag cleared; it
                    // is dropped and its queued file is neither moved nor deleted.
                    if (!tIncomingMessage.isMessageValid())
                    {
                        //	#	If message is invalid, discard the message
                        //	TODO #	Better discard strategy, putting message to discarded queue for later reuse ?
                        SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, 
                                                     LogType.WARNING, 
                                                     "Message " + tIncomingMessage + " is invalid, discarding message.");
                        
                        continue;
                    }
                    
                    if (!tIncomingMessage.isSuccessfullyLoaded())
                    {
                        //	#	If the message has not successfully loaded, then put it back to incoming queue for later 
                        //	#	processing
                        boolean tReturnSuccessful = false;
                        
                        try
                        {
                            // Waits up to 5 seconds for room; the message is then polled again by
                            // this or another processor, so an unloaded message can cycle through
                            // the queue several times.
                            tReturnSuccessful = SMSIncomingMessageQueue.getInstance().offer(tIncomingMessage, 5000, TimeUnit.MILLISECONDS);  
                        }
                        catch (InterruptedException ex)
                        {
                        	
                        }
                        
                        if (tReturnSuccessful)
                        {
                            continue;
                        }
                        
                        // Reached when the offer timed out or was interrupted.
                        if (!tIncomingMessage.isSuccessfullyLoaded())
                        {
                            //	# If putback to queue failed, then return the message back to incoming folder
                            String tIncomingFolder = SystemConfig.getNameSpace(SMSCommon.cSMSCoreNameSpace).getStringParameter(SMSCommon.cMonitoredDirKey, "messages/incoming");
                            
                            try
                            {
                                // Writes the message's fields, in the To:/blank line/content form,
                                // to the monitored folder under its current file name; attribute
                                // lines are not written.
                                SMSFileWriter.getInstance().writeToFolderSynchronously(tIncomingFolder, tIncomingMessage); 
                                
                                SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, 
                                                             LogType.ERROR, 
                                                             "Failed to put message " + tIncomingMessage + " back in waiting queue because message loading has not been completed yet. Returning message to incoming folder [ " + tIncomingFolder + " ].");
                            }
                            catch (IOException ex)
                            {
                                SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, 
                                                             LogType.ERROR, 
                                                             "Failed to put message " + tIncomingMessage + " back in waiting queue and failed in trying to return the message to incoming folder [ " + tIncomingFolder + " ]. Message discarded.",
                                                             ex);
                            }
                            // Returned or discarded, the message is not processed here.
                            continue;
                        }
                    }
										
                    SMSPlugin tUsedPlugin = null;
                    
                    // There is no break, so when several plugins accept the message the last one
                    // in list order is used.
                    for (SMSPlugin tSearchedPlugin : mProcessorPluginList)
                    {
                        if (tSearchedPlugin.canHandleMessage(tIncomingMessage)) { tUsedPlugin = tSearchedPlugin; }
                    }
                    
                    // A message with no matching plugin is logged and dropped, and its queued file
                    // is left where it is.
                    if (tUsedPlugin == null)
					{
						SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, LogType.ERROR, "Cannot found matching plugin for message " + tIncomingMessage + ", message discarded.");
						continue;
					}
                                        
					SMSMessage tMessageResponse = null;
									
					try
					{
                        // The catch below compiles only if SMSMessageException is unchecked,
                        // because execute declares no exceptions.
                        tMessageResponse = tUsedPlugin.execute(tIncomingMessage);
						
						SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, LogType.TRACE, "Putting " + tMessageResponse + " to response queue. Current response queue size is " + SMSResponseMessageQueue.getInstance().size() + ".");
						
						// Sets SMSResponseMessageWriter's static output directory from the
						// output-dir setting before the response is queued.
						setOutgoingDirectory(tMessageResponse.getMessageSender());
						
						try 
						{
							// put blocks while the response queue is full; an interrupt leaves the
							// response unqueued.
							SMSResponseMessageQueue.getInstance().put(tMessageResponse); 
						}
						catch (InterruptedException ex) 
						{
							
						}
					}
					catch (SMSMessageException ex)
					{
						SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, LogType.ERROR, "SMS Message Timeout Exception, returning message to incoming folder.", ex);
						
						setOutgoingDirectory(tIncomingMessage.getMessageSender());
						
						// Invalidating makes getDestinationDirectory return unprocessed-dir, and
						// the queued message carries the exception's response text and send flag
						// in place of a plugin result.
						tIncomingMessage.invalidateMessage();
						tIncomingMessage.setMessageContent(ex.getMessageResponse());
						tIncomingMessage.setSendMessage(ex.getSendMessage());
						
						try 
						{
							SMSResponseMessageQueue.getInstance().put(tIncomingMessage); 
						}
						catch (InterruptedException ex1) 
						{
							
						}
					}
					
					// Checked only after a message reaches a plugin; the earlier continue paths
					// return to the poll, which checks the flag whenever the queue is empty.
					if (mIsTerminationRequested)
					{
					    break;
					}
				}
				catch (Exception ex)
				{
					//	# Print out Exception stacktrace to standard output
					SimpleDateFormat tLogDateFormatter = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss.SSS]");
					// Catching Exception keeps the thread alive: the error is printed with a
					// timestamp and the next loop pass polls again.
					System.out.println(tLogDateFormatter.format(new Date()) + " Exception " + ex.getClass() + ", message : " + ex.getMessage() + ", stack trace :");
					ex.printStackTrace(System.out);
				}
			}
	
			// Reached only through one of the break statements after termination is requested.
			SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, LogType.TRACE, "Message Processor " + this + " is terminated."); 
    }
    
    /**
     * Reads output-dir on every call, defaulting to "messages/outgoing".
     */
    public void setOutgoingDirectory(String pMSISDN)
    {
            //	TODO Better approach to non-static approach
            SMSResponseMessageWriter.setOutputDirectory(SystemConfig.getNameSpace(SMSCommon.cSMSCoreNameSpace).getStringParameter(SMSCommon.cOutputDirKey, "messages/outgoing"));
    }
}

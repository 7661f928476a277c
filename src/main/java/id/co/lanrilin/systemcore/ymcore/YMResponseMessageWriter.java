package id.co.lanrilin.systemcore.ymcore;

import id.co.lanrilin.common.log.LogType;
import id.co.lanrilin.common.log.SystemLog;
import id.co.lanrilin.systemcore.general.LoggingHookMain;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * This class writes YMResponseMessage generated from plugin processing from YMResponseQueue to
 * the YahooMessenger session.
 * 
 * This class applies singleton for ensuring only one instance exists.
 * @version $Revision: 5467 $
 */
public class YMResponseMessageWriter extends Thread
{
	
	/**
	 * Revision number
	 */
	public static final String cRevisionNumber = "$Revision: 5467 $";

	/**
	 * Singleton object
	 */
	private static class SingletonHolder{
		/**
		 * Created on the first getInstance call. The thread still has to be started by the caller.
		 */
		private final static YMResponseMessageWriter INSTANCE = new YMResponseMessageWriter();
	}

	/**
	 * Use this method to obtain the instance.
	 * @return A single instantiation of {@link YMResponseMessageWriter}.
	 */
	public static YMResponseMessageWriter getInstance()
	{
		return SingletonHolder.INSTANCE;
	}
	
	/**
	 * The main loop of this thread which handles putting YMMessage from the queue
	 */
	@Override
	public void run()
	{
		YMMessage tWrittenMessage;
		while(true)
		{
			// An exception from sending is printed and the loop restarts, so one failing message
			// does not stop the writer.
			try
			{
				while(true)
				{
					tWrittenMessage=null;
					
					try {
						// getInstance is called before every poll, and the wait is bounded, so after
						// a resize the writer soon reads from the new queue.
						tWrittenMessage=YMResponseMessageQueue.getInstance().poll(500, TimeUnit.MILLISECONDS);
						if(tWrittenMessage==null) continue;
					}catch (InterruptedException ex) {
						SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, LogType.ERROR, 
						"InterruptedException in YMResponseMessageWriter, tWrittenMessage = "+tWrittenMessage, ex);
						
						continue;
					}
					
					SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, LogType.TRACE,
					"YMResponseMessageWriter receiving message "+tWrittenMessage+" from queue.");
					
					// Messages flagged not to send are taken off the queue and dropped.
					if(tWrittenMessage.getSendMessage())
					{
						// The reply goes back to the sender address carried in the message.
						YMSessionHolder.getInstance().sendMessage(tWrittenMessage.getMessageSender(),tWrittenMessage.getMessageStream());
					}
					
				}
				
			}
			catch(Exception ex)
			{
				SimpleDateFormat tLogDateFormatter = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss.SSS]");
				
				System.out.println(tLogDateFormatter.format(new Date())+" Exception "+ex.getClass()+", message : "+ex.getMessage()+", stack trace :");
				ex.printStackTrace(System.out);
			}
			
		}
	}


}

package id.co.lanrilin.systemcore.ymcore;

import id.co.lanrilin.common.log.LogType;
import id.co.lanrilin.common.log.SystemLog;
import id.co.lanrilin.systemcore.general.LoggingHookMain;

import org.openymsg.network.Session;
import org.openymsg.network.event.SessionAdapter;
import org.openymsg.network.event.SessionEvent;

/**
 * This is the Adapter that receives message from the Yahoo! Messenger
 * 
 * @version $Revision: 5472 $
 */
public class YMSessionAdapter extends SessionAdapter
{

	/**
	 * Revision number
	 */
	public static final String cRevisionNumber = "$Revision: 5472 $";
	
	/**
	 * The session which is used by this adapter
	 */
	public Session session;
	
	/**
	 * constructor
	 */
	public YMSessionAdapter() {}
	
	/**
	 * constructor
	 */
	public YMSessionAdapter(Session pSession) 
	{
		this.session = pSession;
	}
	
	/**
	 * Set the session to use by this adapter
	 */
	public void setSession(Session pSession)
	{
		this.session = pSession;
	}
	
	/**
	 * Called by the session library for each incoming message. It wraps sender and text in a
	 * YMMessage for the client handlers.
	 */
	public void messageReceived(SessionEvent pEvent)
	{
		
		SystemLog.getSingleton().log(this, LogType.useTemporaryType("ym-message"), "[" + pEvent.getFrom() + "] " + pEvent.getMessage());
		
		try
		{
			// put blocks the calling thread while the incoming queue is full. On interrupt, the
			// error is logged and the message is not queued.
			YMIncomingMessageQueue.getInstance().put(
				new YMMessage(pEvent.getFrom(), pEvent.getMessage()));
			
		} catch (InterruptedException ex)
		{
			SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, LogType.ERROR, 
			                             "Interrupted Exception while putting YM message to IncomingMessageQueue", ex);
		}
	}
	
}

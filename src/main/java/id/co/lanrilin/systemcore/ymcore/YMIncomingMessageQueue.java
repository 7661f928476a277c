/*
 * Gives one shared bounded queue of incoming YM messages, filled by YMSessionAdapter and polled by
 * ClientHandlerYM.
 */
package id.co.lanrilin.systemcore.ymcore;

import id.co.lanrilin.common.settings.SystemConfig;
import id.co.lanrilin.common.systemcore.MessageHolder;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * 
 * @version $Revision: 5460 $
 */
public class YMIncomingMessageQueue implements MessageHolder
{

	/**
	 * Revision number
	 */
	public static final String cRevisionNumber = "$Revision: 5460 $";
	protected YMIncomingMessageQueue() {}

	/**
	 * Singleton holder for YMMessageQueue
	 */
	private static class SingletonHolder{

		/**
		 * Built on the first getInstance call, with its capacity read from the ym-core namespace
		 * (50 if unset); unlike the response queue, its size never changes afterwards.
		 */
		private static final ArrayBlockingQueue<YMMessage> INSTANCE = 
			new ArrayBlockingQueue<YMMessage>(SystemConfig.getNameSpace(YMCommon.cYMCoreNameSpace).getIntParameter(
				YMCommon.cIncomingQueueSizeKey, 50));
	}

	public static ArrayBlockingQueue<YMMessage> getInstance() 
	{        
		return SingletonHolder.INSTANCE;
	}
}

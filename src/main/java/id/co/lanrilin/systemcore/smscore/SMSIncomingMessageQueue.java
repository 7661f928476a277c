/*
 * Provides the one bounded blocking queue of incoming SMSMessage objects; its capacity is read
 * once from incoming-queue-size, defaulting to 50, when getInstance is first called.
 */
package id.co.lanrilin.systemcore.smscore;

import id.co.lanrilin.common.settings.SystemConfig;

import java.util.concurrent.ArrayBlockingQueue;

public class SMSIncomingMessageQueue
{
	public final static String cRevisionNumber = "$Revision: 4439 $";
	
	protected SMSIncomingMessageQueue()
	{
	}
	
	private static class SingletonHolder
    {
        private static final ArrayBlockingQueue<SMSMessage> INSTANCE = new ArrayBlockingQueue<SMSMessage>(SystemConfig.getNameSpace(SMSCommon.cSMSCoreNameSpace).getIntParameter(SMSCommon.cIncomingQueueSizeKey, 50));
    }
 
    public static ArrayBlockingQueue<SMSMessage> getInstance()
    {
        return SingletonHolder.INSTANCE;
    }
}

/*
 * Holds outgoing YM replies in a bounded queue whose capacity can change at run time through
 * configuration. The run loop, started by start, checks the configured size every 500 ms; when it
 * differs, the loop builds a new queue, moves the items across and swaps the singleton. Two static
 * flags coordinate this: while mIsPutWaitRequested is set, put and the timed offer sleep in 50 ms
 * steps, and while mIsGetInstanceWaitRequested is set, getInstance does the same.
 */
package id.co.lanrilin.systemcore.ymcore;

import id.co.lanrilin.common.log.LogType;
import id.co.lanrilin.common.log.SystemLog;
import id.co.lanrilin.common.settings.SystemConfig;
import id.co.lanrilin.systemcore.general.LoggingHookMain;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 
 * @version $Revision: 5465 $
 */
public class YMResponseMessageQueue<E> extends ArrayBlockingQueue<E> implements Runnable
{
	
	/**
	 * Revision number
	 */
	public static final String cRevisionNumber = "$Revision: 5465 $";
	
	protected YMResponseMessageQueue(int pQueueCapacity) {
		super(pQueueCapacity);
	}
	
	/**
	 * The full key is the namespace, the separator and the key name, read from the global config
	 * both at first creation and on each check in run.
	 */
	private static final String cResponseQueueSizeNameSpaceKey =
		YMCommon.cYMCoreNameSpace + SystemConfig.getSeparatorString() + YMCommon.cResponseQueueSizeKey;

	// Volatile, so callers waiting on them see run() raise and clear them.
	private static volatile boolean mIsGetInstanceWaitRequested = false;
	private static volatile boolean mIsPutWaitRequested = false;
	
	/**
	 * Singleton holder for YMResponseMessageQueue.
	 * This singleton supports running queue size change.
	 * Configuration for dynamic change is:
	 * ym-core.response-queue-size
	 */
	private static class SingletonHolder{
		/**
		 * Volatile because run replaces it while other threads read it through getInstance.
		 */
		private static volatile YMResponseMessageQueue<YMMessage> INSTANCE = 
			new YMResponseMessageQueue<YMMessage>(SystemConfig.getSingleton().getIntParameter(
					YMResponseMessageQueue.cResponseQueueSizeNameSpaceKey, 50));
	}

	public static YMResponseMessageQueue<YMMessage> getInstance() 
	{
		// Interrupts are swallowed, so a caller keeps waiting until run clears the flag.
		while(mIsGetInstanceWaitRequested){
			SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, LogType.TRACE, 
					"Wait lock for getInstance is requested, waiting..");
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				//nothing
			}
		}
		return SingletonHolder.INSTANCE;
	}
	
	@Override
	public void put(E e) throws InterruptedException 
	{
		// The flag is static, so a put on the replaced queue waits too; once the flag clears,
		// super.put blocks only while that particular queue is full.
		while(mIsPutWaitRequested){
			SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, LogType.TRACE, 
					"Wait lock for put is requested, waiting..");
			try {
				Thread.sleep(50);
			} catch (InterruptedException e1) {
				//nothing
			}
		}
		super.put(e);
	}
	
	@Override
	public boolean offer(E e, long timeout, TimeUnit unit)
			throws InterruptedException {

		while(mIsPutWaitRequested){
			SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, LogType.TRACE, 
					"Wait lock for put is requested, waiting..");
			try {
				Thread.sleep(50);
			} catch (InterruptedException e1) {
				//nothing
			}
		}
		
		return super.offer(e, timeout, unit);
	}
	
	public void start(){
		Thread tSelfForkThread = new Thread(this);
		tSelfForkThread.start();
	}

	public void run() {
		YMResponseMessageQueue<YMMessage> tReplacedQueue = null;
		while(true){
			try{
				int tConfigQueueSize ;
				while(true){
					// A caller that got the replaced queue before a swap may still put into it.
					// Each pass moves what it holds, as far as there is room, to the current queue.
					if(tReplacedQueue!=null){
						// Limiting the drain to the current remaining capacity never overfills the
						// current queue; anything beyond that stays for a later pass.
						tReplacedQueue.drainTo(SingletonHolder.INSTANCE, SingletonHolder.INSTANCE.remainingCapacity());
					}
					tConfigQueueSize = SystemConfig.getSingleton().getIntParameter(YMResponseMessageQueue.cResponseQueueSizeNameSpaceKey, 50);
					
					// Capacity is size plus remaining capacity, e.g. 12 held and 38 free give 50,
					// which is compared with the configured value.
					if((SingletonHolder.INSTANCE.size()+SingletonHolder.INSTANCE.remainingCapacity())!=tConfigQueueSize){
						
						SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, LogType.TRACE, 
								"Queue size change detected! Config queue size = "+tConfigQueueSize+
								", instance[hashcode="+SingletonHolder.INSTANCE.hashCode()+"]'s size = "+
								(SingletonHolder.INSTANCE.size()+SingletonHolder.INSTANCE.remainingCapacity()));
						
						int tRequestedRemainingCapacity;
						
						if((SingletonHolder.INSTANCE.size()+SingletonHolder.INSTANCE.remainingCapacity())>tConfigQueueSize){
							// For a shrink, puts are held off first, then the loop waits for
							// consumers to free enough room: going from capacity 50 to 30, it
							// waits until at least 20 slots are free, meaning at most 30 items are
							// held.
							mIsPutWaitRequested = true;
							//wait until the queue capacity is small enough
							tRequestedRemainingCapacity = 
									(SingletonHolder.INSTANCE.size()+SingletonHolder.INSTANCE.remainingCapacity())
									-tConfigQueueSize;
							
							while(SingletonHolder.INSTANCE.remainingCapacity()<tRequestedRemainingCapacity){
								SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, LogType.TRACE, 
										"Queue size decrease requested, waiting for instance size to reduce to below "+
										tConfigQueueSize+", current size is "+
										(SingletonHolder.INSTANCE.size()+SingletonHolder.INSTANCE.remainingCapacity()));
								try {
									Thread.sleep(50);
								} catch (InterruptedException e1) {
									//ignored
								}
							}
						}

						// Growth skips the wait and comes straight here; getInstance callers are
						// held off, and the short sleep gives threads that already hold the old
						// queue time to finish.
						mIsGetInstanceWaitRequested = true;
						try {
							//wait a bit to make sure the process finished
							Thread.sleep(50);
						} catch (InterruptedException e) {
							//ignored
						}
						//create new queue
						SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, LogType.TRACE, 
								"Creating new queue with size "+tConfigQueueSize);
						YMResponseMessageQueue<YMMessage> tNewYMQueue = new YMResponseMessageQueue<YMMessage>(tConfigQueueSize);

						SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, LogType.TRACE, 
								"Draining old queue [hashcode="+SingletonHolder.INSTANCE.hashCode()+"] to the new one [hashcode="+tNewYMQueue.hashCode()+"]");

						//drain old queue to the new one
						SingletonHolder.INSTANCE.drainTo(tNewYMQueue);

						SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, LogType.TRACE, 
						"Drain complete, swapping queue instance.");
						
						//swap queue objects
						tReplacedQueue = SingletonHolder.INSTANCE;
						SingletonHolder.INSTANCE = tNewYMQueue;

						// The flags are cleared only after the swap, so a released caller gets the
						// new instance.
						mIsGetInstanceWaitRequested = false;
						mIsPutWaitRequested = false;
					}

					try{
						Thread.sleep(500);
					}catch(InterruptedException ex){
						//will be ignored
					}
				}
			}catch(Exception ex){				
				// Any exception is printed and the outer loop restarts; tReplacedQueue lives
				// outside that loop, so leftover draining continues.
				ex.printStackTrace(System.out);
			}
		}
	}
	
}

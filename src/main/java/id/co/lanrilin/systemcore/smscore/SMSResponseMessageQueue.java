/*
 * Holds SMS response messages in a bounded blocking queue shared through a singleton, and lets
 * that queue's capacity follow configuration while the program runs. A thread forked by start runs
 * run. Every 500 ms, run compares the live queue's capacity with the configured size. On a
 * mismatch it builds a queue of the new size, drains the old one into it and swaps it in as the
 * singleton. Two static flags coordinate the swap: put and the timed offer spin while a shrink is
 * pending, and getInstance spins while the swap itself is under way.
 */
package id.co.lanrilin.systemcore.smscore;

import id.co.lanrilin.common.log.LogType;
import id.co.lanrilin.common.log.SystemLog;
import id.co.lanrilin.common.settings.SystemConfig;
import id.co.lanrilin.systemcore.general.LoggingHookMain;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SMSResponseMessageQueue<E> extends ArrayBlockingQueue<E> implements Runnable {

	public static final String cRevisionNumber = "$Revision: 5081 $";
	/**
	 * Configuration key for the queue capacity, built from the SMS core namespace and the
	 * configured separator. The same key, together with 50, is read both when the first queue is
	 * created and on each pass of run.
	 */
	private static final String cResponseQueueSizeNameSpaceKey = SMSCommon.cSMSCoreNameSpace + SystemConfig.getSeparatorString() + SMSCommon.cResponseQueueSizeKey;
	/**
	 * These flags are static, so they hold back callers of every instance, not just the current
	 * one. Only run() raises and clears them; they are volatile so waiting callers see it.
	 */
	private static volatile boolean mIsGetInstanceWaitRequested = false;
	private static volatile boolean mIsPutWaitRequested = false;

	protected SMSResponseMessageQueue(int pQueueCapacity) {
		super(pQueueCapacity);
	}

	private static class SingletonHolder {
		/**
		 * Volatile because run replaces it with a resized queue from another thread. It is created
		 * when the holder class is first used.
		 */
		private static volatile SMSResponseMessageQueue<SMSMessage> INSTANCE = new SMSResponseMessageQueue<SMSMessage>(SystemConfig.getSingleton().getIntParameter(cResponseQueueSizeNameSpaceKey, 50));
	}

	/**
	 * Spins in 50 ms steps while run holds the swap flag, then returns whichever queue is current.
	 * A caller keeps the reference it got, so that reference can outlive a later swap.
	 */
	public static SMSResponseMessageQueue<SMSMessage> getInstance() {
		while (mIsGetInstanceWaitRequested) {
			SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, LogType.TRACE, "Wait lock for getInstance is requested, waiting..");
			try {
				Thread.sleep(50);
			} catch (InterruptedException ex) {
				//nothing
			}
		}
		return SingletonHolder.INSTANCE;
	}

	/**
	 * Producers wait here, in 50 ms steps, while run is shrinking the queue, so the item count can
	 * fall to the new size. Interrupts during that wait are swallowed; only the later super.put
	 * can throw InterruptedException.
	 */
	@Override
	public void put(E e) throws InterruptedException {
		while (mIsPutWaitRequested) {
			SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, LogType.TRACE, "Wait lock for put is requested, waiting..");
			try {
				Thread.sleep(50);
			} catch (InterruptedException ex) {
				//nothing
			}
		}
		super.put(e);
	}

	/**
	 * Same wait as put; the timeout only starts counting after the shrink flag clears.
	 */
	@Override
	public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
		while (mIsPutWaitRequested) {
			SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, LogType.TRACE, "Wait lock for put is requested, waiting..");
			try {
				Thread.sleep(50);
			} catch (InterruptedException ex) {
				//nothing
			}
		}
		return super.offer(e, timeout, unit);
	}

	/**
	 * Forks a new thread that runs run on this object. run itself works on the singleton held by
	 * SingletonHolder, not on this.
	 */
	public void start() {
		Thread tSelfForkThread = new Thread(this);
		tSelfForkThread.start();
	}

	public void run() {
		// Queue most recently swapped out. Only this one is drained on later passes, so a queue
		// replaced two swaps earlier is no longer read by run.
		SMSResponseMessageQueue<SMSMessage> tReplacedQueue = null;
		while (true) {
			try {
				// A caller that got the replaced queue before a swap may still put into it. Each pass
				// moves what it holds, as far as there is room, to the current queue.
				if (tReplacedQueue != null) {
					tReplacedQueue.drainTo(SingletonHolder.INSTANCE, SingletonHolder.INSTANCE.remainingCapacity());
				}
				int tConfigQueueSize = SystemConfig.getSingleton().getIntParameter(cResponseQueueSizeNameSpaceKey, 50);
				// For an ArrayBlockingQueue, size plus remainingCapacity is its fixed capacity;
				// for example, 12 items and 38 free slots give 50. Any difference from the
				// configured value therefore means a resize is needed.
				if ((SingletonHolder.INSTANCE.size() + SingletonHolder.INSTANCE.remainingCapacity()) != tConfigQueueSize) {
					SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, LogType.TRACE, "Queue size change detected! Config queue size = " + tConfigQueueSize + ", instance[hashcode=" + SingletonHolder.INSTANCE.hashCode() + "]'s size = "
						+ (SingletonHolder.INSTANCE.size() + SingletonHolder.INSTANCE.remainingCapacity()));
					if ((SingletonHolder.INSTANCE.size() + SingletonHolder.INSTANCE.remainingCapacity()) > tConfigQueueSize) {
						mIsPutWaitRequested = true;
						// Free slots needed before the old queue's items fit the new size.
						// Capacity 50 and config 30 give 20, so the loop below waits until
						// consumers leave at most 30 items. A larger config skips this wait.
						int tRequestedRemainingCapacity = (SingletonHolder.INSTANCE.size() + SingletonHolder.INSTANCE.remainingCapacity()) - tConfigQueueSize;
						while (SingletonHolder.INSTANCE.remainingCapacity() < tRequestedRemainingCapacity) {
							SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, LogType.TRACE, "Queue size decrease requested, waiting for instance size to reduce to below " + tConfigQueueSize + ", current size is "
								+ (SingletonHolder.INSTANCE.size() + SingletonHolder.INSTANCE.remainingCapacity()));
							try {
								Thread.sleep(50);
							} catch (InterruptedException ex) {
								//nothing
							}

						}
					}
					// Raised only now, after the queue is small enough; from here, getInstance
					// callers spin until the new queue is in place.
					mIsGetInstanceWaitRequested = true;
					try {
						Thread.sleep(50);
					} catch (InterruptedException ex) {
						//nothing
					}
					SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, LogType.TRACE, "Creating new queue with size " + tConfigQueueSize);
					SMSResponseMessageQueue<SMSMessage> tNewSMSQueue = new SMSResponseMessageQueue<SMSMessage>(tConfigQueueSize);
					SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, LogType.TRACE, "Draining old queue [hashcode=" + SingletonHolder.INSTANCE.hashCode() + "] to the new one [hashcode=" + tNewSMSQueue.hashCode()
						+ "]");
					// Items are moved before the swap, so the new queue starts with everything the
					// old one held at this moment. Anything put into the old queue afterwards is
					// picked up by the drain at the top of later passes.
					SingletonHolder.INSTANCE.drainTo(tNewSMSQueue);
					SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, LogType.TRACE, "Drain complete, swapping queue instance.");
					tReplacedQueue = SingletonHolder.INSTANCE;
					SingletonHolder.INSTANCE = tNewSMSQueue;
					// Both flags are cleared only after the new queue is published, releasing
					// getInstance callers before producers.
					mIsGetInstanceWaitRequested = false;
					mIsPutWaitRequested = false;
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException ex) {
					//nothing
				}
			} catch (Exception ex) {
				// Any exception in a pass is printed to standard output with a timestamp, and the
				// loop goes on with the next pass.
				SimpleDateFormat tLogDateFormatter = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss.SSS]");
				System.out.println(tLogDateFormatter.format(new Date()) + " Exception " + ex.getClass() + ", message : " + ex.getMessage() + ", stack trace :");
				ex.printStackTrace(System.out);
			}
		}
	}
}

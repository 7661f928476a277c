/*
 * Background thread that samples heap usage every 100 ms, logs the free share of the maximum heap,
 * and forces a garbage collection when that share falls below 10%. One shared instance is created
 * on the first getInstance call. An interrupt only cuts the current sleep short and never ends the
 * loop.
 */
package id.co.lanrilin.systemcore.general;

import id.co.lanrilin.common.log.LogType;
import id.co.lanrilin.common.log.SystemLog;

import java.math.BigDecimal;

class CoreMemoryMonitor extends Thread {
	
	private boolean mIsGarbageCollectionRequested = false;
	
	private static class SingletonHolder{
		private static CoreMemoryMonitor INSTANCE = new CoreMemoryMonitor(); // Guaranteed to be lazy initialized by the JVM
	}
	
	public static CoreMemoryMonitor getInstance(){
		return SingletonHolder.INSTANCE;
	}
	
	protected CoreMemoryMonitor(){
		super(Server.cSystemCoreThreadGroup,"CoreMemoryMonitorThread");
	}
	
	public void requestGarbageCollection(){
		mIsGarbageCollectionRequested = true;
	}
	
	@Override
	public void run() {
		while (true){
			int tMemoryCheckInterval = 100;
			try {
				Thread.sleep(tMemoryCheckInterval);
			} catch (InterruptedException ex) { }
			// Free memory is measured against maxMemory rather than the current heap size, so heap
			// the JVM has not claimed yet counts as free.
			double tUsedMem = Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory();
			double tMaxMem = Runtime.getRuntime().maxMemory();
			double tFreeMem = tMaxMem - tUsedMem;
			double tFreeMemPercentage = (tFreeMem / tMaxMem) * 100;
			// Formats the percentage to two decimals by hand, rounding up. For example, 45.678%
			// becomes 4567.8, then 4568, then "45.68"; 5.5% becomes "550", is padded to "0550" and
			// is shown as "05.50".
			String tFreeMemPercentageString = String.valueOf((int) Math.ceil(tFreeMemPercentage * 100));
			while (tFreeMemPercentageString.length() < 4){
				tFreeMemPercentageString = "0"+tFreeMemPercentageString;
			}
			tFreeMemPercentageString = tFreeMemPercentageString.substring(0, 2)+"."+tFreeMemPercentageString.substring(2);
			SystemLog.getSingleton().log(this, LogType.TRACE, "Core memory monitor reports that the system has " + tFreeMemPercentageString + "% (" +
					new BigDecimal(tFreeMem).toPlainString() + " bytes) of free memory.");
			if (tFreeMemPercentage < 10){
				SystemLog.getSingleton().log(this,LogType.WARNING,"Core memory monitor detects that the system is low in memory, only " + tFreeMemPercentageString + "% / " + new BigDecimal(tFreeMem).toPlainString() + " bytes remains. Attempting to perform garbage collection.");
				Runtime.getRuntime().gc();//perform garbage collection
				double tAfterGCFreeMem = Runtime.getRuntime().maxMemory()-(Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory());
				double tAfterGCMaxMem = Runtime.getRuntime().maxMemory();
				double tAfterGCFreeMemPercentage = (tAfterGCFreeMem / tAfterGCMaxMem) * 100;
				SystemLog.getSingleton().log(this,LogType.WARNING,"Post garbage collection. Core memory monitor reports that current free memory is " +
						tAfterGCFreeMemPercentage + "% / " + new BigDecimal(tAfterGCFreeMem).toPlainString() + " bytes.");
				// If collection did not lift free memory back to 10%, the next check is delayed,
				// so collections are attempted about every 500 ms at most.
				if (tAfterGCFreeMemPercentage < 10) {
					SystemLog.getSingleton().log(this, LogType.WARNING, "Garbage collection is ineffective. Sleeping core memory monitor for " + (tMemoryCheckInterval * 5) + " ms to reduce GC attempt frequency.");
					// extra pause; together with the regular interval this makes the reported total
					try {
						Thread.sleep(tMemoryCheckInterval * 4);
					} catch (InterruptedException ex) {}
				} 
			}
		}
	}
}

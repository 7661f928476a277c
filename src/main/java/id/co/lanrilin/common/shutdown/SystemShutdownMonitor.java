/*
 * An eagerly created singleton holding a one-way flag: signalSystemShutdown raises it, nothing
 * lowers it, and volatile makes the change visible to every polling thread.
 */
package id.co.lanrilin.common.shutdown;

public class SystemShutdownMonitor
{
	private static final SystemShutdownMonitor cInstance = new SystemShutdownMonitor();

	private volatile boolean mIsSystemShutDownInProgress = false;

	public static SystemShutdownMonitor getInstance()
	{
		return cInstance;
	}

	public void signalSystemShutdown()
	{
		mIsSystemShutDownInProgress = true;
	}

	public boolean isSystemShutDownInProgress()
	{
		return mIsSystemShutDownInProgress;
	}
}

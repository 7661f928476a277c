/*
 * Pairs a thread class with a start call that reads the thread count by reflection and builds each
 * thread through its public no-argument constructor.
 */
package id.co.lanrilin.common.threads;

import id.co.lanrilin.common.settings.SystemConfig;

/**
 * Starts as many instances of a thread class as the setting named by the class's static
 * cThreadCountConfigKey says, one when it is not set.
 */
public class MultiThreadManager
{
	private final Class<? extends Thread> mThreadClass;

	private MultiThreadManager(Class<? extends Thread> pThreadClass)
	{
		mThreadClass = pThreadClass;
	}

	public static MultiThreadManager initializeInstance(Class<? extends Thread> pThreadClass)
	{
		return new MultiThreadManager(pThreadClass);
	}

	public void start()
	{
		try
		{
			// getField needs a public field, and get(null) reads it as a static. With a key value
			// of 3, three instances start; with 0 or less, none start.
			String tThreadCountKey = (String) mThreadClass.getField("cThreadCountConfigKey").get(null);
			int tThreadCount = SystemConfig.getSingleton().getIntParameter(tThreadCountKey, 1);
			for (int i = 0; i < tThreadCount; i++)
			{
				mThreadClass.getConstructor().newInstance().start();
			}
		}
		catch (ReflectiveOperationException ex)
		{
			// Threads started before a reflective failure keep running.
			throw new IllegalStateException("Cannot start threads of " + mThreadClass.getName(), ex);
		}
	}
}

/*
 * Adds a volatile termination flag that subclasses read in their loops and that other threads may
 * set.
 */
package id.co.lanrilin.common.threads;

/**
 * A worker thread that ends its loop once its termination is requested.
 */
public class ManagedThread extends Thread
{
	protected volatile boolean mIsTerminationRequested = false;

	public ManagedThread()
	{
		super();
	}

	public ManagedThread(ThreadGroup pThreadGroup, String pName)
	{
		super(pThreadGroup, pName);
	}
}

/*
 * A shutdown hook thread that signals the shutdown monitor, logs how many client handler threads
 * are still active, and then starts the database pool shutdown.
 */
package id.co.lanrilin.systemcore.isocore;

import id.co.lanrilin.common.database.DBConnectionPools;
import id.co.lanrilin.common.log.LogType;
import id.co.lanrilin.common.log.SystemLog;
import id.co.lanrilin.common.shutdown.SystemShutdownMonitor;
import id.co.lanrilin.systemcore.general.Server;

public class SystemShutdownHookThread extends Thread
{
	public static final String cRevisionNumber = "$Revision: 4977 $";
	
	/**
	 * The holder class delays creating the shared instance until getInstance() is first called.
	 */
	private static class SingletonHolder
	{
		private static SystemShutdownHookThread INSTANCE = new SystemShutdownHookThread();
	}
	public static SystemShutdownHookThread getInstance()
	{
		return SingletonHolder.INSTANCE;
	}

	public SystemShutdownHookThread()
	{
		super(Server.cSystemCoreThreadGroup, "SystemShutdownHookThread");
	}

	@Override
	public void run()
	{
		// The monitor is signalled before the pool shutdown is started.
		SystemShutdownMonitor.getInstance().signalSystemShutdown();
		
		SystemLog.getSingleton().log(this, LogType.useTemporaryType("shutdown-hook"), "System shut down detected! Active client handler count : " + Server.cClientHandlerThreadGroup.activeCount());
		
		DBConnectionPools.getInstance().initiateShutdown();
	}
}

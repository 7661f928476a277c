package id.co.lanrilin.systemcore.smscore;

import id.co.lanrilin.common.log.LogType;
import id.co.lanrilin.common.log.SystemLog;
import id.co.lanrilin.common.settings.SystemConfig;
import id.co.lanrilin.common.threads.ManagedThread;
import id.co.lanrilin.systemcore.general.LoggingHookMain;
import id.co.lanrilin.systemcore.general.Server;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Polls one directory. Each pass moves one file into queue-dir and puts a message for it on the
 * incoming queue.
 */
public class SMSMessageMonitor extends ManagedThread
{
        public static final String cRevisionNumber  = "$Revision: 5081 $";
        /**
         * Key of folder monitoring thread count config entry
         */
        public static String cThreadCountConfigKey = Server.cSystemNameSpace + SystemConfig.getSeparatorString() +
					    							"maxthreads";
	
	/**
	 * Directory of which to monitor files in
	 */
        private File mMonitoredDirectory	= null;

	/**
	 * Count of folder monitoring thread
	 */
		private static int mFolderMonitorThreadCount = 1;
	
	/**
	 * Reference to filename filter
	 */
	private FilenameFilter mWaitingSMSFilenameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name)
            {
                    // Files ending in ".proc" are never picked up.
                    return !name.endsWith(".proc");
            }
        };
	
	/**
	 * Set the monitored directory
	 * @param pMonitoredDirectory monitored directory
	 */
		public void setMonitoredDirectories(File pMonitoredDirectory)
        {
			mMonitoredDirectory	= pMonitoredDirectory;
        }

	public SMSMessageMonitor()
	{
		SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, LogType.CONFIG, "Creating new instance of MessageMonitor");
	}
	
	public SMSMessageMonitor(File pMonitoredDirectory)
	{
		SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, LogType.CONFIG, "Creating new instance of MessageMonitor");
                mMonitoredDirectory = pMonitoredDirectory;
	}
	
	/**
	 * The main thread
	 */
	@Override
	public void run()
	{
            while (true)
            {
	try
	{
		boolean tIsQueueingFileExist    = false;
		File[] tDirectoryContent		= mMonitoredDirectory.listFiles(mWaitingSMSFilenameFilter);

		// A directory that cannot be listed is polled again like an empty one.
		if (tDirectoryContent == null || tDirectoryContent.length == 0)
		{
			//	# Wait a little before polling the directory again
			try
			{
				// An empty directory is polled again after 50 ms.
				Thread.sleep(50);
			}
			catch (InterruptedException ex)
			{

			}

			if (mIsTerminationRequested)
			{
			    break;
			}
			continue;
		}

		// Only one file is taken per pass; listFiles gives no particular order.
		File tMessageFile		= tDirectoryContent[0];
		
		File tProcessedFile		= new File(SystemConfig.getNameSpace(SMSCommon.cSMSCoreNameSpace).getStringParameter(SMSCommon.cQueueingDirKey, "messages/queueing") + File.separator + tMessageFile.getName());
		
		// Moving the file out of the monitored directory keeps the next pass from taking it again.
		// The message is then read from the queue-dir path. A file that cannot be moved is left
		// where it is, not queued, and tried again after a pause.
		tIsQueueingFileExist	= tMessageFile.renameTo(tProcessedFile);
		
		if (tIsQueueingFileExist)
		{
			SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, LogType.TRACE, "Adding file " + tMessageFile + " to incoming message queue. Is termination requested ? " + mIsTerminationRequested);
		
			try 
			{
				//	# Add a new incoming message to incoming message queue
				SMSIncomingMessageQueue.getInstance().put(new SMSMessage(tProcessedFile));
			}
			catch (InterruptedException ex)
			{
				SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, LogType.ERROR, "Interrupted Exception while putting SMS message to IncomingMessageQueue");
				// Not queued: the file goes back to be picked up again.
				tProcessedFile.renameTo(tMessageFile);
			}
		}

		// Termination is checked after each pass, over an empty directory as well.
		if (mIsTerminationRequested)
		{
		    break;
                }

                if (!tIsQueueingFileExist)
		{
		    try
                    {
                        Thread.sleep(50);
                    }
                    catch (InterruptedException ex)
                    {

                    }
                }
            }
            catch (Exception ex)
            {
		//	# Print out Exception stacktrace to standard output
		SimpleDateFormat tLogDateFormatter = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss.SSS]");
		System.out.println(tLogDateFormatter.format(new Date()) + " Exception " + ex.getClass() + ", message : " + ex.getMessage() + ", stack trace :");
		ex.printStackTrace(System.out);
            }
       }
    }
}

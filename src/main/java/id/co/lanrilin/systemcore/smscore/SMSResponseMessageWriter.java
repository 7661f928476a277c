/*
 * Moves SMS response messages from the response queue to file output on one background thread.
 * Each pass polls the current queue for up to 500 ms. A message whose send flag is set is written
 * to the output directory, and the message is then parked; both steps go through SMSFileWriter
 * asynchronously. The output directory is static and must be set before a send-flagged message
 * arrives.
 */
package id.co.lanrilin.systemcore.smscore;

import id.co.lanrilin.common.log.LogType;
import id.co.lanrilin.common.log.SystemLog;
import id.co.lanrilin.systemcore.general.LoggingHookMain;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class SMSResponseMessageWriter extends Thread {

	public static final String cRevisionNumber = "$Revision: 5119 $";
	private static File mOutputDirectoryFile = null;

	/**
	 * Uses mkdir, so only the last path component is created; if a parent is missing, the
	 * directory stays absent.
	 */
	public static void setOutputDirectory(String pOutputDirectory) {
		mOutputDirectoryFile = new File(pOutputDirectory);
		if (!mOutputDirectoryFile.exists()) {
			mOutputDirectoryFile.mkdir();
		}
	}

	private static class SingletonHolder {

		private static final SMSResponseMessageWriter INSTANCE = new SMSResponseMessageWriter();
	}

	/**
	 * Returns the single writer thread without starting it. start must be called once, since a
	 * Thread cannot be started twice.
	 */
	public static SMSResponseMessageWriter getInstance() {
		return SingletonHolder.INSTANCE;
	}

	@Override
	public void run() {
		while (true) {
			try {
				SMSMessage tWrittenMessage = null;
				try {
					// getInstance is called on every pass, and the wait is bounded, so after a queue
					// resize the writer soon reads from the replacement.
					tWrittenMessage = SMSResponseMessageQueue.getInstance().poll(500, TimeUnit.MILLISECONDS);
					if (tWrittenMessage == null) {
						continue;
					}
				} catch (InterruptedException ex) {
					SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, LogType.ERROR, "InterruptedException in SMSResponseMessageWriter, tWrittenMessage = " + tWrittenMessage, ex);
					continue;
				}
				SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, LogType.TRACE, "SMSResponseMessageWriter receiving message " + tWrittenMessage + " from queue.");

				// If no output directory is set, mOutputDirectoryFile is null and this call fails
				// with a NullPointerException. The outer handler prints it, and the message is
				// neither written nor parked.
				if (tWrittenMessage.getSendMessage()) {
					SMSFileWriter.getInstance().writeToFolderAsynchronously(mOutputDirectoryFile.getAbsolutePath(), tWrittenMessage);
				}
				/**
				 * Finally, park the original file
				 */
				SMSFileWriter.getInstance().parkOriginalMessageAsynchronously(tWrittenMessage);
			} catch (Exception ex) {
				SimpleDateFormat tLogDateFormatter = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss.SSS]");
				System.out.println(tLogDateFormatter.format(new Date()) + " Exception " + ex.getClass() + ", message : " + ex.getMessage() + ", stack trace :");
				ex.printStackTrace(System.out);
			}
		}
	}
}

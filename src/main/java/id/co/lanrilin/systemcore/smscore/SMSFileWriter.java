/*
 * Writes SMS messages to disk as a "To:" line with the message's sender, a blank line and the
 * content, either on the caller's thread or on a new thread per call. It can also move a message's
 * original file into its destination directory by renaming it. One shared instance is reached
 * through getInstance, and it has no fields, so concurrent calls only share the message objects
 * passed in. Each successful write repoints the message at the newly written file, so later folder
 * writes reuse that file's name.
 */
package id.co.lanrilin.systemcore.smscore;

import id.co.lanrilin.common.log.LogType;
import id.co.lanrilin.common.log.SystemLog;
import id.co.lanrilin.systemcore.general.LoggingHookMain;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class SMSFileWriter 
{
	private static class SingletonHolder
    {
        /**
         * Created when getInstance first touches the holder class, so class initialization builds
         * the instance exactly once, even with concurrent callers.
         */
        private static final SMSFileWriter INSTANCE = new SMSFileWriter();
    }
 
    public static SMSFileWriter getInstance()
    {
        return SingletonHolder.INSTANCE;
    }
	
	public void writeToFile(String pWrittenFileName, SMSMessage pSMSMessage) throws IOException
	{
		SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, LogType.TRACE, "SMSMessage is being written to " + pWrittenFileName + ".");
		
		// FileWriter replaces any existing file at this path and encodes text with the platform
		// default charset.
		FileWriter tFileWriter 	= new FileWriter(pWrittenFileName);
		
		try
		{
			// SMSMessage.parseSMSMessage reads this line back by keeping the text after the first
			// space, so "To: 62811" becomes the sender "62811" again.
			tFileWriter.write("To: " + pSMSMessage.getMessageSender() + System.getProperty("line.separator"));
			// The blank line ends the header, because the parser collects attribute lines until
			// the first empty line; files written here therefore parse with an empty attribute
			// list.
			tFileWriter.write(System.getProperty("line.separator"));
			tFileWriter.write(pSMSMessage.getMessageContent());

			tFileWriter.flush();
		}
		finally
		{
			// Closed also when a write fails.
			tFileWriter.close();
		}
		
		SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, LogType.TRACE, "Done writing SMSMessage to " + pWrittenFileName + ".");
		
		// Reached only when every write succeeded; on an IOException the message keeps its
		// previous file reference.
		pSMSMessage.setMessageFile(new File(pWrittenFileName));

		SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, LogType.TRACE, "Is written SMSMessage file " + pWrittenFileName + " exists ? " + pSMSMessage.getMessageFile().exists());
	}
	
	public void writeToFolderSynchronously(String pOutputDirectoryPath, SMSMessage pSMSMessage) throws IOException
	{
		// Only the directory changes and the current file name is kept: file q/abc with directory
		// out becomes out/abc. The message must already have a file, or getName fails on null.
		String tNewFileName	= pOutputDirectoryPath + File.separator + pSMSMessage.getMessageFile().getName();
		writeToFile(tNewFileName, pSMSMessage);
	}
	
	public void writeToFolderAsynchronously(String pOutputDirectoryPath, SMSMessage pSMSMessage)
	{
		String tNewFileName = pOutputDirectoryPath + File.separator + pSMSMessage.getMessageFile().getName();
		// Returns at once; an IOException is logged by the worker and never reaches the caller.
		Thread tWriterThread = new Thread(new WriterWorker(pSMSMessage, tNewFileName, false));
		tWriterThread.start();
	}
	
	public void parkOriginalMessageAsynchronously(SMSMessage pSMSMessage)
	{
		// getDestinationDirectory picks processed-dir for a valid message and unprocessed-dir for
		// an invalidated one.
		String tNewFileName = pSMSMessage.getDestinationDirectory() + File.separator + pSMSMessage.getMessageFile().getName();
		Thread tWriterThread = new Thread(new WriterWorker(pSMSMessage, tNewFileName, true));
		tWriterThread.start();
	}
	
	/**
	 * Worker class for asynchronously writing output file
	 */
	protected class WriterWorker implements Runnable
	{
		private SMSMessage mParentMessage;
		
		private String mDestinationFileName;
		
		/**
		 * True moves the original file by renaming; false writes the message's fields to a new
		 * file.
		 */
		private boolean mIsRenameOnly;
		
		public WriterWorker(SMSMessage pParentMessage, String pDestinationFileName, boolean pIsRenameOnly)
		{
			mParentMessage 			= pParentMessage;
			mDestinationFileName 	= pDestinationFileName;
			mIsRenameOnly			= pIsRenameOnly;
		}
		
		public void run()
		{
			if (mIsRenameOnly)
			{
				File tMessageFinalRestingPlaceFile = new File(mDestinationFileName);
				
				// A message built in memory has no original file, so nothing is moved and nothing
				// is logged.
				if (mParentMessage.getOriginalMessageFile() != null)
				{
					//	#	If there is a parked original message file
					boolean tIsParkingSuccessful = mParentMessage.getOriginalMessageFile().renameTo(tMessageFinalRestingPlaceFile);
						
					LogType tLogType 				= (tIsParkingSuccessful ? LogType.TRACE : LogType.ERROR);
					
					SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, tLogType, "Parking message " + mParentMessage + " to it's final resting place in " + mDestinationFileName + " is " + (tIsParkingSuccessful ? "" : "NOT ") + "successful.");
				}
			}
			else
			{
				SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, LogType.TRACE, "Writing " + mParentMessage + " to " + mDestinationFileName);
			
				try
				{
					// Calls the enclosing instance's writeToFile, which also repoints the message
					// at the new file from this worker thread.
					SMSFileWriter.this.writeToFile(mDestinationFileName, mParentMessage);
				}
				catch (IOException ex)
				{
					SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, 
												 LogType.ERROR, 
												 "IOException when trying to write " + mParentMessage + " to " + mDestinationFileName,
												 ex);
				}
			}
		}
	}
}

/*
 * Represents one SMS message with its sender, attribute lines, content, the file it currently maps
 * to and the file it was originally read from. A message is either parsed from a file or built in
 * memory. Parsing takes the sender from the first line, the attributes from the following lines up
 * to the first empty line, and the content from the rest. The loaded flag is set when parsing
 * completes or by the sender-only constructor. The valid flag starts true and is cleared by read
 * errors or invalidateMessage, and it decides which directory getDestinationDirectory returns.
 */
package id.co.lanrilin.systemcore.smscore;

import id.co.lanrilin.common.log.LogType;
import id.co.lanrilin.common.log.SystemLog;
import id.co.lanrilin.common.settings.SystemConfig;
import id.co.lanrilin.common.systemcore.TransactionMessage;
import id.co.lanrilin.systemcore.general.LoggingHookMain;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

public class SMSMessage implements TransactionMessage
{
	public static final String cRevisionNumber 				= "$Revision: 5678 $";
	
	/**
	 * Null for messages built from a sender alone; parkOriginalMessageAsynchronously renames this
	 * file into the destination directory.
	 */
	private File mOriginalMessageFile				= null;
	
	/**
	 * Its name is reused when the message is written to another folder, and
	 * SMSFileWriter.writeToFile replaces it with the written file.
	 */
	private File mMessageFile						= null;
	
	private String mMessageSender					= "";
	
	private String mMessageContent					= "";
	
	/**
	 * Null until a file is parsed or attributes are set, so toString prints "null" for messages
	 * built in memory.
	 */
	private ArrayList<String> mMessageAttributes				= null;
	
	private boolean mIsLoadingSuccessful			= false;
	
	/**
	 * A message counts as valid until a read error or invalidateMessage clears this flag.
	 */
	private boolean mIsMessageValid					= true;
	
	/**
	 * The processor sets this from the SMSMessageException when a plugin fails.
	 */
	private boolean mSendMessage					= true;
	
	public SMSMessage()
	{
		
	}

        /**
         * Shallow copy: the attribute list and File objects are shared with the source, so
         * changing the list through one message shows through the other.
         */
        public SMSMessage(SMSMessage pSMSMessage)
        {
            mMessageFile                                = pSMSMessage.getMessageFile();
            mMessageAttributes                          = pSMSMessage.getMessageAttributes();
            mOriginalMessageFile                        = pSMSMessage.getOriginalMessageFile();
            mMessageSender                         	= pSMSMessage.getMessageSender();
            mMessageContent                         	= pSMSMessage.getMessageContent();
            mIsLoadingSuccessful         		= pSMSMessage.isSuccessfullyLoaded();
            mIsMessageValid                             = pSMSMessage.isMessageValid();
            mSendMessage                                = pSMSMessage.getSendMessage();
        }

        public SMSMessage(String pSender)
	{
		// A random UUID string becomes a relative file name, so later folder writes get a distinct
		// name; nothing is created on disk here.
		String tuid = UUID.randomUUID().toString();
		mMessageFile = new File(tuid);
		mMessageSender=pSender;
		// Marked loaded so the processor does not send the message back to the queue to wait for
		// loading.
		mIsLoadingSuccessful = true;
	}

	public SMSMessage(File pProcessedFile)
	{
		mMessageFile = pProcessedFile;
		mOriginalMessageFile = pProcessedFile;
		
		// Parsing runs in the constructor; IO and null errors are caught and only clear the valid
		// flag, so a bad file does not make the constructor throw for those cases.
		parseSMSMessage(pProcessedFile);
	}
	
	public SMSMessage(File pProcessedFile,boolean pSendMessage)
	{
		// Parses the file first, then overrides the send flag.
		this(pProcessedFile);
                mSendMessage = pSendMessage;
	}
	
	public SMSMessage(	File pSMSFile, 
						File pSMSOriginalFile, 
						String pSMSSender, 
						ArrayList<String> pSMSAttribute, 
						String pSMSContent, 
						boolean pIsLoadingSuccessfull,
						boolean pIsMessageValid,
                                                boolean pIsSendMessage)
	{
		mMessageFile				= pSMSFile;
		mOriginalMessageFile		= pSMSOriginalFile; 
		mMessageSender				= pSMSSender;
		mMessageAttributes			= pSMSAttribute;
		mMessageContent				= pSMSContent; 
		mIsLoadingSuccessful		= pIsLoadingSuccessfull;
		mIsMessageValid				= pIsMessageValid;
                mSendMessage                            = pIsSendMessage;
	}
	
	public boolean isSuccessfullyLoaded()
	{
		return mIsLoadingSuccessful;
	}
	
	public void invalidateMessage()
	{
		setIsMessageValid(false);
	}
	
	public String getDestinationDirectory()
	{
		// Both keys fall back to the same default "messages/processed" when the setting is absent.
		String tDirKey = SMSCommon.cProcessedDirKey;
		
		if (!isMessageValid())
		{
			tDirKey	= SMSCommon.cUnprocessedDirKey;
		}
			
		return SystemConfig.getNameSpace(SMSCommon.cSMSCoreNameSpace).getStringParameter(tDirKey, "messages/processed");
	}
	
	@Override
	public String toString()
	{
		return "[Sender : " + getMessageSender() +
				"; Content : " + getMessageContent() + 
				"; Attributes : " + getMessageAttributes() + 
				"; File : " + getMessageFile() + "]";
	}
	
	private void parseSMSMessage(File pProcessedFile)
	{
		// The reader is closed however parsing ends.
		try (BufferedReader tBufferedSMSReader	= new BufferedReader(new FileReader(getMessageFile())))
		{
			
			String tSender						= tBufferedSMSReader.readLine();
			// Keeps the text after the first space; with no space, indexOf gives -1 and the whole
			// line is kept. An empty file makes readLine return null, and the NullPointerException
			// is caught below.
			tSender								= tSender.substring(tSender.indexOf(' ') + 1).trim();
			
			setMessageSender(tSender);
			
			ArrayList<String> tAttributes			= new ArrayList<String>();
			
			String tLine					= null;
			
			// If the file ends before an empty line, readLine returns null and isEmpty throws
			// NullPointerException, which invalidates the message.
			while (!(tLine = tBufferedSMSReader.readLine()).isEmpty())
			{
				tAttributes.add(tLine);
			}
			
			setMessageAttributes(tAttributes);
			
			// Each remaining line is appended with the platform separator; the trim afterwards
			// removes the trailing one along with any leading or trailing blanks.
			while ((tLine = tBufferedSMSReader.readLine()) != null)
			{
				setMessageContent(getMessageContent() + tLine + System.getProperty("line.separator"));
			}
			setMessageContent(getMessageContent().trim());
			
			// Reached only after the whole file parsed; on failure the flag stays false.
			mIsLoadingSuccessful = true;
		}
		catch (IOException ex)
		{
			SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, 
										 LogType.ERROR, 
										 "IOException when asynchronously reading message " + this + ", message is invalidated.", 
										 ex);
			
			setIsMessageValid(false);
		}
		catch (NullPointerException ex)
		{
			SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, 
										 LogType.ERROR, 
										 "NullPointerException when asynchronously reading message " + this + ", message is invalidated.", 
										 ex);
			
			setIsMessageValid(false);
		}
	}

	public void deleteAssociatedFile()
	{
		//	# Delete the message file, since the message is no longer needed further
		SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, LogType.TRACE, "SMSMessage is deleting file " + getMessageFile() + ".");
		// File.delete returns false instead of throwing when the file is missing, and that result
		// is ignored.
		getMessageFile().delete();
	}
	
	//-----------------------------------------------------------------------
	//	# Getter/Setter
	public File getOriginalMessageFile() 
	{
		return mOriginalMessageFile;
	}

	public void setOriginalMessageFile(File pOriginalMessageFile) 
	{
		mOriginalMessageFile = pOriginalMessageFile;
	}
	
	public File getMessageFile() 
	{
		return mMessageFile;
	}
	
	public void setMessageFile(File pMessageFile) 
	{
		mMessageFile = pMessageFile;
	}

	public String getMessageSender() 
	{
		return mMessageSender;
	}

	public void setMessageSender(String pMessageSender) 
	{
		mMessageSender = pMessageSender;
	}

	public String getMessageContent() 
	{
		return mMessageContent;
	}

	public void setMessageContent(String pMessageContent) 
	{
		mMessageContent = pMessageContent;
	}

	public ArrayList<String> getMessageAttributes() 
	{
		return mMessageAttributes;
	}

	public void setMessageAttributes(ArrayList<String> pMessageAttributes) 
	{
		mMessageAttributes = pMessageAttributes;
	}

	public boolean isMessageValid() 
	{
		return mIsMessageValid;
	}

	public void setIsMessageValid(boolean pIsMessageValid) 
	{
		mIsMessageValid = pIsMessageValid;
	}

	public boolean getSendMessage() {
		return mSendMessage;
	}

	public void setSendMessage(boolean pSendMessage) {
		mSendMessage = pSendMessage;
	}

    public String getMessageStream()
    {
        // Uses the toString format, which lists sender, content, attributes and file.
        return this.toString();
    }
}

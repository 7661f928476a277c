/*
 * Carries one YM message as its sender and text, plus flags for validity and for whether the reply
 * should be sent.
 */
package id.co.lanrilin.systemcore.ymcore;

import id.co.lanrilin.common.systemcore.TransactionMessage;

/**
 * 
 * @version $Revision: 5468 $
 */
public class YMMessage implements TransactionMessage
{

	/**
	 * Revision number
	 */
	public static final String cRevisionNumber = "$Revision: 5468 $";
	
	public String mMessageSender = "";
	public String mMessageContent = "";
	public boolean mIsLoadingSuccessful = false;
	/**
	 * Starts valid; only invalidateMessage clears it, as ClientHandlerYM does when rejecting a
	 * message at shutdown.
	 */
	public boolean mIsMessageValid = true;
	
	/**
	 * On by default; YMResponseMessageWriter passes a message to the session only while this is
	 * true.
	 */
	private boolean mSendMessage=true;
	
	/**
	 * constructor
	 */
	public YMMessage()
	{
		
	}
	
	/**
	 * constructor
	 */
	public YMMessage(String pSender, String pContent)
	{
		mMessageSender = pSender;
		mMessageContent = pContent;
	}
	
	public String getMessageSender()
	{
		return mMessageSender;
	}
		
	public void setMessageSender(String pSender)
	{
		mMessageSender = pSender;
	}
	
	public void setMessageContent(String pContent)
	{
		mMessageContent = pContent;
	}
	
	public void invalidateMessage()
	{
		mIsMessageValid = false;
	}
	
	/**
	 * To indicate that the message is available to be sent
	 */
	public void setSendMessage(boolean pSendMessage)
	{
		this.mSendMessage=pSendMessage;
	}
	
	/**
	 * Get the indication whether the message will be sent
	 */
	public boolean getSendMessage()
	{
		return this.mSendMessage;
	}

	/**
	 * Returns the message text itself, the same value that setMessageContent writes.
	 */
	public String getMessageStream() {
		return this.mMessageContent;
	}
	
	@Override
	public String toString(){
		return this.mMessageSender+":"+this.mMessageContent;
	}
}

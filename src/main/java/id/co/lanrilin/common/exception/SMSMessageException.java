/*
 * Carries the reply text for an SMS that a plugin refuses, and a flag saying whether that reply is
 * sent. It is unchecked, so execute can throw it without declaring it, as ExampleSMSPlugin does.
 */
package id.co.lanrilin.common.exception;

/**
 * Thrown by an SMS plugin that cannot serve a message: the text to answer with, and whether that
 * answer is sent.
 */
public class SMSMessageException extends RuntimeException
{
	private final String mMessageResponse;
	private final boolean mSendMessage;

	public SMSMessageException(String pMessageResponse, boolean pSendMessage)
	{
		// The reply text is also the exception message, so getMessage returns it too.
		super(pMessageResponse);
		mMessageResponse = pMessageResponse;
		mSendMessage = pSendMessage;
	}

	public String getMessageResponse()
	{
		return mMessageResponse;
	}

	public boolean getSendMessage()
	{
		return mSendMessage;
	}
}

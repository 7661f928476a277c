/*
 * Echoes each SMS. execute builds a reply from the incoming message and sets its text to
 * "Received: " plus the original text, so "abc" answers "Received: abc". An empty text throws
 * SMSMessageException with its send flag true. canHandleMessage accepts every message, and all
 * instances compare equal and share one hash code.
 */
package id.co.lanrilin.example;

import id.co.lanrilin.common.exception.SMSMessageException;
import id.co.lanrilin.systemcore.smscore.SMSMessage;
import id.co.lanrilin.systemcore.smscore.SMSPlugin;

/**
 * Example SMS plugin: answers each text with what it received; an empty text is refused with an
 * answer that is sent.
 */
public class ExampleSMSPlugin extends SMSPlugin
{
	@Override
	public Object clone()
	{
		return new ExampleSMSPlugin();
	}

	@Override
	public int hashCode()
	{
		// The hash is that of the fixed id "example-sms". Because equals accepts any instance of
		// this class, every instance counts as one, for example as a map key.
		return getPluginId().hashCode();
	}

	@Override
	public boolean equals(Object pObject)
	{
		return pObject instanceof ExampleSMSPlugin;
	}

	@Override
	public SMSMessage execute(SMSMessage pIncomingMessage)
	{
		// isEmpty counts spaces as content, so a text of one space is echoed rather than refused.
		if (pIncomingMessage.getMessageContent().isEmpty())
		{
			throw new SMSMessageException("Pesan kosong, silahkan kirim ulang.", true);
		}
		SMSMessage tResponse = new SMSMessage(pIncomingMessage);
		tResponse.setMessageContent("Received: " + pIncomingMessage.getMessageContent());
		return tResponse;
	}

	@Override
	public Object execute(Object pMessage)
	{
		// Anything but an SMSMessage fails this cast with ClassCastException.
		return execute((SMSMessage) pMessage);
	}

	@Override
	public boolean canHandleMessage(SMSMessage pIncomingMessage)
	{
		return true;
	}

	@Override
	public String getPluginId()
	{
		return "example-sms";
	}
}

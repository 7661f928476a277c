/*
 * Stand-in for the Yahoo Messenger client's org.openymsg.network.event.SessionEvent: a message
 * from a user (see org.openymsg.network.Session).
 */
package org.openymsg.network.event;

public class SessionEvent
{
	private final String mFrom;
	private final String mMessage;

	public SessionEvent(String pFrom, String pMessage)
	{
		mFrom = pFrom;
		mMessage = pMessage;
	}

	public String getFrom()
	{
		return mFrom;
	}

	public String getMessage()
	{
		return mMessage;
	}
}

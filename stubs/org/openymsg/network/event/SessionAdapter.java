/*
 * Stand-in for the Yahoo Messenger client's org.openymsg.network.event.SessionAdapter: a session
 * listener that ignores what it is not overridden for (see org.openymsg.network.Session).
 */
package org.openymsg.network.event;

public class SessionAdapter
{
	public void messageReceived(SessionEvent pEvent)
	{
	}
}

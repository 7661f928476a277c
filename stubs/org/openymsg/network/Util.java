/*
 * Stand-in for the Yahoo Messenger client's org.openymsg.network.Util (see Session).
 */
package org.openymsg.network;

public class Util
{
	/**
	 * Sets how long a login may take, in seconds. The stand-in's login waits on no network, so
	 * there is nothing to time out.
	 */
	public static void loginTimeout(int pSeconds)
	{
	}
}

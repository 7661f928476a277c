/*
 * Stand-in for the Yahoo Messenger client's org.openymsg.network.FailedLoginException, whose network no longer
 * exists (see Session).
 */
package org.openymsg.network;

public class FailedLoginException extends Exception
{
	public FailedLoginException(String pMessage)
	{
		super(pMessage);
	}
}

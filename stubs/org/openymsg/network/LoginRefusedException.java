/*
 * Stand-in for the Yahoo Messenger client's org.openymsg.network.LoginRefusedException, whose network no longer
 * exists (see Session).
 */
package org.openymsg.network;

public class LoginRefusedException extends Exception
{
	public LoginRefusedException(String pMessage)
	{
		super(pMessage);
	}
}

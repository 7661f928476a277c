/*
 * Stand-in for the Yahoo Messenger client's org.openymsg.network.AccountLockedException, whose network no longer
 * exists (see Session).
 */
package org.openymsg.network;

public class AccountLockedException extends Exception
{
	public AccountLockedException(String pMessage)
	{
		super(pMessage);
	}
}

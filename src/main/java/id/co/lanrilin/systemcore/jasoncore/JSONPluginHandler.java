/*
 * An abstract unit of work inside a JSON plugin. It decides whether it accepts a message and
 * produces a reply, and it keeps the socket it uses and the address of the request.
 */
package id.co.lanrilin.systemcore.jasoncore;

import id.co.lanrilin.common.log.LogType;
import id.co.lanrilin.common.log.SystemLog;

import java.net.Socket;
import java.net.SocketException;

public abstract class JSONPluginHandler
{
	protected Socket mOutgoingSocket = null;
	protected String mIncomingRequestAddress = null;
	
	protected JSONPlugin mParentPlugin = null;
	
	public JSONPluginHandler(JSONPlugin pParentPlugin)
	{
		mParentPlugin = pParentPlugin;
	}
	
	public abstract boolean canHandleMessage(JSONMessage pMessage);
	public abstract JSONMessage handleMessage(JSONMessage pMessage);
	protected JSONPlugin getParentPlugin()
	{
		return mParentPlugin;
	}
	public void setSocket(Socket pSocket)
	{
		mOutgoingSocket = pSocket;
	}
	/**
	 * Does nothing when no socket is set. A SocketException is logged and not rethrown, so the
	 * caller continues with the previous timeout.
	 */
	public void setSocketTimeout(int pTimeoutDuration)
	{
		try
		{
			if (mOutgoingSocket != null)
			{
				mOutgoingSocket.setSoTimeout(pTimeoutDuration);
			}
		}
		catch (SocketException ex)
		{
			SystemLog.getSingleton().log(this, LogType.ERROR, "Failed to set socket timeout for " + mOutgoingSocket + ". Message : " + ex.getMessage(), ex);
		}
	}
	public Socket getSocket()
	{
		return mOutgoingSocket;
	}
	public void setRequestingAddress(String pRequestingAddress)
	{
		mIncomingRequestAddress = pRequestingAddress;
	}
	public String getRequestingAddress()
	{
		return mIncomingRequestAddress;
	}
}

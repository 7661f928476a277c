package id.co.lanrilin.systemcore.xmlrpccore;

import id.co.lanrilin.common.log.LogType;
import id.co.lanrilin.common.log.SystemLog;

import java.net.Socket;
import java.net.SocketException;

/**
 * The handler of XML-RPC messages received by the main. This class can be handled by any {@link XRPlugin}.<br>
 *
 * @version $Revision: 7665 $ 
 */
public abstract class XRPluginHandler
{
	/**
	 * The revision number for this class
	 */
	public final static String cRevisionNumber = "$Revision: 7665 $";
	
	/**
	 * The parent is kept as given, null included, and getParentPlugin returns it unchanged.
	 */
	public XRPluginHandler(XRPlugin pParentPlugin)
	{
		mParentPlugin=pParentPlugin;
	}
	
	/**
	 * Get the answer to the question "Can you handle this message or not?".<br>
	 * This can be compared to {@link XRPlugin#canHandleMessage(XRMessage)} whose task is to answer the same question.<br>
	 * 
	 * @param pMessage The message which should be handled or not.
	 * 
	 * @return a boolean true if it can be handled, false otherwise.
	 */
	public abstract boolean canHandleMessage(XRMessage pMessage);
	
	/**
	 * The main method to process a message.<br>
	 * @param pMessage The message to be handled.
	 * @return The return value which is the result of handling the request.
	 */
	public abstract XRMessage handleMessage(XRMessage pMessage);
	
	/**
	 * Get the XR Plugin which created this handler.
	 * 
	 * @return The XR Plugin
	 */
	protected XRPlugin getParentPlugin()
	{
		return mParentPlugin;
	}
	
	/**
	 * A method to set the outgoing socket of this plugin handler. Usually will be used in synchronous operation
	 * to let the handler send the response immediately to the other direction.<br>
	 * @param pSocket The socket to be used.
	 */
	public void setSocket(Socket pSocket)
	{
		mOutgoingSocket=pSocket;
	}
	
	/**
	 * Set the timeout of the socket used for this handler's request handling.
	 *  
	 * @param pTimeoutDuration The value for socket timeout (in millis).
	 */
	public void setSocketTimeout(int pTimeoutDuration)
	{
		try {
			// With no socket set, this silently does nothing. The timeout applies only to the
			// socket held at call time, so setSocket must be called first.
			if(mOutgoingSocket!=null) mOutgoingSocket.setSoTimeout(pTimeoutDuration);
		} catch (SocketException ex)
		{
			// The failure is logged but not rethrown, so the socket keeps its previous timeout and
			// handling continues.
			SystemLog.getSingleton().log(this, LogType.ERROR, "Failed to set socket timeout for "+mOutgoingSocket+". Message : "+ex.getMessage(), ex);
		}
	}
	
	/**
	 * Get the outgoing socket used for this plugin to send the process the request.
	 * 
	 * @return The outgoing socket.
	 */
	public Socket getSocket()
	{
		return mOutgoingSocket;
	}
	
	/**
	 * Sets the source request address of this plugin's operation. This will probably be set prior to an invocation
	 * to {@link #handleMessage(XRMessage)} method.
	 * 
	 * @param p_RequestAddress The request address to be set
	 */
	public void setRequestingAddress(String p_RequestAddress)
	{
		// Separate from the parent plugin's request address; each handler keeps its own value.
		mIncomingRequestAddress = p_RequestAddress;
	}
	
	/**
	 * Get the incoming request IP address of this {@link XRPluginHandler}'s operation.
	 * 
	 * @return The request address.
	 */
	public String getRequestingAddress()
	{
		return mIncomingRequestAddress;
	}
	
	/**
	 * The outgoing socket which should be used when sending response.
	 */
	protected Socket mOutgoingSocket=null;
	/**
	 * The incoming request address.
	 */
	protected String mIncomingRequestAddress=null;
	
	/**
	 * The parent {@link XRPlugin} which controls this Plugin Handler plugin.
	 */
	protected XRPlugin mParentPlugin=null;
}

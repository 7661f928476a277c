/*
 * Stand-in for the Yahoo Messenger client's org.openymsg.network.Session. The Yahoo Messenger
 * network no longer exists: here login accepts the account it is given, and the network is a
 * loopback port, set by the system property "ym.network.port", that takes lines. Each line
 * "user: text" reaches the session's listeners as a message from that user, and
 * sendMessage(user, text) writes "user: text" back to that user's last connection.
 */
package org.openymsg.network;

import org.openymsg.network.event.SessionAdapter;
import org.openymsg.network.event.SessionEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Session
{
	public static final String cNetworkPortProperty = "ym.network.port";

	protected String network = "loopback:" + System.getProperty(cNetworkPortProperty);

	private final List<SessionAdapter> mListeners = new CopyOnWriteArrayList<SessionAdapter>();
	private final Map<String, PrintWriter> mUserConnections = new ConcurrentHashMap<String, PrintWriter>();
	private String mLoginID;
	private String mSessionStatus = "UNSTARTED";

	public void login(String pUserID, String pPassword) throws AccountLockedException, LoginRefusedException, FailedLoginException, IOException
	{
		if (pUserID == null || pUserID.isEmpty())
		{
			throw new FailedLoginException("No account to log in");
		}
		String tPort = System.getProperty(cNetworkPortProperty);
		if (tPort == null)
		{
			throw new IOException("No network: the system property " + cNetworkPortProperty + " is not set");
		}
		// Unlike the real client, whose login connects out to the messenger servers, this stub
		// listens. It binds the port named by the property on the loopback address, so a second
		// login in the same JVM on that port fails with a BindException.
		ServerSocket tServerSocket = new ServerSocket(Integer.parseInt(tPort), 50, InetAddress.getLoopbackAddress());
		mLoginID = pUserID;
		mSessionStatus = "LOGGED_ON";
		Thread tAcceptThread = new Thread(() -> {
			while (true)
			{
				try
				{
					Socket tSocket = tServerSocket.accept();
					new Thread(() -> receive(tSocket), "ym-network-connection").start();
				}
				catch (IOException ex)
				{
					ex.printStackTrace(System.out);
				}
			}
		}, "ym-network");
		tAcceptThread.setDaemon(true);
		tAcceptThread.start();
	}

	private void receive(Socket pSocket)
	{
		try (BufferedReader tReader = new BufferedReader(new InputStreamReader(pSocket.getInputStream(), StandardCharsets.UTF_8)))
		{
			PrintWriter tWriter = new PrintWriter(pSocket.getOutputStream(), true, StandardCharsets.UTF_8);
			String tLine;
			while ((tLine = tReader.readLine()) != null)
			{
				int tColon = tLine.indexOf(':');
				if (tColon <= 0)
				{
					continue;
				}
				String tUser = tLine.substring(0, tColon).trim();
				mUserConnections.put(tUser, tWriter);
				for (SessionAdapter tListener : mListeners)
				{
					tListener.messageReceived(new SessionEvent(tUser, tLine.substring(tColon + 1).trim()));
				}
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace(System.out);
		}
	}

	public void addSessionListener(SessionAdapter pListener)
	{
		mListeners.add(pListener);
	}

	public void sendMessage(String pTo, String pMessage) throws IOException
	{
		PrintWriter tWriter = mUserConnections.get(pTo);
		if (tWriter == null)
		{
			throw new IOException("User " + pTo + " is not connected");
		}
		tWriter.println(pTo + ": " + pMessage);
	}

	public String getStatus()
	{
		return mLoginID == null ? "OFFLINE" : "AVAILABLE";
	}

	public String getSessionStatus()
	{
		return mSessionStatus;
	}

	public String getLoginID()
	{
		return mLoginID;
	}
}

/*
 * The first getInstance call binds one server socket per configured port. From then on there is
 * one accepting thread per port, plus one short-lived thread per accepted connection. Each
 * connection thread reads a single UTF-8 line and hands the still open socket, together with that
 * line, to the queue named after the matched SocketType. Whoever drains that queue owns the socket
 * and answers on it.
 */
package id.co.lanrilin.common.socket.listener;

import id.co.lanrilin.common.communication.IncomingMessagePacketQueue;
import id.co.lanrilin.common.communication.SocketType;
import id.co.lanrilin.common.communication.packet.ConnectionPacket;
import id.co.lanrilin.common.log.LogType;
import id.co.lanrilin.common.log.SystemLog;
import id.co.lanrilin.common.settings.SystemConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Listens, on all interfaces, on every port configured as "connection/port" in
 * connection-config, and puts the request line of each accepted connection on the packet queue of
 * the connection's "socket-type" (the part before '|').
 */
public class ConnectionListenerManager
{
	private static ConnectionListenerManager cInstance;

	private ConnectionListenerManager()
	{
		// Ports and socket types are parallel lists: entry i of one pairs with entry i of the
		// other, so the socket-type list must be at least as long as the port list.
		ArrayList<Object> tPorts = SystemConfig.getNameSpace("connection-config").getArrayParameter("connection/port");
		ArrayList<Object> tSocketTypes = SystemConfig.getNameSpace("connection-config").getArrayParameter("connection/socket-type");
		for (int i = 0; i < tPorts.size(); i++)
		{
			// A value like "abc|def" is matched on "abc", ignoring case. A type that matches no
			// SocketType starts no listener, and a non-numeric port throws out of the constructor,
			// which leaves cInstance null.
			String tSocketType = ((String) tSocketTypes.get(i)).split("\\|")[0];
			for (SocketType tType : SocketType.values())
			{
				if (tType.name().equalsIgnoreCase(tSocketType))
				{
					listen(Integer.parseInt((String) tPorts.get(i)), tType.name());
				}
			}
		}
	}

	public static synchronized ConnectionListenerManager getInstance()
	{
		if (cInstance == null)
		{
			cInstance = new ConnectionListenerManager();
		}
		return cInstance;
	}

	private void listen(int pPort, String pQueueName)
	{
		final ServerSocket tServerSocket;
		try
		{
			tServerSocket = new ServerSocket(pPort);
		}
		catch (IOException ex)
		{
			SystemLog.getSingleton().log(this, LogType.ERROR, "Cannot listen on port " + pPort + " for " + pQueueName, ex);
			return;
		}
		Thread tListener = new Thread(() -> {
			while (true)
			{
				try
				{
					Socket tSocket = tServerSocket.accept();
					// A thread per connection keeps a client that is slow to send its line from
					// holding up accept for everyone else.
					new Thread(() -> receive(tSocket, pQueueName), pQueueName + "-connection").start();
				}
				catch (IOException ex)
				{
					SystemLog.getSingleton().log(this, LogType.ERROR, "Cannot accept a connection on port " + pPort, ex);
				}
			}
		}, pQueueName + "-listener-" + pPort);
		tListener.start();
	}

	private void receive(Socket pSocket, String pQueueName)
	{
		try
		{
			String tRequest = new BufferedReader(new InputStreamReader(pSocket.getInputStream(), StandardCharsets.UTF_8)).readLine();
			if (tRequest == null)
			{
				pSocket.close();
				return;
			}
			// The socket is not closed here; it travels inside the packet to the queue's consumer.
			IncomingMessagePacketQueue.getConnectionPacketQueue(pQueueName).put(new ConnectionPacket(pSocket, tRequest));
		}
		catch (Exception ex)
		{
			SystemLog.getSingleton().log(this, LogType.ERROR, "Cannot receive a request on " + pSocket, ex);
		}
	}
}

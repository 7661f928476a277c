/*
 * Pairs a received request line with the socket it came on, so the answer goes back on the same
 * connection. Replies may be sent with putOutgoingMessage until finalizeConnection closes the
 * socket.
 */
package id.co.lanrilin.common.communication.packet;

import id.co.lanrilin.common.systemcore.MessageHolder;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * One request line received on a connection, which the reply goes back to.
 */
public class ConnectionPacket implements MessageHolder
{
	private final Socket mSocket;
	private final String mRequestMessage;
	/**
	 * Taken when the packet is built, not when it is later handled.
	 */
	private final Date mMessageTimeStamp = new Date();

	public ConnectionPacket(Socket pSocket, String pRequestMessage)
	{
		mSocket = pSocket;
		mRequestMessage = pRequestMessage;
	}

	public String getRequestMessage()
	{
		return mRequestMessage;
	}

	public String getMessageOriginAddress()
	{
		return mSocket.getInetAddress().getHostAddress();
	}

	public Date getMessageTimeStamp()
	{
		return mMessageTimeStamp;
	}

	/**
	 * Writes the reply as one line.
	 */
	public void putOutgoingMessage(String pMessage) throws IOException
	{
		// The writer is neither kept nor closed, because closing it would close the socket's
		// stream and with it the socket.
		Writer tWriter = new OutputStreamWriter(mSocket.getOutputStream(), StandardCharsets.UTF_8);
		tWriter.write(pMessage + "\n");
		// OutputStreamWriter buffers its output, so without this flush the reply could stay
		// unsent.
		tWriter.flush();
	}

	public void finalizeConnection() throws IOException
	{
		mSocket.close();
	}

	@Override
	public String toString()
	{
		return "[" + getMessageOriginAddress() + "] " + mRequestMessage;
	}
}

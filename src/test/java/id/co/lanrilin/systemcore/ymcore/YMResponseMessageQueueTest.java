/*
 * Checks that the YM response writer sends a message put on the queue that replaced the one it
 * first waited on. The port property is set only when no other test set it, because the session
 * binds its port at its single login in the JVM. Bob connects and sends a line first: the stub
 * session can reply only to a user whose connection it has seen. The writer and queue then start,
 * the queue is replaced by changing its size parameter, and "hello" is put on the new queue. Lines
 * are read until bob's reply arrives.
 */
package id.co.lanrilin.systemcore.ymcore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import id.co.lanrilin.common.settings.SystemConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;
import org.openymsg.network.Session;

public class YMResponseMessageQueueTest
{
	@Test
	public void writerSendsFromTheQueueThatReplacedTheOneItWaitedOn() throws Exception
	{
		// The session logs in once per JVM, on the port another test may have set already.
		if (System.getProperty(Session.cNetworkPortProperty) == null)
		{
			// Takes a free port from the operating system and closes the socket on leaving the
			// block, so the session can bind that port.
			try (ServerSocket tFreePort = new ServerSocket(0))
			{
				System.setProperty(Session.cNetworkPortProperty, String.valueOf(tFreePort.getLocalPort()));
			}
		}
		YMSessionHolder.getInstance();
		try (Socket tBob = new Socket("localhost", Integer.getInteger(Session.cNetworkPortProperty)))
		{
			tBob.setSoTimeout(10000);
			// Must come before the put. The stub's sendMessage throws IOException for a user whose
			// connection it has not recorded.
			new PrintWriter(tBob.getOutputStream(), true).println("bob: hi");
			new YMResponseMessageWriter().start();
			YMResponseMessageQueue.getInstance().start();
			Thread.sleep(200);
			YMResponseMessageQueue<YMMessage> tReplacedQueue = YMResponseMessageQueue.getInstance();
			SystemConfig.getNameSpace(YMCommon.cYMCoreNameSpace).setParameter(YMCommon.cResponseQueueSizeKey, "60");
			// Waits up to 5 s for getInstance to return the new queue, so the put below goes to
			// the replacement.
			for (int i = 0; i < 50 && YMResponseMessageQueue.getInstance() == tReplacedQueue; i++)
			{
				Thread.sleep(100);
			}
			YMResponseMessageQueue.getInstance().put(new YMMessage("bob", "hello"));
			BufferedReader tReader = new BufferedReader(new InputStreamReader(tBob.getInputStream()));
			String tLine;
			// a YM core started by another test may answer "hi" first
			while ((tLine = tReader.readLine()) != null && !tLine.equals("bob: hello"))
			{
			}
			assertEquals("bob: hello", tLine);
		}
	}
}

/*
 * Runs a ClientHandler whose first wait for a message fails. The busy-handler counter in the core
 * monitoring namespace is expected to end where it began.
 */
package id.co.lanrilin.systemcore.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import id.co.lanrilin.common.settings.SystemConfig;
import id.co.lanrilin.common.systemcore.MessageHolder;
import id.co.lanrilin.common.systemcore.TransactionMessage;

import java.net.SocketTimeoutException;

import org.junit.jupiter.api.Test;

public class ClientHandlerTest
{
	@Test
	public void failureBeforeAMessageIsCountedLeavesTheBusyCount()
	{
		ClientHandler tHandler = new ClientHandler()
		{
			protected MessageHolder getMessageHolder() throws Exception
			{
				// Requesting termination before throwing lets runClientHandler return after this
				// one failed round instead of looping.
				mIsTerminationRequested = true;
				throw new SocketTimeoutException("no message");
			}

			protected TransactionMessage getIncomingMessage(MessageHolder pMessageHolder)
			{
				return null;
			}

			protected boolean validateMessage(TransactionMessage pMessage)
			{
				return false;
			}

			protected void processSystemShutdown(TransactionMessage pMessage, MessageHolder pMessageHolder)
			{
			}

			protected ParentPlugin selectSuitablePlugin(TransactionMessage pMessage)
			{
				return null;
			}

			protected void processResponseMessage(Object pResponse, MessageHolder pMessageHolder, ParentPlugin pUsedPlugin)
			{
			}
		};
		// Read beforehand because other tests may already have moved the counter.
		int tBusyCount = SystemConfig.getNameSpace(Server.cCoreMonitoringNamespace).getIntParameter(Server.cBusyClientHandlerKey);
		// Called directly on the test thread, not through start, so the check runs only after it
		// returns.
		tHandler.runClientHandler();
		assertEquals(tBusyCount, SystemConfig.getNameSpace(Server.cCoreMonitoringNamespace).getIntParameter(Server.cBusyClientHandlerKey));
	}
}

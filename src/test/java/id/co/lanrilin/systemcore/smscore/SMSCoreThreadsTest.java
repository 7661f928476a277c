/*
 * Runs the SMS core's background threads against temporary folders. The monitor test sets the
 * queueing directory to a folder that does not exist, so moving the incoming file must fail. The
 * file must stay in place, nothing must be queued, and the thread must end once its termination
 * flag is set. The queue test starts the response writer and the queue, then changes the
 * queue-size parameter so that getInstance returns a new queue. Messages put on the new queue and
 * on the replaced one must both be written as files.
 */
package id.co.lanrilin.systemcore.smscore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import id.co.lanrilin.common.settings.SystemConfig;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * The SMS core's own threads: the folder monitor, and the response queue with its writer.
 */
public class SMSCoreThreadsTest
{
	static class StoppableMonitor extends SMSMessageMonitor
	{
		StoppableMonitor(File pMonitoredDirectory)
		{
			super(pMonitoredDirectory);
		}

		/**
		 * Sets the inherited flag. The assertion at the end of the test relies on the monitor's
		 * loop ending once this flag is true.
		 */
		void requestTermination()
		{
			mIsTerminationRequested = true;
		}
	}

	@Test
	public void monitorLeavesAFileItCannotMoveAndStopsWhenAsked() throws Exception
	{
		Path tIncoming = Files.createTempDirectory("incoming");
		Path tMessage = Files.writeString(tIncoming.resolve("sms1.txt"), "From: 0811\n\nhello\n");
		SystemConfig.getNameSpace(SMSCommon.cSMSCoreNameSpace).setParameter(SMSCommon.cQueueingDirKey, tIncoming.resolve("missing").toString());
		StoppableMonitor tMonitor = new StoppableMonitor(tIncoming.toFile());
		tMonitor.start();
		// 300 ms gives the monitor time for at least one scan before the checks.
		Thread.sleep(300);
		assertTrue(Files.exists(tMessage));
		assertTrue(SMSIncomingMessageQueue.getInstance().isEmpty());

		Files.delete(tMessage);
		tMonitor.requestTermination();
		tMonitor.join(2000);
		assertFalse(tMonitor.isAlive());
	}

	@Test
	public void responsesAreWrittenAcrossAQueueResize() throws Exception
	{
		Path tOutgoing = Files.createTempDirectory("outgoing");
		SMSResponseMessageWriter.setOutputDirectory(tOutgoing.toString());
		new SMSResponseMessageWriter().start();
		SMSResponseMessageQueue.getInstance().start();
		Thread.sleep(200);
		SMSResponseMessageQueue<SMSMessage> tReplacedQueue = SMSResponseMessageQueue.getInstance();
		// Changing the size parameter is what leads to the queue being replaced. The loop then
		// waits up to 50 × 100 ms = 5 s for getInstance to return a different object.
		SystemConfig.getNameSpace(SMSCommon.cSMSCoreNameSpace).setParameter(SMSCommon.cResponseQueueSizeKey, "60");
		for (int i = 0; i < 50 && SMSResponseMessageQueue.getInstance() == tReplacedQueue; i++)
		{
			Thread.sleep(100);
		}
		SMSResponseMessageQueue.getInstance().put(new SMSMessage("0811"));
		// The count is checked before the second message is put, so each file can be traced to its
		// queue.
		assertEquals(1, writtenCount(tOutgoing, 1));
		// a processor that got the queue before the resize
		tReplacedQueue.put(new SMSMessage("0822"));
		assertEquals(2, writtenCount(tOutgoing, 2));
	}

	/**
	 * The files in the folder once they are the expected count, or after 5 s.
	 */
	private static long writtenCount(Path pFolder, long pExpected) throws Exception
	{
		long tWritten = 0;
		// Sleeps before each count, so the first check comes after 100 ms. The loop stops on the
		// exact expected count. A later count that is too high is still returned, and then fails
		// the assertEquals.
		for (int i = 0; i < 50 && tWritten != pExpected; i++)
		{
			Thread.sleep(100);
			try (Stream<Path> tFiles = Files.list(pFolder))
			{
				tWritten = tFiles.count();
			}
		}
		return tWritten;
	}
}

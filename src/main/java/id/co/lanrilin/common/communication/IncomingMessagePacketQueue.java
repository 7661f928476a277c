/*
 * Keeps one unbounded blocking queue of ConnectionPackets per socket type name, created the first
 * time that name is asked for. Producers and consumers that use the same name share one queue.
 */
package id.co.lanrilin.common.communication;

import id.co.lanrilin.common.communication.packet.ConnectionPacket;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The queues of received packets, one for each socket type, by its name.
 */
public class IncomingMessagePacketQueue
{
	private static final Map<String, BlockingQueue<ConnectionPacket>> cQueues = new ConcurrentHashMap<String, BlockingQueue<ConnectionPacket>>();

	public static BlockingQueue<ConnectionPacket> getConnectionPacketQueue(String pSocketType)
	{
		// computeIfAbsent is atomic on a ConcurrentHashMap, so two threads asking for a new name
		// get the same queue. Any name, even an unknown one, creates a queue.
		return cQueues.computeIfAbsent(pSocketType, pKey -> new LinkedBlockingQueue<ConnectionPacket>());
	}
}

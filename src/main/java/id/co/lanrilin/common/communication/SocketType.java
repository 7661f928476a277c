/*
 * Names the kinds of TCP connection; each name keys a packet queue.
 */
package id.co.lanrilin.common.communication;

/**
 * The kinds of TCP connection, each with its own incoming packet queue of the same name.
 */
public enum SocketType
{
	ISOMessage, JSONMessage, XMLRPCMessage
}

/*
 * Exposes a message as one String through getMessageStream.
 */
package id.co.lanrilin.common.systemcore;

/**
 * A message that a client handler routes to a plugin.
 */
public interface TransactionMessage
{
	String getMessageStream();
}

package id.co.lanrilin.common.systemcore;

/**
 * What carries a message to a client handler, and its reply back.
 */
public interface MessageHolder
{
}

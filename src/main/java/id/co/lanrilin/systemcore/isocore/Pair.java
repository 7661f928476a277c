/*
 * Mutable holder pairing a Socket with a long value; it is the element type of
 * IncomingSocketPairQueue, and both fields can be replaced after construction.
 */
package id.co.lanrilin.systemcore.isocore;

import java.net.Socket;

public class Pair
{
    public static final String cRevisionNumber = "$Revision: 2118 $";
    private Socket m_Socket;
    private long m_Long;

    public Pair(Socket p_Socket, long p_Long)
    {
        this.m_Socket = p_Socket;
        this.m_Long = p_Long;
    }

    public Socket getSocket() {
        return this.m_Socket;
    }

    public void setSocket(Socket p_Socket) {
        this.m_Socket = p_Socket;
    }

    public long getLong() {
        return this.m_Long;
    }

    public void setLong(long p_Long) {
        this.m_Long = p_Long;
    }
}

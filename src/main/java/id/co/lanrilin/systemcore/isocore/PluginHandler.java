/*
 * Abstract unit of work inside an ISOPlugin. A subclass says whether it can handle an ISO 8583
 * message and returns the handled result. It has access to its parent plugin, the parser passed
 * in, an optional outgoing socket and the address of the requester; instances are stored in the
 * plugin through registerHandler.
 */
package id.co.lanrilin.systemcore.isocore;

import id.co.lanrilin.common.ISO8583.ISO8583Message;
import id.co.lanrilin.common.ISO8583.ISO8583Parser;
import id.co.lanrilin.common.log.LogType;
import id.co.lanrilin.common.log.SystemLog;

import java.net.Socket;
import java.net.SocketException;

public abstract class PluginHandler
{
    protected Socket mOutgoingSocket = null;
    protected String mIncomingRequestAddress = null;
    protected ISOPlugin mParentPlugin = null;
    protected ISO8583Parser mISO8583Parser = null;

    public PluginHandler(ISOPlugin pParentPlugin, ISO8583Parser pISO8583Parser) {
        this.mParentPlugin = pParentPlugin;
        this.mISO8583Parser = pISO8583Parser;
    }

    public abstract boolean canHandleMessage(ISO8583Message pMessage);

    public abstract ISO8583Message handleMessage(ISO8583Message pMessage);

    protected ISOPlugin getParentPlugin() {
        return this.mParentPlugin;
    }

    public void setSocket(Socket pSocket) {
        this.mOutgoingSocket = pSocket;
    }

    /**
     * Does nothing while no socket is set, and a SocketException is logged rather than thrown.
     * setSoTimeout takes milliseconds, and 0 waits without limit.
     */
    public void setSocketTimeout(int pTimeoutDuration) {
        try {
            if (this.mOutgoingSocket != null)
                this.mOutgoingSocket.setSoTimeout(pTimeoutDuration);
        }
        catch (SocketException ex) {
            SystemLog.getSingleton().log(this, LogType.ERROR, "Failed to set socket timeout for " + this.mOutgoingSocket + ". Message : " + ex.getMessage(), ex);
        }
    }

    public Socket getSocket() {
        return this.mOutgoingSocket;
    }

    public void setRequestingAddress(String pRequestingAddress) {
        this.mIncomingRequestAddress = pRequestingAddress;
    }

    public String getRequestingAddress() {
        return this.mIncomingRequestAddress;
    }
}

/*
 * Runs one client session over an SSL socket whose handshake is already done. A reader thread
 * buffers text lines and answers each with a success status until a "stop" line arrives. It then
 * parses the buffer as one JSON object, validates it and sends back the plugin's answer through
 * MidletClientHandler. A second thread closes the session when no line has arrived for timeout
 * milliseconds. Both threads are started by the constructor and end through
 * processCloseConnection, which sets isEndMessage and isTimeout on this object; each thread checks
 * isTimeout so that whichever finishes second does not close the session again.
 */
package id.co.lanrilin.midletcore;

import id.co.lanrilin.common.log.SystemLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

import javax.net.ssl.SSLSocket;

import org.json.JSONException;
import org.json.JSONObject;

public class MidletClientConnection {

    private static final SystemLog system = MidletUtil.logging();
    /**
     * A line ends a message only when it equals this text exactly, so "stop " with a trailing
     * space is buffered as data.
     */
    private final String endMessage = "stop";
    // Shared by the reading and the timeout threads.
    private volatile boolean isEndMessage;
    private volatile boolean isTimeout;
    private long timeout;
    /**
     * Written by the reader thread on every line and read by the timeout thread, so timeout limits
     * idle time between lines, not the length of the whole session.
     */
    private volatile long lastActivity;
    private final SSLSocket socket;
    private final BufferedReader in;
    private final PrintWriter out;
    private final String token;
    private final MidletClientHandler clientHandler;
    /**
     * Lines are joined with no separator, so the lines {"a": and 1} become {"a":1}.
     */
    private final StringBuffer bufferMessage;

    /*-------------------------------------------------------------------
     * CONSTRUCTORS
     * ------------------------------------------------------------------
     */
    public MidletClientConnection(String token, SSLSocket socket,
            BufferedReader in, PrintWriter out, long timeout, MidletCommonData commonData) {
        this.token = token;
        this.socket = socket;
        this.out = out;
        this.timeout = timeout;
        this.in = in;
        this.clientHandler = new MidletClientHandler(commonData, token);
        this.bufferMessage = new StringBuffer();
        this.isEndMessage = false;
        this.isTimeout = false;
        this.lastActivity = System.currentTimeMillis();
        // Registered before reading starts, so a message answered at once can be closed.
        commonData.putClientConnectionToken(token, this);
        // Both threads run on their own, so the constructor returns at once with a session that is
        // already registered and live.
        prepareReceiveMessage();
        timeout();
    }

    /*-------------------------------------------------------------------
     * METHOD GETTER
     * ------------------------------------------------------------------
     */
    public BufferedReader getIn() {
        return in;
    }

    public PrintWriter getOut() {
        return out;
    }

    public SSLSocket getSocket() {
        return socket;
    }

    public String getToken() {
        return token;
    }

    /*-------------------------------------------------------------------
     * METHOD SETTER
     * ------------------------------------------------------------------
     */
    public void setIsEndMessage(boolean isEndMessage) {
        this.isEndMessage = isEndMessage;

    }

    public void setIsTimeout(boolean isTimeout) {
        this.isTimeout = isTimeout;
    }

    /*-------------------------------------------------------------------
     * METHOD HELPER
     * ------------------------------------------------------------------
     */
    private void prepareReceiveMessage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Every exit from the inner loop and both catch blocks set isEndMessage, so this
                // outer loop runs its body once.
                while (!isEndMessage) {
                    try {
                        String message;
                        // readLine returns null when the client closes its side. It throws once
                        // processCloseConnection has closed the socket, for example after a
                        // timeout.
                        while ((message = getIn().readLine()) != null) {
                            lastActivity = System.currentTimeMillis();
                            // On stop the whole buffer must parse as one JSON object; a stop with
                            // an empty buffer throws JSONException and ends the session.
                            if (message.equals(endMessage)) {

                                JSONObject messagesJson = new JSONObject(bufferMessage.toString());
                                if (clientHandler.validateMessage(messagesJson)) {
                                    String responseMessage = clientHandler.processResponseMessage(messagesJson);
                                    sendMessage(responseMessage);
                                    isEndMessage = true;
                                    break;
                                } else {
                                    // The client may send the message again, from a clean buffer.
                                    sendMessage(MidletJsonUtil.getInstance().error());
                                    bufferMessage.setLength(0);
                                    continue;
                                }
                            }
                            // A client that sends three data lines and then stop receives three
                            // success replies followed by the answer or an error.
                            sendMessage(MidletJsonUtil.getInstance().success());
                            bufferMessage.append(message);
                        }
                        // The client closed its side, or the message was answered.
                        isEndMessage = true;
                    } catch (JSONException ex) {
                        isEndMessage = true;
                        system.log(this, MidletUtil.getLevelMidletCore(), "JSONException", ex);
                    } catch (IOException ex) {
                        isEndMessage = true;
                        system.log(this, MidletUtil.getLevelMidletCore(), "IOException", ex);
                    }
                }

                // isTimeout is already true when processCloseConnection has run, for instance from
                // the timeout thread, so that case skips a second close.
                if (isEndMessage && !isTimeout) {
                    system.log(this, MidletUtil.getLevelMidletCore(), "[close] - "
                            + "closing client connection cause successfully receive message for token : " + token);
                    clientHandler.processCloseConnection(token);
                }
            }
        }).start();
    }

    /**
     * The server builds out with autoflush, so each reply reaches the client as soon as it is
     * printed.
     */
    private void sendMessage(String message) {
        out.println(message);
    }

    private void timeout() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls every 100 ms, so with a timeout of 20000 the session closes between about
                // 20000 and 20100 ms after the last line.
                while (!isTimeout) {
                    MidletUtil.sleep(100);
                    long end = System.currentTimeMillis();
                    if (end - lastActivity > timeout) {
                        system.log(this, MidletUtil.getLevelMidletCore(), "[close] - "
                                + "closing client connection cause timout receiving for token : " + token);
                        break;
                    }
                }
                // The loop also ends when processCloseConnection sets isTimeout; the session is
                // then already closed and nothing more is done.
                if (!isTimeout) {
                    clientHandler.processCloseConnection(token);
                }
            }
        }).start();
    }
}

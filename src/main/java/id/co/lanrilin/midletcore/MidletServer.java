/*
 * Runs the TLS listening socket for one configured connection. The constructor starts a thread
 * that builds an SSLContext from the keystore and truststore in the settings, binds to the
 * configured port and accepts clients in a loop. Each accepted socket goes to its own thread,
 * which completes the handshake and creates a MidletClientConnection that registers itself in
 * MidletCommonData. Once MidletCommonData stops allowing connections, the next accepted client is
 * refused and the server socket closed, ending the loop; destroy closes it from outside the same
 * way.
 */
package id.co.lanrilin.midletcore;

import id.co.lanrilin.common.log.SystemLog;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Handles request message of incoming from mobile device. Available request type
 * message are only JSON format.
 * <p>
 * This implementation is based on SSL Handshake and the messages are transferred
 * as lines of JSON text. The server socket runs on a background thread.
 * <p>
 */
public class MidletServer {

    static final public String cRevisionNumber = "$Revision: 1 $";
    private static final SystemLog system = MidletUtil.logging();
    /**
     * One connection's map from MidletUtil.applicationSettings. port, queue and timeout must be
     * strings of decimal integers because they are parsed with Integer.valueOf.
     */
    private final Map<String, Object> applicationSettings;
    private final MidletCommonData commonData;
    /**
     * Assigned on the accept thread, so destroy does nothing until binding has happened.
     */
    private SSLServerSocket sslServerSocket;
    private volatile boolean isExitSSLServerSocket;

    /*-------------------------------------------------------------------
     * CONSTRUCTORS
     * ------------------------------------------------------------------
     */
    public MidletServer(MidletCommonData commonData, Map<String, Object> applicationSettings) {
        this.commonData = commonData;
        this.applicationSettings = applicationSettings;
        this.isExitSSLServerSocket = false;
        // Returns at once; binding and accepting happen on the started thread, so failures there
        // are only logged.
        runMultiThreadSocket();
    }

    /*-------------------------------------------------------------------
     * METHOD HELPER
     * ------------------------------------------------------------------
     */
    public void destroy() {
        // Closing the server socket makes the blocked accept throw IOException, which the accept
        // thread catches before it ends.
        if (sslServerSocket != null) {
            try {
                sslServerSocket.close();
            } catch (IOException ex) {
                system.log(this, MidletUtil.getLevelMidletCore(), "IOException", ex);
            }
        }
    }

    /*-------------------------------------------------------------------
     * PRIVATE METHOD HELPER
     * ------------------------------------------------------------------
     */
    private SSLContext initSSLContext() {
        try {
            // Both stores are read as JKS and opened with the same password, which also unlocks
            // the server key.
            FileInputStream serverKeystoreStream = new FileInputStream((String) applicationSettings.get("keystore"));
            FileInputStream trustStoreStream = new FileInputStream((String) applicationSettings.get("truststore"));
            char[] certificatePassword = ((String) applicationSettings.get("password")).toCharArray();
            KeyManagerFactory managerFactory = KeyManagerFactory.getInstance("SunX509");
            KeyStore serverStore = KeyStore.getInstance("JKS");
            TrustManagerFactory trustFactory = TrustManagerFactory.getInstance("SunX509");
            KeyStore trustStore = KeyStore.getInstance("JKS");
            SSLContext sslContext = SSLContext.getInstance("TLS");
            serverStore.load(serverKeystoreStream, certificatePassword);
            trustStore.load(trustStoreStream, certificatePassword);
            managerFactory.init(serverStore, certificatePassword);
            trustFactory.init(trustStore);

            // A null SecureRandom lets the platform choose its default source.
            sslContext.init(managerFactory.getKeyManagers(), trustFactory.getTrustManagers(), null);

            return sslContext;
        } catch (Exception e) {
            system.log(this, MidletUtil.getLevelMidletCore(), "Exception", e);
            // Any failure, such as a missing file or a wrong password, is logged and gives null.
            return null;
        }
    }

    private MidletClientConnection prepareCommunication(SSLSocket clientSocket) {
        try {
            // The handshake is forced before any stream is opened, so a client that fails it is
            // closed here and never gets a session.
            clientSocket.startHandshake();
            // Milliseconds of allowed idle time; with 20000 a session closes after 20 s without a
            // received line.
            int timeout = Integer.valueOf((String) applicationSettings.get("timeout"));
            // Autoflush makes each println reach the client without an explicit flush.
            PrintWriter clientOut = new PrintWriter(clientSocket.getOutputStream(), true);
            BufferedReader clientIn = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
            // A random UUID string, giving each session its own key in the connection registry.
            String token = MidletUtil.createToken();
            return new MidletClientConnection(token, clientSocket, clientIn, clientOut, timeout, commonData);
        } catch (Exception e) {
            system.log(this, MidletUtil.getLevelMidletCore(), "Exception", e);
            closeClientSocket(clientSocket);
            return null;
        }
    }

    private void closeClientSocket(SSLSocket clientSocket) {
        try {
            clientSocket.close();
        } catch (IOException ex) {
            system.log(this, MidletUtil.getLevelMidletCore(), "IOException", ex);
        }
    }

    /*
     * Multiple socket handler in single thread.
     * But use multiple thread to handle single communication.
     */
    private void runMultiThreadSocket() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    SSLContext sslContext = initSSLContext();
                    SSLServerSocketFactory sslFactory = sslContext.getServerSocketFactory();
                    Integer port = Integer.valueOf((String) applicationSettings.get("port"));
                    Integer queue = Integer.valueOf((String) applicationSettings.get("queue"));
                    // queue is the backlog of pending connections kept while accept is not
                    // running.
                    sslServerSocket = (SSLServerSocket) sslFactory.createServerSocket(port, queue);
                    // With the 100 ms sleep before each accept, this loop takes at most about ten
                    // clients a second from the backlog.
                    while (!isExitSSLServerSocket) {
                        MidletUtil.sleep(100);
                        System.out.println("[debug] - Server on port : [" + port + "] ready for client midlet connection ...");
                        system.log(this, MidletUtil.getLevelMidletCore(), "Server on port" + port + " ready for client midlet connection ...");
                        final SSLSocket sslSocket = (SSLSocket) sslServerSocket.accept();
                        // A separate thread per client keeps a slow handshake from holding up the
                        // next accept.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (commonData.isEnableClientConnection()) {
                                    MidletClientConnection clientConnection = prepareCommunication(sslSocket);
                                    if (clientConnection != null) {
                                        // The size already counts this client, because its
                                        // constructor registered it.
                                        system.log(this, MidletUtil.getLevelMidletCore(), "Total mobile client connection : " + commonData.mapClientConnection().size());
                                    }
                                } else {
                                    // Refuses the client and stops accepting: closing the server
                                    // socket ends the blocked accept.
                                    closeClientSocket(sslSocket);
                                    isExitSSLServerSocket = true;
                                    destroy();
                                }
                            }
                        }).start();
                    }
                } catch (IOException e) {
                    system.log(this, MidletUtil.getLevelMidletCore(), "IOException", e);
                }
            }
        }).start();
    }
}

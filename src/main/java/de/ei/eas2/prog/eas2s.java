/*
 * Starts the server in a fixed order: the licence is read and published in a static field first,
 * because the AS2 address and port come from it, then the database, then every listener socket is
 * bound before any accept thread starts, so a bind failure ends main before a connection is
 * served. Each listener thread passes accepted sockets to a handler that starts its own worker
 * thread. The listeners list is the state shared with the shutdown hook, which raises the shutdown
 * flags, closes the sockets so the accept loops end, waits for running threads, and only then
 * stops the REST application and the database.
 */
package de.ei.eas2.prog;

import de.ei.eas2.as2.Enveloper;
import de.ei.eas2.common.LicenseManager;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.config.ConfigDispatcher;
import de.ei.eas2.db.Database;
import de.ei.eas2.rest.service.RestApplication;
import de.ei.eas2.tcpip.IOHandler;
import de.ei.eas2.threads.Eas2Thread;
import de.ei.eas2.threads.TTHandler;
import de.ei.eas2.threads.receiver.Receiver;
import de.ei.eas2.threads.sender.SenderThread;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The AS2 server. Run in the installation directory (eas2.lic, eas2.properties): reads the licence, the
 * settings and the database, starts the AS2 HTTP listener on the licensed address and port, the healthcheck
 * listener (when healthcheck.port is set), the config listener, the REST API, the sender thread and the
 * tracking handler (when tt.url is set), and returns. A shutdown hook stops them.
 */
public class eas2s {
    private static final Logger logger = LoggerFactory.getLogger(eas2s.class);
    /**
     * 60 * 60 * 1000 = 3,600,000 ms: one hour, both the first delay and the period of the receiver
     * statistics timer.
     */
    private static final long LOG_RECEIVERS_INTERVAL = 60 * 60 * 1000L;
    /**
     * 30,000 ms, the longest shutdown waits for running threads before stopping REST and the
     * database.
     */
    private static final long SHUTDOWN_WAIT = 30 * 1000L;

    /**
     * Volatile so threads calling getLicenseManager see the instance set in main without locking;
     * null until setLicman runs.
     */
    private static volatile LicenseManager licman;
    /**
     * Every socket made by listen, guarded by its own monitor; closeListeners closes and empties
     * it.
     */
    private static final List<ServerSocket> listeners = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        LicenseManager lm = new LicenseManager();
        lm.readLicense("eas2.lic");
        setLicman(eas2s.class, lm);
        logger.info("licensed for {}:{}", lm.getMyIPAddress(), lm.getMyPortNoHttp());
        Security.addProvider(new BouncyCastleProvider());

        new Database();
        logger.info("database {} open", PropertyReader.getDatabasePath());

        ServerSocket as2Socket = listen(InetAddress.getByName(lm.getMyIPAddress()), lm.getMyPortNoHttp());
        ServerSocket healthSocket = null;
        String healthcheckPort = PropertyReader.getHealthcheckPort();
        if (healthcheckPort != null) {
            // A null address binds to all local interfaces, unlike the AS2 socket bound to the
            // licensed address; a non-numeric setting throws NumberFormatException and ends main.
            healthSocket = listen(null, Integer.parseInt(healthcheckPort));
        }
        ServerSocket configSocket = listen(null, PropertyReader.getConfigPort());
        RestApplication.start(PropertyReader.getRestPort());

        // Each accept call starts its own named thread and returns at once, so main continues to
        // the sender thread and timer.
        accept("AS2-LISTENER", as2Socket, eas2s::receive);
        if (healthSocket != null) {
            accept("HEALTHCHECK-LISTENER", healthSocket, eas2s::answerHealthcheck);
        }
        accept("CONFIG-LISTENER", configSocket, s -> new ConfigDispatcher(new IOHandler(s)).start());

        new SenderThread().start();
        String ttUrl = PropertyReader.getTtUrl();
        if (ttUrl != null) {
            new TTHandler(ttUrl).start();
        }

        // Daemon timer: it does not keep the JVM alive.
        Timer timer = new Timer("RCV-STATISTICS", true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Receiver.logMaxReceiversActivatedInParallel();
            }
        }, LOG_RECEIVERS_INTERVAL, LOG_RECEIVERS_INTERVAL);

        Runtime.getRuntime().addShutdownHook(new Thread(() -> shutdown(timer), "SHUTDOWN"));
        logger.info("e-AS2 server started: AS2 port {}, config port {}, REST port {}", lm.getMyPortNoHttp(),
                PropertyReader.getConfigPort(), PropertyReader.getRestPort());
    }

    /**
     * Runs on the AS2-LISTENER thread: at the receiver limit the client gets a 503 and the
     * connection is closed here, otherwise a new Receiver thread takes the handler.
     */
    private static void receive(Socket s) throws IOException {
        IOHandler h = new IOHandler(s);
        if (Receiver.isMaxActiveReached()) {
            logger.warn("too many connections - refusing {}", h.getRemoteAddress());
            h.writeFile(Enveloper.httpNoService("503 - Service Unavailable - Too many connections"));
            h.close();
        } else {
            new Receiver(h).start();
        }
    }

    /**
     * reads the request up to the empty line after its headers and answers 200
     */
    private static void answerHealthcheck(Socket s) {
        // A thread per request keeps a slow client from blocking the healthcheck accept loop;
        // try-with-resources closes the connection after the answer.
        new Thread(() -> {
            try (IOHandler h = new IOHandler(s)) {
                while (!h.readString().isEmpty()) {
                    // the request itself does not matter
                }
                h.writeFile(Enveloper.httpAck());
            } catch (IOException e) {
                logger.debug("healthcheck: {}", e.getMessage());
            }
        }, "HEALTHCHECK").start();
    }

    private static ServerSocket listen(InetAddress address, int port) throws IOException {
        // Reuse address must be set before bind, so a restart can bind the port while old
        // connections linger; the socket joins the list before bind, so one whose bind fails is
        // still closed at shutdown.
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        synchronized (listeners) {
            listeners.add(ss);
        }
        ss.bind(new InetSocketAddress(address, port));
        return ss;
    }

    /**
     * Lets handlers throw checked exceptions, which accept catches per connection.
     */
    private interface ConnectionHandler {
        void handle(Socket s) throws Exception;
    }

    /**
     * starts a thread that hands each accepted connection to the handler, until the socket is closed
     */
    private static void accept(String name, ServerSocket ss, ConnectionHandler handler) {
        new Thread(() -> {
            logger.info("{} listening on port {}", name, ss.getLocalPort());
            // Ends when closeListeners closes the socket: the blocked accept throws, isClosed is
            // then true, so nothing is logged and the loop exits.
            while (!ss.isClosed()) {
                Socket s;
                try {
                    s = ss.accept();
                } catch (IOException e) {
                    if (!ss.isClosed()) {
                        logger.error("{}: {}", name, e.getMessage());
                    }
                    continue;
                }
                try {
                    // The handler runs on the listener thread, so it must hand long work to
                    // another thread; an exception closes only that connection and the loop goes
                    // on.
                    handler.handle(s);
                } catch (Exception e) {
                    logger.error("{}: connection from {} failed: {}", name, s.getInetAddress(), e.getMessage(), e);
                    try {
                        s.close();
                    } catch (IOException ignored) {
                        // already broken
                    }
                }
            }
            logger.info("{} stopped", name);
        }, name).start();
    }

    private static void closeListeners() {
        synchronized (listeners) {
            for (ServerSocket ss : listeners) {
                try {
                    ss.close();
                } catch (IOException e) {
                    logger.warn("closing listener: {}", e.getMessage());
                }
            }
            listeners.clear();
        }
    }

    private static void shutdown(Timer timer) {
        logger.info("shutting down");
        // Flags are raised before the sockets close, so work still in flight can see the shutdown
        // and REST requests are refused.
        Eas2Thread.beginShutdown();
        RestApplication.setShuttingDown(true);
        closeListeners();
        timer.cancel();
        try {
            if (!Eas2Thread.awaitRunningThreads(SHUTDOWN_WAIT)) {
                logger.warn("threads still running after {} ms", SHUTDOWN_WAIT);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; shutdown still stops REST and the database.
            Thread.currentThread().interrupt();
        }
        RestApplication.stop();
        try {
            Database.shutdown();
        } catch (RuntimeException e) {
            logger.error(e.getMessage(), e);
        }
        logger.info("shutdown complete");
    }

    public static LicenseManager getLicenseManager() {
        return licman;
    }

    /**
     * makes the licence that a program has read available to the classes it uses
     */
    public static void setLicman(Object owner, LicenseManager lm) {
        // owner may be a Class, as main passes eas2s.class, or an instance; the log shows its
        // simple name.
        logger.debug("licence set by {}", owner instanceof Class ? ((Class<?>) owner).getSimpleName() : owner.getClass().getSimpleName());
        licman = lm;
    }

    /**
     * true when the setting connect.version is set: asynchronous MDNs are then written on reception for
     * every partner
     */
    public static boolean isConnectVersion() {
        return PropertyReader.isConnectVersion();
    }
}

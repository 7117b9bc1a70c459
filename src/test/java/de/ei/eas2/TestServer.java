/*
 * Starts the server in this JVM at most once and records the three ports it got for tests to
 * connect to. start writes the licence and properties files into the working directory, mirrors
 * each property as a system property, then calls the server's main; partner calls start first and
 * then stores a partner row. The state is static, so all tests in one JVM share one server and one
 * run folder.
 */
package de.ei.eas2;

import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;
import de.ei.eas2.prog.eas2s;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Starts the server once per JVM, as an installation would: eas2.lic and eas2.properties in the working
 * directory, free ports on 127.0.0.1, fresh folders for the database, interface, trace and orphan files.
 */
public final class TestServer {
    /**
     * Read and set only inside the synchronized start; it is set after main returns, so if main
     * throws, the next call tries again.
     */
    private static boolean started;
    private static int httpPort;
    private static int configPort;
    private static int restPort;

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        // The ports are known free only at the moment of the check; their sockets are closed again
        // before the server binds them.
        int[] ports = freePorts(3);
        httpPort = ports[0];
        configPort = ports[1];
        restPort = ports[2];
        Path wd = Paths.get("").toAbsolutePath();
        // A new run- folder per start keeps the database and files of earlier runs apart from this
        // one.
        Path run = Files.createTempDirectory(wd, "run-");
        String props = "config.port=" + configPort + "\n"
                + "rest.port=" + restPort + "\n"
                + "database.path=" + run.resolve("db") + "\n"
                + "interface.root=" + run.resolve("interface") + "\n"
                + "trace.dir=" + run.resolve("trace") + "\n"
                + "orphan.dir=" + run.resolve("orphaned") + "\n";
        Files.write(wd.resolve("eas2.lic"), ("ip=127.0.0.1\nport=" + httpPort + "\n").getBytes(StandardCharsets.UTF_8));
        // Backslashes are doubled only for the file, since properties file syntax treats a
        // backslash as an escape; a path C:\x is written as C:\\x, while the system properties
        // below get the raw value.
        Files.write(wd.resolve("eas2.properties"), props.replace("\\", "\\\\").getBytes(StandardCharsets.UTF_8));
        for (String line : props.split("\n")) {
            // The limit of 2 splits at the first '=', so a value that itself contains '=' stays
            // whole.
            String[] kv = line.split("=", 2);
            System.setProperty(kv[0], kv[1]);
        }
        eas2s.main(new String[0]);
        started = true;
    }

    /**
     * All n sockets stay open until every port is read, which keeps the n ports distinct; the
     * finally closes those already opened even when a later bind fails.
     */
    private static int[] freePorts(int n) throws IOException {
        ServerSocket[] sockets = new ServerSocket[n];
        int[] ports = new int[n];
        try {
            for (int i = 0; i < n; i++) {
                sockets[i] = new ServerSocket(0);
                ports[i] = sockets[i].getLocalPort();
            }
        } finally {
            for (ServerSocket s : sockets) {
                if (s != null) {
                    s.close();
                }
            }
        }
        return ports;
    }

    public static int httpPort() {
        return httpPort;
    }

    public static int configPort() {
        return configPort;
    }

    public static int restPort() {
        return restPort;
    }

    /**
     * stores a new enabled partner (no MDN, no crypto) and returns it
     */
    public static Partner partner(String pid, String myid, String hisid) throws Exception {
        // start is called first so the database path and folders exist before the row is written.
        start();
        Partner p = new Partner();
        p.setPid(pid);
        p.setMyid(myid);
        p.setHisid(hisid);
        p.setEnabled(1);
        p.setAckmode(0);
        // Used here to store a new row; ConfigServerTest calls it again on the same object after
        // setting certificates.
        new Database().updPartner(p);
        return p;
    }
}

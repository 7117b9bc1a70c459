/*
 * Runs the server's sender thread against the same server. Each test creates a sending and a
 * receiving profile with profiles, saves the sender and drops a file into its out folder with put,
 * then polls the database with await until a send transaction reaches the expected status.
 * Settings changed after profiles take effect only because put saves the partner before writing
 * the file. The short poll interval, set in the static initializer, lets the sender find new files
 * within the polling window of await.
 */
package de.ei.eas2.threads.sender;

import static org.junit.jupiter.api.Assertions.*;

import de.ei.eas2.TestKeys;
import de.ei.eas2.TestServer;
import de.ei.eas2.common.ErrorState;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.fileio.FileIOInterfaceDirs;
import de.ei.eas2.common.fileio.OutgoingMdnCreator;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The sender thread as eas2s starts it, sending to the same server: profile "<id>s" (our id A<id>)
 * sends to B<id>, profile "<id>r" receives as B<id> from A<id>.
 */
class SenderTest {
    static {
        // Set in the static initializer, so it is in place before startServer starts the server.
        System.setProperty("sender.poll.interval", "200");
    }

    private static final Database db = new Database();

    @BeforeAll
    static void startServer() throws Exception {
        TestServer.start();
        TestKeys.create("sendkey", true);
    }

    /** the sending profile; the receiving one signs its MDNs with the test key */
    private static Partner profiles(String id, int ackmode, int port) throws Exception {
        // The receiver is saved here; the sender is saved only by put, after the caller has
        // adjusted it.
        Partner r = TestServer.partner(id + "r", "B" + id, "A" + id);
        r.setMyCert("sendkey");
        r.setHisCert("sendkey");
        db.updPartner(r);
        Partner s = TestServer.partner(id + "s", "A" + id, "B" + id);
        s.setServer("127.0.0.1");
        s.setPortno(port);
        s.setUri(PropertyReader.getConnHttpUri());
        s.setAckmode(ackmode);
        s.setHisCert("sendkey");
        s.setMyCert("sendkey");
        return s;
    }

    /**
     * The partner is saved before the file is written, so the settings are stored by the time the
     * file lands in out.
     */
    private static Path put(Partner p, String name) throws Exception {
        Path out = Files.createDirectories(FileIOInterfaceDirs.getDir(p, FileIOInterfaceDirs.OUT));
        db.updPartner(p);
        return Files.write(out.resolve(name), ("data of " + name).getBytes());
    }

    /**
     * Up to 200 rounds of 100 ms, about 20 seconds. fail throws, and its generic return type only
     * satisfies the compiler.
     */
    private static Transaction await(String pid, String dir, int status, Predicate<Transaction> more) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (Transaction t : db.getTransactionsByStatus(status, dir)) {
                if (pid.equals(t.getPid()) && more.test(t)) {
                    return t;
                }
            }
            Thread.sleep(100);
        }
        return fail("no " + dir + " transaction of " + pid + " reached status " + status);
    }

    /**
     * Returns a port that was free and is closed again, so connections to it are expected to fail.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket ss = new ServerSocket(0)) {
            return ss.getLocalPort();
        }
    }

    /**
     * A partner with only its pid set is enough to build the folder path.
     */
    private static Path dir(String pid, String kind) {
        Partner p = new Partner();
        p.setPid(pid);
        return FileIOInterfaceDirs.getDir(p, kind);
    }

    /**
     * Ack mode 1 with sign, compress and encrypt: the synchronous MDN closes the transaction at
     * status 3 and writes a .dlv report in res.
     */
    @Test
    void fileIsSentSignedCompressedEncryptedAndClosedBySyncMdn() throws Exception {
        Partner s = profiles("1", 1, TestServer.httpPort());
        s.setSign(1);
        s.setCompress(1);
        s.setEncrypt(1);
        Path file = put(s, "order.txt");
        Transaction t = await("1s", "S", 3, x -> true);
        assertEquals(0, t.getError(), t.getDescr());
        assertFalse(Files.exists(file));
        assertEquals("data of order.txt", Files.readString(Files.list(dir("1r", "in")).findFirst().get()));
        assertTrue(Files.exists(dir("1s", "res").resolve("order.txt_" + t.getDocid() + ".dlv")), "delivery report");
    }

    /**
     * Ack mode 0 expects status 2 and done 1, with no MDN.
     */
    @Test
    void plainAckGivesStatus2() throws Exception {
        Path file = put(profiles("2", 0, TestServer.httpPort()), "plain.txt");
        Transaction t = await("2s", "S", 2, x -> x.getDone() == 1);
        assertEquals(0, t.getError(), t.getDescr());
        assertFalse(Files.exists(file));

        // an interim 100 Continue without Content-Length comes before the answer
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            file = put(profiles("2c", 0, ss.getLocalPort()), "continued.txt");
            try (Socket c = ss.accept()) {
                c.setSoTimeout(20000);
                // The interim response and the final 200 arrive in one write. readAllBytes then
                // waits until the sender closes its side.
                c.getOutputStream().write("HTTP/1.1 100 Continue\r\n\r\nHTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
                c.getInputStream().readAllBytes();
            }
        }
        t = await("2cs", "S", 2, x -> x.getDone() == 1);
        assertEquals(0, t.getError(), t.getDescr());
        assertFalse(Files.exists(file));
    }

    @Test
    void asyncMdnClosesTheTransactionWhenTheReceiverSendsIt() throws Exception {
        // Ack mode 2: the transaction stays at status 2 with inprocess 1 until the MDN arrives.
        Path file = put(profiles("3", 2, TestServer.httpPort()), "async.txt");
        Transaction s = await("3s", "S", 2, x -> x.getInprocess() == 1);
        assertEquals("LOCAL: waiting for asynchronous MDN", s.getDescr());
        // With a 200 ms poll interval, 500 ms gives the sender several passes. The file must stay
        // in out, and there must still be exactly one status-2 transaction.
        Thread.sleep(500);
        assertTrue(Files.exists(file), "file waits in out and is not sent again");
        assertEquals(1, db.getTransactionsByStatus(2, "S").stream().filter(x -> "3s".equals(x.getPid())).count());

        // the receiving side's MDN (status 11) goes to the address of the sender's receipt-delivery-option
        Transaction r = await("3r", "R", 2, x -> true);
        // Writing an error-free MDN file for the receive transaction triggers delivery to the
        // sender's receipt address. Both sides then reach status 3.
        new OutgoingMdnCreator(r).createMdnFile(new ErrorState(), null);
        await("3r", "R", 3, x -> x.getMdndone() == 1);
        s = await("3s", "S", 3, x -> true);
        assertEquals(0, s.getError(), s.getDescr());
        assertFalse(Files.exists(file));
    }

    @Test
    void unreachablePartnerMakesTheTransactionErroneous() throws Exception {
        Path file = put(profiles("4", 1, closedPort()), "lost.txt");
        // A refused connection ends at status 0 with done 1 and error 1, a LOCAL description, and
        // the file moved from out to err.
        Transaction t = await("4s", "S", 0, x -> x.getDone() == 1);
        assertEquals(1, t.getError());
        assertTrue(t.getDescr().startsWith("LOCAL:"), t.getDescr());
        assertFalse(Files.exists(file));
        assertTrue(Files.exists(dir("4s", "err").resolve("lost.txt")));
    }

    @Test
    void httpRetrySettingReopensAndSendsAgainFromErr() throws Exception {
        int port = closedPort();
        // The retry setting leaves the failed transaction open (done 0, inprocess 0) so it can be
        // sent again later from err. It is cleared in finally.
        System.setProperty("errhandling.reply.http.retry", "true");
        try {
            put(profiles("6", 0, port), "again.txt");
            Transaction t = await("6s", "S", 0, x -> x.getDone() == 0 && x.getError() == 1 && x.getInprocess() == 0);
            assertTrue(Files.exists(dir("6s", "err").resolve("again.txt")));
            // Only now does the closed port accept, and it answers 200 once. shutdownOutput ends
            // the response before the request is drained.
            try (ServerSocket ss = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")); Socket c = ss.accept()) {
                c.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
                c.shutdownOutput();
                c.getInputStream().readAllBytes();
            }
            t = await("6s", "S", 2, x -> x.getDone() == 1);
            assertEquals(0, t.getError(), t.getDescr());
            assertFalse(Files.exists(dir("6s", "err").resolve("again.txt")));
        } finally {
            System.clearProperty("errhandling.reply.http.retry");
        }
    }

    @Test
    void frozenUntilReleasedThenSentToTheMastersServer() throws Exception {
        // The master profile "5ms" points at the test server; profile "5" has its own port set to
        // 1.
        Partner m = profiles("5m", 0, TestServer.httpPort());
        m.setRetryPattern("-");
        db.updPartner(m);
        Partner s = profiles("5", 0, 1);
        s.setMaster("5ms");
        Path file = put(s, "held.txt");
        // A profile with a master holds its transaction as frozen; after 500 ms the file is still
        // in out and only one frozen transaction exists.
        await("5s", "S", Transaction.STATUS_FROZEN, x -> true);
        Thread.sleep(500);
        assertTrue(Files.exists(file));
        assertEquals(1, db.getTransactionsByStatus(Transaction.STATUS_FROZEN, "S").stream()
                .filter(x -> "5s".equals(x.getPid())).count());

        db.releaseFrozenTransactions("5s");
        // After release, success shows that the file went through the master's server.
        Transaction t = await("5s", "S", 2, x -> x.getDone() == 1);
        assertEquals(0, t.getError(), t.getDescr());
        assertFalse(Files.exists(file));
    }
}

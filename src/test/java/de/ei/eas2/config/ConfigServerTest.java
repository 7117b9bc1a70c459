/*
 * Tests the configuration protocol of the server started by TestServer, logging in once and
 * opening a new connection for every command. Commands are tab-joined tokens, names and subjects
 * travel Base64 encoded from ISO-8859-1, and file data is sent as a length line followed by the
 * bytes. Further tests cover a session id that never logged in, the msgdecrypt tool run in a child
 * JVM against keys and profiles stored through the database, and reparsing a reception that could
 * only be saved as an orphan.
 */
package de.ei.eas2.config;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import de.ei.eas2.TestKeys;
import de.ei.eas2.TestServer;
import de.ei.eas2.common.FileTypeCombo;
import de.ei.eas2.common.fileio.FileIOInterfaceDirs;
import de.ei.eas2.crypt.encoder.Encrypter;
import de.ei.eas2.crypt.encoder.Mimer;
import de.ei.eas2.crypt.encoder.Signer;
import de.ei.eas2.db.As2Cert;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Multifile;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.gui.ConnectionFactory;
import de.ei.eas2.tcpip.IOHandler;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The config protocol as the running server serves it, and msgdecrypt as its client. */
class ConfigServerTest {
    /**
     * Shared by all tests: db reads and writes the server's database directly, and session is the
     * single login that every command reuses.
     */
    private static Database db;
    private static ConnectionFactory.ConfigurationSession session;

    @BeforeAll
    static void login() throws Exception {
        TestServer.start();
        db = new Database();
        session = ConnectionFactory.loginToConfigServer();
    }

    /**
     * Each call opens a new connection for the session and sends the tokens as one tab-separated
     * line; the caller reads the answers and closes the handler.
     */
    private static IOHandler command(String... tokens) throws IOException {
        IOHandler h = ConnectionFactory.connectToConfigServer(session);
        h.writeString(String.join("\t", tokens));
        return h;
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(ISO_8859_1));
    }

    /**
     * The length sent is the character count, which equals the byte count because ISO-8859-1 uses
     * one byte per character; the return value is the server's answer to that file.
     */
    private static String sendFile(IOHandler h, String data) throws IOException {
        h.writeString(String.valueOf(data.length()));
        h.writeFile(data.getBytes(ISO_8859_1));
        return h.readString();
    }

    @Test
    void dryRunSavesOneFileOrSeveralFiles() throws Exception {
        Partner p = TestServer.partner("cfgdry", "CFGME", "CFGDRY");
        // Run once with no further files and once with two, giving a single-file and a multifile
        // dry run for the same partner.
        for (int more : new int[]{0, 2}) {
            // After DRYRUN come partner id, Base64 file name, Base64 subject, the literal true,
            // content type, then the partner's and our AS2 id.
            try (IOHandler h = command("DRYRUN", "cfgdry", b64("d" + more + ".txt"), b64("subj"), "true", "text/plain", "CFGDRY", "CFGME")) {
                assertEquals("GOT FILE", sendFile(h, "first" + more));
                // The count of further files follows the first file; each further file then sends
                // its Base64 name, content type and data.
                h.writeString(String.valueOf(more));
                for (int i = 1; i <= more; i++) {
                    h.writeString(b64("more" + i + ".txt"));
                    h.writeString("text/plain");
                    assertEquals("GOT FILE", sendFile(h, "more" + i));
                }
                assertEquals("DONE", h.readString());
            }
        }
        // Fetched with status 1 and direction R and narrowed to this test's partner; the test
        // relies on the list holding the single run first and the multifile run second.
        List<Transaction> ts = db.getTransactionsByStatus(1, "R").stream().filter(t -> "cfgdry".equals(t.getPid())).toList();
        assertEquals(2, ts.size());
        Path dir = FileIOInterfaceDirs.getDir(p, FileIOInterfaceDirs.DRYRUN);
        Transaction single = ts.get(0);
        assertEquals(1, single.getDryrun());
        assertEquals(0, single.getMultifile());
        // Only the file-name part of the stored name is resolved against the partner's dry-run
        // folder.
        assertEquals("first0", Files.readString(dir.resolve(Paths.get(single.getName()).getFileName())));
        Transaction multi = ts.get(1);
        assertEquals(1, multi.getDryrun());
        assertEquals(1, multi.getMultifile());
        List<String> contents = new ArrayList<>();
        try (Database.MultifileIterator it = db.getMultifilesForTransaction(multi)) {
            // The iterator signals its end by returning null rather than through hasNext.
            for (Multifile mf; (mf = it.next()) != null; ) {
                contents.add(Files.readString(Paths.get(mf.getName())));
            }
        }
        // Sorted so the check does not depend on the order of the multifile rows; the first file
        // counts as one of the three.
        assertEquals(List.of("first2", "more1", "more2"), contents.stream().sorted().toList());
    }

    @Test
    void commandOfSessionThatNeverLoggedInIsRefused() throws Exception {
        // A raw socket without login: the server asks for a session id, answers THANKS to any
        // text, and closes on the first command, so the next read ends in EOFException.
        try (IOHandler h = new IOHandler(new Socket("127.0.0.1", TestServer.configPort()))) {
            assertEquals("OK - NEED SESSION ID", h.readString());
            h.writeString("never-logged-in");
            assertEquals("THANKS", h.readString());
            h.writeString("PARTNERS-LIST\t1 = 1");
            assertThrows(EOFException.class, h::readString);
        }
    }

    /** runs msgdecrypt in its own JVM from the installation directory (it changes logging settings) */
    private static String msgdecrypt(Path file, String content) throws Exception {
        Files.write(file, content.getBytes(ISO_8859_1));
        // Uses the test's own Java binary and class path and merges stderr into the output, so
        // error texts appear in the returned string.
        Process pr = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "de.ei.eas2.prog.msgdecrypt", file.toString())
                .redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe while the
        // test waits.
        String out = new String(pr.getInputStream().readAllBytes(), ISO_8859_1);
        pr.waitFor();
        return out;
    }

    @Test
    void msgdecryptDecryptsAndVerifiesWithKeysAndProfileFromServer() throws Exception {
        TestKeys.create("cfg-our", true);
        As2Cert our = db.getAs2Cert("cfg-our");
        // dflt1 marks cfg-our as a default key; the profile below also names it directly as its
        // own certificate.
        our.setDflt1(1);
        db.updAs2Cert(our);
        TestKeys.create("cfg-his", true);
        Partner p = TestServer.partner("cfgdec", "CFGDME", "CFGDHIS");
        p.setMyCert("cfg-our");
        p.setHisCert("cfg-his");
        db.updPartner(p);
        // the partner's side: signs with its key, encrypts for ours
        Partner sender = new Partner();
        sender.setMyCert("cfg-his");
        sender.setHisCert("cfg-our");
        Mimer m = new Mimer();
        m.setFileInfo(new FileTypeCombo("dec.txt", "text/plain"));
        m.process("secret data".getBytes(ISO_8859_1));
        Signer s = new Signer(sender);
        s.process(m.getMimeBodyPartForDirectUsage());
        Encrypter e = new Encrypter(sender);
        e.process(s.getMimeBodyPart());
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        // The MIME output carries no AS2 headers; msgdecrypt finds the partner profile from the
        // AS2-From and AS2-To lines put in front of it.
        e.getMimeBodyPart().writeTo(msg);

        Path dir = Files.createTempDirectory(Paths.get("").toAbsolutePath(), "msgdecrypt");
        Path file = dir.resolve("m");
        String out = msgdecrypt(file, "AS2-From: CFGDHIS\r\nAS2-To: CFGDME\r\n" + msg.toString(ISO_8859_1));
        // msgdecrypt writes one file per stage next to the input, named input name, dash and
        // stage, for example m-1.decrypted, and ends its output with DONE. on success.
        assertTrue(out.strip().endsWith("DONE."), out);
        for (String stage : new String[]{"0.pre", "1.decrypted", "2.verified"}) {
            assertTrue(Files.exists(dir.resolve("m-" + stage)), stage);
        }
        assertEquals("secret data", Files.readString(dir.resolve("m-3.bodypart")));

        // a profile without own key: the second default key decrypts
        TestKeys.create("cfg-our2", true);
        As2Cert our2 = db.getAs2Cert("cfg-our2");
        our2.setDflt2(1);
        db.updAs2Cert(our2);
        TestServer.partner("cfgdec2", "CFGDME2", "CFGDHIS");
        // This message is only encrypted, to cfg-our2, not signed, and profile cfgdec2 names no
        // certificates, so only the key marked with dflt2 can open it.
        sender.setHisCert("cfg-our2");
        e = new Encrypter(sender);
        e.process(m.getMimeBodyPartForDirectUsage());
        msg.reset();
        e.getMimeBodyPart().writeTo(msg);
        out = msgdecrypt(dir.resolve("d"), "AS2-From: CFGDHIS\r\nAS2-To: CFGDME2\r\n" + msg.toString(ISO_8859_1));
        // The body is expected as d-2.bodypart, one stage earlier than m-3.bodypart, matching the
        // missing signature; out is the failure message.
        assertEquals("secret data", Files.readString(dir.resolve("d-2.bodypart")), out);

        // Without AS2-From and AS2-To the tool stops with headers incomplete; with an unknown
        // sender id it finds no profile and terminates.
        out = msgdecrypt(dir.resolve("n"), "Content-Type: text/plain\r\n\r\nx");
        assertTrue(out.contains("headers incomplete"), out);
        out = msgdecrypt(dir.resolve("u"), "AS2-From: NOBODY\r\nAS2-To: CFGDME\r\nContent-Type: text/plain\r\n\r\nx");
        assertTrue(out.strip().endsWith("could not find partner profile - terminating"), out);
    }

    @Test
    void receptionThatCouldNotBeSavedIsReparsedByCommand() throws Exception {
        Partner p = TestServer.partner("cfgorph", "CFGOME", "CFGOHIS");
        // The parent of the IN folder is the partner's folder; a plain file in its place makes
        // saving the received file fail.
        Path partnerDir = FileIOInterfaceDirs.getDir(p, FileIOInterfaceDirs.IN).getParent();
        Files.createDirectories(partnerDir.getParent());
        Files.writeString(partnerDir, "a file where the partner's folder should be");
        String body = "hello orphan";
        // A plain HTTP post with no signature or encryption; the partner has ack mode 0, and the
        // test still expects status 200.
        try (Socket s = new Socket("127.0.0.1", TestServer.httpPort())) {
            s.getOutputStream().write(("POST /as2 HTTP/1.1\r\nAS2-From: CFGOHIS\r\nAS2-To: CFGOME\r\nMessage-ID: <cfg-orph@t>\r\n"
                    + "Content-Type: text/plain\r\nContent-Disposition: attachment; filename=\"orph.txt\"\r\n"
                    + "Content-Length: " + body.length() + "\r\n\r\n" + body).getBytes(ISO_8859_1));
            assertTrue(new String(s.getInputStream().readAllBytes(), ISO_8859_1).startsWith("HTTP/1.1 200"));
        }
        // The failed save is recorded with error 1, and the file itself lands in the orphan
        // folder.
        Transaction t = db.getTransactionFromMsgId("cfg-orph@t", "R");
        assertEquals(1, t.getError());
        Path orphan = Paths.get(t.getName());
        assertEquals(FileIOInterfaceDirs.getOrphanDir(), orphan.getParent());
        // The stored name ends in a two-character suffix; cutting it off gives the base of the
        // .iotrace and .res companion files.
        String base = t.getName().substring(0, t.getName().length() - 2);
        assertTrue(Files.exists(orphan) && Files.exists(Paths.get(base + ".iotrace")));

        // Removing the blocking file lets the reparse save into the partner's folder.
        Files.delete(partnerDir);
        // The command only starts the reparse and answers STARTED before the work ends, so the
        // test polls below.
        try (IOHandler h = command("TRANSACTION-REPARSE", String.valueOf(t.getId()))) {
            assertEquals("STARTED", h.readString());
        }
        Path delivered = FileIOInterfaceDirs.getDir(p, FileIOInterfaceDirs.IN).resolve("orph.txt");
        // Polls at most 100 times with 100 ms sleeps, about 10 s, until the orphan file is gone.
        for (int i = 0; i < 100 && Files.exists(orphan); i++) {
            Thread.sleep(100);
        }
        assertEquals(body, Files.readString(delivered));
        assertEquals(0, db.getTransaction(t.getId()).getError());
        // A successful reparse removes the orphan and both companion files.
        assertFalse(Files.exists(orphan) || Files.exists(Paths.get(base + ".iotrace")) || Files.exists(Paths.get(base + ".res")));

        // a multifile transaction whose file rows are missing ends as erroneous
        Transaction m = new Transaction();
        m.setDir("R");
        m.setMsgid("cfg-orph-multi@t");
        m.setMultifile(1);
        // Written directly with no Multifile rows, so the reparse finds no files to process.
        db.writeTransaction(m);
        m = db.getTransactionFromMsgId("cfg-orph-multi@t", "R");
        try (IOHandler h = command("TRANSACTION-REPARSE", String.valueOf(m.getId()))) {
            assertEquals("STARTED", h.readString());
        }
        // getDone turns nonzero once processing ends; polled the same way as above, for about 10 s
        // at most.
        for (int i = 0; i < 100 && db.getTransaction(m.getId()).getDone() == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, db.getTransaction(m.getId()).getError());
    }
}

/*
 * Integration tests that post raw AS2 requests over a plain socket to the test server's HTTP port,
 * then check the HTTP answer, the receive transaction stored under the message id, and the files
 * written to partner folders. The post overloads turn a MIME entity into a request: its headers
 * join the AS2 and extra headers, and Content-Length is counted from its body. The static database
 * and the key "rcvk" are prepared once in setUp after the server starts. Each test uses its own
 * partner ids and message ids, so tests do not see each other's transactions.
 */
package de.ei.eas2.threads.receiver;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.*;

import de.ei.eas2.TestKeys;
import de.ei.eas2.TestServer;
import de.ei.eas2.as2.*;
import de.ei.eas2.common.*;
import de.ei.eas2.common.fileio.*;
import de.ei.eas2.crypt.encoder.*;
import de.ei.eas2.db.*;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;

import javax.mail.internet.MimeBodyPart;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.*;
import org.junit.jupiter.api.*;

class ReceptionTest {
    static Database db;
    /**
     * Disposition-Notification-To header; when the tests add it to the extra headers, they expect
     * an MDN in the answer or, with Receipt-Delivery-Option, in the MDN file.
     */
    static final String DNT = "Disposition-Notification-To: x@y\r\n";

    @BeforeAll
    static void setUp() throws Exception {
        TestServer.start();
        db = new Database();
        TestKeys.create("rcvk", true);
    }

    /**
     * Builds an entity whose headers end at the blank line that post splits on; the body is always
     * "hello as2", 9 bytes.
     */
    static String text(String name) {
        return "Content-Type: text/plain\r\nContent-Disposition: attachment; filename=\"" + name + "\"\r\n\r\nhello as2";
    }

    /** posts the MIME entity: its headers join the HTTP headers */
    static String post(String uri, String headers, String entity) throws IOException {
        // The entity must contain a blank line. For text("a.txt"), split points at the CRLF pair
        // before "hello as2", so body is those 9 characters.
        int split = entity.indexOf("\r\n\r\n");
        String body = entity.substring(split + 4);
        try (Socket s = new Socket("127.0.0.1", TestServer.httpPort())) {
            // A 20 second read timeout makes a hanging server fail the test instead of blocking
            // it.
            s.setSoTimeout(20000);
            // substring(0, split + 2) keeps the last header's CRLF but drops the blank line, so
            // Content-Length can follow as one more header. Counting characters equals counting
            // bytes because ISO-8859-1 writes one byte per character.
            s.getOutputStream().write(("POST " + uri + " HTTP/1.1\r\n" + headers + entity.substring(0, split + 2)
                    + "Content-Length: " + body.length() + "\r\n\r\n" + body).getBytes(ISO_8859_1));
            // readAllBytes returns only when the server closes the connection, so an empty string
            // means it closed without any answer.
            return new String(s.getInputStream().readAllBytes(), ISO_8859_1);
        }
    }

    /**
     * extra is placed verbatim after Message-ID, so it must be empty or end with CRLF; the id gets
     * angle brackets here.
     */
    static String post(String from, String to, String msgid, String extra, String entity) throws IOException {
        return post("/as2", "AS2-From: " + from + "\r\nAS2-To: " + to + "\r\nMessage-ID: <" + msgid + ">\r\n" + extra, entity);
    }

    /**
     * The partner's hisid is the sender and its myid the receiver, because the server receives as
     * myid.
     */
    static String post(Partner p, String msgid, String extra, String entity) throws IOException {
        return post(p.getHisid(), p.getMyid(), msgid, extra, entity);
    }

    static String wire(MimeBodyPart part) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        part.writeTo(out);
        return out.toString(ISO_8859_1);
    }

    /**
     * Receive-direction lookup; returns null when no transaction was stored, as checked after the
     * 503 answer.
     */
    static Transaction rcv(String msgid) {
        return db.getTransactionFromMsgId(msgid, "R");
    }

    static Path in(Partner p, String name) {
        return FileIOInterfaceDirs.getDir(p, "in").resolve(name);
    }

    @Test
    void ackSyncMdnAndErrors() throws Exception {
        Partner p = TestServer.partner("rcvp", "RCME", "RCHIS");
        p.setMyCert("rcvk");
        p.setHisCert("rcvk");
        db.updPartner(p);
        // Without an MDN request the answer is a plain 200 and the transaction ends at status 2;
        // with DNT it gets status 3 below.
        assertTrue(post(p, "m1@t", "", text("a1.txt")).startsWith("HTTP/1.1 200"));
        assertEquals(2, rcv("m1@t").getStatus());
        assertEquals("hello as2", Files.readString(in(p, "a1.txt")));
        String mdn = post(p, "m2@t", DNT, text("a2.txt"));
        assertTrue(mdn.contains("Original-Message-ID: <m2@t>\r\nDisposition: automatic-action/MDN-sent-automatically; processed\r\n"), mdn);
        assertEquals(3, rcv("m2@t").getStatus());
        // Reposting message id m2@t is answered with a duplicate-document warning instead of a
        // second plain processed MDN.
        assertTrue(post(p, "m2@t", DNT, text("a2.txt")).contains("processed/warning: duplicate-document"));

        // The MIC is taken over the inner MIME part before any layer is added, and the signed MDN
        // must echo it in Received-Content-MIC.
        Mimer m = new Mimer();
        m.setFileInfo(new FileTypeCombo("a3.txt", "text/plain"));
        m.process("hello as2".getBytes());
        MimeBodyPart part = m.getMimeBodyPartForDirectUsage();
        String mic = Mic.calculate(part, "sha-256");
        // Each layer wraps the part the previous one produced, giving
        // encrypted(compressed(signed(text))).
        for (SmimeLayer l : new SmimeLayer[]{new Signer(p), new Compressor(), new Encrypter(p)}) {
            l.process(part);
            part = l.getMimeBodyPart();
        }
        mdn = post(p, "m3@t", DNT + "Disposition-Notification-Options: signed-receipt-protocol=optional, "
                + "pkcs7-signature; signed-receipt-micalg=optional, sha-256\r\n", wire(part));
        assertTrue(mdn.contains("Content-Type: multipart/signed; protocol=\"application/pkcs7-signature\""), mdn);
        assertTrue(mdn.contains("Received-Content-MIC: " + mic + ", sha-256\r\nDisposition: automatic-action/MDN-sent-automatically; processed\r\n"), mdn);
        assertTrue(Files.exists(in(p, "a3.txt")));
        // 20000 random bytes from a fixed seed, sent base64-encoded, show that binary content is
        // stored byte for byte.
        byte[] big = new byte[20000];
        new Random(1).nextBytes(big);
        post(p, "m4@t", "", "Content-Type: application/octet-stream\r\nContent-Disposition: attachment; filename=\"a4.bin\"\r\n"
                + "Content-Transfer-Encoding: base64\r\n\r\n" + Base64.getMimeEncoder().encodeToString(big));
        assertArrayEquals(big, Files.readAllBytes(in(p, "a4.bin")));
        // a failure while the message is processed still closes the connection
        assertEquals("", post(p, "m6@t", "Disposition-Notification-Options: signed-receipt-micalg\r\n", text("a6.txt")));

        // Disabled and stopReceiving both set: the answer is 503 and no transaction is stored,
        // unlike the disabled-only partner in the orphan test.
        Partner off = TestServer.partner("rcvoff", "RCME", "RCOFF");
        off.setEnabled(0);
        off.setStopReceiving(1);
        db.updPartner(off);
        assertTrue(post(off, "m5@t", "", text("a5.txt")).startsWith("HTTP/1.1 503"));
        assertNull(rcv("m5@t"));
    }

    @Test
    void unknownOrDisabledPartnerGoesToOrphanFolder() throws Exception {
        // No partner matches ORPHME and ORPHHIS, yet the message is stored and the requested MDN
        // reports an error.
        assertTrue(post("ORPHHIS", "ORPHME", "o1@t", DNT, text("o1.txt")).contains("processed/error: unexpected-processing-error"));
        Transaction t = rcv("o1@t");
        assertTrue(t.getName().endsWith("-0") && Files.exists(Paths.get(t.getName())), t.getName());
        // The stored name ends in -0; swapping that suffix for ".iotrace" gives the trace file,
        // which must hold the request headers.
        assertTrue(Files.readString(Paths.get(t.getName().replaceAll("-0$", ".iotrace"))).contains("AS2-From: ORPHHIS"));
        Partner off = TestServer.partner("rcvorph", "ORPHME", "ORPHOFF");
        off.setEnabled(0);
        db.updPartner(off);
        // Disabled only: still 503, but a status 8 transaction is stored, with its file in the
        // orphan folder rather than in the partner's in folder.
        assertTrue(post(off, "o2@t", "", text("o2.txt")).startsWith("HTTP/1.1 503"));
        t = rcv("o2@t");
        assertEquals(8, t.getStatus());
        assertEquals(FileIOInterfaceDirs.getOrphanDir(), Paths.get(t.getName()).getParent());
        assertFalse(Files.exists(in(off, "o2.txt")));
    }

    @Test
    void asyncMdnFetchUploadAndCertificate() throws Exception {
        Partner p = TestServer.partner("rcva", "RAME", "RAHIS");
        p.setAutoack(1);
        p.setRetryPattern("-");
        p.setHisCert("rcvk");
        db.updPartner(p);
        // Receipt-Delivery-Option asks for the MDN at that address, so the immediate answer is a
        // 200 without MDN.
        assertTrue(post(p, "a1@t", DNT + "Receipt-Delivery-Option: http://127.0.0.1:9/as2\r\n", text("b1.txt")).startsWith("HTTP/1.1 200"));
        Transaction t = rcv("a1@t");
        // Either status 11 or 12 is accepted. The MDN text must still be in the file that
        // getMdnFile returns.
        assertTrue(t.getStatus() == 11 || t.getStatus() == 12);
        assertTrue(Files.readString(OutgoingMdnCreator.getMdnFile(t)).contains("Original-Message-ID: <a1@t>"));

        // These extension headers make the server answer with the body "200 OK" and store 4080 as
        // the partner's port.
        String fetch = post(p, "a2@t", "e-i-extension-fetch: 1\r\ne-i-extension-fetch-port: 4080\r\ne-i-extension-fetch-uri: /x\r\n", text("b2.txt"));
        assertTrue(fetch.endsWith("\r\n\r\n200 OK"), fetch);
        assertEquals(4080, db.getPartner("rcva").getPortno());
        // A non-numeric fetch port is refused with 400, and the stored port stays 4080.
        fetch = post(p, "a4@t", "e-i-extension-fetch: 1\r\ne-i-extension-fetch-port: x\r\n", text("b4.txt"));
        assertTrue(fetch.endsWith("\r\n\r\n400 Bad Request - fetch port missing or not numeric"), fetch);
        assertEquals(4080, db.getPartner("rcva").getPortno());

        Partner up = TestServer.partner("rcvu", "UPME", "UPHIS");
        up.setPurehttp(1);
        db.updPartner(up);
        // Uploads are allowed only while this property is set. It is cleared in finally so later
        // tests run without it.
        System.setProperty("http.upload.allowed", "true");
        try {
            // The path names the sender id, receiver id and file name in that order; the text
            // "uploaded" must land in the in folder as up.txt.
            assertTrue(post("/upload/UPHIS/UPME/up.txt/subj", "", "Content-Type: text/plain\r\n\r\nuploaded").startsWith("HTTP/1.1 200"));
        } finally {
            System.clearProperty("http.upload.allowed");
        }
        assertEquals("uploaded", Files.readString(in(up, "up.txt")));

        // A certs-only CMS message with no content, carrying one fresh certificate. The server
        // must save that certificate's DER bytes as docid_serialhex.cer in the in folder.
        TestKeys.Key k = TestKeys.make("rcvcert");
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addCertificates(new JcaCertStore(List.of(k.cert())));
        post(p, "a3@t", "", "Content-Type: application/pkcs7-mime; smime-type=certs-only\r\nContent-Transfer-Encoding: base64\r\n\r\n"
                + Base64.getMimeEncoder().encodeToString(gen.generate(new CMSAbsentContent()).getEncoded()));
        Path cer = in(p, rcv("a3@t").getDocid() + "_" + k.cert().getSerialNumber().toString(16) + ".cer");
        assertArrayEquals(k.cert().getEncoded(), Files.readAllBytes(cer));
    }

    @Test
    void mdnForSentTransactionsAndOperatorMail() throws Exception {
        Partner p = TestServer.partner("rcvs", "RSME", "RSHIS");
        p.setEnabled(3); // receiving only: the sender leaves the out folder alone
        db.updPartner(p);
        // The out folder holds the files of the sent transactions, which must be gone once their
        // MDNs arrive.
        Path out = Files.createDirectories(FileIOInterfaceDirs.getDir(p, "out"));
        // A local SMTP server on a free port receives the operator mail. Its port and the operator
        // address reach the server as system properties.
        GreenMail mail = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", "smtp"));
        mail.start();
        System.setProperty("smtp.port", "" + mail.getSmtp().getPort());
        System.setProperty("operator.mail.address", "op@localhost");
        try {
            // Round 1 sends a clean MDN and round 2 one with a decrypt error. Each sent
            // transaction expects status 3, with error i - 1: 0, then 1.
            for (int i = 1; i <= 2; i++) {
                Files.writeString(out.resolve("s" + i + ".txt"), "data");
                Transaction t = new Transaction();
                t.setDir("S");
                t.setMsgid("s" + i + "@t");
                t.setDocid("DS" + i);
                t.setPid(p.getPid());
                t.setName("s" + i + ".txt");
                t.setStatus(2);
                t.setMic("abc=");
                t.setRequestdr(1);
                // The send transaction must exist with status 2, MIC "abc=" and a receipt request
                // before its MDN is posted.
                db.writeTransaction(t);
                ErrorState err = new ErrorState();
                err.setDecryptErr(i == 2);
                Enveloper env = new Enveloper(Optional.empty());
                env.setPartner(p);
                env.setOrigMsgid("<s" + i + "@t>");
                // The MDN bytes from createMDN are posted as the entity of an AS2 message from the
                // partner.
                assertTrue(post(p, "mdn" + i + "@t", "", new String(env.createMDN(err, "abc=", "sha-256", true), ISO_8859_1)).startsWith("HTTP/1.1 200"));
                t = db.getTransactionFromMsgId("s" + i + "@t", "S");
                assertEquals(3, t.getStatus());
                assertEquals(i - 1, t.getError());
                assertFalse(Files.exists(out.resolve(t.getName())));
            }
            // The clean MDN leaves a delivery report named file_docid.dlv in res. The failed one
            // moves the file to err and mails the operator about DS2.
            assertTrue(Files.exists(FileIOInterfaceDirs.getDir(p, "res").resolve("s1.txt_DS1.dlv")));
            assertTrue(Files.exists(FileIOInterfaceDirs.getDir(p, "err").resolve("s2.txt")));
            assertTrue(mail.waitForIncomingEmail(10000, 1));
            assertTrue(mail.getReceivedMessages()[0].getSubject().contains("DS2"));
        } finally {
            System.clearProperty("operator.mail.address");
            mail.stop();
        }
    }

    @Test
    void savedFileReachesArchiveServer() throws Exception {
        Partner p = TestServer.partner("rcvar", "ARME", "ARHIS");
        Path dir = Files.createTempDirectory(Paths.get("").toAbsolutePath(), "archive");
        int port = freePort();
        Process stub = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                Paths.get(System.getProperty("project.basedir"), "stubs", "StandInServer.java").toString(), "" + port, dir.toString()).start();
        System.setProperty("jacars.host", "127.0.0.1");
        System.setProperty("jacars.port", "" + port);
        System.setProperty("jacars.scheme", "http");
        try {
            assertEquals("ready", new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine());
            post(p, "ar1@t", "", text("ar1.txt"));
            assertEquals("hello as2", Files.readString(dir.resolve("1.body")));
            assertFalse(Files.exists(in(p, "ar1.txt.archived")));
        } finally {
            System.clearProperty("jacars.host");
            stub.destroy();
        }
    }

    /**
     * No server is needed: the MDN is built and parsed in memory.
     */
    @Test
    void mdnDispositionFollowsFirstErrorAndParsesBack() {
        ErrorState err = new ErrorState();
        // With two errors set, the disposition must name the decompression error.
        err.setDecompressErr(true);
        err.setVerifyErr(true);
        Partner p = new Partner();
        p.setMyid("me");
        Enveloper env = new Enveloper(Optional.of(1L));
        env.setPartner(p);
        String mdn = new String(env.createMDN(err, "x", null, false), ISO_8859_1);
        // Passing null as the MIC algorithm leaves out Received-Content-MIC.
        assertTrue(mdn.startsWith("HTTP/1.1 200 OK\r\n") && !mdn.contains("Received-Content-MIC"));
        assertTrue(mdn.contains("Error: message could not be decompressed."));
        // 13 is the length of "Disposition: ". The value runs up to the next CRLF.
        String disp = mdn.substring(mdn.indexOf("Disposition: ") + 13).split("\r\n")[0];
        assertTrue(disp.endsWith("; processed/error: decompression-failed"));
        assertEquals(DeEnveloper.MdnDisposition.DispositionType.failed, DeEnveloper.parseDisposition(disp).type);
    }

    /**
     * The port is free when the socket closes, but another process could take it before it is
     * used.
     */
    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}

package de.ei.eas2.threads.tt;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import de.ei.eas2.TestServer;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.fileio.FileIOInterfaceDirs;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.threads.TTHandler;
import java.io.*;
import java.net.*;
import java.net.http.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.stream.Stream;
import org.junit.jupiter.api.*;

/**
 * Tracking events from the running server, posted to the stand-in tracking server (stubs/StandInServer.java).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TTHandlerTest {
    private static Path folder;
    private static Process standIn;

    @Test
    @Order(1)
    void withoutHandlerTheFactoryHandsOutNullEvents() {
        // If an earlier class in this JVM already started the handler, the test is skipped, not
        // failed.
        Assumptions.assumeFalse(TTHandler.isTtHandlerRunning());
        TTEvent event = TTEventFactory.createMsgRcvEvent(new Transaction(), new Partner());
        assertTrue(event instanceof TTNullEvent);
        assertTrue(event.shallBeSupressed());
    }

    @Test
    @Order(2)
    void receivedMessagePostsDeliveredAndReceivedEvents() throws Exception {
        startTracking();
        TestServer.partner("TTRCV", "TTRCVME", "TTRCVHIM");
        String answer = postAs2("TTRCVHIM", "TTRCVME", "application/edi-x12", "ISA*tracking~");
        // postAs2 returns only the status line, so " 200" is matched within it.
        assertTrue(answer.contains(" 200"), answer);

        JsonNode delivered = await("EAS2_FILE_DELIVERED", "TTRCV");
        JsonNode received = await("EAS2_RECV_MSG", "TTRCV");
        // The event's message id leads back to the receive transaction. Both events must carry its
        // docid and the partner ids from the request.
        Transaction t = new Database().getTransactionFromMsgId(received.path("messageId").asText(), "R");
        for (JsonNode e : new JsonNode[] {delivered, received}) {
            assertEquals(t.getDocid(), e.path("extDocId").asText());
            assertEquals("R", e.path("direction").asText());
            assertEquals("TTRCVHIM", e.path("partnerFrom").asText());
            assertEquals("TTRCVME", e.path("partnerTo").asText());
        }
        assertTrue(delivered.path("attributes").path("EAS2_FILES").get(0).has("EAS2_FILE_NAME"));
    }

    @Test
    @Order(3)
    void dryRunAndMdnPostTheirEvents() throws Exception {
        startTracking();
        TestServer.partner("TTDRY", "TTDRYME", "TTDRYHIM");
        // A dry run through the REST port for partner TTDRY must post an event flagged dryRun.
        HttpRequest dryRun = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestServer.restPort() + "/transactions/dryrun/TTDRY"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"files\":[{\"data\":\"aGVsbG8=\",\"contentType\":\"text/plain\",\"as2Name\":\"a.txt\"}]}"))
                .build();
        assertEquals(200, HttpClient.newHttpClient().send(dryRun, HttpResponse.BodyHandlers.discarding()).statusCode());
        JsonNode dry = await("EAS2_DRY_RUN_RECV", "TTDRY");
        assertEquals("true", dry.path("dryRun").asText());

        // an asynchronous MDN for a message we sent
        TestServer.partner("TTMDN", "TTMDNME", "TTMDNHIM");
        Transaction sent = new Transaction();
        sent.setDir("S");
        sent.setPid("TTMDN");
        sent.setMyid("TTMDNME");
        sent.setHisid("TTMDNHIM");
        // nanoTime keeps the message id unique across runs against the same database.
        sent.setMsgid("tt-mdn-" + System.nanoTime() + "@127.0.0.1");
        sent.setStatus(2);
        new Database().writeTransaction(sent);
        // A multipart/report whose Original-Message-ID names the stored send transaction. The MDN
        // event must refer back to it with direction S.
        String report = "--b1\r\nContent-Type: text/plain\r\n\r\nreceived\r\n--b1\r\n"
                + "Content-Type: message/disposition-notification\r\n\r\n"
                + "Original-Message-ID: <" + sent.getMsgid() + ">\r\n"
                + "Disposition: automatic-action/MDN-sent-automatically; processed\r\n\r\n--b1--\r\n";
        postAs2("TTMDNHIM", "TTMDNME", "multipart/report; report-type=disposition-notification; boundary=\"b1\"", report);
        JsonNode mdn = await("EAS2_RECV_MDN", "TTMDN");
        assertEquals(sent.getMsgid(), mdn.path("attributes").path("EAS2_MDN_ORIG_MSG_ID").asText());
        assertEquals("S", mdn.path("direction").asText());
    }

    @Test
    @Order(4)
    void sendingPostsPickedUpSentAndDeliveredEvents() throws Exception {
        startTracking();
        TestServer.partner("TTSNDR", "TTSNDHIM", "TTSNDME"); // receives what TTSND sends to this server
        Partner p = TestServer.partner("TTSND", "TTSNDME", "TTSNDHIM");
        p.setServer("127.0.0.1");
        p.setPortno(TestServer.httpPort());
        p.setUri(PropertyReader.getConnHttpUri());
        new Database().updPartner(p);
        Path out = Files.createDirectories(FileIOInterfaceDirs.getDir(p, FileIOInterfaceDirs.OUT));
        // Writing to the out folder starts the send. Pick-up and send events must share the
        // extDocId, and delivery without a receipt request gets its own event.
        Files.writeString(out.resolve("order.edi"), "ISA*send~");

        JsonNode pickedUp = await("EAS2_FILE_PICKED_UP", "TTSND");
        assertEquals("order.edi", pickedUp.path("vname").asText());
        JsonNode sent = await("EAS2_SEND_MSG", "TTSND");
        assertEquals("S", sent.path("direction").asText());
        assertEquals("TTSNDME", sent.path("partnerFrom").asText());
        assertEquals(pickedUp.path("extDocId"), sent.path("extDocId"));
        await("EAS2_DELIVERED_DR_NOT_REQUESTED", "TTSND");
    }

    /** posts a plain AS2 message and returns the status line of the answer */
    private static String postAs2(String from, String to, String contentType, String body) throws IOException {
        // Content-Length counts the UTF-8 bytes of the body, not its characters.
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        try (Socket s = new Socket("127.0.0.1", TestServer.httpPort())) {
            String head = "POST " + PropertyReader.getConnHttpUri() + " HTTP/1.1\r\nHost: 127.0.0.1\r\nAS2-Version: 1.2\r\n"
                    + "AS2-From: " + from + "\r\nAS2-To: " + to + "\r\nMessage-ID: <tt-" + System.nanoTime() + "@127.0.0.1>\r\n"
                    + "Content-Type: " + contentType + "\r\nContent-Length: " + data.length + "\r\n\r\n";
            s.getOutputStream().write(head.getBytes(StandardCharsets.US_ASCII));
            s.getOutputStream().write(data);
            s.getOutputStream().flush();
            // Only the first line, the status line, is read before the socket closes.
            return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)).readLine();
        }
    }

    /** waits for the event of the type for the partner that the stand-in received */
    private static JsonNode await(String type, String pid) throws Exception {
        // Up to 300 rounds of 100 ms, about 30 seconds. Each round lists the folder again, so
        // events stored later are found too.
        ObjectMapper mapper = new ObjectMapper();
        for (int i = 0; i < 300; i++) {
            try (Stream<Path> files = Files.list(folder)) {
                for (Path f : (Iterable<Path>) files.filter(b -> b.toString().endsWith(".body"))::iterator) {
                    JsonNode e;
                    try {
                        e = mapper.readTree(f.toFile());
                    } catch (IOException stillBeingWritten) {
                        continue;
                    }
                    if (type.equals(e.path("type").asText()) && pid.equals(e.path("partnerName").asText())) {
                        return e;
                    }
                }
            }
            Thread.sleep(100);
        }
        return fail(type + " for " + pid + " not posted");
    }

    private static synchronized void startTracking() throws Exception {
        if (standIn == null) {
            folder = Files.createTempDirectory(Paths.get("").toAbsolutePath(), "tt-standin");
            int port;
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
            standIn = new ProcessBuilder(java, "stubs/StandInServer.java", String.valueOf(port), folder.toString())
                    .directory(new File(System.getProperty("project.basedir"))).inheritIO().start();
            // the handler keeps posting for the later test classes of this JVM
            Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
            String url = "http://127.0.0.1:" + port + "/tracking";
            System.setProperty("tt.url", url);
            TestServer.start();
            // Waits up to 3 seconds for a handler started by the server from tt.url.
            for (int i = 0; i < 30 && !TTHandler.isTtHandlerRunning(); i++) {
                Thread.sleep(100);
            }
            if (!TTHandler.isTtHandlerRunning()) { // the server was started without tt.url
                new TTHandler(url).start();
            }
            for (int i = 0; i < 100 && !(reachable(port) && TTHandler.isTtHandlerRunning()); i++) {
                Thread.sleep(100);
            }
        }
        assertTrue(TTHandler.isTtHandlerRunning());
    }

    private static boolean reachable(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}

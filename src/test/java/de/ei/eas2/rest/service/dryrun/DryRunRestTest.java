/*
 * Posts JSON file lists to the dry-run endpoint of the running test server and checks the
 * response, the stored transaction and the files left in the partner's interface folders. A dry
 * run stores its files under "dryrun" with the transaction's dryrun flag set to 1, while dryRun
 * false goes to "in" with the flag at 0. Other cases cover the error bodies for an unknown
 * partner, an empty list, a bad file after a good one, and shutdown.
 */
package de.ei.eas2.rest.service.dryrun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.ei.eas2.TestServer;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Database;
import de.ei.eas2.rest.service.RestApplication;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * POST /transactions/dryrun/{partnerId} against the REST port of the running server.
 */
class DryRunRestTest {
    private static final ObjectMapper JSON = new ObjectMapper();

    @BeforeAll
    static void startServer() throws Exception {
        TestServer.start();
        // Every test posts for the partner restdr, whose folders the helpers below read.
        TestServer.partner("restdr", "RESTDRME", "RESTDRHIM");
    }

    private static HttpResponse<String> post(String pid, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + TestServer.restPort() + "/transactions/dryrun/" + pid))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    private static String file(String text, String as2Name) {
        String data = Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
        // The text is sent as Base64 with a fixed content type, and as2Name is left out entirely
        // when null.
        return "{\"data\":\"" + data + "\",\"contentType\":\"text/plain\""
                + (as2Name == null ? "" : ",\"as2Name\":\"" + as2Name + "\"") + "}";
    }

    private static JsonNode ok(HttpResponse<String> response) throws Exception {
        // The body is given as the failure message, so a wrong status shows the server's error
        // text.
        assertEquals(200, response.statusCode(), response.body());
        return JSON.readTree(response.body());
    }

    /** names of the files in one of the partner's interface folders */
    private static List<String> files(String folder) throws Exception {
        // Folders lie under the interface root, then the partner ID, then the folder name; a
        // folder not yet created counts as empty.
        Path dir = Paths.get(PropertyReader.getInterfaceRoot(), "restdr", folder);
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> s = Files.list(dir)) {
            return s.map(p -> p.getFileName().toString()).collect(Collectors.toList());
        }
    }

    private static String read(String folder, String nameStart) throws Exception {
        Path dir = Paths.get(PropertyReader.getInterfaceRoot(), "restdr", folder);
        for (String name : files(folder)) {
            // Names are matched by prefix, and the first match in listing order is read.
            if (name.startsWith(nameStart)) {
                return Files.readString(dir.resolve(name));
            }
        }
        throw new AssertionError(nameStart + " not in " + files(folder));
    }

    @Test
    void dryRunStoresTransactionAndFiles() throws Exception {
        JsonNode one = ok(post("restdr", "{\"files\":[" + file("single", "single.txt") + "]}"));
        assertEquals("restdr", one.get("partnerId").asText());
        assertEquals(0, one.get("errorCode").asInt());
        assertTrue(one.get("dryRun").asBoolean());
        assertTrue(one.get("docId").asText().startsWith("D"));
        assertEquals(1, new Database().getTransaction(one.get("transactionId").asLong()).getDryrun());
        assertEquals("single", read("dryrun", "single.txt"));

        JsonNode three = ok(post("restdr", "{\"files\":[" + file("first", "a.txt") + "," + file("second", null)
                + "," + file("third", "c.txt") + "],\"subject\":\"three\"}"));
        assertEquals(0, three.get("errorCode").asInt(), three.toString());
        assertEquals(1, new Database().getTransaction(three.get("transactionId").asLong()).getDryrun());
        // The second file has no as2Name, so it is stored under a generated name with its
        // one-based position: payload-2.
        assertEquals("second", read("dryrun", "payload-2.bin"));
        assertEquals("third", read("dryrun", "c.txt"));

        JsonNode real = ok(post("restdr", "{\"files\":[" + file("inbound", "real.txt") + "],\"dryRun\":false}"));
        assertFalse(real.get("dryRun").asBoolean());
        assertEquals(0, new Database().getTransaction(real.get("transactionId").asLong()).getDryrun());
        // With dryRun false the file goes to the "in" folder instead of "dryrun".
        assertEquals("inbound", read("in", "real.txt"));
    }

    @Test
    void badRequestsAnswerWithErrors() throws Exception {
        HttpResponse<String> unknown = post("restnobody", "{\"files\":[" + file("x", "x.txt") + "]}");
        assertEquals(404, unknown.statusCode());
        JsonNode error = JSON.readTree(unknown.body());
        assertEquals(404, error.get("status").asInt());
        assertEquals("/transactions/dryrun/restnobody", error.get("path").asText());
        // The error body names the unknown partner ID and echoes the request path.
        assertTrue(error.get("message").asText().contains("restnobody"), unknown.body());

        HttpResponse<String> empty = post("restdr", "{\"files\":[]}");
        assertEquals(400, empty.statusCode());
        assertEquals("/transactions/dryrun/restdr", JSON.readTree(empty.body()).get("path").asText());

        JsonNode later = ok(post("restdr", "{\"files\":[" + file("fine", "fine.txt") + ",{\"data\":\"\"}]}"));
        // The first file is fine, so the request still returns 200, but the empty data of the next
        // file marks the transaction with error 1. The description counts from zero, so that file
        // is files[1].
        assertEquals(1, later.get("errorCode").asInt());
        assertEquals("files[1].data must not be empty.", later.get("description").asText());
        assertEquals(1, new Database().getTransaction(later.get("transactionId").asLong()).getError());
    }

    @Test
    void shutdownAnswers503() throws Exception {
        // The flag is static and shared with the running server, so finally resets it even when an
        // assertion fails, keeping other tests unaffected.
        RestApplication.setShuttingDown(true);
        try {
            HttpResponse<String> response = post("restdr", "{\"files\":[" + file("late", "late.txt") + "]}");
            assertEquals(503, response.statusCode());
            assertEquals(503, JSON.readTree(response.body()).get("status").asInt());
        } finally {
            RestApplication.setShuttingDown(false);
        }
    }
}

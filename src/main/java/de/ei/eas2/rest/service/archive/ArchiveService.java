/*
 * Each archiveFile call checks for the .archived copy, builds the upload URI from the partner or
 * transaction ids and the file name, posts the copy with a fresh HttpClient, and on a 2xx answer
 * deletes it and queues an archive event for the tracking handler. Failures are only logged; the
 * copy stays in place. The instance holds nothing but its settings.
 */
package de.ei.eas2.rest.service.archive;

import de.ei.eas2.common.fileio.MessageSaver;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.threads.TTHandler;
import de.ei.eas2.threads.tt.TTEventFactory;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads saved files to the archive server (the jacars settings): the copy <file>.archived that
 * MessageSaver wrote is posted with basic auth to
 * <scheme>://<host>:<port>/archive?pid=..&docid=..&msgid=..&name=.. and deleted after the archive
 * server accepted it (2xx). Without a host nothing is archived.
 */
public class ArchiveService {

    private static final Logger logger = LoggerFactory.getLogger(ArchiveService.class);

    private final String host;
    private final int port;
    private final String scheme;
    private final String username;
    private final String password;
    /**
     * Used both as connect timeout and as request timeout.
     */
    private final int timeout;

    /**
     * @param timeout connect and request timeout in milliseconds
     */
    public ArchiveService(String host, int port, String scheme, String username, String password, int timeout) {
        this.host = host;
        this.port = port;
        this.scheme = scheme;
        this.username = username;
        this.password = password;
        this.timeout = timeout;
    }

    public void archiveFile(Transaction t, Partner p, MessageSaver.FileInfo fileInfo) {
        if (host == null) {
            return;
        }
        Path physfile = fileInfo.getPhysfile();
        // /data/in/order.edi becomes /data/in/order.edi.archived in the same directory.
        Path archived = physfile.resolveSibling(physfile.getFileName() + ".archived");
        if (!Files.exists(archived)) {
            logger.debug("nothing to archive for {}", physfile);
            return;
        }
        try {
            // The pid comes from the partner when one is given, otherwise from the transaction; a
            // pid "A B/1" is sent as A+B%2F1.
            URI uri = URI.create(scheme + "://" + host + ":" + port + "/archive?pid=" + enc(p != null ? p.getPid() : t.getPid())
                    + "&docid=" + enc(t.getDocid()) + "&msgid=" + enc(t.getMsgid()) + "&name=" + enc(physfile.getFileName().toString()));
            HttpRequest.Builder request = HttpRequest.newBuilder(uri)
                    .timeout(Duration.ofMillis(timeout))
                    .header("Content-Type", StringUtils.isEmpty(fileInfo.getContType()) ? "application/octet-stream" : fileInfo.getContType())
                    .POST(HttpRequest.BodyPublishers.ofFile(archived));
            // No username means no Authorization header; a null password gives "user:" before
            // encoding.
            if (username != null) {
                String credentials = username + ":" + (password == null ? "" : password);
                request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            }
            HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(timeout)).build();
            HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
            // Integer division picks the status class: 201 / 100 = 2 is accepted, 302 / 100 = 3 is
            // refused and the copy is kept.
            if (response.statusCode() / 100 != 2) {
                logger.error("archive server refused {}: HTTP {} {}", physfile, response.statusCode(), response.body());
                return;
            }
            // The copy is deleted only after acceptance and the event is queued only after the
            // delete succeeded; a failing delete is logged and queues no event.
            Files.delete(archived);
            logger.info("file {} archived", physfile);
            TTHandler.queueEvent(TTEventFactory.createArchiveEvent(t, p, fileInfo));
        } catch (IOException e) {
            logger.error("cannot archive {}: {}", physfile, e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the calling thread can still see it.
            Thread.currentThread().interrupt();
            logger.error("archiving {} interrupted", physfile);
        }
    }

    /**
     * null becomes an empty parameter value; all other values are encoded as UTF-8.
     */
    private static String enc(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}

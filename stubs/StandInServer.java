/*
 * Stand-in for the two outside HTTP servers of e-AS2 that cannot be had here: the archive server
 * (jacars.* settings, used by ArchiveService) and the tracking server (tt.url, used by TTHandler).
 *
 * Run: java stubs/StandInServer.java <port> <folder>
 * Listens on 127.0.0.1:<port>, stores the body of each request it receives as a file
 * <n>.body in <folder>, answers 200 and prints "ready" on standard output once it listens.
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path folder = Paths.get(args[1]);
        Files.createDirectories(folder);
        AtomicInteger counter = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            int n = counter.incrementAndGet();
            // written under another name first, so a reader never sees half a body
            Path tmp = folder.resolve(n + ".tmp");
            Files.write(tmp, body);
            Files.move(tmp, folder.resolve(n + ".body"), StandardCopyOption.ATOMIC_MOVE);
            byte[] answer = "OK".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("ready");
        System.out.flush();
    }
}

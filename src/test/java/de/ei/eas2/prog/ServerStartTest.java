/*
 * Starts the shared test server and talks raw TCP to its ports. It checks that a GET gets an HTTP
 * 200 and that a PUT on the AS2 path is dropped without an answer and without a stored
 * transaction. It also checks that the config port greets a client with a request for a session
 * ID.
 */
package de.ei.eas2.prog;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import de.ei.eas2.TestServer;
import de.ei.eas2.db.Database;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketException;

import org.junit.jupiter.api.Test;

/** The server as eas2s.main starts it from the installation directory. */
class ServerStartTest {

    private static Socket connect(int port) throws Exception {
        Socket s = new Socket("127.0.0.1", port);
        // Reads time out after ten seconds, so a silent server fails the test instead of hanging
        // it.
        s.setSoTimeout(10000);
        return s;
    }

    private static String firstLine(Socket s) throws Exception {
        return new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8)).readLine();
    }

    @Test
    void startedServerAnswersGetRefusesPutAndListensForConfig() throws Exception {
        TestServer.start();
        try (Socket s = connect(TestServer.httpPort())) {
            s.getOutputStream().write("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes(UTF_8));
            String status = firstLine(s);
            // Either HTTP/1.0 or HTTP/1.1 is accepted, as long as the status is 200.
            assertTrue(status.startsWith("HTTP/1.") && status.contains(" 200"), status);
        }
        try (Socket s = connect(TestServer.httpPort())) {
            s.getOutputStream().write(("PUT /as2 HTTP/1.1\r\nMessage-ID: <put-start-test@x>\r\nAS2-From: A\r\nAS2-To: B\r\n"
                    + "Content-Length: 4\r\n\r\ndata").getBytes(UTF_8));
            int answer;
            try {
                // An orderly close returns -1 and a reset throws; both count as closed without an
                // answer.
                answer = s.getInputStream().read();
            } catch (SocketException reset) {
                answer = -1;
            }
            assertEquals(-1, answer, "connection closed without an answer");
        }
        assertNull(new Database().getTransactionFromMsgId("put-start-test@x", "R"));
        try (Socket s = connect(TestServer.configPort())) {
            // The config port speaks first, so its greeting can be read without sending anything.
            assertEquals("OK - NEED SESSION ID", firstLine(s));
        }
    }
}

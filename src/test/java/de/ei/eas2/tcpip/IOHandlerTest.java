/*
 * Drives IOHandler and DeEnveloper over a real loopback connection, with a plain Socket as the
 * client. connect accepts one connection, wraps the server side in an IOHandler and sends the
 * client's bytes, which stay buffered until the handler reads them. The shared client field holds
 * the other end, so answers can read back everything the server wrote once the handler is closed.
 * The cases cover fixed-length and chunked HTTP bodies, the size limit and a short SMTP session.
 */
package de.ei.eas2.tcpip;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import de.ei.eas2.as2.DeEnveloper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

/** IOHandler and DeEnveloper reading from a client on a real loopback connection. */
class IOHandlerTest {

    /** connects a client, sends its data and hands the server side to the test */
    private static Socket client;

    private static IOHandler connect(String clientData) throws IOException {
        // Port 0 picks a free port and the backlog is 1; closing the listening socket leaves the
        // accepted connection open.
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            client = new Socket(ss.getInetAddress(), ss.getLocalPort());
            // Client reads give up after five seconds instead of hanging the test.
            client.setSoTimeout(5000);
            IOHandler h = new IOHandler(ss.accept());
            client.getOutputStream().write(clientData.getBytes(UTF_8));
            return h;
        }
    }

    /** what the server wrote to the client, once the server side is closed */
    private static List<String> answers(IOHandler h) throws IOException {
        // The server side is closed first so that readAllBytes reaches end of stream; the output
        // is then split into lines on CRLF.
        h.close();
        byte[] all = client.getInputStream().readAllBytes();
        client.close();
        return Arrays.asList(new String(all, UTF_8).split("\r\n"));
    }

    private static String post(String headersAndBody) throws Exception {
        try (IOHandler h = connect("POST /as2 HTTP/1.1\r\nAS2-From: \"A\"\r\nContent-Type: text/plain\r\n" + headersAndBody)) {
            DeEnveloper d = new DeEnveloper(h);
            MimeMessage m = d.readMessage();
            // The quotes around the AS2-From value are kept in the header value.
            assertEquals("\"A\"", d.getHeaderValue("as2-from"));
            return (String) m.getContent();
        }
    }

    @Test
    void readsFixedLengthBody() throws Exception {
        assertEquals("hello", post("Content-Length: 5\r\n\r\nhello"));
    }

    @Test
    void readsChunkedBody() throws Exception {
        // The chunk sizes are hex 5 and 6, the ";ext=1" extension is ignored and the trailer after
        // the 0 chunk is consumed, giving "hello" plus " world".
        assertEquals("hello world", post("Transfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n6;ext=1\r\n world\r\n0\r\nX-Trailer: t\r\n\r\n"));
    }

    @Test
    void bodyPastMaximumSizeOverflowsWithAllDataReceived() throws Exception {
        System.setProperty("max.message.size", "10");
        try (IOHandler h = connect("0123456789abcdefghij")) {
            // With a limit of 10 and 20 bytes sent, the read overflows. The first buffer holds at
            // most the limit, and both buffers together must be a prefix of the sent data longer
            // than 10 bytes.
            IOHandler.ReadOverflowException e = assertThrows(IOHandler.ReadOverflowException.class, () -> h.readFile(20));
            assertTrue(e.getBuffer1().length <= 10);
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            all.write(e.getBuffer1());
            all.write(e.getBuffer2());
            assertTrue("0123456789abcdefghij".startsWith(all.toString(UTF_8)));
            assertTrue(all.size() > 10);
        } finally {
            // The property is cleared in finally so that later tests read bodies without the
            // 10-byte limit.
            System.clearProperty("max.message.size");
        }
    }

    @Test
    void readsSmtpSubsetWithResetDotStuffingAndTwoMessages() throws Exception {
        // The session is reset once after MAIL, then sends one dot-stuffed message and a second
        // message without a new HELO before QUIT.
        IOHandler h = connect("HELO client\r\nMAIL FROM:<a@x>\r\nRSET\r\n"
                + "HELO client\r\nMAIL FROM:<a@x>\r\nRCPT TO:<b@y>\r\nDATA\r\n"
                + "Subject: one\r\nContent-Type: text/plain\r\n\r\nline1\r\n..dotted\r\n.\r\n"
                + "MAIL FROM:<a@x>\r\nRCPT TO:<b@y>\r\nDATA\r\nSubject: two\r\n\r\nx\r\n.\r\nQUIT\r\n");
        DeEnveloper d = new DeEnveloper(h);
        // The first read ends at RSET and throws; the next read starts the session over.
        assertThrows(DeEnveloper.SmtpResetException.class, d::readSmtpMessage);
        MimeMessage first = d.readSmtpMessage();
        assertEquals("one", first.getSubject());
        // "..dotted" loses its leading dot, and the final "." line ends the data without becoming
        // part of it.
        assertEquals("line1\r\n.dotted\r\n", first.getContent());
        // A MAIL command already follows the first message, so another message is pending; after
        // the second, only QUIT is left.
        assertTrue(d.isMessagePending());
        assertEquals("two", d.readSmtpMessage().getSubject());
        assertFalse(d.isMessagePending());
        String ok = "250 OK";
        // Replies line up with the commands: greeting, then 250 for HELO, MAIL and RSET; a fresh
        // greeting after the reset; 250 for HELO, MAIL and RCPT, 354 for DATA and 250 at the end
        // of data. The second message gives 250, 250, 354, 250, and QUIT gets 221.
        assertEquals(List.of("220 e-AS2: SERVICE READY", ok, ok, ok,
                "220 e-AS2: SERVICE READY", ok, ok, ok, "354 SEND DATA", ok,
                ok, ok, "354 SEND DATA", ok, "221 e-AS2: SERVICE CLOSE"), answers(h));
    }
}

package de.ei.eas2.tcpip;

import de.ei.eas2.common.PropertyReader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes one TCP connection: CRLF text lines (UTF-8) and binary bodies. The read timeout is the
 * setting socket.timeout; a body larger than max.message.size ends in a ReadOverflowException.
 */
public class IOHandler implements AutoCloseable {
    private static final Logger logger = LoggerFactory.getLogger(IOHandler.class);
    private static final int BLOCK_SIZE = 8192;

    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;

    public IOHandler(Socket socket) throws IOException {
        this.socket = socket;
        socket.setSoTimeout(PropertyReader.getSocketTimeout());
        this.in = new BufferedInputStream(socket.getInputStream());
        this.out = new BufferedOutputStream(socket.getOutputStream());
    }

    /**
     * reads one line; the line end (LF or CRLF) is not returned
     *
     * @throws EOFException when the connection ends before the line starts
     */
    public String readString() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                if (line.size() == 0) {
                    throw new EOFException("connection closed by " + getRemoteAddress());
                }
                break;
            }
            line.write(b);
        }
        byte[] bytes = line.toByteArray();
        int len = bytes.length;
        if (len > 0 && bytes[len - 1] == '\r') {
            len--;
        }
        return new String(bytes, 0, len, StandardCharsets.UTF_8);
    }

    /**
     * reads a line holding a number
     */
    public int readInteger() throws IOException {
        String line = readString();
        try {
            return Integer.parseInt(line.trim());
        } catch (NumberFormatException e) {
            throw new IOException("number expected, got {" + line + "}");
        }
    }

    /**
     * reads exactly len bytes
     */
    public byte[] readFile(int len) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        readBytes(body, len);
        return body.toByteArray();
    }

    /**
     * reads until the other side closes the connection
     */
    public byte[] readFileUntilEOF() throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] block = new byte[BLOCK_SIZE];
        int n;
        while ((n = in.read(block)) >= 0) {
            append(body, block, n);
        }
        return body.toByteArray();
    }

    /**
     * reads a body in HTTP chunked transfer coding (chunks, the last chunk of size 0, trailer lines)
     */
    public byte[] readFileChunked() throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        while (true) {
            String sizeLine = readString();
            int size;
            try {
                size = Integer.parseInt(sizeLine.split(";", 2)[0].trim(), 16);
            } catch (NumberFormatException e) {
                throw new IOException("invalid chunk size {" + sizeLine + "}");
            }
            if (size == 0) {
                break;
            }
            readBytes(body, size);
            readString(); // CRLF after the chunk data
        }
        // trailer lines up to the empty line
        while (!readString().isEmpty()) {
            // trailers are not used
        }
        return body.toByteArray();
    }

    private void readBytes(ByteArrayOutputStream body, int len) throws IOException {
        byte[] block = new byte[BLOCK_SIZE];
        int left = len;
        while (left > 0) {
            int n = in.read(block, 0, Math.min(block.length, left));
            if (n < 0) {
                throw new EOFException("connection closed after " + (len - left) + " of " + len + " bytes");
            }
            append(body, block, n);
            left -= n;
        }
    }

    /**
     * adds a block to the body, unless the body would pass the maximum message size
     */
    private void append(ByteArrayOutputStream body, byte[] block, int n) throws ReadOverflowException {
        if ((long) body.size() + n > PropertyReader.getMaxMessageSize()) {
            byte[] last = new byte[n];
            System.arraycopy(block, 0, last, 0, n);
            throw new ReadOverflowException(body.toByteArray(), last);
        }
        body.write(block, 0, n);
    }

    /**
     * writes the text and CRLF
     */
    public void writeString(String s) throws IOException {
        out.write((s + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    public void writeFile(byte[] bb) throws IOException {
        out.write(bb);
        out.flush();
    }

    public boolean isSsl() {
        return socket instanceof SSLSocket;
    }

    public int getLocalPort() {
        return socket.getLocalPort();
    }

    public String getRemoteAddress() {
        return socket.getInetAddress() == null ? null : socket.getInetAddress().getHostAddress();
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            logger.debug("closing socket: {}", e.getMessage());
        }
    }

    /**
     * A body passed the maximum message size. buffer1 holds the bytes received before, buffer2 the bytes of
     * the block that passed the limit (empty when the thrower knows only one buffer).
     */
    public static class ReadOverflowException extends IOException {
        private final byte[] buffer1;
        private final byte[] buffer2;

        public ReadOverflowException(byte[] buffer1) {
            this(buffer1, new byte[0]);
        }

        public ReadOverflowException(byte[] buffer1, byte[] buffer2) {
            super("message larger than the maximum message size of " + PropertyReader.getMaxMessageSize() + " bytes");
            this.buffer1 = buffer1;
            this.buffer2 = buffer2;
        }

        public byte[] getBuffer1() {
            return buffer1;
        }

        public byte[] getBuffer2() {
            return buffer2;
        }
    }
}

package de.ei.eas2.common;

import de.ei.eas2.db.Partner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The raw bytes of one transfer (received or sent), written to the trace folder as
 * <timestamp>_<RECV|SEND>_<partner id>[_ERROR]_<n>.trc: the bytes as they went over the wire, so a
 * received message can be read again as a MIME message (msgdecrypt).
 */
public class IOTrace {

    private static final Logger logger = LoggerFactory.getLogger(IOTrace.class);

    public enum traceDirection {
        TRC_RECV, TRC_SEND
    }

    private final traceDirection direction;
    private byte[] data;
    private Partner partner;
    private boolean erroneous;

    public IOTrace(traceDirection direction) {
        this.direction = direction;
    }

    public void prepareTrace(MimeMessage message) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            message.writeTo(out);
            data = out.toByteArray();
        } catch (IOException | MessagingException e) {
            logger.warn("cannot trace message: {}", e.getMessage());
            data = out.toByteArray();
        }
    }

    /**
     * @param buffer2 may be null
     */
    public void prepareTrace(byte[] buffer1, byte[] buffer2) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (buffer1 != null) {
            out.writeBytes(buffer1);
        }
        if (buffer2 != null) {
            out.writeBytes(buffer2);
        }
        data = out.toByteArray();
    }

    public void attachPartner(Partner partner) {
        this.partner = partner;
    }

    public void setErrorState(boolean erroneous) {
        this.erroneous = erroneous;
    }

    /**
     * @return the traced bytes, null when nothing is traced
     */
    public byte[] getTraceData() {
        return data;
    }

    public void disposeTrace() {
        data = null;
    }

    /**
     * writes the traced bytes, if any; a failure is logged
     */
    public void writeTraceToFile() {
        if (data == null) {
            return;
        }
        String pid = partner != null && partner.getPid() != null ? partner.getPid().replaceAll("[^A-Za-z0-9._-]", "_") : "unknown";
        String name = Helper.genTimeStamp() + "_" + (direction == traceDirection.TRC_RECV ? "RECV" : "SEND") + "_" + pid
                + (erroneous ? "_ERROR" : "") + "_" + SequenceNumber.getNext() + ".trc";
        Path file = Paths.get(PropertyReader.getTraceDir()).resolve(name);
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, data);
        } catch (IOException e) {
            logger.error("cannot write IO trace {}: {}", file, e.getMessage());
        }
    }
}

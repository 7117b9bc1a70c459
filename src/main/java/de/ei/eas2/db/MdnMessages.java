/*
 * Serializes a JavaMail MIME message to its raw bytes and inserts them, with the time of storing,
 * as one row keyed by the transaction id, over a connection opened and closed within the call.
 */
package de.ei.eas2.db;

import de.ei.eas2.db.conn.ManagedConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

/**
 * Complete MDN messages, kept in table MDNMESSAGES for the transaction they answer.
 */
public class MdnMessages {

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private MdnMessages() {
    }

    /**
     * stores the complete MDN message for the transaction
     */
    public static void storeMdnMessage(long tid, MimeMessage mdn) {
        try (Connection con = ManagedConnection.getConnection();
                PreparedStatement ps = con.prepareStatement("INSERT INTO MDNMESSAGES (TID, TS, MESSAGE) VALUES (?, ?, ?)")) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The whole message, headers included, is buffered in memory before the insert.
            mdn.writeTo(bos);
            ps.setLong(1, tid);
            // The time is taken from the local clock at storing, not from the MDN itself.
            ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            ps.setBytes(3, bos.toByteArray());
            ps.executeUpdate();
        } catch (SQLException | IOException | MessagingException e) {
            // Statement and connection are already closed here; checked failures reach the caller
            // unchecked, with the transaction id in the message.
            throw new IllegalStateException("cannot store the MDN of transaction " + tid + ": " + e.getMessage(), e);
        }
    }
}

package de.ei.eas2.logging;

import de.ei.eas2.db.conn.ManagedConnection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A log4j appender that writes the log lines of a transaction (those with a transaction id in the
 * logging context, see {@link Logging}) to table LOG. Other lines are left to the other appenders.
 */
public class DatabaseLogger extends AppenderSkeleton {

    private static final int MAX_MESSAGE = 4000;

    private static volatile boolean forcedOff;

    /**
     * stops all database logging in this JVM (for programs that have no database of their own)
     */
    public static void forceDatabaseLoggingOff() {
        forcedOff = true;
    }

    @Override
    protected void append(LoggingEvent event) {
        if (forcedOff) {
            return;
        }
        Object tidValue = event.getMDC(Logging.TRANSACTION_ID);
        long tid;
        try {
            tid = tidValue == null ? 0 : Long.parseLong(tidValue.toString());
        } catch (NumberFormatException e) {
            tid = 0;
        }
        if (tid <= 0) {
            return;
        }
        Object docid = event.getMDC(Logging.DOC_ID);
        StringBuilder message = new StringBuilder(String.valueOf(event.getRenderedMessage()));
        String[] stack = event.getThrowableStrRep();
        if (stack != null && stack.length > 0) {
            message.append('\n').append(stack[0]);
        }
        try (Connection con = ManagedConnection.getConnection();
             PreparedStatement ps = con.prepareStatement(
                     "INSERT INTO LOG (TID, DOCID, TS, LOGLEVEL, LOGGER, MESSAGE) VALUES (?, ?, ?, ?, ?, ?)")) {
            ps.setLong(1, tid);
            ps.setString(2, docid == null ? null : docid.toString());
            ps.setTimestamp(3, new Timestamp(event.getTimeStamp()));
            ps.setString(4, event.getLevel().toString());
            ps.setString(5, event.getLoggerName());
            ps.setString(6, message.length() > MAX_MESSAGE ? message.substring(0, MAX_MESSAGE) : message.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            errorHandler.error("cannot write log line of transaction " + tid + " to the database", e, ErrorCode.WRITE_FAILURE);
        }
    }

    @Override
    public boolean requiresLayout() {
        return false;
    }

    @Override
    public void close() {
        closed = true;
    }
}

/*
 * Records per-partner results in PARTNERSTATUS through static synchronized methods; each opens a
 * ManagedConnection, reads the partner's row, inserting it on first sight, and updates it. For
 * transfer results, record compares the incident flag before and after the update to report
 * whether this transfer opened or closed an incident. SQL errors are logged and, for results,
 * turned into an IncidentStatus with both flags false and no status instead of being thrown.
 */
package de.ei.eas2.stats;

import de.ei.eas2.db.Transaction;
import de.ei.eas2.db.conn.ManagedConnection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the transfer statistics per partner in table PARTNERSTATUS: transfers received, and the
 * incident state: an error opens an incident, the next error-free transfer closes it. Transactions
 * without partner id are not recorded.
 */
public class PartnerStatusManager {

    private static final Logger logger = LoggerFactory.getLogger(PartnerStatusManager.class);

    private PartnerStatusManager() {
    }

    /**
     * synchronized on the class, like record's callers, so read-then-update sequences of this JVM
     * never interleave.
     */
    public static synchronized void recordIncomingTransfer(Transaction t, String remoteAddress, String remoteServerIdentification) {
        if (t == null || t.getPid() == null) {
            return;
        }
        try (Connection con = ManagedConnection.getConnection()) {
            // Ensures the row exists, so the UPDATE below always finds the partner.
            read(con, t.getPid());
            update(con, "UPDATE PARTNERSTATUS SET INCOMING = INCOMING + 1, LASTTID = ?, LASTREMOTEADDRESS = ?, LASTREMOTESERVER = ?, VERSION = VERSION + 1 WHERE PID = ?",
                    t.getId(), remoteAddress, remoteServerIdentification, t.getPid());
        } catch (SQLException e) {
            logger.error("cannot record incoming transfer of partner {}: {}", t.getPid(), e.getMessage());
        }
    }

    public static synchronized IncidentStatus recordErrorFreeTransfer(Transaction t) {
        return record(t, false);
    }

    public static synchronized IncidentStatus recordTransactionError(Transaction t) {
        return record(t, true);
    }

    private static IncidentStatus record(Transaction t, boolean error) {
        if (t == null || t.getPid() == null) {
            return new IncidentStatus(false, false, null);
        }
        try (Connection con = ManagedConnection.getConnection()) {
            // Taken before the update; comparing it with this call's outcome decides the flags
            // returned.
            boolean wasIncident = read(con, t.getPid()).isIncident();
            Timestamp now = new Timestamp(System.currentTimeMillis());
            if (error) {
                update(con, "UPDATE PARTNERSTATUS SET ERRORS = ERRORS + 1, INCIDENT = 1, LASTERRORTS = ?, LASTTID = ?, VERSION = VERSION + 1 WHERE PID = ?",
                        now, t.getId(), t.getPid());
            } else {
                // An error-free transfer zeroes the error count and closes any incident.
                update(con, "UPDATE PARTNERSTATUS SET ERRORS = 0, INCIDENT = 0, LASTOKTS = ?, LASTTID = ?, VERSION = VERSION + 1 WHERE PID = ?",
                        now, t.getId(), t.getPid());
            }
            // Read again so the returned status shows the values stored by the update.
            PartnerStatus status = read(con, t.getPid());
            if (error && !wasIncident) {
                logger.warn("new incident for partner {}", t.getPid());
            } else if (!error && wasIncident) {
                logger.info("partner {} recovered from incident", t.getPid());
            }
            // Open incident plus error gives false, false; no incident plus error gives true,
            // false; open incident plus an error-free transfer gives false, true.
            return new IncidentStatus(error && !wasIncident, !error && wasIncident, status);
        } catch (SQLException e) {
            logger.error("cannot record transfer result of partner {}: {}", t.getPid(), e.getMessage());
            return new IncidentStatus(false, false, null);
        }
    }

    /**
     * the partner's row, inserted when missing
     */
    private static PartnerStatus read(Connection con, String pid) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("SELECT INCOMING, ERRORS, INCIDENT, LASTERRORTS, LASTOKTS FROM PARTNERSTATUS WHERE PID = ?")) {
            ps.setString(1, pid);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return new PartnerStatus(pid, rs.getLong(1), rs.getInt(2), rs.getInt(3) != 0, rs.getTimestamp(4), rs.getTimestamp(5));
                }
            }
        }
        // Inserts only PID; the returned snapshot holds zeros, false and nulls whatever defaults
        // the table applies.
        update(con, "INSERT INTO PARTNERSTATUS (PID) VALUES (?)", pid);
        return new PartnerStatus(pid, 0, 0, false, null, null);
    }

    private static void update(Connection con, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // A null value is bound as an SQL NULL of type VARCHAR; other values go through
                // setObject, at positions counted from 1.
                if (params[i] == null) {
                    ps.setNull(i + 1, Types.VARCHAR);
                } else {
                    ps.setObject(i + 1, params[i]);
                }
            }
            ps.executeUpdate();
        }
    }
}

/*
 * Holds an immutable snapshot of one partner's row as PartnerStatusManager read it; inside the
 * package only the incident flag is used, and toString renders all fields for logging.
 */
package de.ei.eas2.stats;

import java.sql.Timestamp;

/**
 * The transfer statistics of one partner (a row of PARTNERSTATUS).
 */
public class PartnerStatus {

    private final String pid;
    private final long incoming;
    /**
     * Reset to 0 by an error-free transfer, so it counts errors since the last one.
     */
    private final int errors;
    private final boolean incident;
    /**
     * Either timestamp is null for a partner with no such transfer yet and then prints as "null".
     */
    private final Timestamp lastErrorTs;
    private final Timestamp lastOkTs;

    PartnerStatus(String pid, long incoming, int errors, boolean incident, Timestamp lastErrorTs, Timestamp lastOkTs) {
        this.pid = pid;
        this.incoming = incoming;
        this.errors = errors;
        this.incident = incident;
        this.lastErrorTs = lastErrorTs;
        this.lastOkTs = lastOkTs;
    }

    boolean isIncident() {
        return incident;
    }

    @Override
    public String toString() {
        return "partner " + pid + ": " + (incident ? "incident open" : "no incident") + ", errors since last error-free transfer: "
                + errors + ", last error: " + lastErrorTs + ", last error-free transfer: " + lastOkTs
                + ", transfers received: " + incoming;
    }
}

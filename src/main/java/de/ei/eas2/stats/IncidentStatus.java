package de.ei.eas2.stats;

/**
 * What a recorded transfer did to the partner's incident: opened one, closed one, or neither.
 */
public class IncidentStatus {

    private final boolean newIncident;
    private final boolean recoveredFromIncident;
    private final PartnerStatus partnerStatus;

    IncidentStatus(boolean newIncident, boolean recoveredFromIncident, PartnerStatus partnerStatus) {
        this.newIncident = newIncident;
        this.recoveredFromIncident = recoveredFromIncident;
        this.partnerStatus = partnerStatus;
    }

    public boolean isNewIncident() {
        return newIncident;
    }

    public boolean hasRecoveredFromIncident() {
        return recoveredFromIncident;
    }

    /**
     * @return the partner's status after the transfer, null when the transaction names no partner
     */
    public PartnerStatus getPartnerStatus() {
        return partnerStatus;
    }
}

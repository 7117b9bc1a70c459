package de.ei.eas2.db;

import org.springframework.stereotype.Repository;

/**
 * Partner rows for the REST services.
 */
@Repository
public class PartnerJDBCRepositoryImpl {

    /**
     * @throws PartnerDoesNotExistException when no partner has this id
     */
    public Partner getPartner(String pid) {
        Partner p = new Database().getPartner(pid);
        if (p == null) {
            throw new PartnerDoesNotExistException(pid);
        }
        return p;
    }

    public static class PartnerDoesNotExistException extends RuntimeException {
        public PartnerDoesNotExistException(String pid) {
            super("Partner does not exist: " + pid);
        }
    }
}

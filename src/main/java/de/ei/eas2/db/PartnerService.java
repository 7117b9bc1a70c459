package de.ei.eas2.db;

import org.springframework.stereotype.Service;

/**
 * Partner lookups for the REST services.
 */
@Service
public class PartnerService {

    private final PartnerJDBCRepositoryImpl repository;

    public PartnerService(PartnerJDBCRepositoryImpl repository) {
        this.repository = repository;
    }

    /**
     * @throws PartnerJDBCRepositoryImpl.PartnerDoesNotExistException for an unknown partner id
     */
    public Partner getPartnerRequired(String pid) {
        return repository.getPartner(pid);
    }
}

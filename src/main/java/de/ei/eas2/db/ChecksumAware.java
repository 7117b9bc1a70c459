package de.ei.eas2.db;

/**
 * A row that keeps the checksum of a saved file.
 */
public interface ChecksumAware {

    void setChecksumAlgorithm(String checksumAlgorithm);

    void setChecksumDigest(String checksumDigest);
}

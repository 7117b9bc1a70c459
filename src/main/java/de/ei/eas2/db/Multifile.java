/*
 * Plain data holder for one file of a transaction: its own id, the owning transaction id (tid),
 * its names, content type and id, size and checksum, read and written only through accessors with
 * no validation.
 */
package de.ei.eas2.db;

import java.nio.file.Path;

/**
 * One file of a transaction that carried several files (table MULTIFILE).
 */
public class Multifile extends DbObject implements ChecksumAware {

    /**
     * Id of this row itself; tid is the link to the transaction the file belongs to.
     */
    private long id;
    private long tid;
    private String name;
    private String as2name;
    private String contType;
    private String contId;
    /**
     * A long, so sizes beyond the int range of about 2.1 billion bytes still fit.
     */
    private long size;
    private String checksumAlgorithm;
    private String checksumDigest;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTid() {
        return tid;
    }

    public void setTid(long tid) {
        this.tid = tid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAs2name() {
        return as2name;
    }

    public void setAs2name(String as2name) {
        this.as2name = as2name;
    }

    public String getContType() {
        return contType;
    }

    public void setContType(String contType) {
        this.contType = contType;
    }

    public String getContId() {
        return contId;
    }

    public void setContId(String contId) {
        this.contId = contId;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getChecksumAlgorithm() {
        return checksumAlgorithm;
    }

    public void setChecksumAlgorithm(String checksumAlgorithm) {
        this.checksumAlgorithm = checksumAlgorithm;
    }

    public String getChecksumDigest() {
        return checksumDigest;
    }

    public void setChecksumDigest(String checksumDigest) {
        this.checksumDigest = checksumDigest;
    }

    /**
     * Stores the path's string form and keeps null as null instead of the text "null". A literal
     * null passed to setName does not compile, because it matches both overloads; cast it to
     * String or Path.
     */
    public void setName(Path name) {
        this.name = name == null ? null : name.toString();
    }

}

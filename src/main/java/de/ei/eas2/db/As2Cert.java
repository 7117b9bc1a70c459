/*
 * Holds one AS2CERT row, the keystore bytes with its alias, name and flag columns. Each field maps
 * to the column of the same name in upper case through DbObject's reflective field list. Renaming,
 * adding or removing a field therefore changes the SQL that Database builds and the text record.
 */
package de.ei.eas2.db;

/**
 * A certificate, or a key with its certificate, stored as a one-entry JKS keystore (table AS2CERT).
 */
public class As2Cert extends DbObject {

    private String alias;
    private String name;
    private int priv;
    private int dflt1;
    private int dflt2;
    /**
     * Kept as bytes; the text record writes them as base64.
     */
    private byte[] keyStore;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPriv(int priv) {
        this.priv = priv;
    }

    public int getDflt1() {
        return dflt1;
    }

    public void setDflt1(int dflt1) {
        this.dflt1 = dflt1;
    }

    public int getDflt2() {
        return dflt2;
    }

    public void setDflt2(int dflt2) {
        this.dflt2 = dflt2;
    }

    public void setKeyStore(byte[] keyStore) {
        this.keyStore = keyStore;
    }
}

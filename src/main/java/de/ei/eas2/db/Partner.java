/*
 * Holds one partner profile as fields with accessors: identities, HTTP or mail connection data,
 * acknowledgement and retry settings, crypto flags, certificate aliases and an interface root
 * folder. Int fields serve as flags or codes, and the three methods at the end turn encrypt, sign
 * and enabled into booleans. Transaction.setInterfaceUsage reads interfaceRoot to choose between
 * the primary and the secondary interface. The class does no validation, so any int value can be
 * stored in the coded fields.
 */
package de.ei.eas2.db;

/**
 * A partner profile (table PARTNER): the relation between our AS2 id (MYID) and the partner's (HISID).
 *
 * enabled: 0 disabled, 1 enabled, 2 sending only, 3 enabled for receiving only; ackmode: 0 none, 1 sync MDN,
 * 2 async MDN, 3 ACK only. hisCert/hisCert2 name the partner's certificate aliases, myCert our private key alias.
 */
public class Partner extends DbObject {

    private String pid;
    private String myid;
    private String hisid;
    private String master;
    private String custNo;
    /**
     * Starts at 1, so a freshly constructed profile accepts both directions and
     * isReceiveDisabled() returns false; every other int field starts at Java's default 0.
     */
    private int enabled = 1;
    /**
     * Kept apart from enabled: isReceiveDisabled reads only enabled, so this flag does not affect
     * its result.
     */
    private int stopReceiving;
    private int smtp;
    private int purehttp;
    private String server;
    private int portno;
    private String uri;
    private String httpuser;
    private String httppasswd;
    private String mailsrv;
    private int ackmode;
    private int autoack;
    private int mdntimeout;
    private String retryPattern;
    private String stl;
    private String forward;
    private int encrypt;
    private String cipher;
    private int sign;
    private String signAlgo;
    private int compress;
    private String hisCert;
    private String hisCert2;
    private String myCert;
    /**
     * Null or empty means the transaction uses the global root (primary interface); any other
     * value, even only blanks, counts as the partner's own root when Transaction.setInterfaceUsage
     * reads it.
     */
    private String interfaceRoot;

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getMyid() {
        return myid;
    }

    public void setMyid(String myid) {
        this.myid = myid;
    }

    public String getHisid() {
        return hisid;
    }

    public void setHisid(String hisid) {
        this.hisid = hisid;
    }

    public String getMaster() {
        return master;
    }

    public void setMaster(String master) {
        this.master = master;
    }

    public String getCustNo() {
        return custNo;
    }

    public void setCustNo(String custNo) {
        this.custNo = custNo;
    }

    public int getEnabled() {
        return enabled;
    }

    public void setEnabled(int enabled) {
        this.enabled = enabled;
    }

    public int getStopReceiving() {
        return stopReceiving;
    }

    public void setStopReceiving(int stopReceiving) {
        this.stopReceiving = stopReceiving;
    }

    public int getSmtp() {
        return smtp;
    }

    public void setSmtp(int smtp) {
        this.smtp = smtp;
    }

    public int getPurehttp() {
        return purehttp;
    }

    public void setPurehttp(int purehttp) {
        this.purehttp = purehttp;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public int getPortno() {
        return portno;
    }

    public void setPortno(int portno) {
        this.portno = portno;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getHttpuser() {
        return httpuser;
    }

    public void setHttpuser(String httpuser) {
        this.httpuser = httpuser;
    }

    public String getHttppasswd() {
        return httppasswd;
    }

    public void setHttppasswd(String httppasswd) {
        this.httppasswd = httppasswd;
    }

    public String getMailsrv() {
        return mailsrv;
    }

    public void setMailsrv(String mailsrv) {
        this.mailsrv = mailsrv;
    }

    public int getAckmode() {
        return ackmode;
    }

    public void setAckmode(int ackmode) {
        this.ackmode = ackmode;
    }

    public int getAutoack() {
        return autoack;
    }

    public void setAutoack(int autoack) {
        this.autoack = autoack;
    }

    public int getMdntimeout() {
        return mdntimeout;
    }

    public void setMdntimeout(int mdntimeout) {
        this.mdntimeout = mdntimeout;
    }

    public String getRetryPattern() {
        return retryPattern;
    }

    public void setRetryPattern(String retryPattern) {
        this.retryPattern = retryPattern;
    }

    public String getStl() {
        return stl;
    }

    public void setStl(String stl) {
        this.stl = stl;
    }

    public String getForward() {
        return forward;
    }

    public void setForward(String forward) {
        this.forward = forward;
    }

    public int getEncrypt() {
        return encrypt;
    }

    public void setEncrypt(int encrypt) {
        this.encrypt = encrypt;
    }

    public String getCipher() {
        return cipher;
    }

    public int getSign() {
        return sign;
    }

    public void setSign(int sign) {
        this.sign = sign;
    }

    public String getSignAlgo() {
        return signAlgo;
    }

    public int getCompress() {
        return compress;
    }

    public void setCompress(int compress) {
        this.compress = compress;
    }

    public String getHisCert() {
        return hisCert;
    }

    public void setHisCert(String hisCert) {
        this.hisCert = hisCert;
    }

    public String getHisCert2() {
        return hisCert2;
    }

    public String getMyCert() {
        return myCert;
    }

    public void setMyCert(String myCert) {
        this.myCert = myCert;
    }

    public String getInterfaceRoot() {
        return interfaceRoot;
    }

    public void setInterfaceRoot(String interfaceRoot) {
        this.interfaceRoot = interfaceRoot;
    }

    /**
     * Any nonzero value counts as on, so 2 or -1 enable encryption just as 1 does.
     */
    public boolean isEncrypt() {
        return encrypt != 0;
    }

    /**
     * Same rule as isEncrypt: every nonzero value turns signing on.
     */
    public boolean isSign() {
        return sign != 0;
    }

    /**
     * receiving is allowed for enabled 1 and 3 only
     */
    public boolean isReceiveDisabled() {
        // Worked cases: enabled 0 gives true, 1 gives false, 2 (sending only) gives true, 3 gives
        // false; any value outside 0..3, such as 4 or -1, also counts as disabled.
        return !(enabled == 1 || enabled == 3);
    }

}

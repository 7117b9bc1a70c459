/*
 * Holds one transfer as mutable fields: its identity (id, dir, msgid, docid), partner ids,
 * connection fields that mirror those of Partner, processing state (status, error, done,
 * inprocess, retries), MDN tracking, interface usage flags and checksum. Beyond plain accessors it
 * derives the interface flags from a Partner in setInterfaceUsage and moves itself into the
 * stopped state in doAutoStop. It also hands out one monitor object shared by the whole JVM for
 * code that writes received transactions. Nothing here touches the database; callers fill the
 * fields and read them back.
 */
package de.ei.eas2.db;

import java.nio.file.Path;

/**
 * One transfer (table TRANSACTIONS), dir "S" sent or "R" received. Status codes: see schema.sql.
 */
public class Transaction extends DbObject implements ChecksumAware {

    /**
     * Stays 0 until setId is called, since long fields default to 0.
     */
    private long id;
    private String dir;
    private String msgid;
    private String docid;
    private String orgDocid;
    private String ttId;
    private String pid;
    private String myid;
    private String hisid;
    private String forward;
    /**
     * A Long wrapper, unlike the other ids, so it can be null when no server is assigned.
     */
    private Long serverId;
    /**
     * Like every int field here, status, error, done and inprocess start at 0 on a new object.
     */
    private int status;
    private int error;
    private int done;
    private int inprocess;
    private int retries;
    private int errorHandling;
    private String descr;
    private String subject;
    private String name;
    private String as2Name;
    private String contType;
    private long size;
    private int multifile;
    private String mic;
    private String micalg;
    private int signmdn;
    private int mdnssl;
    private int mdntimeout;
    private int mdndone;
    private int mdnerror;
    private int requestdr;
    private String server;
    private int portno;
    private String uri;
    private String httpuser;
    private String httppasswd;
    private String mailsrv;
    private String retryPattern;
    private int smtp;
    private int pureHttp;
    private int directTransfer;
    private int dryrun;
    private String m_ccadr;
    private String m_bccadr;
    private String m_reply;
    private String interfaceRoot;
    /**
     * No method of this class writes the four REST usage flags, so on a new object they read 0;
     * the primary and secondary flags change only in setInterfaceUsage.
     */
    private int primaryInterfaceUsed;
    private int secondaryInterfaceUsed;
    private int primaryRestInterfaceUsed;
    private int secondaryRestInterfaceUsed;
    private int tertiaryRestInterfaceUsed;
    private int quaternaryRestInterfaceUsed;
    private String checksumAlgorithm;
    private String checksumDigest;
    /**
     * Kept as 0 or 1; it is written only through the boolean setter below and has no getter in
     * this class.
     */
    private int duplicateMessageId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public String getMsgid() {
        return msgid;
    }

    public void setMsgid(String msgid) {
        this.msgid = msgid;
    }

    public String getDocid() {
        return docid;
    }

    public void setDocid(String docid) {
        this.docid = docid;
    }

    public String getOrgDocid() {
        return orgDocid;
    }

    public void setOrgDocid(String orgDocid) {
        this.orgDocid = orgDocid;
    }

    public String getTtId() {
        return ttId;
    }

    public void setTtId(String ttId) {
        this.ttId = ttId;
    }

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

    public String getForward() {
        return forward;
    }

    public void setForward(String forward) {
        this.forward = forward;
    }

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    public int getDone() {
        return done;
    }

    public void setDone(int done) {
        this.done = done;
    }

    public int getInprocess() {
        return inprocess;
    }

    public void setInprocess(int inprocess) {
        this.inprocess = inprocess;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public int getErrorHandling() {
        return errorHandling;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAs2Name() {
        return as2Name;
    }

    public void setAs2Name(String as2Name) {
        this.as2Name = as2Name;
    }

    public String getContType() {
        return contType;
    }

    public void setContType(String contType) {
        this.contType = contType;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getMultifile() {
        return multifile;
    }

    public void setMultifile(int multifile) {
        this.multifile = multifile;
    }

    public String getMic() {
        return mic;
    }

    public void setMic(String mic) {
        this.mic = mic;
    }

    public String getMicalg() {
        return micalg;
    }

    public void setMicalg(String micalg) {
        this.micalg = micalg;
    }

    public int getSignmdn() {
        return signmdn;
    }

    public void setSignmdn(int signmdn) {
        this.signmdn = signmdn;
    }

    public void setMdnssl(int mdnssl) {
        this.mdnssl = mdnssl;
    }

    public int getMdntimeout() {
        return mdntimeout;
    }

    public void setMdntimeout(int mdntimeout) {
        this.mdntimeout = mdntimeout;
    }

    public int getMdndone() {
        return mdndone;
    }

    public void setMdndone(int mdndone) {
        this.mdndone = mdndone;
    }

    public int getMdnerror() {
        return mdnerror;
    }

    public void setMdnerror(int mdnerror) {
        this.mdnerror = mdnerror;
    }

    public int getRequestdr() {
        return requestdr;
    }

    public void setRequestdr(int requestdr) {
        this.requestdr = requestdr;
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

    public String getRetryPattern() {
        return retryPattern;
    }

    public void setRetryPattern(String retryPattern) {
        this.retryPattern = retryPattern;
    }

    public int getSmtp() {
        return smtp;
    }

    public void setSmtp(int smtp) {
        this.smtp = smtp;
    }

    public int getPureHttp() {
        return pureHttp;
    }

    public void setPureHttp(int pureHttp) {
        this.pureHttp = pureHttp;
    }

    public int getDirectTransfer() {
        return directTransfer;
    }

    public int getDryrun() {
        return dryrun;
    }

    public void setDryrun(int dryrun) {
        this.dryrun = dryrun;
    }

    public String getM_ccadr() {
        return m_ccadr;
    }

    public void setM_ccadr(String m_ccadr) {
        this.m_ccadr = m_ccadr;
    }

    public String getM_bccadr() {
        return m_bccadr;
    }

    public void setM_bccadr(String m_bccadr) {
        this.m_bccadr = m_bccadr;
    }

    public String getM_reply() {
        return m_reply;
    }

    public void setM_reply(String m_reply) {
        this.m_reply = m_reply;
    }

    public String getInterfaceRoot() {
        return interfaceRoot;
    }

    public void setInterfaceRoot(String interfaceRoot) {
        this.interfaceRoot = interfaceRoot;
    }

    public int getPrimaryInterfaceUsed() {
        return primaryInterfaceUsed;
    }

    public int getSecondaryInterfaceUsed() {
        return secondaryInterfaceUsed;
    }

    public int getPrimaryRestInterfaceUsed() {
        return primaryRestInterfaceUsed;
    }

    public int getSecondaryRestInterfaceUsed() {
        return secondaryRestInterfaceUsed;
    }

    public int getTertiaryRestInterfaceUsed() {
        return tertiaryRestInterfaceUsed;
    }

    public int getQuaternaryRestInterfaceUsed() {
        return quaternaryRestInterfaceUsed;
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

    /** status of a sending transaction held back by retry pattern "-" until a fetch request releases it */
    public static final int STATUS_FROZEN = 9;

    /**
     * One static monitor object, shared by every Transaction and every thread in this JVM; being
     * private and final, it cannot be swapped, so all synchronized blocks on it exclude each
     * other. It gives no exclusion across separate processes.
     */
    private static final Object globalTransactionLock = new Object();

    /**
     * held while a received transaction is written and its files are saved
     */
    public static Object getGlobalTransactionLock() {
        // Returns the same object on every call; callers synchronize on it instead of on a
        // Transaction instance.
        return globalTransactionLock;
    }

    /**
     * Stores the path's string form and keeps null as null. A literal null passed to setName does
     * not compile, because it matches both the String and the Path overload.
     */
    public void setName(Path name) {
        this.name = name == null ? null : name.toString();
    }

    public void setDuplicateMessageId(boolean duplicate) {
        this.duplicateMessageId = duplicate ? 1 : 0;
    }

    /**
     * marks which interface root the files of this transaction use: the partner's own root is the
     * secondary interface, the global one the primary
     */
    public void setInterfaceUsage(Partner p) {
        // Worked cases: a null partner or a null or empty interfaceRoot gives secondary = false;
        // interfaceRoot "/data/p1" gives true, and a string of only blanks also counts as nonempty
        // and gives true.
        boolean secondary = p != null && p.getInterfaceRoot() != null && !p.getInterfaceRoot().isEmpty();
        // Exactly one of the two flags is 1 after the call; the four REST flags are left
        // unchanged.
        primaryInterfaceUsed = secondary ? 0 : 1;
        secondaryInterfaceUsed = secondary ? 1 : 0;
    }

    /**
     * stops an erroneous transaction (status 5), so it is neither retried nor sent again
     */
    public void doAutoStop() {
        // Along with the status, done is set to 1 and inprocess cleared; error, retries and the
        // MDN fields keep their values.
        status = 5;
        done = 1;
        inprocess = 0;
        // Worked cases: descr null or "" becomes "LOCAL: transaction auto-stopped"; descr
        // "timeout" becomes "timeout<br>LOCAL: transaction auto-stopped". Nothing checks for an
        // earlier note, so a second call appends the text once more.
        descr = (descr == null || descr.isEmpty() ? "" : descr + "<br>") + "LOCAL: transaction auto-stopped";
    }

}

/*
 * Exercises Database against a private Derby database: duplicate message IDs per direction, status
 * refresh, partner lookup with the "*" wildcard, unique document numbers under concurrency, the
 * text form of records and raw WHERE clauses. Every test writes to the same database through the
 * one static Database, so the tests use distinct IDs and aliases and assert only on their own rows
 * or on lower bounds.
 */
package de.ei.eas2.db;

import static org.junit.jupiter.api.Assertions.*;

import de.ei.eas2.db.conn.ManagedConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs on a database of its own in the working directory; the path override is taken back
 * afterwards, so the other test classes keep the database of their settings.
 */
class DatabaseTest {

    /**
     * The time suffix gives each run a database directory that no earlier run has used.
     */
    private static final String PATH = "dbtest-" + System.nanoTime();
    private static Database db;

    @BeforeAll
    static void open() {
        // The override must come before the Database is created, so that its connections open at
        // this path.
        ManagedConnection.overRideDatabasePath(PATH);
        db = new Database();
    }

    @AfterAll
    static void restore() {
        ManagedConnection.overRideDatabasePath(null);
    }

    @Test
    void secondMessageIdInSameDirectionIsDuplicate() {
        Transaction first = transaction("R", "<dup@test>");
        db.writeTransaction(first);
        assertTrue(first.getId() > 0);
        // Storing the same message ID in the same direction is rejected, while the "S" copy below
        // is stored as a separate row.
        assertThrows(DuplicateKeyException.class, () -> db.writeTransaction(transaction("R", "<dup@test>")));
        Transaction sent = transaction("S", "<dup@test>");
        db.writeTransaction(sent);
        assertNotEquals(first.getId(), sent.getId());
        // A lookup by message ID and direction returns the received row even though a sent row
        // with the same ID exists.
        assertEquals(first.getId(), db.getTransactionFromMsgId("<dup@test>", "R").getId());
    }

    @Test
    void statusInfoIsRefreshedFromTheRow() {
        Transaction t = transaction("S", "<status@test>");
        t.setSubject("kept");
        db.writeTransaction(t);
        // A separate copy is updated so that t itself still holds its old values until
        // updateStatusInfo reloads them.
        Transaction other = db.getTransaction(t.getId());
        other.setStatus(3);
        other.setMdndone(1);
        other.setDescr("MDN processed");
        db.updateTransaction(other);
        db.updateStatusInfo(t);
        assertEquals(3, t.getStatus());
        assertEquals(1, t.getMdndone());
        assertEquals("MDN processed", t.getDescr());
        // The subject must survive the refresh unchanged.
        assertEquals("kept", t.getSubject());
    }

    @Test
    void partnerLookupByIdPairAndWorldWildcard() throws Exception {
        partner("DBT-EXACT", "DBT-ME", "DBT-YOU");
        partner("DBT-WORLD", "DBT-ME", "*");
        // An exact ID pair is found whether or not the wildcard flag is set.
        assertEquals("DBT-EXACT", db.getPartner("DBT-ME", "DBT-YOU", false).getPid());
        assertEquals("DBT-EXACT", db.getPartner("DBT-ME", "DBT-YOU", true).getPid());
        assertNull(db.getPartner("DBT-ME", "DBT-OTHER", false));
        // An unknown partner ID falls back to the "*" partner only when the flag is true.
        assertEquals("DBT-WORLD", db.getPartner("DBT-ME", "DBT-OTHER", true).getPid());
        // The wildcard applies only to the partner's ID, so an unknown local ID finds nothing.
        assertNull(db.getPartner("DBT-NOBODY", "DBT-YOU", true));
    }

    @Test
    void docIdsOfOneServerNeverRepeat() throws Exception {
        As2Server server = db.createOrGetServer("127.0.0.1", 4711);
        // Asking again for the same host and port returns the existing server row instead of a new
        // one.
        assertEquals(server.getId(), db.createOrGetServer("127.0.0.1", 4711).getId());
        Long id = server.getId().orElseThrow();
        Set<String> ids = ConcurrentHashMap.newKeySet();
        List<Thread> threads = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            Thread th = new Thread(() -> {
                for (int j = 0; j < 10; j++) {
                    ids.add(db.getNextDocId(id));
                }
            });
            threads.add(th);
            th.start();
        }
        for (Thread th : threads) {
            th.join();
        }
        // 4 threads times 10 calls gives 40 calls, and the set keeps duplicates only once, so 40
        // entries means no number repeated.
        assertEquals(40, ids.size());
        assertTrue(ids.stream().allMatch(d -> d.matches("D\\d+")), ids.toString());
    }

    @Test
    void recordsReadBackIntoEqualObjects() throws Exception {
        Partner p = partner("DBT-REC", "DBT-A", "DBT-B");
        // The backslash, tab and newline check that saveObject's text survives loadObject
        // unchanged.
        p.setUri("/as2\\in\tbox\nline");
        p.setRetryPattern("-");
        Partner pr = new Partner();
        pr.loadObject(p.saveObject());
        assertFieldsEqual(p, pr);

        As2Cert c = cert("dbt-rec", 1, 0);
        As2Cert cr = new As2Cert();
        cr.loadObject(c.saveObject());
        assertFieldsEqual(c, cr);

        // An unknown field name in the text makes loading fail instead of being skipped.
        assertThrows(DbObject.LoadObjectException.class, () -> new Partner().loadObject("NOSUCHFIELD=1"));
    }

    @Test
    void givenWhereConditionsAreUsedAsGiven() throws Exception {
        cert("dbt-d1", 1, 0);
        cert("dbt-d2", 0, 1);
        cert("dbt-none", 0, 0);
        try (Database.As2CertIterator it = db.selectCerts("1 = 1")) {
            // Only a lower bound is checked, since other tests add certificates to the same table.
            assertTrue(it.getSize() >= 3);
        }
        List<String> defaults = new ArrayList<>();
        try (Database.As2CertIterator it = db.selectCerts("DFLT1 = 1 or DFLT2 = 1")) {
            // next returns null after the last row.
            for (As2Cert c; (c = it.next()) != null; ) {
                defaults.add(c.getAlias());
            }
            assertEquals(defaults.size(), it.getSize());
        }
        assertTrue(defaults.containsAll(List.of("dbt-d1", "dbt-d2")));
        assertFalse(defaults.contains("dbt-none"));
        // The stored keystore bytes are {dflt1, dflt2}, so dbt-d1 reads back as {1, 0}.
        assertArrayEquals(new byte[] { 1, 0 }, db.getAs2KeyStore4Alias("dbt-d1"));
        assertNull(db.getAs2KeyStore4Alias("dbt-unknown"));

        partner("DBT-COND", "DBT-C1", "DBT-C2'x");
        // The condition is passed through unchanged, so the quote in the partner ID must be
        // doubled here in SQL style.
        List<Partner> found = db.selectPartners("MYID = 'DBT-C1' and HISID = 'DBT-C2''x'");
        assertEquals(1, found.size());
        assertEquals("DBT-COND", found.get(0).getPid());
    }

    private static Transaction transaction(String dir, String msgid) {
        Transaction t = new Transaction();
        t.setDir(dir);
        t.setMsgid(msgid);
        t.setDone(1); // the running server's sender leaves done transactions alone
        return t;
    }

    private static Partner partner(String pid, String myid, String hisid) throws Exception {
        Partner p = new Partner();
        p.setPid(pid);
        p.setMyid(myid);
        p.setHisid(hisid);
        db.updPartner(p);
        return p;
    }

    private static As2Cert cert(String alias, int dflt1, int dflt2) throws Exception {
        As2Cert c = new As2Cert();
        c.setAlias(alias);
        c.setName("CN=" + alias);
        c.setDflt1(dflt1);
        c.setDflt2(dflt2);
        // The keystore bytes copy the two default flags, which lets getAs2KeyStore4Alias be
        // checked against a known value.
        c.setKeyStore(new byte[] { (byte) dflt1, (byte) dflt2 });
        db.addAs2Cert(c);
        return c;
    }

    private static void assertFieldsEqual(DbObject expected, DbObject actual) {
        // Every field reported by DbObject.fields is compared; byte arrays are compared by
        // content, since equals would compare identity.
        for (var f : DbObject.fields(expected.getClass())) {
            Object e = DbObject.get(f, expected);
            Object a = DbObject.get(f, actual);
            if (e instanceof byte[]) {
                assertArrayEquals((byte[]) e, (byte[]) a, f.getName());
            } else {
                assertEquals(e, a, f.getName());
            }
        }
    }
}

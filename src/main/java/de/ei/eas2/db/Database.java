/*
 * Maps row classes to tables by reflection. A field's name in upper case is its column name: read
 * fills the fields that have a matching column, and insert and update build their column lists
 * from DbObject.fields. Every public method opens its own connection and closes it before
 * returning, except the two iterators, which keep theirs open until close. Writes keep the VERSION
 * column: insert stores 1, and update stores the object's version plus one and copies that back to
 * the object only when a row changed. createOrGetServer runs its lookup and insert under one
 * static lock, and getNextDocId raises and reads its counter in one transaction.
 */
package de.ei.eas2.db;

import de.ei.eas2.db.conn.ManagedConnection;

import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Access to the database: partners, transactions, their files, certificates and server rows. Each
 * call opens its own connection through {@link ManagedConnection}. Values always go in as
 * parameters; only the WHERE conditions handed to selectCerts / selectPartners are used as given.
 * Methods without SQLException in their signature report database failures as IllegalStateException.
 */
public class Database {

    /** the schema generation that schema.sql and the records of the row classes follow */
    private static final int SCHEMA_GENERATION = 1;

    /**
     * Static, so it serializes lookup-and-insert across all Database instances in this JVM.
     */
    private static final Object serverLock = new Object();

    /**
     * opens the database, creating it with its schema when it does not exist yet
     */
    public Database() {
        // The connection is only opened and closed; opening it is what creates the database.
        try (Connection con = ManagedConnection.getConnection()) {
            // getConnection created a new database with its schema
        } catch (SQLException e) {
            throw failure("cannot open database " + ManagedConnection.getDatabasePath(), e);
        }
    }

    public static int getSchemaGeneration() {
        return SCHEMA_GENERATION;
    }

    /**
     * shuts Derby down (XJ015, Derby's answer to a successful shutdown, is not an error)
     */
    public static void shutdown() {
        try {
            ManagedConnection.shutdown();
        } catch (SQLException e) {
            throw failure("database shutdown failed", e);
        }
    }

    // ---- server rows and doc ids

    /**
     * the AS2SERVER row of this IP address and port, inserted on first use
     */
    public As2Server createOrGetServer(String ip, int port) {
        synchronized (serverLock) {
            try (Connection con = ManagedConnection.getConnection()) {
                // If several rows match, the first returned is used.
                List<As2Server> rows = query(con, As2Server.class, "SELECT * FROM AS2SERVER WHERE IP = ? AND PORT = ?", ip, port);
                if (!rows.isEmpty()) {
                    return rows.get(0);
                }
                As2Server s = new As2Server();
                s.setIp(ip);
                s.setPort(port);
                // insert sets the generated id and version 1 on s, so the caller gets the key
                // without reading the row again; NEXTDOCID is not a field of As2Server, so its
                // column takes the table's default.
                insert(con, "AS2SERVER", s, "id");
                return s;
            } catch (SQLException e) {
                throw failure("cannot read or create server row " + ip + ":" + port, e);
            }
        }
    }

    /**
     * the next doc id of the given server: "D" and ten digits, counted in its AS2SERVER row
     */
    public String getNextDocId(Long serverId) {
        try (Connection con = ManagedConnection.getConnection()) {
            // With autocommit off, the increment and the read form one transaction; the row lock
            // taken by the UPDATE is held until commit, so a concurrent caller's UPDATE waits and
            // then reads its own value.
            con.setAutoCommit(false);
            try {
                long next;
                try (PreparedStatement ps = prepare(con, "UPDATE AS2SERVER SET NEXTDOCID = NEXTDOCID + 1 WHERE ID = ?", serverId)) {
                    // Zero updated rows means no row with this id. The exception is a
                    // RuntimeException, so it is rolled back below and reaches the caller
                    // unwrapped; the outer catch handles only SQLException.
                    if (ps.executeUpdate() == 0) {
                        throw new IllegalArgumentException("unknown server id " + serverId);
                    }
                }
                try (PreparedStatement ps = prepare(con, "SELECT NEXTDOCID FROM AS2SERVER WHERE ID = ?", serverId);
                     ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    next = rs.getLong(1);
                }
                con.commit();
                // Example: a counter of 42 gives "D0000000042"; a value of more than ten digits
                // prints in full and is not cut.
                return String.format("D%010d", next);
            } catch (SQLException | RuntimeException e) {
                // Undoes the increment on any failure, then rethrows the original exception.
                con.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw failure("cannot count doc id of server " + serverId, e);
        }
    }

    // ---- partners

    public Partner getPartner(String pid) {
        return first(Partner.class, "SELECT * FROM PARTNER WHERE PID = ?", pid);
    }

    /**
     * the profile for our id and the partner's id; with allowWorldWildcard, when there is none, the
     * profile of our id whose HISID is "*"
     */
    public Partner getPartner(String myid, String hisid, boolean allowWorldWildcard) {
        // ORDER BY PID makes the choice fixed when several profiles match: the one with the lowest
        // PID wins.
        Partner p = first(Partner.class, "SELECT * FROM PARTNER WHERE MYID = ? AND HISID = ? ORDER BY PID", myid, hisid);
        if (p == null && allowWorldWildcard) {
            // The "*" profile is tried only when the exact pair found nothing.
            p = first(Partner.class, "SELECT * FROM PARTNER WHERE MYID = ? AND HISID = '*' ORDER BY PID", myid);
        }
        return p;
    }

    /**
     * the partners enabled for sending (ENABLED 1 or 2)
     */
    public List<Partner> getPartners() {
        return list(Partner.class, "SELECT * FROM PARTNER WHERE ENABLED = 1 OR ENABLED = 2 ORDER BY PID");
    }

    /**
     * the partners matching the given WHERE condition (used as given; null or blank: all)
     */
    public List<Partner> selectPartners(String condition) {
        return list(Partner.class, "SELECT * FROM PARTNER" + where(condition) + " ORDER BY PID");
    }

    /**
     * updates the partner's row, or inserts it when it does not exist yet
     */
    public void updPartner(Partner p) throws SQLException {
        try (Connection con = ManagedConnection.getConnection()) {
            // PID is not generated, so the insert uses the caller's pid. A zero count leaves the
            // version untouched, and insert then sets it to 1.
            if (update(con, "PARTNER", p, "pid") == 0) {
                insert(con, "PARTNER", p, null);
            }
        }
    }

    // ---- transactions

    /**
     * inserts the transaction and sets its id
     *
     * @throws DuplicateKeyException when a transaction with the same MSGID and DIR exists
     */
    public void writeTransaction(Transaction t) {
        try (Connection con = ManagedConnection.getConnection()) {
            insert(con, "TRANSACTIONS", t, "id");
        } catch (SQLException e) {
            // SQLSTATE 23505 is the SQL standard code for a unique-constraint violation, which
            // here means the same MSGID and DIR.
            if ("23505".equals(e.getSQLState())) {
                throw new DuplicateKeyException("transaction exists: " + t.getDir() + " " + t.getMsgid(), e);
            }
            throw failure("cannot write transaction " + t.getMsgid(), e);
        }
    }

    public void updateTransaction(Transaction t) {
        try (Connection con = ManagedConnection.getConnection()) {
            // The WHERE matches the id only; the stored VERSION is replaced with the object's
            // version plus one.
            if (update(con, "TRANSACTIONS", t, "id") == 0) {
                throw new IllegalStateException("transaction " + t.getId() + " is not stored");
            }
        } catch (SQLException e) {
            throw failure("cannot update transaction " + t.getId(), e);
        }
    }

    /**
     * refreshes the status fields (status, error, done, inprocess, descr, mdndone, mdnerror) from the
     * stored row
     */
    public void updateStatusInfo(Transaction t) {
        Transaction stored = getTransaction(t.getId());
        if (stored == null) {
            throw new IllegalStateException("transaction " + t.getId() + " is not stored");
        }
        t.setStatus(stored.getStatus());
        t.setError(stored.getError());
        t.setDone(stored.getDone());
        t.setInprocess(stored.getInprocess());
        t.setDescr(stored.getDescr());
        t.setMdndone(stored.getMdndone());
        t.setMdnerror(stored.getMdnerror());
        // The version is copied as well, so a later updateTransaction counts on from the stored
        // value.
        t.setVersion(stored.getVersion());
    }

    public Transaction getTransaction(long id) {
        // Returns null when no row has this id.
        return first(Transaction.class, "SELECT * FROM TRANSACTIONS WHERE ID = ?", id);
    }

    public Transaction getTransactionFromMsgId(String msgid, String dir) {
        return first(Transaction.class, "SELECT * FROM TRANSACTIONS WHERE MSGID = ? AND DIR = ?", msgid, dir);
    }

    /**
     * the transactions of the direction ("S" or "R") with the status, oldest first
     */
    public List<Transaction> getTransactionsByStatus(int status, String dir) {
        return list(Transaction.class, "SELECT * FROM TRANSACTIONS WHERE STATUS = ? AND DIR = ? ORDER BY ID", status, dir);
    }

    /**
     * the open (not done) sending transactions with the status, oldest first
     */
    public List<Transaction> getOpenSendTransactions(int status) {
        return list(Transaction.class, "SELECT * FROM TRANSACTIONS WHERE STATUS = ? AND DIR = 'S' AND DONE = 0 ORDER BY ID", status);
    }

    /**
     * sets the partner's frozen sending transactions back to "not sent"
     */
    public void releaseFrozenTransactions(String pid) throws SQLException {
        // Raises VERSION in the database, so Transaction objects read before this call hold a
        // lower version than the row.
        try (Connection con = ManagedConnection.getConnection();
             PreparedStatement ps = prepare(con, "UPDATE TRANSACTIONS SET STATUS = 0, INPROCESS = 0, VERSION = VERSION + 1"
                     + " WHERE PID = ? AND DIR = 'S' AND STATUS = ?", pid, Transaction.STATUS_FROZEN)) {
            ps.executeUpdate();
        }
    }

    // ---- files of multi-file transactions

    public void writeMultifile(Multifile mf) {
        try (Connection con = ManagedConnection.getConnection()) {
            insert(con, "MULTIFILE", mf, "id");
        } catch (SQLException e) {
            throw failure("cannot write file row of transaction " + mf.getTid(), e);
        }
    }

    public void delMultifile(long tid) {
        try (Connection con = ManagedConnection.getConnection();
             PreparedStatement ps = prepare(con, "DELETE FROM MULTIFILE WHERE TID = ?", tid)) {
            ps.executeUpdate();
        } catch (SQLException e) {
            throw failure("cannot delete file rows of transaction " + tid, e);
        }
    }

    public MultifileIterator getMultifilesForTransaction(Transaction t) throws IOException {
        try {
            // The iterator keeps a connection open until the caller closes it.
            return new MultifileIterator(t.getId());
        } catch (SQLException e) {
            throw new IOException("cannot read file rows of transaction " + t.getId(), e);
        }
    }

    // ---- certificates

    /**
     * the certificates matching the given WHERE condition (used as given)
     */
    public As2CertIterator selectCerts(String condition) {
        try {
            // The caller must close the returned iterator, which is AutoCloseable, to release its
            // connection.
            return new As2CertIterator(condition);
        } catch (SQLException e) {
            throw failure("cannot select certificates where " + condition, e);
        }
    }

    public As2Cert getAs2Cert(String alias) {
        return first(As2Cert.class, "SELECT * FROM AS2CERT WHERE ALIAS = ?", alias);
    }

    public void addAs2Cert(As2Cert c) throws SQLException {
        try (Connection con = ManagedConnection.getConnection()) {
            // No generated key: the caller must set the alias, and the row is stored as version 1.
            insert(con, "AS2CERT", c, null);
        }
    }

    public void updAs2Cert(As2Cert c) throws SQLException {
        try (Connection con = ManagedConnection.getConnection()) {
            // Unlike updPartner, a missing row is an error here and no insert is tried.
            if (update(con, "AS2CERT", c, "alias") == 0) {
                throw new SQLException("certificate " + c.getAlias() + " is not stored");
            }
        }
    }

    /**
     * the stored keystore of the alias, null for an unknown alias
     */
    public byte[] getAs2KeyStore4Alias(String alias) {
        try (Connection con = ManagedConnection.getConnection();
             PreparedStatement ps = prepare(con, "SELECT KEYSTORE FROM AS2CERT WHERE ALIAS = ?", alias);
             ResultSet rs = ps.executeQuery()) {
            // Also returns null when the row exists but KEYSTORE is SQL NULL, since getBytes
            // returns null for NULL.
            return rs.next() ? rs.getBytes(1) : null;
        } catch (SQLException e) {
            throw failure("cannot read keystore of " + alias, e);
        }
    }

    // ---- iterators

    private abstract static class RowIterator<T extends DbObject> {
        private final Connection con;
        private final PreparedStatement ps;
        private final ResultSet rs;
        private final Class<T> type;

        /**
         * The connection lives as long as the iterator. If preparing or executing fails, it is
         * closed before rethrowing so it is not left open.
         */
        RowIterator(Class<T> type, String sql, Object... params) throws SQLException {
            this.type = type;
            con = ManagedConnection.getConnection();
            try {
                ps = prepare(con, sql, params);
                rs = ps.executeQuery();
            } catch (SQLException e) {
                con.close();
                throw e;
            }
        }

        Connection connection() {
            return con;
        }

        T nextRow() throws SQLException {
            // Returns null once the rows are used up; every row is mapped by read.
            return rs.next() ? read(rs, type) : null;
        }

        void closeRows() throws SQLException {
            // Closing the connection ends the iterator, and nextRow must not be called afterwards.
            con.close();
        }
    }

    /**
     * the certificates of a selectCerts condition; next() gives null after the last
     */
    public static class As2CertIterator extends RowIterator<As2Cert> implements AutoCloseable {
        /**
         * Counted once, at construction, by a separate COUNT(*) with the same condition.
         */
        private final int size;

        private As2CertIterator(String condition) throws SQLException {
            super(As2Cert.class, "SELECT * FROM AS2CERT" + where(condition) + " ORDER BY ALIAS");
            // Runs on the iterator's own connection; on failure closeRows closes the connection
            // the superclass opened.
            try (PreparedStatement ps = connection().prepareStatement("SELECT COUNT(*) FROM AS2CERT" + where(condition));
                 ResultSet rs = ps.executeQuery()) {
                rs.next();
                size = rs.getInt(1);
            } catch (SQLException e) {
                closeRows();
                throw e;
            }
        }

        public int getSize() {
            return size;
        }

        public As2Cert next() {
            try {
                return nextRow();
            } catch (SQLException e) {
                throw failure("cannot read certificate", e);
            }
        }

        @Override
        public void close() {
            try {
                closeRows();
            } catch (SQLException e) {
                throw failure("cannot close certificate list", e);
            }
        }
    }

    /**
     * the file rows of one transaction in the order written; next() gives null after the last
     */
    public static class MultifileIterator extends RowIterator<Multifile> implements AutoCloseable {

        private MultifileIterator(long tid) throws SQLException {
            // ID is the generated key of each file row.
            super(Multifile.class, "SELECT * FROM MULTIFILE WHERE TID = ? ORDER BY ID", tid);
        }

        public Multifile next() throws IOException {
            try {
                return nextRow();
            } catch (SQLException e) {
                throw new IOException("cannot read file rows", e);
            }
        }

        @Override
        public void close() throws IOException {
            try {
                closeRows();
            } catch (SQLException e) {
                throw new IOException("cannot close file rows", e);
            }
        }
    }

    // ---- generic row mapping: columns are named as the fields

    private static String where(String condition) {
        // Example: "ALIAS LIKE 'a%'" becomes " WHERE ALIAS LIKE 'a%'"; null or "  " adds nothing,
        // which selects all rows.
        return condition == null || condition.isBlank() ? "" : " WHERE " + condition;
    }

    private static IllegalStateException failure(String message, SQLException e) {
        // The message repeats the driver's text, and the SQLException stays attached as the cause.
        return new IllegalStateException(message + ": " + e.getMessage(), e);
    }

    private static PreparedStatement prepare(Connection con, String sql, Object... params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        try {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameter indexes start at 1, so params[0] binds to index 1.
                bind(ps, i + 1, params[i]);
            }
        } catch (SQLException e) {
            // Closes the statement if binding fails, since the caller never receives it.
            ps.close();
            throw e;
        }
        return ps;
    }

    private static void bind(PreparedStatement ps, int index, Object value) throws SQLException {
        if (value == null) {
            // setNull needs a SQL type, which is taken from the prepared statement's parameter
            // metadata.
            ps.setNull(index, ps.getParameterMetaData().getParameterType(index));
        } else if (value instanceof byte[]) {
            ps.setBytes(index, (byte[]) value);
        } else {
            ps.setObject(index, value);
        }
    }

    private <T extends DbObject> T first(Class<T> type, String sql, Object... params) {
        List<T> rows = list(type, sql, params);
        // Reads every matching row and returns the first, or null when there are none.
        return rows.isEmpty() ? null : rows.get(0);
    }

    private <T extends DbObject> List<T> list(Class<T> type, String sql, Object... params) {
        try (Connection con = ManagedConnection.getConnection()) {
            return query(con, type, sql, params);
        } catch (SQLException e) {
            throw failure("cannot read " + type.getSimpleName(), e);
        }
    }

    private static <T extends DbObject> List<T> query(Connection con, Class<T> type, String sql, Object... params) throws SQLException {
        List<T> rows = new ArrayList<>();
        try (PreparedStatement ps = prepare(con, sql, params); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                rows.add(read(rs, type));
            }
        }
        return rows;
    }

    private static <T extends DbObject> T read(ResultSet rs, Class<T> type) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        Set<String> columns = new HashSet<>();
        // Field names are matched in upper case, so the database must report column names that
        // way, as it does for unquoted identifiers.
        for (int i = 1; i <= md.getColumnCount(); i++) {
            columns.add(md.getColumnName(i));
        }
        try {
            // Every row class needs a no-argument constructor.
            T o = type.getDeclaredConstructor().newInstance();
            for (Field f : DbObject.fields(type)) {
                String col = f.getName().toUpperCase();
                // A field with no matching column keeps its initial value.
                if (!columns.contains(col)) {
                    continue;
                }
                Class<?> ft = f.getType();
                if (ft == int.class) {
                    // getInt and getLong return 0 for SQL NULL, so int and long fields read NULL
                    // as 0; only Long fields use wasNull to keep null.
                    f.setInt(o, rs.getInt(col));
                } else if (ft == long.class) {
                    f.setLong(o, rs.getLong(col));
                } else if (ft == Long.class) {
                    long v = rs.getLong(col);
                    f.set(o, rs.wasNull() ? null : v);
                } else if (ft == byte[].class) {
                    f.set(o, rs.getBytes(col));
                } else {
                    // Every other field type is read with getString, so only String fields fit
                    // this branch.
                    f.set(o, rs.getString(col));
                }
            }
            return o;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create row object " + type.getSimpleName(), e);
        }
    }

    /**
     * inserts the object's fields (without the generated key field, whose value is set afterwards)
     * as version 1
     */
    private static void insert(Connection con, String table, DbObject o, String generatedKey) throws SQLException {
        // Copied because the key field is removed from the list below.
        List<Field> fields = new ArrayList<>(DbObject.fields(o.getClass()));
        Field keyField = null;
        if (generatedKey != null) {
            // The generated key must name a field of the class; if it does not, orElseThrow throws
            // NoSuchElementException.
            keyField = fields.stream().filter(f -> f.getName().equals(generatedKey)).findFirst().orElseThrow();
            fields.remove(keyField);
        }
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (Field f : fields) {
            // Example for As2Server with key id: names "VERSION, IP, PORT" and marks "?, ?, ?".
            names.append(names.length() == 0 ? "" : ", ").append(f.getName().toUpperCase());
            marks.append(marks.length() == 0 ? "?" : ", ?");
        }
        String sql = "INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")";
        try (PreparedStatement ps = generatedKey != null
                ? con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : con.prepareStatement(sql)) {
            for (int i = 0; i < fields.size(); i++) {
                Field f = fields.get(i);
                // The version column is always written as 1, whatever the object holds.
                bind(ps, i + 1, f.getName().equals("version") ? Integer.valueOf(1) : DbObject.get(f, o));
            }
            ps.executeUpdate();
            if (keyField != null) {
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    keys.next();
                    long id = keys.getLong(1);
                    // Handles both a primitive long key and a Long key such as As2Server's id.
                    if (keyField.getType() == long.class) {
                        keyField.setLong(o, id);
                    } else {
                        keyField.set(o, id);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // Reached only after a successful insert; any exception above leaves the object's version
        // unchanged.
        o.setVersion(1);
    }

    /**
     * updates all fields of the row with the object's key and raises its version; answers the
     * number of rows changed
     */
    private static int update(Connection con, String table, DbObject o, String key) throws SQLException {
        List<Field> fields = new ArrayList<>(DbObject.fields(o.getClass()));
        // The key field is left out of the SET list and bound last, as the WHERE value.
        Field keyField = fields.stream().filter(f -> f.getName().equals(key)).findFirst().orElseThrow();
        fields.remove(keyField);
        StringBuilder sets = new StringBuilder();
        for (Field f : fields) {
            sets.append(sets.length() == 0 ? "" : ", ").append(f.getName().toUpperCase()).append(" = ?");
        }
        // Example: an object at version 3 writes VERSION = 4, and its field becomes 4 only if a
        // row changed.
        int version = o.getVersion() + 1;
        try (PreparedStatement ps = con.prepareStatement("UPDATE " + table + " SET " + sets + " WHERE " + key.toUpperCase() + " = ?")) {
            for (int i = 0; i < fields.size(); i++) {
                Field f = fields.get(i);
                bind(ps, i + 1, f.getName().equals("version") ? Integer.valueOf(version) : DbObject.get(f, o));
            }
            bind(ps, fields.size() + 1, DbObject.get(keyField, o));
            int n = ps.executeUpdate();
            if (n > 0) {
                o.setVersion(version);
            }
            return n;
        }
    }
}

package de.ei.eas2.db.conn;

import de.ei.eas2.common.PropertyReader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Opens connections to the embedded Derby database (one new connection per call, closed by the
 * caller). The database folder comes from the setting database.path unless overRideDatabasePath was
 * called. A new database gets the schema of the classpath resource schema.sql.
 */
public class ManagedConnection {

    private static final String SCHEMA_RESOURCE = "/schema.sql";

    private static volatile String overriddenPath;
    private static volatile boolean reloadDriver;
    private static final Set<String> checkedPaths = ConcurrentHashMap.newKeySet();

    private ManagedConnection() {
    }

    /**
     * uses the given folder instead of the configured database path
     */
    public static void overRideDatabasePath(String path) {
        overriddenPath = path;
    }

    public static String getDatabasePath() {
        String path = overriddenPath;
        return path != null ? path : PropertyReader.getDatabasePath();
    }

    /**
     * opens a connection (auto-commit on) to the database, creating it with its schema when it does
     * not exist yet
     */
    public static Connection getConnection() throws SQLException {
        String path = getDatabasePath();
        if (reloadDriver) {
            loadDriver();
        }
        Connection con = DriverManager.getConnection("jdbc:derby:" + path + ";create=true");
        if (!checkedPaths.contains(path)) {
            try {
                createSchemaIfMissing(con, path);
            } catch (SQLException | RuntimeException e) {
                con.close();
                throw e;
            }
        }
        return con;
    }

    private static synchronized void loadDriver() throws SQLException {
        if (!reloadDriver) {
            return;
        }
        try {
            Class.forName("org.apache.derby.jdbc.EmbeddedDriver").getDeclaredConstructor().newInstance();
            reloadDriver = false;
        } catch (ReflectiveOperationException e) {
            throw new SQLException("cannot load the Derby embedded driver", e);
        }
    }

    private static synchronized void createSchemaIfMissing(Connection con, String path) throws SQLException {
        if (checkedPaths.contains(path)) {
            return;
        }
        try (ResultSet rs = con.getMetaData().getTables(null, null, "AS2SERVER", null)) {
            if (!rs.next()) {
                runSchema(con);
            }
        }
        checkedPaths.add(path);
    }

    private static void runSchema(Connection con) throws SQLException {
        String script;
        try (InputStream in = ManagedConnection.class.getResourceAsStream(SCHEMA_RESOURCE)) {
            if (in == null) {
                throw new SQLException("schema resource " + SCHEMA_RESOURCE + " not found");
            }
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SQLException("cannot read schema resource " + SCHEMA_RESOURCE, e);
        }
        StringBuilder sql = new StringBuilder();
        for (String line : script.split("\r?\n")) {
            if (!line.trim().startsWith("--")) {
                sql.append(line).append('\n');
            }
        }
        boolean autoCommit = con.getAutoCommit();
        con.setAutoCommit(false);
        try (Statement st = con.createStatement()) {
            for (String statement : sql.toString().split(";")) {
                if (!statement.isBlank()) {
                    st.execute(statement);
                }
            }
            con.commit();
        } catch (SQLException e) {
            con.rollback();
            throw e;
        } finally {
            con.setAutoCommit(autoCommit);
        }
    }

    /**
     * shuts the Derby system down; the next getConnection boots it again
     */
    public static synchronized void shutdown() throws SQLException {
        try {
            DriverManager.getConnection("jdbc:derby:;shutdown=true").close();
        } catch (SQLException e) {
            // XJ015: Derby answers a successful system shutdown with this exception
            if (!"XJ015".equals(e.getSQLState())) {
                throw e;
            }
        } finally {
            reloadDriver = true;
            checkedPaths.clear();
        }
    }
}

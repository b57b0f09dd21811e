/*
 * Shared fixture for the database tests. It talks to the local PostgreSQL directly through
 * DriverManager, outside the library, so exists and lockedFor see only what other transactions
 * committed or still hold locked. createTables and startOwnPool prepare schema and library before
 * handlers are fetched. assertFails judges an error by its message, formatted from key and
 * parameters.
 */
package com.ixretia.utils.rdbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixretia.utils.rdbms.config.XMLConnectionConfig;
import com.ixretia.utils.rdbms.config.XMLDatabaseStaticConfig;
import com.ixretia.utils.rdbms.core.StreamHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.configuration.XMLConfiguration;

/**
 * Test helper: the local PostgreSQL, the library's own start, and the tables the tests use.
 */
public class TestDatabase {

    public static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";

    public static Connection connect() throws SQLException {
        return DriverManager.getConnection(URL, "postgres", "");
    }

    /** Starts the library's own pool as a caller does, from connection.xml. */
    public static Database startOwnPool() throws Exception {
        // The shipped mapping and the db entry of connection.xml are loaded before the instance is
        // set; the anonymous subclass overrides nothing of Database.
        createTables();
        XMLDatabaseStaticConfig.setUpInstance();
        XMLConnectionConfig.setUpInstance(new XMLConfiguration(TestDatabase.class.getResource("/connection.xml")), "db");
        Database.setInstance(new Database() {});
        return Database.getInstance();
    }

    /** ry_sequences from the shipped script when it is missing, and an empty rdbms_test_items. */
    public static void createTables() throws Exception {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            // Looked up by the lower-case name, the form PostgreSQL stores unquoted names in; the
            // shipped script runs only when the table is absent.
            if (!c.getMetaData().getTables(null, null, "ry_sequences", null).next()) {
                s.execute(new String(Files.readAllBytes(Paths.get(
                        TestDatabase.class.getResource("/ry_sequences.sql").toURI())), "UTF-8"));
            }
            s.execute("CREATE TABLE IF NOT EXISTS rdbms_test_items (id BIGINT PRIMARY KEY, name VARCHAR(50), data BYTEA)");
            // Emptied on every call, so the tests' fixed ids can be inserted again.
            s.execute("DELETE FROM rdbms_test_items");
            try (PreparedStatement p = c.prepareStatement("DELETE FROM ry_sequences WHERE name LIKE ?")) {
                // Removes every sequence whose name starts with it, resetting it_blocks and
                // it_merge between runs.
                p.setString(1, "it%");
                p.executeUpdate();
            }
        }
    }

    /** A read-write transaction commits, and one whose body throws rolls back. */
    public static void assertCommitsOrRollsBack(Items items, StreamHelper streams) throws Exception {
        // Row 1 commits; row 2 is inserted by a body that throws, and that exception reaches the
        // caller unchanged.
        items.runInReadWriteTx(() -> items.insert(1, "kept", streams, null));
        try {
            items.runInReadWriteTx(() -> {
                items.insert(2, "dropped", streams, null);
                throw new IllegalStateException("body fails");
            });
            fail();
        } catch (IllegalStateException expected) {
        }
        // Checked over a separate connection, so only committed rows count.
        assertTrue(exists(1));
        assertFalse(exists(2));
    }

    public static boolean exists(long id) throws SQLException {
        try (Connection c = connect();
             PreparedStatement p = c.prepareStatement("SELECT 1 FROM rdbms_test_items WHERE id = ?")) {
            p.setLong(1, id);
            return p.executeQuery().next();
        }
    }

    /** Whether another connection is refused a lock on row id within 200 ms. */
    public static boolean lockedFor(long id) throws SQLException {
        try (Connection c = connect();
             PreparedStatement p = c.prepareStatement("SELECT 1 FROM rdbms_test_items WHERE id = ? FOR UPDATE")) {
            // Autocommit off keeps the setting and the probe in one transaction, which closing the
            // connection ends, dropping any lock the probe took.
            c.setAutoCommit(false);
            // Turns a wait on a held lock into an error rather than an indefinite block.
            c.createStatement().execute("SET lock_timeout = 200");
            p.setLong(1, id);
            try (ResultSet rs = p.executeQuery()) {
                // Rows or none, the query returned without waiting, so nothing held a conflicting
                // lock.
                return false;
            } catch (SQLException e) {
                // 55P03 is PostgreSQL's lock_not_available state; any other error fails the
                // assertion.
                assertEquals("55P03", e.getSQLState());
                return true;
            }
        }
    }

    public static InputStream bytes(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // Each byte is i*7 cut to 8 bits; for example i = 40 gives 280, stored as 24, so two
            // calls with one length give equal content.
            data[i] = (byte) (i * 7);
        }
        return new ByteArrayInputStream(data);
    }

    public static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads one byte at a time until read returns -1.
        for (int b = in.read(); b != -1; b = in.read()) {
            out.write(b);
        }
        return out.toByteArray();
    }

    /** Asserts that the call fails with the bundle's message for key. */
    public static void assertFails(String key, Call call, Object... params) throws Exception {
        try {
            call.run();
        } catch (RdbmsCoreException e) {
            assertEquals(RdbmsCoreBundle.getString(key, params), e.getMessage());
            return;
        }
        fail("expected " + key);
    }

    /**
     * Lets method references such as items::end, which throw checked exceptions, be passed where
     * Runnable would not fit.
     */
    public interface Call {
        void run() throws Exception;
    }
}

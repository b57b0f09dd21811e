/*
 * Checks that DetectedNativeJdbcExtractor picks a working delegate and that ConnectionHelper then
 * reaches the driver's own objects. The first test sets candidates, builds a DBCP pool on the
 * local PostgreSQL, and unwraps a pooled connection and result set to their PostgreSQL driver
 * classes. The second test leaves the candidates unset and expects init to fail with the bundle's
 * message.
 */
package com.ixretia.utils.rdbms.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixretia.utils.rdbms.RdbmsCoreBundle;
import com.ixretia.utils.rdbms.TestDatabase;
import com.ixretia.utils.rdbms.connection.BasicDataSource;
import com.ixretia.utils.rdbms.connection.ConnectionHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;

import org.junit.Test;
import org.postgresql.PGConnection;
import org.postgresql.jdbc.PgResultSet;
import org.springframework.jdbc.support.nativejdbc.CommonsDbcpNativeJdbcExtractor;
import org.springframework.jdbc.support.nativejdbc.SimpleNativeJdbcExtractor;

/**
 * Native connections and result sets behind DBCP on the local PostgreSQL.
 */
public class NativeJdbcTest {

    @Test
    public void firstCandidateThatLoadsUnwrapsDbcp() throws Exception {
        DetectedNativeJdbcExtractor extractor = new DetectedNativeJdbcExtractor();
        // The list holds a class that does not exist and a class that is no extractor before two
        // real extractors. The test name says the first candidate that loads is used.
        extractor.setDelegateCandidates(Arrays.asList("no.such.Extractor", "java.lang.String",
                CommonsDbcpNativeJdbcExtractor.class.getName(), SimpleNativeJdbcExtractor.class.getName()));
        extractor.init();
        // The helper is built and discarded; what counts is its effect on the static unwrapping
        // calls below.
        new ConnectionHelper(extractor);

        BasicDataSource dataSource = new BasicDataSource();
        dataSource.setDriverClassName("org.postgresql.Driver");
        dataSource.setUrl(TestDatabase.URL);
        dataSource.setUsername("postgres");
        // Allows unwrapping to reach the driver connection behind the pool's wrapper.
        dataSource.setAccessToUnderlyingConnectionAllowed(true);
        try (Connection c = dataSource.getConnection()) {
            assertFalse(c instanceof PGConnection);
            assertTrue(ConnectionHelper.getNativeConnection(c) instanceof PGConnection);
            ResultSet rs = c.createStatement().executeQuery("SELECT 1");
            assertFalse(rs instanceof PgResultSet);
            assertTrue(ConnectionHelper.getNativeResultSet(rs) instanceof PgResultSet);
        } finally {
            dataSource.close();
        }
    }

    @Test
    public void noCandidateThatLoadsFails() {
        try {
            // No candidates are set, so init finds nothing to load and throws
            // IllegalStateException.
            new DetectedNativeJdbcExtractor().init();
            fail();
        } catch (IllegalStateException e) {
            assertEquals(RdbmsCoreBundle.getString("ERROR_12081_Database_InitFailsDetectedNativeJdbcExtractor"), e.getMessage());
        }
    }
}

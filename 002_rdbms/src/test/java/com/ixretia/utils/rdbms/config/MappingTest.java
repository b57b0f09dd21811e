/*
 * Tests DatabaseStaticConfig, the mapping read from rdbmsMapping.xml: drivers per type, backend
 * classes per interface, per-type overrides, the connection initializer and the product-name rules
 * that give the type. All tests share the global instance. One clears
 * DatabaseStaticConfig.instance, which is reachable from this package, and the others rebuild it
 * with setUpInstance before reading.
 */
package com.ixretia.utils.rdbms.config;

import static com.ixretia.utils.rdbms.TestDatabase.assertFails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ixretia.utils.rdbms.Database;
import com.ixretia.utils.rdbms.RdbmsCoreBundle;
import com.ixretia.utils.rdbms.connection.Provider;
import com.ixretia.utils.rdbms.connection.Quoter;
import com.ixretia.utils.rdbms.core.ExplicitLock;
import com.ixretia.utils.rdbms.core.ExplicitLockDefault;
import com.ixretia.utils.rdbms.core.SequenceBooker;
import com.ixretia.utils.rdbms.core.SequenceBookerDefault;
import com.ixretia.utils.rdbms.core.StreamHelper;
import com.ixretia.utils.rdbms.core.StreamHelperDefault;

import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.sql.Connection;

import org.apache.commons.configuration.XMLConfiguration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MappingTest {

    /**
     * A fresh folder per test, deleted afterwards, holds the extra mapping file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void nothingIsConfiguredBeforeTheStart() throws Exception {
        // With the instance cleared, both configs fail with ERROR_12045; Database.getInstance
        // fails too, but with an unchecked exception that assertFails would not catch, hence the
        // plain try.
        DatabaseStaticConfig.instance = null;
        assertFails("ERROR_12045_NotConfigured", DatabaseStaticConfig::getInstance);
        assertFails("ERROR_12045_NotConfigured", ConnectionConfig::getInstance);
        try {
            Database.getInstance();
            fail();
        } catch (RuntimeException e) {
            assertEquals(RdbmsCoreBundle.getString("ERROR_12045_NotConfigured"), e.getMessage());
        }
    }

    @Test
    public void readsTheShippedMapping() throws Exception {
        XMLDatabaseStaticConfig.setUpInstance();
        DatabaseStaticConfig config = DatabaseStaticConfig.getInstance();
        assertEquals("org.postgresql.Driver", config.getDriver("postgresql").getJDBC_driver());
        // URI patterns keep their ${...} placeholders as written.
        assertEquals("jdbc:db2://${hostname}:${port}/${dbName}", config.getDriver("db2").getURI_pattern());
        assertEquals(SequenceBookerDefault.class.getName(), config.getBackendName(SequenceBooker.class.getName()));
        // getInterfaceMapping returns the mapping entry itself, whose class name is read as
        // written.
        assertEquals("oracle", config.getInterfaceMapping("oracle", Provider.class.getName()).getClassName());
        assertEquals(com.ixretia.utils.rdbms.core.mssql.ExplicitLock.class.getName(),
                config.getDatabaseDependentBackendName("mssql", ExplicitLock.class.getName()));
        // An interface the type does not map, or a type the file does not know, gives null.
        assertNull(config.getDatabaseDependentBackendName("postgresql", Quoter.class.getName()));
        assertNull(config.getDatabaseDependentBackendName("sybase", ExplicitLock.class.getName()));
        // The shipped initializer turns autocommit off and sets no isolation level.
        assertEquals(Boolean.FALSE, config.getConnectionInitializer().getAutocommit());
        assertNull(config.getConnectionInitializer().getIsolationLevel());
        assertEquals("postgresql", config.getProductType("PostgreSQL"));
        assertEquals("db2", config.getProductType("DB2/LINUXX8664"));
        // Product rules match the whole name: PostgreSQL matches, PostgreSQL 15 does not, and a
        // null name gives null.
        assertNull(config.getProductType("PostgreSQL 15"));
        assertNull(config.getProductType(null));
    }

    @Test
    public void laterFilesReplaceKeysAndAppendProductTypes() throws Exception {
        XMLDatabaseStaticConfig.setUpInstance();
        DatabaseStaticConfig config = DatabaseStaticConfig.getInstance();
        File dir = folder.newFolder();
        // The file overrides one driver, one backend, one postgresql mapping and the initializer,
        // and adds a product rule.
        Files.write(new File(dir, "rdbmsMapping.xml").toPath(), ("<rdbmsMapping>"
                + "<drivers><universalDriver name='postgresql'><JDBC_driver>org.example.Driver</JDBC_driver>"
                + "</universalDriver></drivers>"
                + "<backendMapping><interfaceMapping interfaceName='" + StreamHelper.class.getName()
                + "' className='" + StreamHelperDefault.class.getName() + "'/></backendMapping>"
                + "<databaseMappings><databaseMapping type='postgresql'><interfaceMapping interfaceName='"
                + StreamHelper.class.getName() + "' className='db2.StreamHelper'/></databaseMapping></databaseMappings>"
                + "<connectionInitializer><isolationLevel>TRANSACTION_SERIALIZABLE</isolationLevel></connectionInitializer>"
                + "<databaseTypeMappings><databaseTypeMapping productName='Postgre.*' type='other'/></databaseTypeMappings>"
                + "</rdbmsMapping>").getBytes("UTF-8"));
        // A null parent keeps the shipped mapping on the test class path out of this loader, so
        // only the new file is read and merged.
        config.registerConfigurationFrom(new URLClassLoader(new URL[] {dir.toURI().toURL()}, null));

        // Replaced keys take the new values, while keys the file leaves out, such as
        // SequenceBooker and postgresql's ExplicitLock, keep the shipped ones.
        assertEquals("org.example.Driver", config.getDriver("postgresql").getJDBC_driver());
        assertEquals(StreamHelperDefault.class.getName(), config.getBackendName(StreamHelper.class.getName()));
        assertEquals(SequenceBookerDefault.class.getName(), config.getBackendName(SequenceBooker.class.getName()));
        assertEquals("db2.StreamHelper", config.getDatabaseDependentBackendName("postgresql", StreamHelper.class.getName()));
        assertEquals(ExplicitLockDefault.class.getName(),
                config.getDatabaseDependentBackendName("postgresql", ExplicitLock.class.getName()));
        assertEquals(Integer.valueOf(Connection.TRANSACTION_SERIALIZABLE), config.getConnectionInitializer().getIsolationLevel());
        // The initializer is replaced as a whole; the new one sets only isolation, so autocommit
        // is now null instead of false.
        assertNull(config.getConnectionInitializer().getAutocommit());
        assertEquals("postgresql", config.getProductType("PostgreSQL"));
        // New product rules come after the shipped ones: PostgreSQL still gives postgresql, and
        // only the name the shipped rule missed falls to other.
        assertEquals("other", config.getProductType("PostgreSQL 15"));
    }

    @Test
    public void isolationAndAutocommitNamesAreParsed() throws Exception {
        XMLDatabaseStaticConfig.setUpInstance();
        XMLDatabaseStaticConfig config = (XMLDatabaseStaticConfig) DatabaseStaticConfig.getInstance();
        // Isolation names must match Connection's constant names exactly, so the lower-case one
        // gives null; for autocommit, true gives true while TRUE in capitals reads as false.
        Object[][] cases = {
            {"TRANSACTION_NONE", Connection.TRANSACTION_NONE, "true", Boolean.TRUE},
            {"TRANSACTION_READ_UNCOMMITTED", Connection.TRANSACTION_READ_UNCOMMITTED, "false", Boolean.FALSE},
            {"TRANSACTION_READ_COMMITTED", Connection.TRANSACTION_READ_COMMITTED, "TRUE", Boolean.FALSE},
            {"TRANSACTION_REPEATABLE_READ", Connection.TRANSACTION_REPEATABLE_READ, "true", Boolean.TRUE},
            {"TRANSACTION_SERIALIZABLE", Connection.TRANSACTION_SERIALIZABLE, "true", Boolean.TRUE},
            {"transaction_serializable", null, "true", Boolean.TRUE},
        };
        for (Object[] c : cases) {
            XMLConfiguration xml = new XMLConfiguration();
            xml.load(new StringReader("<rdbmsMapping><connectionInitializer><isolationLevel>" + c[0]
                    + "</isolationLevel><autocommit>" + c[2] + "</autocommit></connectionInitializer></rdbmsMapping>"));
            // init reloads the same instance from each document, so every case replaces both
            // settings.
            config.init(xml);
            assertEquals(c[1], config.getConnectionInitializer().getIsolationLevel());
            assertEquals(c[3], config.getConnectionInitializer().getAutocommit());
        }
    }
}

/*
 * Defines the lookup tables a database layer reads: named JDBC drivers with URI patterns,
 * interface-to-class backend mappings, per-database-type overrides of those mappings, product-name
 * patterns that yield a type, and initial connection settings. Subclasses fill the protected
 * tables and may empty them with clean, while the public getters only read them. One instance is
 * shared through the static field, which a subclass must set before getInstance stops throwing.
 * The inner classes are non-static, so their objects can only be created from within an instance,
 * which is how a subclass sets their protected fields.
 */
package com.ixretia.utils.rdbms.config;

import com.ixretia.utils.rdbms.RdbmsCoreBundle;
import com.ixretia.utils.rdbms.RdbmsCoreException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public abstract class DatabaseStaticConfig {

    protected static DatabaseStaticConfig instance;

    public static DatabaseStaticConfig getInstance() throws RdbmsCoreException {
        if (instance == null) {
            throw new RdbmsCoreException(RdbmsCoreBundle
                    .getString("ERROR_12045_NotConfigured"));
        }
        return instance;
    }

    protected DatabaseStaticConfig() {}

    /**
     * Returns null when no driver is stored under name.
     */
    public UniversalProvider getDriver(String name) {
        return (UniversalProvider) universalDrivers.get(name);
    }

    public String getBackendName(String interfaceName) {
        InterfaceMapping ifaceMapping = (InterfaceMapping) backendMapping
                .get(interfaceName);
        if (ifaceMapping != null) {
            return ifaceMapping.getClassName();
        }
        return null;
    }

    /**
     * Uses the same two-step lookup as getInterfaceMapping but returns only the class name. It
     * returns null when either the database type or the interface is not mapped, and it does not
     * fall back to getBackendName.
     */
    public String getDatabaseDependentBackendName(String databaseType,
            String interfaceName) {
        InterfaceMapping ifaceMapping = getInterfaceMapping(databaseType,
                interfaceName);
        if (ifaceMapping != null) {
            return ifaceMapping.getClassName();
        }
        return null;
    }

    public InterfaceMapping getInterfaceMapping(String databaseType,
            String interfaceClass) {
        DatabaseMapping dbMap = (DatabaseMapping) databaseMappings
                .get(databaseType);
        if (dbMap != null) {
            return (InterfaceMapping) dbMap.interfaceMapping.get(interfaceClass);
        }
        return null;
    }

    public ConnectionInitializer getConnectionInitializer() {
        return connectionInitializer;
    }

    /**
     * Each stored product is a regular expression that String.matches tests against the whole
     * name, in list order, and the first hit wins. For example, a pattern "Oracle.*" with type
     * "oracle" turns "Oracle" into "oracle". A null name or no match gives null, and a malformed
     * pattern throws.
     */
    public String getProductType(String databaseProductName) {
        if (databaseProductName != null) {
            for (Iterator it = productTypeMapping.iterator(); it.hasNext();) {
                ProductTypeMapping mapping = (ProductTypeMapping) it.next();
                if (databaseProductName.matches(mapping.getProduct())) {
                    return mapping.getType();
                }
            }
        }
        return null;
    }

    public abstract void registerConfigurationFrom(ClassLoader classLoader)
            throws RdbmsCoreException;

    // The following fields are not API. They are used by the classes
    // that extend this class
    // to initialize the data structures.
    protected HashMap universalDrivers = new HashMap();

    public class UniversalProvider {

        protected String name;

        protected String JDBC_driver;

        protected String URI_pattern;

        public String getName() {
            return name;
        }

        public String getJDBC_driver() {
            return JDBC_driver;
        }

        public String getURI_pattern() {
            return URI_pattern;
        }
    }

    protected HashMap backendMapping = new HashMap();

    protected HashMap databaseMappings = new HashMap();

    protected ArrayList productTypeMapping = new ArrayList();

    public class InterfaceMapping {

        protected String interfaceName;

        protected String className;

        /**
         * @return Returns the interfaceName.
         */
        public String getInterfaceName() {
            return interfaceName;
        }

        /**
         * @return Returns the className.
         */
        public String getClassName() {
            return className;
        }
    }

    /**
     * Groups the interface-to-class entries that apply to a single database type;
     * getInterfaceMapping looks up this object by type, then the entry by interface name.
     */
    public class DatabaseMapping {

        protected String type;

        protected HashMap interfaceMapping = new HashMap();

        /**
         * @return Returns the type.
         */
        public String getType() {
            return type;
        }

        /**
         * @return Returns the interfaceMapping.
         */
        public HashMap getInterfaceMapping() {
            return interfaceMapping;
        }
    }

    protected ConnectionInitializer connectionInitializer;

    /**
     * The constants are the text names a configuration uses for JDBC isolation levels, whereas
     * isolationLevel holds the resolved int code. Both fields stay null when they are not set.
     */
    public class ConnectionInitializer {

        public static final String TRANSACTION_NONE = "TRANSACTION_NONE";

        public static final String TRANSACTION_READ_UNCOMMITTED = "TRANSACTION_READ_UNCOMMITTED";

        public static final String TRANSACTION_READ_COMMITTED = "TRANSACTION_READ_COMMITTED";

        public static final String TRANSACTION_REPEATABLE_READ = "TRANSACTION_REPEATABLE_READ";

        public static final String TRANSACTION_SERIALIZABLE = "TRANSACTION_SERIALIZABLE";

        protected Integer isolationLevel;

        protected Boolean autocommit;

        /**
         * @return Returns the isolationLevel.
         */
        public Integer getIsolationLevel() {
            return isolationLevel;
        }

        /**
         * @return Returns the autocommit.
         */
        public Boolean getAutocommit() {
            return autocommit;
        }
    }

    /**
     * The product field holds a regular expression, not a literal name; getType returns alias.
     */
    public class ProductTypeMapping {

        protected String product;

        protected String alias;

        /**
         * @return Returns the product.
         */
        public String getProduct() {
            return product;
        }

        /**
         * @return Returns the alias.
         */
        public String getType() {
            return alias;
        }
    }

    /**
     * Empties every table and drops the initializer so that a full reload starts from nothing.
     */
    protected void clean() {
        universalDrivers.clear();
        backendMapping.clear();
        databaseMappings.clear();
        productTypeMapping.clear();
        connectionInitializer = null;
    }
}

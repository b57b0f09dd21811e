/*
 * Fills the shared connection settings from an Apache Commons XMLConfiguration, reading every key
 * under parentKey followed by ".properties". setUpInstance builds and loads the shared object, and
 * reload can be called again on an existing object to refresh its values.
 */
package com.ixretia.utils.rdbms.config;

import org.apache.commons.configuration.XMLConfiguration;

public class XMLConnectionConfig extends ConnectionConfig {

    /**
     * Does nothing once any instance exists, even when a different configuration is passed, so a
     * change of settings needs reload on the existing object.
     */
    public static synchronized void setUpInstance(
            XMLConfiguration configuration, String parentKey) {
        if (instance == null) {
            XMLConnectionConfig tmpInstance = new XMLConnectionConfig();
            tmpInstance.reload(configuration, parentKey);
            instance = tmpInstance;
        }
    }

    public void reload(XMLConfiguration configuration, String parentKey) {
        System.out.println("configuration=" + configuration);
        if (configuration == null || parentKey == null)
            return;
        final String PROPERTIES = parentKey + ".properties";

        // With parentKey "db" this reads "db.properties.type". getString gives null for a missing
        // key, while the getInt calls below throw because they have no default.
        type = configuration.getString(PROPERTIES + ".type");

        // Fresh objects replace the old ones, so code still holding the previous provider or pool
        // object keeps its old values.
        providerPropertyConfig = new ProviderPropertyConfig();
        providerPropertyConfig.hostName = configuration
                .getString(PROPERTIES + ".providerProperty.hostname");
        providerPropertyConfig.port = configuration
                .getInt(PROPERTIES + ".providerProperty.port");
        providerPropertyConfig.dbName = configuration
                .getString(PROPERTIES + ".providerProperty.dbName");
        providerPropertyConfig.userName = configuration
                .getString(PROPERTIES + ".providerProperty.userName");
        providerPropertyConfig.userPassword = configuration
                .getString(PROPERTIES + ".providerProperty.userPassword");

        connectionPoolConfig = new ConnectionPoolConfig();
        connectionPoolConfig.defaultPoolSize = configuration
                .getInt(PROPERTIES + ".connectionPool.defaultPoolSize");
        connectionPoolConfig.maxPoolSize = configuration
                .getInt(PROPERTIES + ".connectionPool.maxPoolSize");
        connectionPoolConfig.poolCleaningInterval = configuration
                .getInt(PROPERTIES + ".connectionPool.poolCleaningInterval");

    }

}

/*
 * Holds one process-wide set of connection settings: a database type string, provider properties
 * and pool settings, each kept as its own object. The protected constructor stores each new object
 * in the static field, so any subclass object becomes the shared one once it is built. Until then
 * getInstance throws with a bundle message.
 */
package com.ixretia.utils.rdbms.config;

import com.ixretia.utils.rdbms.RdbmsCoreBundle;
import com.ixretia.utils.rdbms.RdbmsCoreException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConnectionConfig {

    private final static Log log = LogFactory.getLog("com.ixretia.utils.rdbms.config.DatabaseConfig");

    protected String type;

    protected ProviderPropertyConfig providerPropertyConfig;

    protected ConnectionPoolConfig connectionPoolConfig;

    /**
     * Shared by all subclasses; every constructor call overwrites it, so the most recently built
     * object is the one getInstance returns.
     */
    protected static ConnectionConfig instance;

    public static ConnectionConfig getInstance() throws RdbmsCoreException {
        if (instance == null) {
            throw new RdbmsCoreException(RdbmsCoreBundle
                    .getString("ERROR_12045_NotConfigured"));
        }
        return instance;
    }

    protected ConnectionConfig() {
        instance = this;
    }

    public String getType() {
        return type;
    }

    public ProviderPropertyConfig getProviderPropertyConfig() {
        return providerPropertyConfig;
    }

    public ConnectionPoolConfig getConnectionPoolConfig() {
        return connectionPoolConfig;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setProviderPropertyConfig(
            ProviderPropertyConfig providerPropertyConfig) {
        this.providerPropertyConfig = providerPropertyConfig;
    }

    public void setConnectionPoolConfig(
            ConnectionPoolConfig connectionPoolConfig) {
        this.connectionPoolConfig = connectionPoolConfig;
    }

}

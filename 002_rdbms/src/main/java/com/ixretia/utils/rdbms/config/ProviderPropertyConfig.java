/*
 * Holds host, port, database and login, read through getters only. With no setters, the protected
 * fields are filled by subclasses or code in this package, and port stays 0 until set.
 */
package com.ixretia.utils.rdbms.config;

/**
 * Where and as whom the provider connects; XMLConnectionConfig.reload sets the fields.
 */
public class ProviderPropertyConfig {

    protected String hostName;

    protected int port;

    protected String dbName;

    protected String userName;

    protected String userPassword;

    public String getHostName() {
        return hostName;
    }

    public int getPort() {
        return port;
    }

    public String getDbName() {
        return dbName;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserPassword() {
        return userPassword;
    }
}

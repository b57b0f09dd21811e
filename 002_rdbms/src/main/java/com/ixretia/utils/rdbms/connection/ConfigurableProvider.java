/*
 * Abstract base that stores the host, port, database name, user and password given to init in
 * protected fields for subclasses.
 */
package com.ixretia.utils.rdbms.connection;

import com.ixretia.utils.rdbms.RdbmsCoreException;

public abstract class ConfigurableProvider implements Provider {
    protected String dbName;
    protected String hostName;
    protected int port;
    protected String user;
    protected String password;

    /**
     * Only assigns fields, under the instance lock; nothing here throws.
     */
    public synchronized void init(String hostName, int port, String dbName, String user, String password) throws RdbmsCoreException {
        this.dbName = dbName;
        this.hostName = hostName;
        this.port = port;
        this.user = user;
        this.password = password;
    }
}

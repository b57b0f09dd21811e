package com.ixretia.utils.rdbms.config;

/**
 * Pool sizing values. Every field is 0 until set, and no setter checks ranges, so a maxPoolSize
 * below defaultPoolSize is not rejected here.
 */
public class ConnectionPoolConfig {

    protected int defaultPoolSize;

    protected int maxPoolSize;

    protected int poolCleaningInterval;

    /**
     * @return Returns the defaultPoolSize.
     */
    public int getDefaultPoolSize() {
        return defaultPoolSize;
    }

    /**
     * @return Returns the maxPoolSize.
     */
    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    /**
     * @return Returns the poolCleaningInterval.
     */
    public int getPoolCleaningInterval() {
        return poolCleaningInterval;
    }

    /**
     * @param defaultPoolSize
     *            The defaultPoolSize to set.
     */
    public void setDefaultPoolSize(int defaultPoolSize) {
        this.defaultPoolSize = defaultPoolSize;
    }

    /**
     * @param maxPoolSize
     *            The maxPoolSize to set.
     */
    public void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

    /**
     * @param poolCleaningInterval
     *            The poolCleaningInterval to set.
     */
    public void setPoolCleaningInterval(int poolCleaningInterval) {
        this.poolCleaningInterval = poolCleaningInterval;
    }
}

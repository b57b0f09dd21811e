/*
 * Keeps a separate, lazily created map of named values for each thread, so TransactionManager
 * instances store per-thread transaction state under their own keys.
 */
package com.ixretia.utils.rdbms.connection;

import java.util.HashMap;
import java.util.Map;

public final class TransactionContext {
    private static ThreadLocal threadLocal = new ThreadLocal();

    private TransactionContext() {}

    public static Object get(String key) {
        Map vars = getVars();
        return vars.get(key);
    }

    public static void set(String key, Object value) {
        Map vars = getVars();
        vars.put(key, value);
    }

    private static Map getVars() {
        Map vars = (Map) threadLocal.get();
        // Created on first access in each thread.
        if (vars == null) {
            vars = new HashMap();
            threadLocal.set(vars);
        }
        return vars;
    }
}

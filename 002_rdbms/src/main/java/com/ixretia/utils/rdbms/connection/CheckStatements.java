/*
 * Tracks open statements by mapping each one to an exception created when it was registered.
 * removeStatement drops an entry, and checkUnclosedStatements fails if any entry is left. It
 * passes the stored exception as the cause, so the stack trace shows where the unclosed statement
 * was registered. Every operation does nothing while check is false.
 */
package com.ixretia.utils.rdbms.connection;

import com.ixretia.utils.rdbms.RdbmsCoreBundle;
import com.ixretia.utils.rdbms.RdbmsCoreException;

import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * CheckStatemets is used within ConnectionMonitor
 * to register opened statements and detect statements that were not closed.
 *
 */
public class CheckStatements {
    /**
     * Maps each registered statement to its registration exception; registering a statement again
     * keeps the first entry.
     */
    private HashMap hm;
    /**
     * Largest map size seen so far, logged each time a new high is reached.
     */
    private int maxStatements = 0;

    private static final Log log = LogFactory.getLog("com.ixretia.utils.rdbms.core.CheckStatements");
    private boolean check = System.getProperty("ixretia.utils.rdbms.checkstatements") != null;

    /**
     * Constructor - is package only
     */
    CheckStatements() {
        hm = new HashMap();
        // Overrides the system-property value set by the field initializer, so instances built
        // here always check.
        check = true;
    }

    /**
     * Adds statement into register
     * @param stmt
     */
    public void addStatement(Statement stmt) {
        if (check) {
            // Creating the exception here captures the stack of the caller of addStatement, which
            // is what the later report shows.
            Exception e = new RdbmsCoreException(RdbmsCoreBundle.getString("ERROR_12061_UnclosedStatement"));
            if (hm.containsKey(stmt)) {
                log.debug("Statement " + stmt + " already exists in database.");
            } else {
                hm.put(stmt, e);
                if (maxStatements < hm.size()) {
                    maxStatements = hm.size();
                    log.debug("Maximum concurrent opened statements: " + maxStatements);
                }
            }
        }
    }

    /**
     * Removes statement from register
     * @param stmt
     */
    public void removeStatement(Statement stmt) {
        if (check) {
            // A statement never registered, or removed twice, yields null and is only logged.
            Exception e = (Exception) hm.remove(stmt);
            if (e == null)
                log.debug("STATEMENT WAS NOT FOUND IN THE REGISTRY.");
        }
    }

    /**
     * Checks all statements and calls error if some statement was not closed
     * @throws com.ixretia.utils.rdbms.RdbmsCoreException
     */
    public void checkUnclosedStatements() throws RdbmsCoreException {
        if (check) {
            if (hm.isEmpty()) {
                log.debug("OK. No statements unclosed.");
            } else {
                Set set = hm.keySet();
                Iterator iter = set.iterator();

                // Only one entry is reported: the first in the map's unspecified iteration order.
                if (iter.hasNext()) {
                    Statement stmt = (Statement) iter.next();
                    Exception e = (Exception) hm.get(stmt);

                    String message = RdbmsCoreBundle.getString("ERROR_12035_StatementNotFound");
                    log.error(message, e);
                    throw new RdbmsCoreException(message, e);
                }
                hm.clear();
            }
        }
    }
}

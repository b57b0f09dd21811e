/*
 * Tracks one thread's nested transaction on a single ConnectionMonitor: a stack of READONLY and
 * READWRITE labels, a sticky rollback flag and a unique id. TransactionManager pushes a label on
 * each begin and pops it on end, commit or rollback, after checkType confirms that the top label
 * matches the kind of close. Debug logging indents each begin and close by nesting depth.
 */
package com.ixretia.utils.rdbms.connection;

import com.ixretia.utils.rdbms.RdbmsCoreBundle;
import com.ixretia.utils.rdbms.RdbmsCoreException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the data of active transaction and logically synchronizes
 * the state and methods call of TransactionManager.
 * 
 */

public class TransactionInfo {
    public static final String READONLY = "READONLY";
    public static final String READWRITE = "READWRITE";

    /**
     * Shared by all instances and incremented under lock, so ids start at 1 and no two instances
     * get the same one.
     */
    private static long id = 0;

	private static final Object lock = new Object();

	private Vector nesting = new Vector();
	/**
	 * Once any level rolls back this stays true; for example begin READWRITE, begin READWRITE,
	 * rollback leaves depth 1, and the outer commit then fails in preCommit.
	 */
	private boolean rollback = false;

    private long currentId;
    private ConnectionMonitor conn;
    private Throwable startingStackTrace;

    private static final Log log = LogFactory.getLog(TransactionInfo.class.getName());

    protected TransactionInfo(ConnectionMonitor conn) {
        // Captured so verbose debug output can show where this transaction was opened.
        startingStackTrace = new Exception().fillInStackTrace();

        synchronized (lock) {
            currentId = ++id;
        }
        this.conn = conn;
    }

    protected int getDepth() {
        return nesting.size();
    }

    protected void begin(String transactionType) {
        nesting.add(transactionType);
        logBegin();
        printDebugInfo("BEGIN", false);
    }

    protected void end() throws RdbmsCoreException {
        checkType(READONLY);
        logEnd("END");
        removeLevel();
        printDebugInfo("END", false);
    }

    /**
     * Unlike end and rollback, this does not pop the level; TransactionManager.commit calls
     * removeLevel after committing the outermost connection.
     */
    protected void preCommit() throws RdbmsCoreException {
        if (rollback)
            throw new RdbmsCoreException(RdbmsCoreBundle.getString("ERROR_12033_CommitRolback"));
        else
       		checkType(READWRITE);
        logEnd("COMMIT");
        printDebugInfo("COMMIT", false);
    }


    protected void rollback() throws RdbmsCoreException {
        checkType(READWRITE);
        logEnd("ROLLBACK");
        removeLevel();
        rollback = true;
        printDebugInfo("ROLLBACK", false);
    }

    protected long getTransactionId() {
        return currentId;
    }

    protected ConnectionMonitor getConnection() {
        return conn;
    }

    private void checkType(String expectedType) throws RdbmsCoreException {
        if (nesting.size() == 0) {
			throw new RdbmsCoreException(RdbmsCoreBundle.getString("ERROR_12031_NoTransaction"));
		}
		// The innermost open level is the last element; closing it with the wrong kind, such as
		// end on a READWRITE level, is rejected.
		String type = (String) nesting.get(nesting.size() - 1);
        if (!type.equals(expectedType))
            throw new RdbmsCoreException(RdbmsCoreBundle.getString("ERROR_12034_EndTransaction"));
    }

    protected void removeLevel() {
        nesting.remove(nesting.size() - 1);
    }

    private void logBegin() {
        if (log.isDebugEnabled()) {
            StringBuffer sb = new StringBuffer();
            // Depth n gives 2*(n-1) spaces, so the third nested level is indented by four; logEnd
            // runs before the level is popped, so each close lines up with its begin.
            for (int i = 1; i < nesting.size(); i++)
                sb.append("  ");
            log.debug(sb.toString() + nesting.get(nesting.size() - 1));
        }
    }

    private void logEnd(String message) {
        if (log.isDebugEnabled()) {
            StringBuffer sb = new StringBuffer();
            for (int i = 1; i < nesting.size(); i++)
                sb.append("  ");
            log.debug(sb.toString() + message);
        }
    }

	/**
	 * With verbose set, also appends the opening and the present stack traces between separator
	 * lines.
	 */
	public void printDebugInfo(String mode, boolean verbose) {
		StringBuffer sb = new StringBuffer();
		if (verbose)
			sb.append("--------------------------------------\n");
		sb.append("TransactionInfo: ");
		sb.append("mode=");
		sb.append(mode);
		sb.append(", thread=");
		sb.append(Thread.currentThread().toString());
		sb.append(", id=");
		sb.append(currentId);
		sb.append(", rollback=");
		sb.append(rollback);
		sb.append(", connectionMonitor=");
		sb.append(conn.toString());
		Connection sqlConnection = null;
		if (conn != null)
			sqlConnection = conn.getUnderliedConnection();
		sb.append(", sqlConnection=");
		sb.append(sqlConnection);
		sb.append(", nesting=");
		for (int i = 0; i < nesting.size(); ++i) {
			String transactionType = (String) nesting.get(i);
			if (i != 0)
				sb.append("/");
			sb.append(transactionType);
		}
		sb.append("\n");
		if (verbose) {
			sb.append("startingStackTrace:");
			sb.append(stacktrace2String(startingStackTrace));
			sb.append("\n");
			sb.append("currentStackTrace:");
			sb.append(stacktrace2String(new Exception().fillInStackTrace()));
			sb.append("\n");
			sb.append("--------------------------------------\n");
		}
		log.debug(sb.toString());
	}

	private String stacktrace2String(Throwable t) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		PrintStream printStream = new PrintStream(byteArrayOutputStream);
		t.printStackTrace(printStream);
		printStream.flush();
		return byteArrayOutputStream.toString();
	}

}

/*
 * Takes SQL Server locks. An exclusive table lock comes from a query that matches no rows. Row
 * locks use an XLOCK hint that goes after the table in the FROM clause, not at the end of the
 * statement.
 */
package com.ixretia.utils.rdbms.core.mssql;

import com.ixretia.utils.rdbms.RdbmsCoreException;
import com.ixretia.utils.rdbms.connection.ConnectionMonitor;
import com.ixretia.utils.rdbms.core.ExplicitLockDefault;

import java.sql.SQLException;
import java.sql.Statement;

public class ExplicitLock extends ExplicitLockDefault {

    @Override
    public void lockTableExclusive(String tableName) throws RdbmsCoreException, SQLException {
        // WHERE 1=2 returns no rows, so only the TABLOCKX hint has an effect: it takes an
        // exclusive lock on the whole table.
        String query = "SELECT 0 FROM " + tableName + " WITH (TABLOCKX) WHERE 1=2";

        Statement stmt = null;
        try {
            ConnectionMonitor conn = getConnection();
            stmt = conn.createStatement();
            conn.executeQuery(stmt, query);
        } finally {
            close(stmt);
        }
    }

    @Override
    public String getLockRowExclusiveAppendix() {
        return "";
    }

    @Override
    public String getLockRowExclusiveFromAppendix() {
        return "WITH (XLOCK)";
    }
}

/*
 * Checks how each Quoter variant turns text into an SQL literal: apostrophes are doubled and null
 * input gives null. LIKE patterns escape wildcards and backslashes in the value only and add an
 * ESCAPE clause. The SQL Server and Oracle variants put N in front when the unicode flag is true.
 */
package com.ixretia.utils.rdbms.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class QuoterTest {

    @Test
    public void defaultDoublesApostrophesAndEscapesWildcardsOnlyInTheValue() throws Exception {
        Quoter quoter = new QuoterDefault();
        assertEquals("'it''s'", quoter.quote("it's", true));
        assertNull(quoter.quote(null, false));
        // The prefix o'% keeps its % as a wildcard, while the value a'_b%c\ becomes a''\_b\%c\\
        // and the suffix % is appended unescaped.
        assertEquals("'o''%a''\\_b\\%c\\\\%' ESCAPE '\\'", quoter.quoteLike("o'%", "a'_b%c\\", "%", false));
        assertNull(quoter.quoteLike("%", null, "%", false));
    }

    @Test
    public void sqlServerAndOraclePrefixNForUnicode() throws Exception {
        Quoter mssql = new com.ixretia.utils.rdbms.connection.mssql.Quoter();
        assertEquals("N'it''s'", mssql.quote("it's", true));
        assertEquals("'it''s'", mssql.quote("it's", false));
        assertEquals("N'a\\_%' ESCAPE '\\'", mssql.quoteLike(null, "a_", "%", true));
        assertNull(mssql.quote(null, true));
        assertNull(mssql.quoteLike("%", null, "%", true));

        Quoter oracle = new com.ixretia.utils.rdbms.connection.oracle.Quoter();
        assertEquals("N'it''s'", oracle.quote("it's", true));
        // Oracle also puts N before the ESCAPE literal; the SQL Server variant does not.
        assertEquals("N'a\\_%' ESCAPE N'\\'", oracle.quoteLike(null, "a_", "%", true));
        assertEquals("'a\\_%' ESCAPE '\\'", oracle.quoteLike(null, "a_", "%", false));
        assertNull(oracle.quote(null, true));
        assertNull(oracle.quoteLike("%", null, "%", true));
    }
}

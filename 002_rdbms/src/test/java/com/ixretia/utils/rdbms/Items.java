/*
 * Inserts and reads rows of rdbms_test_items on the connection of the handler's current
 * transaction, so callers run it inside one. The binary column goes through whichever StreamHelper
 * is passed in, which lets tests compare vendor helpers on one table.
 */
package com.ixretia.utils.rdbms;

import com.ixretia.utils.rdbms.core.StreamHelper;

import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * A caller's handler on the table rdbms_test_items.
 */
public class Items extends Handler {

    public void insert(long id, String name, StreamHelper streams, InputStream data) throws Exception {
        PreparedStatement p = getConnection().prepareStatement(
                "INSERT INTO rdbms_test_items (id, name, data) VALUES (?, ?, ?)");
        try {
            p.setLong(1, id);
            p.setString(2, name);
            streams.setStream(p, 3, data);
            getConnection().executeUpdate(p);
        } finally {
            // Closed in finally, so a failure while binding or executing still releases the
            // statement before the transaction ends.
            close(p);
        }
    }

    /** The stored data of row id read through streams, or null for SQL NULL or no row. */
    public byte[] data(long id, StreamHelper streams) throws Exception {
        PreparedStatement p = getConnection().prepareStatement("SELECT data FROM rdbms_test_items WHERE id = ?");
        try {
            p.setLong(1, id);
            ResultSet rs = getConnection().executeQuery(p);
            InputStream in = rs.next() ? streams.getStream(rs, 1, true) : null;
            return in == null ? null : TestDatabase.read(in);
        } finally {
            close(p);
        }
    }
}

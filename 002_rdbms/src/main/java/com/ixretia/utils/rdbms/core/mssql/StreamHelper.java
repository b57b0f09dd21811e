/*
 * Handles binary streams for SQL Server. A null input is bound as a NULL of BINARY type. Other
 * data goes through LengthAwareInputStream so the driver gets an explicit length, and streams read
 * back are wrapped in CachedInputStream.
 */
package com.ixretia.utils.rdbms.core.mssql;

import com.ixretia.utils.rdbms.connection.CachedInputStream;
import com.ixretia.utils.rdbms.core.LengthAwareInputStream;
import com.ixretia.utils.rdbms.core.StreamHelperDefault;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class StreamHelper extends StreamHelperDefault {

    @Override
    public long setStream(PreparedStatement pstmt, int n, InputStream data) throws SQLException, IOException {
        if (data == null) {
            pstmt.setNull(n, Types.BINARY);
            return 0;
        }

        LengthAwareInputStream in = new LengthAwareInputStream(data);
        // The wrapper's length is both passed to setBinaryStream and returned, so the bound and
        // reported byte counts match.
        pstmt.setBinaryStream(n, in, in.getLength());

        return in.getLength();
    }

    @Override
    public InputStream getStream(ResultSet resultSet, int i, boolean isLazy) throws SQLException, IOException {
        InputStream in = super.getStream(resultSet, i, isLazy);
        // A null from the base class means the column holds no value, so it is passed on
        // unwrapped.
        return in == null ? null : new CachedInputStream(in);
    }
}

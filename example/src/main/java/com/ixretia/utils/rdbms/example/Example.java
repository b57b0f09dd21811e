/*
 * Stores three notes in PostgreSQL through the library and prints them back. main sets up a
 * BasicDataSource from system properties and creates the needed tables. It then constructs
 * XmlConfigDatabase and gets the Notes handler from HandlerFactory. All inserts run in one
 * read-write transaction, and a read-only transaction then reads them back. The body travels as a
 * byte stream through StreamHelper, with UTF-8 used both for writing and for decoding.
 */
package com.ixretia.utils.rdbms.example;

import com.ixretia.utils.rdbms.Handler;
import com.ixretia.utils.rdbms.HandlerFactory;
import com.ixretia.utils.rdbms.connection.BasicDataSource;
import com.ixretia.utils.rdbms.core.IdGenerator;
import com.ixretia.utils.rdbms.core.StreamHelper;
import com.ixretia.utils.rdbms.impl.XmlConfigDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.jdbc.datasource.DataSourceTransactionManager;

/**
 * Writes three notes with ids from IdGenerator and their text as binary data, then reads them
 * back and prints them. The database is the local PostgreSQL unless -Ddb.host, -Ddb.port,
 * -Ddb.name, -Ddb.user and -Ddb.password say otherwise.
 */
public class Example {

    /** The example's handler on its table example_notes. */
    public static class Notes extends Handler {

        /**
         * Obtained once per handler through HandlerFactory, not constructed directly.
         */
        private final StreamHelper streams;

        public Notes() throws Exception {
            streams = (StreamHelper) HandlerFactory.getInstance(StreamHelper.class.getName());
        }

        /**
         * The id comes from IdGenerator before the insert, not from the database, so the caller
         * gets it back without a second query. The statement is closed in finally even if binding
         * or executing fails.
         */
        long add(String title, String text) throws Exception {
            long id = IdGenerator.nextValue();
            PreparedStatement p = getConnection().prepareStatement(
                    "INSERT INTO example_notes (id, title, body) VALUES (?, ?, ?)");
            try {
                p.setLong(1, id);
                p.setString(2, title);
                streams.setStream(p, 3, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
                getConnection().executeUpdate(p);
            } finally {
                close(p);
            }
            return id;
        }

        /**
         * One prepared statement serves every id: only the parameter is rebound on each pass. An
         * id with no row prints nothing.
         */
        void print(List<Long> ids) throws Exception {
            PreparedStatement p = getConnection().prepareStatement(
                    "SELECT id, title, body FROM example_notes WHERE id = ?");
            try {
                for (long id : ids) {
                    p.setLong(1, id);
                    ResultSet rs = getConnection().executeQuery(p);
                    while (rs.next()) {
                        // The body can come back null, and it then prints as "null" rather than
                        // being decoded.
                        InputStream body = streams.getStream(rs, 3, true);
                        System.out.println("id=" + rs.getLong(1) + " title=" + rs.getString(2)
                                + " body=" + (body == null ? null : text(body)));
                    }
                    rs.close();
                }
            } finally {
                close(p);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        BasicDataSource dataSource = new BasicDataSource();
        dataSource.setDriverClassName("org.postgresql.Driver");
        dataSource.setUrl("jdbc:postgresql://" + System.getProperty("db.host", "127.0.0.1") + ":"
                + System.getProperty("db.port", "5432") + "/" + System.getProperty("db.name", "test"));
        dataSource.setUsername(System.getProperty("db.user", "postgres"));
        dataSource.setPassword(System.getProperty("db.password", ""));
        // Properties are keyed by driver class name; ApplicationName tags the PostgreSQL sessions
        // of this example.
        dataSource.setConnectionProperties(Collections.singletonMap("org.postgresql.Driver",
                Collections.singletonMap("ApplicationName", "rdbms example")));
        try {
            // The tables are created before XmlConfigDatabase is built. The instance itself is not
            // kept; the handler lookups that follow run after it exists.
            createTables(dataSource);
            new XmlConfigDatabase(new DataSourceTransactionManager(dataSource), dataSource, 30);

            final Notes notes = (Notes) HandlerFactory.getInstance(Notes.class.getName());
            // A final list so the lambda below can collect the ids it generates.
            final List<Long> ids = new ArrayList<Long>();
            // All three inserts run in one read-write transaction.
            notes.runInReadWriteTx(() -> {
                ids.add(notes.add("first", "The first note."));
                ids.add(notes.add("second", "The second note, \u00e9t\u00e9."));
                ids.add(notes.add("third", "The third note."));
            });
            notes.runInReadOnlyTx(() -> notes.print(ids));
        } finally {
            // Closes the pool's connections whether or not the run succeeded.
            dataSource.close();
        }
    }

    /** ry_sequences from the library's ry_sequences.sql when it is missing, and example_notes. */
    private static void createTables(BasicDataSource dataSource) throws Exception {
        try (Connection c = dataSource.getConnection(); Statement s = c.createStatement()) {
            // The metadata lookup uses the lowercase name, which is how PostgreSQL stores unquoted
            // identifiers. The script runs only when the table is absent, while IF NOT EXISTS
            // keeps example_notes and its rows across reruns.
            if (!c.getMetaData().getTables(null, null, "ry_sequences", null).next()) {
                s.execute(text(Example.class.getResourceAsStream("/ry_sequences.sql")));
            }
            s.execute("CREATE TABLE IF NOT EXISTS example_notes (id BIGINT PRIMARY KEY, title VARCHAR(100), body BYTEA)");
        }
    }

    /**
     * Reads the whole stream in 4096-byte chunks until read returns -1. It closes the stream and
     * decodes the bytes as UTF-8, both for the bodies written by add and for the SQL script.
     */
    private static String text(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}

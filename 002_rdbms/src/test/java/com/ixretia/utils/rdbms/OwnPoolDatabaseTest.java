/*
 * Runs the library with its own pool against the local PostgreSQL, started once through
 * TestDatabase.startOwnPool. It checks restart after shutdown, HandlerFactory caching, nested
 * transactions and their error keys, ids and sequence blocks, explicit locks and binary streams.
 * The handlers are fetched once in start and shared by all tests, so each test ends the
 * transactions it opens. Rows use distinct ids, and sequence names start with it, which
 * createTables clears, so the tests do not rely on their order.
 */
package com.ixretia.utils.rdbms;

import static com.ixretia.utils.rdbms.TestDatabase.assertFails;
import static com.ixretia.utils.rdbms.TestDatabase.bytes;
import static com.ixretia.utils.rdbms.TestDatabase.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixretia.utils.rdbms.connection.ConnectionMonitor;
import com.ixretia.utils.rdbms.connection.IsAlive;
import com.ixretia.utils.rdbms.core.ExplicitLock;
import com.ixretia.utils.rdbms.core.ExplicitLockDefault;
import com.ixretia.utils.rdbms.core.ExplicitLockManager;
import com.ixretia.utils.rdbms.core.IdGenerator;
import com.ixretia.utils.rdbms.core.IdGeneratorImpl;
import com.ixretia.utils.rdbms.core.SequenceBookerWrapper;
import com.ixretia.utils.rdbms.core.StreamHelper;
import com.ixretia.utils.rdbms.core.StreamHelperDefault;


import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The library's own pool on the local PostgreSQL, started as a caller starts it.
 */
public class OwnPoolDatabaseTest {

    private static Database db;

    private static Items items;

    private static StreamHelper streams;

    /** A caller's handler whose first init fails, as on a passing database fault. */
    public static class FailsOnce extends Handler {
        /**
         * Static, so the flag outlives the instance whose init failed and the factory's next
         * instance passes; it is set once per JVM, so only the very first init fails.
         */
        private static boolean failed;

        public void init() throws RdbmsCoreException {
            if (!failed) {
                failed = true;
                throw new RdbmsCoreException("passing fault");
            }
            super.init();
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        db = TestDatabase.startOwnPool();
        items = (Items) HandlerFactory.getInstance(Items.class.getName());
        streams = (StreamHelper) HandlerFactory.getInstance(StreamHelper.class.getName());
    }

    @Test
    public void startsAndStartsAgainAfterShutdown() throws Exception {
        assertEquals("postgresql", db.getDatabaseType());
        // A one-element array lets the listener lambda count, since a captured local must stay
        // effectively final.
        final int[] told = {0};
        db.subscribe(() -> told[0]++);
        // the mapping's connection initializer turned autocommit off
        items.runInReadOnlyTx(() -> assertFalse(items.getConnection().getUnderliedConnection().getAutoCommit()));

        db.shutdown();
        try {
            // With the pool shut down, the transaction cannot get a connection, so its body never
            // runs and the call fails with ERROR_12021.
            items.runInReadOnlyTx(() -> fail("no pool after shutdown"));
            fail();
        } catch (RdbmsCoreException e) {
            assertEquals(RdbmsCoreBundle.getString("ERROR_12021_ObtainConnection"), e.getMessage());
        }
        // Shutdown keeps the same Database instance, and by now the subscriber has been told
        // exactly once.
        assertSame(db, Database.getInstance());
        assertEquals(1, told[0]);
        // The next transaction gets a valid connection again without a new setInstance call.
        items.runInReadOnlyTx(() -> assertTrue(items.getConnection().getUnderliedConnection().isValid(1)));
    }

    @Test
    public void handlerFactoryCachesIndependentAndCreatesDependentHandlers() throws Exception {
        // getInstance caches, so the handler from start comes back, while
        // getDatabaseDependentInstance builds a new handler of the class mapped for the detected
        // type on every call.
        assertSame(items, HandlerFactory.getInstance(Items.class.getName()));
        assertTrue(HandlerFactory.getInstance(ExplicitLock.class.getName()) instanceof ExplicitLockManager);
        Handler lock = HandlerFactory.getDatabaseDependentInstance(ExplicitLock.class.getName());
        assertEquals(ExplicitLockDefault.class, lock.getClass());
        assertNotSame(lock, HandlerFactory.getDatabaseDependentInstance(ExplicitLock.class.getName()));
        // For postgresql the mapping resolves StreamHelper to the mssql class.
        assertEquals(com.ixretia.utils.rdbms.core.mssql.StreamHelper.class,
                HandlerFactory.getDatabaseDependentInstance(StreamHelper.class.getName()).getClass());

        // IsAlive as a dependent handler fails with ERROR_12052 and an unknown class name fails
        // with ERROR_12051, each with the name as parameter.
        assertFails("ERROR_12052_ComponentInstantiation_P1",
                () -> HandlerFactory.getDatabaseDependentInstance(IsAlive.class.getName()), IsAlive.class.getName());
        assertFails("ERROR_12051_ComponentNotFound_P1",
                () -> HandlerFactory.getInstance("no.such.Handler"), "no.such.Handler");
        // a failed init is tried again, not cached
        try {
            HandlerFactory.getInstance(FailsOnce.class.getName());
            fail();
        } catch (RdbmsCoreException expected) {
        }
        // The second request builds a new instance, whose init now passes.
        HandlerFactory.getInstance(FailsOnce.class.getName()).runInReadOnlyTx(() -> { });
    }

    @Test
    public void transactionsNestAndRefuseWrongEnds() throws Exception {
        items.beginReadWrite();
        ConnectionMonitor outer = items.getConnection();
        // The nested begin shares the outer connection, and end closes only this read-only level.
        items.beginReadOnly();
        assertSame(outer, items.getConnection());
        items.end();
        // What remains is read-write, which end refuses; it needs commit or rollback.
        assertFails("ERROR_12034_EndTransaction", items::end);
        items.beginReadWrite();
        items.rollback();
        // Once the nested read-write level rolled back, the outer commit is refused with
        // ERROR_12033 and only rollback finishes it.
        assertFails("ERROR_12033_CommitRolback", items::commit);
        items.rollback();
        // With the outermost level gone, the handler has no connection, and the monitor kept from
        // before refuses new statements.
        assertNull(items.getConnection());
        assertFails("ERROR_12031_NoTransaction", items::end);
        assertFails("ERROR_12031_NoTransaction", outer::createStatement);
    }

    @Test
    public void unclosedStatementIsReportedWhenItsTransactionEnds() throws Exception {
        items.beginReadOnly();
        items.getConnection().createStatement();
        // Ending with a statement still open fails with ERROR_12035, yet the transaction is over
        // and the connection released, so the next transaction works.
        assertFails("ERROR_12035_StatementNotFound", items::end);
        assertNull(items.getConnection());
        items.runInReadOnlyTx(() -> assertTrue(items.getConnection().getUnderliedConnection().isValid(1)));
    }

    @Test
    public void runInReadWriteTxCommitsOrRollsBack() throws Exception {
        TestDatabase.assertCommitsOrRollsBack(items, streams);
    }

    @Test
    public void idsComeInsideReadWriteTransactions() throws Exception {
        items.runInReadWriteTx(() -> {
            long id = IdGenerator.nextValue();
            // Two calls in one transaction give consecutive values.
            assertEquals(id + 1, IdGenerator.nextValue());
            // stored under -id, which none of the other tests' fixed positive ids meets
            items.insert(-id, "id", streams, null);
        });
    }

    @Test
    public void idBlocksAreCachedAndNeverHandedOutTwice() throws Exception {
        IdGeneratorImpl generator = (IdGeneratorImpl) HandlerFactory.getInstance(IdGeneratorImpl.class.getName());
        // A block size of 0 is refused, with 0 as the message parameter.
        assertFails("ERROR_12075_BlockSize", () -> generator.setOtherSequenceBlockSize(0), 0);
        generator.setOtherSequenceBlockSize(2);
        // Worked case with blocks of 2: 1 and 2 come from the first block, and 3 opens a block of
        // 3 and 4. The other booker then takes 5 and 6 and returns 7, the first value left in the
        // table. So the cache still gives 4, and the next block starts at 7.
        assertEquals(1, IdGenerator.nextValue("it_blocks"));
        assertEquals(2, IdGenerator.nextValue("it_blocks"));
        assertEquals(3, IdGenerator.nextValue("it_blocks"));
        // a second booker takes the next block, 5 and 6, from the table
        assertEquals(7, new SequenceBookerWrapper().allocate("it_blocks", 2));
        assertEquals(4, IdGenerator.nextValue("it_blocks"));
        assertEquals(7, IdGenerator.nextValue("it_blocks"));
    }

    @Test
    public void sequencesAreCreatedMergedAndChecked() throws Exception {
        assertFalse(IdGenerator.sequenceExists("it_merge"));
        IdGenerator.createSequence("it_merge", 100, 1);
        // Creating the sequence again with start 50 does not lower it; the first value is still
        // 100.
        IdGenerator.createSequence("it_merge", 50, 1);
        assertTrue(IdGenerator.sequenceExists("it_merge"));
        assertEquals(100, IdGenerator.nextValue("it_merge"));
        // A blank name and a step of 0 are refused.
        assertFails("ERROR_12073_SequenceName", () -> IdGenerator.createSequence(" ", 1, 1));
        assertFails("ERROR_12074_SequenceStep", () -> IdGenerator.createSequence("it_step", 1, 0));
    }

    @Test
    public void locksRowsAndTables() throws Exception {
        ExplicitLock lock = (ExplicitLock) HandlerFactory.getInstance(ExplicitLock.class.getName());
        // Row 10 is committed first so the locking transaction finds it; lockedFor probes from a
        // separate connection.
        items.runInReadWriteTx(() -> items.insert(10, "locked", streams, null));
        items.runInReadWriteTx(() -> {
            lock.lockRowExclusive("rdbms_test_items", "id = 10");
            assertTrue(TestDatabase.lockedFor(10));
            assertFalse(TestDatabase.lockedFor(11));
            lock.lockTableExclusive("rdbms_test_items");
            // Row 11 does not exist, so only the table lock can make the probe wait.
            assertTrue(TestDatabase.lockedFor(11));
        });
        // Ending the transaction released the locks.
        assertFalse(TestDatabase.lockedFor(10));
    }

    @Test
    public void storesAndReadsBinaryDataAndNull() throws Exception {
        // The factory's helper, the default one and the DB2 variant each write 40000 bytes to
        // their own row, 20 to 22, and read them back with the same helper; read(bytes(40000))
        // rebuilds the expected pattern.
        StreamHelper[] helpers = {streams, new StreamHelperDefault(), new com.ixretia.utils.rdbms.core.db2.StreamHelper()};
        items.runInReadWriteTx(() -> {
            for (int i = 0; i < helpers.length; i++) {
                items.insert(20 + i, "data", helpers[i], bytes(40000));
            }
            items.insert(30, "null", streams, null);
        });
        items.runInReadOnlyTx(() -> {
            for (int i = 0; i < helpers.length; i++) {
                assertArrayEquals(read(bytes(40000)), items.data(20 + i, helpers[i]));
            }
            // A null stream stored as SQL NULL reads back as null.
            assertNull(items.data(30, streams));
        });
    }
}

/*
 * Forwards each SequenceBooker call, with its arguments and exceptions unchanged, to a booker that
 * HandlerFactory supplies when the wrapper is constructed. Because the field is set only then, a
 * later change in the factory does not affect an existing wrapper.
 */
package com.ixretia.utils.rdbms.core;

import com.ixretia.utils.rdbms.HandlerFactory;
import com.ixretia.utils.rdbms.RdbmsCoreException;

import java.sql.SQLException;

/**
 * SequenceBooker that just forwards SequenceBooker methods to the SequenceBooker obtained from HandlerFactory.
 */
public class SequenceBookerWrapper implements SequenceBooker {

    private SequenceBooker sequenceBooker;

    /**
     * Construction fails with RdbmsCoreException when the factory lookup fails, so no wrapper
     * exists without a delegate.
     */
    public SequenceBookerWrapper() throws RdbmsCoreException {
        init();
    }

    private void init() throws RdbmsCoreException {
        sequenceBooker = (SequenceBooker)HandlerFactory.getInstance(SequenceBooker.class.getName());
    }

    public long allocate(String sequenceName, int block) throws SQLException, RdbmsCoreException {
        return sequenceBooker.allocate(sequenceName, block);
    }

    public void createSequence(String sequenceName, long initValue, long step, boolean merge) throws RdbmsCoreException {
        sequenceBooker.createSequence(sequenceName, initValue, step, merge);
    }

    public boolean sequenceExists(String sequenceName) throws RdbmsCoreException {
        return sequenceBooker.sequenceExists(sequenceName);
    }
}

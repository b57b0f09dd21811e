/*
 * Lazily fetches one SequenceBooker from HandlerFactory on first request and shares it across
 * callers, with the class monitor guarding both the lookup and the replacement.
 */
package com.ixretia.utils.rdbms.core;

import com.ixretia.utils.rdbms.HandlerFactory;
import com.ixretia.utils.rdbms.RdbmsCoreException;

/**
 * Holds a SequenceBooker object shared by different modules.
 */
public class SequenceBookerHolder {

    private static SequenceBooker sequenceBooker;

    public static SequenceBooker getSequenceBooker() throws RdbmsCoreException {
        synchronized (SequenceBookerHolder.class) {
            if (sequenceBooker == null) {
                sequenceBooker = (SequenceBooker)HandlerFactory.getInstance(SequenceBooker.class.getName());
            }
            return sequenceBooker;
        }
    }

    /**
     * Although this is an instance method, it replaces the static booker, so every later
     * getSequenceBooker call returns the new one.
     */
    public void setSequenceBooker(SequenceBooker sequenceBooker) {
        synchronized (SequenceBookerHolder.class) {
            SequenceBookerHolder.sequenceBooker = sequenceBooker;
        }
    }
}

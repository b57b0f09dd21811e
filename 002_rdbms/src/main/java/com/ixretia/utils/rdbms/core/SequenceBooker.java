package com.ixretia.utils.rdbms.core;

import com.ixretia.utils.rdbms.RdbmsCoreException;

import java.sql.SQLException;

/**
 * Books blocks of sequence values for IdGeneratorImpl, which hands out limit - block up to limit -
 * 1 from memory. Each allocate must therefore return a limit that keeps booked ranges from
 * overlapping.
 */
public interface SequenceBooker {

  // Sequence names
  public static final String DEFAULT_SEQUENCE_NAME = "default";

  // Sequence table and columns
  public static final String TAB_SEQUENCES = "ry_sequences";
  /**
   * Column names of the ry_sequences table; IdGeneratorImpl declares the same values.
   */
  public static final String COL_VALUE = "val";
  public static final String COL_NAME = "name";
  public static final String COL_STEP = "step";

  /**
   * Tries to allocate sequence block for given name.
   * @param sequenceName name of the sequence
   * @param block size of the block
   * @return new limit of the sequence
   * @throws SQLException error
   * @throws RdbmsCoreException error
   */
  public long allocate(String sequenceName, int block)
      throws SQLException, RdbmsCoreException;

  /**
   * Creates a new sequence with given name and initial value.
   * @param sequenceName name of the sequence
   * @param initValue initial value of the sequence
   * @param step how many values sequence reserves in one step
   * @param merge merge flag
   * @throws RdbmsCoreException error
   */
  public void createSequence(String sequenceName, long initValue, long step,
                             boolean merge) throws RdbmsCoreException;

  /**
   * Check to see if a sequence with given name already exists.
   * @param sequenceName name of the sequence
   * @return <code>true</code> when a sequence with given name exists,
   *         <code>false</code> otherwise
   * @throws RdbmsCoreException error
   */
  public boolean sequenceExists(String sequenceName) throws RdbmsCoreException;

}

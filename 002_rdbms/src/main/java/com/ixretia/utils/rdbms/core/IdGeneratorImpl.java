package com.ixretia.utils.rdbms.core;

import com.ixretia.utils.rdbms.Handler;
import com.ixretia.utils.rdbms.HandlerFactory;
import com.ixretia.utils.rdbms.RdbmsCoreBundle;
import com.ixretia.utils.rdbms.RdbmsCoreException;

import java.sql.SQLException;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Generator of unique (system-wide) IDs.
 */
public class IdGeneratorImpl extends Handler {

  // Sequence names
  public static final String DEFAULT_SEQUENCE_NAME = "default";

  // Sequence table and columns
  public static final String TAB_SEQUENCES = "ry_sequences";
  public static final String COL_VALUE = "val";
  public static final String COL_NAME = "name";
  public static final String COL_STEP = "step";

  // How many values the sequence books in one step for local use
  private static final int DEFAULT_SEQUENCE_BLOCK_SIZE_DEFAULT = 10000;
  /**
   * Used for every sequence other than "default", which books DEFAULT_SEQUENCE_BLOCK_SIZE_DEFAULT
   * (10000) values per round trip.
   */
  private static final int OTHER_SEQUENCE_BLOCK_SIZE_DEFAULT = 100;
  private int defaultSequenceBlockSize = DEFAULT_SEQUENCE_BLOCK_SIZE_DEFAULT;
  private int otherSequenceBlockSize = OTHER_SEQUENCE_BLOCK_SIZE_DEFAULT;

  /** Logging channel */
  private static final Log log = LogFactory.getLog(IdGeneratorImpl.class.getName());

  private ExplicitLock explicitLock;

  private SequenceBooker sequenceBooker;

  /**
   * Initialize Id Generator: obtains the lock handler and the sequence booker
   * and drops all locally cached sequences.
   * @throws RdbmsCoreException error
   */
  public void init() throws RdbmsCoreException {
    super.init();

    explicitLock = (ExplicitLock)HandlerFactory.getInstance(
        ExplicitLock.class.getName());

    // Init sequence booker
    sequenceBooker = SequenceBookerHolder.getSequenceBooker();

    // Clear locally cached sequences
    synchronized (sequences) {
      // Unused values of dropped blocks are not handed out again from this cache; the next call
      // for each sequence books a fresh block.
      sequences.clear();
    }
  }

  /**
   * Generates next numeric value - global id - unique at the System Server.
   * Once given value is never generated once more.<br>
   * Value for default sequence is used.
   * <p/>
   * Generation is <strong>cached</strong>. Many values are generated in one
   * step (if needed) and then are used locally in memory.
   * @return next global id
   * @throws RdbmsCoreException an error
   */
  public long nextValueCached() throws RdbmsCoreException {
    return nextValueCached(DEFAULT_SEQUENCE_NAME);
  }

  /**
   * Keyed by sequence name. Its own lock guards only lookup and insert.
   */
  private final HashMap sequences = new HashMap();

  /**
   * One cached block: the values from currentValue up to limit - 1 are still free.
   */
  class Sequence {
    private long limit;
    private long currentValue;

    public Sequence(long limit, long currentValue) {
      this.limit = limit;
      this.currentValue = currentValue;
    }
  }

  /**
   * Generates next numeric value - global id - unique at the System Server.
   * Once given value is never generated once more.
   * <p/>
   * Generation is <strong>cached</strong>. Many values are generated in one
   * step (if needed) and then are used locally in memory.
   * @param sequenceName specifies sequence which is used for number generation
   * @return next global id
   * @throws RdbmsCoreException an error - a failed allocation is logged
   */
  public long nextValueCached(String sequenceName) throws RdbmsCoreException {
    // Get sequence information
    Sequence sequence;
    // The map lock covers only lookup and insert. The database round trip below holds just this
    // sequence's lock, so other sequences are not blocked.
    synchronized (sequences) {
      sequence = (Sequence) sequences.get(sequenceName);
      if (sequence == null) {
        // limit == currentValue marks an empty block, so the first call books one.
        sequence = new Sequence(0, 0);
        sequences.put(sequenceName, sequence);
      }
    }

    synchronized (sequence) {
      // Example: with a block of 10000 and allocate returning 20000, the values 10000 to 19999 are
      // handed out, then the next call books again.
      if (sequence.limit == sequence.currentValue) {
        // Allocate required block from the Database
        int blockSize = DEFAULT_SEQUENCE_NAME.equals(sequenceName)
            ? defaultSequenceBlockSize
            : otherSequenceBlockSize;
        try {
          // If allocate throws, limit and currentValue stay equal, so the next call retries.
          sequence.limit = allocate(sequenceName, blockSize);
        } catch (SQLException e) {
          log.error("", e);
          throw new RdbmsCoreException(e.getMessage(), e);
        }

        // Reset generated values counter
        sequence.currentValue = sequence.limit - blockSize;
      }

      return sequence.currentValue++;
    }
  }

  /**
   * Tries to allocate sequence block for given name.
   * @param sequenceName name of the sequence
   * @param block size of the block
   * @return new limit of the sequence
   * @throws SQLException error
   * @throws RdbmsCoreException error
   */
  private long allocate(String sequenceName, int block)
      throws SQLException, RdbmsCoreException {

    return sequenceBooker.allocate(sequenceName, block);
  }

  /**
   * Check to see if a sequence with given name already exists.
   * @param sequenceName name of the sequence
   * @return <code>true</code> when a sequence with given name exists,
   *         <code>false</code> otherwise
   * @throws RdbmsCoreException error
   */
  public boolean sequenceExists(String sequenceName) throws RdbmsCoreException {
    return sequenceBooker.sequenceExists(sequenceName);
  }

  /**
   * Creates a new sequence with given name and initial value.
   * @param sequenceName name of the sequence
   * @param initValue initial value of the sequence
   * @param step how many values sequence reserves in one step
   * @param merge merge flag passed to the sequence booker
   * @throws RdbmsCoreException error
   */
  public void createSequence(String sequenceName, long initValue, long step,
                             boolean merge) throws RdbmsCoreException {

    checkSequenceName(sequenceName);
    // Zero or negative steps are rejected before the booker sees them.
    if (step <= 0) {
      throw new RdbmsCoreException(RdbmsCoreBundle.getString("ERROR_12074_SequenceStep"));
    }

    sequenceBooker.createSequence(sequenceName, initValue, step, merge);
  }

  /**
   * Checks given sequence name.
   * @param sequenceName name to check
   * @throws RdbmsCoreException when name is <code>null</code> or empty
   */
  private void checkSequenceName(String sequenceName) throws RdbmsCoreException {
    // Whitespace-only names count as empty.
    if (sequenceName == null || sequenceName.trim().length() == 0) {
      throw new RdbmsCoreException(RdbmsCoreBundle.getString("ERROR_12073_SequenceName"));
    }
  }

  /**
   * Sets how many values single "default" sequence reserves from database for local
   * use (<strong>specifies caching block size</strong>).
   * @param defaultSequenceBlockSize  size
   * @throws RdbmsCoreException error
   */
  public void setDefaultSequenceBlockSize(int defaultSequenceBlockSize) throws RdbmsCoreException {
    // Sizes below 1 are rejected, and the current size is kept.
    if (defaultSequenceBlockSize < 1) {
      throw new RdbmsCoreException(RdbmsCoreBundle.getString("ERROR_12075_BlockSize",
          new Integer(defaultSequenceBlockSize)));
    }

    this.defaultSequenceBlockSize = defaultSequenceBlockSize;
  }

  /**
   * Sets how many values custom sequence reserves from database for local
   * use (<strong>specifies caching block size</strong>).
   * @param otherSequenceBlockSize  size
   * @throws RdbmsCoreException error
   */
  public void setOtherSequenceBlockSize(int otherSequenceBlockSize) throws RdbmsCoreException {
    // Sizes below 1 are rejected, and the current size is kept.
    if (otherSequenceBlockSize < 1) {
      throw new RdbmsCoreException(RdbmsCoreBundle.getString("ERROR_12075_BlockSize",
          new Integer(otherSequenceBlockSize)));
    }

    this.otherSequenceBlockSize = otherSequenceBlockSize;
  }
}

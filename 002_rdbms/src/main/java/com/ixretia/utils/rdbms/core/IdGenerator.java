package com.ixretia.utils.rdbms.core;

import com.ixretia.utils.rdbms.HandlerFactory;
import com.ixretia.utils.rdbms.RdbmsCoreBundle;
import com.ixretia.utils.rdbms.RdbmsCoreException;

import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Generator of unique (system-wide) IDs.
 */
public class IdGenerator {

  /**
   * Matches the name that IdGeneratorImpl treats as the default sequence.
   */
  public static final String DEFAULT_SEQUENCE_NAME = "default";

  /** Unique ID of the System Server */
  private static long serverId;

  /** IdGenerator implementation object */
  private static IdGeneratorImpl generator;

  /**
   * Generates next numeric value - global id - unique at the System Server.
   * Once given value is never generated once more.
   * @return next global id
   * @throws RdbmsCoreException error
   */
  public static long nextValue() throws RdbmsCoreException {
    // Uses the "default" sequence, which books values in blocks of the default block size.
    return generator().nextValueCached();
  }

  public static long nextValue(String sequenceName) throws RdbmsCoreException {
    return generator().nextValueCached(sequenceName);
  }

  /**
   * Returns <code>true</code> when sequence with given name exists, <code>false</code>
   * otherwise.
   * @param sequenceName name of the sequence
   * @return <code>true</code> when sequence exists, <code>false</code> otherwise.
   * @throws RdbmsCoreException error
   */
  public static boolean sequenceExists(String sequenceName) throws RdbmsCoreException {
    return generator().sequenceExists(sequenceName);
  }

  /**
   * Create sequence with given name.
   * @param sequenceName name of the sequence
   * @param initValue initial value of the sequence
   * @param step how many values sequence reserves in one step
   * @throws RdbmsCoreException error
   */
  public static void createSequence(String sequenceName, long initValue, int step)
      throws RdbmsCoreException {

    // Always passes merge = true; the int step widens to long.
    generator().createSequence(sequenceName, initValue, step, true);
  }

  /**
   * Returns unique ID of current Server.
   * @return unique ID of current Server.
   */
  public static long serverId() {
    return serverId;
  }

  /**
   * The implementation, asked of HandlerFactory again while no earlier attempt succeeded.
   */
  private static synchronized IdGeneratorImpl generator() throws RdbmsCoreException {
    if (generator == null) {
      generator = (IdGeneratorImpl)HandlerFactory.getInstance(IdGeneratorImpl.class.getName());
    }
    return generator;
  }

  /**
   * Logging channel
   */
  private static final Log log = LogFactory.getLog("com.ixretia.utils.rdbms.query.IdGenerator");

  /*
   * Initialize generator
   */
  static {
    // Drawn at random, with the clock as seed, each time the class loads; the value is not kept
    // between runs.
    Random random = new Random();
    random.setSeed(System.currentTimeMillis());
    serverId = random.nextLong();

    // A failure here is only logged. generator then stays null, and the static methods above ask
    // for it again.
    try {
      generator();
    } catch (RdbmsCoreException e) {
      log.error(RdbmsCoreBundle.getString("ERROR_12072_IdGeneratorInit"), e);
    }
  }
}

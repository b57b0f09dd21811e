package com.ixretia.utils.rdbms.connection;

import com.ixretia.utils.rdbms.RdbmsCoreException;

/**
 * Builds SQL string literals; implementations decide whether the unicode flag adds a
 * national-charset prefix.
 */
public interface Quoter {

  /**
   * Ensures, that string <pre>s</pre> is quoted.
   *
   * @param unicode "string part of national charset in this DBMS, unicode part in other DBMSs"
   */
  String quote(String s, boolean unicode) throws RdbmsCoreException;

  /**
   * Returns quoted string for SQL "like" with escaped wildcards, quotes and backslashes.
   *
   * @param unicode must be set to <pre>true</pre> for unicode strings
   * of DBMS separate national character set.
   * @param toQuote - string with no wildcards nor other types of quotes
   *
   */
  String quoteLike(String prefix, String toQuote, String suffix, boolean unicode) throws RdbmsCoreException;

}

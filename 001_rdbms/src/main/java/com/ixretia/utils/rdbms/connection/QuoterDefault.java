/*
 * Builds SQL string literals by wrapping text in apostrophes and doubling each apostrophe inside
 * it. quoteLike also escapes the LIKE wildcards and backslash in the middle part with a backslash.
 * It then appends an ESCAPE clause naming backslash, through the overridable addEscapeClause.
 */
package com.ixretia.utils.rdbms.connection;

import com.ixretia.utils.rdbms.RdbmsCoreException;

public class QuoterDefault implements Quoter {

  protected static final char APOSTROPHE = '\'';
  protected static final char BACKSLASH = '\\';
  protected static final char[] SENSITIVE_CHARS = {APOSTROPHE};
  protected static final char[] SENSITIVE_CHARS_IN_LIKE =  {'_', '%', BACKSLASH};

  /**
   * The unicode flag has no effect here, and null input gives null.
   */
  public String quote(String s, boolean unicode) {
    return quote(s); // ignore unicode
  }

  protected String quote(String s) {
    if (s == null) return null;

    StringBuffer b = new StringBuffer();
    b.append(APOSTROPHE);
    // Example: O'Neil becomes 'O''Neil'.
    b.append(quoteContent(s, SENSITIVE_CHARS, APOSTROPHE));
    b.append(APOSTROPHE);
    return b.toString();
  }

  /**
   * Prefix and suffix keep their wildcards and get only apostrophe doubling, so patterns such as %
   * go there. For prefix "%", toQuote "a_b" and suffix "%", the result is '%a\_b%' ESCAPE '\'. A
   * null toQuote returns null, and a null prefix or suffix is skipped.
   */
  public String quoteLike(String prefix, String toQuote, String suffix, boolean unicode) throws RdbmsCoreException {
    if (toQuote == null) {
      return null;
    }

    StringBuffer b = new StringBuffer();
    b.append(APOSTROPHE);
    if (prefix != null) {
      b.append(quoteContent(prefix, SENSITIVE_CHARS, APOSTROPHE));
    }
    toQuote = quoteContent(toQuote, SENSITIVE_CHARS, APOSTROPHE);
    b.append(quoteContent(toQuote, SENSITIVE_CHARS_IN_LIKE, BACKSLASH));
    if (suffix != null) {
      b.append(quoteContent(suffix, SENSITIVE_CHARS, APOSTROPHE));
    }
    b.append(APOSTROPHE);
    addEscapeClause(b, unicode);
    return b.toString();
  }

  protected void addEscapeClause(StringBuffer b, boolean unicode) {
    b.append(" ESCAPE ");
    b.append("'");
    b.append(BACKSLASH);
    b.append("'");
  }

  /**
   * Puts escapeChar before every character found in sensitiveChars; for example, a\b with the LIKE
   * set gives a\\b.
   */
  protected String quoteContent(String s, char[] sensitiveChars, char escapeChar) {
    if (s == null) return null;

    StringBuffer b = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (contains(sensitiveChars, c)) {
        b.append(escapeChar);
      }
      b.append(c);
    }
    return b.toString();
  }

  protected boolean contains(char[] sensitiveChars, char c) {
    for (int i = 0; i < sensitiveChars.length; i++) {
      char sensitiveChar = sensitiveChars[i];
      if (sensitiveChar == c) return true;
    }
    return false;
  }
}

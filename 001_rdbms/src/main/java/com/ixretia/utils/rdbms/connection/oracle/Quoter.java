/*
 * Like the default quoter, but with unicode set it puts N before the literal and also before the
 * ESCAPE literal. This works because super.quoteLike passes the same flag to the overridden
 * addEscapeClause, giving for example N'%a\_b%' ESCAPE N'\'.
 */
package com.ixretia.utils.rdbms.connection.oracle;

import com.ixretia.utils.rdbms.RdbmsCoreException;
import com.ixretia.utils.rdbms.connection.QuoterDefault;

public class Quoter extends QuoterDefault {

  public String quote(String s, boolean unicode) {
    String result = quote(s);
    if (unicode) {
      return (result == null) ? null : 'N' + result;
    } else {
      return result;
    }
  }

  public String quoteLike(String prefix, String toQuote, String suffix, boolean unicode) throws RdbmsCoreException {
    String result = super.quoteLike(prefix, toQuote, suffix, unicode);
    if (unicode) {
      return (result == null) ? null : "N" + result;
    } else {
      return result;
    }
  }

  protected void addEscapeClause(StringBuffer b, boolean unicode) {
    b.append(" ESCAPE ");
    if (unicode) b.append("N");
    b.append("'");
    b.append(BACKSLASH);
    b.append("'");
  }
}

/*
 * Produces the same literals as the default quoter, but puts N before the literal when unicode is
 * set. The ESCAPE clause stays unprefixed, as in N'%a\_b%' ESCAPE '\'.
 */
package com.ixretia.utils.rdbms.connection.mssql;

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
}

/*
 * Forwards quoting calls to a Quoter chosen by class name, or to QuoterDefault when the name is
 * null, and rejects calls until init has succeeded.
 */
package com.ixretia.utils.rdbms.connection;

import com.ixretia.utils.rdbms.RdbmsCoreBundle;
import com.ixretia.utils.rdbms.RdbmsCoreException;

/**
 * Strategy class for SQL string quotization.
 * After initialization it delegates all work to the quoter specified
 * based on class name.
 * 
 */

public class QuoterManager implements Quoter {
    private Quoter quoteDriver = null;
	private boolean initialized = false;
	/**
	 * Stays null unless a reflective load fails, so calls made before any init throw an exception
	 * without a message.
	 */
	private String errorMessage;

    public QuoterManager() {
    }
    
    public void init(String quoterClassName) throws RdbmsCoreException {
    	// Reset first so a failed re-init leaves the manager refusing calls instead of going on
    	// with the earlier quoter.
    	initialized = false;
    	if (quoterClassName == null)
    		quoteDriver = new QuoterDefault();
    	else
	    	try {
	        	// The class needs a public no-argument constructor and must implement Quoter, else
	        	// a ClassCastException escapes unwrapped.
	        	quoteDriver = (Quoter)Class.forName(quoterClassName).newInstance();
			}
	       	catch (ClassNotFoundException e) {
				errorMessage = RdbmsCoreBundle.getString("ERROR_12051_ComponentNotFound_P1", quoterClassName);
				throw new RdbmsCoreException(errorMessage, e);
			}
			catch (InstantiationException e) {
				errorMessage = RdbmsCoreBundle.getString("ERROR_12052_ComponentInstantiation_P1", quoterClassName);
				throw new RdbmsCoreException(errorMessage, e);
			}
			catch (IllegalAccessException e) {
				errorMessage = RdbmsCoreBundle.getString("ERROR_12053_ComponentIllegalAccess_P1", quoterClassName);				
				throw new RdbmsCoreException(errorMessage, e);
			}
    	initialized = true;
    }
    
    
    /**
     * @see Quoter#quote(java.lang.String, boolean)
     */
    public String quote(String s, boolean unicode) throws RdbmsCoreException {
    	if (!initialized)
    		throw new RdbmsCoreException(errorMessage);
        return quoteDriver.quote(s, unicode);
    }

    /**
     * @see Quoter#quoteLike(java.lang.String,java.lang.String,java.lang.String,boolean)
     */
    public String quoteLike(String prefix, String toQuote, String suffix, boolean unicode) throws RdbmsCoreException {
    	if (!initialized)
    		throw new RdbmsCoreException(errorMessage);        
        return quoteDriver.quoteLike(prefix, toQuote, suffix, unicode);
    }

}

package com.ixretia.utils.rdbms.connection;

import com.ixretia.utils.rdbms.RdbmsCoreBundle;
import com.ixretia.utils.rdbms.RdbmsCoreException;

import java.sql.Connection;

 /** 
 * {@link IsAlive} factory which returns specific class
 * 
 */
public class IsAliveManager implements IsAlive {
    private IsAlive instance;
        
    public IsAliveManager() {
    }
    
    /** 
     * Delegates the call to IsAlive implementation passed into {@link #init} method.
     * If not initialized it return the true.
     */
    public boolean isAlive(Connection conn) {
        // A null instance means no check was configured, so every connection counts as valid and
        // the pool is never reinitialized for it.
        if (instance!=null)
            return instance.isAlive(conn);
        else 
            return true;
    }
    
    /**
     * Initializes specific class based on the full class name.
     */
    public void init(String isAliveClassName) throws RdbmsCoreException {
        // Passing null clears any previously loaded checker rather than keeping it.
        if (isAliveClassName==null) {
            instance=null;
        }
        else try {
            // The class must be public with a public no-argument constructor and implement
            // IsAlive, otherwise the cast fails with ClassCastException, which is not wrapped
            // here.
            instance=(IsAlive)Class.forName(isAliveClassName).newInstance();
        }
        catch (ClassNotFoundException e) {
            String message = RdbmsCoreBundle.getString("ERROR_12051_ComponentNotFound_P1", isAliveClassName);
            throw new RdbmsCoreException(message, e);
        }
        catch (InstantiationException e) {        
            String message = RdbmsCoreBundle.getString("ERROR_12052_ComponentInstantiation_P1", isAliveClassName);
            throw new RdbmsCoreException(message, e);
        }
        catch (IllegalAccessException e) {
            String message = RdbmsCoreBundle.getString("ERROR_12053_ComponentIllegalAccess_P1", isAliveClassName);
            throw new RdbmsCoreException(message, e);
        }
    }
}

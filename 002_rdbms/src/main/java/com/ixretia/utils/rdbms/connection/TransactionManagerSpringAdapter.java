/*
 * Extends TransactionManager so each top-level begin also opens a Spring transaction, and the
 * matching commit, rollback or end closes it. The begin hooks run before a pooled connection is
 * fetched and store the TransactionStatus in the thread's TransactionContext under a key derived
 * from the manager's own, where the close hooks read and clear it.
 */
package com.ixretia.utils.rdbms.connection;

import com.ixretia.utils.rdbms.RdbmsCoreException;

import java.sql.SQLException;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class TransactionManagerSpringAdapter extends TransactionManager {

	private PlatformTransactionManager transactionManager;
	private String externalTxIdentifier;
	/**
	 * Passed to Spring's transaction definition, which counts it in seconds.
	 */
	private int transactionTimeout;

	public TransactionManagerSpringAdapter (PlatformTransactionManager transactionManager, 
		ConnectionPool connectionPool, int transactionTimeout) {
		super(connectionPool);
		this.transactionManager = transactionManager;
		this.externalTxIdentifier = infoIdentifier+"_externalTransaction";
		this.transactionTimeout = transactionTimeout;
	}
	
	protected void doBeginReadOnly() {
		DefaultTransactionDefinition td = createDefaultTxDefinition();
        td.setReadOnly(true);
		TransactionStatus transactionStatus =
			transactionManager.getTransaction(td);
        TransactionContext.set(externalTxIdentifier, transactionStatus);
    }

	private DefaultTransactionDefinition createDefaultTxDefinition() {
		DefaultTransactionDefinition td = new DefaultTransactionDefinition();
        // REQUIRED joins a Spring transaction already active on the thread or starts a new one;
        // the status tells the close hooks which happened.
        td.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
		td.setTimeout(transactionTimeout);
		return td;
	}

	protected void doBeginReadWrite() {
		DefaultTransactionDefinition td = createDefaultTxDefinition();
        TransactionStatus transactionStatus =
			transactionManager.getTransaction(td);
        TransactionContext.set(externalTxIdentifier, transactionStatus);
    }
		
	protected void doCommit(ConnectionMonitor connectionMonitor)
        throws SQLException, RdbmsCoreException {
		TransactionStatus transactionStatus =
			(TransactionStatus) TransactionContext.get(externalTxIdentifier);
		// Only the transaction that started the Spring transaction commits it; a joined one leaves
		// the commit to its outer owner.
		if (transactionStatus.isNewTransaction())
			transactionManager.commit(transactionStatus);
		TransactionContext.set(externalTxIdentifier, null);
	}
		
	protected void doRollback(ConnectionMonitor connectionMonitor)
        throws RdbmsCoreException {
		TransactionStatus transactionStatus =
			(TransactionStatus) TransactionContext.get(externalTxIdentifier);
		TransactionContext.set(externalTxIdentifier, null);
		// A joined transaction cannot roll back alone, so it marks the outer one rollback-only
		// instead.
		if (transactionStatus.isNewTransaction()) 
			transactionManager.rollback(transactionStatus);
		else
			transactionStatus.setRollbackOnly();
	}

	/**
	 * Also runs when fetching a connection fails during begin, closing the Spring transaction the
	 * begin hook just opened.
	 */
	protected void doEnd(ConnectionMonitor connectionMonitor)
        throws RdbmsCoreException {
		
		TransactionStatus transactionStatus =
			(TransactionStatus) TransactionContext.get(externalTxIdentifier);
		TransactionContext.set(externalTxIdentifier, null);
		if (transactionStatus.isNewTransaction())
			transactionManager.rollback(transactionStatus);
		else
			transactionStatus.setRollbackOnly();
	}

}

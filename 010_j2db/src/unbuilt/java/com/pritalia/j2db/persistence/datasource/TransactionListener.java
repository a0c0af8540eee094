/*
 * Callbacks for events on a TransactionConnection: begin, commit, rollback, close, auto-commit
 * change, reuse and release.
 */
package com.pritalia.j2db.persistence.datasource;

import java.sql.SQLException;

/**
 * <p>An interface providing for callbacks on various connection events.</p>
 * 
 */
public interface TransactionListener
{
	void onBegin(TransactionConnection connection);
	void onCommit(TransactionConnection connection);
	void onRollback(TransactionConnection connection);	
	void onClose(TransactionConnection connection);
	void onAutoCommitChange(TransactionConnection connection);
	void onReuse(TransactionConnection connection);
	void onRelease(TransactionConnection connection);
	/**
	 * onError also receives the SQLException behind the failure being reported.
	 */
	void onError(TransactionConnection connection, SQLException error);
}

/*
 * Callback interface through which a TransactionConnection reports each scope open and close,
 * suspend, resume, transaction begin, commit and rollback, plus the SQLException from a failed
 * database rollback.
 */
package com.pritalia.j2db.datasource;

import java.sql.SQLException;

/**
 * Listens to the scope and transaction events of a {@link TransactionConnection}.
 */
public interface ConnectionListener
{
	void onBegin(TransactionConnection connection);

	void onOpen(TransactionConnection connection);

	void onClose(TransactionConnection connection);

	void onSuspend(TransactionConnection connection);

	void onResume(TransactionConnection connection);

	void onRollback(TransactionConnection connection);

	void onCommit(TransactionConnection connection);

	void onException(TransactionConnection connection, SQLException e);
}

package com.pritalia.j2db.util;

import java.sql.Connection;
import java.sql.SQLException;

import com.pritalia.j2db.persistence.ITransactable;

/**
 * A jdbc connection that keeps a (nested) transaction scope: startTransaction opens one, commit/rollback close it.
 */
public interface ITransactionConnection extends Connection
{
	void startTransaction() throws SQLException;

	ITransactable getTransactable();

	void setTransactable(ITransactable transactable);
}

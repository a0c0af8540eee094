package com.pritalia.j2db.persistence.datasource;

import java.sql.SQLException;

/**
 * A listener used to catch events around transaction operations.
 */
public interface TransactionListener
{

	/**
	 * @param tc -
	 *            the transaction whose begining is reported.
	 */
	public void onBegin(TransactionConnection tc);

	/**
	 * @param tc -
	 *            the transaction whose commit is about to happen.
	 */
	public void onCommit(TransactionConnection tc);

	/**
	 * @param tc -
	 *            the transaction whose rollback has been performed.
	 */
	public void onRollback(TransactionConnection tc);

	/**
	 * @param tc -
	 *            the transaction whose close is about to happen.
	 */
	public void onClose(TransactionConnection tc);

	/**
	 * @param tc -
	 *            the transaction whose commit has been performed.
	 */
	public void onAfterCommit(TransactionConnection tc);

	/**
	 * @param tc -
	 *            the transaction whose close has been performed.
	 */
	public void onEnd(TransactionConnection tc);

	/**
	 * @param tc -
	 *            the transaction that will be suspended
	 */
	public void onSuspend(TransactionConnection tc);

	/**
	 * @param tc -
	 *            the transaction that reported the error
	 * @param e -
	 *            the reported exception
	 */
	public void onError(TransactionConnection tc, SQLException e);
}

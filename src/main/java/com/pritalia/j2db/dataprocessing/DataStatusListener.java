/*
 * Callback through which lock, transaction and data-change status is reported.
 */
package com.pritalia.j2db.dataprocessing;

public interface DataStatusListener
{
	void showLocksStatus(boolean status);

	void showTransactionStatus(boolean status);

	void showDataChange();
}

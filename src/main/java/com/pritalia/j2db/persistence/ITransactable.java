package com.pritalia.j2db.persistence;

/**
 * Work run when a transaction commits or rolls back.
 */
public interface ITransactable
{
	public void processPostCommit();

	public void processPostRollBack();
}

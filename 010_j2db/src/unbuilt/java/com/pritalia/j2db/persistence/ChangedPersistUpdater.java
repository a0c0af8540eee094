/*
 * Writes each changed persist back through the repository and fires the root object's change
 * notification for it, continuing over the whole tree; getUpdated reports afterwards whether any
 * update returned true.
 */
package com.pritalia.j2db.persistence;

import com.pritalia.j2db.util.Debug;

class ChangedPersistUpdater implements IPersistVisitor
{
	private boolean updated;
	final Repository repository;

	private ChangedPersistUpdater(Repository repository)
	{
		this.repository = repository;
	}

	/**
	 * @see com.pritalia.j2db.persistence.IPersistVisitor#visit(com.pritalia.j2db.persistence.IPersist)
	 */
	public Object visit(IPersist o)
	{
		boolean u = false;
		if (o.isChanged())
		{
			// update
			try
			{
				u = repository.updateObject(o);
			}
			catch (RepositoryException e)
			{
				Debug.error(e);
				throw new RuntimeException(e);
			}
			o.getRootObject().getChangeHandler().fireIPersistChanged(o);
		}
		// ORed in so that one successful update keeps the result true for the rest of the
		// traversal.
		updated = updated || u;
		return IPersistVisitor.CONTINUE_TRAVERSAL;
	}

	boolean getUpdated()
	{
		return updated;
	}

}

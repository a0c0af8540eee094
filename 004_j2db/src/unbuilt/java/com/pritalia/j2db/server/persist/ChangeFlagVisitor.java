/*
 * Visits persists, writes each changed one to the repository and notifies its root object's change
 * handler, while recording whether any write reported a change. Callers read that result through
 * getAnyChanged after the traversal.
 */
package com.pritalia.j2db.server.persist;

import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IPersistVisitor;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.util.Debug;

class ChangeFlagVisitor implements IPersistVisitor
{
	private boolean anyChanged;
	private final DatabaseRepository repository;

	private ChangeFlagVisitor(DatabaseRepository _outer)
	{
		repository = _outer;
	}

	public Object visit(IPersist o)
	{
		boolean changed = false;
		if (o.isChanged())
		{
			try
			{
				changed = repository.updatePersist(o);
			}
			catch (RepositoryException e)
			{
				Debug.error(e);
				// visit cannot throw checked exceptions, so the failure is logged and rethrown
				// unchecked, which ends the traversal before the change event fires.
				throw new RuntimeException(e);
			}
			o.getRootObject().getChangeHandler().fireIPersistChanged(o);
		}
		anyChanged |= changed;
		return IPersistVisitor.CONTINUE_TRAVERSAL;
	}

	boolean getAnyChanged()
	{
		return anyChanged;
	}

	ChangeFlagVisitor(DatabaseRepository _outer, ChangeFlagVisitor other)
	{
		this(_outer);
	}
}

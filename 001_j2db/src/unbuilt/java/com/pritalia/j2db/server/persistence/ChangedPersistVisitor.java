/*
 * Saves each changed persist that a traversal visits through the owning PersistEditor, then tells
 * the root object's change handler about it, and remembers whether any save reported success so
 * that getChanged can return that after the traversal.
 */
package com.pritalia.j2db.server.persistence;

import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IPersistVisitor;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.util.Debug;

class ChangedPersistVisitor implements IPersistVisitor
{
	/**
	 * Sticky flag: once any saveChange call returns true it stays true for the life of this
	 * visitor, even if later saves return false.
	 */
	private boolean changed;
	final PersistEditor owner;

	private ChangedPersistVisitor(PersistEditor persisteditor)
	{
		owner = persisteditor;
	}

	public Object visit(IPersist o)
	{
		boolean saved = false;
		if (o.isChanged())
		{
			try
			{
				saved = owner.saveChange(o);
			}
			catch (RepositoryException sqlex)
			{
				Debug.error(sqlex);
				throw new RuntimeException(sqlex);
			}
			// The change event fires for every changed persist, including one whose saveChange
			// returned false.
			o.getRootObject().getChangeHandler().fireIPersistChanged(o);
		}
		changed = changed || saved;
		return CONTINUE_TRAVERSAL;
	}

	boolean getChanged()
	{
		return changed;
	}

	ChangedPersistVisitor(PersistEditor persisteditor, ChangedPersistVisitor changedpersistvisitor)
	{
		this(persisteditor);
	}
}

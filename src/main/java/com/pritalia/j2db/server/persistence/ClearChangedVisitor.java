/*
 * Clears the changed mark on every persist the traversal visits and always returns
 * CONTINUE_TRAVERSAL, so the traversal keeps going into children.
 */
package com.pritalia.j2db.server.persistence;

import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IPersistVisitor;

class ClearChangedVisitor implements IPersistVisitor
{
	final PersistEditor owner;

	ClearChangedVisitor(PersistEditor persisteditor)
	{
		owner = persisteditor;
	}

	public Object visit(IPersist o)
	{
		o.clearChanged();
		return CONTINUE_TRAVERSAL;
	}
}

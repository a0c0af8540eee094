/*
 * Clears the changed flag on each visited persist and lets the traversal continue into its
 * children.
 */
package com.pritalia.j2db.server.persist;

import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IPersistVisitor;

class ClearChangedVisitor implements IPersistVisitor
{
	ClearChangedVisitor(DatabaseRepository _outer)
	{
	}

	public Object visit(IPersist o)
	{
		o.clearChanged();
		return IPersistVisitor.CONTINUE_TRAVERSAL;
	}
}

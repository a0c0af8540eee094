/*
 * Searches a persist tree for the target's UUID, sets the owning ChildCollector's found flag on a
 * match and skips that match's children; it never clears the flag.
 */
package com.pritalia.j2db.server.persist;

import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IPersistVisitor;

class UuidMatchVisitor implements IPersistVisitor
{
	private final ChildCollector owner;
	private final IPersist target;

	UuidMatchVisitor(ChildCollector _ChildCollector, IPersist _target)
	{
		owner = _ChildCollector;
		target = _target;
	}

	public Object visit(IPersist o)
	{
		if (target.getUUID().equals(o.getUUID()))
		{
			owner.setFound(true);
			return IPersistVisitor.CONTINUE_TRAVERSAL_BUT_DONT_GO_DEEPER;
		}

		return IPersistVisitor.CONTINUE_TRAVERSAL;
	}
}

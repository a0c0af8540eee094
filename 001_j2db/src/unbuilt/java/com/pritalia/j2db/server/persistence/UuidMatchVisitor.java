/*
 * Sets its OrphanDeleter's found flag when a visited persist has the same UUID as the target;
 * after a match the traversal goes on but skips that persist's children, and otherwise it goes
 * deeper.
 */
package com.pritalia.j2db.server.persistence;

import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IPersistVisitor;

class UuidMatchVisitor implements IPersistVisitor
{
	final OrphanDeleter owner;
	private final IPersist target;

	UuidMatchVisitor(OrphanDeleter orphandeleter, IPersist ipersist)
	{
		owner = orphandeleter;
		target = ipersist;
	}

	public Object visit(IPersist o)
	{
		if (target.getUUID().equals(o.getUUID()))
		{
			owner.found = true;
			return CONTINUE_TRAVERSAL_BUT_DONT_GO_DEEPER;
		}
		return CONTINUE_TRAVERSAL;
	}
}

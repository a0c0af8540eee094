/*
 * Fills the caller's map with each visited persist's UUID and revision number; a UUID seen twice
 * keeps the revision from the last visit.
 */
package com.pritalia.j2db.server.persist;

import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IPersistVisitor;

import java.util.Map;

class RevisionCollector implements IPersistVisitor
{
	private final Map revisions;

	RevisionCollector(PersistFixupVisitor _PersistFixupVisitor, Map _revisions)
	{
		revisions = _revisions;
	}

	public Object visit(IPersist o)
	{
		revisions.put(o.getUUID(), new Integer(o.getRevisionNumber()));
		return IPersistVisitor.CONTINUE_TRAVERSAL;
	}
}

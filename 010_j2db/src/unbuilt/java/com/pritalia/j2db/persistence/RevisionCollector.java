/*
 * Records each visited persist's revision number under its UUID in the caller's map, visiting the
 * whole tree. If two persists share a UUID, the one visited later overwrites the earlier entry.
 */
package com.pritalia.j2db.persistence;

import java.util.Map;

class RevisionCollector implements IPersistVisitor
{
	RevisionCollector(PersistImportVisitor importVisitor, Map map)
	{
		this.importVisitor = importVisitor;
		revisions = map;
	}

	final Map revisions;
	final PersistImportVisitor importVisitor;

	/**
	 * @see com.pritalia.j2db.persistence.IPersistVisitor#visit(com.pritalia.j2db.persistence.IPersist)
	 */
	public Object visit(IPersist o)
	{
		revisions.put(o.getUUID(), new Integer(o.getRevisionNumber()));
		return IPersistVisitor.CONTINUE_TRAVERSAL;
	}
}

/*
 * Records into a caller-supplied map each visited persist's revision number, keyed by its UUID, so
 * a later visit of the same UUID overwrites the earlier entry.
 */
package com.pritalia.j2db.server.persistence;

import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IPersistVisitor;

import java.util.Map;

class RevisionCollector implements IPersistVisitor
{
	final RevisionTracker owner;
	private final Map revisions;

	RevisionCollector(RevisionTracker revisiontracker, Map map)
	{
		owner = revisiontracker;
		revisions = map;
	}

	public Object visit(IPersist ipersist)
	{
		revisions.put(ipersist.getUUID(), new Integer(ipersist.getRevisionNumber()));
		return CONTINUE_TRAVERSAL;
	}
}

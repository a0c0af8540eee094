/*
 * Finds persists that have no UUID match anywhere in a given root object and deletes them. visit
 * queues each visited persist whose UUID is missing from the root, which it learns from a full
 * UuidMatchVisitor pass that sets the shared found flag. deleteAll then passes each queued persist
 * to the owner's deleteObject and reports whether anything was queued.
 */
package com.pritalia.j2db.server.persistence;

import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IPersistVisitor;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.server.XmlImport.XmlTraceHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class OrphanDeleter implements IPersistVisitor
{
	private final IRootObject rootObject;
	/**
	 * Kept in visit order and never cleared here, so calling deleteAll again deletes the same
	 * persists again.
	 */
	private final List<IPersist> pending;
	/**
	 * Written by UuidMatchVisitor during containsPersist and reset before each lookup so that an
	 * earlier match does not carry over.
	 */
	boolean found;
	final PersistEditor owner;

	OrphanDeleter(PersistEditor persisteditor, IRootObject irootobject)
	{
		owner = persisteditor;
		pending = new ArrayList();
		rootObject = irootobject;
	}

	public boolean deleteAll() throws RepositoryException
	{
		XmlTraceHandler[] handlers = DatabaseServer.getTraces();
		Iterator iterator = pending.iterator();
		// when traces are present the first element is taken without checking hasNext
		boolean checkNext = handlers == null;
		while (true)
		{
			if (checkNext)
			{
				if (!iterator.hasNext())
				{
					// Two queued orphans give two deleteObject calls and then true; an empty queue
					// gives false.
					if (pending.size() > 0)
					{
						return true;
					}
					return false;
				}
				checkNext = false;
				continue;
			}
			IPersist ipersist = (IPersist)iterator.next();
			owner.deleteObject(ipersist);
			checkNext = true;
		}
	}

	public Object visit(IPersist ipersist)
	{
		if (!containsPersist(ipersist))
		{
			pending.add(ipersist);
		}
		return CONTINUE_TRAVERSAL;
	}

	private boolean containsPersist(IPersist ipersist)
	{
		found = false;
		// Each check walks the whole root tree, so checking n visited persists against a root of m
		// nodes costs about n times m visits.
		rootObject.acceptVisitor(new UuidMatchVisitor(this, ipersist));
		return found;
	}
}

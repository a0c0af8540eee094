/*
 * Gathers every visited persist whose UUID occurs nowhere in the given root object, then deletes
 * them from the repository when deleteCollected is called. Each membership check runs a
 * UuidMatchVisitor over the whole root, and that visitor reports a match back through setFound
 * into the shared found field.
 */
package com.pritalia.j2db.server.persist;

import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IPersistVisitor;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.RepositoryException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class ChildCollector implements IPersistVisitor
{
	private final List<IPersist> collected;
	private final IRootObject rootObject;
	private final DatabaseRepository repository;

	ChildCollector(DatabaseRepository _outer, IRootObject _rootObject)
	{
		repository = _outer;
		collected = new ArrayList<>();
		rootObject = _rootObject;
	}

	public boolean deleteCollected() throws RepositoryException
	{
		Iterator iter = collected.iterator();
		while (iter.hasNext())
		{
			IPersist o = (IPersist)iter.next();
			repository.deleteObject(o);
		}
		// Returns true whenever anything was collected; an empty list deletes nothing and returns
		// false.
		return collected.size() > 0;
	}

	public Object visit(IPersist o)
	{
		if (!isInRoot(o))
		{
			collected.add(o);
		}
		return IPersistVisitor.CONTINUE_TRAVERSAL;
	}

	private boolean found;

	private boolean isInRoot(IPersist o)
	{
		// Reset before each search because UuidMatchVisitor only ever sets the flag to true.
		found = false;
		rootObject.acceptVisitor(new UuidMatchVisitor(this, o));
		return found;
	}

	void setFound(boolean _found)
	{
		found = _found;
	}
}

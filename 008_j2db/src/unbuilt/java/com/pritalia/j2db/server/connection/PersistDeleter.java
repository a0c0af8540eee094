/*
 * Collects persists during a visitor walk and deletes them afterwards through the
 * ConnectionFactory2 given to the constructor. Each visit runs a ContainmentVisitor over the root,
 * and the persist is queued only when that walk leaves found false. deleteCollected is meant to
 * run after the walk, because it deletes whatever is queued at that point.
 */
package com.pritalia.j2db.server.connection;

import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IPersistVisitor;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.RepositoryException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class PersistDeleter implements IPersistVisitor
{
	private final List<IPersist> persists;
	private final IRootObject root;

	PersistDeleter(ConnectionFactory2 connectionFactory2, IRootObject root)
	{
		this.remover = connectionFactory2;
		persists = new ArrayList<IPersist>();
		this.root = root;
	}

	final ConnectionFactory2 remover;

	public boolean deleteCollected() throws RepositoryException
	{
		Iterator it = persists.iterator();
		while (it.hasNext())
		{
			IPersist p = (IPersist)it.next();
			remover.deleteObject(p);
		}

		// Returns true when at least one persist was queued. It does not report whether each
		// delete succeeded, since a failing delete throws instead.
		if (persists.size() > 0) return true;
		return false;
	}

	public Object visit(IPersist o)
	{
		if (!hasDescendant(o))
		{
			persists.add(o);
		}
		return CONTINUE_TRAVERSAL;
	}

	private boolean found;

	private boolean hasDescendant(IPersist p)
	{
		// Reset before every walk so that the result of an earlier check cannot leak into this
		// one; ContainmentVisitor reports back only through setFound.
		found = false;
		root.acceptVisitor(new ContainmentVisitor(this, p));
		return found;
	}

	// lets the containment visitor report its result
	static void setFound(PersistDeleter deleter, boolean found)
	{
		deleter.found = found;
	}
}

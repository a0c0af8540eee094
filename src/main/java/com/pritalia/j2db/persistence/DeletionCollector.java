package com.pritalia.j2db.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Visitor to collect persists to be deleted.
 * 
 * deletePending will delete the collected persists from the repository.
 *
 */
class DeletionCollector implements IPersistVisitor
{
	final Repository repository;
	private final List<IPersist> pending;
	private final IRootObject rootObject;
	boolean found;

	DeletionCollector(Repository repository, IRootObject root)
	{
		this.repository = repository;
		this.pending = new ArrayList<IPersist>();
		this.rootObject = root;
	}

	public boolean deletePending() throws RepositoryException
	{
		Iterator<IPersist> i = pending.iterator();
		while (i.hasNext())
		{
			repository.deleteObject(i.next());
		}
		return pending.size() > 0;
	}

	/**
	 * Evaluate if persist can be deleted
	 */
	public Object visit(IPersist o)
	{
		if (!hasReferences(o))
		{
			pending.add(o);
		}
		return CONTINUE_TRAVERSAL;
	}

	/**
	 * Check if there are more references to this persist to avoid deletion if there are
	 */
	private boolean hasReferences(IPersist o)
	{
		found = false;
		rootObject.acceptVisitor(new UuidMatchVisitor(this, o));
		return found;
	}
}

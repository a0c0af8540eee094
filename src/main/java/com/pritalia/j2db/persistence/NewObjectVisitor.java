/*
 * Visitor that registers each visited persist as new with its root object and flags it changed,
 * walking the whole hierarchy.
 */
package com.pritalia.j2db.persistence;

/**
 * Register new object in the hierarchy.
 */
class NewObjectVisitor implements IPersistVisitor
{
	NewObjectVisitor(AbstractRepository repository)
	{
		this.repository = repository;
	}

	public Object visit(IPersist persist)
	{
		// Persists whose root is not an AbstractRootObject are left untouched, but the traversal
		// still continues.
		if (persist.getRootObject() instanceof AbstractRootObject)
		{
			((AbstractRootObject)persist.getRootObject()).registerNewObject(persist);
			persist.flagChanged();
		}
		return CONTINUE_TRAVERSAL;
	}

	final AbstractRepository repository;
}

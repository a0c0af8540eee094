/*
 * Visitor that registers each visited persist as removed with its root object, walking the whole
 * hierarchy.
 */
package com.pritalia.j2db.persistence;

/**
 * Unregister removed object in the hierarchy.
 */
class RemovedObjectVisitor implements IPersistVisitor
{
	RemovedObjectVisitor(AbstractRepository repository)
	{
		this.repository = repository;
	}

	public Object visit(IPersist persist)
	{
		// Unlike the new-object visitor, this one sets no changed flag; persists with other root
		// types are skipped.
		if (persist.getRootObject() instanceof AbstractRootObject)
		{
			((AbstractRootObject)persist.getRootObject()).registerRemovedObject(persist);
		}
		return CONTINUE_TRAVERSAL;
	}

	final AbstractRepository repository;
}

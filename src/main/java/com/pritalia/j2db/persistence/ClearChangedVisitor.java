/*
 * Calls clearChanged on each visited persist and always continues the traversal; the repository is
 * only stored.
 */
package com.pritalia.j2db.persistence;

class ClearChangedVisitor implements IPersistVisitor
{
	final AbstractRepository repository;

	ClearChangedVisitor(AbstractRepository repository)
	{
		this.repository = repository;
	}

	public Object visit(IPersist o)
	{
		o.clearChanged();
		return IPersistVisitor.CONTINUE_TRAVERSAL;
	}
}

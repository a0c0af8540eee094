/*
 * Sets the collector's found flag when a visited persist has the target's UUID; the traversal then
 * goes on but skips that match's children.
 */
package com.pritalia.j2db.persistence;

class UuidMatchVisitor implements IPersistVisitor
{
	final IPersist persist;
	final DeletionCollector searchContext;

	UuidMatchVisitor(final DeletionCollector context, final IPersist persist)
	{
		searchContext = context;
		this.persist = persist;
	}

	/**
	 * @see com.pritalia.j2db.persistence.IPersistVisitor#visit(com.pritalia.j2db.persistence.IPersist)
	 */
	public Object visit(IPersist o)
	{
		// The target's UUID must not be null, as equals is called on it.
		if (persist.getUUID().equals(o.getUUID()))
		{
			searchContext.found = true;
			return IPersistVisitor.CONTINUE_TRAVERSAL_BUT_DONT_GO_DEEPER;
		}
		return IPersistVisitor.CONTINUE_TRAVERSAL;
	}
}

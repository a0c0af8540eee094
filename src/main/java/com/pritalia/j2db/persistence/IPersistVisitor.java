package com.pritalia.j2db.persistence;

/**
 * Visits persists. The visit returns {@link #CONTINUE_TRAVERSAL}, {@link #CONTINUE_TRAVERSAL_BUT_DONT_GO_DEEPER}
 * or any other object, which stops the traversal and is returned by {@link IPersist#acceptVisitor(IPersistVisitor)}.
 */
public interface IPersistVisitor
{
	/** Go on with the children and the siblings. */
	public static final Object CONTINUE_TRAVERSAL = new Object();

	/** Go on with the siblings, skip the children. */
	public static final Object CONTINUE_TRAVERSAL_BUT_DONT_GO_DEEPER = new Object();

	public Object visit(IPersist o);
}

/*
 * Returns the visited persist whose id equals the one given at construction, and null for every
 * other persist.
 */
package com.pritalia.j2db.server.persist;

import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IPersistVisitor;

class FindByIdVisitor implements IPersistVisitor
{
	private final int id;

	FindByIdVisitor(DatabaseRepository _outer, int _id)
	{
		id = _id;
	}

	public Object visit(IPersist o)
	{
		if (o.getID() == id)
		{
			return o;
		}
		return null;
	}
}

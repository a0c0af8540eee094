/*
 * Matches a visited persist by integer ID: it returns the persist when getID equals the target id
 * and returns null for every other persist.
 */
package com.pritalia.j2db.server.persistence;

import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IPersistVisitor;

class FindByIdVisitor implements IPersistVisitor
{
	final PersistEditor owner;
	private final int id;

	FindByIdVisitor(PersistEditor persisteditor, int i)
	{
		owner = persisteditor;
		id = i;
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

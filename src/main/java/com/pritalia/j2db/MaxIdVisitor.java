/*
 * Visits persists and keeps the highest ID seen in the caller's one-element array, always
 * continuing traversal; seeded with 0, IDs 3, 9, 5 leave 9.
 */
package com.pritalia.j2db;

import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IPersistVisitor;

class MaxIdVisitor implements IPersistVisitor
{
	final int[] maxId;
	final FlattenedSolution solution;

	MaxIdVisitor(FlattenedSolution flatternedSolution, int[] maxIdHolder)
	{
		solution = flatternedSolution;
		maxId = maxIdHolder;
	}

	public Object visit(IPersist o)
	{
		if (maxId[0] < o.getID())
		{
			maxId[0] = o.getID();

		}
		return CONTINUE_TRAVERSAL;
	}
}

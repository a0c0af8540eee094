/*
 * Live collection view of an IntHashMap's values: iteration, size, membership and clear all read
 * or change the owning map directly.
 */
package com.pritalia.j2db.util;

import java.util.AbstractCollection;
import java.util.Iterator;

class MapCollection extends AbstractCollection
{
	final IntHashMap owner;

	MapCollection(IntHashMap owner)
	{
		this.owner = owner;
	}

	public Iterator iterator()
	{
		return owner.newValueIterator();
	}

	public int size()
	{
		return owner.count;
	}

	public boolean contains(Object v)
	{
		return owner.containsValue(v);
	}

	public void clear()
	{
		owner.clear();
	}
}

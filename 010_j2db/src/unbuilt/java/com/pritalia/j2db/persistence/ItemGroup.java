/*
 * Collects Item objects in a hash set that starts empty, with name and path null until assigned.
 */
package com.pritalia.j2db.persistence;

import java.util.HashSet;
import java.util.Set;

class ItemGroup
{
	final RootContext context;
	String name;
	String path;
	Set<Item> items;

	ItemGroup(RootContext context)
	{
		this.context = context;
		name = null;
		path = null;
		items = new HashSet<Item>();
	}
}

/*
 * Named scope entry with an alias and a set of ColumnRef values; the set starts empty, and name
 * and alias start null.
 */
package com.pritalia.j2db.server.xmlxport;

import java.util.HashSet;
import java.util.Set;

class ScopeEntry
{
	final ScopeOwner owner;
	String name;
	String alias;
	Set<ColumnRef> entries;

	private ScopeEntry(final ScopeOwner owner)
	{
		this.owner = owner;
		this.name = null;
		this.alias = null;
		this.entries = new HashSet<ColumnRef>();
	}
}

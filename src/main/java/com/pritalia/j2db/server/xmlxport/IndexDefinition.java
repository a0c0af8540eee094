/*
 * Named index holding a set of IndexEntry values; the private constructor starts it with an empty
 * set and no name.
 */
package com.pritalia.j2db.server.xmlxport;

import java.util.HashSet;
import java.util.Set;

class IndexDefinition
{
	final IndexOwner owner;
	String name;
	Set<IndexEntry> entries;

	private IndexDefinition(final IndexOwner owner)
	{
		this.owner = owner;
		this.name = null;
		this.entries = new HashSet<IndexEntry>();
	}
}

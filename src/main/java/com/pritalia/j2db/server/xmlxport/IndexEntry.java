/*
 * Named member of an index whose position starts at -1 until it is assigned.
 */
package com.pritalia.j2db.server.xmlxport;

class IndexEntry
{
	final IndexOwner owner;
	int position;
	String name;

	private IndexEntry(final IndexOwner owner)
	{
		this.owner = owner;
		this.position = -1;
		this.name = null;
	}
}

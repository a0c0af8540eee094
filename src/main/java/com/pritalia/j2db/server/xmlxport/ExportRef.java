/*
 * Pairs a name with a label for an owner; both start null and the constructor is private.
 */
package com.pritalia.j2db.server.xmlxport;

class ExportRef
{
	final ExportOwner owner;
	String name;
	String label;

	private ExportRef(ExportOwner owner)
	{
		this.owner = owner;
		this.name = null;
		this.label = null;
	}
}

/*
 * Named reference with an integer index, created only through its private constructor with index 0
 * and no name.
 */
package com.pritalia.j2db.server.xmlxport;

class ElementRef
{
	final ElementOwner owner;
	int index;
	String name;

	private ElementRef(final ElementOwner owner)
	{
		this.owner = owner;
		this.index = 0;
		this.name = null;
	}
}

/*
 * Public named reference with a package-private index starting at 0.
 */
package com.pritalia.j2db.server.xmlxport;

public class TreeRef
{
	final RootNodeReader owner;
	int index;
	public String name;

	public TreeRef(final RootNodeReader owner)
	{
		this.owner = owner;
		this.index = 0;
		this.name = null;
	}
}

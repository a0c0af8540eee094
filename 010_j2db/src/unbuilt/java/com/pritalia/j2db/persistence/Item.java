/*
 * Holds a name and a start/end span; all stay unset (null, -1) until assigned.
 */
package com.pritalia.j2db.persistence;

class Item
{
	final RootContext context;
	String name;
	int start;
	int end;

	Item(RootContext context)
	{
		this.context = context;
		name = null;
		start = -1;
		end = -1;
	}
}

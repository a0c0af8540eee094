/*
 * Iterator over IntHashMap entries; next returns each entry's value.
 */
package com.pritalia.j2db.util;

import java.util.Iterator;

class ElementIterator extends HashIterator implements Iterator
{
	ElementIterator(IntHashMap map) {
		super(map);
	}

	public Object next()
	{
		return nextEntry().value;
	}

}

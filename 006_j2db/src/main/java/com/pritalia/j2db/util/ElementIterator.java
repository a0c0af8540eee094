package com.pritalia.j2db.util;

import java.util.Iterator;

class ElementIterator extends HashIterator implements Iterator
{
	private ElementIterator(IntHashMap map) {
		super(map);
	}

	public Object next()
	{
		return nextEntry().value;
	}

}

/*
 * Key iterator over an IntHashMap that boxes each entry's int key from the shared HashIterator
 * traversal.
 */
package com.pritalia.j2db.util;

import java.util.Iterator;

class KeyIterator extends HashIterator implements Iterator<Integer> {

	private KeyIterator(IntHashMap map3) {
		super(map3);
	}

	public Integer next() {
		return new Integer(nextEntry().getKey());
	}

	KeyIterator(IntHashMap map3, IntHashMapAccess access) {
		this(map3);
	}

}

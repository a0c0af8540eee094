/*
 * Entry iterator over an IntHashMap: each next() returns the raw IntKeyEntry from the shared
 * HashIterator traversal.
 */
package com.pritalia.j2db.util;

import java.util.Iterator;

class EntryIterator extends HashIterator implements Iterator {

	private EntryIterator(IntHashMap map2) {
		super(map2);
	}

	public IntKeyEntry next() {
		return nextEntry();
	}

	EntryIterator(IntHashMap map2, IntHashMapAccess access) {
		this(map2);
	}
}

/*
 * Shared traversal for IntHashMap iterators, walking the bucket chains from the last table slot
 * down to slot 0. The constructor and nextEntry keep next at the entry to return and index at the
 * lowest slot scanned so far. A modCount snapshot makes nextEntry and remove throw
 * ConcurrentModificationException after any change not made through remove.
 */
package com.pritalia.j2db.util;

import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;

/**
 * Hash table based iteration code
 *
 */
abstract class HashIterator {

	IntKeyEntry next;
	int expectedModCount;
	int index;
	IntKeyEntry current;
	final IntHashMap map;

	HashIterator(IntHashMap map) {
		this.map = map;
		expectedModCount = map.modCount;
		IntKeyEntry[] t = map.table;
		int i = t.length;
		IntKeyEntry n = null;
		// An empty map skips the scan, so next stays null and hasNext is false at once.
		if (map.count != 0) {
			while (i > 0 && (n = t[--i]) == null)
				;
		}
		next = n;
		index = i;
	}

	public boolean hasNext() {
		return next != null;
	}

	IntKeyEntry nextEntry() {

		if (map.modCount != expectedModCount)
			throw new ConcurrentModificationException();
		IntKeyEntry e = next;
		if (e == null)
			throw new NoSuchElementException();

		IntKeyEntry n = e.next;
		IntKeyEntry[] t = map.table;
		int i = index;
		while (n == null && i > 0)
			n = t[--i];
		index = i;
		next = n;
		return current = e;
	}

	public void remove() {
		if (current == null)
			throw new IllegalStateException();
		if (map.modCount != expectedModCount)
			throw new ConcurrentModificationException();
		int k = current.key;
		current = null;
		map.removeEntryForKey(k);
		// The removal bumps the map's modCount, so the snapshot is resynced to keep iterating.
		expectedModCount = map.modCount;
	}

}

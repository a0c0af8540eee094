/*
 * Chained entry of an int-keyed hash map: key and hash are fixed, the value can be replaced, and
 * next links entries in the same bucket.
 */
package com.pritalia.j2db.util;

public class IntKeyEntry<V> {
	final int     key;
	V       value;
	final int     hash;
	IntKeyEntry<V> next;

	/**
	 * Creates new entry.
	 */
	IntKeyEntry(int h, int k, V v, IntKeyEntry<V> n) {
		this.value = v;
		this.next  = n;
		key         = k;
		hash		= h;
	}

	public int getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}

	public V setValue(V newValue) {
		Object oldValue = value;
		value = newValue;
		return (V)oldValue;
	}

	/**
	 * Equality compares only key and value, ignoring hash and next.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof IntKeyEntry))
			return false;
		IntKeyEntry e = (IntKeyEntry)o;
		if (getKey() == e.getKey()) {
			Object k1 = getValue();
			Object k2 = e.getValue();
			if (k1 == k2 || (k1 != null && k1.equals(k2)))
				return true;
		}
		return false;
	}

	public int hashCode() {
		// Combines the key with the value's hash, using 0 for a null value, consistent with
		// equals; for example, key 5 with a null value gives 5.
		return key ^ (value == null ? 0 : value.hashCode());
	}

	public String toString() {
		return getKey() + "=" + getValue();
	}
}

package com.pritalia.j2db.server.util;

import java.util.Comparator;

/**
 * Tells GroupUtils.group how deep to group, the key of an element at each level and the order of keys and elements.
 */
public interface GroupSpecifier
{
	public int getDepth();

	/** order of the elements in a leaf set */
	public Comparator getComparator();

	/** order of the keys at level depth */
	public Comparator getComparator(int depth);

	public Object getKey(Object element, int depth);
}

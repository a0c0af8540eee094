package com.pritalia.j2db.util;

import java.util.Comparator;

/**
 * Orders strings case insensitively (equal ignoring case: by case), null first.
 */
public class StringComparator implements Comparator<String>
{
	public static final StringComparator INSTANCE = new StringComparator();

	public int compare(String a, String b)
	{
		if (a == b) return 0;
		if (a == null) return -1;
		if (b == null) return 1;
		int c = a.compareToIgnoreCase(b);
		return c != 0 ? c : a.compareTo(b);
	}
}

/*
 * Orders ColumnInfo objects by ascending sortOrder, so equal sortOrder values compare as ties.
 */
package com.pritalia.j2db.persistence.datamodel;

import java.util.Comparator;

class ColumnOrderComparator implements Comparator<ColumnInfo>
{
	final TableContext context;

	ColumnOrderComparator(TableContext context)
	{
		this.context = context;
	}

	public int compare(ColumnInfo ci1, ColumnInfo ci2)
	{
		// Comparing rather than subtracting avoids int overflow; the default -1 sorts before an
		// order of 0.
		if (ci1.sortOrder < ci2.sortOrder) return -1;
		else if (ci1.sortOrder > ci2.sortOrder) return 1;
		else return 0;
	}
}

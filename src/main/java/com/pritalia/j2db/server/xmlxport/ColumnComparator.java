/*
 * Orders ColumnInfo2 values by ascending sortIndex using explicit comparisons, which cannot
 * overflow the way subtracting two ints could; equal indexes give 0, so a stable sort keeps their
 * input order.
 */
package com.pritalia.j2db.server.xmlxport;

import java.util.Comparator;

class ColumnComparator implements Comparator<ColumnInfo2>
{
	final SpecXmlParser owner;

	ColumnComparator(final SpecXmlParser owner)
	{
		this.owner = owner;
	}

	@Override
	public int compare(ColumnInfo2 a, ColumnInfo2 b)
	{
		return a.sortIndex < b.sortIndex ? -1 : a.sortIndex > b.sortIndex ? 1 : 0;
	}
}

/*
 * Orders records by a list of sort columns, checking each column in turn until one differs. With a
 * found set, the compared objects are Integer row indexes looked up through it; otherwise they are
 * the records themselves.
 */
package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.util.Utils;

import java.util.Comparator;
import java.util.List;

/**
 * Comparator used for sorting.
 */
public class RecordComparator implements Comparator
{
	protected List sortColumns;

	protected IFoundSetInternal foundSet;

	public RecordComparator(IFoundSetInternal foundSet, List sortColumns)
	{
		this.foundSet = foundSet;
		this.sortColumns = sortColumns;
	}

	public RecordComparator(List sortColumns)
	{
		this.sortColumns = sortColumns;
	}

	@Override
	public int compare(Object a, Object b)
	{
		int compares = 0;
		Comparable v0 = null;
		Comparable v1 = null;
		IRecordInternal rA;
		IRecordInternal rB;
		if (foundSet != null)
		{
			rA = foundSet.getRecord(((Integer)a).intValue());
			rB = foundSet.getRecord(((Integer)b).intValue());
		}
		else
		{
			rA = (IRecordInternal)a;
			rB = (IRecordInternal)b;
		}
		for (int i = 0; i < sortColumns.size(); i++)
		{
			SortColumn sc = (SortColumn)sortColumns.get(i);
			String columnName = sc.getDataProviderID();
			// Sort order 0 keeps natural order (factor 1); any other value reverses it (-1).
			int decending = sc.getSortOrder() == 0 ? 1 : -1;

			v0 = (Comparable)rA.getValue(columnName);
			v1 = (Comparable)rB.getValue(columnName);
			if (v0 == null && v1 == null)
			{
				continue; // next sort column can have values.
			}
			// A null sorts after a non-null value in order 0, and before it when reversed.
			if (v0 == null)
			{
				return 1 * decending;
			}
			else if (v1 == null)
			{
				return -1 * decending;
			}
			else
			{
				// Strings ignore case; numbers compare as doubles, so Integer 2 and Long 3 give
				// 2.0 against 3.0.
				if (v0 instanceof String)
				{
					compares = ((String)v0).compareToIgnoreCase((String)v1);
				}
				else if (v0 instanceof Number)
				{
					compares = Utils.compare(((Number)v0).doubleValue(), ((Number)v1).doubleValue());
				}
				else
				{
					compares = v0.compareTo(v1);
				}
				if (compares != 0)
				{
					return compares * decending;
				}
			}
		}
		// Always 0 here, since any non-zero result has already returned.
		return compares;
	}
}

package com.pritalia.j2db.persistence;

import java.util.Comparator;

/**
 * A comparator for sorting IPersist based on their area of the implemented ISupportBounds interface
 */
public class AreaComparator implements Comparator
{

	public int compare(Object obj1, Object obj2)
	{
		if (obj1 instanceof ISupportBounds && obj2 instanceof ISupportBounds)
		{
			ISupportBounds o1 = (ISupportBounds)obj1;
			ISupportBounds o2 = (ISupportBounds)obj2;

			return o2.getSize().width * o2.getSize().height - o1.getSize().width * o1.getSize().height;
		}
		return 0;
	}
}

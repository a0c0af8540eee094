/*
 * Orders IDataRenderer objects by the y coordinate of their location, top to bottom, and sorts
 * null renderers after all others.
 */
package com.pritalia.j2db.dataui;

import com.pritalia.j2db.ui.IDataRenderer;

import java.util.Comparator;

public class IDataRendererYPositionComparator implements Comparator<IDataRenderer>
{
	public IDataRendererYPositionComparator()
	{
	}

	public int compare(IDataRenderer o1, IDataRenderer o2)
	{
		if (o1 == null)
		{
			if (o2 == null)
			{
				return 0;
			}
			return 1;
		}
		else if (o2 == null)
		{
			return -1;
		}
		else
		{
			// A renderer with no location counts as y = -1, so it sorts before one at y = 0.
			int x1 = o1.getLocation() == null ? -1 : o1.getLocation().y;
			int x2 = o2.getLocation() == null ? -1 : o2.getLocation().y;
			return (new Integer(x1)).compareTo(new Integer(x2));
		}
	}

	public static final Comparator<IDataRenderer> INSTANCE = new IDataRendererYPositionComparator();
}

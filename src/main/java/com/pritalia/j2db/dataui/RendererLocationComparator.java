/*
 * Sorts IDataRenderer instances top to bottom by the y of their location. A missing location
 * counts as y -1, and null renderers go after all others; INSTANCE is a shared comparator.
 */
package com.pritalia.j2db.dataui;

import com.pritalia.j2db.ui.IDataRenderer;

import java.util.Comparator;

public class RendererLocationComparator implements Comparator<IDataRenderer>
{

	public int compare(IDataRenderer r1, IDataRenderer r2)
	{
		// Two nulls compare equal; null against a renderer at y 20 returns 1, so the null sorts
		// last.
		if (r1 == null)
		{
			if (r2 == null)
				return 0;
			else
				return 1;
		}
		if (r2 == null)
		{
			return -1;
		}
		// A renderer with no location counts as y -1, so it sorts before one at y 0.
		int r1y = -1;
		if (r1.getLocation() != null) r1y = r1.getLocation().y;
		int r2y = -1;
		if (r2.getLocation() != null) r2y = r2.getLocation().y;
		return new Integer(r1y).compareTo(new Integer(r2y));

	}

	public final static Comparator<IDataRenderer> INSTANCE = new RendererLocationComparator();
}

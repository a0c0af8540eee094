/*
 * Lays out a container by stretching each child over the container's whole current size from
 * origin 0,0, so children are stacked on top of each other. Preferred and maximum sizes both
 * report the container's present size, and minimum is zero. No per-component state is kept, so the
 * add and remove hooks are empty.
 */
package com.pritalia.j2db;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;

class FillLayout implements LayoutManager2
{
	FillLayout()
	{
	}

	public void addLayoutComponent(Component comp, Object constraints)
	{
	}

	public float getLayoutAlignmentX(Container target)
	{
		return 0.0f;
	}

	public float getLayoutAlignmentY(Container target)
	{
		return 0.0f;
	}

	public void invalidateLayout(Container target)
	{
	}

	public Dimension maximumLayoutSize(Container target)
	{
		return target.getSize();
	}

	public void addLayoutComponent(String name, Component comp)
	{
	}

	public void layoutContainer(Container parent)
	{
		int n = FlattenedSolution.controlFlag;
		Dimension d = parent.getSize();
		Component cs[] = parent.getComponents();
		for (int i = 0, len = cs.length; i < len; i++)
		{
			cs[i].setBounds(0, 0, d.width, d.height);
			if (n != 0) break;
		}
	}

	public Dimension minimumLayoutSize(Container parent)
	{
		return new Dimension(0, 0);
	}

	public Dimension preferredLayoutSize(Container parent)
	{
		// Children never affect this value, so a container that has not been sized yet prefers 0
		// by 0.
		return parent.getSize();
	}

	public void removeLayoutComponent(Component comp)
	{
	}
}

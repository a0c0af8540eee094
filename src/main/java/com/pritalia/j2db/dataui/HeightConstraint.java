/*
 * Spring for a component's height. Its minimum and maximum are fixed at construction, either taken
 * from the component or passed in. The preferred value is read from the component on each call and
 * clamped into those bounds.
 */
package com.pritalia.j2db.dataui;

import com.pritalia.j2db.util.gui.SpringBase;

import java.awt.Component;

class HeightConstraint extends SpringBase
{
	private final Component c;
	private final int minHeight;
	private final int maxHeight;

	public HeightConstraint(Component c)
	{
		this.c = c;
		this.minHeight = c.getMinimumSize().height;
		this.maxHeight = c.getMaximumSize().height;
	}

	public HeightConstraint(Component c, int minHeight, int maxHeight)
	{
		this.c = c;
		this.minHeight = minHeight;
		this.maxHeight = maxHeight;
	}

	@Override
	public int getMinimum()
	{
		return minHeight;
	}

	@Override
	public int getPreferred()
	{
		// For example, min 20, max 40 and a component preferring 55 gives 40.
		int prefHeight = c.getPreferredSize().height;
		if (prefHeight < minHeight) prefHeight = minHeight;
		if (prefHeight > maxHeight) prefHeight = maxHeight;
		return prefHeight;
	}

	@Override
	public int getMaximum()
	{
		return Math.min(Short.MAX_VALUE, maxHeight);
	}
}

/*
 * Spring for a component's width. Its minimum and maximum are fixed at construction, either taken
 * from the component or passed in. The preferred value is read live and clamped into them.
 */
package com.pritalia.j2db.dataui;

import com.pritalia.j2db.util.gui.SpringBase;

import java.awt.Component;

class WidthConstraint extends SpringBase
{
	private final Component c;
	private final int minWidth;
	private final int maxWidth;

	public WidthConstraint(Component c)
	{
		this.c = c;
		this.minWidth = c.getMinimumSize().width;
		this.maxWidth = c.getMaximumSize().width;
	}

	public WidthConstraint(Component c, int minWidth, int maxWidth)
	{
		this.c = c;
		this.minWidth = minWidth;
		this.maxWidth = maxWidth;
	}

	@Override
	public int getMinimum()
	{
		return minWidth;
	}

	@Override
	public int getPreferred()
	{
		// For example, min 50, max 200 and a component preferring 30 gives 50.
		int prefWidth = c.getPreferredSize().width;
		if (prefWidth < minWidth) prefWidth = minWidth;
		if (prefWidth > maxWidth) prefWidth = maxWidth;
		return prefWidth;
	}

	@Override
	public int getMaximum()
	{
		// Caps the maximum at Short.MAX_VALUE, so an unbounded component maximum reports 32767.
		return Math.min(Short.MAX_VALUE, maxWidth);
	}
}

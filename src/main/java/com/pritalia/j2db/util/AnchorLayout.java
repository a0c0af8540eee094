/*
 * Stores each component's bounds and anchor mask when it is added, so the component must already
 * sit at its design bounds at that point. layoutContainer always starts from these stored bounds,
 * never from the current ones, so repeated layouts do not add up. Per axis, it applies the
 * difference between the container size and the fixed design size.
 */
package com.pritalia.j2db.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

/**
 * Places components at their design bounds; an edge anchored to the container keeps its distance to the container's
 * edge when the container grows or shrinks (anchored on both sides, the component stretches).
 */
public class AnchorLayout implements LayoutManager2
{
	/**
	 * Bit flags combined with |. TOP and LEFT only matter together with BOTTOM or RIGHT; alone
	 * they leave the component fixed.
	 */
	public static final int TOP = 1;
	public static final int RIGHT = 2;
	public static final int BOTTOM = 4;
	public static final int LEFT = 8;

	/**
	 * The container size that the design bounds belong to; layout offsets are measured from it.
	 */
	private final Dimension designSize;
	private final Map<Component, Integer> anchors = new HashMap<Component, Integer>();
	private final Map<Component, Rectangle> designBounds = new HashMap<Component, Rectangle>();

	public AnchorLayout(Dimension designSize)
	{
		this.designSize = designSize;
	}

	public void addLayoutComponent(Component comp, Object constraints)
	{
		// A constraint that is not an Integer, including null from the string variant, defaults to
		// TOP | LEFT, a fixed position and size.
		anchors.put(comp, constraints instanceof Integer ? (Integer)constraints : Integer.valueOf(TOP | LEFT));
		designBounds.put(comp, comp.getBounds());
	}

	public void addLayoutComponent(String name, Component comp)
	{
		addLayoutComponent(comp, null);
	}

	public void removeLayoutComponent(Component comp)
	{
		anchors.remove(comp);
		designBounds.remove(comp);
	}

	public void layoutContainer(Container parent)
	{
		// For example, design width 400 and container width 500 give dw = 100: a RIGHT-only
		// component moves 100 to the right, and a LEFT | RIGHT one grows 100 wider.
		int dw = parent.getWidth() - designSize.width;
		int dh = parent.getHeight() - designSize.height;
		for (Component comp : parent.getComponents())
		{
			Rectangle b = designBounds.get(comp);
			// Components without a stored record keep whatever bounds they have.
			if (b == null) continue;
			int anchor = anchors.get(comp).intValue();
			Rectangle r = new Rectangle(b);
			if ((anchor & RIGHT) != 0)
			{
				if ((anchor & LEFT) != 0) r.width += dw;
				else r.x += dw;
			}
			if ((anchor & BOTTOM) != 0)
			{
				if ((anchor & TOP) != 0) r.height += dh;
				else r.y += dh;
			}
			// Shrinking below the design size can make a stretched width or height negative, so
			// both are clamped to 0.
			comp.setBounds(r.x, r.y, Math.max(0, r.width), Math.max(0, r.height));
		}
	}

	public Dimension preferredLayoutSize(Container parent)
	{
		return new Dimension(designSize);
	}

	public Dimension minimumLayoutSize(Container parent)
	{
		return new Dimension(0, 0);
	}

	public Dimension maximumLayoutSize(Container target)
	{
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public float getLayoutAlignmentX(Container target)
	{
		return 0;
	}

	public float getLayoutAlignmentY(Container target)
	{
		return 0;
	}

	/**
	 * Nothing is cached, so there is nothing to clear.
	 */
	public void invalidateLayout(Container target)
	{
	}
}

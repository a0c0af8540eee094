/*
 * A spring for a component's width: the minimum and maximum come from the component's sizes or
 * from explicit values, and the preferred width follows the component's current preferred width
 * kept within those bounds.
 */
package com.pritalia.j2db.dataui;

import com.pritalia.j2db.util.gui.CachedSpring;

import java.awt.Component;

class WidthLimits extends CachedSpring
	{
		private final Component component;
		private final int minBound, maxBound;

		public WidthLimits(Component c)
		{
			this.component = c;
			minBound = c.getMinimumSize().width;
			maxBound = c.getMaximumSize().width;
		}
		public WidthLimits(Component c, int min, int max)
		{
			this.component = c;
			minBound = min;
			maxBound = max;
		}

		@Override
		public int getMinimum()
		{
			return minBound;
		}
		@Override
		public int getPreferred()
		{
			int h = component.getPreferredSize().width;
			// Example: with bounds 50 and 200, a preferred width of 300 gives 200.
			if (h < minBound) h = minBound;
			if(h > maxBound) h = maxBound;
			return h;
		}
		@Override
		public int getMaximum()
		{
			// Capped at Short.MAX_VALUE, so a stored maximum of Integer.MAX_VALUE reports 32767.
			return Math.min(Short.MAX_VALUE, maxBound);
		}
	}

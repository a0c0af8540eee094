/*
 * A spring for a component's height: the minimum and maximum come from the component's sizes or
 * from explicit values, and the preferred height follows the component's current preferred height
 * kept within those bounds.
 */
package com.pritalia.j2db.dataui;

import com.pritalia.j2db.util.gui.CachedSpring;

import java.awt.Component;

class HeightLimits extends CachedSpring
	{
		private final Component component;
		private final int minHeight, maxHeight;

		public HeightLimits(Component c)
		{
			this.component = c;
			// The bounds are read once here, so later changes to the component's minimum or
			// maximum size are not seen; only the preferred height is read live.
			minHeight = c.getMinimumSize().height;
			maxHeight = c.getMaximumSize().height;
		}
		public HeightLimits(Component c, int min, int max)
		{
			this.component = c;
			minHeight = min;
			maxHeight = max;
		}

		@Override
		public int getMinimum()
		{
			return minHeight;
		}
		@Override
		public int getPreferred()
		{
			int h = component.getPreferredSize().height;
			// Example: with min 20 and max 40, a preferred height of 55 gives 40 and one of 10
			// gives 20.
			if (h < minHeight) h = minHeight;
			if(h > maxHeight) h = maxHeight;
			return h;
		}
		@Override
		public int getMaximum()
		{
			return Math.min(Short.MAX_VALUE, maxHeight);
		}
	}

package com.pritalia.j2db.util.gui;

import java.awt.Component;

/**
 * Use instance of this class to retrieve the horizontal sizing values of an actual component.
 */
class ComponentSizeSpring extends SpringBase
{
	Component component;

	public ComponentSizeSpring(Component tracked)
	{
		component = tracked;
	}

	@Override
	public int getMinimum()
	{
		return component.getMinimumSize().width;
	}

	@Override
	public int getPreferred()
	{
		return component.getPreferredSize().width;
	}

	@Override
	public int getMaximum()
	{
		return Math.min(Short.MAX_VALUE, component.getMaximumSize().width);
	}
}

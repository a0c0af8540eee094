package com.pritalia.j2db.util.gui;

import java.awt.Component;

/**
 * The vertical sizes of a component, as ComponentSizeSpring gives the horizontal ones.
 */
class ComponentHeightSpring extends SpringBase
{
	final Component component;

	ComponentHeightSpring(Component tracked)
	{
		component = tracked;
	}

	@Override
	public int getMinimum()
	{
		return component.getMinimumSize().height;
	}

	@Override
	public int getPreferred()
	{
		return component.getPreferredSize().height;
	}

	@Override
	public int getMaximum()
	{
		return Math.min(Short.MAX_VALUE, component.getMaximumSize().height);
	}
}

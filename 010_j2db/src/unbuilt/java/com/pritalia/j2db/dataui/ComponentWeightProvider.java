/*
 * Weighs every Component at 1 whatever the item, and keeps the ComponentHolder passed at
 * construction.
 */
package com.pritalia.j2db.dataui;

import java.awt.Component;

import com.pritalia.j2db.ItemSizer;

class ComponentWeightProvider implements ItemSizer<Component>
{
	final ComponentHolder owner;

	ComponentWeightProvider(ComponentHolder paramComponentHolder)
	{
		this.owner = paramComponentHolder;
	}

	public int getWeight(Component item)
	{
		return 1;
	}
}

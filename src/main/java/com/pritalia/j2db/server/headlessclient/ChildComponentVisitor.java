package com.pritalia.j2db.server.headlessclient;

import org.apache.wicket.Component;
import org.apache.wicket.Component.IVisitor;

/**
 * Hands each child of a visible container to the collector that visits it.
 */
class ChildComponentVisitor implements IVisitor<Component>
{
	final VisibleComponentCollector collector;

	ChildComponentVisitor(VisibleComponentCollector collector)
	{
		this.collector = collector;
	}

	public Object component(Component c)
	{
		return collector.component(c);
	}
}

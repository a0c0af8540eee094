package com.pritalia.j2db.server.headlessclient.dataui;

import org.apache.wicket.Component;
import org.apache.wicket.model.AbstractReadOnlyModel;

/**
 * The markup id of a component, as a model (for attributes that point at it).
 */
public class ComponentModel extends AbstractReadOnlyModel
{
	private static final long serialVersionUID = 1L;

	private final Component component;

	public ComponentModel(Component component)
	{
		this.component = component;
	}

	@Override
	public Object getObject()
	{
		return component.getMarkupId();
	}
}

package com.pritalia.j2db.server.headlessclient.dataui;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;

/**
 * Runs the events of a web component that the browser posts: the component is rendered again in the answer.
 */
public class WebEventExecutor
{
	public static boolean controlFlag;

	private final Component component;

	public WebEventExecutor(Component component)
	{
		this.component = component;
	}

	public static Component getComponent(WebEventExecutor executor)
	{
		return executor.component;
	}

	public void onEvent(AjaxRequestTarget target)
	{
		if (target != null) target.addComponent(component);
	}
}

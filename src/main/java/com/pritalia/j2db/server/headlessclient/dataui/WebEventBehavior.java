package com.pritalia.j2db.server.headlessclient.dataui;

import org.apache.wicket.ajax.AjaxEventBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.IAjaxCallDecorator;

/**
 * The ajax behaviour of a web component's browser event: the event's call is wrapped for the component and runs its executor.
 */
public class WebEventBehavior extends AjaxEventBehavior
{
	private static final long serialVersionUID = 1L;

	final WebEventExecutor executor;

	public WebEventBehavior(String event, WebEventExecutor executor)
	{
		super(event);
		this.executor = executor;
	}

	@Override
	protected IAjaxCallDecorator getAjaxCallDecorator()
	{
		return new ScriptWrappingCallDecorator(this, super.getAjaxCallDecorator());
	}

	@Override
	protected void onEvent(AjaxRequestTarget target)
	{
		executor.onEvent(target);
	}
}

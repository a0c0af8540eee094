package com.pritalia.j2db.server.headlessclient.dataui;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.IAjaxCallDecorator;
import org.apache.wicket.ajax.form.AjaxFormSubmitBehavior;

/**
 * The ajax behaviour of a web component's browser event: the event's call is wrapped for the component, submits the values of the
 * component's form with it (they go to the record and are saved first) and runs its executor.
 */
public class WebEventBehavior extends AjaxFormSubmitBehavior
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
	protected void onSubmit(AjaxRequestTarget target)
	{
		executor.onEvent(target);
	}

	@Override
	protected void onError(AjaxRequestTarget target)
	{
		executor.onEvent(target);
	}
}

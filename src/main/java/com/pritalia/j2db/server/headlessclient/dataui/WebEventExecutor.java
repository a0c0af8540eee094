package com.pritalia.j2db.server.headlessclient.dataui;

import com.pritalia.j2db.server.headlessclient.WebForm;

import java.io.Serializable;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;

/**
 * Runs the events of a web component that the browser posts: the component's method (its element id or name) runs in the controller of
 * its form, the edits saved first, and the component is rendered again in the answer.
 */
public class WebEventExecutor implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static boolean controlFlag;

	private final Component component;
	private final String methodID;

	public WebEventExecutor(Component component, String methodID)
	{
		this.component = component;
		this.methodID = methodID;
	}

	public static Component getComponent(WebEventExecutor executor)
	{
		return executor.component;
	}

	public void onEvent(AjaxRequestTarget target)
	{
		component.findParent(WebForm.class).getController().executeFunction(methodID, null, true, component, false, null);
		if (target != null) target.addComponent(component);
	}
}

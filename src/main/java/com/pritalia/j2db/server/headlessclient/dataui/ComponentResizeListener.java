/*
 * Keeps a web component's scriptable size matching the AWT component it resizes: on each resize
 * event, if the two sizes differ, the resized component's width and height are pushed through
 * js_setSize.
 */
package com.pritalia.j2db.server.headlessclient.dataui;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ComponentResizeListener extends ComponentAdapter
{
	final WebResizableComponent component;

	ComponentResizeListener(WebResizableComponent component)
	{
		super();
		this.component = component;
	}

	@Override
	public void componentResized(ComponentEvent e)
	{
		// keep the scriptable size in sync with the resized AWT component
		if (!component.getSize().equals(WebResizableComponent.getResizedComponent(component).getSize()))
		{
			component.js_setSize(WebResizableComponent.getResizedComponent(component).getWidth(), WebResizableComponent.getResizedComponent(component).getHeight());
		}
	}
}

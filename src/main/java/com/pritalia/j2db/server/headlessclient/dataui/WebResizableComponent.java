package com.pritalia.j2db.server.headlessclient.dataui;

import java.awt.Dimension;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.model.AbstractReadOnlyModel;

/**
 * The web component of a component that lives outside the page (a bean): it takes the size of that component, also when it is resized.
 */
public class WebResizableComponent extends WebMarkupContainer
{
	private static final long serialVersionUID = 1L;

	private final transient java.awt.Component resized;
	private Dimension size = new Dimension();

	public WebResizableComponent(String id, java.awt.Component resized)
	{
		super(id);
		this.resized = resized;
		size = resized.getSize();
		resized.addComponentListener(new ComponentResizeListener(this));
		add(new AttributeModifier("style", true, new AbstractReadOnlyModel() //$NON-NLS-1$
		{
			@Override
			public Object getObject()
			{
				return "width:" + size.width + "px;height:" + size.height + "px"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}));
	}

	static java.awt.Component getResizedComponent(WebResizableComponent component)
	{
		return component.resized;
	}

	public Dimension getSize()
	{
		return size;
	}

	public void js_setSize(int width, int height)
	{
		size = new Dimension(width, height);
	}
}

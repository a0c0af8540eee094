package com.pritalia.j2db.server.headlessclient;

import com.pritalia.j2db.FormController;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.wicket.markup.html.panel.Panel;

/**
 * A form of the web client: the panel of a form controller. It keeps the anchoring of its elements by markup id and, before it renders,
 * finds the markup id of its record navigator.
 */
public class WebForm extends Panel
{
	private static final long serialVersionUID = 1L;

	final FormState formState = new FormState();
	private final transient FormController controller;
	private final Map<String, Integer> anchors = new HashMap<String, Integer>();

	public WebForm(String id, FormController controller)
	{
		super(id);
		this.controller = controller;
	}

	public FormController getController()
	{
		return controller;
	}

	/**
	 * The anchoring (a mask of the sides the element keeps its distance to) of the element with the markup id, 0 when it has none.
	 */
	public int getAnchors(String markupId)
	{
		Integer a = anchors.get(markupId);
		return a == null ? 0 : a.intValue();
	}

	public void setAnchors(String markupId, int anchor)
	{
		anchors.put(markupId, Integer.valueOf(anchor));
	}

	@Override
	protected void onBeforeRender()
	{
		visitChildren(new RecordNavigatorIdVisitor(this));
		super.onBeforeRender();
	}

	/**
	 * What the form keeps between renderings: the markup id of its record navigator.
	 */
	static class FormState implements Serializable
	{
		private static final long serialVersionUID = 1L;

		String markupId;
	}
}

package com.pritalia.j2db.server.headlessclient.dataui;

import org.apache.wicket.markup.html.panel.Panel;

/**
 * The record navigator a web client form shows when it has none of its own; the form keeps its markup id.
 */
public class WebDefaultRecordNavigator extends Panel
{
	private static final long serialVersionUID = 1L;

	public WebDefaultRecordNavigator(String id)
	{
		super(id);
		setOutputMarkupId(true);
	}
}

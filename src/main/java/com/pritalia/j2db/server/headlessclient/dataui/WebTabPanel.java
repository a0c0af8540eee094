package com.pritalia.j2db.server.headlessclient.dataui;

import org.apache.wicket.markup.html.panel.Panel;

/**
 * The tab panel of a web client form: its head behaviour sets the tabs up in the browser once the page is there.
 */
public class WebTabPanel extends Panel
{
	private static final long serialVersionUID = 1L;

	public WebTabPanel(String id)
	{
		super(id);
		setOutputMarkupId(true);
		add(new TabPanelHeadBehavior(this));
	}
}

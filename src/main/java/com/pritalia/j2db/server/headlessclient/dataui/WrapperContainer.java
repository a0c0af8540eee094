package com.pritalia.j2db.server.headlessclient.dataui;

import org.apache.wicket.markup.html.WebMarkupContainer;

/**
 * The container a named element of a list row is wrapped in, so that it can be found and rendered again on its own.
 */
public class WrapperContainer extends WebMarkupContainer
{
	private static final long serialVersionUID = 1L;

	public WrapperContainer(String id)
	{
		super(id);
	}
}

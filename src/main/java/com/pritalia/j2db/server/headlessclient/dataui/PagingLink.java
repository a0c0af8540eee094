package com.pritalia.j2db.server.headlessclient.dataui;

import org.apache.wicket.markup.html.navigation.paging.IPageable;
import org.apache.wicket.markup.html.navigation.paging.PagingNavigationLink;

/**
 * The link to one page of a web client list.
 */
public class PagingLink extends PagingNavigationLink
{
	private static final long serialVersionUID = 1L;

	public PagingLink(String id, IPageable pageable, int pageNumber)
	{
		super(id, pageable, pageNumber);
	}
}

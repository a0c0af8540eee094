package com.pritalia.j2db.server.headlessclient.dataui;

import org.apache.wicket.markup.html.navigation.paging.IPageable;
import org.apache.wicket.markup.html.navigation.paging.IPagingLabelProvider;
import org.apache.wicket.markup.html.navigation.paging.PagingNavigation;
import org.apache.wicket.markup.html.navigation.paging.PagingNavigator;

/**
 * The paging navigator of a web client's list: its page links take their place in the tab sequence at the navigator's tab index.
 */
public class PritaliaSubmitPagingNavigator extends PagingNavigator
{
	private static final long serialVersionUID = 1L;

	private final int tabIndex;

	public PritaliaSubmitPagingNavigator(String id, IPageable pageable, int tabIndex)
	{
		super(id, pageable);
		this.tabIndex = tabIndex;
	}

	@Override
	protected PagingNavigation newNavigation(IPageable pageable, IPagingLabelProvider labelProvider)
	{
		return new TabIndexPagingNavigation(this, "navigation", pageable, labelProvider); //$NON-NLS-1$
	}

	static int _access$000(PritaliaSubmitPagingNavigator navigator)
	{
		return navigator.tabIndex;
	}
}

/*
 * A paging navigation whose page-number links each get a tab-index attribute modifier from the
 * owning navigator. Wicket's link factory is overridden to delegate to createLink, where the
 * modifier is attached.
 */
package com.pritalia.j2db.server.headlessclient.dataui;

import com.pritalia.j2db.server.headlessclient.TabIndexUtils;

import org.apache.wicket.markup.html.link.AbstractLink;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.navigation.paging.IPageable;
import org.apache.wicket.markup.html.navigation.paging.IPagingLabelProvider;
import org.apache.wicket.markup.html.navigation.paging.PagingNavigation;

class TabIndexPagingNavigation extends PagingNavigation
{

	/** serial version id **/
	private static final long serialVersionUID = 1L;
	final PritaliaSubmitPagingNavigator navigator;

	TabIndexPagingNavigation(PritaliaSubmitPagingNavigator navigator, String id, IPageable pageable, IPagingLabelProvider labelProvider)
	{
		super(id, pageable, labelProvider);
		this.navigator = navigator;
	}

	protected Link createLink(String id, IPageable pageable, int pageNumber)
	{
		PagingLink pl = new PagingLink(id, pageable, pageNumber);
		// The tab index comes from the navigator through its accessor, so all page links share the
		// navigator's setting.
		TabIndexUtils.setUpTabIndexAttributeModifier(pl, PritaliaSubmitPagingNavigator._access$000(navigator));
		return pl;
	}

	@Override
	protected AbstractLink newPagingNavigationLink(String id, IPageable pageable, int pageNumber)
	{
		// Overriding this factory sends every page link Wicket creates through createLink.
		return createLink(id, pageable, pageNumber);
	}

}

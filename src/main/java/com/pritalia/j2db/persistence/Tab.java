package com.pritalia.j2db.persistence;

import com.pritalia.j2db.util.UUID;

/**
 * A tab of a tab panel.
 */
public class Tab extends AbstractBase
{
	private static final long serialVersionUID = 1L;

	public Tab(ISupportChilds parent, int elementId, UUID uuid)
	{
		super(IRepository.TABS, parent, elementId, uuid);
	}
}

package com.pritalia.j2db.persistence;

import com.pritalia.j2db.util.UUID;

/**
 * A tab panel on a form: its children are its tabs.
 */
public class TabPanel extends BaseComponent implements ISupportChilds
{
	private static final long serialVersionUID = 1L;

	public TabPanel(ISupportChilds parent, int elementId, UUID uuid)
	{
		super(IRepository.TABPANELS, parent, elementId, uuid);
	}
}

package com.pritalia.j2db.persistence;

import com.pritalia.j2db.util.UUID;

/**
 * A custom type value of a web component.
 */
public class WebCustomType extends AbstractBase
{
	private static final long serialVersionUID = 1L;

	public WebCustomType(ISupportChilds parent, int elementId, UUID uuid)
	{
		super(IRepository.WEBCUSTOMTYPES, parent, elementId, uuid);
	}
}

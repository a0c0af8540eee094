package com.pritalia.j2db.persistence;

import com.pritalia.j2db.util.UUID;

/**
 * Base of the form elements.
 */
public abstract class BaseComponent extends AbstractBase
{
	private static final long serialVersionUID = 1L;

	protected BaseComponent(int typeId, ISupportChilds parent, int elementId, UUID uuid)
	{
		super(typeId, parent, elementId, uuid);
	}
}

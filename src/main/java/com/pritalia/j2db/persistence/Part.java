package com.pritalia.j2db.persistence;

import com.pritalia.j2db.util.UUID;

/**
 * A part (header, body, footer ...) of a form.
 */
public class Part extends AbstractBase
{
	private static final long serialVersionUID = 1L;

	public Part(ISupportChilds parent, int elementId, UUID uuid)
	{
		super(IRepository.PARTS, parent, elementId, uuid);
	}
}

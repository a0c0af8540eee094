/*
 * Plain rectangle component of a form that adds nothing to BaseComponent beyond fixing its type to
 * RECTSHAPES.
 */
package com.pritalia.j2db.persistence;

import com.pritalia.j2db.util.UUID;

/**
 * A rectangle on a form.
 */
public class RectShape extends BaseComponent
{
	private static final long serialVersionUID = 1L;

	public RectShape(ISupportChilds parent, int elementId, UUID uuid)
	{
		super(IRepository.RECTSHAPES, parent, elementId, uuid);
	}
}

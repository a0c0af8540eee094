/*
 * Form component that holds child persists and reads its relation name and initial sort from its
 * properties.
 */
package com.pritalia.j2db.persistence;

import com.pritalia.j2db.util.UUID;

import java.awt.Point;

/**
 * A portal (related records list) on a form.
 */
public class Portal extends BaseComponent implements ISupportChilds
{
	private static final long serialVersionUID = 1L;

	public Portal(ISupportChilds parent, int elementId, UUID uuid)
	{
		super(IRepository.PORTALS, parent, elementId, uuid);
	}

	/**
	 * Delegates to the static helper on BaseComponent, passing this portal as the parent of the
	 * new shape.
	 */
	public Shape createNewShape(Point location) throws RepositoryException
	{
		return BaseComponent.createNewShape(this, location);
	}

	public String getRelationName()
	{
		return getTypedProperty(StaticContentSpecLoader.PROPERTY_RELATIONNAME);
	}

	public String getInitialSort()
	{
		return getTypedProperty(StaticContentSpecLoader.PROPERTY_INITIALSORT);
	}
}

/*
 * Persist of the SHAPES type whose only setter stores the shape type, boxed to Integer because the
 * property is typed that way.
 */
package com.pritalia.j2db.persistence;

import com.pritalia.j2db.util.UUID;

/**
 * A shape on a form.
 */
public class Shape extends BaseComponent
{
	private static final long serialVersionUID = 1L;

	public Shape(ISupportChilds parent, int elementId, UUID uuid)
	{
		super(IRepository.SHAPES, parent, elementId, uuid);
	}

	public void setShapeType(int shapeType)
	{
		setTypedProperty(StaticContentSpecLoader.PROPERTY_SHAPETYPE, Integer.valueOf(shapeType));
	}
}

/*
 * A form component of the fields type, whose one accessor reads its data provider id from the
 * typed properties.
 */
package com.pritalia.j2db.persistence;

import com.pritalia.j2db.util.UUID;

/**
 * A data field on a form.
 */
public class Field extends BaseComponent
{
	private static final long serialVersionUID = 1L;

	public Field(ISupportChilds parent, int elementId, UUID uuid)
	{
		super(IRepository.FIELDS, parent, elementId, uuid);
	}

	public String getDataProviderID()
	{
		return getTypedProperty(StaticContentSpecLoader.PROPERTY_DATAPROVIDERID);
	}
}

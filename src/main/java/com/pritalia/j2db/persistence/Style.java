/*
 * Style sheet root object, stored in the repository under the STYLES type. Its CSS text is read as
 * a typed property.
 */
package com.pritalia.j2db.persistence;

import com.pritalia.j2db.util.UUID;

/**
 * A style sheet root object.
 */
public class Style extends AbstractRootObject
{
	private static final long serialVersionUID = 1L;

	public Style(IRepository repository, int elementId, UUID uuid, RootObjectMetaData metaData)
	{
		super(repository, IRepository.STYLES, elementId, uuid, metaData);
	}

	/**
	 * The style sheet's text.
	 */
	public String getCSSText()
	{
		return getTypedProperty(StaticContentSpecLoader.PROPERTY_CSSTEXT);
	}
}

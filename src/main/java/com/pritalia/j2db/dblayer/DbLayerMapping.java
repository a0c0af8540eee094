/*
 * Keeps the SqlDialectHelper that created it, plus one DefaultIdentifierGeneratorFactory made for
 * each instance. All three lookups by entity name answer null.
 */
package com.pritalia.j2db.dblayer;

import org.hibernate.MappingException;
import org.hibernate.engine.spi.Mapping;
import org.hibernate.id.factory.IdentifierGeneratorFactory;
import org.hibernate.id.factory.internal.DefaultIdentifierGeneratorFactory;
import org.hibernate.type.Type;

/**
 * A Hibernate {@link Mapping} that only provides an identifier generator factory.
 *
 */
class DbLayerMapping implements Mapping
{
	private final IdentifierGeneratorFactory identifierGeneratorFactory;
	/**
	 * Stored for callers; none of the methods here read it.
	 */
	final SqlDialectHelper layer;

	DbLayerMapping(SqlDialectHelper helper)
	{
		layer = helper;
		identifierGeneratorFactory = new DefaultIdentifierGeneratorFactory();
	}

	@Override
	public String getIdentifierPropertyName(String entityName) throws MappingException
	{
		// Returns null for every entity name, so callers can get no identifier or property type
		// metadata from this mapping.
		return null;
	}

	@Override
	public Type getIdentifierType(String entityName) throws MappingException
	{
		return null;
	}

	@Override
	public Type getReferencedPropertyType(String entityName, String propertyName) throws MappingException
	{
		return null;
	}

	@Override
	public IdentifierGeneratorFactory getIdentifierGeneratorFactory()
	{
		return identifierGeneratorFactory;
	}
}

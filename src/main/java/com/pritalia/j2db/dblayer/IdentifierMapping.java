/*
 * Hibernate Mapping whose only non-null answer is the identifier generator factory; lookups of
 * identifier names, identifier types and referenced property types return null for any argument.
 */
package com.pritalia.j2db.dblayer;

import org.hibernate.MappingException;
import org.hibernate.engine.Mapping;
import org.hibernate.id.factory.DefaultIdentifierGeneratorFactory;
import org.hibernate.id.factory.IdentifierGeneratorFactory;
import org.hibernate.type.Type;

/**
 * Mapping that only provides a default identifier generator factory.
 */
class IdentifierMapping implements Mapping
{
	/**
	 * Created once per instance, so each call to getIdentifierGeneratorFactory on an instance
	 * returns the same factory.
	 */
	private final DefaultIdentifierGeneratorFactory identifierGeneratorFactory;

	IdentifierMapping()
	{
		super();
		// A new default factory for each mapping, not shared between instances.
		identifierGeneratorFactory = new DefaultIdentifierGeneratorFactory();
	}

	/**
	 * @see org.hibernate.engine.Mapping#getIdentifierPropertyName(java.lang.String)
	 */
	public String getIdentifierPropertyName(String className) throws MappingException
	{
		// No entity data is held, so this gives null for every class name.
		return null;
	}

	/**
	 * @see org.hibernate.engine.Mapping#getIdentifierType(java.lang.String)
	 */
	public Type getIdentifierType(String className) throws MappingException
	{
		return null;
	}

	/**
	 * @see org.hibernate.engine.Mapping#getReferencedPropertyType(java.lang.String, java.lang.String)
	 */
	public Type getReferencedPropertyType(String className, String propertyName) throws MappingException
	{
		// Gives null for any class and property pair.
		return null;
	}

	/**
	 * @see org.hibernate.engine.Mapping#getIdentifierGeneratorFactory()
	 */
	public IdentifierGeneratorFactory getIdentifierGeneratorFactory()
	{
		// Unlike StubSessionFactory, which returns null here, this always gives a working factory.
		return identifierGeneratorFactory;
	}
}

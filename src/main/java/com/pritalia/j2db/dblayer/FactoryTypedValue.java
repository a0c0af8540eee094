/*
 * A Hibernate SimpleValue whose mapped Type comes from the given builder's type resolver, using
 * the value's own type name and type parameters, instead of from the mappings.
 */
package com.pritalia.j2db.dblayer;

import org.hibernate.MappingException;
import org.hibernate.cfg.Mappings;
import org.hibernate.mapping.SimpleValue;
import org.hibernate.mapping.Table;
import org.hibernate.type.Type;

class FactoryTypedValue extends SimpleValue
{
	final SqlQueryBuilder factoryHolder;

	FactoryTypedValue(SqlQueryBuilder factory, Mappings mappings, Table table)
	{
		super(mappings, table);
		factoryHolder = factory;
	}

	@Override
	public Type getType() throws MappingException
	{
		return factoryHolder.getTypeResolver().heuristicType(getTypeName(), getTypeParameters());
	}
}

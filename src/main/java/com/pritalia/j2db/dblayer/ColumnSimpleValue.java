/*
 * Hibernate SimpleValue that finds its Type through the owner's type resolver, passing the
 * configured type name and type parameters to heuristicType.
 */
package com.pritalia.j2db.dblayer;

import org.hibernate.MappingException;
import org.hibernate.cfg.Mappings;
import org.hibernate.mapping.SimpleValue;
import org.hibernate.mapping.Table;
import org.hibernate.type.Type;

class ColumnSimpleValue extends SimpleValue
{
	final SqlQueryBuilder owner;

	ColumnSimpleValue(SqlQueryBuilder owner, Mappings mappings, Table columnIn)
	{
		super(mappings, columnIn);
		this.owner = owner;
	}

	public Type getType() throws MappingException
	{
		// Runs on every call, so a change to the type name or parameters shows in the next result.
		return owner.getTypeResolver().heuristicType(getTypeName(), getTypeParameters());
	}
}

/*
 * A Hibernate SimpleValue tied to one table. Its type always resolves to a
 * DBDependentHandler.PritaliaColumnType built from its type parameters. It keeps the SqlGenerator
 * that created it.
 */
package com.pritalia.j2db.dblayer;

import org.hibernate.MappingException;
import org.hibernate.boot.spi.MetadataImplementor;
import org.hibernate.mapping.SimpleValue;
import org.hibernate.mapping.Table;
import org.hibernate.type.Type;

class ColumnValue extends SimpleValue
{
	final SqlGenerator owner;

	ColumnValue(SqlGenerator owner, MetadataImplementor metadata, Table table)
	{
		super(metadata, table);
		this.owner = owner;
	}

	/**
	 * A new type object is built on each call, so later changes to the type parameters show up in
	 * later calls.
	 */
	@Override
	public Type getType() throws MappingException
	{
		return new DBDependentHandler.PritaliaColumnType(getTypeParameters());
	}
}

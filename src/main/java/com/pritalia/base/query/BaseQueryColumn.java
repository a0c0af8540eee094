/*
 * Names a column of a query table, with an optional alias and a column type; equality compares
 * table, name and alias, but not the type.
 */
package com.pritalia.base.query;

import java.io.Serializable;

/**
 * A column of a table in a query.
 */
public class BaseQueryColumn implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected BaseQueryTable table;
	protected String name;
	protected String alias;
	protected BaseColumnType columnType;

	public BaseQueryColumn(BaseQueryTable table, String name, String alias, BaseColumnType columnType)
	{
		this.table = table;
		this.name = name;
		this.alias = alias;
		this.columnType = columnType;
	}

	public BaseQueryTable getTable()
	{
		return table;
	}

	public String getName()
	{
		return name;
	}

	public String getAlias()
	{
		return alias;
	}

	public BaseColumnType getColumnType()
	{
		return columnType;
	}

	@Override
	public int hashCode()
	{
		// Hashes table and name only, a subset of what equals compares, so equal columns still
		// hash alike.
		return 31 * (table == null ? 0 : table.hashCode()) + (name == null ? 0 : name.hashCode());
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null || obj.getClass() != getClass()) return false;
		BaseQueryColumn other = (BaseQueryColumn)obj;
		return eq(table, other.table) && eq(name, other.name) && eq(alias, other.alias);
	}

	private static boolean eq(Object o1, Object o2)
	{
		return o1 == null ? o2 == null : o1.equals(o2);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// Renders the table alias, a dot, the name, then a space and the column alias: table alias
		// t, name id, alias x gives t.id x.
		if (table != null) sb.append(table.getAlias()).append('.');
		sb.append(name);
		if (alias != null) sb.append(' ').append(alias);
		return sb.toString();
	}
}

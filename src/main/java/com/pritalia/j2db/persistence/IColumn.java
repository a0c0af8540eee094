/*
 * Describes a database column by SQL name, type, length, scale and nullability.
 */
package com.pritalia.j2db.persistence;

/**
 * A database column.
 */
public interface IColumn extends ISupportName
{
	public String getSQLName();

	public int getType();

	public int getLength();

	public int getScale();

	public boolean getAllowNull();
}

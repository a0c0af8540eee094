/*
 * Immutable value of a column's sql type code, length and scale; two types are equal exactly when
 * all three match.
 */
package com.pritalia.base.query;

import java.io.Serializable;

/**
 * The type of a column: the java.sql.Types code with its length and scale.
 */
public class BaseColumnType implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected final int sqlType;
	protected final int length;
	protected final int scale;

	public BaseColumnType(int sqlType, int length, int scale)
	{
		this.sqlType = sqlType;
		this.length = length;
		this.scale = scale;
	}

	public int getSqlType()
	{
		return sqlType;
	}

	public int getLength()
	{
		return length;
	}

	public int getScale()
	{
		return scale;
	}

	@Override
	public int hashCode()
	{
		// Polynomial mix with base 31: sqlType 12, length 50, scale 0 gives 31*(31*12+50)+0 =
		// 31*422 = 13082.
		return (31 * (31 * sqlType + length)) + scale;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		// Comparing classes keeps a subclass unequal to a plain BaseColumnType, so equality stays
		// symmetric.
		if (obj == null || obj.getClass() != getClass()) return false;
		BaseColumnType other = (BaseColumnType)obj;
		return sqlType == other.sqlType && length == other.length && scale == other.scale;
	}

	@Override
	public String toString()
	{
		return "ColumnType(" + sqlType + ',' + length + ',' + scale + ')';
	}
}

/*
 * Mutable holder for one column's default, type code and name, nullability, length and scale.
 */
package com.pritalia.j2db.dialect;

public class ColumnMetaInfo
{
	public String column_def;
	public short type;
	public boolean nullable;
	public int length;
	public int scale;
	public String typeName;

	public ColumnMetaInfo()
	{
	}
}

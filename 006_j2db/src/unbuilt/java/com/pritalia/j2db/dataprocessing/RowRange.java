/*
 * Holds an offset, length and limit of rows together with the TableDefinition that owns them;
 * every field is final and set once in the constructor.
 */
package com.pritalia.j2db.dataprocessing;

public class RowRange
{
	public final int offset;
	public final int length;
	public final int limit;

	final TableDefinition owner;

	public RowRange(TableDefinition owner, int offset, int length, int limit)
	{
		this.owner = owner;
		this.offset = offset;
		this.length = length;
		this.limit = limit;
	}
}

package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.persistence.Table;

/**
 * The rows of a table related to one record: those whose foreign key columns hold the record's key values (given as parameters).
 */
public class RelatedFoundSet extends FoundSet
{
	private final String[] foreignColumns;
	private final Object[] keyValues;

	public RelatedFoundSet(FoundSetManager fsm, Table table, String[] foreignColumns, Object[] keyValues)
	{
		super(fsm, table);
		this.foreignColumns = foreignColumns;
		this.keyValues = keyValues;
	}

	@Override
	protected String getWhereClause()
	{
		StringBuilder where = new StringBuilder();
		for (int i = 0; i < foreignColumns.length; i++)
		{
			where.append(i == 0 ? " where " : " and ").append(foreignColumns[i]).append(" = ?");
		}
		return where.toString();
	}

	@Override
	protected Object[] getWhereArguments()
	{
		return keyValues;
	}
}

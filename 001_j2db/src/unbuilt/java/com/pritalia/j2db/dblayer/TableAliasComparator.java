/*
 * Orders query tables by alias using case-sensitive String ordering, so "B" sorts before "a".
 */
package com.pritalia.j2db.dblayer;

import com.pritalia.base.query.BaseQueryTable;

import java.util.Comparator;

class TableAliasComparator implements Comparator<BaseQueryTable>
{
	final SqlGenerator owner;


	TableAliasComparator(SqlGenerator generator)
	{
		owner = generator;
	}

	@Override
	public int compare(BaseQueryTable o1, BaseQueryTable o2)
	{
		// Both aliases must be non-null.
		return o1.getAlias().compareTo(o2.getAlias());
	}
}

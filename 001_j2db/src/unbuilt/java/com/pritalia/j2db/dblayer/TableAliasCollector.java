/*
 * A visitor that groups each BaseQueryTable it meets into a caller-supplied map from alias to list
 * of tables. Aliases are first shortened to at most 30 characters, so tables whose shortened
 * aliases collide end up in one list.
 */
package com.pritalia.j2db.dblayer;

import com.pritalia.base.query.BaseQueryTable;
import com.pritalia.j2db.util.visitor.IVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class TableAliasCollector implements IVisitor
{
	final SqlGenerator owner;
	private final Map aliasGroups;


	TableAliasCollector(SqlGenerator generator, Map groups)
	{
		owner = generator;
		aliasGroups = groups;
	}

	@Override
	public Object visit(Object o)
	{
		if (o instanceof BaseQueryTable)
		{
			BaseQueryTable table = (BaseQueryTable)o;
			// When the alias is generated, the table name is used as the key instead.
			String alias = table.isAliasGenerated() ? table.getName() : table.getAlias();
			alias = SqlGenerator.shrinkString(alias, 30);
			List list = (List)aliasGroups.get(alias);
			if (list == null)
			{
				list = new ArrayList();
				aliasGroups.put(alias, list);
			}
			list.add(table);
		}
		// Nodes are returned unchanged, and each list keeps the order in which tables were
		// visited.
		return o;
	}
}

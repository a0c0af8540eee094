/*
 * Visitor that groups each visited BaseQueryTable into the caller's map, so tables that share a
 * key end up in one set.
 */
package com.pritalia.j2db.dblayer;

import com.pritalia.base.query.BaseQueryTable;
import com.pritalia.j2db.util.visitor.IVisitor;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class TableAliasCollector implements IVisitor {
  final SqlQueryBuilder owner;
  private final Map tables;
  
  TableAliasCollector(final SqlQueryBuilder owner, final Map tables)
  {
    this.owner = owner;
    this.tables = tables;
  }
  
  public Object visit(final Object o)
  {
    if (o instanceof BaseQueryTable)
    {
      final BaseQueryTable t = (BaseQueryTable)o;
      // For a generated alias the table name is used instead; either text goes through
      // shrinkString with a limit of 30.
      final String key = SqlQueryBuilder.shrinkString(t.isAliasGenerated() ? t.getName() : t.getAlias(), 30);
      Set table = (Set)tables.get(key);
      // The first table for a key creates its HashSet; later tables with that key are added to it.
      if (table == null)
      {
        table = new HashSet();
        tables.put(key, table);
      }
      table.add( t);
    }
    return o;
  }
}

/*
 * Orders query tables by the natural String order of their aliases; a null alias on t1 throws
 * NullPointerException.
 */
package com.pritalia.j2db.dblayer;

import com.pritalia.base.query.BaseQueryTable;

import java.util.Comparator;

/**
 * Compares query table aliases
 */
class AliasComparator implements Comparator<BaseQueryTable>
{
  final SqlQueryBuilder owner;

  AliasComparator(final SqlQueryBuilder owner)
  {
    this.owner = owner;
  }

  public int compare(final BaseQueryTable t1, final BaseQueryTable t2)
  {
    return t1.getAlias().compareTo(t2.getAlias());    
  }
}

package com.pritalia.j2db.dblayer;

import com.pritalia.base.query.BaseQueryTable;

import java.util.Comparator;

/**
 * Compares query table aliases
 */
class AliasComparator implements Comparator<BaseQueryTable>
{
  final QueryRenderer owner;

  AliasComparator(final QueryRenderer owner)
  {
    this.owner = owner;
  }

  public int compare(final BaseQueryTable t1, final BaseQueryTable t2)
  {
    return t1.getAlias().compareTo(t2.getAlias());    
  }
}

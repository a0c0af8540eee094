/*
 * Visitor that sets the caller's shared found[0] when any visited object is an ISQLSelect, and
 * returns each object unchanged.
 */
package com.pritalia.j2db.dblayer;

import com.pritalia.j2db.query.ISQLSelect;
import com.pritalia.j2db.util.visitor.IVisitor;

class SelectDetector implements IVisitor {
  final SqlQueryBuilder owner;
  final private boolean[] found;
  
  SelectDetector(final SqlQueryBuilder owner, final boolean[] found)
  {
    this.owner = owner;
    this.found = found;
  }
  
  public Object visit(final Object object)
  {
    if (object instanceof ISQLSelect)
    {
      // Only ever set to true; the caller must start it false.
      found[0] = true;
    }
    return object;
  }
}

/*
 * Visitor that gathers every incomplete QueryColumn and QueryTable it sees into two caller-owned
 * lists. It returns each visited object unchanged, so the traversal moves over the tree without
 * altering it.
 */
package com.pritalia.j2db.server.connection;

import com.pritalia.j2db.query.QueryColumn;
import com.pritalia.j2db.query.QueryTable;
import com.pritalia.j2db.util.visitor.IVisitor;

import java.util.List;

class IncompleteQueryCollector implements IVisitor
	{
		final QueryTransformer owner;
		private final List incompleteColumns;
		private final List incompleteTables;

		IncompleteQueryCollector(QueryTransformer queryTransformer, List incompleteColumns, List incompleteTables)
		{
			this.owner = queryTransformer;
			this.incompleteColumns = incompleteColumns;
			this.incompleteTables = incompleteTables;
		}

		/**
		 * @see com.pritalia.j2db.util.visitor.IVisitor#visit(java.lang.Object)
		 */
		@Override
		public Object visit(Object o)
		{
			// A complete column falls through to the table test, fails it, and is returned
			// untouched; an object visited twice is added twice.
			if (o instanceof QueryColumn && !((QueryColumn)o).isComplete())
			{
				incompleteColumns.add((QueryColumn)o);
				return o;
			}
			if (o instanceof QueryTable)
			{
				if (!((QueryTable)o).isComplete())
				{
					incompleteTables.add((QueryTable)o);
				}
			}
			return o;
		}
	}

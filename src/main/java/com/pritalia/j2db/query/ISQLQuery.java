package com.pritalia.j2db.query;

import com.pritalia.base.query.BaseQueryTable;

/**
 * A query: a select or an update of some kind.
 */
public interface ISQLQuery extends IQueryElement
{
	/**
	 * @return the main table of the query, null for custom sql
	 */
	BaseQueryTable getTable();
}

package com.pritalia.j2db.query;

import com.pritalia.base.query.BaseQueryTable;

/**
 * A join in a select.
 */
public interface ISQLJoin extends IQueryElement
{
	String getName();

	/**
	 * @return the table the join starts from
	 */
	BaseQueryTable getPrimaryTable();
}

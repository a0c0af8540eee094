package com.pritalia.j2db.query;

/**
 * A query that returns rows.
 */
public interface ISQLSelect extends ISQLQuery
{
}

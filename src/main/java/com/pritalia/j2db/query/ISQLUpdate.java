package com.pritalia.j2db.query;

/**
 * A query that changes rows: insert, update, delete or custom sql.
 */
public interface ISQLUpdate extends ISQLQuery
{
}

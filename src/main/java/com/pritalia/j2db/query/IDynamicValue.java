package com.pritalia.j2db.query;

/**
 * A value that is only known when the query is turned into sql.
 */
public interface IDynamicValue<T>
{
	T getValue();
}

package com.pritalia.j2db.query;

/**
 * A sort of a select.
 */
public interface IQuerySort extends IQueryElement
{
}

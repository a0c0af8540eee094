package com.pritalia.j2db.persistence;

/**
 * Marks the column info provider that the server manager prefers among its global ones.
 */
public interface DefaultColumnInfoProvider extends IColumnInfoProvider
{
}

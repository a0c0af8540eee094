/*
 * Adds writing to a column info provider: creating column info for one column, removing it per
 * column or per table, and updating a table's.
 */
package com.pritalia.j2db.persistence;

/**
 * Keeps the column info of tables.
 */
public interface IColumnInfoManager extends IColumnInfoProvider
{
	public void createNewColumnInfo(Column column, boolean firstColumn) throws RepositoryException;

	public void removeColumnInfo(Column column) throws RepositoryException;

	public void removeAllColumnInfo(Table table) throws RepositoryException;

	public void updateAllColumnInfo(Table table) throws RepositoryException;
}

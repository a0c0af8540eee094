/*
 * Adds to the table check handlers for a changed column with a force-sync flag, a column, a table
 * and a removed table.
 */
package com.pritalia.j2db.persistence;

public interface TableUpdateHandler extends TableChecker
{
	void handleColumnChange(Column column, boolean forceSync) throws RepositoryException;

	void handleColumn(Column column) throws RepositoryException;

	void handleTable(Table table) throws RepositoryException;

	void handleTableRemoval(Table table) throws RepositoryException;
}

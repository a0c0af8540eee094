/*
 * Callbacks for changes to a server's tables: state changes, tables added by name, tables removed
 * with a deletion flag, a hidden table changing, and a table finishing initialization.
 */
package com.pritalia.j2db.persistence;

/**
 * Notified when tables of a server change.
 */
public interface ITableListener
{
	public void serverStateChanged(IServer server, int oldState, int newState);

	public void tablesAdded(IServer server, String[] tableNames);

	public void tablesRemoved(IServer server, Table[] tables, boolean deleted);

	public void hiddenTableChanged(IServer server, Table table);

	public void tableInitialized(Table table);
}

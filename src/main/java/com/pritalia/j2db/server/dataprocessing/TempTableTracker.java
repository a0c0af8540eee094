/*
 * Cleans up after a released client id by freeing its locks, its transactions, its table usage and
 * its temporary tables in the owning data server. It also keeps lists of tables under string keys
 * in a map that is created only when the first table is added.
 */
package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.persistence.ITable;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.util.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class TempTableTracker implements ClientIdListener
{
	final DataServerImpl owner;

	TempTableTracker(DataServerImpl owner)
	{
		this.owner = owner;
		tablesByName = null;
	}

	/**
	 * The other tracker is not read, so the new tracker starts with no tables.
	 */
	TempTableTracker(DataServerImpl owner, TempTableTracker other)
	{
		this(owner);
	}

	/*
	 * @see com.pritalia.j2db.server.dataprocessing.ClientIdListener#onClientId(
	 * java.lang.String)
	 */
	@Override
	public void onClientId(String clientId)
	{
		// Each cleanup step has its own try block so that one failure does not skip the rest. Only
		// the last RuntimeException is kept and rethrown, and earlier ones are dropped. A
		// RepositoryException from dropping the tables is only logged.
		RuntimeException caughtException = null;
		try
		{
			DataServerImpl.lockManagerOf(owner).releaseClientLocks(clientId);
		} catch (RuntimeException e)
		{
			caughtException = e;
		}
		try
		{
			DataServerImpl.transactionManagerOf(owner).releaseClient(clientId);
		} catch (RuntimeException e)
		{
			caughtException = e;
		}
		try
		{
			owner.removeTableUser(clientId);
		} catch (RuntimeException e)
		{
			caughtException = e;
		}

		try
		{
			owner.dropTemporaryTable(clientId, null, null);
		} catch (RepositoryException ex)
		{
			Debug.error(ex);
		}
		// rethrow the last runtime exception after all cleanup steps have run
		if (caughtException != null)
		{
			throw caughtException;
		}
	}

	public void addTable(String key, ITable table)
	{
		// The map is created on first use, so a tracker that never stores a table holds no map.
		if (tablesByName == null)
			tablesByName = new HashMap<String, List<ITable>>();
		List<ITable> list = tablesByName.get(key);
		if (list == null)
		{
			list = new ArrayList<ITable>();
			tablesByName.put(key, list);
		}
		list.add(table);
	}

	public List<ITable> removeTables(String key)
	{
		// Returns null both when no table was ever added and when none is stored under the key;
		// otherwise the list is returned and the key forgotten.
		return tablesByName == null ? null : tablesByName.remove(key);

	}

	private Map<String, List<ITable>> tablesByName;
}

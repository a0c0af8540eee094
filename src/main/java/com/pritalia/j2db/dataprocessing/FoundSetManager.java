package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.util.PritaliaException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The client's data layer: makes the foundsets of the tables it shows, loads them from the data server and keeps the list of the records being
 * edited, which it saves through the data server.
 */
public class FoundSetManager extends DataCache
{
	private final IDataServer dataServer;
	private final String clientId;
	private final EditRecordList editRecordList;
	private String transactionID;
	private final List<ClientListener> clientListeners = new CopyOnWriteArrayList<ClientListener>();

	public FoundSetManager(IDataServer dataServer, String clientId)
	{
		this.dataServer = dataServer;
		this.clientId = clientId;
		this.editRecordList = new EditRecordList(this);
	}

	public IDataServer getDataServer()
	{
		return dataServer;
	}

	public String getClientId()
	{
		return clientId;
	}

	public String getTransactionID()
	{
		return transactionID;
	}

	public void setTransactionID(String transactionID)
	{
		this.transactionID = transactionID;
	}

	public void addClientListener(ClientListener listener)
	{
		clientListeners.add(listener);
	}

	/**
	 * Hands a data change the server reported to the listeners (the value lists, which read their values again).
	 */
	public void fireServerEvent(ServerEvent event)
	{
		for (ClientListener listener : clientListeners)
		{
			listener.onClientEvent(event);
		}
	}

	/**
	 * The server reports a change of rows of a table (pks: their row identifying values): the foundsets on that table show it.
	 */
	public void notifyDataChange(String serverName, String tableName, IDataSet pks, int action)
	{
		for (RowManager entry : foundsetCache.values())
		{
			for (FoundSet foundSet : entry.getFoundSets())
			{
				Table table = foundSet.getTable();
				if (table.getServerName().equals(serverName) && table.getSQLName().equalsIgnoreCase(tableName)) foundSet.notifyChange(action, pks);
			}
		}
	}

	public EditRecordList getEditRecordList()
	{
		return editRecordList;
	}

	/**
	 * A new foundset on the table, loaded with all its rows.
	 */
	public FoundSet getSharedFoundSet(Table table) throws PritaliaException, RemoteException
	{
		addTable(table);
		FoundSet foundSet = new FoundSet(this, table);
		foundSet.loadAllRecords();
		return foundSet;
	}

	/**
	 * The sort columns of a sort string ("name asc, code desc") on the table's columns; a name that is no column of the table is left out.
	 */
	public List<SortColumn> getSortColumns(Table table, String sortOptions)
	{
		List<SortColumn> sortColumns = new ArrayList<SortColumn>();
		if (table == null || sortOptions == null) return sortColumns;
		for (String option : sortOptions.split(","))
		{
			String[] words = option.trim().split("\\s+");
			SortColumn sortColumn = getSortColumn(table, words[0]);
			if (sortColumn == null) continue;
			if (words.length > 1 && words[1].equalsIgnoreCase("desc")) sortColumn.setSortOrder(SortColumn.DESCENDING);
			sortColumns.add(sortColumn);
		}
		return sortColumns;
	}

	/**
	 * The sort columns of a sort string on the table of the data source, which must be one this client shows.
	 */
	public List<SortColumn> getSortColumns(String dataSource, String sortOptions) throws RepositoryException
	{
		Table table = getTable(dataSource);
		if (table == null) throw new RepositoryException("no table for the data source " + dataSource);
		return getSortColumns(table, sortOptions);
	}

	/**
	 * The records of the table of the data source (one this client shows), loaded in the order of the sort string.
	 */
	public List<IRecordInternal> getRecords(String dataSource, String sortOptions) throws RepositoryException
	{
		Table table = getTable(dataSource);
		List<IRecordInternal> records = new ArrayList<IRecordInternal>();
		if (table == null) return records;
		try
		{
			FoundSet foundSet = new FoundSet(this, table);
			foundSet.sort(getSortColumns(table, sortOptions), false);
			for (int i = 0; i < foundSet.getSize(); i++)
			{
				records.add(foundSet.getRecord(i));
			}
		}
		catch (Exception e)
		{
			throw new RepositoryException(e);
		}
		return records;
	}

	/**
	 * Runs the select on the table's server; its values are given as parameters.
	 */
	IDataSet performQuery(Table table, String sql, Object[] args) throws PritaliaException, RemoteException
	{
		return dataServer.performQuery(clientId, table.getServerName(), table.getSQLName(), transactionID, sql, args, 0, -1);
	}
}

package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.util.PritaliaException;

import java.rmi.RemoteException;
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
	 * Runs the select on the table's server; its values are given as parameters.
	 */
	IDataSet performQuery(Table table, String sql, Object[] args) throws PritaliaException, RemoteException
	{
		return dataServer.performQuery(clientId, table.getServerName(), table.getSQLName(), transactionID, sql, args, 0, -1);
	}
}

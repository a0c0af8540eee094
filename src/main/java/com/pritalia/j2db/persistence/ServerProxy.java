/*
 * Wraps another IServer and forwards each call to it. Only getTable results are cached, by table
 * name in a ConcurrentHashMap, so repeat lookups skip the wrapped server. All other calls reach
 * the wrapped server every time.
 */
package com.pritalia.j2db.persistence;

import com.pritalia.j2db.dataprocessing.TableFilter;
import com.pritalia.j2db.query.ISQLQuery;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A server as a solution uses it: asks the server and keeps the tables it got, so each table is looked up once.
 */
public class ServerProxy implements IServer
{
	private final IServer server;
	private final Map<String, ITable> tables = new ConcurrentHashMap<String, ITable>();

	public ServerProxy(IServer server)
	{
		this.server = server;
	}

	public String getName() throws RemoteException
	{
		return server.getName();
	}

	public ITable getTable(String tableName) throws RepositoryException, RemoteException
	{
		// ConcurrentHashMap rejects null keys, so a null name returns early.
		if (tableName == null) return null;
		ITable table = tables.get(tableName);
		if (table == null)
		{
			table = server.getTable(tableName);
			// A table the server does not know is not cached, so a later call asks again; names
			// are matched exactly, so differently cased names are cached apart.
			if (table != null) tables.put(tableName, table);
		}
		return table;
	}

	public List<String> getTableAndViewNames(boolean includeTemp) throws RepositoryException, RemoteException
	{
		return server.getTableAndViewNames(includeTemp);
	}

	public boolean isValid() throws RemoteException
	{
		return server.isValid();
	}

	public int getState() throws RemoteException
	{
		return server.getState();
	}

	public String[] getDataModelClonesFrom() throws RemoteException
	{
		return server.getDataModelClonesFrom();
	}

	public QuerySet getSQLQuerySet(ISQLQuery sqlQuery, ArrayList<TableFilter> filters, int startRow, int rowsToRetrieve, boolean forceQualifyColumns)
		throws RepositoryException, RemoteException
	{
		return server.getSQLQuerySet(sqlQuery, filters, startRow, rowsToRetrieve, forceQualifyColumns);
	}
}

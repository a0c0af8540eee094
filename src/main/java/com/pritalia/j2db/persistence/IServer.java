/*
 * Remote view of one database server that clients reach through RMI, so every method declares
 * RemoteException, and the table lookups also declare RepositoryException. Callers look up tables
 * by name, list table and view names, check validity and state, and ask the server to turn a query
 * into sql statements.
 */
package com.pritalia.j2db.persistence;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import com.pritalia.j2db.dataprocessing.TableFilter;
import com.pritalia.j2db.query.ISQLQuery;

/**
 * A database server as seen by clients.
 */
public interface IServer extends Remote
{
	public String getName() throws RemoteException;

	public ITable getTable(String tableName) throws RepositoryException, RemoteException;

	public List<String> getTableAndViewNames(boolean includeTemp) throws RepositoryException, RemoteException;

	public boolean isValid() throws RemoteException;

	public int getState() throws RemoteException;

	public String[] getDataModelClonesFrom() throws RemoteException;

	/**
	 * Builds a QuerySet for the query with the given table filters, with the row window given by
	 * startRow and rowsToRetrieve.
	 */
	public QuerySet getSQLQuerySet(ISQLQuery sqlQuery, ArrayList<TableFilter> filters, int startRow, int rowsToRetrieve, boolean forceQualifyColumns)
		throws RepositoryException, RemoteException;
}

package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.persistence.ITable;
import com.pritalia.j2db.persistence.QuerySet;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.query.ISQLQuery;
import com.pritalia.j2db.query.ISQLSelect;
import com.pritalia.j2db.util.PritaliaException;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;

public interface IDataServer extends Remote
{
	public IDataSet performQuery(String server_name, String transaction_id, String query, ISQLSelect select, ArrayList tableFilterParams, boolean rawSQL, int startRow,
		int rowsToRetrieve) throws PritaliaException, RemoteException;

	public IDataSet performQuery(String server_name, String transaction_id, String query, String sql_statement, String tableFilterParam, Object[] args, int rowsToReturn,
		int rowIndex) throws PritaliaException, RemoteException;

	public IDataSet performQuery(String server_name, String transaction_id, String query, ISQLSelect select, ArrayList tableFilterParams, boolean rawSQL, int startRow,
		int rowsToRetrieve, int maxRowsReturned) throws PritaliaException, RemoteException;

	public IDataSet performQuery(String server_name, String transaction_id, String query, String sql_statement, String tableFilterParam, Object[] args, int rowsToReturn,
		int rowIndex, int maxRowsReturned) throws PritaliaException, RemoteException;

	public IDataSet performQuery(String server_name, String transaction_id, String query, ISQLSelect select, ArrayList tableFilterParams, boolean rawSQL, int startRow,
		int rowsToRetrieve, boolean readonly) throws PritaliaException, RemoteException;

	public IDataSet performQuery(String server_name, String transaction_id, String query, String sql_statement, String tableFilterParam, Object[] args, int rowsToReturn,
		int rowIndex, boolean readonly) throws PritaliaException, RemoteException;

	public IDataSet performCustomQuery(String server_name, String transaction_id, String query, String sql_statement, String tableFilterParam, Object[] args,
		int rowsToReturn, int rowIndex) throws PritaliaException, RemoteException;

	public IDataSet[] performQuery(String transaction_id, QueryData[] queryArray) throws PritaliaException, RemoteException;


	public ISQLStatement createSQLStatement(int type, String client_id, String table, Object[] row, String tableFilterParam, String processID, Object[] argument)
		throws RemoteException;

	public boolean notifyDataChange(String server_name, String table_name, String insert_change_login, IDataSet data, int change_type, String tableFilterParam)
		throws RemoteException;


	public Object[] performUpdates(String client_id, ISQLStatement[] statements) throws PritaliaException, RemoteException;

	public Blob getBlob(String client_id, String transaction_id, String server_name, String[] pk_names, String table_name, String dataprovider, String name,
		Object[] key, String sql_procedure_parms) throws RepositoryException, RemoteException;

	public String startTransaction(String client_id, String server_name) throws RepositoryException, RemoteException;

	public boolean endTransactions(String client_id, String[] transaction_ids, boolean commit) throws RepositoryException, RemoteException;

	public IDataSet executeStoredProcedure(String token, String transaction_id, String name, String sql, Object[] arguments, int[] dataTypes,
		int maxNumberOfRowsToRetrieve, int timeout) throws RepositoryException, RemoteException;


	public Object getNextSequence(String client_id, String serverName, String tableName, int blockSize) throws RepositoryException, RemoteException;

	public Date getServerTime(String server_name) throws RemoteException;

	public String getNewUUID() throws RemoteException;

	public ITable insertDataSet(String clientId, IDataSet data, String pkName, String tableFilterParam, String dataSource, int[] dataReadonly) throws PritaliaException,
		RemoteException;

	public void dropTemporaryTable(String client_id, String server_name, String tableName) throws RemoteException;

	public void addClientAsTableUser(String clientId, String serverName, String tableName) throws RemoteException;

	public QuerySet getSQLQuerySet(String client_id, ISQLQuery query, ArrayList<TableFilter> tableFilterParams, int rowsToReturn, int rowIndex)
		throws RepositoryException, RemoteException;

}

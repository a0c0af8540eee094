/*
 * Remote data-access contract, callable over RMI, through which a client named by clientId runs
 * SQL against a named server. Reads return IDataSet results, while writes are packaged as
 * ISQLStatement objects from createSQLStatement and sent together through performUpdates.
 * Transactions open with startTransaction and close in bulk with endTransactions. Most queries
 * carry table filters as an ArrayList<TableFilter>. Besides querying it turns data sets or query
 * results into an ITable, handles row locks, sequences, change notification and maintenance modes.
 * Every method declares RemoteException, so any call can fail in transport as well as with
 * repository or application errors.
 */
package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.persistence.ITable;
import com.pritalia.j2db.persistence.QuerySet;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.query.ISQLQuery;
import com.pritalia.j2db.query.ISQLSelect;
import com.pritalia.j2db.query.ISQLUpdate;
import com.pritalia.j2db.query.QuerySelect;
import com.pritalia.j2db.util.PritaliaException;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

public interface IDataServer extends Remote
{
	/**
	 * Builds a statement from an ISQLUpdate plus table filters; the sibling overload takes a SQL
	 * string and an argument array instead, and can also throw RepositoryException.
	 */
	public ISQLStatement createSQLStatement(int action, String serverName, String tableName, Object[] rowData, String transaction_id,
		ISQLUpdate updateSQL, ArrayList<TableFilter> tableFilterParams) throws RemoteException;

	public ISQLStatement createSQLStatement(int action, String serverName, String tableName, Object[] rowData, String transaction_id, String sql,
		Object[] args) throws RepositoryException, RemoteException;

	/**
	 * The performQuery overloads pass either an ISQLSelect with filters and a distinct flag, or a
	 * table name with a SQL string and argument array; startRow and maxRows appear in every form.
	 */
	public IDataSet performQuery(String clientId, String serverName, String transaction_id, ISQLSelect select, ArrayList<TableFilter> filters,
		boolean distinct, int startRow, int maxRows) throws PritaliaException, RemoteException;

	public IDataSet performQuery(String clientId, String serverName, String tableName, String transaction_id, String sql, Object[] sqlArguments,
		int startRow, int maxRows) throws PritaliaException, RemoteException;

	/**
	 * Variants differ only in trailing parameters: an int blockingOption here, an extra
	 * ITrackingSQLStatement in the next one, or a boolean blockingQuery further down.
	 */
	public IDataSet performQuery(String clientId, String serverName, String transaction_id, ISQLSelect select, ArrayList<TableFilter> filters,
		boolean distinct, int startRow, int maxRows, int blockingOption) throws PritaliaException, RemoteException;

	public IDataSet performQuery(String clientId, String serverName, String transaction_id, ISQLSelect select, ArrayList<TableFilter> filters,
		boolean distinct, int startRow, int maxRows, int blockingOption, ITrackingSQLStatement trackingSQLStatement) throws PritaliaException, RemoteException;

	public IDataSet performQuery(String clientId, String serverName, String tableName, String transaction_id, String sql, Object[] sqlArguments,
		int startRow, int maxRows, int blockingOption) throws PritaliaException, RemoteException;

	public IDataSet performQuery(String clientId, String serverName, String transaction_id, ISQLSelect select, ArrayList<TableFilter> filters,
		boolean distinct, int startRow, int maxRows, boolean blockingQuery) throws PritaliaException, RemoteException;

	public IDataSet performQuery(String clientId, String serverName, String tableName, String transaction_id, String sql, Object[] sqlArguments,
		int startRow, int maxRows, boolean blockingQuery) throws PritaliaException, RemoteException;

	/**
	 * Unlike performQuery, takes both a table name and an ISQLSelect with filters, but no distinct
	 * flag.
	 */
	public IDataSet performCustomQuery(String clientId, String serverName, String tableName, String transaction_id, ISQLSelect select,
		ArrayList<TableFilter> filters, int startRow, int maxRows) throws PritaliaException, RemoteException;

	/**
	 * Batched form: several QueryData entries go in one remote call and an IDataSet array comes
	 * back; performQueries adds a blocking flag.
	 */
	public IDataSet[] performQuery(String clientId, String server_name, String transaction_id, QueryData[] batchedData) throws PritaliaException, RemoteException;

	public IDataSet[] performQueries(String clientId, String serverName, String transactionId, QueryData[] batchedData,
		boolean blocking) throws PritaliaException, RemoteException;

	public Blob getBlob(String clientId, String serverName, ISQLSelect selectSQL, ArrayList<TableFilter> tableFilterparams,
		String transaction_id) throws RepositoryException, RemoteException;

	/**
	 * The result is an IDataSet array rather than a single set, and varReturnIdx travels alongside
	 * the argument array.
	 */
	public IDataSet[] executeStoredProcedure(String clientId, String serverName, String transaction_id, String sql, Object[] args, int[] varReturnIdx,
		int startRow, int maxRows) throws RepositoryException, RemoteException;

	/**
	 * Returns a transaction id as a String; endTransactions accepts several such ids at once, with
	 * one commit flag covering the whole call.
	 */
	public String startTransaction(String clientId, String serverName) throws RepositoryException, RemoteException;

	public boolean endTransactions(String clientId, String[] transaction_ids, boolean commit) throws RepositoryException, RemoteException;

	/**
	 * Submits statements built by createSQLStatement as one array in a single remote call and
	 * returns an Object array.
	 */
	public Object[] performUpdates(String clientId, ISQLStatement[] statements) throws PritaliaException, RemoteException;

	/**
	 * Both insert methods return an ITable and take column types and primary key names;
	 * insertQueryResult reads from a select on one server and transaction and targets another
	 * named by targetServerName and targetTransactionId.
	 */
	public ITable insertDataSet(String clientId, IDataSet set, String dataSource, String serverName, String tableName, String transaction_id,
		int[] types, String[] primaryKey) throws PritaliaException, RemoteException;

	public ITable insertQueryResult(String clientId, String server_name, String transaction_id, ISQLSelect select, ArrayList<TableFilter> filters,
		boolean distinct, int startRow, int maxRows, int blockingOption, String dataSource, String targetServerName, String targetTableName, String targetTransactionId, int[] types, String[] primaryKeys) throws PritaliaException, RemoteException;

	/**
	 * Takes only server and table names, with no transaction id.
	 */
	public void dropTemporaryTable(String clientId, String server_name, String table_name) throws RepositoryException, RemoteException;

	public boolean notifyDataChange(String clientId, String server_name, String table_name, IDataSet changedData, int action,
		String transaction_id) throws RemoteException;

	public void addClientAsTableUser(String clientId, String serverName, String table) throws RepositoryException, RemoteException;

	/**
	 * Lock calls address rows by a Set of primary-key objects; acquireLocks also takes a select,
	 * filters and a row count and returns an IDataSet, while releaseLocks needs only the table and
	 * keys and returns a boolean.
	 */
	public IDataSet acquireLocks(String clientId, String serverName, String tableName, Set<Object> pks, QuerySelect select, String transactionId,
		ArrayList<TableFilter> filters, int rowsToRetrieve) throws RepositoryException, RemoteException;

	public boolean releaseLocks(String clientId, String serverName, String tableName, Set<Object> pks) throws RepositoryException, RemoteException;

	/**
	 * Unlike most methods here it takes no clientId, and the increment is given per call.
	 */
	public Object getNextSequence(String server_name, String table_name, String column_name, int increment) throws RepositoryException, RemoteException;

	public void logMessage(String message) throws RemoteException;

	public boolean isInGlobalMaintenanceMode() throws RemoteException;

	/**
	 * Global and server maintenance modes have separate getters and setters, each setter taking
	 * one boolean named allowConnections.
	 */
	public void setGlobalMaintenanceMode(boolean allowConnections) throws RemoteException;

	public boolean isInServerMaintenanceMode() throws RemoteException;

	public void setServerMaintenanceMode(boolean allowConnections) throws RemoteException;

	/**
	 * The overload without skipSimpleFilter takes the same other arguments and also returns a
	 * QuerySet.
	 */
	public QuerySet getSQLQuerySet(String server_name, ISQLQuery query, ArrayList<TableFilter> tableFilterparams, int startRow, int rowsToRetrieve,
		boolean skipSimpleFilter) throws RepositoryException, RemoteException;

	public QuerySet getSQLQuerySet(String server_name, ISQLQuery query, ArrayList<TableFilter> tableFilterparams, int startRow,
		int rowsToRetrieve) throws RepositoryException, RemoteException;

	/**
	 * Same signature as IClientHost.getServerTime, keyed by clientId.
	 */
	public Date getServerTime(String clientId) throws RemoteException;

	/**
	 * Returns a new UUID as a String from the remote side, without any client id.
	 */
	public String getNewUUID() throws RemoteException;
}

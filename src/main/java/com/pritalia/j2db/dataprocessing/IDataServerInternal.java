/*
 * Declares the repository-side data calls: selects, updates, inserts, i18n updates and sequence
 * values, each tied to a client id. A transaction id returned by startRepositoryTransaction can be
 * passed to the query and insert calls, and endRepositoryTransactions closes such ids.
 */
package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.persistence.IServerManagerInternal;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.query.ISQLSelect;
import com.pritalia.j2db.util.PritaliaException;

import java.util.ArrayList;

/**
 * Data server calls of the server itself, on the repository server and without the RMI layer.
 */
public interface IDataServerInternal
{
	/**
	 * The select is run with the given table filters, returning at most maxRows rows from
	 * startRow; column names are included only when withColumnNames is set.
	 */
	public IDataSet performRepositoryQuery(String clientId, String transaction_id, ISQLSelect select, ArrayList<TableFilter> filters, boolean distinct,
		int startRow, int maxRows, boolean withColumnNames, int action, ITrackingSQLStatement trackingSQLStatement) throws PritaliaException;

	public String startRepositoryTransaction(String clientId) throws RepositoryException;

	/**
	 * Several transaction ids end in one call; the commit flag chooses whether they are committed.
	 */
	public boolean endRepositoryTransactions(String clientId, String[] transaction_ids, boolean commit) throws RepositoryException;

	public Object[] performRepositoryUpdates(String clientId, ISQLStatement[] statements) throws PritaliaException;

	public void doInserts(String clientId, String transactionId, Table t, IDataSet set, ArrayList<TableFilter> filters) throws PritaliaException;

	public void doI18NUpdates(String clientId, String transactionId, Table t, BufferedDataSet set, boolean enhanceId) throws PritaliaException;

	/**
	 * The sequence is named by table and column, with increment as its step.
	 */
	public Object getNextRepositorySequence(String table_name, String column_name, int increment) throws RepositoryException;

	public IServerManagerInternal getServerManager();
}

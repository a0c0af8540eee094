/*
 * In-process view of a database server that hands out its config, data source, connections and
 * Table objects, and keeps tables and sequences in step with the database. Unlike the remote view,
 * its methods throw no RemoteException, and table lookup returns the concrete Table type. Its one
 * default method builds on getMissingDBSequences, so an implementation gets that check without
 * writing it.
 */
package com.pritalia.j2db.persistence;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import com.pritalia.j2db.util.ITransactionConnection;

/**
 * A database server as seen inside the server.
 */
public interface IServerInternal
{
	public String getName();

	public Table getTable(String tableName) throws RepositoryException;

	public boolean isValid();

	public int getState();

	public void fireStateChanged(int oldState, int newState);

	public ServerConfig getConfig();

	public DataSource getDataSource() throws SQLException;

	public void configureConnection(Connection connection) throws SQLException;

	public Table createNewTable(IValidateName validator, String tableName, boolean checkMaxLength) throws RepositoryException;

	public String[] syncTableObjWithDB(Table table, boolean createRowIdentPK, boolean createMissingSequences, Table columnInfoTable)
		throws RepositoryException, SQLException;

	public String[] createMissingDBSequences(Table table) throws SQLException, RepositoryException;

	public String[] getMissingDBSequences(Table table) throws SQLException, RepositoryException;

	/**
	 * Returns true only when getMissingDBSequences gives a non-empty array, so an implementation
	 * may return either null or an empty array for nothing missing. Any exception from the lookup
	 * passes straight through.
	 */
	public default boolean hasMissingDBSequences(Table table) throws SQLException, RepositoryException
	{
		String[] missing = getMissingDBSequences(table);
		return missing != null && missing.length > 0;
	}

	public String[] removeTable(Table table) throws SQLException, RepositoryException;

	public boolean supportsSequenceType(int sequenceType, Column column) throws Exception;

	public void syncColumnSequencesWithDB(Table table) throws RepositoryException;

	public void updateAllColumnInfo(Table table) throws RepositoryException;

	public ITransactionConnection getConnection() throws SQLException, RepositoryException;

	public ITransactionConnection getUnmanagedConnection() throws SQLException, RepositoryException;

	public IRepository getRepository() throws RepositoryException;

	public IServerManagerInternal getServerManager();
}

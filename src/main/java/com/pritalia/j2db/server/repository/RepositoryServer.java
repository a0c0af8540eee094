package com.pritalia.j2db.server.repository;

import com.pritalia.j2db.datasource.TransactionConnection;
import com.pritalia.j2db.dblayer.DbLayer;
import com.pritalia.j2db.persistence.IValidateName;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.Table;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The repository server as the test data setups use it: the server manager's repository server (persistence.Server) is one.
 */
public interface RepositoryServer
{
	String getName();

	/**
	 * A new connection to the repository database, to be closed by the caller.
	 */
	TransactionConnection openConnection() throws SQLException, RepositoryException;

	/**
	 * The SQL of this server's dialect.
	 */
	DbLayer getSqlGenerator() throws SQLException, RepositoryException;

	Table getRepositoryTable(String tableName) throws RepositoryException;

	Table createNewTable(IValidateName validator, String newTableName) throws RepositoryException;

	String[] createOrUpdateTable(Table t, Connection c, boolean createRowIdentPK, Table columnInfoTable) throws SQLException, RepositoryException;

	String[] dropTable(Table t, Connection c) throws SQLException;
}

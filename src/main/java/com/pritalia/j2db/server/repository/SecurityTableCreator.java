/*
 * Builds each of the four security tables in the same two steps. First the repository server makes
 * an empty table definition under the given name and the columns are added to it. Then create has
 * the server create or update that table in the database over the caller's connection. Each method
 * returns the table definition it built.
 */
package com.pritalia.j2db.server.repository;

import com.pritalia.j2db.datasource.TransactionConnection;
import com.pritalia.j2db.persistence.IValidateName;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.Table;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Creates the security tables (users, groups, the users of each group, the elements each group may access) on the repository server, within the
 * caller's transaction: the table is built on the server and created in the database on the caller's connection.
 */
public class SecurityTableCreator
{
	/**
	 * Only static methods; the private constructor keeps the class from being instantiated.
	 */
	private SecurityTableCreator()
	{
	}

	public static Table createUsersTable(RepositoryServer server, TransactionConnection connection, IValidateName validator, String tableName)
		throws RepositoryException, SQLException
	{
		// If creating the definition or a column throws, create is never reached, so nothing is
		// sent to the database.
		Table table = server.createNewTable(validator, tableName);
		table.createNewColumn(validator, "user_id", Types.INTEGER, 0, false, true);
		table.createNewColumn(validator, "user_uid", Types.VARCHAR, 40, false);
		table.createNewColumn(validator, "user_name", Types.VARCHAR, 255, false);
		table.createNewColumn(validator, "user_password", Types.VARCHAR, 255, true);
		return create(server, connection, table);
	}

	public static Table createGroupsTable(RepositoryServer server, TransactionConnection connection, IValidateName validator, String tableName)
		throws RepositoryException, SQLException
	{
		Table table = server.createNewTable(validator, tableName);
		table.createNewColumn(validator, "group_id", Types.INTEGER, 0, false, true);
		table.createNewColumn(validator, "group_name", Types.VARCHAR, 255, false);
		return create(server, connection, table);
	}

	public static Table createUserGroups(RepositoryServer server, TransactionConnection connection, IValidateName validator, String tableName)
		throws RepositoryException, SQLException
	{
		Table table = server.createNewTable(validator, tableName);
		// The table holds only the two ids, one row for each user and group pair.
		table.createNewColumn(validator, "user_id", Types.INTEGER, 0, false, true);
		table.createNewColumn(validator, "group_id", Types.INTEGER, 0, false, true);
		return create(server, connection, table);
	}

	public static Table createGroupElements(RepositoryServer server, TransactionConnection connection, IValidateName validator, String tableName)
		throws RepositoryException, SQLException
	{
		Table table = server.createNewTable(validator, tableName);
		table.createNewColumn(validator, "group_id", Types.INTEGER, 0, false, true);
		// Same width of 40 as the user_uid column of the users table.
		table.createNewColumn(validator, "element_uid", Types.VARCHAR, 40, false, true);
		table.createNewColumn(validator, "access", Types.INTEGER, 0, false);
		return create(server, connection, table);
	}

	private static Table create(RepositoryServer server, TransactionConnection connection, Table table) throws RepositoryException, SQLException
	{
		// Passes true for createRowIdentPK and no column info table; the returned string array is
		// dropped and the in-memory table is returned.
		server.createOrUpdateTable(table, connection, true, null);
		return table;
	}
}

/*
 * Prepares the repository schema through JDBC. createRepositoryTables opens its own connection
 * from the repository and creates the info and root-object tables when the database metadata does
 * not list them. It then inserts one info row with a fresh UUID, or updates the version on the
 * rows already there. addRootObjectColumns works on a connection the caller owns and adds any of
 * three missing columns to the root-object table. Both existence checks pass names through
 * storedName, so each lookup matches the case the database keeps unquoted names in.
 */
package com.pritalia.j2db.server.transaction;

import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.UUID;
import com.pritalia.j2db.util.Utils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * Creates the repository tables on the repository server and writes the repository info row.
 */
public class RepositoryTableCreator
{
	/**
	 * Both names go unquoted into SQL, so the database may store them case-folded; metadata
	 * lookups must fold them the same way.
	 */
	static final String INFO_TABLE = "repository_info";
	static final String ROOT_OBJECTS_TABLE = "repository_root_objects";

	public static void createRepositoryTables(DatabaseServer server, CompactingRepository repository) throws RepositoryException
	{
		Connection connection = null;
		Statement stmt = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			connection = repository.openConnection();
			stmt = connection.createStatement();
			// Checking first lets the method run again on an existing repository, where a plain
			// CREATE TABLE would fail.
			if (!tableExists(connection, INFO_TABLE))
			{
				Debug.log("Creating table " + INFO_TABLE + " on server " + server.getName());
				stmt.executeUpdate("CREATE TABLE " + INFO_TABLE + " (repository_uuid VARCHAR(36) NOT NULL, repository_version INTEGER NOT NULL)");
			}
			if (!tableExists(connection, ROOT_OBJECTS_TABLE))
			{
				Debug.log("Creating table " + ROOT_OBJECTS_TABLE + " on server " + server.getName());
				stmt.executeUpdate("CREATE TABLE " + ROOT_OBJECTS_TABLE +
					" (root_object_id INTEGER NOT NULL PRIMARY KEY, root_object_uuid VARCHAR(36) NOT NULL, name VARCHAR(255) NOT NULL, object_type_id INTEGER NOT NULL, active_release INTEGER NOT NULL, latest_release INTEGER NOT NULL, last_modified BIGINT NOT NULL)");
			}

			rs = stmt.executeQuery("SELECT count(*) FROM " + INFO_TABLE);
			// If the query yields no row, rows is taken as 0, which leads to the insert branch.
			int rows = rs.next() ? rs.getInt(1) : 0;
			if (rows == 0)
			{
				ps = connection.prepareStatement("INSERT INTO " + INFO_TABLE + " (repository_uuid, repository_version) VALUES (?, ?)");
				ps.setString(1, UUID.randomUUID().toString());
				ps.setInt(2, CompactingRepository.REPOSITORY_VERSION);
			}
			else
			{
				// No WHERE clause, so every info row gets the new version while its UUID is kept.
				ps = connection.prepareStatement("UPDATE " + INFO_TABLE + " SET repository_version = ?");
				ps.setInt(1, CompactingRepository.REPOSITORY_VERSION);
			}
			ps.executeUpdate();
			// JDBC rejects commit() while auto-commit is on; in that mode each statement has
			// already committed.
			if (!connection.getAutoCommit()) connection.commit();
		}
		catch (SQLException e)
		{
			throw new RepositoryException(e);
		}
		finally
		{
			// Closes in reverse order of opening; the Utils helpers accept the nulls left when an
			// earlier step failed.
			Utils.closeResultSet(rs);
			Utils.closeStatement(ps);
			Utils.closeStatement(stmt);
			Utils.closeConnection(connection);
		}
	}

	/**
	 * Adds the columns that hold each root object (its meta data, the object serialized, its highest element id) to the root objects
	 * table where it lacks them, as the table of a repository of before does.
	 */
	static void addRootObjectColumns(DatabaseServer server, Connection connection) throws SQLException, RepositoryException
	{
		// The binary column type comes from the dialect, so the DDL uses the type name this
		// database knows.
		String bytesType = server.getDbLayer().getDialect().getTypeName(Types.LONGVARBINARY);
		String[][] columns = { { "meta_data", bytesType }, { "root_object", bytesType }, { "last_element_id", "INTEGER" } };
		Statement stmt = connection.createStatement();
		try
		{
			for (String[] column : columns)
			{
				if (!columnExists(connection, ROOT_OBJECTS_TABLE, column[0]))
				{
					Debug.log("Adding column " + column[0] + " to table " + ROOT_OBJECTS_TABLE + " on server " + server.getName());
					stmt.executeUpdate("ALTER TABLE " + ROOT_OBJECTS_TABLE + " ADD " + column[0] + " " + column[1]);
				}
			}
			if (!connection.getAutoCommit()) connection.commit();
		}
		finally
		{
			stmt.close();
		}
	}

	private static boolean columnExists(Connection connection, String tableName, String columnName) throws SQLException
	{
		DatabaseMetaData md = connection.getMetaData();
		// A null schema pattern leaves the schema unfiltered, so a matching column in any schema
		// of the catalog counts.
		ResultSet rs = md.getColumns(connection.getCatalog(), null, storedName(md, tableName), storedName(md, columnName));
		try
		{
			return rs.next();
		}
		finally
		{
			rs.close();
		}
	}

	// the name in the case the database keeps unquoted names in
	private static String storedName(DatabaseMetaData md, String name) throws SQLException
	{
		// With upper-case storage, "repository_info" becomes "REPOSITORY_INFO"; a database that
		// keeps mixed case gets the name unchanged.
		return md.storesUpperCaseIdentifiers() ? name.toUpperCase() : md.storesLowerCaseIdentifiers() ? name.toLowerCase() : name;
	}

	/**
	 * Whether the table exists, in the case the database keeps unquoted names in.
	 */
	static boolean tableExists(Connection connection, String tableName) throws SQLException
	{
		DatabaseMetaData md = connection.getMetaData();
		// Only the "TABLE" type is asked for, so a view with the same name does not count as the
		// table.
		ResultSet rs = md.getTables(connection.getCatalog(), null, storedName(md, tableName), new String[] { "TABLE" });
		try
		{
			return rs.next();
		}
		finally
		{
			rs.close();
		}
	}
}

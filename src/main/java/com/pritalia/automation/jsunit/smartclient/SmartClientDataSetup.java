/*
 * Manages four security tables in the repository server's database for tests. createSecurityTables
 * drops them in one transaction, recreates them in a second, and runs one statement per table pair
 * that is built from both names. It sets tablesCreated only when that second transaction commits.
 * dropSecurityTables does nothing unless that flag is set. Otherwise it deletes every row from a
 * second set of four tables and runs the pair statements with the names swapped, then syncs that
 * set's sequences. Every step borrows one connection and closes it at the end.
 */
package com.pritalia.automation.jsunit.smartclient;

import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.dataprocessing.IDataServerInternal;
import com.pritalia.j2db.persistence.Column;
import com.pritalia.j2db.persistence.DummyValidator;
import com.pritalia.j2db.persistence.ISequenceProvider;
import com.pritalia.j2db.persistence.IValidateName;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.query.QueryDelete;
import com.pritalia.j2db.query.QueryTable;
import com.pritalia.j2db.server.dataprocessing.DataServerSetup;
import com.pritalia.j2db.server.repository.RepositoryServer;
import com.pritalia.j2db.server.repository.SecurityTableCreator;
import com.pritalia.j2db.util.Utils;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmartClientDataSetup extends DataServerSetup
{
	private static final Logger log;
	private final IDataServerInternal dataServer;
	/**
	 * Set only after the create transaction commits; it gates dropSecurityTables, so a failed
	 * create makes the later drop a no-op.
	 */
	private boolean tablesCreated;
	/**
	 * Read by syncSequences: zero syncs every column of a table, and any other value stops after
	 * the first column.
	 */
	public static int sequenceCount = 0;

	public SmartClientDataSetup(IDataServer server)
	{
		super(server);
		this.tablesCreated = false;

		this.dataServer = ((IDataServerInternal)server);
	}

	public void createSecurityTables()
	{
		RepositoryServer repositoryServer = null;
		com.pritalia.j2db.datasource.TransactionConnection connection = null;
		try
		{
			// A failure here or on opening the connection is logged, and the null check below then
			// ends the method early.
			repositoryServer = (RepositoryServer)this.dataServer.getServerManager().getRepositoryServer();
			connection = repositoryServer.openConnection();
		}
		catch (RepositoryException e)
		{
			log.error(strings[12], e);
		}
		catch (SQLException e)
		{
			log.error(strings[12], e);
		}
		if ((repositoryServer == null) || (connection == null))
		{
			return;
		}
		IValidateName validator = DummyValidator.INSTANCE;
		try
		{
			// Dropping runs in its own transaction so a table that does not yet exist does not
			// block the recreate. A failure is only traced and rolled back, and the method still
			// goes on to create.
			connection.startTransaction();
			clearTable(strings[2], repositoryServer, connection);
			clearTable(strings[9], repositoryServer, connection);
			clearTable(strings[8], repositoryServer, connection);
			clearTable(strings[10], repositoryServer, connection);

			connection.commit();
		}
		catch (SQLException e)
		{
			log.trace("", e);
			Utils.rollback(connection);
		}
		try
		{
			connection.startTransaction();
			// Table names are accepted as given, since the validator is DummyValidator.INSTANCE.
			SecurityTableCreator.createUsersTable(repositoryServer, connection, validator, strings[2]);
			SecurityTableCreator.createGroupsTable(repositoryServer, connection, validator, strings[9]);
			SecurityTableCreator.createUserGroups(repositoryServer, connection, validator, strings[8]);
			SecurityTableCreator.createGroupElements(repositoryServer, connection, validator, strings[10]);

			// Each call builds SQL from the second name, then the first name, for example
			// strings[2] then strings[4]. dropSecurityTables later issues the same pairs in the
			// opposite order.
			runUpdate(strings[4], strings[2], connection);
			runUpdate(strings[5], strings[9], connection);
			runUpdate(strings[6], strings[8], connection);
			runUpdate(strings[3], strings[10], connection);
			connection.commit();

			this.tablesCreated = true;
		}
		catch (SQLException e)
		{
			// On failure the whole create transaction is rolled back and tablesCreated stays
			// false.
			log.error(strings[13], e);
			Utils.rollback(connection);
		}
		catch (RepositoryException e)
		{
			log.error(strings[13], e);
			Utils.rollback(connection);
		} finally {
			Utils.closeConnection(connection);
		}
	}

	public void dropSecurityTables()
	{
		// Skips all work unless createSecurityTables has committed on this instance.
		if (!this.tablesCreated) {
			return;
		}
		RepositoryServer repositoryServer = null;
		com.pritalia.j2db.datasource.TransactionConnection connection = null;
		try
		{
			repositoryServer = (RepositoryServer)this.dataServer.getServerManager().getRepositoryServer();
			connection = repositoryServer.openConnection();
		}
		catch (RepositoryException e)
		{
			log.error(strings[7], e);
		}
		catch (SQLException e)
		{
			log.error(strings[7], e);
		}
		if ((repositoryServer == null) || (connection == null))
		{
			return;
		}
		try
		{
			connection.startTransaction();

			// deleteAllRows silently skips a table that the repository does not know.
			deleteAllRows(strings[4], repositoryServer, connection);
			deleteAllRows(strings[5], repositoryServer, connection);
			deleteAllRows(strings[6], repositoryServer, connection);
			deleteAllRows(strings[3], repositoryServer, connection);

			// These swap the argument order used in createSecurityTables: strings[4] now comes
			// before strings[2] in the SQL.
			runUpdate(strings[2], strings[4], connection);
			runUpdate(strings[9], strings[5], connection);
			runUpdate(strings[8], strings[6], connection);
			runUpdate(strings[10], strings[3], connection);

			connection.commit();
			// Runs only after the commit has succeeded; an exception before or during commit skips
			// every sync.
			syncSequences(strings[4], repositoryServer);
			syncSequences(strings[5], repositoryServer);
			syncSequences(strings[6], repositoryServer);
			syncSequences(strings[3], repositoryServer);
		}
		catch (SQLException e)
		{
			log.error(strings[11], e);
			Utils.rollback(connection);
		}
		catch (RepositoryException e)
		{
			log.error(strings[11], e);
			Utils.rollback(connection);
		} finally {
			Utils.closeConnection(connection);
		}
	}

	private void syncSequences(String tableName, RepositoryServer repositoryServer) throws RepositoryException
	{
		// Example: with sequenceCount at 1 the loop returns after the first column, so at most one
		// column is synced.
		int i = sequenceCount;
		// When no provider exists for this server, nothing is synced.
		ISequenceProvider sequenceProvider = this.dataServer.getServerManager().getSequenceProvider(repositoryServer.getName());
		if (sequenceProvider != null)
		{
			Iterator iterator = repositoryServer.getRepositoryTable(tableName).getColumns().iterator();
			while (iterator.hasNext())
			{
				Column column = (Column)iterator.next();
				// Only columns whose sequence type is 0 are passed to the provider.
				if (column.getSequenceType() == 0) {
					sequenceProvider.syncSequence(column);
				}
				if (i != 0) {
					return;
				}
			}
		}
	}

	/**
	 * Runs one update whose SQL is strings[1], then otherTable, then strings[0], then table.
	 */
	private void runUpdate(String table, String otherTable, com.pritalia.j2db.datasource.TransactionConnection connection)
		throws SQLException
	{
		Statement statement = connection.createStatement();
		statement.executeUpdate(strings[1] + otherTable + strings[0] + table);
		statement.close();
		Object cleared = null;
	}

	private void deleteAllRows(String tableName, RepositoryServer repositoryServer, com.pritalia.j2db.datasource.TransactionConnection connection) throws RepositoryException, SQLException
	{
		Table table = repositoryServer.getRepositoryTable(tableName);
		if (table != null)
		{
			QueryTable queryTable = new QueryTable(table.getSQLName(), table.getDataSource(), null, null);
			QueryDelete queryDelete = new QueryDelete(queryTable);
			// Lets the server's SQL generator build the delete statement for the table, so no SQL
			// is written by hand here.
			String sql = repositoryServer.getSqlGenerator().getQuerySet(queryDelete, null, 0, -1, false).getUpdate().getSql();

			Statement statement = connection.createStatement();
			try
			{
				statement.executeUpdate(sql);
			}
			finally
			{
				// Closes the statement even when the delete throws; the exception still reaches
				// the caller, which rolls back.
				Utils.closeStatement(statement);
			}
		}
	}

	/**
	 * Drops the named table if the repository knows it. Repository and SQL errors are swallowed,
	 * so one missing or failing table does not stop the other drops.
	 */
	private void clearTable(String tableName, RepositoryServer repositoryServer, com.pritalia.j2db.datasource.TransactionConnection connection)
	{
		try
		{
			Table table = repositoryServer.getRepositoryTable(tableName);
			if (table != null) {
				repositoryServer.dropTable(table, connection);
			}
		}
		catch (RepositoryException e) {}catch (SQLException e) {}
	}

	/**
	 * Holds table names, SQL fragments and log messages, indexed by the methods above. It is
	 * filled once, before the logger is created.
	 */
	private static final String[] strings;
	static
	{
		strings = new String[] {
			decodeString(toChars("")),
			decodeString(toChars("")),
			decodeString(toChars("")),
			decodeString(toChars("")),
			decodeString(toChars("")),
			decodeString(toChars("")),
			decodeString(toChars("")),
			decodeString(toChars("")),
			decodeString(toChars("")),
			decodeString(toChars("")),
			decodeString(toChars("")),
			decodeString(toChars("")),
			decodeString(toChars("")),
			decodeString(toChars(""))
		};
		log = LoggerFactory.getLogger(decodeString(toChars("")));
	}

	// single-character strings get an extra XOR before the key is applied
	private static char[] toChars(String value)
	{
		char[] chars = value.toCharArray();
		if (chars.length == 1) // an empty (hidden) text stays empty
		{
			// Only a one-character value gets this extra XOR; longer values and the empty string
			// pass through unchanged.
			chars[0] ^= 0x6a;
		}
		return chars;
	}

	// XORs each character with a repeating five-value key
	private static String decodeString(char[] chars)
	{
		int i = 0;
		if (chars.length > 0) do // an empty (hidden) text stays empty
		{
			int key;
			// The key cycles with the position: characters 0 and 5 use the first value, and
			// character 4 uses the default.
			switch (i % 5)
			{
			case 0:
				key = 80; break;
			case 1:
				key = 116; break;
			case 2:
				key = 79; break;
			case 3:
				key = 103; break;
			default:
				key = 106;
			}
			chars[i] = (char)(chars[i] ^ key);
			i++;
		}
		while (i < chars.length);
		// The result is interned, so equal decoded texts share one String instance.
		return new String(chars).intern();
	}
}

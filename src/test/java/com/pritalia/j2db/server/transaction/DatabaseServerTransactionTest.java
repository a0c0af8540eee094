/*
 * Runs transactions on a MariaDB data server built through a fresh server manager, in three
 * independent tests. One checks a committed and a rolled-back insert from a separate JDBC
 * connection, one rolls back three nested transactions on a single unmanaged connection, and one
 * changes the validation before any connection is handed out. Each test asserts that
 * getActiveConnectionCount is back to zero, so the server has every connection back, and shuts the
 * server down in finally.
 */
package com.pritalia.j2db.server.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pritalia.j2db.datasource.TransactionConnection;
import com.pritalia.j2db.persistence.Server;
import com.pritalia.j2db.persistence.ServerManager;
import com.pritalia.j2db.util.LocalRegistry;
import com.pritalia.j2db.util.Settings;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

public class DatabaseServerTransactionTest
{
	/**
	 * Also used with DriverManager directly, so the row check and the table drop bypass the
	 * server's data source.
	 */
	private static final String URL = "jdbc:mariadb://127.0.0.1:3306/test";

	@Test
	public void commitsAndRollsBackTransactionsOnMariadb() throws Exception
	{
		// the server manager as ApplicationServerStarter.init creates it, the server as it adds each configured one
		ServerManager serverManager = new ServerManager(Settings.getInstance());
		serverManager.init(new LocalRegistry());
		Server server = serverManager.createNewServer("t_dbtx_server", "root", "", URL, "org.mariadb.jdbc.Driver", null, null, true, true, null);
		try (Connection c = server.getDataSource().getConnection(); Statement st = c.createStatement())
		{
			// InnoDB is named because a rollback only undoes writes on a transactional engine; the
			// table is dropped in finally over a direct connection.
			st.execute("CREATE TABLE t_dbtx_rows (id INT PRIMARY KEY) ENGINE=InnoDB");
		}
		try
		{
			// Row 1 is committed and row 2 rolled back, so only id 1 may be visible afterwards,
			// which gives the string 1;.
			insertInTransaction(server, 1, DatabaseServer.COMMIT);
			insertInTransaction(server, 2, DatabaseServer.ROLLBACK);
			assertEquals(0, server.getActiveConnectionCount());

			// A new driver connection outside the server sees only committed data.
			try (Connection fresh = DriverManager.getConnection(URL, "root", "");
				PreparedStatement ps = fresh.prepareStatement("SELECT id FROM t_dbtx_rows ORDER BY id"); ResultSet rs = ps.executeQuery())
			{
				StringBuilder ids = new StringBuilder();
				while (rs.next())
				{
					ids.append(rs.getInt(1)).append(';');
				}
				assertEquals("1;", ids.toString());
			}
		}
		finally
		{
			server.shutdown();
			try (Connection c = DriverManager.getConnection(URL, "root", ""); Statement st = c.createStatement())
			{
				st.execute("DROP TABLE IF EXISTS t_dbtx_rows");
			}
		}
	}

	@Test
	public void closesConnectionAfterNestedRollbacks() throws Exception
	{
		ServerManager serverManager = new ServerManager(Settings.getInstance());
		serverManager.init(new LocalRegistry());
		Server server = serverManager.createNewServer("t_dbtx_nested", "root", "", URL, "org.mariadb.jdbc.Driver", null, null, true, true, null);
		try
		{
			// three nested transactions, rolled back from the innermost out, as the column info and sequence jobs do on an error
			TransactionConnection tc = (TransactionConnection)server.getUnmanagedConnection();
			// Each startTransaction is matched by one rollback; after the third, the connection
			// can be closed and no active connection is left.
			tc.startTransaction();
			tc.startTransaction();
			tc.startTransaction();
			tc.rollback();
			tc.rollback();
			tc.rollback();
			tc.close();
			assertTrue(tc.isClosed());
			assertEquals(0, server.getActiveConnectionCount());
		}
		finally
		{
			server.shutdown();
		}
	}

	@Test
	public void updatesValidationBeforeAnyConnection() throws Exception
	{
		ServerManager serverManager = new ServerManager(Settings.getInstance());
		serverManager.init(new LocalRegistry());
		Server server = serverManager.createNewServer("t_dbtx_validation", "root", "", URL, "org.mariadb.jdbc.Driver", null, null, true, true, null);
		try
		{
			// the server settings page pushes a new validation type to a server that has handed out no connection yet
			server.updateValidation(2, "SELECT 1");
			// The first connection after the change must still be valid within five seconds, so
			// the new validation type and query are accepted.
			try (Connection c = server.getDataSource().getConnection())
			{
				assertTrue(c.isValid(5));
			}
			assertEquals(0, server.getActiveConnectionCount());
		}
		finally
		{
			server.shutdown();
		}
	}

	private static void insertInTransaction(Server server, int rowId, int cmd) throws Exception
	{
		// Takes a new transaction id and opens the connection bound to it; the transaction is
		// later ended by that same id with COMMIT or ROLLBACK.
		int id = server.nextTransactionId();
		TransactionConnection tc = server.openTransaction(id);
		try (PreparedStatement ps = tc.prepareStatement("INSERT INTO t_dbtx_rows (id) VALUES (?)"))
		{
			ps.setInt(1, rowId);
			ps.executeUpdate();
		}
		finally
		{
			// the user of a transaction connection releases it, which frees the transaction lock for endTransaction
			tc.release();
		}
		// If the insert throws, release still runs but endTransaction is skipped and the exception
		// propagates to the test.
		server.endTransaction(id, cmd);
	}
}

/*
 * Runs one custom SQL scenario, with and without bound arguments, against two data servers through
 * one remote data server. The same runOn call is made first for PostgreSQL and then for MariaDB,
 * each under its own server name, which is created at the start and deleted at the end. Inside
 * runOn, a direct JDBC connection only prepares, checks and drops the table; all work on the rows
 * goes through the data server. One committed, one rolled back and one committed transaction must
 * leave only row 1 with its first name. Selects in three forms then check that row, and a lock
 * sequence between two clients follows.
 */
package com.pritalia.j2db.server.dataprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.dataprocessing.IDataSet;
import com.pritalia.j2db.dataprocessing.ISQLStatement;
import com.pritalia.j2db.query.QueryColumn;
import com.pritalia.j2db.query.QuerySelect;
import com.pritalia.j2db.query.QueryTable;
import com.pritalia.j2db.server.shared.IApplicationServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collections;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * A client reaches the data server over RMI through the application server entry point and its client host, and runs custom SQL with and without
 * arguments: inserts, updates and deletes in transactions (committed and rolled back), selects, and row locks, on a PostgreSQL and a MariaDB data server.
 */
public class DataServerRmiTest
{
	@AfterClass
	public static void release()
	{
		RmiServerFixture.release();
	}

	@Test
	public void runsStatementsAndTransactionsOverRmi() throws Exception
	{
		// Two clients are needed for the lock steps. The data server is taken from the first
		// client's access, but every call passes the client id it acts for.
		IApplicationServer appServer = RmiServerFixture.lookup();
		String clientId = RmiServerFixture.register(appServer, new RmiServerFixture.Callback());
		String otherClientId = RmiServerFixture.register(appServer, new RmiServerFixture.Callback());
		IDataServer dataServer = appServer.getApplicationServerAccess(clientId).getDataServer();

		try
		{
			// If the PostgreSQL run fails, the MariaDB run never starts; the finally block still
			// unregisters both clients.
			runOn(dataServer, clientId, otherClientId, "p005_pg", "postgres", RmiServerFixture.PG_URL, "org.postgresql.Driver");
			runOn(dataServer, clientId, otherClientId, "p005_maria", "root", RmiServerFixture.MARIADB_URL, "org.mariadb.jdbc.Driver");
		}
		finally
		{
			appServer.getClientHost().unregister(clientId);
			appServer.getClientHost().unregister(otherClientId);
		}
	}

	/**
	 * Both clients must already be registered. serverName is registered here and deleted in the
	 * finally block, so one call fully cleans up its own server entry.
	 */
	private static void runOn(IDataServer dataServer, String clientId, String otherClientId, String serverName, String user, String url, String driver) throws Exception
	{
		RmiServerFixture.serverManager().createNewServer(serverName, user, "", url, driver, null, null, true, true, null);
		Connection check = DriverManager.getConnection(url, user, "");
		try
		{
			check.createStatement().execute("drop table if exists p005_rows");
			check.createStatement().execute("create table p005_rows (id int primary key, name varchar(20))");
			String table = "p005_rows";

			// startTransaction returns a transaction id. Each statement carries that id, so
			// performUpdates runs them together in that transaction until endTransactions ends it.
			// Across this file, the first argument is 2 for inserts, 1 for the update and 3 for
			// deletes.
			String tid = dataServer.startTransaction(clientId, serverName);
			dataServer.performUpdates(clientId, new ISQLStatement[] { //
				dataServer.createSQLStatement(2, serverName, table, null, tid, "insert into p005_rows values (?, ?)", new Object[] { 1, "one" }), //
				dataServer.createSQLStatement(2, serverName, table, null, tid, "insert into p005_rows values (?, ?)", new Object[] { 2, "two" }) });
			// Committing stores rows (1, 'one') and (2, 'two').
			dataServer.endTransactions(clientId, new String[] { tid }, true);

			tid = dataServer.startTransaction(clientId, serverName);
			dataServer.performUpdates(clientId, new ISQLStatement[] { //
				dataServer.createSQLStatement(1, serverName, table, null, tid, "update p005_rows set name = 'uno' where id = 1", null), //
				dataServer.createSQLStatement(3, serverName, table, null, tid, "delete from p005_rows where id = 2", null) });
			// Passing false rolls back both the rename of row 1 and the delete of row 2. The
			// assertions below rely on row 1 still being 'one'.
			dataServer.endTransactions(clientId, new String[] { tid }, false);

			tid = dataServer.startTransaction(clientId, serverName);
			dataServer.performUpdates(clientId, new ISQLStatement[] { //
				dataServer.createSQLStatement(3, serverName, table, null, tid, "delete from p005_rows where id = ?", new Object[] { 2 }) });
			dataServer.endTransactions(clientId, new String[] { tid }, true);

			// Expects one row with name 'one' in column 1. That proves the committed insert and
			// the committed delete took effect and the rolled-back update did not.
			IDataSet rows = dataServer.performQuery(clientId, serverName, table, null, "select id, name from p005_rows order by id", null, 0, 10);
			assertEquals(serverName, 1, rows.getRowCount());
			assertEquals(serverName, "one", rows.getRow(0)[1]);
			rows = dataServer.performQuery(clientId, serverName, table, null, "select name from p005_rows where id = ?", new Object[] { 1 }, 0, 10);
			assertEquals(serverName, "one", rows.getRow(0)[0]);
			// a select from the SQL generator (it binds no values: its placeholder pattern is hidden)
			QueryTable queryTable = new QueryTable(table, null, null, null);
			QuerySelect select = new QuerySelect(queryTable);
			select.addColumn(new QueryColumn(queryTable, "name"));
			// The same select in a third form: SQL built by the generator from a QuerySelect with
			// only the name column, so column 0 holds 'one'.
			rows = dataServer.performQuery(clientId, serverName, null, select, null, false, 0, 10);
			assertEquals(serverName, "one", rows.getRow(0)[0]);

			// row locks: a second client cannot lock the row the first holds until it is released
			Set<Object> pks = Collections.<Object> singleton(Integer.valueOf(1));
			// A non-null result means the first client holds key 1. The second client then gets
			// null until the first releases the lock.
			assertNotNull(serverName, dataServer.acquireLocks(clientId, serverName, table, pks, select, null, null, 10));
			assertNull(serverName, dataServer.acquireLocks(otherClientId, serverName, table, pks, select, null, null, 10));
			// releaseLocks returns true here. After it, the second client's attempt on the same
			// key succeeds.
			assertTrue(serverName, dataServer.releaseLocks(clientId, serverName, table, pks));
			assertNotNull(serverName, dataServer.acquireLocks(otherClientId, serverName, table, pks, select, null, null, 10));
			// Releases the second client's lock too, so no lock survives into the table drop or
			// the next server's run.
			assertTrue(serverName, dataServer.releaseLocks(otherClientId, serverName, table, pks));
		}
		finally
		{
			check.createStatement().execute("drop table if exists p005_rows");
			check.close();
			RmiServerFixture.serverManager().deleteServer(serverName);
		}
	}
}

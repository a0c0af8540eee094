/*
 * Checks that a row lock is freed once the client holding it unregisters. Two clients register
 * over RMI and share one remote data server. The first locks primary key 1 and the second is
 * refused. After the first client unregisters, the second polls until it gets the lock. A MariaDB
 * server entry and a one-row table are set up for each run and removed in the finally block, along
 * with the second client's registration.
 */
package com.pritalia.j2db.server.dataprocessing;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.dataprocessing.IDataSet;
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
 * A client that goes away leaves no row locks behind: the client manager tells the data server's TempTableTracker, which releases the
 * client's locks in the LockManager (and ends its transactions, drops its temporary tables).
 */
public class ClientLocksReleaseTest
{
	@Test
	public void locksOfAnUnregisteredClientAreReleased() throws Exception
	{
		IApplicationServer appServer = RmiServerFixture.lookup();
		String clientId = RmiServerFixture.register(appServer, new RmiServerFixture.Callback());
		String otherClientId = RmiServerFixture.register(appServer, new RmiServerFixture.Callback());
		// Only the second client's access is fetched because it has to keep working after the
		// first client unregisters; each data server call names its own client id.
		IDataServer dataServer = appServer.getApplicationServerAccess(otherClientId).getDataServer();
		RmiServerFixture.serverManager().createNewServer("p007_locks", "root", "", RmiServerFixture.MARIADB_URL, "org.mariadb.jdbc.Driver", null, null,
			true, true, null);
		Connection check = DriverManager.getConnection(RmiServerFixture.MARIADB_URL, "root", "");
		try
		{
			// Dropping first lets a table left behind by an aborted run be replaced, so the create
			// cannot fail on it.
			check.createStatement().execute("drop table if exists p007_rows");
			check.createStatement().execute("create table p007_rows (id int primary key, name varchar(20))");
			check.createStatement().execute("insert into p007_rows values (1, 'one')");
			QueryTable table = new QueryTable("p007_rows", null, null, null);
			QuerySelect select = new QuerySelect(table);
			select.addColumn(new QueryColumn(table, "name"));
			Set<Object> pks = Collections.<Object> singleton(Integer.valueOf(1));

			// A non-null data set means the lock was granted. The next line expects null for the
			// second client on the same key 1 while the first still holds it.
			assertNotNull(dataServer.acquireLocks(clientId, "p007_locks", "p007_rows", pks, select, null, null, 10));
			assertNull(dataServer.acquireLocks(otherClientId, "p007_locks", "p007_rows", pks, select, null, null, 10));

			appServer.getClientHost().unregister(clientId);
			IDataSet locked = null;
			// Polls at most 50 times at 100 ms, about 5 seconds in all, and stops at the first
			// non-null result; each refused attempt returns null and the loop retries.
			for (int i = 0; i < 50 && locked == null; i++)
			{
				Thread.sleep(100); // the disconnect runs on the client manager's executor
				locked = dataServer.acquireLocks(otherClientId, "p007_locks", "p007_rows", pks, select, null, null, 10);
			}
			assertNotNull("the lock of the unregistered client is released", locked);
			// Gives the lock back so that no lock from this test is left held while the server
			// entry is deleted.
			dataServer.releaseLocks(otherClientId, "p007_locks", "p007_rows", pks);
		}
		finally
		{
			// The first client was already unregistered in the try block, so only the second one
			// is unregistered here, after the table and server entry are gone.
			check.createStatement().execute("drop table if exists p007_rows");
			check.close();
			RmiServerFixture.serverManager().deleteServer("p007_locks");
			appServer.getClientHost().unregister(otherClientId);
		}
	}

	@AfterClass
	public static void release()
	{
		RmiServerFixture.release();
	}
}

/*
 * Checks that queries sent over RMI are counted in the data server's performance registry under
 * the data server's name. A client registers and a MariaDB server entry is created. The same SQL
 * then runs twice through the remote data server. The registry is read directly from the
 * in-process application server, not over RMI.
 */
package com.pritalia.j2db.server.dataprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IApplicationServer;
import com.pritalia.j2db.server.shared.PerformanceTimingAggregate;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The data server times each query a client runs over RMI in its performance registry, per data server, as the admin pages read it.
 */
public class QueryPerformanceRmiTest
{
	@AfterClass
	public static void release()
	{
		RmiServerFixture.release();
	}

	@Test
	public void timesTheQueriesOfEachDataServer() throws Exception
	{
		IApplicationServer appServer = RmiServerFixture.lookup();
		String clientId = RmiServerFixture.register(appServer, new RmiServerFixture.Callback());
		RmiServerFixture.serverManager().createNewServer("p005_perf", "root", "", RmiServerFixture.MARIADB_URL, "org.mariadb.jdbc.Driver", null, null,
			true, true, null);
		try
		{
			IDataServer dataServer = appServer.getApplicationServerAccess(clientId).getDataServer();
			String sql = "select 1";
			// Running identical SQL twice must merge into a single entry with count 2, not produce
			// two entries.
			dataServer.performQuery(clientId, "p005_perf", null, null, sql, null, 0, 1);
			dataServer.performQuery(clientId, "p005_perf", null, null, sql, null, 0, 1);

			// The timings are looked up by the name given to createNewServer, so only this test's
			// queries are expected under it.
			PerformanceTimingAggregate[] timings = ((ApplicationServer)ApplicationServerRegistry.get()).getDataServer().getPerformanceRegistry()
				.getPerformanceTiming("p005_perf");
			assertEquals(1, timings.length);
			// startsWith rather than equals, because the recorded action is the SQL as it was
			// executed, with more text after the original statement.
			assertTrue("the query as run, with the limit of the dialect", timings[0].getAction().startsWith(sql));
			assertEquals(2, timings[0].getCount());
		}
		finally
		{
			RmiServerFixture.serverManager().deleteServer("p005_perf");
			appServer.getClientHost().unregister(clientId);
		}
	}
}

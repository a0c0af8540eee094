/*
 * Checks that a server's pooled data source drops an idle connection once eviction times are set.
 * When no application server is registered yet, the test starts one itself from the server
 * directory's settings file, with a local registry and a server entry whose name is empty, and it
 * clears the registry at the end. It then creates its own server entry on the same database and
 * opens and returns one connection. It shortens the pool's idle and eviction times and polls until
 * no idle connection is left. The entry is deleted in finally, and a PostgreSQL on the local port
 * must be reachable.
 */
package com.pritalia.j2db.datasource;

import static org.junit.Assert.assertEquals;

import com.pritalia.j2db.persistence.IServerManagerInternal;
import com.pritalia.j2db.persistence.Server;
import com.pritalia.j2db.persistence.ServerManager;
import com.pritalia.j2db.server.main.ApplicationServerStarter;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.starter.ServerStarterUtils;
import com.pritalia.j2db.util.LocalRegistry;
import com.pritalia.j2db.util.Settings;

import java.io.File;

import org.junit.Test;

public class PoolEvictionTest
{
	private static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";

	@Test
	public void evictsIdleConnectionsOnTheServersExecutor() throws Exception
	{
		// started records whether this test set up the registry, so only then does finally clear
		// it.
		boolean started = !ApplicationServerRegistry.exists();
		if (started)
		{
			// the start of ApplicationServerStartTest: the eviction task runs on the executor of the application server
			Settings settings = Settings.getInstance();
			settings.loadFromFile(new File(ServerStarterUtils.getPritaliaApplicationServerDirectory(settings), Settings.FILE_NAME));
			ApplicationServerRegistry.setServiceRegistry(new LocalRegistry());
			ApplicationServerStarter starter = new ApplicationServerStarter(settings, ApplicationServerRegistry.getServiceRegistry());
			starter.setAppServerStartup(true);
			starter.init();
			((ServerManager)ApplicationServerRegistry.getService(IServerManagerInternal.class)).createNewServer("", "postgres", "", URL,
				"org.postgresql.Driver", null, null, true, true, null);
			try
			{
				starter.start();
			}
			catch (RuntimeException stopped)
			{
				// stops at the web server's port, a hidden string (README)
			}
		}
		ServerManager serverManager = (ServerManager)ApplicationServerRegistry.getService(IServerManagerInternal.class);
		// The ApplicationName parameter gives this entry a URL that differs from the first
		// entry's.
		Server server = serverManager.createNewServer("p008_evict", "postgres", "", URL + "?ApplicationName=p008", "org.postgresql.Driver", null, null,
			true, true, null);
		try
		{
			PooledDataSource dataSource = (PooledDataSource)server.getDataSource();
			// Borrowing and returning one connection leaves exactly one idle.
			dataSource.getConnection().close();
			assertEquals(1, dataSource.getNumIdle());
			// what setIdleTimeout sets in minutes, in milliseconds: the pool starts its eviction task on the server's executor
			dataSource.pool.setMinEvictableIdleTimeMillis(50);
			dataSource.pool.setTimeBetweenEvictionRunsMillis(100);
			// Polls for about five seconds, enough for many 100 ms eviction runs.
			for (int i = 0; i < 50 && dataSource.getNumIdle() > 0; i++)
			{
				Thread.sleep(100);
			}
			assertEquals("the idle connection was evicted", 0, dataSource.getNumIdle());
		}
		finally
		{
			serverManager.deleteServer("p008_evict");
			// The registry is left alone when another test set it up.
			if (started) ApplicationServerRegistry.clear();
		}
	}
}

/*
 * Drives ServerManager against live PostgreSQL and MariaDB databases on 127.0.0.1. The first test
 * creates servers directly and checks sorted names, case-insensitive lookup, aliasing of identical
 * connection settings, refusal of duplicates, saving, deleting and the listener's event order. The
 * second test goes through ServerConfig objects with a ServerConfigChangeListener registered,
 * checking connection tests, duplicate names, replacing a config under its old name and deleting
 * by saving null. Each test closes its manager in a finally block.
 */
package com.pritalia.j2db.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pritalia.j2db.server.main.ServerConfigChangeListener;
import com.pritalia.j2db.util.LocalRegistry;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class ServerManagerRegistryTest
{
	@Test
	public void createsSavesAndDeletesServersOnPostgresqlAndMariadb() throws Exception
	{
		// the server manager as ApplicationServerStarter.init creates it, servers added as it adds each configured one
		ServerManager serverManager = new ServerManager(new Properties());
		serverManager.init(new LocalRegistry());
		final List<String> events = new ArrayList<String>();
		// The listener writes "+name" on add and "-name" on remove, in call order, so the last
		// assertion can check the whole sequence at once.
		serverManager.addServerListener(new ServerListener()
		{
			public void serverAdded(Server server)
			{
				events.add("+" + server.getName());
			}

			public void serverRemoved(Server server)
			{
				events.add("-" + server.getName());
			}
		});
		Server pg = serverManager.createNewServer("p011_pg", "postgres", "", "jdbc:postgresql://127.0.0.1:5432/test", "org.postgresql.Driver", null, null,
			true, true, null);
		Server maria = serverManager.createNewServer("p011_maria", "root", "", "jdbc:mariadb://127.0.0.1:3306/test", "org.mariadb.jdbc.Driver", null, null,
			true, true, null);
		try
		{
			// With the last flag false the alias is not listed; the later call with it true adds
			// p011_pg_alias after the two real names.
			assertEquals(Arrays.asList("p011_maria", "p011_pg"), Arrays.asList(serverManager.getServerNames(true, true, true, false)));
			// The upper-case name still finds the very same Server object, so names are matched
			// without regard to case.
			assertSame(maria, serverManager.getServer("P011_MARIA"));
			// Opens a real connection through the server's data source, so the driver and URL must
			// work, not just be registered.
			assertEquals(1, selectOne(pg));
			assertEquals(1, selectOne(maria));

			// the same connection settings under another name: stored, they become an alias of the server; not stored, they are refused
			assertSame(pg, serverManager.createNewServer("p011_pg_alias", "postgres", "", "jdbc:postgresql://127.0.0.1:5432/test", "org.postgresql.Driver",
				null, null, true, true, null));
			assertEquals(Arrays.asList("p011_maria", "p011_pg", "p011_pg_alias"), Arrays.asList(serverManager.getServerNames(true, true, true, true)));
			try
			{
				// Identical settings to p011_pg, but with the second flag false, must throw
				// RepositoryException instead of giving back the existing server.
				serverManager.createNewServer("p011_pg_other", "postgres", "", "jdbc:postgresql://127.0.0.1:5432/test", "org.postgresql.Driver", null, null,
					true, false, null);
				fail("a second server with the same connection settings was created");
			}
			catch (RepositoryException expected)
			{
			}

			assertTrue(serverManager.saveServers());

			// Deletes by name, so the getServer call right after must find nothing.
			serverManager.deleteServer("p011_maria");
			assertNull(serverManager.getServer("p011_maria"));
			// deleting the server's own name leaves it open under its alias
			serverManager.deleteServer("p011_pg");
			assertEquals("p011_pg_alias", pg.getName());
			assertEquals(1, selectOne(pg));
			assertEquals(Arrays.asList("p011_pg_alias"), Arrays.asList(serverManager.getServerNames(true, true, true, false)));
			// Trace: both creations fire "+p011_pg" and "+p011_maria". Creating the alias fires
			// add again with the same server, still named p011_pg. Deleting p011_pg fires remove
			// only after the rename, so the event reads "-p011_pg_alias" although that server
			// stays open.
			assertEquals(Arrays.asList("+p011_pg", "+p011_maria", "+p011_pg", "-p011_maria", "-p011_pg_alias"), events);
		}
		finally
		{
			// Closes the manager even when an assertion fails, so the next test starts with a
			// fresh manager.
			serverManager.close();
		}
	}

	@Test
	public void savesServerConfigsThroughTheRunningServersConfigListener() throws Exception
	{
		ServerManager serverManager = new ServerManager(new Properties());
		serverManager.init(new LocalRegistry());
		// as ApplicationServer registers it at the server's start
		serverManager.addServerConfigListener(new ServerConfigChangeListener(serverManager));
		try
		{
			ServerConfig maria = config("p011_cfg_maria", "jdbc:mariadb://127.0.0.1:3306/test", "org.mariadb.jdbc.Driver", true);
			// Must return without throwing for a reachable database before the config is saved.
			serverManager.testServerConfigConnection(maria, 0);
			// A null first argument saves a new config; passing an existing name instead replaces
			// the config stored under that name.
			serverManager.saveServerConfig(null, maria);
			assertEquals(1, selectOne((Server)serverManager.getServer("p011_cfg_maria")));
			// The saved object itself, not a copy, comes back as the first config.
			assertSame(maria, serverManager.getServerConfigs()[0]);

			// Port 1 has no database, so the connection test must throw SQLException.
			ServerConfig wrongPort = config("p011_cfg_wrong", "jdbc:mariadb://127.0.0.1:1/test", "org.mariadb.jdbc.Driver", true);
			try
			{
				serverManager.testServerConfigConnection(wrongPort, 1);
				fail("connected to a port where no database listens");
			}
			catch (SQLException expected)
			{
			}
			try
			{
				// The name differs from p011_cfg_maria only in case, yet saving must throw
				// RepositoryException.
				serverManager.saveServerConfig(null, config("P011_CFG_MARIA", "jdbc:postgresql://127.0.0.1:5432/test", "org.postgresql.Driver", true));
				fail("a second server was saved under a name in use");
			}
			catch (RepositoryException expected)
			{
			}

			// a disabled server is replaced and deleted by saving its config
			serverManager.saveServerConfig(null, config("p011_cfg_off", "jdbc:postgresql://127.0.0.1:5432/test", "org.postgresql.Driver", false));
			ServerConfig on = config("p011_cfg_on", "jdbc:postgresql://127.0.0.1:5432/test", "org.postgresql.Driver", true);
			// Saving under the old name "p011_cfg_off" replaces that config with "p011_cfg_on", so
			// the old name no longer resolves.
			serverManager.saveServerConfig("p011_cfg_off", on);
			assertNull(serverManager.getServerConfig("p011_cfg_off"));
			assertEquals(1, selectOne((Server)serverManager.getServer("p011_cfg_on")));
			serverManager.saveServerConfig(null, config("p011_cfg_off", "jdbc:postgresql://127.0.0.1:5432/postgres", "org.postgresql.Driver", false));
			// A null config under an existing name deletes it.
			serverManager.saveServerConfig("p011_cfg_off", null);
			assertNull(serverManager.getServerConfig("p011_cfg_off"));
			// Trace of what remains: p011_cfg_maria and p011_cfg_on. The wrong-port config was
			// never saved, the duplicate was refused, the first p011_cfg_off was replaced and the
			// second was deleted, which leaves 2.
			assertEquals(2, serverManager.getServerConfigs().length);
		}
		finally
		{
			serverManager.close();
		}
	}

	/**
	 * The user follows the driver: "root" when the driver name contains "mariadb", otherwise
	 * "postgres". The empty password and the other fixed arguments are the same for every config.
	 */
	private static ServerConfig config(String name, String url, String driver, boolean enabled)
	{
		return new ServerConfig(name, driver.contains("mariadb") ? "root" : "postgres", "", url, null, driver, null, null, 10, 5, 100, 0, null, null, enabled,
			false, null);
	}

	/**
	 * Runs "SELECT 1" and returns its first column, which is 1 when the connection works. The
	 * try-with-resources block closes the result set, statement and connection in reverse order.
	 */
	private static int selectOne(Server server) throws Exception
	{
		try (Connection c = server.getDataSource().getConnection(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT 1"))
		{
			rs.next();
			return rs.getInt(1);
		}
	}
}

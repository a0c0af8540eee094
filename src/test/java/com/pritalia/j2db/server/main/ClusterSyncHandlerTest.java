package com.pritalia.j2db.server.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.pritalia.j2db.persistence.IServerManagerInternal;
import com.pritalia.j2db.persistence.ServerManager;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.starter.ServerStarterUtils;
import com.pritalia.j2db.util.LocalRegistry;
import com.pritalia.j2db.util.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The handler of cluster-wide calls, registered by the server's start: a call that another server of the cluster made changes the
 * settings and saves them; the server's own calls come back to it and are ignored. (Its reload of the data servers' tables and of the
 * team repository is not observable: the table types and the team repository's switch are hidden strings, README.)
 */
public class ClusterSyncHandlerTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		Settings settings = Settings.getInstance();
		settings.loadFromFile(new File(ServerStarterUtils.getPritaliaApplicationServerDirectory(settings), Settings.FILE_NAME));
		ApplicationServerRegistry.setServiceRegistry(new LocalRegistry());
		ApplicationServerStarter starter = new ApplicationServerStarter(settings, ApplicationServerRegistry.getServiceRegistry());
		starter.setAppServerStartup(true);
		starter.init();
		((ServerManager)ApplicationServerRegistry.getService(IServerManagerInternal.class)).createNewServer("", "postgres", "",
			"jdbc:postgresql://127.0.0.1:5432/test", "org.postgresql.Driver", null, null, true, true, null);
		try
		{
			starter.start();
		}
		catch (RuntimeException stopped)
		{
			// stops at the web server's port, a hidden string (README)
		}
	}

	@AfterClass
	public static void stop()
	{
		ApplicationServerRegistry.clear();
	}

	@Test
	public void callOfAnotherServerChangesTheSettings() throws Exception
	{
		ClusterSyncHandler handler = ApplicationServerRegistry.getService(ClusterSyncHandler.class);
		String ownServerId = ((ApplicationServer)ApplicationServerRegistry.get()).getClientHost().getServerInfo().getServerId();
		// the settings key's prefix is hidden (empty): the property's own name is set, and the settings file saved
		handler.setProperty(ownServerId, "cluster_setting", true);
		assertFalse(Settings.getInstance().containsKey("cluster_setting"));
		handler.setProperty("cluster_other_server", "cluster_setting", true);
		Properties saved = new Properties();
		try (InputStream in = new FileInputStream(Settings.getInstance().getFile()))
		{
			saved.load(in);
		}
		assertEquals("", saved.getProperty("cluster_setting"));
		handler.setProperty("cluster_other_server", "cluster_setting", false);
		assertFalse(Settings.getInstance().containsKey("cluster_setting"));
	}
}

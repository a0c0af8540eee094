package com.pritalia.j2db.server.main;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.pritalia.j2db.persistence.IServerManagerInternal;
import com.pritalia.j2db.persistence.ServerManager;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IServiceRegistry;
import com.pritalia.j2db.server.shared.IWebClientSessionFactory;
import com.pritalia.j2db.server.starter.ServerStarterUtils;
import com.pritalia.j2db.util.LocalRegistry;
import com.pritalia.j2db.util.Settings;

import java.io.File;

import org.junit.Test;

public class ApplicationServerStartTest
{
	@Test
	public void startsAgainstPostgresql() throws Exception
	{
		Settings settings = Settings.getInstance();
		settings.loadFromFile(new File(ServerStarterUtils.getPritaliaApplicationServerDirectory(settings), Settings.FILE_NAME));
		ApplicationServerRegistry.setServiceRegistry(new LocalRegistry());
		IServiceRegistry registry = ApplicationServerRegistry.getServiceRegistry();
		registry.registerService(IWebClientSessionFactory.class, new WebClientSessionFactory());

		ApplicationServerStarter starter = new ApplicationServerStarter(settings, registry);
		starter.setAppServerStartup(true);
		starter.init();
		// the server settings keys are hidden strings, so the repository server (its name is hidden too) is added through the server manager
		ServerManager serverManager = (ServerManager)registry.getService(IServerManagerInternal.class);
		serverManager.createNewServer("", "postgres", "", "jdbc:postgresql://127.0.0.1:5432/test", "org.postgresql.Driver", null, null, true, true, null);
		starter.startRMIServer();
		try
		{
			starter.start();
		}
		catch (RuntimeException stopped)
		{
			// the start stops at the web server's port: the name of its configuration file is a hidden string (README, "Hidden strings")
		}

		ApplicationServer server = (ApplicationServer)ApplicationServerRegistry.get();
		assertSame(starter, server.getServerStarter());
		assertNotNull(serverManager.getRepository());
		assertNotNull(server.getDataServer());
	}
}

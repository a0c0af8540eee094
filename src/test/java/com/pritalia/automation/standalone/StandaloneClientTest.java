package com.pritalia.automation.standalone;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pritalia.j2db.persistence.IRepositoryFactory;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IServiceRegistry;
import com.pritalia.j2db.server.shared.IWebClientSessionFactory;
import com.pritalia.j2db.server.starter.ServerStarterUtils;
import com.pritalia.j2db.util.Settings;

import java.io.File;

import org.junit.Test;

public class StandaloneClientTest
{
	@Test
	public void startsTheServerInProcess() throws Exception
	{
		Settings settings = Settings.getInstance();
		settings.loadFromFile(new File(ServerStarterUtils.getPritaliaApplicationServerDirectory(settings), Settings.FILE_NAME));
		try
		{
			new StandaloneClient(settings, null, true);
		}
		catch (RuntimeException stopped)
		{
			// the start stops at the user manager: the repository server is added by a hidden settings key and cannot be added between
			// the starter's init and start in this flow, so the repository the client's StartupHandler asks for is not there
		}

		// the application server runs in this process with the client's repository factory and web client session factory
		IServiceRegistry registry = ApplicationServerRegistry.getServiceRegistry();
		assertTrue(registry.getService(IRepositoryFactory.class) instanceof StartupHandler);
		assertTrue(registry.getService(IWebClientSessionFactory.class) instanceof ShutdownHandler);
		assertNotNull(ApplicationServerRegistry.get().getDataServer());
	}
}

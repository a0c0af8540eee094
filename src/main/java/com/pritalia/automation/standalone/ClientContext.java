package com.pritalia.automation.standalone;

import com.pritalia.j2db.ClientRepository;
import com.pritalia.j2db.persistence.IRemoteRepository;
import com.pritalia.j2db.util.Settings;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;

/**
 * The client of the test setups: a standalone client that starts the application server in this process, on the settings file the test
 * names. In debug mode the client is not headless.
 */
public class ClientContext extends StandaloneClient
{
	private ClientRepository repository;

	private ClientContext(Settings settings, boolean debugMode)
	{
		super(settings, null, !debugMode);
	}

	public static ClientContext createClient(File settingsFile, boolean debugMode) throws IOException
	{
		Settings settings = Settings.getInstance();
		settings.loadFromFile(settingsFile);
		debug = debugMode;
		return new ClientContext(settings, debugMode);
	}

	/**
	 * The container of the client's forms on its main panel; made here when the client's start stopped before it (a client the server refused).
	 */
	public synchronized ClientFormManager getMainContainer()
	{
		if (formManager == null) formManager = createFormManager();
		return (ClientFormManager)formManager;
	}

	/**
	 * The server's repository as this client holds it; null before the client has its server access.
	 */
	@Override
	public synchronized ClientRepository getRepository()
	{
		if (repository == null)
		{
			try
			{
				IRemoteRepository serverRepository = super.getRepository();
				if (serverRepository != null) repository = new ClientRepository(serverRepository);
			}
			catch (RemoteException e)
			{
				// the server runs in this process: its access does no remote call
				throw new IllegalStateException(e);
			}
		}
		return repository;
	}
}

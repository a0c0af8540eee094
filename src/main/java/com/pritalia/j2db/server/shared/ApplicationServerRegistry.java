package com.pritalia.j2db.server.shared;

/**
 * Static holder of the service registry and of the one application server of this process.
 */
public class ApplicationServerRegistry
{
	private static volatile IServiceRegistry serviceRegistry;
	private static volatile IApplicationServerSingleton applicationServer;

	private ApplicationServerRegistry()
	{
	}

	public static void setServiceRegistry(IServiceRegistry registry)
	{
		serviceRegistry = registry;
	}

	public static IServiceRegistry getServiceRegistry()
	{
		return serviceRegistry;
	}

	public static <S> S getService(Class<S> serviceClass)
	{
		IServiceRegistry registry = serviceRegistry;
		if (registry == null) return null;
		return registry.getService(serviceClass);
	}

	/**
	 * Sets the application server once; returns false when another one is already set.
	 */
	public static synchronized boolean setApplicationServerSingleton(IApplicationServerSingleton server)
	{
		if (applicationServer != null && applicationServer != server) return false;
		applicationServer = server;
		ApplicationServerRegistry.class.notifyAll();
		return true;
	}

	/**
	 * @return true when the application server of this process is already started
	 */
	public static synchronized boolean waitForApplicationServerStarted()
	{
		IApplicationServerSingleton server = applicationServer;
		if (server == null) return false;
		while (server.isStarting())
		{
			try
			{
				ApplicationServerRegistry.class.wait(100);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				break;
			}
		}
		return true;
	}

	public static IApplicationServerSingleton get()
	{
		return applicationServer;
	}

	public static boolean exists()
	{
		return applicationServer != null;
	}

	public static synchronized void clear()
	{
		applicationServer = null;
		serviceRegistry = null;
	}
}

package com.pritalia.j2db;

/**
 * Holds the service provider (the client) of the current thread, or one for all threads.
 */
public class J2DBGlobals
{
	private static final ThreadLocal<IServiceProvider> threadProvider = new ThreadLocal<IServiceProvider>();
	private static volatile IServiceProvider singletonProvider;

	private J2DBGlobals()
	{
	}

	/**
	 * Sets the service provider of the current thread, null clears it; returns the previous one.
	 */
	public static IServiceProvider setServiceProvider(IServiceProvider provider)
	{
		IServiceProvider previous = threadProvider.get();
		if (provider == null) threadProvider.remove();
		else threadProvider.set(provider);
		return previous;
	}

	/**
	 * Sets the service provider of all threads that have none of their own; returns the previous one.
	 */
	public static IServiceProvider setSingletonServiceProvider(IServiceProvider provider)
	{
		IServiceProvider previous = singletonProvider;
		singletonProvider = provider;
		return previous;
	}

	public static IServiceProvider getServiceProvider()
	{
		IServiceProvider provider = threadProvider.get();
		return provider != null ? provider : singletonProvider;
	}
}

/*
 * Keeps services in one map keyed by class name, so the Class and String overloads read and write
 * the same entries. Registering null removes the entry, because the map accepts no null values.
 */
package com.pritalia.j2db.util;

import java.util.Dictionary;
import java.util.concurrent.ConcurrentHashMap;

import com.pritalia.j2db.server.shared.IServiceRegistry;

/**
 * Service registry of a server running in its own process (no OSGi framework): a map from class name to service.
 */
public class LocalRegistry implements IServiceRegistry
{
	private final ConcurrentHashMap<String, Object> services = new ConcurrentHashMap<String, Object>();

	public <S> S getService(Class<S> serviceClass)
	{
		// Throws ClassCastException when the entry stored under that name, for example through the
		// String overload, is not of serviceClass.
		return serviceClass.cast(services.get(serviceClass.getName()));
	}

	public Object getService(String serviceClassName)
	{
		return services.get(serviceClassName);
	}

	public <S> void registerService(Class<S> serviceClass, S service)
	{
		registerService(serviceClass.getName(), service);
	}

	public <S> void registerService(Class<S> serviceClass, S service, Dictionary properties)
	{
		// The properties are not stored; only the class name and the service are kept.
		registerService(serviceClass.getName(), service);
	}

	public void registerService(String serviceClassName, Object service)
	{
		if (service == null) services.remove(serviceClassName);
		else services.put(serviceClassName, service);
	}

	public <S> void ungetService(Class<S> serviceClass)
	{
		services.remove(serviceClass.getName());
	}
}

package com.pritalia.j2db.server.shared;

import java.util.Dictionary;

/**
 * Registry of the services of the application server, looked up by class or class name.
 */
public interface IServiceRegistry
{
	public <S> S getService(Class<S> serviceClass);

	public Object getService(String serviceClassName);

	public <S> void registerService(Class<S> serviceClass, S service);

	public <S> void registerService(Class<S> serviceClass, S service, Dictionary properties);

	public void registerService(String serviceClassName, Object service);

	public <S> void ungetService(Class<S> serviceClass);
}

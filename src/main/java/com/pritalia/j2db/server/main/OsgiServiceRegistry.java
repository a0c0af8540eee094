/*
 * Adapts an OSGi BundleContext to IServiceRegistry, fetching and registering services either by
 * class or by class name. When a name cannot be loaded by the service's own class loader, or names
 * a class the service is not an instance of, the service is registered under its concrete class
 * name instead. The requested name is then recorded in classesByName, so later getService(String)
 * calls with that name become lookups by the concrete class.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.server.shared.IServiceRegistry;
import com.pritalia.j2db.util.Debug;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

class OsgiServiceRegistry
	implements IServiceRegistry
{

	private final BundleContext bundleContext;
	/**
	 * Maps a requested service name to the concrete class the service was actually registered
	 * under.
	 */
	private final Map<String, Class> classesByName = new HashMap<>();

	public OsgiServiceRegistry(BundleContext bundleContext)
	{
		this.bundleContext = bundleContext;
	}

	@Override
	public <S> S getService(Class<S> serviceClass)
	{
		// Null means no service is currently registered for the class. That also becomes the
		// result.
		ServiceReference serviceReference = bundleContext.getServiceReference(serviceClass);
		if (serviceReference == null) return null;
		return (S)bundleContext.getService(serviceReference);
	}

	public <S> S getService(Class<S> serviceClass, String filter)
	{
		try
		{
			ServiceReference[] serviceReferences = bundleContext.getServiceReferences(serviceClass.getName(), filter);
			if (serviceReferences == null || serviceReferences.length == 0) return null;
			// Only the first returned reference is used. If the filter is not valid LDAP syntax,
			// the error is logged and null is returned.
			return (S)bundleContext.getService(serviceReferences[0]);
		}
		catch (InvalidSyntaxException e)
		{
			Debug.error(e);
		}
		return null;
	}

	@Override
	public <S> void registerService(Class<S> serviceClass, S service)
	{
		bundleContext.registerService(serviceClass, service, null);
	}

	@Override
	public <S> void registerService(Class<S> serviceClass, S service, Dictionary properties)
	{
		bundleContext.registerService(serviceClass, service, properties);
	}

	@Override
	public <S> void ungetService(Class<S> serviceClass)
	{
		ServiceReference serviceReference = bundleContext.getServiceReference(serviceClass);
		if (serviceReference == null) return;
		// This releases one use of whichever reference is current for the class. Nothing happens
		// if none is registered.
		bundleContext.ungetService(serviceReference);
	}

	@Override
	public Object getService(String serviceClassName)
	{
		Class serviceClass = classesByName.get(serviceClassName);
		if (serviceClass != null)
		{
			// The name was redirected at registration, so the lookup goes through the concrete
			// class.
			return getService(serviceClass);
		}

		ServiceReference serviceReference = bundleContext.getServiceReference(serviceClassName);
		if (serviceReference == null) return null;
		return bundleContext.getService(serviceReference);
	}

	@Override
	public void registerService(String serviceClassName, Object service)
	{
		String onRegisteredServiceClassName = serviceClassName;
		Class serviceClass = service.getClass();

		try
		{
			// The name is resolved through the service's own class loader, to test whether the
			// service really is an instance of that type.
			Class theServiceClassFromCl = serviceClass.getClassLoader().loadClass(serviceClassName);
			if (!theServiceClassFromCl.isInstance(service))
			{
				classesByName.put(serviceClassName, serviceClass);
				onRegisteredServiceClassName = serviceClass.getName();
			}
		}
		catch (ClassNotFoundException e)
		{
			classesByName.put(serviceClassName, serviceClass);
			onRegisteredServiceClassName = serviceClass.getName();
		}


		// The service is registered under the requested name only if it is an instance of that
		// type. Otherwise it goes under its concrete class name.
		bundleContext.registerService(onRegisteredServiceClassName, service, null);
	}

}

package org.apache.tomcat.starter;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;

/**
 * Service factory that hands out a new instance of one servlet or filter class to every bundle that asks for it.
 */
public class ClassServiceFactory implements ServiceFactory<Object>
{
	private final Class< ? > clazz;

	public ClassServiceFactory(Class< ? > clazz)
	{
		this.clazz = clazz;
	}

	public Object getService(Bundle bundle, ServiceRegistration<Object> registration)
	{
		try
		{
			return clazz.getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	public void ungetService(Bundle bundle, ServiceRegistration<Object> registration, Object service)
	{
	}
}

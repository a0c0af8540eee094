/*
 * Bean manager that creates objects from class names through a configurable class loader. When
 * none is set, it falls back to the class's own loader and then the system loader.
 */
package com.pritalia.j2db;

import com.pritalia.j2db.util.JarManager;

public class ClientBeanManager extends JarManager implements IBeanManager
{
	protected ClassLoader classLoader;

	public Object createInstance(String className) throws Exception
	{
		Object o = null;
		ClassLoader oldContext = Thread.currentThread().getContextClassLoader();
		try
		{
			Class clazz = null;
			if (classLoader != null)
			{
				// While the class is loaded and constructed, this loader is also the thread's
				// context loader, so code run then sees it. The finally block restores the
				// previous loader.
				Thread.currentThread().setContextClassLoader(classLoader);
				clazz = classLoader.loadClass(className);
			}
			else
			{
				clazz = Class.forName(className);
			}
			if (clazz != null)
			{
				// newInstance needs an accessible no-argument constructor; any failure propagates
				// to the caller.
				o = clazz.newInstance();
			}
		}
		finally
		{
			Thread.currentThread().setContextClassLoader(oldContext);
		}
		return o;
	}

	public ClassLoader getClassLoader()
	{
		if (classLoader != null) return classLoader;
		if (getClass().getClassLoader() != null) return getClass().getClassLoader();
		return ClassLoader.getSystemClassLoader();
	}

	public void flushCachedItems()
	{
	}

	public void init()
	{
	}

}

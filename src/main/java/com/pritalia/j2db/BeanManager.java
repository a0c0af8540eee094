/*
 * Creates bean instances by class name through their declared no-argument constructor. Each class
 * is loaded once and cached by name, through _beansClassLoader when it is set and otherwise
 * through the default loader. flushCachedItems and init both empty that cache.
 */
package com.pritalia.j2db;

import com.pritalia.j2db.util.JarManager;

import java.util.HashMap;
import java.util.Map;

public abstract class BeanManager extends JarManager implements IBeanManagerInternal
{
	protected ClassLoader _beansClassLoader;

	private final Map<String, Class< ? >> beanClasses = new HashMap<String, Class< ? >>();

	public BeanManager()
	{
	}

	public Object createInstance(String classname) throws Exception
	{
		// A class cached before _beansClassLoader changes keeps being returned until the cache is
		// cleared.
		Class< ? > cls = beanClasses.get(classname);
		if (cls == null)
		{
			cls = _beansClassLoader != null ? Class.forName(classname, true, _beansClassLoader) : Class.forName(classname);
			beanClasses.put(classname, cls);
		}
		return cls.getDeclaredConstructor().newInstance();
	}

	public void flushCachedItems()
	{
		beanClasses.clear();
	}

	public void init()
	{
		beanClasses.clear();
	}
}

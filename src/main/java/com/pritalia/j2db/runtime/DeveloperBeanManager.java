package com.pritalia.j2db.runtime;

import com.pritalia.j2db.server.main.ExtensionBeanManager;

import java.util.Properties;

/**
 * The bean manager of the developer: the beans of the server's beans folder, loaded (by {@link #init()}) with a class
 * loader under the plugins' one, so beans can use the plugins.
 */
public class DeveloperBeanManager extends ExtensionBeanManager implements RuntimeBeanManager
{
	private final Properties settings;

	public DeveloperBeanManager(Properties settings, ClassLoader parentLoader)
	{
		super(parentLoader);
		this.settings = settings;
	}

	public Properties getSettings()
	{
		return settings;
	}

	public Class< ? > loadBeanClass(String className) throws ClassNotFoundException
	{
		return findBeanClass(className);
	}
}

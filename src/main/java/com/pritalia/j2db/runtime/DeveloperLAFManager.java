package com.pritalia.j2db.runtime;

import com.pritalia.j2db.server.main.ExtensionLafManager;

import java.util.Properties;

/**
 * The look and feel manager of the developer: the JDK's look and feels and those of the server's look and feel
 * folder, loaded by {@link #init()}.
 */
public class DeveloperLAFManager extends ExtensionLafManager
{
	private final Properties settings;

	public DeveloperLAFManager(Properties settings)
	{
		super(DeveloperLAFManager.class.getClassLoader());
		this.settings = settings;
	}

	public Properties getSettings()
	{
		return settings;
	}
}

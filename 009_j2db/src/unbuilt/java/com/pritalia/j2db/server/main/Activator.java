/*
 * Registers this bundle's service registry and the server starters when the OSGi bundle starts.
 * start keeps the bundle context for getContext, installs a BundleServiceRegistry as the shared
 * registry, then finds the Settings, either from that registry or by loading the properties file
 * in the application server directory. The two starters registered at the end both receive that
 * same registry.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IServiceRegistry;
import com.pritalia.j2db.server.starter.IServerStarter;
import com.pritalia.j2db.server.starter.ServerStarterUtils;
import com.pritalia.j2db.server.starter.WebServerStarter;
import com.pritalia.j2db.util.Settings;

import java.io.File;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

// The activator class controls the plug-in life cycle
public class Activator implements BundleActivator
{
	/**
	 * Set only by start; getContext returns null until the bundle has been started.
	 */
	private static BundleContext context;

	/**
	 * Both entries come from decode and are only used to build the message of the missing-settings
	 * exception.
	 */
	private static final String[] STRINGS = { decode(""), decode("") };

	public static BundleContext getContext()
	{
		return context;
	}

	public void start(BundleContext bundleContext) throws Exception
	{
		Activator.context = bundleContext;
		// Must come before getServiceRegistry below, which returns the registry installed here.
		ApplicationServerRegistry.setServiceRegistry(new BundleServiceRegistry(bundleContext));

		IServiceRegistry serviceRegistry = ApplicationServerRegistry.getServiceRegistry();
		Settings settings = (Settings)serviceRegistry.getService(Settings.class);
		// load the settings file
		if (settings == null)
		{
			settings = Settings.getInstance();
			File pritaliaPropertiesFile = new File(ServerStarterUtils.getPritaliaApplicationServerDirectory(Settings.getInstance()), Settings.FILE_NAME);
			// Starting fails if the properties file does not exist, rather than going on with
			// empty settings.
			if (!pritaliaPropertiesFile.exists())
				throw new IllegalStateException(STRINGS[1] + pritaliaPropertiesFile + STRINGS[0]);
			settings.loadFromFile(pritaliaPropertiesFile);
		}
		// The starter gets the same Settings and registry used above, so later lookups of
		// IServerStarter see this configuration.
		ApplicationServerStarter appServerRegistry = new ApplicationServerStarter(settings, serviceRegistry);
		serviceRegistry.registerService(IServerStarter.class, appServerRegistry);
		serviceRegistry.registerService(WebServerStarter.class, new WebServerStarterImpl(this, serviceRegistry));
	}

	public void stop(BundleContext bundleContext) throws Exception
	{
	}

	/**
	 * Decodes a string constant.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 27;
					break;
				case 1 :
					key = 110;
					break;
				case 2 :
					key = 23;
					break;
				case 3 :
					key = 6;
					break;
				default :
					key = 102;
					break;
			}
			chars[i] ^= key;
		}
		return new String(chars).intern();
	}
}

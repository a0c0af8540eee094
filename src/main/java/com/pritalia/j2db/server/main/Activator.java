/*
 * OSGi bundle activator that, on start, keeps the bundle context in a static field, installs an
 * OSGi-backed service registry, resolves Settings and registers a server starter and a startup
 * callback with that registry. Settings come from the registry when present; otherwise the
 * singleton is loaded from its file in the application server directory. getContext returns null
 * until start has run, and stop does nothing, so the static context and registrations stay in
 * place.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IServiceRegistry;
import com.pritalia.j2db.server.starter.IServerStarter;
import com.pritalia.j2db.server.starter.ServerStarterUtils;
import com.pritalia.j2db.server.starter.StarterCallback;
import com.pritalia.j2db.util.Settings;

import java.io.File;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	private static BundleContext context;

	// encoded message parts, decoded once at class load
	private static final String[] strings;

	/**
	 * The two message parts are decoded by a five-key cyclic XOR, the same scheme as WebServer but
	 * with different keys.
	 */
	static
	{
		String[] encoded = new String[] { "", "" };
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++)
			{
				switch (j % 5)
				{
					case 0 :
						chars[j] ^= 78;
						break;
					case 1 :
						chars[j] ^= 81;
						break;
					case 2 :
						chars[j] ^= 77;
						break;
					case 3 :
						chars[j] ^= 76;
						break;
					default :
						chars[j] ^= 34;
						break;
				}
			}
			strings[i] = new String(chars).intern();
		}
	}

	public static BundleContext getContext() {
		return context;
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(@SuppressWarnings("hiding") BundleContext context) throws Exception {
		Activator.context = context;
		// The registry has to be installed here before the next line reads it back.
		ApplicationServerRegistry.setServiceRegistry(new OsgiServiceRegistry(context));
		IServiceRegistry applicationServerRegistry = ApplicationServerRegistry.getServiceRegistry();
		Settings settings = (Settings)applicationServerRegistry.getService(Settings.class);
		// With no registered Settings, a missing settings file throws IllegalStateException out of
		// start, with the file path placed between the two table strings.
		if (settings == null)
		{
			settings = Settings.getInstance();
			File settingsFile = new File(ServerStarterUtils.getPritaliaApplicationServerDirectory(settings), Settings.FILE_NAME);
			if (!settingsFile.exists())
			{
				throw new IllegalStateException(strings[0] + settingsFile + strings[1]);
			}
			settings.loadFromFile(settingsFile);
		}

		// The starter gets the resolved settings and the same registry it is then registered in.
		ApplicationServerStarter serverStarter = new ApplicationServerStarter(settings, applicationServerRegistry);
		// register this server starter
		applicationServerRegistry.registerService(IServerStarter.class, serverStarter);

		// The callback receives this activator together with the registry.
		applicationServerRegistry.registerService(StarterCallback.class, new StartupJobScheduler(this, applicationServerRegistry));

	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(@SuppressWarnings("unused") BundleContext context) throws Exception {
	}

}

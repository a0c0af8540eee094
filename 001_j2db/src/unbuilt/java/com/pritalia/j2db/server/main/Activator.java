/*
 * Starts the server bundle under OSGi. It stores the bundle context statically, installs an
 * OSGi-backed service registry and makes ExtendableURLClassLoader build BundleClassLoader
 * instances. It then takes Settings from that registry or, if none is registered, fills the
 * Settings singleton from a properties file in the application server directory. Finally it
 * registers a server starter and a startup job scheduler built from those settings and the
 * registry; stop does nothing.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IServiceRegistry;
import com.pritalia.j2db.server.starter.IServerStarter;
import com.pritalia.j2db.server.starter.ServerStarterUtils;
import com.pritalia.j2db.server.starter.StartupHook;
import com.pritalia.j2db.util.ExtendableURLClassLoader;
import com.pritalia.j2db.util.Settings;

import java.io.File;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Activator implements BundleActivator
{
	private static final Logger LOG;

	/**
	 * Null until start runs, so getContext returns null before that.
	 */
	private static BundleContext context;

	public static BundleContext getContext()
	{
		return context;
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext bundleContext) throws Exception
	{
		context = bundleContext;

		ApplicationServerRegistry.setServiceRegistry(new OsgiServiceRegistry(context));
		// Read back from the shared registry so later lookups here use the same registry that
		// other code sees.
		IServiceRegistry serviceRegistry = ApplicationServerRegistry.getServiceRegistry();

		// Replaces the static factory, so every ExtendableURLClassLoader created afterwards goes
		// through this lambda.
		ExtendableURLClassLoader.factory = (urls, parent) -> {
            return new BundleClassLoader(urls, parent);
        };

		Settings settings = (Settings)serviceRegistry.getService(Settings.class);
		if (settings == null)
		{
			settings = Settings.getInstance();
			// load the settings from the application server directory, falling back to another file when the default one is missing
			File propFile = new File(ServerStarterUtils.getPritaliaApplicationServerDirectory(settings), Settings.FILE_NAME);
			if (!propFile.exists())
			{
			    Object[] objs = stringTable;
			    // The message wraps the missing path between table entries 0 and 2; entry 1 names
			    // the fallback file, which is loaded without an existence check.
			    String msg = (String)objs[0] + propFile + (String)objs[2];

			    LOG.error(msg);
			    System.err.println(msg);
				propFile = new File(ServerStarterUtils.getPritaliaApplicationServerDirectory(settings), (String)objs[1]);
			}
			settings.loadFromFile(propFile);

		}

		ServerStarterImpl serverStarter = new ServerStarterImpl(settings, serviceRegistry);
		// The starter is registered before the startup hook, and the scheduler receives this
		// activator.
		serviceRegistry.registerService(IServerStarter.class, serverStarter);
        serviceRegistry.registerService(StartupHook.class, new StartupJobScheduler(this, serviceRegistry));
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext bundleContext) throws Exception
	{
	}

	private static final String ENCODED_STRINGS = "";

	private static final String[] stringTable;

	// decodes the string table: each chunk is prefixed by its length and xor-ed with a key
	static
	{
	    String[] strings = new String[3];
	    int stringIndex = 0;

	    String encoded = ENCODED_STRINGS;
	    char chunkLength = '\u0014';
	    int offset = -1;

	    while (true)
		{
			offset++;
			// The first chunk is 20 chars long; each later chunk's length is the char just before
			// it.
			char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();

			int counter = 0;
			do
			{
			    int ne = counter % 7;
			    // The value xor-ed into each char depends on its index modulo 7, combined with
			    // 114.
			    chars[counter] ^= 114 ^ (ne == 0 ? 94 : (ne == 1 ? 58 : (ne == 2 ? 93 : (ne == 3 ? 52 : (ne == 4 ? 59 : (ne == 5 ? 33 : 89))))));
			    counter++;
			}
			while (counter < chars.length);

			String intern = new String(chars).intern();
			strings[stringIndex++] = intern;
			if ((offset += chunkLength) < encoded.length())
				chunkLength = encoded.charAt(offset);
			else
				break;
		}
		stringTable = strings;
		// Set at the end of static initialization, so LOG is ready before start can run.
		LOG = LoggerFactory.getLogger(Activator.class);
	}
}

/*
 * A J2DBClient that runs in the same process as the application server. The constructor loads
 * settings, starts the standalone server with startup and shutdown handlers bound to this client,
 * and starts the application with no arguments. Interactive steps are turned off: solution
 * selection returns null, and saving settings, the RMI socket factory, binding the user client and
 * hard exit do nothing. Output is mirrored to an slf4j logger. The server and the bean and
 * look-and-feel managers come from ApplicationServerRegistry, and a shutdown that completes also
 * shuts down the registry natively.
 */
package com.pritalia.automation.standalone;

import com.pritalia.j2db.IBasicFormManager;
import com.pritalia.j2db.IBeanManager;
import com.pritalia.j2db.IFormManagerInternal;
import com.pritalia.j2db.ILAFManager;
import com.pritalia.j2db.LocalActiveSolutionHandler;
import com.pritalia.j2db.dataprocessing.IUserClient;
import com.pritalia.j2db.persistence.IActiveSolutionHandler;
import com.pritalia.j2db.persistence.SolutionMetaData;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IApplicationServer;
import com.pritalia.j2db.server.shared.IApplicationServerAccess;
import com.pritalia.j2db.server.shared.IUserManagerFactory;
import com.pritalia.j2db.server.starter.StandaloneServerStarter;
import com.pritalia.j2db.J2DBClient;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Settings;

import java.awt.Component;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandaloneClient extends J2DBClient
{
	public static final String FULL_CLASS_NAME_FOR_LOGGING;
	private static final Logger log;
	private static final String[] strings;

	static
	{
		// Static initializers run top to bottom, so the name is decoded before the logger below is
		// created from it.
		FULL_CLASS_NAME_FOR_LOGGING = decode("");
		// The indexes are used as follows: 0 for the logout error text, 1 for the system property
		// naming the settings directory, 2 for the settings key that receives that property's
		// value, and 3 for the URL prefix that the web server port is appended to.
		strings = new String[] { decode(""), decode(""), decode(""), decode("") };
		log = LoggerFactory.getLogger(FULL_CLASS_NAME_FOR_LOGGING);
	}

	/**
	 * This flag is ORed with the superclass check in isHeadless.
	 */
	protected boolean headless;

	/**
	 * Reverses the XOR encoding of the string constants of this class.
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
					key = 78;
					break;
				case 1 :
					key = 81;
					break;
				case 2 :
					key = 68;
					break;
				case 3 :
					key = 117;
					break;
				default :
					key = 96;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * @return the actualSolutionHandler
	 */
	protected IActiveSolutionHandler createActiveSolutionHandler()
	{
		return new LocalActiveSolutionHandler(getApplicationServer(), this);
	}

	public StandaloneClient(Settings settings, IUserManagerFactory umf)
	{
		this(settings, umf, false);
	}

	public StandaloneClient(Settings settings, IUserManagerFactory umf, boolean headless)
	{
		// Both fields are set before loadSettings, which reads and may replace settings, and
		// before the server starts with these same settings.
		this.headless = headless;
		this.settings = settings;
		setUseLoginSolution(false);
		loadSettings();

		try
		{
			// Any failure during startup is wrapped in an unchecked RuntimeException, so the
			// constructor never returns a half-started client silently.
			StandaloneServerStarter.initStandalone(new StartupHandler(this), null, null, new ShutdownHandler(this), umf, false, headless, false, settings);
			startupApplication(new String[0]);
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void output(Object message, int type)
	{
		super.output(message, type);
		// mirror the message to the slf4j logger by its level
		switch (type)
		{
			case 3 :
				log.error(String.valueOf(message));
				break;
			case 2 :
				log.warn(String.valueOf(message));
				break;
			case 1 :
				log.info(String.valueOf(message));
				break;
			case 0 :
				log.debug(String.valueOf(message));
				break;
			case 4 :
				log.error(String.valueOf(message));
				break;
		}
	}

	private void loadSettings()
	{
		try
		{
			// When no settings were given, they are loaded from Settings.FILE_NAME in the
			// directory named by the strings[1] system property.
			if (settings == null)
			{
				File propFile = new File(System.getProperty(strings[1]), Settings.FILE_NAME);

				settings = Settings.getInstance();
				((Settings)settings).loadFromFile(propFile);

			}
			// This runs for given and loaded settings alike; any failure is logged and
			// construction goes on.
			settings.put(strings[2], System.getProperty(strings[1]));
		}
		catch (Exception ex)
		{
			Debug.error(ex);
		}
	}

	public void logout(Object[] args)
	{
		// Logout runs only once a client id has been registered; user info is cleared even when no
		// server access is available, and exceptions are logged rather than thrown.
		if (getClientInfo().getClientId() != null)
		{
			try
			{
				IApplicationServerAccess sp = getApplicationServerAccess();
				if (sp != null)
				{
					sp.logout(getClientInfo().getClientId());
				}
				getClientInfo().clearUserInfo();
			}
			catch (Exception ex)
			{
				Debug.error(strings[0], ex);
			}
		}
	}

	public boolean isRunningRemote()
	{
		return false;
	}

	@Override
	protected SolutionMetaData showSolutionSelection(SolutionMetaData[] solutions)
	{
		return null;
	}

	@Override
	public void selectAndOpenSolution()
	{
	}

	@Override
	protected boolean isHeadless()
	{
		return headless || super.isHeadless();
	}

	@Override
	public boolean saveSolution()
	{
		return true;
	}

	public boolean isFormManagerReady()
	{
		// The cast holds because createFormManager returns the ClientFormManager built by
		// createFormManagerInternal.
		return ((ClientFormManager)formManager).isReady();
	}

	@Override
	protected void saveSettings()
	{
	}

	@Override
	protected void initSettings() throws Exception
	{
	}

	@Override
	protected void initRMISocketFactory()
	{
	}

	protected IFormManagerInternal createFormManagerInternal()
	{
		return new ClientFormManager(this, this, mainPanel, null);
	}

	@Override
	protected IBeanManager createBeanManager()
	{
		return ApplicationServerRegistry.get().createBeanManager(getPluginManager().getClassLoader());
	}

	@Override
	protected ILAFManager createLAFManager()
	{
		return ApplicationServerRegistry.get().getLafManager();
	}

	public void reportError(Component c, String message, Object detail)
	{
		logError(message, detail);
	}

	public void reportInfo(Component c, String message, String detail)
	{
		Debug.trace(message);
	}

	@Override
	protected IApplicationServer connectApplicationServer() throws Exception
	{
		// The server is looked up in the in-process registry instead of being reached over a
		// network connection.
		return (IApplicationServer)ApplicationServerRegistry.getService(IApplicationServer.class);
	}

	@Override
	protected boolean registerClient(IUserClient client) throws Exception
	{
		boolean ok = false;
		try
		{
			// Element 0 is the client id and element 1 an Integer status; registration succeeds
			// only for status 0, but the id is stored either way, and an exception yields false.
			Object[] ret = getClientHost().register(client, getClientInfo());
			ok = ((Integer)ret[1]).intValue() == 0;
			String clientId = (String)ret[0];
			getClientInfo().setClientId(clientId);
		}
		catch (Exception ex)
		{
			Debug.error(ex);
		}
		return ok;
	}

	@Override
	protected void bindUserClient()
	{
	}

	@Override
	protected void unBindUserClient() throws Exception
	{
	}

	@Override
	protected void exitHard(int status)
	{
	}

	public URL getServerURL()
	{
		try
		{
			// The port is appended to the strings[3] prefix, so port 8080 gives that prefix
			// followed by "8080"; a malformed result is logged and null is returned.
			return new URL(strings[3] + ApplicationServerRegistry.get().getWebServerPort());
		}
		catch (MalformedURLException e)
		{
			Debug.error(e);
		}
		return null;
	}

	public void reportProgress(Component c, String message, String detail, Object value, boolean indeterminate)
	{
		// this client does not report progress
	}

	@Override
	public void shutDown(boolean force)
	{
		// The state is captured before the superclass call, so the native shutdown runs only on
		// the change from running to shut down, not on repeated calls or on a non-forced call that
		// leaves the client running.
		boolean wasShutDown = isShutDown();
		super.shutDown(force);
		if (isShutDown() && !wasShutDown)
		{
			ApplicationServerRegistry.get().doNativeShutdown();
		}
	}

	@Override
	protected IBasicFormManager createFormManager()
	{
		return createFormManagerInternal();
	}

	public static boolean debug;
}

/*
 * Starts a server inside a servlet container when the web application starts, and shuts it down
 * when the application stops. Startup builds Settings for a per-context folder and sets a system
 * property that the later import steps read to find that folder, so the settings step must run
 * first. It then reads three listings of extension jars from the web application, builds managers
 * for them and drives a server starter through init, RMI and start. After that it imports a
 * packaged data file, binds a serialized solution and its modules, and imports security data.
 * String literals are read from a table that is decoded once when the class loads.
 */
package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.persistence.AbstractRepository;
import com.pritalia.j2db.persistence.IRemoteRepository;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.IServerInternal;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.server.connection.ConnectionFactory2;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.main.ServerBeanManager;
import com.pritalia.j2db.server.main.ServerLafManager;
import com.pritalia.j2db.server.main.ServerPluginManager;
import com.pritalia.j2db.server.main.ServerStarter;
import com.pritalia.j2db.server.schema.UserImportHandler;
import com.pritalia.j2db.server.schema.VersionInfoReader;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.starter.IServerStarter;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.JarManager.ExtensionResource;
import com.pritalia.j2db.util.LocalRegistry;
import com.pritalia.j2db.util.Settings;
import com.pritalia.j2db.util.Utils;
import com.pritalia.j2db.util.xmlxport.IXMLImportEngine;
import com.pritalia.j2db.util.xmlxport.ImportInfo;
import com.pritalia.j2db.util.xmlxport.RootObjectImportInfo;
import com.pritalia.j2db.util.xmlxport.VersionInfo;

import java.io.BufferedInputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;

/**
 * Listener class that loads the settings and starts up the application server.
 */
public class WarClientServletContextListener implements ServletContextListener
{
	/** String constants, stored encoded and decoded once at class load. */
	private static final String[] STRINGS;

	/**
	 * Runs once at class load, so STRINGS is filled before any static method indexes it. Each
	 * entry is decoded on its own and keeps its position, so an index such as STRINGS[22] refers
	 * to the same slot of the encoded array.
	 */
	static
	{
		String[] encoded = new String[] { //
			"", "", "", "", "", //
			"", "", "", "", "", //
			"", "", "", "", "", //
			"", "", "", "", "", //
			"", "", "", "", "", //
			"", "", "", "", "", //
			"", "", "", "", "", //
			"", "", "", "", "", //
			"", "", "", "", "" };
		STRINGS = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			STRINGS[i] = decode(encoded[i]);
		}
	}

	/**
	 * Applies a per-character XOR whose mask cycles through five values by position (i % 5). For
	 * example, position 7 uses mask 101, and position 10 wraps back to 95. XOR is its own inverse,
	 * so applying the same masks again restores the input. The result is interned, so equal
	 * decoded strings share one instance.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			switch (i % 5)
			{
				case 0 :
					mask = 95;
					break;
				case 1 :
					mask = 1;
					break;
				case 2 :
					mask = 101;
					break;
				case 3 :
					mask = 117;
					break;
				default :
					mask = 79;
					break;
			}
			// The cast back to char keeps the low 16 bits. Every mask is below 128, so only the
			// low seven bits of a char can change.
			chars[i] = (char)(chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	@SuppressWarnings({ "nls", "boxing" })
	@Override
	public void contextInitialized(ServletContextEvent sce)
	{
		// Any exception, including the ServletException that wraps a startup failure, is logged
		// and not rethrown. The web application therefore stays deployed even when the server did
		// not start.
		try
		{
			startAppServer(sce.getServletContext());
		}
		catch (Exception ex)
		{
			Debug.error(ex);
		}
	}

	@SuppressWarnings({ "nls", "boxing" })
	@Override
	public void contextDestroyed(ServletContextEvent sce)
	{
		try
		{
			// Shuts down the server that startup registered, then clears the registry so no
			// stopped instance is left registered.
			ApplicationServerRegistry.get().shutDown();
			ApplicationServerRegistry.clear();
		}
		catch (Exception ex)
		{
			Debug.error(ex);
		}
	}

	@SuppressWarnings({ "unchecked", "nls", "boxing" })
	public static void startAppServer(ServletContext servletContext) throws ServletException
	{
		try
		{
			Settings settings;
			// The base directory comes from one of two system properties. STRINGS[22] wins
			// whenever it is set; otherwise STRINGS[26] is used. Each branch logs its own message
			// when no settings could be created.
			if (System.getProperty(STRINGS[22]) != null)
			{
				settings = createAndLoadPritaliaProperties(servletContext, System.getProperty(STRINGS[22]));
				if (settings == null)
				{
					Debug.error(STRINGS[16] + System.getProperty(STRINGS[22]) +
						STRINGS[20] +
						STRINGS[17]);
					// Returning here leaves the server unstarted without throwing, so
					// contextInitialized logs nothing further.
					return;
				}
			}
			else
			{
				settings = createAndLoadPritaliaProperties(servletContext, System.getProperty(STRINGS[26]));
				if (settings == null)
				{
					Debug.error(STRINGS[18] +
						System.getProperty(STRINGS[26]) + STRINGS[20] +
						STRINGS[15]);
					return;
				}
			}

			// In the plugin listing, names without a slash become plugins. Names containing a
			// slash are kept as supporting jars, and both lists go to the plugin manager.
			List<ExtensionResource> plugins = new ArrayList<ExtensionResource>();
			List<ExtensionResource> jars = new ArrayList<ExtensionResource>();

			InputStream pluginsIs = servletContext.getResourceAsStream(STRINGS[28]);
			try
			{
				Properties pluginInfo = new Properties();
				pluginInfo.load(pluginsIs);
				Iterator<Entry<Object, Object>> it = (Iterator)pluginInfo.entrySet().iterator();
				while (it.hasNext())
				{
					Entry<Object, Object> entry = it.next();
					String name = (String)entry.getKey();
					String timeStampAndType = (String)entry.getValue();
					// Each value has the form "timestamp:rest", and only the text before the first
					// colon is parsed: "12345:x" gives 12345. A value with no colon makes indexOf
					// return -1, so substring throws and the outer catch aborts the whole startup.
					Long timeStamp = Long.valueOf(timeStampAndType.substring(0, timeStampAndType.indexOf(':')));
					URL bean = servletContext.getResource(STRINGS[19] + name); //$NON-NLS-1$

					if (name.indexOf('/') == -1)
					{
						plugins.add(new ExtensionResource(bean, name, timeStamp));
					}
					else
					{
						jars.add(new ExtensionResource(bean, name, timeStamp));
					}
				}
			}
			finally
			{
				// Closing in finally releases the listing stream even when an entry fails to
				// parse.
				pluginsIs.close();
			}

			List<ExtensionResource> beans = new ArrayList<ExtensionResource>();

			// The bean listing uses the same "timestamp:rest" value format, and every entry
			// becomes a bean resource.
			InputStream beansIs = servletContext.getResourceAsStream(STRINGS[14]); //$NON-NLS-1$
			try
			{
				Properties beansInfo = new Properties();
				beansInfo.load(beansIs);

				Iterator<Entry<Object, Object>> it = (Iterator)beansInfo.entrySet().iterator();
				while (it.hasNext())
				{
					Entry<Object, Object> entry = it.next();
					String name = (String)entry.getKey();
					String timeStampAndType = (String)entry.getValue();
					Long timeStamp = Long.valueOf(timeStampAndType.substring(0, timeStampAndType.indexOf(':')));
					URL bean = servletContext.getResource(STRINGS[27] + name); //$NON-NLS-1$
					beans.add(new ExtensionResource(bean, name, timeStamp));
				}
			}
			finally
			{
				beansIs.close();
			}

			List<ExtensionResource> lafs = new ArrayList<ExtensionResource>();

			// The look-and-feel listing uses the same value format. Its resources are resolved
			// under the prefix STRINGS[23].
			InputStream lafIs = servletContext.getResourceAsStream(STRINGS[24]);
			try
			{
				Properties lafInfo = new Properties();
				lafInfo.load(lafIs);
				Iterator<Entry<Object, Object>> it = (Iterator)lafInfo.entrySet().iterator();
				while (it.hasNext())
				{
					Entry<Object, Object> entry = it.next();
					String name = (String)entry.getKey();
					String timeStampAndType = (String)entry.getValue();
					Long timeStamp = Long.valueOf(timeStampAndType.substring(0, timeStampAndType.indexOf(':')));
					URL laf = servletContext.getResource(STRINGS[23] + name);
					lafs.add(new ExtensionResource(laf, name, timeStamp));
				}
			}
			finally
			{
				lafIs.close();
			}

			// A new local registry is installed before the starter is built, because the starter's
			// constructor receives it.
			ApplicationServerRegistry.setServiceRegistry(new LocalRegistry());
			ServerLafManager lafManager = new ServerLafManager(lafs);
			// The class loaders are chained: the plugin manager is given the loader of the
			// look-and-feel manager's class, and the bean manager is built on the plugin manager's
			// loader.
			ServerPluginManager pm = new ServerPluginManager(plugins, jars, lafManager.getClass().getClassLoader());
			ServerBeanManager beanManager = new ServerBeanManager(pm.getClassLoader(), beans);

			IServerStarter starter = new ServerStarter(settings, ApplicationServerRegistry.getServiceRegistry());
			// The starter is configured in a fixed sequence: the startup flag and init come first,
			// then the factories, managers and resource context, then the RMI server, and start()
			// comes last.
			starter.setAppServerStartup(true);
			starter.init();
			starter.setWebClientSessionFactory(new WebClientSessionFactory());
			starter.setUserManagerFactory(new UserManagerFactory());
			starter.setPluginManager(pm);
			starter.setBeanManager(beanManager);
			starter.setLAFManager(lafManager);
			starter.setResourceContext(new ServletResourceContext(servletContext));
			starter.startRMIServer();
			// This system property is set after RMI startup and before start(), so it is already
			// present when start() runs.
			System.setProperty(STRINGS[25], STRINGS[1]);
			starter.start();
			// These steps run in this order because the database import copies the data file into
			// the settings folder, and the security import later opens that same file as a jar.
			importDatabaseInformation(servletContext);
			bindSolutionRepository(servletContext, starter);
			importSecurityInformation(servletContext, starter);
		}
		catch (Exception e) //in case of unrecoverable errors, throw servlet exceptions
		{
			// Any failure in the steps above becomes a ServletException that keeps the cause.
			throw new ServletException(STRINGS[21], e);
		}
	}

	/**
	 * Needs the root configuration properties and logs an error and returns without them. It reads
	 * version info from the data file copied earlier and deserializes an ImportInfo from a
	 * metadata file in the same folder. Each root-object entry not flagged skip is then passed to
	 * a UserImportHandler. Failures inside the try are logged, not thrown.
	 */
	@SuppressWarnings("nls")
	private static void importSecurityInformation(ServletContext servletContext, IServerStarter starter) throws RepositoryException
	{
		Properties p = getProperties(servletContext);
		if (p == null)
		{
			Debug.error(STRINGS[30]);
			return;
		}
		try
		{
			ServletImportUserChannel importUserChannel = getUserChannel(p);
			String pritaliaDatafileDir = System.getProperty(STRINGS[32]);
			File pritaliaSecurityFile = new File(pritaliaDatafileDir, STRINGS[34]);
			// The second argument asks JarFile to verify signed entries while reading.
			JarFile jarFile = new JarFile(pritaliaSecurityFile, true);
			VersionInfo currentVersionInfo = VersionInfoReader.readVersionInfo(jarFile);
			UserImportHandler userImportHandler = new UserImportHandler(currentVersionInfo,
				((ApplicationServer)ApplicationServerRegistry.get()).getDataServer(), ((ApplicationServer)ApplicationServerRegistry.get()).getClientId(),
				importUserChannel, (ConnectionFactory2)((ApplicationServer)ApplicationServerRegistry.get()).getLocalRepository());
			File exportMetaDataFile = new File(pritaliaDatafileDir, STRINGS[35]);
			// Without the metadata file, an error is logged and no security data is imported.
			if (exportMetaDataFile.exists())
			{
				ObjectInputStream infoObjectIn;
				FileInputStream exportMetaDataIn = null;
				ImportInfo importInfo;
				exportMetaDataIn = new FileInputStream(exportMetaDataFile);
				infoObjectIn = new ObjectInputStream(exportMetaDataIn);
				importInfo = (ImportInfo)infoObjectIn.readObject();
				infoObjectIn.close();
				exportMetaDataIn.close();
				for (Iterator<RootObjectImportInfo> it = importInfo.rootObjectInfoSet.iterator(); it.hasNext();)
				{
					RootObjectImportInfo rootObjectImportInfo = it.next();
					if (!rootObjectImportInfo.skip)
					{
						userImportHandler.importSecurityInfo(importInfo, rootObjectImportInfo);
					}
				}
			}
			else
			{
				Debug.error(STRINGS[33]);
			}
		}
		catch (Exception e)
		{
			Debug.error(STRINGS[31],
				e);
		}
	}

	/**
	 * Copies the packaged file into the settings folder only when the local copy is missing or
	 * older than the resource. For example, a local time of 100 against a resource time of 200
	 * triggers a copy, while equal times skip it. Only after a successful copy does it run an XML
	 * import engine over the file. A copy error is logged and leaves copied false, so no import
	 * runs.
	 */
	@SuppressWarnings("nls")
	private static void importDatabaseInformation(ServletContext servletContext) throws MalformedURLException
	{
		URL pritaliaSecurityXml = servletContext.getResource(STRINGS[37]);
		String pritaliaDatafileDir = System.getProperty(STRINGS[32]);
		File pritaliaSecurityFile = new File(pritaliaDatafileDir, STRINGS[34]);
		InputStream in = null;
		FileOutputStream fos = null;
		boolean copied = false;
		try
		{
			URLConnection c = pritaliaSecurityXml.openConnection();
			// URLConnection.getLastModified returns 0 when the time is unknown; an existing file's
			// time is then not below it, so the file is kept.
			if (!pritaliaSecurityFile.exists() || (pritaliaSecurityFile.lastModified() < c.getLastModified()))
			{
				in = c.getInputStream();
				fos = new FileOutputStream(pritaliaSecurityFile);
				Utils.streamCopy(in, fos);
				copied = true;
			}
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		finally
		{
			// Both streams are closed quietly here, so close failures never mask the result of the
			// copy.
			if (in != null) try
			{
				in.close();
			}
			catch (Exception e)
			{
			}
			if (fos != null) try
			{
				fos.close();
			}
			catch (Exception e)
			{
			}
		}
		if (copied)
		{
			Properties p = getProperties(servletContext);
			if (p != null)
			{
				// The import engine and the handler share this one user channel, along with the
				// same data server, client id and local repository.
				ServletImportUserChannel importUserChannel = getUserChannel(p);
				Debug.warn(STRINGS[36] + p); //$NON-NLS-1$
				try
				{
					IXMLImportEngine engine = ((ApplicationServer)ApplicationServerRegistry.get()).createXMLImportEngine(pritaliaSecurityFile,
						(ConnectionFactory2)((ApplicationServer)ApplicationServerRegistry.get()).getLocalRepository(),
						((ApplicationServer)ApplicationServerRegistry.get()).getDataServer(), ((ApplicationServer)ApplicationServerRegistry.get()).getClientId(),
						importUserChannel);

					UserImportHandler userImportHandler = new UserImportHandler(engine.getVersionInfo(),
						((ApplicationServer)ApplicationServerRegistry.get()).getDataServer(), ((ApplicationServer)ApplicationServerRegistry.get()).getClientId(),
						importUserChannel, (ConnectionFactory2)((ApplicationServer)ApplicationServerRegistry.get()).getLocalRepository());

					engine.importFromJarFile(userImportHandler, false);
				}
				catch (RepositoryException e)
				{
					Debug.error(e);
				}
				// The second warning is logged after the import, whether or not it raised a
				// RepositoryException.
				Debug.warn(STRINGS[38]); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Returns null when the configuration resource is not in the web application. If reading fails
	 * after the Properties object was created, that object is returned partly loaded or empty,
	 * since p is assigned before load.
	 */
	@SuppressWarnings("nls")
	private static Properties getProperties(ServletContext servletContext)
	{
		Properties p = null;
		InputStreamReader r = null;
		try
		{
			URL rootConfig = servletContext.getResource(STRINGS[29]); //$NON-NLS-1$
			if (rootConfig != null)
			{
				p = new Properties();
				r = new InputStreamReader(rootConfig.openStream());
				p.load(r);
			}
		}
		catch (MalformedURLException e)
		{
			Debug.error(e);
		}
		catch (IOException e)
		{
			Debug.error(e);
		}
		finally
		{
			if (r != null)
			{
				try
				{
					r.close();
				}
				catch (Exception e)
				{
					Debug.error(e);
				}
			}
		}
		return p;
	}

	/**
	 * Builds an import channel from configuration flags. Most booleans default to STRINGS[5]; the
	 * implicit-ids flag defaults to STRINGS[1], and the root-group mode defaults to 1.
	 * Boolean.parseBoolean yields true only for "true" in any case, so a misspelled value reads as
	 * false. A non-numeric mode value makes Integer.parseInt throw NumberFormatException.
	 */
	@SuppressWarnings("nls")
	private static ServletImportUserChannel getUserChannel(Properties p)
	{
		boolean overrideResourcesDeletes = Boolean.parseBoolean(p.getProperty(STRINGS[8], STRINGS[5]));
		boolean overrideResourcesNewIds = Boolean.parseBoolean(p.getProperty(STRINGS[6], STRINGS[5]));
		boolean overrideResourcesNames = Boolean.parseBoolean(p.getProperty(STRINGS[9], STRINGS[5]));
		boolean overrideTableNodeDeletes = Boolean.parseBoolean(p.getProperty(STRINGS[11], STRINGS[5]));
		int inaccessibleRootGroupMode = Integer.parseInt(p.getProperty(STRINGS[4], Integer.toString(1)));
		boolean allowImplicitTableRemoval = Boolean.parseBoolean(p.getProperty(STRINGS[7], STRINGS[5]));
		boolean allowImplicitDataFileAdding = Boolean.parseBoolean(p.getProperty(STRINGS[0], STRINGS[5]));
		boolean allowImplicitIdsChanges = Boolean.parseBoolean(p.getProperty(STRINGS[2], STRINGS[1]));
		boolean allowImplicitDriverChanges = Boolean.parseBoolean(p.getProperty(STRINGS[3], STRINGS[5]));
		boolean allowImplicitFieldDeletion = Boolean.parseBoolean(p.getProperty(STRINGS[12], STRINGS[5]));
		// Log output goes to a PrintWriter over a CharArrayWriter, so it stays in memory.
		ServletImportUserChannel importUserChannel = new LoggingServletImportUserChannel(new PrintWriter(new CharArrayWriter()), false,
			allowImplicitFieldDeletion, false, false, false, false, overrideResourcesDeletes, overrideResourcesNewIds, overrideResourcesNames, true, true, true,
			allowImplicitTableRemoval, inaccessibleRootGroupMode, allowImplicitDataFileAdding, allowImplicitIdsChanges, false, allowImplicitDriverChanges,
			overrideTableNodeDeletes);
		// The importer user name is fixed from the string table rather than read from the
		// properties.
		importUserChannel.setImporterUsername(STRINGS[10]);
		return importUserChannel;
	}

	/**
	 * Reads a gzip-compressed object stream holding a Solution, then an int count, then an array
	 * of module solutions only when the count is positive. For each solution, any active root
	 * object with the same name is removed, the new object is cached, and it is linked to the
	 * repository. A missing resource does nothing. A read error is logged, and if the main
	 * solution was not read, nothing is bound.
	 */
	public static void bindSolutionRepository(ServletContext servletContext, IServerStarter as) throws IOException
	{
		Solution aSolution = null;
		Solution[] moduleSolutions = null;

		ObjectInputStream in = null;
		InputStream is = servletContext.getResourceAsStream(STRINGS[13]);
		if (is != null)
		{
			try
			{
				BufferedInputStream bis = new BufferedInputStream(is);
				GZIPInputStream stream = new GZIPInputStream(bis);
				in = new ObjectInputStream(stream);
				aSolution = (Solution)in.readObject();
				int noOfModules = in.readInt();
				// A count of zero or less means no array follows in the stream, so moduleSolutions
				// stays null and only the main solution is bound.
				if (noOfModules > 0)
				{
					moduleSolutions = (Solution[])in.readObject();
				}
			}
			catch (IOException e)
			{
				Debug.error(e);
			}
			catch (Exception e)
			{
				Debug.error(e);
			}
			finally
			{
				if (in != null)
				{
					in.close();
				}
			}

			try
			{
				IRemoteRepository r = (IRemoteRepository)((IServerInternal)((ApplicationServer)ApplicationServerRegistry.get()).getServerManager().getRepositoryServer()).getRepository();
				if (aSolution != null)
				{
					// 43 is the root object type of solutions
					IRootObject oldSol = r.getActiveRootObject(aSolution.getName(), 43);
					// The old root object is removed before the new one is cached, so only the
					// deserialized solution remains under that name.
					if (oldSol != null)
					{
						((AbstractRepository)r).removeRootObject(oldSol.getID());
					}
					((AbstractRepository)r).cacheRootObject(aSolution);
					// The deserialized solution gets the repository set on it after caching.
					aSolution.setRepository(r);

					if (moduleSolutions != null)
					{
						for (Solution moduleSolution : moduleSolutions)
						{
							oldSol = r.getActiveRootObject(moduleSolution.getName(), 43);
							if (oldSol != null)
							{
								((AbstractRepository)r).removeRootObject(oldSol.getID());
							}
							((AbstractRepository)r).cacheRootObject(moduleSolution);
							moduleSolution.setRepository(r);
						}
					}
				}
			}
			catch (RepositoryException e)
			{
				Debug.error(e);
			}
		}
	}

	/**
	 * Builds the per-context folder as applicationDir plus STRINGS[42] plus the context path, so
	 * each context gets its own folder. Its absolute path is published as a system property for
	 * the import methods. Settings are loaded from a web-application resource and then from a
	 * settings file in that folder, which is created empty when missing. Any exception is logged
	 * and yields null, which startup treats as fatal.
	 */
	@SuppressWarnings({ "nls", "boxing" })
	private static Settings createAndLoadPritaliaProperties(ServletContext servletContext, String applicationDir)
	{
		try
		{
			String path = servletContext.getContextPath();
			// A null context path is treated as an empty string, so the folder name is still
			// built.
			if (path == null) path = "";
			File applicationFolder = new File(applicationDir, STRINGS[42] + path);
			if (!applicationFolder.exists())
			{
				// mkdirs creates any missing parent directories as well.
				applicationFolder.mkdirs();
			}
			System.setProperty(STRINGS[32], applicationFolder.getAbsolutePath());

			Settings settings = Settings.getInstance();
			settings.put(STRINGS[39], applicationFolder.getAbsolutePath());
			settings.loadFromURL(servletContext.getResource(STRINGS[41]));

			File pritaliaSettings = new File(applicationFolder, STRINGS[44]);
			// Returns null only when the settings file is missing and cannot be created; an
			// existing file is loaded as it is.
			if (!pritaliaSettings.exists() && !pritaliaSettings.createNewFile())
			{
				Debug.error(STRINGS[40] + pritaliaSettings.getAbsolutePath());
				return null;
			}
			settings.loadFromFile(pritaliaSettings);
			// The context path is stored after both loads.
			settings.put(STRINGS[43], path);

			return settings;
		}
		catch (Exception ex)
		{
			Debug.error(ex);
		}
		return null;
	}
}

/*
 * Starts and stops the application server together with the web application. On startup, settings
 * are loaded from a directory made for this context, jar lists are read from web resources, and
 * the server is started through ApplicationServerStarter. If a repository factory service is
 * registered, the packaged solutions are then imported from the archive. On shutdown, clients are
 * stopped, the repository is flushed, the server is shut down, logging is stopped and some static
 * fields are cleared. State is shared through the ApplicationServerRegistry singleton and through
 * the directory system property that createAndLoadPritaliaProperties sets, so that method must run
 * before any import method reads the directory.
 */
package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.persistence.AbstractRepository;
import com.pritalia.j2db.persistence.IRemoteRepository;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.IRepositoryFactory;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.IServerInternal;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.server.dataprocessing.ClientProxy;
import com.pritalia.j2db.server.importer.RepositoryImportHandler;
import com.pritalia.j2db.server.importer.VersionInfoReader;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.main.ApplicationServerStarter;
import com.pritalia.j2db.server.main.ClientPluginManager;
import com.pritalia.j2db.server.main.ExtensionBeanManager;
import com.pritalia.j2db.server.support.ConnectionFactory2;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.starter.IServerStarter;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.JarManager;
import com.pritalia.j2db.util.LocalRegistry;
import com.pritalia.j2db.util.SecuritySupport;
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
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;

import org.apache.log4j.LogManager;

/**
 * Only the two listener callbacks are instance methods; everything else is static and keeps no
 * fields, so state travels between steps only through the registry, Settings and system
 * properties.
 */
public class WarClientServletContextListener implements ServletContextListener
{
	/**
	 * Literals are looked up by index in every method; the array has 60 entries and the highest
	 * index read is 59, so a new literal needs a new array slot.
	 */
	private static final String[] STRINGS;

	static
	{
		// encoded literals, decoded once when the class is loaded
		String[] encoded = new String[] {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "" };
		// The decoded copy is filled completely before it is assigned, so the final field is never
		// seen half built.
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++)
		{
			decoded[index] = decode(encoded[index]);
		}
		STRINGS = decoded;
	}

	/**
	 * Each char is XORed with a key picked by its position modulo five, so the keys repeat every
	 * five chars; position 7 gives 7 % 5 = 2 and key 36. Applying the same XOR twice returns the
	 * input.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++)
		{
			int key;
			switch (index % 5)
			{
				case 0 :
					key = 51;
					break;
				case 1 :
					key = 70;
					break;
				case 2 :
					key = 36;
					break;
				case 3 :
					key = 76;
					break;
				default :
					key = 43;
					break;
			}
			chars[index] = (char)(chars[index] ^ key);
		}
		// Interning makes equal literals share one String instance.
		return new String(chars).intern();
	}

	/**
	 * Any startup failure is logged and rethrown unchecked so the container sees the deployment
	 * fail; a missing settings file does not reach this catch, because startAppServer just returns
	 * in that case.
	 */
	public void contextInitialized(ServletContextEvent servletContextEvent)
	{
		try
		{
			startAppServer(servletContextEvent.getServletContext());

		}
		catch (Exception e)
		{
			Debug.error(e);
			throw new RuntimeException(STRINGS[6], e);
		}
	}

	/**
	 * @see javax.servlet.ServletContextListener#contextDestroyed(javax.servlet.ServletContextEvent)
	 */
	public void contextDestroyed(ServletContextEvent servletContextEvent)
	{
		try
		{
			// shutdown all clients
			ClientProxy[] clients = ((ApplicationServer)ApplicationServerRegistry.get()).getClientHost().getClients().values().toArray(new ClientProxy[0]);
			// Looping over a copied array means the loop does not depend on the live client map
			// staying unchanged; an exception from one client skips every client after it.
			for (ClientProxy element : clients)
			{
				element.shutDown();
			}
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		// wait before shutting down the application server
		try
		{
			// A fixed pause of 2000 ms, meaning two seconds; an interruption is only logged.
			Thread.sleep(2000);
		}
		catch (InterruptedException e1)
		{
			Debug.error(e1);
		}

		try
		{
			// The repository is flushed and its UUID map cleared while the server is still
			// running; the registry is cleared only after shutDown has returned.
			IRepository repository = ((IServerInternal)((ApplicationServer)ApplicationServerRegistry.get()).getServerManager().getRepositoryServer()).getRepository();
			((AbstractRepository)repository).flush();
			((AbstractRepository)repository).clearUUIDMap();
			ApplicationServerRegistry.get().shutDown();
			ApplicationServerRegistry.clear();
		}
		catch (Exception e)
		{
			Debug.error(e);
		}

		// shut down logging
		LogManager.shutdown();
		// clear cached static fields
		Class< ? > clazz;
		// Each static field named by a STRINGS entry is set to null by reflection; a failure in
		// this block skips only the rest of this block, and the next block still runs.
		try
		{
			clazz = Class.forName(STRINGS[30]);
			Field firstField = clazz.getDeclaredField(STRINGS[29]);
			firstField.setAccessible(true);
			firstField.set(null, null);
			Field secondField = clazz.getDeclaredField(STRINGS[33]);
			secondField.setAccessible(true);
			secondField.set(null, null);

			Field httpsField = HttpsURLConnection.class.getDeclaredField(STRINGS[34]);
			httpsField.setAccessible(true);
			httpsField.set(null, null);
		}
		catch (ClassNotFoundException e)
		{
			Debug.log(e);
		}
		catch (NoSuchFieldException e)
		{
			Debug.log(e);
		}
		catch (SecurityException e)
		{
			Debug.log(e);
		}
		catch (IllegalArgumentException e)
		{
			Debug.log(e);
		}
		catch (IllegalAccessException e)
		{
			Debug.log(e);
		}
		try
		{
			// This block is independent of the one above, so a missing class or field there does
			// not prevent this one.
			clazz = Class.forName(STRINGS[31]);
			Field firstField = clazz.getDeclaredField(STRINGS[32]);
			firstField.setAccessible(true);
			firstField.set(null, null);
		}
		catch (ClassNotFoundException e)
		{
			Debug.log(e);
		}
		catch (NoSuchFieldException e)
		{
			Debug.log(e);
		}
		catch (SecurityException e)
		{
			Debug.log(e);
		}
		catch (IllegalArgumentException e)
		{
			Debug.log(e);
		}
		catch (IllegalAccessException e)
		{
			Debug.log(e);
		}

		try
		{
			CertificateFactory cf = CertificateFactory.getInstance(STRINGS[35]);
			cf.generateCertificate(null);
		}
		catch (CertificateException ce)
		{
			Debug.log(ce);
		}

		System.gc();
	}

	/**
	 * Startup order matters: settings, SSL, jar lists, registry, managers, starter setup, then the
	 * RMI server and start, and only then the solution import. Every exception is wrapped in a
	 * ServletException.
	 */
	public static void startAppServer(ServletContext context) throws ServletException
	{
		try
		{
			Settings settings = null;
			// The base directory comes from the property STRINGS[14] when it is set, otherwise
			// from STRINGS[9]; both branches return without an exception when settings are null,
			// so the server is simply not started.
			if (System.getProperty(STRINGS[14]) != null)
			{
				settings = createAndLoadPritaliaProperties(context, System.getProperty(STRINGS[14]));
				if (settings == null)
				{
					String message = STRINGS[18] + System.getProperty(STRINGS[14]) + STRINGS[22] + STRINGS[27];
					System.err.println(message);
					Debug.error(message);
					return;
				}
			}
			else
			{
				settings = createAndLoadPritaliaProperties(context, System.getProperty(STRINGS[9]));
				if (settings == null)
				{
					String message = STRINGS[13] + System.getProperty(STRINGS[9]) + STRINGS[22] + STRINGS[23];
					System.err.println(message);
					Debug.error(message);
					return;
				}
			}
			try
			{
				// settings is never null here because both null cases returned; SSL setup errors
				// are logged and startup continues.
				if (settings != null) SecuritySupport.getSSLContext(settings.getAsProperties());
			}
			catch (Exception ex)
			{
				Debug.log(ex);
			}
			System.setProperty(STRINGS[17], STRINGS[11]);

			// read the library list
			List<JarManager.ExtensionResource> rootList = new ArrayList<JarManager.ExtensionResource>();
			List<JarManager.ExtensionResource> libraryList = new ArrayList<JarManager.ExtensionResource>();
			InputStream is = context.getResourceAsStream(STRINGS[19]);
			try
			{
				Properties libs = new Properties();
				libs.load(is);
				Iterator<Map.Entry<Object, Object>> it = libs.entrySet().iterator();
				while (it.hasNext())
				{
					Map.Entry<Object, Object> propEntry = it.next();
					String libName = (String)propEntry.getKey();
					String libValue = (String)propEntry.getValue();
					// A value with no colon makes indexOf return -1, substring throws, and startup
					// fails through the outer catch.
					Long libLastModified = Long.valueOf(libValue.substring(0, libValue.indexOf(':')));
					URL url = context.getResource(STRINGS[15] + libName);
					if (libName.indexOf('/') == -1)
					{
						rootList.add(new JarManager.ExtensionResource(url, libName, libLastModified.longValue()));
					}
					else
					{
						libraryList.add(new JarManager.ExtensionResource(url, libName, libLastModified.longValue()));
					}
				}
			}
			finally
			{
				// Closing in finally releases the stream even when a malformed entry aborts the
				// loop.
				is.close();
			}

			// read the bean list
			List<JarManager.ExtensionResource> beanList = new ArrayList<JarManager.ExtensionResource>();
			is = context.getResourceAsStream(STRINGS[8]);
			try
			{
				Properties libs = new Properties();
				libs.load(is);
				Iterator<Map.Entry<Object, Object>> it = libs.entrySet().iterator();
				while (it.hasNext())
				{
					Map.Entry<Object, Object> propEntry = it.next();
					String libName = (String)propEntry.getKey();
					String libValue = (String)propEntry.getValue();
					Long libLastModified = Long.valueOf(libValue.substring(0, libValue.indexOf(':')));
					URL url = context.getResource(STRINGS[20] + libName);
					beanList.add(new JarManager.ExtensionResource(url, libName, libLastModified.longValue()));
				}
			}
			finally
			{
				is.close();
			}

			// read the appusers list
			List<JarManager.ExtensionResource> appuserList = new ArrayList<JarManager.ExtensionResource>();
			is = context.getResourceAsStream(STRINGS[25]);
			try
			{
				Properties appusers = new Properties();
				appusers.load(is);
				Iterator<Map.Entry<Object, Object>> it = appusers.entrySet().iterator();
				while (it.hasNext())
				{
					Map.Entry<Object, Object> propEntry = it.next();
					String appuserName = (String)propEntry.getKey();
					String appuserValue = (String)propEntry.getValue();
					Long appuserLastModified = Long.valueOf(appuserValue.substring(0, appuserValue.indexOf(':')));
					URL url = context.getResource(STRINGS[12] + appuserName);
					appuserList.add(new JarManager.ExtensionResource(url, appuserName, appuserLastModified.longValue()));
				}
			}
			finally
			{
				is.close();
			}


			// The local registry must be installed before the starter is built, because the
			// starter receives it through getServiceRegistry.
			ApplicationServerRegistry.setServiceRegistry(new LocalRegistry());

			// Both managers are given this class's own class loader together with the lists read
			// above.
			ClientPluginManager pluginManager = new ClientPluginManager(rootList, libraryList, WarClientServletContextListener.class.getClassLoader());
			ExtensionBeanManager beanManager = new com.pritalia.j2db.server.main.ExtensionBeanManager(WarClientServletContextListener.class.getClassLoader(),
				beanList);

			// init runs after setAppServerStartup and before the factories and managers are
			// attached; startRMIServer and start come last, once everything is set.
			IServerStarter s = new ApplicationServerStarter(settings, ApplicationServerRegistry.getServiceRegistry());
			s.setAppServerStartup(true);
			s.init();
			s.setWebClientSessionFactory(new WebClientSessionFactory());
			s.setUserManagerFactory(new UserManagerFactory());
			s.setPluginManager(pluginManager);
			s.setBeanManager(beanManager);
			s.setResourceContext(new ResourceContext(context));
			System.setProperty(STRINGS[10], STRINGS[11]);
			Properties deployProperties = getProperties(context);
			if (deployProperties != null)
			{
				// During start only, STRINGS[21] takes the deploy value of STRINGS[16], defaulting
				// to STRINGS[26]; afterwards it is reset to STRINGS[26] even when no deploy
				// properties exist.
				System.setProperty(STRINGS[21], deployProperties.getProperty(STRINGS[16], STRINGS[26]));
			}
			s.startRMIServer();
			s.start();
			// reset the property after the start
			System.setProperty(STRINGS[21], STRINGS[26]);

			// The import runs only when startup registered an IRepositoryFactory service.
			if (ApplicationServerRegistry.getServiceRegistry().getService(IRepositoryFactory.class) != null)
			{
				// import the active solution
				doActiveSolutionImport(context);
			}
		}
		catch (Exception e)
		{
			throw new ServletException(STRINGS[24], e);
		}
	}

	/**
	 * Deploy type 0 stops here. Type 2, meaning a newer jar was copied, first binds the hook
	 * solutions under STRINGS[51] and runs the database import with them. The main solution and
	 * the hooks under STRINGS[50] are then bound, and those hooks replace the earlier ones for the
	 * security import.
	 */
	public static void doActiveSolutionImport(ServletContext context) throws MalformedURLException, IOException, RepositoryException
	{
		int deployType = getDeployType(context);
		if (deployType == 0) return;

		Solution[] extraSolutions = null;

		if (deployType == 2)
		{
			extraSolutions = bindHookSolutionsRepository(context, STRINGS[51]);
			importDatabaseInformation(context, extraSolutions);
		}

		// bind the active solution
		bindSolutionRepository(context);

		extraSolutions = bindHookSolutionsRepository(context, STRINGS[50]);

		importSecurityInformation(context, deployType, extraSolutions);
	}


	// returns 0 when there is nothing to import or the copy failed, 1 when the local jar is up to date, 2 when a newer jar was copied
	private static int getDeployType(ServletContext context) throws MalformedURLException
	{
		URL url = context.getResource(STRINGS[53]);
		if (url == null)
		{
			return 0;
		}
		// The directory comes from the property set by createAndLoadPritaliaProperties, so this
		// needs startup to have run first.
		String directory = System.getProperty(STRINGS[3]);
		File jarFile = new File(directory, STRINGS[0]);
		int deployType = 1;
		InputStream is = null;
		FileOutputStream fos = null;
		try
		{
			URLConnection connection = url.openConnection();
			// The jar is copied when no local file exists or the local file is older: local 100
			// against remote 200 copies it and gives 2, while equal times keep 1.
			if (!jarFile.exists() || jarFile.lastModified() < connection.getLastModified())
			{
				is = connection.getInputStream();
				fos = new FileOutputStream(jarFile);
				Utils.streamCopy(is, fos);

				deployType = 2;
			}
		}
		catch (Exception e)
		{
			Debug.error(e);
			// Any error during the check or the copy gives 0, so doActiveSolutionImport imports
			// nothing.
			deployType = 0;
		}
		finally
		{
			// Both streams are closed quietly, so a close error cannot replace the returned type.
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (Exception e)
				{
				}
			}
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		return deployType;
	}

	/**
	 * Needs the deploy properties and the jar copied by getDeployType. Its version info and the
	 * serialized ImportInfo file STRINGS[5] in the same directory drive the security import. Every
	 * exception inside is logged with STRINGS[2] and swallowed.
	 */
	private static void importSecurityInformation(ServletContext context, int deployType, Solution[] extraSolutions) throws RepositoryException
	{
		Properties deployProperties = getProperties(context);
		if (deployProperties == null)
		{
			Debug.error(STRINGS[1]);
			return;
		}
		try
		{
			ServletImportUserChannel userChannel = getUserChannel(deployProperties);

			String directory = System.getProperty(STRINGS[3]);
			final File jarFile = new File(directory, STRINGS[0]);

			VersionInfo versionInfo = VersionInfoReader.readVersionInfo(new JarFile(jarFile, true));

			RepositoryImportHandler importHandler = new RepositoryImportHandler(versionInfo, ((ApplicationServer)ApplicationServerRegistry.get()).getDataServer(),
				((ApplicationServer)ApplicationServerRegistry.get()).getClientId(), userChannel,
				(ConnectionFactory2)((ApplicationServer)ApplicationServerRegistry.get()).getLocalRepository(), extraSolutions);

			File infoFile = new File(directory, STRINGS[5]);

			if (infoFile.exists())
			{
				FileInputStream fis = null;
				ObjectInputStream ois = null;

				fis = new FileInputStream(infoFile);
				ois = new ObjectInputStream(fis);
				// The file holds one serialized ImportInfo; each root object not marked skip gets
				// its security info imported.
				ImportInfo importInfo = (ImportInfo)ois.readObject();
				ois.close();
				fis.close();

				for (RootObjectImportInfo element : importInfo.rootObjectInfoSet)
				{
					if (!element.skip)
					{
						importHandler.importSecurityInfo(importInfo, element);
					}
				}
			}
			else
			{
				Debug.error(STRINGS[4]);
			}

			// Post-import steps run only when a newer jar was copied on this start.
			if (deployType == 2)
			{
				importHandler.executePostImport();
			}
		}
		catch (Exception ex)
		{
			Debug.error(STRINGS[2], ex);
		}
	}

	/**
	 * Does nothing without deploy properties. The import runs from the copied jar with a fresh
	 * RepositoryImportHandler and the flag false. Only RepositoryException is caught; other
	 * runtime errors propagate to doActiveSolutionImport.
	 */
	private static void importDatabaseInformation(ServletContext context, Solution[] extraSolutions) throws MalformedURLException
	{
		Properties deployProperties = getProperties(context);
		if (deployProperties != null)
		{
			String directory = System.getProperty(STRINGS[3]);
			final File jarFile = new File(directory, STRINGS[0]);

			ServletImportUserChannel userChannel = getUserChannel(deployProperties);

			// The whole deploy property set is written at warn level before the import, and
			// STRINGS[49] after it.
			Debug.warn(STRINGS[48] + deployProperties);
			try
			{
				IXMLImportEngine importEngine = ((ApplicationServer)ApplicationServerRegistry.get()).createXMLImportEngine(jarFile,
					(ConnectionFactory2)((ApplicationServer)ApplicationServerRegistry.get()).getLocalRepository(),
					((ApplicationServer)ApplicationServerRegistry.get()).getDataServer(),
					((ApplicationServer)ApplicationServerRegistry.get()).getClientId(), userChannel);

				importEngine.importFromJarFile(
					new RepositoryImportHandler(importEngine.getVersionInfo(), ((ApplicationServer)ApplicationServerRegistry.get()).getDataServer(),
						((ApplicationServer)ApplicationServerRegistry.get()).getClientId(), userChannel,
						(ConnectionFactory2)((ApplicationServer)ApplicationServerRegistry.get()).getLocalRepository(), extraSolutions), false);

			}
			catch (RepositoryException e)
			{
				Debug.error(e);
			}
			Debug.warn(STRINGS[49]);
		}
	}

	/**
	 * Returns null only when resource STRINGS[47] is missing. If reading fails after the
	 * Properties object exists, the object is returned partly filled or empty rather than null.
	 * The reader uses the platform default charset, and every call reads the file again.
	 */
	private static Properties getProperties(ServletContext context)
	{
		InputStreamReader reader = null;
		Properties deployProperties = null;
		try
		{
			URL deployFile = context.getResource(STRINGS[47]);
			if (deployFile != null)
			{
				deployProperties = new Properties();
				reader = new InputStreamReader((deployFile.openStream()));
				deployProperties.load(reader);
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
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (Exception e)
				{
					Debug.error(e);
				}
			}
		}
		return deployProperties;
	}

	/**
	 * Boolean.parseBoolean is true only for "true" in any case, so a misspelt value counts as
	 * false. The shared data option defaults to 1, and a non-numeric value throws
	 * NumberFormatException.
	 */
	private static ServletImportUserChannel getUserChannel(Properties deployProperties)
	{

		boolean reactivate_solution = Boolean.parseBoolean(deployProperties.getProperty(STRINGS[44],
			STRINGS[26]));
		boolean import_database = Boolean.parseBoolean(deployProperties.getProperty(STRINGS[37],
			STRINGS[26]));
		boolean remove_all_styles_and_templates = Boolean.parseBoolean(deployProperties.getProperty(
			STRINGS[45], STRINGS[26]));
		boolean import_active_solution_as_module = Boolean.parseBoolean(deployProperties.getProperty(
			STRINGS[39], STRINGS[26]));
		boolean import_active_solution_as_module_and_override = Boolean.parseBoolean(deployProperties.getProperty(
			STRINGS[40], STRINGS[11]));
		int shared_data_import_option = Integer.parseInt(deployProperties.getProperty(STRINGS[42],
			Integer.toString(1)));
		boolean register_only_resource_modules = Boolean.parseBoolean(deployProperties.getProperty(STRINGS[41],
			STRINGS[26]));
		boolean only_use_installed_modules = Boolean.parseBoolean(deployProperties.getProperty(STRINGS[46],
			STRINGS[26]));
		boolean import_obj = Boolean.parseBoolean(deployProperties.getProperty(STRINGS[36],
			STRINGS[26]));
		boolean import_smc = Boolean.parseBoolean(deployProperties.getProperty(STRINGS[38],
			STRINGS[26]));

		// The arguments are positional booleans, so their order must match UserChannelImpl's
		// parameters; a swap would not be caught by the compiler. Channel output goes to an
		// in-memory writer that nothing here reads.
		ServletImportUserChannel userChannel = new UserChannelImpl(new PrintWriter(new CharArrayWriter()), false, remove_all_styles_and_templates, false,
			false, false, false, reactivate_solution, import_database, only_use_installed_modules, true, true, true, import_active_solution_as_module,
			shared_data_import_option, register_only_resource_modules, import_active_solution_as_module_and_override, false,
			import_obj, import_smc);
		userChannel.setImporterUsername(STRINGS[43]);
		return userChannel;
	}

	public static void bindSolutionRepository(ServletContext context) throws IOException
	{
		// The main solution is read from resource path STRINGS[28].
		bindSolutionRepository(context, STRINGS[28]);
	}

	private static Solution[] bindHookSolutionsRepository(ServletContext context, String resourcesPath) throws IOException
	{
		List<Solution> importedSolutions = new ArrayList<Solution>();
		// getResourcePaths returns null when no resource starts with the path, so nothing is bound
		// and an empty array is returned; the result is never null.
		Set<String> paths = context.getResourcePaths(STRINGS[52] + resourcesPath);
		if (paths != null)
		{
			for (String path : paths)
			{
				// Only each file's main solution is collected; the extra solutions bound inside
				// the call are not returned.
				Solution sol = bindSolutionRepository(context, path);
				if (sol != null) importedSolutions.add(sol);
			}
		}
		return importedSolutions.toArray(new Solution[importedSolutions.size()]);
	}

	/**
	 * Each resource is a gzip stream holding a serialized Solution, an int count and, when the
	 * count is positive, a Solution array. A missing resource returns null and leaves the
	 * repository untouched. If reading fails after the first object, for example at readInt, the
	 * solution is still bound but without extras.
	 */
	private static Solution bindSolutionRepository(ServletContext context, String path) throws IOException
	{
		Solution solution = null;
		Solution[] extraSolutions = null;
		ObjectInputStream ois = null;
		InputStream is = context.getResourceAsStream(path);
		if (is != null)
		{
			try
			{
				BufferedInputStream bis = new BufferedInputStream(is);
				GZIPInputStream gzis = new GZIPInputStream(bis);
				ois = new ObjectInputStream(gzis);
				solution = (Solution)ois.readObject();
				int hookCount = ois.readInt();
				if (hookCount > 0)
				{
					extraSolutions = (Solution[])ois.readObject();
				}
			}
			catch (IOException e)
			{
				Debug.error(STRINGS[7] + path, e);
			}
			catch (Exception e)
			{
				Debug.error(STRINGS[7] + path, e);
			}
			finally
			{
				// Closing the object stream also closes the gzip, buffered and resource streams it
				// wraps.
				if (ois != null) ois.close();
			}
			try
			{
				IRemoteRepository repository = (IRemoteRepository)((IServerInternal)((ApplicationServer)ApplicationServerRegistry.get()).getServerManager().getRepositoryServer()).getRepository();
				if (solution != null)
				{
					// An active root object with the same name is removed before the new one is
					// cached, so the name stays unique in the repository cache.
					IRootObject existingSolution = repository.getActiveRootObject(solution.getName(), 43);
					if (existingSolution != null)
					{
						((AbstractRepository)repository).removeRootObject(existingSolution.getID());
					}
					((AbstractRepository)repository).cacheRootObject(solution);
					solution.setRepository(repository);

					// Extra solutions are bound only when the main solution was read, and each
					// replaces any same-named entry in the same way.
					if (extraSolutions != null)
					{
						for (Solution extraSolution : extraSolutions)
						{
							existingSolution = repository.getActiveRootObject(extraSolution.getName(), 43);
							if (existingSolution != null)
							{
								((AbstractRepository)repository).removeRootObject(existingSolution.getID());
							}
							((AbstractRepository)repository).cacheRootObject(extraSolution);
							extraSolution.setRepository(repository);
						}
					}
				}
			}
			catch (RepositoryException e)
			{
				Debug.error(e);
			}
		}
		return solution;
	}

	/**
	 * Builds the directory base/STRINGS[55]+contextPath and publishes its absolute path as the
	 * system property STRINGS[3]. The Settings singleton is filled from web resource STRINGS[56],
	 * then from file STRINGS[54] in that directory, created empty when missing. Returns null when
	 * the file can't be created or on any exception.
	 */
	private static Settings createAndLoadPritaliaProperties(ServletContext context, String pritaliaProperties)
	{
		try
		{
			String contextPath = context.getContextPath();
			if (contextPath == null)
			{
				// root context
				contextPath = "";
			}
			// create the directory
			File pritaliaDirectory = new File(pritaliaProperties, STRINGS[55] + contextPath);
			if (!pritaliaDirectory.exists())
			{
				pritaliaDirectory.mkdirs();
			}
			System.setProperty(STRINGS[3], pritaliaDirectory.getAbsolutePath());

			Settings settings = Settings.getInstance();
			settings.put(STRINGS[57], pritaliaDirectory.getAbsolutePath());

			// load settings from the web application resource
			settings.loadFromURL(context.getResource(STRINGS[56]));

			File pritaliaProps = new File(pritaliaDirectory, STRINGS[54]);
			if (!pritaliaProps.exists())
			{
				if (!pritaliaProps.createNewFile())
				{
					String message = STRINGS[58] + pritaliaProps.getAbsolutePath();
					System.err.println(message);
					Debug.error(message);
					return null;
				}

			}
			settings.loadFromFile(pritaliaProps);

			// The context path is put last, after both loads.
			settings.put(STRINGS[59], contextPath);

			return settings;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Debug.error(e);
		}
		return null;
	}

}

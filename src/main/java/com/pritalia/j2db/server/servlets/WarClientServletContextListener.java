/*
 * Starts and stops an application server embedded in a web application, driven by the servlet
 * container's context lifecycle. On startup it loads settings from a per-context directory, reads
 * three CRC-tagged extension lists from web resources, builds plugin and bean managers, and starts
 * the server through an IServerStarter. It then compares a bundled solution archive with a local
 * copy to choose a deploy type, which decides whether database information is imported before
 * serialized solutions are bound into the repository and security information is applied. On
 * shutdown it stops clients, flushes the repository, stops the server and resets several static
 * fields. Every literal string used comes from the lookupStrings table, filled once by the static
 * initializer.
 */
package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.persistence.AbstractRepository;
import com.pritalia.j2db.persistence.IRemoteRepository;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.IServerInternal;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.server.dataprocessing.ClientProxy;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.main.ApplicationServerStarter;
import com.pritalia.j2db.server.main.ClientPluginManager;
import com.pritalia.j2db.server.main.ExtensionBeanManager;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.starter.IServerStarter;
import com.pritalia.j2db.server.transaction.CompactingRepository;
import com.pritalia.j2db.server.xmlimport.VersionInfoReader;
import com.pritalia.j2db.server.xmlimport.SolutionImporter;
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
 * Registered as a ServletContextListener; all state lives in static registries and system
 * properties, not in instance fields.
 */
public class WarClientServletContextListener implements ServletContextListener
{
	/**
	 * Any startup exception, including the ServletException thrown by startAppServer, is logged
	 * and swallowed, so the container never sees a startup failure from this listener.
	 */
	public void contextInitialized(ServletContextEvent e)
	{
		try
		{
			startAppServer(e.getServletContext());
		}
		catch (Exception ex)
		{
			Debug.error(ex);
		}
	}

	/**
	 * Each teardown stage has its own try block, so a failure in one stage is logged and the later
	 * stages still run.
	 */
	public void contextDestroyed(ServletContextEvent e)
	{
		try
		{
			Iterator<ClientProxy> it;
			// Clients are shut down first, before the repository they use is flushed and the
			// server is stopped.
			for (it = ((ApplicationServer)ApplicationServerRegistry.get()).getClientHost().getClients().values().iterator(); it.hasNext();)
			{
				ClientProxy cp = it.next();
				cp.shutDown();
			}
		}
		catch (Exception ex)
		{
			Debug.error(ex);
		}

		try
		{
			// Waits two seconds between stopping the clients and flushing the repository; an
			// interrupt only ends the wait early.
			Thread.sleep(2000);
		}
		catch (InterruptedException ex)
		{
			Debug.error(ex);
		}

		try
		{
			// The repository is flushed and its UUID map cleared before the server itself shuts
			// down, while the registry still returns the server.
			IServerInternal serverInterval = (IServerInternal)((ApplicationServer)ApplicationServerRegistry.get()).getServerManager().getRepositoryServer();
			IRepository repository = serverInterval.getRepository();
			((AbstractRepository)repository).flush();
			((AbstractRepository)repository).clearUUIDMap();
			// After shutDown the registry is cleared, so a later ApplicationServerRegistry.get()
			// no longer returns this server.
			ApplicationServerRegistry.get().shutDown();
			ApplicationServerRegistry.clear();
		}
		catch (Exception ex)
		{
			Debug.error(ex);
		}

		// Logging is shut down here, so the later stages can still log but after this point output
		// depends on log4j's state.
		LogManager.shutdown();

		try
		{
			// Loads a class by name from the table and sets two of its static fields to null;
			// setAccessible is needed because the fields need not be public.
			Class reflectedClass = Class.forName(lookupStrings[31]); //$NON-NLS-1$
			Field firstField = reflectedClass.getDeclaredField(lookupStrings[27]); //$NON-NLS-1$
			firstField.setAccessible(true);
			firstField.set(null, null);
			Field secondField = reflectedClass.getDeclaredField(lookupStrings[29]); //$NON-NLS-1$
			secondField.setAccessible(true);
			secondField.set(null, null);

			// Sets a static field of HttpsURLConnection, named by a table entry, to null in the
			// same try block, so it is skipped if the earlier reflection fails.
			Field httpsField = HttpsURLConnection.class.getDeclaredField(lookupStrings[28]); //$NON-NLS-1$
			httpsField.setAccessible(true);
			httpsField.set(null, null);
		}
		catch (ClassNotFoundException cnfe)
		{
			Debug.log(cnfe);
		}
		catch (NoSuchFieldException nsfe)
		{
			Debug.log(nsfe);
		}
		catch (SecurityException se)
		{
			Debug.log(se);
		}
		catch (IllegalArgumentException iae)
		{
			Debug.log(iae);
		}
		catch (IllegalAccessException iae)
		{
			Debug.log(iae);
		}

		try
		{
			// A second, separate reflective reset, so it still runs when the previous block fails
			// on a missing class or field.
			Field staticField = Class.forName(lookupStrings[26]).getDeclaredField(lookupStrings[25]); //$NON-NLS-1$
			staticField.setAccessible(true);
			staticField.set(null, null);
		}
		catch (ClassNotFoundException cnfe)
		{
			Debug.log(cnfe);
		}
		catch (NoSuchFieldException nsfe)
		{
			Debug.log(nsfe);
		}
		catch (SecurityException se)
		{
			Debug.log(se);
		}
		catch (IllegalArgumentException iae)
		{
			Debug.log(iae);
		}
		catch (IllegalAccessException iae)
		{
			Debug.log(iae);
		}

		try
		{
			// A CertificateException from creating the factory or from this call is logged and
			// teardown continues to the final collection.
			CertificateFactory cf = CertificateFactory.getInstance(lookupStrings[30]);
			cf.generateCertificate(null);
		}
		catch (CertificateException ce)
		{
			Debug.log(ce);
		}

		// Requests a garbage collection as the last teardown step, after all references above have
		// been released.
		System.gc();
	}

	// initialize Pritalia app server
	public static void startAppServer(ServletContext servletContext) throws ServletException
	{
		try
		{
			// load the Pritalia properties
			Settings settings;
			// A system property, when set, names the base directory for the settings; otherwise a
			// second system property is used, and either path returns early without starting the
			// server if settings cannot be created.
			if (System.getProperty(lookupStrings[44]) != null)
			{
				// createAndLoadPritaliaProperties also sets the system property that later names
				// the directory holding the local solution and export-info files, so it must run
				// before getDeployType and the imports.
				settings = createAndLoadPritaliaProperties(servletContext, System.getProperty(lookupStrings[44]));
				if (settings == null)
				{
					Debug.error(lookupStrings[53] + System.getProperty(lookupStrings[44]) + lookupStrings[42] + lookupStrings[52]); //$NON-NLS-1$
					return;
				}
			}
			else
			{
				settings = createAndLoadPritaliaProperties(servletContext, System.getProperty(lookupStrings[49]));
				if (settings == null)
				{
					Debug.error(lookupStrings[37] + System.getProperty(lookupStrings[49]) + lookupStrings[42] + lookupStrings[56]); //$NON-NLS-1$
					return;
				}
			}

			try
			{
				if (settings != null)
				{
					// Builds the SSL context from the settings; a failure is logged only, so
					// startup continues without it.
					SecuritySupport.getSSLContext(settings.getAsProperties());
				}
			}
			catch (Exception ex)
			{
				Debug.log(ex);
			}

			System.setProperty(lookupStrings[46], lookupStrings[20]);

			// load list of Pritalia extensions
			List<JarManager.ExtensionResource> serverExtensionResources = new ArrayList<JarManager.ExtensionResource>();
			List<JarManager.ExtensionResource> clientExtensionResources = new ArrayList<JarManager.ExtensionResource>();

			// Each entry maps an extension name to a value whose part before the first colon is a
			// CRC; for example the value 12345:x gives index 5 and CRC 12345, while a value with
			// no colon makes substring throw, which aborts startup with the ServletException
			// below.
			InputStream extensionsList = servletContext.getResourceAsStream(lookupStrings[39]); 
			try
			{
				Properties ext_crc = new Properties();
				ext_crc.load(extensionsList);
				Iterator<Map.Entry<Object, Object>> it = ext_crc.entrySet().iterator();
				while (it.hasNext())
				{
					Map.Entry<Object, Object> entry = it.next();

					final String extensionName = (String)entry.getKey();
					final String crc_val = (String)entry.getValue();
					int index = crc_val.indexOf(':');
					final Long CRC = Long.valueOf(crc_val.substring(0, index));

					String extensionFileName = lookupStrings[54] + extensionName;
					final URL url = servletContext.getResource(extensionFileName);

					// Names without a slash go to the server extension list and names with a slash
					// to the client list; for example lib.jar is a server entry and sub/lib.jar a
					// client entry.
					if (extensionName.indexOf('/') == -1)
					{
						serverExtensionResources.add(new JarManager.ExtensionResource(url, extensionName, CRC.longValue()));
					}
					else
					{
						clientExtensionResources.add(new JarManager.ExtensionResource(url, extensionName, CRC.longValue()));
					}
				}
			}
			finally
			{
				extensionsList.close();
			}
			
			// load list of bean extensions
			List<JarManager.ExtensionResource> beanExtensionResources = new ArrayList<JarManager.ExtensionResource>();

			// Same format as the extension list, but every entry becomes a bean resource under its
			// own path prefix.
			InputStream beansList = servletContext.getResourceAsStream(lookupStrings[48]); 
			try
			{
				Properties ext_crc = new Properties();
				ext_crc.load(beansList);
				Iterator<Map.Entry<Object, Object>> it = ext_crc.entrySet().iterator();
				while (it.hasNext())
				{
					Map.Entry<Object, Object> entry = it.next();

					final String extensionName = (String)entry.getKey();
					final String crc_val = (String)entry.getValue();
					int index = crc_val.indexOf(':');
					final Long CRC = Long.valueOf(crc_val.substring(0, index));

					String extensionFileName = lookupStrings[50] + extensionName;
					final URL url = servletContext.getResource(extensionFileName);

					beanExtensionResources.add(new JarManager.ExtensionResource(url, extensionName, CRC.longValue()));
				}
			}
			finally
			{
				beansList.close();
			}
			
			// load a third list of extension resources
			List<JarManager.ExtensionResource> plugins = new ArrayList<JarManager.ExtensionResource>();

			// Read with the same name-to-CRC format and path prefix scheme as the two lists above.
			InputStream pluginsList = servletContext.getResourceAsStream(lookupStrings[45]); 
			try
			{
				Properties ext_crc = new Properties();
				ext_crc.load(pluginsList);
				Iterator<Map.Entry<Object, Object>> it = ext_crc.entrySet().iterator();
				while (it.hasNext())
				{
					Map.Entry<Object, Object> entry = it.next();

					final String extensionName = (String)entry.getKey();
					final String crc_val = (String)entry.getValue();
					int index = crc_val.indexOf(':');
					final Long CRC = Long.valueOf(crc_val.substring(0, index));

					String extensionFileName = lookupStrings[40] + extensionName;
					final URL url = servletContext.getResource(extensionFileName);

					plugins.add(new JarManager.ExtensionResource(url, extensionName, CRC.longValue()));
				}
			}
			finally
			{
				pluginsList.close();
			}

			// The registry must be installed before the starter is built, because the starter
			// receives it from ApplicationServerRegistry.getServiceRegistry().
			LocalRegistry localRegistry = new LocalRegistry();
			ApplicationServerRegistry.setServiceRegistry(localRegistry);

			// Both managers load from this listener's class loader, which in a web application is
			// the context's class loader.
			final ClientPluginManager pluginManager = new ClientPluginManager(serverExtensionResources, clientExtensionResources, WarClientServletContextListener.class.getClassLoader());
			ExtensionBeanManager beanManager = new ExtensionBeanManager(WarClientServletContextListener.class.getClassLoader(), beanExtensionResources);
			
			IServerStarter serverStarter = new ApplicationServerStarter(settings, ApplicationServerRegistry.getServiceRegistry());
			serverStarter.setAppServerStartup(true);
			// setAppServerStartup is called before init(), and all collaborators are set after
			// init() but before start().
			serverStarter.init();
			serverStarter.setWebClientSessionFactory(new WebClientSessionFactory());
			serverStarter.setUserManagerFactory(new UserManagerFactory());
			serverStarter.setPluginManager(pluginManager);
			serverStarter.setBeanManager(beanManager);
			serverStarter.setResourceContext(new ServletContextResources(servletContext));

			// When a properties resource exists, a system property takes its value during start()
			// from that resource, defaulting to the same table entry it is reset to right after
			// start, so the override only applies while the server starts.
			System.setProperty(lookupStrings[38], lookupStrings[20]);
			Properties properties = getProperties(servletContext);
			if (properties != null)
			{
				System.setProperty(lookupStrings[51], properties.getProperty(lookupStrings[41], lookupStrings[19]));
			}

			serverStarter.start();
			System.setProperty(lookupStrings[51], lookupStrings[19]);

			// 0 means no bundled solution or a failure, so nothing is imported; 1 means the local
			// copy is current; 2 means the archive was just copied and must be fully imported.
			int deployType = getDeployType(servletContext);
			if (deployType == 0)
			{
				return;
			}

			Solution[] hookSolutions = null;
			// Only a fresh copy triggers the database import, and that import is given the hook
			// solutions bound from its own folder.
			if (deployType == 2)
			{
				hookSolutions = bindHookSolutionsRepository(servletContext, lookupStrings[47]);
				importDatabaseInformation(servletContext, hookSolutions);
			}

			// import solution(s)
			bindSolutionRepository(servletContext);
			// Hook solutions are bound again from a second folder, and these are the ones passed
			// to the security import.
			hookSolutions = bindHookSolutionsRepository(servletContext, lookupStrings[43]);
			importSecurityInformation(servletContext, serverStarter, deployType, hookSolutions);
		}
		catch (Exception e)
		{
			// Any failure during startup is wrapped in a ServletException, which
			// contextInitialized then logs.
			throw new ServletException(lookupStrings[55], e); //$NON-NLS-1$
		}
	}

	/**
	 * Returns 2 after copying the bundled archive when the local file is missing or older than the
	 * resource, 1 when the local copy is current, and 0 when the resource is absent or any step
	 * fails; for example local time 1000 and resource time 2000 copies and returns 2.
	 */
	private static int getDeployType(ServletContext servletContext) throws MalformedURLException
	{
		URL webSolutionURL = servletContext.getResource(lookupStrings[57]);
		if (webSolutionURL == null)
		{
			return 0;
		}

		// The directory comes from the system property set by createAndLoadPritaliaProperties.
		String sevoyPropertiesDirP = System.getProperty(lookupStrings[2]);
		File solutionFile = new File(sevoyPropertiesDirP, lookupStrings[1]);

		InputStream in = null;
		FileOutputStream out = null;
		try
		{
			URLConnection uc = webSolutionURL.openConnection();
			boolean addOrReimport = false;
			// If the connection reports no modification time (0), an existing file is never older,
			// so the result is 1.
			if (!solutionFile.exists())
			{
				addOrReimport = true;
			}
			else if (solutionFile.lastModified() < uc.getLastModified())
			{
				addOrReimport = true;
			}
			if (addOrReimport)
			{
				in = uc.getInputStream();
				out = new FileOutputStream(solutionFile);
				Utils.streamCopy(in, out);
				// The finally block still closes both streams after this return.
				return 2;
			}
			else
			{
				return 1;
			}
		}
		catch (Exception e)
		{
			// Errors from opening or copying are logged and fall through to return 0, which skips
			// all imports.
			Debug.error(e);
		}
		finally
		{
			try
			{
				if (in != null) in.close();
			}
			catch (Exception e)
			{
			}
			try
			{
				if (out != null) out.close();
			}
			catch (Exception e)
			{
			}
		}
		return 0;
	}

	/**
	 * Re-reads the properties resource and does nothing but log when it is absent.
	 */
	private static void importSecurityInformation(ServletContext servletContext, IServerStarter serverStarter, int deployType, Solution[] hookSolutions)
		throws RepositoryException // import the security information
	{
		Properties properties = getProperties(servletContext);
		if (properties != null)
		{
			try
			{
				// The channel's options come from the same properties resource, so database and
				// security imports share one configuration.
				ServletImportUserChannel imc = getUserChannel(properties);
				String sevoyPropertiesDirP = System.getProperty(lookupStrings[2]);
				File solutionFile = new File(sevoyPropertiesDirP, lookupStrings[1]);
				// Reads version information from the local archive written by getDeployType,
				// opened as a verified JarFile.
				VersionInfo versionInfo = VersionInfoReader.readVersionInfo(new JarFile(solutionFile, true));
				SolutionImporter si = new SolutionImporter(versionInfo,
					((ApplicationServer)ApplicationServerRegistry.get()).getDataServer(), ((ApplicationServer)ApplicationServerRegistry.get()).getClientId(),
					imc, (CompactingRepository)((ApplicationServer)ApplicationServerRegistry.get()).getLocalRepository(), hookSolutions);

				// The export-info file is a Java-serialized ImportInfo in the same directory; its
				// root-object entries drive which security information is applied.
				File exportInfoFile = new File(sevoyPropertiesDirP, lookupStrings[35]);
				if (exportInfoFile.exists())
				{
					FileInputStream fis = new FileInputStream(exportInfoFile);
					ObjectInputStream is = new ObjectInputStream(fis);
					ImportInfo importInfo = (ImportInfo)is.readObject();
					is.close();
					fis.close();
					Iterator<RootObjectImportInfo> it = importInfo.rootObjectInfoSet.iterator();
					while (it.hasNext())
					{
						RootObjectImportInfo info = it.next();
						// Entries marked skip get no security import.
						if (!info.skip)
						{
							si.importSecurityInfo(importInfo, info);
						}
					}
				}
				else
				{
					// A missing export-info file is only logged; post-import steps still run below
					// when deployType is 2.
					Debug.error(lookupStrings[33]);
				}
				// Post-import steps run only on a fresh deployment, not when the local copy was
				// already current.
				if (deployType == 2)
				{
					si.executePostImport();
				}
			}
			catch (Exception e)
			{
				// Any failure here is logged and not rethrown, so startup continues.
				Debug.error(lookupStrings[34], e);
			}
		}
		else
			Debug.error(lookupStrings[32]);
	}

	//import database
	private static void importDatabaseInformation(ServletContext servletContext, Solution[] hookSolutions) throws MalformedURLException
	{
		// Runs only when the properties resource exists; otherwise no database import happens and
		// nothing is logged.
		Properties properties = getProperties(servletContext);
		if (properties != null)
		{

			String sevoyPropertiesDirP = System.getProperty(lookupStrings[2]);
			File solutionFile = new File(sevoyPropertiesDirP, lookupStrings[1]);
			ServletImportUserChannel imc = getUserChannel(properties);

			// Logs the full loaded properties before the import starts.
			Debug.warn(lookupStrings[3] + properties);
			try
			{
				// The import engine and the importer share one data server, client id, local
				// repository and user channel taken from the running server.
				IXMLImportEngine ie = ((ApplicationServer)ApplicationServerRegistry.get()).createXMLImportEngine(solutionFile, (CompactingRepository)((ApplicationServer)ApplicationServerRegistry.get()).getLocalRepository(),
					((ApplicationServer)ApplicationServerRegistry.get()).getDataServer(), ((ApplicationServer)ApplicationServerRegistry.get()).getClientId(), imc);
				SolutionImporter si = new SolutionImporter(ie.getVersionInfo(),
					((ApplicationServer)ApplicationServerRegistry.get()).getDataServer(), ((ApplicationServer)ApplicationServerRegistry.get()).getClientId(), imc,
					(CompactingRepository)((ApplicationServer)ApplicationServerRegistry.get()).getLocalRepository(), hookSolutions);
				// Imports from the local jar that getDeployType just copied; the false flag is
				// passed through unchanged.
				ie.importFromJarFile(si, false);
			}
			catch (RepositoryException e)
			{
				// Only RepositoryException is caught; other runtime failures propagate to
				// startAppServer and become its ServletException.
				Debug.error(e);
			}
			Debug.warn(lookupStrings[0]);
		}
	}

	/**
	 * Returns null only when the resource is absent or getResource fails; if reading fails after
	 * that, the error is logged and the possibly partial Properties is returned.
	 */
	private static Properties getProperties(ServletContext servletContext)
	{
		Properties properties = null;
		InputStreamReader isr = null;
		try
		{
			URL propsURL = servletContext.getResource(lookupStrings[4]);
			if (propsURL != null)
			{
				properties = new Properties();
				isr = new InputStreamReader(propsURL.openStream());
				properties.load(isr);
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
			if (isr != null)
			{
				try
				{
					isr.close();
				}
				catch (Exception e)
				{
					Debug.error(e);
				}
			}
		}
		// Each call re-reads the resource, so callers get separate Properties objects.
		return properties;
	}

	/**
	 * Builds the import channel from the properties resource; Boolean.parseBoolean yields true
	 * only for a case-insensitive true, so any other value counts as false.
	 */
	private static ServletImportUserChannel getUserChannel(Properties properties)
	{
		boolean solutionsActive = Boolean.parseBoolean(properties.getProperty(lookupStrings[22], lookupStrings[19]));
		boolean tableActive = Boolean.parseBoolean(properties.getProperty(lookupStrings[16], lookupStrings[19]));
		boolean relationActive = Boolean.parseBoolean(properties.getProperty(lookupStrings[18], lookupStrings[19]));
		boolean viewActive = Boolean.parseBoolean(properties.getProperty(lookupStrings[14], lookupStrings[19]));
		boolean normalDataActive = Boolean.parseBoolean(properties.getProperty(lookupStrings[24], lookupStrings[19]));
		// The data import mode defaults to 1; a non-numeric value makes Integer.parseInt throw
		// NumberFormatException to the caller.
		int dataToImport = Integer.parseInt(properties.getProperty(lookupStrings[17], Integer.toString(1)));
		boolean deleteAllImported = Boolean.parseBoolean(properties.getProperty(lookupStrings[21], lookupStrings[19]));
		// Unlike the other flags, this one defaults to a different table entry.
		boolean allowDataModelChanges = Boolean.parseBoolean(properties.getProperty(lookupStrings[23], lookupStrings[20]));
		boolean sequenceDataActive = Boolean.parseBoolean(properties.getProperty(lookupStrings[13], lookupStrings[19]));
		boolean remToImport = Boolean.parseBoolean(properties.getProperty(lookupStrings[15], lookupStrings[19]));

		// The channel's output writer is an in-memory CharArrayWriter that this method keeps no
		// reference to.
		ServletImportUserChannel imc = new DebugImportUserChannel(new PrintWriter(new CharArrayWriter()), false,
			solutionsActive,
			false,
			false,
			false,
			false,
			tableActive,
			relationActive,
			viewActive,
			true,
			true,
			true,
			normalDataActive,
			dataToImport,
			deleteAllImported,
			allowDataModelChanges,
			false,
			sequenceDataActive,
			remToImport);
		// A fixed importer user name from the table is set on every channel.
		imc.setImporterUsername(lookupStrings[12]);
		return imc;
	}

	/**
	 * Binds the main solution from a fixed resource path and discards the returned Solution.
	 */
	public static void bindSolutionRepository(ServletContext servletContext) throws IOException
	{
		bindSolutionRepository(servletContext, lookupStrings[36]);
	}

	/**
	 * Binds every resource found under a folder prefix and returns the solutions that loaded; an
	 * absent folder yields an empty array, and the order follows the container's resource set.
	 */
	private static Solution[] bindHookSolutionsRepository(ServletContext servletContext, String folderName) throws IOException
	{
		List<Solution> hookSolutions = new ArrayList<Solution>();
		Set lst = servletContext.getResourcePaths(lookupStrings[58] + folderName);//$NON-NLS-1$
		if (lst != null)
		{
			Iterator<String> it = lst.iterator();
			while (it.hasNext())
			{
				Solution solution = bindSolutionRepository(servletContext, it.next());
				if (solution != null) hookSolutions.add(solution);
			}
		}
		// Resources that fail to load return null and are left out, so the array may be shorter
		// than the resource listing.
		return hookSolutions.toArray(new Solution[hookSolutions.size()]);
	}

	/**
	 * Returns the loaded main solution, or null when the resource is absent or reading it fails.
	 */
	private static Solution bindSolutionRepository(ServletContext servletContext, String solutionFile) throws IOException
	{
		Solution pritaliaSolution = null;
		Solution[] modules = null;

		ObjectInputStream ois = null;
		// The resource is a GZIP-compressed Java serialization stream: a Solution, then an int
		// count, then a Solution array only when that count is above zero.
		InputStream resourceAsStream = servletContext.getResourceAsStream(solutionFile);
		if (resourceAsStream != null)
		{
			try
			{
				BufferedInputStream bsis = new BufferedInputStream(resourceAsStream);
				GZIPInputStream gzis = new GZIPInputStream(bsis);
				ois = new ObjectInputStream(gzis);
				pritaliaSolution = (Solution)ois.readObject();
				// If reading the module array fails after the main solution was read, the main
				// solution is still bound below without modules.
				if (ois.readInt() > 0)
				{
					modules = (Solution[])ois.readObject();
				}
			}
			catch (IOException e)
			{
				// Read errors are logged with the resource path and binding is skipped only if no
				// main solution was read.
				Debug.error(lookupStrings[11] + solutionFile, e);
			}
			catch (Exception e)
			{
				Debug.error(lookupStrings[11] + solutionFile, e);
			}
			finally
			{
				if (ois != null)
				{
					ois.close();
				}
			}

			try
			{
				IServerInternal serverInterval = (IServerInternal)((ApplicationServer)ApplicationServerRegistry.get()).getServerManager().getRepositoryServer();
				IRepository repository = serverInterval.getRepository();
				if (pritaliaSolution != null)
				{
					// An active root object with the same name and type code 43 is removed first,
					// so the cache holds the newly read solution in its place.
					IRootObject existingSolution = repository.getActiveRootObject(pritaliaSolution.getName(), 43);
					if (existingSolution != null)
					{
						((AbstractRepository)repository).removeRootObject(existingSolution.getID());
					}
					((AbstractRepository)repository).cacheRootObject(pritaliaSolution);
					// Each cached solution is attached to the repository after caching; modules
					// get the same replace, cache and attach steps.
					pritaliaSolution.setRepository(repository);
					if (modules != null)
					{
						for (Solution module : modules)
						{
							existingSolution = repository.getActiveRootObject(module.getName(), 43);
							if (existingSolution != null)
							{
								((AbstractRepository)repository).removeRootObject(existingSolution.getID());
							}
							((AbstractRepository)repository).cacheRootObject(module);
							module.setRepository(repository);
						}
					}
				}
			}
			catch (RepositoryException e)
			{
				Debug.error(e);
			}
		}
		// The returned solution is already cached in the repository when non-null.
		return pritaliaSolution;
	}

	/**
	 * Creates the per-context settings directory, records it in a system property and in the
	 * settings, loads defaults from a web resource and then a local properties file, and returns
	 * null on any failure.
	 */
	private static Settings createAndLoadPritaliaProperties(ServletContext servletContext, String propertiesTarget)
	{
		try
		{
			String contextPath = servletContext.getContextPath();
			// A null context path adds nothing to the directory name; when propertiesTarget is
			// null, File uses the child name alone, relative to the working directory.
			if (contextPath == null) contextPath = ""; //$NON-NLS-1$
			File target = new File(propertiesTarget, lookupStrings[10] + contextPath);
			if (!target.exists())
			{
				target.mkdirs();
			}
			// getDeployType and both import methods read this system property to find their files.
			System.setProperty(lookupStrings[2], target.getAbsolutePath());
			// Settings is obtained via getInstance, and the directory key is put before any file
			// is loaded.
			Settings settings = Settings.getInstance();
			settings.put(lookupStrings[6], target.getAbsolutePath());
			// Defaults come from a web resource and are loaded before the local file.
			settings.loadFromURL(servletContext.getResource(lookupStrings[7]));
			File propertiesFile = new File(target, lookupStrings[9]);
			// A missing local properties file is created empty so loadFromFile has something to
			// read.
			if (!propertiesFile.exists())
			{
				// try to create empty properties
				if (!propertiesFile.createNewFile())
				{
					// creation failed, print error and don't continue startup
					Debug.error(lookupStrings[5] + propertiesFile.getAbsolutePath());
					// Returning null here makes startAppServer log an error and return without
					// starting the server.
					return null;
				}
			}
			// After the file is loaded, the context path is stored under its own key.
			settings.loadFromFile(propertiesFile);
			settings.put(lookupStrings[8], contextPath);
			return settings;
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		return null;
	}

	/**
	 * Holds 59 strings; each slot is written once by the static initializer below and read by
	 * index throughout the class.
	 */
	private static final String[] lookupStrings = new String[59];
	static
	{
		// Each pass transforms one source string and stores it at the current index, then the mask
		// switch advances the index and supplies the next string.
		String[] strArr = lookupStrings;
		String value = ""; //$NON-NLS-1$
		int mask = -1;
		int index = 0;
		do
		{
			// Every char is XOR-ed with a key picked by its position mod 5: 108, 1, 57, 63, 15;
			// for example position 6 gives 6 mod 5 = 1, so key 1.
			char[] charArray = value.toCharArray();
			for (int i = 0; i < charArray.length; i++)
			{
				int xorValue;
				switch (i % 5)
				{
					case 0 :
						xorValue = 108;
						break;
					case 1 :
						xorValue = 1;
						break;
					case 2 :
						xorValue = 57;
						break;
					case 3 :
						xorValue = 63;
						break;
					default :
						xorValue = 15;
				}
				charArray[i] = (char)(charArray[i] ^ xorValue);
			}
			// Results are interned, so equal entries share one String instance.
			strArr[index] = new String(charArray).intern();
			// The mask starts at -1, so the first pass stores index 0 and the default branch sets
			// mask 0; a pass with mask m stores index m + 1.
			switch (mask)
			{
				case 0 :
					index++;
					mask = 1;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 1 :
					index++;
					mask = 2;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 2 :
					index++;
					mask = 3;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 3 :
					index++;
					mask = 4;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 4 :
					index++;
					mask = 5;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 5 :
					index++;
					mask = 6;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 6 :
					index++;
					mask = 7;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 7 :
					index++;
					mask = 8;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 8 :
					index++;
					mask = 9;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 9 :
					index++;
					mask = 10;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 10 :
					index++;
					mask = 11;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 11 :
					index++;
					mask = 12;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 12 :
					index++;
					mask = 13;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 13 :
					index++;
					mask = 14;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 14 :
					index++;
					mask = 15;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 15 :
					index++;
					mask = 16;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 16 :
					index++;
					mask = 17;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 17 :
					index++;
					mask = 18;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 18 :
					index++;
					mask = 19;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 19 :
					index++;
					mask = 20;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 20 :
					index++;
					mask = 21;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 21 :
					index++;
					mask = 22;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 22 :
					index++;
					mask = 23;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 23 :
					index++;
					mask = 24;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 24 :
					index++;
					mask = 25;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 25 :
					index++;
					mask = 26;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 26 :
					index++;
					mask = 27;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 27 :
					index++;
					mask = 28;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 28 :
					index++;
					mask = 29;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 29 :
					index++;
					mask = 30;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 30 :
					index++;
					mask = 31;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 31 :
					index++;
					mask = 32;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 32 :
					index++;
					mask = 33;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 33 :
					index++;
					mask = 34;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 34 :
					index++;
					mask = 35;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 35 :
					index++;
					mask = 36;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 36 :
					index++;
					mask = 37;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 37 :
					index++;
					mask = 38;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 38 :
					index++;
					mask = 39;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 39 :
					index++;
					mask = 40;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 40 :
					index++;
					mask = 41;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 41 :
					index++;
					mask = 42;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 42 :
					index++;
					mask = 43;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 43 :
					index++;
					mask = 44;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 44 :
					index++;
					mask = 45;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 45 :
					index++;
					mask = 46;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 46 :
					index++;
					mask = 47;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 47 :
					index++;
					mask = 48;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 48 :
					index++;
					mask = 49;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 49 :
					index++;
					mask = 50;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 50 :
					index++;
					mask = 51;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 51 :
					index++;
					mask = 52;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 52 :
					index++;
					mask = 53;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 53 :
					index++;
					mask = 54;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 54 :
					index++;
					mask = 55;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 55 :
					index++;
					mask = 56;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 56 :
					index++;
					mask = 57;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
				case 57 :
					// last entry stored
					break;
				default :
					index++;
					mask = 0;
					strArr = lookupStrings;
					value = ""; //$NON-NLS-1$
					continue;
			}
			// Mask 57 stores index 58, the last of the 59 slots, and this break ends the loop.
			break;
		}
		while (true);
	}
}

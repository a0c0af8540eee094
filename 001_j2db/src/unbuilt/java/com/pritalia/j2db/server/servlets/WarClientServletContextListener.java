/*
 * Starts an embedded application server when the web application is deployed and tears it down
 * when the application is undeployed. On startup, startAppServer loads settings into a per-context
 * data directory and records that directory in a system property. It then reads three plugin and
 * resource lists from the web application, starts the server, and, depending on whether a local
 * archive copy was refreshed, imports database and security information and binds serialized
 * solutions into the repository. The later helpers read the data-directory property, so
 * startAppServer must have set it before they run. On shutdown, contextDestroyed stops the client
 * proxies, flushes the repository, stops the server and logging, and then nulls several static
 * fields.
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
import com.pritalia.j2db.server.main.Zqb;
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
 * Creates a war client application server.
 * @see com.pritalia.j2db.util.Settings
 */
public class WarClientServletContextListener implements ServletContextListener
{
	/**
	 * Decoded literals, looked up everywhere by fixed position (0 to 58). Inserting or reordering
	 * an entry shifts the meaning of every index used below.
	 */
	private static final String[] strings;

	static
	{
		// XOR-encoded literals, decoded once at class load
		String[] encoded = new String[] { //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "" };
		// Five-character key, applied to each literal cyclically from its first character.
		char[] key = new char[] { 109, 7, 28, 52, 113 };
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++)
			{
				// Each character is XORed with key[j % 5]. For example, the character at j = 7
				// uses key[2], which is 28. XOR is its own inverse, so the same loop both encodes
				// and decodes.
				chars[j] = (char)(chars[j] ^ key[j % 5]);
			}
			// Interned, so each decoded value shares one instance with any equal interned string.
			strings[i] = new String(chars).intern();
		}
	}

	/**
	 * Every failure, including the ServletException thrown by startAppServer, is only logged.
	 * Deployment of the web application therefore continues even when the server does not start.
	 */
	public void contextInitialized(ServletContextEvent event)
	{
		try
		{
			startAppServer(event.getServletContext());
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
	}

	/**
	 * Runs in a fixed order: client proxies, a pause, repository and server, logging, reflective
	 * resets, then a GC request. Each stage sits in its own try, so a failure in one stage does
	 * not skip the stages after it.
	 */
	public void contextDestroyed(ServletContextEvent event)
	{
		try
		{
			ApplicationServer as = (ApplicationServer)ApplicationServerRegistry.get();
			// Every proxy in the client host's map is shut down before the repository is flushed
			// below. The first exception ends the loop and leaves the remaining proxies running.
			Iterator clientProxys = as.getClientHost().Zb().values().iterator();
			while (clientProxys.hasNext())
			{
				ClientProxy clientProxy = (ClientProxy)clientProxys.next();
				clientProxy.shutDown();
			}
		}
		catch (Exception e)
		{
			Debug.error(e);
		}

		try
		{
			// A fixed two-second pause separates proxy shutdown from the repository flush. If the
			// pause is interrupted, this is only logged and shutdown continues.
			Thread.sleep(2000);
		}
		catch (InterruptedException e)
		{
			Debug.error(e);
		}

		try
		{
			// The repository is flushed and its UUID map cleared before the server shuts down. The
			// registry is cleared last, so any exception in this block leaves the registry entry
			// in place.
			IRepository repository = ((IServerInternal)((ApplicationServer)ApplicationServerRegistry.get()).getServerManager().getRepositoryServer())
				.getRepository();
			((AbstractRepository)repository).flush();
			((AbstractRepository)repository).clearUUIDMap();
			ApplicationServerRegistry.get().shutDown();
			ApplicationServerRegistry.clear();
		}
		catch (Exception e)
		{
			Debug.error(e);
		}

		// Logging is shut down before the reflective resets, so their failures go only to
		// Debug.log.
		LogManager.shutdown();

		try
		{
			// reset static fields by reflection
			Class<?> cl = Class.forName(strings[31]);
			// Two static fields of a class loaded by name, and one static field of
			// HttpsURLConnection, are set to null. A failure on any of them is logged and skips
			// the remaining assignments in this block.
			Field field = cl.getDeclaredField(strings[27]);
			field.setAccessible(true);
			field.set(null, null);
			field = cl.getDeclaredField(strings[29]);
			field.setAccessible(true);
			field.set(null, null);
			field = HttpsURLConnection.class.getDeclaredField(strings[28]);
			field.setAccessible(true);
			field.set(null, null);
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
			// Kept in a separate try block, so a failure in the block above does not prevent this
			// reset.
			Class<?> cl = Class.forName(strings[26]);
			Field field = cl.getDeclaredField(strings[25]);
			field.setAccessible(true);
			field.set(null, null);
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
			// The returned certificate is not kept. Only a CertificateException is caught and
			// logged.
			CertificateFactory factory = CertificateFactory.getInstance(strings[30]);
			factory.generateCertificate(null);
		}
		catch (CertificateException e)
		{
			Debug.log(e);
		}

		// Requests a collection once the references above have been dropped.
		System.gc();

	}

	
	/**
	 * Any exception is wrapped in a ServletException. A null settings result, however, returns
	 * quietly after logging, with no server started.
	 */
	public static void startAppServer(ServletContext servletContext) throws ServletException
	{
		try
		{
			Settings settings = null;
			// The first system property takes precedence. The second one is used only when the
			// first is unset, and its value may itself be null.
			if (System.getProperty(strings[44]) != null)
			{
				settings = createAndLoadPritaliaProperties(servletContext, System
					.getProperty(strings[44]));
				if (settings == null)
				{
					Debug.error(strings[53]+System.getProperty(strings[44])+strings[42]+strings[52]);
					return;
				}
			}
			else
			{
				settings = createAndLoadPritaliaProperties(servletContext, System
					.getProperty(strings[49]));
				if (settings == null)
				{
					Debug.error(strings[37]+System.getProperty(strings[49])+strings[42]+strings[56]);
					return;
				}
			}
			try
			{
				if (settings != null)
				{
					// The SSL context's return value is not kept. A failure is logged and startup
					// continues.
					SecuritySupport.getSSLContext(settings.getAsProperties());
				}
			}
			catch (Exception e)
			{
				Debug.log(e);
			}

			System.setProperty(strings[46], strings[20]);

			// read the plugin lists
			List<JarManager.ExtensionResource> appserverJars = new ArrayList<JarManager.ExtensionResource>();
			// The three lists below share one format. Each key is a resource name, and each value
			// must contain ':' with a long version before it; for example "12:x" gives version 12.
			// A value without ':' makes substring throw, and a missing list resource fails in load
			// or close. Either case ends startup with a ServletException.
			List<JarManager.ExtensionResource> clientPluginJars = new ArrayList<JarManager.ExtensionResource>();
			InputStream stream = servletContext.getResourceAsStream(strings[39]);
			try
			{
				Properties pluginList = new Properties();
				pluginList.load(stream);
				Iterator<Map.Entry<Object, Object>> it = pluginList.entrySet().iterator();
				while (it.hasNext())
				{
					Map.Entry<Object, Object> entry = it.next();
					String pluginName = (String)entry.getKey();
					String stringValues = (String)entry.getValue();
					Long pluginVersion = Long.valueOf(stringValues.substring(0, stringValues.indexOf(':')));
					// The URL is a fixed prefix plus the key. getResource may return null for an
					// absent entry, and that null is stored as it is.
					URL jarUrl = servletContext.getResource(strings[54] + pluginName);
					// A key without '/' goes to the server-side list; for example, "a.jar" goes
					// there while "d/b.jar" goes to the client plugin list.
					if (pluginName.indexOf('/') == -1)
					{
						// root plugins
						appserverJars.add(new JarManager.ExtensionResource(jarUrl, pluginName, pluginVersion.longValue()));
					}
					else
					{
						clientPluginJars.add(new JarManager.ExtensionResource(jarUrl, pluginName, pluginVersion.longValue()));
					}
				}
			}
			finally
			{
				stream.close();
			}

			List<JarManager.ExtensionResource> beanList = new ArrayList<JarManager.ExtensionResource>();
			stream = servletContext.getResourceAsStream(strings[48]);
			try
			{
				Properties pluginList = new Properties();
				pluginList.load(stream);
				Iterator<Map.Entry<Object, Object>> it = pluginList.entrySet().iterator();
				while (it.hasNext())
				{
					Map.Entry<Object, Object> entry = it.next();
					String pluginName = (String)entry.getKey();
					String stringValues = (String)entry.getValue();
					Long pluginVersion = Long.valueOf(stringValues.substring(0, stringValues.indexOf(':')));
					// Bean entries form a single list and use their own URL prefix.
					URL jarUrl = servletContext.getResource(strings[50] + pluginName);
					beanList.add(new JarManager.ExtensionResource(jarUrl, pluginName, pluginVersion.longValue()));
				}
			}
			finally
			{
				stream.close();
			}

			List<JarManager.ExtensionResource> devResourceList = new ArrayList<JarManager.ExtensionResource>();
			stream = servletContext.getResourceAsStream(strings[45]);
			try
			{
				Properties pluginList = new Properties();
				pluginList.load(stream);
				Iterator<Map.Entry<Object, Object>> it = pluginList.entrySet().iterator();
				while (it.hasNext())
				{
					Map.Entry<Object, Object> entry = it.next();
					String pluginName = (String)entry.getKey();
					String stringValues = (String)entry.getValue();
					Long pluginVersion = Long.valueOf(stringValues.substring(0, stringValues.indexOf(':')));
					URL jarUrl = servletContext.getResource(strings[40] + pluginName);
					devResourceList.add(new JarManager.ExtensionResource(jarUrl, pluginName, pluginVersion.longValue()));
				}
			}
			finally
			{
				stream.close();
			}

			// The local registry is installed first, because the server starter is constructed
			// with getServiceRegistry().
			ApplicationServerRegistry.setServiceRegistry(new LocalRegistry());
			com.pritalia.j2db.server.main.Zd pluginManager = new com.pritalia.j2db.server.main.Zd(appserverJars, clientPluginJars,
				WarClientServletContextListener.class.getClassLoader());
			com.pritalia.j2db.server.main.Za beanManager = new com.pritalia.j2db.server.main.Za(
				WarClientServletContextListener.class.getClassLoader(), beanList);
			// The starter is initialised and then given its factories, its plugin and bean
			// managers and the resource context, all before start() is called.
			IServerStarter serverStarter = new Zqb(settings, ApplicationServerRegistry.getServiceRegistry());
			serverStarter.setAppServerStartup(true);
			serverStarter.init();
			serverStarter.setWebClientSessionFactory(new Zm());
			serverStarter.setUserManagerFactory(new Zn());
			serverStarter.setPluginManager(pluginManager);
			serverStarter.setBeanManager(beanManager);
			serverStarter.setResourceContext(new Zo(servletContext));

			System.setProperty(strings[38], strings[20]);
			// read props
			Properties clientProperties = getProperties(servletContext);

			if (clientProperties != null)
			{
				// This system property takes the client setting only while start() runs, and is
				// set back to the default right afterwards. Without client properties it is left
				// unchanged until that reset.
				System.setProperty(strings[51], clientProperties.getProperty(strings[41], strings[19]));
			}

			serverStarter.start();

			//reset property
			System.setProperty(strings[51], strings[19]);

			// Deploy type 0 skips all imports. Type 2 adds the database import, with its own hook
			// solutions, before the main solution is bound. The security import runs for both 1
			// and 2.
			int deployType = getDeployType(servletContext);
			if (deployType == 0) return;

			if (deployType == 2)
			{
				importDatabaseInformation(servletContext, bindHookSolutionsRepository(servletContext, strings[47]));
			}
			bindSolutionRepository(servletContext);

			importSecurityInformation(servletContext, serverStarter, deployType, bindHookSolutionsRepository(servletContext, strings[43]));
		}
		catch (Exception e)
		{
			throw new ServletException(strings[55], e);
		}
	}

	/**
	 * Get deploy type: 0 when nothing is deployed or the copy failed, 1 when the local copy is current,
	 * 2 when the local copy was updated.
	 * @param servletContext
	 * @return
	 * @throws MalformedURLException
	 */
	private static int getDeployType(ServletContext servletContext) throws MalformedURLException
	{
		// A missing archive resource yields 0.
		URL war = servletContext.getResource(strings[57]);
		if (war == null) return 0;

		// The data directory comes from the property set by the settings loader, so this method
		// needs startAppServer's settings step to have run first.
		String dataDir = System.getProperty(strings[2]);
		File warFileCopy = new File(dataDir, strings[1]);

		int deployType = 1;
		InputStream is = null;
		FileOutputStream fos = null;
		try
		{

			URLConnection urlConnection = war.openConnection();
			// The copy is refreshed when it is absent or older than the source. For example, a
			// copy modified at 1000 with a source at 2000 is rewritten and the result is 2. A
			// source time of 0, meaning unknown, keeps an existing copy.
			if (!warFileCopy.exists() || warFileCopy.lastModified() < urlConnection.getLastModified())
			{
				// update the jar copy
				is = urlConnection.getInputStream();
				fos = new FileOutputStream(warFileCopy);
				Utils.streamCopy(is, fos);
				deployType = 2;
			}
		}
		catch (Exception ex)
		{
			Debug.error(ex);
			// Any failure to open or copy returns 0, which makes startAppServer skip every import.
			return 0;
		}
		finally
		{
			if (is != null) try
			{
				is.close();
			}
			catch (Exception e)
			{
				/**/
			}
			if (fos != null) try
			{
				fos.close();
			}
			catch (Exception e)
			{
				/**/
			}
		}
		return deployType;
	}

	private static void importSecurityInformation(ServletContext servletContext, IServerStarter serverStarter, int deployType,
		Solution[] hookUserSecuritySolution) throws RepositoryException
	{
		// Client properties are read again from the web application on each call. When they are
		// absent, the error is logged and nothing is imported.
		Properties clientProperties = getProperties(servletContext);
		if (clientProperties == null)
		{
			Debug.error(strings[32]);
			return;
		}
		try
		{
			Zh um;
			um = getUserChannel(clientProperties);

			String dataDir = System.getProperty(strings[2]);
			File warFileCopy = new File(dataDir, strings[1]);
			// Version information comes from the local archive copy, opened with JarFile
			// verification enabled.
			VersionInfo versionInfo = com.pritalia.j2db.server.Zc.Zj.readVersionInfo(new JarFile(
				warFileCopy, true));
			com.pritalia.j2db.server.Zc.Zn importHook = new com.pritalia.j2db.server.Zc.Zn(versionInfo,
				((ApplicationServer)ApplicationServerRegistry.get()).getDataServer(),
				((ApplicationServer)ApplicationServerRegistry.get()).getClientId(), um,
				(com.pritalia.j2db.server.Za.Za)((ApplicationServer)ApplicationServerRegistry.get()).getLocalRepository(), hookUserSecuritySolution);

			// The import description is a Java-serialized ImportInfo in the data directory.
			// Entries flagged skip are passed over.
			File importRootObj = new File(dataDir, strings[35]);

			if (importRootObj.exists())
			{
				ImportInfo importInfo = null;
				FileInputStream fis = new FileInputStream(importRootObj);
				ObjectInputStream objectinputstream = new ObjectInputStream(fis);
				importInfo = (ImportInfo)objectinputstream.readObject();
				objectinputstream.close();
				fis.close();

				Iterator<RootObjectImportInfo> it = importInfo.rootObjectInfoSet.iterator();
				while (it.hasNext())
				{
					RootObjectImportInfo roii = it.next();
					if (!roii.skip)
					{
						importHook.importSecurityInfo(importInfo, roii);
					}
				}
			}
			else
			{
				Debug.error(strings[33]); 
			}

			// The import hook's final call runs only when the archive copy was just refreshed.
			if (deployType == 2)
			{
				importHook.Zb();
			}
		}
		catch (Exception e)
		{
			// Every failure, including a missing or unreadable import file, is logged rather than
			// thrown, so startup still completes.
			Debug.error(strings[34], e); 
		}
	}

	private static void importDatabaseInformation(ServletContext servletContext, Solution[] hookEmptySolution) throws MalformedURLException
	{
		// Does nothing when the client properties resource is absent.
		Properties clientProperties = getProperties(servletContext);

		if (clientProperties != null)
		{
			String dataDir = System.getProperty(strings[2]);
			File warFileCopy = new File(dataDir, strings[1]);
			Zh um;
			// A non-numeric row limit makes getUserChannel throw outside the try below, which ends
			// startup with a ServletException.
			um = getUserChannel(clientProperties);
			Debug.warn(strings[3]+clientProperties); 
			try
			{
				// The engine reads the refreshed archive copy. Its own version info is passed to
				// the import hook built for the call.
				IXMLImportEngine engine = ((ApplicationServer)ApplicationServerRegistry.get()).createXMLImportEngine(warFileCopy,
					(com.pritalia.j2db.server.Za.Za)((ApplicationServer)ApplicationServerRegistry.get()).getLocalRepository(),
					((ApplicationServer)ApplicationServerRegistry.get()).getDataServer(),
					((ApplicationServer)ApplicationServerRegistry.get()).getClientId(), um);
				engine.importFromJarFile(new com.pritalia.j2db.server.Zc.Zn(engine.getVersionInfo(), ((ApplicationServer)ApplicationServerRegistry.get()).getDataServer(),
					((ApplicationServer)ApplicationServerRegistry.get()).getClientId(), um,
					(com.pritalia.j2db.server.Za.Za)((ApplicationServer)ApplicationServerRegistry.get()).getLocalRepository(),
					hookEmptySolution), false);
			}
			catch (RepositoryException e)
			{
				// Only RepositoryException is caught here, and the closing warning below is logged
				// either way.
				Debug.error(e);
			}

			Debug.warn(strings[0]); 
		}
	}

	/**
	 * Returns null only when the resource is absent. On a read error, the partly loaded Properties
	 * object is returned. Text is decoded with the platform default charset.
	 */
	private static Properties getProperties(ServletContext servletContext)
	{
		Properties clientProperties = null;
		InputStreamReader r = null;
		try
		{
			URL clientPropertiesURL = servletContext.getResource(strings[4]);
			if (clientPropertiesURL != null)
			{
				clientProperties = new Properties();
				r = new InputStreamReader(clientPropertiesURL.openStream());
				clientProperties.load(r);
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
			try
			{
				if (r != null) r.close();
			}
			catch (Exception e)
			{
				Debug.error(e);
			}
		}
		return clientProperties;
	}

	private static Zh getUserChannel(Properties clientProperties)
	{
		// Every flag defaults to strings[19] except profiler, which defaults to strings[20]. The
		// row limit defaults to 1.
		boolean printUserChannelToSystemOut = Boolean.parseBoolean(clientProperties.getProperty(
			strings[22], strings[19]));
		boolean printUserChannelToLogger = Boolean.parseBoolean(clientProperties.getProperty(
			strings[16], strings[19]));
		boolean printUserChannelToGUI = Boolean.parseBoolean(clientProperties.getProperty(
			strings[18], strings[19]));
		boolean printUserChannelToFile = Boolean.parseBoolean(clientProperties.getProperty(
			strings[14], strings[19]));
		boolean fileAppendUserChannel = Boolean.parseBoolean(clientProperties.getProperty(
			strings[24], strings[19]));
		int maxRowsBeforeDelete = Integer.parseInt(clientProperties.getProperty(strings[17],
			Integer.toString(1)));
		boolean triggerNoticed = Boolean.parseBoolean(clientProperties.getProperty(strings[21],
			strings[19]));
		boolean profiler = Boolean.parseBoolean(clientProperties.getProperty(strings[23],
			strings[20]));
		boolean controlPanel = Boolean.parseBoolean(clientProperties.getProperty(strings[13],
			strings[19]));
		boolean contiguousErr = Boolean.parseBoolean(clientProperties.getProperty(strings[15],
			strings[19]));
		// Channel output written to this writer accumulates in an in-memory char array.
		Zh um = new Zi(new PrintWriter(new CharArrayWriter()),
			false, printUserChannelToSystemOut, false, false, false, false, printUserChannelToLogger,
			printUserChannelToGUI, printUserChannelToFile, true, true, true, fileAppendUserChannel,
			maxRowsBeforeDelete, triggerNoticed, profiler, false, controlPanel, contiguousErr);

		um.Zb(strings[12]);
		return um;
	}

	/**
	 * @param servletContext
	 * @throws IOException
	 */
	public static void bindSolutionRepository(ServletContext servletContext) throws IOException
	{
		// Binds the main solution from its fixed resource path and discards the returned solution.
		bindSolutionRepository(servletContext, strings[36]);
	}

	private static Solution[] bindHookSolutionsRepository(ServletContext servletContext, String hookPath)
		throws IOException
	{
		List<Solution> solutions = new ArrayList<Solution>();
		// Each direct child path under the hook directory is read as a serialized solution. Null
		// means no entries, which gives an empty array, and children that fail to load are left
		// out.
		Set<String> dirs = servletContext.getResourcePaths(strings[58] + hookPath);
		if (dirs != null)
		{
			Iterator<String> it = dirs.iterator();
			while (it.hasNext())
			{
				Solution s = bindSolutionRepository(servletContext, it.next());
				if (s != null)
				{
					solutions.add(s);
				}
			}
		}
		return solutions.toArray(new Solution[solutions.size()]);
	}

	private static Solution bindSolutionRepository(ServletContext servletContext, String hookPath) throws IOException
	{
		Solution mainSolution = null;
		Solution[] modulesOfMainSolution = null;
		// The stream format is gzip-compressed Java serialization: a Solution, then an int count,
		// then a Solution[] only when the count is above 0. A count of 0 reads no array.
		InputStream in = servletContext.getResourceAsStream(hookPath);
		ObjectInputStream ois = null;
		if (in != null)
		{
			try
			{
				BufferedInputStream bis = new BufferedInputStream(in);
				GZIPInputStream zin = new GZIPInputStream(bis);
				ois = new ObjectInputStream(zin);
				mainSolution = (Solution)ois.readObject(); //main
				int numberOfModules = ois.readInt();
				if (numberOfModules > 0) //modules
				{
					modulesOfMainSolution = (Solution[])ois.readObject();
				}
			}
			catch (IOException ex)
			{
				// A failure after the main solution was read leaves the main solution set and the
				// modules null, so the main solution is still bound below without its modules.
				Debug.error(strings[11]+hookPath, ex); 
			}
			catch (Exception ex)
			{
				Debug.error(strings[11]+hookPath, ex); 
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
				IRemoteRepository server = (IRemoteRepository)((IServerInternal)((ApplicationServer)ApplicationServerRegistry.get()).getServerManager()
					.getRepositoryServer()).getRepository();
				// For the main solution and each of its modules, any active root object with the
				// same name is removed before the new one is cached and pointed at this
				// repository. Modules are bound only when a main solution exists.
				if (mainSolution != null)
				{
					// 43 is the solution object type
					IRootObject old = server.getActiveRootObject(mainSolution.getName(), 43);
					if (old != null) ((AbstractRepository)server).removeRootObject(old.getID());
					((AbstractRepository)server).cacheRootObject(mainSolution);
					mainSolution.setRepository(server);

					if (modulesOfMainSolution != null)
					{
						Solution[] modules = modulesOfMainSolution;
						for (Solution module : modules)
						{
							old = server.getActiveRootObject(module.getName(), 43);
							if (old != null) ((AbstractRepository)server).removeRootObject(old.getID());
							((AbstractRepository)server).cacheRootObject(module);
							module.setRepository(server);
						}
					}
				}
			}
			catch (RepositoryException e)
			{
				Debug.error(e);
			}
		}
		// Null when the resource is absent or its first object could not be read.
		return mainSolution;
	}

	/**
	 * Creates a settings object for the given properties directory and the servlet context path.
	 */
	private static Settings createAndLoadPritaliaProperties(ServletContext servletContext, String dir)
	{
		try
		{
			// The context path is appended to the directory name, so each deployed context gets
			// its own data directory. The root context uses "".
			String stylePath = servletContext.getContextPath();
			if (stylePath == null) stylePath = ""; //$NON-NLS-1$

			// A null dir, such as an unset property, makes the File constructor use the child path
			// alone.
			File propertyDirectory = new File(dir, strings[10]+stylePath);
			if (!propertyDirectory.exists())
			{
				// The result of mkdirs is ignored. A directory that cannot be created surfaces
				// only when the properties file is created below.
				propertyDirectory.mkdirs();
			}

			// Every later step that reads the data directory depends on this property.
			System.setProperty(strings[2], propertyDirectory.getAbsolutePath());

			Settings settings = Settings.getInstance();
			// The bundled settings resource is loaded first and the local file after it, both into
			// the instance returned by getInstance.
			settings.put(strings[6], propertyDirectory.getAbsolutePath()); 

			// read the bundled properties
			settings.loadFromURL(servletContext.getResource(strings[7]));

			// then the local properties file
			File propFile = new File(propertyDirectory, strings[9]);
			// A missing local file is created empty. If creation fails, null is returned, which
			// aborts startup.
			if (!propFile.exists() && !propFile.createNewFile())
			{
				Debug.error(strings[5]+propFile.getAbsolutePath());
				return null;
			}

			settings.loadFromFile(propFile);

			// The context path is stored after both loads.
			settings.put(strings[8], stylePath);
			return settings;
		}
		catch (Exception e)
		{
			// Any exception yields null, which makes startAppServer log an error and return
			// without starting the server.
			Debug.error(e);
			return null;
		}
	}

}

/*
 * Starts an application server when the web application is deployed and shuts it down when it is
 * undeployed. startAppServer builds Settings in a per-context directory, reads the extension and
 * bean jar lists from web-app resources, hands them to a ServerStarter and starts it. It then,
 * depending on whether a newer deploy jar was copied locally, imports database information, binds
 * serialized solutions into the repository and imports security information.
 * createAndLoadPritaliaProperties publishes that directory as a system property, and getDeployType
 * and both import methods read it back, so settings must be loaded first. contextDestroyed shuts
 * clients, repository and server down in order, then clears static references through reflection.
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
import com.pritalia.j2db.server.xmlimport.SolutionImporter;
import com.pritalia.j2db.server.importer.VersionInfoReader;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.main.PluginManager;
import com.pritalia.j2db.server.main.ServerBeanManager;
import com.pritalia.j2db.server.main.ServerStarter;
import com.pritalia.j2db.server.columninfo.ApplicationServerRepository;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.starter.IServerStarter;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.JarManager.ExtensionResource;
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
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;

import org.apache.log4j.LogManager;

public class WarClientServletContextListener implements ServletContextListener
{
	/**
	 * Every literal this class uses is looked up here by index; the table is filled once, before
	 * any other member runs.
	 */
	private static final String[] STRINGS;

	// the string table is stored XOR-encoded and decoded once when the class is loaded
	static
	{
		String[] encoded = new String[] { //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "" };
		// The decoded table has the same length and order as the input, so each index used
		// elsewhere refers to the same slot in both.
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			decoded[i] = decode(encoded[i]);
		}
		STRINGS = decoded;
	}

	/**
	 * Applies a position-dependent XOR to each character; because XOR is its own inverse, running
	 * this twice on a string returns the original characters.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			// The key cycles through five fixed values by position: index 6 gives 6 % 5 = 1, so it
			// uses the second key, and index 10 starts the cycle again.
			switch (i % 5)
			{
				case 0 :
					key = 78;
					break;
				case 1 :
					key = 13;
					break;
				case 2 :
					key = 31;
					break;
				case 3 :
					key = 118;
					break;
				default :
					key = 38;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		// Interning returns the canonical String instance, so equal table entries share one
		// object.
		return new String(chars).intern();
	}

	/**
	 * Any startup exception, including the ServletException that startAppServer wraps, is only
	 * logged here and never reaches the container.
	 */
	public void contextInitialized(ServletContextEvent event)
	{
		try
		{
			startAppServer(event.getServletContext());
		}
		catch (Exception ex)
		{
			Debug.error(ex);
		}
	}

	/**
	 * Each shutdown stage has its own try block, so a failure in one stage is logged and the later
	 * stages still run.
	 */
	public void contextDestroyed(ServletContextEvent event)
	{
		try
		{
			// Asks every connected client proxy to shut down before the server itself is stopped.
			Collection<ClientProxy> clients = ((ApplicationServer)ApplicationServerRegistry.get()).getClientHost().getClients().values();
			for (ClientProxy clientProx : clients)
			{
				clientProx.shutDown();
			}
		}
		catch (Exception e)
		{
			Debug.error(e);
		}

		try
		{
			// Fixed 2000 ms pause between client shutdown and repository shutdown; an interrupt is
			// logged and the pause ends early.
			Thread.sleep(2000);
		}
		catch (InterruptedException e)
		{
			Debug.error(e);
		}
		try
		{
			// Pending repository changes are flushed and the UUID map cleared before the server is
			// shut down and the registry entry cleared.
			IServerInternal serverAccess = (IServerInternal)((ApplicationServer)ApplicationServerRegistry.get()).getServerManager().getRepositoryServer();
			IRepository rep = serverAccess.getRepository();
			((AbstractRepository)rep).flush();
			((AbstractRepository)rep).clearUUIDMap();
			ApplicationServerRegistry.get().shutDown();
			ApplicationServerRegistry.clear();
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		// Logging is shut down after the last server-side Debug.error call above; later failures
		// still go through Debug.log.
		LogManager.shutdown();

		// clear static references held by library classes
		try
		{
			// Looks up a class by name and sets two of its static fields to null through
			// reflection; any lookup or access failure is logged and skips the remaining
			// assignments in this block.
			Class< ? > awtShutdownUtilsClass = Class.forName(STRINGS[5]);

			Field field = awtShutdownUtilsClass.getDeclaredField(STRINGS[2]);
			field.setAccessible(true);
			field.set(null, null);

			field = awtShutdownUtilsClass.getDeclaredField(STRINGS[1]);
			field.setAccessible(true);
			field.set(null, null);

			field = HttpsURLConnection.class.getDeclaredField(STRINGS[4]);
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
			// A separate block for a second class's static field, so a missing first class does
			// not prevent this reset.
			Class< ? > installJClass = Class.forName(STRINGS[3]);
			final Field field = installJClass.getDeclaredField(STRINGS[0]);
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
			final CertificateFactory cf = CertificateFactory.getInstance(STRINGS[6]);
			cf.generateCertificate(null);
		}
		catch (final CertificateException e)
		{
			Debug.log(e);
		}
	}

	/**
	 * Startup order matters: the settings directory property is set first, then the extension
	 * lists are read, the server is started, and only afterwards are solutions bound and imports
	 * run.
	 */
	public static void startAppServer(ServletContext servletContext) throws ServletException
	{
		try
		{
			Settings settings = null;
			// When this system property is set, it gives the base directory for the settings;
			// otherwise a second property supplies it. In both cases a null result aborts startup
			// without throwing.
			if (System.getProperty(STRINGS[13]) != null)
			{
				settings = createAndLoadPritaliaProperties(servletContext, System.getProperty(STRINGS[13]));
				if (settings == null)
				{
					Debug.error(STRINGS[11] + System.getProperty(STRINGS[13]) + STRINGS[22] + STRINGS[17]);
					return;
				}
			}
			else
			{
				settings = createAndLoadPritaliaProperties(servletContext, System.getProperty(STRINGS[28]));
				if (settings == null)
				{
					Debug.error(STRINGS[21] + System.getProperty(STRINGS[28]) + STRINGS[22] + STRINGS[9]);
					return;
				}
			}

			// A failure while building the SSL context is logged only, so startup continues
			// without it.
			try
			{
				if (settings != null)
				{
					SecuritySupport.getSSLContext(settings.getAsProperties());
				}
			}
			catch (Exception ex)
			{
				Debug.log(ex);
			}


			System.setProperty(STRINGS[26], STRINGS[27]);
			List<ExtensionResource> nestedExtensions = new ArrayList<ExtensionResource>();
			List<ExtensionResource> extensions = new ArrayList<ExtensionResource>();
			//get all the plugins
			InputStream extensionListStream = servletContext.getResourceAsStream(STRINGS[7]);
			try
			{
				// Each entry maps a jar name to a value whose part before the first ':' is read as
				// the last-modified time; "1700:x" yields 1700. A value without ':' or with a
				// non-numeric prefix throws, which aborts startup.
				Properties extensionRawProperties = new Properties();
				extensionRawProperties.load(extensionListStream);
				for (Map.Entry<Object, Object> entry : extensionRawProperties.entrySet())
				{
					String name = (String)entry.getKey();
					String version = (String)entry.getValue();
					Long lastModTime = Long.valueOf(version.substring(0, version.indexOf(':')));
					URL url = servletContext.getResource(STRINGS[14] + name);
					// Names without '/' are top-level extensions; names with a path separator go
					// to the nested list, which PluginManager receives separately.
					if (name.indexOf('/') == -1)
					{
						extensions.add(new ExtensionResource(url, name, lastModTime.longValue()));
					}
					else
					{
						nestedExtensions.add(new ExtensionResource(url, name, lastModTime.longValue()));
					}
				}
			}
			finally
			{
				// Closed in finally so the resource stream is released even when parsing an entry
				// fails.
				extensionListStream.close();
			}


			//get all the beans
			List<ExtensionResource> beanExtensions = new ArrayList<ExtensionResource>();
			// Bean jars are listed in the same name=time:... format and resolved against their own
			// resource prefix.
			extensionListStream = servletContext.getResourceAsStream(STRINGS[16]);
			try
			{
				Properties extensionRawProperties = new Properties();
				extensionRawProperties.load(extensionListStream);
				for (Map.Entry<Object, Object> entry : extensionRawProperties.entrySet())
				{
					String name = (String)entry.getKey();
					String version = (String)entry.getValue();
					Long lastModTime = Long.valueOf(version.substring(0, version.indexOf(':')));
					URL url = servletContext.getResource(STRINGS[15] + name);
					beanExtensions.add(new ExtensionResource(url, name, lastModTime.longValue()));
				}
			}
			finally
			{
				extensionListStream.close();
			}

			List<ExtensionResource> modelExtensions = new ArrayList<ExtensionResource>();
			// Read in the same format as the two lists above.
			extensionListStream = servletContext.getResourceAsStream(STRINGS[24]);
			try
			{
				Properties extensionRawProperties = new Properties();
				extensionRawProperties.load(extensionListStream);
				for (Map.Entry<Object, Object> entry : extensionRawProperties.entrySet())
				{
					String name = (String)entry.getKey();
					String version = (String)entry.getValue();
					Long lastModTime = Long.valueOf(version.substring(0, version.indexOf(':')));
					URL url = servletContext.getResource(STRINGS[18] + name);
					modelExtensions.add(new ExtensionResource(url, name, lastModTime.longValue()));
				}
			}
			finally
			{
				extensionListStream.close();
			}

			// The service registry has to exist before the ServerStarter is built, because the
			// starter receives it as a constructor argument.
			ApplicationServerRegistry.setServiceRegistry(new LocalRegistry());
			PluginManager pluginManager = new PluginManager(extensions, nestedExtensions, WarClientServletContextListener.class.getClassLoader());
			ServerBeanManager beanManager = new ServerBeanManager(WarClientServletContextListener.class.getClassLoader(), beanExtensions);
			IServerStarter starter = new ServerStarter(settings, ApplicationServerRegistry.getServiceRegistry());

			// init runs before the factories and managers are set, and all of them are set before
			// start is called.
			starter.setAppServerStartup(true);
			starter.init();
			starter.setWebClientSessionFactory(new WebClientSessionFactory());
			starter.setUserManagerFactory(new UserManagerFactory());
			starter.setPluginManager(pluginManager);
			starter.setBeanManager(beanManager);
			starter.setResourceContext(new ServletResourceContext(servletContext));

			System.setProperty(STRINGS[10], STRINGS[27]);
			Properties properties = getProperties(servletContext);
			if (properties != null)
			{
				// This property holds the web-app setting only while start runs and is reset right
				// after; if start throws, the reset is skipped.
				System.setProperty(STRINGS[12], properties.getProperty(STRINGS[23], STRINGS[20]));
			}
			starter.start();

			//reset it after the start is made
			System.setProperty(STRINGS[12], STRINGS[20]);

			// 0 ends startup here; 2 means a newer deploy jar was just copied, so the database
			// import runs before any solution is bound.
			int deployOption = getDeployType(servletContext);
			if (deployOption == 0)
			{
				return; //the deploy jar is not found or an error occurred
			}

			Solution[] backgroundSolutions = null;
			if (deployOption == 2)
			{
				// These hook solutions are used only for the database import; the variable is
				// reassigned below.
				backgroundSolutions = bindHookSolutionsRepository(servletContext, STRINGS[19]);
				importDatabaseInformation(servletContext, backgroundSolutions);
			}
			bindSolutionRepository(servletContext);
			// Hook solutions from the second location are the ones associated with the security
			// import.
			backgroundSolutions = bindHookSolutionsRepository(servletContext, STRINGS[8]);
			//do the import of the security info
			importSecurityInformation(servletContext, starter, deployOption, backgroundSolutions);
		}
		catch (Exception ex)
		{
			// Any failure in the sequence above is wrapped in a single ServletException.
			throw new ServletException(STRINGS[25], ex);
		}
	}

	/**
	 * Returns the type of deployment.
	 *
	 * 0 if the deploy jar is not found or could not be read, 2 if it was newer than the local copy and has been copied, 1 otherwise
	 */
	private static int getDeployType(ServletContext servletContext) throws MalformedURLException
	{
		int deployType;
		// No deploy resource in the web app means deploy type 0.
		URL url = servletContext.getResource(STRINGS[57]);
		if (url == null)
		{
			return 0;
		}
		deployType = 1;
		//check if the deploy jar is newer than the file in the application folder
		String userDirPath = System.getProperty(STRINGS[31]);
		// The local copy lives in the per-context directory set by
		// createAndLoadPritaliaProperties; the import methods open the same file.
		File file = new File(userDirPath, STRINGS[37]);
		InputStream is = null;
		FileOutputStream fos = null;
		try
		{
			URLConnection connection = url.openConnection();
			// Copies when there is no local file or it is older: local time 100 and remote time
			// 200 gives 2. Equal times give 1. URLConnection reports 0 when the time is unknown,
			// so an existing file is then kept.
			if (!file.exists() || file.lastModified() < connection.getLastModified())
			{
				deployType = 2;
				is = connection.getInputStream();
				fos = new FileOutputStream(file);
				Utils.streamCopy(is, fos);
			}
		}
		catch (Exception ex)
		{
			Debug.error(ex);
			// A failed connection or copy yields 0, so the caller skips all solution binding and
			// imports.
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
			}
			if (fos != null) try
			{
				fos.close();
			}
			catch (Exception e)
			{
			}
		}
		// 1 when the local copy is current, 2 after a successful copy.
		return deployType;
	}

	/**
	 * @param solutions  the solutions that will be associated with the import info
	 */
	private static void importSecurityInformation(ServletContext servletContext, IServerStarter starter, int deployOption, Solution[] solutions)
		throws RepositoryException
	{
		// Without the web-app properties resource, security import is skipped entirely.
		Properties properties = getProperties(servletContext);
		if (properties == null)
		{
			Debug.error(STRINGS[41]);
			return;
		}
		try
		{
			final ServletImportChannel iUserChannel = getUserChannel(properties);

			String userDirPath = System.getProperty(STRINGS[31]);
			File file = new File(userDirPath, STRINGS[37]);

			// Version info is read from the local copy of the deploy jar written by getDeployType.
			VersionInfo versionInfo = VersionInfoReader.readVersionInfo(new JarFile(file, true));
			SolutionImporter solutionImporter = new SolutionImporter(versionInfo,
				((ApplicationServer)ApplicationServerRegistry.get()).getDataServer(), ((ApplicationServer)ApplicationServerRegistry.get()).getClientId(),
				iUserChannel, (ApplicationServerRepository)((ApplicationServer)ApplicationServerRegistry.get()).getLocalRepository(), solutions);

			File importInfo = new File(userDirPath, STRINGS[38]);
			if (importInfo.exists())
			{
				FileInputStream fis = null;
				ObjectInputStream ois = null;
				ImportInfo iInfo;

				fis = new FileInputStream(importInfo);
				ois = new ObjectInputStream(fis);
				// The file holds one serialized ImportInfo; every root object not flagged skip has
				// its security information imported.
				iInfo = (ImportInfo)ois.readObject();
				ois.close();
				fis.close();

				Iterator<RootObjectImportInfo> it = iInfo.rootObjectInfoSet.iterator();
				while (it.hasNext())
				{
					RootObjectImportInfo rootObjectImportInfo = it.next();
					if (!rootObjectImportInfo.skip)
					{
						solutionImporter.importSecurityInfo(iInfo, rootObjectImportInfo);
					}
				}
			}
			else
			{
				Debug.error(STRINGS[39]);
			}

			// Post-import steps run only after a fresh copy of the deploy jar, whether or not the
			// import-info file existed.
			if (deployOption == 2)
			{
				solutionImporter.executePostImport();
			}
		}
		catch (Exception e)
		{
			// Every failure here is logged rather than thrown, even though the method declares
			// RepositoryException.
			Debug.error(STRINGS[40], e);
		}
	}

	/**
	 * Imports the database information from the solution file.
	 */
	private static void importDatabaseInformation(ServletContext servletContext, Solution[] solutions) throws MalformedURLException
	{
		Properties properties = getProperties(servletContext);
		if (properties != null)
		{
			String userDirPath = System.getProperty(STRINGS[31]);
			File file = new File(userDirPath, STRINGS[37]);

			final ServletImportChannel iUserChannel = getUserChannel(properties);
			// Logs the full properties object at warn level before the import starts.
			Debug.warn(STRINGS[55] + properties);
			IXMLImportEngine importEngine;
			try
			{
				// The engine reads the local deploy jar; the SolutionImporter it drives uses the
				// version info taken from that engine and the given hook solutions.
				importEngine = ((ApplicationServer)ApplicationServerRegistry.get()).createXMLImportEngine(file,
					(ApplicationServerRepository)((ApplicationServer)ApplicationServerRegistry.get()).getLocalRepository(),
					((ApplicationServer)ApplicationServerRegistry.get()).getDataServer(), ((ApplicationServer)ApplicationServerRegistry.get()).getClientId(),
					iUserChannel);
				importEngine.importFromJarFile(new SolutionImporter(importEngine.getVersionInfo(),
					((ApplicationServer)ApplicationServerRegistry.get()).getDataServer(), ((ApplicationServer)ApplicationServerRegistry.get()).getClientId(),
					iUserChannel, (ApplicationServerRepository)((ApplicationServer)ApplicationServerRegistry.get()).getLocalRepository(), solutions), false);
			}
			catch (RepositoryException e)
			{
				Debug.error(e);
			}
			// Logged even when the import failed with a RepositoryException.
			Debug.warn(STRINGS[56]);
		}
	}

	/**
	 * Returns null when the resource is absent or its URL is malformed.
	 */
	private static Properties getProperties(ServletContext servletContext)
	{
		Properties properties = null;
		InputStreamReader inputstreamreader = null;
		try
		{
			URL propFile = servletContext.getResource(STRINGS[42]);
			if (propFile != null)
			{
				// properties is assigned before load, so an IOException during load returns a
				// partly filled object instead of null. The reader uses the platform default
				// charset.
				properties = new Properties();
				inputstreamreader = new InputStreamReader(propFile.openStream());
				properties.load(inputstreamreader);
			}
		}
		catch (MalformedURLException ex)
		{
			Debug.error(ex);
		}
		catch (IOException ex)
		{
			Debug.error(ex);
		}
		finally
		{
			if (inputstreamreader != null)
			{
				try
				{
					inputstreamreader.close();
				}
				catch (Exception e)
				{
					Debug.error(e);
				}
			}
		}
		return properties;
	}

	private static ServletImportChannel getUserChannel(Properties properties)
	{

		// Boolean.parseBoolean is true only for "true", ignoring case; any other value or a
		// missing key falls back to the shared default string.
		final boolean admin = Boolean.parseBoolean(properties.getProperty(STRINGS[45], STRINGS[20]));
		final boolean disableName = Boolean.parseBoolean(properties.getProperty(STRINGS[48], STRINGS[20]));
		final boolean modeAdd = Boolean.parseBoolean(properties.getProperty(STRINGS[43], STRINGS[20]));
		final boolean moveToPritaliaDir = Boolean.parseBoolean(properties.getProperty(STRINGS[47], STRINGS[20]));
		final boolean ng = Boolean.parseBoolean(properties.getProperty(STRINGS[44], STRINGS[20]));
		// Defaults to 1 when absent; a non-numeric value throws NumberFormatException to the
		// caller.
		final int allMatchingRows = Integer.parseInt(properties.getProperty(STRINGS[50], Integer.toString(1)));
		final boolean no = Boolean.parseBoolean(properties.getProperty(STRINGS[46], STRINGS[20]));
		// The only flag here whose default comes from a different table entry than the others.
		final boolean ok = Boolean.parseBoolean(properties.getProperty(STRINGS[52], STRINGS[27]));
		final boolean removeMetaData = Boolean.parseBoolean(properties.getProperty(STRINGS[49], STRINGS[20]));
		final boolean setForceSequenceUpdate = Boolean.parseBoolean(properties.getProperty(STRINGS[53], STRINGS[20]));
		// Output from the channel goes to an in-memory CharArrayWriter, so nothing it prints
		// reaches a log.
		final ServletImportChannel iUserChannel = new ServletImportChannelImpl(new PrintWriter(new CharArrayWriter()), false, admin, false, false, false, false,
			disableName, modeAdd, moveToPritaliaDir, true, true, true, ng, allMatchingRows, no, ok, false, removeMetaData, setForceSequenceUpdate);
		iUserChannel.setImporterUsername(STRINGS[51]);
		return iUserChannel;
	}

	public static void bindSolutionRepository(ServletContext servletContext) throws IOException
	{
		// Binds the single main solution from a fixed resource path; the returned Solution is
		// discarded here.
		bindSolutionRepository(servletContext, STRINGS[29]);
	}


	private static Solution[] bindHookSolutionsRepository(ServletContext servletContext, String location) throws IOException
	{
		ArrayList<Solution> solutions = new ArrayList<Solution>();
		// Resolves the hook directory on disk through getRealPath, then binds each entry in it as
		// a solution resource; directory listing order is unspecified.
		File file = new File(servletContext.getRealPath(STRINGS[54] + location));
		if (file.exists())
		{
			for (String solName : file.list())
			{
				// Entries that fail to load return null and are left out of the result.
				Solution sol = bindSolutionRepository(servletContext, STRINGS[54] + location + "" + solName);
				if (sol != null)
				{
					solutions.add(sol);
				}
			}
		}
		// An absent directory gives an empty array, not null.
		return solutions.toArray(new Solution[solutions.size()]);
	}

	/**
	 * Returns null when the resource is missing or unreadable; otherwise returns the deserialized
	 * solution, even if registering it in the repository fails.
	 */
	private static Solution bindSolutionRepository(ServletContext servletContext, String filePath) throws IOException
	{
		Solution solution = null;
		Solution[] modules = null;
		ObjectInputStream ois = null;
		// Expected format: gzip-compressed Java serialization of one Solution, then an int count,
		// then a Solution array only when that count is positive.
		InputStream is = servletContext.getResourceAsStream(filePath);
		if (is != null)
		{
			try
			{
				BufferedInputStream bi = new BufferedInputStream(is);
				GZIPInputStream gri = new GZIPInputStream(bi);
				ois = new ObjectInputStream(gri);

				solution = (Solution)ois.readObject();
				// With a count of 0 or less no array is read and modules stay null.
				int mcount = ois.readInt();
				if (mcount > 0)
				{
					modules = (Solution[])ois.readObject();
				}

			}
			catch (IOException e)
			{
				Debug.error(STRINGS[58] + filePath, e);
			}
			catch (Exception e)
			{
				Debug.error(STRINGS[58] + filePath, e);
			}
			finally
			{
				if (ois != null)
				{
					ois.close();
				}
			}
			// solution and modules are copied into final locals; a read failure after the Solution
			// was read still binds that Solution without modules.
			final Solution fsolution = solution;
			final Solution[] fmodules = modules;
			try
			{
				IServerInternal serverAccess = (IServerInternal)((ApplicationServer)ApplicationServerRegistry.get()).getServerManager().getRepositoryServer();
				IRemoteRepository repository = (IRemoteRepository)serverAccess.getRepository();
				if (fsolution != null)
				{
					// Any active root object with the same name and type 43 is removed before the
					// new one is cached, so each name has a single cached entry.
					IRootObject removeRootObject = repository.getActiveRootObject(fsolution.getName(), 43);
					if (removeRootObject != null) ((AbstractRepository)repository).removeRootObject(removeRootObject.getID());
					((AbstractRepository)repository).cacheRootObject(fsolution);
					// Each solution, and then each module, is attached to the repository that now
					// caches it.
					fsolution.setRepository(repository);
					if (fmodules != null)
					{
						for (Solution solutionModule : fmodules)
						{
							removeRootObject = repository.getActiveRootObject(solutionModule.getName(), 43);
							if (removeRootObject != null) ((AbstractRepository)repository).removeRootObject(removeRootObject.getID());
							((AbstractRepository)repository).cacheRootObject(solutionModule);
							solutionModule.setRepository(repository);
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
	 * Creates the application server directory for this context and loads the settings for it.
	 *
	 * @return the loaded settings, or null if they could not be created
	 */
	private static Settings createAndLoadPritaliaProperties(ServletContext servletContext, String properties_location)
	{
		try
		{
			// An empty string is used when the context path is null.
			String server_dir = "";
			String context = servletContext.getContextPath();
			if (context != null) server_dir = context;
			// Combines the base location with a fixed prefix and the context path, giving each
			// deployed context its own directory; a null base location gives a path relative to
			// the working directory.
			File application_server_dir = new File(properties_location, STRINGS[32] + server_dir);
			if (!application_server_dir.exists())
			{
				application_server_dir.mkdirs();
			}
			// This system property is how getDeployType and the import methods later find the
			// directory, so this method must run before them.
			System.setProperty(STRINGS[31], application_server_dir.getAbsolutePath());

			Settings settings = Settings.getInstance();
			settings.put(STRINGS[34], application_server_dir.getAbsolutePath());

			// The web-app resource is loaded first, then the directory's property file.
			settings.loadFromURL(servletContext.getResource(STRINGS[33]));

			File propertyFile = new File(application_server_dir, STRINGS[36]);
			// A missing property file is created empty; if creation fails, null is returned and
			// the server is not started.
			if (!propertyFile.exists() && !propertyFile.createNewFile())
			{
				Debug.error(STRINGS[35] + propertyFile.getAbsolutePath());
				return null;
			}

			//load the settings from the property file
			settings.loadFromFile(propertyFile);
			// This entry is set after both loads.
			settings.put(STRINGS[30], server_dir);
			return settings;
		}
		catch (Exception ex)
		{
			Debug.error(ex);
		}
		return null;
	}

}

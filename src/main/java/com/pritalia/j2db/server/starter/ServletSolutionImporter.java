/*
 * Imports a solution packaged inside the web application into the application server's local
 * repository when the server starts. determineImportMode checks for the packaged jar, copies it to
 * disk when the disk copy is stale, and returns 0 (skip), 1 (load only) or 2 (full import). In
 * mode 2, doActiveSolutionImport first imports the jar through the XML import engine and flushes
 * the repository. In modes 1 and 2 it then caches the serialized solutions, builds a
 * SolutionImporter and applies the stored security info. loadSolution records timestamps that
 * getSolutionLastModified later reports, while the user channel fills messages and
 * importedSolutionName.
 */
package com.pritalia.j2db.server.starter;

import com.pritalia.j2db.persistence.AbstractRepository;
import com.pritalia.j2db.persistence.DataSourceCollectorVisitor;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.IServer;
import com.pritalia.j2db.persistence.IServerInternal;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.ServerProxy;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.server.persistence.PersistEditor;
import com.pritalia.j2db.server.xmlimport.SolutionImporter;
import com.pritalia.j2db.server.xmlimport.VersionInfoReader;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.servlets.ConfigServletImportUserChannel;
import com.pritalia.j2db.server.servlets.ErrorFilter;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IActiveSolutionImporter;
import com.pritalia.j2db.util.DataSourceUtils;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.IntHashMap;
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
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.jar.JarFile;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletContext;

@SuppressWarnings("nls")
public class ServletSolutionImporter implements IActiveSolutionImporter
{

	private final ServletContext servletContext;
	/**
	 * Set by doActiveSolutionImport before it rethrows; a later successful run does not clear it.
	 */
	private Exception lastError = null;
	private String importedSolutionName = null;

	/**
	 * Keyed by solution ID, filled by loadSolution for every solution it caches, and read by
	 * getSolutionLastModified.
	 */
	private final IntHashMap<Long> lastModifiedBySolutionId = new IntHashMap<Long>();

	private static final String[] strings;

	static
	{
		// decode the string table, stored as two blocks of length-prefixed segments with different keys
		String[] decoded = new String[36];
		int count = 0;
		int key = 39;
		String data = "";
		int segmentLength = 15;
		int pos = -1;
		while (true)
		{
			pos++;
			char[] chars = data.substring(pos, pos + segmentLength).toCharArray();
			int index = 0;
			do
			{
				int mask;
				switch (index % 7)
				{
					case 0 :
						mask = 102;
						break;
					case 1 :
						mask = 83;
						break;
					case 2 :
						mask = 90;
						break;
					case 3 :
						mask = 92;
						break;
					case 4 :
						mask = 53;
						break;
					case 5 :
						mask = 24;
						break;
					default :
						mask = 120;
						break;
				}
				chars[index] = (char)(chars[index] ^ (key ^ mask));
				index++;
			}
			while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			pos += segmentLength;
			if (pos < data.length())
			{
				segmentLength = data.charAt(pos);
			}
			else if (key == 39)
			{
				data = "";
				segmentLength = 15;
				pos = -1;
				key = 94;
			}
			else
			{
				break;
			}
		}
		strings = decoded;
	}

	public ServletSolutionImporter(ServletContext context)
	{
		servletContext = context;
	}

	@Override
	public long[] getSolutionLastModified(int[] solutionIds)
	{
		// Result positions match the input IDs; IDs never cached report -1, e.g. IDs {5, 9} with
		// only 5 loaded at time T give {T, -1}.
		long[] lastModifiedRet = new long[solutionIds.length];
		for (int i = 0; i < solutionIds.length; i++)
		{
			Long lastModified = lastModifiedBySolutionId.get(solutionIds[i]);
			if (lastModified != null)
			{
				lastModifiedRet[i] = lastModified;
			}
			else
			{
				lastModifiedRet[i] = -1;
			}
		}
		return lastModifiedRet;
	}

	@Override
	public void doActiveSolutionImport() throws Exception
	{
		// Called outside the try, so a MalformedURLException from here is not stored in lastError.
		int mode = determineImportMode();
		try
		{
			if (mode == 0)
			{
				return;
			}
			// The solutions loaded here are handed to the importer as its synced solutions, and
			// the local repository is flushed only when at least one was found.
			if (mode == 2)
			{
				Solution[] jarSolutions = loadSolutions(strings[33]);
				importFromJar(jarSolutions);
				if (jarSolutions != null && jarSolutions.length > 0)
				{
					((PersistEditor)((ApplicationServer)ApplicationServerRegistry.get()).getLocalRepository()).flush();
				}
			}
			// Runs in modes 1 and 2 alike, so the cached solutions are refreshed even when the jar
			// was not re-imported.
			loadBaseSolution();
			Solution[] syncedSolutions = loadSolutions(strings[25]);

			SolutionImporter importer = createImporter(syncedSolutions);

			// Needs the serialized import-info file next to the jar and throws
			// IllegalStateException when it is absent.
			applySecurityInfo(importer);
			if (mode == 2)
			{
				// Post-import steps run only after a fresh jar import.
				importer.executePostImport();
			}
		}
		catch (Exception e)
		{
			lastError = e;
			throw e;
		}
	}

	public Exception getLastError()
	{
		return lastError;
	}

	public String getImportedSolutionName()
	{
		return importedSolutionName;
	}

	// the errors that the import told its user channel
	private final List<String> messages = new ArrayList<String>();

	void addMessage(String message)
	{
		messages.add(message);
	}

	public List<String> getMessages()
	{
		return messages;
	}

	/**
	 * Returns 0 when the web resource is missing or any step fails, 2 when the jar was just copied
	 * to disk, and otherwise 1 or 2 depending on a system property.
	 */
	private int determineImportMode() throws MalformedURLException
	{
		URL customSolution = servletContext.getResource(strings[29]);
		if (customSolution == null) return 0;

		// check if the jar file has to be copied to disk
		String pathToSolution = System.getProperty(strings[16]);
		// With the system property unset, File(null, child) resolves the jar name against the
		// working directory.
		File jarFile = new File(pathToSolution, strings[11]);
		InputStream in = null;
		FileOutputStream out = null;
		try
		{
			URLConnection urlJarFile = customSolution.openConnection();
			VersionInfo fileVersionInfo = null;
			if (jarFile.exists())
			{
				fileVersionInfo = VersionInfoReader.readVersionInfo(new JarFile(jarFile, true));
			}
			VersionInfo starterVersionInfo = null;
			// Scans the entries of a web-app jar until the named one is found and reads the
			// starter's version info from it; any exception in this block is logged by the catch
			// and yields mode 0.
			try (ZipInputStream starterJarIn = new ZipInputStream(servletContext.getResourceAsStream(strings[9])))
			{
				for (ZipEntry nextEntry = starterJarIn.getNextEntry(); nextEntry != null; nextEntry = starterJarIn.getNextEntry())
				{
					if (nextEntry.getName().equals(strings[28]))
					{
						starterVersionInfo = VersionInfoReader.readVersionInfo(strings[12], starterJarIn);
						break;
					}
				}
			}

			// The disk copy is reused only if it is not older than the resource and its version
			// timestamp is not older than the starter's; e.g. disk modified at 100 and resource at
			// 90 keeps the copy.
			if (jarFile.exists() && jarFile.lastModified() >= urlJarFile.getLastModified() &&
				fileVersionInfo.getTimestamp() >= starterVersionInfo.getTimestamp())
			{
				// we already have a copy of it on disk, no need to unpack it...
				if (strings[21].equals(System.getProperty(strings[30])))
				{
					return 2;
				}
				return 1;
			}

			// copy the jar to disk
			in = urlJarFile.getInputStream();
			out = new FileOutputStream(jarFile);
			Utils.streamCopy(in, out);
			return 2;
		}
		catch (Exception e)
		{
			Debug.error(e);
			return 0;
		}
		finally
		{
			// Close failures are ignored so they cannot replace the returned mode.
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception e1)
				{
				}
			}
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (Exception e2)
				{
				}
			}
		}
	}

	/**
	 * Builds the importer from the version info in the jar on disk, so determineImportMode must
	 * have left a copy there; a missing properties resource raises IllegalStateException.
	 */
	private SolutionImporter createImporter(Solution[] syncedSolutions) throws Exception
	{
		// get the import settings from the properties file
		Properties ssProp = getProperties(servletContext);
		if (ssProp == null)
		{
			throw new IllegalStateException(strings[31]);
		}

		ConfigServletImportUserChannel userChannel = createUserChannel(ssProp);

		String pathToSolution = System.getProperty(strings[16]);
		File jarFile = new File(pathToSolution, strings[11]);

		VersionInfo versionInfo = VersionInfoReader.readVersionInfo(new JarFile(jarFile, true));
		SolutionImporter importer = new SolutionImporter(versionInfo, ((ApplicationServer)ApplicationServerRegistry.get()).getDataServer(),
			((ApplicationServer)ApplicationServerRegistry.get()).getClientId(), userChannel,
			(AbstractRepository)((ApplicationServer)ApplicationServerRegistry.get()).getLocalRepository(), syncedSolutions);
		return importer;
	}

	/**
	 * Deserializes the ImportInfo from a file in the same directory as the jar.
	 */
	private ImportInfo readImportInfo() throws Exception
	{
		String pathToSolution = System.getProperty(strings[16]);
		File infoFile = new File(pathToSolution, strings[22]);
		if (infoFile.exists())
		{
			try (FileInputStream fis = new FileInputStream(infoFile); ObjectInputStream ois = new ObjectInputStream(fis);)
			{
				return (ImportInfo)ois.readObject();
			}
		}
		else
		{
			throw new IllegalStateException(strings[6]);
		}
	}

	private void applySecurityInfo(SolutionImporter importer) throws Exception
	{
		ImportInfo importInfo = readImportInfo();

		Iterator<RootObjectImportInfo> it = importInfo.rootObjectInfoSet.iterator();
		while (it.hasNext())
		{
			RootObjectImportInfo roi = it.next();
			// Security info is applied only to root objects not marked skip.
			if (!roi.skip) importer.importSecurityInfo(importInfo, roi);
		}
	}

	/**
	 * Does nothing when the properties resource is missing; otherwise uses the same user channel
	 * settings as createImporter.
	 */
	private void importFromJar(Solution[] syncedSolutions) throws MalformedURLException, RepositoryException
	{
		Properties properties = getProperties(servletContext);
		if (properties != null)
		{

			String pathToSolution = System.getProperty(strings[16]);
			File jarFile = new File(pathToSolution, strings[11]);

			// then import it
			ConfigServletImportUserChannel userChannel = createUserChannel(properties);

			Debug.log(strings[5] + properties);
			IXMLImportEngine ixie = ((ApplicationServer)ApplicationServerRegistry.get()).createXMLImportEngine(jarFile,
				(AbstractRepository)((ApplicationServer)ApplicationServerRegistry.get()).getLocalRepository(),
				((ApplicationServer)ApplicationServerRegistry.get()).getDataServer(), ((ApplicationServer)ApplicationServerRegistry.get()).getClientId(),
				userChannel);
			try
			{
				SolutionImporter importer = new SolutionImporter(ixie.getVersionInfo(), ((ApplicationServer)ApplicationServerRegistry.get()).getDataServer(),
					((ApplicationServer)ApplicationServerRegistry.get()).getClientId(), userChannel,
					(AbstractRepository)((ApplicationServer)ApplicationServerRegistry.get()).getLocalRepository(), syncedSolutions);
				// The importer is built from the engine's own version info, not from the jar file
				// read elsewhere.
				ixie.importFromJarFile(importer, false);

				// Success is logged only when ErrorFilter holds no error message.
				if (ErrorFilter.errorMessage == null)
				{
					Debug.log(strings[1]);
				}
			}
			catch (RepositoryException e)
			{
				throw e;
			}
		}
	}

	/**
	 * Returns null when the resource is absent; if reading fails after it was found, the error is
	 * logged and the possibly partly filled Properties is still returned.
	 */
	public static Properties getProperties(final ServletContext ctx)
	{
		InputStreamReader isr = null;
		Properties props = null;
		try
		{
			URL mappedResource = ctx.getResource(strings[27]);
			if (mappedResource != null)
			{
				props = new Properties();
				isr = new InputStreamReader(mappedResource.openStream());
				props.load(isr);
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
		return props;
	}

	private ConfigServletImportUserChannel createUserChannel(Properties props)
	{
		// Boolean.parseBoolean yields false for any value other than "true" ignoring case, so a
		// misspelled setting silently becomes false.
		boolean hl = Boolean.parseBoolean(props.getProperty(strings[0], strings[19]));
		boolean iq = Boolean.parseBoolean(props.getProperty(strings[3], strings[32]));

		boolean oai = Boolean.parseBoolean(props.getProperty(strings[26], strings[32]));

		boolean ap = Boolean.parseBoolean(props.getProperty(strings[2], strings[32]));

		boolean ra = Boolean.parseBoolean(props.getProperty(strings[17], strings[32]));

		// Defaults to 1; a non-numeric value throws NumberFormatException out of this method.
		int qt = Integer.parseInt(props.getProperty(strings[13], Integer.toString(1)));

		boolean dc = Boolean.parseBoolean(props.getProperty(strings[15], strings[32]));
		String dcIgnore = props.getProperty(strings[20], strings[18]);
		boolean imap = Boolean.parseBoolean(props.getProperty(strings[34], strings[32]));
		boolean useExistingFixedContentSolution = Boolean.parseBoolean(props.getProperty(strings[10], strings[32]));
		// Console output goes to an in-memory writer that nothing here reads; the literal flags
		// fix the remaining channel options for every import.
		ConfigServletImportUserChannel iuc = new ConsoleUserChannel(this, new PrintWriter(new CharArrayWriter()), false, hl,
			false, false, false, false, iq, oai, ap, true, true, true, ra, qt, dc, dcIgnore, false, imap, useExistingFixedContentSolution, true, false);

		iuc.setImporterUsername(strings[35]);

		return iuc;
	}

	// lets the user channel report the name of the imported solution
	static void setImportedSolutionName(ServletSolutionImporter importer, String name)
	{
		importer.importedSolutionName = name;
	}

	private void loadBaseSolution() throws IOException
	{
		// Loads a single resource path; its result is discarded, but caching happens inside
		// loadSolution.
		loadSolution(strings[8]);
	}

	private Solution[] loadSolutions(final String directory) throws IOException
	{
		List<Solution> list = new ArrayList<Solution>();
		// getResourcePaths returns null when the directory does not exist, which yields an empty
		// array.
		Set<String> paths = servletContext.getResourcePaths(strings[24] + directory);
		if (paths != null)
		{
			for (String path : paths)
			{
				Solution s = loadSolution(path);
				// Resources that fail to load are skipped rather than stopping the scan.
				if (s != null) list.add(s);
			}
		}
		return list.toArray(new Solution[list.size()]);
	}

	/**
	 * Reads a gzipped Java-serialized Solution, then an int, then a Solution array only when that
	 * int is positive; returns null when the resource is missing or cannot be read.
	 */
	private Solution loadSolution(String path) throws IOException
	{
		Solution s = null;
		Solution[] syncSolutions = null;
		ObjectInputStream ois = null;
		try (InputStream in = servletContext.getResourceAsStream(path))
		{
			if (in != null)
			{
				try
				{
					ois = new ObjectInputStream(new GZIPInputStream(new BufferedInputStream(in)));
					s = (Solution)ois.readObject();
					if (ois.readInt() > 0)
					{
						syncSolutions = (Solution[])ois.readObject();
					}
				}
				catch (IOException ex)
				{
					// Read errors are logged and leave s null, so nothing is cached for this path.
					Debug.error(strings[7] + path, ex);
				}
				catch (Exception ex)
				{
					Debug.error(strings[14] + path, ex);
				}
				finally
				{
					if (ois != null)
					{
						// Closing the object stream also closes the underlying streams; the outer
						// try then closes in again.
						ois.close();
					}
				}

				try
				{
					IRepository ir = ((IServerInternal)ApplicationServerRegistry.get().getServerManager().getRepositoryServer()).getRepository();
					if (s != null)
					{
						String dir = System.getProperty(strings[23]);
						File f = new File(dir, strings[4]);
						// One timestamp, taken from a marker file when it exists and otherwise
						// from the clock, is shared by the main and all synced solutions.
						long now = f.exists() ? f.lastModified() : System.currentTimeMillis();
						lastModifiedBySolutionId.put(s.getID(), Long.valueOf(now));
						// Any active root object already cached under the same name is removed
						// first, so the cache holds only the loaded copy.
						IRootObject old = ir.getActiveRootObject(s.getName(), 43);
						if (old != null) ((AbstractRepository)ir).removeRootObject(old.getID());
						((AbstractRepository)ir).cacheRootObject(s);
						s.setRepository(ir);
						// Loaded solutions are marked as not overridable.
						s.getSolutionMetaData().setCanOverride(false);
						if (syncSolutions != null)
						{
							for (Solution sln : syncSolutions)
							{
								old = ir.getActiveRootObject(sln.getName(), 43);
								if (old != null) ((AbstractRepository)ir).removeRootObject(old.getID());
								((AbstractRepository)ir).cacheRootObject(sln);
								sln.setRepository(ir);
								sln.getSolutionMetaData().setCanOverride(false);
								lastModifiedBySolutionId.put(sln.getID(), Long.valueOf(now));
								setServerProxies(sln, ir);
							}
						}
						// Server proxies for the main solution are set after its synced solutions
						// are cached.
						setServerProxies(s, ir);
					}
				}
				catch (RepositoryException ex2)
				{
					// Repository errors are logged and the loaded solution is still returned.
					Debug.error(ex2);
				}
			}
		}
		return s;
	}

	/**
	 * Collects every data source the solution references through the visitor, maps each server
	 * name found in the repository to a ServerProxy, and replaces the solution's proxy map;
	 * unknown servers are skipped and per-server lookup errors are logged without stopping the
	 * loop.
	 */
	private static void setServerProxies(Solution s, IRepository ir)
	{
		if (s != null)
		{
			DataSourceCollectorVisitor dsv = new DataSourceCollectorVisitor();
			s.acceptVisitor(dsv);
			ConcurrentMap<String, IServer> proxies = new ConcurrentHashMap<String, IServer>();
			for (String serverName : DataSourceUtils.getServerNames(dsv.getDataSources()))
			{
				try
				{
					IServer server = ir.getServer(serverName);
					if (server != null)
					{
						proxies.put(serverName, new ServerProxy(server));
					}
				}
				catch (Exception ex)
				{
					Debug.error(ex);
				}
			}
			s.setServerProxies(proxies);
		}
	}

}

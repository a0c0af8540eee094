/*
 * Imports solutions and related data from a jar export into a repository through a caller-supplied
 * import handler. importFromJarFile stores the handler and runs doImport, which lists the jar
 * entries, reads the database, metadata, user, revision, root and security information, checks a
 * combined digest over every entry it read, and then imports the root objects. Pre-import hook
 * solutions are imported and run before the other root objects. importObject walks each element
 * tree recursively, creating, restoring, overwriting or deleting persists under the merge and
 * overwrite settings of the user channel. The handler, the repository and the shared
 * ImportTransactable follow one import from start to finish.
 */
package com.pritalia.j2db.server.importer;

import com.pritalia.j2db.dataprocessing.BufferedDataSet;
import com.pritalia.j2db.persistence.AbstractBase;
import com.pritalia.j2db.persistence.AbstractRepository;
import com.pritalia.j2db.persistence.ContentSpec;
import com.pritalia.j2db.persistence.I18NUtil;
import com.pritalia.j2db.persistence.IDeveloperRepository;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.ISupportChilds;
import com.pritalia.j2db.persistence.Media;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.ScriptVariable;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.SolutionMetaData;
import com.pritalia.j2db.persistence.StaticContentSpecLoader;
import com.pritalia.j2db.persistence.TableNode;
import com.pritalia.j2db.persistence.WebCustomType;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.support.ConnectionFactory2;
import com.pritalia.j2db.util.DataSourceUtils;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.UUID;
import com.pritalia.j2db.util.Utils;
import com.pritalia.j2db.util.xmlxport.IXMLImportEngine;
import com.pritalia.j2db.util.xmlxport.IXMLImportHandlerVersions11AndHigher;
import com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel;
import com.pritalia.j2db.util.xmlxport.ImportInfo;
import com.pritalia.j2db.util.xmlxport.ImportTransactable;
import com.pritalia.j2db.util.xmlxport.MetadataDef;
import com.pritalia.j2db.util.xmlxport.RootObjectImportInfo;
import com.pritalia.j2db.util.xmlxport.RootObjectInfo;
import com.pritalia.j2db.util.xmlxport.TableDef;
import com.pritalia.j2db.util.xmlxport.VersionInfo;

import java.beans.IntrospectionException;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class JarSolutionImporter implements IXMLImportEngine
{

	/**
	 * Built once when the class loads, from pairs of decodeChars and decodeString calls, and read
	 * by index everywhere: entry prefixes and suffixes, digest algorithm and charset names, column
	 * names and user messages.
	 */
	private static final String[] stringTable = { //
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), //
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), //
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), //
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), //
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), //
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), //
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), //
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), //
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), //
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), //
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), //
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), //
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), //
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), //
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), //
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), //
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), //
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), //
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), //
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), //
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), //
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), //
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), //
		decodeString(decodeChars("")), decodeString(decodeChars("")) };

	protected static final Logger log = LoggerFactory.getLogger(decodeString(decodeChars("")));

	/**
	 * Set only by importFromJarFile, so doImport and every helper that calls the handler need that
	 * method to run first.
	 */
	private IXMLImportHandlerVersions11AndHigher importHandler;

	/**
	 * Supplies the export's XML version, which picks the digest check, the i18n format and several
	 * legacy property conversions, and supplies the seed digest for the entry digest map.
	 */
	private final VersionInfo versionInfo;

	/**
	 * Read by several passes over its entries and closed at the end of importFromJarFile, so one
	 * instance serves a single import.
	 */
	private final JarFile jarFile;

	private final AbstractRepository repository;

	/**
	 * Taken from the repository at construction and used by importObject to list the properties of
	 * each object type.
	 */
	protected ContentSpec contentSpec;

	/**
	 * The digest entry's first line must be this prefix followed by the Base64 digest that
	 * doImport computes.
	 */
	protected final static String digestPrefix = decodeString(decodeChars(""));

	protected final static String digestEntryName = decodeString(decodeChars(""));

	/**
	 * Created once per importer and handed to the handler's start, check, import, failure and done
	 * callbacks so they share one transaction context.
	 */
	protected ImportTransactable transactable;

	/**
	 * Only the repository is checked here; a null jar is caught later by readDatabaseInfo.
	 */
	public JarSolutionImporter(VersionInfo versionInfo, JarFile jarFile, AbstractRepository repository)
		throws RepositoryException
	{
		if (repository == null)
		{
			throw new IllegalArgumentException(stringTable[24]);
		}
		this.repository = repository;
		this.jarFile = jarFile;
		this.versionInfo = versionInfo;
		contentSpec = repository.getContentSpec();

		// No import work happens yet; the handler and the entries are only used once
		// importFromJarFile is called.
		transactable = new ImportTransactable();
	}

	@Override
	public IRootObject[] importFromJarFile(IXMLImportHandlerVersions11AndHigher importHandler, boolean isImport) throws RepositoryException
	{
		// Stored before doImport because every step of the import reaches the user channel and the
		// callbacks through this field.
		this.importHandler = importHandler;
		try
		{
			IRootObject[] importedObjects = doImport(isImport);
			// Runs only when doImport returns normally; a failure skips it and the info message
			// and goes straight to the cleanup below.
			importHandler.setStyleActiveRelease(importedObjects);
			importHandler.getUserChannel().info(stringTable[31], 0);
			return importedObjects;
		}
		finally
		{
			// The cache flush and jar close run on success and on failure alike, so a second call
			// on the same instance works on a closed jar.
			if (repository != null) repository.flushAllCachedData();
			if (jarFile != null)
			{
				try
				{
					jarFile.close();
				}
				catch (IOException ex)
				{
					Debug.error(ex);
				}
			}
		}
	}

	/**
	 * @see com.pritalia.j2db.util.xmlxport.IXMLImportEngine#getVersionInfo()
	 */
	@Override
	public VersionInfo getVersionInfo()
	{
		return versionInfo;
	}

	/**
	 * Returns the imported root objects with the main solution first, or null when none were
	 * imported; any failure is passed to importingFailed and rethrown as a RepositoryException.
	 */
	protected IRootObject[] doImport(boolean isImport) throws RepositoryException
	{
		IRootObject[] returnedObjects = null;
		importHandler.startImport(transactable);
		ImportInfo ii = new ImportInfo();

		try
		{
			ArrayList<String> rootObjectEntries = new ArrayList<String>();
			ArrayList<String> i18nEntries = new ArrayList<String>();
			ArrayList<String> blobLoaderEntries = new ArrayList<String>();

			// A TreeMap keeps the digests sorted by entry name, which fixes the order in which
			// they are combined further down, whatever order the jar lists its entries in.
			Map<String, byte[]> entryDigests = new TreeMap<String, byte[]>();
			entryDigests.put(stringTable[43], versionInfo.getDigest());

			Enumeration< ? > entries = jarFile.entries();
			// Sorts the entries into three lists by prefix and suffix; an entry that matches none
			// of the three tests is ignored here.
			while (entries.hasMoreElements())
			{
				JarEntry nextEntry = (JarEntry)entries.nextElement();
				String entryName = nextEntry.getName();
				if (entryName.startsWith(stringTable[54]) && entryName.endsWith(stringTable[37]))
				{
					// Cuts a fixed number of trailing characters to get a prefix, which is then
					// joined with other table values to find this root object's revision, info and
					// security entries.
					rootObjectEntries.add(entryName.substring(0, entryName.length() - stringTable[35].length()));
				}
				else if (entryName.startsWith(stringTable[55]) && entryName.endsWith(stringTable[52]))
				{
					i18nEntries.add(entryName.substring(0, entryName.length() - stringTable[48].length()));
				}
				else if (entryName.startsWith(stringTable[57]) && entryName.endsWith(stringTable[47]))
				{
					blobLoaderEntries.add(entryName);
				}
			}

			MessageDigest digest = MessageDigest.getInstance(stringTable[16]);
			// Reads only the first line of this optional entry as the name of the active solution;
			// the bytes that pass through the DigestInputStream feed this entry's digest.
			JarEntry nextEntry = jarFile.getJarEntry(stringTable[53]);
			String activeSolutionName = null;
			if (nextEntry != null)
			{
				DigestInputStream dis = new DigestInputStream(jarFile.getInputStream(nextEntry), digest);
				BufferedReader br = new BufferedReader(new InputStreamReader(dis, Charset.forName(stringTable[41])));
				try
				{
					activeSolutionName = br.readLine();
				}
				finally
				{
					br.close();
				}
				// The digest is recorded only when the entry exists, so a jar without it adds
				// nothing to the combined digest.
				entryDigests.put(stringTable[53], digest.digest());
			}

			ii.cleanImport = isImport;
			// Database info is required; readDatabaseInfo throws when its entry is missing, which
			// ends the whole import.
			ii.databaseInfoMap = readDatabaseInfo(stringTable[39], entryDigests);
			ii.metadataMap = readMetadataDefs();

			ii.userInfoSet = new UserInfoImporter(this).readUserInfo(stringTable[50], entryDigests);

			Iterator<String> it = rootObjectEntries.iterator();
			String entryPrefix;
			while (it.hasNext())
			{
				entryPrefix = it.next();

				RootObjectImportInfo rootObjectInfo = new RootObjectImportInfo();
				ii.rootObjectInfoSet.add(rootObjectInfo);

				if (jarFile.getJarEntry(entryPrefix + stringTable[42]) != null)
				{
					// Each reader records the digest of the entry it reads in entryDigests, so
					// these reads must finish before the combined digest is built.
					rootObjectInfo.revisionInfo = new RevisionInfoReader(this).readRevisionInfo(entryPrefix + stringTable[42], entryDigests);
				}

				if (jarFile.getJarEntry(entryPrefix + stringTable[49]) != null)
				{
					rootObjectInfo.info = new RootInfoReader(this).readRootInfo(entryPrefix + stringTable[49], entryDigests);
				}
				else
				{
					// With no root info entry, the name falls back to the last element of the
					// split prefix and no element tree is read.
					String[] pathElements = entryPrefix.split("");
					rootObjectInfo.info = new RootObjectInfo();
					rootObjectInfo.info.name = pathElements[pathElements.length - 1];
				}

				if (jarFile.getJarEntry(entryPrefix + stringTable[35]) != null)
				{
					rootObjectInfo.securityInfoSet = new SecurityInfoReader(this).readSecurityInfo(entryPrefix + stringTable[35], entryDigests);
				}

				if (rootObjectInfo.revisionInfo != null)
				{
					// Keeps only the revisions stored for this repository's UUID; importObject
					// compares them with local revision numbers when merging.
					rootObjectInfo.objectRevisions = rootObjectInfo.revisionInfo.serverRevisions.get(repository.getRepositoryUUID().toString());
				}

				// The main root object is the one whose name matches the active solution line;
				// when nothing matches, main stays null.
				if (rootObjectInfo.info.name.equals(activeSolutionName))
				{
					ii.main = rootObjectInfo;
				}
			}

			// Compacting happens only when the user channel asks for it and the repository is a
			// ConnectionFactory2: each existing active solution with the same name is dropped, and
			// a missing one is only reported.
			if (importHandler.getUserChannel().compactSolutions() && repository instanceof ConnectionFactory2)
			{
				Solution sol;
				for (RootObjectImportInfo ro : ii.rootObjectInfoSet)
				{
					sol = (Solution)repository.getActiveRootObject(ro.info.name, 43);
					if (sol != null)
					{
						((ConnectionFactory2)repository).dropSolution(sol.getSolutionID());
						importHandler.getUserChannel().info(stringTable[51] + ro.info.name + stringTable[36], 1);
					}
					else
					{
						importHandler.getUserChannel().info(
							stringTable[51] + ro.info.name + stringTable[56],
							2);
					}
				}
			}

			it = i18nEntries.iterator();
			while (it.hasNext())
			{
				entryPrefix = it.next();

				RootObjectImportInfo rootObjectInfo = new RootObjectImportInfo();
				ii.rootObjectInfoSet.add(rootObjectInfo);
				// Unlike root object entries, i18n entries need a revision entry, because its
				// server revisions are read without a null check.
				rootObjectInfo.revisionInfo = new RevisionInfoReader(this).readRevisionInfo(entryPrefix + stringTable[42], entryDigests);
				rootObjectInfo.info = new RootInfoReader(this).readRootInfo(entryPrefix + stringTable[48], entryDigests);
				rootObjectInfo.objectRevisions = rootObjectInfo.revisionInfo.serverRevisions.get(repository.getRepositoryUUID().toString());
			}

			// Blobs are imported before the combined digest is built, and entryDigests is passed
			// along to the handler.
			importHandler.importBlobs(jarFile, blobLoaderEntries, ii, entryDigests);

			// Builds one digest from the sorted map by feeding every key, then the values
			// interleaved column by column; for digests A and B the order is A[0], B[0], A[1],
			// B[1], and so on.
			byte[][] list = new byte[entryDigests.size()][];
			int count = 0;
			digest = MessageDigest.getInstance(stringTable[40]);
			Iterator<?> it1 = entryDigests.entrySet().iterator();
			while (it1.hasNext())
			{
				Map.Entry<String, byte[]> en = (Map.Entry<String, byte[]>)it1.next();
				if (log.isTraceEnabled()) log.trace(stringTable[44] + en.getKey() + '/' + Utils.encodeBASE64(en.getValue()));
				digest.update(en.getKey().getBytes(stringTable[45]));
				list[count++] = en.getValue();
			}
			// combine the entry digests byte by byte
			for (int i = 0; i < list[0].length; i++)
			{
				for (byte[] element : list)
				{
					digest.update(element, i, 1);
				}
			}

			String digestString = Utils.encodeBASE64(digest.digest());
			log.trace(digestPrefix + digestString);
			// The digest check applies only to XML versions above 3: a missing entry, a wrong
			// prefix or a different value all throw error 218, which the catch below reports
			// through importingFailed.
			if (versionInfo.getXMLVersion() > 3)
			{
				JarEntry digestEntry = jarFile.getJarEntry(digestEntryName);
				if (digestEntry == null)
				{
					throw new RepositoryException(218);
				}
				BufferedReader br = new BufferedReader(new InputStreamReader(jarFile.getInputStream(digestEntry)));
				String xmlDigest = br.readLine();
				br.close();
				if (xmlDigest == null || !xmlDigest.startsWith(digestPrefix))
				{
					throw new RepositoryException(218);
				}
				if (!xmlDigest.substring(digestPrefix.length()).equals(digestString))
				{
					throw new RepositoryException(218);
				}
			}

			// Fresh UUIDs are mapped before the protection check and the name and id lookups,
			// because importObject throws error 226 for any element without a mapping in a clean
			// import.
			if (ii.cleanImport)
			{
				mapCleanImportUuids(ii);
			}
			for (RootObjectImportInfo ro : ii.rootObjectInfoSet)
			{
				// Runs for every root object because it also asks the handler for the import id;
				// the password prompt applies only to the main solution.
				checkRootObjectProtection(ii, ro);
			}

			for (RootObjectImportInfo ro : ii.rootObjectInfoSet)
			{
				importHandler.getRootObjectNameForImport(ii, ro);
			}
			importHandler.checkDatabaseInfo(ii, transactable);
			// Moved objects are checked only when merging into existing data, since a clean import
			// has given every element a new UUID.
			if (!ii.cleanImport) importHandler.checkMovedObjects(ii);

			importHandler.getUserChannel().info(stringTable[38] + versionInfo.getXMLVersion() + stringTable[34] + versionInfo.getRepositoryVersion() + "",
				1);

			List<RootObjectImportInfo> preImportHooks = new ArrayList<RootObjectImportInfo>();
			List<RootObjectImportInfo> otherRootObjects = new ArrayList<RootObjectImportInfo>();
			// A root object with no properties lands in neither list and so is never imported
			// here, though it stays in rootObjectInfoSet.
			for (RootObjectImportInfo ro : ii.rootObjectInfoSet)
			{
				if (ro.info.elementInfo.properties.size() == 0)
				{
					continue;
				}

				// Reads the solution type property through the static content spec; a value of 64,
				// or a name that SolutionMetaData treats as a pre-import hook, puts the root
				// object in the first group.
				RootObjectInfo.PropertyInfo solutiontype = ro.info.elementInfo.properties.get(new Integer((StaticContentSpecLoader.getContentSpec().getPropertyForObjectTypeByName(
					43, StaticContentSpecLoader.PROPERTY_SOLUTIONTYPE.getPropertyName())).getContentID()));
				String st = solutiontype != null ? solutiontype.value : null;
				if (Utils.equalObjects(st, Integer.toString(64)) || SolutionMetaData.isPreImportHook(ro.name))
				{
					preImportHooks.add(ro);
				}
				else
				{
					otherRootObjects.add(ro);
				}
			}

			// Hooks are imported first so that executePreImport can run them before the other root
			// objects are written.
			importRootObjects(ii, preImportHooks);

			List<IRootObject> solutionPreImport = new ArrayList<IRootObject>();
			for (RootObjectImportInfo ro : preImportHooks)
			{
				if (!ro.skip)
				{
					solutionPreImport.add(ro.rootObject);
				}
			}

			importHandler.executePreImport(ii, solutionPreImport.toArray(new IRootObject[0]), transactable);

			importRootObjects(ii, otherRootObjects);

			List<IRootObject> returnedObjectList = new ArrayList<IRootObject>();
			// The main root object goes first in the result, then every other one that was not
			// skipped, in set order.
			if (ii.main != null && !ii.main.skip)
			{
				returnedObjectList.add(ii.main.rootObject);
			}
			for (RootObjectImportInfo ro : ii.rootObjectInfoSet)
			{
				if (!ro.skip && ro != ii.main)
				{
					returnedObjectList.add(ro.rootObject);
				}
			}
			if (returnedObjectList.size() > 0)
			{
				returnedObjects = returnedObjectList.toArray(new IRootObject[returnedObjectList.size()]);
			}
			// Database, revision, security, i18n, metadata, sample data and user steps run only
			// after all root objects exist; revision info is skipped on a clean import.
			importHandler.importDatabaseInfo(ii, transactable);
			if (!ii.cleanImport) importHandler.importRevisionInfo(ii);

			for (RootObjectImportInfo ro : ii.rootObjectInfoSet)
			{
				if (!ro.skip)
				{
					importHandler.importSecurityInfo(ii, ro);
				}
			}

			// importI18N reports its own failures and never throws, so an i18n problem does not
			// abort the import.
			importI18N(ii, importHandler.getUserChannel());

			importHandler.importMetaData(ii);
			importHandler.importSampleData(jarFile, ii);

			try
			{
				importHandler.importUserInfo(ii.userInfoSet);
			}
			catch (Exception e)
			{
				// a failing user import is only reported
				importHandler.getUserChannel().info(stringTable[46] + e, 3);
			}
		}
		catch (Exception e)
		{
			// The handler is told of the failure and the repository flushed before the exception
			// is rethrown; other exception types are wrapped in a RepositoryException.
			importHandler.importingFailed(ii, transactable, e);
			if (repository != null) repository.flush();
			if (e instanceof RepositoryException)
			{
				throw (RepositoryException)e;
			}
			else
			{
				throw new RepositoryException(e);
			}
		}
		finally
		{
			// Always called, with null objects when the import failed before the result list was
			// built.
			importHandler.importingDone(ii, returnedObjects, transactable);
		}
		return returnedObjects;
	}

	/**
	 * Imports the given root objects and removes duplicate table nodes from imported solutions.
	 */
	private void importRootObjects(ImportInfo importInfo, List<RootObjectImportInfo> rootObjects) throws RepositoryException, IllegalAccessException,
		IntrospectionException, InvocationTargetException, SQLException
	{
		for (RootObjectImportInfo ro : rootObjects)
		{
			if (!ro.skip)
			{
				importHandler.importRootObject(ro);
				importObject(null, ro.rootObject, ro.info.elementInfo, importInfo, ro);
				IRootObject rootObject = ro.rootObject;
				if (rootObject != null && rootObject.getTypeID() == 43)
				{
					Object result = rootObject.acceptVisitor(new ObjectTypeVisitor(this));
					if (result != null)
					{
						throw new RepositoryException(stringTable[19] + result.getClass().getSimpleName() + " " +
							result + stringTable[22] + stringTable[21]);
					}
					if (importInfo.cleanImport)
					{
						SolutionMetaData sol = ((Solution)rootObject).getSolutionMetaData();
						// A clean import gives the solution a protection password computed from
						// its own name and its new root UUID.
						sol.setProtectionPassword(ApplicationServer.calculateProtectionPassword(sol.getName(), sol.getRootObjectUuid().toString(), null));
					}
					// merge table nodes that point to the same data source into the first one
					Iterator<IPersist> it = ((Solution)rootObject).getObjects(39);
					Hashtable<String, TableNode> schema_table_hash = new Hashtable<String, TableNode>();
					List<TableNode> dupNodes = null;
					// The first table node seen for a data source is kept; each later one hands
					// its children to the first one and is marked as a duplicate.
					while (it.hasNext())
					{
						IPersist p = it.next();
						if (p instanceof TableNode)
						{
							TableNode tn = (TableNode)p;
							if (schema_table_hash.containsKey(tn.getDataSource()))
							{
								importHandler.getUserChannel().info(
									stringTable[17] + tn.getTableName() + stringTable[23] + tn.getServerName() + stringTable[18] +
										tn.getRootObject().getName() + "", 2);
								if (dupNodes == null) dupNodes = new ArrayList<TableNode>();
								dupNodes.add(tn);

								TableNode firstTable = schema_table_hash.get(tn.getDataSource());
								Iterator<IPersist> methods = tn.getAllObjects();
								while (methods.hasNext())
								{
									firstTable.addChild(methods.next());
								}
								// Only the children are moved, not the table event method ids, so
								// a mismatch is reported at level 2 and the first node's ids stay
								// in force.
								if (tn.getOnAfterDeleteMethodID() != firstTable.getOnAfterDeleteMethodID() ||
									tn.getOnAfterInsertMethodID() != firstTable.getOnAfterInsertMethodID() ||
									tn.getOnAfterUpdateMethodID() != firstTable.getOnAfterUpdateMethodID() ||
									tn.getOnDeleteMethodID() != firstTable.getOnDeleteMethodID() ||
									tn.getOnInsertMethodID() != firstTable.getOnInsertMethodID() ||
									tn.getOnUpdateMethodID() != firstTable.getOnUpdateMethodID())
								{
									importHandler.getUserChannel().info(
										stringTable[20] + tn.getTableName() + stringTable[23] + tn.getServerName() +
											"", 2);
								}
							}
							else
							{
								schema_table_hash.put(tn.getDataSource(), tn);
							}
						}
					}
					// Duplicates are removed only after the walk, so the objects iterator is not
					// changed while it is in use.
					if (dupNodes != null)
					{
						Iterator<TableNode> it2 = dupNodes.iterator();
						while (it2.hasNext())
						{
							((Solution)rootObject).removeChild(it2.next());
						}
					}
				}
			}
		}
	}

	/**
	 * Gets the root object id from the handler; for the main type 43 solution flagged as
	 * protected, it asks for a password and throws when none is given or when
	 * checkSolutionPassword returns true.
	 */
	public void checkRootObjectProtection(ImportInfo importInfo, RootObjectImportInfo rootInfo) throws RepositoryException
	{
		importHandler.getRootObjectIdForImport(importInfo, rootInfo);
		if (rootInfo.info.elementInfo.typeId == 43 && importInfo.main.equals(rootInfo) &&
			ApplicationServerRegistry.get().checkSolutionProtection(rootInfo))
		{
			String cleartextpassword = importHandler.getUserChannel().askProtectionPassword(rootInfo.info.name);
			if (cleartextpassword == null || ApplicationServerRegistry.get().checkSolutionPassword(rootInfo, cleartextpassword))
			{
				throw new RepositoryException(stringTable[58]);
			}
		}
	}

	/**
	 * Reads the table metadata entries from the jar.
	 */
	private Map<String, Set<MetadataDef>> readMetadataDefs() throws IOException
	{
		Map<String, Set<MetadataDef>> metadataMap = null;
		Enumeration< ? > entries = jarFile.entries();
		while (entries.hasMoreElements())
		{
			JarEntry nextEntry = (JarEntry)entries.nextElement();
			if (nextEntry.getName().startsWith(stringTable[32]) && !nextEntry.isDirectory())
			{
				String[] parts = nextEntry.getName().split("");
				if (parts.length == 4 && (parts[3].endsWith(stringTable[33])))
				{
					// The third part names the server and the fourth part, without its suffix, the
					// table; the two form the data source stored with the metadata.
					String serverName = parts[2];
					String tableName = parts[3].substring(0, parts[3].length() - stringTable[33].length());
					ObjectInputStream ois = new ObjectInputStream(jarFile.getInputStream(nextEntry));
					// The filter lets only the listed JDK packages and the project UUID class be
					// deserialized and rejects everything else.
					ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.math.*;java.sql.*;java.util.*;com.pritalia.j2db.util.UUID;!*"));
					String metadata;
					try
					{
						metadata = (String)ois.readObject();
					}
					catch (Exception e)
					{
						// fall back to reading the metadata as UTF
						ois.close();
						// The entry is opened again so the fallback readUTF starts from the
						// beginning of the stream instead of after the failed readObject.
						ois = new ObjectInputStream(jarFile.getInputStream(nextEntry));
						metadata = ois.readUTF();
					}
					ois.close();

					if (metadataMap == null)
					{
						metadataMap = new HashMap<String, Set<MetadataDef>>();
					}
					if (!metadataMap.containsKey(serverName))
					{
						metadataMap.put(serverName, new HashSet<MetadataDef>());
					}
					metadataMap.get(serverName).add(new MetadataDef(DataSourceUtils.createDBTableDataSource(serverName, tableName), metadata));
				}
			}
		}
		return metadataMap;
	}


	/**
	 * Reads the table definitions from the given jar entry and records its digest.
	 */
	private Map<String, Set<TableDef>> readDatabaseInfo(String databaseInfoEntryName, Map<String, byte[]> entryDigests) throws IOException, RepositoryException,
		SAXException, NoSuchAlgorithmException
	{
		importHandler.getUserChannel().info(stringTable[9] + databaseInfoEntryName + "", 0);
		if (jarFile == null)
		{
			throw new IllegalArgumentException(stringTable[14]);
		}
		JarEntry dbei = jarFile.getJarEntry(databaseInfoEntryName);
		if (dbei == null)
		{
			throw new RepositoryException(stringTable[12] + databaseInfoEntryName + stringTable[11]);
		}

		MessageDigest tmpdigest = MessageDigest.getInstance(stringTable[16]);
		DigestInputStream stream = new DigestInputStream(jarFile.getInputStream(dbei), tmpdigest);
		BufferedInputStream bufferStream = new BufferedInputStream(stream);
		InputSource source = new InputSource(bufferStream);

		TableDefinitionXmlParser xmlParser = new TableDefinitionXmlParser();
		Map<String, Set<TableDef>> tables = null;
		try
		{
			source.setPublicId(dbei.getName());

			tables = xmlParser.parse(source).tables;
		}
		finally
		{
			bufferStream.close();
		}

		entryDigests.put(dbei.getName(), tmpdigest.digest());

		// Gathers the table and column names the parser flagged as SQL keywords into one message
		// for the user.
		StringBuffer questionString = new StringBuffer(stringTable[15]);
		if (xmlParser.getKeywordTableNames().size() > 0)
		{
			questionString.append(stringTable[13]);
			Iterator<String> it = xmlParser.getKeywordTableNames().iterator();
			while (it.hasNext())
			{
				questionString.append(" ");
				questionString.append(it.next());
			}
			questionString.append("");
		}
		if (xmlParser.getKeywordColumnNames().size() > 0)
		{
			questionString.append(stringTable[10]);
			Iterator<String> it = xmlParser.getKeywordColumnNames().iterator();
			while (it.hasNext())
			{
				questionString.append(" ");
				questionString.append(it.next());
			}
			questionString.append("");
		}
		if (xmlParser.getKeywordTableNames().size() > 0 || xmlParser.getKeywordColumnNames().size() > 0)
		{
			// An answer of 2 lets the import go on with a level 2 message; any other answer logs
			// the message at level 3 and throws it as the error.
			boolean same = importHandler.getUserChannel().askAllowSQLKeywords() == 2;
			importHandler.getUserChannel().info(questionString.toString(), same ? 2 : 3);
			if (!same)
			{
				throw new RepositoryException(questionString.toString());
			}
		}
		return tables;
	}


	/**
	 * Covers each root object tree, so every element gets a new UUID before importObject runs.
	 */
	protected void mapCleanImportUuids(ImportInfo importInfo)
	{
		for (RootObjectImportInfo ro : importInfo.rootObjectInfoSet)
		{
			mapElementUuids(importInfo.cleanImportUUIDMap, ro.info.elementInfo);
		}
	}


	/**
	 * Assigns a new random uuid to the element and all its children.
	 */
	private void mapElementUuids(Map<String, UUID> uuidMap, RootObjectInfo.RootElementInfo ei)
	{
		// Maps the export UUID to a new random one and recurses; if two elements share a UUID, the
		// later mapping replaces the earlier one.
		if (ei != null) uuidMap.put(ei.uuid, UUID.randomUUID());
		if (ei.children != null)
		{
			Iterator<RootObjectInfo.RootElementInfo> it = ei.children.iterator();
			while (it.hasNext())
			{
				mapElementUuids(uuidMap, it.next());
			}
		}
	}

	/**
	 * Reads i18n tables in one of two formats chosen by XML version, merges them by server and
	 * table, applies server name substitution and hands each table to the handler; each Throwable
	 * is reported at level 3 and logged instead of being thrown.
	 */
	protected void importI18N(ImportInfo info, IXMLImportUserChannel userChannel)
	{
		try
		{
			// before doing anything check if the importer has support for it
			if (!importHandler.checkI18NStorage()) return;

			// key combines server and table name, the value maps language keys to message entries
			HashMap<String, TreeMap<String, I18NUtil.MessageEntry>> i18nEntriesMap = new HashMap<String, TreeMap<String, I18NUtil.MessageEntry>>();

			// Versions below 15 store serialized tables: either one fixed entry or, without it,
			// every file under the table prefix.
			if (versionInfo.xmlVersion < 15)
			{
				List<JarEntry> entries = new ArrayList<JarEntry>();

				JarEntry entry = jarFile.getJarEntry(stringTable[4]);
				if (entry != null)
				{
					entries.add(entry);
				}
				else
				{
					Enumeration< ? > en = jarFile.entries();
					while (en.hasMoreElements())
					{
						entry = (JarEntry)en.nextElement();
						if (entry.getName().startsWith(stringTable[0]) && !entry.isDirectory())
						{
							entries.add(entry);
						}
					}
				}


				if (entries.size() > 0)
				{
					// Any policy answer other than 2 declines the i18n import: an info message is
					// sent and nothing is stored.
					if (userChannel.askImportI18NPolicy() != 2)
					{
						userChannel.info(stringTable[7], 1);
						return;
					}
					else
					{
						userChannel.info(stringTable[2], 0);

						for (JarEntry element : entries)
						{
							entry = element;

							InputStream is = jarFile.getInputStream(entry);
							ObjectInputStream ois = new ObjectInputStream(is);
							ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.math.*;java.sql.*;java.util.*;com.pritalia.j2db.util.UUID;!*"));
							try
							{
								// Serialized layout: database name, table name, row count, an
								// ignored int, the column names, then one object array per row.
								String db = (String)ois.readObject();
								String tablename = Utils.toEnglishLocaleLowerCase((String)ois.readObject());

								int rowCount = ois.readInt();
								ois.readInt(); // not used
								String[] columnNames = (String[])ois.readObject();
								List<Object[]> rows = new ArrayList<Object[]>();

								// A table with zero rows is only reported; it adds no key to the
								// map.
								if (rowCount > 0)
								{
									for (int jj = 0; jj < rowCount; jj++)
									{
										Object[] row = (Object[])ois.readObject();
										rows.add(row);
									}

									TreeMap<String, I18NUtil.MessageEntry> i18nTable = readI18NTable(new BufferedDataSet(columnNames, rows));

									String key = db + "" + tablename;
									if (i18nEntriesMap.containsKey(key))
									{
										// Several entries for the same key are merged, and later
										// message entries replace earlier ones with the same
										// language key.
										i18nEntriesMap.get(key).putAll(i18nTable);
									}
									else
									{
										i18nEntriesMap.put(key, i18nTable);
									}
								}
								else
								{
									userChannel.info(stringTable[6] + tablename, 0);
								}
							}
							finally
							{
								ois.close();
							}
						}
					}
				}
			}
			else
			{
				// Version 15 and later store one properties file per table and language under the
				// prefix; the name after the prefix is split into server, table and, with four
				// parts, language.
				List<JarEntry> entries = new ArrayList<JarEntry>();
				JarEntry entry;

				Enumeration< ? > en = jarFile.entries();
				while (en.hasMoreElements())
				{
					entry = (JarEntry)en.nextElement();
					if (entry.getName().startsWith(stringTable[0]) && !entry.isDirectory())
					{
						entries.add(entry);
					}
				}

				if (entries.size() > 0)
				{
					if (userChannel.askImportI18NPolicy() != 2)
					{
						userChannel.info(stringTable[7], 1);
						return;
					}
					else
					{
						userChannel.info(stringTable[2], 0);

						for (JarEntry element : entries)
						{
							entry = element;
							String idName = entry.getName().substring(stringTable[0].length());
							String[] names = idName.split(stringTable[3]);

							String scrpt = names[0];
							String table = names[1];
							String key = scrpt + "" + table;

							TreeMap<String, I18NUtil.MessageEntry> i18nTable;
							if (i18nEntriesMap.containsKey(key))
							{
								i18nTable = i18nEntriesMap.get(key);
							}
							else
							{
								i18nTable = new TreeMap<String, I18NUtil.MessageEntry>();
								i18nEntriesMap.put(key, i18nTable);
							}

							String language = "";
							// Without a fourth name part, the language stays empty for every
							// message in the file.
							if (names.length == 4)
							{
								language = names[2];
							}

							Properties props = new Properties();
							props.load(jarFile.getInputStream(entry));

							Iterator<Map.Entry<Object, Object>> it = props.entrySet().iterator();
							while (it.hasNext())
							{
								Map.Entry<Object, Object> e = it.next();
								// Each property key and value becomes a message entry, stored
								// under its language key in the table shared by all files for the
								// same key.
								I18NUtil.MessageEntry me = new I18NUtil.MessageEntry(language, e.getKey().toString(), e.getValue().toString());
								i18nTable.put(me.getLanguageKey(), me);
							}
						}
					}
				}
			}

			Iterator<String> i18nKeys = i18nEntriesMap.keySet().iterator();
			while (i18nKeys.hasNext())
			{
				String i18nKey = i18nKeys.next();

				String[] names = i18nKey.split(stringTable[3]);
				String serverName = names[0];

				// apply a server name substitution if there is one
				Map<String, String> serverSubstitutions = (Map<String, String>)info.substitutionMap.get(new Integer(8));
				if (serverSubstitutions != null)
				{
					String substitute = serverSubstitutions.get(serverName);
					if (substitute != null)
					{
						serverName = substitute;
					}
				}

				String tableName = names[1];
				TreeMap<String, I18NUtil.MessageEntry> i18nTable = i18nEntriesMap.get(i18nKey);
				importHandler.handleI18NImport(info, serverName, tableName, i18nTable);

				userChannel.info(stringTable[8] + tableName, 0);
			}
			userChannel.info(stringTable[5], 0);
		}
		catch (Throwable e)
		{
			userChannel.info(stringTable[1] + e, 3);
			log.error("", e);
		}
	}

	/**
	 * Read the i18n table in memory. Return a treemap with as key the languageKey and as value MessageEntrys.
	 */
	private TreeMap<String, I18NUtil.MessageEntry> readI18NTable(BufferedDataSet dataSet) throws RepositoryException
	{
		TreeMap<String, I18NUtil.MessageEntry> i18nTable = new TreeMap<String, I18NUtil.MessageEntry>();
		int rowCount = dataSet.getRowCount();
		if (rowCount > 0)
		{
			// loop over the rows of this property
			String columnNames[] = dataSet.getColumnNames();
			int keyIndex = -1;
			int textIndex = -1;
			int languageIndex = -1;

			if (columnNames != null && columnNames.length > 0)
			{
				for (int c = 0; c < columnNames.length; c++)
				{
					String name = columnNames[c];
					if (stringTable[25].equalsIgnoreCase(name)) keyIndex = c;
					else if (stringTable[29].equalsIgnoreCase(name)) textIndex = c;
					else if (stringTable[27].equalsIgnoreCase(name)) languageIndex = c;
				}
				if (keyIndex < 0) throw new RepositoryException(stringTable[28]);
				if (textIndex < 0) throw new RepositoryException(stringTable[30]);
				if (languageIndex < 0) throw new RepositoryException(stringTable[26]);

				for (int i = 0; i < rowCount; i++)
				{
					Object[] row = dataSet.getRow(i);
					String languageKey = (String)row[keyIndex];
					String languageText = (String)row[languageIndex];
					String languageLanguage = (String)row[textIndex];

					I18NUtil.MessageEntry me = new I18NUtil.MessageEntry(languageLanguage, languageKey, languageText);
					i18nTable.put(me.getLanguageKey(), me);
				}
			}
		}
		return i18nTable;
	}

	/**
	 * Imports the element described by ei under the given parent and then its children recursively.
	 */
	protected void importObject(IPersist parent, IPersist parentContainer, RootObjectInfo.RootElementInfo ei, ImportInfo importInfo,
		RootObjectImportInfo rootInfo) throws IllegalAccessException, IntrospectionException, InvocationTargetException, RepositoryException, SQLException
	{
		boolean isNew = false;
		boolean overwrite = false;

		int fileVersionNumber = -1;
		IPersist child = parentContainer;
		int objectId = -1;
		UUID childUuid = null;
		// A clean import always uses the mapped UUID; the root element keeps the id from rootInfo
		// and the persist passed in, while every other element gets a new id and is created.
		if (importInfo.cleanImport)
		{
			childUuid = importInfo.cleanImportUUIDMap.get(ei.uuid);
			if (childUuid == null)
			{
				throw new RepositoryException(226);
			}
			if (parent != null)
			{
				objectId = importHandler.getObjectId(true, childUuid.toString());
				isNew = true;
				if (log.isTraceEnabled()) log.trace(stringTable[66] + objectId + stringTable[63] + childUuid + ']');
			}
			else
			{
				// root object
				objectId = rootInfo.id;
				if (log.isTraceEnabled()) log.trace(stringTable[71] + objectId + stringTable[63] + childUuid + ']');
			}
		}
		else
		{
			childUuid = UUID.fromString(ei.uuid);
			objectId = repository.getElementIdForUUID(childUuid);
			// A positive id means the UUID already exists in the repository; with merging on, the
			// exported revision of the element is kept for the comparisons below.
			if (objectId > 0)
			{
				if (importHandler.getUserChannel().getMergeEnabled() && rootInfo.objectRevisions != null)
				{
					Integer objectrevision = rootInfo.objectRevisions.get(ei.uuid);
					if (objectrevision != null)
					{
						fileVersionNumber = objectrevision.intValue();
					}
				}

				if (child == null)
				{
					// The element exists but not under this parent, so a deleted copy is looked up
					// and restored unless merging finds a revision and the user prefers local
					// data, in which case the element and its subtree are left out.
					child = importHandler.loadDeletedObjectByElementId(rootInfo.rootObject, objectId, (ISupportChilds)parent);
					if (child != null)
					{
						// restore the deleted object
						if (log.isTraceEnabled()) log.trace(stringTable[67] + child.getID());
						if (fileVersionNumber == -1)
						{
							repository.restoreObjectToCurrentRelease(child);
							((ISupportChilds)parent).addChild(child);
							log.trace(stringTable[80]);
						}
						else
						{
							if (importHandler.getUserChannel().getUseLocalOnMergeConflict())
							{
								log.trace(stringTable[85]);
								return;
							}
							else
							{
								repository.restoreObjectToCurrentRelease(child);
								((ISupportChilds)parent).addChild(child);
								log.trace(stringTable[84]);
								overwrite = true;
							}
						}
					}
					else
					{
						isNew = true; //leaf new
						log.trace(stringTable[76]);
					}
				}
			}
			else
			{
				// A UUID unknown to the repository gets a fresh id from the handler and a new
				// object.
				objectId = importHandler.getObjectId(false, childUuid.toString());
				isNew = true;
			}
		}
		if (isNew)
		{
			// New objects are made by the change handler of the parent's root object and added to
			// the parent at once, so they are always written in full.
			child = parent.getRootObject().getChangeHandler().createNewObject((ISupportChilds)parent, ei.typeId, objectId, childUuid);
			// add the new persist to the parent
			((ISupportChilds)parent).addChild(child);
			overwrite = true;
			if (log.isTraceEnabled()) log.trace(stringTable[83] + child.getID());
		}

		if (!overwrite)
		{
			if (importHandler.getUserChannel().getMergeEnabled())
			{
				// With merging on, an existing object is overwritten when its revision equals the
				// exported one or local data does not win conflicts: revision 5 against 5
				// overwrites, 6 against 5 with local preferred keeps it.
				overwrite = child.getRevisionNumber() == fileVersionNumber || (!importHandler.getUserChannel().getUseLocalOnMergeConflict());
			}
			else
			{
				// Without merging, objects directly under the root object are overwritten only
				// when overwriting is enabled; deeper objects always are.
				overwrite = child.getParent() != rootInfo.rootObject || importHandler.getUserChannel().getOverwriteEnabled();
			}
		}

		boolean changeDefaultValue = false;
		if (overwrite)
		{
			try
			{
				((AbstractBase)child).startBufferUseForProperties();

				if (log.isTraceEnabled()) log.trace(stringTable[93] + ei.uuid + "");
				Map< ? , ? > elementSetterMap = repository.getSettersViaIntrospection(child.getMetaData());
				Iterator<ContentSpec.Element> it = contentSpec.getPropertiesForObjectType(child.getTypeID());
				while (it.hasNext())
				{
					ContentSpec.Element element = it.next();
					int contentId = element.getContentID();
					int propertyTypeId = element.getTypeID();
					int propertyScopeId = element.getObjectTypeID();

					RootObjectInfo.PropertyInfo propertyInfo = ei.properties.get(new Integer(contentId));

					String serializedPropertyValue = (propertyInfo != null ? propertyInfo.value : null);

					// Every property must belong to the element's own type; a mismatch stops the
					// import with an exception naming the element.
					if (propertyScopeId != ei.typeId)
					{
						throw new RepositoryException(stringTable[78] + ei.uuid + stringTable[90]);
					}
					else if (serializedPropertyValue == null || serializedPropertyValue.trim().length() == 0)
					{
						// A missing or blank value falls back to the property default, except for
						// deprecated properties, which are skipped entirely.
						if (element.isDeprecated()) continue;
						serializedPropertyValue = element.getDefaultTextualClassValue();
					}

					// apply substitutions for this property type
					Map<String, String> subMap = (Map<String, String>)importInfo.substitutionMap.get(new Integer(propertyTypeId));
					if (subMap != null)
					{
						if (log.isTraceEnabled()) log.trace(stringTable[59] + propertyTypeId + stringTable[77] + serializedPropertyValue +
							stringTable[81] + contentId);
						String substitute = subMap.get(serializedPropertyValue);
						if (substitute != null)
						{
							serializedPropertyValue = substitute;
							if (log.isTraceEnabled()) log.trace(stringTable[86] + substitute);
						}
						else log.trace(stringTable[70]);
					}

					if (propertyTypeId == 13)
					{
						// uuid references are registered with the uuid resolver
						if (serializedPropertyValue != null && serializedPropertyValue.indexOf('-') > 0)
						{
							UUID propertyUuid = null;
							if (importInfo.cleanImport)
							{
								propertyUuid = importInfo.cleanImportUUIDMap.get(serializedPropertyValue);
							}
							if (propertyUuid == null)
							{
								propertyUuid = UUID.fromString(serializedPropertyValue);
							}
							serializedPropertyValue = importHandler.getPropertyValue(propertyUuid.toString());
							importInfo.uuidResolver.add(child.getID(), child.getRevisionNumber(),
								element.isDeprecated() ? element.getDeprecatedMoveContentID() : contentId, propertyUuid);
						}
					}
					else if (propertyTypeId == 2)
					{
						// media data is set directly or mapped to the imported blob id
						if (serializedPropertyValue != null)
						{
							// A byte array in the blob map is stored directly as media data and
							// the textual value is cleared; otherwise the mapped blob id is used,
							// or both errors are logged when the blob is missing.
							if (importInfo.blobIdMap.get(serializedPropertyValue) instanceof byte[])
							{
								((Media)child).setPermMediaData((byte[])importInfo.blobIdMap.get(serializedPropertyValue));
								serializedPropertyValue = "";
							}
							else
							{
								if (importInfo.blobIdMap.get(serializedPropertyValue) == null)
								{
									Debug.error(stringTable[87] + serializedPropertyValue + stringTable[79] + child);
									Debug.error(stringTable[87] + serializedPropertyValue + stringTable[61] + importInfo.blobIdMap);
								}
								else
								{
									serializedPropertyValue = String.valueOf(Integer.parseInt(importInfo.blobIdMap.get(serializedPropertyValue).toString()));
								}
							}
						}
					}
					else if (propertyTypeId == 9)
					{
						// substitute the server name of a data source
						Map<String, String> sub = (Map<String, String>)importInfo.substitutionMap.get(new Integer(8));
						// Data source values get a new server name from map key 8 while the table
						// name is kept.
						if (sub != null)
						{
							String[] tableServerNames = DataSourceUtils.getDBServernameTablename(serializedPropertyValue);
							if (tableServerNames != null)
							{
								String serverName = tableServerNames[0];
								if (serverName != null)
								{
									if (log.isTraceEnabled()) log.trace(stringTable[88] + propertyTypeId + stringTable[75] +
										serializedPropertyValue + stringTable[81] + contentId);
									String subServer = sub.get(serverName);
									if (subServer != null)
									{
										serializedPropertyValue = DataSourceUtils.createDBTableDataSource(subServer, tableServerNames[1]);
										if (log.isTraceEnabled()) log.trace(stringTable[86] + serializedPropertyValue);
									}
									else log.trace(stringTable[70]);
								}
							}
						}
					}
					else if (contentId == 264)
					{
						// substitute each name of the list
						Map<String, String> sub = (Map<String, String>)importInfo.substitutionMap.get(new Integer(43));
						// Each name in the list is replaced through map key 43, and the list is
						// rebuilt with a comma before every name and the first comma dropped: x
						// and b give ",x,b", then "x,b".
						if (sub != null && serializedPropertyValue != null)
						{
							String[] list = serializedPropertyValue.split("");

							StringBuffer sb = new StringBuffer();
							for (String name : list)
							{
								sb.append(',');
								String subRelName = sub.get(name);
								sb.append((subRelName != null) ? subRelName : name);
							}
							serializedPropertyValue = sb.substring(1);
						}
					}
					else if (versionInfo.xmlVersion <= 12)
					{
						// older exports reference methods by uuid, replace it with the method name
						if ((contentId == 157 || contentId == 200 || contentId == 98 || contentId == 132) && serializedPropertyValue != null &&
							serializedPropertyValue.indexOf('-') > 0)
						{
							Find_script_setting : for (RootObjectImportInfo roii : importInfo.rootObjectInfoSet)
							{
								if (roii.info.elementInfo.children != null)
								{
									for (RootObjectInfo.RootElementInfo child_REI : roii.info.elementInfo.children)
									{
										if (child_REI.typeId == 22 && child_REI.uuid.equals(serializedPropertyValue))
										{
											RootObjectInfo.PropertyInfo methodNameProp = child_REI.properties.get(new Integer(142));
											if (methodNameProp != null)
											{
												serializedPropertyValue = methodNameProp.value;
											}
											break Find_script_setting;
										}
									}
								}
							}
						}
					}

					String propertyName = element.getName();
					// Metadata properties are set through introspected setters on the metadata
					// object; the rest go to the persist itself.
					Method setterMethod = element.isMetaData() ? (Method)elementSetterMap.get(propertyName) : null;

					Object o = (element.isMetaData() ? child.getMetaData() : child);

					Object propertyValue = repository.convertArgumentStringToObject(propertyTypeId, serializedPropertyValue);

					if (contentId == 243) changeDefaultValue = true;

					if (log.isTraceEnabled()) log.trace(stringTable[89] + contentId + stringTable[68] + propertyName + stringTable[74] + o.getClass().toString() +
						stringTable[60] + propertyValue);

					if (setterMethod != null)
					{
						setterMethod.invoke(o, new Object[] { propertyValue });
					}
					else if (o instanceof AbstractBase)
					{
						// A property missing from the export is cleared rather than set, so only
						// exported values are stored explicitly.
						if (propertyInfo != null)
						{
							((AbstractBase)o).setProperty(propertyName, propertyValue);
						}
						else
						{
							((AbstractBase)o).clearProperty(propertyName);
						}
					}
				}
			}
			finally
			{
				((AbstractBase)child).applyPropertiesBuffer();
			}
			// For XML version 13 and older, a type 12 default value is wrapped in single quotes
			// when the object is new or property 243 was set, unless it equals the table value
			// checked here.
			if (child instanceof ScriptVariable && versionInfo.xmlVersion <= 13)
			{
				// quote text default values of older exports
				ScriptVariable sv = (ScriptVariable)child;
				String defaultValue = sv.getDefaultValue();
				if (sv.getVariableType() == 12 && defaultValue != null && (isNew || changeDefaultValue))
				{
					if (!stringTable[62].equals(defaultValue))
					{
						sv.setDefaultValue('\'' + defaultValue + '\'');
					}
				}
			}
		}
		else
		{
			if (log.isTraceEnabled()) log.trace(stringTable[73] + ei.uuid + "");
		}
		log.trace(stringTable[82] + child.toString());

		// Existing children are indexed by UUID; each child element takes its match out of the
		// map, so whatever remains afterwards was not in the import.
		Map<UUID, IPersist> childList = new HashMap<UUID, IPersist>();
		if (child instanceof ISupportChilds)
		{
			Iterator<IPersist> it = ((ISupportChilds)child).getAllObjects();
			while (it.hasNext())
			{
				IPersist element = it.next();
				childList.put(element.getUUID(), element);
			}
			if (log.isTraceEnabled()) log.trace(stringTable[91] + childList.size() + stringTable[65]);
		}
		else
		{
			log.trace(stringTable[69]);
		}

		if (log.isTraceEnabled()) log.trace(stringTable[64] + ei.children.size() + stringTable[65]);
		Iterator<RootObjectInfo.RootElementInfo> it = ei.children.iterator();
		while (it.hasNext())
		{
			RootObjectInfo.RootElementInfo childEI = it.next();
			UUID childEIUUid;
			if (importInfo.cleanImport)
			{
				childEIUUid = importInfo.cleanImportUUIDMap.get(childEI.uuid);
				if (childEIUUid == null)
				{
					throw new RepositoryException(226);
				}
			}
			else
			{
				childEIUUid = UUID.fromString(childEI.uuid);
			}
			// The matched persist, or null when there is none, becomes the container for the
			// recursive call.
			IPersist importedChild = childList.remove(childEIUUid);
			importObject(child, importedChild, childEI, importInfo, rootInfo);
		}

		// children that were not in the import are deleted
		if (log.isTraceEnabled()) log.trace(stringTable[72] + childList.size() + stringTable[92] + child);
		Iterator<IPersist> its = childList.values().iterator();
		while (its.hasNext())
		{
			IPersist ch = its.next();
			// WebCustomType children are never deleted here.
			if (ch instanceof WebCustomType) continue;
			boolean overwriteDelete = true;
			if (importHandler.getUserChannel().getMergeEnabled())
			{
				int objectrevision = -1;
				if (rootInfo.objectRevisions != null)
				{
					Integer objectRevisionNumber = rootInfo.objectRevisions.get(ch.getUUID().toString());
					if (objectRevisionNumber != null)
					{
						objectrevision = objectRevisionNumber.intValue();
					}
				}
				// With merging on, a leftover child is deleted when its revision matches the
				// exported one or local data does not win conflicts; without merging, deletion
				// needs a parent on the current object or deletion enabled.
				overwriteDelete = ch.getRevisionNumber() == objectrevision || (!importHandler.getUserChannel().getUseLocalOnMergeConflict());
			}
			else
			{
				overwriteDelete = child.getParent() != null || importHandler.getUserChannel().getDeleteEnabled();
			}
			if (overwriteDelete) ((IDeveloperRepository)ch.getRootObject().getRepository()).deleteObject(ch);
		}
		// Reports one unit of progress for each element processed.
		importHandler.getUserChannel().notifyWorkDone(-1.0F);
		return;
	}

	/**
	 * First step of decoding the obfuscated string constants.
	 */
	private static char[] decodeChars(String s)
	{
		char[] chars = s.toCharArray();
		if (chars.length < 2)
		{
			chars[0] ^= 0x5b;
		}
		return chars;
	}

	/**
	 * Second step of decoding the obfuscated string constants.
	 */
	private static String decodeString(char[] chars)
	{
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 38;
					break;
				case 1 :
					key = 11;
					break;
				case 2 :
					key = 54;
					break;
				case 3 :
					key = 15;
					break;
				default :
					key = 91;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}

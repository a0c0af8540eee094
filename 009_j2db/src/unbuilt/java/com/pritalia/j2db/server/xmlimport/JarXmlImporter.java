/*
 * Reads an exported jar into an ImportInfo and drives a handler through a fixed import order.
 * runImport sorts the jar entries, reads table definitions, metadata, users and per-root revision,
 * root and security infos, and lets the handler import blobs. It then checks a combined digest,
 * maps uuids for clean imports, checks access and names, and imports the roots in two batches
 * around a pre-import hook. After that it imports database info, revisions, security, i18n
 * messages, metadata, sample data and users. importPersist walks each root's element tree
 * recursively, creating, restoring, overwriting or deleting persists. The string constants come
 * from a table built in the static initializer.
 */
package com.pritalia.j2db.server.xmlimport;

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
import com.pritalia.j2db.server.transaction.CompactingRepository;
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

/**
 * Imports root objects and their related data (table definitions, metadata, users, i18n messages) from an exported jar file.
 */
public class JarXmlImporter implements IXMLImportEngine
{

	/**
	 * Built once in the static initializer and read by position everywhere, for entry name
	 * prefixes and suffixes, charset and digest algorithm names, and message texts; reordering the
	 * initializer changes what every index refers to.
	 */
	private final static String[] encodedStrings;
	/**
	 * Name of the jar entry that holds the reference digest line; it is read only when the jar's
	 * XML version is greater than 3.
	 */
	protected final static String digestEntryPath;
	/**
	 * The reference digest line must start with this prefix, and the rest must equal the BASE64
	 * digest computed in runImport; the same prefix starts the trace line of the computed digest.
	 */
	protected final static String digestLinePrefix;

	/**
	 * Assigned last in the static initializer, so nothing that runs earlier during class
	 * initialization may log through it.
	 */
	protected static final Logger log;

	/**
	 * Closed by importFromJarFile when it finishes, whether it succeeds or not, so an instance can
	 * run only one import.
	 */
	private final JarFile jarFile;
	private final VersionInfo versionInfo;
	/**
	 * Never null, because the constructor rejects null.
	 */
	private final AbstractRepository repository;

	/**
	 * Taken from the repository at construction; importPersist uses it to list every property of
	 * an element's object type.
	 */
	protected ContentSpec contentSpec;

	/**
	 * Set only by importFromJarFile. runImport, readTableDefs, checkRootObjectAccess,
	 * importPersist and importI18NMessages all dereference it, so they must not run before that
	 * call.
	 */
	private IXMLImportHandlerVersions11AndHigher importHandler;

	/**
	 * One per importer; the same instance is passed to the handler's start, database-check,
	 * pre-import, failure and done callbacks, so they share one transaction context.
	 */
	protected ImportTransactable importTransactable;

	public JarXmlImporter(VersionInfo versionInfo, JarFile file, AbstractRepository repository) throws RepositoryException
	{
		// The repository is checked before any field is set; the jar file and version info are not
		// checked here, and readTableDefs is where a null jar is rejected.
		if (repository == null) throw new IllegalArgumentException(JarXmlImporter.encodedStrings[13]);
		this.repository = repository;
		this.jarFile = file;
		this.versionInfo = versionInfo;
		// The content spec is read once here, so later changes to the repository's spec do not
		// reach a running import.
		this.contentSpec = repository.getContentSpec();
		this.importTransactable = new ImportTransactable();
	}

	/**
	 * Imports the root objects of the jar file using the given import handler; the jar file is closed afterwards.
	 */
	@Override
	public IRootObject[] importFromJarFile(IXMLImportHandlerVersions11AndHigher importHandlerParam, boolean clearImport) throws RepositoryException
	{
		// The field must be set before runImport, because every helper reads the handler from it
		// and not from a parameter.
		this.importHandler = importHandlerParam;
		try
		{
			// The result may be null when no root object was imported; setStyleActiveRelease is
			// given that value as it is.
			IRootObject[] rootObjects = runImport(clearImport);
			importHandlerParam.setStyleActiveRelease(rootObjects);
			importHandlerParam.getUserChannel().info(JarXmlImporter.encodedStrings[86], 0);
			return rootObjects;
		}
		finally
		{
			// Runs on success and on failure: repository caches are flushed and the jar is closed.
			// A close error is only logged, so an exception from runImport still propagates
			// unchanged.
			if (this.repository != null) this.repository.flushAllCachedData();
			if (this.jarFile != null)
			{
				try
				{
					this.jarFile.close();
				}
				catch (IOException e)
				{
					Debug.error(e);
				}
			}
		}
	}

	@Override
	public VersionInfo getVersionInfo()
	{
		return this.versionInfo;
	}

	/**
	 * Gathers all import data first, verifies the digest, and only then changes the repository.
	 * The handler's importingDone runs in the finally block on every path, after importingFailed
	 * when an exception occurs.
	 */
	protected IRootObject[] runImport(boolean clearImport) throws RepositoryException
	{
		// Paired with importingDone in the finally block below, so the handler always sees a start
		// and an end.
		this.importHandler.startImport(this.importTransactable);
		ImportInfo importInfo = new ImportInfo();
		// Stays null unless at least one root object is imported without being skipped;
		// importingDone receives this value even when the import fails.
		IRootObject[] oldRootObjects = null;

		try
		{
			// digests of the read entries, checked against the final digest
			Map<String, byte[]> digestMap = new TreeMap<String, byte[]>();
			// put version
			digestMap.put(JarXmlImporter.encodedStrings[83], this.versionInfo.getDigest());

			List<String> xmlUuidAndNames = new ArrayList<String>();
			List<String> xmlBlobIds = new ArrayList<String>();
			List<String> i18nMessagePropertiesFiles = new ArrayList<String>();

			// walk entries
			for (Enumeration< ? > entries = this.jarFile.entries(); entries.hasMoreElements();)
			{
				JarEntry entry = (JarEntry)entries.nextElement();
				String name = entry.getName();
				if (name.startsWith(JarXmlImporter.encodedStrings[71]) && name.endsWith(JarXmlImporter.encodedStrings[67]))
				{
					xmlUuidAndNames.add(name.substring(0, name.length() - JarXmlImporter.encodedStrings[63].length()));
				}
				else if (name.startsWith(JarXmlImporter.encodedStrings[81]) && name.endsWith(JarXmlImporter.encodedStrings[74]))
				{
					xmlBlobIds.add(name.substring(0, name.length() - JarXmlImporter.encodedStrings[80].length()));
				}
				else if (name.startsWith(JarXmlImporter.encodedStrings[61]) && name.endsWith(JarXmlImporter.encodedStrings[73]))
				{
					// Message property files keep their full names and are passed on to
					// importBlobs.
					i18nMessagePropertiesFiles.add(name);
				}
			}

			// read the main solution name, update digest info
			String mainSolutionName = null;
			// The main entry is read through a digesting stream. The digest covers every byte the
			// buffered reader pulled before it was closed, which is at least the first line.
			MessageDigest messageDigest = MessageDigest.getInstance(JarXmlImporter.encodedStrings[78]);
			JarEntry mainEntry = this.jarFile.getJarEntry(JarXmlImporter.encodedStrings[65]);
			// Without this entry mainSolutionName stays null, no root matches it, and
			// importInfo.main stays null.
			if (mainEntry != null)
			{
				DigestInputStream digestInputStream = new DigestInputStream(this.jarFile.getInputStream(mainEntry), messageDigest);
				BufferedReader reader = new BufferedReader(new InputStreamReader(digestInputStream, Charset.forName(JarXmlImporter.encodedStrings[70])));
				try
				{
					// get main solution name
					mainSolutionName = reader.readLine();
				}
				finally
				{
					reader.close();
				}
				// The digest is taken after the reader is closed, so it includes everything the
				// reader consumed.
				digestMap.put(JarXmlImporter.encodedStrings[65], messageDigest.digest());
			}

			importInfo.cleanImport = clearImport;
			// Table definitions and user info add their entry digests to digestMap; metadata is
			// read without any digest, so it is not covered by the final check.
			importInfo.databaseInfoMap = readTableDefs(JarXmlImporter.encodedStrings[82], digestMap);
			importInfo.metadataMap = readMetadataDefs();
			UserInfoImporter uii = new UserInfoImporter(this);
			importInfo.userInfoSet = uii.read(JarXmlImporter.encodedStrings[64], digestMap);

			// read in revisions / root info / security info
			for (String rootUuidAndName : xmlUuidAndNames)
			{
				// Each root base name yields one RootObjectImportInfo, added to the set before its
				// parts are read.
				RootObjectImportInfo importData = new RootObjectImportInfo();
				importInfo.rootObjectInfoSet.add(importData);

				// read revision info if present
				if (this.jarFile.getJarEntry(rootUuidAndName + JarXmlImporter.encodedStrings[84]) != null)
				{
					RevisionInfoImporter revisionInfo = new RevisionInfoImporter(this);
					importData.revisionInfo = revisionInfo.read(rootUuidAndName + JarXmlImporter.encodedStrings[84], digestMap);
				}

				if (this.jarFile.getJarEntry(rootUuidAndName + JarXmlImporter.encodedStrings[69]) != null)
				{
					RootInfoImporter rootInfo = new RootInfoImporter(this);
					importData.info = rootInfo.read(rootUuidAndName + JarXmlImporter.encodedStrings[69], digestMap);
				}
				else
				{
					// no root info entry, only the name is known
					String[] tmp = rootUuidAndName.split("");
					importData.info = new RootObjectInfo();
					importData.info.name = tmp[tmp.length - 1];
				}

				if (this.jarFile.getJarEntry(rootUuidAndName + JarXmlImporter.encodedStrings[63]) != null)
				{
					SecurityInfoImporter securityInfo = new SecurityInfoImporter(this);
					importData.securityInfoSet = securityInfo.read(rootUuidAndName + JarXmlImporter.encodedStrings[63], digestMap);
				}

				// Only the revision numbers recorded for this repository's UUID are used; if this
				// repository is not listed, objectRevisions is null.
				if (importData.revisionInfo != null)
				{
					importData.objectRevisions = importData.revisionInfo.serverRevisions.get(this.repository.getRepositoryUUID().toString());
				}

				// Matched by name against the first line of the main entry; if several roots share
				// that name, the last one in the loop wins.
				if (importData.info.name.equals(mainSolutionName))
				{
					// found main solution info
					importInfo.main = importData;
				}
			}

			// compact the currently active solutions when requested
			if (this.importHandler.getUserChannel().compactSolutions() && this.repository instanceof CompactingRepository)
			{
				for (RootObjectImportInfo rootObjectInfo : importInfo.rootObjectInfoSet)
				{
					Solution solution = (Solution)this.repository.getActiveRootObject(rootObjectInfo.info.name, 43);
					if (solution != null)
					{
						((CompactingRepository)this.repository).compactSolution(solution.getSolutionID());
						this.importHandler.getUserChannel().info(
							JarXmlImporter.encodedStrings[66] + rootObjectInfo.info.name + JarXmlImporter.encodedStrings[68], 1);
					}
					else
					{
						this.importHandler.getUserChannel().info(
							JarXmlImporter.encodedStrings[66] + rootObjectInfo.info.name + JarXmlImporter.encodedStrings[72], 2);
					}
				}
			}

			// Blob root entries always have their revision and root info read, unlike the optional
			// parts of the roots above.
			for (String rootUuidAndName : xmlBlobIds)
			{
				RootObjectImportInfo importData = new RootObjectImportInfo();
				importInfo.rootObjectInfoSet.add(importData);
				RevisionInfoImporter revisionInfo = new RevisionInfoImporter(this);
				importData.revisionInfo = revisionInfo.read(rootUuidAndName + JarXmlImporter.encodedStrings[84], digestMap);
				RootInfoImporter rootInfo = new RootInfoImporter(this);
				importData.info = rootInfo.read(rootUuidAndName + JarXmlImporter.encodedStrings[80], digestMap);
				importData.objectRevisions = importData.revisionInfo.serverRevisions.get(this.repository.getRepositoryUUID().toString());
			}

			// Blobs are imported before the final digest is computed, and importBlobs receives
			// digestMap, so digests it records are part of the check.
			this.importHandler.importBlobs(this.jarFile, i18nMessagePropertiesFiles, importInfo, digestMap);

			// finished digest
			byte[][] digests = new byte[digestMap.size()][];
			int index = 0;
			MessageDigest finalMessageDigest = MessageDigest.getInstance(JarXmlImporter.encodedStrings[75]);
			for (Map.Entry<String, byte[]> mapEntry : digestMap.entrySet())
			{
				if (log.isTraceEnabled()) log.trace(JarXmlImporter.encodedStrings[85] + mapEntry.getKey() + '/' +
					Utils.encodeBASE64(mapEntry.getValue()));
				// Keys are turned into bytes with a named charset, so the result does not depend
				// on the platform default.
				finalMessageDigest.update(mapEntry.getKey().getBytes(JarXmlImporter.encodedStrings[79]));
				digests[index++] = mapEntry.getValue();
			}
			// The loop length comes from the first digest in key order, so every other digest must
			// be at least that long or the single-byte update fails.
			for (int i = 0; i < digests[0].length; i++)
			{
				for (byte[] digest : digests)
				{
					finalMessageDigest.update(digest, i, 1);
				}
			}

			String finalDigest = Utils.encodeBASE64(finalMessageDigest.digest());
			log.trace(JarXmlImporter.digestLinePrefix + finalDigest);

			// Jars with XML version 3 or lower skip verification. A missing entry, a line without
			// the prefix or a different digest all raise RepositoryException 218 before anything
			// is written.
			if (this.versionInfo.getXMLVersion() > 3)
			{
				JarEntry digestEntry = this.jarFile.getJarEntry(JarXmlImporter.digestEntryPath);
				if (digestEntry == null) throw new RepositoryException(218);
				// This reader uses the platform default charset, unlike the main entry reader
				// above.
				BufferedReader reader = new BufferedReader(new InputStreamReader(this.jarFile.getInputStream(digestEntry)));
				String refDigest = reader.readLine();
				reader.close();
				if (refDigest == null || !refDigest.startsWith(JarXmlImporter.digestLinePrefix))
				{
					throw new RepositoryException(218);
				}
				if (!refDigest.substring(JarXmlImporter.digestLinePrefix.length()).equals(finalDigest))
				{
					throw new RepositoryException(218);
				}
			}

			// The uuid map must exist before importPersist runs, because with cleanImport set it
			// raises RepositoryException 226 for any element uuid missing from the map.
			if (importInfo.cleanImport)
			{
				// create uuid map (original / imported)
				mapCleanImportUuids(importInfo);
			}

			// check access rights to root objects to be imported
			for (RootObjectImportInfo rootObjectInfo : importInfo.rootObjectInfoSet)
			{
				checkRootObjectAccess(importInfo, rootObjectInfo);
			}

			for (RootObjectImportInfo rootObjectInfo : importInfo.rootObjectInfoSet)
			{
				this.importHandler.getRootObjectNameForImport(importInfo, rootObjectInfo);
			}

			this.importHandler.checkDatabaseInfo(importInfo, this.importTransactable);

			// The moved-objects check applies only to a non-clean import, where original uuids are
			// kept.
			if (!importInfo.cleanImport) this.importHandler.checkMovedObjects(importInfo);

			this.importHandler.getUserChannel().info(JarXmlImporter.encodedStrings[77] + this.versionInfo.getXMLVersion() + JarXmlImporter.encodedStrings[62] +
				this.versionInfo.getRepositoryVersion() + "", 1);

			// solutions of type 64 and pre-import hooks are imported before the others
			List<RootObjectImportInfo> solutionNamesToImport = new ArrayList<RootObjectImportInfo>();
			List<RootObjectImportInfo> solutionOverloadsToImport = new ArrayList<RootObjectImportInfo>();

			for (RootObjectImportInfo rootObjectInfo : importInfo.rootObjectInfoSet)
			{
				if (rootObjectInfo.info.elementInfo.properties.size() == 0) continue;
				// get solution type
				RootObjectInfo.PropertyInfo solutionTypePropertyValue = rootObjectInfo.info.elementInfo.properties.get(new Integer(StaticContentSpecLoader.getContentSpec()
					.getPropertyForObjectTypeByName(43, StaticContentSpecLoader.PROPERTY_SOLUTIONTYPE.getPropertyName()).getContentID()));
				if (Utils.equalObjects(solutionTypePropertyValue != null ? solutionTypePropertyValue.value : null, Integer.toString(64)) ||
					SolutionMetaData.isPreImportHook(rootObjectInfo.name))
				{
					solutionNamesToImport.add(rootObjectInfo);
				}
				else
				{
					solutionOverloadsToImport.add(rootObjectInfo);
				}
			}

			// The first batch is fully imported before executePreImport runs, and that call
			// receives only its roots that were not skipped. The second batch follows afterwards.
			importRootObjectBatch(importInfo, solutionNamesToImport);

			List<IRootObject> importedObjectsList = new ArrayList<IRootObject>();
			for (RootObjectImportInfo import_info : solutionNamesToImport)
			{
				if (!import_info.skip) importedObjectsList.add(import_info.rootObject);
			}

			this.importHandler.executePreImport(importInfo, importedObjectsList.toArray(new IRootObject[0]), this.importTransactable);

			importRootObjectBatch(importInfo, solutionOverloadsToImport);

			List<IRootObject> objectList = new ArrayList<IRootObject>();

			// put the main first
			if (importInfo.main != null && !importInfo.main.skip) objectList.add(importInfo.main.rootObject);
			for (RootObjectImportInfo import_info : importInfo.rootObjectInfoSet)
			{
				// put others
				if (!import_info.skip && import_info != importInfo.main) objectList.add(import_info.rootObject);
			}
			if (objectList.size() > 0) oldRootObjects = objectList.toArray(new IRootObject[objectList.size()]);

			// - import database info (holds table data)
			this.importHandler.importDatabaseInfo(importInfo, this.importTransactable);

			// Revision info is imported only for a non-clean import, since a clean import gives
			// every element a new uuid.
			if (!importInfo.cleanImport)
			{
				// update revisions
				this.importHandler.importRevisionInfo(importInfo);
			}

			// check / store security info
			for (RootObjectImportInfo rootObjectInfo : importInfo.rootObjectInfoSet)
			{
				if (!rootObjectInfo.skip) this.importHandler.importSecurityInfo(importInfo, rootObjectInfo);
			}

			// Errors in i18n import are caught inside importI18NMessages and reported, so they
			// never stop the rest of the import.
			importI18NMessages(importInfo, this.importHandler.getUserChannel());

			// import meta data
			this.importHandler.importMetaData(importInfo);

			// import sample data
			this.importHandler.importSampleData(this.jarFile, importInfo);

			// - import user info (users, groups)
			try
			{
				// A failure while importing users is reported at level 3 and does not abort the
				// import, unlike the steps before it.
				this.importHandler.importUserInfo(importInfo.userInfoSet);
			}
			catch (Exception ex)
			{
				// report and continue with the import
				this.importHandler.getUserChannel().info(JarXmlImporter.encodedStrings[76] + ex, 3);
			}

			return oldRootObjects;
		}
		catch (Exception ex)
		{
			this.importHandler.importingFailed(importInfo, this.importTransactable, ex);
			if (this.repository != null) this.repository.flush();
			if (ex instanceof RepositoryException)
			{
				throw (RepositoryException)ex;
			}
			else
			{
				throw new RepositoryException(ex);
			}
		}
		finally
		{
			this.importHandler.importingDone(importInfo, oldRootObjects, this.importTransactable);
		}
	}

	/**
	 * For each non-skipped root, the handler first supplies the root object, then importPersist
	 * fills it from the import data. Roots of type 43 are then validated, given a new protection
	 * password on a clean import, and have duplicate table nodes merged.
	 */
	private void importRootObjectBatch(ImportInfo importInfo, List<RootObjectImportInfo> importedRootObjects) throws RepositoryException,
		IllegalAccessException, IntrospectionException, InvocationTargetException, SQLException
	{
		for (RootObjectImportInfo rootObjectImportInfo : importedRootObjects)
		{
			if (rootObjectImportInfo.skip) continue;
			this.importHandler.importRootObject(rootObjectImportInfo);
			// A null parent marks this as the root level of importPersist, so the existing root
			// object is filled and not created.
			importPersist(null, rootObjectImportInfo.rootObject, rootObjectImportInfo.info.elementInfo, importInfo, rootObjectImportInfo);

			IRootObject rootObject = rootObjectImportInfo.rootObject;
			if (rootObject != null && rootObject.getTypeID() == 43)
			{
				// check if new solution is valid
				PerformanceRegistryImpl performanceRegistryBuilder = new PerformanceRegistryImpl(this);
				// Any non-null result from the visitor aborts the whole import with a message
				// naming the result's class and value.
				Object performanceHint = rootObject.acceptVisitor(performanceRegistryBuilder);
				if (performanceHint != null)
				{
					throw new RepositoryException(
						JarXmlImporter.encodedStrings[8] + performanceHint.getClass().getSimpleName() + " " + performanceHint +
							JarXmlImporter.encodedStrings[12] +
							JarXmlImporter.encodedStrings[6]);
				}

				// On a clean import the root has a new uuid, so the protection password is
				// recomputed from the name and that uuid.
				if (importInfo.cleanImport) // regenerate protection info
				{
					SolutionMetaData smd = ((Solution)rootObject).getSolutionMetaData();
					smd.setProtectionPassword(ApplicationServer.calculateProtectionPassword(smd.getName(), smd.getRootObjectUuid().toString(), null));
				}

				// check for ds ambiguity
				Iterator<IPersist> it = ((Solution)rootObject).getObjects(39);
				Hashtable<String, TableNode> dsTableNode = new Hashtable<String, TableNode>();
				// collect tables that need to be removed
				List<TableNode> deletedTableNodes = null;
				while (it.hasNext())
				{
					IPersist p = it.next();
					if (p instanceof TableNode)
					{
						TableNode tn = (TableNode)p;
						if (dsTableNode.containsKey(tn.getDataSource()))
						{
							this.importHandler.getUserChannel().info(JarXmlImporter.encodedStrings[11] + tn.getTableName() + JarXmlImporter.encodedStrings[10] +
								tn.getServerName() + JarXmlImporter.encodedStrings[7] + tn.getRootObject().getName() + "", 2);
							// Removal waits until iteration over the solution's objects is
							// finished; the list is created only when a duplicate is found.
							if (deletedTableNodes == null)
							{
								deletedTableNodes = new ArrayList<TableNode>();
							}
							deletedTableNodes.add(tn);
							TableNode ptn = dsTableNode.get(tn.getDataSource());
							// move the children to the first table node
							Iterator< ? > iterator = tn.getAllObjects();
							while (iterator.hasNext())
							{
								ptn.addChild((IPersist)iterator.next());
							}
							// if any of the table events are different, warn
							if (tn.getOnAfterDeleteMethodID() != ptn.getOnAfterDeleteMethodID() ||
								tn.getOnAfterInsertMethodID() != ptn.getOnAfterInsertMethodID() ||
								tn.getOnAfterUpdateMethodID() != ptn.getOnAfterUpdateMethodID() || tn.getOnDeleteMethodID() != ptn.getOnDeleteMethodID() ||
								tn.getOnInsertMethodID() != ptn.getOnInsertMethodID() || tn.getOnUpdateMethodID() != ptn.getOnUpdateMethodID())
							{
								this.importHandler.getUserChannel().info(JarXmlImporter.encodedStrings[9] + tn.getTableName() + JarXmlImporter.encodedStrings[10] +
									tn.getServerName() + "", 2);
							}
							continue;
						}
						dsTableNode.put(tn.getDataSource(), tn);
					}
				}

				if (deletedTableNodes != null)
				{
					for (TableNode tn : deletedTableNodes)
					{
						((Solution)rootObject).removeChild(tn);
					}
				}
			}
		}
	}


	/**
	 * Checks the access rights of a root object; a protected main solution needs its password.
	 *
	 * @param importInfo
	 * @param rootObjectInfo
	 * @throws RepositoryException
	 */
	public void checkRootObjectAccess(ImportInfo importInfo, RootObjectImportInfo rootObjectInfo) throws RepositoryException
	{
		this.importHandler.getRootObjectIdForImport(importInfo, rootObjectInfo);

		if (rootObjectInfo.info.elementInfo.typeId == 43 && importInfo.main.equals(rootObjectInfo) &&
			ApplicationServerRegistry.get().checkSolutionProtection(rootObjectInfo))
		{
			// need to unlock
			String password = importHandler.getUserChannel().askProtectionPassword(rootObjectInfo.info.name);
			if (password == null || ApplicationServerRegistry.get().checkSolutionPassword(rootObjectInfo, password))
			{
				throw new RepositoryException(JarXmlImporter.encodedStrings[14]);
			}
		}
	}

	/**
	 * @return the metadata definitions keyed by server name, or null when there are none
	 * @throws IOException
	 */
	private Map<String, Set<MetadataDef>> readMetadataDefs() throws IOException
	{
		Map<String, Set<MetadataDef>> metadata = null;
		// find meta data files
		for (Enumeration< ? > entries = this.jarFile.entries(); entries.hasMoreElements();)
		{
			JarEntry entry = (JarEntry)entries.nextElement();
			if (entry.getName().startsWith(JarXmlImporter.encodedStrings[59]))
			{
				if (!entry.isDirectory())
				{
					String[] tmp = entry.getName().split("");
					// meta data file found
					if (tmp.length == 4 && tmp[3].endsWith(JarXmlImporter.encodedStrings[60]))
					{
						String serverName = tmp[2];
						String tableName = tmp[3].substring(0, tmp[3].length() - JarXmlImporter.encodedStrings[60].length());
						// read meta data
						ObjectInputStream ois = createObjectInputStream(this.jarFile.getInputStream(entry));
						String data;
						try
						{
							data = (String)ois.readObject();
						}
						catch (Exception ex)
						{
							// fall back to reading it as UTF
							ois.close();
							ois = createObjectInputStream(this.jarFile.getInputStream(entry));
							data = ois.readUTF();
						}
						ois.close();
						// add
						if (metadata == null) metadata = new HashMap<String, Set<MetadataDef>>();
						// One set per server, so MetadataDefs for the same server and table
						// collapse according to MetadataDef equality.
						if (!metadata.containsKey(serverName)) metadata.put(serverName, new HashSet<MetadataDef>());
						metadata.get(serverName).add(new MetadataDef(DataSourceUtils.createDBTableDataSource(serverName, tableName), data));
					}
				}
			}
		}
		return metadata;
	}

	/**
	 * @return the table definitions read from the given jar entry
	 */
	private Map<String, Set<TableDef>> readTableDefs(String xmlFileName, Map<String, byte[]> digestMap) throws IOException, RepositoryException, SAXException,
		NoSuchAlgorithmException
	{
		this.importHandler.getUserChannel().info(JarXmlImporter.encodedStrings[93] + xmlFileName + "", 0);
		if (this.jarFile == null)
		{
			throw new IllegalArgumentException(JarXmlImporter.encodedStrings[91]);
		}
		else
		{
			JarEntry tableDefXmlEntry = this.jarFile.getJarEntry(xmlFileName);
			if (tableDefXmlEntry == null)
			{
				throw new RepositoryException(JarXmlImporter.encodedStrings[90] + xmlFileName + JarXmlImporter.encodedStrings[89]);
			}
			else
			{
				MessageDigest messageDigest = MessageDigest.getInstance(JarXmlImporter.encodedStrings[78]);
				DigestInputStream digestInputStream = new DigestInputStream(this.jarFile.getInputStream(tableDefXmlEntry), messageDigest);
				BufferedInputStream bis = new BufferedInputStream(digestInputStream);
				InputSource source = new InputSource(bis);

				final TableDefXmlParser tableDefParser = new TableDefXmlParser();
				Map<String, Set<TableDef>> tableDefs = null;
				try
				{
					// The public id is set to the entry name, so the parser can report errors
					// against the entry.
					source.setPublicId(tableDefXmlEntry.getName());
					tableDefs = tableDefParser.parse(source).tableDefs;
				}
				finally
				{
					bis.close();
				}
				digestMap.put(tableDefXmlEntry.getName(), messageDigest.digest());

				// check for reserved usage, ask user to continue or stop
				StringBuffer sb = new StringBuffer(JarXmlImporter.encodedStrings[92]);
				if (tableDefParser.getReservedTableNames().size() > 0)
				{
					sb.append(JarXmlImporter.encodedStrings[88]);
					for (String string : tableDefParser.getReservedTableNames())
					{
						sb.append(" ");
						sb.append(string);
					}
					sb.append("");
				}
				if (tableDefParser.getReservedColumnNames().size() > 0)
				{
					sb.append(JarXmlImporter.encodedStrings[87]);
					for (String string : tableDefParser.getReservedColumnNames())
					{
						sb.append(" ");
						sb.append(string);
					}
					sb.append("");
				}
				if (tableDefParser.getReservedTableNames().size() > 0 || tableDefParser.getReservedColumnNames().size() > 0)
				{
					boolean allowReserved = this.importHandler.getUserChannel().askAllowSQLKeywords() == 2;
					this.importHandler.getUserChannel().info(sb.toString(), allowReserved ? 2 : 3);
					if (!allowReserved) throw new RepositoryException(sb.toString());
				}
				return tableDefs;
			}
		}
	}

	/**
	 * Maps the uuids of the import to new random uuids. Used for clean import.
	 *
	 * @param importInfo
	 */
	protected void mapCleanImportUuids(ImportInfo importInfo)
	{
		for (RootObjectImportInfo rootObject : importInfo.rootObjectInfoSet)
		{
			mapElementUuids(importInfo.cleanImportUUIDMap, rootObject.info.elementInfo);
		}
	}

	/**
	 * Recurses depth-first through children; a null element or null child list ends that branch
	 * without error.
	 */
	private void mapElementUuids(Map<String, UUID> uuidMap, RootObjectInfo.RootElementInfo element)
	{
		if (element != null)
		{
			uuidMap.put(element.uuid, UUID.randomUUID());
		}
		if (element != null && element.children != null)
		{
			for (RootObjectInfo.RootElementInfo info : element.children)
			{
				mapElementUuids(uuidMap, info);
			}
		}
	}

	/**
	 * Imports the i18n messages of the jar file; problems are reported to the user channel and do not stop the import.
	 */
	protected void importI18NMessages(ImportInfo importInfo, IXMLImportUserChannel userChannel)
	{
		try
		{
			if (!this.importHandler.checkI18NStorage()) return;
			Map<String, TreeMap<String, I18NUtil.MessageEntry>> messageEntries = new HashMap<String, TreeMap<String, I18NUtil.MessageEntry>>();
			if (this.versionInfo.xmlVersion < 15)
			{
				// serialized message data sets
				List<JarEntry> entries = new ArrayList<JarEntry>();
				// One known entry is used if present; otherwise every non-directory entry under
				// the messages prefix is read.
				JarEntry messagesEntry = this.jarFile.getJarEntry(JarXmlImporter.encodedStrings[53]);
				if (messagesEntry != null)
				{
					entries.add(messagesEntry);
				}
				else
				{
					for (Enumeration< ? > enumeration = this.jarFile.entries(); enumeration.hasMoreElements();)
					{
						JarEntry je = (JarEntry)enumeration.nextElement();
						if (je.getName().startsWith(JarXmlImporter.encodedStrings[56]) && !je.isDirectory())
						{
							entries.add(je);
						}
					}
				}

				if (entries.size() > 0)
				{
					// Any policy answer other than 2 skips all message import for this jar and
					// reports it at level 1.
					if (userChannel.askImportI18NPolicy() != 2)
					{
						userChannel.info(JarXmlImporter.encodedStrings[54], 1);
						return;
					}

					userChannel.info(JarXmlImporter.encodedStrings[52], 0);
					for (JarEntry jarEntry : entries)
					{
						InputStream is = this.jarFile.getInputStream(jarEntry);
						ObjectInputStream importStream = createObjectInputStream(is);
						try
						{
							// Each stream holds, in order: solution name, language code, row
							// count, an int that is read and ignored, column names, then one
							// Object[] per row.
							String solutionName = (String)importStream.readObject();
							String languageCode = (Utils.toEnglishLocaleLowerCase((String)importStream.readObject()));
							int l = importStream.readInt();
							importStream.readInt();
							// read column names
							String[] columnNames = (String[])importStream.readObject();
							List<Object[]> rows = new ArrayList<Object[]>();
							// A stream with zero rows adds nothing and is only reported.
							if (l > 0) // not empty
							{
								for (int i = 0; i < l; i++)
								{
									rows.add((Object[])importStream.readObject());
								}

								TreeMap<String, I18NUtil.MessageEntry> entriesMap = readMessageEntries(new BufferedDataSet(columnNames, rows));
								String key = solutionName + "" + languageCode;
								// Streams for the same solution and language are merged, with
								// later entries overwriting earlier ones that share a language
								// key.
								if (messageEntries.containsKey(key))
								{
									messageEntries.get(key).putAll(entriesMap);
								}
								else
								{
									messageEntries.put(key, entriesMap);
								}
							}
							else
							{
								userChannel.info(JarXmlImporter.encodedStrings[55] + languageCode, 0);
							}
						}
						finally
						{
							importStream.close();
						}
					}
				}
			}
			else
			{
				// message property files
				List<JarEntry> messageFiles = new ArrayList<JarEntry>();

				for (Enumeration< ? > enumeration = this.jarFile.entries(); enumeration.hasMoreElements();)
				{
					JarEntry je = (JarEntry)enumeration.nextElement();
					if (je.getName().startsWith(JarXmlImporter.encodedStrings[56]) && !je.isDirectory())
					{
						messageFiles.add(je);
					}
				}

				if (messageFiles.size() > 0)
				{
					if (userChannel.askImportI18NPolicy() != 2)
					{
						userChannel.info(JarXmlImporter.encodedStrings[54], 1);
						return;
					}
					userChannel.info(JarXmlImporter.encodedStrings[52], 0);
					for (JarEntry entry : messageFiles)
					{
						// The part after the prefix is split on a separator: the first piece is
						// the solution, the second the language, and with exactly four pieces the
						// third is the style, which is otherwise empty.
						String[] tmp = entry.getName().substring(JarXmlImporter.encodedStrings[56].length()).split(JarXmlImporter.encodedStrings[50]);
						String solutionName = tmp[0];
						String languageCode = tmp[1];
						String key = solutionName + "" + languageCode;

						TreeMap<String, I18NUtil.MessageEntry> map;
						if (messageEntries.containsKey(key))
						{
							map = messageEntries.get(key);
						}
						else
						{
							map = new TreeMap<String, I18NUtil.MessageEntry>();
							messageEntries.put(key, map);
						}
						String styleName = "";
						if (tmp.length == 4)
						{
							styleName = tmp[2];
						}
						// read the messages
						Properties messageProperties = new Properties();
						// Every property becomes one message entry keyed by its language key, so
						// files for the same solution and language share one map.
						messageProperties.load(this.jarFile.getInputStream(entry));
						for (Map.Entry<Object, Object> propertyMap : messageProperties.entrySet())
						{
							I18NUtil.MessageEntry me = new I18NUtil.MessageEntry(styleName, propertyMap.getKey().toString(), propertyMap.getValue().toString());
							map.put(me.getLanguageKey(), me);
						}
					}
				}
			}

			for (String key : messageEntries.keySet())
			{
				String[] tmp = key.split(JarXmlImporter.encodedStrings[50]);
				String origName = tmp[0];
				// The substitution table under key 8 can rename the solution; without a table or a
				// mapping the name from the jar is kept.
				Integer integer = new Integer(8);
				// apply substitution if any
				Map<String, String> remapedIDs = importInfo.substitutionMap.get(integer);
				if (remapedIDs != null)
				{
					String newSolutionName = remapedIDs.get(origName);
					if (newSolutionName != null)
					{
						origName = newSolutionName;
					}
				}

				String languageCode = tmp[1];

				TreeMap<String, I18NUtil.MessageEntry> map = messageEntries.get(key);
				this.importHandler.handleI18NImport(importInfo, origName, languageCode, map);
				userChannel.info(JarXmlImporter.encodedStrings[58] + languageCode, 0);
			}

			userChannel.info(JarXmlImporter.encodedStrings[57], 0);
		}
		catch (Throwable e)
		{
			// ignore, just give a warning
			userChannel.info(JarXmlImporter.encodedStrings[51] + e, 3);
			log.error("", e);
		}
	}

	/**
	 * Finds the key, language and value columns by case-insensitive name and builds one message
	 * entry per row, keyed by its language key, so a later row with the same key replaces an
	 * earlier one. An empty set returns an empty map; a missing column throws.
	 */
	private TreeMap<String, I18NUtil.MessageEntry> readMessageEntries(BufferedDataSet dataSet) throws RepositoryException
	{
		TreeMap<String, I18NUtil.MessageEntry> ret = new TreeMap<String, I18NUtil.MessageEntry>();
		int rowCount = dataSet.getRowCount();
		if (rowCount <= 0) return ret;
		String[] columnNames = dataSet.getColumnNames();
		if (columnNames == null || columnNames.length <= 0) return ret;
		int keyIdx = -1;
		int langIdx = -1;
		int valueIdx = -1;
		for (int i = 0; i < columnNames.length; i++)
		{
			String col = columnNames[i];
			if (JarXmlImporter.encodedStrings[2].equalsIgnoreCase(col))
			{
				keyIdx = i;
			}
			else if (JarXmlImporter.encodedStrings[3].equalsIgnoreCase(col))
			{
				langIdx = i;
			}
			else if (JarXmlImporter.encodedStrings[1].equalsIgnoreCase(col))
			{
				valueIdx = i;
			}
		}
		if (keyIdx < 0) throw new RepositoryException(JarXmlImporter.encodedStrings[5]);
		if (langIdx < 0) throw new RepositoryException(JarXmlImporter.encodedStrings[4]);
		if (valueIdx < 0) throw new RepositoryException(JarXmlImporter.encodedStrings[0]);
		for (int i = 0; i < rowCount; i++)
		{
			Object[] row = dataSet.getRow(i);
			String key = (String)row[keyIdx];
			String lang = (String)row[valueIdx];
			String style = (String)row[langIdx];
			I18NUtil.MessageEntry entry = new I18NUtil.MessageEntry(style, key, lang);
			ret.put(entry.getLanguageKey(), entry);
		}

		return ret;
	}

	/**
	 * Recursively imports one element. It decides whether the persist is new, restored or existing
	 * and whether to overwrite it. It sets its properties with reference substitution, recurses
	 * into the import children, then deletes existing children that the import does not hold.
	 */
	protected void importPersist(IPersist parent, IPersist persist, RootObjectInfo.RootElementInfo info, ImportInfo importInfo, RootObjectImportInfo rootInfo)
		throws IllegalAccessException, IntrospectionException, InvocationTargetException, RepositoryException, SQLException
	{
		int elementId;
		int revisionNumber = -1;
		UUID realUUID;
		boolean objectCreated = false;
		boolean overwriteObject = false;
		// On a clean import the uuid always comes from the map. Children get a fresh id from the
		// handler and are created; the root keeps the id the handler assigned earlier.
		if (importInfo.cleanImport)
		{
			realUUID = importInfo.cleanImportUUIDMap.get(info.uuid);
			if (realUUID == null) throw new RepositoryException(226);
			if (parent != null)
			{
				elementId = importHandler.getObjectId(true, realUUID.toString());
				objectCreated = true;
				if (log.isTraceEnabled()) log.trace(JarXmlImporter.encodedStrings[21] + elementId + JarXmlImporter.encodedStrings[36] + realUUID + ']');
			}
			else
			{
				elementId = rootInfo.id;
				if (log.isTraceEnabled()) log.trace(JarXmlImporter.encodedStrings[39] + elementId + JarXmlImporter.encodedStrings[36] + realUUID + ']');
			}
		}
		else
		{
			// On a normal import the exported uuid is kept; a positive element id means the
			// repository already knows the element.
			realUUID = UUID.fromString(info.uuid); // can't change uuid
			elementId = repository.getElementIdForUUID(realUUID);
			if (elementId > 0)
			{
				// A revision number is taken only with merge enabled; -1 means no recorded
				// revision.
				if (importHandler.getUserChannel().getMergeEnabled() && rootInfo.objectRevisions != null)
				{
					Integer ri = (Integer)rootInfo.objectRevisions.get(info.uuid);
					if (ri != null) revisionNumber = ri.intValue();
				}
				// check if object was deleted
				if (persist == null)
				{
					persist = importHandler.loadDeletedObjectByElementId(rootInfo.rootObject, elementId, (ISupportChilds)parent);
					if (persist != null)
					{
						if (log.isTraceEnabled()) log.trace(JarXmlImporter.encodedStrings[33] + persist.getID());
						if (revisionNumber == -1)
						{
							// no revision info for this object, restore it
							this.repository.restoreObjectToCurrentRelease(persist);
							((ISupportChilds)parent).addChild(persist);
							log.trace(JarXmlImporter.encodedStrings[25]);
						}
						else
						{
							// check revision
							if (importHandler.getUserChannel().getUseLocalOnMergeConflict())
							{
								log.trace(JarXmlImporter.encodedStrings[46]);
								return;
							}
							this.repository.restoreObjectToCurrentRelease(persist);
							((ISupportChilds)parent).addChild(persist);
							log.trace(JarXmlImporter.encodedStrings[24]);
							overwriteObject = true;
						}
					}
					else
					{
						objectCreated = true;
						log.trace(JarXmlImporter.encodedStrings[35]);
					}
				}
			}
			else
			{
				// An unknown uuid gets a new id from the handler and a new object.
				elementId = importHandler.getObjectId(false, realUUID.toString());
				objectCreated = true;
			}
		}

		if (objectCreated)
		{
			// New objects are created through the parent's root change handler and added to the
			// parent, and new objects are always written.
			persist = parent.getRootObject().getChangeHandler().createNewObject((ISupportChilds)parent, info.typeId, elementId, realUUID);
			((ISupportChilds)parent).addChild(persist);
			overwriteObject = true;
			if (log.isTraceEnabled()) log.trace(JarXmlImporter.encodedStrings[29] + persist.getID());
		}

		// With merge enabled, an existing object is overwritten when its revision equals the
		// recorded one or when local changes are not preferred: local 5 and recorded 5 overwrites,
		// local 6 and recorded 5 with local preferred keeps it. Without merge, objects whose
		// parent is not the root are always overwritten, and the root's direct children follow the
		// overwrite setting.
		if (!overwriteObject)
		{
			// object is already existing
			if (importHandler.getUserChannel().getMergeEnabled())
			{
				overwriteObject = persist.getRevisionNumber() == revisionNumber || !importHandler.getUserChannel().getUseLocalOnMergeConflict();
			}
			else
			{
				overwriteObject = persist.getParent() != rootInfo.rootObject ? true : importHandler.getUserChannel().getOverwriteEnabled();
			}
		}

		boolean importingScriptVar = false;

		if (overwriteObject)
		{
			try
			{
				((AbstractBase)persist).startBufferUseForProperties();
				if (log.isTraceEnabled()) log.trace(JarXmlImporter.encodedStrings[18] + info.uuid + "");
				Map<String, Method> beanSetterMap = this.repository.getSettersViaIntrospection(persist.getMetaData());
				// set all properties of the object type
				Iterator<ContentSpec.Element> properties = contentSpec.getPropertiesForObjectType(persist.getTypeID());
				while (properties.hasNext())
				{
					ContentSpec.Element property = properties.next();
					int propertyElementContentID = property.getContentID();
					int propertyConvertTypeID = property.getTypeID();
					int propertyObjectTypeId = property.getObjectTypeID();
					RootObjectInfo.PropertyInfo propertyInfo = info.properties.get(new Integer(propertyElementContentID));
					String currentPropertyTextualForm = propertyInfo != null ? propertyInfo.value : null;
					// A property that belongs to another object type aborts the import for this
					// element.
					if (propertyObjectTypeId != info.typeId) throw new RepositoryException(JarXmlImporter.encodedStrings[42] + info.uuid +
						JarXmlImporter.encodedStrings[30]);
					if (currentPropertyTextualForm == null || currentPropertyTextualForm.trim().length() == 0)
					{
						if (property.isDeprecated()) continue;
						else currentPropertyTextualForm = property.getDefaultTextualClassValue();
					}

					// substitution reference if any
					Map<String, String> subst = importInfo.substitutionMap.get(new Integer(propertyConvertTypeID));
					if (subst != null)
					{
						if (log.isTraceEnabled())
							log.trace(JarXmlImporter.encodedStrings[43] + propertyConvertTypeID + JarXmlImporter.encodedStrings[37] + currentPropertyTextualForm +
								JarXmlImporter.encodedStrings[31] + propertyElementContentID);
						String realRef = subst.get(currentPropertyTextualForm);
						if (realRef != null)
						{
							currentPropertyTextualForm = realRef;
							if (log.isTraceEnabled())
							{
								log.trace(JarXmlImporter.encodedStrings[34] + realRef);
							}
						}
						else
						{
							log.trace(JarXmlImporter.encodedStrings[27]);
						}
					}

					// A value of convert type 13 that contains a dash is read as a uuid, mapped on
					// a clean import, and recorded in the uuid resolver with the persist's id and
					// revision. A deprecated property is recorded under its move target content
					// id.
					if (propertyConvertTypeID == 13)
					{
						// element uuid references, to be resolved at the end
						if (currentPropertyTextualForm != null && currentPropertyTextualForm.indexOf('-') > 0)
						{
							UUID mappedUUID = null; // original uuid or mapped one?
							if (importInfo.cleanImport)
							{
								mappedUUID = importInfo.cleanImportUUIDMap.get(currentPropertyTextualForm);
							}
							if (mappedUUID == null) mappedUUID = UUID.fromString(currentPropertyTextualForm);
							currentPropertyTextualForm = this.importHandler.getPropertyValue(mappedUUID.toString());
							int adjustedContentId = property.isDeprecated()
								? property.getDeprecatedMoveContentID() : propertyElementContentID;
							importInfo.uuidResolver.add(persist.getID(), persist.getRevisionNumber(), adjustedContentId, mappedUUID);
						}
					}
					else if (propertyConvertTypeID == 2)
					{
						// media
						if (currentPropertyTextualForm != null)
						{
							// A byte[] in the blob map is stored directly as media data and the
							// text is emptied. A missing entry is logged twice and the text is
							// kept. Any other value is parsed as an int, which throws
							// NumberFormatException if it is not numeric.
							if (importInfo.blobIdMap.get(currentPropertyTextualForm) instanceof byte[])
							{
								((Media)persist).setPermMediaData((byte[])importInfo.blobIdMap.get(currentPropertyTextualForm));
								currentPropertyTextualForm = "";
							}
							else if (importInfo.blobIdMap.get(currentPropertyTextualForm) == null)
							{
								Debug.error(JarXmlImporter.encodedStrings[49] + currentPropertyTextualForm + JarXmlImporter.encodedStrings[17] + persist);

								Debug.error(JarXmlImporter.encodedStrings[49] + currentPropertyTextualForm + JarXmlImporter.encodedStrings[48] +
									importInfo.blobIdMap);
							}
							else
							{
								currentPropertyTextualForm = String.valueOf(Integer.parseInt(importInfo.blobIdMap.get(currentPropertyTextualForm).toString()));
							}
						}
					}
					else if (propertyConvertTypeID == 9)
					{
						// dbtable
						Map<String, String> subst2 = importInfo.substitutionMap.get(new Integer(8));
						if (subst2 != null)
						{
							String[] servernameTablename = DataSourceUtils.getDBServernameTablename(currentPropertyTextualForm);
							if (servernameTablename != null && servernameTablename[0] != null)
							{
								if (log.isTraceEnabled())
								{
									log.trace(JarXmlImporter.encodedStrings[45] + propertyConvertTypeID + JarXmlImporter.encodedStrings[26] +
										currentPropertyTextualForm + JarXmlImporter.encodedStrings[31] + propertyElementContentID);
								}
								String realRef = subst2.get(servernameTablename[0]);
								if (realRef != null)
								{
									currentPropertyTextualForm = DataSourceUtils.createDBTableDataSource(realRef, servernameTablename[1]);
									if (log.isTraceEnabled())
										log.trace(JarXmlImporter.encodedStrings[34] + currentPropertyTextualForm);
								}
								else
								{
									log.trace(JarXmlImporter.encodedStrings[27]);
								}
							}
						}
					}
					else if (propertyElementContentID == 264)
					{
						// styles
						Map<String, String> subst2 = importInfo.substitutionMap.get(new Integer(43));
						if (subst2 != null && currentPropertyTextualForm != null)
						{
							String[] styles = currentPropertyTextualForm.split("");
							StringBuffer sb = new StringBuffer();
							for (String style : styles)
							{
								sb.append(',');
								String realStyleName = subst2.get(style);
								if (realStyleName == null)
								{
									realStyleName = style;
								}
								sb.append(realStyleName);
							}
							currentPropertyTextualForm = sb.substring(1);
						}
					}
					else if ((this.versionInfo.xmlVersion <= 12) &&
						(propertyElementContentID == 157 || propertyElementContentID == 200 || propertyElementContentID == 98 ||
							propertyElementContentID == 132) &&
						currentPropertyTextualForm != null && currentPropertyTextualForm.indexOf('-') > 0)
					{
						// contains a uuid, has to be replaced by the name of the referenced element
						Iterator<RootObjectImportInfo> iterator = importInfo.rootObjectInfoSet.iterator();
						QUERY : while (iterator.hasNext())
						{
							RootObjectImportInfo rootImport = iterator.next();
							List<RootObjectInfo.RootElementInfo> children = rootImport.info.elementInfo.children;
							if (children != null)
							{
								for (RootObjectInfo.RootElementInfo child : children)
								{
									if (child.typeId == 22 && child.uuid.equals(currentPropertyTextualForm))
									{
										RootObjectInfo.PropertyInfo propertyValue = child.properties.get(new Integer(142));
										if (propertyValue != null) currentPropertyTextualForm = propertyValue.value;
										break QUERY;
									}
								}
								break QUERY;
							}
						}
					}
					String propertyName = property.getName();
					Method setter = null;
					// Metadata properties are written through bean setters on the metadata object.
					// Others go through setProperty, or clearProperty when the import has no entry
					// for them, so a default only reaches bean setters.
					if (property.isMetaData()) setter = beanSetterMap.get(propertyName);
					Object container = (property.isMetaData()) ? persist.getMetaData() : persist;
					Object propertyValue = this.repository.convertArgumentStringToObject(propertyConvertTypeID, currentPropertyTextualForm);

					// Marks that the script variable's default value came from the import, which
					// the quoting step below relies on.
					if (propertyElementContentID == 243)
					{
						importingScriptVar = true;
					}

					if (log.isTraceEnabled())
					{
						log.trace(JarXmlImporter.encodedStrings[38] + propertyElementContentID + JarXmlImporter.encodedStrings[41] + propertyName +
							JarXmlImporter.encodedStrings[19] + container.getClass().toString() + JarXmlImporter.encodedStrings[16] + propertyValue);
					}

					if (setter != null)
					{
						setter.invoke(container, new Object[] { propertyValue });
					}
					// set or clear the property when no bean property setter was invoked
					else if (container instanceof AbstractBase)
					{
						if (propertyInfo != null)
							((AbstractBase)container).setProperty(propertyName, propertyValue);
						else
							((AbstractBase)container).clearProperty(propertyName);
					}
				}
			}
			finally
			{
				((AbstractBase)persist).applyPropertiesBuffer();
			}

			// For jars up to XML version 13, a text-typed (12) default of a new or imported
			// variable is wrapped in single quotes unless it equals one fixed constant: abc
			// becomes 'abc'.
			if (persist instanceof ScriptVariable && this.versionInfo.xmlVersion <= 13)
			{
				ScriptVariable scriptVariable = (ScriptVariable)persist;
				String oldValue = scriptVariable.getDefaultValue();
				if (scriptVariable.getVariableType() == 12 && oldValue != null && (objectCreated || importingScriptVar) &&
					!JarXmlImporter.encodedStrings[15].equals(oldValue))
				{
					scriptVariable.setDefaultValue('\'' + oldValue + '\''); // text values are quoted
				}
			}
		}
		else
		{
			if (log.isTraceEnabled()) log.trace(JarXmlImporter.encodedStrings[20] + info.uuid + "");
		}

		log.trace(JarXmlImporter.encodedStrings[22] + persist.toString());

		// collect old children (those not in the import data will be deleted)
		Map<UUID, IPersist> uuidToObject = new HashMap<UUID, IPersist>();
		if (persist instanceof ISupportChilds)
		{
			Iterator< ? > allObjects = ((ISupportChilds)persist).getAllObjects();
			while (allObjects.hasNext())
			{
				IPersist child = (IPersist)allObjects.next();
				uuidToObject.put(child.getUUID(), child);
			}
			if (log.isTraceEnabled())
				log.trace(JarXmlImporter.encodedStrings[47] + uuidToObject.size() + JarXmlImporter.encodedStrings[32]);
		}
		else
		{
			log.trace(JarXmlImporter.encodedStrings[23]);
		}

		// child objects
		if (log.isTraceEnabled())
			log.trace(JarXmlImporter.encodedStrings[28] + info.children.size() + JarXmlImporter.encodedStrings[32]);
		Iterator<RootObjectInfo.RootElementInfo> elementIt = info.children.iterator();
		while (elementIt.hasNext())
		{
			RootObjectInfo.RootElementInfo child = elementIt.next();
			IPersist oldChild;
			UUID childUUID = null;
			// Child uuids are resolved the same way as the element's own: mapped on a clean
			// import, a missing mapping raising 226.
			if (importInfo.cleanImport)
			{
				childUUID = importInfo.cleanImportUUIDMap.get(child.uuid);
				if (childUUID == null) throw new RepositoryException(226);
			}
			else childUUID = UUID.fromString(child.uuid);
			oldChild = uuidToObject.remove(childUUID);
			importPersist(persist, oldChild, child, importInfo, rootInfo);
		}

		// handle removal of deleted elements
		if (log.isTraceEnabled())
			log.trace(JarXmlImporter.encodedStrings[40] + uuidToObject.size() + JarXmlImporter.encodedStrings[44] + persist);

		Iterator<IPersist> deletedElementIt = uuidToObject.values().iterator();
		while (deletedElementIt.hasNext())
		{
			IPersist deletedElement = deletedElementIt.next();
			// Leftover WebCustomType children are never deleted.
			if (deletedElement instanceof WebCustomType)
			{
				continue;
			}

			boolean deleteObject = false;
			// With merge enabled, a leftover is deleted when its revision equals the recorded one
			// or local changes are not preferred. Without merge, leftovers under an element that
			// has a parent are always deleted; under a parentless element they follow the delete
			// setting.
			if (importHandler.getUserChannel().getMergeEnabled())
			{
				int loadedRevisionNumber = -1;
				if (rootInfo.objectRevisions != null)
				{
					Integer ri = (Integer)rootInfo.objectRevisions.get(deletedElement.getUUID().toString());
					if (ri != null) loadedRevisionNumber = ri.intValue();
				}
				deleteObject = deletedElement.getRevisionNumber() == loadedRevisionNumber ||
					!importHandler.getUserChannel().getUseLocalOnMergeConflict();
			}
			else
			{
				deleteObject = persist.getParent() != null ? true : importHandler.getUserChannel().getDeleteEnabled();
			}

			if (deleteObject)
			{
				// Deletion goes through the leftover's own root repository, which must be an
				// IDeveloperRepository.
				IDeveloperRepository developerRepository = (IDeveloperRepository)deletedElement.getRootObject().getRepository();
				developerRepository.deleteObject(deletedElement);
			}
		}
		// Progress is reported once per imported element, after its whole subtree is done.
		importHandler.getUserChannel().notifyWorkDone(-1.0F);
	}

	private static ObjectInputStream createObjectInputStream(InputStream is) throws IOException
	{
		ObjectInputStream ois = new ObjectInputStream(is);
		// The filter accepts classes in java.lang, java.math and java.sql and java.util.Date, and
		// rejects all others. Arrays are judged by their component type, so String[] and Object[]
		// pass, but a row holding any other type makes the read fail.
		ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.math.*;java.util.Date;java.sql.*;!*"));
		return ois;
	}

	/**
	 * Package-level read access to the handler; it returns null until importFromJarFile has set
	 * it.
	 */
	static IXMLImportHandlerVersions11AndHigher importHandlerOf(JarXmlImporter importer)
	{
		return importer.importHandler;
	}

	/**
	 * Package-level access to the jar, which is closed once importFromJarFile returns.
	 */
	static JarFile jarFileOf(JarXmlImporter importer)
	{
		return importer.jarFile;
	}

	static VersionInfo versionInfoOf(JarXmlImporter importer)
	{
		return importer.versionInfo;
	}

	/**
	 * A one-character input has that character XORed with 0x77; any other length is returned
	 * unchanged.
	 */
	private final static char[] stringToChars(String s)
	{
		char[] chars = s.toCharArray();
		if (chars.length == 1)
		{
			chars[0] ^= 0x77;
		}
		return chars;
	}

	/**
	 * XORs each character in place with a key chosen by position modulo 5: 20, 56, 7, 49, then
	 * 119. Position 6 gives 6 % 5 = 1 and key 56. The array is changed in place and the result is
	 * interned.
	 */
	private final static String charsToString(char[] encodedChars)
	{
		int i = 0;
		while (i < encodedChars.length)
		{
			switch (i % 5)
			{
				case 0 :
					encodedChars[i] ^= 20;
					break;
				case 1 :
					encodedChars[i] ^= 56;
					break;
				case 2 :
					encodedChars[i] ^= 7;
					break;
				case 3 :
					encodedChars[i] ^= 49;
					break;
				default :
					encodedChars[i] ^= 119;
					break;
			}
			i++;
		}
		return (new String(encodedChars)).intern();
	}

	/**
	 * Fills the table in index order, the trailing numbers matching the indexes, then sets the
	 * digest entry path and prefix, and sets the logger last.
	 */
	static
	{
		encodedStrings = new String[] { charsToString(stringToChars("")), //0
			charsToString(stringToChars("")), //1
			charsToString(stringToChars("")), //2
			charsToString(stringToChars("")), //3
			charsToString(stringToChars("")), //4
			charsToString(stringToChars("")), //5
			charsToString(stringToChars("")), //6
			charsToString(stringToChars("")), //7
			charsToString(stringToChars("")), //8
			charsToString(stringToChars("")), //9
			charsToString(stringToChars("")), //10
			charsToString(stringToChars("")), //11
			charsToString(stringToChars("")), //12
			charsToString(stringToChars("")), //13
			charsToString(stringToChars("")), //14
			charsToString(stringToChars("")), //15
			charsToString(stringToChars("")), //16
			charsToString(stringToChars("")), //17
			charsToString(stringToChars("")), //18
			charsToString(stringToChars("")), //19
			charsToString(stringToChars("")), //20
			charsToString(stringToChars("")), //21
			charsToString(stringToChars("")), //22
			charsToString(stringToChars("")), //23
			charsToString(stringToChars("")), //24
			charsToString(stringToChars("")), //25
			charsToString(stringToChars("")), //26
			charsToString(stringToChars("")), //27
			charsToString(stringToChars("")), //28
			charsToString(stringToChars("")), //29
			charsToString(stringToChars("")), //30
			charsToString(stringToChars("")), //31
			charsToString(stringToChars("")), //32
			charsToString(stringToChars("")), //33
			charsToString(stringToChars("")), //34
			charsToString(stringToChars("")), //35
			charsToString(stringToChars("")), //36
			charsToString(stringToChars("")), //37
			charsToString(stringToChars("")), //38
			charsToString(stringToChars("")), //39
			charsToString(stringToChars("")), //40
			charsToString(stringToChars("")), //41
			charsToString(stringToChars("")), //42
			charsToString(stringToChars("")), //43
			charsToString(stringToChars("")), //44
			charsToString(stringToChars("")), //45
			charsToString(stringToChars("")), //46
			charsToString(stringToChars("")), //47
			charsToString(stringToChars("")), //48
			charsToString(stringToChars("")), //49
			charsToString(stringToChars("")), //50
			charsToString(stringToChars("")), //51
			charsToString(stringToChars("")), //52
			charsToString(stringToChars("")), //53
			charsToString(stringToChars("")), //54
			charsToString(stringToChars("")), //55
			charsToString(stringToChars("")), //56
			charsToString(stringToChars("")), //57
			charsToString(stringToChars("")), //58
			charsToString(stringToChars("")), //59
			charsToString(stringToChars("")), //60
			charsToString(stringToChars("")), //61
			charsToString(stringToChars("")), //62
			charsToString(stringToChars("")), //63
			charsToString(stringToChars("")), //64
			charsToString(stringToChars("")), //65
			charsToString(stringToChars("")), //66
			charsToString(stringToChars("")), //67
			charsToString(stringToChars("")), //68
			charsToString(stringToChars("")), //69
			charsToString(stringToChars("")), //70
			charsToString(stringToChars("")), //71
			charsToString(stringToChars("")), //72
			charsToString(stringToChars("")), //73
			charsToString(stringToChars("")), //74
			charsToString(stringToChars("")), //75
			charsToString(stringToChars("")), //76
			charsToString(stringToChars("")), //77
			charsToString(stringToChars("")), //78
			charsToString(stringToChars("")), //79
			charsToString(stringToChars("")), //80
			charsToString(stringToChars("")), //81
			charsToString(stringToChars("")), //82
			charsToString(stringToChars("")), //83
			charsToString(stringToChars("")), //84
			charsToString(stringToChars("")), //85
			charsToString(stringToChars("")), //86
			charsToString(stringToChars("")), //87
			charsToString(stringToChars("")), //88
			charsToString(stringToChars("")), //89
			charsToString(stringToChars("")), //90
			charsToString(stringToChars("")), //91
			charsToString(stringToChars("")), //92
			charsToString(stringToChars("")) //93
		};

		digestEntryPath = charsToString(stringToChars(""));
		digestLinePrefix = charsToString(stringToChars(""));
		log = LoggerFactory.getLogger(charsToString(stringToChars("")));
	}
}

/*
 * Imports root objects and their related data from a jar into the repository in two phases: first
 * read and digest, then write through the import handler. doImport sorts the jar entries by name
 * into root-object, i18n and blob lists. It parses database, user, revision, element and security
 * data, collecting entry digests in one sorted map, and folds them into a single value that, for
 * xml versions above 3, must match the digest line stored in the jar. Only after that does it
 * assign ids and names and import databases, revisions, each root's element tree (through the
 * recursive importObject), security, i18n, sample data and users. importFromJarFile must be the
 * entry point, because it sets the importHandler that every later step calls.
 */
package com.pritalia.j2db.server.xmlimport;

import com.pritalia.j2db.dataprocessing.BufferedDataSet;
import com.pritalia.j2db.persistence.AbstractRepository;
import com.pritalia.j2db.persistence.ContentSpec;
import com.pritalia.j2db.persistence.DummyValidator;
import com.pritalia.j2db.persistence.I18NUtil;
import com.pritalia.j2db.persistence.IDeveloperRepository;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.ISupportChilds;
import com.pritalia.j2db.persistence.ISupportUpdateableName;
import com.pritalia.j2db.persistence.Media;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.ScriptVariable;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.SolutionMetaData;
import com.pritalia.j2db.persistence.TableNode;
import com.pritalia.j2db.util.DataSourceUtils;
import com.pritalia.j2db.util.UUID;
import com.pritalia.j2db.util.Utils;
import com.pritalia.j2db.util.xmlxport.IXMLImportEngine;
import com.pritalia.j2db.util.xmlxport.IXMLImportHandlerVersions11AndHigher;
import com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel;
import com.pritalia.j2db.util.xmlxport.ImportInfo;
import com.pritalia.j2db.util.xmlxport.ImportTransactable;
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
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Import Engine is used to import into repository from a jar file.
 */

@SuppressWarnings("nls")
public class JarImportEngine extends ImportContext implements IXMLImportEngine
{
	protected final static Log LOG = LogFactory.getLog(decodeString(decodeChars("")));

	/**
	 * Jar entry holding the digest of the whole jar file.
	 *
	 * @see doImport
	 */
	protected final static String versionEntryPath = decodeString(decodeChars(""));


	/**
	 * whole jar file diggest prefix.
	 *
	 * @see doImport
	 */
	protected final static String digestPrefix = decodeString(decodeChars(""));

	/**
	 * The repository to import in.
	 */
	private final AbstractRepository repository;

	/**
	 * The Content spec of the repository.
	 */
	protected ContentSpec contentSpec;

	/**
	 * The Transactable to use in this session.
	 */
	protected ImportTransactable transactable;

	/**
	 * Table of every message, entry name, suffix, charset, algorithm and column name the class
	 * uses, indexed by number throughout; it is filled once when the class loads.
	 */
	private final static String[] strings;

	static
	{
		// The char literal 'Q' converts to the int 81, which matches the slots 0 through 80
		// assigned below.
		String[] decoded = new String['Q'];
		decoded[0] = decodeString(decodeChars(""));
		decoded[1] = decodeString(decodeChars(""));
		decoded[2] = decodeString(decodeChars(""));
		decoded[3] = decodeString(decodeChars(""));
		decoded[4] = decodeString(decodeChars(""));
		decoded[5] = decodeString(decodeChars(""));
		decoded[6] = decodeString(decodeChars(""));
		decoded[7] = decodeString(decodeChars(""));
		decoded[8] = decodeString(decodeChars(""));
		decoded[9] = decodeString(decodeChars(""));
		decoded[10] = decodeString(decodeChars(""));
		decoded[11] = decodeString(decodeChars(""));
		decoded[12] = decodeString(decodeChars(""));
		decoded[13] = decodeString(decodeChars(""));
		decoded[14] = decodeString(decodeChars(""));
		decoded[15] = decodeString(decodeChars(""));
		decoded[16] = decodeString(decodeChars(""));
		decoded[17] = decodeString(decodeChars(""));
		decoded[18] = decodeString(decodeChars(""));
		decoded[19] = decodeString(decodeChars(""));
		decoded[20] = decodeString(decodeChars(""));
		decoded[21] = decodeString(decodeChars(""));
		decoded[22] = decodeString(decodeChars(""));
		decoded[23] = decodeString(decodeChars(""));
		decoded[24] = decodeString(decodeChars(""));
		decoded[25] = decodeString(decodeChars(""));
		decoded[26] = decodeString(decodeChars(""));
		decoded[27] = decodeString(decodeChars(""));
		decoded[28] = decodeString(decodeChars(""));
		decoded[29] = decodeString(decodeChars(""));
		decoded[30] = decodeString(decodeChars(""));
		decoded[31] = decodeString(decodeChars(""));
		decoded[32] = decodeString(decodeChars(""));
		decoded[33] = decodeString(decodeChars(""));
		decoded[34] = decodeString(decodeChars(""));
		decoded[35] = decodeString(decodeChars(""));
		decoded[36] = decodeString(decodeChars(""));
		decoded[37] = decodeString(decodeChars(""));
		decoded[38] = decodeString(decodeChars(""));
		decoded[39] = decodeString(decodeChars(""));
		decoded[40] = decodeString(decodeChars(""));
		decoded[41] = decodeString(decodeChars(""));
		decoded[42] = decodeString(decodeChars(""));
		decoded[43] = decodeString(decodeChars(""));
		decoded[44] = decodeString(decodeChars(""));
		decoded[45] = decodeString(decodeChars(""));
		decoded[46] = decodeString(decodeChars(""));
		decoded[47] = decodeString(decodeChars(""));
		decoded[48] = decodeString(decodeChars(""));
		decoded[49] = decodeString(decodeChars(""));
		decoded[50] = decodeString(decodeChars(""));
		decoded[51] = decodeString(decodeChars(""));
		decoded[52] = decodeString(decodeChars(""));
		decoded[53] = decodeString(decodeChars(""));
		decoded[54] = decodeString(decodeChars(""));
		decoded[55] = decodeString(decodeChars(""));
		decoded[56] = decodeString(decodeChars(""));
		decoded[57] = decodeString(decodeChars(""));
		decoded[58] = decodeString(decodeChars(""));
		decoded[59] = decodeString(decodeChars(""));
		decoded[60] = decodeString(decodeChars(""));
		decoded[61] = decodeString(decodeChars(""));
		decoded[62] = decodeString(decodeChars(""));
		decoded[63] = decodeString(decodeChars(""));
		decoded[64] = decodeString(decodeChars(""));
		decoded[65] = decodeString(decodeChars(""));
		decoded[66] = decodeString(decodeChars(""));
		decoded[67] = decodeString(decodeChars(""));
		decoded[68] = decodeString(decodeChars(""));
		decoded[69] = decodeString(decodeChars(""));
		decoded[70] = decodeString(decodeChars(""));
		decoded[71] = decodeString(decodeChars(""));
		decoded[72] = decodeString(decodeChars(""));
		decoded[73] = decodeString(decodeChars(""));
		decoded[74] = decodeString(decodeChars(""));
		decoded[75] = decodeString(decodeChars(""));
		decoded[76] = decodeString(decodeChars(""));
		decoded[77] = decodeString(decodeChars(""));
		decoded[78] = decodeString(decodeChars(""));
		decoded[79] = decodeString(decodeChars(""));
		decoded[80] = decodeString(decodeChars(""));
		// The field is assigned only after all slots are filled, so the constructor and the import
		// methods always see a complete table.
		strings = decoded;
	}

	/**
	 * Creates new import engine.
	 *
	 * @param info
	 * @param jarFile2
	 * @param repository
	 *
	 * @throws RepositoryException if early initialization failed.
	 */
	public JarImportEngine(VersionInfo info, JarFile jarFile2, AbstractRepository repository) throws RepositoryException
	{
		// The superclass keeps the jar and version info; doImport, readXmlEntry and importI18N
		// later read them as jarFile and versionInfo.
		super(jarFile2, info);
		// A repository is required up front because doImport uses it for UUID lookups, setter
		// introspection and argument conversion.
		if (repository == null) throw new IllegalArgumentException(strings[54]);
		this.repository = repository;
		// The content spec is fetched once here and then drives, for each object type, which
		// properties importObject sets.
		contentSpec = repository.getContentSpec();
		// A single transactable serves the whole session; doImport passes it to startImport,
		// importDatabaseInfo, importingFailed and importingDone.
		transactable = new ImportTransactable();
	}

	public IRootObject[] importFromJarFile(IXMLImportHandlerVersions11AndHigher importHandler, boolean clean) throws RepositoryException
	{
		// The handler must be stored before doImport runs, because every step of the import,
		// including the failure and done callbacks, calls it.
		this.importHandler = importHandler;

		try
		{
			// Builds the reported version as the xml version, then the separator strings[78], then
			// the repository version.
			String xmlVersionString = versionInfo.getXMLVersion() + strings[78] + versionInfo.getRepositoryVersion() + "";
			importHandler.getUserChannel().info(strings[79] + xmlVersionString, 1);

			IRootObject[] roots = doImport(clean);
			// Runs only when doImport returns normally; roots may be null when every root object
			// was skipped.
			importHandler.setStyleActiveRelease(roots);

			importHandler.getUserChannel().info(strings[80], 0);

			return roots;
		}
		finally
		{
			// Runs on success and on failure, so cached repository data never outlives a partial
			// import.
			if (repository != null) repository.flushAllCachedData();
		}
	}

	/**
	 * Returns the versionInfo.
	 * @return VersionInfo
	 */
	public VersionInfo getVersionInfo()
	{
		return versionInfo;
	}

	/**
	 * Do the import.
	 *
	 * @param cleanImport if true all imported objects get new UUIDs
	 *
	 * @throws RepositoryException
	 */
	protected IRootObject[] doImport(boolean cleanImport) throws RepositoryException
	{
		// startImport is paired with importingDone in the finally block below, which runs even if
		// parsing or verification throws.
		importHandler.startImport(transactable);

		ImportInfo importInfo = new ImportInfo();
		// Stays null unless at least one root is imported, so importingDone receives null after
		// any failure.
		IRootObject[] imported = null;

		try
		{
			// create map with elements that have been read, and verified, so far.
			Map<String, byte[]> verifiedEntries = new TreeMap<String, byte[]>();
			// always verify the version info
			verifiedEntries.put(strings[56], versionInfo.getDigest());
			// lists with all zipped Files to import from.
			List<String> rootObjectMetaDataId = new ArrayList<String>();
			// Ids here are entry names with their suffix removed; each id is later re-suffixed to
			// reach the revision and element entries.
			List<String> i18nIds = new ArrayList<String>();
			List<String> blobIds = new ArrayList<String>();
			// collect the entries of the jar file
			for (Enumeration<JarEntry> en = jarFile.entries(); en.hasMoreElements();)
			{
				JarEntry entry = en.nextElement();
				// Entries are classified by prefix and suffix; an entry matching none of the three
				// patterns is ignored here.
				String entryName = entry.getName();
				if (entryName.startsWith(strings[58]) && entryName.endsWith(strings[77]))
				{
					// Drops as many trailing characters as strings[67] has, giving a base id that
					// later gets strings[59], strings[67] and strings[69] appended.
					rootObjectMetaDataId.add(entryName.substring(0, entryName.length() - strings[67].length()));
				}
				else if (entryName.startsWith(strings[74]) && entryName.endsWith(strings[71]))
				{
					i18nIds.add(entryName.substring(0, entryName.length() - strings[65].length()));
				}
				else if (entryName.startsWith(strings[64]) && entryName.endsWith(strings[61]))
				{
					// Blob entries keep their full names, since importBlobs opens them directly.
					blobIds.add(entryName);
				}
			}

			MessageDigest completeDigest = MessageDigest.getInstance(strings[38]);
			// The version entry is optional; when it is absent, mainRootObjectName stays null and
			// no root becomes the main one.
			JarEntry versionEntry = jarFile.getJarEntry(strings[73]);
			String mainRootObjectName = null;
			if (versionEntry != null)
			{
				// Reading through a DigestInputStream digests the bytes consumed, so the version
				// entry joins the verified set like the xml entries do.
				DigestInputStream dgis = new DigestInputStream(jarFile.getInputStream(versionEntry), completeDigest);
				BufferedReader br = new BufferedReader(new InputStreamReader(dgis, Charset.forName(strings[62])));
				// Only the first line is used: the name of the root object to list first in the
				// result.
				mainRootObjectName = br.readLine();
				br.close();
				verifiedEntries.put(strings[73], completeDigest.digest());
			}

			// read database and user info
			importInfo.cleanImport = cleanImport;
			// readXmlEntry digests the database entry into verifiedEntries and may throw if the
			// user refuses reserved SQL names.
			importInfo.databaseInfoMap = readXmlEntry(strings[76], verifiedEntries);
			// read users
			importInfo.userInfoSet = new UserXmlParser(this).readUsers(strings[55], verifiedEntries);

			// read all root objects to be imported
			for (String id : rootObjectMetaDataId)
			{
				// Each root's info is added to the set before parsing, so a parse failure still
				// leaves it visible to importingFailed.
				RootObjectImportInfo rootObjectInfo = new RootObjectImportInfo();
				importInfo.rootObjectInfoSet.add(rootObjectInfo);
				// Each parser is handed verifiedEntries, the same map readXmlEntry fills with the
				// digest of the entry it reads.
				rootObjectInfo.revisionInfo = new RevisionInfoParser(this).readRevision(id + strings[59], verifiedEntries);
				rootObjectInfo.info = new JarXmlParser2(this).parseJarEntry(id + strings[67], verifiedEntries);
				rootObjectInfo.securityInfoSet = new GroupXmlParser(this).parseJar(id + strings[69], verifiedEntries);
				// Picks only the revisions recorded for this repository's UUID; it is null when
				// the jar holds none for it, and importObject then ignores revisions for this
				// root.
				rootObjectInfo.objectRevisions = rootObjectInfo.revisionInfo.serverRevisions.get(repository.getRepositoryUUID().toString());
				// Matching is by name; should several roots share the main name, the last one read
				// wins.
				if (rootObjectInfo.info.name.equals(mainRootObjectName)) importInfo.main = rootObjectInfo;
			}


			for (String id : i18nIds)
			{
				// i18n roots get revision and element info but no security info, and they are
				// never chosen as the main root.
				RootObjectImportInfo rootObjectInfo = new RootObjectImportInfo();
				importInfo.rootObjectInfoSet.add(rootObjectInfo);
				rootObjectInfo.revisionInfo = new RevisionInfoParser(this).readRevision(id + strings[59], verifiedEntries);
				rootObjectInfo.info = new JarXmlParser2(this).parseJarEntry(id + strings[65], verifiedEntries);
				rootObjectInfo.objectRevisions = rootObjectInfo.revisionInfo.serverRevisions.get(repository.getRepositoryUUID().toString());
			}
			//read blobs
			importHandler.importBlobs(jarFile, blobIds, importInfo, verifiedEntries);

			// The final digest to verify all import.
			MessageDigest digest = MessageDigest.getInstance(strings[60]);

			// The TreeMap keeps the entries sorted by key, so the order is always the same.
			Set<Map.Entry<String, byte[]>> s = verifiedEntries.entrySet();
			// Digests are gathered into an array, in TreeMap key order, so the next loop can
			// interleave them. Example: keys A and B with digests a and b of length 2 feed, in
			// order, A's bytes, B's bytes, then a0, b0, a1, b1. The loop length comes from the
			// first digest; verifiedEntries always holds the version-info digest, so that digest
			// exists.
			byte[][] digests = new byte[s.size()][];
			int index = 0;
			for (Map.Entry<String, byte[]> entry : s)
			{
				if (LOG.isTraceEnabled()) LOG.trace(strings[70] + entry.getKey() + '/' + Utils.encodeBASE64(entry.getValue()));

				// Key bytes use the charset named by strings[63], so the same names always give
				// the same digest input.
				digest.update(entry.getKey().getBytes(strings[63]));
				digests[index++] = entry.getValue();
			}

			// feed the entry digests byte by byte, interleaved
			for (int i = 0, limit = digests[0].length; i < limit; i++)
				for (byte[] b : digests)
					digest.update(b, i, 1);

			// The combined digest is compared as Base64 text with the text after digestPrefix in
			// the jar's digest line.
			String digestDigest = Utils.encodeBASE64(digest.digest());
			LOG.trace(digestPrefix + digestDigest);

			// versions above 3 carry a digest of the whole jar file to verify
			if (3 - versionInfo.getXMLVersion() < 0)
			{
				// Check to see if we read total digest info.
				versionEntry = jarFile.getJarEntry(versionEntryPath);
				// All three verification failures throw the same RepositoryException(218); the
				// outer catch reports it through importingFailed and rethrows it unchanged.
				if (versionEntry == null) throw new RepositoryException(218);

				// This reader uses the platform default charset, unlike the version entry read
				// earlier.
				BufferedReader br = new BufferedReader(new InputStreamReader(jarFile.getInputStream(versionEntry)));
				String DigestString = br.readLine();
				br.close();

				// It must start with digestPrefix !!!
				if (DigestString == null || !DigestString.startsWith(digestPrefix)) throw new RepositoryException(218);

				// string representation must match the one read from jarFile
				if (!DigestString.substring(digestPrefix.length()).equals(digestDigest)) throw new RepositoryException(218);
			}

			// the file is verified, now the data can be merged (or overwritten) in the repository.

			if (importInfo.cleanImport) assignNewUUIDs(importInfo);

			// get the ids of the root objects to import
			for (RootObjectImportInfo rootObjectInfo : importInfo.rootObjectInfoSet)
			{
				// When the import is clean, fresh UUIDs have just been assigned, and only now,
				// after verification. Ids are then resolved for every root before any name, and
				// both before databases and revision info are imported.
				importHandler.getRootObjectIdForImport(importInfo, rootObjectInfo);
			}
			// and get the names of the root objects to import
			for (RootObjectImportInfo rootObjectInfo : importInfo.rootObjectInfoSet)
			{
				importHandler.getRootObjectNameForImport(importInfo, rootObjectInfo);
			}

			// import databases
			importHandler.importDatabaseInfo(importInfo, transactable);

			// import of the revision info part of import, if not a clean import
			if (!importInfo.cleanImport) importHandler.importRevisionInfo(importInfo);

			// main work done here
			for (RootObjectImportInfo rootObjectInfo : importInfo.rootObjectInfoSet)
			{
				// Skipped roots get no tree import, no duplicate-table handling and no security
				// import, and they are left out of the result.
				if (!rootObjectInfo.skip)
				{
					importHandler.importRootObject(rootObjectInfo);
					// A null parent marks the root level: importObject then uses the
					// handler-supplied root object and its id instead of creating one.
					importObject(null, rootObjectInfo.rootObject, rootObjectInfo.info.elementInfo, importInfo, rootObjectInfo);
					IRootObject root = rootObjectInfo.rootObject;
					// Only roots with type id 43 are cast to Solution and get the password and
					// table-node handling.
					if (root != null && root.getTypeID() == 43)
					{
						if (importInfo.cleanImport)
						{
							// recalculate the protection password hash
							SolutionMetaData smd = ((Solution)root).getSolutionMetaData();
							// A clean import gives the root new UUIDs, so the stored protection
							// hash is recalculated, passing null to
							// calculateProtectionPasswordHash.
							smd.setProtectionPassword(smd.calculateProtectionPasswordHash(null));
						}
						// Check that there are no duplicate datasources in the solution
						Iterator<IPersist> it = ((Solution)root).getObjects(39);
						// Maps each data source to the first TableNode seen for it; any later node
						// with the same data source counts as a duplicate.
						Hashtable<String, TableNode> tns = new Hashtable<String, TableNode>();
						List<TableNode> duplicates = null;
						while (it.hasNext())
						{
							IPersist per = it.next();
							if (per instanceof TableNode)
							{
								TableNode n = (TableNode)per;
								if (tns.containsKey(n.getDataSource()))
								{
									// Each duplicate is reported at level 2 with its table, server
									// and root object names; the import goes on.
									importHandler.getUserChannel().info(
										strings[75] + n.getTableName() + strings[57] + n.getServerName() +
											strings[72] + n.getRootObject().getName() + "", 2);
									if (duplicates == null) duplicates = new ArrayList<TableNode>();
									duplicates.add(n);

									//compare events of tablenode, warn if they differ
									TableNode withSameDS = tns.get(n.getDataSource());
									boolean allIsTheSame = true;

									// The duplicate's children are added to the kept node, so its
									// content survives the removal below.
									for (Iterator<IPersist> it2 = n.getAllObjects(); it2.hasNext();)
									{
										withSameDS.addChild(it2.next());
									}

									// The six event method ids are compared pairwise; a single
									// difference sends the warning at level 2, while the kept
									// node's ids stay unchanged.
									allIsTheSame = allIsTheSame && n.getOnAfterDeleteMethodID() == withSameDS.getOnAfterDeleteMethodID();
									allIsTheSame = allIsTheSame && n.getOnAfterInsertMethodID() == withSameDS.getOnAfterInsertMethodID();
									allIsTheSame = allIsTheSame && n.getOnAfterUpdateMethodID() == withSameDS.getOnAfterUpdateMethodID();
									allIsTheSame = allIsTheSame && n.getOnDeleteMethodID() == withSameDS.getOnDeleteMethodID();
									allIsTheSame = allIsTheSame && n.getOnInsertMethodID() == withSameDS.getOnInsertMethodID();
									allIsTheSame = allIsTheSame && n.getOnUpdateMethodID() == withSameDS.getOnUpdateMethodID();

									if (!allIsTheSame)
									{
										importHandler.getUserChannel().info(strings[66] + n.getTableName() + strings[57] +
											n.getServerName() + "", 2);
									}
								}
								else
								{
									// First occurrence wins; later nodes are compared against this
									// one.
									tns.put(n.getDataSource(), n);
								}
							}
						}
						// if any, remove them
						if (duplicates != null)
						{
							// Removal waits until the iteration over the solution's objects has
							// finished, so the iterator is not walked while children are being
							// removed.
							for (TableNode tn : duplicates)
							{
								((Solution)root).removeChild(tn);
							}
						}
					}
					// Security info is imported per root, after that root's whole element tree.
					importHandler.importSecurityInfo(importInfo, rootObjectInfo);
				}
			}

			// import the i18n messages
			importI18N(importInfo, importHandler.getUserChannel());

			// i18n runs after all roots; importI18N catches its own errors, so i18n problems never
			// abort the import. Sample data follows.
			importHandler.importSampleData(jarFile, importInfo);

			// import the user information at the end
			try
			{
				// Users are imported last; any failure is only reported at level 3 and the roots
				// already imported stay.
				importHandler.importUserInfo(importInfo.userInfoSet);
			}
			catch (Exception e)
			{
				importHandler.getUserChannel().info(strings[68] + e, 3);
			}

			List<IRootObject> importedRootObjects = new ArrayList<IRootObject>();

			// first add the main root
			if (importInfo.main != null)
			{
				// The main root is removed from the set so the loop below does not add it twice;
				// from here on the set no longer holds it.
				importInfo.rootObjectInfoSet.remove(importInfo.main);
				if (!importInfo.main.skip) importedRootObjects.add(importInfo.main.rootObject);
			}
			// add all others
			for (RootObjectImportInfo rootObjectImportInfo : importInfo.rootObjectInfoSet)
			{
				if (!rootObjectImportInfo.skip) importedRootObjects.add(rootObjectImportInfo.rootObject);
			}
			// An empty result becomes null rather than an empty array.
			if (importedRootObjects.size() > 0) imported = importedRootObjects.toArray(new IRootObject[importedRootObjects.size()]);

			return imported;
		}
		catch (Exception e)
		{
			// The handler is told of the failure before the exception leaves; RepositoryExceptions
			// pass through unchanged, and anything else is wrapped.
			importHandler.importingFailed(importInfo, transactable, e);
			if (e instanceof RepositoryException)
			{
				throw (RepositoryException)e;
			}
			throw new RepositoryException(e);
		}
		finally
		{
			// Always runs last, after importingFailed on the error path, with imported still null
			// in that case.
			importHandler.importingDone(importInfo, imported, transactable);
		}
	}

	/**
	 * Reads data from entry.
	 *
	 * @param entryId
	 * @param verifiedEntries
	 *
	 * @return the table definitions per server
	 */
	private Map<String, Set<TableDef>> readXmlEntry(String entryId, Map<String, byte[]> verifiedEntries) throws IOException, RepositoryException,
		SAXException, NoSuchAlgorithmException
	{
		// Parses the table definitions from one entry, records that entry's digest, and asks the
		// user whether to go on if reserved table or column names occur.
		importHandler.getUserChannel().info(strings[43] + entryId + "", 0);

		if (jarFile == null) throw new IllegalArgumentException(strings[42]);

		JarEntry xmlEntry = jarFile.getJarEntry(entryId);
		// A missing entry fails the whole import; its name appears in the message between
		// strings[41] and strings[40].
		if (xmlEntry == null) throw new RepositoryException(strings[41] + entryId + strings[40]);

		// Uses the same algorithm, strings[38], as the version-entry digest, so all per-entry
		// digests are comparable inputs to the combined one.
		MessageDigest digest = MessageDigest.getInstance(strings[38]);
		DigestInputStream dis = new DigestInputStream(jarFile.getInputStream(xmlEntry), digest);
		BufferedInputStream bis = new BufferedInputStream(dis);
		InputSource is = new InputSource(bis);
		// The entry name becomes the SAX public id of the input source.
		is.setPublicId(xmlEntry.getName());

		TableDefXmlParser xmlParser = new TableDefXmlParser();
		// Parsing reads the entry through the digest stream, so the digest below covers the bytes
		// the parser consumed.
		Map<String, Set<TableDef>> v = xmlParser.parse(is).tableDefs;
		// The digest is added to verifiedEntries only after parsing succeeds.
		bis.close();

		// Calculate the diggest so we can compare is with the one in version info
		verifiedEntries.put(xmlEntry.getName(), digest.digest());


		// Check for SQL keywords that could be used in imported table or server definitions.
		// if found ask if the user wants to continue or abort import.

		StringBuffer question = new StringBuffer(strings[44]);

		//-- first the sql keywords
		if (xmlParser.getReservedTableNames().size() > 0)
		{
			// Reserved table names are listed after strings[39], each preceded by a space.
			question.append(strings[39]);
			for (String kw : xmlParser.getReservedTableNames())
			{
				question.append(' ');
				question.append(kw);
			}
			question.append("");
		}

		//-- then the odd chars
		if (xmlParser.getReservedColumnNames().size() > 0)
		{
			// Reserved column names are listed after strings[37] in the same way.
			question.append(strings[37]);
			for (String kw : xmlParser.getReservedColumnNames())
			{
				question.append(' ');
				question.append(kw);
			}
			question.append("");
		}

		//-- ask question if needed
		if (xmlParser.getReservedTableNames().size() > 0 || xmlParser.getReservedColumnNames().size() > 0)
		{
			// Only the answer 2 from askAllowSQLKeywords counts as permission; any other answer
			// aborts.
			boolean allow = importHandler.getUserChannel().askAllowSQLKeywords() == 2;
			// The question is reported either way: at level 2 when allowed, at level 3 before the
			// abort.
			importHandler.getUserChannel().info(question.toString(), allow ? 2 : 3);
			if (!allow)
			{
				// The exception carries the same text, so the outer catch reports it to
				// importingFailed.
				throw new RepositoryException(question.toString());
			}
		}

		// Maps each server key to its set of table definitions; it is stored as
		// importInfo.databaseInfoMap.
		return v;
	}

	/**
	 * Create new UUIDs for import.
	 *
	 * @param importInfo the import info holding the uuid map to fill
	 */
	protected void assignNewUUIDs(ImportInfo importInfo)
	{
		// Fills cleanImportUUIDMap with a fresh random UUID for every element of every root, keyed
		// by the old UUID string; importObject throws RepositoryException(226) for any element
		// missing from this map.
		for (RootObjectImportInfo rootObjectInfo : importInfo.rootObjectInfoSet)
		{
			assignNewUUIDsRecursive(importInfo.cleanImportUUIDMap, rootObjectInfo.info.elementInfo);
		}
	}

	/**
	 * Create new UUIDs for import.
	 *
	 * @param map the UUID map to fill
	 * @param rei the root object element info
	 */
	private void assignNewUUIDsRecursive(Map<String, UUID> map, RootObjectInfo.RootElementInfo rei)
	{
		// Each element gets exactly one new UUID; a UUID repeated in the jar is overwritten with a
		// newer random value.
		if (rei != null) map.put(rei.uuid, UUID.randomUUID());
		// Recurses depth-first through the children list of each element.
		if (rei.children != null) for (RootObjectInfo.RootElementInfo kid : rei.children)
			assignNewUUIDsRecursive(map, kid);
	}

	/**
	 * Import the internationalization messages.
	 */
	protected void importI18N(ImportInfo importInfo, IXMLImportUserChannel userChannel)
	{
		try
		{
			// Without i18n storage on the handler side nothing is read and nothing is reported.
			if (!importHandler.checkI18NStorage()) return;
			// Collects messages per language-dialect key, keyed within each by language key,
			// before any are handed to the handler.
			Map<String, TreeMap<String, I18NUtil.MessageEntry>> lang2messages = new HashMap<String, TreeMap<String, I18NUtil.MessageEntry>>();
			// From xml version 15 on, messages come as properties entries; older jars hold
			// serialized data sets.
			if (versionInfo.xmlVersion >= 15)
			{
				List<JarEntry> propertyEntries = new ArrayList<JarEntry>();
				Enumeration<JarEntry> all = jarFile.entries();
				while (all.hasMoreElements())
				{
					JarEntry je = all.nextElement();
					String entryName = je.getName();
					// Entries under the strings[49] prefix are taken, directories excluded.
					if (entryName.startsWith(strings[49]) && !je.isDirectory())
					{
						propertyEntries.add(je);
					}
				}
				if (propertyEntries.size() > 0)
				{
					// The user is asked only when there is something to import; any answer other
					// than 2 reports strings[52] and skips all i18n.
					if (userChannel.askImportI18NPolicy() != 2)
					{
						userChannel.info(strings[52], 1);
						return;
					}
					userChannel.info(strings[50], 0);
					for (JarEntry je : propertyEntries)
					{
						// The name after the prefix is split on strings[48]: piece 0 is the
						// language and piece 1 the dialect. A name with fewer than two pieces
						// throws, which the Throwable catch below only reports.
						String[] parts = je.getName().substring(strings[49].length()).split(strings[48]);
						String languageCode = parts[0];
						String dialectCode = parts[1];
						String key = languageCode + "" + dialectCode;
						TreeMap<String, I18NUtil.MessageEntry> allMessagesForThisLanguage = null;
						// Several entries for the same language and dialect add into one map.
						if (lang2messages.containsKey(key)) allMessagesForThisLanguage = lang2messages.get(key);
						else
						{
							allMessagesForThisLanguage = new TreeMap<String, I18NUtil.MessageEntry>();
							lang2messages.put(key, allMessagesForThisLanguage);
						}
						String group = "";
						// A group is taken only when the name splits into exactly four pieces;
						// otherwise the group is empty.
						if (parts.length == 4)
						{
							group = parts[2];
						}
						Properties props = new Properties();
						// Properties.load reads the stream as ISO 8859-1.
						props.load(jarFile.getInputStream(je));
						for (Map.Entry<Object, Object> entry : props.entrySet())
						{
							I18NUtil.MessageEntry me = new I18NUtil.MessageEntry(group, entry.getKey().toString(), entry.getValue().toString());
							// A later entry with the same language key replaces an earlier one.
							allMessagesForThisLanguage.put(me.getLanguageKey(), me);
						}
					}
				}
			}
			else
			{
				List<JarEntry> i18nEntries = new ArrayList<JarEntry>();
				// For older versions, a single entry named strings[53] takes priority; the prefix
				// scan runs only when it is absent.
				JarEntry sampleData = jarFile.getJarEntry(strings[53]);
				if (sampleData != null) i18nEntries.add(sampleData);
				else
				{
					// otherwise collect the i18n entries in the jar
					Enumeration<JarEntry> all = jarFile.entries();
					while (all.hasMoreElements())
					{
						JarEntry je = all.nextElement();
						String entryName = je.getName();
						if (entryName.startsWith(strings[49]) && !je.isDirectory())
						{
							i18nEntries.add(je);
						}
					}
				}
				if (i18nEntries.size() > 0)
				{
					if (userChannel.askImportI18NPolicy() != 2)
					{
						userChannel.info(strings[52], 1);
						return;
					}
					userChannel.info(strings[50], 0);
					for (JarEntry je : i18nEntries)
					{
						InputStream is = jarFile.getInputStream(je);
						// Each entry is a serialized stream: language, dialect, row count, one
						// ignored int, the column names, then that many rows.
						ObjectInputStream objectStream = new ObjectInputStream(is);
						// The filter admits only classes from the listed packages and the util
						// UUID class; the final !* rejects every other class.
						objectStream.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.math.*;java.sql.*;java.util.*;com.pritalia.j2db.util.UUID;!*"));
						String languageCode = (String)objectStream.readObject();
						// The dialect is lower-cased with the English locale, so keys do not
						// depend on the server's locale.
						String dialectCode = Utils.toEnglishLocaleLowerCase((String)objectStream.readObject());
						int rows = objectStream.readInt();
						objectStream.readInt();
						String[] columns = (String[])objectStream.readObject();
						List<Object[]> rowsList = new ArrayList<Object[]>();
						// An entry with zero rows contributes nothing and is only reported with
						// its dialect.
						if (rows > 0)
						{
							for (int i = 0; i < rows; i++)
							{
								rowsList.add((Object[])objectStream.readObject());
							}
							BufferedDataSet bufferedDataSet = new BufferedDataSet(columns, rowsList);
							TreeMap<String, I18NUtil.MessageEntry> info = readMessageEntries(bufferedDataSet);
							String key = languageCode + "" + dialectCode;
							if (lang2messages.containsKey(key))
							{
								// putAll lets a later entry override messages with the same
								// language key.
								lang2messages.get(key).putAll(info);
							}
							else
							{
								lang2messages.put(key, info);
							}
						}
						else
						{
							userChannel.info(strings[45] + dialectCode, 0);
						}
						// The stream is closed only after a successful read; the Throwable catch
						// handles any failure.
						objectStream.close();
					}
				}
			}

			// Each collected key is split again on strings[48] into language and dialect for
			// handleI18NImport, and each completed dialect is reported.
			Iterator<String> it = lang2messages.keySet().iterator();
			while (it.hasNext())
			{
				String key = it.next();
				String[] parts = key.split(strings[48]);
				String language = parts[0];
				String dialect = parts[1];
				TreeMap<String, I18NUtil.MessageEntry> info = lang2messages.get(key);
				importHandler.handleI18NImport(importInfo, language, dialect, info);
				userChannel.info(strings[51] + dialect, 0);
			}
			userChannel.info(strings[47], 0);
		}
		catch (Throwable e)
		{
			// Any Throwable, including a bad cast or stream error, is reported at level 3 and
			// logged; doImport continues regardless.
			userChannel.info(strings[46] + e, 3);
			LOG.error(e);
		}
	}

	/**
	 * Read the i18n messages from the given DataSet.
	 */
	private TreeMap<String, I18NUtil.MessageEntry> readMessageEntries(BufferedDataSet dataset) throws RepositoryException
	{
		// Builds message entries from a data set by locating the name, language and group columns;
		// an empty data set or one without columns yields an empty map.
		TreeMap<String, I18NUtil.MessageEntry> data = new TreeMap<String, I18NUtil.MessageEntry>();
		int rows = dataset.getRowCount();
		if (rows > 0)
		{
			int nameIdx = -1;
			int langIdx = -1;
			int groupIdx = -1;
			String[] columnNames = dataset.getColumnNames();
			if (columnNames != null && columnNames.length > 0)
			{
				for (int i = 0; i < columnNames.length; i++)
				{
					String colName = columnNames[i];
					// Columns are matched case-insensitively; if two columns match the same name,
					// the later index wins.
					if (strings[36].equalsIgnoreCase(colName)) nameIdx = i;
					else if (strings[34].equalsIgnoreCase(colName)) langIdx = i;
					else if (strings[35].equalsIgnoreCase(colName)) groupIdx = i;
				}
				// All three columns are required; a missing one throws before any row is read.
				if (nameIdx < 0) throw new RepositoryException(strings[32]);
				if (langIdx < 0) throw new RepositoryException(strings[33]);
				if (groupIdx < 0) throw new RepositoryException(strings[31]);
				for (int i = 0; i < rows; i++)
				{
					Object[] row = dataset.getRow(i);
					String msgText = (String)row[nameIdx];
					String group = (String)row[groupIdx];
					String language = (String)row[langIdx];
					I18NUtil.MessageEntry entry = new I18NUtil.MessageEntry(language, msgText, group);
					// Rows sharing a language key keep only the last one.
					data.put(entry.getLanguageKey(), entry);
				}
			}
		}
		return data;
	}

	/**
	 * Imports an object and its children.
	 *
	 * @param parent
	 * @param persist
	 * @param element
	 * @param importInfo
	 * @param rootObjectImportInfo
	 *
	 * @throws IllegalAccessException
	 * @throws IntrospectionException
	 * @throws InvocationTargetException
	 * @throws RepositoryException
	 * @throws SQLException
	 */
	protected void importObject(IPersist parent, IPersist persist, RootObjectInfo.RootElementInfo element, ImportInfo importInfo,
		RootObjectImportInfo rootObjectImportInfo) throws IllegalAccessException, IntrospectionException, InvocationTargetException, RepositoryException,
		SQLException
	{
		// Imports one element and then its children. It resolves the element's UUID and id,
		// decides whether to create or update the persist, sets every content-spec property, and
		// recurses into the children. Finally it deletes the existing children the import does not
		// contain.
		boolean create = false;
		boolean update = false;
		// -1 means no recorded revision; it can then never equal a real revision number in the
		// update test below.
		int rev = -1;
		UUID u = null;
		int elementId = -1;
		// Clean imports never look up existing objects: every non-root element is created new
		// under its mapped UUID.
		if (importInfo.cleanImport)
		{
			// use the new UUID assigned for the clean import
			u = (UUID)importInfo.cleanImportUUIDMap.get(element.uuid);
			if (u == null) // may not happen since uuidMap is filled at the start of the clean import
			{
				throw new RepositoryException(226);
			}
			if (parent != null)
			{
				elementId = importHandler.getObjectId(true, u.toString());

				if (LOG.isTraceEnabled()) LOG.trace(strings[2] + elementId + strings[29] + u + ']');
				create = true;
			}
			else
			{
				// At the root level the handler-chosen id from getRootObjectIdForImport is used,
				// and the root object is not created here.
				elementId = rootObjectImportInfo.id;
				if (LOG.isTraceEnabled()) LOG.trace(strings[9] + elementId + strings[29] + u + ']');
			}
		}
		else
		{
			// first, can we find the element by its uuid
			u = UUID.fromString(element.uuid);
			// Without a clean import the jar UUID is kept, and the element id, when it is above 0,
			// identifies an existing object.
			elementId = repository.getElementIdForUUID(u);

			if (elementId > 0)
			{
				// if merging, get the revision number for the object to be imported
				if (importHandler.getUserChannel().getMergeEnabled() && rootObjectImportInfo.objectRevisions != null)
				{
					// do not merge if there is no revision info (but still overwrite)
					Integer lastRev = rootObjectImportInfo.objectRevisions.get(element.uuid);
					// The revision from the last import is used only when merging is enabled and
					// the jar holds revisions for this repository.
					if (lastRev != null) rev = lastRev.intValue();
				}
				if (persist == null)
				{
					// A null persist means the parent has no such child, so a deleted object with
					// this id is restored, if there is one.
					persist = importHandler.loadDeletedObjectByElementId(rootObjectImportInfo.rootObject, elementId, (ISupportChilds)parent);
					if (persist != null)
					{
						if (LOG.isTraceEnabled()) LOG.trace(strings[20] + persist.getID());

						// Without a recorded revision the restored object is simply reattached and
						// then goes through the overwrite test below.
						if (rev == -1)
						{
							((ISupportChilds)parent).addChild(persist);
							LOG.trace(strings[3]);
						}
						else
						// attempt a merge update
						{
							// On a merge conflict where the local side wins, the restored object
							// is not reattached, and neither it nor its children are imported.
							if (importHandler.getUserChannel().getUseLocalOnMergeConflict())
							{
								LOG.trace(strings[28]);
								return;
							}
							((ISupportChilds)parent).addChild(persist);
							LOG.trace(strings[12]);
							update = true;
						}
					}
					else
					{
						// No deleted copy exists, so the element is created with its existing
						// element id.
						LOG.trace(strings[23]);
						create = true;
						// create a new one
					}
				}
			}
			else
			{
				// create the object
				elementId = importHandler.getObjectId(false, u.toString());
				// An unknown UUID gets a new id from the handler and is created.
				create = true;
			}
		}

		if (create)
		{
			// The new object is built by the root's change handler with the element's type id,
			// element id and UUID, then added to the parent.
			persist = parent.getRootObject().getChangeHandler().createNewObject((ISupportChilds)parent, element.typeId, elementId, u);
			((ISupportChilds)parent).addChild(persist);
			update = true;
			if (LOG.isTraceEnabled()) LOG.trace(strings[5] + persist.getID());
		}

		if (!update)
		{
			if (importHandler.getUserChannel().getMergeEnabled())
			{
				// When merging, the object is updated if it has not changed since the last import
				// (its revision equals rev) or if local changes should not win. Example: a
				// revision of 5 with rev 5 updates; a revision of 6 with local-wins leaves the
				// object as it is.
				update = persist.getRevisionNumber() == rev || !importHandler.getUserChannel().getUseLocalOnMergeConflict();
			}
			else if (persist.getParent() != rootObjectImportInfo.rootObject || importHandler.getUserChannel().getOverwriteEnabled())
			{
				// Without merging, direct children of the root object are updated only when
				// overwrite is enabled; deeper objects are always updated.
				update = true;
			}
		}

		boolean nameFix = false;

		if (update)
		{
			if (LOG.isTraceEnabled()) LOG.trace(strings[24] + element.uuid + "");

			// Setters for the persist and for its metadata are looked up once, and each spec
			// property then picks one by name.
			Map<String, Method> setters = repository.getSettersViaIntrospection(persist);
			Map<String, Method> metaDataSetters = repository.getSettersViaIntrospection(persist.getMetaData());
			// go trough all properties and find all setters for the persist object
			Iterator<ContentSpec.Element> specs = contentSpec.getPropertiesForObjectType(persist.getTypeID());
			while (specs.hasNext())
			{
				ContentSpec.Element spec = specs.next();
				int propertyId = spec.getContentID();
				int contentSpecPropertyType = spec.getTypeID();
				int propertyObjectType = spec.getObjectTypeID();
				// Property values come from the jar element keyed by the content-spec property id.
				RootObjectInfo.PropertyInfo pi = (RootObjectInfo.PropertyInfo)element.properties.get(new Integer(propertyId));

				/*
				 * Check if object of element is the same as the the contentSpec object type of the property, if not the
				 * file or the fileformat must be corrupt...
				 */
				if (propertyObjectType != element.typeId)
				{
					// A property whose object type differs from the element's type aborts the
					// import with error 226.
					throw new RepositoryException(226);
				}

				String value;
				// A blank or missing value takes the spec's default, except that deprecated
				// properties are then left untouched.
				if (pi == null || pi.value == null || pi.value.trim().length() == 0)
				{
					if (spec.isDeprecated()) continue;
					value = spec.getDefaultTextualClassValue();
				}
				else
				{
					value = pi.value;
				}

				/*
				 * map the property if it has to be mapped to a new value.
				 */
				Map<String, String> objectTypeSubstitutionMap = importInfo.substitutionMap.get(new Integer(contentSpecPropertyType));
				// Substitution maps are keyed by property type and map old textual values to new
				// ones; a value without a mapping is kept.
				if (objectTypeSubstitutionMap != null)
				{
					if (LOG.isTraceEnabled()) LOG.trace(strings[14] + contentSpecPropertyType + strings[25] + value + strings[0] + propertyId);

					String newValue = objectTypeSubstitutionMap.get(value);
					if (newValue != null)
					{
						value = newValue;
						if (LOG.isTraceEnabled()) LOG.trace(strings[7] + newValue);
					}
					else
					{
						LOG.trace(strings[4]);
					}
				}

				/*
				 * Test if property is a persist UUID.
				 * If so import the property value for the UUID instead of the UUID.
				 */
				if (contentSpecPropertyType == 13)
				{
					// With a clean import the referenced UUID is mapped to its new one; otherwise,
					// or if it is unmapped, the jar UUID stays. The resolver records the reference
					// for this persist's id, revision and property.
					if (value != null && value.indexOf('-') > 0) // if it is really a uuid
					{
						UUID persistUUID = null;
						if (importInfo.cleanImport) persistUUID = (UUID)importInfo.cleanImportUUIDMap.get(value);
						if (persistUUID == null) persistUUID = UUID.fromString(value);
						value = importHandler.getPropertyValue(persistUUID.toString());
						importInfo.uuidResolver.add(persist.getID(), persist.getRevisionNumber(), propertyId, persistUUID);
					}
				}

				/*
				 * Test if property is a BLOB id.
				 * If so load BLOB and write content.
				 */
				else if (contentSpecPropertyType == 2)
				{
					if (value != null)
					{
						// blobIdMap entries are either raw bytes, which are written into the Media
						// object with the property value cleared, or an id that is parsed as an
						// int.
						if (importInfo.blobIdMap.get(value) instanceof byte[])
						{
							((Media)persist).setPermMediaData((byte[])importInfo.blobIdMap.get(value));
							value = "";
						}
						else
						{ // value on import is a name of the jar entry that holds the blob.
							Integer id = (Integer.parseInt(importInfo.blobIdMap.get(value).toString()));
							if (id != null) value = id.toString();
						}
					}
				}

				/*
				 * If property contains a dataSource need to map it to the right serverName
				 */
				else if (contentSpecPropertyType == 9)
				{
					// Data sources are split into server and table name; only the server part is
					// remapped, using the substitution map for type 8, and the table name is kept.
					Map<String, String> databaseInfoMap = importInfo.substitutionMap.get(new Integer(8));
					if (databaseInfoMap != null)
					{
						String[] parts = DataSourceUtils.getDBServernameTablename(value);
						if (parts != null && parts[0] != null)
						{
							if (LOG.isTraceEnabled()) LOG.trace(strings[10] + contentSpecPropertyType + strings[21] + value + strings[0] + propertyId);

							String newValue = databaseInfoMap.get(parts[0]);
							if (newValue != null)
							{
								value = DataSourceUtils.createDBTableDataSource(newValue, parts[1]);
								if (LOG.isTraceEnabled()) LOG.trace(strings[7] + value);
							}
							else
							{
								LOG.trace(strings[4]);
							}
						}
					}
				}
				else if (propertyId == 264)
				{
					// substitute each name of the list
					objectTypeSubstitutionMap = importInfo.substitutionMap.get(new Integer(43));
					// Each name in the value is replaced through the type-43 substitution map;
					// unmapped names stay, and the pieces are rejoined with commas, with the
					// leading comma dropped.
					if (objectTypeSubstitutionMap != null && value != null)
					{
						String[] columns = value.split("");
						StringBuffer sb = new StringBuffer();
						for (String colname : columns)
						{
							sb.append(',');
							String newValue = objectTypeSubstitutionMap.get(colname);
							if (newValue == null) newValue = colname;
							sb.append(newValue);
						}
						value = sb.substring(1);
					}
				}

				else if (versionInfo.xmlVersion <= 12 && (propertyId == 157 || propertyId == 200 || propertyId == 98 || propertyId == 132) &&
					value != null && value.indexOf('-') > 0)
				{
					// replace the UUID by property 142 of the first element of type 22 with that UUID
					outer : for (RootObjectImportInfo rootInfo : importInfo.rootObjectInfoSet)
					{
						// Only the direct children of each root are searched; if none matches, or
						// the match lacks property 142, the UUID value stays.
						List<RootObjectInfo.RootElementInfo> elementInfoChildren = rootInfo.info.elementInfo.children;
						if (elementInfoChildren != null)
						{
							for (RootObjectInfo.RootElementInfo child : elementInfoChildren)
							{
								if (child.typeId == 22 && child.uuid.equals(value))
								{
									RootObjectInfo.PropertyInfo propertyInfo = (RootObjectInfo.PropertyInfo)child.properties.get(new Integer(142));
									if (propertyInfo != null)
									{
										value = propertyInfo.value;
									}
									break outer;
								}
							}
						}
					}
				}

				String methodName = spec.getName();
				Method propertySetter = spec.isMetaData() ? metaDataSetters.get(methodName) : setters.get(methodName);
				Object propertyObject = spec.isMetaData() ? persist.getMetaData() : persist;

				// A spec property with no matching setter aborts with error 226.
				if (propertySetter == null)
				{
					throw new RepositoryException(226);
				}
				// The text value is converted to the argument type by the repository, according to
				// the property type.
				Object argument = repository.convertArgumentStringToObject(contentSpecPropertyType, value);

				// Records that property 243 was set; the script-variable adjustment below also
				// applies to created objects.
				if (propertyId == 243) nameFix = true;

				if (LOG.isTraceEnabled()) LOG.trace(strings[30] + propertyId + strings[22] + propertySetter.toString() + strings[15] +
					propertyObject.getClass().toString() + strings[6] + argument);

				/*
				 * Call the method with the found properties.
				 */
				if (strings[19].equals(methodName) && propertyObject instanceof ISupportUpdateableName)
				{
					((ISupportUpdateableName)propertyObject).updateName(DummyValidator.INSTANCE, (String)argument);
				}
				else
				{
					// Property strings[19] on objects supporting updateName goes through
					// updateName with DummyValidator.INSTANCE; every other property is set by
					// reflection.
					propertySetter.invoke(propertyObject, new Object[] { argument });
				}
			}

			// Applies only to jars with xml version 13 or lower, to script variables of variable
			// type 12, and only when the default value is not strings[8].
			if (persist instanceof ScriptVariable && versionInfo.xmlVersion <= 13)
			{
				ScriptVariable sv = (ScriptVariable)persist;
				String defaultValue = sv.getDefaultValue();
				if (sv.getVariableType() == 12 && defaultValue != null && (nameFix || create))
				{
					if (!strings[8].equals(defaultValue))
					{
						sv.setDefaultValue("" + defaultValue + "");
					}
				}
			}
		}
		else
		{
			if (LOG.isTraceEnabled()) LOG.trace(strings[17] + element.uuid + "");
		}
		LOG.trace(strings[1] + persist.toString());

		// get all childs of the object
		Map<UUID, IPersist> persistMap = new HashMap<UUID, IPersist>();
		// Existing children are indexed by UUID so each imported child can be matched to its
		// current persist.
		if (persist instanceof ISupportChilds)
		{
			for (Iterator<IPersist> it = ((ISupportChilds)persist).getAllObjects(); it.hasNext();)
			{
				IPersist child = it.next();
				persistMap.put(child.getUUID(), child);
			}
			if (LOG.isTraceEnabled()) LOG.trace(strings[18] + persistMap.size() + strings[16]);
		}
		else
		{
			LOG.trace(strings[11]);
		}

		// now loop over all the children to import them one by one
		if (LOG.isTraceEnabled()) LOG.trace(strings[27] + element.children.size() + strings[16]);
		// With a clean import the child's mapped UUID is used, and a missing mapping throws 226.
		for (RootObjectInfo.RootElementInfo child : element.children)
		{
			UUID imported;
			if (importInfo.cleanImport)
			{
				imported = (UUID)importInfo.cleanImportUUIDMap.get(child.uuid);
				if (imported == null) throw new RepositoryException(226);
			}
			else
			{
				imported = UUID.fromString(child.uuid);
			}
			// now see if the child is present in the same parent, if yes use that persist, if not pass null so that a new one gets created
			IPersist existing = persistMap.remove(imported);
			importObject(persist, existing, child, importInfo, rootObjectImportInfo);
		}
		if (LOG.isTraceEnabled()) LOG.trace(strings[26] + persistMap.size() + strings[13] + persist);
		// now remove any children that were originally there but are not in the import.
		for (IPersist child : persistMap.values())
		{
			// With merging, a child missing from the jar is deleted if it is unchanged since the
			// last import or local changes should not win. Without merging, it is deleted under a
			// non-root parent, or under the root when delete is enabled.
			boolean delete = false;
			if (importHandler.getUserChannel().getMergeEnabled())
			{
				int childRevision = -1;

				if (rootObjectImportInfo.objectRevisions != null)
				{
					Integer lastRev = rootObjectImportInfo.objectRevisions.get(child.getUUID().toString());
					if (lastRev != null) childRevision = lastRev.intValue();
				}
				delete = child.getRevisionNumber() == childRevision || !importHandler.getUserChannel().getUseLocalOnMergeConflict();
			}
			else
			{
				delete = persist.getParent() != null || importHandler.getUserChannel().getDeleteEnabled();
			}
			if (delete)
			{
				((IDeveloperRepository)child.getRootObject().getRepository()).deleteObject(child);
			}
		}

		// Progress is reported once per imported element, passing -1.0F.
		importHandler.getUserChannel().notifyWorkDone(-1.0F);
	}



	/**
	 * First step of decoding an obfuscated string.
	 */
	private static char[] decodeChars(String s)
	{
		// Single-character strings get one extra XOR with 0x6b; longer strings pass through
		// unchanged. The array is then modified in place by decodeString.
		char[] c = s.toCharArray();
		if (c.length == 1) c[0] ^= 0x6b;
		return c;
	}

	/**
	 * Second step of decoding an obfuscated string.
	 */
	private static String decodeString(char[] c)
	{
		// Each character is XORed with a key chosen by its index modulo 5. For example, index 7
		// gives 7 % 5 = 2, so that character is XORed with 110.
		for (int i = 0, l = c.length; i < l; i++)
		{
			switch (i % 5)
			{
				case 0 :
					c[i] ^= 7;
					break;
				case 1 :
					c[i] ^= 14;
					break;
				case 2 :
					c[i] ^= 110;
					break;
				case 3 :
					c[i] ^= 62;
					break;
				default :
					c[i] ^= 107;
					break;
			}
		}
		// Interned, so equal results share one String instance.
		return new String(c).intern();
	}
}

/*
 * Imports a jar archive into a repository by collecting XML descriptions of root objects, table
 * definitions, security, revision, blob, sample-data and i18n entries, and passing them through an
 * IXMLImportHandlerVersions11AndHigher that does the actual storing. importFromJarFile sets the
 * handler and calls importRootObjects, which runs the fixed sequence: classify entries, load infos
 * while accumulating one digest per entry, verify a combined digest, resolve ids and names,
 * rebuild each root object tree recursively through importElement, then import database, revision,
 * security, i18n, sample and user data. Both the handler field and the ImportInfo built in
 * importRootObjects are shared state read by every later step. Fixed message texts, entry names
 * and keys come from a static table that is filled once when the class loads.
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
import com.pritalia.j2db.persistence.TableNode;
import com.pritalia.j2db.server.main.ApplicationServer;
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
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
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
 * Handles the xml content of a jar file and filters the content for the handler.
 *
 */
public class JarImportEngine implements IXMLImportEngine
{
	/**
	 * Class-wide logger; it is assigned last in the static block, so no code in that block may
	 * log.
	 */
	protected static final Log log;

	/**
	 * Name of the jar entry that holds the combined digest, checked only for XML versions above 3.
	 */
	protected static final String digestEntryName;
	/**
	 * Prefix that the first line of the combined-digest entry must start with; the rest of that
	 * line is compared with the computed Base64 digest.
	 */
	protected static final String digestPrefix;

	/**
	 * Set only by importFromJarFile; importRootObjects, readTableDefs, importI18n and
	 * importElement all dereference it, so they must run after that call.
	 */
	private IXMLImportHandlerVersions11AndHigher handler;
	private final VersionInfo versionInfo;
	private final JarFile jarFile;
	private final AbstractRepository repository;
	/**
	 * Taken from the repository once in the constructor; importElement uses it to list the
	 * properties to set for each element type.
	 */
	protected ContentSpec contentSpec;
	/**
	 * One transaction object per engine, passed to the handler at start, on pre-import, on failure
	 * and when done.
	 */
	protected ImportTransactable transactable;

	/**
	 * Table of 82 constant strings, read only by fixed index (message texts, jar entry prefixes
	 * and suffixes, digest algorithm and charset names, column names).
	 */
	private static final String[] strings;

	/**
	 * Fills the two digest constants, then every table slot in index order, then the logger, each
	 * through unmask followed by decode.
	 */
	static
	{
		String[] s = new String[82];
		digestPrefix = decode(unmask(""));
		digestEntryName = decode(unmask(""));
		s[0] = decode(unmask(""));
		s[1] = decode(unmask(""));
		s[2] = decode(unmask(""));
		s[3] = decode(unmask(""));
		s[4] = decode(unmask(""));
		s[5] = decode(unmask(""));
		s[6] = decode(unmask(""));
		s[7] = decode(unmask(""));
		s[8] = decode(unmask(""));
		s[9] = decode(unmask(""));
		s[10] = decode(unmask(""));
		s[11] = decode(unmask(""));
		s[12] = decode(unmask(""));
		s[13] = decode(unmask(""));
		s[14] = decode(unmask(""));
		s[15] = decode(unmask(""));
		s[16] = decode(unmask(""));
		s[17] = decode(unmask(""));
		s[18] = decode(unmask(""));
		s[19] = decode(unmask(""));
		s[20] = decode(unmask(""));
		s[21] = decode(unmask(""));
		s[22] = decode(unmask(""));
		s[23] = decode(unmask(""));
		s[24] = decode(unmask(""));
		s[25] = decode(unmask(""));
		s[26] = decode(unmask(""));
		s[27] = decode(unmask(""));
		s[28] = decode(unmask(""));
		s[29] = decode(unmask(""));
		s[30] = decode(unmask(""));
		s[31] = decode(unmask(""));
		s[32] = decode(unmask(""));
		s[33] = decode(unmask(""));
		s[34] = decode(unmask(""));
		s[35] = decode(unmask(""));
		s[36] = decode(unmask(""));
		s[37] = decode(unmask(""));
		s[38] = decode(unmask(""));
		s[39] = decode(unmask(""));
		s[40] = decode(unmask(""));
		s[41] = decode(unmask(""));
		s[42] = decode(unmask(""));
		s[43] = decode(unmask(""));
		s[44] = decode(unmask(""));
		s[45] = decode(unmask(""));
		s[46] = decode(unmask(""));
		s[47] = decode(unmask(""));
		s[48] = decode(unmask(""));
		s[49] = decode(unmask(""));
		s[50] = decode(unmask(""));
		s[51] = decode(unmask(""));
		s[52] = decode(unmask(""));
		s[53] = decode(unmask(""));
		s[54] = decode(unmask(""));
		s[55] = decode(unmask(""));
		s[56] = decode(unmask(""));
		s[57] = decode(unmask(""));
		s[58] = decode(unmask(""));
		s[59] = decode(unmask(""));
		s[60] = decode(unmask(""));
		s[61] = decode(unmask(""));
		s[62] = decode(unmask(""));
		s[63] = decode(unmask(""));
		s[64] = decode(unmask(""));
		s[65] = decode(unmask(""));
		s[66] = decode(unmask(""));
		s[67] = decode(unmask(""));
		s[68] = decode(unmask(""));
		s[69] = decode(unmask(""));
		s[70] = decode(unmask(""));
		s[71] = decode(unmask(""));
		s[72] = decode(unmask(""));
		s[73] = decode(unmask(""));
		s[74] = decode(unmask(""));
		s[75] = decode(unmask(""));
		s[76] = decode(unmask(""));
		s[77] = decode(unmask(""));
		s[78] = decode(unmask(""));
		s[79] = decode(unmask(""));
		s[80] = decode(unmask(""));
		s[81] = decode(unmask(""));
		strings = s;
		log = LogFactory.getLog(decode(unmask("")));
	}

	public JarImportEngine(VersionInfo versionInfo, JarFile jarFile, AbstractRepository repository) throws RepositoryException
	{
		// Only the repository is checked here; a null jarFile is caught later in readTableDefs,
		// and a null versionInfo fails on first use.
		if (repository == null)
		{
			throw new IllegalArgumentException(strings[81]);
		}

		this.repository = repository;
		this.jarFile = jarFile;
		this.versionInfo = versionInfo;
		// Cached once, so a content spec changed in the repository after construction is not seen
		// by this engine.
		this.contentSpec = repository.getContentSpec();
		this.transactable = new ImportTransactable();
	}

	public IRootObject[] importFromJarFile(IXMLImportHandlerVersions11AndHigher handler, boolean cleanImport) throws RepositoryException
	{
		// Must happen before importRootObjects, which calls the handler at once.
		this.handler = handler;
		try
		{
			// Reports the XML and repository versions read from the jar at info level 1.
			handler.getUserChannel().info(strings[32] + versionInfo.getXMLVersion() + strings[34] + versionInfo.getRepositoryVersion() + "", 1);

			IRootObject[] rootObjects = importRootObjects(cleanImport);
			// rootObjects may be null when every root object was skipped, and is passed on
			// unchanged.
			handler.setStyleActiveRelease(rootObjects);
			handler.getUserChannel().info(strings[33], 0);
			return rootObjects;
		}
		finally
		{
			// flush all solutions when import is done
			if (repository != null) repository.flushAllCachedData();
		}
	}

	public VersionInfo getVersionInfo()
	{
		return versionInfo;
	}

	/**
	 * Returns the imported root objects
	 *
	 */
	protected IRootObject[] importRootObjects(boolean cleanImport) throws RepositoryException
	{
		// Called outside the try, so a failure here reaches neither importingFailed nor
		// importingDone.
		handler.startImport(transactable);
		ImportInfo importInfo = new ImportInfo();
		IRootObject[] rootObjects = null;
		try
		{
			// read the digest file
			Map digests = new TreeMap();// sorted order, tablename/filename
			// Seeding the sorted map with the version digest keeps it non-empty, so the
			// combined-digest loop below always has a first entry whose length it can read.
			digests.put(strings[63], versionInfo.getDigest());

			// first fill the root objects
			List rootObjectXMLFilePrefixes = new ArrayList();
			List sampleDataFilePrefixes = new ArrayList();
			List blobXMLFilePrefixes = new ArrayList();
			String mainRootObjectName = null;
			// Sorts each jar entry into one of three lists by prefix and suffix; the first
			// matching test wins and entries matching none are ignored here (i18n entries are read
			// later by importI18n).
			Enumeration dataFileEnum = jarFile.entries();
			while (dataFileEnum.hasMoreElements())
			{
				JarEntry dataFile = (JarEntry)dataFileEnum.nextElement();
				String entryName = dataFile.getName();
				if (entryName.startsWith(strings[58]) && entryName.endsWith(strings[59]))
				{
					// Keeps only the prefix, by cutting off as many characters as strings[64] has,
					// so the related revision, info and security entries can be named by appending
					// their own suffixes.
					rootObjectXMLFilePrefixes.add(entryName.substring(0, entryName.length() - strings[64].length()));
				}
				else if (entryName.startsWith(strings[54]) && entryName.endsWith(strings[56]))
				{
					sampleDataFilePrefixes.add(entryName.substring(0, entryName.length() - strings[65].length()));
				}
				else if (entryName.startsWith(strings[70]) && entryName.endsWith(strings[57]))
				{
					// Blob entries keep their full name, unlike the other two lists.
					blobXMLFilePrefixes.add(entryName);
				}
			}

			// read digest
			MessageDigest digest = MessageDigest.getInstance(strings[50]);

			// This entry is optional; without it mainRootObjectName stays null and no root object
			// becomes importInfo.main.
			JarEntry digestFile = jarFile.getJarEntry(strings[67]);
			if (digestFile != null)
			{
				// The digest is taken over the bytes read through the DigestInputStream and stored
				// under the entry name after the reader is closed.
				DigestInputStream ds = new DigestInputStream(jarFile.getInputStream(digestFile), digest);
				BufferedReader reader = new BufferedReader(new InputStreamReader(ds, Charset.forName(strings[51])));
				// the first line holds the name of the main root object
				mainRootObjectName = reader.readLine();
				reader.close();
				digests.put(strings[67], digest.digest());
			}

			importInfo.cleanImport = cleanImport;
			// Adds the table definition entry's digest to the map and may throw when the user
			// refuses unknown or keyword tables.
			importInfo.databaseInfoMap = readTableDefs(strings[55], digests);

			// load user security info
			UserInfoLoader infoLoader = new UserInfoLoader(this);
			// Each loader gets this engine and the shared digests map, the same pattern used for
			// the per-root-object loaders below.
			importInfo.userInfoSet = infoLoader.load(strings[60], digests);

			// load the root objects
			Iterator it = rootObjectXMLFilePrefixes.iterator();
			while (it.hasNext())
			{
				String prefix = (String)it.next();
				RootObjectImportInfo obj = new RootObjectImportInfo();
				importInfo.rootObjectInfoSet.add(obj);
				// Revision, root-object and security infos are loaded from entries named by the
				// prefix plus a fixed suffix.
				obj.revisionInfo = new RevisionInfoLoader(this).load(prefix + strings[52], digests);
				obj.info = new RootObjectInfoLoader(this).load(prefix + strings[64], digests);
				obj.securityInfoSet = new SecurityInfoLoader(this).load(prefix + strings[61], digests);
				// Picks the revisions recorded for this repository's UUID; it stays null when the
				// jar holds none for it, which disables revision checks in importElement.
				obj.objectRevisions = (Map)obj.revisionInfo.serverRevisions.get(repository.getRepositoryUUID().toString());
				// If several root objects carry the main name, the last one loaded becomes main.
				if (obj.info.name.equals(mainRootObjectName))
				{
					importInfo.main = obj;
				}
			}

			it = sampleDataFilePrefixes.iterator();
			while (it.hasNext())
			{
				String fileName = (String)it.next();

				// Sample-data entries get revision and root-object info but no security info, and
				// never become main.
				RootObjectImportInfo entry = new RootObjectImportInfo();
				importInfo.rootObjectInfoSet.add(entry);
				entry.revisionInfo = new RevisionInfoLoader(this).load(fileName + strings[52], digests);
				entry.info = new RootObjectInfoLoader(this).load(fileName + strings[65], digests);
				entry.objectRevisions = (Map)entry.revisionInfo.serverRevisions.get(repository.getRepositoryUUID().toString());
			}

			// import the blobs
			handler.importBlobs(jarFile, blobXMLFilePrefixes, importInfo, digests);

			// check digest
			byte[][] digestBytes = new byte[digests.size()][];
			// The combined digest covers every entry: all keys in sorted order first, then the
			// digest bytes interleaved by index; for digests a=[1,2] and b=[3,4] the byte order is
			// 1,3,2,4.
			int i = 0;
			// Separate algorithm for the combined digest, taken from strings[69].
			MessageDigest allDigest = MessageDigest.getInstance(strings[69]);
			Iterator entries = digests.entrySet().iterator();
			while (entries.hasNext())
			{
				Map.Entry entry = (Map.Entry)entries.next();
				if (log.isTraceEnabled()) log.trace(strings[72] + (String)entry.getKey() + '/' + Utils.encodeBASE64((byte[])entry.getValue()));

				// Key bytes use the charset named by strings[68], so the same entry names always
				// give the same bytes.
				allDigest.update(((String)entry.getKey()).getBytes(strings[68]));
				digestBytes[i++] = (byte[])entry.getValue();
			}
			// update the allDigest byte per byte in increasing index order, so for example:
			/**
			 * 	index 0 : a[0], b[0], c[0]
			 *	index 1 : a[1], b[1], .. etc
			 *	...
			 */
			for (int idx = 0; idx < digestBytes[0].length; idx++)
			{
				// The outer loop uses the first digest's length for all entries, which relies on
				// every digest having that length.
				for (int i2 = 0; i2 < digestBytes.length; i2++)
				{
					allDigest.update(digestBytes[i2], idx, 1);
				}
			}
			// Computed and traced for every version, even when no stored digest is checked.
			String allDigestStr = Utils.encodeBASE64(allDigest.digest());
			log.trace(digestPrefix + allDigestStr);

			if (this.versionInfo.getXMLVersion() > 3)
			{
				// from xml version 4 on the jar also contains the combined digest, verify it
				JarEntry zipDigestFile = jarFile.getJarEntry(digestEntryName);
				// Error 218 is used for a missing entry, a missing or wrong prefix and a digest
				// mismatch alike.
				if (zipDigestFile == null)
				{
					throw new RepositoryException(218);
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(jarFile.getInputStream(zipDigestFile)));
				String line = reader.readLine();
				reader.close();
				// Only the first line of the entry is read.
				if (line == null || !line.startsWith(digestPrefix))
				{
					throw new RepositoryException(218);
				}
				if (!line.substring(digestPrefix.length()).equals(allDigestStr))
				{
					throw new RepositoryException(218);
				}
			}

			// New UUIDs are drawn before ids and elements are made, because importElement looks up
			// every element in cleanImportUUIDMap and throws 226 when one is missing.
			if (importInfo.cleanImport)
			{
				remapUuids(importInfo);
			}

			// resolve root object id's and names
			it = importInfo.rootObjectInfoSet.iterator();
			// All ids are resolved in one pass before any name is resolved in a second pass.
			while (it.hasNext())
			{
				RootObjectImportInfo entry = (RootObjectImportInfo)it.next();
				handler.getRootObjectIdForImport(importInfo, entry);
			}

			it = importInfo.rootObjectInfoSet.iterator();
			while (it.hasNext())
			{
				RootObjectImportInfo entry = (RootObjectImportInfo)it.next();
				handler.getRootObjectNameForImport(importInfo, entry);
			}

			// create the root objects
			it = importInfo.rootObjectInfoSet.iterator();
			while (it.hasNext())
			{
				RootObjectImportInfo entry = (RootObjectImportInfo)it.next();
				// Entries the handler marked as skip get no root object and take no part in the
				// later security step.
				if (!entry.skip)
				{
					handler.importRootObject(entry);
					// The root element is imported with a null parent, which importElement treats
					// as the root: it never creates it, only fills it and recurses.
					importElement(null, entry.rootObject, entry.info.elementInfo, importInfo, entry);
					IRootObject rootObject = entry.rootObject;
					// Only objects of type id 43 are cast to Solution and get the password and
					// duplicate-table handling below.
					if (rootObject != null && rootObject.getTypeID() == 43)
					{
						// On a clean import the protection password is computed from the solution
						// name and its root object UUID.
						if (importInfo.cleanImport)
						{
							SolutionMetaData smd = ((Solution)rootObject).getSolutionMetaData();
							smd.setProtectionPassword(ApplicationServer.calculateProtectionPassword(smd.getName(), smd.getRootObjectUuid().toString(),
								null));
						}
						// when multiple tables are linked to same datasource in the solution, don't allow
						Iterator iterator = ((Solution)rootObject).getObjects(39);
						// Maps each data source to the first TableNode seen for it; later nodes
						// for the same source are merged into that one.
						Hashtable ds = new Hashtable();
						List remove = null;
						while (iterator.hasNext())
						{
							IPersist p = (IPersist)iterator.next();
							if (p instanceof TableNode)
							{
								TableNode node = (TableNode)p;
								// A duplicate is reported at level 2, its children are moved to
								// the retained node and it is queued for removal.
								if (ds.containsKey(node.getDataSource()))
								{
									handler.getUserChannel().info(strings[66] + node.getTableName() + strings[73] +
										node.getServerName() + strings[62] + node.getRootObject().getName() + "", 2);
									if (remove == null)
									{
										remove = new ArrayList();
									}
									remove.add(node);
									// merge the children first
									TableNode retainedNode = (TableNode)ds.get(node.getDataSource());
									// Children are re-added to the retained node, so the duplicate
									// ends up with no role beyond its removal below.
									Iterator allChilds = node.getAllObjects();
									while (allChilds.hasNext())
									{
										IPersist iPersist = (IPersist)allChilds.next();
										retainedNode.addChild(iPersist);
									}
									// Only a difference in any of the six event method ids is
									// reported; the retained node keeps its own ids.
									if (node.getOnAfterDeleteMethodID() != retainedNode.getOnAfterDeleteMethodID() ||
										node.getOnAfterInsertMethodID() != retainedNode.getOnAfterInsertMethodID() ||
										node.getOnAfterUpdateMethodID() != retainedNode.getOnAfterUpdateMethodID() ||
										node.getOnDeleteMethodID() != retainedNode.getOnDeleteMethodID() ||
										node.getOnInsertMethodID() != retainedNode.getOnInsertMethodID() ||
										node.getOnUpdateMethodID() != retainedNode.getOnUpdateMethodID())
									{
										handler.getUserChannel().info(strings[53] + node.getTableName() +
											strings[73] + node.getServerName() + "", 2);
									}
								}
								else ds.put(node.getDataSource(), node);
							}
						}
						// Removal waits until the iteration over the solution's objects has
						// finished.
						if (remove != null)
						{
							Iterator r = remove.iterator();
							while (r.hasNext())
							{
								TableNode node = (TableNode)r.next();
								((Solution)rootObject).removeChild(node);
							}
						}
					}
				}
			}

			List list = new ArrayList();
			// The main root object, when present and not skipped, is placed first in the result;
			// the rest follow in set order.
			if (importInfo.main != null && !importInfo.main.skip)
			{
				list.add(importInfo.main.rootObject);
			}
			it = importInfo.rootObjectInfoSet.iterator();
			while (it.hasNext())
			{
				RootObjectImportInfo entry = (RootObjectImportInfo)it.next();

				if (!entry.skip)
				{
					// remember all root which are not the main one for the active release
					if (entry != importInfo.main)
					{
						list.add(entry.rootObject);
					}
				}
			}
			// With no imported root objects the result stays null rather than an empty array.
			if (list.size() > 0)
			{
				rootObjects = (IRootObject[])list.toArray(new IRootObject[list.size()]);
			}

			// Runs after all root objects are built and before database, revision, security, i18n,
			// sample and user data are imported.
			handler.executePreImport(importInfo, rootObjects, transactable);

			// import the database info
			handler.importDatabaseInfo(importInfo, transactable);
			// Revision info is imported only when the UUIDs were kept.
			if (!importInfo.cleanImport)
			{
				handler.importRevisionInfo(importInfo);
			}

			// import the security info
			it = importInfo.rootObjectInfoSet.iterator();
			while (it.hasNext())
			{
				RootObjectImportInfo rootObjectinfo = (RootObjectImportInfo)it.next();
				// Skipped root objects get no security info.
				if (rootObjectinfo.skip) continue;

				handler.importSecurityInfo(importInfo, rootObjectinfo);
			}

			// import the i18n info
			importI18n(importInfo, handler.getUserChannel());

			handler.importSampleData(jarFile, importInfo);

			// A failure importing user info is only reported at level 3 and does not fail the
			// import.
			try
			{
				// import the login info
				handler.importUserInfo(importInfo.userInfoSet);
			}
			catch (Exception e)
			{
				handler.getUserChannel().info(strings[71] + e, 3);
			}
		}
		catch (Exception e)
		{
			// Any failure is first passed to the handler, then cached repository changes are
			// flushed, then it is rethrown as a RepositoryException, wrapping it if needed.
			handler.importingFailed(importInfo, transactable, e);

			if (repository != null) repository.flush(); // clear anything that may be changed

			if (e instanceof RepositoryException) throw (RepositoryException)e;
			throw new RepositoryException(e);
		}
		finally
		{
			// Runs on success and failure alike; rootObjects may still be null at this point.
			handler.importingDone(importInfo, rootObjects, transactable);
		}
		return rootObjects;
	}

	// reads the table definitions and asks the user about unknown or keyword tables
	private Map<String, Set<TableDef>> readTableDefs(String xmlFile, Map<String, byte[]> digests) throws IOException, RepositoryException, SAXException,
		NoSuchAlgorithmException
	{
		// Throws when the jar or the entry is missing; otherwise parses it, records its digest
		// under the entry name and checks the parser's lists of unknown and keyword tables.
		handler.getUserChannel().info(strings[75] + xmlFile + "", 0);
		if (jarFile == null)
		{
			throw new IllegalArgumentException(strings[76]);
		}
		JarEntry entry = jarFile.getJarEntry(xmlFile);
		if (entry == null)
		{
			throw new RepositoryException(strings[80] + xmlFile + strings[74]);
		}
		// Same algorithm as used for the other per-entry digests, so the combined digest loop sees
		// equal lengths.
		MessageDigest digest = MessageDigest.getInstance(strings[50]);
		DigestInputStream ds = new DigestInputStream(jarFile.getInputStream(entry), digest);

		BufferedInputStream bis = new BufferedInputStream(ds);
		InputSource is = new InputSource(bis);
		// The entry name is set as the public id of the SAX input so parse messages can refer to
		// it.
		is.setPublicId(entry.getName());
		TableDefParser parser = new TableDefParser();
		Map map = parser.parse(is).tableDefs;
		bis.close();

		// The digest is read after the stream is closed, so it covers everything the parser
		// consumed.
		digests.put(entry.getName(), digest.digest());

		// Starts from strings[79] and appends each unknown table name, then each keyword table
		// name, each preceded by a space.
		StringBuffer warningText = new StringBuffer(strings[79]);
		if (parser.getUnknownTables().size() > 0)
		{
			warningText.append(strings[78]);
			Iterator it = parser.getUnknownTables().iterator();
			while (it.hasNext())
			{
				warningText.append(" ");
				warningText.append((String)it.next());
			}
			warningText.append("");
		}
		if (parser.getKeywordTables().size() > 0)
		{
			warningText.append(strings[77]);
			Iterator it = parser.getKeywordTables().iterator();
			while (it.hasNext())
			{
				warningText.append(" ");
				warningText.append((String)it.next());
			}
			warningText.append("");
		}

		if (parser.getUnknownTables().size() > 0 || parser.getKeywordTables().size() > 0)
		{
			// Only an answer of 2 lets the import go on, with the text reported at level 2; any
			// other answer reports it at level 3 and throws.
			boolean error = handler.getUserChannel().askAllowSQLKeywords() == 2;
			handler.getUserChannel().info(warningText.toString(), error ? 2 : 3);
			if (!error)
			{
				throw new RepositoryException(warningText.toString());
			}
		}
		return map;
	}

	protected void remapUuids(ImportInfo ii)
	{
		// Clean import only: fills cleanImportUUIDMap with a fresh random UUID for every element
		// of every root object, keyed by the element's UUID string from the jar.
		Iterator it = ii.rootObjectInfoSet.iterator();
		while (it.hasNext())
		{
			RootObjectImportInfo entry = (RootObjectImportInfo)it.next();
			remapElementUuids(ii.cleanImportUUIDMap, entry.info.elementInfo);
		}
	}

	private void remapElementUuids(Map<String, UUID> mappings, RootObjectInfo.RootElementInfo ei)
	{
		// Walks the element tree depth first; a UUID that occurs twice gets the UUID drawn last.
		if (ei != null) mappings.put(ei.uuid, UUID.randomUUID());
		if (ei.children != null)
		{
			Iterator it = ei.children.iterator();
			while (it.hasNext())
			{
				remapElementUuids(mappings, (RootObjectInfo.RootElementInfo)it.next());
			}
		}
	}

	protected void importI18n(ImportInfo importInfo, IXMLImportUserChannel userChannel)
	{
		// Every failure in here, including Throwable, is reported at level 3 and logged, and the
		// import goes on without i18n data.
		try
		{
			// Returns before touching the jar when the handler reports no i18n storage.
			if (!handler.checkI18NStorage())
			{
				return;// no i18n storage available, skip I18N data
			}
			// <languageKey + locale,<key,entry>
			Map importLanguages = new HashMap();
			// XML versions below 15 store i18n data as Java-serialized tables, versions 15 and up
			// as properties files.
			if (versionInfo.xmlVersion < 15)
			{
				List languageFiles = new ArrayList();
				// A single fixed entry is used if present; otherwise every non-directory entry
				// under the i18n prefix is read.
				JarEntry dataFile = jarFile.getJarEntry(strings[44]);
				if (dataFile != null) languageFiles.add(dataFile);
				else
				{
					Enumeration langEntryEnum = jarFile.entries();
					while (langEntryEnum.hasMoreElements())
					{
						JarEntry langEntry = (JarEntry)langEntryEnum.nextElement();
						if (langEntry.getName().startsWith(strings[43]) && !langEntry.isDirectory())
						{
							languageFiles.add(langEntry);
						}
					}
				}

				if (languageFiles.size() > 0)
				{
					// check to see if it is wanted to import language data
					if (userChannel.askImportI18NPolicy() != 2)
					{
						// Any answer other than 2 stops the i18n import after an info message at
						// level 1.
						userChannel.info(strings[41], 1);
						return;
					}
					userChannel.info(strings[42], 0);
					Iterator it = languageFiles.iterator();
					while (it.hasNext())
					{
						JarEntry fileInfo = (JarEntry)it.next();
						InputStream is = jarFile.getInputStream(fileInfo);
						// resolveClass accepts only the classes isI18NDataClass allows and every
						// proxy class is rejected, so other serialized types end the read with
						// InvalidClassException.
						ObjectInputStream dataStream = new ObjectInputStream(is)
						{
							@Override
							protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
							{
								if (!isI18NDataClass(desc.getName()))
								{
									throw new InvalidClassException(desc.getName(), "Unexpected class in i18n data");
								}
								return super.resolveClass(desc);
							}

							@Override
							protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
							{
								throw new InvalidClassException("Unexpected proxy class in i18n data");
							}
						};
						// Stream layout: language key, locale, row count, one int that is read and
						// ignored, column names, then one Object[] per row.
						String languageKey = (String)dataStream.readObject();
						// The locale is lowercased with English rules so keys built from it match
						// across files.
						String languageLocale = (Utils.toEnglishLocaleLowerCase((String)dataStream.readObject()));
						int nrRows = dataStream.readInt();
						dataStream.readInt();
						String[] columnNames = (String[])dataStream.readObject();
						List rows = new ArrayList();
						// A file with zero rows adds no map entry and only reports its locale at
						// level 0.
						if (nrRows > 0)
						{
							while (nrRows-- > 0)
							{
								Object columnValues[] = (Object[])dataStream.readObject();
								rows.add(columnValues);
							}
							BufferedDataSet bds = new BufferedDataSet(columnNames, rows);
							TreeMap messagesMap = readMessages(bds);
							String key = languageKey + "" + languageLocale;
							// Files with the same language key and locale are merged; a later file
							// overwrites messages with the same key from an earlier one.
							if (importLanguages.containsKey(key))
							{
								((TreeMap)importLanguages.get(key)).putAll(messagesMap);
							}
							else
							{
								importLanguages.put(key, messagesMap);
							}
						}
						else
						{
							userChannel.info(strings[45] + languageLocale, 0);
						}
						dataStream.close();
					}
				}
			}
			else
			{
				// Each properties entry name, after the i18n prefix, is split by strings[46] into
				// language key, locale and, when there are exactly four parts, a group id in the
				// third part.
				List fileNames = new ArrayList();
				Enumeration langEntryEnum = jarFile.entries();
				while (langEntryEnum.hasMoreElements())
				{
					JarEntry langEntry = (JarEntry)langEntryEnum.nextElement();
					if (langEntry.getName().startsWith(strings[43]) && !langEntry.isDirectory())
					{
						fileNames.add(langEntry);
					}
				}

				if (fileNames.size() > 0)
				{
					// check to see if it is wanted to import language data
					if (userChannel.askImportI18NPolicy() != 2)
					{
						userChannel.info(strings[41], 1);
						return;
					}

					userChannel.info(strings[42], 0);

					Iterator fi = fileNames.iterator();
					while (fi.hasNext())
					{
						JarEntry fileInfo = (JarEntry)fi.next();
						String[] fileKeys = fileInfo.getName().substring(strings[43].length()).split(strings[46]);
						String languageKey = fileKeys[0];
						String languageLocale = fileKeys[1];
						String key = languageKey + "" + languageLocale;
						TreeMap messagesMap = null;
						// Files for the same key and locale share one message map.
						if (importLanguages.containsKey(key))
						{
							messagesMap = (TreeMap)importLanguages.get(key);
						}
						else
						{
							messagesMap = new TreeMap();
							importLanguages.put(key, messagesMap);
						}

						String groupId = "";
						if (fileKeys.length == 4) groupId = fileKeys[2];

						// Every property becomes a message entry with the file's group id, stored
						// under the entry's language key.
						Properties translations = new Properties();
						translations.load(jarFile.getInputStream(fileInfo));
						Iterator it = translations.entrySet().iterator();
						while (it.hasNext())
						{
							Map.Entry tr = (Map.Entry)it.next();
							I18NUtil.MessageEntry me = new I18NUtil.MessageEntry(groupId, tr.getKey().toString(), tr.getValue().toString());
							messagesMap.put(me.getLanguageKey(), me);
						}
					}
				}
			}

			// now store to DB.
			Iterator iterator = importLanguages.keySet().iterator();
			// The combined map key is split again by strings[46] to get language key and locale
			// back.
			while (iterator.hasNext())
			{
				String key = (String)iterator.next();
				String[] keys = key.split(strings[46]);
				String languageKey = keys[0];

				// check if it was changed
				Integer id = new Integer(8);
				// Substitution map 8 may rename the language key; an unmapped key is used as it
				// stands.
				Map sm = (Map)importInfo.substitutionMap.get(id);
				if (sm != null)
				{
					String newLanguageKey = (String)sm.get(languageKey);
					if (newLanguageKey != null)
					{
						languageKey = newLanguageKey;
					}
				}

				String languageLocale = keys[1];
				TreeMap msgs = (TreeMap)importLanguages.get(key);
				// The handler stores the messages, and each locale is reported at level 0.
				handler.handleI18NImport(importInfo, languageKey, languageLocale, msgs);
				userChannel.info(strings[47] + languageLocale, 0);
			}
			userChannel.info(strings[48], 0);
		}
		catch (Throwable e)
		{
			userChannel.info(strings[49] + e, 3);
			JarImportEngine.log.error(e);
		}
	}

	// classes that may occur in serialized i18n data: strings, numbers, dates and arrays of these
	private static boolean isI18NDataClass(String name)
	{
		String className = name;
		// Strips array brackets: for example "[[Ljava.lang.String;" becomes "Ljava.lang.String;"
		// and then "java.lang.String".
		while (className.startsWith("["))
		{
			className = className.substring(1);
		}
		// A name that had brackets is an array; the remaining text is either one primitive type
		// letter, accepted, or an L...; class name, which is unwrapped and checked below.
		if (className.length() != name.length())
		{
			// For example "[I" leaves "I", of length 1, so it is accepted.
			if (!className.startsWith("L")) return className.length() == 1;
			if (!className.endsWith(";")) return false;
			className = className.substring(1, className.length() - 1);
		}
		// Only classes directly in java.lang or java.math pass; "java.lang.reflect.Proxy" fails
		// because a dot follows the prefix.
		if (className.startsWith("java.lang.")) return className.indexOf('.', "java.lang.".length()) < 0;
		if (className.startsWith("java.math.")) return className.indexOf('.', "java.math.".length()) < 0;
		// Besides those packages, only these four date and time classes are accepted.
		return className.equals("java.util.Date") || className.equals("java.sql.Date") || className.equals("java.sql.Time") ||
			className.equals("java.sql.Timestamp");
	}

	private TreeMap<String, I18NUtil.MessageEntry> readMessages(BufferedDataSet messagesDataSet) throws RepositoryException
	{
		TreeMap messagesMap = new TreeMap();
		// With no rows, or no column names, an empty map is returned without checking columns.
		int rowCount = messagesDataSet.getRowCount();
		if (rowCount > 0)
		{
			String[] columnNames = messagesDataSet.getColumnNames();
			// Column names are matched case-insensitively; if two columns match the same name, the
			// later one wins.
			if (columnNames != null && columnNames.length > 0)
			{
				int keyIndex = -1;
				int languageIndex = -1;
				int messageIndex = -1;
				for (int x = 0; x < columnNames.length; x++)
				{
					String columnName = columnNames[x];
					if (strings[35].equalsIgnoreCase(columnName))
					{
						keyIndex = x;
					}
					else if (strings[40].equalsIgnoreCase(columnName))
					{
						languageIndex = x;
					}
					else if (strings[36].equalsIgnoreCase(columnName))
					{
						messageIndex = x;
					}
				}
				// Checks key, then language, then message column, each with its own error text.
				if (keyIndex >= 0)
				{
					if (languageIndex >= 0)
					{
						if (messageIndex >= 0)
						{
							for (int row = 0; row < rowCount; row++)
							{
								// Each row value is cast to String; the language column supplies
								// the group name of the message entry.
								Object rowData[] = messagesDataSet.getRow(row);
								String key = (String)rowData[keyIndex];
								String message = (String)rowData[messageIndex];
								String groupName = (String)rowData[languageIndex];
								// Messages are keyed by the entry's language key, so a duplicate
								// key in a later row replaces the earlier one.
								I18NUtil.MessageEntry me = new I18NUtil.MessageEntry(groupName, key, message);
								messagesMap.put(me.getLanguageKey(), me);
							}
						}
						else
						{
							throw new RepositoryException(strings[37]);
						}
					}
					else
					{
						throw new RepositoryException(strings[39]);
					}
				}
				else
				{
					throw new RepositoryException(strings[38]);
				}
			}
		}
		return messagesMap;
	}

	protected void importElement(IPersist parent, IPersist element, RootObjectInfo.RootElementInfo elementInfo, ImportInfo importInfo,
		RootObjectImportInfo rootObjectInfo) throws IllegalAccessException, IntrospectionException, InvocationTargetException, RepositoryException, SQLException
	{
		// createNewElement and overwriteThisElement drive the steps below: whether to build a new
		// object and whether to write the imported properties into it.
		boolean createNewElement = false;
		boolean overwriteThisElement = false;

		UUID newUuid = null;
		int newElementId = -1;
		IPersist actualExistingOrNewElement = element;
		int revisionFromDatabase = -1;
		// Clean import: every element gets its remapped UUID; children always get a new id from
		// the handler and a new object, while the root keeps the id already resolved for its
		// entry.
		if (importInfo.cleanImport)
		{
			newUuid = (UUID)importInfo.cleanImportUUIDMap.get(elementInfo.uuid);
			if (newUuid == null) throw new RepositoryException(226);

			if (parent != null)
			{
				newElementId = handler.getObjectId(true, newUuid.toString());
				createNewElement = true;

				if (log.isTraceEnabled()) log.trace(strings[7] + newElementId + strings[25] + newUuid + ']');
			}
			else
			{
				newElementId = rootObjectInfo.id;

				if (log.isTraceEnabled()) log.trace(strings[17] + newElementId + strings[25] + newUuid + ']');
			}
		}
		else
		{
			// Normal import: the jar's UUID is kept and the repository is asked whether an element
			// with it already exists.
			newUuid = UUID.fromString(elementInfo.uuid);
			newElementId = repository.getElementIdForUUID(newUuid);
			if (newElementId > 0) // element found in the database
			{
				// The exported revision is used only with merge on and revisions present for this
				// repository; otherwise it stays -1.
				if (handler.getUserChannel().getMergeEnabled() && rootObjectInfo.objectRevisions != null)
				{
					Integer revNum = (Integer)rootObjectInfo.objectRevisions.get(elementInfo.uuid);
					if (revNum != null) revisionFromDatabase = revNum.intValue();
				}

				// The element is null when the parent had no existing child with this UUID, so a
				// deleted copy is looked up by id.
				if (actualExistingOrNewElement == null)
				{
					actualExistingOrNewElement = handler.loadDeletedObjectByElementId(rootObjectInfo.rootObject, newElementId, (ISupportChilds)parent);

					if (actualExistingOrNewElement != null)
					{
						if (log.isTraceEnabled()) log.trace(strings[18] + actualExistingOrNewElement.getID());
						// A restored deleted element without a recorded revision is attached, and
						// whether to overwrite it is decided later like any existing element.
						if (revisionFromDatabase == -1)
						{
							repository.restoreObjectToCurrentRelease(actualExistingOrNewElement);
							((ISupportChilds)parent).addChild(actualExistingOrNewElement);

							log.trace(strings[27]);
						}
						else if (handler.getUserChannel().getUseLocalOnMergeConflict())
						{
							// With a recorded revision and local-wins on conflict, the deleted
							// element stays deleted and its children are not imported either.
							log.trace(strings[26]);
							return;
						}
						else
						{
							// Otherwise the deleted element is restored, attached and always
							// overwritten.
							repository.restoreObjectToCurrentRelease(actualExistingOrNewElement);
							((ISupportChilds)parent).addChild(actualExistingOrNewElement);

							log.trace(strings[13]);

							overwriteThisElement = true;
						}
					}
					else
					{
						// The id exists but no object could be loaded, so a new object is built
						// with that id.
						createNewElement = true;
						log.trace(strings[22]);
					}
				}
			}
			// no element found in the database
			else
			{
				// Unknown UUID: the handler supplies a new id and a new object is built.
				newElementId = handler.getObjectId(false, newUuid.toString());
				createNewElement = true;
			}
		}

		// The parent is dereferenced here, so this path requires a non-null parent; the root
		// element never takes it.
		if (createNewElement)// clean import of a child or no usable element found in the database
		{
			actualExistingOrNewElement = parent.getRootObject().getChangeHandler().createNewObject((ISupportChilds)parent, elementInfo.typeId,
				newElementId, newUuid);
			((ISupportChilds)parent).addChild(actualExistingOrNewElement);
			overwriteThisElement = true; // always true if element was newly created

			if (log.isTraceEnabled()) log.trace(strings[19] + actualExistingOrNewElement.getID());
		}

		// For existing elements, merge mode overwrites when the local revision equals the exported
		// one or when local does not win; for example revisions 5 and 5 overwrite, 6 against 5
		// with local-wins keeps the local element.
		if (!overwriteThisElement)// normal handling existing element
		{
			if (handler.getUserChannel().getMergeEnabled())
			{
				overwriteThisElement = actualExistingOrNewElement.getRevisionNumber() == revisionFromDatabase ||
					!handler.getUserChannel().getUseLocalOnMergeConflict();
			}
			else
			{
				// Without merge, elements whose parent is not the imported root object are always
				// overwritten; direct children of the root only when overwrite is enabled.
				overwriteThisElement = actualExistingOrNewElement.getParent() != rootObjectInfo.rootObject ||
					handler.getUserChannel().getOverwriteEnabled();
			}
		}

		boolean hasSpecialShowSort = false;
		if (overwriteThisElement)
		{
			// refresh data
			if (log.isTraceEnabled()) log.trace(strings[28] + elementInfo.uuid + "");
			// Setters for metadata properties are found by introspection and looked up by property
			// name.
			Map meMap = repository.getSettersViaIntrospection(actualExistingOrNewElement.getMetaData());

			// Every property the content spec lists for the element's type is visited, whether or
			// not the jar gives a value for it.
			Iterator it = contentSpec.getPropertiesForObjectType(actualExistingOrNewElement.getTypeID());
			while (it.hasNext())
			{
				ContentSpec.Element e = (ContentSpec.Element)it.next();
				int contentId = e.getContentID();
				int elementTypeId = e.getTypeID();
				int elementOwnerType = e.getObjectTypeID();

				// Imported properties are keyed by content id.
				RootObjectInfo.PropertyInfo pi = (RootObjectInfo.PropertyInfo)elementInfo.properties.get(Integer.valueOf(contentId));
				String value = pi != null ? pi.value : null;

				// A property whose owner type differs from the element's type id stops the import.
				if (elementOwnerType != elementInfo.typeId)
				{
					throw new RepositoryException(strings[9] + elementInfo.uuid + strings[20]);
				}

				// A blank or missing value skips deprecated properties and otherwise uses the
				// spec's default text.
				if (value == null || value.trim().length() == 0)
				{
					// skip deprecated fields
					if (e.isDeprecated()) continue;

					// get default value of property
					value = e.getDefaultTextualClassValue();
				}

				// A substitution map for the property's type id replaces the value when it has an
				// entry for it.
				Map substMap = (Map)importInfo.substitutionMap.get(Integer.valueOf(elementTypeId));
				if (substMap != null)
				{
					if (log.isTraceEnabled()) log.trace(strings[12] + elementTypeId + strings[0] + value + strings[1] + contentId);

					String newValue = (String)substMap.get(value);
					if (newValue != null)
					{
						value = newValue;
						if (log.isTraceEnabled()) log.trace(strings[31] + newValue);
					}
					else
					{
						log.trace(strings[24]);
					}
				}
				// if reference to a persist in the solution
				if (elementTypeId == 13)
				{
					// A value with a '-' after its first character is treated as a UUID reference,
					// remapped on clean import and replaced with the handler's property value for
					// it.
					if (value != null && value.indexOf('-') > 0)
					{
						UUID referenceUUID = null;
						if (importInfo.cleanImport)
						{
							referenceUUID = (UUID)importInfo.cleanImportUUIDMap.get(value);
						}
						if (referenceUUID == null)
						{
							referenceUUID = UUID.fromString(value);
						}
						value = handler.getPropertyValue(referenceUUID.toString());
						// The reference is also recorded for later resolution, under the
						// replacement content id when the property is deprecated.
						importInfo.uuidResolver.add(actualExistingOrNewElement.getID(), actualExistingOrNewElement.getRevisionNumber(),
							e.isDeprecated() ? e.getDeprecatedMoveContentID() : contentId, referenceUUID);
					}
				}
				else if (elementTypeId == 2)
				{
					// Blob values are looked up in blobIdMap: bytes go straight into the Media
					// object and the value becomes empty; otherwise the mapped id is passed on as
					// an integer string.
					if (value != null)
					{
						if (importInfo.blobIdMap.get(value) instanceof byte[])
						{
							((Media)actualExistingOrNewElement).setPermMediaData((byte[])importInfo.blobIdMap.get(value));
							value = ""; // bytes are set, value is nothing
						}
						else
						{
							value = String.valueOf(Integer.parseInt(importInfo.blobIdMap.get(value).toString()));
						}
					}
				}
				else if (elementTypeId == 9)
				{
					// Data source values have their server name replaced through substitution map
					// 8, keeping the table name.
					Map substMap2 = (Map)importInfo.substitutionMap.get(Integer.valueOf(8));
					if (substMap2 != null)
					{
						String[] dbnamenamedstuff = DataSourceUtils.getDBServernameTablename(value);
						if (dbnamenamedstuff != null && dbnamenamedstuff[0] != null)
						{
							if (log.isTraceEnabled()) log.trace(strings[4] + elementTypeId + strings[29] + value + strings[1] + contentId);
							String rtn = (String)substMap2.get(dbnamenamedstuff[0]);
							if (rtn != null)
							{
								value = DataSourceUtils.createDBTableDataSource(rtn, dbnamenamedstuff[1]);
								if (log.isTraceEnabled()) log.trace(strings[31] + value);
							}
							else log.trace(strings[24]);
						}
					}
				}
				else if (contentId == 264)
				{
					// For content id 264, each piece of the split value is mapped through
					// substitution map 43, unmapped pieces are kept as they are, and the pieces
					// are joined by commas.
					Map substMap2 = (Map)importInfo.substitutionMap.get(Integer.valueOf(43));
					if (substMap2 != null && value != null)
					{
						String[] pairs = value.split("");
						StringBuffer tmp = new StringBuffer();
						for (String pair : pairs)
						{
							tmp.append(',');
							String fname = (String)substMap2.get(pair);
							if (fname == null) fname = pair;
							tmp.append(fname);
						}
						// substring(1) drops the comma put before the first piece.
						value = tmp.substring(1);
					}
				}
				else if (versionInfo.xmlVersion <= 12 && (contentId == 157 || contentId == 200 || contentId == 98 || contentId == 132) &&
					value != null && value.indexOf('-') > 0)
				{
					// For XML version 12 and older, UUID values of these four content ids are
					// replaced by property 142 of the type 22 element with that UUID among the
					// direct children of any root object; if none matches, the value stays.
					boolean found = false;
					Iterator it2 = importInfo.rootObjectInfoSet.iterator();
					while (!found && it2.hasNext())
					{
						List l = ((RootObjectImportInfo)it2.next()).info.elementInfo.children;
						if (l != null)
						{
							Iterator it3 = l.iterator();
							while (!found && it3.hasNext())
							{
								RootObjectInfo.RootElementInfo rei = (RootObjectInfo.RootElementInfo)it3.next();
								if (rei.typeId == 22 && rei.uuid.equals(value))
								{
									found = true;
									RootObjectInfo.PropertyInfo pi2 = (RootObjectInfo.PropertyInfo)rei.properties.get(Integer.valueOf(142));
									if (pi2 != null)
									{
										value = pi2.value;
									}
								}
							}
						}
					}
				}
				// set data
				String methodName = e.getName();
				// Metadata properties go through their introspected setter on the metadata object;
				// other properties go through setProperty on the element.
				Method m = null;
				Object o = null;
				if (e.isMetaData())
				{
					m = (Method)meMap.get(methodName);
					o = actualExistingOrNewElement.getMetaData();
				}
				else
				{
					o = actualExistingOrNewElement;
				}

				// The value text is converted to an object by the repository according to the
				// property's type id.
				Object argument = repository.convertArgumentStringToObject(elementTypeId, value);
				// A property with content id 243 marks the element for the script variable quoting
				// below.
				if (contentId == 243)
				{
					hasSpecialShowSort = true;
				}
				if (log.isTraceEnabled()) log.trace(strings[3] + contentId + strings[30] + methodName + strings[11] + o.getClass().toString() +
					strings[2] + argument);
				// setProperty is called only when the jar gave the property, so defaults are not
				// written this way for absent properties.
				if (m != null)
				{
					m.invoke(o, new Object[] { argument });
				}
				// only for properties present in the import
				else if (pi != null && o instanceof AbstractBase)
				{
					((AbstractBase)o).setProperty(methodName, argument);
				}
			}
			// For XML version 13 and older, text default values (variable type 12) of new or
			// 243-marked script variables are quoted, unless equal to strings[21]; for example abc
			// becomes 'abc'.
			if (actualExistingOrNewElement instanceof ScriptVariable && versionInfo.xmlVersion <= 13)
			{
				// put quotes around text default values of xml version 13 and older
				ScriptVariable v = (ScriptVariable)actualExistingOrNewElement;
				String value = v.getDefaultValue();
				if (v.getVariableType() == 12 && value != null)
				{
					if (createNewElement || hasSpecialShowSort)
					{
						if (!strings[21].equals(value)) v.setDefaultValue('\'' + value + '\'');
					}
				}
			}
		}
		else
		{
			if (log.isTraceEnabled()) log.trace(strings[10] + elementInfo.uuid + "");
		}

		// collect the existing children
		log.trace(strings[16] + actualExistingOrNewElement.toString());

		// Existing children keyed by UUID; each imported child removes its match, so what is left
		// afterwards was not in the jar.
		Map<UUID, IPersist> existingChildren = new HashMap();
		if (actualExistingOrNewElement instanceof ISupportChilds)
		{
			Iterator it = ((ISupportChilds)actualExistingOrNewElement).getAllObjects();
			while (it.hasNext())
			{
				IPersist p = (IPersist)it.next();
				existingChildren.put(p.getUUID(), p);
			}
			if (log.isTraceEnabled()) log.trace(strings[6] + existingChildren.size() + strings[8]);
		}
		else
		{
			log.trace(strings[5]);
		}

		// recurse the import
		if (log.isTraceEnabled()) log.trace(strings[15] + elementInfo.children.size() + strings[8]);

		// Children are imported recursively, each with its existing counterpart or null when none
		// exists.
		Iterator it = elementInfo.children.iterator();
		while (it.hasNext())
		{
			RootObjectInfo.RootElementInfo childInfo = (RootObjectInfo.RootElementInfo)it.next();

			UUID childUUID = null;
			if (importInfo.cleanImport)
			{
				childUUID = (UUID)importInfo.cleanImportUUIDMap.get(childInfo.uuid);
				// A child missing from the clean-import map stops the import with error 226.
				if (childUUID == null) throw new RepositoryException(226);
			}
			else
			{
				childUUID = UUID.fromString(childInfo.uuid);
			}
			IPersist existingChild = existingChildren.remove(childUUID);
			importElement(actualExistingOrNewElement, existingChild, childInfo, importInfo, rootObjectInfo);
		}

		if (log.isTraceEnabled()) log.trace(strings[23] + existingChildren.size() + strings[14] + actualExistingOrNewElement);
		// Leftover children are deletion candidates.
		Iterator leftOverChildren = existingChildren.values().iterator();
		while (leftOverChildren.hasNext())
		{
			IPersist leftOverChild = (IPersist)leftOverChildren.next();
			boolean canBeDeleted = false;
			if (handler.getUserChannel().getMergeEnabled())
			{
				int revisionToCheck = -1;
				if (rootObjectInfo.objectRevisions != null)
				{
					Integer revNum = (Integer)rootObjectInfo.objectRevisions.get(leftOverChild.getUUID().toString());
					if (revNum != null) revisionToCheck = revNum.intValue();
				}

				// Merge mode deletes a leftover only if it is unchanged or local does not win; for
				// example local revision 3 against exported 3 is deleted, and a leftover with no
				// recorded revision gets -1 and counts as changed.
				boolean isNewElement = leftOverChild.getRevisionNumber() != revisionToCheck;
				canBeDeleted = !isNewElement || !handler.getUserChannel().getUseLocalOnMergeConflict();
			}
			else
			{
				// Without merge, leftovers of elements that have a parent are always deleted;
				// those of a parentless element only when deletion is enabled.
				canBeDeleted = actualExistingOrNewElement.getParent() != null || handler.getUserChannel().getDeleteEnabled();
			}
			// Deletion goes through the developer repository of the leftover's own root object.
			if (canBeDeleted)
			{
				((IDeveloperRepository)leftOverChild.getRootObject().getRepository()).deleteObject(leftOverChild);
			}
		}
		// Reported once for every element processed, but not on the early return for deleted
		// elements kept local.
		handler.getUserChannel().notifyWorkDone(-1);
	}

	// first step of reversing the mask of a stored string
	private static char[] unmask(String s)
	{
		// Arrays of two or more characters are returned unchanged; a one-character array has that
		// character XORed with a fixed constant.
		char[] chars = s.toCharArray();
		int length;
		do
		{
			length = chars.length;
			if (length >= 2)
			{
				return chars;
			}
		}
		while (length == 0);
		chars[0] ^= 0x46;
		return chars;
	}

	// second step: xor every character with a rotating key
	private static String decode(char[] chars)
	{
		int i = 0;
		do
		{
			int key;
			// The key cycles through five fixed constants by index modulo 5.
			switch (i % 5)
			{
				case 0 :
					key = 119;
					break;
				case 1 :
					key = 53;
					break;
				case 2 :
					key = 33;
					break;
				case 3 :
					key = 78;
					break;
				default :
					key = 70;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
			i++;
		}
		while (i < chars.length);
		// The result is interned, so each table string is held as one shared instance.
		return new String(chars).intern();
	}
}

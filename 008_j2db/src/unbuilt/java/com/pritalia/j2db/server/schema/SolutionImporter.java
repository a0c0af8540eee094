/*
 * Imports an export jar into the repository inside one repository transaction. importSolution
 * reads an optional list of module names and parses each module's parts. It then resolves element
 * ids for all entries before resolving their names, and per entry imports tables, styles, column
 * access, blobs and the solution root object. After a combined digest of every read entry is
 * checked against the jar (for XML versions above 3), it applies element data, media and groups,
 * imports sample and i18n data, commits, and imports users. All steps share one ImportState
 * holding uuidMap for remapped UUIDs, nameMap for renamed servers, styles and solutions, blobIds,
 * styles and the reference collector, and methods that use dbTransaction work only while
 * importSolution runs.
 */
package com.pritalia.j2db.server.schema;

import com.pritalia.j2db.datasource.TransactionConnection;
import com.pritalia.j2db.dataprocessing.BufferedDataSet;
import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.dataprocessing.IDataServerInternal;
import com.pritalia.j2db.dataprocessing.SQLGenerator;
import com.pritalia.j2db.persistence.AbstractBase;
import com.pritalia.j2db.persistence.Column;
import com.pritalia.j2db.persistence.ColumnInfo;
import com.pritalia.j2db.persistence.ContentSpec;
import com.pritalia.j2db.persistence.DummyValidator;
import com.pritalia.j2db.persistence.GraphicalComponent;
import com.pritalia.j2db.persistence.IDeveloperRepository;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.ISupportChilds;
import com.pritalia.j2db.persistence.ISupportUpdateableName;
import com.pritalia.j2db.persistence.IValidateName;
import com.pritalia.j2db.persistence.Media;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.RepositoryHelper;
import com.pritalia.j2db.persistence.RootObjectMetaData;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.SolutionMetaData;
import com.pritalia.j2db.persistence.Style;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.query.QueryCustomSelect;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.connection.ConnectionFactory2;
import com.pritalia.j2db.server.connection.DatabaseServer;
import com.pritalia.j2db.server.connection.TransactionHandler;
import com.pritalia.j2db.server.shared.IUnresolvedUUIDResolver;
import com.pritalia.j2db.util.UUID;
import com.pritalia.j2db.util.Utils;
import com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel;
import com.pritalia.j2db.util.xmlxport.VersionInfo;

import java.beans.IntrospectionException;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports the solutions, styles, media, tables, security, sample and i18n data of an export jar into the repository.
 */
@SuppressWarnings("nls")
class SolutionImporter extends AbstractSolutionImporter
{
	/**
	 * Logger shared by all steps; it is assigned at the end of the static initializer, after the
	 * strings table, because its name is also built by decodeString there.
	 */
	private static final Logger LOG;

	/**
	 * Target repository; every element id allocation, root object creation or load, server lookup
	 * and sequence number of the import goes through it, and the constructor rejects null.
	 */
	protected ConnectionFactory2 repository;
	/**
	 * Validator handed to updateName when importChildren sets a name property on a child that
	 * supports updateable names; DummyValidator is used unless a subclass assigns another one.
	 */
	protected IValidateName nameValidator = DummyValidator.INSTANCE;
	/**
	 * Content spec of the repository, read once in the constructor; importStyles and
	 * importChildren use it to map content ids to property names, property types and owning object
	 * types.
	 */
	protected ContentSpec contentSpec;
	/**
	 * Transaction of the running importSolution call: created and started at its start, closed and
	 * nulled in its finally block, so importStyles, importGroups, importColumnAccess and
	 * importSequences only work while importSolution runs.
	 */
	protected TransactionConnection dbTransaction;

	/**
	 * Creates a new importer instance.
	 * @param versionInfo some information about the solution that will be imported.
	 * @param repository the repository the solution will be imported into. Must not be null.
	 * @param dataServer a data server connection to the repository database.
	 * @param clientId the client id for the user security repository.
	 * @throws RepositoryException
	 */
	protected SolutionImporter(VersionInfo versionInfo, ConnectionFactory2 repository, IDataServer dataServer, String clientId, IXMLImportUserChannel userChannel)
		throws RepositoryException
	{
		// The superclass receives versionInfo, dataServer, clientId and userChannel; later steps
		// read dataServer, clientId and userChannel from there, and getVersionInfo() drives every
		// version-dependent branch below.
		super(versionInfo, dataServer, clientId, userChannel);

		// Checked before the content spec is read from the repository on the following lines.
		if (repository == null) throw new IllegalArgumentException(strings[118]);

		this.repository = repository;
		this.contentSpec = repository.getContentSpec();
	}

	/**
	 * Imports all artifacts of the jar file in one transaction.
	 *
	 * @param jarFile
	 * @return an array with the imported solutions and styles, null if no such objects were imported
	 * @throws RepositoryException
	 */
	public IRootObject[] importSolution(final JarFile jarFile, boolean isToBeOverwritten) throws RepositoryException
	{
		// One ImportState per call carries everything the steps share: uuidMap, nameMap, blobIds,
		// styles, solutionEntries, customNames, remapIds and the reference collector; the catch
		// block also walks its solutionEntries to roll back each solution's change handler.
		final ImportState importState = new ImportState();

		try
		{
			repository.getRootObjectMetaDatasForType(43);

			// This connection will be committed after the import is complete
			dbTransaction = repository.createTransactionConnection();
			// Started before any table, style, blob, group or root object work so the rollback in
			// the catch block covers them; legacy table SQL, sample data, i18n data and users run
			// on other connections or data server transactions.
			dbTransaction.startTransaction();
			// tables are flushed by this transactable object on commit
			dbTransaction.setTransactable(new TableFlushTransaction());

			// Every reader receives this map and records the digest of each jar entry it reads
			// under the entry name; being a TreeMap, its keys are iterated in sorted order, so the
			// combined digest below does not depend on read order. It starts with the version info
			// digest.
			final TreeMap<String, byte[]> digestMap = new TreeMap<String, byte[]>();
			digestMap.put(strings[107], getVersionInfo().getDigest());

			List<String> solutionNames = new ArrayList<String>();
			// Optional entry with one module name per line, read through a DigestInputStream so
			// md.digest() after the last line gives the digest of the whole entry. Without it only
			// the main solution is imported.
			JarEntry jarEntry = jarFile.getJarEntry(strings[116]);
			if (jarEntry != null)
			{
				InputStream is = jarFile.getInputStream(jarEntry);
				MessageDigest md = MessageDigest.getInstance(strings[42]);
				DigestInputStream dis = new DigestInputStream(is, md);
				BufferedReader d = new BufferedReader(new InputStreamReader(dis));
				String line;
				solutionNames = new ArrayList<String>();
				while ((line = d.readLine()) != null)
				{
					solutionNames.add(line);
				}
				d.close();
				digestMap.put(strings[116], md.digest());
			}

			// The main solution's key is appended last, so the listed modules are resolved and
			// imported before it; the same key is removed from solutionEntries first at the end so
			// the main solution leads the returned array.
			solutionNames.add(strings[109]);

			// With remapIds set, assignUuids gives each exported UUID a random replacement and
			// resolveRootObjectId, importChildren and importMedia allocate fresh element ids, so
			// nothing is matched against existing objects.
			importState.remapIds = isToBeOverwritten;

			// first pass is to parse everything
			for (int i = 0; i < solutionNames.size(); i++)
			{
				final SolutionEntry solutionEntry = new SolutionEntry();
				String solName = solutionNames.get(i);

				// The main solution's parts lie directly under strings[110], a module's under
				// strings[110] + strings[111] + its name; the second loop repeats this rule and
				// both must stay identical or style and blob entries are looked up under the wrong
				// path.
				String fileNamePrefix = strings[110];
				if (!strings[109].equals(solName))
				{
					fileNamePrefix = fileNamePrefix + strings[111] + solName + "";
				}
				EntryParts entryParts = new EntryParts();
				// Each reader parses one part of this entry under the prefix and gets digestMap so
				// the entries it reads take part in the combined digest check.
				entryParts.revisionInfo = new CssStyleDataReader().read(jarFile, fileNamePrefix, digestMap);
				entryParts.properties = new SolutionPropertiesReader().read(jarFile, fileNamePrefix, digestMap);
				entryParts.schema = new JarSchemaParser().loadSchema(jarFile, fileNamePrefix, digestMap);
				entryParts.groups = new XmlJarReader().readEntries(jarFile, fileNamePrefix, digestMap);
				entryParts.blobs = new BlobEntryReader().read(jarFile, fileNamePrefix, digestMap);
				entryParts.userData = new UserDataReader().read(jarFile, fileNamePrefix, digestMap);
				// Versions up to 5 carry style property data read by the legacy reader without the
				// prefix; from version 6 the list holds stylesheet references, which importStyles
				// treats as css entries under the matching test version > 5.
				if (getVersionInfo().getXMLVersion() < 6)
				{
					entryParts.styles = new LegacyRevisionMapReader().read(jarFile, digestMap);
				}
				else
				{
					entryParts.styles = new RevisionMapReader().read(jarFile, fileNamePrefix, digestMap);
				}
				solutionEntry.parts = entryParts;

				solutionEntry.name = entryParts.properties.solutionName;
				// Revisions recorded for this repository's UUID; null when the export has none for
				// it, so importChildren has no local revisions to merge against and
				// askForImportPolicy is told that none exist.
				solutionEntry.revisions = entryParts.revisionInfo.revisionsByRepository.get(repository.getRepositoryUUID().toString());
				importState.solutionEntries.put(solName, solutionEntry);
			}

			// if necessary generate random UUIDs for the keys in the map.
			if (importState.remapIds) assignUuids(importState);

			// Ids are resolved for all entries before any name because resolveRootObjectId ORs
			// each entry's custom element name into importState.customNames, and
			// resolveRootObjectName throws instead of prompting whenever any entry has set that
			// flag.
			for (int i = 0; i < solutionNames.size(); i++)
			{
				resolveRootObjectId(importState, importState.solutionEntries.get(solutionNames.get(i)));
			}

			for (int i = 0; i < solutionNames.size(); i++)
			{
				resolveRootObjectName(importState, importState.solutionEntries.get(solutionNames.get(i)));
			}

			// Order within an entry matters: importTables records server renames before later
			// steps read nameMap, importBlobs fills blobIds needed by importMedia and
			// importChildren, and importSequences creates or loads sta.solution for the final
			// stage. Styles and blobs run even for skipped entries because they read their jar
			// entries and record digests before checking skipped.
			for (int i = 0; i < solutionNames.size(); i++)
			{
				final String name = solutionNames.get(i);
				final SolutionEntry sta = importState.solutionEntries.get(name);

				String fileNamePrefix = strings[110];
				if (!strings[109].equals(name))
				{
					fileNamePrefix = fileNamePrefix + strings[111] + name + "";
				}

				if (!sta.skipped) importTables(importState, sta);
				importStyles(jarFile, fileNamePrefix, importState, sta, digestMap);
				// Column access is written only for matching ids; importColumnAccess also returns
				// early itself when remapping.
				if (!importState.remapIds && !sta.skipped) importColumnAccess(importState, sta);
				importBlobs(jarFile, fileNamePrefix, importState, sta, digestMap);
				if (!sta.skipped) importSequences(importState, sta);
			}

			// Validate the digest of all read entries
			byte[][] allDigests = new byte[digestMap.size()][];
			int allDigestsIndex = 0;
			MessageDigest messageDigest = MessageDigest.getInstance(strings[112]);
			Iterator<Map.Entry<String, byte[]>> entries = digestMap.entrySet().iterator();
			while (entries.hasNext())
			{
				Map.Entry<String, byte[]> entry = entries.next();
				if (LOG.isTraceEnabled())
				{
					LOG.trace(strings[117] + entry.getKey() + "" + Utils.encodeBASE64(entry.getValue()));
				}
				messageDigest.update(entry.getKey().getBytes(strings[106]));
				allDigests[allDigestsIndex++] = entry.getValue();
			}
			for (int i = 0; i < allDigests[0].length; i++)
			{
				for (byte[] allDigest : allDigests)
				{
					messageDigest.update(allDigest, i, 1);
				}
			}

			String digestString = Utils.encodeBASE64(messageDigest.digest());
			LOG.trace(strings[114] + digestString);

			// True only for XML versions above 3, whose jars must contain an entry whose first
			// line is strings[115] followed by the Base64 combined digest; a missing entry, empty
			// first line, other prefix or different digest each raise error 218 before any element
			// data is applied.
			if (3 - getVersionInfo().getXMLVersion() < 0)
			{
				JarEntry validationTextEntry = jarFile.getJarEntry(strings[108]);
				if (validationTextEntry == null)
				{
					throw new RepositoryException(218);
				}
				String line = new BufferedReader(new InputStreamReader(jarFile.getInputStream(validationTextEntry))).readLine();
				if (line == null || !line.startsWith(strings[115]))
				{
					throw new RepositoryException(218);
				}
				if (!line.substring(strings[115].length()).equals(digestString))
				{
					throw new RepositoryException(218);
				}
			}
			// This stage runs only after the digest check; skipped entries are bypassed since
			// importSequences never created or loaded their solution. User data is only collected
			// here and imported after commit.
			List<Set> users = new ArrayList<Set>();
			for (String name : solutionNames)
			{
				SolutionEntry sta = importState.solutionEntries.get(name);
				final Solution solution = sta.solution;
				final EntryParts parts = sta.parts;
				if (sta.skipped) continue;

				applySolutionProperties(importState, sta);
				importMedia(jarFile, importState, sta);
				importGroups(importState, sta);
				if (parts.userData != null)
				{
					users.add(parts.userData);
				}

				// reassign references
				if (solution != null)
				{
					solution.getSolutionMetaData().setSolutionType(sta.parts.properties.solutionType);
					repository.setUUIDResolver(importState.referenceCollector);
					repository.updateRootObject(solution);
					repository.setUUIDResolver((IUnresolvedUUIDResolver)null);
					repository.registerChangeHandler((TransactionHandler)solution.getChangeHandler(), solution.getRootObjectMetaData());
				}
			}

			// Both run before commit but use their own data server transactions and catch every
			// Throwable, so a failure there only produces a message and never rolls back the
			// repository import.
			importSampleData(jarFile, importState, userChannel);
			importI18nData(jarFile, importState, userChannel);

			// Commit also lets the TableFlushTransaction write the tables registered by
			// importTables.
			dbTransaction.commit();

			try
			{
				// user importing is allowed to fail
				for (Set usersSet : users)
				{
					importUsers(usersSet);
				}
			}
			catch (Exception e)
			{
				userChannel.info(strings[113] + e, 3);
			}

			// drop styles that were not imported
			Iterator<Map.Entry<String, Style>> styleEntries = importState.styles.entrySet().iterator();
			while (styleEntries.hasNext())
			{
				if (styleEntries.next().getValue() == null)
				{
					styleEntries.remove();
				}
			}

			// Return any modified or new solutions
			List<IRootObject> importedArray = new ArrayList<IRootObject>();
			// Removing the main solution first puts it at index 0; modules follow in the map's
			// iteration order and styles last. Skipped entries are left out, and an empty list
			// makes the method return null.
			final SolutionEntry solutionEntry = importState.solutionEntries.remove(strings[109]);
			if (!solutionEntry.skipped)
			{
				importedArray.add(solutionEntry.solution);
			}
			for (SolutionEntry sta : importState.solutionEntries.values())
			{
				if (!sta.skipped)
				{
					importedArray.add(sta.solution);
				}
			}
			importedArray.addAll(importState.styles.values());

			return importedArray.size() > 0 ? importedArray.toArray(new IRootObject[importedArray.size()]) : null;
		}
		catch (Exception e)
		{
			// On any failure the repository transaction is rolled back, then every solution
			// created or loaded by importSequences has its change handler rolled back; errors from
			// that are only logged, and the first exception is wrapped and rethrown.
			Utils.rollback(dbTransaction);
			for (SolutionEntry sta : importState.solutionEntries.values())
			{
				if (sta.solution != null)
				{
					RepositoryException sE = ((TransactionHandler)sta.solution.getChangeHandler()).rollbackOn((Exception)null);
					if (sE != null)
					{
						LOG.error("", sE);
					}
				}
			}

			LOG.trace("", e);
			throw new RepositoryException(e);
		}
		finally
		{
			// Runs on success and failure, so dbTransaction is null again whenever importSolution
			// is not running.
			Utils.closeConnection(dbTransaction);
			dbTransaction = null;
		}
	}

	/**
	 * Fills uuidMap for remapping: each UUID key in the entry's revision map for the exporting
	 * repository (revisionInfo.repositoryUuid) and the solution's own UUID get a new random UUID.
	 * Later lookups for children, media, group elements and the solution fail with error 226 for
	 * any exported UUID not listed there.
	 */
	protected void assignUuids(final ImportState importState)
	{
		for (final SolutionEntry sta : importState.solutionEntries.values())
		{
			final RevisionInfo revisionInfo = sta.parts.revisionInfo;
			for (final String uuidStr : ((Map<String, Integer>)revisionInfo.revisionsByRepository.get(revisionInfo.repositoryUuid)).keySet())
			{
				importState.uuidMap.put(uuidStr, UUID.randomUUID());
			}
			importState.uuidMap.put(sta.parts.properties.uuid, UUID.randomUUID());
		}
	}

	/**
	 * Sets elementId and uuid of the entry. When remapping, custom element names are refused, the
	 * UUID is replaced from uuidMap, a new element id is taken and revisions are dropped so no
	 * merge data is used; otherwise the existing element id for the UUID is reused and -100
	 * (unknown UUID) leads to a new id. A non-blank elementName in any entry sets customNames.
	 */
	protected void resolveRootObjectId(ImportState importState, SolutionEntry sta) throws RepositoryException, SQLException
	{
		int rootObjectId;

		String uuidString = sta.parts.properties.uuid;
		boolean hasExtendedCustomProperties = sta.parts.properties.elementName != null && sta.parts.properties.elementName.trim().length() != 0;
		importState.customNames |= hasExtendedCustomProperties;

		if (importState.remapIds)
		{
			if (hasExtendedCustomProperties) throw new RepositoryException(strings[177]);

			UUID remappedUUID = importState.uuidMap.get(uuidString);
			if (remappedUUID == null) throw new RepositoryException(226);

			uuidString = remappedUUID.toString();
			rootObjectId = (int)repository.nextElementId(13);
			sta.revisions = null;
		}
		else
		{
			rootObjectId = repository.getElementIdForUUIDString(uuidString);
			if (rootObjectId == -100)
			{
				rootObjectId = (int)repository.nextElementId(13);
			}
		}
		sta.elementId = rootObjectId;
		sta.uuid = uuidString;
		LOG.trace(strings[176] + rootObjectId + strings[175] + uuidString + strings[178]);
	}

	/**
	 * Settles the name an entry is stored under and records renames in nameMap under key 43 for
	 * module lists and references. Example: exported "crm" while the root object with the same id
	 * is named "crm2" and the user answers 2: the name becomes "crm2" and nameMap[43] maps "crm"
	 * to "crm2".
	 */
	protected void resolveRootObjectName(ImportState importState, SolutionEntry solutionEntry) throws RepositoryException, SQLException
	{
		final int rootObjectId = solutionEntry.elementId;
		String newName = solutionEntry.name;

		// Only without remapping can the element id belong to an existing root object whose stored
		// name differs.
		if (!importState.remapIds)
		{
			RootObjectMetaData rootObjectMetaData = repository.getRootObjectMetaData(rootObjectId);
			if (rootObjectMetaData != null)
			{
				String existingObjectName = rootObjectMetaData.getName();
				if (!existingObjectName.equals(newName))
				{
					if (importState.customNames)
					{
						throw new RepositoryException(strings[168] + newName + strings[170] + existingObjectName + strings[173]);
					}

					// Answer 1 aborts with 403, 2 keeps the existing name; anything else is logged
					// and aborts with error 1.
					int action = userChannel.askImportRootObjectAsLocalName(newName, existingObjectName, 43);
					switch (action)
					{
						case 1 :
							throw new RepositoryException(403);
						case 2 :
							// use the existing name
							newName = existingObjectName;
							break;
						default :
							// unknown answer from the user: abort!
							LOG.error(strings[27] + action);
							throw new RepositoryException(1);
					}
				}
			}
		}

		RootObjectMetaData newNameRootObject = repository.getRootObjectMetaData(newName, 43);
		// When remapping and no root object holds the name, the user may still rename: answer 4
		// with a non-null new name switches to it and repeats the lookup.
		if (newNameRootObject == null && importState.remapIds)
		{
			if (userChannel.askRenameRootObjectAction(newName, 43) == 4 && userChannel.getNewName() != null)
			{
				newName = userChannel.getNewName();
				newNameRootObject = repository.getRootObjectMetaData(newName, 43);
			}
		}


		if (newNameRootObject != null && newNameRootObject.getRootObjectId() != rootObjectId)
		{
			if (importState.customNames)
			{
				throw new RepositoryException(strings[169] + newName + strings[171]);
			}

			// Repeats until the name is free or belongs to this root object id, or the entry is
			// skipped: 1 aborts with 403, 4 takes the new name from the channel, 6 marks the entry
			// skipped so tables, column access, sequences and the final stage leave it out; the
			// lookup runs again after every answer.
			while (newNameRootObject != null && newNameRootObject.getRootObjectId() != rootObjectId && !solutionEntry.skipped)
			{
				int action = userChannel.askRenameRootObjectAction(newName, 43);
				switch (action)
				{
					case 1 :
						throw new RepositoryException(403);
					case 4 :
						newName = userChannel.getNewName();
						break;
					case 6 :
						solutionEntry.skipped = true;
						break;
					default :
						// unknown answer from the user: abort!
						LOG.error(strings[27] + action);
						throw new RepositoryException(1);
				}

				newNameRootObject = repository.getRootObjectMetaData(newName, 43);
			}
		}


		// Compared with the name read from the export, so only real changes are recorded.
		if (!solutionEntry.name.equals(newName))
		{
			Map rootObjectMap = importState.nameMap.get(new Integer(43));
			if (rootObjectMap == null)
			{
				rootObjectMap = new HashMap();
				importState.nameMap.put(new Integer(43), rootObjectMap);
			}
			rootObjectMap.put(solutionEntry.name, newName);
		}
		solutionEntry.name = newName;

		LOG.trace(strings[172] + newName + strings[167]);
	}

	/**
	 * Imports the styles of one entry. From XML version 6 each item names a css entry under the
	 * prefix whose text is read and digested; earlier versions carry property values per style.
	 * Reading happens before the skipped check so digests are always recorded. importState.styles
	 * also guards against duplicates across entries: the first entry with a given style name
	 * handles it and later ones pass over it.
	 */
	protected void importStyles(JarFile jarFile, String fileName, ImportState importState, SolutionEntry solutionEntry, TreeMap digestMap)
		throws RepositoryException, NoSuchAlgorithmException, IOException, IllegalArgumentException, SQLException, IntrospectionException, IllegalAccessException,
		InvocationTargetException
	{
		userChannel.info(strings[33] + fileName + "", 0);

		boolean css = getVersionInfo().getXMLVersion() > 5;
		String name;

		for (Iterator it = solutionEntry.parts.styles.iterator(); it.hasNext();)
		{
			Set elements = null;
			String cssText = null;

			if (css)
			{
				StyleSheetRef ref = (StyleSheetRef)it.next();
				name = ref.styleName;
				String cssEntryName = fileName + strings[31] + ref.fileName + strings[34];
				JarEntry cssEntry = jarFile.getJarEntry(cssEntryName);
				if (cssEntry == null)
				{
					userChannel.info(strings[32] + cssEntryName + strings[36] + name + strings[43], 3);
					throw new RepositoryException(226);
				}
				MessageDigest messageDigest = MessageDigest.getInstance(strings[42]);
				DigestInputStream digestStream = new DigestInputStream(jarFile.getInputStream(cssEntry), messageDigest);
				BufferedReader tr = new BufferedReader(new InputStreamReader(digestStream));
				StringBuffer sb = new StringBuffer();
				char[] readBuffer = new char[1024];
				int length;
				while ((length = tr.read(readBuffer)) != -1)
				{
					sb.append(readBuffer, 0, length);
				}
				tr.close();
				digestMap.put(cssEntry.getName(), messageDigest.digest());
				cssText = sb.toString();
			}
			else
			{
				StyleData data = (StyleData)it.next();
				name = data.styleName;
				elements = data.elements;
			}

			if (solutionEntry.skipped) continue;

			// look for duplicates in already imported styles
			if (!importState.styles.containsKey(name))
			{
				// Marked before any prompt so a later entry with the same style name is not
				// processed again, even when the user skips this one.
				importState.styles.put(name, null);// mark as already in process
				final String origName = name;
				RootObjectMetaData styleByName = repository.getRootObjectMetaData(name, 10);
				boolean skip = false;

				// Loops only while an existing style holds the name: 1 skips the style, 3 reuses
				// the existing one, 4 takes a new name and looks it up again; the break after the
				// switch ends the loop for 1 and 3.
				while (styleByName != null && styleByName.getRootObjectId() != -100)
				{
					int answer = userChannel.askStyleAlreadyExistsAction(name);

					switch (answer)
					{
						case 1 :
							skip = true;
							break;
						case 3 :
							break;
						case 4 :
							name = userChannel.getNewName();
							styleByName = repository.getRootObjectMetaData(name, 10);
							continue;
						default :
							LOG.error(strings[27] + answer);
							throw new RepositoryException(1);
					}
					break;
				}

				if (!skip)
				{
					if (!origName.equals(name))
					{
						// the name of the style was updated, save that info
						Map rootObjectMap = importState.nameMap.get(new Integer(10));
						if (rootObjectMap == null)
						{
							rootObjectMap = new HashMap();
							importState.nameMap.put(new Integer(10), rootObjectMap);
						}
						rootObjectMap.put(origName, name);
					}

					// if root object does not exist, first create it.
					Style style;
					// A null lookup means the name is free: a new style root object is created
					// with a fresh element id and a random UUID; otherwise the existing one is
					// loaded inside dbTransaction.
					if (styleByName == null)
					{
						int newRootId = (int)repository.nextElementId(13);
						style = (Style)repository.createRootObject(dbTransaction, false, name, 10, newRootId, UUID.randomUUID());
					}
					else
					{
						int rootObjectId = styleByName.getRootObjectId();
						style = (Style)repository.loadRootObject(dbTransaction, false, rootObjectId);
					}

					// Css text replaces the stored text only when remapping, when merging is off,
					// or when local values do not win merge conflicts; otherwise a loaded style
					// keeps its text but is still updated below.
					if (css && (importState.remapIds || !userChannel.getMergeEnabled() || !userChannel.getUseLocalOnMergeConflict()))
					{
						style.setCSSText(cssText);
					}
					else if (!css)
					{
						// Legacy values are grouped by object type and content id, then turned
						// into css text by RepositoryHelper; a non-blank value that cannot be
						// converted to its property type aborts with error 220.
						Map stylePropertiesByType = new HashMap();

						Iterator iterator = elements.iterator();
						while (iterator.hasNext())
						{
							ContentBinding element = (ContentBinding)iterator.next();
							int contentId = element.contentId;
							String stringValue = element.value;

							ContentSpec.Element contentSpecElement = contentSpec.getElementByContentID(contentId);
							Integer objectTypeID = new Integer(contentSpecElement.getObjectTypeID());
							int typeId = contentSpecElement.getTypeID();
							if (repository.convertArgumentStringToObject(typeId, stringValue) == null && stringValue != null && !"".equals(stringValue.trim()))
							{
								LOG.error(strings[40] + stringValue + strings[38] + contentId);
								userChannel.info(strings[39] + stringValue + strings[41] + name + strings[44] + contentId + strings[35], 3);
								throw new RepositoryException(220);
							}

							// Get the property collection for this object type
							HashMap properties = (HashMap)stylePropertiesByType.get(objectTypeID);
							if (properties == null)
							{
								properties = new HashMap();
								stylePropertiesByType.put(objectTypeID, properties);
							}

							// Add the property value to the collection
							properties.put(new Integer(contentId), stringValue);
						}

						style.setCSSText(RepositoryHelper.generateCSSText(repository, stylePropertiesByType));
					}

					// Update the style
					repository.updateRootObject(style);
					// Stored under the final name, so after a rename the old name keeps the null
					// marker that importSolution removes.
					importState.styles.put(name, style);
					userChannel.info(strings[37] + name + strings[29], 1);
				}
				userChannel.notifyWorkDone(-1.0F);
			}
		}
	}

	/**
	 * Reads each blob entry fully into memory through a DigestInputStream and records its digest
	 * under the jar entry name, also for skipped entries. For other entries the bytes are saved in
	 * the repository and blobIds maps the export's blob key to the new blob id, which importMedia
	 * requires (error 226 otherwise) and importChildren uses for blob-typed properties.
	 */
	protected void importBlobs(JarFile jarFile, String fileNamePrefix, ImportState importState, SolutionEntry solEntry, TreeMap digestMap) throws IOException,
		RepositoryException, SQLException, NoSuchAlgorithmException
	{
		userChannel.info(strings[174] + fileNamePrefix + "", 0);
		// read all the blobs & create
		for (Iterator it = solEntry.parts.blobs.iterator(); it.hasNext();)
		{
			BlobEntry blobstr = (BlobEntry)it.next();
			JarEntry blobJarEntry = jarFile.getJarEntry(blobstr.path);
			MessageDigest messageDigest = MessageDigest.getInstance(strings[42]);
			DigestInputStream digestStream = new DigestInputStream(jarFile.getInputStream(blobJarEntry), messageDigest);

			BufferedInputStream in = new BufferedInputStream(digestStream);
			ByteArrayOutputStream os = new ByteArrayOutputStream(4096);
			Utils.streamCopy(in, os);
			in.close();

			digestMap.put(blobJarEntry.getName(), messageDigest.digest());
			if (!solEntry.skipped)
			{
				byte[] blobBytes = os.toByteArray();

				int blobId = repository.saveBlob(blobBytes);

				importState.blobIds.put(blobstr.key, new Integer(blobId));
			}
			userChannel.notifyWorkDone(-1.0F);
		}
	}

	/**
	 * Creates or updates one Media child of the solution per blob of the entry; runs in the final
	 * stage, after importBlobs filled blobIds and after applySolutionProperties built the
	 * solution's children.
	 */
	protected void importMedia(JarFile jarFile, ImportState importState, SolutionEntry solEntry) throws IOException, RepositoryException, SQLException,
		NoSuchAlgorithmException, IllegalAccessException, IntrospectionException, InvocationTargetException
	{
		final Solution solution = solEntry.solution;
		// read all the media & create
		userChannel.info(strings[28], 0);
		for (Iterator it = solEntry.parts.blobs.iterator(); it.hasNext();)
		{
			BlobEntry blobstr = (BlobEntry)it.next();

			UUID uuid;
			int id = -100;
			Media media = null;
			boolean update = true;
			Integer blobId = importState.blobIds.get(blobstr.key);
			if (blobId == null)
			{
				throw new RepositoryException(226);
			}

			// Remapped media always get a new element id and a new Media object because id stays
			// -100 and media stays null.
			if (importState.remapIds)
			{
				uuid = importState.uuidMap.get(blobstr.key);
				if (uuid == null)
				{
					throw new RepositoryException(226);
				}
			}
			else
			{
				uuid = UUID.fromString(blobstr.key);
				id = repository.getElementIdForUUID(uuid);

				// A positive id means the UUID is known: it is looked for among the solution's
				// media first, then anywhere in the solution; an element with that id that is not
				// Media aborts with error 219.
				if (id > 0)
				{
					media = solution.getMedia(id);
					if (media == null)
					{
						IPersist persist = repository.findPersistById(solution, id, solution);
						if (persist != null && !(persist instanceof Media))
						{
							throw new RepositoryException(219);
						}
						media = (Media)persist;
					}
					else
					{
						// A local media that differs in blob id, name or mime type prompts the
						// user: 1 keeps the local values, 3 overwrites; anything else aborts with
						// error 1.
						if (media.getBlobId() != blobId.intValue() || !blobstr.name.equals(media.getName()) || !blobstr.mimeType.equals(media.getMimeType()))
						{
							int answer = userChannel.askMediaChangedAction(blobstr.name);

							switch (answer)
							{
								case 1 :
									update = false;
									break;
								case 3 :
									break;
								default :
									// unknown answer from the user: abort!
									LOG.error(strings[27] + answer);
									throw new RepositoryException(1);
							}
						}

						// find conflicting media name.
						if (update && !media.getName().equals(blobstr.name))
						{
							Media existingMedia = solution.getMedia(blobstr.name);
							if (existingMedia != null && existingMedia.getID() != media.getID())
							{
								int answer = userChannel.askMediaNameCollisionAction(blobstr.name);
								switch (answer)
								{
									case 1 :
										update = false;
										break;
									case 3 :
										solution.removeChild(media);
										break;
									default :
										// unknown answer from the user: abort!
										LOG.error(strings[27] + answer);
										throw new RepositoryException(1);
								}
							}
						}
					}
				}
			}

			// create media if necessary.
			if (id == -100)
			{
				// Unknown UUIDs and remapped media get a fresh element id here.
				id = (int)repository.nextElementId(13);
			}
			// Media still null here is created through the solution's change handler as object
			// type 37 with that id and UUID and added to the solution.
			if (media == null)
			{
				media = (Media)solution.getChangeHandler().createNewObject(solution, 37, id, uuid);
				solution.addChild(media);
				userChannel.info(strings[30] + blobstr.name + strings[29], 1);
			}

			// update is false only after the user chose to keep local values, in which case blob
			// id, name and mime type stay as they are.
			if (update)
			{
				media.setBlobId(blobId);
				media.setName(blobstr.name);
				media.setMimeType(blobstr.mimeType);
			}

			userChannel.notifyWorkDone(-1.0F);
		}
	}

	/**
	 * Creates or updates the tables and columns of one entry, server by server. Server names are
	 * first mapped through nameMap[8] from earlier entries, and strings[99] makes the user pick
	 * the server for repository user data. Each table is registered with the
	 * TableFlushTransaction, synced with the database and has its column info updated;
	 * overrideAsked and overrideAll make the sequence override question come at most once per
	 * server.
	 */
	protected void importTables(ImportState importState, SolutionEntry solEntry) throws RemoteException, RepositoryException, SQLException, Exception
	{
		// Create/alter tables as necessary
		IValidateName validator = DummyValidator.INSTANCE;
		userChannel.info(strings[150], 0);

		Iterator entries = solEntry.parts.schema.entrySet().iterator();
		while (entries.hasNext())
		{
			Map.Entry entry = (Map.Entry)entries.next();
			String currServerName = (String)entry.getKey();
			Set tables = (Set)entry.getValue();
			boolean overrideAsked = false;
			boolean overrideAll = false;

			Integer serverType = new Integer(8);
			Map serverMap = importState.nameMap.get(serverType);
			if (serverMap != null)
			{
				String serverName = (String)serverMap.get(currServerName);
				if (serverName != null) currServerName = serverName;
			}

			final String importedServerName = currServerName;
			if (strings[99].equals(currServerName))
			{
				currServerName = userChannel.askServerForRepositoryUserData();
				if (currServerName == null) throw new RepositoryException(403);
			}

			DatabaseServer server = (DatabaseServer)repository.getServer(currServerName);
			LOG.trace(strings[129] + server + strings[151] + currServerName + "");

			// Retried until a server is found: a found server processes all its tables and breaks
			// out; an unknown one prompts: 1 aborts with 403, 4 takes a new name, 5 looks up the
			// same name again, anything else aborts with error 1.
			while (true)
			{
				if (server != null)
				{
					// A changed server name is recorded so later entries, groups, i18n data,
					// sample data and solution properties map the exported name to the chosen one.
					if (!importedServerName.equals(currServerName))
					{
						Integer serverType1 = new Integer(8);
						Map serverMap1 = importState.nameMap.get(serverType1);
						if (serverMap1 == null)
						{
							serverMap1 = new HashMap();
							importState.nameMap.put(serverType1, serverMap1);
						}
						serverMap1.put(importedServerName, currServerName);
					}

					// For each table, create/update it
					Iterator iterator = tables.iterator();
					while (iterator.hasNext())
					{
						TableData tableData = (TableData)iterator.next();

						// Create or get the table
						Table table = server.getTable(tableData.name);
						boolean isTableNew = (table == null);
						if (isTableNew)
						{
							// old exports carry a table creation statement
							if (getVersionInfo().getXMLVersion() < 3)
							{
								LOG.trace(strings[138] + tableData.name + strings[165] + tableData.sql + "");
								String sqlTest = tableData.sql.toLowerCase();
								if (sqlTest.indexOf(';') >= 0 || sqlTest.indexOf(strings[121]) >= 0 || sqlTest.indexOf(strings[130]) >= 0 ||
									sqlTest.indexOf(strings[134]) >= 0 || sqlTest.indexOf(strings[142]) >= 0 || sqlTest.indexOf(strings[123]) >= 0 ||
									sqlTest.indexOf(strings[133]) >= 0 || sqlTest.indexOf(strings[163]) != 0)
								{
									throw new RepositoryException(strings[122] + tableData.name + strings[29]);
								}
								Connection connection = null;
								PreparedStatement statement = null;
								try
								{
									connection = server.createConnection();
									statement = connection.prepareStatement(tableData.sql);
									statement.execute();
									connection.commit();
								}
								finally
								{
									Utils.closeStatement(statement);
									Utils.closeConnection(connection);
								}
								// refresh and reget table.
								server.refreshTables();
								table = server.getTable(tableData.name);
								if (table == null)
								{
									throw new RepositoryException(strings[128] + tableData.name + strings[124] + currServerName + "");
								}
								userChannel.info(strings[152] + tableData.name + strings[6] + currServerName + strings[29], 1);
							}
							else
							{
								userChannel.info(strings[152] + tableData.name + strings[6] + currServerName + strings[29], 1);
								// Newer exports only create the table object here; it reaches the
								// database through syncTableObjWithDB below.
								table = server.createNewTable(validator, tableData.name, false);
							}
						}

						// The table is flushed by the transaction commit.
						((TableFlushTransaction)dbTransaction.getTransactable()).addTable(server, table);

						// Create or update each column
						Iterator columns = tableData.columns.iterator();
						while (columns.hasNext())
						{
							ColumnData columnData = (ColumnData)columns.next();

							Column column = table.getColumn(columnData.name);
							boolean isColumnNew = (column == null);
							if (isColumnNew)
							{
								// Old exports created every column with the table statement, so a
								// column still missing is reported and passed over.
								if (getVersionInfo().getXMLVersion() < 3)
								{
									LOG.error(strings[127] + columnData.name + strings[131] + tableData.name + "");
									userChannel.info(strings[149] + tableData.name + strings[136] + columnData.name + strings[29], 3);
									continue;
								}
								// Bit 1 of the exported flags marks a database primary key column.
								column = table.createNewColumn(validator, columnData.name, columnData.type, columnData.length);
								column.setDatabasePK((columnData.flags & 1) != 0);
								column.setAllowNull(columnData.allowNull);

								userChannel.info(strings[160] + columnData.name + strings[131] + tableData.name + strings[29], 1);
							}
							else if (getVersionInfo().getXMLVersion() >= 3)
							{
								// Existing columns are never altered: differences in default type,
								// in length (only when the export's is larger and not 0), in flags
								// or in nullability are only reported as warnings.
								int columnDefaultType = Column.mapToDefaultType(column.getType());
								int exportedDefaultType = Column.mapToDefaultType(columnData.type);
								if (columnDefaultType != exportedDefaultType)
								{
									userChannel.info(strings[162] + columnData.name + strings[154] + tableData.name + strings[6] + server.getName() + strings[147] +
										Column.getDisplayTypeString(columnDefaultType) + strings[155] + Column.getDisplayTypeString(exportedDefaultType) + "", 2);
								}
								if (column.getLength() < columnData.length && columnData.length != 0)
								{
									userChannel.info(strings[162] + columnData.name + strings[154] + tableData.name + strings[6] + server.getName() + strings[161] +
										column.getLength() + strings[137] + columnData.length + "", 2);
								}
								if (column.getFlags() != columnData.flags)
								{
									userChannel.info(strings[162] + columnData.name + strings[154] + tableData.name + strings[6] + server.getName() + strings[166] +
										Column.getFlagsString(column.getRowIdentType()) + strings[143] + Column.getFlagsString(columnData.flags) + strings[146], 2);
								}
								if (column.getAllowNull() != columnData.allowNull)
								{
									userChannel.info(strings[162] + columnData.name + strings[154] + tableData.name + strings[6] + server.getName() + strings[119] +
										(column.getAllowNull() ? strings[164] : strings[139]) + strings[145] + (columnData.allowNull ? strings[148] : strings[135]) + "", 2);
								}
							}

							ColumnInfo columnInfo = column.getColumnInfo();
							columnData.isNew = isColumnNew || columnInfo == null;
							// Auto-enter settings need work when the column or its column info is
							// new, or when the exported type, subtype or sequence name differs.
							boolean autoEnterChanged = isColumnNew || columnInfo == null ||
								!columnInfo.hasSameAutoEnterType(columnData.autoEnterType, columnData.autoEnterSubType, columnData.databaseSequenceName);
							if (autoEnterChanged)
							{
								// For an existing table the user is asked once per server and
								// answer 2 overrides all; otherwise the column keeps its local
								// settings and autoEnterType becomes -1 so the column info pass
								// does not copy them.
								if (!isTableNew && !overrideAsked)
								{
									overrideAll = userChannel.askOverrideSequenceTypes(server.getName()) == 2;
									overrideAsked = true;
								}

								if (!isTableNew && !overrideAll)
								{
									userChannel.info(strings[132] + columnData.name + strings[154] + tableData.name + strings[6] + server.getName() + strings[29], 2);
									columnData.autoEnterType = -1;
									continue;
								}

								// Database sequences (auto-enter type 2) fall back to subtype 0
								// when the server does not support the exported subtype, and
								// subtype 2 on a table already in the database produces a message.
								// After setSequenceType, autoEnterType -1 keeps the column info
								// pass from setting type and subtype again.
								if (columnData.autoEnterType == 2)
								{
									try
									{
										int sequenceType = columnData.autoEnterSubType;
										// fall back to no sequence if the database does not support this sequence type
										if (!server.supportsSequenceType(sequenceType, column))
										{
											userChannel.info(strings[159] + columnData.name + strings[154] + tableData.name + strings[6] + server.getName() + strings[126] +
												ColumnInfo.getSeqDisplayTypeString(sequenceType) + strings[120] + ColumnInfo.getSeqDisplayTypeString(0) + strings[141], 2);
											sequenceType = 0;
										}
										else if (sequenceType == 2 && table.getExistInDB())
										{
											if (!isTableNew && !overrideAll)
											{
												userChannel.info(strings[159] + columnData.name + strings[154] + tableData.name + strings[6] + server.getName() +
													strings[126] + ColumnInfo.getSeqDisplayTypeString(sequenceType) + strings[125] + ColumnInfo.getSeqDisplayTypeString(0) +
													strings[141], 2);
												sequenceType = 0;
											}
											else
											{
												userChannel.info(strings[158] + ColumnInfo.getSeqDisplayTypeString(2) + strings[153] + columnData.name + strings[154] +
													tableData.name + strings[6] + server.getName() + strings[157], 2);
											}
										}
										column.setSequenceType(sequenceType);
										columnData.autoEnterType = -1;
									}
									catch (Exception e)
									{
										LOG.trace("", e);
										throw new RepositoryException(e);
									}
								}
							}
						}

						// If syncing fails, objects that never reached the database are dropped
						// from the model: a new table not in the database, or each listed column
						// not in the database; errors while undoing are logged and the sync
						// exception is rethrown.
						try
						{
							server.syncTableObjWithDB(table, false, false, null);
						}
						catch (Exception e)
						{
							// undo the changes that were not written to the database
							try
							{
								if (isTableNew)
								{
									if (!table.getExistInDB())
									{
										server.removeTable(table);
									}
								}
								else
								{
									Iterator addedColumns = tableData.columns.iterator();
									while (addedColumns.hasNext())
									{
										Column column = table.getColumn(((ColumnData)addedColumns.next()).name);
										if (column != null && !column.getExistInDB())
										{
											table.removeColumn(column);
										}
									}
								}
							}
							catch (Exception e1)
							{
								LOG.error("", e1);
							}
							throw e;
						}

						// Update the column info of each column
						Iterator columnInfos = tableData.columns.iterator();
						while (columnInfos.hasNext())
						{
							ColumnData columnData = (ColumnData)columnInfos.next();
							Column column = table.getColumn(columnData.name);
							// After the sync every exported column must exist, otherwise the
							// import aborts.
							if (column == null)
							{
								throw new RepositoryException(strings[140] + columnData.name + strings[144] + tableData.name + strings[124] + currServerName + strings[156]);
							}
							ColumnInfo columnInfo = column.getColumnInfo();
							if (columnData.autoEnterType != -1)
							{
								columnInfo.setAutoEnterType(columnData.autoEnterType);
								columnInfo.setAutoEnterSubType(columnData.autoEnterSubType);
							}
							// Exports below version 7 kept a subtype 1 sequence's name in
							// preSequenceChars; it is moved to the database sequence name and the
							// prefix cleared.
							if (getVersionInfo().getXMLVersion() < 7 && columnData.autoEnterType == 2 && columnData.autoEnterSubType == 1)
							{
								columnInfo.setPreSequenceChars(null);
								columnInfo.setDatabaseSequenceName(columnData.preSequenceChars);
							}
							columnInfo.setDefaultValue(columnData.defaultValue);
							columnInfo.setLookupValue(columnData.lookupValue);
							if (columnInfo.getAutoEnterType() == 2)
							{
								// Sequence name (subtype 1 only), prefix and suffix, and step size
								// are written only for new columns or when they differ from the
								// stored values.
								boolean updateSequenceName = columnData.autoEnterSubType == 1 &&
									(columnData.isNew || !Utils.stringSafeEquals(columnInfo.getDatabaseSequenceName(), columnData.databaseSequenceName));
								boolean updateSequenceChars = columnData.isNew || !Utils.stringSafeEquals(columnInfo.getPreSequenceChars(), columnData.preSequenceChars) ||
									!Utils.stringSafeEquals(columnInfo.getPostSequenceChars(), columnData.postSequenceChars);
								boolean updateStepSize = columnData.isNew || columnInfo.getSequenceStepSize() != columnData.sequenceStepSize;
								if (updateSequenceName)
								{
									columnInfo.setDatabaseSequenceName(columnData.databaseSequenceName);
								}
								if (updateSequenceChars)
								{
									columnInfo.setPreSequenceChars(columnData.preSequenceChars);
									columnInfo.setPostSequenceChars(columnData.postSequenceChars);
								}
								if (updateStepSize)
								{
									columnInfo.setSequenceStepSize(columnData.sequenceStepSize);
								}
							}
							columnInfo.flagChanged();
						}
						// Persists the changed column infos of the table and creates the database
						// sequences its columns need.
						server.updateAllColumnInfo(table);
						server.createMissingDBSequences(table);
					}
					break;
				}

				// unknown server
				int answer = userChannel.askUnknownServerAction(currServerName);
				switch (answer)
				{
					case 1 :
						throw new RepositoryException(403);
					case 4 :
						currServerName = userChannel.getNewName();
						server = (DatabaseServer)repository.getServer(currServerName);
						break;
					case 5 :
						server = (DatabaseServer)repository.getServer(currServerName);
						break;
					default :
						// unknown answer from the user: abort!
						LOG.error(strings[27] + answer);
						throw new RepositoryException(1);
				}
			}
			userChannel.notifyWorkDone(-1.0F);
		}
	}

	/**
	 * Creates or loads the entry's solution root object into sta.solution, using the id, uuid and
	 * name set by resolveRootObjectId and resolveRootObjectName. A new root object is created
	 * without prompting; for an existing one the user is asked for the import policy, told whether
	 * revision data exists, and answer 1 aborts with 403.
	 */
	protected void importSequences(ImportState importState, SolutionEntry sta) throws IllegalAccessException, IntrospectionException, InvocationTargetException,
		RepositoryException, SQLException
	{
		userChannel.info(strings[24], 0);

		if (repository.getRootObjectMetaData(sta.elementId) == null)
		{
			sta.solution = (Solution)repository.createRootObject(dbTransaction, false, sta.name, 43, sta.elementId, UUID.fromString(sta.uuid));
			LOG.trace(strings[25]);
			return;
		}

		sta.solution = (Solution)repository.loadRootObject(dbTransaction, false, sta.elementId);
		LOG.trace(strings[22]);

		// did user confirm updating ?
		if (userChannel.askForImportPolicy(sta.name, 43, sta.revisions != null) == 1)
		{
			LOG.trace(strings[23]);
			throw new RepositoryException(403);
		}
	}

	/**
	 * Applies the entry's element data to its solution: importChildren first builds the children
	 * and stores the type 43 element in elementData, which the rest reads. Authentication, a
	 * protection password computed without password, and solution type are always set; other
	 * solution properties only when overwriting applies.
	 */
	protected void applySolutionProperties(ImportState importState, SolutionEntry solutionEntry) throws RepositoryException, IntrospectionException,
		IllegalAccessException, InvocationTargetException, SQLException
	{
		final Solution solution = solutionEntry.solution;
		LOG.trace(strings[26]);
		importChildren(solution, solutionEntry.parts.properties.elementData, importState, solutionEntry);

		// apply properties from the export to the root object, regardless of merge settings.
		SolutionMetaData smd = solutionEntry.solution.getSolutionMetaData();
		SolutionProperties solutionProperties = solutionEntry.parts.properties;
		smd.setMustAuthenticate(userChannel.getMustAuthenticate(solutionProperties.mustAuthenticate));
		smd.setProtectionPassword(ApplicationServer.calculateProtectionPasswordOld(smd.getName(), smd.getRootObjectUuid().toString(), null));
		smd.setSolutionType(solutionProperties.solutionType);

		if (solutionEntry.elementData != null) // apply properties according to merge / overwrite settings.
		{
			// Same overwrite rule as for css styles: applied when remapping, when merging is off,
			// or when local values do not win conflicts.
			if (importState.remapIds || !userChannel.getMergeEnabled() || !userChannel.getUseLocalOnMergeConflict())
			{
				String i18nServerName = null;
				String i18nTableName = null;

				for (ContentValue childData : solutionEntry.elementData.contents.values())
				{
					final int propertyId = childData.contentId;
					String stringValue = childData.value;

					if (propertyId == 244)
					{
						solution.setTitleText(repository.convertObjectToArgumentString(29, childData.value));
						continue;
					}

					// A blank password leaves the protection password computed above without
					// password; otherwise it is recomputed from the solution name, its UUID and
					// the trimmed password.
					if (propertyId == 248)
					{
						String passw = repository.convertObjectToArgumentString(29, childData.value);
						if (passw == null || passw.trim().length() == 0)
						{
							continue;
						}
						smd.setProtectionPassword(ApplicationServer.calculateProtectionPasswordOld(smd.getName(), smd.getRootObjectUuid().toString(), passw.trim()));
						continue;
					}

					// Module names are rewritten through the renames recorded under key 43: each
					// piece is replaced when renamed, prefixed with a comma, and substring(1)
					// drops the leading comma. Without renames the value is kept as it is.
					if (propertyId == 264)
					{
						Map rootObjectReference = importState.nameMap.get(new Integer(43));
						if (rootObjectReference != null)
						{
							// map renamed module names
							String[] modules = stringValue.split("");
							StringBuffer sb = new StringBuffer();
							for (String module : modules)
							{
								sb.append(',');
								String mapping = (String)rootObjectReference.get(module);
								if (mapping == null)
								{
									mapping = module;
								}
								sb.append(mapping);
							}
							stringValue = sb.substring(1);
						}
						solution.setModulesNames(stringValue);
						continue;
					}

					// store the i18n info to be applied after the loop
					if (propertyId == 255)
					{
						// i18n table and server are collected first and set after the loop so the
						// server name can go through the renames in nameMap[8].
						i18nTableName = childData.value;
						continue;
					}
					if (propertyId == 256)
					{
						i18nServerName = childData.value;
						continue;
					}

					// Only these five reference properties are handled further; every other
					// solution property id is ignored here.
					if (propertyId != 245 && propertyId != 246 && propertyId != 247 && propertyId != 269 && propertyId != 270)
					{
						continue;
					}

					// reference properties are resolved later by the reference collector
					if (stringValue != null && stringValue.indexOf('-') > 0)
					{
						// The value counts as a UUID reference when it has '-' after its first
						// character: text up to the first ':' is dropped, the remapped UUID is
						// used when one exists, the reference goes to the collector, and the
						// switch below sets the property to -100 until it is resolved.
						int idx = stringValue.indexOf(':');
						if (idx > 0) stringValue = stringValue.substring(idx + 1);
						UUID remappedUUID = null;
						if (importState.remapIds)
						{
							remappedUUID = importState.uuidMap.get(stringValue);
						}

						if (remappedUUID == null)
						{
							remappedUUID = UUID.fromString(stringValue);
						}
						importState.referenceCollector.add(solution.getID(), solution.getRevisionNumber(), propertyId, remappedUUID);
					}
					switch (propertyId)
					{
						case 245 :
							solution.setFirstFormID(-100);
							break;
						case 246 :
							solution.setOnOpenMethodID(-100);
							break;
						case 247 :
							solution.setOnCloseMethodID(-100);
							break;
						case 269 :
							solution.setOnErrorMethodID(-100);
							break;
						case 270 :
							solution.setLoginFormID(-100);
							break;
					}
				}
				if (i18nServerName != null)
				{
					Integer serverType = new Integer(8);
					Map serverMap = importState.nameMap.get(serverType);
					if (serverMap != null && serverMap.containsKey(i18nServerName))
					{
						i18nServerName = (String)serverMap.get(i18nServerName);
					}
					solution.setI18nServerName(i18nServerName);
				}
				if (i18nTableName != null) solution.setI18nTableName(i18nTableName);
			}

			// The main form from the solution properties is treated like first form reference 245,
			// after the element data, and only when elementData exists.
			final String mianFormName = solutionEntry.parts.properties.mainFormName;
			if (mianFormName != null && mianFormName.indexOf('-') > 0)
			{
				UUID remappedUUID = null;
				if (importState.remapIds)
				{
					remappedUUID = importState.uuidMap.get(mianFormName);
				}

				if (remappedUUID == null)
				{
					remappedUUID = UUID.fromString(mianFormName);
				}
				solution.setFirstFormID(-100);
				importState.referenceCollector.add(solution.getID(), solution.getRevisionNumber(), 245, remappedUUID);
			}
		}
	}

	/**
	 * Recurse down the element data, creating or updating a child of the parent for each element.
	 * Existing children that are not in the element data may be deleted afterwards.
	 */
	@SuppressWarnings("unchecked")
	protected void importChildren(IPersist _parent, List<ElementData> _elementData, ImportState importState, SolutionEntry _sta)
		throws IllegalAccessException, IntrospectionException, InvocationTargetException, RepositoryException, SQLException
	{
		// Children currently under the parent are collected by id; each one matched by the export
		// is removed from this map and whatever remains goes through the deletion loop at the end.
		// Sub-children are imported recursively for every element handled, whether or not its
		// properties were overwritten.
		final Solution solution = _sta.solution;
		if (LOG.isTraceEnabled())
		{
			LOG.trace(strings[53] + _parent.toString());
		}

		Map children = new HashMap();
		if (_parent instanceof ISupportChilds)
		{
			Iterator i = ((ISupportChilds)_parent).getAllObjects();
			while (i.hasNext())
			{
				IPersist next = (IPersist)i.next();
				children.put(new Integer(next.getID()), next);
			}
			if (LOG.isTraceEnabled())
			{
				LOG.trace(strings[50] + children.size() + strings[66]);
			}
		}
		else
		{
			LOG.trace(strings[68]);
		}

		if (LOG.isTraceEnabled())
		{
			LOG.trace(strings[63] + _elementData.size() + strings[66]);
		}

		// Import the object properties
		Iterator it = _elementData.iterator();
		while (it.hasNext())
		{
			ElementData childData = (ElementData)it.next();

			// the solution data itself is kept for the solution properties
			if (childData.type == 43)
			{
				// The solution's own element is not created as a child; applySolutionProperties
				// reads it from elementData.
				_sta.elementData = childData;
				continue;
			}

			IPersist child = null;
			boolean createElement = false;
			boolean overrideElement = false;
			int localRevision = -1;
			int elementId;
			UUID uuid;

			// Remapped children are always new: UUID from uuidMap (error 226 if missing) and a
			// fresh element id.
			if (importState.remapIds)
			{
				uuid = importState.uuidMap.get(childData.value);
				if (uuid == null)
				{
					throw new RepositoryException(226);
				}
				elementId = (int)repository.nextElementId(13);
				createElement = true;
				if (LOG.isTraceEnabled())
				{
					LOG.trace(strings[61] + elementId + strings[51] + uuid + "");
				}
			}
			else
			{
				uuid = UUID.fromString(childData.value);
				elementId = repository.getElementIdForUUID(uuid);

				// A known UUID is matched against the parent's children first, then anywhere in
				// the solution; found elsewhere it is moved under this parent, except when export
				// revision data exists and local values win conflicts, in which case the element
				// and its sub-tree are skipped. Unknown UUIDs get a new element id.
				if (elementId > 0)
				{
					// localRevision stays -1 unless merging is on and the export records a
					// revision for this UUID.
					if (_sta.revisions != null && userChannel.getMergeEnabled())
					{
						Integer revision = (Integer)_sta.revisions.get(childData.value);
						if (revision != null)
						{
							localRevision = revision.intValue();
						}
					}

					child = (IPersist)children.get(new Integer(elementId));
					if (child != null)
					{
						// item found in current hierarchy, keep it
						children.remove(new Integer(child.getID()));
						if (LOG.isTraceEnabled())
						{
							LOG.trace(strings[69] + child.getID());
						}
					}
					else
					{
						child = repository.findPersistById(solution, elementId, (ISupportChilds)_parent);
						if (child != null)
						{
							if (LOG.isTraceEnabled())
							{
								LOG.trace(strings[46] + child.getID());
							}

							if (localRevision == -1)
							{
								((ISupportChilds)_parent).addChild(child);
								LOG.trace(strings[59]);
							}
							else
							{
								if (userChannel.getUseLocalOnMergeConflict())
								{
									LOG.trace(strings[47]);
									continue;
								}

								overrideElement = true;
								((ISupportChilds)_parent).addChild(child);
								LOG.trace(strings[70]);
							}
						}
						else
						{
							createElement = true;
							LOG.trace(strings[49]);
						}
					}
				}
				else
				{
					elementId = (int)repository.nextElementId(13);
					createElement = true;
				}
			}

			if (createElement)
			{
				child = _parent.getRootObject().getChangeHandler().createNewObject((ISupportChilds)_parent, childData.type, elementId, uuid);
				((ISupportChilds)_parent).addChild(child);
				overrideElement = true;
				if (LOG.isTraceEnabled())
				{
					LOG.trace(strings[60] + child.getID());
				}
			}

			// Merging: overwrite when the element's revision equals the one recorded at export, or
			// when local values do not win; revision 5 recorded as 5 is overwritten, recorded as 4
			// with local winning is kept. Without merging: always overwrite below nested parents,
			// and directly under a parent without parent only when overwriting is enabled.
			if (!overrideElement)
			{
				if (userChannel.getMergeEnabled())
				{
					overrideElement = child.getRevisionNumber() == localRevision || !userChannel.getUseLocalOnMergeConflict();
				}
				else
				{
					overrideElement = _parent.getParent() != null || userChannel.getOverwriteEnabled();
				}
			}

			// Import the object properties, if necessary.
			if (overrideElement)
			{
				if (LOG.isTraceEnabled())
				{
					LOG.trace(strings[67] + uuid + "");
				}
				// Every property the content spec defines for the child's type is considered, but
				// only those present in the export are set; a property whose owning object type
				// differs from the element type aborts with error 226.
				Iterator iterator = contentSpec.getPropertiesForObjectType(child.getTypeID());
				while (iterator.hasNext())
				{
					ContentSpec.Element element = (ContentSpec.Element)iterator.next();

					final int propertyId = element.getContentID();
					final int propertyType = element.getTypeID();
					int objectTypeId = element.getObjectTypeID();

					ContentValue contentValue = childData.contents.get(new Integer(propertyId));
					if (contentValue == null)
					{
						continue;
					}
					String newPropertyValue = contentValue.value;
					if (objectTypeId != childData.type)
					{
						throw new RepositoryException(226);
					}

					// Blank values: repository version 24 or above, or property id 249 or higher,
					// use the property's default text; otherwise non-reference values are
					// converted to an object and back to get the default for a missing value.
					if (newPropertyValue == null || newPropertyValue.trim().length() == 0)
					{
						if ((getVersionInfo().getRepositoryVersion() >= 24) || (propertyId >= 249))
						{
							newPropertyValue = element.getDefaultTextualClassValue();
						}
						else if (propertyType != 13)
						{
							// take the default missing value
							newPropertyValue = repository.convertObjectToArgumentString(propertyType,
								repository.convertArgumentStringToObject(propertyType, newPropertyValue));
						}
					}

					// Update the value to use the new reference name
					Map rootObjectReference = importState.nameMap.get(new Integer(propertyType));
					if (rootObjectReference != null)
					{
						if (LOG.isTraceEnabled())
						{
							LOG.trace(strings[55] + propertyType + strings[64] + newPropertyValue + strings[54] + propertyId);
						}
						String mapping = (String)rootObjectReference.get(newPropertyValue);
						if (mapping != null)
						{
							newPropertyValue = mapping;
							if (LOG.isTraceEnabled())
							{
								LOG.trace(strings[45] + mapping);
							}
						}
						else
						{
							LOG.trace(strings[58]);
						}
					}

					// reference properties are resolved later by the reference collector
					if (propertyType == 13)
					{
						// Reference properties holding a UUID are stored as -100 and handed to the
						// collector; when remapping the whole value is looked up in uuidMap first,
						// otherwise text up to ':' is dropped and the rest parsed.
						if (newPropertyValue != null && newPropertyValue.indexOf('-') > 0)
						{
							UUID remappedUUID = null;
							if (importState.remapIds)
							{
								remappedUUID = importState.uuidMap.get(newPropertyValue);
							}

							if (remappedUUID == null)
							{
								int idx = newPropertyValue.indexOf(':');
								if (idx > 0) newPropertyValue = newPropertyValue.substring(idx + 1);
								remappedUUID = UUID.fromString(newPropertyValue);
							}
							newPropertyValue = String.valueOf(-100);
							importState.referenceCollector.add(child.getID(), child.getRevisionNumber(), propertyId, remappedUUID);
						}
					}
					// blob references get the id of the imported blob
					else if (propertyType == 2)
					{
						// Blob properties hold the export's blob key, replaced by the id
						// importBlobs assigned; unknown keys are kept.
						if (newPropertyValue != null)
						{
							Integer replacementLinkValue = importState.blobIds.get(newPropertyValue);
							if (replacementLinkValue != null) newPropertyValue = replacementLinkValue.toString();
						}
					}
					else if ((propertyId == 157 || propertyId == 200 || propertyId == 98 || propertyId == 132) && newPropertyValue != null &&
						newPropertyValue.indexOf('-') > 0)
					{
						// For these four property ids a UUID value is replaced by content 142 of
						// the type 22 element with that UUID, searched through every imported
						// entry's element data; the first match ends the search and no match keeps
						// the UUID.
						int idx = newPropertyValue.indexOf(':');
						if (idx > 0) newPropertyValue = newPropertyValue.substring(idx + 1);

						// replace the uuid by the name found in the imported element data
						searchEntries : for (SolutionEntry solutionEntry : importState.solutionEntries.values())
						{
							List elements = solutionEntry.parts.properties.elementData;
							if (elements != null)
							{
								Iterator iterator2 = elements.iterator();
								while (iterator2.hasNext())
								{
									ElementData elementData = (ElementData)iterator2.next();
									if (elementData.type == 22 && elementData.value.equals(newPropertyValue))
									{
										ContentValue name = elementData.contents.get(new Integer(142));
										if (name != null)
										{
											newPropertyValue = name.value;
										}
										break searchEntries;
									}
								}
							}
						}
					}

					// Update the property
					String propertyName = element.getName();
					Object propertyValue = repository.convertArgumentStringToObject(propertyType, newPropertyValue);
					if (LOG.isTraceEnabled())
					{
						LOG.trace(strings[52] + propertyId + strings[65] + propertyName + strings[48] + child.getClass().toString() + strings[57] + propertyValue);
					}

					// The property named strings[56] on elements with updateable names goes
					// through updateName with nameValidator; all others are set by name through
					// setProperty.
					if (strings[56].equals(propertyName) && child instanceof ISupportUpdateableName)
					{
						((ISupportUpdateableName)child).updateName(nameValidator, (String)propertyValue);
					}
					else
					{
						((AbstractBase)child).setProperty(propertyName, propertyValue);
					}
				}
				// For repository versions up to 18, media options become 1 for components with an
				// on-action method and 12 otherwise.
				if (getVersionInfo().repositoryVersion <= 18 && child instanceof GraphicalComponent)
				{
					GraphicalComponent component = (GraphicalComponent)child;
					if (component.getOnActionMethodID() > 0)
					{
						component.setMediaOptions(1);
					}
					else
					{
						component.setMediaOptions(12);
					}
				}
			}
			else
			{
				if (LOG.isTraceEnabled())
				{
					LOG.trace(strings[62] + uuid + "");
				}
			}
			// add sub-children to hierarchy
			importChildren(child, childData.children, importState, _sta);
		}

		// remove the remaining children from the parent
		it = children.values().iterator();
		// Leftover children: with merging they are deleted when their revision equals the one
		// recorded in the export (-1 when absent) or local values do not win; without merging
		// always below nested parents, and directly under a parent without parent only when
		// deleting is enabled.
		while (it.hasNext())
		{
			IPersist next = (IPersist)it.next();
			boolean deleteCheck;
			if (userChannel.getMergeEnabled())
			{
				int revisionNumberInExport = -1;
				if (_sta.revisions != null)
				{
					Integer foundRevision = (Integer)_sta.revisions.get(next.getUUID().toString());
					if (foundRevision != null)
					{
						revisionNumberInExport = foundRevision.intValue();
					}
				}

				deleteCheck = next.getRevisionNumber() == revisionNumberInExport || !userChannel.getUseLocalOnMergeConflict();
			}
			else
			{
				deleteCheck = (_parent.getParent() != null || userChannel.getDeleteEnabled());
			}

			if (deleteCheck)
			{
				((IDeveloperRepository)next.getRootObject().getRepository()).deleteObject(next);
			}
		}
		userChannel.notifyWorkDone(-1.0F);
	}

	/**
	 * Writes column access rows for the entry's solution through dbTransaction; nothing is written
	 * when remapping. Each key of revisionsByRepository other than this repository's UUID is used
	 * as server name and its entries as table name to form id; a row is inserted when the lookup
	 * finds none, otherwise updated, and exactly one row must change.
	 */
	protected void importColumnAccess(ImportState importState, SolutionEntry solutionEntry) throws RepositoryException, SQLException
	{
		if (importState.remapIds)
		{
			userChannel.info(strings[16], 0);
			return;
		}

		userChannel.info(strings[19], 0);

		String repositoryServerName = repository.getRepositoryUUID().toString();

		Iterator iterator = solutionEntry.parts.revisionInfo.revisionsByRepository.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry entry = (Map.Entry)iterator.next();
			String serverName = (String)entry.getKey();
			Map tableMap = (Map)entry.getValue();

			// skip the entries of the current repository
			if (repositoryServerName.equals(serverName)) continue;

			Iterator mapIter = tableMap.entrySet().iterator();
			int columnsProcessed = 0;
			while (mapIter.hasNext())
			{
				Map.Entry mapEntry = (Map.Entry)mapIter.next();
				String tableName = (String)mapEntry.getKey();
				int columnAccessFormId = ((Integer)mapEntry.getValue()).intValue();

				PreparedStatement ps = null;
				ResultSet rs = null;
				try
				{
					ps = dbTransaction.prepareStatement(strings[21]);
					ps.setString(1, serverName);
					ps.setString(2, tableName);

					rs = ps.executeQuery();
					boolean found = rs.next();
					rs.close();
					rs = null;
					ps.close();
					ps = null;

					int updated;
					if (!found)
					{
						ps = dbTransaction.prepareStatement(strings[18]);
						ps.setString(1, serverName);
						ps.setString(2, tableName);
						ps.setInt(3, columnAccessFormId);
						ps.setInt(4, solutionEntry.elementId);
						updated = ps.executeUpdate();
						ps.close();
						ps = null;
					}
					else
					{
						ps = dbTransaction.prepareStatement(strings[17]);
						ps.setInt(1, columnAccessFormId);
						ps.setInt(2, solutionEntry.elementId);
						ps.setString(3, serverName);
						ps.setString(4, tableName);
						updated = ps.executeUpdate();
					}

					// safety check
					if (updated != 1)
					{
						throw new RepositoryException(strings[20]);
					}
				}
				finally
				{
					Utils.closeResultSet(rs);
					Utils.closeStatement(ps);
				}

				// Show this every 256 entries
				columnsProcessed = (columnsProcessed + 1) & 0xFF;
				if (columnsProcessed == 0)
				{
					userChannel.notifyWorkDone(-1.0F);
				}
			}
		}
	}

	/**
	 * Imports the security groups of an entry through dbTransaction; ps and rs are nulled after
	 * each close so the finally block only closes what an exception left open.
	 */
	protected void importGroups(ImportState importState, SolutionEntry solutionEntry) throws RemoteException, RepositoryException, SQLException
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			for (Iterator it = solutionEntry.parts.groups.iterator(); it.hasNext();)
			{
				GroupData group = (GroupData)it.next();
				boolean skipGroup = false;
				int groupId = -1;

				// look up the existing group
				if (!skipGroup)
				{
					// skipGroup is still false here, so the lookup by name always runs.
					ps = dbTransaction.prepareStatement(strings[103]);
					ps.setString(1, group.name);
					rs = ps.executeQuery();
					if (rs.next())
					{
						groupId = rs.getInt(1);
					}
					rs.close();
					rs = null;
					ps.close();
					ps = null;
				}

				// When not remapping, an existing group with no exported elements is skipped if
				// the count query for this group and solution returns 0.
				if (!skipGroup && groupId > 0 && !importState.remapIds && group.elements.size() == 0)
				{
					ps = dbTransaction.prepareStatement(strings[97]);
					ps.setInt(1, groupId);
					ps.setInt(2, solutionEntry.elementId);
					rs = ps.executeQuery();
					if (rs.next())
					{
						skipGroup = rs.getInt(1) == 0;
					}
					rs.close();
					rs = null;
					ps.close();
					ps = null;
				}

				if (!skipGroup)
				{
					boolean replaceGroup = false;
					// Existing group: 1 keeps it as it is, 3 writes relation and permissions
					// again; other answers abort with error 1. A new group gets an id from a
					// repository sequence and a row with name and description.
					if (groupId > 0)
					{
						int overrideResult = userChannel.askGroupAlreadyExistsAction(group.name);
						switch (overrideResult)
						{
							case 1 :
								break;
							case 3 :
								replaceGroup = true;
								break;
							default :
								// unknown answer from the user: abort!
								LOG.error(strings[27] + overrideResult);
								throw new RepositoryException(1);
						}
					}

					// Insert the group if necessary
					if (groupId < 0 || replaceGroup)
					{
						DatabaseServer userDbServer = (DatabaseServer)repository.getServer(strings[99]);

						if (groupId < 0)
						{
							// Create group
							Column groupSequenceColumn = userDbServer.getRepositoryTable(strings[105]).getColumn(strings[104]);
							groupId = ((Number)repository.getSequenceService().getNextSequence(groupSequenceColumn, true)).intValue();

							ps = dbTransaction.prepareStatement(strings[100]);
							ps.setInt(1, groupId);
							ps.setString(2, group.name);
							ps.setString(3, group.description);
							ps.executeUpdate();
							ps.close();
							ps = null;
						}
						int serverElementId = solutionEntry.elementId;

						// Create relationship
						ps = dbTransaction.prepareStatement(strings[102]);
						ps.setInt(1, serverElementId);
						ps.setInt(2, groupId);
						ps.executeUpdate();
						ps.close();
						ps = null;

						Column permissionsColumn = userDbServer.getRepositoryTable(strings[96]).getColumn(strings[101]);
						for (Iterator it2 = group.elements.iterator(); it2.hasNext();)
						{
							ElementInfo elementInfo = (ElementInfo)it2.next();
							int impElementId = -1;

							// Names with a dot after the first character are server.table.column:
							// the server is mapped through nameMap[8] and the target is the column
							// info id, while a name without a second dot aborts. Other names are
							// element UUIDs, remapped when needed; targets not found (id 0 or
							// less) get no permission row.
							String fullName = elementInfo.name;
							int tableSeparatorIndex = fullName.indexOf('.');
							if (tableSeparatorIndex > 0)
							{
								// a column, given as server.table.column
								String serverName = fullName.substring(0, tableSeparatorIndex);
								Integer serverType = new Integer(8);
								Map serverMap = importState.nameMap.get(serverType);
								if (serverMap != null)
								{
									String newServerName = (String)serverMap.get(serverName);
									if (newServerName != null) serverName = newServerName;
								}

								fullName = fullName.substring(tableSeparatorIndex + 1);
								tableSeparatorIndex = fullName.indexOf('.');

								if (tableSeparatorIndex <= 0) throw new RepositoryException(strings[95]);

								String tableName = fullName.substring(0, tableSeparatorIndex);
								String columnName = fullName.substring(tableSeparatorIndex + 1);

								DatabaseServer server = (DatabaseServer)repository.getServer(serverName);
								if (server != null)
								{
									Table tab = server.getTable(tableName);
									if (tab != null)
									{
										Column column = tab.getColumn(columnName);
										if (column != null)
										{
											impElementId = column.getColumnInfo().getID();
										}
									}
								}
							}
							else
							{
								// an element of this solution
								UUID objectUUID;
								if (importState.remapIds)
								{
									objectUUID = importState.uuidMap.get(elementInfo.name);
									if (objectUUID == null)
									{
										throw new RepositoryException(226);
									}
								}
								else
								{
									objectUUID = UUID.fromString(elementInfo.name);
								}

								impElementId = repository.getElementIdForUUID(objectUUID);
							}

							if (impElementId > 0)
							{
								int permissionId = ((Number)repository.getSequenceService().getNextSequence(permissionsColumn, true)).intValue();

								ps = dbTransaction.prepareStatement(strings[98]);
								ps.setInt(1, permissionId);
								ps.setInt(2, groupId);
								ps.setInt(3, impElementId);
								// Negative flags are stored as SQL NULL of type 4,
								// java.sql.Types.INTEGER.
								if (elementInfo.flagA >= 0)
								{
									ps.setInt(4, elementInfo.flagA);
								}
								else
								{
									ps.setNull(4, 4);
								}
								if (elementInfo.flagB >= 0)
								{
									ps.setInt(5, elementInfo.flagB);
								}
								else
								{
									ps.setNull(5, 4);
								}
								ps.setInt(6, serverElementId);
								ps.executeUpdate();
								ps.close();
								ps = null;
							}
						}
					}
				}

				// Update status
				userChannel.notifyWorkDone(-1.0F);
			}
		}
		finally
		{
			Utils.closeResultSet(rs);
			Utils.closeStatement(ps);
		}
	}

	/**
	 * Imports users after commit through a SecurityDataServer on dataServer and needs dataServer
	 * and clientId. Policy 0 skips all; policy 2 deletes existing users and inserts them again;
	 * otherwise existing users are kept and only added to groups. A failed insert or unknown group
	 * gives a message and is passed over, found group ids are cached per name, group strings[79]
	 * is assigned only when allowed, and every Throwable is reported and logged.
	 */
	private void importUsers(Set users)
	{
		try
		{
			if (dataServer == null || clientId == null)
			{
				userChannel.info(strings[78], 2);
				return;
			}

			int policy = userChannel.askUserImportPolicy();
			if (policy == 0)
			{
				userChannel.info(strings[73], 1);
				return;
			}

			boolean addUserToGroup = userChannel.getAddUsersToAdministratorGroup();

			final HashMap groupsMap = new HashMap();

			com.pritalia.j2db.server.dataprocessing.SecurityDataServer sds = new com.pritalia.j2db.server.dataprocessing.SecurityDataServer(dataServer);
			for (Iterator iterator = users.iterator(); iterator.hasNext();)
			{
				UserData user = (UserData)iterator.next();

				int userid = sds.getUserIdByUserName(clientId, user.name);
				if (userid != -1 && policy == 2)
				{
					// remove the user
					sds.deleteUser(clientId, userid);
					userid = -1;
				}
				if (userid == -1)
				{
					// insert the user
					userid = sds.insertUser(clientId, user.name, user.password, null);
					if (userid == -1)
					{
						userChannel.info(strings[72] + user.name + strings[29], 3);
						continue;
					}
				}
				for (Iterator iterator2 = user.groups.iterator(); iterator2.hasNext();)
				{
					String groupName = (String)iterator2.next();
					Integer group = (Integer)groupsMap.get(groupName);
					if (group == null)
					{
						group = new Integer(sds.getGroupId(clientId, groupName));
						if (group.intValue() == -1)
						{
							userChannel.info(strings[74] + groupName + strings[75] + user.name + strings[76], 3);
							continue;
						}
						groupsMap.put(groupName, group);
					}
					if (strings[79].equals(groupName) && !addUserToGroup)
					{
						userChannel.info(strings[71] + user.name + strings[77] + strings[79] + strings[29], 1);
						continue;
					}
					sds.addUserToGroup(clientId, userid, group);
				}
				userChannel.notifyWorkDone(-1.0F);
			}
		}
		catch (Throwable t)
		{
			userChannel.info(strings[80] + t, 3);
			LOG.error("", t);
		}
	}

	/**
	 * Loads the i18n data of the jar into the i18n tables, creating a table when it is missing.
	 */
	private void importI18nData(JarFile jarFile, ImportState importState, IXMLImportUserChannel userChannel)
	{
		// Needs dataServer and clientId; uses the single entry strings[1] when present, else all
		// non-directory entries under strings[8], and imports nothing unless the user answers 2.
		try
		{
			if (dataServer == null || clientId == null)
			{
				userChannel.info(strings[9], 2);
				return;
			}

			final IDataServer server = dataServer;

			List entries = new ArrayList();

			JarEntry je = jarFile.getJarEntry(strings[1]);
			if (je != null)
			{
				entries.add(je);
			}
			else
			{
				for (Enumeration en = jarFile.entries(); en.hasMoreElements();)
				{
					JarEntry entry = (JarEntry)en.nextElement();
					if (entry.getName().startsWith(strings[8]) && !entry.isDirectory())
					{
						entries.add(entry);
					}
				}
			}

			if (entries.size() > 0)
			{
				int answer = userChannel.askImportI18NPolicy();
				if (answer != 2)
				{
					userChannel.info(strings[3], 1);
					return;
				}

				userChannel.info(strings[15], 0);

				for (Iterator ie = entries.iterator(); ie.hasNext();)
				{
					final JarEntry entry = (JarEntry)ie.next();

					InputStream rowsIS = jarFile.getInputStream(entry);
					// Each entry is a Java serialization stream of datasource, table name, row
					// count, an unused int, column names and one Object[] per row; the filter
					// admits only java.lang, java.math, java.sql, java.util and the UUID class and
					// rejects all others.
					ObjectInputStream ois = new ObjectInputStream(rowsIS);
					ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.math.*;java.sql.*;java.util.*;com.pritalia.j2db.util.UUID;!*"));

					// Get the information about the table
					String datasource = (String)ois.readObject();
					String tableName = ((String)ois.readObject()).toLowerCase();

					Integer serverType = new Integer(8);
					Map serverMap = importState.nameMap.get(serverType);
					if (serverMap != null && serverMap.containsKey(datasource))
					{
						datasource = (String)serverMap.get(datasource);
					}

					// An unknown datasource ends the whole i18n import with return, not only this
					// entry.
					DatabaseServer db = (DatabaseServer)repository.getServer(datasource);
					if (db == null)
					{
						userChannel.info(strings[5] + tableName + strings[6] + datasource + strings[2], 3);
						return;
					}
					Table table = db.getTable(tableName);
					// A missing table is created with an integer column named after the table plus
					// strings[12] and three varchar columns of lengths 150, 5 and 2000
					// (java.sql.Types 4 and 12), then synced.
					if (table == null)
					{
						IValidateName nameValidator = DummyValidator.INSTANCE;
						table = db.createNewTable(nameValidator, tableName, false);
						table.createNewColumn(nameValidator, tableName + strings[12], 4, 0, false, true);
						table.createNewColumn(nameValidator, strings[4], 12, 150, false);
						table.createNewColumn(nameValidator, strings[14], 12, 5, true);
						table.createNewColumn(nameValidator, strings[11], 12, 2000, true);

						db.syncTableObjWithDB(table, false, false, null);
					}

					int rowCount = ois.readInt();
					ois.readInt();
					String[] columnNames = (String[])ois.readObject();

					List rows = new ArrayList();
					// All rows are read before the update, which runs in one data server
					// transaction; finally ends it with false whenever committing did not succeed,
					// and the exception then reaches the outer catch.
					if (rowCount > 0)
					{
						int index = 0;
						while (index < rowCount)
						{
							rows.add((Object[])ois.readObject());
							index++;
						}

						BufferedDataSet dataSet = new BufferedDataSet(columnNames, rows);

						String transactionID = null;
						boolean committed = false;
						try
						{
							transactionID = dataServer.startTransaction(clientId, db.getName());
							((IDataServerInternal)server).doI18NUpdates(clientId, transactionID, table, dataSet, userChannel.getInsertNewI18NKeysOnly());
							committed = dataServer.endTransactions(clientId, new String[] { transactionID }, true);
						}
						finally
						{
							if (!committed) dataServer.endTransactions(clientId, new String[] { transactionID }, false);
						}

						db.syncColumnSequencesWithDB(table);
						userChannel.info(strings[0] + table.getName(), 0);
					}
					else
					{
						userChannel.info(strings[13] + table.getName(), 0);
					}

					ois.close();
				}
			}
			userChannel.info(strings[10], 0);
		}
		catch (Throwable t)
		{
			userChannel.info(strings[7] + t, 3);
			LOG.error("", t);
		}
	}

	/**
	 * Needs dataServer and clientId; collects non-directory entries under either of two prefixes
	 * and imports nothing unless the user answers 2. Each entry gives a datasource and table,
	 * mapped through server renames, and rows go only into existing, empty tables.
	 */
	private void importSampleData(JarFile jarFile, ImportState importState, IXMLImportUserChannel userChannel)
	{
		try
		{
			if (dataServer == null || clientId == null)
			{
				userChannel.info(strings[92], 2);
				return;
			}

			final IDataServer server = dataServer;

			userChannel.info(strings[94], 0);

			List entries = new ArrayList();
			for (Enumeration en = jarFile.entries(); en.hasMoreElements();)
			{
				JarEntry entry = (JarEntry)en.nextElement();
				if ((entry.getName().startsWith(strings[85]) || entry.getName().startsWith(strings[87])) && !entry.isDirectory())
				{
					entries.add(entry);
				}
			}

			if (entries.size() > 0)
			{
				int answer = userChannel.askImportSampleData();
				if (answer != 2)
				{
					userChannel.info(strings[83], 1);
					return;
				}

				for (Iterator ie = entries.iterator(); ie.hasNext();)
				{
					JarEntry entry = (JarEntry)ie.next();

					// Entries under strings[87] carry the name after the prefix; entries under
					// strings[85] are rebuilt around their first '/'. After dropping suffix
					// strings[86], the text up to the first '.' is the datasource, so crm.orders
					// gives datasource crm and table orders.
					String tableName = entry.getName();
					if (tableName.startsWith(strings[87]))
					{
						tableName = tableName.substring(strings[87].length());
					}
					else
					{
						if (!tableName.startsWith(strings[85]))
						{
							continue;
						}
						tableName = tableName.substring(strings[85].length());
						int firstIndex = tableName.indexOf('/');
						tableName = tableName.substring(0, firstIndex) + "" + tableName.substring(firstIndex + 1);
					}
					if (tableName.endsWith(strings[86]))
					{
						tableName = tableName.substring(0, tableName.length() - strings[86].length());
					}

					int index = tableName.indexOf('.');
					String datasource = tableName.substring(0, index);
					tableName = tableName.substring(index + 1);

					Integer serverType = new Integer(8);
					Map serverMap = importState.nameMap.get(serverType);
					if (serverMap != null && serverMap.containsKey(datasource))
					{
						datasource = (String)serverMap.get(datasource);
					}

					// Entries whose datasource or table is unknown are passed over without a
					// message.
					DatabaseServer db = (DatabaseServer)repository.getServer(datasource);
					if (db == null)
					{
						continue;
					}
					Table table = db.getTable(tableName);
					if (table == null)
					{
						continue;
					}

					// only import into empty tables
					String selectString = db.getSQLQuerySet(SQLGenerator.createAggregateSelect(0, table, ""), null, 0, -1, false).getSelect().getSql();
					if (((Number)server.performCustomQuery(clientId, table.getServerName(), table.getName(), null, new QueryCustomSelect(selectString), null, 0,
						10000).getRow(0)[0]).intValue() != 0)
					{
						userChannel.info(strings[88] + table.getName() + strings[90], 1);
						continue;
					}

					InputStream rowsIS = jarFile.getInputStream(entry);
					ObjectInputStream ois = new ObjectInputStream(rowsIS);
					ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.math.*;java.sql.*;java.util.*;com.pritalia.j2db.util.UUID;!*"));

					// Stream layout: an unused first object, row count, an unused int, column
					// names, then rows.
					ois.readObject();
					int rows = ois.readInt();
					ois.readInt();
					String[] columnNames = (String[])ois.readObject();

					List data = new ArrayList(rows > 50 ? 51 : rows);
					if (rows > 0)
					{
						String transactionID = null;
						boolean committed = false;
						try
						{
							// insert the data in blocks of 50 rows
							transactionID = dataServer.startTransaction(clientId, db.getName());
							// Rows are inserted in batches inside one transaction, the first flush
							// at index 50 and then every 50 indices: 120 rows give batches of 51,
							// 50 and a final 19.
							for (int rowIndex = 0; rowIndex < rows; rowIndex++)
							{
								data.add((Object[])ois.readObject());
								if (rowIndex % 50 == 0 && rowIndex != 0)
								{
									BufferedDataSet dataSet = new BufferedDataSet(columnNames, data);
									((IDataServerInternal)server).doInserts(clientId, transactionID, table, dataSet, null);
									data.clear();
								}
							}

							BufferedDataSet dataSet = new BufferedDataSet(columnNames, data);
							((IDataServerInternal)server).doInserts(clientId, transactionID, table, dataSet, null);
							committed = dataServer.endTransactions(clientId, new String[] { transactionID }, true);
						}
						catch (Exception e)
						{
							userChannel.info(strings[89] + table.getName() + strings[91] + e, 2);
							LOG.error("", e);
						}
						finally
						{
							if (!committed) dataServer.endTransactions(clientId, new String[] { transactionID }, false);
						}
						db.syncColumnSequencesWithDB(table);

						userChannel.info(strings[93] + table.getName(), 0);
					}
					else
					{
						userChannel.info(strings[81] + table.getName(), 0);
					}

					ois.close();
				}
			}
			userChannel.info(strings[84], 0);
		}
		catch (Throwable t)
		{
			userChannel.info(strings[82] + t, 3);
			LOG.error("", t);
		}
	}

	/**
	 * Sets the active release of the given styles to their latest release.
	 * @param rootObjects
	 * @throws RepositoryException
	 */
	public void updateActiveReleases(IRootObject[] rootObjects) throws RepositoryException
	{
		// Only styles (type 10) are changed; a null array does nothing.
		if (rootObjects != null)
			for (IRootObject ro : rootObjects)
			{
				if (ro.getTypeID() == 10)
				{
					RootObjectMetaData metaData = ro.getRootObjectMetaData();
					if (metaData.getActiveRelease() != metaData.getLatestRelease())
					{
						repository.setRootObjectActiveRelease(metaData.getRootObjectId(), metaData.getLatestRelease());
					}
				}
			}
	}

	/**
	 * Arrays of two or more characters are returned unchanged; for a single character its lowest
	 * bit is flipped in place.
	 */
	private static char[] decodeChars(String str)
	{
		char[] c = str.toCharArray();
		int length;
		do
		{
			length = c.length;
			if (length >= 2) return c;
		}
		while (length == 0);
		c[0] ^= 1;
		return c;
	}

	/**
	 * XORs each character in place with a key picked by its position modulo 5, then returns the
	 * interned string.
	 */
	private static String decodeString(char[] c)
	{
		int length = c.length;
		int i = 0;
		do
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 46;
					break;
				case 1 :
					key = 41;
					break;
				case 2 :
					key = 11;
					break;
				case 3 :
					key = 2;
					break;
				default :
					key = 1;
			}
			c[i] = (char)(c[i] ^ key);
			i++;
		}
		while (i < length);
		return new String(c).intern();
	}

	/**
	 * Message, entry-name and SQL texts referenced by fixed index throughout the class, so entries
	 * must keep their positions.
	 */
	private static final String[] strings;
	static
	{
		// Sized 179 to cover the highest index used, 178.
		final String[] decodedStrings = new String[179];
		decodedStrings[0] = decodeString(decodeChars(""));
		decodedStrings[1] = decodeString(decodeChars(""));
		decodedStrings[2] = decodeString(decodeChars(""));
		decodedStrings[3] = decodeString(decodeChars(""));
		decodedStrings[4] = decodeString(decodeChars(""));
		decodedStrings[5] = decodeString(decodeChars(""));
		decodedStrings[6] = decodeString(decodeChars(""));
		decodedStrings[7] = decodeString(decodeChars(""));
		decodedStrings[8] = decodeString(decodeChars(""));
		decodedStrings[9] = decodeString(decodeChars(""));
		decodedStrings[10] = decodeString(decodeChars(""));
		decodedStrings[11] = decodeString(decodeChars(""));
		decodedStrings[12] = decodeString(decodeChars(""));
		decodedStrings[13] = decodeString(decodeChars(""));
		decodedStrings[14] = decodeString(decodeChars(""));
		decodedStrings[15] = decodeString(decodeChars(""));
		decodedStrings[16] = decodeString(decodeChars(""));
		decodedStrings[17] = decodeString(decodeChars(""));
		decodedStrings[18] = decodeString(decodeChars(""));
		decodedStrings[19] = decodeString(decodeChars(""));
		decodedStrings[20] = decodeString(decodeChars(""));
		decodedStrings[21] = decodeString(decodeChars(""));
		decodedStrings[22] = decodeString(decodeChars(""));
		decodedStrings[23] = decodeString(decodeChars(""));
		decodedStrings[24] = decodeString(decodeChars(""));
		decodedStrings[25] = decodeString(decodeChars(""));
		decodedStrings[26] = decodeString(decodeChars(""));
		decodedStrings[27] = decodeString(decodeChars(""));
		decodedStrings[28] = decodeString(decodeChars(""));
		decodedStrings[29] = decodeString(decodeChars(""));
		decodedStrings[30] = decodeString(decodeChars(""));
		decodedStrings[31] = decodeString(decodeChars(""));
		decodedStrings[32] = decodeString(decodeChars(""));
		decodedStrings[33] = decodeString(decodeChars(""));
		decodedStrings[34] = decodeString(decodeChars(""));
		decodedStrings[35] = decodeString(decodeChars(""));
		decodedStrings[36] = decodeString(decodeChars(""));
		decodedStrings[37] = decodeString(decodeChars(""));
		decodedStrings[38] = decodeString(decodeChars(""));
		decodedStrings[39] = decodeString(decodeChars(""));
		decodedStrings[40] = decodeString(decodeChars(""));
		decodedStrings[41] = decodeString(decodeChars(""));
		decodedStrings[42] = decodeString(decodeChars(""));
		decodedStrings[43] = decodeString(decodeChars(""));
		decodedStrings[44] = decodeString(decodeChars(""));
		decodedStrings[45] = decodeString(decodeChars(""));
		decodedStrings[46] = decodeString(decodeChars(""));
		decodedStrings[47] = decodeString(decodeChars(""));
		decodedStrings[48] = decodeString(decodeChars(""));
		decodedStrings[49] = decodeString(decodeChars(""));
		decodedStrings[50] = decodeString(decodeChars(""));
		decodedStrings[51] = decodeString(decodeChars(""));
		decodedStrings[52] = decodeString(decodeChars(""));
		decodedStrings[53] = decodeString(decodeChars(""));
		decodedStrings[54] = decodeString(decodeChars(""));
		decodedStrings[55] = decodeString(decodeChars(""));
		decodedStrings[56] = decodeString(decodeChars(""));
		decodedStrings[57] = decodeString(decodeChars(""));
		decodedStrings[58] = decodeString(decodeChars(""));
		decodedStrings[59] = decodeString(decodeChars(""));
		decodedStrings[60] = decodeString(decodeChars(""));
		decodedStrings[61] = decodeString(decodeChars(""));
		decodedStrings[62] = decodeString(decodeChars(""));
		decodedStrings[63] = decodeString(decodeChars(""));
		decodedStrings[64] = decodeString(decodeChars(""));
		decodedStrings[65] = decodeString(decodeChars(""));
		decodedStrings[66] = decodeString(decodeChars(""));
		decodedStrings[67] = decodeString(decodeChars(""));
		decodedStrings[68] = decodeString(decodeChars(""));
		decodedStrings[69] = decodeString(decodeChars(""));
		decodedStrings[70] = decodeString(decodeChars(""));
		decodedStrings[71] = decodeString(decodeChars(""));
		decodedStrings[72] = decodeString(decodeChars(""));
		decodedStrings[73] = decodeString(decodeChars(""));
		decodedStrings[74] = decodeString(decodeChars(""));
		decodedStrings[75] = decodeString(decodeChars(""));
		decodedStrings[76] = decodeString(decodeChars(""));
		decodedStrings[77] = decodeString(decodeChars(""));
		decodedStrings[78] = decodeString(decodeChars(""));
		decodedStrings[79] = decodeString(decodeChars(""));
		decodedStrings[80] = decodeString(decodeChars(""));
		decodedStrings[81] = decodeString(decodeChars(""));
		decodedStrings[82] = decodeString(decodeChars(""));
		decodedStrings[83] = decodeString(decodeChars(""));
		decodedStrings[84] = decodeString(decodeChars(""));
		decodedStrings[85] = decodeString(decodeChars(""));
		decodedStrings[86] = decodeString(decodeChars(""));
		decodedStrings[87] = decodeString(decodeChars(""));
		decodedStrings[88] = decodeString(decodeChars(""));
		decodedStrings[89] = decodeString(decodeChars(""));
		decodedStrings[90] = decodeString(decodeChars(""));
		decodedStrings[91] = decodeString(decodeChars(""));
		decodedStrings[92] = decodeString(decodeChars(""));
		decodedStrings[93] = decodeString(decodeChars(""));
		decodedStrings[94] = decodeString(decodeChars(""));
		decodedStrings[95] = decodeString(decodeChars(""));
		decodedStrings[96] = decodeString(decodeChars(""));
		decodedStrings[97] = decodeString(decodeChars(""));
		decodedStrings[98] = decodeString(decodeChars(""));
		decodedStrings[99] = decodeString(decodeChars(""));
		decodedStrings[100] = decodeString(decodeChars(""));
		decodedStrings[101] = decodeString(decodeChars(""));
		decodedStrings[102] = decodeString(decodeChars(""));
		decodedStrings[103] = decodeString(decodeChars(""));
		decodedStrings[104] = decodeString(decodeChars(""));
		decodedStrings[105] = decodeString(decodeChars(""));
		decodedStrings[106] = decodeString(decodeChars(""));
		decodedStrings[107] = decodeString(decodeChars(""));
		decodedStrings[108] = decodeString(decodeChars(""));
		decodedStrings[109] = decodeString(decodeChars(""));
		decodedStrings[110] = decodeString(decodeChars(""));
		decodedStrings[111] = decodeString(decodeChars(""));
		decodedStrings[112] = decodeString(decodeChars(""));
		decodedStrings[113] = decodeString(decodeChars(""));
		decodedStrings[114] = decodeString(decodeChars(""));
		decodedStrings[115] = decodeString(decodeChars(""));
		decodedStrings[116] = decodeString(decodeChars(""));
		decodedStrings[117] = decodeString(decodeChars(""));
		decodedStrings[118] = decodeString(decodeChars(""));
		decodedStrings[119] = decodeString(decodeChars(""));
		decodedStrings[120] = decodeString(decodeChars(""));
		decodedStrings[121] = decodeString(decodeChars(""));
		decodedStrings[122] = decodeString(decodeChars(""));
		decodedStrings[123] = decodeString(decodeChars(""));
		decodedStrings[124] = decodeString(decodeChars(""));
		decodedStrings[125] = decodeString(decodeChars(""));
		decodedStrings[126] = decodeString(decodeChars(""));
		decodedStrings[127] = decodeString(decodeChars(""));
		decodedStrings[128] = decodeString(decodeChars(""));
		decodedStrings[129] = decodeString(decodeChars(""));
		decodedStrings[130] = decodeString(decodeChars(""));
		decodedStrings[131] = decodeString(decodeChars(""));
		decodedStrings[132] = decodeString(decodeChars(""));
		decodedStrings[133] = decodeString(decodeChars(""));
		decodedStrings[134] = decodeString(decodeChars(""));
		decodedStrings[135] = decodeString(decodeChars(""));
		decodedStrings[136] = decodeString(decodeChars(""));
		decodedStrings[137] = decodeString(decodeChars(""));
		decodedStrings[138] = decodeString(decodeChars(""));
		decodedStrings[139] = decodeString(decodeChars(""));
		decodedStrings[140] = decodeString(decodeChars(""));
		decodedStrings[141] = decodeString(decodeChars(""));
		decodedStrings[142] = decodeString(decodeChars(""));
		decodedStrings[143] = decodeString(decodeChars(""));
		decodedStrings[144] = decodeString(decodeChars(""));
		decodedStrings[145] = decodeString(decodeChars(""));
		decodedStrings[146] = decodeString(decodeChars(""));
		decodedStrings[147] = decodeString(decodeChars(""));
		decodedStrings[148] = decodeString(decodeChars(""));
		decodedStrings[149] = decodeString(decodeChars(""));
		decodedStrings[150] = decodeString(decodeChars(""));
		decodedStrings[151] = decodeString(decodeChars(""));
		decodedStrings[152] = decodeString(decodeChars(""));
		decodedStrings[153] = decodeString(decodeChars(""));
		decodedStrings[154] = decodeString(decodeChars(""));
		decodedStrings[155] = decodeString(decodeChars(""));
		decodedStrings[156] = decodeString(decodeChars(""));
		decodedStrings[157] = decodeString(decodeChars(""));
		decodedStrings[158] = decodeString(decodeChars(""));
		decodedStrings[159] = decodeString(decodeChars(""));
		decodedStrings[160] = decodeString(decodeChars(""));
		decodedStrings[161] = decodeString(decodeChars(""));
		decodedStrings[162] = decodeString(decodeChars(""));
		decodedStrings[163] = decodeString(decodeChars(""));
		decodedStrings[164] = decodeString(decodeChars(""));
		decodedStrings[165] = decodeString(decodeChars(""));
		decodedStrings[166] = decodeString(decodeChars(""));
		decodedStrings[167] = decodeString(decodeChars(""));
		decodedStrings[168] = decodeString(decodeChars(""));
		decodedStrings[169] = decodeString(decodeChars(""));
		decodedStrings[170] = decodeString(decodeChars(""));
		decodedStrings[171] = decodeString(decodeChars(""));
		decodedStrings[172] = decodeString(decodeChars(""));
		decodedStrings[173] = decodeString(decodeChars(""));
		decodedStrings[174] = decodeString(decodeChars(""));
		decodedStrings[175] = decodeString(decodeChars(""));
		decodedStrings[176] = decodeString(decodeChars(""));
		decodedStrings[177] = decodeString(decodeChars(""));
		decodedStrings[178] = decodeString(decodeChars(""));
		// Published only after every entry is filled; the constructor and all methods read from
		// it.
		strings = decodedStrings;
		// The logger is created last, from one more text built by decodeString.
		LOG = LoggerFactory.getLogger(decodeString(decodeChars("")));
	}
}

/*
 * Imports the root objects held in an exported jar into the repository within one transactional
 * connection, and asks importHandler what to do whenever a name, id, server, style, media item or
 * group clashes with existing data. importRootObjects runs the import in passes. It parses every
 * root's parts from the jar and gives each root an id and a final name. It then writes tables,
 * styles, module references, blobs and the solution object, checks a combined digest of the
 * entries read, and applies solution properties, media and groups before updating each solution.
 * ImportState carries name mappings keyed by type id, fresh uuids for forced sync, blob ids,
 * imported styles and a uuid resolver through all these steps. The transaction field is open only
 * while importRootObjects runs, so the protected step methods must be called from inside it.
 */
package com.pritalia.j2db.server.importer;

import com.pritalia.j2db.dataprocessing.BufferedDataSet;
import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.dataprocessing.IDataServerInternal;
import com.pritalia.j2db.dataprocessing.SQLGenerator;
import com.pritalia.j2db.datasource.DataSourceConnection;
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
import com.pritalia.j2db.server.dataprocessing.UserManager;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.support.ConnectionFactory2;
import com.pritalia.j2db.server.support.DataServer;
import com.pritalia.j2db.server.support.TransactionalConnection;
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
 * Inherits versionInfo, dataServer, clientId and importHandler from ImportSettings. The step
 * methods read these directly, so they must be set by the super constructor before any import
 * runs.
 */
class SolutionImporter extends ImportSettings
{
	/**
	 * Assigned in the static block after STRINGS, from a logger name produced by the same decode
	 * routine.
	 */
	private static final Logger log;

	/**
	 * Source of element ids, root object metadata, servers, blob storage and root object creation.
	 * The constructor rejects null, so every method may dereference it.
	 */
	protected ConnectionFactory2 repository;
	/**
	 * Default validator used by applyOwnProperties when a property update goes through updateName.
	 * importTables and importI18NData declare their own local validator instead.
	 */
	protected IValidateName nameValidator = DummyValidator.INSTANCE;
	/**
	 * Taken once from the repository in the constructor. It maps content ids to property specs,
	 * which importStyles and applyOwnProperties use to get type ids and defaults.
	 */
	protected ContentSpec contentSpec;
	/**
	 * Non-null only between the start of importRootObjects and its finally block, which closes it
	 * and sets it back to null. Every repository write and prepared statement of the import goes
	 * through this connection.
	 */
	protected DataSourceConnection transaction;

	// masked string table, decoded once at class load
	private static final String[] STRINGS;

	/**
	 * Passes the shared settings to ImportSettings first, then requires a non-null repository. A
	 * null repository raises IllegalArgumentException before any field is assigned.
	 */
	protected SolutionImporter(VersionInfo versionInfo, ConnectionFactory2 repository, IDataServer dataServer, String clientId, IXMLImportUserChannel usChannel)
		throws RepositoryException
	{
		super(versionInfo, dataServer, clientId, usChannel);
		if (repository == null)
		{
			throw new IllegalArgumentException(STRINGS[0]);
		}
		this.repository = repository;
		contentSpec = repository.getContentSpec();
	}

	/**
	 * Returns the main solution first when it was not skipped, then every other root that was not
	 * skipped, then every style that was imported. It returns null instead of an empty array when
	 * nothing was imported. With forceSync every root and content object gets a fresh uuid and a
	 * new element id, so nothing is matched against existing objects. Any exception rolls back the
	 * transaction, resets the change handler of every solution already loaded or created, and is
	 * rethrown wrapped in a RepositoryException.
	 */
	public IRootObject[] importRootObjects(JarFile f, boolean forceSync) throws RepositoryException
	{
		// Created outside the try so that the catch block can still reach rootEntries and reset
		// the solutions already loaded.
		ImportState state = new ImportState();
		try
		{
			repository.getRootObjectMetaDatasForType(43);
			// The transaction is started before anything is read. It therefore covers the table,
			// style, blob, solution, group and module reference writes of all roots, which then
			// commit or roll back together.
			this.transaction = repository.createTransactionConnection();
			transaction.startTransaction();

			// importTables later reads this listener back and casts it to
			// ImportTransactionListener to register each table it touches. Setting it here is what
			// makes that cast valid.
			transaction.setTransactionListener(new ImportTransactionListener());

			// digests of all read entries, kept sorted for a deterministic total digest
			TreeMap<String, byte[]> digestMap = new TreeMap<String, byte[]>();
			// Seeds the digest map with the version digest under a fixed key, so the version
			// header takes part in the total digest checked later.
			digestMap.put(STRINGS[4], getVersionInfo().getDigest());

			List<String> rootObjectNames = new ArrayList<String>();
			// The root list entry is optional. Without it rootObjectNames holds only the main
			// solution added below, so exactly one root is imported.
			JarEntry rootEntry = f.getJarEntry(STRINGS[8]);
			if (rootEntry != null)
			{
				InputStream rootStream = f.getInputStream(rootEntry);
				// DigestInputStream updates the digest as the reader consumes bytes. dig.digest()
				// is only taken after the loop has read to end of stream, so the stored value
				// covers the whole entry.
				MessageDigest dig = MessageDigest.getInstance(STRINGS[10]);
				DigestInputStream input = new DigestInputStream(rootStream, dig);
				BufferedReader br = new BufferedReader(new InputStreamReader(input));
				rootObjectNames = new ArrayList<String>();
				String line;
				while ((line = br.readLine()) != null)
				{
					rootObjectNames.add(line);
				}
				br.close();
				digestMap.put(STRINGS[8], dig.digest());
			}

			// the main solution always comes last
			rootObjectNames.add(STRINGS[9]);

			// Recorded in the shared state because allocateRootId, resolveRootName and the
			// property and media steps branch on it rather than on the parameter.
			state.forceSync = forceSync;
			for (int i = 0; i < rootObjectNames.size(); i++)
			{
				// First pass: parses the parts of every root before anything is written. This lets
				// generateNewUUIDs and resolveRootName work with the complete set of roots.
				RootEntry rootM = new RootEntry();
				String currentRootName = rootObjectNames.get(i);

				// The main solution's parts live in the base directory. Every other root uses the
				// base directory, the separator and its own name. For a root list of a and b, the
				// three passes read base+sep+a, base+sep+b and then base.
				String rootDir = STRINGS[7];
				if (!STRINGS[9].equals(currentRootName))
				{
					rootDir = rootDir + STRINGS[3] + currentRootName + "";
				}

				RootParts rootParts = new RootParts();
				TableReader tableReader = new TableReader();
				// Each reader adds the digest of every entry it reads to digestMap, so the digest
				// check below covers the parts of all roots.
				rootParts.styleIndex = tableReader.read(f, rootDir, digestMap);

				ViewReader viewReader = new ViewReader();
				rootParts.solutionInfo = viewReader.read(f, rootDir, digestMap);

				SchemaXmlParser schemaReader = new SchemaXmlParser();
				rootParts.tables = schemaReader.read(f, rootDir, digestMap);

				FormReader formReader = new FormReader();
				rootParts.groups = formReader.read(f, rootDir, digestMap);

				RelationReader relReader = new RelationReader();
				rootParts.media = relReader.read(f, rootDir, digestMap);

				ValueListReader vlReader = new ValueListReader();
				rootParts.users = vlReader.read(f, rootDir, digestMap);

				// Below XML version 6 styles are read without the root directory and the elements
				// are StyleSet objects. From version 6 they are read per root directory as
				// StyleRef objects. importStyles expects the matching element type through its
				// version > 5 test.
				if (getVersionInfo().getXMLVersion() < 6)
				{
					StyleReader styleReader = new StyleReader();
					rootParts.styles = styleReader.read(f, digestMap);
				}
				else
				{
					ResourceReader resReader = new ResourceReader();
					rootParts.styles = resReader.read(f, rootDir, digestMap);
				}

				rootM.parts = rootParts;
				rootM.name = rootParts.solutionInfo.name;
				// Picks the revision map recorded for this repository's uuid. It is null when the
				// export holds none for this repository, and that null later turns off
				// revision-based merging and is passed to askForImportPolicy.
				rootM.revisions = rootParts.styleIndex.revisions.get(repository.getRepositoryUUID().toString());
				state.rootEntries.put(currentRootName, rootM);
			}

			// The fresh uuids must exist before allocateRootId runs, because it looks up each
			// root's uuid in newUUIDs and throws 226 when the entry is missing.
			if (state.forceSync)
			{
				generateNewUUIDs(state);
			}

			// Ids are allocated for every root before any name is resolved. resolveRootName
			// compares these ids with existing metadata, and it also relies on customNameMapping
			// having been set by all roots.
			for (String currentRootName : rootObjectNames)
			{
				allocateRootId(state, state.rootEntries.get(currentRootName));
			}

			for (String currentRootName : rootObjectNames)
			{
				resolveRootName(state, state.rootEntries.get(currentRootName));
			}

			// Third pass, per root. Styles and blobs run even for skipped roots because they read
			// and digest their jar entries before checking skip, which keeps digestMap complete.
			// importBlobs fills blobIds and loadOrCreateSolution sets entry.solution, and both are
			// needed by the fourth pass.
			for (String currentRootName : rootObjectNames)
			{
				RootEntry entry = state.rootEntries.get(currentRootName);
				String rootDir = STRINGS[7];
				if (!STRINGS[9].equals(currentRootName))
				{
					rootDir = rootDir + STRINGS[3] + currentRootName + "";
				}

				if (!entry.skip)
				{
					importTables(state, entry);
				}
				importStyles(f, rootDir, state, entry, digestMap);
				// updateModuleReferences also returns early under forceSync. The extra test here
				// only avoids its progress message in that case.
				if (!state.forceSync && !entry.skip)
				{
					updateModuleReferences(state, entry);
				}
				importBlobs(f, rootDir, state, entry, digestMap);
				if (!entry.skip)
				{
					loadOrCreateSolution(state, entry);
				}
			}

			// verify the total digest of the read entries against the one stored in the jar
			byte[][] y = new byte[digestMap.size()][];
			// y receives the per-entry digests in key order, because TreeMap iterates its keys
			// sorted.
			int ypos = 0;
			MessageDigest mdzipFileTotal = MessageDigest.getInstance(STRINGS[6]);
			for (Map.Entry<String, byte[]> entry : digestMap.entrySet())
			{
				if (log.isTraceEnabled())
				{
					log.trace(STRINGS[11] + entry.getKey() + "" + Utils.encodeBASE64(entry.getValue()));
				}
				// All keys are fed first in sorted order. The digest bytes then follow column by
				// column: byte 0 of every digest, then byte 1 of every digest, and so on. For two
				// digests A and B of length 2 the order is A0, B0, A1, B1. The outer bound is the
				// length of the first digest in key order, and y[0] always exists because the
				// version digest was put in the map at the start.
				mdzipFileTotal.update(entry.getKey().getBytes(STRINGS[5]));
				y[ypos++] = entry.getValue();
			}
			for (int xpos = 0; xpos < y[0].length; xpos++)
			{
				for (int i2 = 0; i2 < y.length; i2++)
				{
					mdzipFileTotal.update(y[i2], xpos, 1);
				}
			}
			String digestFromZipRecalculated = Utils.encodeBASE64(mdzipFileTotal.digest());
			log.trace(STRINGS[14] + digestFromZipRecalculated);

			// For XML version above 3 the jar must contain the digest entry, its first line must
			// start with the expected prefix, and the rest must equal the recomputed Base64 value.
			// Each of these failures throws 218. The check runs before commit, so a mismatch rolls
			// back the tables, styles, blobs and solutions written in the earlier passes.
			if (getVersionInfo().getXMLVersion() > 3)
			{
				JarEntry rootXml = f.getJarEntry(STRINGS[2]);
				if (rootXml == null)
				{
					throw new RepositoryException(218);
				}
				// Only the first line of the digest entry is read and compared.
				String digest = new BufferedReader(new InputStreamReader(f.getInputStream(rootXml))).readLine();
				if (digest == null || !digest.startsWith(STRINGS[12]))
				{
					throw new RepositoryException(218);
				}
				if (!digest.substring(STRINGS[12].length()).equals(digestFromZipRecalculated))
				{
					throw new RepositoryException(218);
				}
			}

			// Fourth pass, reached only after the digest check. It fills the solutions and writes
			// them, and collects user sets to be imported after the commit.
			List<Set<UserEntry>> userSets = new ArrayList<Set<UserEntry>>();
			for (String currentRootName : rootObjectNames)
			{
				RootEntry entry = state.rootEntries.get(currentRootName);
				Solution solution = entry.solution;
				RootParts rootParts = entry.parts;
				if (!entry.skip)
				{
					// applySolutionProperties uses blobIds from importBlobs and the name mappings
					// made by the earlier passes. Running it before updateRootObject means the
					// uuid resolver already holds every reference recorded for this solution.
					applySolutionProperties(state, entry);
					importMedia(f, state, entry);
					importGroups(state, entry);
					if (rootParts.users != null)
					{
						userSets.add(rootParts.users);
					}
					if (solution != null)
					{
						solution.getSolutionMetaData().setSolutionType(entry.parts.solutionInfo.solutionType);
						// The resolver is installed only for the duration of updateRootObject, so
						// the uuid references recorded during property application are resolved
						// when the solution is written. It is then cleared before the change
						// handler is released.
						repository.setUnresolvedUUIDResolver(state.uuidResolver);
						repository.updateRootObject(solution);
						repository.setUnresolvedUUIDResolver((IUnresolvedUUIDResolver)null);
						repository.releaseChangeHandler((TransactionalConnection)solution.getChangeHandler(), solution.getRootObjectMetaData());
					}
				}
			}

			// Both methods catch every Throwable and only report it, so they do not abort the
			// import. They run before the repository commit but write through their own data
			// server transactions.
			importSampleData(f, state, importHandler);
			importI18NData(f, state, importHandler);
			// Committing here makes the repository changes final. A failure in the user import
			// that follows can only be reported, not rolled back.
			transaction.commit();

			try
			{
				Iterator<Set<UserEntry>> it = userSets.iterator();
				while (it.hasNext())
				{
					importUsers(it.next());
				}
			}
			catch (Exception e)
			{
				importHandler.info(STRINGS[13] + e, 3);
			}

			// drop the style names that were skipped
			Iterator<?> styleIt = state.styles.entrySet().iterator();
			// Null values are the placeholders importStyles puts in for every style name, and they
			// stay null when the local style was kept. They are removed so that only Style objects
			// are added to the returned array.
			while (styleIt.hasNext())
			{
				if (((Map.Entry<?, ?>)styleIt.next()).getValue() == null)
				{
					styleIt.remove();
				}
			}

			List<IRootObject> rootObjObjectsRv = new ArrayList<IRootObject>();
			// The main solution's entry is removed first so that it is placed first in the result.
			// The other roots follow in the map's iteration order.
			RootEntry remove = state.rootEntries.remove(STRINGS[9]);
			if (!remove.skip)
			{
				rootObjObjectsRv.add(remove.solution);
			}

			Iterator<RootEntry> it = state.rootEntries.values().iterator();
			while (it.hasNext())
			{
				RootEntry next = it.next();
				if (!next.skip)
				{
					rootObjObjectsRv.add(next.solution);
				}
			}

			rootObjObjectsRv.addAll(state.styles.values());
			// Returns null rather than an empty array when every root was skipped and no style was
			// imported.
			return rootObjObjectsRv.size() > 0 ? rootObjObjectsRv.toArray(new IRootObject[rootObjObjectsRv.size()]) : null;
		}
		catch (Exception e)
		{
			// Rolls back the repository transaction first. Each solution that already got a change
			// handler is then reset, and a RepositoryException returned by reset is only logged,
			// so the original cause is still the one thrown.
			Utils.rollback(transaction);
			for (RootEntry entry : state.rootEntries.values())
			{
				if (entry.solution != null)
				{
					RepositoryException rase = ((TransactionalConnection)entry.solution.getChangeHandler()).reset((Exception)null);
					if (rase != null)
					{
						log.error("", rase);
					}
				}
			}
			log.trace("", e);
			throw new RepositoryException(e);
		}
		finally
		{
			// Runs on both success and failure, so the connection never stays open. It is also why
			// transaction is null outside this method.
			Utils.closeConnection(transaction);
			transaction = null;
		}
	}

	/**
	 * For each root, every key in the revision map stored under that root's own repositoryUuid
	 * gets a fresh random uuid, and so does the root's own uuid. A key that appears in two roots
	 * is overwritten by the later root. allocateRootId, importMedia, applyOwnProperties and
	 * importGroups throw 226 when a uuid they need is absent from this map.
	 */
	protected void generateNewUUIDs(ImportState state)
	{
		Iterator<RootEntry> it = state.rootEntries.values().iterator();
		while (it.hasNext())
		{
			RootEntry entry = it.next();
			StyleIndex idx = entry.parts.styleIndex;
			Iterator<?> styleNameIt = ((Map<?, ?>)idx.revisions.get(idx.repositoryUuid)).keySet().iterator();
			while (styleNameIt.hasNext())
			{
				String associatedFormName = (String)styleNameIt.next();
				state.newUUIDs.put(associatedFormName, UUID.randomUUID());
			}
			state.newUUIDs.put(entry.parts.solutionInfo.uuid, UUID.randomUUID());
		}
	}

	/**
	 * Sets entry.rootId and entry.uuid. Under forceSync the root always gets the new uuid and a
	 * new id, and its revisions are cleared so that later merge checks see no recorded revision.
	 * Without it the existing id for the uuid is reused, and only the marker -100 leads to a new
	 * id.
	 */
	protected void allocateRootId(ImportState state, RootEntry entry) throws RepositoryException, SQLException
	{
		String currentRootObjectXMLName = entry.parts.solutionInfo.uuid;
		int currentRootId;

		// A custom name counts only when it has non-blank text. The flag in state is ORed across
		// roots: once any root has a custom name it stays true for the rest of the import.
		// resolveRootName uses it to throw instead of asking the user.
		boolean nameHasCustomMapping = entry.parts.solutionInfo.customName != null && entry.parts.solutionInfo.customName.trim().length() != 0;
		state.customNameMapping = state.customNameMapping || nameHasCustomMapping;

		if (state.forceSync)
		{
			if (nameHasCustomMapping)
			{
				// Custom name mapping and forced sync cannot be combined, because forced sync
				// invents new uuids for every root.
				throw new RepositoryException(STRINGS[178]);
			}
			UUID currentUUId = state.newUUIDs.get(currentRootObjectXMLName);
			if (currentUUId == null)
			{
				throw new RepositoryException(226);
			}
			currentRootObjectXMLName = currentUUId.toString();

			// always a new object
			currentRootId = (int)repository.getNextElementId(13);
			entry.revisions = null;
		}
		else
		{
			// Looks the root up by the uuid string from the export. -100 is the value that means
			// no element has that uuid.
			currentRootId = repository.getElementIdForUUIDString(currentRootObjectXMLName);
			if (currentRootId == -100)
			{
				currentRootId = (int)repository.getNextElementId(13);
			}
		}
		entry.rootId = currentRootId;
		entry.uuid = currentRootObjectXMLName;
		log.trace(STRINGS[176] + currentRootId + STRINGS[177] + currentRootObjectXMLName + STRINGS[175]);
	}

	/**
	 * Decides the name a root is stored under. First, when not forcing sync, an existing root with
	 * the same id but another name is either accepted under the local name or aborts. Second, any
	 * root with the same name but a different id must be renamed, skipped or aborts. When the
	 * final name differs from the exported one, the mapping is recorded under key 43 so that
	 * module lists and name-typed properties can be rewritten later.
	 */
	protected void resolveRootName(ImportState state, RootEntry entry) throws RepositoryException, SQLException
	{
		int currentRootId = entry.rootId;
		String currentRootObjectName = entry.name;

		if (!state.forceSync)
		{
			RootObjectMetaData rootMetaDataForId = repository.getRootObjectMetaData(currentRootId);
			if (rootMetaDataForId != null)
			{
				String rootObjectNameForCurrentId = rootMetaDataForId.getName();
				if (!rootObjectNameForCurrentId.equals(currentRootObjectName))
				{
					// root object with the id to be used exists, but the name doesn't match
					if (state.customNameMapping)
					{
						// With custom name mappings active there is no user prompt, and a name
						// mismatch on the reused id fails at once.
						throw new RepositoryException(STRINGS[24] + currentRootObjectName + STRINGS[25] + rootObjectNameForCurrentId + STRINGS[21]);
					}

					// Answer 1 aborts with 403. Answer 2 takes over the local name, so the
					// existing root is updated under its current name. Any other answer is logged
					// and throws RepositoryException(1).
					int answer = importHandler.askImportRootObjectAsLocalName(currentRootObjectName, rootObjectNameForCurrentId, 43);
					switch (answer)
					{
						case 1 :
							throw new RepositoryException(403);

						case 2 :
							currentRootObjectName = rootObjectNameForCurrentId;
							break;

						default :
							log.error(STRINGS[16] + answer);
							throw new RepositoryException(1);
					}
				}
			}
		}

		// check name collision
		RootObjectMetaData rootMetaDataForName = repository.getRootObjectMetaData(currentRootObjectName, 43);
		// Under forceSync a free name still offers the user a rename. Answer 4 with a non-null new
		// name replaces the name, and the new name is looked up again so the collision check below
		// applies to it.
		if (rootMetaDataForName == null && state.forceSync && importHandler.askRenameRootObjectAction(currentRootObjectName, 43) == 4 &&
			importHandler.getNewName() != null)
		{
			currentRootObjectName = importHandler.getNewName();
			rootMetaDataForName = repository.getRootObjectMetaData(currentRootObjectName, 43);
		}

		if (rootMetaDataForName != null && rootMetaDataForName.getRootObjectId() != currentRootId)
		{
			// a root object with the same name already exists but the id's do not match
			if (state.customNameMapping)
			{
				// As in the id check, custom name mappings turn a name clash into an immediate
				// error instead of a prompt.
				throw new RepositoryException(STRINGS[19] + currentRootObjectName + STRINGS[20]);
			}

			// Repeats until the name is free or already belongs to the same id, or the root is
			// skipped. Answer 4 takes the user's new name and looks it up again. Answer 6 sets
			// skip, which ends the loop and makes the later passes leave this root's solution,
			// tables and groups untouched. Answer 1 aborts, and any other answer throws
			// RepositoryException(1).
			while (rootMetaDataForName != null && rootMetaDataForName.getRootObjectId() != currentRootId && !entry.skip)
			{
				int answer = importHandler.askRenameRootObjectAction(currentRootObjectName, 43);
				switch (answer)
				{
					case 1 :
						throw new RepositoryException(403);

					case 4 :
						currentRootObjectName = importHandler.getNewName();
						break;

					case 6 :
						entry.skip = true;
						break;

					default :
						log.error(STRINGS[16] + answer);
						throw new RepositoryException(1);
				}
				rootMetaDataForName = repository.getRootObjectMetaData(currentRootObjectName, 43);
			}
		}

		// A mapping is only added when the name actually changed. It is keyed by the exported
		// name, so applyOwnProperties and applySolutionProperties can translate references that
		// still use that name.
		if (!entry.name.equals(currentRootObjectName))
		{
			Map<String, String> map = state.nameMappings.get(new Integer(43));
			if (map == null)
			{
				map = new HashMap<String, String>();
				state.nameMappings.put(new Integer(43), map);
			}
			map.put(entry.name, currentRootObjectName);
		}
		entry.name = currentRootObjectName;
		log.trace(STRINGS[23] + currentRootObjectName + STRINGS[22]);
	}

	/**
	 * Handles the styles of one root. Each style name is dealt with once per import, because
	 * state.styles remembers every name seen across roots. From XML version 6 the CSS text is read
	 * from a separate jar entry, which is also digested. Older versions build the CSS from
	 * property bindings. Conflicts with an existing style are settled through
	 * askStyleAlreadyExistsAction.
	 */
	protected void importStyles(JarFile f, String rootDir, ImportState state, RootEntry entry, TreeMap<String, byte[]> digestMap) throws RepositoryException,
		NoSuchAlgorithmException, IOException, IllegalArgumentException, SQLException, IntrospectionException, IllegalAccessException,
		InvocationTargetException
	{
		importHandler.info(STRINGS[33] + rootDir + "", 0);
		// True for XML version above 5, where the style elements are StyleRef objects backed by
		// CSS files. The false branch expects the StyleSet objects produced for versions below 6.
		boolean styleLookupBroken = getVersionInfo().getXMLVersion() > 5;

		Iterator<?> iLanguage = entry.parts.styles.iterator();
		while (iLanguage.hasNext())
		{
			String styleName;
			String css = null;
			Set<StyleBinding> bindings = null;

			if (styleLookupBroken)
			{
				StyleRef sRef = (StyleRef)iLanguage.next();
				styleName = sRef.name;
				// The CSS entry name is the root directory, a separator, the file name from the
				// style reference and a suffix. A missing entry is reported at level 3 and aborts
				// with 226.
				String styleFileName = rootDir + STRINGS[31] + sRef.fileName + STRINGS[36];
				JarEntry styleEntry = f.getJarEntry(styleFileName);
				if (styleEntry == null)
				{
					importHandler.info(STRINGS[27] + styleFileName + STRINGS[37] + styleName + STRINGS[35], 3);
					throw new RepositoryException(226);
				}
				// The CSS entry is read and digested in full before the skip check below. This
				// keeps the total digest correct even for roots the user chose to skip.
				MessageDigest dig = MessageDigest.getInstance(STRINGS[10]);
				DigestInputStream styleStream = new DigestInputStream(f.getInputStream(styleEntry), dig);
				BufferedReader styleReader = new BufferedReader(new InputStreamReader(styleStream));
				StringBuffer csdStringBuf = new StringBuffer();
				char[] cbuf = new char[1024];
				int readVal;
				while ((readVal = styleReader.read(cbuf)) != -1)
				{
					csdStringBuf.append(cbuf, 0, readVal);
				}
				styleReader.close();
				digestMap.put(styleEntry.getName(), dig.digest());
				css = csdStringBuf.toString();
			}
			else
			{
				StyleSet sSet = (StyleSet)iLanguage.next();
				styleName = sSet.name;
				bindings = sSet.bindings;
			}
			// Skipped roots stop here, after their CSS files have been read and digested but
			// before any style is written or registered.
			if (entry.skip)
			{
				continue;
			}

			if (!state.styles.containsKey(styleName))
			{
				// The null placeholder marks the name as handled before the conflict prompt. A
				// later root with the same style name is then ignored even if this one ends up
				// keeping the local style. importRootObjects strips the remaining nulls before
				// returning.
				state.styles.put(styleName, null);

				String originalName = styleName;
				RootObjectMetaData sMeta = repository.getRootObjectMetaData(styleName, 10);
				boolean skipStyle = false;
				// Loops while a style with this name exists with a real id. Answer 1 leaves the
				// style alone. Answer 3 keeps sMeta, so the existing style is loaded and
				// overwritten. Answer 4 takes a new name and checks it again. Any other answer
				// throws RepositoryException(1).
				styleLoop : while (sMeta != null && sMeta.getRootObjectId() != -100)
				{
					int style_conflict_answer = importHandler.askStyleAlreadyExistsAction(styleName);
					switch (style_conflict_answer)
					{
						case 1 : // keep the local style
							skipStyle = true;
							break styleLoop;
						case 3 : // overwrite the existing style
							break styleLoop;
						case 4 : // rename
							styleName = importHandler.getNewName();
							sMeta = repository.getRootObjectMetaData(styleName, 10);
							break;
						default :
							log.error(STRINGS[16] + style_conflict_answer);
							throw new RepositoryException(1);
					}
				}

				if (!skipStyle)
				{
					// A rename is recorded under key 10 so that properties referring to the old
					// style name can be mapped to the new one.
					if (!originalName.equals(styleName))
					{
						Map<String, String> map = state.nameMappings.get(new Integer(10));
						if (map == null)
						{
							map = new HashMap<String, String>();
							state.nameMappings.put(new Integer(10), map);
						}
						map.put(originalName, styleName);
					}

					Style style;
					// With no existing metadata a new style is created with a fresh id and a
					// random uuid. Otherwise the existing style is loaded by its id within the
					// same transaction.
					if (sMeta == null)
					{
						int styleId = (int)repository.getNextElementId(13);
						style = (Style)repository.createRootObject(transaction, false, styleName, 10, styleId, UUID.randomUUID());
					}
					else
					{
						int styleId = sMeta.getRootObjectId();
						style = (Style)repository.loadRootObject(transaction, false, styleId);
					}

					// From version 6 the CSS is replaced only under forced sync, with merging
					// disabled, or when local values do not win merge conflicts. Otherwise the
					// existing CSS stays, but the style is still written and returned. Older
					// versions always regenerate the CSS from the bindings.
					if (styleLookupBroken && (state.forceSync || !importHandler.getMergeEnabled() || !importHandler.getUseLocalOnMergeConflict()))
					{
						style.setCSSText(css);
					}
					else if (!styleLookupBroken)
					{
						// object type id to (property id to value)
						Map<Integer, Map<Integer, String>> result = new HashMap<Integer, Map<Integer, String>>();
						// Each binding value must be convertible for its property's type. A
						// non-blank value that converts to null is logged, reported at level 3,
						// and aborts with 220. Blank or null values pass through unchanged.
						Iterator<StyleBinding> bindIt = bindings.iterator();
						while (bindIt.hasNext())
						{
							StyleBinding bind = bindIt.next();
							int propId = bind.contentId;
							String uuidAsStringVal = bind.value;
							ContentSpec.Element spec = contentSpec.getElementByContentID(propId);
							Integer objIdSpec = new Integer(spec.getObjectTypeID());
							int type = spec.getTypeID();
							if (repository.convertArgumentStringToObject(type, uuidAsStringVal) == null && uuidAsStringVal != null &&
								!"".equals(uuidAsStringVal.trim()))
							{
								log.error(STRINGS[34] + uuidAsStringVal + STRINGS[26] + propId);
								importHandler.info(STRINGS[30] + uuidAsStringVal + STRINGS[28] + styleName + STRINGS[29] + propId + STRINGS[32], 3);
								throw new RepositoryException(220);
							}
							Map<Integer, String> stile = result.get(objIdSpec);
							if (stile == null)
							{
								stile = new HashMap<Integer, String>();
								result.put(objIdSpec, stile);
							}
							stile.put(new Integer(propId), uuidAsStringVal);
						}
						// The CSS is generated from the whole grouped map at once, after every
						// binding of the style has been checked.
						style.setCSSText(RepositoryHelper.generateCSSText(repository, result));
					}
					repository.updateRootObject(style);
					// Replaces the null placeholder with the Style object, which is how the style
					// reaches the array returned by importRootObjects.
					state.styles.put(styleName, style);
					importHandler.info(STRINGS[38] + styleName + STRINGS[17], 1);
				}
				// Progress is reported once per new style name, including names where the local
				// style was kept.
				importHandler.notifyWorkDone(-1.0F);
			}
		}
	}

	/**
	 * Reads every media entry of the root into memory and digests it, even for skipped roots, so
	 * that the total digest stays complete. Only roots that are not skipped store the bytes as a
	 * blob. blobIds is keyed by the uuid string found in the export, not by any fresh uuid,
	 * because importMedia and applyOwnProperties look it up with the exported value.
	 */
	protected void importBlobs(JarFile f, String rootDir, ImportState state, RootEntry entry, TreeMap<String, byte[]> digestMap) throws IOException,
		RepositoryException, SQLException, NoSuchAlgorithmException
	{
		importHandler.info(STRINGS[126] + rootDir + "", 0);
		Iterator<?> iMedia = entry.parts.media.iterator();
		while (iMedia.hasNext())
		{
			MediaEntry sRef = (MediaEntry)iMedia.next();
			JarEntry mediaEntry = f.getJarEntry(sRef.path);
			MessageDigest dig = MessageDigest.getInstance(STRINGS[10]);
			DigestInputStream styleStream = new DigestInputStream(f.getInputStream(mediaEntry), dig);
			BufferedInputStream styleReader = new BufferedInputStream(styleStream);
			// The whole entry is copied into a growing in-memory buffer that starts at 4096 bytes,
			// so the largest media item has to fit in memory.
			ByteArrayOutputStream bOut = new ByteArrayOutputStream(4096);
			Utils.streamCopy(styleReader, bOut);
			styleReader.close();
			digestMap.put(mediaEntry.getName(), dig.digest());
			if (!entry.skip)
			{
				byte[] mediaBlob = bOut.toByteArray();
				int blobID = repository.storeBlob(mediaBlob);
				state.blobIds.put(sRef.uuid, new Integer(blobID));
			}
			importHandler.notifyWorkDone(-1.0F);
		}
	}

	/**
	 * Creates or updates one Media object per exported media entry, using the blob id stored by
	 * importBlobs. A missing blob id throws 226. Under forced sync every media item gets its fresh
	 * uuid and is created new. Otherwise an existing element with the same uuid is reused, and the
	 * user decides whether changed data or a name clash may overwrite it.
	 */
	protected void importMedia(JarFile f, ImportState state, RootEntry entry) throws IOException, RepositoryException, SQLException, NoSuchAlgorithmException,
		IllegalAccessException, IntrospectionException, InvocationTargetException
	{
		Solution solution = entry.solution;

		importHandler.info(STRINGS[18], 0);
		Iterator<?> iMedia = entry.parts.media.iterator();
		while (iMedia.hasNext())
		{
			MediaEntry sRef = (MediaEntry)iMedia.next();

			// -100 stands for no element id found. It stays at that value under forced sync, which
			// makes the code below allocate a new id.
			int currentMediaId = -100;
			Media activeMediaObject = null;
			boolean overwriteAllowed = true;
			Integer blobID = state.blobIds.get(sRef.uuid);
			if (blobID == null)
			{
				throw new RepositoryException(226);
			}

			UUID currentUUId;
			if (state.forceSync)
			{
				currentUUId = state.newUUIDs.get(sRef.uuid);
				if (currentUUId == null)
				{
					throw new RepositoryException(226);
				}
			}
			else
			{
				currentUUId = UUID.fromString(sRef.uuid);
				currentMediaId = repository.getElementIdForUUID(currentUUId);
				// A positive id means the uuid already exists. The media is looked up in the
				// solution first, and then anywhere via findPersist. An element found there that
				// is not a Media aborts with 219.
				if (currentMediaId > 0)
				{
					activeMediaObject = solution.getMedia(currentMediaId);
					if (activeMediaObject == null)
					{
						IPersist activeObject = repository.findPersist(solution, currentMediaId, solution);
						if (activeObject != null && !(activeObject instanceof Media))
						{
							throw new RepositoryException(219);
						}
						activeMediaObject = (Media)activeObject;
					}
					else
					{
						// The prompt appears only when the blob id, name or mime type differs.
						// Answer 1 keeps the local media unchanged, answer 3 allows the overwrite,
						// and any other answer throws RepositoryException(1).
						if (activeMediaObject.getBlobId() != blobID.intValue() || !sRef.name.equals(activeMediaObject.getName()) ||
							!sRef.mimeType.equals(activeMediaObject.getMimeType()))
						{
							int answer = importHandler.askMediaChangedAction(sRef.name);
							switch (answer)
							{
								case 1 : // do not replace
									overwriteAllowed = false;
									break;

								case 3 : // overwrite
									break;

								default :
									log.error(STRINGS[16] + answer);
									throw new RepositoryException(1);
							}
						}
						// The name clash check is done only when the media will be overwritten and
						// its name is changing. A media with the target name but a different id
						// triggers askMediaNameCollisionAction.
						if (overwriteAllowed && !activeMediaObject.getName().equals(sRef.name))
						{
							Media nameConflictMediaObject = solution.getMedia(sRef.name);
							if (nameConflictMediaObject != null && nameConflictMediaObject.getID() != activeMediaObject.getID())
							{
								int answer = importHandler.askMediaNameCollisionAction(sRef.name);
								switch (answer)
								{
									case 1 : // do not replace
										overwriteAllowed = false;
										break;

									case 3 : // overwrite
										solution.removeChild(activeMediaObject);
										break;

									default :
										log.error(STRINGS[16] + answer);
										throw new RepositoryException(1);
								}
							}
						}
					}
				}
			}
			// Only the -100 marker leads to a new element id. Any other value returned by the uuid
			// lookup is kept as it is.
			if (currentMediaId == -100)
			{
				currentMediaId = (int)repository.getNextElementId(13);
			}
			// A new Media is created with type id 37 through the solution's change handler and
			// added to the solution. overwriteAllowed is still true in that case, so blob id, name
			// and mime type are set below.
			if (activeMediaObject == null)
			{
				activeMediaObject = (Media)solution.getChangeHandler().createNewObject(solution, 37, currentMediaId, currentUUId);
				solution.addChild(activeMediaObject);
				importHandler.info(STRINGS[15] + sRef.name + STRINGS[17], 1);
			}
			if (overwriteAllowed)
			{
				activeMediaObject.setBlobId(blobID.intValue());
				activeMediaObject.setName(sRef.name);
				activeMediaObject.setMimeType(sRef.mimeType);
			}
			importHandler.notifyWorkDone(-1.0F);
		}
	}

	/**
	 * Works per server named in the export. It maps the name through earlier choices, asks for a
	 * server when the name is the repository marker or unknown, and records any change under key
	 * 8. For each table it creates the table if missing, registers it with the transaction
	 * listener, creates or compares columns, settles sequence types, and syncs the table with the
	 * database. It then copies the column info from the definition.
	 */
	protected void importTables(ImportState state, RootEntry entry) throws RemoteException, RepositoryException, SQLException, Exception
	{
		IValidateName nameValidator = DummyValidator.INSTANCE;

		importHandler.info(STRINGS[149], 0);

		// per server: resolve the server, then create or check its tables and columns
		Iterator<Map.Entry<String, Set<TableDefinition>>> it = entry.parts.tables.entrySet().iterator();
		// The sequence override question is asked at most once per server, and only for tables
		// that already existed. The two flags below are reset for each server.
		while (it.hasNext())
		{
			Map.Entry<String, Set<TableDefinition>> next = it.next();
			String currentServerName = next.getKey();
			Set<TableDefinition> tbDefSet = next.getValue();

			boolean checkedFirstIfAlterColumnSequencesNeedsToBeAccepted = false;
			boolean acceptAlterColumnSequencesForAll = false;

			// Server mappings from earlier roots or answers are applied first, so a server chosen
			// once is reused without asking again.
			Map<String, String> mappedNames = state.nameMappings.get(new Integer(8));
			if (mappedNames != null)
			{
				String altgServerName = mappedNames.get(currentServerName);
				if (altgServerName != null)
				{
					currentServerName = altgServerName;
				}
			}

			String currentServerMappingName = currentServerName;
			// currentServerMappingName holds the name after mapping but before any prompt. The
			// server picked for the repository marker or an unknown name is therefore recorded as
			// a mapping from that name below.
			if (STRINGS[102].equals(currentServerName))
			{
				currentServerName = importHandler.askServerForRepositoryUserData();
				if (currentServerName == null) throw new RepositoryException(403);
			}

			DataServer carrier = (DataServer)repository.getServer(currentServerName);
			log.trace(STRINGS[164] + carrier + STRINGS[137] + currentServerName + "");

			// Repeats until the server exists. Answer 4 switches to the name the user gives,
			// answer 5 retries the same name, answer 1 aborts with 403, and any other answer
			// throws RepositoryException(1).
			while (carrier == null)
			{
				int answer = importHandler.askUnknownServerAction(currentServerName);
				switch (answer)
				{
					case 1 : // cancel this import
						throw new RepositoryException(403);
					case 4 : // use another server
						currentServerName = importHandler.getNewName();
						carrier = (DataServer)repository.getServer(currentServerName);
						break;
					case 5 : // retry
						carrier = (DataServer)repository.getServer(currentServerName);
						break;
					default :
						log.error(STRINGS[16] + answer);
						throw new RepositoryException(1);
				}
			}

			// Recorded under key 8 so that later roots, permission elements, the i18n server
			// property, sample data and i18n data use the same server.
			if (!currentServerMappingName.equals(currentServerName))
			{
				Map<String, String> mapp = state.nameMappings.get(new Integer(8));
				if (mapp == null)
				{
					mapp = new HashMap<String, String>();
					state.nameMappings.put(new Integer(8), mapp);
				}
				mapp.put(currentServerMappingName, currentServerName);
			}

			Iterator<TableDefinition> tabelIT = tbDefSet.iterator();
			while (tabelIT.hasNext())
			{
				TableDefinition tableDefinition = tabelIT.next();

				Table easyTablePointer = carrier.getTable(tableDefinition.name);
				boolean doesTableNeedCreating = easyTablePointer == null;

				if (doesTableNeedCreating)
				{
					// Below XML version 3 the stored create statement is executed directly on a
					// connection taken from the server and committed at once. After flushTables
					// the table must be visible on the server, or the import fails.
					if (getVersionInfo().getXMLVersion() < 3)
					{
						log.trace(STRINGS[143] + tableDefinition.name + STRINGS[136] + tableDefinition.createSql + "");

						// only a plain create statement from the file is executed
						String lowerCaseStatement = tableDefinition.createSql.toLowerCase();
						// The lower-cased statement may not contain a semicolon or any of the six
						// listed texts anywhere. It must also start with the required prefix,
						// because that last test only accepts position 0.
						if (lowerCaseStatement.indexOf(';') >= 0 || lowerCaseStatement.indexOf(STRINGS[152]) >= 0 ||
							lowerCaseStatement.indexOf(STRINGS[168]) >= 0 || lowerCaseStatement.indexOf(STRINGS[174]) >= 0 ||
							lowerCaseStatement.indexOf(STRINGS[154]) >= 0 || lowerCaseStatement.indexOf(STRINGS[130]) >= 0 ||
							lowerCaseStatement.indexOf(STRINGS[128]) >= 0 || lowerCaseStatement.indexOf(STRINGS[158]) != 0)
						{
							throw new RepositoryException(STRINGS[129] + tableDefinition.name + STRINGS[17]);
						}

						Connection connection = null;
						PreparedStatement statement = null;
						try
						{
							connection = carrier.getConnection();
							statement = connection.prepareStatement(tableDefinition.createSql);
							statement.execute();
							connection.commit();
						}
						finally
						{
							Utils.closeStatement(statement);
							Utils.closeConnection(connection);
						}
						carrier.flushTables();

						easyTablePointer = carrier.getTable(tableDefinition.name);
						if (easyTablePointer == null)
						{
							throw new RepositoryException(STRINGS[162] + tableDefinition.name + STRINGS[148] + currentServerName + "");
						}
						importHandler.info(STRINGS[163] + tableDefinition.name + STRINGS[68] + currentServerName + STRINGS[17], 1);
					}
					else
					{
						importHandler.info(STRINGS[163] + tableDefinition.name + STRINGS[68] + currentServerName + STRINGS[17], 1);
						// From version 3 only the table object is created here. The database table
						// itself is made by syncTableObjWithDB further down.
						easyTablePointer = carrier.createNewTable(nameValidator, tableDefinition.name, false);
					}
				}

				((ImportTransactionListener)transaction.getTransactionListener()).addTable(carrier, easyTablePointer);

				// Each column of the definition is created if missing, or, from version 3,
				// compared and any differences reported. Sequence settings are then reconciled.
				Iterator<ColumnDefinition> cDefit = tableDefinition.columns.iterator();
				while (cDefit.hasNext())
				{
					ColumnDefinition colInf = cDefit.next();
					Column local_Col = easyTablePointer.getColumn(colInf.name);
					boolean columnDidNotExist = local_Col == null;

					// Below version 3 a missing column is only reported and skipped. The existence
					// check after the sync then fails for it.
					if (columnDidNotExist)
					{
						if (getVersionInfo().getXMLVersion() < 3)
						{
							log.error(STRINGS[172] + colInf.name + STRINGS[135] + tableDefinition.name + "");
							importHandler.info(STRINGS[170] + tableDefinition.name + STRINGS[150] + colInf.name + STRINGS[17], 3);
							continue;
						}
						local_Col = easyTablePointer.createNewColumn(nameValidator, colInf.name, colInf.type, colInf.length);
						// Bit 1 of the exported flags marks a database primary key column.
						local_Col.setDatabasePK((colInf.flags & 1) != 0);
						local_Col.setAllowNull(colInf.allowNull);
						importHandler.info(STRINGS[147] + colInf.name + STRINGS[135] + tableDefinition.name + STRINGS[17], 1);
					}
					else if (getVersionInfo().getXMLVersion() >= 3)
					{
						int diskType = Column.mapToDefaultType(local_Col.getType());
						int expectType = Column.mapToDefaultType(colInf.type);
						if (diskType != expectType)
						{
							importHandler.info(STRINGS[171] + colInf.name + STRINGS[156] + tableDefinition.name + STRINGS[68] + carrier.getName() +
								STRINGS[140] + Column.getDisplayTypeString(diskType) + STRINGS[132] + Column.getDisplayTypeString(expectType) + "", 2);
						}
						if (local_Col.getLength() < colInf.length && colInf.length != 0)
						{
							importHandler.info(STRINGS[171] + colInf.name + STRINGS[156] + tableDefinition.name + STRINGS[68] + carrier.getName() +
								STRINGS[167] + local_Col.getLength() + STRINGS[133] + colInf.length + "", 2);
						}
						if (local_Col.getFlags() != colInf.flags)
						{
							importHandler.info(STRINGS[171] + colInf.name + STRINGS[156] + tableDefinition.name + STRINGS[68] + carrier.getName() +
								STRINGS[131] + Column.getFlagsString(local_Col.getRowIdentType()) + STRINGS[142] + Column.getFlagsString(colInf.flags) +
								STRINGS[144], 2);
						}
						if (local_Col.getAllowNull() != colInf.allowNull)
						{
							importHandler.info(STRINGS[171] + colInf.name + STRINGS[156] + tableDefinition.name + STRINGS[68] + carrier.getName() +
								STRINGS[145] + (local_Col.getAllowNull() ? STRINGS[146] : STRINGS[166]) + STRINGS[141] +
								(colInf.allowNull ? STRINGS[139] : STRINGS[155]) + "", 2);
						}
					}

					ColumnInfo columnInfo = local_Col.getColumnInfo();
					// newColumnInfo marks columns that had no column info before. The copy loop
					// below uses it to force the sequence name, chars and step size onto them.
					colInf.newColumnInfo = columnDidNotExist || columnInfo == null;
					// A match needs an existing column with column info whose auto-enter type,
					// subtype and database sequence name equal the exported ones. New columns
					// never match, so their sequence settings are always applied.
					boolean sequenceInfoMatch = !columnDidNotExist && columnInfo != null &&
						columnInfo.hasSameAutoEnterType(colInf.autoEnterType, colInf.autoEnterSubType, colInf.databaseSequenceName);
					if (!sequenceInfoMatch)
					{
						// The first mismatch on a table that already existed asks the user once
						// for the whole server. Answer 2 accepts sequence changes for every later
						// column of that server.
						if (!doesTableNeedCreating && !checkedFirstIfAlterColumnSequencesNeedsToBeAccepted)
						{
							acceptAlterColumnSequencesForAll = importHandler.askOverrideSequenceTypes(carrier.getName()) == 2;
							checkedFirstIfAlterColumnSequencesNeedsToBeAccepted = true;
						}

						// When the change is declined on an existing table, autoEnterType is set
						// to -1 so that the copy loop leaves the auto-enter settings alone.
						// continue also skips the sequence setup for this column.
						if (!doesTableNeedCreating && !acceptAlterColumnSequencesForAll)
						{
							importHandler.info(STRINGS[138] + colInf.name + STRINGS[156] + tableDefinition.name + STRINGS[68] + carrier.getName() +
								STRINGS[17], 2);
							colInf.autoEnterType = -1;
							continue;
						}

						// Auto-enter type 2 columns get their sequence type set here. A subtype
						// the server does not support falls back to sequence type 0, and that
						// fallback is reported.
						if (colInf.autoEnterType == 2)
						{
							try
							{
								int tmpSequenceType = colInf.autoEnterSubType;
								if (!carrier.supportsSequenceType(tmpSequenceType, local_Col))
								{
									importHandler.info(STRINGS[169] + colInf.name + STRINGS[156] + tableDefinition.name + STRINGS[68] + carrier.getName() +
										STRINGS[127] + ColumnInfo.getSeqDisplayTypeString(tmpSequenceType) + STRINGS[134] +
										ColumnInfo.getSeqDisplayTypeString(0) + STRINGS[159], 2);
									tmpSequenceType = 0;
								}
								else if (tmpSequenceType == 2 && easyTablePointer.getExistInDB())
								{
									if (!doesTableNeedCreating && !acceptAlterColumnSequencesForAll)
									{
										importHandler.info(STRINGS[169] + colInf.name + STRINGS[156] + tableDefinition.name + STRINGS[68] +
											carrier.getName() + STRINGS[127] + ColumnInfo.getSeqDisplayTypeString(tmpSequenceType) + STRINGS[160] +
											ColumnInfo.getSeqDisplayTypeString(0) + STRINGS[159], 2);
										tmpSequenceType = 0;
									}
									else
									{
										importHandler.info(STRINGS[161] + ColumnInfo.getSeqDisplayTypeString(2) + STRINGS[157] + colInf.name + STRINGS[156] +
											tableDefinition.name + STRINGS[68] + carrier.getName() + STRINGS[173], 2);
									}
								}
								// Setting autoEnterType to -1 afterwards stops the copy loop from
								// overwriting the auto-enter type and subtype again from the
								// definition.
								local_Col.setSequenceType(tmpSequenceType);
								colInf.autoEnterType = -1;
							}
							catch (Exception e1)
							{
								log.trace("", e1);
								throw new RepositoryException(e1);
							}
						}
					}
				}

				try
				{
					// Writes the table object, with its new columns and sequence types, to the
					// database.
					carrier.syncTableObjWithDB(easyTablePointer, false, false, null);
				}
				catch (Exception z)
				{
					// On a failed sync the objects that did not reach the database are taken back
					// out. A new table is removed from the server, and for an existing table every
					// column not yet in the database is removed. Errors during this cleanup are
					// only logged, and the original exception is rethrown.
					try
					{
						// clear the entities that did not make it into the database
						if (doesTableNeedCreating)
						{
							if (!easyTablePointer.getExistInDB())
							{
								carrier.removeTable(easyTablePointer);
							}
						}
						else
						{
							Iterator<ColumnDefinition> exT = tableDefinition.columns.iterator();
							while (exT.hasNext())
							{
								Column newColExptFound = easyTablePointer.getColumn(exT.next().name);
								if (newColExptFound != null && !newColExptFound.getExistInDB())
								{
									easyTablePointer.removeColumn(newColExptFound);
								}
							}
						}
					}
					catch (Exception doubleTrouble)
					{
						log.error("", doubleTrouble);
					}
					throw z;
				}

				// After the sync every column of the definition must exist on the table, or the
				// import fails naming the column, table and server.
				Iterator<ColumnDefinition> exT = tableDefinition.columns.iterator();
				while (exT.hasNext())
				{
					ColumnDefinition columnDefinition = exT.next();
					Column column = easyTablePointer.getColumn(columnDefinition.name);
					if (column == null)
					{
						throw new RepositoryException(STRINGS[165] + columnDefinition.name + STRINGS[151] + tableDefinition.name + STRINGS[148] +
							currentServerName + STRINGS[153]);
					}
					ColumnInfo columnInfo = column.getColumnInfo();
					// -1 marks columns whose auto-enter settings were already handled or declined
					// above, so only the remaining columns take the exported auto-enter type and
					// subtype.
					if (columnDefinition.autoEnterType != -1)
					{
						columnInfo.setAutoEnterType(columnDefinition.autoEnterType);
						columnInfo.setAutoEnterSubType(columnDefinition.autoEnterSubType);
					}
					// For exports below XML version 7, an auto-enter type 2 column with subtype 1
					// has its pre-sequence chars moved into the database sequence name, and the
					// pre chars are cleared.
					if (getVersionInfo().getXMLVersion() < 7 && columnDefinition.autoEnterType == 2 && columnDefinition.autoEnterSubType == 1)
					{
						columnInfo.setPreSequenceChars(null);
						columnInfo.setDatabaseSequenceName(columnDefinition.preSequenceChars);
					}
					columnInfo.setDefaultValue(columnDefinition.defaultValue);
					columnInfo.setLookupValue(columnDefinition.lookupValue);
					if (columnInfo.getAutoEnterType() == 2)
					{
						// For sequence columns each setting is copied only when the column info is
						// new or the stored value differs. The database sequence name is copied
						// only for subtype 1, the pre and post chars together, and the step size
						// on its own.
						boolean updateDatabaseSequence = columnDefinition.autoEnterSubType == 1 &&
							(columnDefinition.newColumnInfo || !Utils.stringSafeEquals(columnInfo.getDatabaseSequenceName(), columnDefinition.databaseSequenceName));
						boolean sequenceStringChanged = columnDefinition.newColumnInfo ||
							!Utils.stringSafeEquals(columnInfo.getPreSequenceChars(), columnDefinition.preSequenceChars) ||
							!Utils.stringSafeEquals(columnInfo.getPostSequenceChars(), columnDefinition.postSequenceChars);
						boolean sequenceStepChanged = columnDefinition.newColumnInfo || columnInfo.getSequenceStepSize() != columnDefinition.sequenceStepSize;

						if (updateDatabaseSequence)
						{
							columnInfo.setDatabaseSequenceName(columnDefinition.databaseSequenceName);
						}
						if (sequenceStringChanged)
						{
							columnInfo.setPreSequenceChars(columnDefinition.preSequenceChars);
							columnInfo.setPostSequenceChars(columnDefinition.postSequenceChars);
						}
						if (sequenceStepChanged)
						{
							columnInfo.setSequenceStepSize(columnDefinition.sequenceStepSize);
						}
					}
					// Every column is flagged as changed, so updateAllColumnInfo writes the info
					// of all columns. createMissingDBSequences then creates the sequences that
					// this info now refers to.
					columnInfo.flagChanged();
				}
				carrier.updateAllColumnInfo(easyTablePointer);
				carrier.createMissingDBSequences(easyTablePointer);
			}
			// Progress is reported once per server, after all of its tables.
			importHandler.notifyWorkDone(-1.0F);
		}
	}

	/**
	 * Sets entry.solution within the import transaction. When no root object has this id, a new
	 * Solution is created under the resolved name and uuid, without asking the user. Otherwise the
	 * existing one is loaded, and askForImportPolicy is told whether revision data is present.
	 * Answer 1 aborts with 403.
	 */
	protected void loadOrCreateSolution(ImportState state, RootEntry entry) throws IllegalAccessException, IntrospectionException, InvocationTargetException,
		RepositoryException, SQLException
	{
		importHandler.info(STRINGS[100], 0);

		if (repository.getRootObjectMetaData(entry.rootId) == null)
		{
			entry.solution = (Solution)repository.createRootObject(transaction, false, entry.name, 43, entry.rootId, UUID.fromString(entry.uuid));
			log.trace(STRINGS[99]);
			return;
		}

		entry.solution = (Solution)repository.loadRootObject(transaction, false, entry.rootId);
		log.trace(STRINGS[97]);

		if (importHandler.askForImportPolicy(entry.name, 43, entry.revisions != null) == 1)
		{
			log.trace(STRINGS[98]);
			throw new RepositoryException(403);
		}
	}

	/**
	 * Fills the solution from its content entries, then sets its metadata: must-authenticate from
	 * the handler, a protection password computed without a password, and the solution type. The
	 * solution's own entry, captured by applyOwnProperties, supplies title, password, modules,
	 * i18n settings and uuid-based form and method references. The first form uuid from the
	 * solution info is registered with the uuid resolver in either case.
	 */
	protected void applySolutionProperties(ImportState state, RootEntry entry) throws RepositoryException, IntrospectionException, IllegalAccessException,
		InvocationTargetException, SQLException
	{
		Solution m = entry.solution;

		log.trace(STRINGS[1]);

		// Must run first. It creates or updates all child objects, and it stores the type 43
		// content entry in entry.solutionEntry, which the rest of this method reads.
		applyOwnProperties(m, entry.parts.solutionInfo.contentEntries, state, entry);
		SolutionMetaData mMD = entry.solution.getSolutionMetaData();
		SolutionInfo info = entry.parts.solutionInfo;

		mMD.setMustAuthenticate(importHandler.getMustAuthenticate(info.mustAuthenticate));
		// The password is first reset to the value computed with a null password. It is recomputed
		// with the exported password only when the password property holds non-blank text.
		mMD.setProtectionPassword(ApplicationServer.calculateProtectionPasswordOld(mMD.getName(), mMD.getRootObjectUuid().toString(), null));
		mMD.setSolutionType(info.solutionType);

		if (entry.solutionEntry != null)
		{
			// Solution level values are applied only under forced sync, with merging disabled, or
			// when local values do not win merge conflicts.
			if (state.forceSync || !importHandler.getMergeEnabled() || !importHandler.getUseLocalOnMergeConflict())
			{
				String i18nServer = null;
				String i18nTable = null;
				for (ContentValue contentValue : entry.solutionEntry.values.values())
				{
					int pid = contentValue.contentId;
					String val = contentValue.value;

					if (pid == 244)
					{
						m.setTitleText(repository.convertObjectToArgumentString(29, contentValue.value));
					}
					else if (pid == 248)
					{
						String password = repository.convertObjectToArgumentString(29, contentValue.value);
						if (password != null && password.trim().length() != 0)
						{
							mMD.setProtectionPassword(ApplicationServer.calculateProtectionPasswordOld(mMD.getName(), mMD.getRootObjectUuid().toString(),
								password.trim()));
						}
					}
					else if (pid == 264)
					{
						// Module names are rewritten only when some root was renamed. Each piece
						// of the split value is replaced by its mapped name, or kept when it has
						// none. A comma is put before every piece, and substring(1) drops the
						// comma in front of the first one.
						Map<String, String> nameMappings = state.nameMappings.get(new Integer(43));
						if (nameMappings != null)
						{
							String[] modulesSplit = val.split("");
							StringBuffer buffer = new StringBuffer();
							for (String moduleName : modulesSplit)
							{
								buffer.append(',');
								String mappedName = nameMappings.get(moduleName);
								if (mappedName == null)
								{
									mappedName = moduleName;
								}
								buffer.append(mappedName);
							}
							val = buffer.substring(1);
						}
						m.setModulesNames(val);
					}
					else if (pid == 255)
					{
						i18nTable = contentValue.value;
					}
					else if (pid == 256)
					{
						i18nServer = contentValue.value;
					}
					else if (pid == 245 || pid == 246 || pid == 247 || pid == 269 || pid == 270)
					{
						// A value with a '-' after position 0 is treated as a uuid reference. Any
						// prefix up to ':' is stripped, for example abc:u-1 becomes u-1. Under
						// forced sync the value is translated to its fresh uuid when one exists,
						// and the uuid is registered with the resolver for this solution's id,
						// revision and property.
						if (val != null && val.indexOf('-') > 0)
						{
							int idx = val.indexOf(':');
							if (idx > 0) val = val.substring(idx + 1);

							UUID ruuid = null;
							if (state.forceSync)
							{
								ruuid = state.newUUIDs.get(val);
							}
							if (ruuid == null)
							{
								ruuid = UUID.fromString(val);
							}
							state.uuidResolver.add(m.getID(), m.getRevisionNumber(), pid, ruuid);
						}
						// the id is resolved later from the uuid
						switch (pid)
						{
							// The earlier test limits pid to five values, so the default branch
							// covers pid 270.
							case 245 :
								m.setFirstFormID(-100);
								break;
							case 246 :
								m.setOnOpenMethodID(-100);
								break;
							case 247 :
								m.setOnCloseMethodID(-100);
								break;
							case 269 :
								m.setOnErrorMethodID(-100);
								break;
							default :
								m.setLoginFormID(-100);
								break;
						}
					}
				}
				// The i18n server name follows any server rename recorded under key 8. The table
				// name is copied as it is.
				if (i18nServer != null)
				{
					Map<String, String> nameMappings = state.nameMappings.get(new Integer(8));
					if (nameMappings != null && nameMappings.containsKey(i18nServer))
					{
						i18nServer = nameMappings.get(i18nServer);
					}
					m.setI18nServerName(i18nServer);
				}
				if (i18nTable != null)
				{
					m.setI18nTableName(i18nTable);
				}
			}
			// The first form uuid from the solution info is registered whenever the solution has
			// its own entry, even when merge settings kept the local values above.
			String solutionUUID = entry.parts.solutionInfo.firstFormUuid;
			if (solutionUUID != null && solutionUUID.indexOf('-') > 0)
			{
				UUID ruuid = null;
				if (state.forceSync)
				{
					ruuid = state.newUUIDs.get(solutionUUID);
				}
				if (ruuid == null)
				{
					ruuid = UUID.fromString(solutionUUID);
				}
				m.setFirstFormID(-100);
				state.uuidResolver.add(m.getID(), m.getRevisionNumber(), 245, ruuid);
			}
		}
	}

	/**
	 * Recursively brings one parent's children in line with the exported content entries. Each
	 * entry gets an object: new under forced sync, an existing child, an object moved here from
	 * elsewhere, or a newly created one. Its properties are set when the merge or overwrite rules
	 * allow, and its children are handled by the recursive call. Existing children that no entry
	 * matched are deleted afterwards, subject to the merge and delete settings.
	 */
	protected void applyOwnProperties(IPersist parent, List<ContentEntry> contentEntries, ImportState state, RootEntry entry) throws IllegalAccessException,
		IntrospectionException, InvocationTargetException, RepositoryException, SQLException
	{
		Solution m = entry.solution;
		if (log.isTraceEnabled()) log.trace(STRINGS[50] + parent.toString());

		// existing children by id; the ones left over at the end are deleted
		Map<Integer, IPersist> childPersists = new HashMap<Integer, IPersist>();
		// Only parents that hold children contribute existing objects. For any other parent the
		// map stays empty, so nothing is deleted at the end.
		if (parent instanceof ISupportChilds)
		{
			Iterator<?> allObjects = ((ISupportChilds)parent).getAllObjects();
			while (allObjects.hasNext())
			{
				IPersist child = (IPersist)allObjects.next();
				childPersists.put(new Integer(child.getID()), child);
			}
			if (log.isTraceEnabled()) log.trace(STRINGS[60] + childPersists.size() + STRINGS[51]);
		}
		else
		{
			log.trace(STRINGS[62]);
		}

		if (log.isTraceEnabled()) log.trace(STRINGS[49] + contentEntries.size() + STRINGS[51]);
		Iterator<ContentEntry> cEntryIt = contentEntries.iterator();
		while (cEntryIt.hasNext())
		{
			ContentEntry contentEntry = cEntryIt.next();
			if (contentEntry.typeId == 43)
			{
				// the solution's own properties are applied later
				entry.solutionEntry = contentEntry;
				continue;
			}

			IPersist dbobj = null;
			boolean createNewDBObject = false;
			boolean okToOverrideProperties = false;
			int currentrev = -1;
			UUID uuidToUse;
			int objectIDToUse;

			// Forced sync always creates a new object with the entry's fresh uuid and a new id. A
			// missing fresh uuid throws 226.
			if (state.forceSync)
			{
				uuidToUse = state.newUUIDs.get(contentEntry.uuid);
				if (uuidToUse == null)
				{
					throw new RepositoryException(226);
				}
				objectIDToUse = (int)repository.getNextElementId(13);
				createNewDBObject = true;
				if (log.isTraceEnabled()) log.trace(STRINGS[61] + objectIDToUse + STRINGS[44] + uuidToUse + "");
			}
			else
			{
				uuidToUse = UUID.fromString(contentEntry.uuid);
				objectIDToUse = repository.getElementIdForUUID(uuidToUse);
				if (objectIDToUse > 0)
				{
					// The exported revision is used only when merging is on and revision data
					// exists for this repository. -1 means no revision is known.
					if (entry.revisions != null && importHandler.getMergeEnabled())
					{
						Integer value = (Integer)entry.revisions.get(contentEntry.uuid);
						if (value != null)
						{
							currentrev = value.intValue();
						}
					}

					// An object found among the current children is removed from the map, so the
					// deletion loop at the end keeps it.
					dbobj = childPersists.get(new Integer(objectIDToUse));
					if (dbobj != null)
					{
						childPersists.remove(new Integer(dbobj.getID()));
						if (log.isTraceEnabled()) log.trace(STRINGS[64] + dbobj.getID());
					}
					else
					{
						// An object found elsewhere in the solution is moved under this parent.
						// There is one exception: when the export recorded a revision and local
						// values win merge conflicts, continue skips the entry entirely, including
						// its children.
						dbobj = repository.findPersist(m, objectIDToUse, (ISupportChilds)parent);
						if (dbobj != null)
						{
							if (log.isTraceEnabled()) log.trace(STRINGS[39] + dbobj.getID());
							if (currentrev == -1)
							{
								((ISupportChilds)parent).addChild(dbobj);
								log.trace(STRINGS[58]);
							}
							else
							{
								if (importHandler.getUseLocalOnMergeConflict())
								{
									log.trace(STRINGS[54]);
									continue;
								}
								((ISupportChilds)parent).addChild(dbobj);
								log.trace(STRINGS[41]);
								okToOverrideProperties = true;
							}
						}
						else
						{
							// The uuid is known to the repository but no object was found for it,
							// so a new object is created that reuses that element id.
							createNewDBObject = true;
							log.trace(STRINGS[46]);
						}
					}
				}
				else
				{
					objectIDToUse = (int)repository.getNextElementId(13);
					createNewDBObject = true;
				}
			}

			if (createNewDBObject)
			{
				dbobj = parent.getRootObject().getChangeHandler().createNewObject((ISupportChilds)parent, contentEntry.typeId, objectIDToUse, uuidToUse);
				((ISupportChilds)parent).addChild(dbobj);
				okToOverrideProperties = true;
				if (log.isTraceEnabled()) log.trace(STRINGS[59] + dbobj.getID());
			}

			// For existing children, with merging on, properties are overwritten unless the local
			// revision differs from the exported one and local values win. For example, local 5
			// against exported 5 overwrites, while local 6 against 5 keeps local. With merging
			// off, they are overwritten unless the parent is a top-level object and overwriting is
			// disabled.
			if (!okToOverrideProperties)
			{
				if (importHandler.getMergeEnabled())
				{
					okToOverrideProperties = !(dbobj.getRevisionNumber() != currentrev && importHandler.getUseLocalOnMergeConflict());
				}
				else
				{
					okToOverrideProperties = !(parent.getParent() == null && !importHandler.getOverwriteEnabled());
				}
			}

			if (okToOverrideProperties)
			{
				if (log.isTraceEnabled()) log.trace(STRINGS[55] + uuidToUse + "");
				// Walks every property the content spec defines for the object's type. Only
				// properties present in the entry are applied; the others keep their current
				// values.
				Iterator<?> props = contentSpec.getPropertiesForObjectType(dbobj.getTypeID());
				while (props.hasNext())
				{
					ContentSpec.Element p = (ContentSpec.Element)props.next();
					int pid = p.getContentID();
					int pType = p.getTypeID();
					int cType = p.getObjectTypeID();

					ContentValue entryValue = contentEntry.values.get(new Integer(pid));
					if (entryValue == null)
					{
						continue;
					}

					String val = entryValue.value;
					// A property whose spec belongs to another object type than the entry's type
					// means the export does not fit the content spec, and the import aborts with
					// 226.
					if (cType != contentEntry.typeId)
					{
						throw new RepositoryException(226);
					}

					// Blank values become the spec's default for repository version 24 and up, or
					// for pid 249 and up. Otherwise, for property types other than 13, the value
					// is normalized by converting it to an object and back.
					if (val == null || val.trim().length() == 0)
					{
						if (getVersionInfo().getRepositoryVersion() >= 24 || pid >= 249)
						{
							val = p.getDefaultTextualClassValue();
						}
						else if (pType != 13)
						{
							val = repository.convertObjectToArgumentString(pType, repository.convertArgumentStringToObject(pType, val));
						}
					}

					// A name mapping stored under a key equal to the property's type id rewrites
					// the value. Values without a mapping stay unchanged.
					Map<String, String> nameMappings = state.nameMappings.get(new Integer(pType));
					if (nameMappings != null)
					{
						if (log.isTraceEnabled()) log.trace(STRINGS[43] + pType + STRINGS[56] + val + STRINGS[52] + pid);
						String mappedName = nameMappings.get(val);
						if (mappedName != null)
						{
							val = mappedName;
							if (log.isTraceEnabled()) log.trace(STRINGS[57] + mappedName);
						}
						else
						{
							log.trace(STRINGS[53]);
						}
					}

					if (pType == 13)
					{
						// uuid references are resolved to ids after the import
						if (val != null && val.indexOf('-') > 0)
						{
							// Under forced sync the whole value is looked up among the fresh uuids
							// first. Only when that fails is a prefix up to ':' stripped and the
							// rest parsed. The stored value becomes -100 and the reference is
							// registered with the resolver for this object's id, revision and
							// property.
							UUID ruuid = null;
							if (state.forceSync)
							{
								ruuid = state.newUUIDs.get(val);
							}
							if (ruuid == null)
							{
								int idx = val.indexOf(':');
								if (idx > 0) val = val.substring(idx + 1);

								ruuid = UUID.fromString(val);
							}
							val = String.valueOf(-100);
							state.uuidResolver.add(dbobj.getID(), dbobj.getRevisionNumber(), pid, ruuid);
						}
					}
					else if (pType == 2)
					{
						// Values equal to a media uuid from this import are replaced by the blob
						// id that importBlobs stored for it.
						if (val != null)
						{
							Integer integer = state.blobIds.get(val);
							if (integer != null)
							{
								val = integer.toString();
							}
						}
					}
					else if ((pid == 157 || pid == 200 || pid == 98 || pid == 132) && val != null && val.indexOf('-') > 0)
					{
						// For these four pids a value with a '-' after position 0 is stripped of
						// any prefix up to ':' and searched across the content entries of all
						// roots. The first type 22 entry with that uuid supplies its property 142
						// value. When no entry matches, the stripped value is kept.
						int idx = val.indexOf(':');
						if (idx > 0) val = val.substring(idx + 1);
						Iterator<RootEntry> rootIT = state.rootEntries.values().iterator();
						rootSearch : while (rootIT.hasNext())
						{
							RootEntry rootEntry = rootIT.next();
							List<ContentEntry> l = rootEntry.parts.solutionInfo.contentEntries;
							if (l != null)
							{
								Iterator<ContentEntry> iLanguage = l.iterator();
								while (iLanguage.hasNext())
								{
									ContentEntry cEntry = iLanguage.next();
									if (cEntry.typeId == 22 && cEntry.uuid.equals(val))
									{
										ContentValue rid = cEntry.values.get(new Integer(142));
										if (rid != null)
										{
											val = rid.value;
										}
										break rootSearch;
									}
								}
							}
						}
					}

					String name = p.getName();
					Object valObj = repository.convertArgumentStringToObject(pType, val);
					if (log.isTraceEnabled())
						log.trace(STRINGS[42] + pid + STRINGS[47] + name + STRINGS[63] + dbobj.getClass().toString() + STRINGS[45] + valObj);
					// The property named by STRINGS[48] goes through updateName with nameValidator
					// when the object supports it. Every other property is set by name through
					// setProperty, using the converted value.
					if (STRINGS[48].equals(name) && dbobj instanceof ISupportUpdateableName)
					{
						((ISupportUpdateableName)dbobj).updateName(nameValidator, (String)valObj);
					}
					else
					{
						((AbstractBase)dbobj).setProperty(name, valObj);
					}
				}
				// For repository version 18 and older, graphical components get media options 1
				// when they have an on-action method id above 0, and 12 otherwise.
				if (getVersionInfo().repositoryVersion <= 18 && dbobj instanceof GraphicalComponent)
				{
					GraphicalComponent component = (GraphicalComponent)dbobj;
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
				if (log.isTraceEnabled()) log.trace(STRINGS[40] + uuidToUse + "");
			}

			// The recursion runs even when properties were not overwritten, so an entry's children
			// are still matched, created or deleted.
			applyOwnProperties(dbobj, contentEntry.children, state, entry);
		}

		// With merging on, a leftover child is deleted unless its revision differs from the
		// exported one and local values win. A child missing from the revision data compares
		// against -1. With merging off, it is deleted unless the parent is a top-level object and
		// deleting is disabled.
		Iterator<IPersist> remainingChidren = childPersists.values().iterator();
		while (remainingChidren.hasNext())
		{
			IPersist next = remainingChidren.next();
			boolean performRemove;
			if (importHandler.getMergeEnabled())
			{
				int xmlRev = -1;
				if (entry.revisions != null)
				{
					Integer value = (Integer)entry.revisions.get(next.getUUID().toString());
					if (value != null)
					{
						xmlRev = value.intValue();
					}
				}
				performRemove = !(next.getRevisionNumber() != xmlRev && importHandler.getUseLocalOnMergeConflict());
			}
			else
			{
				performRemove = !(parent.getParent() == null && !importHandler.getDeleteEnabled());
			}
			if (performRemove)
			{
				((IDeveloperRepository)next.getRootObject().getRepository()).deleteObject(next);
			}
		}
		// Progress is reported once per call, so every level of the recursion adds a step.
		importHandler.notifyWorkDone(-1.0F);
	}

	/**
	 * Brings the reference rows for other repositories in line with the exported revision data,
	 * through the import transaction. For each uuid and position pair, a query checks whether a
	 * row exists. A missing row is inserted, and an existing one is updated with the position and
	 * this root's id. Each statement must change exactly one row, or the import fails.
	 */
	protected void updateModuleReferences(ImportState state, RootEntry entry) throws RepositoryException, SQLException
	{
		if (state.forceSync)
		{
			importHandler.info(STRINGS[84], 0);
			return;
		}

		importHandler.info(STRINGS[83], 0);

		String serverName = repository.getRepositoryUUID().toString();
		Iterator<?> outer = entry.parts.styleIndex.revisions.entrySet().iterator();
		while (outer.hasNext())
		{
			Map.Entry<?, ?> entr = (Map.Entry<?, ?>)outer.next();
			String rootObjName = (String)entr.getKey();
			Map<?, ?> refPropMap = (Map<?, ?>)entr.getValue();

			// references within the own repository need no entry
			if (serverName.equals(rootObjName)) continue;

			// count restarts for each referenced repository, so the progress rhythm below starts
			// again per repository.
			int count = 0;
			Iterator<?> propIt = refPropMap.entrySet().iterator();
			while (propIt.hasNext())
			{
				Map.Entry<?, ?> propEntr = (Map.Entry<?, ?>)propIt.next();
				String propertUUID = (String)propEntr.getKey();
				int positionOfContentReferenceInContentArray = ((Integer)propEntr.getValue()).intValue();

				PreparedStatement statement = null;
				ResultSet rs = null;
				try
				{
					// The existence check and the write are separate statements. Each is closed
					// and set to null right after use, so that the finally block only closes what
					// is still open.
					statement = transaction.prepareStatement(STRINGS[82]);
					statement.setString(1, rootObjName);
					statement.setString(2, propertUUID);
					rs = statement.executeQuery();
					boolean correctObjId = rs.next();
					rs.close();
					rs = null;
					statement.close();
					statement = null;
					int replaceUUIDCount;
					if (!correctObjId)
					{
						statement = transaction.prepareStatement(STRINGS[86]);
						statement.setString(1, rootObjName);
						statement.setString(2, propertUUID);
						statement.setInt(3, positionOfContentReferenceInContentArray);
						statement.setInt(4, entry.rootId);
						replaceUUIDCount = statement.executeUpdate();
						statement.close();
						statement = null;
					}
					else
					{
						statement = transaction.prepareStatement(STRINGS[81]);
						statement.setInt(1, positionOfContentReferenceInContentArray);
						statement.setInt(2, entry.rootId);
						statement.setString(3, rootObjName);
						statement.setString(4, propertUUID);
						replaceUUIDCount = statement.executeUpdate();
					}
					if (replaceUUIDCount != 1)
					{
						throw new RepositoryException(STRINGS[85]);
					}
				}
				finally
				{
					Utils.closeResultSet(rs);
					Utils.closeStatement(statement);
				}
				// report progress once every 256 references
				count = count + 1 & 0xff;
				// count is computed as (count + 1) & 0xff, so it runs 1 to 255 and then wraps to
				// 0. Progress is therefore reported after every 256th reference, for example after
				// 256 and 512 but not after 300.
				if (count == 0)
				{
					importHandler.notifyWorkDone(-1.0F);
				}
			}
		}
	}

	/**
	 * Creates or reuses the groups of one root, links each of them to the root, and inserts their
	 * permissions, all through the import transaction. An existing group without exported
	 * permissions is left alone when, outside forced sync, the count query for that group and root
	 * returns 0. Permission elements are either server.table.column names or element uuids.
	 */
	protected void importGroups(ImportState state, RootEntry entry) throws RemoteException, RepositoryException, SQLException
	{
		PreparedStatement statement = null;
		ResultSet set = null;

		try
		{
			Iterator<GroupEntry> it = entry.parts.groups.iterator();
			while (it.hasNext())
			{
				GroupEntry groupEntry = it.next();
				boolean abandon = false;
				int groupId = -1;
				if (!abandon)
				{
					// The group is looked up by name. groupId stays -1 when no row comes back,
					// which later leads to a new group being created.
					statement = transaction.prepareStatement(STRINGS[106]);
					statement.setString(1, groupEntry.name);
					set = statement.executeQuery();
					if (set.next()) groupId = set.getInt(1);
					set.close();
					set = null;
					statement.close();
					statement = null;
				}
				if (!abandon && groupId > 0 && !state.forceSync && groupEntry.permissions.size() == 0)
				{
					statement = transaction.prepareStatement(STRINGS[107]);
					statement.setInt(1, groupId);
					statement.setInt(2, entry.rootId);
					set = statement.executeQuery();
					if (set.next())
					{
						abandon = set.getInt(1) == 0;
					}
					set.close();
					set = null;
					statement.close();
					statement = null;
				}
				if (!abandon)
				{
					boolean useexistingGroups = false;
					if (groupId > 0)
					{
						// Answer 3 links the existing group and adds the exported permissions to
						// it. Answer 1 leaves the group out of this root. Any other answer throws
						// RepositoryException(1).
						int answer = importHandler.askGroupAlreadyExistsAction(groupEntry.name);
						switch (answer)
						{
							case 1 :
								break;

							case 3 : // use the existing group
								useexistingGroups = true;
								break;

							default :
								log.error(STRINGS[16] + answer);
								throw new RepositoryException(1);
						}
					}

					if (groupId < 0 || useexistingGroups)
					{
						DataServer carrier = (DataServer)repository.getServer(STRINGS[102]);

						if (groupId < 0)
						{
							Column col = carrier.getRepositoryTable(STRINGS[111]).getColumn(STRINGS[101]);
							// A new group's id comes from the repository sequence of the column
							// named here, before the group row is inserted.
							groupId = ((Number)repository.getSequenceProvider().getNextSequence(col, true)).intValue();
							statement = transaction.prepareStatement(STRINGS[110]);
							statement.setInt(1, groupId);
							statement.setString(2, groupEntry.name);
							statement.setString(3, groupEntry.description);
							statement.executeUpdate();
							statement.close();
							statement = null;
						}

						int rootId = entry.rootId;
						statement = transaction.prepareStatement(STRINGS[105]);
						statement.setInt(1, rootId);
						statement.setInt(2, groupId);
						statement.executeUpdate();
						statement.close();
						statement = null;
						Column col = carrier.getRepositoryTable(STRINGS[103]).getColumn(STRINGS[104]);
						Iterator<PermissionEntry> perm_it = groupEntry.permissions.iterator();
						while (perm_it.hasNext())
						{
							PermissionEntry permissionEntry = perm_it.next();
							int elementId = -1;
							String elementName = permissionEntry.element;
							// either server.table.column or an element uuid
							int pointIndx = elementName.indexOf('.');
							// A dotted element is split at its first two dots, and the server part
							// follows any recorded server rename. For example, srv.tbl.col gives
							// server srv, table tbl and column col, while srv.tbl.col.x gives
							// column col.x. A name with only one dot aborts.
							if (pointIndx > 0)
							{
								String serverName = elementName.substring(0, pointIndx);
								Map<String, String> mappedNames = state.nameMappings.get(new Integer(8));
								if (mappedNames != null)
								{
									String mappedServerName = mappedNames.get(serverName);
									if (mappedServerName != null)
									{
										serverName = mappedServerName;
									}
								}

								String tablenColumnPart = elementName.substring(pointIndx + 1);
								int columnIndx = tablenColumnPart.indexOf('.');
								if (columnIndx > 0)
								{
									String tableName = tablenColumnPart.substring(0, columnIndx);
									String columnName = tablenColumnPart.substring(columnIndx + 1);
									DataServer s = (DataServer)repository.getServer(serverName);
									if (s != null)
									{
										Table t = s.getTable(tableName);
										if (t != null)
										{
											Column c = t.getColumn(columnName);
											if (c != null)
											{
												elementId = c.getColumnInfo().getID();
											}
										}
									}
								}
								else
								{
									throw new RepositoryException(STRINGS[108]);
								}
							}
							else
							{
								// Under forced sync the element uuid must have a fresh
								// counterpart, or the import fails with 226. Otherwise the
								// exported uuid is used as it is.
								UUID ruuid;
								if (state.forceSync)
								{
									ruuid = state.newUUIDs.get(permissionEntry.element);
									if (ruuid == null)
									{
										throw new RepositoryException(226);
									}
								}
								else
								{
									ruuid = UUID.fromString(permissionEntry.element);
								}
								elementId = repository.getElementIdForUUID(ruuid);
							}
							// Elements whose server, table, column or uuid cannot be resolved keep
							// an id of -1 or less and are silently left out.
							if (elementId > 0)
							{
								int usegrusuId = ((Number)repository.getSequenceProvider().getNextSequence(col, true)).intValue();
								statement = transaction.prepareStatement(STRINGS[109]);
								statement.setInt(1, usegrusuId);
								statement.setInt(2, groupId);
								statement.setInt(3, elementId);
								// A negative access or flags value is written as SQL NULL with
								// type code 4, which java.sql.Types defines as INTEGER.
								if (permissionEntry.access >= 0)
								{
									statement.setInt(4, permissionEntry.access);
								}
								else
								{
									statement.setNull(4, 4);
								}
								if (permissionEntry.flags >= 0)
								{
									statement.setInt(5, permissionEntry.flags);
								}
								else
								{
									statement.setNull(5, 4);
								}
								statement.setInt(6, rootId);
								statement.executeUpdate();
								statement.close();
								statement = null;
							}
						}
					}
				}
				importHandler.notifyWorkDone(-1.0F);
			}
		}
		finally
		{
			// Closes any result set or statement still open when an exception left the loop early.
			Utils.closeResultSet(set);
			Utils.closeStatement(statement);
		}
	}

	/**
	 * Adds the exported users through UserManager. This needs a data server and a client id, and
	 * only reports at level 2 when either is missing. Answer 0 skips all users, and answer 2
	 * deletes each existing user and creates them again; other answers keep existing users and
	 * only add group memberships. Any Throwable is reported and logged, so it never stops the
	 * caller.
	 */
	private void importUsers(Set<UserEntry> userSet)
	{
		try
		{
			if (dataServer != null && clientId != null)
			{
				int answer = importHandler.askUserImportPolicy();
				if (answer == 0)
				{
					importHandler.info(STRINGS[87], 1);
					return;
				}

				boolean addUsersToAdministratorGroup = importHandler.getAddUsersToAdministratorGroup();

				Map<String, Integer> currentGroupId = new HashMap<String, Integer>();
				UserManager um = new UserManager(dataServer);
				for (UserEntry userEntry : userSet)
				{
					int user_id = um.getUserIdByUserName(clientId, userEntry.name);
					if (user_id != -1 && answer == 2)
					{
						um.deleteUser(clientId, user_id);
						user_id = -1;
					}
					if (user_id == -1)
					{
						// A user that cannot be created is reported and skipped, together with all
						// of its group memberships.
						user_id = um.createUser(clientId, userEntry.name, userEntry.password, null);
						if (user_id == -1)
						{
							importHandler.info(STRINGS[96] + userEntry.name + STRINGS[17], 3);
							continue;
						}
					}
					for (String groupname : userEntry.groups)
					{
						// Group ids are cached for this call. A group that is not found is
						// reported and not cached, so it is looked up again for the next user.
						Integer group_id = currentGroupId.get(groupname);
						if (group_id == null)
						{
							group_id = new Integer(um.getGroupId(clientId, groupname));
							if (group_id.intValue() == -1)
							{
								importHandler.info(STRINGS[89] + groupname + STRINGS[95] + userEntry.name + STRINGS[93], 3);
								continue;
							}
							currentGroupId.put(groupname, group_id);
						}
						// Membership in the group named by STRINGS[92] is skipped and reported
						// unless getAddUsersToAdministratorGroup allows it. The group id is still
						// looked up and cached first.
						if (STRINGS[92].equals(groupname) && !addUsersToAdministratorGroup)
						{
							importHandler.info(STRINGS[90] + userEntry.name + STRINGS[91] + STRINGS[92] + STRINGS[17], 1);
							continue;
						}
						um.addUserToGroup(clientId, user_id, group_id);
					}
					importHandler.notifyWorkDone(-1.0F);
				}
				return;
			}
			importHandler.info(STRINGS[94], 2);
		}
		catch (Throwable t)
		{
			importHandler.info(STRINGS[88] + t, 3);
			log.error("", t);
		}
	}

	/**
	 * Loads sample rows from the jar into tables that are still empty. It needs a data server and
	 * a client id, and the user is asked once before anything is loaded. Entries whose server or
	 * table cannot be found are skipped without a message. Any Throwable ends the whole sample
	 * import with a level 3 report instead of failing the repository import.
	 */
	private void importSampleData(JarFile zipFile, ImportState state, IXMLImportUserChannel importerHandler)
	{
		try
		{
			if (dataServer == null || clientId == null)
			{
				importerHandler.info(STRINGS[123], 2);
				return;
			}
			IDataServer ds = dataServer;
			importerHandler.info(STRINGS[125], 0);
			List<JarEntry> sampledata = new ArrayList<JarEntry>();
			Enumeration<JarEntry> zipEnum = zipFile.entries();
			while (zipEnum.hasMoreElements())
			{
				JarEntry zipEntry = zipEnum.nextElement();
				// Collects every file entry under either of the two sample data prefixes.
				// Directories are ignored.
				if ((zipEntry.getName().startsWith(STRINGS[116]) || zipEntry.getName().startsWith(STRINGS[114])) && !zipEntry.isDirectory())
				{
					sampledata.add(zipEntry);
				}
			}
			if (sampledata.size() > 0)
			{
				if (importerHandler.askImportSampleData() != 2)
				{
					importerHandler.info(STRINGS[117], 1);
					return;
				}
				for (JarEntry sampledataEntry : sampledata)
				{
					String tableName = sampledataEntry.getName();
					// Entries under the first prefix are named server.table directly. Under the
					// second prefix, the part before the first '/' and the part after it are
					// joined. The suffix is then stripped, and the name is split at its first '.'
					// into server and table.
					if (tableName.startsWith(STRINGS[114]))
					{
						tableName = tableName.substring(STRINGS[114].length());
					}
					else
					{
						if (!tableName.startsWith(STRINGS[116]))
						{
							continue;
						}
						String path = tableName.substring(STRINGS[116].length());
						int slashIdx = path.indexOf('/');
						tableName = path.substring(0, slashIdx) + "" + path.substring(slashIdx + 1);
					}
					if (tableName.endsWith(STRINGS[118]))
					{
						tableName = tableName.substring(0, tableName.length() - STRINGS[118].length());
					}
					int p = tableName.indexOf('.');
					String serverName = tableName.substring(0, p);
					tableName = tableName.substring(p + 1);

					Map<String, String> mappedNames = state.nameMappings.get(new Integer(8));
					if (mappedNames != null && mappedNames.containsKey(serverName))
					{
						serverName = mappedNames.get(serverName);
					}
					DataServer si = (DataServer)repository.getServer(serverName);
					if (si == null)
					{
						continue;
					}

					Table t = si.getTable(tableName);
					if (t == null)
					{
						continue;
					}
					String sql = si.getSQLQuerySet(SQLGenerator.createAggregateSelect(0, t, ""), null, 0, -1, false).getSelect().getSql();
					// Rows are loaded only when the aggregate query on the table returns 0 in its
					// first cell. Tables that already hold data are reported and left alone.
					if (((Number)ds.performCustomQuery(clientId, t.getServerName(), t.getName(), null, new QueryCustomSelect(sql), null, 0, 10000)
						.getRow(0)[0]).intValue() == 0)
					{
						InputStream is = zipFile.getInputStream(sampledataEntry);
						ObjectInputStream ois = new ObjectInputStream(is);
						// The filter allows only classes from the listed packages and the UUID
						// class; the trailing !* rejects every other class found in the stream.
						ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.math.*;java.sql.*;java.util.*;com.pritalia.j2db.util.UUID;!*"));
						// The stream holds an object that is ignored, the row count, another int
						// that is ignored, the column names, and then one Object[] per row.
						ois.readObject();
						int rowCount = ois.readInt();
						ois.readInt();
						String[] columnNames = (String[])ois.readObject();
						List<Object[]> rows = new ArrayList<Object[]>(rowCount > 50 ? 51 : rowCount);
						if (rowCount > 0)
						{
							String transaction_id = null;
							boolean committed = false;
							try
							{
								transaction_id = dataServer.startTransaction(clientId, si.getName());
								for (int i = 0; i < rowCount; i++)
								{
									rows.add((Object[])ois.readObject());
									if (i % 50 == 0 && i != 0)
									{
										// Rows are inserted in batches. The first flush happens at
										// i = 50 with 51 rows, and later ones every 50 rows. For
										// 120 rows the batches are 51, 50 and a final 19.
										BufferedDataSet tablePureDs = new BufferedDataSet(columnNames, rows);
										((IDataServerInternal)ds).doInserts(clientId, transaction_id, t, tablePureDs, null);
										rows.clear();
									}
								}
								BufferedDataSet tablePureDs = new BufferedDataSet(columnNames, rows);
								((IDataServerInternal)ds).doInserts(clientId, transaction_id, t, tablePureDs, null);
								// endTransactions with true commits. When it returns false, or an
								// exception left the loop, the finally block ends the transaction
								// with false instead.
								committed = dataServer.endTransactions(clientId, new String[] { transaction_id }, true);
							}
							catch (Exception e)
							{
								importerHandler.info(STRINGS[115] + t.getName() + STRINGS[122] + e, 2);
								log.error("", e);
							}
							finally
							{
								if (!committed)
								{
									dataServer.endTransactions(clientId, new String[] { transaction_id }, false);
								}
							}
							// Column sequences are synced with the database even when the inserts
							// failed, so that later generated values reflect the rows actually
							// present.
							si.syncColumnSequencesWithDB(t);
							importerHandler.info(STRINGS[120] + t.getName(), 0);
						}
						else
						{
							importerHandler.info(STRINGS[112] + t.getName(), 0);
						}
						ois.close();
					}
					else
					{
						importerHandler.info(STRINGS[113] + t.getName() + STRINGS[124], 1);
					}
				}
			}
			importerHandler.info(STRINGS[121], 0);
		}
		catch (Throwable t)
		{
			importerHandler.info(STRINGS[119] + t, 3);
			log.error("", t);
		}
	}

	/**
	 * Loads i18n rows into the tables named in the jar, creating a missing table with four columns
	 * first. A single fixed entry takes precedence; without it every file under the i18n prefix is
	 * used. The user is asked once, and an unknown server ends the whole i18n import after a level
	 * 3 report. Any Throwable is reported rather than thrown.
	 */
	private void importI18NData(JarFile zipFile, ImportState state, IXMLImportUserChannel importerHandler)
	{
		try
		{
			if (dataServer == null || clientId == null)
			{
				importerHandler.info(STRINGS[80], 2);
				return;
			}
			IDataServer ds = dataServer;
			List<JarEntry> i18ndata = new ArrayList<JarEntry>();
			JarEntry zipEntry = zipFile.getJarEntry(STRINGS[77]);
			if (zipEntry != null)
			{
				i18ndata.add(zipEntry);
			}
			else
			{
				Enumeration<JarEntry> zipEnum = zipFile.entries();
				while (zipEnum.hasMoreElements())
				{
					JarEntry next = zipEnum.nextElement();
					if (next.getName().startsWith(STRINGS[78]) && !next.isDirectory())
					{
						i18ndata.add(next);
					}
				}
			}
			if (i18ndata.size() > 0)
			{
				if (importerHandler.askImportI18NPolicy() != 2)
				{
					importerHandler.info(STRINGS[72], 1);
					return;
				}

				importerHandler.info(STRINGS[71], 0);
				for (JarEntry i18ndataEntry : i18ndata)
				{
					InputStream is = zipFile.getInputStream(i18ndataEntry);
					ObjectInputStream ois = new ObjectInputStream(is);
					// Accepts only classes from the listed packages and the UUID class; !* rejects
					// everything else in the stream.
					ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.math.*;java.sql.*;java.util.*;com.pritalia.j2db.util.UUID;!*"));
					String serverName = (String)ois.readObject();
					// The table name is lower-cased before it is used to find or create the table.
					// The server name goes through any recorded server rename.
					String tableName = ((String)ois.readObject()).toLowerCase();
					Map<String, String> mappedNames = state.nameMappings.get(new Integer(8));
					if (mappedNames != null && mappedNames.containsKey(serverName))
					{
						serverName = mappedNames.get(serverName);
					}
					DataServer si = (DataServer)repository.getServer(serverName);
					if (si == null)
					{
						importerHandler.info(STRINGS[73] + tableName + STRINGS[68] + serverName + STRINGS[70], 3);
						return;
					}

					Table t = si.getTable(tableName);
					if (t == null)
					{
						// create the i18n table
						IValidateName nameValidator = DummyValidator.INSTANCE;
						// The new table gets a key column named after the table plus a suffix, and
						// three columns of lengths 150, 5 and 2000. It is synced to the database
						// before the rows are read.
						t = si.createNewTable(nameValidator, tableName, false);
						t.createNewColumn(nameValidator, tableName + STRINGS[67], 4, 0, false, true);
						t.createNewColumn(nameValidator, STRINGS[79], 12, 150, false);
						t.createNewColumn(nameValidator, STRINGS[76], 12, 5, true);
						t.createNewColumn(nameValidator, STRINGS[65], 12, 2000, true);
						si.syncTableObjWithDB(t, false, false, null);
					}
					int rowCount = ois.readInt();
					ois.readInt();
					String[] columnNames = (String[])ois.readObject();
					// All rows of the entry are read into memory and applied in a single
					// doI18NUpdates call. The handler decides whether only new keys are inserted.
					List<Object[]> rows = new ArrayList<Object[]>();
					if (rowCount > 0)
					{
						for (int i = 0; i < rowCount; i++)
						{
							rows.add((Object[])ois.readObject());
						}
						BufferedDataSet tablePureDs = new BufferedDataSet(columnNames, rows);
						String transaction_id = null;
						boolean committed = false;
						try
						{
							transaction_id = dataServer.startTransaction(clientId, si.getName());
							((IDataServerInternal)ds).doI18NUpdates(clientId, transaction_id, t, tablePureDs, importerHandler.getInsertNewI18NKeysOnly());
							committed = dataServer.endTransactions(clientId, new String[] { transaction_id }, true);
						}
						finally
						{
							// When the commit did not happen, because of an exception or a false
							// result, the data server transaction is ended with false.
							if (!committed)
							{
								dataServer.endTransactions(clientId, new String[] { transaction_id }, false);
							}
						}
						si.syncColumnSequencesWithDB(t);
						importerHandler.info(STRINGS[66] + t.getName(), 0);
					}
					else
					{
						importerHandler.info(STRINGS[69] + t.getName(), 0);
					}
					ois.close();
				}
			}
			importerHandler.info(STRINGS[75], 0);
		}
		catch (Throwable t)
		{
			importerHandler.info(STRINGS[74] + t, 3);
			log.error("", t);
		}
	}

	/**
	 * Moves every returned root object with type id 10, the same id importStyles uses for Style
	 * metadata, to its latest release when its active release differs. Other root objects are
	 * ignored. A null array does nothing, which matches the null importRootObjects returns when
	 * nothing was imported.
	 */
	public void activateStyleReleases(IRootObject[] roots) throws RepositoryException
	{
		if (roots != null)
		{
			for (IRootObject rootObject : roots)
			{
				if (rootObject.getTypeID() == 10)
				{
					RootObjectMetaData rootObjectMetaData = rootObject.getRootObjectMetaData();
					if (rootObjectMetaData.getActiveRelease() != rootObjectMetaData.getLatestRelease())
					{
						repository.setRootObjectActiveRelease(rootObjectMetaData.getRootObjectId(), rootObjectMetaData.getLatestRelease());
					}
				}
			}
		}
	}

	static
	{
		// Each entry's position is the index the code above uses with STRINGS, so inserting or
		// reordering entries shifts every message and lookup that follows.
		String[] encoded = { //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "" };
		// Every entry goes through toChars and then decode, in order, and the results are stored
		// at the same index.
		String[] strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			strings[i] = decode(toChars(encoded[i]));
		}
		STRINGS = strings;
		// The logger name is produced by the same routine, after STRINGS has been assigned.
		log = LoggerFactory.getLogger(decode(toChars("")));
	}

	/**
	 * A string of exactly one character has that character XORed with 0x73 before decode runs.
	 * Empty and longer strings pass through unchanged.
	 */
	private static char[] toChars(String s)
	{
		char[] chars = s.toCharArray();
		if (chars.length < 2 && chars.length != 0)
		{
			chars[0] ^= 0x73;
		}
		return chars;
	}

	/**
	 * Each character is XORed with one of five fixed keys chosen by its index modulo 5. For
	 * example, index 7 gives 7 % 5 = 2 and key 31, and index 10 gives 0 and key 117. The array is
	 * changed in place and then turned into a String.
	 */
	private static String decode(char[] chars)
	{
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 117;
					break;
				case 1 :
					key = 58;
					break;
				case 2 :
					key = 31;
					break;
				case 3 :
					key = 13;
					break;
				default :
					key = 115;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		// Interning makes equal results share a single String instance.
		return new String(chars).intern();
	}
}

/*
 * Imports a solution export jar into the repository inside one transaction on a pooled repository
 * connection. importSolution first reads every root object's data (the main solution plus any
 * modules listed in an ordering entry) and records a digest for each jar entry it reads. It then
 * optionally maps every exported UUID to a fresh one, resolves element ids and names, and writes
 * tables, styles, media blobs and root objects. For newer export versions it checks a combined
 * hash against a signature entry before applying properties, media and group permissions. Sample
 * data and i18n rows go through the data server, the transaction is committed, and users are added
 * last. The helpers share the connection field and an ImportContext2 holding UUID maps, name
 * mappings, styles, blob ids and unresolved references, so they must run in the order
 * importSolution calls them.
 */
package com.pritalia.j2db.server.importer;

import com.pritalia.j2db.dataprocessing.BufferedDataSet;
import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.dataprocessing.IDataServerInternal;
import com.pritalia.j2db.dataprocessing.SQLGenerator;
import com.pritalia.j2db.persistence.AbstractBase;
import com.pritalia.j2db.persistence.Column;
import com.pritalia.j2db.persistence.ColumnInfo;
import com.pritalia.j2db.persistence.ContentSpec;
import com.pritalia.j2db.persistence.ContentSpec.Element;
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
import com.pritalia.j2db.pool.PoolConnection;
import com.pritalia.j2db.server.dataprocessing.LocalUserManager;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.repository.ChangeHandler;
import com.pritalia.j2db.server.repository.ConfiguredServer;
import com.pritalia.j2db.server.repository.PritaliaRepositoryDb;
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
import java.sql.Types;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The dataServer, name and userChannel members used below are not declared here and come from
 * AbstractXmlImport, as does getVersionInfo, whose XML and repository versions select the format
 * branches throughout.
 */
class SolutionImporter extends AbstractXmlImport
{
	/**
	 * The logger name comes from the same string helpers that fill encodedStrings; it does not
	 * depend on that array, which is declared further down.
	 */
	private final static Log log = LogFactory.getLog(decryptString(decryptChars("")));

	/**
	 * Never null once constructed, because the constructor rejects a null repository.
	 */
	protected PritaliaRepositoryDb repository;

	/**
	 * Used only when a child persist's name attribute is written through
	 * ISupportUpdateableName.updateName in importPersistChildren.
	 */
	protected IValidateName nameValidator = DummyValidator.INSTANCE;
	/**
	 * Cached from the repository at construction; maps a content id to its object type, value
	 * type, attribute name and default value, for both old style properties and persist
	 * properties.
	 */
	protected ContentSpec contentSpec;
	/**
	 * Holds a value only while importSolution runs: it is opened there and closed and nulled in
	 * its finally block. importStyles, importSolutionObject, removeStaleReferences and
	 * importGroupPermissions use it, so they only work when called from inside that window.
	 */
	protected PoolConnection connection;

	protected SolutionImporter(VersionInfo versionInfo, PritaliaRepositoryDb repository, IDataServer dataServer, String user, IXMLImportUserChannel userChannel)
		throws RepositoryException
	{
		super(versionInfo, dataServer, user, userChannel);
		// The check comes first because the next line reads the content spec from the repository,
		// and every import step goes through it as well.
		if (repository == null) throw new IllegalArgumentException(encodedStrings[81]);
		this.repository = repository;
		this.contentSpec = repository.getContentSpec();
	}

	/**
	 * Returns the imported solutions (main first, then modules) followed by the imported styles,
	 * or null when nothing was imported. Any exception is turned into a RepositoryException after
	 * the connection is rolled back and each touched solution's change handler has reverted its
	 * changes.
	 */
	public IRootObject[] importSolution(JarFile jar, boolean assignNewUuids) throws RepositoryException
	{
		// The context collects everything that later steps look up: root object entries by id,
		// old-to-new UUIDs, name mappings keyed by type id, styles by name, blob ids by media UUID
		// and references that can only be resolved when the root object is stored.
		ImportContext2 context = new ImportContext2();

		try
		{
			repository.getRootObjectMetaDatasForType(43);

			// All repository writes below share this connection and its transaction. The
			// TableSyncHandler installed here is fetched back and cast in importTables, so it must
			// be set before any table is imported.
			connection = repository.openConnection();
			connection.startTransaction();
			connection.setSyncHandler(new TableSyncHandler());

			// A TreeMap keeps the keys (jar entry names plus one key for the version info) in
			// sorted order. The combined hash is computed by walking this map, so the result does
			// not depend on the order in which entries were read.
			TreeMap/* <String,byte[]> */<String, byte[]> digestMap = new TreeMap/* <String,byte[]> */<String, byte[]>();
			digestMap.put(encodedStrings[57], getVersionInfo().getDigest());

			List/* <String> */<String> rootObjectList = new ArrayList/* <String> */<String>();
			// The ordering entry is optional. When it is present, each of its lines is the id of
			// one module root object, and its bytes are digested while being read.
			JarEntry orderEntry = jar.getJarEntry(encodedStrings[50]);
			if (orderEntry != null)
			{
				InputStream input = jar.getInputStream(orderEntry);
				MessageDigest digest = MessageDigest.getInstance(encodedStrings[51]);
				DigestInputStream digestInput = new DigestInputStream(input, digest);
				BufferedReader reader = new BufferedReader(new InputStreamReader(digestInput));
				String line;
				rootObjectList = new ArrayList/* <String> */<String>();
				while ((line = reader.readLine()) != null)
				{
					rootObjectList.add(line);
				}
				reader.close();
				// digest() is only called after the reader hits end of stream, so the stored value
				// covers the whole entry.
				digestMap.put(encodedStrings[50], digest.digest());
			}
			// The main solution's id is appended last, so modules are always handled before the
			// main solution in every loop below. For example, an ordering entry with lines "a" and
			// "b" gives the list [a, b, main].
			rootObjectList.add(encodedStrings[48]);

			context.assignNewUuids = assignNewUuids;
			// First pass: only reads data from the jar for every root object and writes nothing,
			// so name and id resolution can see all root objects before anything is stored.
			for (int i = 0; i < rootObjectList.size(); i++)
			{
				RootObjectEntry rootObject = new RootObjectEntry();
				String rootObjectID = (String)rootObjectList.get(i);
				// The main solution's data sits under the base path; a module's data sits under
				// the base path plus a separator and the module id.
				String path = encodedStrings[54];
				if (!encodedStrings[48].equals(rootObjectID))
				{
					path += encodedStrings[47] + rootObjectID + "";
				}
				SolutionData solution = new SolutionData();
				// Each reader fills one SolutionData field from entries under the path and adds
				// those entries' digests to digestMap.
				solution.elementMap = new ElementMapReader().read(jar, path, digestMap);
				solution.metaInfo = new ContentReader().read(jar, path, digestMap);
				solution.tables = new ValueListReader().read(jar, path, digestMap);
				solution.groups = new TableReader().read(jar, path, digestMap);
				solution.media = new MediaReader().read(jar, path, digestMap);
				solution.users = new StyleReader().read(jar, path, digestMap);
				// Exports older than XML version 6 store style properties read without the
				// per-root path and produce StyleEntry objects; newer ones list CssEntry objects
				// whose CSS text importStyles later reads from the jar.
				if (getVersionInfo().getXMLVersion() < 6)
				{
					solution.styles = new LegacyReader().read(jar, digestMap);
				}
				else
				{
					solution.styles = new FormReader().read(jar, path, digestMap);
				}
				rootObject.solutionData = solution;

				rootObject.rootObjectName = solution.metaInfo.name;
				// Revision numbers recorded for this repository's own UUID. The value is null when
				// the export holds no revisions for it; importPersistChildren uses it to decide
				// merges and importSolutionObject tells the user whether it exists.
				rootObject.revisionNumbers = (Map/* <String,Integer> */)solution.elementMap.revisionsByRepo.get(repository.getRepositoryUUID().toString());
				context.rootObjects.put(rootObjectID, rootObject);
			}

			// New UUIDs must exist before resolveElementId, which looks up the replacement for
			// each root object's UUID and fails with 226 if one is missing.
			if (context.assignNewUuids)
			{
				assignUuids(context);
			}

			// A separate loop is needed because resolveElementId ORs each root object's
			// explicit-name flag into context.explicitNames. The name checks in the next loop
			// therefore see the flag for all root objects, not just those handled so far.
			for (int i = 0; i < rootObjectList.size(); i++)
			{
				String rootObjectID = (String)rootObjectList.get(i);
				RootObjectEntry rootObject = (RootObjectEntry)context.rootObjects.get(rootObjectID);
				resolveElementId(context, rootObject);
			}

			// Names are resolved for every root object before any import step, so a rename or skip
			// decided here is known to all later steps.
			for (int i = 0; i < rootObjectList.size(); i++)
			{
				String rootObjectID = (String)rootObjectList.get(i);
				RootObjectEntry rootObject = (RootObjectEntry)context.rootObjects.get(rootObjectID);
				resolveRootObjectName(context, rootObject);
			}

			// Third pass, per root object: tables, styles, stale reference rows, media blobs, then
			// the solution object. It must precede the signature check, because importStyles and
			// importMediaBlobs add digests for CSS and media entries.
			for (int i = 0; i < rootObjectList.size(); i++)
			{
				String rootObjectID = (String)rootObjectList.get(i);
				RootObjectEntry rootObject = (RootObjectEntry)context.rootObjects.get(rootObjectID);
				String path = encodedStrings[54];
				if (!encodedStrings[48].equals(rootObjectID))
				{
					path += encodedStrings[47] + rootObjectID + "";
				}

				if (!rootObject.skipped) importTables(context, rootObject);
				// importStyles and importMediaBlobs run even for skipped root objects. Both read
				// and digest their entries before checking the skip flag, so the combined hash
				// covers every entry in the jar.
				importStyles(jar, path, context, rootObject, digestMap);
				if (!context.assignNewUuids && !rootObject.skipped) removeStaleReferences(context, rootObject);
				importMediaBlobs(jar, path, context, rootObject, digestMap);
				// importSolutionObject sets rootObject.solution, which the later passes and the
				// rollback in the catch block rely on.
				if (!rootObject.skipped) importSolutionObject(context, rootObject);
			}

			// combine the digests of all read jar entries
			byte[][] digests = new byte[digestMap.size()][];
			int digestIndex = 0;
			MessageDigest digest = MessageDigest.getInstance(encodedStrings[55]);
			for (Iterator it = digestMap.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry entry = (Map.Entry)it.next();
				if (log.isTraceEnabled())
				{
					log.trace(encodedStrings[52] + entry.getKey() + "" + Utils.encodeBASE64((byte[])entry.getValue()));
				}
				// The entry names are fed into the digest first, in sorted key order, and the
				// entry digests are added afterwards.
				digest.update(((String)entry.getKey()).getBytes(encodedStrings[56]));
				digests[digestIndex++] = (byte[])entry.getValue();
			}
			// interleave the entry digests byte by byte
			for (int i = 0; i < digests[0].length; i++)
			{
				for (byte[] entryDigest : digests)
				{
					digest.update(entryDigest, i, 1);
				}
			}
			String hash = Utils.encodeBASE64(digest.digest());
			log.trace(encodedStrings[53] + hash);
			// Exports with XML version 3 or lower carry no signature. For later versions, a
			// missing signature entry, a first line without the expected prefix, or a hash
			// mismatch each throw 218, which the catch block turns into a rollback.
			if (getVersionInfo().getXMLVersion() > 3)
			{
				JarEntry signatureEntry = jar.getJarEntry(encodedStrings[49]);
				if (signatureEntry == null)
				{
					throw new RepositoryException(218);
				}
				// Only the first line of the signature entry is read.
				String signature = new BufferedReader(new InputStreamReader(jar.getInputStream(signatureEntry))).readLine();
				if (signature == null || !signature.startsWith(encodedStrings[58]))
				{
					throw new RepositoryException(218);
				}
				if (!signature.substring(encodedStrings[58].length()).equals(hash))
				{
					throw new RepositoryException(218);
				}
			}

			// User sets are gathered here but only imported after the commit, so a failure while
			// adding users cannot undo the repository import.
			List/* <Set<UserEntry>> */userSets = new ArrayList();
			for (Iterator it = rootObjectList.iterator(); it.hasNext();)
			{
				String rootObjectID = (String)it.next();
				RootObjectEntry rootObject = (RootObjectEntry)context.rootObjects.get(rootObjectID);
				Solution solution = rootObject.solution;
				SolutionData solutionData = rootObject.solutionData;
				// Second pass over non-skipped root objects. Properties and child persists come
				// first, then Media children that use the blob ids saved in the third pass, then
				// group permissions, which look up element ids by UUID.
				if (!rootObject.skipped)
				{
					applySolutionProperties(context, rootObject);
					importMedia(jar, context, rootObject);
					importGroupPermissions(context, rootObject);
					if (solutionData.users != null)
					{
						userSets.add(solutionData.users);
					}
					if (solution != null)
					{
						solution.getSolutionMetaData().setSolutionType(rootObject.solutionData.metaInfo.solutionType);
						// The resolver is set only around updateRootObject and cleared right
						// after, so the references queued in context.unresolvedUuids are resolved
						// while this solution is stored and are not seen by other repository
						// calls.
						repository.setUnresolvedUUIDResolver(context.unresolvedUuids);
						repository.updateRootObject(solution);
						repository.setUnresolvedUUIDResolver((IUnresolvedUUIDResolver)null);
						// The change handler is registered only after the solution has been
						// written.
						repository.registerChangeHandler((ChangeHandler)solution.getChangeHandler(), solution.getRootObjectMetaData());
					}
				}
			}

			// Both helpers catch every Throwable themselves and report it through the channel.
			// They run through the data server's own transactions, not the repository connection,
			// so a failure there does not roll back the repository import.
			importSampleData(jar, context, userChannel);
			importI18nData(jar, context, userChannel);

			// The repository changes become permanent here; anything after this point can no
			// longer be undone by the rollback in the catch block.
			connection.commit();

			// import users
			try
			{
				for (Iterator it = userSets.iterator(); it.hasNext();)
				{
					Set/* <UserEntry> */group = (Set/* <UserEntry> */)it.next();
					importUsers(group);
				}
			}
			catch (Exception ex)
			{
				// A failure while importing users is only reported at level 3 and does not fail
				// the import.
				userChannel.info(encodedStrings[46] + ex, 3);
			}

			// drop styles that were not imported
			for (Iterator it = context.styles.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry entry = (Map.Entry)it.next();
				if (entry.getValue() == null)
				{
					it.remove();
				}
			}

			List/* <IRootObject> */onlyInsertedPersists = new ArrayList/* <IRootObject> */();
			// The main entry is taken out of the map first so it is the first element of the
			// result; modules follow in the map's iteration order, then the styles.
			RootObjectEntry mainEntry = (RootObjectEntry)context.rootObjects.remove(encodedStrings[48]);
			if (!mainEntry.skipped)
			{
				onlyInsertedPersists.add(mainEntry.solution);
			}
			for (Iterator it = context.rootObjects.values().iterator(); it.hasNext();)
			{
				RootObjectEntry rootObject = (RootObjectEntry)it.next();
				if (!rootObject.skipped) onlyInsertedPersists.add(rootObject.solution);
			}
			onlyInsertedPersists.addAll(context.styles.values());

			// copy all objects to array
			return onlyInsertedPersists.size() > 0 ? (IRootObject[])onlyInsertedPersists.toArray(new IRootObject[onlyInsertedPersists.size()]) : (IRootObject[])null;
		}
		catch (Exception nsae)
		{
			// The rollback is done first, then each solution that was created or loaded gets its
			// change handler to revert in-memory changes. A revert failure is only logged so the
			// remaining solutions are still reverted.
			Utils.rollback(connection);
			for (Iterator it = context.rootObjects.values().iterator(); it.hasNext();)
			{
				RootObjectEntry rootObject = (RootObjectEntry)it.next();
				if (rootObject.solution != null)
				{
					RepositoryException ex = ((ChangeHandler)rootObject.solution.getChangeHandler()).revertChanges((Exception)null);
					if (ex != null) log.error(ex);
				}
			}
			log.trace(nsae);
			// Every failure, checked or not, reaches the caller as a RepositoryException that
			// wraps the cause.
			throw new RepositoryException(nsae);
		}
		finally
		{
			// Runs on success and on failure. Clearing the field keeps later calls from reusing a
			// closed connection.
			Utils.closeConnection(connection);
			connection = null;
		}
	}

	/**
	 * For each root object, every UUID in the revision map stored under the element map's own key,
	 * plus the root object's own UUID, gets a new random UUID keyed by the old UUID string. Later
	 * steps look up old UUIDs in context.uuids and throw 226 when one is not there.
	 */
	protected void assignUuids(ImportContext2 context)
	{
		// handle element uuid reallocation
		Iterator it = context.rootObjects.values().iterator();
		while (it.hasNext())
		{
			RootObjectEntry entry = (RootObjectEntry)it.next();
			SolutionData solution = entry.solutionData;
			Map/* <String,Integer> */oldUuidMap = (Map/* <String,Integer> */)solution.elementMap.revisionsByRepo.get(solution.elementMap.key);
			Iterator it2 = oldUuidMap.keySet().iterator();
			while (it2.hasNext())
			{
				String oldUuid = (String)it2.next();
				context.uuids.put(oldUuid, UUID.randomUUID());
			}
			context.uuids.put(entry.solutionData.metaInfo.uuid, UUID.randomUUID());
		}
	}

	/**
	 * Sets elementId and uuidString on the entry. -100 is the "no id" value used throughout, and
	 * getElementIdForUUIDString returns it for unknown UUIDs.
	 */
	protected void resolveElementId(ImportContext2 context, RootObjectEntry rootObject) throws RepositoryException, SQLException
	{
		String uuidString = rootObject.solutionData.metaInfo.uuid;
		int elementId = -100;
		// A non-blank custom name counts as explicit. Once any root object has one,
		// context.explicitNames stays true for the rest of the import and turns name conflicts
		// into errors instead of questions.
		boolean explicitUuid = rootObject.solutionData.metaInfo.customName != null && rootObject.solutionData.metaInfo.customName.trim().length() != 0;
		context.explicitNames = context.explicitNames || explicitUuid;
		if (context.assignNewUuids)
		{
			// Explicit names cannot be combined with fresh UUIDs, so this combination is rejected.
			if (explicitUuid)
			{
				throw new RepositoryException(encodedStrings[13]);
			}
			UUID uuid = (UUID)context.uuids.get(uuidString);

			if (uuid == null) throw new RepositoryException(226);
			uuidString = uuid.toString();
			// Fresh UUIDs always get a newly allocated element id. The revision numbers are
			// cleared because they belong to the old UUIDs and must not drive merge decisions.
			elementId = (int)repository.nextId(13);
			rootObject.revisionNumbers = null;
		}
		else
		{
			// When UUIDs are kept, an element already in the repository keeps its id, so the
			// import updates it; an unknown UUID gets a new id.
			elementId = repository.getElementIdForUUIDString(uuidString);
			if (elementId == -100)
			{
				elementId = (int)repository.nextId(13);
			}
		}

		rootObject.elementId = elementId;
		rootObject.uuidString = uuidString;
		log.trace(encodedStrings[12] + elementId + encodedStrings[14] + uuidString + encodedStrings[15]);
	}

	/**
	 * Decides the final name for a root object, may mark it skipped, and records any rename in
	 * nameMappings under key 43.
	 */
	protected void resolveRootObjectName(ImportContext2 context, RootObjectEntry rootObject) throws RepositoryException, SQLException
	{
		int elementId = rootObject.elementId;
		String rootObjectName = rootObject.rootObjectName;
		// When UUIDs are kept and the element id already exists under another name, the name
		// stored in the repository is compared with the exported one: explicit names throw, answer
		// 1 cancels (403), answer 2 keeps the repository's name, and any other answer throws 1.
		if (!context.assignNewUuids)
		{
			RootObjectMetaData nameCheck = repository.getRootObjectMetaData(elementId);
			if (nameCheck != null)
			{
				String exportedName = nameCheck.getName();
				if (!exportedName.equals(rootObjectName))
				{
					if (context.explicitNames)
					{
						throw new RepositoryException(encodedStrings[77] + rootObjectName + encodedStrings[80] + exportedName + encodedStrings[75]);
					}

					int result = userChannel.askImportRootObjectAsLocalName(rootObjectName, exportedName, 43);
					switch (result)
					{
						case 1 :
							throw new RepositoryException(403);
						case 2 :
							rootObjectName = exportedName;
							break;
						default :
							log.error(encodedStrings[1] + result);
							throw new RepositoryException(1);
					}
				}
			}
		}

		// Next the name is checked against other root objects of type 43. With fresh UUIDs and no
		// clash, the user is still asked and may supply a new name (answer 4), which is then
		// checked again.
		RootObjectMetaData repoCheck = repository.getRootObjectMetaData(rootObjectName, 43);
		if (repoCheck == null && context.assignNewUuids)
		{
			int result = userChannel.askRenameRootObjectAction(rootObjectName, 43);
			if (result == 4 && userChannel.getNewName() != null)
			{
				rootObjectName = userChannel.getNewName();
				repoCheck = repository.getRootObjectMetaData(rootObjectName, 43);
			}
		}
		// A clash means the name belongs to a root object with a different element id.
		if (repoCheck != null && repoCheck.getRootObjectId() != elementId)
		{
			if (context.explicitNames) throw new RepositoryException(encodedStrings[78] + rootObjectName + encodedStrings[76]);

			// Asks until the name is free, belongs to this element id, or the entry is skipped.
			// For example, if "crm" belongs to id 7 and this entry has id 12, answer 4 with "crm2"
			// triggers a new query, and the loop ends when that returns null.
			while (repoCheck != null && repoCheck.getRootObjectId() != elementId && !rootObject.skipped)
			{
				int result = userChannel.askRenameRootObjectAction(rootObjectName, 43);
				switch (result)
				{
					case 1 :
						throw new RepositoryException(403);
					case 4 :
						rootObjectName = userChannel.getNewName();
						break;
					case 6 :
						rootObject.skipped = true;
						break;
					default :
						log.error(encodedStrings[1] + result);
						throw new RepositoryException(1);
				}
				repoCheck = repository.getRootObjectMetaData(rootObjectName, 43);
			}
		}

		// Only a real rename is recorded, mapping the exported name to the final one.
		// applySolutionProperties uses this to rewrite module name lists, and
		// importPersistChildren uses it for properties whose value type is 43.
		if (!rootObject.rootObjectName.equals(rootObjectName))
		{
			Map nameMapping = (Map)context.nameMappings.get(new Integer(43));
			if (nameMapping == null)
			{
				nameMapping = new HashMap();
				context.nameMappings.put(new Integer(43), nameMapping);
			}
			nameMapping.put(rootObject.rootObjectName, rootObjectName);
		}
		rootObject.rootObjectName = rootObjectName;

		log.trace(encodedStrings[74] + rootObjectName + encodedStrings[79]);
	}

	/**
	 * Styles are stored as separate root objects of type 10 and are shared across root objects. A
	 * style name is claimed by the first root object that lists it, and later occurrences of the
	 * same name are only read for their digest.
	 */
	protected void importStyles(JarFile jar, String path, ImportContext2 context, RootObjectEntry rootObject, TreeMap digestMap)
		throws RepositoryException, NoSuchAlgorithmException, IOException, IllegalArgumentException, SQLException, IntrospectionException,
		IllegalAccessException, InvocationTargetException
	{
		userChannel.info(encodedStrings[139] + path + "", 0);

		boolean useNewCSS = getVersionInfo().getXMLVersion() > 5;
		for (Iterator itStyle = rootObject.solutionData.styles.iterator(); itStyle.hasNext();)
		{
			String styleProperties = null;
			Set/* <StyleProperty> */propertySet = null;
			String styleName;
			Style style;
			if (useNewCSS)
			{
				// load css text from file
				CssEntry cssEntry = (CssEntry)itStyle.next();
				styleName = cssEntry.name;
				// The CSS file name is built from the path, a separator, the entry's index and a
				// suffix; a missing file is reported and fails with 226.
				String cssPath = path + encodedStrings[148] + cssEntry.index + encodedStrings[143];
				JarEntry cssJarEntry = jar.getJarEntry(cssPath);
				if (cssJarEntry == null)
				{
					userChannel.info(encodedStrings[145] + cssPath + encodedStrings[147] + styleName + encodedStrings[138], 3);
					throw new RepositoryException(226);
				}
				MessageDigest originalDigest = MessageDigest.getInstance(encodedStrings[51]);
				DigestInputStream input = new DigestInputStream(jar.getInputStream(cssJarEntry), originalDigest);
				BufferedReader in = new BufferedReader(new InputStreamReader(input));
				StringBuffer sb = new StringBuffer();
				char[] chars = new char[1024];
				int len;
				while ((len = in.read(chars)) != -1)
				{
					sb.append(chars, 0, len);
				}
				in.close();
				digestMap.put(cssJarEntry.getName(), originalDigest.digest());
				styleProperties = sb.toString();
			}
			else
			{
				// new css from old properties
				StyleEntry styleEntry = (StyleEntry)itStyle.next();
				styleName = styleEntry.name;
				propertySet = styleEntry.properties;
			}
			// Reading is done at this point, so a skipped root object imports no styles while its
			// entries have still been digested.
			if (rootObject.skipped) continue;
			// a style is imported only once
			if (!context.styles.containsKey(styleName))
			{
				// The null placeholder claims the name; it is replaced with the Style after a
				// successful import or removed at the end of importSolution.
				context.styles.put(styleName, null);
			}
			else
			{
				continue;
			}
			String originalStyleName = styleName;
			RootObjectMetaData checkStyle = repository.getRootObjectMetaData(styleName, 10);
			boolean skip = false;
			do
			{
				if (checkStyle != null && checkStyle.getRootObjectId() != -100)
				{
					int result = userChannel.askStyleAlreadyExistsAction(styleName);
					switch (result)
					{
						case 1 :
							skip = true;
							break;
						case 4 :
							styleName = userChannel.getNewName();
							checkStyle = repository.getRootObjectMetaData(styleName, 10);
							continue;
						case 3 :
							break;
						default :
							log.error(encodedStrings[1] + result);
							throw new RepositoryException(1);
					}
				}
				break;
			}
			while (true);
			if (skip)
			{
				userChannel.notifyWorkDone(-1.0F);
				continue;
			}
			// A rename is recorded under key 10, so properties with value type 10 are rewritten to
			// the new style name in importPersistChildren.
			if (!originalStyleName.equals(styleName))
			{
				Map nameMapping = (Map)context.nameMappings.get(new Integer(10));
				if (nameMapping == null)
				{
					nameMapping = new HashMap();
					context.nameMappings.put(new Integer(10), nameMapping);
				}
				nameMapping.put(originalStyleName, styleName);
			}
			if (checkStyle == null)
			{
				int checkStyleID = (int)repository.nextId(13);
				style = (Style)repository.createRootObject(connection, false, styleName, 10, checkStyleID, UUID.randomUUID());
			}
			else
			{
				int checkStyleID = checkStyle.getRootObjectId();
				style = (Style)repository.loadRootObject(connection, false, checkStyleID);
			}
			// New-format CSS replaces the stored text unless UUIDs are kept, merging is enabled,
			// and the user prefers local content on conflicts.
			if (useNewCSS && (context.assignNewUuids || !userChannel.getMergeEnabled() || !userChannel.getUseLocalOnMergeConflict()))
			{
				style.setCSSText(styleProperties);
			}
			else if (!useNewCSS)
			{
				// Old-format properties are grouped as object type id, then content id, then
				// value, and turned into CSS text by RepositoryHelper.
				Map/* <Integer,Map<Integer,String>> */elementProperties = new HashMap/* <Integer,Map<Integer,String>> */();
				for (Iterator it = propertySet.iterator(); it.hasNext();)
				{
					StyleProperty sp = (StyleProperty)it.next();

					int contentId = sp.contentId;
					String argument = sp.value;

					ContentSpec.Element contentSpecElement = contentSpec.getElementByContentID(contentId);
					Integer objectType = new Integer(contentSpecElement.getObjectTypeID());
					int type = contentSpecElement.getTypeID();

					Object arguments = repository.convertArgumentStringToObject(type, argument);
					// A value that cannot be converted fails the import with 220, but a blank
					// value is allowed. For example, a property whose value is "   " converts to
					// null and is still accepted.
					if (arguments == null && argument != null && !"".equals(argument.trim()))
					{
						log.error(encodedStrings[144] + argument + encodedStrings[146] + contentId);
						userChannel.info(encodedStrings[140] + argument + encodedStrings[149] + styleName + encodedStrings[142] + contentId +
							encodedStrings[137], 3);
						throw new RepositoryException(220);
					}

					Map/* <Integer,String> */properties = (Map/* <Integer,String> */)elementProperties.get(objectType);
					if (properties == null)
					{
						properties = new HashMap/* <Integer,String> */();
						elementProperties.put(objectType, properties);
					}
					properties.put(new Integer(contentId), argument);
				}

				style.setCSSText(RepositoryHelper.generateCSSText(repository, elementProperties));

			}
			repository.updateRootObject(style);
			// The style is stored under its final name. After a rename the original name keeps its
			// null placeholder, which is removed at the end of importSolution.
			context.styles.put(styleName, style);
			userChannel.info(encodedStrings[141] + styleName + encodedStrings[65], 1);
			userChannel.notifyWorkDone(-1.0F);
		}
	}

	/**
	 * Saves each media entry of the root object as a repository blob and records its blob id under
	 * the exported media UUID. importMedia and the type-2 properties in importPersistChildren
	 * depend on this map, so it must run before them.
	 */
	protected void importMediaBlobs(JarFile jar, String path, ImportContext2 context, RootObjectEntry rootObject, TreeMap digestMap) throws IOException,
		RepositoryException, SQLException, NoSuchAlgorithmException
	{
		userChannel.info(encodedStrings[130] + path + "", 0);

		List/* <MediaEntry> */media = rootObject.solutionData.media;
		for (Iterator itMedia = media.iterator(); itMedia.hasNext();)
		{
			MediaEntry mediaEntry = (MediaEntry)itMedia.next();
			JarEntry mediaJarEntry = jar.getJarEntry(mediaEntry.path);

			MessageDigest originalMd5Digest = MessageDigest.getInstance(encodedStrings[51]);
			DigestInputStream dis = new DigestInputStream(jar.getInputStream(mediaJarEntry), originalMd5Digest);
			BufferedInputStream in = new BufferedInputStream(dis);
			ByteArrayOutputStream out = new ByteArrayOutputStream(4096);

			// The whole entry is copied into memory; the stream is read to the end so the MD5-type
			// digest covers all of its bytes.
			Utils.streamCopy(in, out);
			in.close();

			// The digest is recorded even for skipped root objects, so the signature hash still
			// matches.
			digestMap.put(mediaJarEntry.getName(), originalMd5Digest.digest());

			if (!rootObject.skipped)
			{
				byte[] data = out.toByteArray();
				int blobId = repository.saveBlob(data);

				context.mediaBlobIds.put(mediaEntry.uuid, new Integer(blobId));
			}

			userChannel.notifyWorkDone(-1.0F);
		}
	}

	/**
	 * Creates or updates one Media child of the solution per media entry, pointing it at the blob
	 * saved by importMediaBlobs. It is called only for non-skipped root objects, so a missing blob
	 * id is treated as an error (226).
	 */
	protected void importMedia(JarFile jar, ImportContext2 context, RootObjectEntry rootObject)
		throws IOException, RepositoryException, SQLException, NoSuchAlgorithmException, IllegalAccessException, IntrospectionException,
		InvocationTargetException
	{
		Solution solution = rootObject.solution;
		userChannel.info(encodedStrings[152], 0);

		List/* <MediaEntry> */media = rootObject.solutionData.media;
		for (Iterator itMedia = media.iterator(); itMedia.hasNext();)
		{
			MediaEntry mediaEntry = (MediaEntry)itMedia.next();
			int elementId = -100;
			Media existingMedia = null;
			boolean updateMedia = true;
			Integer blobId = (Integer)context.mediaBlobIds.get(mediaEntry.uuid);
			if (blobId == null)
				throw new RepositoryException(226);
			UUID uuid;
			// With fresh UUIDs the element id stays -100, so a new id is allocated and a new Media
			// object created below.
			if (context.assignNewUuids)
			{
				uuid = (UUID)context.uuids.get(mediaEntry.uuid);
				if (uuid == null)
					throw new RepositoryException(226);

			}
			else
			{
				uuid = UUID.fromString(mediaEntry.uuid);
				elementId = repository.getElementIdForUUID(uuid);
				// A positive id means the UUID is already known. The solution's own child is used
				// if present; otherwise the persist is loaded and must be a Media or the import
				// fails with 219.
				if (elementId > 0)
				{
					existingMedia = solution.getMedia(elementId);
					if (existingMedia == null)
					{
						IPersist p = repository.loadPersist(solution, elementId, solution);
						if (p != null && !(p instanceof Media))
							throw new RepositoryException(219);

						existingMedia = (Media)p;
					}
					else
					{
						// If the blob id, name or MIME type differs, the user decides: 3 updates
						// the media, 1 keeps the local values, any other answer throws 1.
						if (existingMedia.getBlobId() != blobId.intValue() || !mediaEntry.name.equals(existingMedia.getName()) ||
							!mediaEntry.mimeType.equals(existingMedia.getMimeType()))
						{
							int result = userChannel.askMediaChangedAction(mediaEntry.name);
							switch (result)
							{
								case 3 :
									break;
								case 1 :
									updateMedia = false;
									break;
								default :
									log.error(encodedStrings[1] + result);
									throw new RepositoryException(1);
							}
						}
						// When the new name is already used by a different media, answer 3 removes
						// the existing media from the solution before it is updated, and answer 1
						// keeps the local values.
						if (updateMedia && !existingMedia.getName().equals(mediaEntry.name))
						{
							Media otherMediaWithName = solution.getMedia(mediaEntry.name);
							if (otherMediaWithName != null && otherMediaWithName.getID() != existingMedia.getID())
							{
								// collision of media with same name..
								int result = userChannel.askMediaNameCollisionAction(mediaEntry.name);
								switch (result)
								{
									case 3 :
										solution.removeChild(existingMedia);
										break;
									case 1 :
										updateMedia = false;
										break;
									default :
										log.error(encodedStrings[1] + result);
										throw new RepositoryException(1);
								}
							}
						}
					}
				}
			}
			// Only the -100 value gets a fresh id; an id found in the repository is reused even
			// when a new Media has to be created for it.
			if (elementId == -100) elementId = (int)repository.nextId(13);

			if (existingMedia == null)
			{
				existingMedia = (Media)solution.getChangeHandler().createNewObject(solution, 37, elementId, uuid);
				solution.addChild(existingMedia);
				userChannel.info(encodedStrings[151] + mediaEntry.name + encodedStrings[65], 1);
			}
			if (updateMedia)
			{
				existingMedia.setBlobId(blobId.intValue());
				existingMedia.setName(mediaEntry.name);
				existingMedia.setMimeType(mediaEntry.mimeType);
			}
			userChannel.notifyWorkDone(-1.0F);
		}
	}

	/**
	 * For each exported server, resolves the server (with renames and prompts), then creates
	 * missing tables and columns, reconciles auto-enter and sequence settings, syncs the table
	 * with the database and writes the column infos.
	 */
	protected void importTables(ImportContext2 context, RootObjectEntry rootObject) throws RemoteException, RepositoryException, SQLException, Exception
	{
		IValidateName validator = DummyValidator.INSTANCE;

		userChannel.info(encodedStrings[114], 0);

		Map/* <String,Set<TableEntry>> */tables = rootObject.solutionData.tables;
		Iterator itServers = tables.entrySet().iterator();
		while (itServers.hasNext())
		{
			Map.Entry serverEntry = (Map.Entry)itServers.next();
			String serverName = (String)serverEntry.getKey();
			Set/* <TableEntry> */tableEntries = (Set/* <TableEntry> */)serverEntry.getValue();

			// force and askForForce are reset for each server, so the override question is asked
			// at most once per server.
			boolean force = false;
			boolean askForForce = true;

			Integer noNamespace = new Integer(8);
			Map nameMapping = (Map)context.nameMappings.get(noNamespace);
			if (nameMapping != null)
			{
				// A server rename recorded earlier in this import is applied first.
				String mappedServerName = (String)nameMapping.get(serverName);
				if (mappedServerName != null)
					serverName = mappedServerName;
			}

			String originalServerName = serverName;
			// One reserved server name is replaced by the server the user picks for repository
			// user data; null cancels with 403.
			if (encodedStrings[8].equals(serverName))
			{
				serverName = userChannel.askServerForRepositoryUserData();
				if (serverName == null) throw new RepositoryException(403);
			}

			ConfiguredServer server = (ConfiguredServer)repository.getServer(serverName);
			log.trace(encodedStrings[128] + server + encodedStrings[103] + serverName + "");
			// Loops until a server is found: 1 cancels (403), 4 tries a new name, 5 retries the
			// same name, any other answer throws 1.
			while (server == null)
			{
				int result = userChannel.askUnknownServerAction(serverName);
				switch (result)
				{
					case 1 :
						throw new RepositoryException(403);
					case 4 :
						serverName = userChannel.getNewName();
						server = (ConfiguredServer)repository.getServer(serverName);
						break;
					case 5 :
						server = (ConfiguredServer)repository.getServer(serverName);
						break;
					default :
						log.error(encodedStrings[1] + result);
						throw new RepositoryException(1);
				}
			}

			// update context mapping
			if (!originalServerName.equals(serverName))
			{
				noNamespace = new Integer(8);
				nameMapping = (Map)context.nameMappings.get(noNamespace);
				if (nameMapping == null)
				{
					nameMapping = new HashMap();
					context.nameMappings.put(noNamespace, nameMapping);
				}
				nameMapping.put(originalServerName, serverName);
			}

			Iterator itTable = tableEntries.iterator();
			while (itTable.hasNext())
			{
				TableEntry tableEntry = (TableEntry)itTable.next();
				Table table = server.getTable(tableEntry.name);

				boolean firstExport = (table == null);

				if (firstExport)
				{
					// Exports older than XML version 3 carry a CREATE statement for missing
					// tables. Newer ones only create the table object here; the database table is
					// made by syncTableObjWithDB further down.
					if (getVersionInfo().getXMLVersion() < 3)
					{
						// old exports carry the create table statement, run it here
						log.trace(encodedStrings[98] + tableEntry.name + encodedStrings[117] + tableEntry.sql + "");

						String sqlLowerCase = tableEntry.sql.toLowerCase();
						// The lowercased SQL is rejected if it contains ';' or any of several
						// listed substrings, or does not start with the expected prefix at index
						// 0.
						if (sqlLowerCase.indexOf(';') >= 0 || sqlLowerCase.indexOf(encodedStrings[123]) >= 0 ||
							sqlLowerCase.indexOf(encodedStrings[89]) >= 0 || sqlLowerCase.indexOf(encodedStrings[86]) >= 0 ||
							sqlLowerCase.indexOf(encodedStrings[97]) >= 0 || sqlLowerCase.indexOf(encodedStrings[126]) >= 0 ||
							sqlLowerCase.indexOf(encodedStrings[127]) >= 0 || sqlLowerCase.indexOf(encodedStrings[102]) != 0)
						{
							throw new RepositoryException(encodedStrings[91] + tableEntry.name + encodedStrings[65]);
						}

						Connection con = null;
						PreparedStatement s = null;
						try
						{
							// This statement runs and is committed on the server's own connection,
							// outside the repository transaction that importSolution rolls back.
							con = server.getConnection();
							s = con.prepareStatement(tableEntry.sql);
							s.execute();
							con.commit();
						}
						finally
						{
							Utils.closeStatement(s);
							Utils.closeConnection(con);
						}

						// The tables are reloaded so the new table can be found; if it is still
						// missing, the import fails.
						server.reloadServerTables();
						table = server.getTable(tableEntry.name);
						if (table == null)
						{
							throw new RepositoryException(encodedStrings[100] + tableEntry.name + encodedStrings[112] + serverName + "");
						}

						userChannel.info(encodedStrings[99] + tableEntry.name + encodedStrings[41] + serverName + encodedStrings[65], 1);
					}
					else
					{
						userChannel.info(encodedStrings[99] + tableEntry.name + encodedStrings[41] + serverName + encodedStrings[65], 1);
						table = server.createNewTable(validator, tableEntry.name, false);
					}
				}

				// Registers the table with the handler installed in importSolution before its
				// columns are changed.
				TableSyncHandler syncHandler = (TableSyncHandler)connection.getSyncHandler();
				syncHandler.prepareTable(server, table);


				Iterator itColumn = tableEntry.columns.iterator();
				while (itColumn.hasNext())
				{
					ColumnEntry columnEntry = (ColumnEntry)itColumn.next();
					Column column = table.getColumn(columnEntry.name);
					boolean missingColumn = (column == null);

					// Old exports carry no column definitions, so a missing column is only
					// reported and skipped. Newer exports create it, with bit 1 of the flags
					// marking a database primary key.
					if (column == null)
					{
						if (getVersionInfo().getXMLVersion() < 3)
						{
							// old exports carry no column data
							String message = encodedStrings[125] + columnEntry.name + encodedStrings[116] + tableEntry.name + "";
							log.error(message);
							userChannel.info(encodedStrings[94] + tableEntry.name + encodedStrings[90] + columnEntry.name + encodedStrings[65], 3);
							continue;
						}
						else
						{
							column = table.createNewColumn(validator, columnEntry.name, columnEntry.type, columnEntry.length);
							column.setDatabasePK((columnEntry.flags & 1) != 0);
							column.setAllowNull(columnEntry.allowNull);

							userChannel.info(encodedStrings[129] + columnEntry.name + encodedStrings[116] + tableEntry.name + encodedStrings[65], 1);
						}
					}
					else
					{
						// For existing columns, differences in mapped type, a shorter length,
						// differing flags or nullability are only reported at level 2; the
						// existing column is not changed.
						if (getVersionInfo().getXMLVersion() >= 3)
						{
							// check for differences
							int typeSrv = Column.mapToDefaultType(column.getType());
							int typeExp = Column.mapToDefaultType(columnEntry.type);
							if (typeSrv != typeExp)
							{
								userChannel.info(
									encodedStrings[95] + columnEntry.name + encodedStrings[85] + tableEntry.name + encodedStrings[41] + server.getName() +
										encodedStrings[118] + Column.getDisplayTypeString(typeSrv) + encodedStrings[82] + Column.getDisplayTypeString(typeExp) +
										"", 2);
							}
							if (column.getLength() < columnEntry.length && columnEntry.length != 0)
							{
								userChannel.info(
									encodedStrings[95] + columnEntry.name + encodedStrings[85] + tableEntry.name + encodedStrings[41] + server.getName() +
										encodedStrings[119] + column.getLength() + encodedStrings[111] + columnEntry.length + "", 2);
							}
							if (column.getFlags() != columnEntry.flags)
							{
								userChannel.info(
									encodedStrings[95] + columnEntry.name + encodedStrings[85] + tableEntry.name + encodedStrings[41] + server.getName() +
										encodedStrings[110] + Column.getFlagsString(column.getRowIdentType()) + encodedStrings[88] +
										Column.getFlagsString(columnEntry.flags) + encodedStrings[107], 2);
							}
							if (column.getAllowNull() != columnEntry.allowNull)
							{
								userChannel.info(
									encodedStrings[95] + columnEntry.name + encodedStrings[85] + tableEntry.name + encodedStrings[41] + server.getName() +
										encodedStrings[124] + (column.getAllowNull() ? encodedStrings[83] : encodedStrings[109]) + encodedStrings[87] +
										(columnEntry.allowNull ? encodedStrings[122] : encodedStrings[96]) + "", 2);
							}
						}
					}

					ColumnInfo columnInfo = column.getColumnInfo();
					// columnMissing is remembered on the entry so the second pass can force all
					// sequence settings onto new columns or columns without info.
					columnEntry.columnMissing = (missingColumn || columnInfo == null);

					boolean differentSequenceInfo = missingColumn || columnInfo == null ||
						!columnInfo.hasSameAutoEnterType(columnEntry.autoEnterType, columnEntry.autoEnterSubType, columnEntry.databaseSequenceName);
					if (differentSequenceInfo)
					{
						// On an existing table the override question is asked only at the first
						// differing column; answer 2 sets force for the rest of this server.
						if (!firstExport && askForForce)
						{
							askForForce = false; // ask only first time.
							force = userChannel.askOverrideSequenceTypes(server.getName()) == 2;
						}
						// Without force, the auto-enter type is set to -1 so the second pass
						// leaves the existing auto-enter settings alone.
						if (!firstExport && !force)
						{
							userChannel.info(
								encodedStrings[104] + columnEntry.name + encodedStrings[85] + tableEntry.name + encodedStrings[41] + server.getName() +
									encodedStrings[65], 2);
							columnEntry.autoEnterType = -1; // invalidate
							continue;
						}

						// Auto-enter type 2 carries a sequence subtype. An unsupported subtype
						// falls back to 0, and subtype 2 on a table already in the database also
						// falls back to 0 unless the table is new or force is set.
						if (columnEntry.autoEnterType == 2)
						{
							try
							{
								int extractedSequenceType = columnEntry.autoEnterSubType;
								if (!server.supportsSequenceType(extractedSequenceType, column))
								{
									userChannel.info(
										encodedStrings[101] + columnEntry.name + encodedStrings[85] + tableEntry.name + encodedStrings[41] +
											server.getName() + encodedStrings[105] + ColumnInfo.getSeqDisplayTypeString(extractedSequenceType) +
											encodedStrings[93] + ColumnInfo.getSeqDisplayTypeString(0) + encodedStrings[120], 2);
									extractedSequenceType = 0;
								}
								else
								{
									if (extractedSequenceType == 2 && table.getExistInDB())
									{
										if (!firstExport && !force)
										{
											userChannel.info(
												encodedStrings[101] + columnEntry.name + encodedStrings[85] + tableEntry.name + encodedStrings[41] +
													server.getName() + encodedStrings[105] + ColumnInfo.getSeqDisplayTypeString(extractedSequenceType) +
													encodedStrings[84] + ColumnInfo.getSeqDisplayTypeString(0) + encodedStrings[120], 2);
											extractedSequenceType = 0;
										}
										else
											userChannel.info(
												encodedStrings[115] + ColumnInfo.getSeqDisplayTypeString(2) + encodedStrings[121] + columnEntry.name +
													encodedStrings[85] + tableEntry.name + encodedStrings[41] + server.getName() + encodedStrings[92], 2);
									}
								}
								column.setSequenceType(extractedSequenceType);
								// Set to -1 because setSequenceType has already applied the
								// setting, and the second pass must not overwrite it.
								columnEntry.autoEnterType = -1;
							}
							catch (Exception e)
							{
								log.trace(e);
								throw new RepositoryException(e);
							}
						}
					}
				}

				try
				{
					// On failure, in-memory additions are undone before rethrowing: a new table
					// not yet in the database is removed, otherwise new columns not in the
					// database are removed. Errors during this cleanup are only logged so the
					// original exception is the one thrown.
					server.syncTableObjWithDB(table, false, false, null);
				}
				catch (Exception ex)
				{
					try
					{
						if (firstExport)
						{
							if (!table.getExistInDB()) server.removeTable(table);
						}
						else
						{
							Iterator it = tableEntry.columns.iterator();
							while (it.hasNext())
							{
								Column c = table.getColumn(((ColumnEntry)it.next()).name);
								if (c != null && !c.getExistInDB())
								{
									table.removeColumn(c);
								}
							}
						}
					}
					catch (Exception e)
					{
						log.error(e);
					}
					throw ex;
				}
				// Second pass, after the sync, when every exported column must exist; a missing
				// one fails the import.
				Iterator itColInfo = tableEntry.columns.iterator();
				while (itColInfo.hasNext())
				{
					ColumnEntry columnEntry = (ColumnEntry)itColInfo.next();
					Column column = table.getColumn(columnEntry.name);
					if (column == null)
					{
						throw new RepositoryException(encodedStrings[113] + columnEntry.name + encodedStrings[108] + tableEntry.name + encodedStrings[112] +
							serverName + encodedStrings[106]);
					}

					ColumnInfo columnInfo = column.getColumnInfo();

					if (columnEntry.autoEnterType != -1)
					{
						columnInfo.setAutoEnterType(columnEntry.autoEnterType);
						columnInfo.setAutoEnterSubType(columnEntry.autoEnterSubType);
					}
					// Exports before XML version 7 keep the database sequence name for subtype 1
					// in sequenceName, so it is moved over and the prefix is cleared.
					if (getVersionInfo().getXMLVersion() < 7 && columnEntry.autoEnterType == 2 && columnEntry.autoEnterSubType == 1)
					{
						columnInfo.setPreSequenceChars(null);
						columnInfo.setDatabaseSequenceName(columnEntry.sequenceName);
					}
					columnInfo.setDefaultValue(columnEntry.defaultValue);
					columnInfo.setLookupValue(columnEntry.lookupValue);

					if (columnInfo.getAutoEnterType() == 2)
					{
						// Sequence name, prefix/suffix and step size are each updated only when
						// they differ or the column was missing; prefix chars are taken from
						// sequenceName as exported.
						boolean changeSequenceName = (columnEntry.autoEnterSubType == 1) &&
							(columnEntry.columnMissing || !Utils.stringSafeEquals(columnInfo.getDatabaseSequenceName(), columnEntry.databaseSequenceName));
						boolean changePrePostFix = columnEntry.columnMissing ||
							!(Utils.stringSafeEquals(columnInfo.getPreSequenceChars(), columnEntry.sequenceName) &&
								Utils.stringSafeEquals(columnInfo.getPostSequenceChars(), columnEntry.postSequenceChars));
						boolean changeStepSize = columnEntry.columnMissing || columnInfo.getSequenceStepSize() != columnEntry.sequenceStepSize;

						if (changeSequenceName)
						{
							columnInfo.setDatabaseSequenceName(columnEntry.databaseSequenceName);
						}
						if (changePrePostFix)
						{
							columnInfo.setPreSequenceChars(columnEntry.sequenceName);
							columnInfo.setPostSequenceChars(columnEntry.postSequenceChars);
						}
						if (changeStepSize)
						{
							columnInfo.setSequenceStepSize(columnEntry.sequenceStepSize);
						}
					}
					// Marks the info as changed so updateAllColumnInfo writes it;
					// createMissingDBSequences then creates sequences the new settings need.
					columnInfo.flagChanged();
				}
				server.updateAllColumnInfo(table);
				server.createMissingDBSequences(table);
			}

			userChannel.notifyWorkDone(-1.0F);
		}
	}

	/**
	 * Sets solution.solution, which applySolutionProperties, importMedia, the final update and the
	 * rollback all read. A new root object uses the id and UUID from resolveElementId; an existing
	 * one is loaded and the user picks an import policy, where 1 cancels with 403.
	 */
	protected void importSolutionObject(ImportContext2 context, RootObjectEntry solution) throws IllegalAccessException, IntrospectionException,
		InvocationTargetException, RepositoryException, SQLException
	{
		userChannel.info(encodedStrings[73], 0);

		if (repository.getRootObjectMetaData(solution.elementId) == null)
		{
			solution.solution = (Solution)repository.createRootObject(connection, false, solution.rootObjectName, 43, solution.elementId,
				UUID.fromString(solution.uuidString));
			log.trace(encodedStrings[72]);
		}
		else
		{
			solution.solution = (Solution)repository.loadRootObject(connection, false, solution.elementId);
			log.trace(encodedStrings[71]);

			int importPolicy = userChannel.askForImportPolicy(solution.rootObjectName, 43, solution.revisionNumbers != null);
			if (importPolicy == 1)
			{
				log.trace(encodedStrings[70]);
				throw new RepositoryException(403);

			}
		}
	}

	/**
	 * Imports the child persists, then sets authentication, protection password, solution type and
	 * the solution-level properties. importPersistChildren must run first because it stores the
	 * type-43 entry in solutionEntry, which is checked below.
	 */
	protected void applySolutionProperties(ImportContext2 context, RootObjectEntry solutionData) throws RepositoryException, IntrospectionException,
		IllegalAccessException, InvocationTargetException, SQLException
	{
		Solution solution = solutionData.solution;

		// import the child persists
		log.trace(encodedStrings[150]);
		importPersistChildren(solution, solutionData.solutionData.metaInfo.elements, context, solutionData);

		SolutionMetaData solutionMD = solutionData.solution.getSolutionMetaData();

		SolutionMetaInfo metaInfo = solutionData.solutionData.metaInfo;
		boolean mustAuthenticate = userChannel.getMustAuthenticate(metaInfo.mustAuthenticate);
		solutionMD.setMustAuthenticate(mustAuthenticate);

		// A password based only on name and UUID is set first; content id 248 overrides it when
		// the export has a non-blank password.
		String protectionPwd = ApplicationServer.calculateProtectionPasswordOld(solutionMD.getName(), solutionMD.getRootObjectUuid().toString(), null);
		solutionMD.setProtectionPassword(protectionPwd);

		solutionMD.setSolutionType(metaInfo.solutionType);

		if (solutionData.solutionEntry != null)
		{
			String i18nTableName = null, i18nServerName = null;

			// Solution-level properties are skipped only when UUIDs are kept, merging is enabled
			// and local content wins on conflicts.
			if (context.assignNewUuids || !(userChannel.getMergeEnabled() && userChannel.getUseLocalOnMergeConflict()))
			{
				// set new properties
				for (Iterator itProperty = solutionData.solutionEntry.contentProperties.values().iterator(); itProperty.hasNext();)
				{
					ContentProperty property = (ContentProperty)itProperty.next();

					int contentId = property.contentId;
					String argument = property.value;

					if (contentId == 244)
					{
						solution.setTitleText(repository.convertObjectToArgumentString(29, property.value));
					}
					else if (contentId == 248)
					{
						String protectPassword = repository.convertObjectToArgumentString(29, property.value);
						if (protectPassword != null && protectPassword.trim().length() != 0)
						{
							protectionPwd = ApplicationServer.calculateProtectionPasswordOld(solutionMD.getName(), solutionMD.getRootObjectUuid().toString(),
								protectPassword.trim());
							solutionMD.setProtectionPassword(protectionPwd);
						}
					}
					else if (contentId == 264)
					{
						// remap modules names (if names are modified)
						Map nameMapping = (Map)context.nameMappings.get(new Integer(43));
						// Each piece from split is looked up in the type-43 mapping and rejoined
						// behind a leading comma, which substring(1) then drops. Without a mapping
						// the value is kept as is.
						if (nameMapping != null)
						{
							StringBuffer sb = new StringBuffer();
							String[] names = argument.split("");
							for (String element : names)
							{
								String name = element;
								sb.append(',');
								String mappedName = (String)nameMapping.get(name);
								if (mappedName != null)
									name = mappedName;
								sb.append(name);
							}
							argument = sb.substring(1);
						}

						solution.setModulesNames(argument);
					}
					else if (contentId == 255)
					{
						i18nTableName = property.value;
					}
					else if (contentId == 256)
					{
						i18nServerName = property.value;
					}
					else if (contentId == 245 || contentId == 246 || contentId == 247 || contentId == 269 || contentId == 270)
					{
						// A '-' after the first position marks a UUID reference; an optional
						// prefix up to ':' is removed. The reference is queued and resolved during
						// updateRootObject in importSolution.
						if (argument != null && argument.indexOf('-') > 0)
						{
							int idx = argument.indexOf(':');
							if (idx > 0)
							{
								argument = argument.substring(idx + 1);
							}
							UUID propertyUuid = null;
							if (context.assignNewUuids)
							{
								propertyUuid = (UUID)context.uuids.get(argument);
							}
							if (propertyUuid == null)
							{
								propertyUuid = UUID.fromString(argument);
							}
							context.unresolvedUuids.add(solution.getID(), solution.getRevisionNumber(), contentId, propertyUuid);
						}
						// The id is always set to -100 here, even when no UUID was queued, so no
						// exported id is stored for these references.
						switch (contentId)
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
				}
				// The i18n server name goes through the key-8 server mapping, so a renamed server
				// is followed.
				if (i18nServerName != null)
				{
					Integer noNamespace = new Integer(8);
					Map nameMapping = (Map)context.nameMappings.get(noNamespace);
					if (nameMapping != null && nameMapping.containsKey(i18nServerName))
						i18nServerName = (String)nameMapping.get(i18nServerName);
					solution.setI18nServerName(i18nServerName);
				}
				if (i18nTableName != null) solution.setI18nTableName(i18nTableName);
			}

			// set first form
			String firstFormUuid = solutionData.solutionData.metaInfo.firstFormUuid;
			// The first form from the meta info is queued as content 245 whether or not the merge
			// condition above held.
			if (firstFormUuid != null && firstFormUuid.indexOf('-') > 0)
			{
				UUID propertyUuid = null;
				if (context.assignNewUuids)
				{
					propertyUuid = (UUID)context.uuids.get(firstFormUuid);
				}
				if (propertyUuid == null)
				{
					propertyUuid = UUID.fromString(firstFormUuid);
				}
				solution.setFirstFormID(-100);
				context.unresolvedUuids.add(solution.getID(), solution.getRevisionNumber(), 245, propertyUuid);
			}
		}
	}

	/**
	 * Recursively matches exported children with the persist's existing children by element id,
	 * creates or loads each one, copies properties when the merge rules allow it, recurses into
	 * its children, and finally considers the existing children not in the export for deletion.
	 */
	protected void importPersistChildren(IPersist persist, List<PersistEntry> children, ImportContext2 context, RootObjectEntry solutionData)
		throws IllegalAccessException, IntrospectionException, InvocationTargetException, RepositoryException, SQLException
	{
		Solution solution = solutionData.solution;
		if (log.isTraceEnabled()) log.trace(encodedStrings[176] + persist.toString());

		// Every existing child is listed by id. Each matched child is removed from this map, so
		// what remains at the end exists only in the repository.
		Map/* <Integer,IPersist> */inRepository = new HashMap/* <Integer,IPersist> */();
		if (persist instanceof ISupportChilds)
		{
			Iterator persistChild = ((ISupportChilds)persist).getAllObjects();
			while (persistChild.hasNext())
			{
				IPersist repositoryChild = (IPersist)persistChild.next();
				inRepository.put(new Integer(repositoryChild.getID()), repositoryChild);
			}
			if (log.isTraceEnabled()) log.trace(encodedStrings[175] + inRepository.size() + encodedStrings[154]);
		}
		else log.trace(encodedStrings[164]);
		if (log.isTraceEnabled()) log.trace(encodedStrings[165] + children.size() + encodedStrings[154]);

		Iterator itChildren = children.iterator();
		while (itChildren.hasNext())
		{
			PersistEntry child = (PersistEntry)itChildren.next();

			// The type-43 entry holds the solution's own properties, not a child;
			// applySolutionProperties reads it from solutionEntry.
			if (child.typeId == 43)
			{
				solutionData.solutionEntry = child;
				continue;
			}

			boolean newPersist = false;
			boolean doImport = false;
			IPersist repositoryChild = null;
			int repositoryChildId = -100;
			int oldRevision = -1;
			UUID childUuid = null;

			if (context.assignNewUuids)
			{
				childUuid = (UUID)context.uuids.get(child.uuid);
				if (childUuid == null)
					throw new RepositoryException(226);
				repositoryChildId = (int)repository.nextId(13);
				doImport = newPersist = true;
				if (log.isTraceEnabled()) log.trace(encodedStrings[161] + repositoryChildId + encodedStrings[158] + childUuid + "");
			}
			else
			{
				childUuid = UUID.fromString(child.uuid);
				repositoryChildId = repository.getElementIdForUUID(childUuid);
				// A positive id means the UUID is already stored somewhere. With merging, the
				// exported revision for this UUID (if any) is kept to compare with the local one.
				if (repositoryChildId > 0)
				{
					if (solutionData.revisionNumbers != null && userChannel.getMergeEnabled())
					{
						Integer revisionFromImport = (Integer)solutionData.revisionNumbers.get(child.uuid);
						if (revisionFromImport != null)
						{
							oldRevision = revisionFromImport.intValue();
						}
					}
					Integer key = new Integer(repositoryChildId);
					repositoryChild = (IPersist)inRepository.get(key);
					if (repositoryChild != null)
					{
						inRepository.remove(key);
						if (log.isTraceEnabled()) log.trace(encodedStrings[174] + repositoryChild.getID());
					}
					else
					{
						repositoryChild = repository.loadPersist(solution, repositoryChildId, (ISupportChilds)persist);
						if (repositoryChild != null)
						{
							if (log.isTraceEnabled())
								log.trace(encodedStrings[157] + repositoryChild.getID());
							// A child loaded from the repository with no exported revision is
							// attached as new. With local-wins merging it is left untouched and,
							// because of the continue, its own children are not visited.
							if (oldRevision == -1)
							{
								// new object
								((ISupportChilds)persist).addChild(repositoryChild);
								log.trace(encodedStrings[173]);
							}
							else if (userChannel.getUseLocalOnMergeConflict())
							{
								// keep the local child untouched
								log.trace(encodedStrings[171]);
								continue;
							}
							else
							{
								// importing over child
								((ISupportChilds)persist).addChild(repositoryChild);
								log.trace(encodedStrings[178]);
								doImport = true;
							}
						}
						else
						{
							doImport = newPersist = true;
							log.trace(encodedStrings[169]);
						}
					}
				}
				else
				{
					// An unknown UUID gets a new id and is created below.
					repositoryChildId = (int)repository.nextId(13);
					doImport = newPersist = true;
				}
			}

			if (newPersist)
			{
				repositoryChild = persist.getRootObject().getChangeHandler().createNewObject((ISupportChilds)persist, child.typeId, repositoryChildId,
					childUuid);
				((ISupportChilds)persist).addChild(repositoryChild);
				doImport = true;
				if (log.isTraceEnabled()) log.trace(encodedStrings[155] + repositoryChild.getID());
			}

			// For an existing child that was matched directly: with merging it is imported if
			// unchanged since export (local revision equals exported one) or if local does not
			// win; without merging, nested children are always imported and top-level ones only
			// when overwrite is enabled.
			if (!doImport)
			{
				if (userChannel.getMergeEnabled())
				{
					doImport = (repositoryChild.getRevisionNumber() == oldRevision || !userChannel.getUseLocalOnMergeConflict());
				}
				else
				{
					doImport = (persist.getParent() != null || userChannel.getOverwriteEnabled());
				}
			}

			if (doImport)
			{
				if (log.isTraceEnabled()) log.trace(encodedStrings[167] + childUuid + "");

				// Properties are taken in content-spec order for the child's type, and only those
				// present in the export are written.
				Iterator itProperty = contentSpec.getPropertiesForObjectType(repositoryChild.getTypeID());
				while (itProperty.hasNext())
				{
					Element contentSpecElement = (Element)itProperty.next();
					int contentId = contentSpecElement.getContentID();
					int type = contentSpecElement.getTypeID();
					int objectType = contentSpecElement.getObjectTypeID();

					ContentProperty property = (ContentProperty)child.contentProperties.get(new Integer(contentId));
					if (property == null) continue; // nothing to update.

					String argument = property.value;
					if (objectType != child.typeId)
					{
						throw new RepositoryException(226);
					}

					if (argument == null || argument.trim().length() == 0)
					{
						// A blank value becomes the declared default for repository version 24 and
						// up or content id 249 and up; older values of other types than 13 are
						// normalized by converting them to an object and back.
						if (getVersionInfo().getRepositoryVersion() >= 24 || contentId >= 249)
						{
							argument = contentSpecElement.getDefaultTextualClassValue();
						}
						else if (type != 13)
						{
							Object arg = repository.convertArgumentStringToObject(type, argument);
							argument = repository.convertObjectToArgumentString(type, arg);
						}
					}

					// The name mappings are looked up by the property's value type id, so rewrites
					// of server (8), style (10) or solution (43) names reach properties of
					// matching type.
					Map/* <String,String> */nameMapping = (Map/* <String,String> */)context.nameMappings.get(new Integer(type));
					if (nameMapping != null)
					{
						if (log.isTraceEnabled())
							log.trace(encodedStrings[166] + type + encodedStrings[172] + argument + encodedStrings[162] + contentId);
						String mappedArgument = (String)nameMapping.get(argument);
						if (mappedArgument != null)
						{
							argument = mappedArgument;
							if (log.isTraceEnabled()) log.trace(encodedStrings[153] + mappedArgument);
						}
						else
						{
							log.trace(encodedStrings[159]);
						}
					}

					// Type 13 values that look like UUIDs are stored as -100 and queued in
					// unresolvedUuids, because the target's id may not exist until the root object
					// is stored.
					if (type == 13)
					{
						if (argument != null && argument.indexOf('-') > 0)
						{
							UUID propertyUuid = null;
							if (context.assignNewUuids)
							{
								propertyUuid = (UUID)context.uuids.get(argument);
							}
							if (propertyUuid == null)
							{
								int idx = argument.indexOf(':');
								if (idx > 0)
								{
									argument = argument.substring(idx + 1);
								}
								propertyUuid = UUID.fromString(argument);
							}
							argument = String.valueOf(-100);
							context.unresolvedUuids.add(repositoryChild.getID(), repositoryChild.getRevisionNumber(), contentId, propertyUuid);
						}
					}
					else if (type == 2)
					{
						// Type 2 values that match an exported media UUID become the blob id saved
						// by importMediaBlobs.
						if (argument != null)
						{
							// replace media references with corresponding media BLOBID
							Integer blobId = (Integer)context.mediaBlobIds.get(argument);
							if (blobId != null)
							{
								argument = blobId.toString();
							}
						}
					}
					// resolve the named foundsets to use their names
					else if ((contentId == 157 || contentId == 200 || contentId == 98 || contentId == 132) && argument != null &&
						argument.indexOf('-') > 0) // its an uuid
					{
						int idx = argument.indexOf(':');
						if (idx > 0)
						{
							argument = argument.substring(idx + 1);
						}
						// find the fs
						search : for (Iterator rit = context.rootObjects.values().iterator(); rit.hasNext();)
						{
							RootObjectEntry entry = (RootObjectEntry)rit.next();
							List elements = entry.solutionData.metaInfo.elements;
							if (elements != null)
							{
								for (Iterator eit = elements.iterator(); eit.hasNext();)
								{
									PersistEntry pe = (PersistEntry)eit.next();
									if (pe.typeId == 22 && pe.uuid.equals(argument))
									{
										ContentProperty np = (ContentProperty)pe.contentProperties.get(new Integer(142));
										if (np != null)
										{
											argument = np.value;
										}
										break search;
									}
								}
							}
						}
					}
					{
						String attributeName = contentSpecElement.getName();
						Object arg = repository.convertArgumentStringToObject(type, argument);
						if (log.isTraceEnabled())
							log.trace(encodedStrings[156] + contentId + encodedStrings[177] + attributeName + encodedStrings[163] +
								repositoryChild.getClass().toString() + encodedStrings[170] + arg);

						// The name attribute goes through updateName with nameValidator when the
						// child supports it; every other attribute is set directly.
						if (encodedStrings[160].equals(attributeName) && repositoryChild instanceof ISupportUpdateableName)
						{
							((ISupportUpdateableName)repositoryChild).updateName(nameValidator, (String)arg);
						}
						else
						{
							((AbstractBase)repositoryChild).setProperty(attributeName, arg);
						}
					}
				}
				// Graphical components from repository version 18 or older get media options 1
				// when they have an on-action method and 12 otherwise.
				if (getVersionInfo().repositoryVersion <= 18 && repositoryChild instanceof GraphicalComponent)
				{
					GraphicalComponent component = (GraphicalComponent)repositoryChild;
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
			else if (log.isTraceEnabled())
			{
				log.trace(encodedStrings[168] + childUuid + "");
			}

			// Recursion also happens for children that were not imported, so their descendants are
			// still matched.
			importPersistChildren(repositoryChild, child.children, context, solutionData);
		}

		// remove elements not found in file
		Iterator it = inRepository.values().iterator();
		while (it.hasNext())
		{
			IPersist rep = (IPersist)it.next();
			boolean deleteChild;
			// With merging, an unmatched child is deleted if its local revision equals the
			// exported one (or both are -1 when the export has none), or if local does not win.
			// For example, local revision 4 and exported revision 4 leads to deletion. Without
			// merging, nested children are always deleted and top-level ones only when deletion is
			// enabled.
			if (userChannel.getMergeEnabled())
			{
				int importRevision = -1;
				if (solutionData.revisionNumbers != null)
				{
					Integer revisionFromImport = (Integer)solutionData.revisionNumbers.get(rep.getUUID().toString());
					if (revisionFromImport != null)
					{
						importRevision = revisionFromImport.intValue();
					}
				}
				deleteChild = (rep.getRevisionNumber() == importRevision || !userChannel.getUseLocalOnMergeConflict());
			}
			else
			{
				deleteChild = (persist.getParent() != null || userChannel.getDeleteEnabled());
			}
			if (deleteChild)
			{
				((IDeveloperRepository)rep.getRootObject().getRepository()).deleteObject(rep);
			}
		}
		userChannel.notifyWorkDone(-1.0F);
	}

	/**
	 * Writes one row per element of every other repository found in the export's revision map,
	 * keyed by that repository's UUID and the element UUID, with the revision and this root
	 * object's element id. An existing row is updated and a missing one inserted.
	 */
	protected void removeStaleReferences(ImportContext2 context, RootObjectEntry rootObject) throws RepositoryException, SQLException
	{
		if (context.assignNewUuids)
		{
			userChannel.info(encodedStrings[135], 0);
			return;
		}

		userChannel.info(encodedStrings[134], 0);

		String repositoryRepositoryUuid = repository.getRepositoryUUID().toString();

		Map/* <String,Map<String,Integer>> */revisions = rootObject.solutionData.elementMap.revisionsByRepo;
		Iterator itRepositoryUuid = revisions.entrySet().iterator();
		while (itRepositoryUuid.hasNext())
		{
			Map.Entry e = (Map.Entry)itRepositoryUuid.next();
			String repositoryUuid = (String)e.getKey();
			// This repository's own revisions are skipped; only foreign repositories are recorded.
			if (repositoryRepositoryUuid.equals(repositoryUuid)) continue;

			Map/* <String,Integer> */uuidMap = (Map/* <String,Integer> */)e.getValue();
			int count = 0;
			Iterator itUuids = uuidMap.entrySet().iterator();
			while (itUuids.hasNext())
			{
				Map.Entry e2 = (Map.Entry)itUuids.next();
				String elementUuid = (String)e2.getKey();
				int revisionNumber = ((Integer)e2.getValue()).intValue();

				PreparedStatement check = null;
				ResultSet checkResult = null;
				try
				{
					check = connection.prepareStatement(encodedStrings[132]);
					check.setString(1, repositoryUuid);
					check.setString(2, elementUuid);
					checkResult = check.executeQuery();
					boolean elementFound = checkResult.next();
					checkResult.close();
					checkResult = null;
					check.close();
					check = null;

					int rc;
					if (elementFound)
					{
						check = connection.prepareStatement(encodedStrings[136]);
						check.setInt(1, revisionNumber);
						check.setInt(2, rootObject.elementId);
						check.setString(3, repositoryUuid);
						check.setString(4, elementUuid);
						rc = check.executeUpdate();
					}
					else
					{
						check = connection.prepareStatement(encodedStrings[131]);
						check.setString(1, repositoryUuid);
						check.setString(2, elementUuid);
						check.setInt(3, revisionNumber);
						check.setInt(4, rootObject.elementId);
						rc = check.executeUpdate();
						check.close();
						check = null;
					}
					// Exactly one row must change; any other count fails the import and the
					// transaction is rolled back.
					if (rc != 1)
					{
						throw new RepositoryException(encodedStrings[133]);
					}
				}
				finally
				{
					Utils.closeResultSet(checkResult);
					Utils.closeStatement(check);
				}

				// Parsed as (count + 1) & 0xFF, so progress is reported once every 256 elements
				// when count wraps to 0.
				count = count + 1 & 0x00FF;
				if (count == 0)
				{
					userChannel.notifyWorkDone(-1.0F);
				}
			}
		}

	}

	/**
	 * For each exported group, finds the group by name, may skip it, may ask whether to overwrite
	 * it, creates it if missing, links it to the solution and inserts its permissions. Permission
	 * element ids depend on persists and columns that already exist, so this runs after properties
	 * and media.
	 */
	protected void importGroupPermissions(ImportContext2 context, RootObjectEntry solution) throws RemoteException, RepositoryException, SQLException
	{
		boolean deletePermissions;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			List/* <GroupEntry> */groups = solution.solutionData.groups;
			Iterator itGroups = groups.iterator();
			while (itGroups.hasNext())
			{
				GroupEntry group = (GroupEntry)itGroups.next();

				deletePermissions = false;
				int groupId = -1;

				if (!deletePermissions)
				{
					// The group id is the first column of the first matching row; -1 means no such
					// group.
					ps = connection.prepareStatement(encodedStrings[5]);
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

				// When UUIDs are kept, the group exists and the export lists no permissions, a
				// count query for this group and solution decides: a count of 0 sets
				// deletePermissions, and the group is then skipped entirely.
				if (!deletePermissions && groupId > 0 && !context.assignNewUuids)
				{
					if (group.permissions.size() == 0)
					{
						ps = connection.prepareStatement(encodedStrings[4]);
						ps.setInt(1, groupId);
						ps.setInt(2, solution.elementId);
						rs = ps.executeQuery();
						if (rs.next())
						{
							deletePermissions = rs.getInt(1) == 0;
						}
						rs.close();
						rs = null;
						ps.close();
						ps = null;
					}
				}

				if (!deletePermissions)
				{
					boolean overwriteGroup = false;
					if (groupId > 0)
					{
						// For an existing group, 1 leaves it alone, 3 rewrites its link and
						// permissions, any other answer throws 1.
						int result = userChannel.askGroupAlreadyExistsAction(group.name);
						switch (result)
						{
							case 1 :
								break;
							case 3 :
								overwriteGroup = true;
								break;
							default :
								log.error(encodedStrings[1] + result);
								throw new RepositoryException(1);
						}
					}

					if (groupId < 0 || overwriteGroup)
					{
						ConfiguredServer cs = (ConfiguredServer)repository.getServer(encodedStrings[8]);

						if (groupId < 0)
						{
							Table table = cs.getRepositoryTable(encodedStrings[11]);
							Column groupIdColumn = table.getColumn(encodedStrings[2]);
							// A new group id comes from the sequence of a repository table column,
							// not from the element id sequence.
							groupId = ((Number)repository.getSequenceProvider().getNextSequence(groupIdColumn, true)).intValue();

							// create new group
							ps = connection.prepareStatement(encodedStrings[9]);
							ps.setInt(1, groupId);
							ps.setString(2, group.name);
							ps.setString(3, group.description);
							ps.executeUpdate();
							ps.close();
							ps = null;
						}

						int solutionId = solution.elementId;
						ps = connection.prepareStatement(encodedStrings[0]);
						ps.setInt(1, solutionId);
						ps.setInt(2, groupId);
						ps.executeUpdate();
						ps.close();
						ps = null;

						Table table = cs.getRepositoryTable(encodedStrings[6]);
						Column pkColumn = table.getColumn(encodedStrings[7]);
						Iterator itPermissions = group.permissions.iterator();
						while (itPermissions.hasNext())
						{
							PermissionEntry permission = (PermissionEntry)itPermissions.next();

							int elementId = -1;
							String elementName = permission.elementName;

							// A dotted element name is server.table.column after server renaming.
							// For example "srv.orders.total" becomes server "srv", table "orders",
							// column "total", and the column info id is used. A missing server,
							// table or column skips the permission; a name with only one dot fails
							// the import.
							int pos = elementName.indexOf('.');
							if (pos > 0)
							{
								String serverName = elementName.substring(0, pos);
								// look if there is a name mapping to be done ...
								Integer noNamespace = new Integer(8);
								Map nameMapping = (Map)context.nameMappings.get(noNamespace);
								if (nameMapping != null)
								{
									String mappedServerName = (String)nameMapping.get(serverName);
									if (mappedServerName != null)
										serverName = mappedServerName;
								}
								String tableAndColumnName = elementName.substring(pos + 1);
								pos = tableAndColumnName.indexOf('.');
								if (pos > 0)
								{
									String tableName = tableAndColumnName.substring(0, pos);
									String columnName = tableAndColumnName.substring(pos + 1);
									cs = (ConfiguredServer)repository.getServer(serverName);
									if (cs == null) continue;
									table = cs.getTable(tableName);
									if (table == null) continue;
									Column column = table.getColumn(columnName);
									if (column == null) continue;
									elementId = column.getColumnInfo().getID();
								}
								else throw new RepositoryException(encodedStrings[10]);
							}
							else
							{
								// An undotted name is a UUID of a repository element, replaced by
								// its new UUID when fresh ones were assigned.
								UUID uuid;
								if (context.assignNewUuids)
								{
									uuid = (UUID)context.uuids.get(permission.elementName);
									if (uuid == null)
										throw new RepositoryException(226);
								}
								else
								{
									uuid = UUID.fromString(permission.elementName);
								}
								elementId = repository.getElementIdForUUID(uuid);
							}

							if (elementId > 0)
							{
								int permissionId = ((Number)repository.getSequenceProvider().getNextSequence(pkColumn, true)).intValue();
								ps = connection.prepareStatement(encodedStrings[3]);
								ps.setInt(1, permissionId);
								ps.setInt(2, groupId);
								ps.setInt(3, elementId);
								// Negative min or max values are stored as SQL NULL.
								if (permission.minValue >= 0)
								{
									ps.setInt(4, permission.minValue);
								}
								else
								{
									ps.setNull(4, Types.INTEGER);
								}
								if (permission.maxValue >= 0)
								{
									ps.setInt(5, permission.maxValue);
								}
								else
								{
									ps.setNull(5, Types.INTEGER);
								}
								ps.setInt(6, solutionId);
								ps.executeUpdate();
								ps.close();
								ps = null;
							}
						}
					}
				}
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
	 * Adds exported users through a LocalUserManager on the data server, after the repository
	 * commit. Policy 0 adds nobody, policy 2 deletes and re-adds existing users, and other
	 * policies keep existing users and only add group memberships. Every Throwable is caught and
	 * reported.
	 */
	private void importUsers(Set userList)
	{
		try
		{
			if (dataServer == null || name == null)
			{
				userChannel.info(encodedStrings[61], 2);
				return;
			}

			int userImportPolicy = userChannel.askUserImportPolicy();

			if (userImportPolicy == 0)
			{
				userChannel.info(encodedStrings[66], 1);
				return;
			}

			boolean addToAdminGroup = userChannel.getAddUsersToAdministratorGroup();

			Map/* <String,Integer> */groups = new HashMap/* <String,Integer> */();
			LocalUserManager userManager = new LocalUserManager(dataServer);
			Iterator itUsers = userList.iterator();
			while (itUsers.hasNext())
			{
				UserEntry user = (UserEntry)itUsers.next();

				int userId = userManager.getUserIdByUserName(name, user.name);
				if (userId != -1 && userImportPolicy == 2)
				{
					userManager.deleteUser(name, userId);
					userId = -1;
				}

				if (userId == -1)
				{
					// -1 from addUser means the user could not be added; it is reported and its
					// groups are skipped.
					userId = userManager.addUser(name, user.name, user.password, null);
					if (userId == -1)
					{
						userChannel.info(encodedStrings[62] + user.name + encodedStrings[65], 3);
						continue;
					}
				}

				Iterator itGroups = user.groupNames.iterator();
				while (itGroups.hasNext())
				{
					String groupName = (String)itGroups.next();
					// Group ids are cached by name; an unknown group is reported and not cached,
					// so it is looked up again for the next user.
					Integer groupId = (Integer)groups.get(groupName);
					if (groupId == null)
					{
						groupId = new Integer(userManager.getGroupId(name, groupName));
						if (groupId.intValue() == -1)
						{
							userChannel.info(encodedStrings[64] + groupName + encodedStrings[63] + user.name + encodedStrings[69], 3);
							continue;
						}
						else groups.put(groupName, groupId);
					}
					// Membership in one reserved group is only granted when the channel allows
					// adding users to the administrator group.
					if (encodedStrings[67].equals(groupName) && !addToAdminGroup)
					{
						userChannel.info(encodedStrings[68] + user.name + encodedStrings[60] + encodedStrings[67] + encodedStrings[65], 1);
						continue;
					}
					userManager.addUserToGroup(name, userId, groupId.intValue());
				}
				userChannel.notifyWorkDone(-1.0F);
			}
		}
		catch (Throwable e)
		{
			userChannel.info(encodedStrings[59] + e, 3);
			log.error(e);
		}
	}

	/**
	 * Loads serialized table rows from the jar into empty tables through the data server, each
	 * table in its own data-server transaction. The user is asked once; a failed table is reported
	 * and the others still load. Every Throwable is caught so the repository import continues.
	 */
	private void importSampleData(JarFile jar, ImportContext2 context, IXMLImportUserChannel dialog)
	{
		try
		{
			if (dataServer == null || name == null)
			{
				dialog.info(encodedStrings[16], 2);
				return;
			}
			IDataServer dataServer = this.dataServer;

			boolean import_done = false;

			dialog.info(encodedStrings[24], 0);
			List/* <JarEntry> */sampleFiles = new ArrayList/* <JarEntry> */();
			Enumeration entryEnum = jar.entries();
			while (entryEnum.hasMoreElements())
			{
				JarEntry entry = (JarEntry)entryEnum.nextElement();
				// Sample files are the non-directory entries under either of two prefixes.
				if ((entry.getName().startsWith(encodedStrings[29]) || entry.getName().startsWith(encodedStrings[23])) && !entry.isDirectory())
				{
					sampleFiles.add(entry);
				}
			}
			if (sampleFiles.size() > 0)
			{
				if (!import_done)
				{
					if (dialog.askImportSampleData() != 2)
					{
						dialog.info(encodedStrings[19], 1);
						return;
					}
					import_done = true;
				}

				Iterator it = sampleFiles.iterator();
				while (it.hasNext())
				{
					JarEntry entry = (JarEntry)it.next();
					String tableNameKey = entry.getName();
					// The table key is the entry name without its prefix. Under the second prefix,
					// the parts before and after the first '/' are joined. A trailing suffix is
					// then removed and the key split at the first '.', so "srv.orders" gives
					// server "srv" and table "orders".
					if (tableNameKey.startsWith(encodedStrings[23])) tableNameKey = tableNameKey.substring(encodedStrings[23].length());
					else if (tableNameKey.startsWith(encodedStrings[29]))
					{
						String tableNameKeyTmp = tableNameKey.substring(encodedStrings[29].length());
						int delimiterPos = tableNameKeyTmp.indexOf('/');
						tableNameKey = tableNameKeyTmp.substring(0, delimiterPos) + "" + tableNameKeyTmp.substring(delimiterPos + 1);
					}
					else continue;

					if (tableNameKey.endsWith(encodedStrings[18]))
					{
						tableNameKey = tableNameKey.substring(0, tableNameKey.length() - encodedStrings[18].length());
					}

					int delimiterPos = tableNameKey.indexOf('.');
					String serverName = tableNameKey.substring(0, delimiterPos);
					String tableName = tableNameKey.substring(delimiterPos + 1);

					// look if there is a name mapping to be done ...
					Integer noNamespace = new Integer(8);
					Map nameMapping = (Map)context.nameMappings.get(noNamespace);
					if (nameMapping != null && nameMapping.containsKey(serverName))
						serverName = (String)nameMapping.get(serverName);

					ConfiguredServer cs = (ConfiguredServer)repository.getServer(serverName);
					if (cs == null) continue;
					Table table = cs.getTable(tableName);
					if (table == null) continue;
					String sql = cs.getSQLQuerySet(SQLGenerator.createAggregateSelect(0, table, ""), null, 0, -1, false).getSelect().getSql();
					// The aggregate query's first value must be 0, so rows are only added to empty
					// tables; a non-empty table is reported and skipped.
					if (((Number)dataServer.performCustomQuery(name, table.getServerName(), table.getName(), null, sql, new Object[0], 0, 10000).getRow(0)[0]).intValue() != 0)
					{
						dialog.info(encodedStrings[26] + table.getName() + encodedStrings[27], 1);
						continue;
					}

					InputStream is = jar.getInputStream(entry);
					ObjectInputStream ois = new ObjectInputStream(is);
					// The filter accepts only classes from java.lang, java.math, java.sql,
					// java.util and the project UUID class, and rejects all others.
					ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.math.*;java.sql.*;java.util.*;com.pritalia.j2db.util.UUID;!*"));

					// Stream layout: one ignored object, the row count, an ignored int, the column
					// names, then one Object[] per row.
					ois.readObject();
					int length = ois.readInt();
					ois.readInt();

					String[] columnNames = (String[])ois.readObject();
					List rows = new ArrayList(length > 50 ? 51 : length);

					if (length > 0)
					{
						String transaction_id = null;
						boolean done = false;
						try
						{
							transaction_id = dataServer.startTransaction(name, cs.getName());
							for (int i = 0; i < length; i++)
							{
								rows.add((Object[])ois.readObject());
								// The first flush happens at i = 50 and holds 51 rows, which is
								// why the list starts with capacity 51; later flushes hold 50. For
								// 120 rows that gives 51, 50 and a final 19; the final insert also
								// runs when the list is empty.
								if (i % 50 == 0 && i != 0) // insert in batches of 50
								{
									BufferedDataSet bd = new BufferedDataSet(columnNames, rows);
									((IDataServerInternal)dataServer).doInserts(name, transaction_id, table, bd, null);
									rows.clear();
								}
							}
							BufferedDataSet bd = new BufferedDataSet(columnNames, rows);
							((IDataServerInternal)dataServer).doInserts(name, transaction_id, table, bd, null);
							done = dataServer.endTransactions(name, new String[] { transaction_id }, true);
						}
						catch (Exception e)
						{
							dialog.info(encodedStrings[17] + table.getName() + encodedStrings[25] + e, 2);
							log.error(e);
						}
						finally
						{
							// If inserting or ending the transaction failed, the transaction is
							// ended with a rollback.
							if (!done) dataServer.endTransactions(name, new String[] { transaction_id }, false);
						}
						// Sequences are synced to the inserted data even when the insert failed.
						cs.syncColumnSequencesWithDB(table);
						dialog.info(encodedStrings[21] + table.getName(), 0);
					}
					else
					{
						dialog.info(encodedStrings[28] + table.getName(), 0);
					}
					ois.close();
				}
			}
			dialog.info(encodedStrings[22], 0);

		}
		catch (Throwable e)
		{
			dialog.info(encodedStrings[20] + e, 3);
			log.error(e);
		}
	}

	/**
	 * Import the i18n data stored in the jar.
	 */
	private void importI18nData(JarFile jar, ImportContext2 context, IXMLImportUserChannel dialog)
	{
		// A single named i18n entry is used if present; otherwise every non-directory entry under
		// the i18n prefix is used. Each file names its own server and table, and the table is
		// created when missing.
		try
		{
			if (dataServer == null || name == null)
			{
				dialog.info(encodedStrings[36], 2);
				return;
			}
			IDataServer dataServer = this.dataServer;

			List/* <JarEntry> */i18nFiles = new ArrayList/* <JarEntry> */();
			JarEntry entry = jar.getJarEntry(encodedStrings[40]);
			if (entry != null) i18nFiles.add(entry);
			else
			{
				Enumeration entryEnum = jar.entries();
				while (entryEnum.hasMoreElements())
				{
					JarEntry jarEntry = (JarEntry)entryEnum.nextElement();
					if (jarEntry.getName().startsWith(encodedStrings[39]) && !jarEntry.isDirectory())
					{
						i18nFiles.add(jarEntry);
					}
				}
			}
			if (i18nFiles.size() > 0)
			{
				int import_type = dialog.askImportI18NPolicy();

				// Only answer 2 imports; any other answer reports and returns.
				if (import_type != 2)
				{
					dialog.info(encodedStrings[43], 1);
					return;
				}

				dialog.info(encodedStrings[35], 0);
				Iterator it = i18nFiles.iterator();
				while (it.hasNext())
				{
					JarEntry i18nJarFileEntry = (JarEntry)it.next();

					InputStream i18n_is = jar.getInputStream(i18nJarFileEntry);
					ObjectInputStream oos = new ObjectInputStream(i18n_is);
					oos.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.math.*;java.sql.*;java.util.*;com.pritalia.j2db.util.UUID;!*"));
					String serverName = (String)oos.readObject();
					// Stream layout: server name, table name (lowercased here), row count, an
					// ignored int, column names, then one Object[] per row.
					String tableName = ((String)oos.readObject()).toLowerCase();

					// look if there is a name mapping to be done ...
					Integer noNamespace = new Integer(8);
					Map nameMapping = (Map)context.nameMappings.get(noNamespace);
					if (nameMapping != null && nameMapping.containsKey(serverName))
						serverName = (String)nameMapping.get(serverName);

					ConfiguredServer cs = (ConfiguredServer)repository.getServer(serverName);
					if (cs == null)
					{
						dialog.info(encodedStrings[34] + tableName + encodedStrings[41] + serverName + encodedStrings[30], 3);
						// An unknown server ends the whole i18n import, not just this file.
						return;
					}
					Table table = cs.getTable(tableName);
					if (table == null)
					{
						// create the missing table
						IValidateName nameCheck = DummyValidator.INSTANCE;
						// The new table gets an INTEGER id column named after the table plus a
						// suffix, and three VARCHAR columns of lengths 150, 5 and 2000, using JDBC
						// type codes 4 and 12.
						table = cs.createNewTable(nameCheck, tableName, false);
						table.createNewColumn(nameCheck, tableName + encodedStrings[31], 4, 0, false, true);
						table.createNewColumn(nameCheck, encodedStrings[38], 12, 150, false);
						table.createNewColumn(nameCheck, encodedStrings[45], 12, 5, true);
						table.createNewColumn(nameCheck, encodedStrings[37], 12, 2000, true);
						cs.syncTableObjWithDB(table, false, false, null);
					}

					int length = oos.readInt();
					oos.readInt();
					String[] columnNames = (String[])oos.readObject();
					List rows = new ArrayList();

					if (length > 0)
					{
						// All rows are read before the transaction starts. A failure inside the
						// transaction rolls it back in finally and then reaches the outer catch,
						// so later files are not imported.
						for (int i = 0; i < length; i++)
						{
							rows.add((Object[])oos.readObject());
						}
						BufferedDataSet bd = new BufferedDataSet(columnNames, rows);
						String transaction_id = null;
						boolean done = false;
						try
						{
							transaction_id = dataServer.startTransaction(name, cs.getName());
							((IDataServerInternal)dataServer).doI18NUpdates(name, transaction_id, table, bd,
								dialog.getInsertNewI18NKeysOnly());
							done = dataServer.endTransactions(name, new String[] { transaction_id }, true);
						}
						finally
						{
							if (!done) dataServer.endTransactions(name, new String[] { transaction_id }, false);
						}
						cs.syncColumnSequencesWithDB(table);
						dialog.info(encodedStrings[33] + table.getName(), 0);
					}
					else
					{
						dialog.info(encodedStrings[44] + table.getName(), 0);
					}
					oos.close();
				}
			}
			dialog.info(encodedStrings[42], 0);
		}
		catch (Throwable e)
		{
			dialog.info(encodedStrings[32] + e, 3);
			log.error(e);
		}
	}

	/**
	 * For every imported root object of type 10 (the style type used in importStyles), moves the
	 * active release to the latest one when they differ. A null array, as returned when nothing
	 * was imported, does nothing.
	 */
	public void updateActiveReleases(IRootObject[] createdSolutions) throws RepositoryException
	{
		if (createdSolutions != null)
		{
			for (IRootObject element : createdSolutions)
			{
				if (element.getTypeID() == 10)
				{
					RootObjectMetaData rootObjectMetaData = element.getRootObjectMetaData();
					if (rootObjectMetaData.getActiveRelease() != rootObjectMetaData.getLatestRelease())
						repository.setRootObjectActiveRelease(rootObjectMetaData.getRootObjectId(), rootObjectMetaData.getLatestRelease());
				}
			}
		}
	}

	/**
	 * Message texts, SQL statements and jar entry names, used by index throughout the class and
	 * built once when the class is initialized.
	 */
	private static final String[] encodedStrings = {
			decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")),
			decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")),
			decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")),
			decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")),
			decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")),
			decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")),
			decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")),
			decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")),
			decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")),
			decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")),
			decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")),
			decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")),
			decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")),
			decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")),
			decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")),
			decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")),
			decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")),
			decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")),
			decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")),
			decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")),
			decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")),
			decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")),
			decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")),
			decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")),
			decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")),
			decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")),
			decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")),
			decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")),
			decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")),
			decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")),
			decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")),
			decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")),
			decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")),
			decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")),
			decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")),
			decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")),
			decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")),
			decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")) };

	/**
	 * Works in place on the given array and returns the result interned. The key cycles by
	 * position: for example, position 7 gives 7 % 5 = 2, so key 0x29.
	 */
	private static String decryptString(char[] data)
	{
		int length = data.length;
		int i = 0;
		// xor each character with a repeating five value key
		do
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 0x0d;
					break;
				case 1 :
					key = 0x1f;
					break;
				case 2 :
					key = 0x29;
					break;
				case 3 :
					key = 0x0d;
					break;
				default :
					key = 0x22;
					break;
			}
			data[i] ^= key;
			i++;
		}
		while (i < length);
		return new String(data).intern();
	}

	/**
	 * Arrays of two or more characters are returned unchanged; only a one-character array gets the
	 * extra XOR with 0x22.
	 */
	private static char[] decryptChars(String str)
	{
		char[] c = str.toCharArray();
		int l = c.length;
		// only single character strings get the extra xor
		if (l >= 2) return c;
		c[0] ^= 0x22;
		return c;
	}
}

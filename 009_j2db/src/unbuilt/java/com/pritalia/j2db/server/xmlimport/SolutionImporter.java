/*
 * Imports one or more root objects from a jar export into the repository inside a single
 * transaction, and returns the solutions and styles it imported. importRootObjects drives the
 * import. It first reads each root object's definitions while recording a digest per jar entry,
 * then resolves element ids and names, and then imports tables, styles, uuid mappings, media blobs
 * and the solution shell. For newer exports it checks a combined signature before filling each
 * solution's persists, media and groups and committing. The steps share state through an
 * ImportContext (uuid replacements, name remaps, blob ids, pending uuid references) and through
 * the transaction field, which exists only during that call. Sample data, i18n data and users are
 * handled afterwards and report their own failures to the inherited channel instead of aborting.
 */
package com.pritalia.j2db.server.xmlimport;

import com.pritalia.j2db.dataprocessing.BufferedDataSet;
import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.dataprocessing.IDataServerInternal;
import com.pritalia.j2db.dataprocessing.SQLGenerator;
import com.pritalia.j2db.datasource.TransactionConnection;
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
import com.pritalia.j2db.server.dataprocessing.SecurityAccessServer;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.transaction.CompactingRepository;
import com.pritalia.j2db.server.transaction.DatabaseServer;
import com.pritalia.j2db.server.repository.ITransactable;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the repository, its content spec and the open transaction as shared state for the import
 * steps below; every collision decision is delegated to the inherited channel.
 */
class SolutionImporter extends ExportConfig
{
	private static final Logger LOG;

	protected CompactingRepository repository;
	/**
	 * Passed to updateName when an imported record sets the name property of a persist that
	 * supports renaming.
	 */
	protected IValidateName nameValidator = DummyValidator.INSTANCE;
	/**
	 * Taken from the repository in the constructor; importStyles and importPersists use it to map
	 * content ids to property elements.
	 */
	protected ContentSpec contentSpec;
	/**
	 * Set only for the duration of importRootObjects and reset to null in its finally block;
	 * importStyles, importTables, importSolution, updateUuidMappings and importGroups read it, so
	 * they work only when called from inside that method.
	 */
	protected TransactionConnection transaction;

	/**
	 * Message and key constants decoded once in the static block; every use refers to them by
	 * index, so the order of the encoded array must not change.
	 */
	private static final String[] STRINGS;

	static
	{
		// string constants are stored obfuscated and decoded once when the class is loaded
		String[] encoded = new String[] { //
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
		// The loop reads one encoded entry per slot, so the encoded array must hold at least 179
		// entries; it holds exactly 179.
		String[] strings = new String[179];
		for (int i = 0; i < strings.length; i++)
		{
			strings[i] = decode(unmask(encoded[i]));
		}
		STRINGS = strings;
		// The logger name goes through the same two decoding steps as the constants, so LOG is
		// ready before any instance method runs.
		LOG = LoggerFactory.getLogger(decode(unmask("")));
	}

	/**
	 * A null repository is rejected at once because every step dereferences it; the content spec
	 * is cached here because the style and persist imports look up elements through it.
	 */
	protected SolutionImporter(VersionInfo importVersion, CompactingRepository repository, IDataServer dataServer, String clientId, IXMLImportUserChannel imp)
		throws RepositoryException
	{
		super(importVersion, dataServer, clientId, imp);
		if (repository == null)
		{
			throw new IllegalArgumentException(STRINGS[59]);
		}
		this.repository = repository;
		contentSpec = repository.getContentSpec();
	}

	/**
	 * Runs the whole import in one repository transaction and returns the imported solutions, with
	 * the main one first when it was not skipped, followed by the styles that were actually
	 * imported, or null when nothing was imported. With useUuidsAsIds every imported uuid is
	 * replaced by a fresh random one, so the content lands as new elements instead of updating
	 * existing ones. Any exception rolls back the transaction and the change handler of each
	 * solution already created, and is rethrown wrapped in a RepositoryException.
	 */
	public IRootObject[] importRootObjects(JarFile jar, boolean useUuidsAsIds) throws RepositoryException
	{
		ImportContext context = new ImportContext();
		try
		{
			repository.getRootObjectMetaDatasForType(43);

			// The transaction must be open and carry a ServerTransactionHandler before
			// importTables runs, because that method casts the pending transactable to register
			// each table it touches.
			transaction = repository.createTransactionConnection();
			transaction.startTransaction();
			transaction.setPendingTransactable(new ServerTransactionHandler());

			//1. Read in element definitions; the digest of every file read is kept, keyed by entry name
			TreeMap digests = new TreeMap();

			// The digests map is a TreeMap, so entries stay sorted by name and the combined
			// signature below does not depend on the order in which the readers visit the jar; the
			// version info digest joins them under a fixed key.
			digests.put(STRINGS[164], getVersionInfo().getDigest());

			List<String> rootObjectPaths = new ArrayList<String>();

			//reading of an optional list of root object paths ...
			JarEntry xmlFileEntry = jar.getJarEntry(STRINGS[168]);
			// The list file is optional; each of its lines names an extra root object, and its own
			// digest is recorded too, so a changed list changes the signature.
			if (xmlFileEntry != null)
			{
				InputStream fis = jar.getInputStream(xmlFileEntry);
				MessageDigest digest = MessageDigest.getInstance(STRINGS[0]);
				DigestInputStream digstream = new DigestInputStream(fis, digest);
				BufferedReader xmlReader = new BufferedReader(new InputStreamReader(digstream));

				rootObjectPaths = new ArrayList<String>();

				String path;
				while ((path = xmlReader.readLine()) != null)
				{
					rootObjectPaths.add(path);
				}
				xmlReader.close();

				digests.put(STRINGS[168], digest.digest());
			}
			// The main root object key is appended after the listed ones, so in every pass below
			// the main entry is handled last.
			rootObjectPaths.add(STRINGS[160]);

			context.useUuidMap = useUuidsAsIds;
			// Every definition is read before anything is written, so later steps can look across
			// all entries, for example importPersists searching other roots' records.
			for (String key : rootObjectPaths)
			{
				RootObjectEntry rootObjectEntry = new RootObjectEntry();
				// The main root object reads from the base directory; any other key reads from a
				// subdirectory formed by the base, a separator and the key.
				String dir = STRINGS[159];
				if (!STRINGS[160].equals(key))
				{
					dir = dir + STRINGS[163] + key + "";
				}

				ImportedRootObject importedObject = new ImportedRootObject();
				// Each reader gets the same digests map keyed by entry name, which feeds the
				// signature check.
				importedObject.elements = new TableImportReader().read(jar, dir, digests);
				importedObject.solution = new FormImportReader().read(jar, dir, digests);
				importedObject.tables = new JarTableParser().parseTables(jar, dir, digests);
				importedObject.groups = new ValueListImportReader().read(jar, dir, digests);
				importedObject.mediaFiles = new MethodImportReader().read(jar, dir, digests);
				importedObject.users = new MediaImportReader().read(jar, dir, digests);
				// Exports below XML version 6 carry styles as property lists read without a
				// directory, newer ones as CSS per directory; importStyles expects element types
				// with the same version split.
				if (getVersionInfo().getXMLVersion() < 6)
				{
					importedObject.styles = new LegacyStyleImportReader().read(jar, digests);
				}
				else
				{
					importedObject.styles = new StyleImportReader().read(jar, dir, digests);
				}
				rootObjectEntry.imported = importedObject;

				rootObjectEntry.name = importedObject.solution.name;
				// Revision numbers recorded for this repository's uuid, used by the merge logic in
				// importPersists; null when the export has none for this repository.
				rootObjectEntry.revisions = (Map)importedObject.elements.elementUuids.get(repository.getRepositoryUUID().toString());

				context.rootEntries.put(key, rootObjectEntry);
			}

			//2. Assign new UUIDs when importing with a uuid map
			if (context.useUuidMap)
			{
				// Must run before resolveElementId, which throws 226 when a root object uuid has
				// no entry in the uuid map.
				assignUuids(context);
			}

			//3. Resolve element ids and names of all root objects before importing their content
			for (String element : rootObjectPaths)
			{
				// Ids for every entry are resolved in a separate loop before any name, because
				// resolveElementId sets context.hasElementNames and each name check must see the
				// flag as set by all entries, not only the earlier ones.
				resolveElementId(context, context.rootEntries.get(element));
			}
			for (String element : rootObjectPaths)
			{
				resolveRootObjectName(context, context.rootEntries.get(element));
			}

			for (String element : rootObjectPaths)
			{
				RootObjectEntry rootObjectEntry = context.rootEntries.get(element);

				String dir = STRINGS[159];
				if (!STRINGS[160].equals(element))
				{
					dir = dir + STRINGS[163] + element + "";
				}

				// Tables come first so that server renames recorded in nameRemaps under key 8
				// exist before solution properties, groups and data files are imported.
				if (!rootObjectEntry.skip) importTables(context, rootObjectEntry);

				// Styles and file blobs are read even for skipped entries so their digests still
				// enter the signature; the called methods skip only the writing.
				importStyles(jar, dir, context, rootObjectEntry, digests);

				// uuid mappings are only stored when the original uuids are kept; with fresh uuids
				// there is nothing to map.
				if (!context.useUuidMap && !rootObjectEntry.skip) updateUuidMappings(context, rootObjectEntry);

				importFileBlobs(jar, dir, context, rootObjectEntry, digests);

				// Only creates or loads the Solution object; its content is filled in step 4,
				// after the signature check.
				if (!rootObjectEntry.skip) importSolution(context, rootObjectEntry);
			}

			// combine all digests: the entry names first, then the digests interleaved byte by byte
			byte[][] allDigests = new byte[digests.size()][];
			int index = 0;
			// All entry names are hashed first, in sorted order, and then the digests byte by byte
			// across files: for two files with digests A and B the bytes go in as A[0], B[0],
			// A[1], B[1] and so on.
			MessageDigest combined = MessageDigest.getInstance(STRINGS[167]);
			for (Iterator it = digests.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry entry = (Map.Entry)it.next();
				if (LOG.isTraceEnabled())
				{
					LOG.trace(STRINGS[157] + entry.getKey() + "" + Utils.encodeBASE64((byte[])entry.getValue()));
				}
				combined.update(((String)entry.getKey()).getBytes(STRINGS[166]));
				allDigests[index++] = (byte[])entry.getValue();
			}
			// The byte count comes from the first digest in key order, so every recorded digest
			// must be at least that long.
			for (int i = 0; i < allDigests[0].length; i++)
			{
				for (byte[] fileDigest : allDigests)
				{
					combined.update(fileDigest, i, 1);
				}
			}
			String signature = Utils.encodeBASE64(combined.digest());
			LOG.trace(STRINGS[161] + signature);
			// Exports of XML version 3 or lower are accepted without a signature; newer ones fail
			// with 218 when the signature entry is absent, its first line lacks the expected
			// prefix, or the text after the prefix differs from the computed Base64 value.
			if (getVersionInfo().getXMLVersion() > 3)
			{
				// newer exports must carry a matching signature
				JarEntry signatureEntry = jar.getJarEntry(STRINGS[165]);
				if (signatureEntry == null)
				{
					throw new RepositoryException(218);
				}
				String line = new BufferedReader(new InputStreamReader(jar.getInputStream(signatureEntry))).readLine();
				if (line == null || !line.startsWith(STRINGS[162]))
				{
					throw new RepositoryException(218);
				}
				if (!line.substring(STRINGS[162].length()).equals(signature))
				{
					throw new RepositoryException(218);
				}
			}

			//4. Fill the content of every root object
			List userSets = new ArrayList();
			for (String element : rootObjectPaths)
			{
				RootObjectEntry rootObjectEntry = context.rootEntries.get(element);
				Solution solution = rootObjectEntry.solution;
				ImportedRootObject importedObject = rootObjectEntry.imported;
				// Content is filled only after the signature matched, and only for entries not
				// marked skip during name resolution; users are only collected here and created
				// after the commit.
				if (!rootObjectEntry.skip)
				{
					applySolutionProperties(context, rootObjectEntry);
					installMedia(jar, context, rootObjectEntry);
					importGroups(context, rootObjectEntry);
					if (importedObject.users != null)
					{
						userSets.add(importedObject.users);
					}
					if (solution != null)
					{
						solution.getSolutionMetaData().setSolutionType(rootObjectEntry.imported.solution.solutionType);
						// The pending uuid references gathered while importing are handed to the
						// repository only for the duration of updateRootObject, then cleared so
						// later calls do not see them.
						repository.setUnresolvedUUIDResolver(context.pendingReferences);
						repository.updateRootObject(solution);
						repository.setUnresolvedUUIDResolver((IUnresolvedUUIDResolver)null);
						repository.commitRootObjectChanges((ITransactable)solution.getChangeHandler(), solution.getRootObjectMetaData());
					}
				}
			}

			// import sample data
			importSampleData(jar, context, channel);

			// Sample and i18n data run inside the try but catch every Throwable themselves, so a
			// failure there is reported to the channel without rolling back the root objects.
			importI18nData(jar, context, channel);

			// Committed before users are created through the data server; a failure while creating
			// users is only reported at level 3 and never undoes the committed import.
			transaction.commit();

			try
			{
				for (Object users : userSets)
				{
					importUsers((Set)users);
				}
			}
			catch (Exception e)
			{
				channel.info(STRINGS[158] + e, 3);
			}

			// drop the styles that were not imported
			for (Iterator it = context.styleByName.entrySet().iterator(); it.hasNext();)
			{
				// Style names that were seen but not imported still map to the null placeholder
				// set in importStyles; removing them leaves only real Style objects for the
				// result.
				if (((Map.Entry)it.next()).getValue() == null)
				{
					it.remove();
				}
			}

			List retVal = new ArrayList();
			// The main entry is taken out first so it heads the result; the remaining entries
			// follow in the map's iteration order and the imported styles come last.
			RootObjectEntry rootObjectEntry = context.rootEntries.remove(STRINGS[160]);
			if (!rootObjectEntry.skip) retVal.add(rootObjectEntry.solution);

			for (RootObjectEntry rootObj : context.rootEntries.values())
			{
				if (!rootObj.skip) retVal.add(rootObj.solution);
			}
			retVal.addAll(context.styleByName.values());
			// An empty result gives null, not an empty array.
			return (retVal.size() > 0 ? (IRootObject[])retVal.toArray(new IRootObject[retVal.size()]) : null);
		}
		catch (Exception ex)
		{
			// The rollback undoes the database work; each solution's change handler is then rolled
			// back separately so in-memory objects drop their changes, and an error from that is
			// logged rather than thrown.
			Utils.rollback(transaction);

			for (RootObjectEntry rootObjectEntry : context.rootEntries.values())
			{
				if (rootObjectEntry.solution != null)
				{
					RepositoryException ehandler = ((ITransactable)rootObjectEntry.solution.getChangeHandler()).rollbackWithError((Exception)null);
					if (ehandler != null)
					{
						LOG.error("", ehandler); //$NON-NLS-1$
					}
				}
			}
			LOG.trace("", ex); //$NON-NLS-1$
			throw new RepositoryException(ex);
		}
		finally
		{
			// Runs on success and failure alike, so the transaction field is null again after
			// every call.
			Utils.closeConnection(transaction);

			transaction = null;
		}
	}

	/**
	 * Gives every uuid in each entry's element map (looked up under the entry's solution name) and
	 * the solution's own uuid a fresh random UUID in context.uuidMap. A uuid listed by several
	 * entries is overwritten by the last entry, and since there is one shared map all its
	 * references resolve to that single replacement.
	 */
	protected void assignUuids(ImportContext context)
	{
		for (RootObjectEntry rootObjectEntry : context.rootEntries.values())
		{
			ImportedStyleSet styleSet = rootObjectEntry.imported.elements;
			Map<String, Integer> solutionUuidMap = (Map<String, Integer>)styleSet.elementUuids.get(styleSet.solutionName);
			for (String uuid : solutionUuidMap.keySet())
			{
				context.uuidMap.put(uuid, UUID.randomUUID());
			}
			context.uuidMap.put(rootObjectEntry.imported.solution.uuid, UUID.randomUUID());
		}
	}


	//This gets the element id from the repository if the root object exists already,
	//otherwise a new id is taken from the element sequence
	protected void resolveElementId(ImportContext context, RootObjectEntry rootObjectEntry) throws RepositoryException, SQLException
	{
		// -100 marks an element id not yet known; getElementIdForUUIDString returns it when the
		// uuid is not in the repository.
		String uuid = rootObjectEntry.imported.solution.uuid;
		int elementId = -100;
		//a root object with a custom id means elements are identified by name, any name collision must abort the import
		boolean rootObjectHasName = rootObjectEntry.imported.solution.customId != null && rootObjectEntry.imported.solution.customId.trim().length() != 0;
		// The flag is only ever switched on, so once any entry has a non-blank custom id it stays
		// set for all name checks that follow.
		context.hasElementNames = context.hasElementNames || rootObjectHasName;

		// With fresh uuids a custom id cannot be kept, so the import aborts; otherwise the
		// replacement uuid is used, a new element id is drawn from sequence 13, and the old
		// revision numbers are dropped.
		if (context.useUuidMap)
		{
			if (rootObjectHasName)
			{
				throw new RepositoryException(STRINGS[124]);
			}
			UUID id = (UUID)context.uuidMap.get(uuid);
			if (id == null)
			{
				throw new RepositoryException(226);
			}
			uuid = id.toString();
			elementId = (int)repository.nextSequenceValue(13);

			//Since a new uuid is generated, we cannot use the old revision numbers.
			rootObjectEntry.revisions = null;
		}
		else
		{
			// Without a uuid map the existing element id is reused, so importing the same export
			// again updates the same root object; an unknown uuid gets a new id from sequence 13.
			elementId = repository.getElementIdForUUIDString(uuid);
			if (elementId == -100)
			{
				elementId = (int)repository.nextSequenceValue(13);
			}
		}
		rootObjectEntry.elementId = elementId;
		rootObjectEntry.uuid = uuid;
		LOG.trace(STRINGS[126] + elementId + STRINGS[125] + uuid + STRINGS[127]);
	}


	//This gets the root object name from repository if a name is already assigned to the element
	protected void resolveRootObjectName(ImportContext context, RootObjectEntry rootObjectEntry) throws RepositoryException, SQLException
	{
		// Settles the final name in two stages: first against the name the repository already
		// holds for this element id, then against any other type-43 root object already using the
		// name; each rename is recorded in nameRemaps under key 43 so references by name can be
		// rewritten.
		int rootObjectElementId = rootObjectEntry.elementId;
		String importedName = rootObjectEntry.name;

		if (!context.useUuidMap)
		{
			RootObjectMetaData metadata = repository.getRootObjectMetaData(rootObjectElementId);
			//check if name changes if it is allowed...
			if (metadata != null)//found name from uuid
			{
				String rename = metadata.getName();
				// A name change is refused outright when any entry has a custom id; otherwise the
				// channel decides: 1 aborts with 403, 2 adopts the repository's name, any other
				// answer is logged and fails with error 1.
				if (!rename.equals(importedName))
				{
					if (context.hasElementNames)
					{
						throw new RepositoryException(STRINGS[46] + importedName + STRINGS[45] + rename + STRINGS[51]);
					}
					//ask for directions.
					int result = channel.askImportRootObjectAsLocalName(importedName, rename, 43);
					switch (result)
					{
						case 1 : //import abort!
							throw new RepositoryException(403);
						case 2 : //change name to server/repository name
							importedName = rename;
							break;
						default :
							LOG.error(STRINGS[44] + result);
							throw new RepositoryException(1);

					}
				}
			}
		}

		RootObjectMetaData rootObjectMetaData = repository.getRootObjectMetaData(importedName, 43);
		// In fresh-uuid mode a name not yet in use may still be changed when the channel answers 4
		// and supplies a new name, which is then looked up again.
		if (rootObjectMetaData == null && context.useUuidMap)
		{
			if (channel.askRenameRootObjectAction(importedName, 43) == 4 && channel.getNewName() != null)
			{
				importedName = channel.getNewName();
				rootObjectMetaData = repository.getRootObjectMetaData(importedName, 43);
			}
		}
		// A record with this name but a different element id is a collision; the loop repeats
		// until the name is free, belongs to this element, or the entry is marked skip, and with
		// custom ids present it aborts at once.
		if (rootObjectMetaData != null && rootObjectMetaData.getRootObjectId() != rootObjectElementId)
		{
			if (context.hasElementNames)
			{
				throw new RepositoryException(STRINGS[49] + importedName + STRINGS[48]);
			}
			//see if it is allowed to rename in case of collision
			while (rootObjectMetaData != null && rootObjectMetaData.getRootObjectId() != rootObjectElementId && !rootObjectEntry.skip)
			{
				int result = channel.askRenameRootObjectAction(importedName, 43);
				switch (result)
				{
					case 1 : //Abort
						throw new RepositoryException(403);
					case 4 : //Rename
						importedName = channel.getNewName();
						rootObjectMetaData = repository.getRootObjectMetaData(importedName, 43);
						break;
					case 6 : // Skip
						// Skip ends the loop through the skip flag; the name stays as it is, so no
						// remap is recorded for it.
						rootObjectEntry.skip = true;
						rootObjectMetaData = repository.getRootObjectMetaData(importedName, 43);
						break;
					default :
						LOG.error(STRINGS[44] + result);
						throw new RepositoryException(1);
				}
			}//while a record was found with the actual name
		}
		//save name if it was renamed
		if (!rootObjectEntry.name.equals(importedName))
		{
			// Example: a solution exported as A but imported as B adds A -> B to the key-43 map,
			// which applySolutionProperties uses for module names and importPersists for
			// properties whose type id is 43.
			Map remap = (Map)context.nameRemaps.get(Integer.valueOf(43));
			if (remap == null)
			{
				remap = new HashMap();
				context.nameRemaps.put(Integer.valueOf(43), remap);
			}
			remap.put(rootObjectEntry.name, importedName);
		}

		rootObjectEntry.name = importedName;
		LOG.trace(STRINGS[50] + importedName + STRINGS[47]);
	}


	/**
	 * Handles each style listed for the entry: it reads the CSS file and records its digest even
	 * when the entry is skipped, and for a name no earlier entry handled it creates or loads the
	 * Style, settling name collisions through the channel. Older exports carry LicenseManager
	 * items instead of CSS; these are validated and turned into CSS text with
	 * RepositoryHelper.generateCSSText.
	 */
	protected void importStyles(JarFile jar, String path, ImportContext context, RootObjectEntry rootObjectEntry, TreeMap digests)
		throws RepositoryException, NoSuchAlgorithmException, IOException, IllegalArgumentException, SQLException, IntrospectionException, IllegalAccessException,
		InvocationTargetException
	{
		channel.info(STRINGS[130] + path + "", 0);

		// Same version split as in importRootObjects: above 5 each element is a StyleReference,
		// otherwise a LicenseManager.
		boolean hasCSS = getVersionInfo().getXMLVersion() > 5;
		for (Iterator it = rootObjectEntry.imported.styles.iterator(); it.hasNext();)
		{
			String name;
			Set values = null;
			int id = -100;
			String cssCode = null;

			if (hasCSS)
			{
				StyleReference sr = (StyleReference)it.next();
				name = sr.name;

				String filename = path + STRINGS[134] + sr.fileStem + STRINGS[141];
				JarEntry style = jar.getJarEntry(filename);
				// A missing CSS file is reported at level 3 with its file and style name and
				// aborts with 226.
				if (style == null)
				{
					channel.info(STRINGS[142] + filename + STRINGS[133] + name + STRINGS[139], 3);
					throw new RepositoryException(226);
				}
				MessageDigest digest = MessageDigest.getInstance(STRINGS[0]);
				DigestInputStream digstream = new DigestInputStream(jar.getInputStream(style), digest);
				BufferedReader xmlReader = new BufferedReader(new InputStreamReader(digstream));
				StringBuffer text = new StringBuffer();
				char[] buf = new char[1024];
				int read;
				// The text is read through the digest stream, so the digest covers the whole file
				// once the loop ends.
				while ((read = xmlReader.read(buf)) != -1)
				{
					text.append(buf, 0, read);
				}
				xmlReader.close();
				digests.put(style.getName(), digest.digest());
				cssCode = text.toString();
			}
			else
			{
				LicenseManager lm = (LicenseManager)it.next();
				name = lm.name;
				values = lm.items;
			}

			//If root object is to be skipped do not import the styles either.
			if (rootObjectEntry.skip) continue;

			//a style shared by several root objects is imported only once
			if (!context.styleByName.containsKey(name))
			{
				// The null placeholder marks the name as handled before any decision, so later
				// entries sharing the style skip it; if the user declines, the null stays and
				// importRootObjects removes it.
				context.styleByName.put(name, null);
				Style style = null;

				String perceivedName = name;
				RootObjectMetaData rootObjectMetaData = repository.getRootObjectMetaData(name, 10);

				boolean importStyle = true;
				// id is never changed from -100, so any record found under the current name counts
				// as a collision unless its id is -100: 1 leaves the style out, 3 keeps the found
				// record and overwrites it, 4 retries with the user's new name.
				styleLoop : while (rootObjectMetaData != null && rootObjectMetaData.getRootObjectId() != id)
				{
					//record with name found, so alter name, skip or overwrite
					int result = channel.askStyleAlreadyExistsAction(name);
					switch (result)
					{
						case 1 : //Don't import
							importStyle = false;
							break styleLoop;
						case 3 : //Overwrite
							break styleLoop;
						case 4 : //Rename
							name = channel.getNewName();
							rootObjectMetaData = repository.getRootObjectMetaData(name, 10);
							break;
						default :
							LOG.error(STRINGS[44] + result);
							throw new RepositoryException(1);
					}
				}

				if (importStyle)
				{
					// Renames are recorded under key 10 so properties of that type can be
					// rewritten in importPersists.
					if (!perceivedName.equals(name))//Remember the new name for the style 
					{
						Map nremap = (Map)context.nameRemaps.get(Integer.valueOf(10));
						if (nremap == null)
						{
							nremap = new HashMap();
							context.nameRemaps.put(Integer.valueOf(10), nremap);
						}
						nremap.put(perceivedName, name);
					}
					// A new style gets an element id from sequence 13 and a random uuid; an
					// existing one is loaded and updated in place.
					if (rootObjectMetaData == null)
					{
						style = (Style)repository.createRootObject(transaction, false, name, 10, (int)repository.nextSequenceValue(13), UUID.randomUUID());
					}
					else
					{
						style = (Style)repository.loadRootObject(transaction, false, rootObjectMetaData.getRootObjectId());
					}

					// When merging with local changes winning and original uuids kept, the CSS
					// text is not set, so an existing style keeps its current CSS and a newly
					// created one gets none from the export.
					if (hasCSS && (context.useUuidMap || !channel.getMergeEnabled() || !channel.getUseLocalOnMergeConflict()))
					{
						style.setCSSText(cssCode);
					}
					else if (!hasCSS)
					{
						// Builds a map from object type id to a map from content id to value;
						// example: two items of one object type end up in one inner map under
						// their two content ids.
						Map map = new HashMap();

						for (Iterator vit = values.iterator(); vit.hasNext();)
						{
							ContentItem item = (ContentItem)vit.next();

							int contentElementID = item.contentId;

							String exceptionText = item.value;

							ContentSpec.Element element = contentSpec.getElementByContentID(contentElementID);
							Integer clsInt = Integer.valueOf(element.getObjectTypeID());
							int type = element.getTypeID();
							// A non-blank value that the repository cannot convert for the
							// element's type is logged, reported at level 3 and aborts with 220;
							// blank or null values pass.
							if (repository.convertArgumentStringToObject(type, exceptionText) == null && exceptionText != null && !"".equals(exceptionText.trim()))
							{
								LOG.error(STRINGS[137] + exceptionText + STRINGS[138] + contentElementID);
								channel.info(STRINGS[132] + exceptionText + STRINGS[136] + name + STRINGS[135] + contentElementID + STRINGS[131], 3);
								throw new RepositoryException(220);
							}

							HashMap ct = (HashMap)map.get(clsInt);
							if (ct == null)
							{
								ct = new HashMap();
								map.put(clsInt, ct);
							}

							ct.put(Integer.valueOf(contentElementID), exceptionText);
						}
						style.setCSSText(RepositoryHelper.generateCSSText(repository, map));
					}
					repository.updateRootObject(style);

					context.styleByName.put(name, style);
					channel.info(STRINGS[140] + name + STRINGS[79], 1);
				}
				// Progress is reported once per style name handled here, whether it was imported
				// or declined.
				channel.notifyWorkDone(-1);

			}
		}
	}

	/**
	 * Reads each media file of the entry fully into memory, recording its digest under the jar
	 * entry name so the signature covers it even when the entry is skipped. For entries not
	 * skipped the bytes are stored as a repository blob, and the blob id is kept in
	 * context.mediaBlobIds under the media uuid, where installMedia and importPersists look it up.
	 */
	protected void importFileBlobs(JarFile jar, String path, ImportContext context, RootObjectEntry rootObjectEntry, TreeMap digests) throws IOException,
		RepositoryException, SQLException, NoSuchAlgorithmException
	{
		channel.info(STRINGS[1] + path + "", 0);
		for (MediaEntry entry : rootObjectEntry.imported.mediaFiles)
		{
			JarEntry jarEntry = jar.getJarEntry(entry.filePath);
			MessageDigest digest = MessageDigest.getInstance(STRINGS[0]);
			DigestInputStream digstream = new DigestInputStream(jar.getInputStream(jarEntry), digest);
			BufferedInputStream bis = new BufferedInputStream(digstream);
			ByteArrayOutputStream bos = new ByteArrayOutputStream(4096);
			Utils.streamCopy(bis, bos);
			bis.close();
			digests.put(jarEntry.getName(), digest.digest());

			if (!rootObjectEntry.skip)
			{
				byte[] bytecode = bos.toByteArray();

				// store the file blob
				int blobId = repository.storeBlob(bytecode);
				context.mediaBlobIds.put(entry.uuid, Integer.valueOf(blobId));
			}
			channel.notifyWorkDone(-1);
		}

	}

	/**
	 * Creates or updates a Media persist in the solution for each media file, using the blob ids
	 * from importFileBlobs, which must have run for this entry first; a missing id aborts with
	 * 226. In fresh-uuid mode each media becomes a new persist under its replacement uuid;
	 * otherwise the uuid decides whether an existing media is reused, and a changed blob, name or
	 * mime type or a clash with another media's name is settled through the channel.
	 */
	protected void installMedia(JarFile jar, ImportContext context, RootObjectEntry rootObjectEntry) throws IOException, RepositoryException, SQLException,
		NoSuchAlgorithmException, IllegalAccessException, IntrospectionException, InvocationTargetException
	{
		Solution solution = rootObjectEntry.solution;

		channel.info(STRINGS[128], 0);
		for (MediaEntry entry : rootObjectEntry.imported.mediaFiles)
		{
			int elementId = -100;
			UUID id = null;
			Media media = null;
			boolean install = true;

			Integer blobId = context.mediaBlobIds.get(entry.uuid);
			if (blobId == null)
			{
				throw new RepositoryException(226);
			}

			if (context.useUuidMap)
			{
				UUID uuid = context.uuidMap.get(entry.uuid);
				if (uuid == null)
				{
					throw new RepositoryException(226);
				}

				id = uuid;
			}
			else
			{
				id = UUID.fromString(entry.uuid);
				elementId = repository.getElementIdForUUID(id);
				// An id above 0 means the uuid is already known; it is looked for in this solution
				// first, then loaded from the repository, where anything other than a Media aborts
				// with 219.
				if (elementId > 0)//uuid already exists
				{
					media = solution.getMedia(elementId);
					if (media == null)//elementId not in this solution
					{
						IPersist check = repository.loadPersist(solution, elementId, solution);
						if (check != null && !(check instanceof Media))
						{
							throw new RepositoryException(219);
						}
						media = (Media)check;
					}
					else
					{
						// The channel is asked only when blob, name or mime type actually differ:
						// answer 1 keeps the local media untouched, 3 lets it be overwritten,
						// anything else fails with error 1.
						if (media.getBlobId() != blobId.intValue() || !entry.name.equals(media.getName()) || !entry.mimeType.equals(media.getMimeType()))
						{
							int result = channel.askMediaChangedAction(entry.name);
							switch (result)
							{
								case 1 : // Don't install
									install = false;
									break;
								case 3 : // Overwrite
									break;
								default :
									LOG.error(STRINGS[44] + result);
									throw new RepositoryException(1);
							}
						}
						if (install && !media.getName().equals(entry.name))//Name different & not overwriting the one with same UUID
						{
							//local is different name, see if the new name is unique
							Media existsingNewName = solution.getMedia(entry.name);
							if (existsingNewName != null && existsingNewName.getID() != media.getID())
							{
								int result = channel.askMediaNameCollisionAction(entry.name);
								switch (result)
								{
									case 1 : // Don't install
										install = false;
										break;
									case 3 : // Overwrite
										solution.removeChild(media);
										break;
									default :
										LOG.error(STRINGS[44] + result);
										throw new RepositoryException(1);
								}
							}
						}
					}
				}
			}

			// Still -100 in fresh-uuid mode and for uuids the repository does not know yet; both
			// get a new id from sequence 13.
			if (elementId == -100)
			{
				elementId = (int)repository.nextSequenceValue(13);
			}
			// A new Media is created with object type 37 through the solution's change handler and
			// added as a child before its fields are set.
			if (media == null)
			{
				media = (Media)solution.getChangeHandler().createNewObject(solution, 37, elementId, id);

				solution.addChild(media);
				channel.info(STRINGS[129] + entry.name + STRINGS[79], 1);
			}
			// When the user declined, the media keeps its current blob, name and mime type.
			if (install)
			{
				media.setBlobId(blobId);

				media.setName(entry.name);
				media.setMimeType(entry.mimeType);
			}
			channel.notifyWorkDone(-1);
		}
	}

	/**
	 * Brings the database schema in line with the exported table definitions, server by server. It
	 * maps renamed or unknown servers, creates missing tables and columns, reports existing
	 * columns that differ without altering them, and applies auto-enter and sequence settings to
	 * column infos. Each table is synced with the database once its columns are set up, and a
	 * failed sync removes the in-memory table or columns that never reached the database before
	 * the error is rethrown.
	 */
	protected void importTables(ImportContext context, RootObjectEntry rootObjectEntry) throws RemoteException, RepositoryException, SQLException, Exception
	{
		// This local validator shadows the field of the same name, so table and column creation
		// here always uses DummyValidator.
		IValidateName nameValidator = DummyValidator.INSTANCE;

		channel.info(STRINGS[85], 0);
		for (Map.Entry<String, Set<TableDefinition>> entry : rootObjectEntry.imported.tables.entrySet())
		{
			String serverName = entry.getKey();
			Set<TableDefinition> serverDef = entry.getValue();
			// Reset for each server, so the override question is asked at most once per server.
			boolean askedOverride = false;
			boolean overrideSequences = false;
			Integer key = Integer.valueOf(8);
			// Server renames recorded under key 8 by earlier entries are applied first, so a
			// server renamed once keeps that name for every later entry.
			Map remap = (Map)context.nameRemaps.get(key);
			if (remap != null)
			{
				Object droplockserver = remap.get(serverName);
				if (droplockserver != null) serverName = (String)droplockserver;
			}
			String oldServerName = serverName;
			// This special server name is replaced by a server chosen through the channel, the
			// same name importGroups uses to reach repository tables; no choice aborts with 403.
			if (STRINGS[81].equals(serverName))
			{
				serverName = channel.askServerForRepositoryUserData();
				if (serverName == null) throw new RepositoryException(403);
			}
			DatabaseServer db_server = (DatabaseServer)repository.getServer(serverName);
			LOG.trace(STRINGS[118] + db_server + STRINGS[92] + serverName + "");
			// Repeats until a server is found: 1 aborts with 403, 4 tries the new name the user
			// gave, 5 tries the same name again, anything else fails with error 1.
			while (db_server == null)//server not found
			{
				int result = channel.askUnknownServerAction(serverName);
				switch (result)
				{
					case 1 : //Abort
						throw new RepositoryException(403);
					case 4 : //Rename
						serverName = channel.getNewName();
						db_server = (DatabaseServer)repository.getServer(serverName);
						break;
					case 5 : //Try again
						db_server = (DatabaseServer)repository.getServer(serverName);
						break;
					default :
						LOG.error(STRINGS[44] + result);
						throw new RepositoryException(1);
				}
			}

			// Records the new server name under key 8 so groups, sample data, i18n data, solution
			// properties and persist properties use it too.
			if (!oldServerName.equals(serverName))
			{//Remember possible name for the server
				key = Integer.valueOf(8);
				Map remap2 = (Map)context.nameRemaps.get(key);
				if (remap2 == null)
				{
					remap2 = new HashMap();
					context.nameRemaps.put(key, remap2);
				}
				remap2.put(oldServerName, serverName);
			}

			for (TableDefinition tableDefinition : serverDef)
			{
				Table table = db_server.getTable(tableDefinition.name);
				boolean createTable = table == null;
				if (createTable)//Create table
				{
					// Exports below XML version 3 carry raw CREATE SQL; it is rejected when it
					// contains a semicolon or any of several listed fragments, or does not begin
					// with the required fragment (indexOf must be 0), and is otherwise run and
					// committed on its own connection outside the import transaction.
					if (getVersionInfo().getXMLVersion() < 3)
					{
						LOG.trace(STRINGS[106] + tableDefinition.name + STRINGS[77] + tableDefinition.createSql + "");
						String sqlLC = tableDefinition.createSql.toLowerCase();
						if (sqlLC.indexOf(';') >= 0 || sqlLC.indexOf(STRINGS[83]) >= 0 || sqlLC.indexOf(STRINGS[102]) >= 0 || sqlLC.indexOf(STRINGS[94]) >= 0 ||
							sqlLC.indexOf(STRINGS[76]) >= 0 || sqlLC.indexOf(STRINGS[113]) >= 0 || sqlLC.indexOf(STRINGS[87]) >= 0 || sqlLC.indexOf(STRINGS[95]) != 0)
						{
							throw new RepositoryException(STRINGS[82] + tableDefinition.name + STRINGS[79]);
						}
						Connection con = null;
						PreparedStatement ps = null;
						try
						{
							con = db_server.getTransactionConnection();
							ps = con.prepareStatement(tableDefinition.createSql);

							ps.execute();
							con.commit();
						}
						finally
						{
							Utils.closeStatement(ps);
							Utils.closeConnection(con);
						}
						// The table list is refreshed so the new table can be found; if it still
						// is not there the import aborts naming table and server.
						db_server.refreshTableNames();
						table = db_server.getTable(tableDefinition.name);

						if (table == null)
						{
							throw new RepositoryException(STRINGS[86] + tableDefinition.name + STRINGS[108] + serverName + "");
						}
						channel.info(STRINGS[93] + tableDefinition.name + STRINGS[29] + serverName + STRINGS[79], 1);
					}
					else
					{
						channel.info(STRINGS[93] + tableDefinition.name + STRINGS[29] + serverName + STRINGS[79], 1);
						// Newer exports create the table only in the table model here; it reaches
						// the database through syncTableObjWithDB below.
						table = db_server.createNewTable(nameValidator, tableDefinition.name, false);
					}
				}
				((ServerTransactionHandler)transaction.getPendingTransactable()).registerTable(db_server, table);
				for (ColumnDefinition columnDefinition : tableDefinition.columns)
				{
					Column column = table.getColumn(columnDefinition.name);
					boolean createColumn = column == null;
					if (createColumn)//Create Column
					{
						// Old exports cannot add columns: a missing column is logged and reported
						// at level 3, and since it still does not exist after the sync, the column
						// loop after the sync aborts on it.
						if (getVersionInfo().getXMLVersion() < 3)
						{
							LOG.error(STRINGS[103] + columnDefinition.name + STRINGS[97] + tableDefinition.name + "");
							channel.info(STRINGS[123] + tableDefinition.name + STRINGS[110] + columnDefinition.name + STRINGS[79], 3);
							continue;
						}
						else
						{
							column = table.createNewColumn(nameValidator, columnDefinition.name, columnDefinition.type, columnDefinition.length);
							// Bit 1 of the flags marks a database primary key; example: flags 3
							// has bit 1 set, flags 2 does not.
							column.setDatabasePK((columnDefinition.flags & 1) != 0);
							column.setAllowNull(columnDefinition.allowNull);

							channel.info(STRINGS[78] + columnDefinition.name + STRINGS[97] + tableDefinition.name + STRINGS[79], 1);
						}
					}
					else if (getVersionInfo().getXMLVersion() >= 3)
					{
						//Check some details (report columns out of sync)
						int type1 = Column.mapToDefaultType(column.getType());
						// Differences between an existing column and the export are only reported
						// at level 2; the existing column is not altered here.
						int type2 = Column.mapToDefaultType(columnDefinition.type);
						if (type1 != type2)
						{
							channel.info(STRINGS[114] + columnDefinition.name + STRINGS[112] + tableDefinition.name + STRINGS[29] + db_server.getName() + STRINGS[115] +
								Column.getDisplayTypeString(type1) + STRINGS[111] + Column.getDisplayTypeString(type2) + "", 2);
						}
						// A shorter existing length is reported only when the export gives a
						// nonzero length; a longer existing column is accepted.
						if (column.getLength() < columnDefinition.length && columnDefinition.length != 0)
						{
							channel.info(STRINGS[114] + columnDefinition.name + STRINGS[112] + tableDefinition.name + STRINGS[29] + db_server.getName() + STRINGS[122] +
								column.getLength() + STRINGS[117] + columnDefinition.length + "", 2);
						}
						if (column.getFlags() != columnDefinition.flags)
						{
							channel.info(STRINGS[114] + columnDefinition.name + STRINGS[112] + tableDefinition.name + STRINGS[29] + db_server.getName() + STRINGS[107] +
								Column.getFlagsString(column.getRowIdentType()) + STRINGS[74] + Column.getFlagsString(columnDefinition.flags) + STRINGS[84], 2);
						}
						if (column.getAllowNull() != columnDefinition.allowNull)
						{
							channel.info(STRINGS[114] + columnDefinition.name + STRINGS[112] + tableDefinition.name + STRINGS[29] + db_server.getName() + STRINGS[109] +
								(column.getAllowNull() ? STRINGS[121] : STRINGS[120]) + STRINGS[80] + (columnDefinition.allowNull ? STRINGS[96] : STRINGS[100]) + "", 2);
						}
					}

					// check auto enter
					ColumnInfo ci = column.getColumnInfo();
					// must update if: column new; ci null
					columnDefinition.mustUpdate = (createColumn || ci == null);

					// Auto-enter settings apply when the column is new, has no column info, or its
					// auto-enter type, subtype or database sequence name differ from the export.
					if (createColumn || ci == null ||
						!ci.hasSameAutoEnterType(columnDefinition.autoEnterType, columnDefinition.autoEnterSubType, columnDefinition.databaseSequenceName))
					{
						// For a table that already existed, the channel is asked once per server
						// whether to override; answer 2 means yes.
						if (!createTable && !askedOverride)
						{
							// ask once per server what to do
							overrideSequences = channel.askOverrideSequenceTypes(db_server.getName()) == 2;
							askedOverride = true;
						}
						// Declined: autoEnterType becomes -1 so the column info loop after the
						// sync leaves the auto-enter type alone, and the rest of this column's
						// handling is skipped.
						if (!createTable && !overrideSequences)
						{
							// ignore
							channel.info(STRINGS[98] + columnDefinition.name + STRINGS[112] + tableDefinition.name + STRINGS[29] + db_server.getName() + STRINGS[79], 2);
							columnDefinition.autoEnterType = -1;
							continue;
						}
						// Type 2 sets the column's sequence type now; a type the server does not
						// support falls back to 0, and resetting autoEnterType to -1 afterwards
						// keeps the later loop from writing the type again.
						if (columnDefinition.autoEnterType == 2)
						{
							try
							{
								int dbSequenceType = columnDefinition.autoEnterSubType;
								if (!db_server.supportsSequenceType(dbSequenceType, column))
								{
									channel.info(STRINGS[105] + columnDefinition.name + STRINGS[112] + tableDefinition.name + STRINGS[29] + db_server.getName() +
										STRINGS[116] + ColumnInfo.getSeqDisplayTypeString(dbSequenceType) + STRINGS[89] + ColumnInfo.getSeqDisplayTypeString(0) + STRINGS[75], 2);
									dbSequenceType = 0;
								}
								else if (dbSequenceType == 2 && table.getExistInDB())
								{
									if (!createTable && !overrideSequences)
									{
										channel.info(STRINGS[105] + columnDefinition.name + STRINGS[112] + tableDefinition.name + STRINGS[29] + db_server.getName() +
											STRINGS[116] + ColumnInfo.getSeqDisplayTypeString(dbSequenceType) + STRINGS[91] + ColumnInfo.getSeqDisplayTypeString(0) +
											STRINGS[75], 2);
										dbSequenceType = 0;
									}
									else
									{
										channel.info(STRINGS[119] + ColumnInfo.getSeqDisplayTypeString(2) + STRINGS[101] + columnDefinition.name + STRINGS[112] +
											tableDefinition.name + STRINGS[29] + db_server.getName() + STRINGS[88], 2);
									}
								}
								column.setSequenceType(dbSequenceType);
								columnDefinition.autoEnterType = -1;
							}
							catch (Exception e1)
							{
								LOG.trace("", e1); //$NON-NLS-1$
								throw new RepositoryException(e1);
							}
						}
					}
				}
				try
				{
					// Pushes the table and its new columns to the database per table, so a failure
					// only needs to undo this table's additions.
					db_server.syncTableObjWithDB(table, false, false, null);
				}
				catch (Exception e)
				{
					// undo what was not created in the database
					try
					{
						// Only objects without a database counterpart are removed, so whatever the
						// sync did create stays; a failure while undoing is logged and the
						// original error is rethrown.
						if (createTable)
						{
							if (!table.getExistInDB())
							{
								db_server.removeTable(table);
							}
						}
						else
						{
							for (ColumnDefinition columnDefinition : tableDefinition.columns)
							{
								Column column = table.getColumn(columnDefinition.name);
								if (column != null && !column.getExistInDB())
								{
									table.removeColumn(column);
								}
							}
						}
					}
					catch (Exception e1)
					{
						LOG.error("", e1); //$NON-NLS-1$
					}
					throw e;
				}
				for (ColumnDefinition columnDefinition : tableDefinition.columns)
				{
					Column column = table.getColumn(columnDefinition.name);
					// Every exported column must exist after the sync; otherwise the import aborts
					// with a message naming column, table and server.
					if (column == null)
					{
						throw new RepositoryException(STRINGS[99] + columnDefinition.name + STRINGS[90] + tableDefinition.name + STRINGS[108] + serverName + STRINGS[104]);
					}
					ColumnInfo ci = column.getColumnInfo();
					if (columnDefinition.autoEnterType != -1)
					{
						ci.setAutoEnterType(columnDefinition.autoEnterType);
						ci.setAutoEnterSubType(columnDefinition.autoEnterSubType);
					}
					if (getVersionInfo().getXMLVersion() < 7 && columnDefinition.autoEnterType == 2 && columnDefinition.autoEnterSubType == 1)
					{
						// before xml version 7 the sequence name is read into the prefix field
						ci.setPreSequenceChars(null);
						ci.setDatabaseSequenceName(columnDefinition.preSequenceChars);
					}
					ci.setDefaultValue(columnDefinition.defaultValue);
					ci.setLookupValue(columnDefinition.lookupValue);
					// Sequence details are written only where needed: the database sequence name
					// only for subtype 1, and each of name, prefix and suffix characters and step
					// size only when the column is new (mustUpdate) or the stored value differs
					// from the export.
					if (ci.getAutoEnterType() == 2)
					{
						boolean updateSequenceName = columnDefinition.autoEnterSubType == 1 &&
							(columnDefinition.mustUpdate || !Utils.stringSafeEquals(ci.getDatabaseSequenceName(), columnDefinition.databaseSequenceName));
						boolean updateSequenceChars = columnDefinition.mustUpdate || !Utils.stringSafeEquals(ci.getPreSequenceChars(), columnDefinition.preSequenceChars) ||
							!Utils.stringSafeEquals(ci.getPostSequenceChars(), columnDefinition.postSequenceChars);
						boolean updateStepSize = columnDefinition.mustUpdate || ci.getSequenceStepSize() != columnDefinition.sequenceStepSize;
						if (updateSequenceName)
						{
							ci.setDatabaseSequenceName(columnDefinition.databaseSequenceName);
						}
						if (updateSequenceChars)
						{
							ci.setPreSequenceChars(columnDefinition.preSequenceChars);
							ci.setPostSequenceChars(columnDefinition.postSequenceChars);
						}
						if (updateStepSize)
						{
							ci.setSequenceStepSize(columnDefinition.sequenceStepSize);
						}
					}
					// Every column info of the table is flagged as changed before
					// updateAllColumnInfo runs for the whole table, after which missing database
					// sequences are created.
					ci.flagChanged();
				}
				db_server.updateAllColumnInfo(table);
				db_server.createMissingDBSequences(table);
			}
			channel.notifyWorkDone(-1);
		}
	}

	//Creates the solution or loads the existing one
	protected void importSolution(ImportContext context, RootObjectEntry rootObjectEntry)
		throws IllegalAccessException, IntrospectionException, InvocationTargetException, RepositoryException, SQLException
	{
		// An element id without metadata gets a fresh Solution under the entry's resolved name and
		// uuid; an existing one is loaded and the channel is asked for an import policy, told
		// whether the export has revision data, where answer 1 aborts with 403.
		channel.info(STRINGS[156], 0);

		if (repository.getRootObjectMetaData(rootObjectEntry.elementId) == null)
		{
			rootObjectEntry.solution = (Solution)repository.createRootObject(transaction, false, rootObjectEntry.name, 43, rootObjectEntry.elementId,
				UUID.fromString(rootObjectEntry.uuid));
			LOG.trace(STRINGS[155]);
		}
		else
		{
			rootObjectEntry.solution = (Solution)repository.loadRootObject(transaction, false, rootObjectEntry.elementId);
			LOG.trace(STRINGS[153]);
			int result = channel.askForImportPolicy(rootObjectEntry.name, 43, rootObjectEntry.revisions != null);
			if (result == 1)
			{
				LOG.trace(STRINGS[154]);
				throw new RepositoryException(403);
			}
		}
	}

	/**
	 * Fills the solution from its imported records. importPersists runs first because it finds the
	 * record of the solution itself and stores it as contentRecord, which the rest of this method
	 * reads. Record properties are applied only in fresh-uuid mode, when merging is off, or when
	 * local changes do not win merge conflicts.
	 */
	protected void applySolutionProperties(ImportContext context, RootObjectEntry rootObjectEntry)
		throws RepositoryException, IntrospectionException, IllegalAccessException, InvocationTargetException, SQLException
	{
		Solution solution = rootObjectEntry.solution;
		LOG.trace(STRINGS[52]);

		importPersists(solution, rootObjectEntry.imported.solution.persistRecords, context, rootObjectEntry);

		SolutionMetaData solutionMD = rootObjectEntry.solution.getSolutionMetaData();
		SolutionDefinition solutionDef = rootObjectEntry.imported.solution;
		// Whether users must authenticate is decided by the channel from the definition's auth
		// key.
		solutionMD.setMustAuthenticate(channel.getMustAuthenticate(solutionDef.authKey));
		solutionMD.setProtectionPassword(ApplicationServer.calculateProtectionPasswordOld(solutionMD.getName(), solutionMD.getRootObjectUuid().toString(),
			null));//replaced below when the record holds a password
		solutionMD.setSolutionType(solutionDef.solutionType);

		if (rootObjectEntry.contentRecord != null)
		{
			if (context.useUuidMap || !channel.getMergeEnabled() || !channel.getUseLocalOnMergeConflict())
			{
				String i18nServer = null;
				String i18nTable = null;
				for (ContentValue cv : rootObjectEntry.contentRecord.valuesById.values())
				{
					int id = cv.contentId;
					String value = cv.value;

					// Content ids handled here: 244 title text, 248 protection password, 264
					// module names, 255 and 256 i18n table and server, and the five reference ids
					// further down.
					if (id == 244)
					{
						solution.setTitleText(repository.convertObjectToArgumentString(29, cv.value));
					}
					if (id == 248)
					{
						String prop = repository.convertObjectToArgumentString(29, cv.value);
						if (prop != null && prop.trim().length() != 0)//dont overwrite if null or empty
						{
							solutionMD.setProtectionPassword(ApplicationServer.calculateProtectionPasswordOld(solutionMD.getName(),
								solutionMD.getRootObjectUuid().toString(), prop.trim()));
						}
					}
					// Module names are rewritten through the key-43 rename map so modules renamed
					// during this import are still found; names without a rename stay as they are.
					if (id == 264)
					{
						Map remap = (Map)context.nameRemaps.get(Integer.valueOf(43));
						if (remap != null)
						{
							String[] names = value.split("");
							StringBuffer newval = new StringBuffer();
							for (String name : names)
							{
								newval.append(',');
								String rname = (String)remap.get(name);
								if (rname == null)
								{
									rname = name;
								}
								newval.append(rname);
							}
							value = newval.substring(1);
						}
						solution.setModulesNames(value);
					}

					if (id == 255)
					{
						i18nTable = cv.value;
					}
					if (id == 256)
					{
						i18nServer = cv.value;
					}
					// Form and method references are stored as pending uuid references and the
					// property is set to -100 in every case; example: the value x:abc-1 has a '-'
					// after its first character, its prefix up to ':' is dropped to give abc-1,
					// which in fresh-uuid mode is first looked up in uuidMap.
					if (id == 270 || id == 269 || id == 246 || id == 247 || id == 245)
					{
						if (value != null && value.indexOf('-') > 0)
						{
							int xml_separator_pos = value.indexOf(':');
							if (xml_separator_pos > 0)
							{
								value = value.substring(xml_separator_pos + 1);
							}
							UUID uuid = null;
							if (context.useUuidMap)
							{
								uuid = context.uuidMap.get(value);
							}
							if (uuid == null)
							{
								uuid = UUID.fromString(value);
							}
							context.pendingReferences.add(solution.getID(), solution.getRevisionNumber(), id, uuid);
						}

						// the reference is resolved later from the pending uuid
						switch (id)
						{
							case 270 :
								solution.setLoginFormID(-100);
								break;
							case 269 :
								solution.setOnErrorMethodID(-100);
								break;
							case 246 :
								solution.setOnOpenMethodID(-100);
								break;
							case 247 :
								solution.setOnCloseMethodID(-100);
								break;
							case 245 :
								solution.setFirstFormID(-100);
								break;
						}
					}
				}

				if (i18nServer != null)
				{
					// The i18n server name follows any server rename made in importTables.
					Map remap = (Map)context.nameRemaps.get(Integer.valueOf(8));
					if (remap != null && remap.containsKey(i18nServer))
					{
						i18nServer = (String)remap.get(i18nServer);
					}
					solution.setI18nServerName(i18nServer);
				}
				if (i18nTable != null) solution.setI18nTableName(i18nTable);
			}

			// The first form from the solution definition is applied even when the record's
			// properties were not, as long as a content record exists.
			String firstForm = rootObjectEntry.imported.solution.firstFormUuid;
			if (firstForm != null && firstForm.indexOf('-') > 0)
			{
				UUID uuid = null;
				if (context.useUuidMap)
				{
					uuid = context.uuidMap.get(firstForm);
				}
				if (uuid == null)
				{
					uuid = UUID.fromString(firstForm);
				}
				solution.setFirstFormID(-100);
				context.pendingReferences.add(solution.getID(), solution.getRevisionNumber(), 245, uuid);
			}

		}
	}

	/**
	 * Merges the imported records into the children of persist, recursively. Each record is
	 * matched by uuid against the existing children, then reused, moved, or created, and its
	 * properties are overwritten when the merge and overwrite rules allow. Existing children that
	 * no record matched are then deleted under the same kind of rules. Along the way uuid
	 * references become -100 with a pending entry, media uuids become blob ids, and some ids are
	 * replaced by a value from another imported record.
	 */
	protected void importPersists(IPersist persist, List<ContentRecord> persistRecords, ImportContext context, RootObjectEntry rootObjectEntry)
		throws IllegalAccessException, IntrospectionException, InvocationTargetException, RepositoryException, SQLException
	{
		Solution solution = rootObjectEntry.solution;
		if (LOG.isTraceEnabled())
		{
			LOG.trace(STRINGS[21] + persist.toString());
		}
		// Children still in this map after the loop had no matching record and are candidates for
		// deletion.
		Map<Integer, IPersist> children = new HashMap<Integer, IPersist>();

		if (persist instanceof ISupportChilds)
		{
			for (Iterator it = ((ISupportChilds)persist).getAllObjects(); it.hasNext();)
			{
				IPersist child = (IPersist)it.next();
				children.put(Integer.valueOf(child.getID()), child);
			}
			if (LOG.isTraceEnabled()) LOG.trace(STRINGS[6] + children.size() + STRINGS[16]);
		}
		else
		{
			LOG.trace(STRINGS[2]);
		}

		if (LOG.isTraceEnabled()) LOG.trace(STRINGS[12] + persistRecords.size() + STRINGS[16]);

		for (ContentRecord record : persistRecords)
		{
			int objectType = record.objectType;
			// A type-43 record is not a child; it is kept as contentRecord for
			// applySolutionProperties.
			if (objectType == 43)
			{
				rootObjectEntry.contentRecord = record;//the root object record itself
			}
			else
			{
				boolean create = false;
				boolean overwrite = false;
				int elementId = -100;
				int local_peer_revision = -1;
				IPersist sub = null;

				UUID id;

				// In fresh-uuid mode every record becomes a new element, since none of the
				// replacement uuids exist yet.
				if (context.useUuidMap)
				{
					id = context.uuidMap.get(record.uuid);
					if (id == null)
					{
						throw new RepositoryException(226);
					}

					elementId = (int)repository.nextSequenceValue(13);
					create = true;

					if (LOG.isTraceEnabled())
					{
						LOG.trace(STRINGS[5] + elementId + STRINGS[22] + id + "");
					}
				}
				else
				{
					id = UUID.fromString(record.uuid);
					elementId = repository.getElementIdForUUID(id);

					if (elementId > 0)
					{
						// With merging on, the revision the export recorded for this uuid is kept
						// as local_peer_revision; -1 means there is none.
						if (rootObjectEntry.revisions != null && channel.getMergeEnabled())
						{
							Integer peer_node_revision = (Integer)rootObjectEntry.revisions.get(record.uuid);
							if (peer_node_revision != null)
							{
								local_peer_revision = peer_node_revision;
							}
						}
						//found element in this parent
						sub = children.get(Integer.valueOf(elementId));
						// Found under this parent: the child is reused and removed from the
						// deletion candidates.
						if (sub != null)
						{
							children.remove(Integer.valueOf(sub.getID()));
							if (LOG.isTraceEnabled())
							{
								LOG.trace(STRINGS[20] + sub.getID());
							}
						}
						else
						{
							// Found elsewhere in the solution: without a peer revision it is moved
							// under this parent; with one, a local-wins setting skips the record
							// and its children entirely, otherwise it is moved and overwritten.
							sub = repository.loadPersist(solution, elementId, (ISupportChilds)persist);
							if (sub != null)
							{
								if (LOG.isTraceEnabled())
								{
									LOG.trace(STRINGS[15] + sub.getID());
								}
								if (local_peer_revision == -1)
								{
									((ISupportChilds)persist).addChild(sub);
									LOG.trace(STRINGS[17]);
								}
								else if (channel.getUseLocalOnMergeConflict())
								{
									LOG.trace(STRINGS[27]);
									continue;
								}
								else
								{
									((ISupportChilds)persist).addChild(sub);
									LOG.trace(STRINGS[25]);
									overwrite = true;
								}
							}
							else
							{
								// The uuid has an element id but nothing could be loaded, so a new
								// persist is created under that same id.
								create = true;
								LOG.trace(STRINGS[11]);
							}
						}
					}
					else
					{
						elementId = (int)repository.nextSequenceValue(13);
						create = true;
					}
				}

				// A newly created persist is always filled from the record.
				if (create)//create/use new element 
				{
					sub = persist.getRootObject().getChangeHandler().createNewObject((ISupportChilds)persist, objectType, elementId, id);
					((ISupportChilds)persist).addChild(sub);
					overwrite = true;
					if (LOG.isTraceEnabled()) LOG.trace(STRINGS[4] + sub.getID());
				}

				// For an existing child with merging on, the record wins when the local revision
				// still equals the exported one or local changes do not win; example: exported 5,
				// local 5 overwrites, while local 7 with local-wins keeps the local copy. Without
				// merging, children of a persist that has a parent are always overwritten, others
				// only when overwriting is enabled.
				if (!overwrite)
				{
					if (channel.getMergeEnabled())
					{
						if (sub.getRevisionNumber() == local_peer_revision || !channel.getUseLocalOnMergeConflict())
						{
							overwrite = true;
						}
					}
					else if (persist.getParent() != null || channel.getOverwriteEnabled())
					{
						overwrite = true;
					}
				}

				if (overwrite)
				{
					if (LOG.isTraceEnabled())
					{
						LOG.trace(STRINGS[3] + id + "");
					}

					// Only properties defined for the persist's type are read; a value whose
					// element belongs to another object type than the record aborts with 226.
					for (Iterator it = contentSpec.getPropertiesForObjectType(sub.getTypeID()); it.hasNext();)
					{
						ContentSpec.Element element = (ContentSpec.Element)it.next();
						int contentId = element.getContentID();
						int type = element.getTypeID();
						int objectSpecID = element.getObjectTypeID();

						ContentValue content = (ContentValue)record.valuesById.get(Integer.valueOf(contentId));
						if (content == null) continue;

						String exceptionText = (String)content.value;
						if (objectSpecID != objectType)
						{
							throw new RepositoryException(226);
						}
						// Blank values take the element's default when the export's repository
						// version is 24 or higher or the content id is 249 or higher; otherwise a
						// blank is normalized by converting it to an object and back, except for
						// uuid references (type 13).
						if (exceptionText == null || exceptionText.trim().length() == 0)//for older version import compatibility
						{
							//get default value 
							if (getVersionInfo().getRepositoryVersion() >= 24 || contentId >= 249)
							{
								exceptionText = element.getDefaultTextualClassValue();
							}
							else if (type != 13)
							{
								exceptionText = repository.convertObjectToArgumentString(type, //
									repository.convertArgumentStringToObject(type, exceptionText));
							}
						}

						//re mapping names of renamed elements (servers, styles, solutions)
						Map remap = (Map)context.nameRemaps.get(Integer.valueOf(type));
						// The rename map is chosen by the property's type id, so a type-8 property
						// gets server renames, type 10 style renames and type 43 root object
						// renames.
						if (remap != null)
						{
							if (LOG.isTraceEnabled())
							{
								LOG.trace(STRINGS[18] + type + STRINGS[19] + exceptionText + STRINGS[26] + contentId);
							}
							String renamed = (String)remap.get(exceptionText);
							if (renamed != null)
							{
								exceptionText = renamed;
								if (LOG.isTraceEnabled())
								{
									LOG.trace(STRINGS[9] + renamed);
								}
							}
							else
							{
								LOG.trace(STRINGS[14]);
							}
						}


						//uuid references are stored as pending and resolved after the import
						if (type == 13)
						{
							// A uuid (a '-' after the first character) is mapped through uuidMap
							// in fresh-uuid mode, else parsed after dropping any prefix up to ':';
							// the property gets -100 and a pending reference records which persist
							// and content id to fill later.
							if (exceptionText != null && exceptionText.indexOf('-') > 0)
							{
								UUID uuid = null;

								if (context.useUuidMap)
								{
									uuid = context.uuidMap.get(exceptionText);
								}

								if (uuid == null)
								{
									int xml_separator_pos = exceptionText.indexOf(':');
									if (xml_separator_pos > 0)
									{
										exceptionText = exceptionText.substring(xml_separator_pos + 1);
									}
									uuid = UUID.fromString(exceptionText);
								}
								exceptionText = String.valueOf(-100);

								context.pendingReferences.add(sub.getID(), sub.getRevisionNumber(), contentId, uuid);
							}
						}
						else if (type == 2)//media uuids get remapped to their blob id
						{
							// Media properties hold the media uuid in the export; it becomes the
							// blob id stored by importFileBlobs when one exists, otherwise the
							// text stays.
							if (exceptionText != null)
							{
								Integer mediaId = context.mediaBlobIds.get(exceptionText);
								if (mediaId != null)
								{
									exceptionText = mediaId.toString();
								}
							}
						}
						else if ((contentId == 157 || contentId == 200 || contentId == 98 || contentId == 132) && exceptionText != null &&
							exceptionText.indexOf('-') > 0)
						{
							//replace the uuid by property 142 of the imported record with that uuid
							int xml_separator_pos = exceptionText.indexOf(':');
							// Searches the top-level records of every root entry for an
							// object-type-22 record with this uuid and takes its property 142; the
							// first match ends the search, and with no match the uuid text is
							// kept.
							if (xml_separator_pos > 0)
							{
								exceptionText = exceptionText.substring(xml_separator_pos + 1);
							}
							Iterator<RootObjectEntry> rootObjects = context.rootEntries.values().iterator();
							searchRoots : while (rootObjects.hasNext())
							{
								RootObjectEntry otherRoot = rootObjects.next();
								List<ContentRecord> records = otherRoot.imported.solution.persistRecords;
								if (records == null) continue;
								Iterator<ContentRecord> recIT = records.iterator();
								while (recIT.hasNext())
								{
									ContentRecord cr = recIT.next();
									if (cr.objectType == 22 && cr.uuid.equals(exceptionText))
									{
										ContentValue cv = cr.valuesById.get(Integer.valueOf(142));
										if (cv != null)
										{
											exceptionText = cv.value;
										}
										break searchRoots;
									}
								}
							}
						}


						String propertyName = element.getName();
						Object value = repository.convertArgumentStringToObject(type, exceptionText);
						if (LOG.isTraceEnabled())
						{
							LOG.trace(STRINGS[10] + contentId + STRINGS[24] + propertyName + STRINGS[8] + sub.getClass().toString() + STRINGS[23] + value);
						}

						// One particular property name goes through updateName with the
						// nameValidator field when the persist supports it; every other property
						// is set by name with setProperty.
						if (STRINGS[7].equals(propertyName) && sub instanceof ISupportUpdateableName)
						{
							((ISupportUpdateableName)sub).updateName(nameValidator, (String)value);
						}
						else
						{
							((AbstractBase)sub).setProperty(propertyName, value);
						}
					}
					//fixup after import
					if (getVersionInfo().repositoryVersion <= 18)
					{
						// Exports from repository version 18 or lower get media options
						// recomputed: 1 when the component has an on-action method id above 0,
						// else 12.
						if (sub instanceof GraphicalComponent)
						{
							GraphicalComponent c = (GraphicalComponent)sub;
							if (c.getOnActionMethodID() > 0)
							{
								c.setMediaOptions(1);
							}
							else
							{
								c.setMediaOptions(12);
							}
						}
					}
				}
				else
				{
					if (LOG.isTraceEnabled())
					{
						LOG.trace(STRINGS[13] + id + "");
					}
				}
				// The recursion runs for reused as well as overwritten persists, so their children
				// are merged even when their own properties were kept; only the local-wins skip
				// above bypasses it.
				importPersists(sub, record.children, context, rootObjectEntry);
			}
		}
		//children not present in the import
		for (IPersist child : children.values())
		{
			boolean delete = false;
			// Leftover children follow the same rules as overwriting: with merging, deleted when
			// unchanged since the export or when local changes do not win; without merging,
			// deleted under a persist that has a parent, elsewhere only when deletion is enabled.
			if (channel.getMergeEnabled())
			{
				int local_peer_revision = -1;
				if (rootObjectEntry.revisions != null)
				{
					Integer peer_node_revision = (Integer)rootObjectEntry.revisions.get(child.getUUID().toString());
					if (peer_node_revision != null)
					{
						local_peer_revision = peer_node_revision;
					}
				}
				if (child.getRevisionNumber() == local_peer_revision || !channel.getUseLocalOnMergeConflict())
				{
					delete = true;
				}
			}
			else if (persist.getParent() != null || channel.getDeleteEnabled())
			{
				delete = true;
			}

			if (delete)
			{
				((IDeveloperRepository)child.getRootObject().getRepository()).deleteObject(child);
			}
		}
		// Progress is reported once per call, so once for each persist whose children were merged.
		channel.notifyWorkDone(-1);
	}

	/**
	 * Stores, for every other repository listed in the export, the mapping from that repository's
	 * element uuid to a local id together with this entry's element id; the importing repository's
	 * own list is skipped. Each mapping is inserted or updated depending on whether the lookup
	 * query finds it, and the statement must affect exactly one row, otherwise the import aborts.
	 */
	protected void updateUuidMappings(ImportContext context, RootObjectEntry rootObjectEntry) throws RepositoryException, SQLException
	{
		// Nothing is stored when uuids were replaced; importRootObjects does not call it in that
		// mode either.
		if (context.useUuidMap)
		{
			channel.info(STRINGS[58], 0);
			return;
		}

		channel.info(STRINGS[55], 0);

		String importingRepositoryUuid = (repository.getRepositoryUUID()).toString();
		for (Iterator entries = rootObjectEntry.imported.elements.elementUuids.entrySet().iterator(); entries.hasNext();)
		{
			Map.Entry entry = (Map.Entry)entries.next();
			String repositoryUuid = (String)entry.getKey();
			Map uuids = (Map)entry.getValue();

			if (importingRepositoryUuid.equals(repositoryUuid))
			{
				continue;//no need to update own repository
			}

			int count = 0;
			for (Iterator it = uuids.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry current = (Map.Entry)it.next();
				String uuid = (String)current.getKey();
				int local_id = ((Integer)current.getValue()).intValue();

				PreparedStatement ps1 = null;
				ResultSet resultset = null;
				// Statements and result sets are closed as soon as they are used and nulled, so
				// the finally block only closes what an exception left open.
				try
				{
					ps1 = transaction.prepareStatement(STRINGS[54]);
					ps1.setString(1, repositoryUuid);
					ps1.setString(2, uuid);
					resultset = ps1.executeQuery();
					boolean exists = resultset.next();
					resultset.close();
					resultset = null;
					ps1.close();
					ps1 = null;

					int updatecount;

					if (!exists)
					{
						ps1 = transaction.prepareStatement(STRINGS[53]);
						ps1.setString(1, repositoryUuid);
						ps1.setString(2, uuid);
						ps1.setInt(3, local_id);
						ps1.setInt(4, rootObjectEntry.elementId);
						updatecount = ps1.executeUpdate();
						ps1.close();
						ps1 = null;
					}
					else
					{
						ps1 = transaction.prepareStatement(STRINGS[57]);
						ps1.setInt(1, local_id);
						ps1.setInt(2, rootObjectEntry.elementId);
						ps1.setString(3, repositoryUuid);
						ps1.setString(4, uuid);
						updatecount = ps1.executeUpdate();
					}
					// exactly one row must be affected
					if (updatecount != 1)
					{
						throw new RepositoryException(STRINGS[56]);
					}
				}
				finally
				{
					Utils.closeResultSet(resultset);
					Utils.closeStatement(ps1);
				}

				//display each 256 records
				count = (count + 1) & 0xFF;
				// count wraps to 0 after every 256 mappings (255 + 1 masked with 0xFF gives 0),
				// which reports progress; the counter restarts for each repository.
				if (count == 0) channel.notifyWorkDone(-1);
			}
		}
	}

	/**
	 * Writes the exported groups and their element entries into repository tables through the
	 * import transaction. Each group is looked up by name; an existing group is kept or
	 * overwritten as the channel decides, and a new one gets an id from a repository sequence. A
	 * link to this solution is then inserted, followed by one row per resolvable element, found by
	 * server.table.column path or by element uuid.
	 */
	protected void importGroups(ImportContext context, RootObjectEntry rootObjectEntry) throws RemoteException, RepositoryException, SQLException
	{
		PreparedStatement ps = null;
		ResultSet resultset = null;
		try
		{
			for (GroupDefinition group : rootObjectEntry.imported.groups)
			{
				boolean create = false;
				int groupID = -1;

				// create starts false, so the name lookup always runs; groupID stays -1 when no
				// group has the name.
				if (!create)//get group id of group name
				{
					ps = transaction.prepareStatement(STRINGS[175]);

					ps.setString(1, group.name);
					resultset = ps.executeQuery();
					if (resultset.next())
					{
						groupID = resultset.getInt(1);
					}
					resultset.close();
					resultset = null;
					ps.close();
					ps = null;
				}

				// For an existing group with no element entries and original uuids kept, a count
				// of 0 from this query sets create, and create skips all writing for the group
				// below.
				if (!create && groupID > 0 && !context.useUuidMap && group.elements.size() == 0)
				{
					ps = transaction.prepareStatement(STRINGS[173]);
					ps.setInt(1, groupID);
					ps.setInt(2, rootObjectEntry.elementId);
					resultset = ps.executeQuery();
					if (resultset.next())
					{
						create = resultset.getInt(1) == 0;
					}
					resultset.close();
					resultset = null;
					ps.close();
					ps = null;
				}

				if (!create)
				{
					boolean replace_group = false;
					// Only an existing group raises the question: 1 keeps it as it is, 3 writes
					// its solution link and element rows again, anything else fails with error 1.
					if (groupID > 0)
					{
						int result = channel.askGroupAlreadyExistsAction(group.name);
						switch (result)
						{
							case 1 : //keep old one
								break;
							case 3 : //overwrite
								replace_group = true;
								break;
							default :
								LOG.error(STRINGS[44] + result);
								throw new RepositoryException(1);
						}
					}

					if (groupID < 0 || replace_group)
					{
						DatabaseServer dbs = (DatabaseServer)repository.getServer(STRINGS[81]);

						if (groupID < 0)
						{
							//create group entry.
							Table table = dbs.getRepositoryTable(STRINGS[172]);
							Column c = table.getColumn(STRINGS[178]);
							// The new group id comes from the sequence of a column in a repository
							// table, not from sequence 13 used for elements.
							groupID = ((Number)repository.getSequenceProvider().getNextSequence(c, true)).intValue();

							ps = transaction.prepareStatement(STRINGS[176]);
							ps.setInt(1, groupID);
							ps.setString(2, group.name);
							ps.setString(3, group.description);
							ps.executeUpdate();
							ps.close();
							ps = null;
						}

						int solutionID = rootObjectEntry.elementId;

						ps = transaction.prepareStatement(STRINGS[174]);
						ps.setInt(1, solutionID);
						ps.setInt(2, groupID);
						ps.executeUpdate();
						ps.close();
						ps = null;

						Column c = dbs.getRepositoryTable(STRINGS[170]).getColumn(STRINGS[171]);

						for (SequenceDefinition sud : group.elements)
						{
							int eid = -1;
							String uuid = sud.name;
							int index = uuid.indexOf('.');
							// A dotted name is server.table.column, with the server renamed
							// through key 8; example: s.t.c resolves to the column info id of
							// column c in table t on server s or its new name. A name with only
							// one dot aborts with an error.
							if (index > 0)//CASE serverName.tableName.columnName
							{
								String serverName = uuid.substring(0, index);
								Integer key = Integer.valueOf(8);
								Map remap = (Map)context.nameRemaps.get(key);
								if (remap != null)
								{
									String droplockserver = (String)remap.get(serverName);
									if (droplockserver != null) serverName = droplockserver;
								}
								String tableAndColum = uuid.substring(index + 1);
								index = tableAndColum.indexOf('.');
								if (index > 0)
								{
									String tableName = tableAndColum.substring(0, index);
									String columnName = tableAndColum.substring(index + 1);
									DatabaseServer dserver = (DatabaseServer)repository.getServer(serverName);
									if (dserver != null)
									{
										Table table = dserver.getTable(tableName);
										if (table != null)
										{
											Column column = table.getColumn(columnName);
											if (column != null)
											{
												eid = column.getColumnInfo().getID();
											}
										}
									}
								}
								else throw new RepositoryException(STRINGS[177]);
							}
							else //CASE element uuid
							{
								UUID uuidAsUUID;
								if (context.useUuidMap)
								{
									uuidAsUUID = context.uuidMap.get(sud.name);
									if (uuidAsUUID == null)
									{
										throw new RepositoryException(226);
									}
								}
								else
								{
									uuidAsUUID = UUID.fromString(sud.name);
								}
								eid = repository.getElementIdForUUID(uuidAsUUID);
							}

							// Elements that cannot be resolved (id 0 or less) are left out without
							// notice; a negative sort order or precision is stored as SQL NULL.
							if (eid > 0)
							{
								Number nextval = (Number)repository.getSequenceProvider().getNextSequence(c, true);
								ps = transaction.prepareStatement(STRINGS[169]);
								ps.setInt(1, nextval.intValue());
								ps.setInt(2, groupID);
								ps.setInt(3, eid);

								if (sud.sortOrder >= 0) ps.setInt(4, sud.sortOrder);
								else ps.setNull(4, Types.INTEGER);

								if (sud.precision >= 0) ps.setInt(5, sud.precision);
								else ps.setNull(5, Types.INTEGER);

								ps.setInt(6, solutionID);

								ps.executeUpdate();
								ps.close();
								ps = null;
							}
						}
					}
				}

				channel.notifyWorkDone(-1);
			}
		}
		finally
		{
			Utils.closeResultSet(resultset);
			Utils.closeStatement(ps);
		}
	}

	/**
	 * Creates the exported users through a SecurityAccessServer on the data server and adds them
	 * to their groups, after the import transaction has been committed. Policy 0 skips users, 2
	 * deletes and recreates users that exist, and other values keep existing users and only add
	 * group memberships. Every Throwable is caught, reported and logged, so user problems never
	 * fail the import.
	 */
	private void importUsers(Set users)
	{
		try
		{
			if (dataServer != null && clientId != null)
			{
				int policy = channel.askUserImportPolicy();
				if (policy == 0)
				{
					channel.info(STRINGS[146], 1);
					return;
				}

				boolean addUsersToAdministratorGroup = channel.getAddUsersToAdministratorGroup();

				// Caches group ids by name across users; unknown groups are not cached, so they
				// are looked up again for each user naming them.
				HashMap groupToId = new HashMap();
				SecurityAccessServer security = new SecurityAccessServer(dataServer);
				for (Iterator it = users.iterator(); it.hasNext();)
				{
					UserDefinition userDef = (UserDefinition)it.next();
					int userId = security.getUserIdByUserName(clientId, userDef.name);
					if (userId != -1 && policy == 2)
					{
						security.deleteUser(clientId, userId);
						userId = -1;
					}
					if (userId == -1)
					{
						userId = security.createUser(clientId, userDef.name, userDef.password, null);
						if (userId == -1)
						{
							channel.info(STRINGS[152] + userDef.name + STRINGS[79], 3);
							continue;
						}
					}

					for (Iterator iterator = userDef.groups.iterator(); iterator.hasNext();)
					{
						String groupName = (String)iterator.next();
						Integer groupId = (Integer)groupToId.get(groupName);
						if (groupId == null)
						{
							groupId = new Integer(security.getGroupId(clientId, groupName));
							if (groupId.intValue() == -1)
							{
								channel.info(STRINGS[150] + groupName + STRINGS[147] + userDef.name + STRINGS[149], 3);
								continue;
							}
							groupToId.put(groupName, groupId);
						}
						// Membership in this group is granted only when the channel allows adding
						// users to it; the check runs after the group id lookup.
						if (STRINGS[143].equals(groupName) && !addUsersToAdministratorGroup)
						{
							channel.info(STRINGS[144] + userDef.name + STRINGS[148] + STRINGS[143] + STRINGS[79], 1);
							continue;
						}
						security.addUserToGroup(clientId, userId, groupId);
					}
					channel.notifyWorkDone(-1);
				}
			}
			else
			{
				channel.info(STRINGS[151], 2);
			}
		}
		catch (Throwable t)
		{
			channel.info(STRINGS[145] + t, 3);
			LOG.error("", t); //$NON-NLS-1$
		}
	}

	/**
	 * Loads sample rows into empty tables from serialized entries under two jar prefixes, after
	 * asking the channel; answer 2 proceeds, anything else skips all files. Each entry's name
	 * yields a server and a table, with the server renamed through key 8, and tables that are
	 * missing, on unknown servers, or already hold rows are left alone. Errors are reported and
	 * logged, never thrown.
	 */
	private void importSampleData(JarFile jar, ImportContext context, IXMLImportUserChannel imp)
	{
		try
		{
			if (dataServer != null && clientId != null)
			{
				IDataServer ds = dataServer;
				// overwriteAll starts false, so the question is asked whenever matching entries
				// exist.
				boolean overwriteAll = false;
				imp.info(STRINGS[68], 0);

				List fileEntries = new ArrayList();
				Enumeration entries = jar.entries();
				while (entries.hasMoreElements())
				{
					JarEntry entry = (JarEntry)entries.nextElement();
					if ((entry.getName().startsWith(STRINGS[72]) || entry.getName().startsWith(STRINGS[63])) && !entry.isDirectory())
					{
						fileEntries.add(entry);
					}
				}

				if (fileEntries.size() > 0)
				{
					if (!overwriteAll)
					{
						int policy = imp.askImportSampleData();
						if (policy == 2)
						{
							overwriteAll = true;
						}
						else
						{
							imp.info(STRINGS[62], 1);
							return;
						}
					}
					for (Iterator it = fileEntries.iterator(); it.hasNext();)
					{
						JarEntry entry = (JarEntry)it.next();
						String name = entry.getName();

						// Name derivation: strip the prefix, for the second prefix join the parts
						// around the first '/', strip the file suffix, then split at the first '.'
						// into server and table; example: srv.orders gives server srv and table
						// orders.
						if (name.startsWith(STRINGS[63]))
						{
							name = name.substring(STRINGS[63].length());
						}
						else if (name.startsWith(STRINGS[72]))
						{
							name = name.substring(STRINGS[72].length());
							int idx = name.indexOf('/');
							name = name.substring(0, idx) + "" + name.substring(idx + 1);
						}
						else
						{
							continue;
						}

						if (name.endsWith(STRINGS[69]))
						{
							name = name.substring(0, name.length() - STRINGS[69].length());
						}

						int idx = name.indexOf('.');
						String servername = name.substring(0, idx);
						String tablename = name.substring(idx + 1);

						Integer key = Integer.valueOf(8);
						Map remap = (Map)context.nameRemaps.get(key);
						if (remap != null)
						{
							if (remap.containsKey(servername))
							{
								servername = (String)remap.get(servername);
							}
						}

						DatabaseServer db_server = (DatabaseServer)repository.getServer(servername);
						if (db_server == null)
						{
							continue;
						}

						Table table = (Table)db_server.getTable(tablename);
						if (table == null)
						{
							continue;
						}

						// Counts rows with an aggregate select; only a count of 0 lets sample data
						// in, so tables that already hold data are not touched.
						String sqlStr = db_server.getSQLQuerySet(SQLGenerator.createAggregateSelect(0, table, ""), null, 0, -1, false).getSelect().getSql();

						Object[] result = ds.performCustomQuery(clientId, table.getServerName(), table.getName(), null, new QueryCustomSelect(sqlStr), null, 0, 10000).getRow(0);
						Number tablerows = (Number)result[0];

						if (tablerows.intValue() == 0)
						{
							InputStream is = jar.getInputStream(entry);
							ObjectInputStream ois = new ObjectInputStream(is);
							// The filter allows only classes from java.lang, java.math, java.sql
							// and java.util and the UUID class, and rejects every other class.
							ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.math.*;java.sql.*;java.util.*;com.pritalia.j2db.util.UUID;!*"));
							// Stream layout: one leading object that is skipped, the row count, an
							// ignored int, the column names, then one Object[] per row.
							ois.readObject();
							int totalrows = ois.readInt();
							ois.readInt();
							String[] cnames = (String[])ois.readObject();

							// Capacity 51 because the first batch is flushed at i == 50, when rows
							// 0 to 50 are in the list; later batches hold 50 rows, so 120 rows go
							// in as 51, 50 and a final 19.
							List data = new ArrayList(totalrows > 50 ? 51 : totalrows);

							if (totalrows > 0)
							{
								String txID = null;
								boolean success = false;
								try
								{
									txID = dataServer.startTransaction(clientId, db_server.getName());
									for (int i = 0; i < totalrows; i++)
									{
										Object[] row = (Object[])ois.readObject();
										data.add(row);

										if (i % 50 == 0 && i != 0)
										{
											BufferedDataSet dse = new BufferedDataSet(cnames, data);
											((IDataServerInternal)ds).doInserts(clientId, txID, table, dse, null);
											data.clear();
										}
									}
									BufferedDataSet dse = new BufferedDataSet(cnames, data);
									((IDataServerInternal)ds).doInserts(clientId, txID, table, dse, null);
									// success is true only when ending the transaction with commit
									// reports success; otherwise the finally block ends it with
									// rollback, also after a failed insert.
									success = dataServer.endTransactions(clientId, new String[] { txID }, true);
								}
								catch (Exception e)
								{
									// An insert failure is reported at level 2 and the loop goes
									// on with the next file.
									imp.info(STRINGS[61] + table.getName() + STRINGS[66] + e, 2);
									LOG.error("", e);
								}
								finally
								{
									if (!success)
									{
										dataServer.endTransactions(clientId, new String[] { txID }, false);
									}
								}
								//sync all column sequence types with db
								db_server.syncColumnSequencesWithDB(table);
								imp.info(STRINGS[73] + table.getName(), 0);
							}
							else
							{
								imp.info(STRINGS[64] + table.getName(), 0);
							}
							ois.close();
						}
						else
						{
							imp.info(STRINGS[65] + table.getName() + STRINGS[71], 1);
						}
					}
				}
				imp.info(STRINGS[67], 0);
			}
			else
			{
				imp.info(STRINGS[70], 2);
			}
		}
		catch (Throwable t)
		{
			imp.info(STRINGS[60] + t, 3);
			LOG.error("", t);
		}
	}

	/**
	 * Loads i18n rows from serialized entries: one fixed entry if present, otherwise every entry
	 * under a prefix, once the channel agrees with answer 2. Each entry names its server and
	 * table; a missing table is created with a key column and three text columns and synced before
	 * rows are written. All rows of an entry are read into memory and passed to doI18NUpdates in
	 * one data server transaction, honoring the channel's insert-new-keys-only setting.
	 */
	private void importI18nData(JarFile jar, ImportContext context, IXMLImportUserChannel imp)
	{
		try
		{
			if (dataServer == null || clientId == null)
			{
				imp.info(STRINGS[43], 2);
				return;
			}
			IDataServer ds = dataServer;
			List fileEntries = new ArrayList();
			JarEntry singleFile = jar.getJarEntry(STRINGS[28]);
			if (singleFile != null)
			{
				fileEntries.add(singleFile);
			}
			else
			{
				Enumeration entries = jar.entries();
				while (entries.hasMoreElements())
				{
					JarEntry entry = (JarEntry)entries.nextElement();
					if (entry.getName().startsWith(STRINGS[32]) && !entry.isDirectory())
					{
						fileEntries.add(entry);
					}
				}
			}

			if (fileEntries.size() > 0)
			{
				if (imp.askImportI18NPolicy() != 2)
				{
					imp.info(STRINGS[38], 1);
					return;
				}

				imp.info(STRINGS[35], 0);
				for (Iterator it = fileEntries.iterator(); it.hasNext();)
				{
					JarEntry entry = (JarEntry)it.next();
					InputStream is = jar.getInputStream(entry);
					ObjectInputStream ois = new ObjectInputStream(is);
					ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.math.*;java.sql.*;java.util.*;com.pritalia.j2db.util.UUID;!*"));
					String servername = (String)ois.readObject();
					// Table names are lowercased before lookup and creation.
					String tablename = ((String)ois.readObject()).toLowerCase();

					Integer key = Integer.valueOf(8);
					Map remap = (Map)context.nameRemaps.get(key);
					if (remap != null)
					{
						if (remap.containsKey(servername))
						{
							servername = (String)remap.get(servername);
						}
					}

					DatabaseServer db_server = (DatabaseServer)repository.getServer(servername);

					// An unknown server is reported at level 3 and ends the whole i18n import,
					// skipping any remaining entries.
					if (db_server == null)
					{
						imp.info(STRINGS[39] + tablename + STRINGS[29] + servername + STRINGS[37], 3);
						return;
					}

					Table table = (Table)db_server.getTable(tablename);
					if (table == null)
					{
						IValidateName nameValidator = DummyValidator.INSTANCE;
						table = db_server.createNewTable(nameValidator, tablename, false);
						// The columns use java.sql.Types codes 4 (INTEGER) and 12 (VARCHAR) with
						// lengths 150, 5 and 2000; the key column's name is the table name plus a
						// suffix.
						table.createNewColumn(nameValidator, tablename + STRINGS[42], 4, 0, false, true);
						table.createNewColumn(nameValidator, STRINGS[41], 12, 150, false);
						table.createNewColumn(nameValidator, STRINGS[34], 12, 5, true);
						table.createNewColumn(nameValidator, STRINGS[40], 12, 2000, true);
						db_server.syncTableObjWithDB(table, false, false, null);
					}

					// After the two names the stream holds the row count, an ignored int and the
					// column names, then the rows.
					int totalrows = ois.readInt();
					ois.readInt();
					String[] cnames = (String[])ois.readObject();

					List data = new ArrayList();

					if (totalrows > 0)
					{
						for (int i = 0; i < totalrows; i++)
						{
							Object[] row = (Object[])ois.readObject();
							data.add(row);
						}
						BufferedDataSet dse = new BufferedDataSet(cnames, data);

						String txID = null;
						boolean success = false;
						try
						{
							txID = dataServer.startTransaction(clientId, db_server.getName());
							((IDataServerInternal)ds).doI18NUpdates(clientId, txID, table, dse, imp.getInsertNewI18NKeysOnly());
							success = dataServer.endTransactions(clientId, new String[] { txID }, true);
						}
						finally
						{
							// Without a successful commit the transaction is ended with rollback,
							// and the exception still propagates to the outer catch.
							if (!success)
							{
								dataServer.endTransactions(clientId, new String[] { txID }, false);
							}
						}
						// sync all column sequence types with db
						db_server.syncColumnSequencesWithDB(table);
						imp.info(STRINGS[31] + table.getName(), 0);
					}
					else
					{
						imp.info(STRINGS[33] + table.getName(), 0);
					}
					ois.close();
				}
			}
			imp.info(STRINGS[36], 0);
		}
		catch (Throwable t)
		{
			imp.info(STRINGS[30] + t, 3);
			LOG.error("", t);
		}
	}

	/**
	 * For each root object of type 10, the type importStyles creates Style objects with, makes the
	 * latest release active when it is not already; other types are ignored and a null array does
	 * nothing.
	 */
	public void updateActiveReleases(IRootObject[] rootObjects) throws RepositoryException
	{
		if (rootObjects != null)
		{
			for (IRootObject object : rootObjects)
			{
				if (object.getTypeID() == 10)
				{
					RootObjectMetaData metaData = object.getRootObjectMetaData();
					if (metaData.getActiveRelease() != metaData.getLatestRelease())
					{
						repository.setRootObjectActiveRelease(metaData.getRootObjectId(), metaData.getLatestRelease());
					}
				}
			}
		}
	}

	// first step of decoding a string constant
	private static char[] unmask(String s)
	{
		// Arrays of two or more characters are returned unchanged; a single character is XORed
		// with 0x6e.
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
		chars[0] ^= 0x6e;
		return chars;
	}

	// second step of decoding a string constant
	private static String decode(char[] chars)
	{
		// XORs each character with a key that cycles through five values by position (i % 5), e.g.
		// position 6 uses the key for remainder 1, which is 52; the result is interned so equal
		// constants share one String instance.
		int i = 0;
		do
		{
			int mask;
			switch (i % 5)
			{
				case 0 :
					mask = 122;
					break;
				case 1 :
					mask = 52;
					break;
				case 2 :
					mask = 75;
					break;
				case 3 :
					mask = 38;
					break;
				default :
					mask = 110;
					break;
			}
			chars[i] = (char)(chars[i] ^ mask);
			i++;
		}
		while (i < chars.length);
		return new String(chars).intern();
	}
}

/*
 * Imports solutions and their modules from an export jar into the application server repository,
 * together with styles, media, column mappings, security groups, sample data, i18n data and users.
 * importRootObjects drives everything inside one repository transaction: it parses every listed
 * solution, resolves ids and names for all entries, and then imports column mappings, styles,
 * security groups and blobs for each entry. While reading, it records a digest of every jar entry
 * it touches in one sorted map. A signature built from those digests is checked against the jar
 * before solution contents, media and group members are applied. Sample data and i18n data follow,
 * then the commit, then users. The helper methods share state through the ImportContext2 and
 * ImportEntry objects passed to them and through the sqlTransaction field, which is set only while
 * importRootObjects runs.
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
import com.pritalia.j2db.server.columninfo.ApplicationServerRepository;
import com.pritalia.j2db.server.columninfo.DatabaseServer;
import com.pritalia.j2db.server.repository.ServerChangeHandler;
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
 * Takes versionInfo, dataServer, clientId and userChannel from ImportFlags. Every message text,
 * SQL statement and jar entry name it uses comes from the strings table built in the static
 * initializer.
 */
class SolutionJarImporter extends ImportFlags
{
	/**
	 * Assigned in the static initializer once the strings table exists, because its logger name is
	 * decoded the same way.
	 */
	private static final Logger log;

	/**
	 * Repository that all lookups, sequence allocations, root object loads and updates go through.
	 * The constructor sets it and refuses null, so the import methods never test it.
	 */
	protected ApplicationServerRepository repository;

	/**
	 * Used by importChildren when a property is set through updateName. importColumnMappings and
	 * importI18nData declare a local of the same name instead.
	 */
	protected IValidateName nameValidator = DummyValidator.INSTANCE;

	/**
	 * Property metadata taken from the repository, used to map content ids to property names,
	 * value types and object types for styles and child objects.
	 */
	protected ContentSpec contentSpec;
	/**
	 * Repository transaction that is open only while importRootObjects runs. Its finally block
	 * closes it and sets this field back to null, so the protected import steps that use it work
	 * only when called from inside that method.
	 */
	protected TransactionConnection sqlTransaction;

	/**
	 * A null repository fails at once with IllegalArgumentException, before contentSpec is read
	 * from it.
	 */
	protected SolutionJarImporter(VersionInfo versionInfo, ApplicationServerRepository r, IDataServer ds, String clientID, IXMLImportUserChannel uc)
		throws RepositoryException
	{
		super(versionInfo, ds, clientID, uc);

		if (r == null)
		{
			throw new IllegalArgumentException(strings[118]);
		}
		repository = r;

		contentSpec = r.getContentSpec();
	}

	/**
	 * Returns the main solution first, then the imported modules, then the imported styles, or
	 * null when nothing was imported. preserveUuids is stored as context.useUuids; when it is
	 * true, every object gets a new random UUID and a new element id instead of matching existing
	 * ones. Any exception rolls back the transaction and every touched solution's change handler,
	 * and is rethrown wrapped in a RepositoryException.
	 */
	public IRootObject[] importRootObjects(JarFile jar, boolean preserveUuids) throws RepositoryException
	{
		ImportContext2 context = new ImportContext2();

		try
		{
			repository.getRootObjectMetaDatasForType(43);
			// Every repository write made by the steps below goes through this transaction.
			// importColumnMappings registers the tables it touches with the ImportListener
			// attached here.
			sqlTransaction = repository.openTransaction();
			sqlTransaction.startTransaction();
			sqlTransaction.setTransactable(new ImportListener());

			// Maps jar entry names to the digests of their bytes. A TreeMap keeps the names
			// sorted, so the signature computed later does not depend on the order in which
			// entries are read. The map starts with the version info digest under its own key.
			TreeMap blobMap = new TreeMap();
			blobMap.put(strings[20], getVersionInfo().getDigest());

			List<String> solutionNames = new ArrayList<String>();
			// This optional entry lists one module name per line. It is digested like every other
			// entry that is read, so it takes part in the signature.
			JarEntry je = jar.getJarEntry(strings[24]);
			if (je != null)
			{
				InputStream in = jar.getInputStream(je);
				MessageDigest digest = MessageDigest.getInstance(strings[4]);
				DigestInputStream digestIn = new DigestInputStream(in, digest);
				BufferedReader br = new BufferedReader(new InputStreamReader(digestIn));
				String line;
				solutionNames = new ArrayList<String>();
				while ((line = br.readLine()) != null)
				{
					solutionNames.add(line);
				}
				br.close();
				blobMap.put(strings[24], digest.digest());
			}

			// The main solution's name is always added last, so entries2 holds it even when the
			// jar has no module list. Its files use the bare base name, while module files use the
			// base name, a separator and the module name.
			solutionNames.add(strings[17]);
			context.useUuids = preserveUuids;
			for (String sname : solutionNames)
			{
				ImportEntry entry = new ImportEntry();
				String baseFileName = strings[25];
				if (!strings[17].equals(sname))
				{
					// For a module named m the base name becomes strings[25] + strings[19] + m.
					// The same rule is repeated as prefix in the third loop below.
					baseFileName += strings[19] + sname + ""; //$NON-NLS-1$
				}

				EntryData entryData = new EntryData();
				// Each parser reads its part of the jar for this base name and adds the digests of
				// the entries it reads to blobMap.
				entryData.sequences = new SequenceParser().parse(jar, baseFileName, blobMap);
				entryData.solutionDescriptor = new SolutionParser().parse(jar, baseFileName, blobMap);
				entryData.tables = new JarDescriptorParser().readDescriptor(jar, baseFileName, blobMap);
				entryData.groups = new GroupParser().parse(jar, baseFileName, blobMap);
				entryData.media = new MediaParser().parse(jar, baseFileName, blobMap);
				entryData.users = new UserParser().parse(jar, baseFileName, blobMap);

				// Exports below XML version 6 hold styles in an older format that is read without
				// the per-solution base name. Later exports hold per-solution style references.
				// importStyles makes the same split with isCSSSource.
				if (getVersionInfo().getXMLVersion() < 6)
				{
					entryData.styles = new OldStyleParser().parse(jar, blobMap);
				}
				else
				{
					entryData.styles = new StyleParser().parse(jar, baseFileName, blobMap);
				}
				entry.data = entryData;

				entry.rootName = entryData.solutionDescriptor.solutionName;
				// Revision numbers recorded under this repository's UUID, or null when the export
				// has none for it. importChildren uses them for merge decisions.
				entry.revisions = (Map)entryData.sequences.byRepository.get(repository.getRepositoryUUID().toString());
				context.entries2.put(sname, entry);
			}

			// The fresh UUIDs must exist before resolveElementId runs, because in useUuids mode it
			// looks every solution UUID up in uuidsByName and fails with 226 on a miss.
			if (context.useUuids) assignNewUuids(context);

			// Element ids are resolved for every entry before any name, because resolveElementId
			// ORs each entry's password flag into context.hasPasswords. resolveRootObjectName in
			// the next loop then sees the combined flag for all entries.
			for (String sname : solutionNames)
			{
				ImportEntry entry = context.entries2.get(sname);
				resolveElementId(context, entry);
			}

			for (String sname : solutionNames)
			{
				ImportEntry entry = context.entries2.get(sname);
				resolveRootObjectName(context, entry);
			}

			// Imports each entry's parts in a fixed order. Column mappings come before styles and
			// blobs, and the Solution object is created last, so it exists for the content step
			// that follows the signature check.
			for (String baseFileName : solutionNames)
			{
				ImportEntry entry = context.entries2.get(baseFileName);

				String prefix = strings[25];
				if (!strings[17].equals(baseFileName))
				{
					prefix += strings[19] + baseFileName + ""; //$NON-NLS-1$
				}

				if (!entry.skip)
				{
					importColumnMappings(context, entry);
				}
				// Styles and blobs are read even for skipped entries, because their jar entries
				// must still be digested for the signature. Both methods avoid repository writes
				// when entry.skip is set.
				importStyles(jar, prefix, context, entry, blobMap);
				// Security group ids are only carried over when existing UUIDs are kept.
				if (!context.useUuids && !entry.skip)
				{
					importSecurityGroups(context, entry);
				}

				importBlobEntries(jar, prefix, context, entry, blobMap);
				if (!entry.skip)
				{
					importSolutionObject(context, entry);
				}
			}

			// verify the jar signature, computed over the names and digests of all read entries
			byte[][] digests = new byte[blobMap.size()][];
			int digestIndex = 0;
			MessageDigest jarDigest = MessageDigest.getInstance(strings[22]);
			Iterator blobEntries = blobMap.entrySet().iterator();
			while (blobEntries.hasNext())
			{
				Map.Entry blobEntry = (Map.Entry)blobEntries.next();
				if (log.isTraceEnabled())
				{
					log.trace(new StringBuilder(strings[27]).append(blobEntry.getKey()).append("").append( //$NON-NLS-1$
						Utils.encodeBASE64((byte[])blobEntry.getValue())).toString());
				}
				// The names are hashed first, in sorted order, encoded with the charset named by
				// strings[26].
				jarDigest.update(((String)blobEntry.getKey()).getBytes(strings[26]));
				digests[digestIndex++] = (byte[])blobEntry.getValue();
			}
			// The digest bytes are then fed interleaved: byte 0 of every digest in key order, then
			// byte 1 of every digest, and so on, up to the length of the first digest. With two
			// digests a and b this feeds a[0], b[0], a[1], b[1], and so on.
			for (int pos = 0; pos < digests[0].length; pos++)
			{
				for (byte[] entryDigest : digests)
				{
					jarDigest.update(entryDigest, pos, 1);
				}
			}
			String signature = Utils.encodeBASE64(jarDigest.digest());
			log.trace(new StringBuilder(strings[18]).append(signature).toString());
			// The check runs only above XML version 3. Version 3 gives 3 - 3 = 0 and skips it;
			// version 4 gives -1 and requires a signature entry whose first line is strings[21]
			// followed by exactly this Base64 text. A missing entry, a missing line or a mismatch
			// throws 218, which rolls back everything written so far.
			if (3 - getVersionInfo().getXMLVersion() < 0)
			{
				JarEntry signatureEntry = jar.getJarEntry(strings[23]);
				if (signatureEntry == null)
				{
					throw new RepositoryException(218);
				}
				String signatureLine = new BufferedReader(new InputStreamReader(jar.getInputStream(signatureEntry))).readLine();
				if (signatureLine == null || !signatureLine.startsWith(strings[21]))
				{
					throw new RepositoryException(218);
				}
				if (!signatureLine.substring(strings[21].length()).equals(signature))
				{
					throw new RepositoryException(218);
				}
			}

			// Users are collected here and imported only after the commit.
			List userSets = new ArrayList();
			for (String sname : solutionNames)
			{
				ImportEntry entry = context.entries2.get(sname);
				EntryData entryData = entry.data;

				if (!entry.skip)
				{
					// applySolutionProperties runs importChildren, which builds the object tree,
					// sets entry.solutionEntry and fills context.references. The references are
					// passed to repository.setReferences just below.
					applySolutionProperties(context, entry);
					// Media must follow importBlobEntries, because each media looks up its blob id
					// in context.blobIds.
					importMedia(jar, context, entry);
					importGroupMembers(context, entry);

					if (entryData.users != null)
					{
						userSets.add(entryData.users);
					}

					if (entry.solution != null)
					{
						// The solution type from the descriptor is written to the metadata again
						// before the root object is stored.
						entry.solution.getSolutionMetaData().setSolutionType(entry.data.solutionDescriptor.solutionType);
						repository.setReferences(context.references);
						repository.updateRootObject(entry.solution);

						// The resolver is cleared after each update, and the solution's change
						// handler is registered with its metadata.
						repository.setUnresolvedResolver((IUnresolvedUUIDResolver)null);

						repository.registerChangeHandler((ServerChangeHandler)entry.solution.getChangeHandler(), entry.solution.getRootObjectMetaData());
					}
				}
			}

			// Sample data and i18n data use data server transactions of their own. They catch
			// their own failures and report them to the user channel, so they do not roll back the
			// repository transaction.
			importSampleData(jar, context, userChannel);
			importI18nData(jar, context, userChannel);

			// After this commit, later failures no longer undo the repository changes.
			sqlTransaction.commit();

			// A failure while importing users is reported at level 3 and does not stop the method
			// from returning the imported objects.
			try
			{
				Iterator userIt = userSets.iterator();
				while (userIt.hasNext())
				{
					importUsers((Set)userIt.next());
				}
			}
			catch (Exception e)
			{
				userChannel.info(new StringBuilder(strings[16]).append(e).toString(), 3);
			}

			// drop styles that were not imported
			Iterator styleIt = context.styles.entrySet().iterator();
			while (styleIt.hasNext())
			{
				if (((Map.Entry)styleIt.next()).getValue() == null)
				{
					styleIt.remove();
				}
			}

			List retval = new ArrayList();

			// Removing the main entry first puts its solution at index 0 of the result. Skipped
			// entries add nothing.
			ImportEntry entry = context.entries2.remove(strings[17]);
			if (!entry.skip) retval.add(entry.solution);

			for (ImportEntry e2 : context.entries2.values())
			{
				if (!e2.skip) retval.add(e2.solution);
			}
			retval.addAll(context.styles.values());

			// An import that produced no solutions and no styles returns null rather than an empty
			// array.
			return retval.size() > 0 ? (IRootObject[])retval.toArray(new IRootObject[retval.size()]) : null;
		}
		catch (Exception e)
		{
			// The transaction is rolled back first. Then each solution that was created or loaded
			// has its change handler rolled back; errors from those rollbacks are only logged, and
			// the original exception is the one rethrown.
			Utils.rollback(sqlTransaction);
			for (ImportEntry entry : context.entries2.values())
			{
				if (entry.solution != null)
				{
					RepositoryException rex = ((ServerChangeHandler)entry.solution.getChangeHandler()).rollback(null);
					if (rex != null)
					{
						log.error("", rex);
					}
				}
			}
			log.trace("", e); //$NON-NLS-1$
			throw new RepositoryException(e);
		}
		finally
		{
			// Closing and clearing the field here means later calls of the helper methods have no
			// transaction.
			Utils.closeConnection(sqlTransaction);
			sqlTransaction = null;
		}
	}

	/**
	 * Fills context.uuidsByName, mapping exported UUID strings to new random UUIDs. It covers all
	 * keys of each entry's sequences map under the active key, plus each solution's own UUID.
	 * Later steps in useUuids mode translate every exported UUID through this map and fail with
	 * 226 when one is missing.
	 */
	protected void assignNewUuids(ImportContext2 context)
	{
		for (ImportEntry entry : context.entries2.values())
		{
			EntryData entryData = entry.data;
			SequenceRefs sequenceRefs = entryData.sequences;
			Map<String, Integer> uuidMap = (Map<String, Integer>)sequenceRefs.byRepository.get(sequenceRefs.activeKey);
			for (String uuid : uuidMap.keySet())
			{
				context.uuidsByName.put(uuid, UUID.randomUUID());
			}
			context.uuidsByName.put(entryData.solutionDescriptor.uuid, UUID.randomUUID());
		}
	}

	/**
	 * Decides the element id and UUID string the solution will be stored under. Without useUuids,
	 * the existing id for the exported UUID is reused, or a new one is taken from sequence 13 when
	 * the lookup returns -100. With useUuids, exports with a password are refused, the mapped UUID
	 * is used, and a new id is always allocated.
	 */
	protected void resolveElementId(ImportContext2 context, ImportEntry entry)
		throws RepositoryException, SQLException
	{
		String elementUuid = entry.data.solutionDescriptor.uuid;
		int elementId = -100;
		String password = entry.data.solutionDescriptor.sourceText;
		// An export counts as password protected when its sourceText is not blank; only spaces
		// counts as blank.
		boolean hasEncPass = password != null && password.trim().length() != 0;

		// The flag is ORed over all entries, so one protected module turns off interactive
		// renaming for the whole import.
		context.hasPasswords = context.hasPasswords || hasEncPass;

		if (!context.useUuids)
		{
			elementId = repository.getElementIdForUUIDString(elementUuid);
			if (elementId == -100)
			{
				elementId = (int)repository.nextSequenceValue(13);
			}
		}
		else
		{
			if (hasEncPass)
			{
				throw new RepositoryException(strings[120]);
			}

			UUID uuid = context.uuidsByName.get(elementUuid);
			if (uuid == null) throw new RepositoryException(226);

			elementUuid = uuid.toString();
			elementId = (int)repository.nextSequenceValue(13);
			// With revisions cleared, importChildren finds no recorded revisions for this entry,
			// and askForImportPolicy is told that none exist.
			entry.revisions = null;
		}

		entry.elementId = elementId;
		entry.elementUuid = elementUuid;

		log.trace(new StringBuilder(strings[119]).append(elementId).append(strings[121]).append(elementUuid).append(strings[122]).toString());
	}

	/**
	 * Chooses the final name of the solution and records any change in renamedNames under key 43,
	 * which applySolutionProperties uses to rewrite module name lists. In both conflict cases it
	 * throws instead of asking when any entry carries a password.
	 */
	protected void resolveRootObjectName(ImportContext2 context, ImportEntry entry) throws RepositoryException, SQLException
	{
		int elementId = entry.elementId;
		String solutionName = entry.rootName;

		// by default all names must be the same with local names
		if (!context.useUuids)
		{
			// When the element id already belongs to a root object with another name, answer 1
			// cancels with 403 and answer 2 takes the local name. Any other answer is logged and
			// aborts with error 1.
			RootObjectMetaData per = repository.getRootObjectMetaData(elementId);
			if (per != null)
			{
				String allowedName = per.getName();
				if (!allowedName.equals(solutionName))
				{
					if (context.hasPasswords)
					{
						throw new RepositoryException(new StringBuilder(strings[124]).append(solutionName).append(strings[126]).append(allowedName).append(
							strings[123]).toString());
					}

					int choice = userChannel.askImportRootObjectAsLocalName(solutionName, allowedName, 43);
					switch (choice)
					{
						case 1 :
							throw new RepositoryException(403);

						case 2 :
							solutionName = allowedName;
							break;

						default :
							log.error(new StringBuilder(strings[13]).append(choice).toString());
							throw new RepositoryException(1);
					}
				}
			}
		}

		RootObjectMetaData test = repository.getRootObjectMetaData(solutionName, 43);
		// In useUuids mode a free name can still be changed, if the user picks rename (4) and
		// supplies a new name.
		if (test == null && context.useUuids && userChannel.askRenameRootObjectAction(solutionName, 43) == 4 && userChannel.getNewName() != null)
		{
			solutionName = userChannel.getNewName();
			test = repository.getRootObjectMetaData(solutionName, 43);
		}

		// Loops until the name is free or already belongs to this element id. Rename (4) retries
		// with the new name; cancel (1) throws 403. Skip (6) marks the entry skipped, which ends
		// the loop and keeps the entry out of every later per-entry write step.
		while (test != null && test.getRootObjectId() != elementId && !entry.skip)
		{
			if (context.hasPasswords)
			{
				throw new RepositoryException(new StringBuilder(strings[129]).append(solutionName).append(strings[128]).toString());
			}

			int answer = userChannel.askRenameRootObjectAction(solutionName, 43);
			switch (answer)
			{
				case 4 :
					solutionName = userChannel.getNewName();
					test = repository.getRootObjectMetaData(solutionName, 43);
					break;

				case 6 :
					entry.skip = true;
					test = repository.getRootObjectMetaData(solutionName, 43);
					break;

				case 1 :
					throw new RepositoryException(403);

				default :
					log.error(new StringBuilder(strings[13]).append(answer).toString());
					throw new RepositoryException(1);
			}
		}

		// Records old name to new name. For example, importing module m as m2 stores m to m2, so a
		// module list naming m is rewritten later.
		if (!entry.rootName.equals(solutionName))
		{
			Map map = (Map)context.renamedNames.get(new Integer(43));
			if (map == null)
			{
				map = new HashMap();
				context.renamedNames.put(new Integer(43), map);
			}
			map.put(entry.rootName, solutionName);
		}
		entry.rootName = solutionName;

		log.trace(new StringBuilder(strings[125]).append(solutionName).append(strings[127]).toString());
	}

	/**
	 * Reads the styles of one entry and creates or updates a style root object (type 10) for each,
	 * recording the result in context.styles. A name already in context.styles from an earlier
	 * entry is skipped, so the first entry that names a style decides it. For CSS sources the
	 * style file is read and digested before the skip test, so skipped entries still add to the
	 * signature.
	 */
	protected void importStyles(JarFile jar, String prefix, ImportContext2 context, ImportEntry entry, TreeMap blobMap) throws RepositoryException,
		NoSuchAlgorithmException, IOException, IllegalArgumentException, SQLException, IntrospectionException, IllegalAccessException,
		InvocationTargetException
	{
		userChannel.info(new StringBuilder(strings[7]).append(prefix).append("").toString(), 0); //$NON-NLS-1$
		// XML version 6 and later store CSS text, matching the parser choice in importRootObjects.
		// Older versions store property sets.
		final boolean isCSSSource = getVersionInfo().getXMLVersion() > 5;

		for (Object styleObject : entry.data.styles)
		{
			Set propertySet = null;
			String content = null;
			String styleName;
			int solutionId = -100;
			if (isCSSSource)
			{
				StyleRef styleRef = (StyleRef)styleObject;
				styleName = styleRef.name;
				// The style file name is prefix + strings[2] + index + strings[0]. A missing file
				// is reported at level 3 and aborts with 226.
				String styleFile = new StringBuilder(prefix).append(strings[2]).append(styleRef.index).append(strings[0]).toString();
				JarEntry je = jar.getJarEntry(styleFile);
				if (je == null)
				{
					userChannel.info(new StringBuilder(strings[3]).append(styleFile).append(strings[12]).append(styleName).append(strings[9]).toString(), 3);
					throw new RepositoryException(226);
				}
				MessageDigest digest = MessageDigest.getInstance(strings[4]);
				DigestInputStream in = new DigestInputStream(jar.getInputStream(je), digest);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				StringBuffer sb = new StringBuffer();
				char[] cbuff = new char[1024];
				int count;
				while ((count = br.read(cbuff)) != -1)
				{
					sb.append(cbuff, 0, count);
				}
				br.close();
				blobMap.put(je.getName(), digest.digest());
				content = sb.toString();
			}
			else
			{
				StyleEntry styleEntry = (StyleEntry)styleObject;
				styleName = styleEntry.name;
				propertySet = styleEntry.properties;
			}

			if (entry.skip)
			{
				continue;
			}

			Style style = null;
			Style dbStyle = null;

			if (context.styles.containsKey(styleName))
			{
				continue;
			}

			// This null placeholder marks the name as seen. It is replaced by the Style only when
			// the style is written; leftover placeholders are pruned in importRootObjects.
			context.styles.put(styleName, dbStyle);

			String oldStyleName = styleName;
			RootObjectMetaData per = repository.getRootObjectMetaData(styleName, 10);

			boolean alreadyExists = false;
			// check allowed names
			while (true)
			{
				if (per == null || (per.getRootObjectId() == solutionId))
				{
					// ok, name is allowed
					break;
				}

				int choice = userChannel.askStyleAlreadyExistsAction(styleName);

				switch (choice)
				{
					case 1 :
						alreadyExists = true;
						break;

					case 3 :
						break;

					case 4 :
						styleName = userChannel.getNewName();
						per = repository.getRootObjectMetaData(styleName, 10);
						continue;

					default :
						log.error(new StringBuilder(strings[13]).append(choice).toString());
						throw new RepositoryException(1);
				}
				break;
			}

			if (!alreadyExists)
			{
				if (!oldStyleName.equals(styleName))
				{
					Map map = (Map)context.renamedNames.get(new Integer(10));
					if (map == null)
					{
						map = new HashMap();
						context.renamedNames.put(new Integer(10), map);
					}
					map.put(oldStyleName, styleName);
				}

				// A free name gets a new root object with a new id and a random UUID. A taken name
				// that the user chose to overwrite is loaded and updated in place.
				if (per == null)
				{
					solutionId = (int)repository.nextSequenceValue(13);
					style = (Style)repository.createRootObject(sqlTransaction, false, styleName, 10, solutionId, UUID.randomUUID());
				}
				else
				{
					solutionId = per.getRootObjectId();
					style = (Style)repository.loadRootObject(sqlTransaction, false, solutionId);
				}

				// For CSS sources the jar text replaces the style's CSS, unless merging with local
				// values winning is active. On that path propertySet is null, so the existing CSS
				// is left as it is. Property-set sources are always turned into CSS.
				boolean shouldApplyStyleMap = !isCSSSource;
				if (isCSSSource)
				{
					if (context.useUuids || !userChannel.getMergeEnabled() || !userChannel.getUseLocalOnMergeConflict()) style.setCSSText(content);
					else shouldApplyStyleMap = propertySet != null;
				}

				if (shouldApplyStyleMap)
				{
					// Groups values as object type id, then content id, then encoded value, which
					// is the shape generateCSSText takes.
					HashMap map = new HashMap();
					Iterator properties = propertySet.iterator();
					while (properties.hasNext())
					{
						StyleProperty styleProperty = (StyleProperty)properties.next();
						int contentId = styleProperty.contentId;
						String encodedValue = styleProperty.value;

						ContentSpec.Element element = contentSpec.getElementByContentID(contentId);
						int elementTypeId = element.getObjectTypeID();

						Object blockedEncodedValue = repository.convertArgumentStringToObject(element.getTypeID(), encodedValue);

						// A non-blank value that cannot be converted for its property type is
						// logged and reported, and aborts with 220. Blank values pass through
						// unchanged.
						if (blockedEncodedValue == null && encodedValue != null && !"".equals(encodedValue.trim())) //$NON-NLS-1$
						{
							log.error(new StringBuilder(strings[14]).append(encodedValue).append(strings[15]).append(
								contentId).toString());
							userChannel.info(new StringBuilder(strings[11]).append(encodedValue).append(strings[1]).append(styleName).append(
								strings[5]).append(contentId).append(strings[10]).toString(), 3);
							throw new RepositoryException(220);
						}

						Integer validElementTypeId = new Integer(elementTypeId);
						HashMap propertyObjectMap = (HashMap)map.get(validElementTypeId);
						if (propertyObjectMap == null)
						{
							propertyObjectMap = new HashMap();
							map.put(validElementTypeId, propertyObjectMap);
						}
						propertyObjectMap.put(new Integer(contentId), encodedValue);
					}
					content = RepositoryHelper.generateCSSText(repository, map);
					style.setCSSText(content);
				}

				repository.updateRootObject(style);
				context.styles.put(styleName, style);
				userChannel.info(new StringBuilder(strings[6]).append(styleName).append(strings[8]).toString(), 1);
			}
			userChannel.notifyWorkDone((float)-1.0);
		}
	}

	/**
	 * Reads every media file of an entry and records its digest for the signature. Unless the
	 * entry is skipped, it stores the bytes as a repository blob and maps the media UUID string to
	 * the blob id in context.blobIds. importMedia and importChildren read that map later, so this
	 * step must run before them.
	 */
	protected void importBlobEntries(JarFile jar, String prefix, ImportContext2 context, ImportEntry entry, TreeMap blobMap) throws IOException,
		RepositoryException, SQLException, NoSuchAlgorithmException
	{
		userChannel.info(new StringBuilder(strings[146]).append(prefix).append("").toString(), 0); //$NON-NLS-1$
		Iterator mediaEntries = entry.data.media.iterator();
		while (mediaEntries.hasNext())
		{
			MediaEntry bd = (MediaEntry)mediaEntries.next();
			JarEntry je = jar.getJarEntry(bd.path);

			MessageDigest digest = MessageDigest.getInstance(strings[4]);
			DigestInputStream dis = new DigestInputStream(jar.getInputStream(je), digest);
			BufferedInputStream bis = new BufferedInputStream(dis);
			// The whole file is held in memory before the blob is written.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);

			Utils.streamCopy(bis, baos);
			bis.close();
			blobMap.put(je.getName(), digest.digest());

			if (!entry.skip)
			{
				byte[] bytes = baos.toByteArray();
				int blobId = repository.addBlob(bytes);
				context.blobIds.put(bd.uuid, new Integer(blobId));
			}
			userChannel.notifyWorkDone((float)-1.0);
		}
	}

	/**
	 * Adds or updates a Media child (type 37) of the solution for each media file of the entry,
	 * pointing at the blob stored by importBlobEntries. A media with no stored blob id fails with
	 * 226.
	 */
	protected void importMedia(JarFile jar, ImportContext2 context, ImportEntry entry) throws IOException, RepositoryException, SQLException,
		NoSuchAlgorithmException, IllegalAccessException, IntrospectionException, InvocationTargetException
	{
		Solution solution = entry.solution;
		userChannel.info(strings[130], 0);
		Iterator mediaEntries = entry.data.media.iterator();
		while (mediaEntries.hasNext())
		{
			UUID uuid = null;
			int elementId = -100;
			Media media = null;
			boolean hasBlobId = true;
			MediaEntry bd = (MediaEntry)mediaEntries.next();
			Integer blobId = context.blobIds.get(bd.uuid);
			if (blobId == null)
			{
				throw new RepositoryException(226);
			}

			// Without useUuids, an existing element with the exported UUID is reused: first from
			// the solution's loaded media, otherwise loaded from the repository. A persist of any
			// other kind fails with 219.
			if (!context.useUuids)
			{
				uuid = UUID.fromString(bd.uuid);
				elementId = repository.getElementIdForUUID(uuid);
				if (elementId > 0)
				{
					media = solution.getMedia(elementId);
					if (media == null)
					{
						IPersist persist = repository.loadPersist(solution, elementId, solution);
						if (persist != null && !(persist instanceof Media))
						{
							throw new RepositoryException(219);
						}
						media = (Media)persist;
					}
					else
					{
						// When the local media differs in blob, name or mime type, answer 1 keeps
						// the local values (hasBlobId false) and answer 3 takes the imported ones.
						if (media.getBlobId() != blobId.intValue() || !bd.name.equals(media.getName()) || !bd.mimeType.equals(media.getMimeType()))
						{
							int choice = userChannel.askMediaChangedAction(bd.name);
							switch (choice)
							{
								case 1 :
									hasBlobId = false;
									break;

								case 3 :
									break;

								default :
									log.error(new StringBuilder(strings[13]).append(choice).toString());
									throw new RepositoryException(1);
							}
						}

						// When the imported name is used by another media, answer 1 keeps the
						// local values; answer 3 removes the matched media from the solution, and
						// the imported values are still set on it below.
						if (hasBlobId && !media.getName().equals(bd.name))
						{
							Media media2 = solution.getMedia(bd.name);
							if (media2 != null && media2.getID() != media.getID())
							{
								int choice = userChannel.askMediaNameCollisionAction(bd.name);
								switch (choice)
								{
									case 1 :
										hasBlobId = false;
										break;

									case 3 :
										solution.removeChild(media);
										break;

									default :
										log.error(new StringBuilder(strings[13]).append(choice).toString());
										throw new RepositoryException(1);
								}
							}
						}
					}
				}
			}
			else
			{
				uuid = context.uuidsByName.get(bd.uuid);
				if (uuid == null) throw new RepositoryException(226);
			}

			// -100 means no existing element matched, or useUuids mode is on, so a new id is taken
			// from sequence 13.
			if (elementId == -100)
			{
				elementId = (int)repository.nextSequenceValue(13);
			}

			// An element id that the repository knows but that could not be loaded still gets a
			// new Media object under that same id.
			if (media == null)
			{
				media = (Media)solution.getChangeHandler().createNewObject(solution, 37, elementId, uuid);
				solution.addChild(media);
				userChannel.info(new StringBuilder(strings[131]).append(bd.name).append(strings[8]).toString(), 1);
			}

			if (hasBlobId)
			{
				media.setBlobId(blobId.intValue());
				media.setName(bd.name);
				media.setMimeType(bd.mimeType);
			}
			userChannel.notifyWorkDone((float)-1.0);
		}
	}

	/**
	 * For each server and table in the export, makes sure the table and its columns exist and
	 * copies the column metadata. Server names pass through the renames under renamedNames key 8,
	 * and a rename chosen here is stored there for later entries, group members, sample data and
	 * i18n data. Each table gets a first pass that creates or compares columns and settles
	 * sequence types, then a database sync, then a second pass that copies auto-enter, default,
	 * lookup and sequence details.
	 */
	protected void importColumnMappings(ImportContext2 context, ImportEntry entry) throws RemoteException, RepositoryException, SQLException, Exception
	{
		IValidateName nameValidator = DummyValidator.INSTANCE;
		userChannel.info(strings[40], 0); //$NON-NLS-1$

		Iterator servers = entry.data.tables.entrySet().iterator();
		while (servers.hasNext())
		{
			Map.Entry mapEntry = (Map.Entry)servers.next();
			String serverName = (String)mapEntry.getKey();
			Set tables = (Set)mapEntry.getValue();

			boolean userAnswered = false;
			boolean userAskedOverride = false;
			Integer dummy = new Integer(8);
			Map map = (Map)context.renamedNames.get(dummy);
			if (map != null)
			{
				String tempName = (String)map.get(serverName);
				if (tempName != null)
				{
					serverName = tempName;
				}
			}

			String dbiName = serverName;
			// The server named strings[43] is replaced by whatever server the user picks for
			// repository user data. No answer cancels with 403.
			if (strings[43].equals(dbiName))
			{
				dbiName = userChannel.askServerForRepositoryUserData();
				if (dbiName == null)
				{
					throw new RepositoryException(403);
				}
			}

			DatabaseServer s = (DatabaseServer)repository.getServer(dbiName);
			log.trace(new StringBuilder(strings[69]).append(s).append(strings[71]).append(dbiName).append("").toString()); //$NON-NLS-1$

			// An unknown server loops on the user: 1 cancels with 403, 4 tries a new name, and 5
			// looks up the same name again. Any other answer aborts with error 1.
			while (s == null)
			{
				int choice = userChannel.askUnknownServerAction(dbiName);
				switch (choice)
				{
					case 1 :
						throw new RepositoryException(403);

					case 4 :
						dbiName = userChannel.getNewName();
						s = (DatabaseServer)repository.getServer(dbiName);
						break;

					case 5 :
						s = (DatabaseServer)repository.getServer(dbiName);
						break;

					default :
						log.error(new StringBuilder(strings[13]).append(choice).toString());
						throw new RepositoryException(1);
				}
			}

			if (!serverName.equals(dbiName))
			{
				dummy = new Integer(8);
				map = (Map)context.renamedNames.get(dummy);
				if (map == null)
				{
					map = new HashMap();
					context.renamedNames.put(dummy, map);
				}
				map.put(serverName, dbiName);
			}

			Iterator it = tables.iterator();
			while (it.hasNext())
			{
				TableDefinition tableDefinition = (TableDefinition)it.next();

				// create external table if needed
				Table t = s.getTable(tableDefinition.name);
				boolean tableIsMissing = t == null;
				if (tableIsMissing)
				{
					// Exports below XML version 3 carry a create statement. It is lowercased and
					// rejected if it contains a semicolon or any of the listed fragments, or does
					// not start with strings[68]. It then runs on its own connection and is
					// committed outside the repository transaction.
					if (getVersionInfo().getXMLVersion() < 3)
					{
						log.trace(new StringBuilder(strings[75]).append(tableDefinition.name).append(strings[79]).append(
							tableDefinition.createSql).append("").toString()); //$NON-NLS-1$

						String test = tableDefinition.createSql.toLowerCase();
						if (test.indexOf(';') >= 0 || test.indexOf(strings[34]) >= 0 || test.indexOf(strings[80]) >= 0 ||
							test.indexOf(strings[56]) >= 0 || test.indexOf(strings[35]) >= 0 || test.indexOf(strings[60]) >= 0 ||
							test.indexOf(strings[45]) >= 0 || test.indexOf(strings[68]) != 0)
						{
							throw new RepositoryException(new StringBuilder(strings[73]).append(tableDefinition.name).append(strings[8]).toString());
						}
						Connection con = null;
						PreparedStatement ps = null;
						try
						{
							con = s.openConnection();
							ps = con.prepareStatement(tableDefinition.createSql);
							ps.execute();
							con.commit();
						}
						finally
						{
							Utils.closeStatement(ps);
							Utils.closeConnection(con);
						}
						// The table is looked up again after creation; if it is still not found,
						// the import fails.
						s.closeLeakedConnections();
						t = s.getTable(tableDefinition.name);
						if (t == null)
						{
							throw new RepositoryException(new StringBuilder(strings[48]).append(tableDefinition.name).append(
								strings[38]).append(dbiName).append("").toString()); //$NON-NLS-1$
						}
						userChannel.info(new StringBuilder(strings[37]).append(tableDefinition.name).append(strings[77]).append(dbiName).append(
							strings[8]).toString(), 1);
					}
					else
					{
						// Newer exports create the table only in memory; the sync after the column
						// pass creates it in the database.
						userChannel.info(new StringBuilder(strings[37]).append(tableDefinition.name).append(strings[77]).append(dbiName).append(
							strings[8]).toString(), 1);
						t = s.createNewTable(nameValidator, tableDefinition.name, false);
					}
				}
				((ImportListener)sqlTransaction.getTransactable()).register(s, t);
				Iterator columnIt = tableDefinition.columns.iterator();
				while (columnIt.hasNext())
				{
					ColumnDefinition columnDefinition = (ColumnDefinition)columnIt.next();

					Column c = t.getColumn(columnDefinition.name);
					boolean columnIsMissing = c == null;
					if (columnIsMissing)
					{
						// Old exports cannot create columns, so a missing column is logged,
						// reported at level 3 and skipped in this pass.
						if (getVersionInfo().getXMLVersion() < 3)
						{
							log.error(new StringBuilder(strings[46]).append(columnDefinition.name).append(strings[54]).append(
								tableDefinition.name).append("").toString()); //$NON-NLS-1$
							userChannel.info(new StringBuilder(strings[50]).append(tableDefinition.name).append(strings[55]).append(
								columnDefinition.name).append(strings[8]).toString(), 3);
							continue;
						}
						else
						{
							// Bit 1 of the exported flags marks the database primary key.
							c = t.createNewColumn(nameValidator, columnDefinition.name, columnDefinition.type, columnDefinition.length);
							c.setDatabasePK((columnDefinition.flags & 1) != 0);
							c.setAllowNull(columnDefinition.allowNull);
							userChannel.info(new StringBuilder(strings[62]).append(columnDefinition.name).append(strings[54]).append(tableDefinition.name).append(strings[8]).toString(),
								1);
						}
					}
					else if (getVersionInfo().getXMLVersion() >= 3)
					{
						// For an existing column, differences in mapped default type, a shorter
						// local length when the export gives a non-zero length, flags and
						// nullability are reported at level 2 and not changed here.
						int dbiDefaultType = Column.mapToDefaultType(c.getType());
						int xmlExportedDefaultType = Column.mapToDefaultType(columnDefinition.type);

						if (dbiDefaultType != xmlExportedDefaultType)
						{
							String question = new StringBuilder(strings[49]).append(columnDefinition.name).append(strings[42]).append(
								tableDefinition.name).append(strings[77]).append(s.getName()).append(strings[78]).append(
								Column.getDisplayTypeString(dbiDefaultType)).append(strings[58]).append(
								Column.getDisplayTypeString(xmlExportedDefaultType)).append("").toString(); //$NON-NLS-1$
							userChannel.info(question, 2);
						}

						if (c.getLength() < columnDefinition.length && columnDefinition.length != 0)
						{
							String question = new StringBuilder(strings[49]).append(columnDefinition.name).append(strings[42]).append(
								tableDefinition.name).append(strings[77]).append(s.getName()).append(strings[63]).append(c.getLength()).append(
								strings[53]).append(columnDefinition.length).append("").toString(); //$NON-NLS-1$
							userChannel.info(question, 2);
						}

						if (c.getFlags() != columnDefinition.flags)
						{
							String question = new StringBuilder(strings[49]).append(columnDefinition.name).append(strings[42]).append(
								tableDefinition.name).append(strings[77]).append(s.getName()).append(strings[41]).append(
								Column.getFlagsString(c.getRowIdentType())).append(strings[72]).append(
								Column.getFlagsString(columnDefinition.flags)).append(strings[59]).toString();
							userChannel.info(question, 2);
						}

						if (c.getAllowNull() != columnDefinition.allowNull)
						{
							String question = new StringBuilder(strings[49]).append(columnDefinition.name).append(strings[42]).append(
								tableDefinition.name).append(strings[77]).append(s.getName()).append(strings[66]).append(
								(c.getAllowNull() ? strings[57] : strings[52])).append(strings[33])
								.append((columnDefinition.allowNull ? strings[51] : strings[61])).append("").toString(); //$NON-NLS-1$
							userChannel.info(question, 2);
						}
					}

					ColumnInfo ci = c.getColumnInfo();
					// missing marks columns whose info must be rebuilt in the second pass. It is
					// true for new columns and for columns without column info.
					columnDefinition.missing = (columnIsMissing || ci == null);

					// A column whose existing info already has the same auto-enter type, subtype
					// and sequence name needs no further work in this pass.
					boolean needsInit = true;
					if (!columnIsMissing && ci != null &&
						ci.hasSameAutoEnterType(columnDefinition.autoEnterType, columnDefinition.autoEnterSubType, columnDefinition.databaseSequenceName))
					{
						needsInit = false;
					}
					if (!needsInit) continue;

					// The override question is asked at most once per server, and only for tables
					// that already existed. Answer 2 allows overriding sequence types.
					if (!tableIsMissing && !userAnswered)
					{
						userAskedOverride = (userChannel.askOverrideSequenceTypes(s.getName()) == 2);
						userAnswered = true;
					}

					if (tableIsMissing || userAskedOverride)
					{
						// For auto-enter type 2 the exported sequence subtype is applied when the
						// server supports it for this column; otherwise subtype 0 is used, with a
						// warning. Setting autoEnterType to -1 afterwards stops the second pass
						// from copying auto-enter settings again.
						if (columnDefinition.autoEnterType == 2)
						{
							try
							{
								int sqlInfoIdentColSeqType = columnDefinition.autoEnterSubType;

								if (!s.supportsSequenceType(sqlInfoIdentColSeqType, c))
								{
									String question = new StringBuilder(strings[65]).append(columnDefinition.name).append(strings[42]).append(
										tableDefinition.name).append(strings[77]).append(s.getName()).append(strings[47]).append(
										ColumnInfo.getSeqDisplayTypeString(sqlInfoIdentColSeqType)).append(strings[74]).append(
										ColumnInfo.getSeqDisplayTypeString(0)).append(strings[44]).toString();

									userChannel.info(question, 2);

									sqlInfoIdentColSeqType = 0;
								}
								else
								{
									if (sqlInfoIdentColSeqType == 2 && t.getExistInDB())
									{
										// warn if the table already exists and does not have this info
										if (!tableIsMissing && !userAskedOverride)
										{
											String question = new StringBuilder(strings[65]).append(columnDefinition.name).append(strings[42]).append(
												tableDefinition.name).append(strings[77]).append(s.getName()).append(strings[47]).append(
												ColumnInfo.getSeqDisplayTypeString(sqlInfoIdentColSeqType)).append(strings[64]).append(
												ColumnInfo.getSeqDisplayTypeString(0)).append(strings[44]).toString();

											userChannel.info(question, 2);

											sqlInfoIdentColSeqType = 0;
										}
										else
										{
											userChannel.info(new StringBuilder(strings[36]).append(ColumnInfo.getSeqDisplayTypeString(2)).append(
												strings[39]).append(columnDefinition.name).append(strings[42]).append(tableDefinition.name).append(
												strings[77]).append(s.getName()).append(strings[81]).toString(), 2);
										}
									}
								}
								c.setSequenceType(sqlInfoIdentColSeqType);
								columnDefinition.autoEnterType = -1;
							}
							catch (Exception e)
							{
								log.trace("", e); //$NON-NLS-1$
								throw new RepositoryException(e);
							}
						}
					}
					else
					{
						// Without an override the local auto-enter settings stay, and -1 keeps the
						// second pass from overwriting them.
						String question = new StringBuilder(strings[76]).append(columnDefinition.name).append(strings[42]).append(
							tableDefinition.name).append(strings[77]).append(s.getName()).append(strings[8]).toString();
						userChannel.info(question, 2);

						columnDefinition.autoEnterType = -1;
					}
				}

				// auto update table info
				try
				{
					// Creates in the database whatever exists only in memory. On failure, a new
					// table or new columns not in the database are removed, so the server model
					// matches the database, and the original exception is rethrown.
					s.syncTableObjWithDB(t, false, false, null);
				}
				catch (Exception e)
				{
					// remove the table or columns that were only created in memory
					try
					{
						if (tableIsMissing)
						{
							if (!t.getExistInDB())
							{
								s.removeTable(t);
							}
						}
						else
						{
							Iterator cnames = tableDefinition.columns.iterator();
							while (cnames.hasNext())
							{
								Column column = t.getColumn(((ColumnDefinition)cnames.next()).name);
								if (column != null && !column.getExistInDB())
								{
									t.removeColumn(column);
								}
							}
						}
					}
					catch (Exception ex)
					{
						log.error("", ex); //$NON-NLS-1$
					}
					throw e;
				}

				// Second pass: by now the table exists in the database and the column infos can be
				// filled.
				columnIt = tableDefinition.columns.iterator();
				while (columnIt.hasNext())
				{
					ColumnDefinition columnDefinition = (ColumnDefinition)columnIt.next();
					Column c = t.getColumn(columnDefinition.name);
					// After the sync every exported column must exist, including old-export
					// columns skipped in the first pass; otherwise the import fails.
					if (c == null)
					{
						throw new RepositoryException(new StringBuilder(strings[67]).append(columnDefinition.name).append(strings[32]).append(
							tableDefinition.name).append(strings[38]).append(dbiName).append(strings[70]).toString());
					}
					ColumnInfo ci = c.getColumnInfo();

					if (columnDefinition.autoEnterType != -1)
					{
						ci.setAutoEnterType(columnDefinition.autoEnterType);
						ci.setAutoEnterSubType(columnDefinition.autoEnterSubType);
					}

					// workaround for old solutions
					// ignore prefixed chars if we import an old solution
					if (columnDefinition.autoEnterType != -1 && getVersionInfo().getXMLVersion() < 7 && columnDefinition.autoEnterType == 2 &&
						columnDefinition.autoEnterSubType == 1)
					{
						// For exports below XML version 7 with sequence subtype 1, the database
						// sequence name is taken from preSequenceChars and the prefix is cleared.
						ci.setPreSequenceChars(null);
						ci.setDatabaseSequenceName(columnDefinition.preSequenceChars);
					}

					// update layout related column infos
					ci.setDefaultValue(columnDefinition.defaultValue);
					// Default and lookup values are always taken from the export, whatever was
					// decided about auto-enter.
					ci.setLookupValue(columnDefinition.lookupValue);

					// For sequences, the name (subtype 1 only), step and pre and post chars are
					// copied when the column was missing or the value differs. For example, local
					// step 1 and exported step 10 sets the step to 10.
					if (ci.getAutoEnterType() == 2)
					{
						boolean changeSeq = columnDefinition.autoEnterSubType == 1 &&
							(columnDefinition.missing || !Utils.stringSafeEquals(ci.getDatabaseSequenceName(), columnDefinition.databaseSequenceName));

						boolean changeStep = (columnDefinition.missing || ci.getSequenceStepSize() != columnDefinition.sequenceStepSize);

						boolean changeChars = (columnDefinition.missing || !(Utils.stringSafeEquals(ci.getPreSequenceChars(),
							columnDefinition.preSequenceChars) && Utils.stringSafeEquals(ci.getPostSequenceChars(), columnDefinition.postSequenceChars)));

						if (changeSeq)
							ci.setDatabaseSequenceName(columnDefinition.databaseSequenceName);
						if (changeChars)
						{
							ci.setPreSequenceChars(columnDefinition.preSequenceChars);
							ci.setPostSequenceChars(columnDefinition.postSequenceChars);
						}
						if (changeStep)
							ci.setSequenceStepSize(columnDefinition.sequenceStepSize);
					}

					// Each column info is flagged changed, so updateAllColumnInfo writes it;
					// database sequences still missing are then created.
					ci.flagChanged();
				}
				s.updateAllColumnInfo(t);
				s.createMissingDBSequences(t);
			}
			userChannel.notifyWorkDone((float)-1.0);
		}
	}

	/**
	 * Creates the Solution (type 43) under the resolved element id and UUID when no root object
	 * has that id. Otherwise it loads the existing one and asks for the import policy, telling the
	 * user whether revision data is present. Answer 1 cancels with 403.
	 */
	protected void importSolutionObject(ImportContext2 context, ImportEntry entry)
		throws IllegalAccessException, IntrospectionException, InvocationTargetException, RepositoryException, SQLException
	{
		userChannel.info(strings[31], 0);

		if (repository.getRootObjectMetaData(entry.elementId) == null)
		{
			entry.solution = (Solution)repository.createRootObject(sqlTransaction, false, entry.rootName, 43, entry.elementId, UUID.fromString(entry.elementUuid));
			log.trace(strings[28]);
		}
		else
		{
			entry.solution = (Solution)repository.loadRootObject(sqlTransaction, false, entry.elementId);
			log.trace(strings[29]);

			// catch user cancel
			int n = userChannel.askForImportPolicy(entry.rootName, 43, entry.revisions != null);
			if (n == 1)
			{
				log.trace(strings[30]);
				throw new RepositoryException(403);
			}
		}
	}

	/**
	 * Imports the solution's object tree, then sets metadata and solution-level properties. The
	 * protection password is first derived without a password and replaced when content 248
	 * carries a non-blank value. Values from entry.solutionEntry are applied only when not merging
	 * with local values winning. The descriptor's first form reference is applied whenever a
	 * solution entry exists.
	 */
	protected void applySolutionProperties(ImportContext2 context, ImportEntry entry) throws RepositoryException, IntrospectionException,
		IllegalAccessException, InvocationTargetException, SQLException
	{
		Solution solution = entry.solution;
		log.trace(strings[172]);
		importChildren(solution, entry.data.solutionDescriptor.contents, context, entry);

		SolutionMetaData metaData = entry.solution.getSolutionMetaData();

		// protect solutions properly
		SolutionDescriptor descriptor = entry.data.solutionDescriptor;
		metaData.setMustAuthenticate(userChannel.getMustAuthenticate(descriptor.mustAuthenticate));
		metaData.setProtectionPassword(ApplicationServer.calculateProtectionPasswordOld(metaData.getName(), metaData.getRootObjectUuid().toString(), null));
		metaData.setSolutionType(descriptor.solutionType);
		if (entry.solutionEntry != null)
		{
			if (context.useUuids || !userChannel.getMergeEnabled() || !userChannel.getUseLocalOnMergeConflict())
			{
				String i18nServerName = null;
				String i18nTablePrefix = null;
				Iterator values = entry.solutionEntry.values.values().iterator();
				while (values.hasNext())
				{
					ContentValue contentValue = (ContentValue)values.next();
					int contentId = contentValue.contentId;
					String encodedValue = contentValue.value;

					// Content 244 is the title text, 248 a protection password, 264 the module
					// names, 255 the i18n table prefix and 256 the i18n server; each is handled
					// here and skips the generic handling below.
					if (contentId == 244)
					{
						String value = repository.convertObjectToArgumentString(29, contentValue.value);
						solution.setTitleText(value);
						continue;
					}

					if (contentId == 248)
					{
						String value = repository.convertObjectToArgumentString(29, contentValue.value);
						if (value != null && value.trim().length() != 0)
						{
							metaData.setProtectionPassword(ApplicationServer.calculateProtectionPasswordOld(metaData.getName(),
								metaData.getRootObjectUuid().toString(), value.trim()));
						}
						continue;
					}
					if (contentId == 264)
					{
						String tempNames = encodedValue;
						Map map = (Map)context.renamedNames.get(new Integer(43));
						if (map != null)
						{
							// translate all renamed module names
							StringBuffer sb = new StringBuffer();
							// Each listed name that was renamed during this import is swapped for
							// its new name, and the list is rejoined with commas after dropping
							// the leading one.
							String[] subnames = tempNames.split("");
							for (String name : subnames)
							{
								sb.append(',');
								String tempName = (String)map.get(name);
								if (tempName != null)
								{
									name = tempName;
								}
								sb.append(name);
							}
							tempNames = sb.substring(1); // remove leading comma
						}
						encodedValue = tempNames;
						solution.setModulesNames(encodedValue);
						continue;
					}

					if (contentId == 255)
					{
						i18nTablePrefix = contentValue.value;
						continue;
					}

					if (contentId == 256)
					{
						i18nServerName = contentValue.value;
						continue;
					}

					// These properties refer to other objects by UUID, optionally prefixed by a
					// name and a colon. A value with '-' after its first character is treated as
					// such a UUID: it is mapped through uuidsByName in useUuids mode and queued in
					// context.references. In every case the id property itself is set to -100.
					if (contentId == 245 || contentId == 246 || contentId == 247 || contentId == 269 || contentId == 270)
					{
						if (encodedValue != null && encodedValue.indexOf('-') > 0)
						{
							int rootNamePos = encodedValue.indexOf(':');
							if (rootNamePos > 0)
							{
								encodedValue = encodedValue.substring(rootNamePos + 1);
							}

							UUID uuid = null;

							if (context.useUuids)
							{
								uuid = (UUID)context.uuidsByName.get(encodedValue);
							}

							if (uuid == null)
							{
								uuid = UUID.fromString(encodedValue);
							}
							context.references.add(solution.getID(), solution.getRevisionNumber(), contentId, uuid);
						}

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

				// The i18n server name follows any server rename recorded under key 8.
				if (i18nServerName != null)
				{
					Integer dummy = new Integer(8);
					Map map = (Map)context.renamedNames.get(dummy);
					if (map != null && map.containsKey(i18nServerName))
					{
						i18nServerName = (String)map.get(i18nServerName);
					}
					solution.setI18nServerName(i18nServerName);
				}

				if (i18nTablePrefix != null)
				{
					solution.setI18nTableName(i18nTablePrefix);
				}
			}

			String firstFormUuidString = entry.data.solutionDescriptor.firstFormUuid;
			// The descriptor's first form UUID is queued as a content 245 reference in the same
			// way, mapped through uuidsByName when useUuids is set.
			if (firstFormUuidString != null && firstFormUuidString.indexOf('-') > 0)
			{
				UUID uuid = null;
				if (context.useUuids)
				{
					uuid = (UUID)context.uuidsByName.get(firstFormUuidString);
				}
				if (uuid == null)
				{
					uuid = UUID.fromString(firstFormUuidString);
				}
				solution.setFirstFormID(-100);
				context.references.add(solution.getID(), solution.getRevisionNumber(), 245, uuid);
			}
		}
	}

	/**
	 * Recursively matches the exported content entries under parentPersist against its existing
	 * children, inserting, updating or keeping each one, and then deletes children the export no
	 * longer has. dbiUnusedPersistsByIdMap starts with every current child and loses each one
	 * matched; what remains at the end is a deletion candidate. In merge mode the local revision
	 * number is compared with the one recorded in entry.revisions to decide whether local changes
	 * win.
	 */
	protected void importChildren(IPersist parentPersist, List<ContentEntry> contentEntries, ImportContext2 context, ImportEntry entry)
		throws IllegalAccessException, IntrospectionException, InvocationTargetException, RepositoryException, SQLException
	{
		Solution solution = entry.solution;

		if (log.isTraceEnabled()) log.trace(new StringBuilder(strings[93]).append(parentPersist.toString()).toString());

		Map<Integer, IPersist> dbiUnusedPersistsByIdMap = new HashMap<Integer, IPersist>();
		if (parentPersist instanceof ISupportChilds)
		{
			Iterator it = ((ISupportChilds)parentPersist).getAllObjects();
			while (it.hasNext())
			{
				IPersist p = (IPersist)it.next();
				dbiUnusedPersistsByIdMap.put(new Integer(p.getID()), p);
			}
			if (log.isTraceEnabled())
			{
				log.trace(new StringBuilder(strings[82]).append(dbiUnusedPersistsByIdMap.size()).append(strings[83]).toString());
			}
		}
		else
		{
			// leaves have no children
			log.trace(strings[105]);
		}

		if (log.isTraceEnabled()) log.trace(new StringBuilder(strings[101]).append(contentEntries.size()).append(strings[83]).toString());

		Iterator it = contentEntries.iterator();
		while (it.hasNext())
		{
			ContentEntry sdEntry = (ContentEntry)it.next();
			// A type 43 entry holds solution-level values. It is kept for applySolutionProperties
			// instead of becoming a child.
			if (sdEntry.typeId == 43)
			{
				entry.solutionEntry = sdEntry;
				continue;
			}
			IPersist rootObject = null;

			UUID childUuid;

			boolean insert = false;
			boolean update = false;

			int elementId = -100;
			int dbiRevisionNumber = -1;

			// In useUuids mode every entry becomes a new object with its mapped UUID and a new
			// element id.
			if (context.useUuids)
			{
				childUuid = context.uuidsByName.get(sdEntry.uuid);
				if (childUuid == null) throw new RepositoryException(226);

				elementId = (int)repository.nextSequenceValue(13);
				insert = true;

				if (log.isTraceEnabled()) log.trace(new StringBuilder(strings[107]).append(elementId).append(strings[85]).append(
					childUuid).append("").toString()); //$NON-NLS-1$
			}
			else
			{
				childUuid = UUID.fromString(sdEntry.uuid);

				elementId = repository.getElementIdForUUID(childUuid);

				// An element id above 0 means the repository already knows this UUID.
				if (elementId > 0)
				{
					if (entry.revisions != null && userChannel.getMergeEnabled())
					{
						Integer tempInt = (Integer)entry.revisions.get(sdEntry.uuid);
						if (tempInt != null)
						{
							dbiRevisionNumber = tempInt.intValue();
						}
					}

					// A match among the current children is removed from the deletion candidates.
					rootObject = dbiUnusedPersistsByIdMap.get(new Integer(elementId));
					if (rootObject != null)
					{
						dbiUnusedPersistsByIdMap.remove(new Integer(rootObject.getID()));

						if (log.isTraceEnabled()) log.trace(new StringBuilder(strings[96]).append(rootObject.getID()).toString());
					}
					else
					{
						rootObject = repository.loadPersist(solution, elementId, (ISupportChilds)parentPersist);
						if (rootObject != null)
						{
							if (log.isTraceEnabled()) log.trace(new StringBuilder(strings[106]).append(rootObject.getID()).toString());

							// handle merge
							if (dbiRevisionNumber == -1)
							{
								((ISupportChilds)parentPersist).addChild(rootObject);
								log.trace(strings[103]);
							}
							else
							{
								// A loaded object with a recorded revision is skipped entirely
								// when local values win: it is not attached or updated, and its
								// children are not visited.
								if (userChannel.getUseLocalOnMergeConflict())
								{
									log.trace(strings[102]);
									continue;
								}
								else
								{
									((ISupportChilds)parentPersist).addChild(rootObject);
									log.trace(strings[97]);

									update = true;
								}
							}
						}
						else
						{
							// An id the repository knows but cannot load under this parent is
							// recreated with that same id.
							insert = true;
							log.trace(strings[84]);
						}
					}
				}
				else
				{
					elementId = (int)repository.nextSequenceValue(13);
					insert = true;
				}
			}

			if (insert)
			{
				rootObject = parentPersist.getRootObject().getChangeHandler().createNewObject((ISupportChilds)parentPersist, sdEntry.typeId,
					elementId, childUuid);
				((ISupportChilds)parentPersist).addChild(rootObject);
				update = true;
				if (log.isTraceEnabled()) log.trace(new StringBuilder(strings[104]).append(rootObject.getID()).toString());
			}

			// For matched children: without merge they are updated, except directly under a parent
			// that has no parent, where the overwrite setting decides. With merge they are updated
			// when the local revision equals the recorded one or local values do not win. For
			// example, local revision 5 with recorded 5 updates; local 6 with recorded 5 and
			// local-wins keeps the local object.
			if (!update)
			{
				if (!userChannel.getMergeEnabled())
				{
					update = true;

					if (parentPersist.getParent() == null)
					{
						update = userChannel.getOverwriteEnabled();
					}
				}
				else
				{
					update = (rootObject.getRevisionNumber() == dbiRevisionNumber || !userChannel.getUseLocalOnMergeConflict());
				}
			}

			if (update)
			{
				if (log.isTraceEnabled()) log.trace(new StringBuilder(strings[88]).append(childUuid).append("").toString()); //$NON-NLS-1$

				// Every property defined for the object's type is copied when the entry has a
				// value for its content id.
				Iterator cspec = contentSpec.getPropertiesForObjectType(rootObject.getTypeID());
				while (cspec.hasNext())
				{
					ContentSpec.Element elementContent = (ContentSpec.Element)cspec.next();

					int contentId = elementContent.getContentID();
					int typeId = elementContent.getTypeID();
					int objectTypeId = elementContent.getObjectTypeID();

					ContentValue cv = (ContentValue)sdEntry.values.get(new Integer(contentId));
					if (cv != null)
					{
						String encodedValue = cv.value;

						// make sure the property belongs to this object type
						if (objectTypeId != sdEntry.typeId)
						{
							// A value whose property belongs to another object type than the
							// entry's type aborts with 226.
							throw new RepositoryException(226);
						}

						if ((encodedValue == null || encodedValue.trim().length() == 0))
						{
							// Blank values become the property's default text for repository
							// version 24 and later or content ids from 249 up. Older values are
							// converted and converted back, except UUID-typed (13) ones.
							if (getVersionInfo().getRepositoryVersion() >= 24 || contentId >= 249)
							{
								encodedValue = elementContent.getDefaultTextualClassValue();
							}
							else
							{
								// just make sure that we get the default values written
								if (typeId != 13)
								{
									Object v = repository.convertArgumentStringToObject(typeId, encodedValue);
									encodedValue = repository.convertObjectToArgumentString(typeId, v);
								}
							}
						}

						// renamedNames is looked up by the property's type id, so properties whose
						// type id equals a rename key (43, 10 or 8) get the renamed name.
						Map map = (Map)context.renamedNames.get(new Integer(typeId));
						if (map != null)
						{
							if (log.isTraceEnabled())
							{
								log.trace(new StringBuilder(strings[87]).append(typeId).append(strings[99]).append(encodedValue).append(strings[90]).append(
									contentId).toString());
							}
							String tempName = (String)map.get(encodedValue);
							if (tempName != null)
							{
								encodedValue = tempName;
								if (log.isTraceEnabled())
								{
									log.trace(new StringBuilder(strings[89]).append(encodedValue).toString());
								}
							}
							else
							{
								log.trace(strings[86]);
							}
						}

						// uuid conversion code
						if (typeId == 13)
						{
							// A type 13 value with '-' after its first character is a UUID
							// reference. It is queued in context.references, and the property is
							// set to -100.
							if (encodedValue != null && encodedValue.indexOf('-') > 0)
							{
								Object value;
								UUID uuid = null;

								if (context.useUuids)
								{
									uuid = (UUID)context.uuidsByName.get(encodedValue);
								}
								if (uuid == null)
								{
									int rootNamePos = encodedValue.indexOf(':');
									if (rootNamePos > 0)
									{
										encodedValue = encodedValue.substring(rootNamePos + 1);
									}
									uuid = UUID.fromString(encodedValue);
								}

								value = String.valueOf(-100);
								context.references.add(rootObject.getID(), rootObject.getRevisionNumber(), contentId, uuid);
								encodedValue = (String)value;
							}
						}
						// special case for blob id
						else if (typeId == 2)
						{
							// For type 2 values, a media UUID with a stored blob is replaced by
							// the blob id from context.blobIds.
							if (encodedValue != null)
							{
								Integer blobId = (Integer)context.blobIds.get(encodedValue);
								if (blobId != null)
								{
									encodedValue = blobId.toString();
								}
							}
						}
						// form fixups
						else if ((contentId == 157 || contentId == 200 || contentId == 98 || contentId == 132) &&
							encodedValue != null && encodedValue.indexOf('-') > 0)
						{
							// resolve a form uuid to the form name
							int rootNamePos = encodedValue.indexOf(':');
							// For content ids 157, 200, 98 and 132, a UUID value is replaced by
							// the content 142 value of the type 22 entry with that UUID, found
							// among this entry's top-level contents. An unmatched UUID stays as it
							// is.
							if (rootNamePos > 0)
							{
								encodedValue = encodedValue.substring(rootNamePos + 1);
							}

							Iterator it2 = context.entries2.values().iterator();
							while (it2.hasNext())
							{
								ImportEntry entry2 = (ImportEntry)it2.next();
								List c = entry.data.solutionDescriptor.contents;
								if (c != null)
								{
									Iterator it3 = c.iterator();
									while (it3.hasNext())
									{
										ContentEntry ce = (ContentEntry)it3.next();
										if (ce.typeId == 22 && ce.uuid.equals(encodedValue))
										{
											ContentValue nameValue = (ContentValue)ce.values.get(new Integer(142));
											if (nameValue != null)
											{
												encodedValue = nameValue.value;
											}
											break;
										}
									}
									break;
								}
							}
						}

						// obtain property value to set
						Object value = repository.convertArgumentStringToObject(typeId, encodedValue);

						if (log.isTraceEnabled()) log.trace(new StringBuilder(strings[92]).append(contentId).append(strings[91]).append(
							elementContent.getName()).append(strings[100]).append(rootObject.getClass().toString()).append(strings[98]).append(value).toString());

						// The property named strings[95] goes through updateName on objects that
						// support it; all other properties are set by name.
						if (strings[95].equals(elementContent.getName()) && rootObject instanceof ISupportUpdateableName)
						{
							((ISupportUpdateableName)rootObject).updateName(nameValidator, (String)value);
						}
						else
						{
							((AbstractBase)rootObject).setProperty(elementContent.getName(), value);
						}
					}
				}

				// For repository versions up to 18, graphical components get media option 1 when
				// they have an action method id above 0, and 12 otherwise.
				if (getVersionInfo().repositoryVersion <= 18 && rootObject instanceof GraphicalComponent)
				{
					GraphicalComponent component = (GraphicalComponent)rootObject;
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
				if (log.isTraceEnabled()) log.trace(new StringBuilder(strings[94]).append(childUuid).append("").toString()); //$NON-NLS-1$
			}

			// Children are always visited, whether or not this object's own properties were
			// updated.
			importChildren(rootObject, sdEntry.children, context, entry);
		}

		// Deletes children the export does not contain. In merge mode a child is deleted when its
		// revision equals the recorded one or local values do not win. With local-wins on: local 7
		// and recorded 7 is deleted, local 8 is kept, and no recorded revision (-1) is kept.
		Iterator ucit = dbiUnusedPersistsByIdMap.values().iterator();
		while (ucit.hasNext())
		{
			IPersist persist = (IPersist)ucit.next();
			boolean delete = false;

			if (userChannel.getMergeEnabled())
			{
				int dbiRevisionNumber = -1;
				if (entry.revisions != null)
				{
					Integer tempInt = (Integer)entry.revisions.get(persist.getUUID().toString());
					if (tempInt != null)
					{
						dbiRevisionNumber = tempInt.intValue();
					}
				}

				delete = (persist.getRevisionNumber() == dbiRevisionNumber || !userChannel.getUseLocalOnMergeConflict());
			}
			else
			{
				delete = true;

				// Without merge, children directly under a parent that has no parent are deleted
				// only when the delete setting allows it; others are always deleted.
				if (parentPersist.getParent() == null)
				{
					delete = userChannel.getDeleteEnabled();
				}
			}

			if (delete)
			{
				IDeveloperRepository repository = (IDeveloperRepository)persist.getRootObject().getRepository();
				repository.deleteObject(persist);
			}
		}

		userChannel.notifyWorkDone((float)-1.0);
	}

	/**
	 * Carries over name-to-id pairs recorded under every repository UUID in the sequences data
	 * other than this repository's own. For each pair, the select strings[174] decides between the
	 * update strings[173] and the insert strings[177], both keyed by repository UUID and name and
	 * tied to entry.elementId. A statement that changes any row count but 1 aborts the import.
	 */
	protected void importSecurityGroups(ImportContext2 context, ImportEntry entry) throws RepositoryException, SQLException
	{
		PreparedStatement select = null;
		PreparedStatement update = null;
		ResultSet resultSet = null;

		try
		{
			if (context.useUuids)
			{
				userChannel.info(strings[178], 0);
				return;
			}

			userChannel.info(strings[175], 0);
			String repositoryUuid = repository.getRepositoryUUID().toString();

			for (Iterator i = entry.data.sequences.byRepository.entrySet().iterator(); i.hasNext();)
			{
				Map.Entry ent = (Map.Entry)i.next();
				String uuid = (String)ent.getKey();
				Map m = (Map)ent.getValue();

				if (repositoryUuid.equals(uuid))
				{
					continue;
				}

				int count = 0;

				for (Iterator j = m.entrySet().iterator(); j.hasNext();)
				{
					Map.Entry entry2 = (Map.Entry)j.next();
					String groupName = (String)entry2.getKey();
					int groupId = ((Integer)entry2.getValue()).intValue();

					select = sqlTransaction.prepareStatement(strings[174]); //$NON-NLS-1$
					select.setString(1, uuid);
					select.setString(2, groupName);

					resultSet = select.executeQuery();

					boolean updateBlobEntry = resultSet.next();
					resultSet.close();
					resultSet = null;
					select.close();
					select = null;

					if (updateBlobEntry)
					{
						update = sqlTransaction.prepareStatement(strings[173]); //$NON-NLS-1$
						update.setInt(1, groupId);
						update.setInt(2, entry.elementId);
						update.setString(3, uuid);
						update.setString(4, groupName);
					}
					else
					{
						update = sqlTransaction.prepareStatement(strings[177]); //$NON-NLS-1$
						update.setString(1, uuid);
						update.setString(2, groupName);
						update.setInt(3, groupId);
						update.setInt(4, entry.elementId);
					}

					int modifiedRows = update.executeUpdate();

					update.close();
					update = null;

					if (modifiedRows != 1)
					{
						throw new RepositoryException(strings[176]);
					}

					// Progress is reported once every 256 pairs, for example at counts 256 and
					// 512.
					if ((++count & 0x0ff) == 0)
					{
						userChannel.notifyWorkDone((float)-1.0);
					}
				}
			}
		}
		finally
		{
			// Statements and result sets are closed and set to null after normal use, so these
			// calls only close what an exception left open.
			Utils.closeResultSet(resultSet);
			Utils.closeStatement(select);
			Utils.closeStatement(update);
		}
	}

	/**
	 * Creates or reuses each exported group by name, links it to this solution's element id, and
	 * inserts its members. Members are resolved from column paths or element UUIDs.
	 */
	protected void importGroupMembers(ImportContext2 context, ImportEntry entry) throws RemoteException, RepositoryException, SQLException
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			Iterator groups = entry.data.groups.iterator();
			while (groups.hasNext())
			{
				GroupEntry groupEntry = (GroupEntry)groups.next();

				boolean groupMissingErrorCode = false;
				int dbiGroupId = -1;

				if (!groupMissingErrorCode)
				{
					ps = sqlTransaction.prepareStatement(strings[115]); //$NON-NLS-1$
					ps.setString(1, groupEntry.name);
					rs = ps.executeQuery();

					if (rs.next())
					{
						dbiGroupId = rs.getInt(1);
					}

					rs.close();
					rs = null;
					ps.close();
					ps = null;
				}
				// For an existing group with no exported members, outside useUuids mode, a count
				// over the group and this element id decides: a result of 0 skips the group.
				if (!groupMissingErrorCode && dbiGroupId > 0 && !context.useUuids && groupEntry.members.size() == 0)
				{
					ps = sqlTransaction.prepareStatement(strings[114]); //$NON-NLS-1$
					ps.setInt(1, dbiGroupId);
					ps.setInt(2, entry.elementId);

					rs = ps.executeQuery();

					if (rs.next())
					{
						groupMissingErrorCode = (rs.getInt(1) == 0);
					}

					rs.close();
					rs = null;
					ps.close();
					ps = null;
				}

				if (!groupMissingErrorCode)
				{
					boolean insertGroup = false;
					if (dbiGroupId > 0)
					{
						// For an existing group, answer 1 leaves it alone and answer 3 adds the
						// link and members for this solution; any other answer aborts with error
						// 1.
						int choice = userChannel.askGroupAlreadyExistsAction(groupEntry.name);
						switch (choice)
						{
							case 1 :
								break;

							case 3 :
								insertGroup = true;
								break;

							default :
								log.error(new StringBuilder(strings[13]).append(choice).toString());
								throw new RepositoryException(1);
						}
					}

					if (dbiGroupId < 0 || insertGroup)
					{
						DatabaseServer s = (DatabaseServer)repository.getServer(strings[43]);
						if (dbiGroupId < 0)
						{
							// A new group takes its id from the sequence of column strings[109] in
							// repository table strings[108], then is inserted with name and
							// description.
							Column groupIdColumn = s.getRepositoryTable(strings[108]).getColumn(strings[109]);
							dbiGroupId = ((Number)repository.getSequenceProvider().getNextSequence(groupIdColumn, true)).intValue();

							ps = sqlTransaction.prepareStatement(strings[117]); //$NON-NLS-1$
							ps.setInt(1, dbiGroupId);
							ps.setString(2, groupEntry.name);
							ps.setString(3, groupEntry.description);
							ps.executeUpdate();
							ps.close();
							ps = null;
						}

						// The solution's element id is the client id stored with the link and with
						// every member row.
						int dbiClientId = entry.elementId;
						ps = sqlTransaction.prepareStatement(strings[113]); //$NON-NLS-1$
						ps.setInt(1, dbiClientId);
						ps.setInt(2, dbiGroupId);
						ps.executeUpdate();
						ps.close();
						ps = null;

						Column memberIdColumn = s.getRepositoryTable(strings[110]).getColumn(strings[111]);

						Iterator members = groupEntry.members.iterator();
						while (members.hasNext())
						{
							GroupMember groupMember = (GroupMember)members.next();

							int columnId = -1;

							// A path with a dot has the form server.table.column: the server
							// passes through renames under key 8, and the path resolves to the
							// column info id. A path with only one dot fails, and a path without
							// dots is an element UUID.
							String memberPath = groupMember.path;
							int firstPointPos = memberPath.indexOf('.'); //$NON-NLS-1$
							if (firstPointPos > 0)
							{
								String sname = memberPath.substring(0, firstPointPos);
								Integer dummy = new Integer(8);
								Map map = (Map)context.renamedNames.get(dummy);
								if (map != null)
								{
									String tempName = (String)map.get(sname);
									if (tempName != null)
									{
										sname = tempName;
									}
								}
								String temp = memberPath.substring(firstPointPos + 1);
								int secondPointPos = temp.indexOf('.'); //$NON-NLS-1$
								if (secondPointPos > 0)
								{
									String tname = temp.substring(0, secondPointPos);
									String cname = temp.substring(secondPointPos + 1);
									DatabaseServer memberServer = (DatabaseServer)repository.getServer(sname);
									if (memberServer != null)
									{
										Table t = memberServer.getTable(tname);
										if (t != null)
										{
											Column c = t.getColumn(cname);
											if (c != null)
											{
												columnId = c.getColumnInfo().getID();
											}
										}
									}
								}
								else
								{
									throw new RepositoryException(strings[116]);
								}
							}
							else
							{
								UUID uuid = null;

								if (!context.useUuids)
								{
									uuid = UUID.fromString(groupMember.path);
								}
								else
								{
									uuid = (UUID)context.uuidsByName.get(groupMember.path);
									if (uuid == null) throw new RepositoryException(226);
								}

								columnId = repository.getElementIdForUUID(uuid);
							}

							// Members whose column or element could not be resolved keep -1 and
							// are skipped without a message.
							if (columnId > 0)
							{
								int memberId = ((Number)repository.getSequenceProvider().getNextSequence(memberIdColumn, true)).intValue();

								ps = sqlTransaction.prepareStatement(strings[112]); //$NON-NLS-1$
								ps.setInt(1, memberId);
								ps.setInt(2, dbiGroupId);
								ps.setInt(3, columnId);
								// Negative positions are stored as SQL NULL.
								if (groupMember.position >= 0)
								{
									ps.setInt(4, groupMember.position);
								}
								else
								{
									ps.setNull(4, Types.INTEGER);
								}

								if (groupMember.subPosition >= 0)
								{
									ps.setInt(5, groupMember.subPosition);
								}
								else
								{
									ps.setNull(5, Types.INTEGER);
								}
								ps.setInt(6, dbiClientId);
								ps.executeUpdate();

								ps.close();
								ps = null;
							}
						}
					}
				}
				userChannel.notifyWorkDone((float)-1.0);
			}
		}
		finally
		{
			Utils.closeResultSet(rs);
			Utils.closeStatement(ps);
		}
	}

	/**
	 * Adds each exported user through SecurityAccessServer and puts it into its groups. It runs
	 * after the commit and reports every failure to the user channel instead of throwing.
	 */
	private void importUsers(Set users)
	{
		try
		{
			if (dataServer == null || clientId == null)
			{
				userChannel.info(strings[164], 2);
				return;
			}

			int answer = userChannel.askUserImportPolicy();
			// Policy 0 skips all users. Policy 2 deletes an existing user and adds it again; other
			// policies keep the existing user id.
			if (answer == 0)
			{
				userChannel.info(strings[168], 1);
				return;
			}

			boolean addUserToAdministrators = userChannel.getAddUsersToAdministratorGroup();

			HashMap groupNames2GroupIds = new HashMap();
			SecurityAccessServer sas = new SecurityAccessServer(dataServer);
			Iterator userIt = users.iterator();
			while (userIt.hasNext())
			{
				UserEntry entry = (UserEntry)userIt.next();

				int userId = sas.getUserIdByUserName(clientId, entry.name);
				if (userId != -1)
				{
					if (answer == 2)
					{
						sas.deleteUser(clientId, userId);
						userId = -1;
					}
				}
				if (userId == -1)
				{
					userId = sas.addUser(clientId, entry.name, entry.password, null);
					// A user that cannot be added is reported at level 3 and skipped, together
					// with its groups.
					if (userId == -1)
					{
						userChannel.info(new StringBuilder(strings[169]).append(entry.name).append(strings[8]).toString(), 3);
						continue;
					}
				}

				Iterator groupNameIt = entry.groups.iterator();
				while (groupNameIt.hasNext())
				{
					String name = (String)groupNameIt.next();
					// Group ids are cached by name. An unknown group (-1) is reported for this
					// user and not cached, so it is looked up again for the next user.
					Integer groupId = (Integer)groupNames2GroupIds.get(name);
					if (groupId == null)
					{
						groupId = new Integer(sas.getGroupId(clientId, name));
						if (groupId.intValue() == -1)
						{
							userChannel.info(new StringBuilder(strings[167]).append(name).append(strings[166]).append(entry.name).append(strings[170]).toString(),
								3);
							continue;
						}
						groupNames2GroupIds.put(name, groupId);
					}

					// The group named strings[163] is joined only when
					// getAddUsersToAdministratorGroup is true; otherwise the skip is reported.
					if (strings[163].equals(name) && !addUserToAdministrators)
					{
						userChannel.info(new StringBuilder(strings[171]).append(entry.name).append(strings[165]).append(strings[163]).append(strings[8]).toString(),
							1);
						continue;
					}
					sas.addUserToGroup(clientId, userId, groupId.intValue());
				}
				userChannel.notifyWorkDone((float)-1.0);
			}
		}
		catch (Throwable t)
		{
			userChannel.info(new StringBuilder(strings[162]).append(t).toString(), 3);
			log.error("", t); //$NON-NLS-1$
		}
	}

	/**
	 * Import the sampledata from all specified server.table paths.
	 * For each path file in the jar import all data when there is no data in the db table
	 */
	private void importSampleData(final JarFile jar, final ImportContext2 context, IXMLImportUserChannel info)
	{
		try
		{
			if (dataServer == null || clientId == null)
			{
				info.info(strings[136], 2);
				return;
			}
			IDataServer dataServerInternal = dataServer;
			boolean importAll = false;

			info.info(strings[142], 0);
			List e = new ArrayList();
			Enumeration enummeration = jar.entries();
			while (enummeration.hasMoreElements())
			{
				JarEntry je = (JarEntry)enummeration.nextElement();
				// Sample data files are the non-directory entries under either of two prefixes.
				if ((je.getName().startsWith(strings[143]) || je.getName().startsWith(strings[134])) &&
					!je.isDirectory())
				{
					e.add(je);
				}
			}
			if (e.size() > 0)
			{
				if (!importAll)
				{
					// One question covers all sample files; any answer but 2 skips them.
					int n = info.askImportSampleData();
					if (n != 2)
					{
						info.info(strings[145], 1);
						return;
					}
					importAll = true;
				}

				for (Object entryObject : e)
				{
					JarEntry je = (JarEntry)entryObject;
					String option = je.getName();
					// After the prefix is stripped (and, for the second prefix, the first '/' is
					// removed), and the suffix strings[138] is dropped, the rest is split at its
					// first '.'. For example, s.t gives server s and table t.
					if (option.startsWith(strings[134]))
					{
						option = option.substring(strings[134].length());
					}
					else if (option.startsWith(strings[143]))
					{
						option = option.substring(strings[143].length());
						int pos = option.indexOf('/');
						option = option.substring(0, pos) + "" + option.substring(pos + 1); //$NON-NLS-1$
					}
					else
					{
						continue;
					}
					if (option.endsWith(strings[138]))
					{
						option = option.substring(0, option.length() - strings[138].length());
					}

					int pos = option.indexOf('.');
					String serverName = option.substring(0, pos);
					String tableName = option.substring(pos + 1);

					Integer dummy = new Integer(8);
					Map map = (Map)context.renamedNames.get(dummy);
					if (map != null && map.containsKey(serverName))
					{
						serverName = (String)map.get(serverName);
					}
					DatabaseServer dbs = (DatabaseServer)repository.getServer(serverName);
					if (dbs == null) continue;
					Table table = dbs.getTable(tableName);
					if (table == null) continue;

					// A count query runs through the data server; only tables that are empty
					// receive sample rows.
					String sql = dbs.getSQLQuerySet(SQLGenerator.createAggregateSelect(0, table, ""), null, 0, -1, false).getSelect().getSql(); //$NON-NLS-1$
					QueryCustomSelect query = new QueryCustomSelect(sql);

					Number count = (Number)dataServerInternal.performCustomQuery(clientId, table.getServerName(), table.getName(), null, query, null, 0, 10000).getRow(0)[0];
					if (count.intValue() == 0)
					{
						InputStream is = jar.getInputStream(je);
						ObjectInputStream ois = new ObjectInputStream(is);
						// Streams hold a header object, the row count, an unused type int, the
						// column names and then the rows. The filter accepts only java.lang,
						// java.math, java.sql and java.util classes and the UUID class, and
						// rejects everything else.
						ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.math.*;java.sql.*;java.util.*;com.pritalia.j2db.util.UUID;!*"));
						ois.readObject();
						int datasetSize = ois.readInt();
						ois.readInt(); //dataset type not used here...
						String[] colNames = (String[])ois.readObject(); // colNames

						List rows = new ArrayList(datasetSize > 50 ? 51 : datasetSize);
						if (datasetSize > 0)
						{
							String transaction_id = null;
							boolean committed = false;
							try
							{
								transaction_id = dataServer.startTransaction(clientId, dbs.getName());
								for (int i = 0; i < datasetSize; i++)
								{
									rows.add((Object[])ois.readObject());
									// Rows are flushed every 50 indexes. With 120 rows the first
									// insert at i = 50 carries rows 0 to 50 (51 rows, hence the
									// initial capacity), the second at i = 100 carries 50, and the
									// final call carries 19.
									if (i % 50 == 0 && i != 0)
									{
										BufferedDataSet datasetInbound = new BufferedDataSet(colNames, rows);
										((IDataServerInternal)dataServerInternal).doInserts(clientId, transaction_id, table, datasetInbound, null);
										rows.clear();
									}
								}
								BufferedDataSet datasetInbound = new BufferedDataSet(colNames, rows);
								((IDataServerInternal)dataServerInternal).doInserts(clientId, transaction_id, table, datasetInbound, null);
								committed = dataServer.endTransactions(clientId, new String[] { transaction_id }, true);
							}
							catch (Exception e1)
							{
								info.info(strings[139] + table.getName() + strings[132] + e1, 2);
								log.error("", e1); //$NON-NLS-1$
							}
							finally
							{
								// If the inserts or the commit fail, the data server transaction
								// is ended without committing; the error is reported and the next
								// file is processed.
								if (!committed)
								{
									dataServer.endTransactions(clientId, new String[] { transaction_id }, false);
								}
							}
							// sync the column sequence on all clients
							dbs.syncColumnSequencesWithDB(table);
							// Column sequences are resynced with the table after rows were
							// written.
							info.info(strings[140] + table.getName(), 0);
						}
						else
						{
							info.info(strings[133] + table.getName(), 0);
						}
						ois.close();
					}
					else
					{
						info.info(strings[137] + table.getName() + strings[135], 1);
					}
				}
			}
			info.info(strings[141], 0);
		}
		catch (Throwable t)
		{
			info.info(strings[144] + t, 3);
			log.error("", t); //$NON-NLS-1$
		}
	}

	/**
	 * Import the i18n table definition and or data
	 */
	private void importI18nData(JarFile jarFile, ImportContext2 context, IXMLImportUserChannel info)
	{
		try
		{
			if (dataServer == null || clientId == null)
			{
				info.info(strings[160], 2);
				return;
			}

			IDataServer dataServerInternal = dataServer;
			List i18nFileEntries = new ArrayList();
			// A single structure entry takes precedence; without it, every non-directory entry
			// under strings[159] is processed.
			JarEntry structureEntryFile = jarFile.getJarEntry(strings[150]);
			if (structureEntryFile != null)
			{
				i18nFileEntries.add(structureEntryFile);
			}
			else
			{
				Enumeration enummeration = jarFile.entries();
				while (enummeration.hasMoreElements())
				{
					JarEntry je = (JarEntry)enummeration.nextElement();
					if (je.getName().startsWith(strings[159]) && !je.isDirectory())
					{
						i18nFileEntries.add(je);
					}
				}
			}

			if (i18nFileEntries.size() > 0)
			{
				// Any answer but 2 skips all i18n files.
				int n = info.askImportI18NPolicy();
				if (n != 2)
				{
					info.info(strings[155], 1);
					return;
				}
				info.info(strings[147], 0);

				for (Object entryObject : i18nFileEntries)
				{
					InputStream is = jarFile.getInputStream((JarEntry)entryObject);
					ObjectInputStream ois = new ObjectInputStream(is);
					ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.math.*;java.sql.*;java.util.*;com.pritalia.j2db.util.UUID;!*"));
					String dbServerName = (String)ois.readObject();
					// The table name is lowercased before lookup and creation. The server name
					// passes through renames under key 8.
					String dbTableName = ((String)ois.readObject()).toLowerCase();

					Integer dummy = new Integer(8);
					Map map = (Map)context.renamedNames.get(dummy);
					if (map != null && map.containsKey(dbServerName))
					{
						dbServerName = (String)map.get(dbServerName);
					}
					DatabaseServer dbs = (DatabaseServer)repository.getServer(dbServerName);
					// A missing server is reported at level 3 and stops processing of all
					// remaining i18n files.
					if (dbs == null)
					{
						info.info(strings[156] + dbTableName + strings[77] + dbServerName + strings[148], 3);
						return;
					}
					Table table = dbs.getTable(dbTableName);
					if (table == null)
					{
						// create the missing table
						IValidateName nameValidator = DummyValidator.INSTANCE;
						// A missing table is created with four columns, the first named after the
						// table plus strings[154], and is synced to the database before rows are
						// written.
						table = dbs.createNewTable(nameValidator, dbTableName, false);
						table.createNewColumn(nameValidator, dbTableName + strings[154], 4, 0, false, true);
						table.createNewColumn(nameValidator, strings[149], 12, 150, false);
						table.createNewColumn(nameValidator, strings[157], 12, 5, true);
						table.createNewColumn(nameValidator, strings[151], 12, 2000, true);
						dbs.syncTableObjWithDB(table, false, false, null);
					}
					int datasetSize = ois.readInt();
					ois.readInt(); //dataset type not used here...
					String[] cols = (String[])ois.readObject(); // colNames
					List rows = new ArrayList();
					if (datasetSize > 0)
					{
						// All rows of a file are read into memory and applied in one data server
						// transaction.
						for (int i = 0; i < datasetSize; i++)
						{
							Object[] o = (Object[])ois.readObject();
							rows.add(o);
						}
						BufferedDataSet datasetInbound = new BufferedDataSet(cols, rows);

						String tx_id = null;
						boolean committed = false;
						try
						{
							tx_id = dataServer.startTransaction(clientId, dbs.getName());
							((IDataServerInternal)dataServerInternal).doI18NUpdates(clientId, tx_id, table, datasetInbound, info.getInsertNewI18NKeysOnly());
							committed = dataServer.endTransactions(clientId, new String[] { tx_id }, true);
						}
						finally
						{
							if (!committed)
							{
								dataServer.endTransactions(clientId, new String[] { tx_id }, false);
							}
						}
						dbs.syncColumnSequencesWithDB(table);
						info.info(strings[158] + table.getName(), 0);
					}
					else
					{
						info.info(strings[153] + table.getName(), 0);
					}
					ois.close();
				}
			}
			info.info(strings[161], 0);
		}
		catch (Throwable t)
		{
			info.info(strings[152] + t, 3);
			log.error("", t); //$NON-NLS-1$
		}
	}

	/**
	 * Sets the active release of each imported style to its latest release.
	 * 
	 * @param rootObjects array of just imported root objects, can be null
	 */
	public void updateActiveReleases(IRootObject[] rootObjects) throws RepositoryException
	{
		if (rootObjects != null)
		{
			for (IRootObject rootObject : rootObjects)
			{
				// Only type 10 roots, the type importStyles creates, are touched, and only when
				// their active release differs from the latest one.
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

	/**
	 * Converts the string to a char array. When the array is shorter than two chars, its first
	 * char is XORed with a fixed value before the array is returned.
	 */
	private static char[] decodeChars(String s)
	{
		char[] chars = s.toCharArray();
		if (chars.length < 2)
		{
			chars[0] ^= 0x7a;
		}
		return chars;
	}

	/**
	 * XORs each char in place with one of five fixed keys chosen by its index modulo 5, and
	 * returns the interned string.
	 */
	private static String decodeString(char[] chars)
	{
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 25;
					break;
				case 1 :
					key = 57;
					break;
				case 2 :
					key = 13;
					break;
				case 3 :
					key = 66;
					break;
				default :
					key = 122;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Message texts, SQL statements and jar entry names used by index throughout the class; built
	 * once in the static initializer.
	 */
	private static final String[] strings;

	static
	{
		String[] encoded = new String[] { //
		"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", //
		"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", //
		"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", //
		"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", //
		"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", //
		"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", //
		"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", //
		"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", //
		"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		// Each entry is passed through decodeChars and then decodeString.
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			strings[i] = decodeString(decodeChars(encoded[i]));
		}
		// The logger name is decoded the same way, after the table is built.
		log = LoggerFactory.getLogger(decodeString(decodeChars("")));
	}
}

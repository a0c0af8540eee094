/*
 * Reads a solution archive from a JarFile and writes its contents into a DatabaseRepository inside
 * one JDBC transaction. importSolution drives fixed phases: load the listed modules and then the
 * main solution through the loader classes, resolve element ids and names with the
 * IXMLImportUserChannel, and import tables, styles, permissions and blobs. It then verifies a
 * combined digest of every entry read, applies solution properties, child objects, media and
 * groups, imports sample and i18n data, and commits; users are imported after the commit. An
 * ImportContext carries state between steps: the uuid replacement map, rename maps keyed by type
 * id, blob ids, style names and unresolved uuid references. Any exception rolls back the
 * transaction and the in-memory changes of the solutions created.
 */
package com.pritalia.j2db.server.xmlimport;

import com.pritalia.j2db.dataprocessing.BufferedDataSet;
import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.dataprocessing.IDataServerInternal;
import com.pritalia.j2db.dataprocessing.SQLGenerator;
import com.pritalia.j2db.pool.DatabaseConnection;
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
import com.pritalia.j2db.server.IUnresolvedUUIDResolver;
import com.pritalia.j2db.server.dataprocessing.UserManager;
import com.pritalia.j2db.server.persist.ChangeHandler;
import com.pritalia.j2db.server.persist.DatabaseRepository;
import com.pritalia.j2db.server.persist.DatabaseServer;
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
import java.lang.reflect.Method;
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
 * Imports the contents of a solution archive into the repository.
 */
@SuppressWarnings("nls")
class SolutionImporter extends AbstractImportHandler
{

	/**
	 * The logger category is one of the constants produced by the two helpers at the end of the
	 * class.
	 */
	private static final Log log = LogFactory.getLog(decodeChars(decodeString("")));


	protected DatabaseRepository repository = null;

	/**
	 * Used by updateName when a persist's name property is set; importDatabaseTables declares its
	 * own local validator instead.
	 */
	protected IValidateName nameValidator = DummyValidator.INSTANCE;

	/**
	 * Taken from the repository in the constructor. It maps content ids to property specs for both
	 * style and persist import.
	 */
	protected ContentSpec contentSpec = null;

	// JDBC connection used while an import runs
	protected DatabaseConnection connection;


	protected SolutionImporter(VersionInfo info, DatabaseRepository repository, IDataServer server, String clientId, IXMLImportUserChannel channel)
		throws RepositoryException
	{
		super(info, server, clientId, channel);
		// A null repository is rejected at once, because every import step goes through it.
		if (repository == null)
		{
			throw new IllegalArgumentException(strings[28]);
		}
		this.repository = repository;
		contentSpec = repository.getContentSpec();
	}

	/**
	 * Returns the created or updated solutions and styles, or null when there are none. With
	 * newUuids every archive uuid is replaced by a fresh one. This forbids a fixed solution name
	 * and turns permission import off.
	 */
	public IRootObject[] importSolution(JarFile jar, boolean newUuids) throws RepositoryException
	{
		ImportContext ctx = new ImportContext();
		try
		{
			repository.getRootObjectMetaDatasForType(43);

			// All changes from here on go into a single JDBC transaction
			connection = repository.getConnection();
			// Nothing is written before this point. The commit comes only after the sample and
			// i18n steps, and the catch block rolls back.
			connection.startTransaction();
			// importDatabaseTables later gets this handler back from the connection and points it
			// at each table in turn.
			connection.setTableHandler(new TableImportHandler());

			// Digests of all read entries
			TreeMap digests = new TreeMap();
			// The TreeMap sorts by entry name, so the combined digest does not depend on read
			// order. It always holds this version-info digest, so it is never empty.
			digests.put(strings[4], getVersionInfo().getDigest());

			JarEntry zipEntry;
			List solutionNames = new ArrayList();

			// Read the contained module names, if listed
			zipEntry = jar.getJarEntry(strings[1]);
			// Each line of the optional module list names one module, and the list entry itself is
			// digested.
			if (zipEntry != null)
			{
				InputStream is = jar.getInputStream(zipEntry);
				MessageDigest digest = MessageDigest.getInstance(strings[0]);
				BufferedReader zipReader = new BufferedReader(new InputStreamReader(new DigestInputStream(is, digest)));
				String name;
				while ((name = zipReader.readLine()) != null)
				{
					solutionNames.add(name);
				}
				zipReader.close();
				digests.put(strings[1], digest.digest());
			}
			// The main solution is appended last, so every later loop handles the modules before
			// it.
			solutionNames.add(strings[3]);

			// Load the solution structures
			ctx.newUuids = newUuids;
			for (int i = 0; i < solutionNames.size(); i++)
			{
				SolutionInfo solutionInfo = new SolutionInfo();
				String name = (String)solutionNames.get(i);
				String path = strings[8];
				// Modules get a sub-path built from their name; the main solution keeps the base
				// path.
				if (!strings[3].equals(name))
				{
					path += strings[5] + name + "";
				}
				SolutionNode solution = new SolutionNode();
				solution.index = new CssStyleLoader().load(jar, path, digests);
				solution.header = new ColumnInfoLoader().load(jar, path, digests);
				solution.attributes = new ValueListLoader().load(jar, path, digests);
				solution.views = new FormLoader().load(jar, path, digests);
				solution.tasks = new MediaLoader().load(jar, path, digests);
				solution.sessions = new RelationLoader().load(jar, path, digests);
				// Below XML version 6, style data comes from the legacy loader, which reads
				// without the per-solution path. importStyles switches on the same version to
				// choose between CSS text and property values.
				if (getVersionInfo().getXMLVersion() < 6)
				{
					solution.handles = new LegacyLoader().load(jar, digests);
				}
				else
				{
					solution.handles = new ProcessLoader().load(jar, path, digests);
				}
				solutionInfo.node = solution;
				solutionInfo.path = solution.header.caption;
				// Revision numbers stored for this repository's uuid. importPersists uses them to
				// detect local edits while merging, and resolveElementId clears them when uuids
				// are renewed.
				solutionInfo.properties = solution.index.columnIndexes.get(repository.getRepositoryUUID().toString());
				ctx.solutionInfos.put(name, solutionInfo);
			}

			// Assign new uuids if requested
			if (ctx.newUuids)
			{
				// Must run before id resolution, which looks the replacement uuids up.
				assignNewUuids(ctx);
			}

			// Resolve element ids
			for (int i = 0; i < solutionNames.size(); i++)
			{
				// Ids are resolved for all solutions before any name, because name resolution
				// reads the id this step stores in solutionInfo.version.
				resolveElementId(ctx, ctx.solutionInfos.get(solutionNames.get(i)));
			}

			// Resolve root object names
			for (int i = 0; i < solutionNames.size(); i++)
			{
				resolveRootObjectName(ctx, ctx.solutionInfos.get(solutionNames.get(i)));
			}

			// Import tables, styles and blobs and create the solutions
			for (int i = 0; i < solutionNames.size(); i++)
			{
				String name = (String)solutionNames.get(i);
				SolutionInfo solutionInfo = ctx.solutionInfos.get(name);
				String path = strings[8];
				if (!strings[3].equals(name))
				{
					path += strings[5] + name + "";
				}
				// Import database table definitions
				if (!solutionInfo.active)
				{
					// Solutions flagged active during name resolution skip table, permission and
					// root-object import. Their styles and blobs are still read so those entries
					// enter the digest.
					importDatabaseTables(ctx, solutionInfo);
				}
				// Assign CSS styles contained in this solution
				importStyles(jar, path, ctx, solutionInfo, digests);
				// Permissions are imported only when the archive's uuids are kept.
				if (!ctx.newUuids && !solutionInfo.active)
				{
					importPermissions(ctx, solutionInfo);
				}
				// Import blobs
				importBlobs(jar, path, ctx, solutionInfo, digests);
				if (!solutionInfo.active)
				{
					// Create or load the solution root object
					loadSolution(ctx, solutionInfo);
				}
			}

			// At this point, all CSS styles, blobs and tables are in repository

			// Compute total digest
			byte[][] allDigests = new byte[digests.size()][];
			int digestIdx = 0;
			// Combined digest: first each entry name's bytes in sorted order, then the digest
			// bytes interleaved by position. Example with entries A and B of 3 bytes each: A0, B0,
			// A1, B1, A2, B2. It relies on every stored digest being at least as long as the
			// first.
			MessageDigest digest = MessageDigest.getInstance(strings[10]);
			for (Iterator i = digests.entrySet().iterator(); i.hasNext();)
			{
				Map.Entry entry = (Map.Entry)i.next();
				if (log.isTraceEnabled())
				{
					log.trace(strings[9] + entry.getKey() + "" + Utils.encodeBASE64((byte[])entry.getValue()));
				}
				digest.update(((String)entry.getKey()).getBytes(strings[2]));
				allDigests[digestIdx++] = (byte[])entry.getValue();
			}
			for (int i = 0; i < allDigests[0].length; i++)
			{
				for (int j = 0; j < allDigests.length; j++)
				{
					digest.update(allDigests[j], i, 1);
				}
			}
			String digestString = Utils.encodeBASE64(digest.digest());
			log.trace(strings[6] + digestString);

			// Same as XML version greater than 3. Example: version 4 gives -1 and is verified;
			// version 3 gives 0 and is not.
			if (3 - getVersionInfo().getXMLVersion() < 0)
			{
				zipEntry = jar.getJarEntry(strings[7]);
				if (zipEntry == null)
				{
					throw new RepositoryException(218);
				}
				BufferedReader zipReader = new BufferedReader(new InputStreamReader(jar.getInputStream(zipEntry)));
				String temp = zipReader.readLine();
				// The first line must be a fixed prefix followed exactly by the computed digest. A
				// missing entry, a missing line or a mismatch all raise error 218.
				if (temp == null || !temp.startsWith(strings[11]))
				{
					throw new RepositoryException(218);
				}
				if (!temp.substring(strings[11].length()).equals(digestString))
				{
					throw new RepositoryException(218);
				}
			}

			// Load the solution objects, one solution at a time
			List sessions = new ArrayList();
			for (Iterator i = solutionNames.iterator(); i.hasNext();)
			{
				String name = (String)i.next();
				SolutionInfo solutionInfo = ctx.solutionInfos.get(name);
				Solution s = solutionInfo.solution;
				SolutionNode node = solutionInfo.node;
				if (!solutionInfo.active)
				{
					// Must run before the root update below: it imports the child objects and sets
					// solutionInfo.root. importMedia and importGroups then use the solution and
					// the id prepared earlier.
					applySolutionProperties(ctx, solutionInfo);
					importMedia(jar, ctx, solutionInfo);
					importGroups(ctx, solutionInfo);
					if (node.sessions != null)
					{
						sessions.add(node.sessions);
					}
					if (s != null)
					{
						s.getSolutionMetaData().setSolutionType(solutionInfo.node.header.depth);
						// The unresolved-reference resolver is installed only around this update
						// and reset to null right after it.
						repository.setUnresolvedUUIDResolver(ctx.unresolved);
						repository.updateRootObject(s);
						repository.setUnresolvedUUIDResolver((IUnresolvedUUIDResolver)null);
						repository.registerChangeHandler((ChangeHandler)s.getChangeHandler(), s.getRootObjectMetaData());
					}
				}
			}

			// Import sample and i18n data, then commit
			importSampleData(jar, ctx, channel);
			importI18nData(jar, ctx, channel);
			// Everything written through connection is committed here. The user import that
			// follows reports failures to the channel and cannot undo this commit.
			connection.commit();

			try
			{
				for (Iterator i = sessions.iterator(); i.hasNext();)
				{
					Set users = (Set)i.next();
					importUsers(users);
				}
			}
			catch (Exception e)
			{
				channel.info(strings[12] + e, 3);
			}

			// Drop the styles that were skipped
			for (Iterator i = ctx.styleNames.entrySet().iterator(); i.hasNext();)
			{
				Map.Entry entry = (Map.Entry)i.next();
				if (entry.getValue() == null)
				{
					i.remove();
				}
			}
			// assemble return value
			List topLevels = new ArrayList();

			// Builds the result with the main solution first, then the modules, then the styles.
			// Solutions flagged active are left out.
			SolutionInfo mainInfo = ctx.solutionInfos.remove(strings[3]);
			if (!mainInfo.active)
			{
				topLevels.add(mainInfo.solution);
			}
			// add the imported modules
			for (Iterator i = ctx.solutionInfos.values().iterator(); i.hasNext();)
			{
				SolutionInfo solutionInfo = (SolutionInfo)i.next();
				if (!solutionInfo.active)
				{
					topLevels.add(solutionInfo.solution);
				}
			}
			topLevels.addAll(ctx.styleNames.values());
			return topLevels.size() > 0 ? (IRootObject[])topLevels.toArray(new IRootObject[topLevels.size()]) : null;
		}
		catch (Exception e)
		{

			// Rolls back the JDBC transaction and discards unsaved changes of each solution object
			// created so far, then rethrows the cause wrapped in a RepositoryException.
			Utils.rollback(connection);

			// Clean up cache
			for (Iterator i = ctx.solutionInfos.values().iterator(); i.hasNext();)
			{
				SolutionInfo solutionInfo = (SolutionInfo)i.next();
				if (solutionInfo.solution != null)
				{
					RepositoryException re = ((ChangeHandler)solutionInfo.solution.getChangeHandler()).rollbackChanges((Exception)null);
					if (re != null)
					{
						log.error(re);
					}
				}
			}
			log.trace(e);
			throw new RepositoryException(e);
		}
		finally
		{
			Utils.closeConnection(connection);
			// Cleared so helper methods cannot reuse a closed connection after the import.
			connection = null;
		}
	}

	/**
	 * Gives a random replacement uuid to each element uuid listed in a solution's index under the
	 * index name, and to each solution root. The map is keyed by the archive's uuid string.
	 */
	protected void assignNewUuids(ImportContext ctx)
	{
		for (Iterator i = ctx.solutionInfos.values().iterator(); i.hasNext();)
		{
			SolutionInfo solutionInfo = (SolutionInfo)i.next();

			// All element uuids of the index
			TableIndex index = solutionInfo.node.index;
			Map indices = (Map)index.columnIndexes.get(index.name);
			for (Iterator j = indices.keySet().iterator(); j.hasNext();)
			{
				ctx.uuidMap.put((String)j.next(), UUID.randomUUID());
			}

			// Root object
			ctx.uuidMap.put(solutionInfo.node.header.name, UUID.randomUUID());
		}
	}

	/**
	 * Stores the element id in solutionInfo.version and the uuid string in solutionInfo.name. With
	 * new uuids, the mapped uuid and a fresh id are used and the stored revisions are cleared.
	 * Otherwise the archive uuid's existing id is reused, or a new one is taken when the lookup
	 * returns -100.
	 */
	protected void resolveElementId(ImportContext ctx, SolutionInfo solutionInfo) throws RepositoryException, SQLException
	{
		String uuid = solutionInfo.node.header.name;
		int resolved = -100;

		// A non-blank name in any header makes ctx.nameSpecified true for the rest of the import.
		// Later name conflicts then raise errors instead of prompting the user.
		boolean nameSpecified = solutionInfo.node.header.path != null && solutionInfo.node.header.path.trim().length() != 0;
		ctx.nameSpecified = ctx.nameSpecified || nameSpecified;
		if (ctx.newUuids)
		{
			if (nameSpecified)
			{
				// A fixed solution name cannot be combined with renewed uuids.
				throw new RepositoryException(strings[83]);
			}
			UUID replacement = ctx.uuidMap.get(uuid);
			if (replacement == null)
			{
				throw new RepositoryException(226);
			}
			uuid = replacement.toString();
			resolved = (int)repository.getNewElementId(13);
			solutionInfo.properties = null;
		}
		else
		{
			resolved = repository.getElementIdForUUIDString(uuid);
			if (resolved == -100)
			{
				resolved = (int)repository.getNewElementId(13);
			}
		}
		solutionInfo.version = resolved;
		solutionInfo.name = uuid;
		log.trace(strings[85] + resolved + strings[84] + uuid + strings[86]);
	}

	/**
	 * Settles the local name. When uuids are kept and the id already has a root object under
	 * another name, a fixed name raises an error; otherwise the user answers 1 to cancel or 2 to
	 * adopt the local name. Any change is recorded under renames key 43, which module-name
	 * properties are later rewritten through.
	 */
	protected void resolveRootObjectName(ImportContext ctx, SolutionInfo solutionInfo) throws RepositoryException, SQLException
	{
		String name = null;
		int resolved = solutionInfo.version;
		name = solutionInfo.path;

		// Ask the user how to proceed if the id is known under another name
		if (!ctx.newUuids)
		{
			RootObjectMetaData meta = repository.getRootObjectMetaData(resolved);
			if (meta != null)
			{
				String original = meta.getName();
				if (!original.equals(name))
				{
					if (ctx.nameSpecified)
					{
						throw new RepositoryException(strings[66] + name + strings[61] + original + strings[65]);
					}
					int action = channel.askImportRootObjectAsLocalName(name, original, 43);
					switch (action)
					{
						case 1 :
						{
							throw new RepositoryException(403);
						}
						case 2 :
						{
							name = original;
							break;
						}
						default :
						{
							log.error(strings[30] + action);
							throw new RepositoryException(1);
						}
					}
				}
			}
		}

		// Look up the root object by name
		RootObjectMetaData meta = repository.getRootObjectMetaData(name, 43);
		if (meta == null && ctx.newUuids)
		{
			// With new uuids, a name that is still free can be replaced by the user; only action 4
			// with a non-null new name changes it.
			int action = channel.askRenameRootObjectAction(name, 43);
			if (action == 4 && channel.getNewName() != null)
			{
				name = channel.getNewName();
				meta = repository.getRootObjectMetaData(name, 43);
			}
		}

		// The name is used by another root object
		if (meta != null && meta.getRootObjectId() != resolved)
		{
			// With a fixed name, a clash with another root object is an error instead of a
			// question.
			if (ctx.nameSpecified)
			{
				throw new RepositoryException(strings[64] + name + strings[63]);
			}
			// Ask for another name until there is no conflict left
			while (meta != null && meta.getRootObjectId() != resolved && !solutionInfo.active)
			{
				// Answers: 1 cancels, 4 tries a new name, 6 flags the solution active. Metadata is
				// read again after each answer, so the loop ends once the name is free, belongs to
				// this id, or the solution is flagged active.
				int action = channel.askRenameRootObjectAction(name, 43);
				switch (action)
				{
					case 1 :
					{
						throw new RepositoryException(403);
					}
					case 4 :
					{
						name = channel.getNewName();
						break;
					}
					case 6 :
					{
						solutionInfo.active = true;
						break;
					}
					default :
					{
						log.error(strings[30] + action);
						throw new RepositoryException(1);
					}
				}
				meta = repository.getRootObjectMetaData(name, 43);
			}
		}
		// Register name rename, later referenced
		if (!solutionInfo.path.equals(name))
		{
			Map renames = ctx.renames.get(new Integer(43));
			if (renames == null)
			{
				renames = new HashMap();
				ctx.renames.put(new Integer(43), renames);
			}
			renames.put(solutionInfo.path, name);
		}
		solutionInfo.path = name;
		log.trace(strings[62] + name + strings[60]);
	}

	/**
	 * Handles each style of the solution. From XML version 6, the CSS text is read from its own
	 * entry and digested; older archives rebuild it from property values. Each name is processed
	 * once per import, tracked in ctx.styleNames, where an imported style is stored under its
	 * final name.
	 */
	protected void importStyles(JarFile jar, String basePath, ImportContext ctx, SolutionInfo solutionInfo, TreeMap digests) throws RepositoryException,
		NoSuchAlgorithmException, IOException, IllegalArgumentException, SQLException, IntrospectionException, IllegalAccessException,
		InvocationTargetException
	{
		channel.info(strings[157] + basePath + "", 0);
		boolean xmlDump = getVersionInfo().getXMLVersion() > 5;

		for (Iterator i = solutionInfo.node.handles.iterator(); i.hasNext();)
		{
			String name;
			String cssText = null;
			Set properties = null;
			if (xmlDump)
			{
				StyleRef htmlRef = (StyleRef)i.next();
				name = htmlRef.name;
				String entryPath = basePath + strings[159] + htmlRef.path + strings[161];
				JarEntry entry = jar.getJarEntry(entryPath);
				// A listed style whose entry is missing aborts the whole import.
				if (entry == null)
				{
					channel.info(strings[162] + entryPath + strings[165] + name + strings[168], 3);
					throw new RepositoryException(226);
				}
				MessageDigest digest = MessageDigest.getInstance(strings[0]);
				BufferedReader reader = new BufferedReader(new InputStreamReader(new DigestInputStream(jar.getInputStream(entry), digest)));
				StringBuffer html = new StringBuffer();
				char[] buffer = new char[1024];
				for (int length = -1; (length = reader.read(buffer)) != -1;)
				{
					html.append(buffer, 0, length);
				}
				reader.close();
				digests.put(entry.getName(), digest.digest());
				cssText = html.toString();
			}
			else
			{
				StyleData styleData = (StyleData)i.next();
				name = styleData.name;
				properties = styleData.properties;
			}

			// Placed after the read, so the style entries of an active solution still enter the
			// digest.
			if (solutionInfo.active)
			{
				continue;
			}

			// Skip styles that were already handled
			if (ctx.styleNames.containsKey(name))
			{
				continue;
			}
			// Marks the name as seen with a null value; the value becomes the Style only if it is
			// imported.
			ctx.styleNames.put(name, null);

			// Store original for possible rename action interpretation
			String existingName = name;
			// Find existing style, if any
			RootObjectMetaData meta = repository.getRootObjectMetaData(name, 10);

			// Ask until the name no longer collides with an existing style
			boolean collision = false;
			// Answers: 1 skips the style, 3 reuses the existing one, 4 tries a new name and looks
			// it up again.
			Conflict : while (meta != null && meta.getRootObjectId() != -100)
			{
				int action = channel.askStyleAlreadyExistsAction(name);
				switch (action)
				{
					case 1 :
					{
						collision = true;
						break Conflict;
					}
					case 3 :
					{
						break Conflict;
					}
					case 4 :
					{
						name = channel.getNewName();
						meta = repository.getRootObjectMetaData(name, 10);
						break;
					}
					default :
					{
						log.error(strings[30] + action);
						throw new RepositoryException(1);
					}
				}
			}
			if (!collision)
			{
				if (!existingName.equals(name))
				{
					Map renames = ctx.renames.get(new Integer(10));
					if (renames == null)
					{
						renames = new HashMap();
						ctx.renames.put(new Integer(10), renames);
					}
					renames.put(existingName, name);
				}
				Style style;
				if (meta == null)
				{
					int elementId = (int)repository.getNewElementId(13);
					style = (Style)repository.createRootObject(connection, false, name, 10, elementId, UUID.randomUUID());
				}
				else
				{
					int elementId = meta.getRootObjectId();
					style = (Style)repository.loadRootObject(connection, false, elementId);
				}
				// Newer archives overwrite the CSS text unless merging is on and local values win;
				// with renewed uuids the text is always written.
				if (xmlDump && (ctx.newUuids || !channel.getMergeEnabled() || !channel.getUseLocalOnMergeConflict()))
				{
					style.setCSSText(cssText);
				}
				else if (!xmlDump)
				{
					// Groups the property texts by the object type id of each content element,
					// then by content id, and generates CSS from that two-level map. A non-blank
					// value that cannot be converted to its type aborts with error 220.
					Map styleSpec = new HashMap();
					for (Iterator j = properties.iterator(); j.hasNext();)
					{
						StyleProperty styleProperty = (StyleProperty)j.next();
						int contentId = styleProperty.contentId;
						String originTextual = styleProperty.value;

						ContentSpec.Element element = contentSpec.getElementByContentID(contentId);
						Integer parent = new Integer(element.getObjectTypeID());
						int type = element.getTypeID();

						Object verified = repository.convertArgumentStringToObject(type, originTextual);
						if (verified == null && originTextual != null && !"".equals(originTextual.trim()))
						{
							log.error(strings[158] + originTextual + strings[167] + contentId);
							channel.info(strings[166] + originTextual + strings[164] + name + strings[160] + contentId + strings[163], 3);
							throw new RepositoryException(220);
						}
						HashMap parentStyle = (HashMap)styleSpec.get(parent);
						if (parentStyle == null)
						{
							parentStyle = new HashMap();
							styleSpec.put(parent, parentStyle);
						}
						parentStyle.put(new Integer(contentId), originTextual);
					}
					style.setCSSText(RepositoryHelper.generateCSSText(repository, styleSpec));
				}
				repository.updateRootObject(style);
				ctx.styleNames.put(name, style);
				channel.info(strings[156] + name + strings[32], 1);
			}
			channel.notifyWorkDone(-1);
		}
	}


	/**
	 * Reads and digests every media entry of the solution, active or not. Only for solutions that
	 * are not active are the bytes stored as a blob, with the blob id kept in ctx.blobIds under
	 * the media uuid for importMedia and blob-typed properties.
	 */
	protected void importBlobs(JarFile jar, String basePath, ImportContext ctx, SolutionInfo solutionInfo, TreeMap digests) throws IOException,
		RepositoryException, SQLException, NoSuchAlgorithmException
	{
		channel.info(strings[13] + basePath + "", 0);
		for (Iterator i = solutionInfo.node.tasks.iterator(); i.hasNext();)
		{
			MediaData mediaData = (MediaData)i.next();

			// Retrieve file contents as a byte array
			JarEntry entry = jar.getJarEntry(mediaData.path);
			MessageDigest digest = MessageDigest.getInstance(strings[0]);
			BufferedInputStream contentStream = new BufferedInputStream(new DigestInputStream(jar.getInputStream(entry), digest));
			ByteArrayOutputStream contentBuffer = new ByteArrayOutputStream(4096);
			Utils.streamCopy(contentStream, contentBuffer);
			contentStream.close();
			digests.put(entry.getName(), digest.digest());
			if (!solutionInfo.active)
			{
				byte[] contents = contentBuffer.toByteArray();
				int blobId = repository.insertBlob(contents);
				ctx.blobIds.put(mediaData.uuid, new Integer(blobId));
			}
			channel.notifyWorkDone(-1);
		}
	}

	/**
	 * Creates or updates the Media children of the solution. A media whose blob was not stored
	 * raises 226. With kept uuids, an element with the same uuid is reused: one outside this
	 * solution is loaded and must be a Media, else 219. One inside whose blob, name or mime type
	 * differs prompts the user.
	 */
	protected void importMedia(JarFile jar, ImportContext ctx, SolutionInfo solutionInfo) throws IOException, RepositoryException, SQLException,
		NoSuchAlgorithmException, IllegalAccessException, IntrospectionException, InvocationTargetException
	{
		Solution solution = solutionInfo.solution;

		channel.info(strings[31], 0);
		for (Iterator i = solutionInfo.node.tasks.iterator(); i.hasNext();)
		{
			MediaData mediaData = (MediaData)i.next();

			int elementId = -100;
			Media existing = null;
			boolean actual = true;
			Integer blobId = ctx.blobIds.get(mediaData.uuid);
			if (blobId == null)
			{
				throw new RepositoryException(226);
			}
			UUID uuid = null;
			if (ctx.newUuids)
			{
				uuid = ctx.uuidMap.get(mediaData.uuid);
				if (uuid == null)
				{
					throw new RepositoryException(226);
				}
			}
			else
			{
				uuid = UUID.fromString(mediaData.uuid);
				elementId = repository.getElementIdForUUID(uuid);
				if (elementId > 0)
				{
					existing = solution.getMedia(elementId);

					if (existing == null)
					{
						// Not a media of this solution, load it from the repository
						IPersist tryout = repository.loadPersist(solution, elementId, solution);
						if (tryout == null || tryout instanceof Media)
						{
							existing = (Media)tryout;
						}
						else
						{
							throw new RepositoryException(219);
						}
					}
					else
					{
						if (existing.getBlobId() != blobId.intValue() || !mediaData.name.equals(existing.getName()) ||
							!mediaData.mimeType.equals(existing.getMimeType()))
						{
							// 3 applies the archive values; 1 keeps the local ones by clearing
							// actual.
							int action = channel.askMediaChangedAction(mediaData.name);
							switch (action)
							{
								case 3 :
									break;
								case 1 :
									actual = false;
									break;
								default :
									log.error(strings[30] + action);
									throw new RepositoryException(1);
							}
						}
						if (actual && !existing.getName().equals(mediaData.name))
						{
							Media existingMedia = solution.getMedia(mediaData.name);
							if (existingMedia != null && existingMedia.getID() != existing.getID())
							{
								// 1 keeps the local values; 3 removes the matched media from the
								// solution before the archive values are applied.
								int action = channel.askMediaNameCollisionAction(mediaData.name);
								switch (action)
								{
									case 1 :
										actual = false;
										break;
									case 3 :
										solution.removeChild(existing);
										break;
									default :
										log.error(strings[30] + action);
										throw new RepositoryException(1);
								}
							}
						}
					}
				}
			}
			// An id of -100, which renewed uuids always leave here, is replaced by a fresh element
			// id.
			if (elementId == -100)
			{
				elementId = (int)repository.getNewElementId(13);
			}
			if (existing == null)
			{
				existing = (Media)solution.getChangeHandler().createNewObject(solution, 37, elementId, uuid);
				solution.addChild(existing);
				channel.info(strings[29] + mediaData.name + strings[32], 1);
			}

			// With actual false, the existing media's blob, name and mime type stay as they are.
			if (actual)
			{
				existing.setBlobId(blobId.intValue());
				existing.setName(mediaData.name);
				existing.setMimeType(mediaData.mimeType);
			}
			channel.notifyWorkDone(-1);
		}
	}

	/**
	 * For each archive server name with its set of table definitions: apply earlier server renames
	 * and resolve the local DatabaseServer, asking the user while it is unknown. Then create
	 * missing tables and columns or report differences in existing ones, decide sequence settings,
	 * sync with the database, and finally write the column infos.
	 */
	protected void importDatabaseTables(ImportContext ctx, SolutionInfo solutionInfo) throws RemoteException, RepositoryException, SQLException, Exception
	{
		// Tables and columns are created without name validation
		IValidateName nameValidator = DummyValidator.INSTANCE;

		channel.info(strings[145], 0);

		for (Iterator i = solutionInfo.node.attributes.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry entry = (Map.Entry)i.next();
			String name = (String)entry.getKey();
			Set content = (Set)entry.getValue();
			boolean userAction = false;
			boolean overrideSpecializedSequenceTypeChange = false;

			Integer valueListType = new Integer(8);
			Map renames = ctx.renames.get(valueListType);
			if (renames != null)
			{
				String renameTo = (String)renames.get(name);
				if (renameTo != null)
				{
					name = renameTo;
				}
			}
			// Holds the name before any user choice, so a change can be recorded under renames key
			// 8 afterwards.
			String server = name;
			if (strings[148].equals(name))
			{
				// A special name makes the channel choose the server that holds repository user
				// data; a null answer cancels with 403.
				name = channel.askServerForRepositoryUserData();
				if (name == null)
				{
					throw new RepositoryException(403);
				}
			}

			DatabaseServer serverObj = (DatabaseServer)repository.getServer(name);
			log.trace(strings[105] + serverObj + strings[147] + name + "");

			// As long as the server is unknown, ask where to move tables to.
			while (serverObj == null)
			{
				// Answers: 1 cancels, 4 tries another server name, 5 retries the same name; any
				// other answer is an error.
				int action = channel.askUnknownServerAction(name);
				switch (action)
				{
					case 1 :
					{
						throw new RepositoryException(403);
					}
					case 4 :
					{
						name = channel.getNewName();
						serverObj = (DatabaseServer)repository.getServer(name);
						break;
					}
					case 5 :
					{
						serverObj = (DatabaseServer)repository.getServer(name);
						break;
					}
					default :
					{
						log.error(strings[30] + action);
						throw new RepositoryException(1);
					}
				}
			}

			// Register server rename
			if (!server.equals(name))
			{
				Integer renameKind = new Integer(8);
				renames = ctx.renames.get(renameKind);
				if (renames == null)
				{
					renames = new HashMap();
					ctx.renames.put(new Integer(8), renames);
				}
				renames.put(server, name);
			}

			for (Iterator j = content.iterator(); j.hasNext();)
			{
				TableData tableData = (TableData)j.next();
				Table table = serverObj.getTable(tableData.name);
				// True when the table did not exist before this import. It later decides sequence
				// handling and what is removed if the sync fails.
				boolean tableInstalled = table == null;


				// Create new table or execute create SQL skript
				if (table == null)
				{
					// Archives below XML version 3 carry create SQL. It runs on the server's own
					// connection only if the lowercased text has no ';', contains none of six
					// listed texts and starts with another listed one. The tables are then
					// reloaded, and the new table must appear.
					if (getVersionInfo().getXMLVersion() < 3)
					{

						log.trace(strings[135] + tableData.name + strings[134] + tableData.sql + "");
						// Only run the create statement if it passes these checks
						String sql = tableData.sql.toLowerCase();
						if (sql.indexOf(';') < 0 && sql.indexOf(strings[115]) < 0 && sql.indexOf(strings[119]) < 0 && sql.indexOf(strings[110]) < 0 &&
							sql.indexOf(strings[118]) < 0 && sql.indexOf(strings[124]) < 0 && sql.indexOf(strings[142]) < 0 &&
							sql.indexOf(strings[141]) == 0)
						{
							Connection con = null;
							PreparedStatement stmt = null;
							try
							{
								con = serverObj.getConnection();
								stmt = con.prepareStatement(tableData.sql);
								stmt.execute();
								con.commit();
							}
							finally
							{
								Utils.closeStatement(stmt);
								Utils.closeConnection(con);
							}
							serverObj.reloadTables();
							table = serverObj.getTable(tableData.name);
							if (table == null)
							{
								throw new RepositoryException(strings[128] + tableData.name + strings[108] + name + "");
							}

							channel.info(strings[144] + tableData.name + strings[74] + name + strings[32], 1);
						}
						else
						{
							throw new RepositoryException(strings[131] + tableData.name + strings[32]);
						}
					}
					else
					{
						channel.info(strings[144] + tableData.name + strings[74] + name + strings[32], 1);
						table = serverObj.createNewTable(nameValidator, tableData.name, false);
					}
				}

				TableImportHandler tableHandler = (TableImportHandler)connection.getTableHandler();
				tableHandler.setTable(serverObj, table);
				// Process all column elements
				for (Iterator k = tableData.columns.iterator(); k.hasNext();)
				{
					ColumnData columnData = (ColumnData)k.next();

					Column column = table.getColumn(columnData.name);
					boolean columnInstalled = column == null;

					if (columnInstalled)
					{
						// Old archives cannot add columns; a missing column is reported and
						// skipped here.
						if (getVersionInfo().getXMLVersion() < 3)
						{
							log.error(strings[136] + columnData.name + strings[113] + tableData.name + "");
							channel.info(strings[139] + tableData.name + strings[138] + columnData.name + strings[32], 3);
							continue;
						}
						else
						{
							column = table.createNewColumn(nameValidator, columnData.name, columnData.type, columnData.length);
							column.setDatabasePK((columnData.flags & 1) != 0);
							column.setAllowNull(columnData.allowNull);
							channel.info(strings[127] + columnData.name + strings[113] + tableData.name + strings[32], 1);
						}
					}
					else if (getVersionInfo().getXMLVersion() >= 3)
					{
						// Existing columns are not altered; differences in type, length, flags and
						// nullability are only sent as warnings.
						int columnType = Column.mapToDefaultType(column.getType());
						int originType = Column.mapToDefaultType(columnData.type);
						if (columnType != originType)
						{
							channel.info(strings[133] + columnData.name + strings[117] + tableData.name + strings[74] + serverObj.getName() + strings[112] +
								Column.getDisplayTypeString(columnType) + strings[102] + Column.getDisplayTypeString(originType) + "", 2);

						}
						// Example: a local length of 50 with an archive length of 100 is reported;
						// an archive length of 0 never is.
						if (column.getLength() < columnData.length && columnData.length != 0)
						{
							channel.info(strings[133] + columnData.name + strings[117] + tableData.name + strings[74] + serverObj.getName() +
								strings[107] + column.getLength() + strings[149] + columnData.length + "", 2);

						}
						if (column.getFlags() != columnData.flags)
						{
							channel.info(strings[133] + columnData.name + strings[117] + tableData.name + strings[74] + serverObj.getName() +
								strings[106] + Column.getFlagsString(column.getRowIdentType()) + strings[132] + Column.getFlagsString(columnData.flags) +
								strings[114], 2);

						}
						if ((column.getAllowNull() != columnData.allowNull))
						{
							channel.info(strings[133] + columnData.name + strings[117] + tableData.name + strings[74] + serverObj.getName() +
								strings[125] + (column.getAllowNull() ? strings[123] : strings[104]) + strings[120] +
								(columnData.allowNull ? strings[121] : strings[137]) + "", 2);
						}
					}

					// Update / set special property
					ColumnInfo columnInfo = column.getColumnInfo();
					// changed marks columns that are new or had no column info, which forces the
					// sequence fields below to be written.
					columnData.changed = columnInstalled || columnInfo == null;
					// safe means the existing column info already has the archive's auto-enter
					// type, subtype and sequence name; only columns that are not safe reach the
					// sequence logic.
					boolean safe = !columnInstalled && columnInfo != null && columnInfo.hasSameAutoEnterType(columnData.autoEnterType,
						columnData.autoEnterSubType, columnData.databaseSequenceName);
					if (!safe)
					{
						if (!tableInstalled && !userAction)
						{
							// For an existing table the user is asked once per server entry;
							// answer 2 overrides sequence types, and userAction prevents asking
							// again.
							overrideSpecializedSequenceTypeChange = channel.askOverrideSequenceTypes(serverObj.getName()) == 2;
							userAction = true;
						}

						if (tableInstalled || overrideSpecializedSequenceTypeChange)
						{
							// Only auto-enter type 2 is applied here. A subtype the server does
							// not support falls back to 0. Subtype 2 on a table already in the
							// database only triggers a notice in this branch.
							if (columnData.autoEnterType == 2)
							{
								try
								{
									// Fallback to default if server does not support this type
									int sequenceType = columnData.autoEnterSubType;
									if (!serverObj.supportsSequenceType(sequenceType, column))
									{
										channel.info(strings[146] + columnData.name + strings[117] + tableData.name + strings[74] + serverObj.getName() +
											strings[129] + ColumnInfo.getSeqDisplayTypeString(sequenceType) + strings[101] +
											ColumnInfo.getSeqDisplayTypeString(0) + strings[116], 2);
										sequenceType = 0;
									}
									else if (sequenceType == 2 && table.getExistInDB())
									{
										if (!tableInstalled && !overrideSpecializedSequenceTypeChange)
										{
											channel.info(strings[146] + columnData.name + strings[117] + tableData.name + strings[74] + serverObj.getName() +
												strings[129] + ColumnInfo.getSeqDisplayTypeString(sequenceType) + strings[109] +
												ColumnInfo.getSeqDisplayTypeString(0) + strings[116], 2);
											sequenceType = 0;
										}
										else
										{
											channel.info(strings[143] + ColumnInfo.getSeqDisplayTypeString(2) + strings[130] +
												columnData.name + strings[117] + tableData.name + strings[74] + serverObj.getName() + strings[140],
												2);
										}
									}
									// After this, the auto-enter type is set to -1 so the
									// column-info pass below leaves type and subtype untouched.
									column.setSequenceType(sequenceType);

									// Set dummy value at this point, so information will not be touched later on.
									columnData.autoEnterType = -1;
								}
								catch (Exception e)
								{
									log.trace(e);
									throw new RepositoryException(e);
								}
							}
						}
						else
						{
							// Without an override, an existing table keeps its local sequence
							// settings and the user is told so.
							channel.info(strings[111] + columnData.name + strings[117] + tableData.name + strings[74] + serverObj.getName() + strings[32],
								2);
							// Set dummy value at this point, so information will not be touched later on.
							columnData.autoEnterType = -1;
						}
					}
				}

				// Sync the table definition with the database
				try
				{
					// On failure, objects this import added are removed again before rethrowing: a
					// new table not in the database, or else columns not in the database. Cleanup
					// errors are only logged.
					serverObj.syncTableObjWithDB(table, false, false, null);
				}
				catch (Exception e)
				{
					try
					{
						if (tableInstalled)
						{
							// table did not exist, remove the new table object
							if (!table.getExistInDB()) serverObj.removeTable(table);
						}
						else
						{
							for (Iterator k = tableData.columns.iterator(); k.hasNext();)
							{
								Column column = table.getColumn(((ColumnData)k.next()).name);
								// a new column was added, that does not exist in the db, remove it from the table
								if (column != null && !column.getExistInDB()) table.removeColumn(column);
							}
						}
					}
					catch (Exception e1)
					{
						log.error(e1);
					}
					throw e;
				}
				for (Iterator k = tableData.columns.iterator(); k.hasNext();)
				{
					ColumnData columnData = (ColumnData)k.next();
					Column column = table.getColumn(columnData.name);

					if (column == null)
					{
						// Every archive column must exist after the sync, so a column skipped for
						// an old archive ends the import here.
						throw new RepositoryException(strings[103] + columnData.name + strings[126] + tableData.name + strings[108] + name + strings[122]);
					}
					ColumnInfo columnInfo = column.getColumnInfo();

					if (columnData.autoEnterType != -1)
					{
						columnInfo.setAutoEnterType(columnData.autoEnterType);
						columnInfo.setAutoEnterSubType(columnData.autoEnterSubType);
					}
					// Archives below XML version 7 with auto-enter type 2 and subtype 1 move
					// sequenceName from the prefix field into the database sequence name.
					if (getVersionInfo().getXMLVersion() < 7)
					{
						if (columnData.autoEnterType == 2 && columnData.autoEnterSubType == 1)
						{
							columnInfo.setPreSequenceChars(null);
							columnInfo.setDatabaseSequenceName(columnData.sequenceName);
						}
					}
					columnInfo.setDefaultValue(columnData.defaultValue);
					columnInfo.setLookupValue(columnData.lookupValue);

					if (columnInfo.getAutoEnterType() == 2)
					{
						boolean viaDB = columnData.autoEnterSubType == 1;
						// Sequence fields are rewritten only when they differ from the archive or
						// the column is marked changed; the database sequence name only for
						// subtype 1.
						boolean updateSequenceName = viaDB && (columnData.changed || !Utils.stringSafeEquals(columnInfo.getDatabaseSequenceName(),
							columnData.databaseSequenceName));
						boolean updateSequenceChars = columnData.changed || !Utils.stringSafeEquals(columnInfo.getPreSequenceChars(),
							columnData.sequenceName) || !Utils.stringSafeEquals(columnInfo.getPostSequenceChars(), columnData.postSequenceChars);
						boolean updateSequenceStepSize = columnData.changed || columnInfo.getSequenceStepSize() != columnData.sequenceStepSize;

						if (updateSequenceName)
						{
							columnInfo.setDatabaseSequenceName(columnData.databaseSequenceName);
						}
						if (updateSequenceChars)
						{
							columnInfo.setPreSequenceChars(columnData.sequenceName);
							columnInfo.setPostSequenceChars(columnData.postSequenceChars);
						}
						if (updateSequenceStepSize)
						{
							columnInfo.setSequenceStepSize(columnData.sequenceStepSize);
						}
					}
					columnInfo.flagChanged();
				}
				// Store the column infos and create missing sequences in the database
				serverObj.updateAllColumnInfo(table);
				// Runs after updateAllColumnInfo, which stores the column infos of the table
				// first.
				serverObj.createMissingDBSequences(table);
			}
			channel.notifyWorkDone(-1);
		}
	}

	/**
	 * Creates the solution root object with the resolved id, name and uuid when none exists.
	 * Otherwise it loads the object and asks the channel for an import policy, where 1 cancels
	 * with 403.
	 */
	protected void loadSolution(ImportContext ctx, SolutionInfo solutionInfo) throws IllegalAccessException, IntrospectionException, InvocationTargetException,
		RepositoryException, SQLException
	{
		channel.info(strings[97], 0);

		RootObjectMetaData meta = repository.getRootObjectMetaData(solutionInfo.version);
		if (meta == null)
		{
			solutionInfo.solution = (Solution)repository.createRootObject(connection, false, solutionInfo.path, 43, solutionInfo.version,
				UUID.fromString(solutionInfo.name));
			log.trace(strings[99]);
		}
		else
		{
			solutionInfo.solution = (Solution)repository.loadRootObject(connection, false, solutionInfo.version);
			log.trace(strings[98]);
			if (channel.askForImportPolicy(solutionInfo.path, 43, solutionInfo.properties != null) == 1)
			{
				log.trace(strings[100]);
				throw new RepositoryException(403);
			}
		}
	}

	protected void applySolutionProperties(ImportContext ctx, SolutionInfo solutionInfo) throws RepositoryException, IntrospectionException,
		IllegalAccessException, InvocationTargetException, SQLException
	{
		Solution solution = solutionInfo.solution;

		log.trace(strings[33]);
		// Imports the header's child elements first; this also sets solutionInfo.root when the
		// list holds the solution's own element.
		importPersists(solution, solutionInfo.node.header.elements, ctx, solutionInfo);

		SolutionMetaData md = solutionInfo.solution.getSolutionMetaData();
		ViewInfo viewInfo = solutionInfo.node.header;
		md.setMustAuthenticate(channel.getMustAuthenticate(viewInfo.visible));
		// The hash is first computed without a password; a non-blank password item below replaces
		// it.
		md.setProtectionPassword(SolutionMetaData.calculateProtectionPasswordHash2(md.getName(), md.getRootObjectUuid().toString(), null));
		md.setSolutionType(viewInfo.depth);
		if (solutionInfo.root != null)
		{
			// Apply the solution properties unless local values win on merge conflicts
			if (ctx.newUuids || !channel.getMergeEnabled() || !channel.getUseLocalOnMergeConflict())
			{
				String i18nServer = null;
				String i18nTable = null;

				for (Iterator j = solutionInfo.root.items.values().iterator(); j.hasNext();)
				{
					Item item = (Item)j.next();
					int id = item.ordinal;
					String resolved = item.text;

					// Handled ordinals: title, password, module names, i18n table and i18n server.
					// Any other ordinal not among the five uuid-reference ids is ignored.
					if (id == 244)
					{
						solution.setTitleText(repository.convertObjectToArgumentString(29, item.text));
						continue;
					}
					else if (id == 248)
					{
						String password = repository.convertObjectToArgumentString(29, item.text);
						if (password == null || password.trim().length() == 0)
						{
							continue;
						}
						password = password.trim();
						md.setProtectionPassword(SolutionMetaData.calculateProtectionPasswordHash2(md.getName(), md.getRootObjectUuid().toString(), password));
						continue;
					}
					else if (id == 264)
					{
						Map renames = ctx.renames.get(new Integer(43));
						if (renames != null)
						{
							String[] words = resolved.split("");
							StringBuffer newNames = new StringBuffer();
							for (String word : words)
							{
								// Each part is prefixed with a comma, and the leading comma is
								// dropped afterwards. A part with an entry in the key-43 renames
								// is replaced. Example: parts a and b with a renamed to c give
								// ",c,b", then "c,b".
								newNames.append(',');
								String newName = (String)renames.get(word);
								if (newName == null)
								{
									newName = word;
								}
								newNames.append(newName);
							}
							resolved = newNames.substring(1);
						}
						solution.setModulesNames(resolved);
						continue;
					}
					else if (id == 255)
					{
						i18nTable = item.text;
						continue;
					}
					else if (id == 256)
					{
						i18nServer = item.text;
						continue;
					}
					if (id != 245 && id != 246 && id != 247 && id != 269 && id != 270)
					{
						continue;
					}
					// Cope with UUID redirection
					if (resolved != null && resolved.indexOf('-') > 0)
					{
						// A value with '-' after its first character is treated as a uuid, minus
						// any prefix up to ':'. It is mapped to its new uuid when renewed and
						// queued in ctx.unresolved.
						int j2 = resolved.indexOf(':');
						if (j2 > 0)
						{
							resolved = resolved.substring(j2 + 1);
						}
						UUID revised = null;
						if (ctx.newUuids)
						{
							revised = ctx.uuidMap.get(resolved);
						}
						if (revised == null)
						{
							revised = UUID.fromString(resolved);
						}
						ctx.unresolved.add(solution.getID(), solution.getRevisionNumber(), id, revised);
					}
					// Each of the five reference properties is set to -100 whether or not a uuid
					// was queued, leaving the real id to later resolution.
					switch (id)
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
				if (i18nServer != null)
				{
					Integer serversType = new Integer(8);
					Map renames = ctx.renames.get(serversType);
					// The i18n server name follows a server rename recorded during table import.
					if (renames != null && renames.containsKey(i18nServer)) i18nServer = (String)renames.get(i18nServer);
					solution.setI18nServerName(i18nServer);
				}
				if (i18nTable != null)
				{
					solution.setI18nTableName(i18nTable);
				}
			}

			// UUID redirection of the first form
			String uuidString = solutionInfo.node.header.title;
			// A header title that looks like a uuid overrides the first-form reference, in the
			// same way as item 245.
			if (uuidString != null && uuidString.indexOf('-') > 0)
			{
				UUID resolvedUuid = null;
				if (ctx.newUuids)
				{
					resolvedUuid = ctx.uuidMap.get(uuidString);
				}
				if (resolvedUuid == null)
				{
					resolvedUuid = UUID.fromString(uuidString);
				}
				solution.setFirstFormID(-100);
				ctx.unresolved.add(solution.getID(), solution.getRevisionNumber(), 245, resolvedUuid);
			}
		}
	}

	/**
	 * Recursively matches archive elements to the children of parent, which are indexed by id.
	 * Each element is matched by uuid, or given a new uuid and id, created if missing, and its
	 * properties are written when insert allows. Children left unmatched may be deleted, depending
	 * on merge settings. Its own recursion covers nested elements, which are handled even when the
	 * object's own properties are not written.
	 */
	protected void importPersists(IPersist parent, List<ElementNode> elements, ImportContext ctx, SolutionInfo solutionInfo) throws IllegalAccessException,
		IntrospectionException, InvocationTargetException, RepositoryException, SQLException
	{
		Solution solution = solutionInfo.solution;
		if (log.isTraceEnabled())
		{
			log.trace(strings[40] + parent.toString());
		}
		Map children = new HashMap();
		if (parent instanceof ISupportChilds)
		{
			for (Iterator i = ((ISupportChilds)parent).getAllObjects(); i.hasNext();)
			{
				IPersist child = (IPersist)i.next();
				children.put(new Integer(child.getID()), child);
			}
			if (log.isTraceEnabled())
			{
				log.trace(strings[39] + children.size() + strings[53]);
			}
		}
		else
		{
			log.trace(strings[54]);
		}
		if (log.isTraceEnabled())
		{
			log.trace(strings[48] + elements.size() + strings[53]);
		}
		for (Iterator i = elements.iterator(); i.hasNext();)
		{
			// Get persist attributes
			ElementNode element = (ElementNode)i.next();
			if (element.id == 43)
			{
				// The solution's own element is kept as solutionInfo.root for
				// applySolutionProperties instead of being created as a child.
				solutionInfo.root = element;
				continue;
			}
			// Try to find matching existing object if uuid is already present locally
			IPersist persist = null;
			boolean create = false;
			boolean insert = false;
			int localRev = -100;
			int modifyId = -1;
			UUID uuid = null;
			if (ctx.newUuids)
			{
				uuid = ctx.uuidMap.get(element.uuid);
				if (uuid == null)
				{
					throw new RepositoryException(226);
				}
				localRev = (int)repository.getNewElementId(13);
				create = true;

				if (log.isTraceEnabled())
				{
					log.trace(strings[34] + localRev + strings[44] + uuid + "");
				}
			}
			else
			{
				uuid = UUID.fromString(element.uuid);
				localRev = repository.getElementIdForUUID(uuid);
				if (localRev > 0)
				{
					if (solutionInfo.properties != null && channel.getMergeEnabled())
					{
						// modifyId is the revision recorded for this uuid in the archive's data
						// for this repository, and shows whether the local object changed since
						// then.
						Integer integer = (Integer)solutionInfo.properties.get(element.uuid);
						if (integer != null)
						{
							modifyId = integer.intValue();
						}
					}

					persist = (IPersist)children.get(new Integer(localRev));
					if (persist != null)
					{
						// A matched child is removed from children, so the purge below keeps it.
						children.remove(new Integer(persist.getID()));
						if (log.isTraceEnabled())
						{
							log.trace(strings[43] + persist.getID());
						}
					}
					else
					{
						persist = repository.loadPersist(solution, localRev, (ISupportChilds)parent);
						if (persist != null)
						{
							if (log.isTraceEnabled())
							{
								log.trace(strings[42] + persist.getID());
							}
							// Found elsewhere in the repository, the object is attached to parent.
							// With a recorded revision and local values winning, the element and
							// its children are skipped entirely.
							if (modifyId == -1)
							{
								((ISupportChilds)parent).addChild(persist);
								log.trace(strings[56]);
							}
							else
							{
								if (channel.getUseLocalOnMergeConflict())
								{
									log.trace(strings[55]);
									continue;
								}
								else
								{
									((ISupportChilds)parent).addChild(persist);
									log.trace(strings[51]);
									insert = true;
								}
							}
						}
						else
						{
							create = true;
							log.trace(strings[37]);
						}
					}
				}
				else
				{
					localRev = (int)repository.getNewElementId(13);
					create = true;
				}
			}
			if (create)
			{
				persist = parent.getRootObject().getChangeHandler().createNewObject((ISupportChilds)parent, element.id, localRev, uuid);
				((ISupportChilds)parent).addChild(persist);
				insert = true;
				if (log.isTraceEnabled())
				{
					log.trace(strings[50] + persist.getID());
				}
			}
			// Update attributes if import policy allows it
			if (!insert)
			{
				// For a matched object: with merging, properties are written when its revision
				// still equals the recorded one or the archive wins. Without merging, they are
				// written for nested objects or when overwrite is enabled.
				if (channel.getMergeEnabled())
				{
					insert = persist.getRevisionNumber() == modifyId || !channel.getUseLocalOnMergeConflict();
				}
				else
				{
					insert = parent.getParent() != null || channel.getOverwriteEnabled();
				}
			}
			if (insert)
			{
				if (log.isTraceEnabled())
				{
					log.trace(strings[46] + uuid + "");
				}

				Map setters = repository.getSettersViaIntrospection(persist);
				for (Iterator j = contentSpec.getPropertiesForObjectType(persist.getTypeID()); j.hasNext();)
				{
					ContentSpec.Element propSpec = (ContentSpec.Element)j.next();
					int contentId = propSpec.getContentID();
					int type = propSpec.getTypeID();
					int objectId = propSpec.getObjectTypeID();
					Item item = element.items.get(new Integer(contentId));
					String text = null;

					if (item != null)
					{
						text = item.text;
					}
					if (objectId != element.id)
					{
						throw new RepositoryException(226);
					}
					// Blank texts take the property's default for repository version 24 and up, or
					// for content ids from 249. Older properties other than type 13 are normalized
					// by converting to an object and back.
					if (text == null || text.trim().length() == 0)
					{
						if (getVersionInfo().getRepositoryVersion() >= 24 || contentId >= 249)
						{
							text = propSpec.getDefaultTextualClassValue();
						}
						else if (type != 13)
						{
							text = repository.convertObjectToArgumentString(type, repository.convertArgumentStringToObject(type, text));
						}
					}
					// Activate handling for name collisions by setting special renames
					Integer typeInteger = new Integer(type);
					// Renames are keyed by property type, so any property whose type id equals a
					// renamed object type has its text replaced.
					Map renames = ctx.renames.get(typeInteger);
					if (renames != null)
					{
						if (log.isTraceEnabled())
						{
							log.trace(strings[45] + type + strings[58] + text + strings[57] + contentId);
						}
						String renamed = (String)renames.get(text);
						if (renamed != null)
						{
							if (log.isTraceEnabled())
							{
								log.trace(strings[59] + renamed);
							}
							text = renamed;
						}
						else
							log.trace(strings[47]);
					}
					// check for changed uuids that need resolution
					if (type == 13)
					{
						// Example: when no mapping exists for the full text, "x:<uuid>" becomes
						// "<uuid>". The property is written as -100 and resolved later through
						// ctx.unresolved.
						if (text != null && text.indexOf('-') > 0)
						{
							UUID replacement = null;
							if (ctx.newUuids)
							{
								replacement = ctx.uuidMap.get(text);
							}
							if (replacement == null)
							{
								int j2 = text.indexOf(':');
								if (j2 > 0)
								{
									text = text.substring(j2 + 1);
								}
								replacement = UUID.fromString(text);
							}
							text = String.valueOf(-100);
							ctx.unresolved.add(persist.getID(), persist.getRevisionNumber(), contentId, replacement);
						}
					}
					else if (type == 2)
					{
						// Replace the blob reference by the imported blob id
						if (text != null)
						{
							// Blob references are looked up in ctx.blobIds; a text without an
							// imported blob stays unchanged.
							Integer resolved = ctx.blobIds.get(text);
							if (resolved != null)
							{
								text = resolved.toString();
							}
						}
					}
					else if ((contentId == 157 || contentId == 200 || contentId == 98 || contentId == 132) && text != null && text.indexOf('-') > 0)
					{
						// Strip the prefix before ':'
						int j2 = text.indexOf(':');
						if (j2 > 0)
						{
							text = text.substring(j2 + 1);
						}
						// Replace the uuid by the property 142 of the matching element
						search : for (Iterator infos = ctx.solutionInfos.values().iterator(); infos.hasNext();)
						{
							SolutionInfo testInfo = (SolutionInfo)infos.next();
							List containedElements = testInfo.node.header.elements;
							if (containedElements == null)
							{
								continue;
							}
							for (Iterator k = containedElements.iterator(); k.hasNext();)
							{
								ElementNode test = (ElementNode)k.next();
								if (test.id == 22 && test.uuid.equals(text))
								{
									Item nameItem = test.items.get(new Integer(142));
									if (nameItem != null)
									{
										text = nameItem.text;
									}
									break search;
								}
							}
						}
					}

					String propertyPath = propSpec.getName();
					Method method = (Method)setters.get(propertyPath);
					// Every property in the content spec needs a setter; a missing one raises 226.
					if (method == null)
					{
						throw new RepositoryException(226);
					}
					Object param = repository.convertArgumentStringToObject(type, text);
					if (log.isTraceEnabled())
					{
						log.trace(strings[52] + contentId + strings[36] + method.toString() + strings[38] + persist.getClass().toString() + strings[49] +
							param);
					}

					// The name property goes through updateName with the field validator instead
					// of the plain setter.
					if (strings[35].equals(propertyPath) && persist instanceof ISupportUpdateableName)
					{
						((ISupportUpdateableName)persist).updateName(this.nameValidator, (String)param);
					}
					else
					{
						method.invoke(persist, new Object[] { param });
					}
				}

				// Media options for graphical components of old repository versions
				if (getVersionInfo().repositoryVersion <= 18 && persist instanceof GraphicalComponent)
				{
					GraphicalComponent component = (GraphicalComponent)persist;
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
				if (log.isTraceEnabled())
				{
					log.trace(strings[41] + uuid + "");
				}
			}
			// Process child elements
			importPersists(persist, element.children, ctx, solutionInfo);
		}

		// Purge persists
		for (Iterator j = children.values().iterator(); j.hasNext();)
		{
			// Leftover children: with merging, deleted when unchanged since the recorded revision
			// or when the archive wins. Without merging, deleted for nested parents or when
			// deletion is enabled.
			IPersist next = (IPersist)j.next();
			boolean remove = false;
			if (channel.getMergeEnabled())
			{
				int revision = -1;
				if (solutionInfo.properties != null)
				{
					Integer protoRevision = (Integer)solutionInfo.properties.get(next.getUUID().toString());
					if (protoRevision != null)
					{
						revision = protoRevision.intValue();
					}
				}
				remove = next.getRevisionNumber() == revision || !channel.getUseLocalOnMergeConflict();
			}
			else
			{
				remove = parent.getParent() != null || channel.getDeleteEnabled();
			}
			if (remove)
			{
				((IDeveloperRepository)next.getRootObject().getRepository()).deleteObject(next);
			}
		}
		channel.notifyWorkDone(-1);
	}

	/**
	 * For every repository uuid in the archive index other than this repository's own, each key
	 * and Integer pair is looked up. A new row is inserted, or the existing one updated, with the
	 * value and this solution's id. Exactly one row must be affected each time.
	 */
	protected void importPermissions(ImportContext ctx, SolutionInfo solutionInfo) throws RepositoryException, SQLException
	{
		if (ctx.newUuids)
		{
			channel.info(strings[150], 0);
			return;
		}
		channel.info(strings[153], 0);

		String activeSol = repository.getRepositoryUUID().toString();
		for (Iterator i = solutionInfo.node.index.columnIndexes.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry incoming = (Map.Entry)i.next();
			String sol = (String)incoming.getKey();
			Map sessions = (Map)incoming.getValue();
			// Skip the entries of this repository
			if (activeSol.equals(sol))
			{
				continue;
			}
			int sequence = 0;
			for (Iterator j = sessions.entrySet().iterator(); j.hasNext();)
			{
				Map.Entry inner = (Map.Entry)j.next();
				String client = (String)inner.getKey();
				int relationId = ((Integer)inner.getValue()).intValue();
				PreparedStatement stmt = null;
				ResultSet moreThanOneRow = null;
				try
				{
					stmt = connection.prepareStatement(strings[154]);
					stmt.setString(1, sol);
					stmt.setString(2, client);
					moreThanOneRow = stmt.executeQuery();
					boolean matchesSolution = moreThanOneRow.next();

					moreThanOneRow.close();
					moreThanOneRow = null;
					stmt.close();
					stmt = null;
					int updated;
					if (!matchesSolution)
					{
						stmt = connection.prepareStatement(strings[155]);
						stmt.setString(1, sol);
						stmt.setString(2, client);
						stmt.setInt(3, relationId);
						stmt.setInt(4, solutionInfo.version);
						updated = stmt.executeUpdate();
						stmt.close();
						stmt = null;
					}
					else
					{
						stmt = connection.prepareStatement(strings[152]);
						stmt.setInt(1, relationId);
						stmt.setInt(2, solutionInfo.version);
						stmt.setString(3, sol);
						stmt.setString(4, client);
						updated = stmt.executeUpdate();
					}
					if (updated != 1)
					{
						throw new RepositoryException(strings[151]);
					}
				}
				finally
				{
					Utils.closeResultSet(moreThanOneRow);
					Utils.closeStatement(stmt);
				}

				sequence++;
				// The & 255 wraps the counter, so progress is reported after every 256 pairs.
				sequence &= 255;
				if (sequence == 0)
				{
					channel.notifyWorkDone(-1);
				}
			}
		}
	}

	/**
	 * Creates or links user groups listed in the archive. Each group name is looked up first. A
	 * new group gets an id from the repository sequence and is inserted. The solution is then
	 * linked to the group, and the archive permissions are added with ids from another sequence.
	 */
	protected void importGroups(ImportContext ctx, SolutionInfo solutionInfo) throws RemoteException, RepositoryException, SQLException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			for (Iterator i = solutionInfo.node.views.iterator(); i.hasNext();)
			{
				GroupData groupData = (GroupData)i.next();
				boolean localWin = false;
				int existing = -1;

				// See if we have a group with the specified name
				if (!localWin)
				{
					// localWin starts false, so this lookup always runs.
					stmt = connection.prepareStatement(strings[178]);
					stmt.setString(1, groupData.name);
					rs = stmt.executeQuery();
					if (rs.next()) existing = rs.getInt(1);
					rs.close();
					rs = null;
					stmt.close();
					stmt = null;
				}

				// For an existing group without permissions, check it against this solution
				if (!localWin && existing > 0 && !ctx.newUuids && groupData.permissions.size() == 0)
				{
					stmt = connection.prepareStatement(strings[172]);
					stmt.setInt(1, existing);
					stmt.setInt(2, solutionInfo.version);
					rs = stmt.executeQuery();
					if (rs.next())
					{
						localWin = rs.getInt(1) == 0;
					}
					rs.close();
					rs = null;
					stmt.close();
					stmt = null;
				}

				if (!localWin)
				{
					boolean collision = false;

					// If another group with the specified name was found, ask the user what to do
					if (existing > 0)
					{
						// 1 keeps the existing group untouched; 3 links this solution to it and
						// adds the archive permissions.
						int action = channel.askGroupAlreadyExistsAction(groupData.name);
						switch (action)
						{
							case 1 :
							{
								break;
							}
							case 3 :
							{
								collision = true;
								break;
							}
							default :
							{
								log.error(strings[30] + action);
								throw new RepositoryException(1);
							}
						}
					}
					if (existing < 0 || collision)
					{
						DatabaseServer repositoryServer = (DatabaseServer)repository.getServer(strings[148]);
						if (existing < 0)
						{
							Column c = repositoryServer.getRepositoryTable(strings[171]).getColumn(strings[173]);
							existing = ((Number)repository.getSequenceProvider().getNextSequence(c, true)).intValue();
							stmt = connection.prepareStatement(strings[170]);
							stmt.setInt(1, existing);
							stmt.setString(2, groupData.name);
							stmt.setString(3, groupData.password);
							stmt.executeUpdate();
							stmt.close();
							stmt = null;
						}

						// Link solution with referenced group
						int solutionId = solutionInfo.version;
						stmt = connection.prepareStatement(strings[177]);
						stmt.setInt(1, solutionId);
						stmt.setInt(2, existing);
						stmt.executeUpdate();
						stmt.close();
						stmt = null;

						Column c = repositoryServer.getRepositoryTable(strings[169]).getColumn(strings[175]);
						for (Iterator j = groupData.permissions.iterator(); j.hasNext();)
						{
							ColumnInfo2 gd = (ColumnInfo2)j.next();
							String nameUuid = gd.name;
							int elementId = -1;

							// Permission on a table column
							int dot = nameUuid.indexOf('.');
							// Example: "srv.orders.id" gives server "srv" (after renames), table
							// "orders" and column "id". A name with a single dot raises an error.
							// An unknown server, table or column leaves elementId at -1, so the
							// permission is dropped.
							if (dot > 0)
							{
								String serverName = nameUuid.substring(0, dot);
								Integer valueListType = new Integer(8);
								Map renames = ctx.renames.get(valueListType);
								if (renames != null)
								{
									String renameTo = (String)renames.get(serverName);
									if (renameTo != null)
									{
										serverName = renameTo;
									}
								}
								nameUuid = nameUuid.substring(dot + 1);
								dot = nameUuid.indexOf('.');
								if (dot > 0)
								{
									String tableName = nameUuid.substring(0, dot);
									String columnName = nameUuid.substring(dot + 1);
									DatabaseServer ds = (DatabaseServer)repository.getServer(serverName);
									if (ds != null)
									{
										Table t = ds.getTable(tableName);
										if (t != null)
										{
											Column column = t.getColumn(columnName);
											if (column != null)
											{
												elementId = column.getColumnInfo().getID();
											}
										}
									}
								}
								else
								{
									throw new RepositoryException(strings[176]);
								}
							}
							else
							{
								// Permission on an element, referenced by uuid
								UUID uuid = null;
								if (ctx.newUuids)
								{
									uuid = ctx.uuidMap.get(gd.name);
									if (uuid == null)
									{
										throw new RepositoryException(226);
									}
								}
								else
								{
									uuid = UUID.fromString(gd.name);
								}
								// Uuid permissions are mapped through ctx.uuidMap when renewed; an
								// unknown uuid yields no element id and adds nothing.
								elementId = repository.getElementIdForUUID(uuid);
							}
							// Assign imported right
							if (elementId > 0)
							{
								int securityId = ((Number)repository.getSequenceProvider().getNextSequence(c, true)).intValue();
								stmt = connection.prepareStatement(strings[174]);
								stmt.setInt(1, securityId);
								stmt.setInt(2, existing);
								stmt.setInt(3, elementId);
								// A negative width or precision is stored as SQL NULL.
								if (gd.width >= 0)
								{
									stmt.setInt(4, gd.width);
								}
								else
								{
									stmt.setNull(4, Types.INTEGER);
								}
								if (gd.precision >= 0)
								{
									stmt.setInt(5, gd.precision);
								}
								else
								{
									stmt.setNull(5, Types.INTEGER);
								}
								stmt.setInt(6, solutionId);
								stmt.executeUpdate();
								stmt.close();
								stmt = null;
							}
						}
					}
				}
				channel.notifyWorkDone(-1);
			}
		}
		finally
		{
			Utils.closeResultSet(rs);
			Utils.closeStatement(stmt);
		}
	}

	/**
	 * Runs after the commit. Any failure is reported to the channel and logged, never thrown.
	 * Without a data server or client id nothing is imported. Policy 0 skips; policy 2 deletes and
	 * recreates users who already exist.
	 */
	private void importUsers(Set users)
	{
		try
		{
			if ((dataServer == null || clientId == null))
			{
				channel.info(strings[91], 2);
				return;
			}
			else
			{
				int userImportPolicy = channel.askUserImportPolicy();
				if (userImportPolicy == 0)
				{
					channel.info(strings[88], 1);
					return;
				}

				boolean addUserToAdminGroup = channel.getAddUsersToAdministratorGroup();
				Map usergroupmap = new HashMap();

				IDataServer ds = dataServer;
				UserManager um = new UserManager(ds);
				for (Iterator i = users.iterator(); i.hasNext();)
				{
					UserData user = (UserData)i.next();
					int userid = um.getUserIdByUserName(clientId, user.name);
					if (userid != -1 && userImportPolicy == 2)
					{
						um.deleteUser(clientId, userid);
						userid = -1;
					}
					if (userid == -1)
					{
						userid = um.createUser(clientId, user.name, user.password, null);
						if (userid == -1)
						{
							channel.info(strings[89] + user.name + strings[32], 3);
							continue;
						}
					}
					for (Iterator j = user.groups.iterator(); j.hasNext();)
					{
						String group = (String)j.next();
						// Group ids are cached per name. Unknown groups are skipped for this user,
						// and one fixed group is added only when the channel allows it.
						Integer groupid = (Integer)usergroupmap.get(group);
						if (groupid == null)
						{
							groupid = new Integer(um.getGroupId(clientId, group));
							if (groupid.intValue() == -1)
							{
								channel.info(strings[87] + group + strings[90] + user.name + strings[96], 3);
								continue;
							}
							usergroupmap.put(group, groupid);
						}

						if (strings[95].equals(group) && !addUserToAdminGroup)
						{
							channel.info(strings[94] + user.name + strings[92] + strings[95] + strings[32], 1);
							continue;
						}
						um.addUserToGroup(clientId, userid, groupid.intValue());
					}
					channel.notifyWorkDone(-1);
				}
			}
		}
		catch (Throwable e)
		{
			channel.info(strings[93] + e, 3);
			log.error(e);
		}
	}

	/**
	 * Loads archived rows into tables that are still empty, each table in its own data-server
	 * transaction. The user is asked once whether to import at all. Any error outside a table's
	 * transaction ends the step with a channel message.
	 */
	private void importSampleData(JarFile jar, ImportContext ctx, IXMLImportUserChannel channel)
	{
		try
		{
			if ((dataServer == null || clientId == null))
			{
				channel.info(strings[21], 2);
				return;
			}
			else
			{
				IDataServer ds = dataServer;
				boolean importPolicyAsked = false;
				channel.info(strings[25], 0);

				List serverEntries = new ArrayList();
				for (Enumeration e = jar.entries(); e.hasMoreElements();)
				{
					JarEntry entry = (JarEntry)e.nextElement();
					if ((entry.getName().startsWith(strings[27]) || entry.getName().startsWith(strings[22])) && !entry.isDirectory())
					{
						serverEntries.add(entry);
					}

				}
				if (serverEntries.size() > 0)
				{
					if (!importPolicyAsked)
					{
						int importPolicy = channel.askImportSampleData();
						importPolicyAsked = true;
						if (importPolicy != 2)
						{
							channel.info(strings[24], 1);
							return;
						}
					}
					for (Iterator i = serverEntries.iterator(); i.hasNext();)
					{
						JarEntry entry = (JarEntry)i.next();
						String tableName = entry.getName();

						if (tableName.startsWith(strings[22]))
						{
							tableName = tableName.substring(strings[22].length());
						}
						else
						{
							// Entries under the second prefix lose their first '/'. Names then
							// drop the suffix and split at the first '.' into server and table. A
							// name without '.' throws, which ends the whole step through the outer
							// catch.
							if (!tableName.startsWith(strings[27])) continue;
							tableName = tableName.substring(strings[27].length());
							int separator = tableName.indexOf('/');
							tableName = tableName.substring(0, separator) + "" + tableName.substring(separator + 1);
						}
						// strip the file suffix
						if (tableName.endsWith(strings[15]))
						{
							tableName = tableName.substring(0, tableName.length() - strings[15].length());
						}
						int separator = tableName.indexOf('.');
						String s = tableName.substring(0, separator);
						tableName = tableName.substring(separator + 1);

						Integer valueListType = new Integer(8);
						Map renames = ctx.renames.get(valueListType);
						if (renames != null && renames.containsKey(s))
						{
							s = (String)renames.get(s);
						}

						DatabaseServer dbs = (DatabaseServer)repository.getServer(s);
						if (dbs == null)
						{
							continue;
						}
						Table t = dbs.getTable(tableName);
						if (t == null)
						{
							continue;
						}

						String sql = dbs.getSQLQuerySet(
							SQLGenerator.createAggregateSelect(0, t, ""), null, 0, -1, false).getSelect().getSql();
						// Only empty tables receive sample rows; the count comes from an aggregate
						// select run through the data server.
						int count = ((Number)ds.performCustomQuery(clientId, t.getServerName(), t.getName(), null, sql, new Object[] {}, 0, 10000).getRow(0)[0]).intValue();
						if (count == 0)
						{
							InputStream is = jar.getInputStream(entry);
							ObjectInputStream ois = new ObjectInputStream(is);
							// Limits the classes readObject may create to the listed packages and
							// the UUID class, rejecting all others.
							ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.math.*;java.sql.*;java.util.*;com.pritalia.j2db.util.UUID;!*"));
							// Stream layout: one leading object that is skipped, the row count,
							// another skipped int, the column names, then one Object[] per row.
							ois.readObject();
							int size = ois.readInt();
							ois.readInt();
							String[] constantColumns = (String[])ois.readObject();
							List rows = new ArrayList(size > 50 ? 51 : size);
							String transaction_id = null;
							boolean commited = false;
							if (size > 0)
							{
								try
								{
									//import in transactions, batch size is 50
									transaction_id = dataServer.startTransaction(clientId, dbs.getName());
									for (int j = 0; j < size; j++)
									{
										//array of objects
										rows.add((Object[])ois.readObject());

										// Flushes when j is a nonzero multiple of 50, so the first
										// batch holds rows 0 to 50 (51 rows) and later ones 50.
										// Example: 120 rows are inserted as 51, 50 and 19.
										if ((j % 50 == 0) && j != 0)
										{
											BufferedDataSet set = new BufferedDataSet(constantColumns, rows);
											((IDataServerInternal)ds).doInserts(clientId, transaction_id, t, set, null);
											rows.clear();
										}
									}
									BufferedDataSet set = new BufferedDataSet(constantColumns, rows);
									((IDataServerInternal)ds).doInserts(clientId, transaction_id, t, set, null);
									commited = dataServer.endTransactions(clientId, new String[] { transaction_id }, true);
								}
								catch (Exception ex)
								{
									channel.info(strings[19] + t.getName() + strings[14] + ex, 2);
									log.error(ex);
								}
								finally
								{
									// After a failed batch the transaction is ended without
									// commit; the error was only reported, so the loop moves on to
									// the next entry.
									if (!commited)
									{
										dataServer.endTransactions(clientId, new String[] { transaction_id }, false);
									}
								}
								dbs.syncColumnSequencesWithDB(t);
								channel.info(strings[17] + t.getName(), 0);
							}
							else
							{
								channel.info(strings[16] + t.getName(), 0);
							}
							ois.close();
						}
						else
						{
							channel.info(strings[23] + t.getName() + strings[26], 1);
						}
					}
				}
				channel.info(strings[18], 0);
			}
		}
		catch (Throwable e)
		{
			channel.info(strings[20] + e, 3);
			log.error(e);
		}
	}

	//import i18n data
	private void importI18nData(JarFile jar, ImportContext ctx, IXMLImportUserChannel channel)
	{
		try
		{
			if ((dataServer == null || clientId == null))
			{
				channel.info(strings[75], 2);
				return;
			}
			else
			{
				IDataServer ds = dataServer;
				List entries = new ArrayList();
				// A single fixed entry takes precedence; otherwise every file under a prefix is
				// used.
				JarEntry entry = jar.getJarEntry(strings[82]);
				if (entry != null)
				{
					entries.add(entry);
				}
				else
				{
					for (Enumeration e = jar.entries(); e.hasMoreElements();)
					{
						entry = (JarEntry)e.nextElement();
						if (entry.getName().startsWith(strings[81]) && !entry.isDirectory())
						{
							entries.add(entry);
						}
					}
				}

				if (entries.size() > 0)
				{
					int importPolicy = channel.askImportI18NPolicy();
					if (importPolicy != 2)
					{
						channel.info(strings[78], 1);
						return;
					}
					channel.info(strings[67], 0);
					for (Iterator i = entries.iterator(); i.hasNext();)
					{
						entry = (JarEntry)i.next();
						InputStream is = jar.getInputStream(entry);
						ObjectInputStream ois = new ObjectInputStream(is);
						ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.math.*;java.sql.*;java.util.*;com.pritalia.j2db.util.UUID;!*"));
						String s = (String)ois.readObject();
						String t = ((String)ois.readObject()).toLowerCase();
						Integer valueListType = new Integer(8);
						Map renames = ctx.renames.get(valueListType);
						if (renames != null && renames.containsKey(s))
						{
							s = (String)renames.get(s);
						}
						DatabaseServer dbs = (DatabaseServer)repository.getServer(s);
						if (dbs == null)
						{
							// An unknown server ends the whole i18n import, not just this entry.
							channel.info(strings[77] + t + strings[74] + s + strings[76], 3);
							return;
						}

						Table table = dbs.getTable(t);
						if (table == null)
						{
							IValidateName nameValidator = DummyValidator.INSTANCE;
							table = dbs.createNewTable(nameValidator, t, false);

							// Builds an integer column named from the table name plus a suffix,
							// and three varchar columns of 150, 5 and 2000 characters, then syncs
							// the table with the database.
							table.createNewColumn(nameValidator, t + strings[68], Types.INTEGER, 0, false, true);
							table.createNewColumn(nameValidator, strings[79], Types.VARCHAR, 150, false);
							table.createNewColumn(nameValidator, strings[80], Types.VARCHAR, 5, true);
							table.createNewColumn(nameValidator, strings[73], Types.VARCHAR, 2000, true);
							dbs.syncTableObjWithDB(table, false, false, null);
						}

						int size = ois.readInt();
						ois.readInt();
						String[] constantColumns = (String[])ois.readObject();
						List rows = new ArrayList();
						// All rows are read first and written in one transaction by doI18NUpdates,
						// which receives the channel's insert-new-keys-only flag.
						if (size > 0)
						{
							String transaction_id = null;
							boolean commited = false;
							for (int j = 0; j < size; j++)
							{
								//array of objects
								Object[] o = (Object[])ois.readObject();
								rows.add((Object[])o);
							}
							BufferedDataSet set = new BufferedDataSet(constantColumns, rows);
							try
							{
								transaction_id = dataServer.startTransaction(clientId, dbs.getName());
								((IDataServerInternal)ds).doI18NUpdates(clientId, transaction_id, table, set, channel.getInsertNewI18NKeysOnly());
								commited = dataServer.endTransactions(clientId, new String[] { transaction_id }, true);
							}
							finally
							{
								if (!commited)
								{
									dataServer.endTransactions(clientId, new String[] { transaction_id }, false);
								}
							}
							dbs.syncColumnSequencesWithDB(table);
							channel.info(strings[71] + table.getName(), 0);
						}
						else
						{
							channel.info(strings[72] + table.getName(), 0);
						}
						ois.close();
					}
				}
				channel.info(strings[70], 0);
			}
		}
		catch (Throwable e)
		{
			channel.info(strings[69] + e, 3);
			log.error(e);
		}
	}

	/**
	 * Moves the active release of each type-10 root object, the type importStyles creates, to its
	 * latest release when they differ; a null array does nothing.
	 */
	public void updateActiveReleases(IRootObject[] objs) throws RepositoryException
	{
		if (objs != null)
		{
			for (IRootObject obj : objs)
			{
				if (obj.getTypeID() == 10)
				{
					RootObjectMetaData metaData = obj.getRootObjectMetaData();
					if (metaData.getActiveRelease() != metaData.getLatestRelease())
					{
						repository.setRootObjectActiveRelease(metaData.getRootObjectId(), metaData.getLatestRelease());
					}
				}
			}
		}
	}

	/**
	 * Message texts, SQL statements, entry names and prefixes used above, each built at class load
	 * by the two helpers below.
	 */
	private static final String[] strings = new String[] {
		decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
		decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
		decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
		decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
		decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
		decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
		decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
		decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
		decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
		decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
		decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
		decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
		decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
		decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
		decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
		decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
		decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
		decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
		decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
		decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
		decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
		decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
		decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
		decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
		decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
		decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
		decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
		decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
		decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
		decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
		decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
		decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
		decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
		decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
		decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
		decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
		decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString(""))
	};


	// First step of restoring the string constants
	private static char[] decodeString(final String input)
	{
		char[] buffer = input.toCharArray();
		// Changes only a one-character input, applying a fixed XOR mask; empty and longer inputs
		// pass through unchanged.
		if (buffer.length < 2 && buffer.length > 0) buffer[0] ^= 0x14;

		return buffer;
	}

	// Second step of restoring the string constants
	private static String decodeChars(final char[] input)
	{
		char[] converted = input;
		for (int index = 0, length = input.length; index < length; index++)
		{
			// Works in place on the given array: each character is XORed with one of five values
			// chosen by its index modulo 5, and the result is interned.
			converted[index] ^= (char)((index % 5 == 0) ? 0x29 : (index % 5 == 1) ? 0x40 : (index % 5 == 2) ? 0x65 : (index % 5 == 3) ? 0x17 : 0x14);
		}

		return new String(converted).intern();
	}
}

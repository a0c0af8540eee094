/*
 * Imports an exported archive holding a root solution and optional module solutions into the
 * repository, inside one repository transaction. importFromJar first reads and digests every
 * solution's parts through reader classes. It then assigns ids and uuids, settles name clashes
 * through the user channel, imports tables, styles, element relations and media blobs, and creates
 * or releases the root objects. For newer formats it checks a combined digest of all read entries,
 * then fills in elements, media and groups, imports sample and i18n data and commits. State is
 * shared through an ImportContext and one SolutionImportState per solution, and users are imported
 * only after the commit.
 */
package com.pritalia.j2db.server.xmlxport;

import com.pritalia.j2db.dataprocessing.AggregateQueryBuilder;
import com.pritalia.j2db.dataprocessing.BufferedDataSet;
import com.pritalia.j2db.dataprocessing.SQLEngine;
import com.pritalia.j2db.dataprocessing.UserManager;
import com.pritalia.j2db.persistence.ChangeHandler;
import com.pritalia.j2db.persistence.Column;
import com.pritalia.j2db.persistence.ColumnDescriptor;
import com.pritalia.j2db.persistence.ColumnInfo;
import com.pritalia.j2db.persistence.ContentSpecHolder;
import com.pritalia.j2db.persistence.GraphicalComponent;
import com.pritalia.j2db.persistence.IDeveloperRepository;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.ISupportChilds;
import com.pritalia.j2db.persistence.IValidateName;
import com.pritalia.j2db.persistence.Media;
import com.pritalia.j2db.persistence.NameUpdatingPersist;
import com.pritalia.j2db.persistence.Repository;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.RootObjectMetaData;
import com.pritalia.j2db.persistence.Server;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.SolutionMetaData;
import com.pritalia.j2db.persistence.Style;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.persistence.ValidateNameImpl;
import com.pritalia.j2db.persistence.datasource.TransactionConnection;
import com.pritalia.j2db.util.UUID;
import com.pritalia.j2db.util.Utils;

import java.beans.IntrospectionException;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import java.util.ArrayList;
import java.util.Collection;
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
 * Each instance imports one entry; the protected methods below are the steps of importFromJar and
 * write through the transactionConnection it opens, so here they are only called from it.
 */
class XmlSolutionImporter extends AbstractImporter
{
	/**
	 * Logger whose name is built by decode from an encoded text, in the same way as every text in
	 * STRINGS.
	 */
	private static final Log LOG = LogFactory.getLog(decode(toChars("")));


	/**
	 * Target repository, set once by the constructor, which refuses null.
	 */
	protected Repository repository;
	/**
	 * Used only when a persist's name property is applied through NameUpdatingPersist.updateName
	 * instead of its plain setter.
	 */
	protected IValidateName nameValidator = ValidateNameImpl.INSTANCE;
	/**
	 * Property catalogue taken from the repository in the constructor; importStyles maps style
	 * entry positions through it and importPersists walks the properties of each element type with
	 * it.
	 */
	protected ContentSpecHolder contentSpec;

	/**
	 * Opened, put in a transaction and given a TableRegistry2 at the start of importFromJar, then
	 * closed and set back to null in its finally block; the table, relation, group and root object
	 * steps all write through it.
	 */
	protected TransactionConnection transactionConnection;

	// encoded texts, decoded once when the class is loaded
	private static final String[] STRINGS = { decode(toChars("")),
		decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")), decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")), decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")), decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")), decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")), decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")), decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")), decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")), decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")), decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")), decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")), decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")), decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")), decode(toChars("")), decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")), decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")), decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")), decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")), decode(toChars("")), decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")), decode(toChars("")), decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")), decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")), decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")), decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")), decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")), decode(toChars("")),
		decode(toChars("")) };

	/**
	 * Keeps the repository and its content spec after the superclass has stored the entry, engine,
	 * path and channel; a null repository fails with IllegalArgumentException before any field of
	 * this class is set.
	 */
	protected XmlSolutionImporter(ImportEntry entry, Repository repository, SQLEngine engine, String path, XMLImportUserChannel chan)
		throws RepositoryException
	{
		super(entry, engine, path, chan);
		if (repository == null)
		{
			throw new IllegalArgumentException(STRINGS[163]);
		}
		this.repository = repository;
		this.contentSpec = repository.getContentSpec();
	}

	/**
	 * Runs the whole import and returns the imported root objects: the root solution first unless
	 * it was skipped, then the other solutions not skipped, then every style that was created;
	 * null when that list is empty. Any exception rolls the transaction back, logs pending
	 * exceptions of the solutions' change handlers and is rethrown wrapped in a
	 * RepositoryException; the connection is closed in every case.
	 */
	@Override
	protected IRootObject[] importFromJar(JarFile jarFile, boolean replaceExisting) throws RepositoryException
	{
		// Created outside the try so the catch block can still reach the solutions that were
		// already created.
		ImportContext context = new ImportContext();

		try
		{
			repository.getRootObjectMetaDatasForType(43);

			// The registry set as transactable object is fetched back by importTables, which adds
			// every table it touches to it.
			this.transactionConnection = repository.getConnection();

			transactionConnection.startTransaction();

			transactionConnection.setTransactableObject(new TableRegistry2());

			// A sorted map keyed by entry name, so the combined digest below depends only on which
			// entries were read and what they held, not on the order in which the steps read them;
			// the entry's own data is seeded under a fixed key.
			TreeMap<String, byte[]> digestMap = new TreeMap<String, byte[]>();
			digestMap.put(STRINGS[59], getEntry().getData());

			List<String> solutionNameList = new ArrayList<String>();

			// optional list of the other solutions contained in the file
			JarEntry moduleListEntry = jarFile.getJarEntry(STRINGS[66]);
			// When present, each line of this entry names a module solution, and the entry's own
			// digest joins the map like any other read entry.
			if (moduleListEntry != null)
			{
				InputStream inp = jarFile.getInputStream(moduleListEntry);
				MessageDigest md = MessageDigest.getInstance(STRINGS[68]);
				DigestInputStream dm = new DigestInputStream(inp, md);
				BufferedReader reader = new BufferedReader(new InputStreamReader(dm));

				solutionNameList = new ArrayList<String>();
				String solutionName;
				while ((solutionName = reader.readLine()) != null)
				{
					solutionNameList.add(solutionName);
				}
				reader.close();
				digestMap.put(STRINGS[66], md.digest());
			}
			// The root solution is added under the key STRINGS[62] after the modules, so every
			// later loop handles it last; its parts live directly under STRINGS[56], while a
			// module's parts live in a subdirectory named after it.
			solutionNameList.add(STRINGS[62]);

			context.replaceExisting = replaceExisting;

			// This first pass only reads: every solution's parts are parsed and digested before
			// anything is written, so later steps can look across all solutions, as importPersists
			// does when it searches every solution's nodes.
			for (String name : solutionNameList)
			{
				SolutionImportState state = new SolutionImportState();

				String solutionDir = STRINGS[56];
				if (!STRINGS[62].equals(name))
				{
					solutionDir = solutionDir + STRINGS[65] + name + "";
				}

				SolutionParts xmlData = new SolutionParts();

				// element id mappings per repository
				xmlData.contentSpecMap = new ValueListReader().read(jarFile, solutionDir, digestMap);

				// the solution data
				xmlData.solutionNode = new FormReader().read(jarFile, solutionDir, digestMap);

				// the table data
				xmlData.tables = new MediaReader().read(jarFile, solutionDir, digestMap);

				// the groups data
				xmlData.scopes = new RelationReader().read(jarFile, solutionDir, digestMap);

				// the media data
				xmlData.mediaBlobs = new StyleReader().read(jarFile, solutionDir, digestMap);

				// the users data
				xmlData.users = new UserReader().read(jarFile, solutionDir, digestMap);

				// styles are stored differently in older formats
				if (getEntry().getTypeCode() < 6)
				{
					xmlData.styles = new ServerReader().read(jarFile, digestMap);
				}
				else
				{
					xmlData.styles = new ScriptReader().read(jarFile, solutionDir, digestMap);
				}

				// state.properties maps element uuids to the revision numbers recorded for this
				// repository, which importPersists uses to detect merge conflicts; assignIdAndUuid
				// clears it when replacing.
				state.parentRef = xmlData;

				state.description = xmlData.solutionNode.description;
				state.properties = xmlData.contentSpecMap.entries.get(repository.getRepositoryUUID().toString());

				context.solutionsByName.put(name, state);
			}

			// When replacing, every exported uuid gets a fresh random one first, so that
			// assignIdAndUuid and every later lookup finds a mapping.
			if (context.replaceExisting)
			{
				addUuidMappings(context);
			}

			// Ids are assigned for all solutions in a loop of their own before any name is
			// resolved, because assignIdAndUuid accumulates context.hasLocalNames over every
			// solution and resolveRootObjectName needs the final value.
			for (String name : solutionNameList)
			{
				SolutionImportState state = context.solutionsByName.get(name);

				assignIdAndUuid(context, state);
			}
			for (String name : solutionNameList)
			{
				SolutionImportState state = context.solutionsByName.get(name);

				resolveRootObjectName(context, state);
			}
			for (String name : solutionNameList)
			{
				SolutionImportState state = context.solutionsByName.get(name);

				// Same directory name as in the first loop; used here for entry paths and log
				// messages.
				String solutionLabel = STRINGS[56];
				if (!STRINGS[62].equals(name))
				{
					solutionLabel = solutionLabel + STRINGS[65] + name + "";
				}

				// complete is set when the user chose to skip a solution during name resolution.
				// Styles and media blobs are still read for a skipped solution because their
				// entries must enter the digest map, but nothing is written for it.
				if (!state.complete)
				{
					importTables(context, state);
				}

				importStyles(jarFile, solutionLabel, context, state, digestMap);

				// Element relations are written only for a fresh import; importElementRelations
				// would also return early by itself when replacing.
				if (!context.replaceExisting && !state.complete)
				{
					importElementRelations(context, state);
				}

				importMediaBlobs(jarFile, solutionLabel, context, state, digestMap);

				// create the root objects first so elements can refer to each other
				if (!state.complete)
				{
					// Each solution gets its root object or a new release here, before the digest
					// check, so a digest mismatch is undone by the rollback in the catch block
					// like any other failure.
					createOrUpdateSolution(context, state);
				}
			}

			// combine the digests of all read entries into one hash
			byte[][] digests = new byte[digestMap.size()][];
			int i = 0;
			// Keys are hashed first in sorted order, then the values are interleaved byte by byte:
			// for two digests A and B the update order is A[0], B[0], A[1], B[1] and so on, with
			// the byte count taken from the first digest.
			MessageDigest overAllMD = MessageDigest.getInstance(STRINGS[61]);
			for (Map.Entry<String, byte[]> o : digestMap.entrySet())
			{
				if (LOG.isTraceEnabled()) LOG.trace(STRINGS[63] + o.getKey() + "" + Utils.encodeBASE64(o.getValue()));
				overAllMD.update(o.getKey().getBytes(STRINGS[58]));
				digests[i++] = o.getValue();
			}
			for (int j = 0; j < digests[0].length; j++)
			{
				for (byte[] element : digests)
				{
					overAllMD.update(element, j, 1);
				}
			}

			// The result is compared as Base64 text with the stored digest line below.
			String hash = Utils.encodeBASE64(overAllMD.digest());
			LOG.trace(STRINGS[64] + hash);
			// formats after version 3 must carry a matching digest entry
			if (3 - getEntry().getTypeCode() < 0)
			{
				// The digest entry must exist, and its first line must be the STRINGS[60] prefix
				// followed by exactly this hash; each failure throws RepositoryException 218,
				// which the catch block turns into a rollback of everything written so far.
				JarEntry digestEntry = jarFile.getJarEntry(STRINGS[57]);
				if (digestEntry == null)
				{
					throw new RepositoryException(218);
				}
				BufferedReader digestReader = new BufferedReader(new InputStreamReader(jarFile.getInputStream(digestEntry)));
				String storedDigest = digestReader.readLine();
				if (storedDigest == null || !storedDigest.startsWith(STRINGS[60]))
				{
					throw new RepositoryException(218);
				}
				if (!(storedDigest.substring(STRINGS[60].length())).equals(hash))
				{
					throw new RepositoryException(218);
				}
			}

			// Users of each solution are only collected here; importUsers runs after the commit.
			List<Set<ProcedureDefinition>> usersList = new ArrayList<Set<ProcedureDefinition>>();

			for (String name : solutionNameList)
			{
				SolutionImportState state = context.solutionsByName.get(name);
				Solution solution = state.solution;

				SolutionParts parentRef = state.parentRef;

				// Second phase for each solution that is not skipped: elements and solution
				// properties, media records and groups, and then the solution itself is stored.
				if (!state.complete)
				{
					applySolutionProperties(context, state);

					importMedia(jarFile, context, state);

					importGroups(context, state);

					if (parentRef.users != null)
					{
						// users are imported after the transaction is committed
						usersList.add(parentRef.users);
					}

					if (solution != null)
					{
						solution.getSolutionMetaData().setSolutionType(state.parentRef.solutionNode.level);

						// The resolver is installed only around updateRootObject, so the uuid
						// references registered by applySolutionProperties and importPersists are
						// turned into ids while the solution is stored; it is cleared again right
						// after.
						repository.setUnresolvedUUIDResolver(context.uuidResolver);
						repository.updateRootObject(solution);
						repository.setUnresolvedUUIDResolver(null);

						repository.saveMetaData((ChangeHandler)solution.getChangeHandler(), solution.getRootObjectMetaData());
					}
				}
			}

			// Both steps catch every Throwable themselves and work through the engine's own
			// transactions, so a failure there is logged and does not undo the repository import.
			importSampleData(jarFile, context, channel);
			importI18NData(jarFile, context, channel);

			transactionConnection.commit();

			// failures while importing users are only logged
			try
			{
				// importUsers also catches its own errors, so this catch only sees what escapes
				// it, and the already committed import stays in place.
				for (Set<ProcedureDefinition> usersSet : usersList)
				{
					importUsers(usersSet);
				}
			}
			catch (Exception e)
			{
				channel.log(STRINGS[67] + e, 3);
			}

			// Remove entries that are not created & imported
			for (Iterator<?> e = context.rootObjects.entrySet().iterator(); e.hasNext();)
			{
				// A null value is the placeholder that importStyles stores when it first meets a
				// style name, and it stays null when the user skipped that style.
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>)e.next();
				if (entry.getValue() == null)
				{
					e.remove();
				}
			}

			List<IRootObject> rObjects = new ArrayList<IRootObject>();

			// The root solution is taken out of the map so it is added first and not a second time
			// in the loop over the rest.
			SolutionImportState rootState = context.solutionsByName.remove(STRINGS[62]);
			if (!rootState.complete)
			{
				rObjects.add(rootState.solution);
			}

			for (SolutionImportState state : context.solutionsByName.values())
			{
				if (!state.complete)
				{
					rObjects.add(state.solution);
				}
			}
			rObjects.addAll(context.rootObjects.values());

			return rObjects.size() > 0 ? rObjects.toArray(new IRootObject[rObjects.size()]) : null;
		}
		catch (Exception e)
		{
			// Rollback comes first so nothing written in this run remains; then each created
			// solution's change handler is asked for a pending exception, which is only logged
			// while the original exception is rethrown.
			Utils.rollback(transactionConnection);
			// deal with exceptions that occurred asynchronously
			for (SolutionImportState state : context.solutionsByName.values())
			{
				if (state.solution != null)
				{
					RepositoryException e2 = ((ChangeHandler)state.solution.getChangeHandler()).getPendingException(null);
					if (e2 != null)
					{
						LOG.error(e2);
					}
				}
			}
			LOG.trace(e);
			throw new RepositoryException(e);
		}
		finally
		{
			// Runs on success and failure alike; clearing the field leaves no closed connection
			// behind for a later call.
			Utils.closeConnection(transactionConnection);
			transactionConnection = null;
		}
	}

	/**
	 * For each solution, every uuid key of the id map stored under the map's own repository key,
	 * and the solution's own uuid, get a new random UUID. An exported uuid that is not covered
	 * here later makes its lookup throw RepositoryException 226.
	 */
	protected void addUuidMappings(ImportContext context)
	{
		for (SolutionImportState state : context.solutionsByName.values())
		{
			ContentSpecMap map = state.parentRef.contentSpecMap;
			Iterator<?> uuidIterator = ((Map<?, ?>)map.entries.get(map.repositoryKey)).keySet().iterator();
			while (uuidIterator.hasNext())
			{
				context.uuidMappings.put((String)uuidIterator.next(), UUID.randomUUID());
			}

			context.uuidMappings.put(state.parentRef.solutionNode.name, UUID.randomUUID());
		}
	}

	/**
	 * Chooses the repository id and uuid text for a solution. A non-blank data source name counts
	 * as a custom name and sets context.hasLocalNames for the whole import. When replacing, custom
	 * names are refused, the mapped uuid is used, a fresh id comes from sequence 13 and the stored
	 * revisions are dropped so no merge comparison takes place. Otherwise the id already bound to
	 * the exported uuid is reused, and a result of -100 draws a fresh id instead.
	 */
	protected void assignIdAndUuid(ImportContext context, SolutionImportState state) throws RepositoryException, SQLException
	{
		String uuidString = state.parentRef.solutionNode.name;

		boolean hasCustomName = ((state.parentRef.solutionNode.dataSource != null) && (state.parentRef.solutionNode.dataSource.trim().length() != 0));

		context.hasLocalNames = context.hasLocalNames || hasCustomName;

		int elementId;
		if (context.replaceExisting)
		{
			if (hasCustomName)
			{
				throw new RepositoryException(STRINGS[103]);
			}

			UUID uuid = (UUID)context.uuidMappings.get(uuidString);
			if (uuid == null)
			{
				throw new RepositoryException(226);
			}

			uuidString = uuid.toString();
			elementId = (int)repository.getSequence(13);
			state.properties = null;
		}
		else
		{
			elementId = repository.getRootObjectIdForUuid(uuidString);

			if (elementId == -100) elementId = (int)repository.getSequence(13);
		}
		state.id = elementId;
		state.name = uuidString;
		LOG.trace(STRINGS[104] + elementId + STRINGS[102] + uuidString + STRINGS[105]);
	}

	/**
	 * Settles the name the solution is stored under, kept in state.description. Without replacing,
	 * an id that already exists under another name asks whether to keep the stored name (2) or
	 * cancel (1, error 403); with local names this is an error instead. Then, while the name
	 * belongs to a different id, the user may cancel, give a new name (4) or skip the solution (6,
	 * which sets complete). A changed name is recorded in nameMappings under 43, so references to
	 * the old name are rewritten later.
	 */
	protected void resolveRootObjectName(ImportContext context, SolutionImportState state) throws RepositoryException, SQLException
	{
		int repositoryId = state.id;
		String solutionName = state.description;

		if (!context.replaceExisting)
		{
			RootObjectMetaData solutionMetaData = repository.getRootObjectMetaData(repositoryId);
			if (solutionMetaData != null)
			{
				String key = solutionMetaData.getName();
				if (!key.equals(solutionName))
				{
					if (context.hasLocalNames)
					{
						throw new RepositoryException(STRINGS[159] + solutionName + STRINGS[158] + key + STRINGS[161]);
					}
					int retval = channel.askImportRootObjectAsLocalName(solutionName, key, 43);

					switch (retval)
					{
						case 1 :
						{
							throw new RepositoryException(403);
						}

						case 2 :
						{
							solutionName = key;
							break;
						}

						default :
						{
							LOG.error(STRINGS[79] + retval);
							throw new RepositoryException(1);
						}
					}
				}
			}

		}

		RootObjectMetaData solutionObject = repository.getRootObjectMetaData(solutionName, 43);
		// When replacing and no object has this name, the user is offered a rename once; answer 4
		// with a non-null new name switches to that name.
		if (solutionObject == null && context.replaceExisting && channel.askRenameRootObjectAction(solutionName, 43) == 4 &&
			channel.getNewName() != null)
		{
			solutionName = channel.getNewName();
			solutionObject = repository.getRootObjectMetaData(solutionName, 43);
		}

		if (solutionObject != null && solutionObject.getRootObjectId() != repositoryId)
		{
			if (context.hasLocalNames)
			{
				throw new RepositoryException(STRINGS[156] + solutionName + STRINGS[157]);
			}
			// Example: the solution has id 12 and the name orders already belongs to id 30; answer
			// 4 with orders2 finds no object, so the loop ends and orders is mapped to orders2.
			// Any unknown answer is logged and throws RepositoryException 1.
			while (solutionObject != null && solutionObject.getRootObjectId() != repositoryId && !state.complete)
			{
				int rv = channel.askRenameRootObjectAction(solutionName, 43);

				switch (rv)
				{
					case 1 :
					{
						throw new RepositoryException(403);
					}
					case 4 :
					{
						solutionName = channel.getNewName();
						break;
					}
					case 6 :
					{
						state.complete = true;
						break;
					}

					default :
					{
						LOG.error(STRINGS[79] + rv);
						throw new RepositoryException(1);
					}
				}
				solutionObject = repository.getRootObjectMetaData(solutionName, 43);
			}
		}

		if (!state.description.equals(solutionName))
		{
			Map<String, String> names = context.nameMappings.get(new Integer(43));
			if (names == null)
			{
				names = new HashMap<String, String>();
				context.nameMappings.put(new Integer(43), names);
			}
			names.put(state.description, solutionName);
		}
		state.description = solutionName;
		LOG.trace(STRINGS[162] + solutionName + STRINGS[160]);
	}

	/**
	 * Creates or releases style root objects. For type codes above 5 each style is an ExportRef
	 * whose CSS text lives in an entry of its own, read in full and digested; older formats give
	 * an IndexDefinition whose entries are converted to CSS. Each style name is handled once for
	 * the whole import, because rootObjects gets a null placeholder the first time the name is
	 * seen; a skipped solution's styles are still read for the digest but not stored.
	 */
	protected void importStyles(JarFile jarFile, String solutionLabel, ImportContext context, SolutionImportState state, TreeMap<String, byte[]> digestMap)
		throws RepositoryException, NoSuchAlgorithmException, IOException, IllegalArgumentException, SQLException, IntrospectionException,
		IllegalAccessException, InvocationTargetException
	{

		channel.log(STRINGS[76] + solutionLabel + "", 0);

		int solutionType = getEntry().getTypeCode();
		boolean nrs = (solutionType > 5);

		Iterator<?> styleData = state.parentRef.styles.iterator();
		while (styleData.hasNext())
		{
			IndexDefinition style = null;
			ExportRef stylesource = null;
			Set<?> styleEntries = null;
			int elementId = -100;

			String styleName = null;
			String cssText = null;
			if (nrs)
			{
				// newer formats store the css text in its own entry
				stylesource = (ExportRef)styleData.next();
				styleName = stylesource.name;

				// The CSS entry name is the solution label, a separator, the style's label and a
				// suffix; a missing entry is logged and fails with RepositoryException 226.
				String entryName = solutionLabel + STRINGS[80] + stylesource.label + STRINGS[72];
				JarEntry jarEntry = jarFile.getJarEntry(entryName);
				if (jarEntry == null)
				{
					channel.log(STRINGS[78] + entryName + STRINGS[81] + styleName + STRINGS[77], 3);
					throw new RepositoryException(226);
				}
				MessageDigest md = MessageDigest.getInstance(STRINGS[68]);
				DigestInputStream dm = new DigestInputStream(jarFile.getInputStream(jarEntry), md);
				BufferedReader reader = new BufferedReader(new InputStreamReader(dm));
				StringBuffer buffer = new StringBuffer();
				char[] cbuf = new char[1024];
				int bodyLength;
				while ((bodyLength = reader.read(cbuf)) != -1)
				{
					buffer.append(cbuf, 0, bodyLength);
				}
				reader.close();
				digestMap.put(jarEntry.getName(), md.digest());

				cssText = buffer.toString();
			}
			else
			{
				style = (IndexDefinition)styleData.next();
				styleName = style.name;
				styleEntries = style.entries;
			}

			if (state.complete)
				continue;

			// repositoryId stays -100 here, so any stored style with the same name, whatever its
			// id, starts the question loop.
			if (!context.rootObjects.containsKey(styleName))
			{
				context.rootObjects.put(styleName, null);
				int repositoryId = elementId;

				String orgStyleName = styleName;
				RootObjectMetaData dbsm = repository.getRootObjectMetaData(styleName, 10);
				boolean skip = false;
				// Answer 4 takes a new name and checks it again; 1 skips the style and leaves its
				// placeholder null; 3 keeps the existing style and imports into a new release of
				// it; any other answer throws RepositoryException 1.
				while (dbsm != null && dbsm.getRootObjectId() != repositoryId)
				{
					int rv = channel.askStyleAlreadyExistsAction(styleName);

					switch (rv)
					{
						case 4 :
							styleName = channel.getNewName();
							dbsm = repository.getRootObjectMetaData(styleName, 10);
							break;
						case 1 :
							skip = true;
							break;
						case 3 :
							break;
						default :
							LOG.error(STRINGS[79] + rv);
							throw new RepositoryException(1);
					}
					// only a rename asks again
					if (rv != 4) break;
				}
				if (!skip)
				{
					// A renamed style is recorded under key 10, so importPersists can rewrite
					// references to the old name.
					if (!orgStyleName.equals(styleName))
					{
						Map<String, String> names = context.nameMappings.get(new Integer(10));
						if (names == null)
						{
							names = new HashMap<String, String>();
							context.nameMappings.put(new Integer(10), names);
						}
						names.put(orgStyleName, styleName);
					}

					Style dbStyle;
					// With no stored style of the final name, a new one is created with a fresh id
					// and a random uuid; otherwise the stored one gets a new release.
					if (dbsm == null)
					{
						elementId = (int)repository.getSequence(13);
						dbStyle = (Style)repository.createNewRootObject(transactionConnection, false, styleName, 10, elementId, UUID.randomUUID());
					}
					else
					{
						repositoryId = dbsm.getRootObjectId();
						dbStyle = (Style)repository.createNewRootObjectRelease(transactionConnection, false, repositoryId);
					}
					// New-format CSS replaces the stored text when replacing, when merging is off,
					// or when merge conflicts should not keep the local version; old-format styles
					// always get their generated CSS.
					if (nrs && (context.replaceExisting || !channel.getMergeEnabled() || !channel.getUseLocalOnMergeConflict()))
					{
						dbStyle.setCSSText(cssText);
					}
					else if (!nrs)
					{
						// convert index to name/value pairs for certain column type
						Map<Integer, Map<Integer, String>> arrangedStyle = new HashMap<Integer, Map<Integer, String>>();

						// Each entry position is a property id, and its value must convert for
						// that property's column type; a non-blank value that does not convert is
						// logged and fails with 220. Values are grouped by object type and
						// property id, so entries (5, a) and (7, b) of one object type T become
						// {T: {5: a, 7: b}}.
						for (Object element : styleEntries)
						{
							IndexEntry entry = (IndexEntry)element;
							int index = entry.position;
							String ukey = entry.name;

							// check if value is ok for type
							ColumnDescriptor cd = contentSpec.getPropertyById(index);

							Integer contentspecId = new Integer(cd.getObjectTypeId());
							int columnType = cd.getColumnType();

							if (repository.convertArgumentStringToObject(columnType, ukey) == null && ukey != null && !"".equals(ukey.trim()))
							{
								LOG.error(STRINGS[74] + ukey + STRINGS[70] + index);
								channel.log(STRINGS[71] + ukey + STRINGS[82] + styleName + STRINGS[75] + index + STRINGS[73], 3);
								throw new RepositoryException(220);
							}

							Map<Integer, String> stylepart = arrangedStyle.get(contentspecId);
							if (stylepart == null)
							{
								stylepart = new HashMap<Integer, String>();
								arrangedStyle.put(contentspecId, stylepart);
							}

							stylepart.put(new Integer(index), ukey);
						}

						dbStyle.setCSSText(Style.generateCSSText(repository, arrangedStyle));
					}
					repository.updateRootObject(dbStyle);
					context.rootObjects.put(styleName, dbStyle);
					channel.log(STRINGS[69] + styleName + STRINGS[2], 1);
				}

				// Progress is reported once per newly seen style name, whether it was skipped or
				// stored.
				channel.notifyWorkDone(-1f);
			}
		}
	}

	/**
	 * Reads every media blob of the solution into memory and records its digest. For a solution
	 * that is not skipped it saves the bytes and maps the media uuid to the new blob id in
	 * context.blobIds; importMedia needs this mapping for every media, and importPersists uses it
	 * to rewrite blob references.
	 */
	protected void importMediaBlobs(JarFile jarFile, String solutionPath, ImportContext context, SolutionImportState state, TreeMap<String, byte[]> digestMap)
		throws IOException, RepositoryException, SQLException, NoSuchAlgorithmException
	{
		channel.log(STRINGS[106] + solutionPath + "", 0);

		for (BlobEntry mediaInfo : state.parentRef.mediaBlobs)
		{
			JarEntry blobFile = jarFile.getJarEntry(mediaInfo.entryName);
			MessageDigest md = MessageDigest.getInstance(STRINGS[68]);
			DigestInputStream dm = new DigestInputStream(jarFile.getInputStream(blobFile), md);
			InputStream in = new BufferedInputStream(dm);
			ByteArrayOutputStream out = new ByteArrayOutputStream(4096);

			Utils.streamCopy(in, out);
			in.close();
			digestMap.put(blobFile.getName(), md.digest());

			// actual saving of blob, but only when not skipping
			if (!state.complete)
			{
				byte[] bytes = out.toByteArray();
				int blobId = repository.saveBlob(bytes);
				context.blobIds.put(mediaInfo.uuid, new Integer(blobId));
			}
			channel.notifyWorkDone(-1f);
		}
	}

	/**
	 * Creates or updates one Media element per blob of a solution. When replacing, the mapped uuid
	 * is used and a fresh id drawn. Otherwise an element already bound to the exported uuid is
	 * taken from the solution or reloaded from the deleted objects, where a non-media object fails
	 * with 219; a live media that differs asks whether to keep it (1) or update it (3). Without an
	 * existing media a new one of type 37 is created and added; keepLooking false leaves an
	 * existing media's properties untouched.
	 */
	protected void importMedia(JarFile jarFile, ImportContext context, SolutionImportState state) throws IOException, RepositoryException, SQLException,
		NoSuchAlgorithmException, IllegalAccessException, IntrospectionException, InvocationTargetException
	{
		Solution solution = state.solution;
		channel.log(STRINGS[89], 0);

		for (BlobEntry mediaInfo : state.parentRef.mediaBlobs)
		{
			Media dbMedia = null;
			UUID elementUuid = null;
			int elementId = -100;
			boolean keepLooking = true;

			// Every media must have a blob saved by importMediaBlobs; a missing one fails with
			// RepositoryException 226.
			Integer blobId = context.blobIds.get(mediaInfo.uuid);
			if (blobId == null)
			{
				throw new RepositoryException(226);
			}

			if (context.replaceExisting)
			{
				elementUuid = (UUID)context.uuidMappings.get(mediaInfo.uuid);
				if (elementUuid == null)
				{
					throw new RepositoryException(226);
				}
			}
			else
			{
				elementUuid = UUID.fromString(mediaInfo.uuid);
				elementId = repository.getElementIdForUUID(elementUuid);
				if (elementId > 0)
				{
					dbMedia = (Media)solution.getMedia(elementId);
					if (dbMedia == null)
					{
						// a deleted media is reused as it is
						IPersist loadedMedia = repository.loadDeletedObjectByElementId(solution, elementId, solution);
						if (loadedMedia != null && !(loadedMedia instanceof Media)) throw new RepositoryException(219);
						dbMedia = (Media)loadedMedia;
					}
					else
					{
						if (dbMedia.getBlobId() != blobId.intValue() || !mediaInfo.name.equals(dbMedia.getName()) ||
							!mediaInfo.mimeType.equals(dbMedia.getMimeType()))
						{
							int rv = channel.askMediaChangedAction(mediaInfo.name);
							switch (rv)
							{
								case 1 :
									keepLooking = false;
									break;

								case 3 :
									break;

								default :
									LOG.error(STRINGS[79] + rv);
									throw new RepositoryException(1);
							}
						}

						// check for name collisions
						if (keepLooking && !dbMedia.getName().equals(mediaInfo.name))
						{
							// Only reached when the name changes: if another media in the solution
							// already has the new name, answer 1 keeps the existing media as it
							// is, and 3 removes the media found by id from the solution before its
							// properties are set.
							Media conflictMedia = (Media)solution.getMedia(mediaInfo.name);
							if (conflictMedia != null && conflictMedia.getID() != dbMedia.getID())
							{
								int rv = channel.askMediaNameCollisionAction(mediaInfo.name);
								switch (rv)
								{
									case 1 :
										keepLooking = false;
										break;

									case 3 :
										solution.removeChild(dbMedia);
										break;
									default :
										LOG.error(STRINGS[79] + rv);
										throw new RepositoryException(1);
								}
							}
						}
					}
				}
			}

			// Still -100 when replacing or when no element id was found, so a fresh id is drawn
			// from sequence 13.
			if (elementId == -100)
			{
				elementId = (int)repository.getSequence(13);
			}

			if (dbMedia == null)
			{
				dbMedia = (Media)solution.getChangeHandler().createNewObject(solution, 37, elementId, elementUuid);
				solution.addChild(dbMedia);
				channel.log(STRINGS[90] + mediaInfo.name + STRINGS[2], 1);
			}
			// new or updated media
			if (keepLooking)
			{
				dbMedia.setBlobId(blobId.intValue());
				dbMedia.setName(mediaInfo.name);
				dbMedia.setMimeType(mediaInfo.mimeType);
			}

			channel.notifyWorkDone(-1f);
		}

	}

	/**
	 * Makes sure every exported table and column exists on its server and copies the column
	 * settings. The server name is first rewritten by earlier renames, and the special name
	 * STRINGS[97] is replaced by a server the user picks. A missing server repeats the question: 1
	 * cancels, 4 tries a new name and 5 looks the same name up again. A changed server name is
	 * stored under key 8, so groups, sample data, i18n data and element properties use it too.
	 */
	protected void importTables(ImportContext context, SolutionImportState state)
		throws RemoteException, RepositoryException, SQLException, Exception
	{
		IValidateName validator = ValidateNameImpl.INSTANCE;
		channel.log(STRINGS[146], 0);
		Iterator<?> serverNames = state.parentRef.tables.entrySet().iterator();
		while (serverNames.hasNext())
		{
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>)serverNames.next();
			String serverName = (String)entry.getKey();
			Collection<?> tables = (Collection<?>)entry.getValue();

			// the sequence override question is asked once per server
			boolean overrideAsked = false;
			// overrideAsked and overrideDumpType are reset for each server, so
			// askOverrideSequenceTypes is asked at most once per server.
			boolean overrideDumpType = false;

			Integer integer = new Integer(8);
			Map<String, String> serverNameMappings = context.nameMappings.get(integer);
			if (serverNameMappings != null)
			{
				String mappingName = (String)serverNameMappings.get(serverName);
				if (mappingName != null)
				{
					serverName = mappingName;
				}
			}

			String originalServerName = serverName;
			if (STRINGS[97].equals(serverName))
			{
				serverName = channel.askServerForRepositoryUserData();
				if (serverName == null)
				{
					throw new RepositoryException(403);
				}
			}

			Server server = (Server)repository.getServer(serverName);

			LOG.trace(STRINGS[126] + server + STRINGS[111] + serverName + "");
			while (server == null)
			{
				// missing server!
				int rv = channel.askUnknownServerAction(serverName);
				switch (rv)
				{
					case 1 :
						throw new RepositoryException(403);
					case 4 :
						serverName = channel.getNewName();
						server = (Server)repository.getServer(serverName);
						break;
					case 5 :
						server = (Server)repository.getServer(serverName);
						break;
					default :
						LOG.error(STRINGS[79] + rv);
						throw new RepositoryException(1);
				}
			}

			if (!originalServerName.equals(serverName))
			{
				integer = new Integer(8);
				Map<String, String> names = context.nameMappings.get(integer);
				if (names == null)
				{
					names = new HashMap<String, String>();
					context.nameMappings.put(integer, names);
				}
				names.put(originalServerName, serverName);
			}

			for (Object element1 : tables)
			{
				TableInfo dbtinfo = (TableInfo)element1;

				// check if table exists
				Table table = (Table)server.getTable(dbtinfo.tableName);

				boolean newTable = (table == null);
				if (newTable)
				{
					// older formats create the table with the statement in the file
					if (getEntry().getTypeCode() < 3)
					{
						LOG.trace(STRINGS[140] + dbtinfo.tableName + STRINGS[118] + dbtinfo.schemaName + "");
						String sqlToLower = dbtinfo.schemaName.toLowerCase();
						// The statement from the file is lowercased and refused when it contains a
						// semicolon or any of several texts, or does not begin with STRINGS[117];
						// only then is it run on a connection of its own and committed.
						if (sqlToLower.indexOf(';') >= 0 || sqlToLower.indexOf(STRINGS[150]) >= 0 || sqlToLower.indexOf(STRINGS[137]) >= 0 ||
							sqlToLower.indexOf(STRINGS[120]) >= 0 || sqlToLower.indexOf(STRINGS[155]) >= 0 || sqlToLower.indexOf(STRINGS[123]) >= 0 ||
							sqlToLower.indexOf(STRINGS[153]) >= 0 || sqlToLower.indexOf(STRINGS[117]) != 0)
						{
							throw new RepositoryException(STRINGS[109] + dbtinfo.tableName + STRINGS[2]);
						}

						Connection sql_con = null;
						PreparedStatement statement = null;
						try
						{
							sql_con = server.getConnection();
							statement = sql_con.prepareStatement(dbtinfo.schemaName);
							statement.execute();
							sql_con.commit();
						}
						finally
						{
							Utils.closeStatement(statement);
							Utils.closeConnection(sql_con);
						}

						// The server is scanned again so the table created by the statement
						// becomes visible; it must be found afterwards or the import fails.
						server.lookForNewTables();
						table = (Table)server.getTable(dbtinfo.tableName);
						if (table == null)
						{
							throw new RepositoryException(STRINGS[152] + dbtinfo.tableName + STRINGS[114] + serverName + "");
						}
						channel.log(STRINGS[143] + dbtinfo.tableName + STRINGS[136] + serverName + STRINGS[2], 1);
					}
					else
					{
						channel.log(STRINGS[143] + dbtinfo.tableName + STRINGS[136] + serverName + STRINGS[2], 1);
						table = (Table)server.createNewTable(validator, dbtinfo.tableName, false);
					}
				}

				((TableRegistry2)transactionConnection.getTransactableObject()).addTable(server, table);

				Iterator<?> columns = dbtinfo.columns.iterator();
				while (columns.hasNext())
				{
					ColumnInfo3 dbcinfo = (ColumnInfo3)columns.next();

					// check if it exists first
					Column column = (Column)table.getColumn(dbcinfo.columnName);

					boolean first = (column == null);
					// Formats below 3 never create missing columns; they log and skip them. Newer
					// formats create the column with its size and nullability, and make it a
					// database key when bit value 1 of decimalDigits is set, so 3 gives a key and
					// 2 does not.
					if (first)
					{
						if (getEntry().getTypeCode() < 3)
						{
							LOG.error(STRINGS[139] + dbcinfo.columnName + STRINGS[142] + dbtinfo.tableName + "");
							channel.log(STRINGS[151] + dbtinfo.tableName + STRINGS[115] + dbcinfo.columnName + STRINGS[2], 3);
							continue;
						}

						column = (Column)table.createNewColumn(validator, dbcinfo.columnName, dbcinfo.sqlType, dbcinfo.size);
						column.setDatabasePK((dbcinfo.decimalDigits & 1) != 0);
						column.setAllowNull(dbcinfo.nullable);

						channel.log(STRINGS[127] + dbcinfo.columnName + STRINGS[142] + dbtinfo.tableName + STRINGS[2], 1);
					}
					else if (getEntry().getTypeCode() >= 3)
					{
						// report mismatches with the existing column
						int internalColumnType = Column.mapToDefaultType(column.getType());
						int dbColumnType = Column.mapToDefaultType(dbcinfo.sqlType);
						// Differences in type, a shorter stored length, flags or nullability are
						// only logged as warnings; the existing column keeps its definition.
						if (internalColumnType != dbColumnType)
						{
							channel.log(STRINGS[131] + dbcinfo.columnName + STRINGS[148] + dbtinfo.tableName + STRINGS[136] + server.getName() + STRINGS[138] +
								Column.getDisplayTypeString(internalColumnType) + STRINGS[130] + Column.getDisplayTypeString(dbColumnType) + "", 2);
						}
						if (column.getLength() < dbcinfo.size && dbcinfo.size != 0)
						{
							channel.log(STRINGS[131] + dbcinfo.columnName + STRINGS[148] + dbtinfo.tableName + STRINGS[136] + server.getName() + STRINGS[129] +
								column.getLength() + STRINGS[134] + dbcinfo.size + "", 2);
						}
						if (column.getFlags() != dbcinfo.decimalDigits)
						{
							channel.log(STRINGS[131] + dbcinfo.columnName + STRINGS[148] + dbtinfo.tableName + STRINGS[136] + server.getName() + STRINGS[107] +
								Column.getFlagsString(column.getRowIdentType()) + STRINGS[121] + Column.getFlagsString(dbcinfo.decimalDigits) + STRINGS[144], 2);
						}
						if (column.getAllowNull() != dbcinfo.nullable)
						{
							channel.log(STRINGS[131] + dbcinfo.columnName + STRINGS[148] + dbtinfo.tableName + STRINGS[136] + server.getName() + STRINGS[112] +
								(column.getAllowNull() ? STRINGS[110] : STRINGS[145]) + STRINGS[135] + (dbcinfo.nullable ? STRINGS[125] : STRINGS[149]) + "", 2);
						}
					}

					ColumnInfo columnInfo = column.getColumnInfo();
					// autoIncrement is reused as a marker that the column is new or has no column
					// info yet; the sequence settings after the sync are then applied without
					// comparing.
					dbcinfo.autoIncrement = first || columnInfo == null;

					// When the auto-enter settings are new or differ on an existing table, the
					// per-server question decides: without override the column keeps its settings
					// and position is set to -1, so nothing is applied after the sync. With
					// override or on a new table, position 2 passes radix to supportsSequenceType,
					// and a type the server does not support falls back to 0.
					if (first || columnInfo == null || !columnInfo.hasSameAutoEnterType(dbcinfo.position, dbcinfo.radix, dbcinfo.format))
					{
						if (!newTable && !overrideAsked)
						{
							overrideDumpType = channel.askOverrideSequenceTypes(server.getName()) == 2;
							overrideAsked = true;
						}
						if (!newTable && !overrideDumpType)
						{
							channel.log(STRINGS[122] + dbcinfo.columnName + STRINGS[148] + dbtinfo.tableName + STRINGS[136] + server.getName() + STRINGS[2], 2);
							dbcinfo.position = -1;
						}
						else if (dbcinfo.position == 2)
						{
							try
							{
								int vl = dbcinfo.radix;
								if (!server.supportsSequenceType(vl, column))
								{
									channel.log(STRINGS[113] + dbcinfo.columnName + STRINGS[148] + dbtinfo.tableName + STRINGS[136] + server.getName() +
										STRINGS[124] + ColumnInfo.getSeqDisplayTypeString(vl) + STRINGS[119] + ColumnInfo.getSeqDisplayTypeString(0) + STRINGS[154],
										2);
									vl = 0;
								}
								else if (vl == 2 && table.getExistInDB())
								{
									if (!newTable && !overrideDumpType)
									{
										channel.log(STRINGS[113] + dbcinfo.columnName + STRINGS[148] + dbtinfo.tableName + STRINGS[136] + server.getName() +
											STRINGS[124] + ColumnInfo.getSeqDisplayTypeString(vl) + STRINGS[147] + ColumnInfo.getSeqDisplayTypeString(0) +
											STRINGS[154], 2);
										vl = 0;
									}
									else
									{
										channel.log(STRINGS[128] + ColumnInfo.getSeqDisplayTypeString(2) + STRINGS[108] + dbcinfo.columnName + STRINGS[148] +
											dbtinfo.tableName + STRINGS[136] + server.getName() + STRINGS[133], 2);
									}
								}
								column.setSequenceType(vl);
								dbcinfo.position = -1;
							}
							catch (Exception e)
							{
								LOG.trace(e);
								throw new RepositoryException(e);
							}
						}
					}
				}

				// If the sync fails, a new table not yet in the database is removed, or for an
				// existing table the columns not yet in the database are removed; errors while
				// undoing are only logged, and the sync error is rethrown.
				try
				{
					server.syncTableObjWithDB(table, false, false, null);
				}
				catch (Exception ex)
				{
					// undo the new table or the new columns
					try
					{
						if (newTable)
						{
							if (!table.getExistInDB())
								server.removeTable(table);
						}
						else
						{
							Iterator<?> iter = dbtinfo.columns.iterator();
							while (iter.hasNext())
							{
								Column column = (Column)table.getColumn(((ColumnInfo3)iter.next()).columnName);
								if (column != null && !column.getExistInDB())
								{
									table.removeColumn(column);
								}
							}
						}
					}
					catch (Exception e)
					{
						LOG.error(e);
					}
					throw ex;
				}


				// After the sync every exported column must exist; position and radix then become
				// auto-enter type and subtype, unless position was set to -1 above.
				for (ColumnInfo3 dbcinfo : dbtinfo.columns)
				{
					Column column = (Column)table.getColumn(dbcinfo.columnName);
					if (column == null)
					{
						throw new RepositoryException(STRINGS[141] + dbcinfo.columnName + STRINGS[116] + dbtinfo.tableName + STRINGS[114] + serverName +
							STRINGS[132]);
					}

					ColumnInfo columnInfo = column.getColumnInfo();

					if (dbcinfo.position != -1)
					{
						columnInfo.setAutoEnterType(dbcinfo.position);
						columnInfo.setAutoEnterSubType(dbcinfo.radix);
					}

					// Formats below 7 with position 2 and radix 1 take the database sequence name
					// from defaultValue and clear the prefix.
					if (getEntry().getTypeCode() < 7 && dbcinfo.position == 2 && dbcinfo.radix == 1)
					{
						columnInfo.setPreSequenceChars(null);
						columnInfo.setDatabaseSequenceName(dbcinfo.defaultValue);
					}

					columnInfo.setDefaultValue(dbcinfo.typeName);
					columnInfo.setLookupValue(dbcinfo.catalogName);
					if (columnInfo.getAutoEnterType() == 2)
					{
						// For auto-enter type 2 each setting is written only when the column is
						// new or has no info, or when the value differs: the sequence name from
						// format (radix 1 only), prefix and suffix from defaultValue and remarks,
						// and step size from flags.
						boolean makeDefaultSequence = (dbcinfo.radix == 1) &&
							(dbcinfo.autoIncrement || !Utils.stringSafeEquals(columnInfo.getDatabaseSequenceName(), dbcinfo.format));
						boolean changePrefixAndPostfix = dbcinfo.autoIncrement || !Utils.stringSafeEquals(columnInfo.getPreSequenceChars(), dbcinfo.defaultValue) ||
							!Utils.stringSafeEquals(columnInfo.getPostSequenceChars(), dbcinfo.remarks);
						boolean changeStepSize = dbcinfo.autoIncrement || columnInfo.getSequenceStepSize() != dbcinfo.flags;

						if (makeDefaultSequence)
						{
							columnInfo.setDatabaseSequenceName(dbcinfo.format);
						}
						if (changePrefixAndPostfix)
						{
							columnInfo.setPreSequenceChars(dbcinfo.defaultValue);
							columnInfo.setPostSequenceChars(dbcinfo.remarks);
						}
						if (changeStepSize)
						{
							columnInfo.setSequenceStepSize(dbcinfo.flags);
						}
					}
					columnInfo.flagChanged();
				}

				// Column info is saved and missing database sequences are created once per table,
				// after all its columns are set.
				server.updateAllColumnInfo(table);
				server.createMissingDBSequences(table);
			}

			channel.notifyWorkDone(-1f);
		}
	}

	/**
	 * Gives the solution its root object: a new one with the assigned id, name and uuid when the
	 * id is unknown, returning without a question, or otherwise a new release of the stored one.
	 * For a release the import policy is asked, with a flag telling whether stored revisions
	 * exist; answer 1 cancels with RepositoryException 403.
	 */
	protected void createOrUpdateSolution(ImportContext context, SolutionImportState state) throws IllegalAccessException, IntrospectionException,
		InvocationTargetException, RepositoryException, SQLException
	{
		channel.log(STRINGS[53], 0);

		int repositoryId = state.id;
		if (repository.getRootObjectMetaData(repositoryId) == null)
		{
			state.solution = (Solution)repository.createNewRootObject(transactionConnection, false, state.description, 43, repositoryId,
				UUID.fromString(state.name));
			LOG.trace(STRINGS[55]);
			return;
		}

		state.solution = (Solution)repository.createNewRootObjectRelease(transactionConnection, false, repositoryId);
		LOG.trace(STRINGS[54]);

		if (channel.askForImportPolicy(state.description, 43, state.properties != null) == 1)
		{
			LOG.trace(STRINGS[52]);
			throw new RepositoryException(403);
		}
	}

	/**
	 * Fills a created or released solution from its parsed node. importPersists must run first:
	 * besides importing all elements it stores the node of depth 43 in state.rootNode, which the
	 * rest of this method reads. The metadata get the authentication flag, a protection hash
	 * computed without a password and the solution type; the root node's values apply only when
	 * replacing, when merging is off or when conflicts do not keep the local version.
	 */
	protected void applySolutionProperties(ImportContext context, SolutionImportState state) throws RepositoryException, IntrospectionException,
		IllegalAccessException, InvocationTargetException, SQLException
	{
		Solution solution = state.solution;

		LOG.trace(STRINGS[25]);

		importPersists(solution, state.parentRef.solutionNode.nodes, context, state);

		SolutionMetaData meta = state.solution.getSolutionMetaData();
		TableNode2 solutionNode = state.parentRef.solutionNode;
		meta.setMustAuthenticate(channel.getMustAuthenticate(solutionNode.exported));
		meta.setProtectionPassword(SolutionMetaData.calculateProtectionPasswordHash2(meta.getName(), meta.getRootObjectUuid().toString(), null));
		meta.setSolutionType(solutionNode.level);

		if (state.rootNode != null)
		{
			if (context.replaceExisting || !channel.getMergeEnabled() || !channel.getUseLocalOnMergeConflict())
			{
				String i18nServerName = null;
				String i18nTableName = null;
				Iterator<ElementRef> elementData = state.rootNode.childrenById.values().iterator();
				while (elementData.hasNext())
				{
					ElementRef element = elementData.next();
					// Each child of the root node is keyed by property id: 244 title, 248
					// protection password, 264 module names, 255 and 256 i18n table and server,
					// and the remaining handled ids are element references.
					int idx = element.index;
					String data = element.name;

					if (idx == 244)
					{
						solution.setTitleText(repository.convertObjectToArgumentString(29, element.name));
					}
					else if (idx == 248)
					{
						// change the protection password
						String password = repository.convertObjectToArgumentString(29, element.name);
						// A blank password leaves the hash that was computed without one.
						if (password != null && password.trim().length() != 0)
						{
							meta.setProtectionPassword(SolutionMetaData.calculateProtectionPasswordHash2(meta.getName(), meta.getRootObjectUuid().toString(),
								password.trim()));
						}
					}
					else if (idx == 264)
					{
						// apply renamed solutions to the module names
						Map<String, String> names = context.nameMappings.get(new Integer(43));
						// Renamed solutions are applied to each module name; every name gets a
						// leading comma and the first character is dropped afterwards, so names a
						// and b with a renamed to a2 become a2,b.
						if (names != null)
						{
							String[] namelist = data.split("");
							StringBuffer modulenames = new StringBuffer();
							for (String name : namelist)
							{
								modulenames.append(',');
								String newName = (String)names.get(name);
								if (newName == null)
								{
									newName = name;
								}
								modulenames.append(newName);
							}
							data = modulenames.substring(1);
						}
						solution.setModulesNames(data);
					}
					else if (idx == 255)
					{
						i18nTableName = element.name;
					}
					else if (idx == 256)
					{
						i18nServerName = element.name;
					}
					else if (idx == 245 || idx == 246 || idx == 247 || idx == 269 || idx == 270)
					{
						// only support uuid here
						if (data != null && data.indexOf('-') > 0)
						{
							// A value counts as a uuid when a dash appears after its first
							// character; anything up to the first colon is dropped, and when
							// replacing the mapped uuid is used if there is one.
							int pos = data.indexOf(':');
							if (pos > 0)
							{
								data = data.substring(pos + 1);
							}

							UUID uuid = context.replaceExisting ? (UUID)context.uuidMappings.get(data) : null;
							if (uuid == null)
							{
								uuid = UUID.fromString(data);
							}

							context.uuidResolver.addUnresolved(solution.getID(), solution.getRevisionNumber(), idx, uuid);
						}

						// the id is filled in when the reference is resolved
						switch (idx)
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

				// The i18n server name follows a server rename recorded by importTables.
				if (i18nServerName != null)
				{
					Integer integer = new Integer(8);
					Map<String, String> names = context.nameMappings.get(integer);
					if (names != null && names.containsKey(i18nServerName))
					{
						i18nServerName = (String)names.get(i18nServerName);
					}
					solution.setI18nServerName(i18nServerName);
				}
				if (i18nTableName != null)
				{
					solution.setI18nTableName(i18nTableName);
				}
			}
			// pointer to first form of solution entry?
			String key = state.parentRef.solutionNode.serverName;
			// The solution node's serverName, when it looks like a uuid, is also registered as a
			// reference under 245, after the root node's own values.
			if (key != null && key.indexOf('-') > 0)
			{
				UUID uuid = context.replaceExisting ? (UUID)context.uuidMappings.get(key) : null;
				if (uuid == null)
				{
					uuid = UUID.fromString(key);
				}

				solution.setFirstFormID(-100);
				context.uuidResolver.addUnresolved(solution.getID(), solution.getRevisionNumber(), 245, uuid);
			}
		}
	}

	/**
	 * Recursively imports the element nodes under rootObject. Existing children are first
	 * collected by id, and each one found again is taken out of that map, so what remains at the
	 * end are repository elements absent from the import, deleted unless local changes are to be
	 * kept. A node of depth 43 is not an element; it is kept in state.rootNode instead. Each
	 * element is created, reused or reloaded, its properties are applied when the merge rules
	 * allow, and its children are imported in turn.
	 */
	protected void importPersists(IPersist rootObject, List<ElementNode> topObjectList, ImportContext context, SolutionImportState state)
		throws IllegalAccessException, IntrospectionException, InvocationTargetException, RepositoryException, SQLException
	{
		Solution solution = state.solution;
		if (LOG.isTraceEnabled()) LOG.trace(STRINGS[28] + rootObject.toString());

		// mapping for items in repository
		Map<Integer, IPersist> persists = new HashMap<Integer, IPersist>();
		if (rootObject instanceof ISupportChilds)
		{
			Iterator<?> allobjects = ((ISupportChilds)rootObject).getAllObjects();
			while (allobjects.hasNext())
			{
				IPersist next = (IPersist)allobjects.next();
				persists.put(new Integer(next.getID()), next);
			}

			if (LOG.isTraceEnabled()) LOG.trace(STRINGS[27] + persists.size() + STRINGS[44]);
		}
		else
		{
			LOG.trace(STRINGS[47]);
		}


		if (LOG.isTraceEnabled()) LOG.trace(STRINGS[41] + topObjectList.size() + STRINGS[44]);

		for (ElementNode elementNode : topObjectList)
		{
			if (elementNode.depth == 43)
			{
				// store this node for later usage
				state.rootNode = elementNode;
				continue;
			}

			IPersist full = null;

			boolean newPersist = false;
			boolean overwrite = false;

			int oldRevisionNumber = -1;
			UUID uuid;
			int elementId;

			// Replacing always creates new elements with the mapped uuid and a fresh id; a missing
			// mapping fails with 226.
			if (context.replaceExisting)
			{
				uuid = (UUID)context.uuidMappings.get(elementNode.name);
				if (uuid == null)
				{
					throw new RepositoryException(226);
				}
				elementId = (int)repository.getSequence(13);
				newPersist = true;
				if (LOG.isTraceEnabled()) LOG.trace(STRINGS[51] + elementId + STRINGS[29] + uuid + "");
			}
			else
			{
				uuid = UUID.fromString(elementNode.name);

				// elementId known, check if we can re-use it
				elementId = repository.getElementIdForUUID(uuid);
				if (elementId > 0)
				{
					// The revision recorded at export time is used only when merging; -1 means
					// none is known.
					if (state.properties != null && channel.getMergeEnabled())
					{
						Integer obj = (Integer)state.properties.get(elementNode.name);
						if (obj != null)
						{
							oldRevisionNumber = obj.intValue();
						}
					}

					// check for live or deleted object
					full = persists.get(new Integer(elementId));
					if (full != null)
					{
						persists.remove(new Integer(full.getID()));
						if (LOG.isTraceEnabled()) LOG.trace(STRINGS[45] + full.getID());
					}
					else
					{
						// A deleted element is brought back under rootObject, except when a
						// revision is known and local versions win; then the node and its whole
						// subtree are skipped.
						full = repository.loadDeletedObjectByElementId(solution, elementId, (ISupportChilds)rootObject);

						if (full != null)
						{
							if (LOG.isTraceEnabled()) LOG.trace(STRINGS[30] + full.getID());

							if (oldRevisionNumber == -1)
							{
								((ISupportChilds)rootObject).addChild(full);
								LOG.trace(STRINGS[31]);
							}
							else
							{
								if (channel.getUseLocalOnMergeConflict())
								{
									LOG.trace(STRINGS[36]);
									continue; // keep old object
								}

								((ISupportChilds)rootObject).addChild(full);
								LOG.trace(STRINGS[39]);
								overwrite = true;
							}
						}
						else
						{
							newPersist = true;
							LOG.trace(STRINGS[40]);
						}
					}
				}
				else
				{
					// determine id for a new persist
					elementId = (int)repository.getSequence(13);
					newPersist = true;
				}
			}

			if (newPersist)
			{
				full = (IPersist)rootObject.getRootObject().getChangeHandler().createNewObject((ISupportChilds)rootObject, elementNode.depth, elementId, uuid);
				((ISupportChilds)rootObject).addChild(full);
				overwrite = true;

				if (LOG.isTraceEnabled()) LOG.trace(STRINGS[48] + full.getID());
			}

			// Merging overwrites unless the element changed since the recorded revision and local
			// versions win: recorded 5 with current 7 keeps the local element, recorded 5 with
			// current 5 overwrites. Without merging, only top-level elements under a root with
			// overwriting disabled are left alone.
			if (!overwrite)
			{
				if (channel.getMergeEnabled())
				{
					overwrite = !(full.getRevisionNumber() != oldRevisionNumber && channel.getUseLocalOnMergeConflict());
				}
				else
				{
					overwrite = !(rootObject.getParent() == null && !channel.getOverwriteEnabled());
				}
			}

			// apply properties
			if (overwrite)
			{
				if (LOG.isTraceEnabled()) LOG.trace(STRINGS[37] + uuid + "");

				Map<?, ?> methodCache = repository.getSetters(full);

				Iterator<?> contentSpecIdIterator = contentSpec.getPropertiesForType(full.getTypeID());
				while (contentSpecIdIterator.hasNext())
				{
					ColumnDescriptor tsd = (ColumnDescriptor)contentSpecIdIterator.next();

					int contentSpecId = tsd.getContentSpecId();
					int columnType = tsd.getColumnType();
					int depth = tsd.getObjectTypeId();

					ElementRef iod = elementNode.childrenById.get(new Integer(contentSpecId));
					String value = iod != null ? iod.name : null;
					// Every property listed for the element's type must belong to the node's own
					// depth; otherwise the import fails with 226.
					if (depth != elementNode.depth) throw new RepositoryException(226);

					// empty values get the default or a normalized value
					if (value == null || value.trim().length() == 0)
					{
						// With entry flags of 24 or more, or property ids from 249 up, the
						// catalogue default is used; older entries normalize the empty text by a
						// round trip through the column type, except for column type 13.
						if (getEntry().getFlags() >= 24 || contentSpecId >= 249)
						{
							value = tsd.getDefaultTextualValue();
						}
						else if (columnType != 13)
						{
							value = repository.convertObjectToArgumentString(columnType, repository.convertArgumentStringToObject(columnType, value));
						}
					}

					// apply renamed root objects and servers
					Map<String, String> names = context.nameMappings.get(new Integer(columnType));
					// Mappings are looked up with the column type as key, the same keys 8, 10 and
					// 43 under which server, style and solution renames were stored.
					if (names != null)
					{
						if (LOG.isTraceEnabled()) LOG.trace(STRINGS[38] + columnType + STRINGS[35] + value + STRINGS[50] + contentSpecId);
						String newValue = (String)names.get(value);
						if (newValue != null)
						{
							value = newValue;
							if (LOG.isTraceEnabled()) LOG.trace(STRINGS[26] + newValue);
						}
						else
						{
							LOG.trace(STRINGS[43]);
						}
					}

					// Column type 13 values that look like uuids become unresolved references with
					// a -100 placeholder id; the repository resolver fills them in when the
					// solution is stored.
					if (columnType == 13)
					{
						if (value != null && value.indexOf('-') > 0)
						{
							UUID referencedUuid = null;
							if (context.replaceExisting)
							{
								referencedUuid = (UUID)context.uuidMappings.get(value);
							}
							if (referencedUuid == null)
							{
								int pos = value.indexOf(':');
								if (pos > 0)
								{
									value = value.substring(pos + 1);
								}
								referencedUuid = UUID.fromString(value);
							}

							// the id is filled in when the reference is resolved
							value = String.valueOf(-100);

							context.uuidResolver.addUnresolved(full.getID(), full.getRevisionNumber(), contentSpecId, referencedUuid);
						}
					}
					else if (columnType == 2)
					{
						// Column type 2 values naming an imported media uuid are replaced by the
						// blob id saved for it.
						if (value != null)
						{
							Integer blobId = context.blobIds.get(value);
							if (blobId != null)
							{
								value = blobId.toString();
							}
						}
					}
					else if ((contentSpecId == 157 || contentSpecId == 200 || contentSpecId == 98 || contentSpecId == 132) && value != null &&
						value.indexOf('-') > 0)
					{
						int pos = value.indexOf(':');
						if (pos > 0)
						{
							value = value.substring(pos + 1);
						}

						// replace the reference to an element of type 22 by its property 142
						search : for (SolutionImportState parts : context.solutionsByName.values())
						{
							// All solutions of this import are searched, and the first node of
							// depth 22 with that uuid supplies its property 142; when it has no
							// such property the uuid text stays.
							List<ElementNode> collection = parts.parentRef.solutionNode.nodes;
							if (collection != null)
							{
								for (ElementNode sin : collection)
								{
									if (sin.depth == 22 && sin.name.equals(value))
									{
										ElementRef iod2 = sin.childrenById.get(new Integer(142));
										if (iod2 != null)
										{
											value = iod2.name;
										}
										break search;
									}
								}
							}
						}
					}

					// A property without a setter in the repository's cache fails with 226.
					String methodTagName = tsd.getPropertyName();
					Method method = (Method)methodCache.get(methodTagName);
					if (method == null)
					{
						throw new RepositoryException(226);
					}

					Object convertedValue = repository.convertArgumentStringToObject(columnType, value);

					if (LOG.isTraceEnabled()) LOG.trace(STRINGS[46] + contentSpecId + STRINGS[32] + method.toString() + STRINGS[34] + full.getClass().toString() +
						STRINGS[33] + convertedValue);

					// The STRINGS[42] property goes through updateName with nameValidator when the
					// element supports it; every other property calls its setter reflectively.
					if (STRINGS[42].equals(methodTagName) && full instanceof NameUpdatingPersist)
					{
						((NameUpdatingPersist)full).updateName(nameValidator, (String)convertedValue);
					}
					else
					{
						method.invoke(full, new Object[] { convertedValue });
					}
				}

				// Entries with flags up to 18 get media options set afterwards: 1 when the
				// component has an action method id above 0, otherwise 12.
				if (getEntry().flags <= 18 && (full instanceof GraphicalComponent))
				{
					if (((GraphicalComponent)full).getOnActionMethodID() > 0)
					{
						((GraphicalComponent)full).setMediaOptions((byte)1);
					}
					else
					{
						((GraphicalComponent)full).setMediaOptions((byte)12);
					}
				}
			}
			else
			{
				if (LOG.isTraceEnabled()) LOG.trace(STRINGS[49] + uuid + "");
			}


			// Children are imported even when this element was not overwritten.
			importPersists(full, elementNode.children, context, state);
		}

		// objects in the repository that are not in the import
		for (IPersist full : persists.values())
		{
			boolean delete;

			// Left-over elements are deleted under the same rules as overwriting: merging keeps a
			// changed element when local versions win, and without merging a top-level element of
			// a root stays when deletion is disabled.
			if (channel.getMergeEnabled())
			{
				int oldRevisionNumber = -1;

				if (state.properties != null)
				{
					Integer obj = (Integer)state.properties.get(full.getUUID().toString());
					if (obj != null)
					{
						oldRevisionNumber = obj.intValue();
					}
				}
				delete = !(full.getRevisionNumber() != oldRevisionNumber && channel.getUseLocalOnMergeConflict());
			}
			else
			{
				delete = !(rootObject.getParent() == null && !channel.getDeleteEnabled());
			}

			if (delete)
			{
				((IDeveloperRepository)full.getRootObject().getRepository()).deleteObject(full);
			}
		}

		channel.notifyWorkDone(-1f);
	}

	/**
	 * Writes the id maps of other repositories for this solution, one row per exported name. For
	 * each key the row is looked up with STRINGS[87]; an absent row is inserted, a present one
	 * gets the new id and this solution's id, and a statement that does not change exactly one row
	 * fails. The map of this repository itself is skipped.
	 */
	protected void importElementRelations(ImportContext context, SolutionImportState state)
		throws RepositoryException, SQLException
	{
		if (context.replaceExisting)
		{
			channel.log(STRINGS[86], 0);
			return;
		}

		channel.log(STRINGS[85], 0);

		String repositoryUUID = repository.getRepositoryUUID().toString();

		Iterator<?> outersetit = state.parentRef.contentSpecMap.entries.entrySet().iterator();

		while (outersetit.hasNext())
		{
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>)outersetit.next();
			String type = (String)entry.getKey();

			if (repositoryUUID.equals(type))
			{
				continue;
			}

			int i = 0;
			Iterator<?> relationIdSetIt = ((Map<?, ?>)entry.getValue()).entrySet().iterator();
			while (relationIdSetIt.hasNext())
			{
				Map.Entry<?, ?> relentry = (Map.Entry<?, ?>)relationIdSetIt.next();
				String relation = (String)relentry.getKey();
				int relationId = ((Integer)relentry.getValue()).intValue();

				PreparedStatement statement = null;
				ResultSet rs = null;
				try
				{
					statement = transactionConnection.prepareStatement(STRINGS[87]);
					statement.setString(1, type);
					statement.setString(2, relation);

					rs = statement.executeQuery();
					boolean hasRelationEntry = rs.next();

					rs.close();
					rs = null;

					statement.close();
					statement = null;
					int occurances;

					if (!hasRelationEntry)
					{
						statement = transactionConnection.prepareStatement(STRINGS[84]);
						statement.setString(1, type);
						statement.setString(2, relation);
						statement.setInt(3, relationId);
						statement.setInt(4, (state.id));
						occurances = statement.executeUpdate();

						statement.close();
						statement = null;
					}
					else
					{
						statement = transactionConnection.prepareStatement(STRINGS[88]);
						statement.setInt(1, relationId);
						statement.setInt(2, (state.id));
						statement.setString(3, type);
						statement.setString(4, relation);
						occurances = statement.executeUpdate();
					}

					if (occurances != 1)
					{
						throw new RepositoryException(STRINGS[83]);
					}
				}
				finally
				{
					// Statements and result sets are set to null after closing, so this block only
					// closes what is still open.
					Utils.closeResultSet(rs);
					Utils.closeStatement(statement);
				}

				// i counts modulo 256 through the mask 0xff, so progress is reported after rows
				// 256, 512 and so on of each map.
				i = ((i + 1) & 0xff);
				if (i == 0)
				{
					// update every 256 rows
					channel.notifyWorkDone(-1f);
				}
			}
		}
	}

	/**
	 * Imports each exported group for the solution. A group is looked up by name; outside replace
	 * mode, an existing group without exported entries is skipped when the count query returns 0
	 * for it and this solution. For an existing group, answer 1 writes nothing more and 3 goes on;
	 * a new group gets an id from the sequence of a repository table column and is inserted with
	 * its name and alias. Then the solution is linked to the group and each entry that resolves
	 * becomes a row.
	 */
	protected void importGroups(ImportContext context, SolutionImportState state)
		throws RemoteException, RepositoryException, SQLException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			Iterator<?> scopesIterator = state.parentRef.scopes.iterator();
			while (scopesIterator.hasNext())
			{
				ScopeEntry scope = (ScopeEntry)scopesIterator.next();

				boolean skip = false;

				int scopeId = -1;
				if (!skip)
				{
					stmt = transactionConnection.prepareStatement(STRINGS[100]);
					stmt.setString(1, scope.name);
					rs = stmt.executeQuery();
					if (rs.next())
					{
						// fetch group record by name
						scopeId = rs.getInt(1);
					}

					rs.close();
					rs = null;

					stmt.close();
					stmt = null;
				}

				if (!skip && scopeId > 0 && !context.replaceExisting && scope.entries.size() == 0)
				{
					stmt = transactionConnection.prepareStatement(STRINGS[91]);
					stmt.setInt(1, scopeId);
					stmt.setInt(2, (state.id));

					rs = stmt.executeQuery();

					if (rs.next())
					{
						skip = (rs.getInt(1) == 0);
					}

					rs.close();
					rs = null;

					stmt.close();
					stmt = null;
				}

				if (!skip)
				{
					boolean overwrite = false;

					if (scopeId > 0)
					{
						// ask if they should be overwriten
						int rv = channel.askGroupAlreadyExistsAction(scope.name);
						switch (rv)
						{
							case 1 :
								break;
							case 3 :
								overwrite = true;
								break;
							default :
								LOG.error(STRINGS[79] + rv);
								throw new RepositoryException(1);
						}
					}

					if (scopeId < 0 || overwrite)
					{
						Server server = (Server)repository.getServer(STRINGS[97]);

						if (scopeId < 0)
						{
							Column sidColumn = (Column)server.getRepositoryTable(STRINGS[98]).getColumn(STRINGS[93]);
							scopeId = ((Number)repository.getSequenceProvider().getNextSequence(sidColumn, true)).intValue();
							stmt = transactionConnection.prepareStatement(STRINGS[92]);
							stmt.setInt(1, scopeId);
							stmt.setString(2, scope.name);
							stmt.setString(3, scope.alias);
							stmt.executeUpdate();

							stmt.close();
							stmt = null;
						}

						int elementId = (state.id);
						stmt = transactionConnection.prepareStatement(STRINGS[94]);
						stmt.setInt(1, elementId);
						stmt.setInt(2, scopeId);
						stmt.executeUpdate();

						stmt.close();
						stmt = null;

						Column sidColumn = (Column)server.getRepositoryTable(STRINGS[101]).getColumn(STRINGS[99]);

						Iterator<?> entriesIterator = scope.entries.iterator();
						while (entriesIterator.hasNext())
						{
							ColumnRef columnRef = (ColumnRef)entriesIterator.next();

							int colId = -1;

							// a reference is either server.table.column or an element uuid
							String columnString = columnRef.name;
							// A name with a dot is server.table.column, with the server renamed if
							// needed; one that resolves to no column leaves colId at -1 and writes
							// nothing, and a name with a single dot fails. A name without a dot is
							// an element uuid, mapped when replacing.
							int dotLocation = columnString.indexOf('.');
							if (dotLocation > 0)
							{
								String serverName = columnString.substring(0, dotLocation);
								Integer integer = new Integer(8);
								Map<String, String> names = context.nameMappings.get(integer);
								if (names != null)
								{
									String newServerName = (String)names.get(serverName);
									if (newServerName != null)
									{
										serverName = newServerName;
									}
								}
								String tableAndColumnName = columnString.substring(dotLocation + 1);
								dotLocation = tableAndColumnName.indexOf('.');
								if (dotLocation > 0)
								{
									String tableName = tableAndColumnName.substring(0, dotLocation);
									String columnName = tableAndColumnName.substring(dotLocation + 1);

									Server realServer = (Server)repository.getServer(serverName);
									if (realServer != null)
									{
										Table realTable = (Table)realServer.getTable(tableName);
										if (realTable != null)
										{
											Column realColumn = (Column)realTable.getColumn(columnName);
											if (realColumn != null)
											{
												colId = realColumn.getColumnInfo().getID();
											}
										}
									}
								}
								else
								{
									throw new RepositoryException(STRINGS[96]);
								}
							}
							else
							{
								UUID uuid;
								if (context.replaceExisting)
								{
									uuid = (UUID)context.uuidMappings.get(columnRef.name);
									if (uuid == null)
									{
										throw new RepositoryException(226);
									}
								}
								else
								{
									uuid = UUID.fromString(columnRef.name);
								}

								colId = repository.getElementIdForUUID(uuid);
							}

							if (colId > 0)
							{
								int newElementId = ((Number)repository.getSequenceProvider().getNextSequence(sidColumn, true)).intValue();
								stmt = transactionConnection.prepareStatement(STRINGS[95]);
								stmt.setInt(1, newElementId);
								stmt.setInt(2, scopeId);
								stmt.setInt(3, colId);

								// Negative start or end positions are stored as SQL NULL.
								if (columnRef.startPosition >= 0)
								{
									stmt.setInt(4, columnRef.startPosition);
								}
								else
								{
									stmt.setNull(4, java.sql.Types.INTEGER);
								}

								if (columnRef.endPosition >= 0)
								{
									stmt.setInt(5, columnRef.endPosition);
								}
								else
								{
									stmt.setNull(5, java.sql.Types.INTEGER);
								}

								stmt.setInt(6, elementId);
								stmt.executeUpdate();

								stmt.close();
								stmt = null;
							}
						}
					}

				}

				channel.notifyWorkDone(-1f);
			}
		}
		finally
		{
			Utils.closeResultSet(rs);
			Utils.closeStatement(stmt);
		}
	}

	/**
	 * Imports users only when an engine and a path exist and the user policy is not 0; policy 2
	 * deletes an existing user and creates it again, other policies keep existing users. A user
	 * that cannot be created is logged and skipped. Group ids are cached per call, unknown groups
	 * are logged and skipped, and the group STRINGS[0] is joined only when adding to the
	 * administrator group is allowed. Every error is logged, not thrown, because this runs after
	 * the commit.
	 */
	private void importUsers(Set<ProcedureDefinition> users)
	{
		try
		{
			if (engine == null || path == null)
			{
				channel.log(STRINGS[8], 2);
				return;
			}

			int policy = channel.askUserImportPolicy();

			if (policy == 0)
			{
				channel.log(STRINGS[7], 1);
				return;
			}

			boolean addToAdmin = channel.getAddUsersToAdministratorGroup();

			Map<String, Integer> userGroups = new HashMap<String, Integer>();
			UserManager manager = new UserManager(path, engine, repository);
			for (ProcedureDefinition user : users)
			{
				int userId = manager.getUserIdByUserName(user.name);
				if (userId != -1 && policy == 2)
				{
					manager.deleteUser(userId);
					userId = -1;
				}
				if (userId == -1)
				{
					userId = manager.createUserWithHash(user.name, user.title, null);
					if (userId == -1)
					{
						channel.log(STRINGS[1] + user.name + STRINGS[2], 3);
						continue;
					}
				}

				for (String groupName : user.keywords)
				{
					Integer groupId = userGroups.get(groupName);
					if (groupId == null)
					{
						groupId = new Integer(manager.getGroupId(groupName));
						if (groupId.intValue() == -1)
						{
							channel.log(STRINGS[4] + groupName + STRINGS[10] + user.name + STRINGS[9], 3);
							continue;
						}

						userGroups.put(groupName, groupId);
					}
					if (STRINGS[0].equals(groupName) && !addToAdmin)
					{
						channel.log(STRINGS[3] + user.name + STRINGS[5] + STRINGS[0] + STRINGS[2], 1);
						continue;
					}
					manager.addUserToGroup(userId, groupId.intValue());
				}
				channel.notifyWorkDone(-1f);
			}
		}
		catch (Throwable e)
		{
			channel.log(STRINGS[6] + e, 3);
			LOG.error(e);
		}
	}

	/**
	 * Loads table rows shipped in entries under either of two prefixes, after one confirmation
	 * (answer 2). After the prefix is removed, for STRINGS[17] the text on both sides of the first
	 * slash is joined, and the STRINGS[12] suffix is removed, the part before the first dot names
	 * the server and the rest the table. Tables on missing servers, missing tables and tables that
	 * already hold rows are passed over.
	 */
	private void importSampleData(JarFile solutionZip, ImportContext importContext, XMLImportUserChannel imp)
	{
		try
		{
			if (engine == null || path == null)
			{
				imp.log(STRINGS[15], 2);
				return;
			}

			SQLEngine pritaliaDataModel = engine;

			imp.log(STRINGS[13], 0);
			List<JarEntry> sampleDataEntries = new ArrayList<JarEntry>();
			Enumeration<JarEntry> zipEnum = solutionZip.entries();
			while (zipEnum.hasMoreElements())
			{
				JarEntry entry = zipEnum.nextElement();
				if ((entry.getName().startsWith(STRINGS[17]) || entry.getName().startsWith(STRINGS[21])) && !entry.isDirectory())
				{
					sampleDataEntries.add(entry);
				}
			}
			if (sampleDataEntries.size() > 0)
			{
				if (imp.askImportSampleData() != 2)
				{
					imp.log(STRINGS[20], 1);
					return;
				}

				for (JarEntry sampleDataEntry : sampleDataEntries)
				{
					// the entry name gives server and table
					String fileName = sampleDataEntry.getName();
					if (fileName.startsWith(STRINGS[21]))
					{
						fileName = fileName.substring(STRINGS[21].length());
					}
					else if (fileName.startsWith(STRINGS[17]))
					{
						fileName = fileName.substring(STRINGS[17].length());
						int idx = fileName.indexOf('/');
						fileName = fileName.substring(0, idx) + "" + fileName.substring(idx + 1);
					}
					else
					{
						continue;
					}
					if (fileName.endsWith(STRINGS[12]))
					{
						fileName = fileName.substring(0, fileName.length() - STRINGS[12].length());
					}

					int idx = fileName.indexOf('.');
					String serverName = fileName.substring(0, idx);
					String tableName = fileName.substring(idx + 1);

					Integer integer = new Integer(8);
					Map<?, ?> serverNameMappings = importContext.nameMappings.get(integer);
					serverName = serverNameMappings != null && serverNameMappings.containsKey(serverName) ? (String)serverNameMappings.get(serverName)
						: serverName;

					Server server = (Server)repository.getServer(serverName);
					if (server == null)
					{
						continue;
					}

					Table table = (Table)server.getTable(tableName);
					if (table == null)
					{
						continue;
					}

					// only fill empty tables
					String aggregateQuery = AggregateQueryBuilder.createAggregateSelectString(0, table, "", server, null);
					// The first column of the first row of the aggregate query is read as the row
					// count; any nonzero value leaves the table as it is.
					Object[] rs = pritaliaDataModel.performCustomQuery(path, table.getServerName(), table.getName(), null, aggregateQuery,
						new Object[0], 0, 10000).getRow(0);
					int count = ((Number)rs[0]).intValue();
					if (count != 0)
					{
						imp.log(STRINGS[22] + table.getName() + STRINGS[18], 1);
						continue;
					}

					InputStream is = solutionZip.getInputStream(sampleDataEntry);
					// The stream holds an object that is read and ignored, the row count, an
					// ignored int, the column names and then one object array per row.
					ObjectInputStream ois = SolutionXmlImporter.openDataStream(is);
					ois.readObject();
					int rowCount = ois.readInt();
					ois.readInt();
					String[] colNames = (String[])ois.readObject();
					List<Object[]> rowData = new ArrayList<Object[]>(rowCount > 50 ? 51 : rowCount);
					if (rowCount > 0)
					{
						String txid = null;
						boolean commited = false;
						try
						{
							txid = engine.startTransaction(path, server.getName());
							// The first batch is sent at r = 50 with 51 rows, later ones every 50
							// rows, and the rest after the loop, so 120 rows go as 51, 50 and 19.
							for (int r = 0; r < rowCount; r++)
							{
								rowData.add((Object[])ois.readObject());
								// insert in batches
								if ((r % 50) == 0 && r != 0)
								{
									BufferedDataSet dataSet = new BufferedDataSet(colNames, rowData);
									pritaliaDataModel.doInserts(path, txid, table, dataSet, null);
									rowData.clear();
								}
							}
							BufferedDataSet dataSet = new BufferedDataSet(colNames, rowData);
							pritaliaDataModel.doInserts(path, txid, table, dataSet, null);
							commited = engine.endTransactions(path, new String[] { txid }, true);
						}
						catch (Exception e)
						{
							imp.log(STRINGS[19] + table.getName() + STRINGS[14] + e, 2);
							LOG.error(e);
						}
						finally
						{
							// A transaction that was not committed is ended with false; a failed
							// insert has already been logged, and the remaining entries still run.
							if (!commited)
							{
								engine.endTransactions(path, new String[] { txid }, false);
							}
						}


						// Sequences are synced with the database after each attempt on a table
						// that had rows to load.
						server.syncColumnSequencesWithDB(table);
						imp.log(STRINGS[16] + table.getName(), 0);
					}
					else
					{
						imp.log(STRINGS[24] + table.getName(), 0);
					}
					ois.close();
				}
			}
			imp.log(STRINGS[23], 0);
		}
		catch (Throwable e)
		{
			imp.log(STRINGS[11] + e, 3);
			LOG.error(e);
		}
	}

	/**
	 * Loads i18n rows from the single entry STRINGS[170] when present, otherwise from every file
	 * entry under STRINGS[176], after one confirmation (answer 2). Each stream starts with the
	 * server and table names, the table name lowercased and the server renamed if needed; a
	 * missing server is logged and ends the whole step, including later entries. A missing table
	 * is created with four columns and synced first. All rows are read into memory and applied by
	 * doI18NUpdates in one engine transaction, following the channel's insert-new-keys-only
	 * choice.
	 */
	private void importI18NData(JarFile solutionZip, ImportContext importContext, XMLImportUserChannel imp)
	{
		try
		{
			if (engine == null || path == null)
			{
				imp.log(STRINGS[178], 2);
				return;
			}

			SQLEngine pritaliaDataModel = engine;

			List<JarEntry> i18nDataEntries = new ArrayList<JarEntry>();
			JarEntry entry = solutionZip.getJarEntry(STRINGS[170]);
			if (entry != null)
			{
				i18nDataEntries.add(entry);
			}
			else
			{
				Enumeration<JarEntry> zipEnum = solutionZip.entries();
				while (zipEnum.hasMoreElements())
				{
					entry = zipEnum.nextElement();
					if (entry.getName().startsWith(STRINGS[176]) && !entry.isDirectory())
					{
						i18nDataEntries.add(entry);
					}
				}
			}

			if (i18nDataEntries.size() > 0)
			{
				if (imp.askImportI18NPolicy() != 2)
				{
					imp.log(STRINGS[175], 1);
					return;
				}

				imp.log(STRINGS[174], 0);
				for (JarEntry i18nDataEntry : i18nDataEntries)
				{
					InputStream is = solutionZip.getInputStream(i18nDataEntry);
					ObjectInputStream ois = SolutionXmlImporter.openDataStream(is);
					String modifiedServerName = (String)ois.readObject();
					String tableName = ((String)ois.readObject()).toLowerCase();

					Map<?, ?> serverNameMappings = importContext.nameMappings.get(new Integer(8));
					String serverName = serverNameMappings != null && serverNameMappings.containsKey(modifiedServerName)
						? (String)serverNameMappings.get(modifiedServerName) : modifiedServerName;

					Server server = (Server)repository.getServer(serverName);
					if (server == null)
					{
						imp.log(STRINGS[172] + tableName + STRINGS[136] + serverName + STRINGS[173], 3);
						return;
					}

					Table table = (Table)server.getTable(tableName);
					if (table == null)
					{
						// create the i18n table when it does not exist yet
						IValidateName va = ValidateNameImpl.INSTANCE;
						table = (Table)server.createNewTable(va, tableName, false);

						table.createNewColumn(va, tableName + STRINGS[177], 4, 0, false, true);
						table.createNewColumn(va, STRINGS[171], 12, 150, false);
						table.createNewColumn(va, STRINGS[167], 12, 5, true);
						table.createNewColumn(va, STRINGS[165], 12, 2000, true);

						server.syncTableObjWithDB(table, false, false, null);
					}

					int rowCount = ois.readInt();
					ois.readInt();
					String[] colNames = (String[])ois.readObject();
					List<Object[]> rowData = new ArrayList<Object[]>();
					if (rowCount > 0)
					{
						for (int r = 0; r < rowCount; r++)
						{
							rowData.add((Object[])ois.readObject());
						}
						BufferedDataSet dataSet = new BufferedDataSet(colNames, rowData);

						String txid = null;
						boolean commited = false;
						try
						{
							txid = engine.startTransaction(path, server.getName());
							pritaliaDataModel.doI18NUpdates(path, txid, table, dataSet, imp.getInsertNewI18NKeysOnly());
							commited = engine.endTransactions(path, new String[] { txid }, true);
						}
						finally
						{
							// As with sample data, a transaction that was not committed is ended
							// with false; here the exception then reaches the outer catch, which
							// logs it and stops the remaining entries.
							if (!commited)
							{
								engine.endTransactions(path, new String[] { txid }, false);
							}
						}

						server.syncColumnSequencesWithDB(table);
						imp.log(STRINGS[164] + table.getName(), 0);
					}
					else
					{
						imp.log(STRINGS[169] + table.getName(), 0);
					}
					ois.close();
				}
			}
			imp.log(STRINGS[166], 0);
		}
		catch (Throwable e)
		{
			imp.log(STRINGS[168] + e, 3);
			LOG.error(e);
		}
	}

	/**
	 * Prepares a text for decode: a text of exactly one character has that character XORed with
	 * 0x2b first, while longer texts pass through unchanged.
	 */
	private static char[] toChars(String s)
	{
		char[] chars = s.toCharArray();
		if (chars.length == 1)
		{
			chars[0] ^= 0x2b;
		}
		return chars;
	}

	/**
	 * XORs each character in place with a key chosen by its position modulo 5, so position 7 uses
	 * key 109 and position 10 uses key 32; applying it twice gives back the input. The array
	 * passed in is changed, and the result is interned.
	 */
	private static String decode(char[] chars)
	{
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 32;
					break;
				case 1 :
					key = 79;
					break;
				case 2 :
					key = 109;
					break;
				case 3 :
					key = 16;
					break;
				default :
					key = 43;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}

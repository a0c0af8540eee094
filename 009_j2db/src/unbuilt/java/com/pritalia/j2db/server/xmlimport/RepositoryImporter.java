/*
 * Drives the repository side of an XML import. startImport opens a transaction connection that
 * later steps share: root objects are created or loaded on it, and blobs, revision rows and
 * security groups are written through it. importingDone or importingFailed then commits or rolls
 * back and closes it. Pre-import and post-import hook solutions are saved and committed in
 * transactions of their own and run in name order, before and after the main save. Clashes over
 * names, groups and users are settled by asking the user channel and switching on its numeric
 * answer.
 */
package com.pritalia.j2db.server.xmlimport;

import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.dataprocessing.MetaDataUtils;
import com.pritalia.j2db.datasource.TransactionConnection;
import com.pritalia.j2db.persistence.Column;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.IServer;
import com.pritalia.j2db.persistence.ISupportChilds;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.RepositoryHelper;
import com.pritalia.j2db.persistence.RootObjectMetaData;
import com.pritalia.j2db.persistence.ServerConfig;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.SolutionMetaData;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.server.dataprocessing.SecurityAccessServer;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IBatchManager;
import com.pritalia.j2db.server.transaction.CompactingRepository;
import com.pritalia.j2db.server.transaction.DatabaseServer;
import com.pritalia.j2db.server.transaction.RepositoryChangeHandler;
import com.pritalia.j2db.server.transaction.RepositoryTableCreator;
import com.pritalia.j2db.util.DataSourceUtils;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.UUID;
import com.pritalia.j2db.util.Utils;
import com.pritalia.j2db.util.xmlxport.GroupInfo;
import com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel;
import com.pritalia.j2db.util.xmlxport.ImportInfo;
import com.pritalia.j2db.util.xmlxport.ImportTransactable;
import com.pritalia.j2db.util.xmlxport.MetadataDef;
import com.pritalia.j2db.util.xmlxport.RootObjectImportInfo;
import com.pritalia.j2db.util.xmlxport.RootObjectInfo;
import com.pritalia.j2db.util.xmlxport.UserInfo;
import com.pritalia.j2db.util.xmlxport.VersionInfo;

import java.beans.IntrospectionException;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;

/**
 * Keeps the repository in its own field, typed as CompactingRepository, for the
 * repository-specific calls, and also passes it to the superclass constructor.
 */
public class RepositoryImporter extends ServerImportHandler
{
	private final CompactingRepository repository;
	/**
	 * Assigned by startImport and used by the statements, blob saves and root object creation of
	 * the later steps; importingDone and importingFailed close it, so each import needs its own
	 * startImport.
	 */
	protected TransactionConnection connection;
	protected IBatchManager batchManager;

	// message strings, stored encoded and decoded once when the class is loaded
	private static final String[] z;

	/**
	 * Runs once at class load, so every z entry is ready before any method reads it by its fixed
	 * index.
	 */
	static
	{
		String[] encoded = new String[] { //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "" };
		// z keeps the same length and index positions as encoded, so each index used in the
		// methods refers to the same entry.
		z = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			z[i] = decode(encoded[i]);
		}
	}

	/**
	 * XORs each character with one of five keys chosen by its position modulo 5, so the key
	 * sequence repeats every five characters.
	 */
	private static String decode(String s)
	{
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			// The position picks the key; index 7, for example, gives 7 % 5 = 2 and so uses the
			// third case.
			switch (i % 5)
			{
				case 0 :
					key = 72;
					break;
				case 1 :
					key = 38;
					break;
				case 2 :
					key = 30;
					break;
				case 3 :
					key = 53;
					break;
				default :
					key = 58;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		// Interning makes equal decoded messages share one String instance.
		return new String(chars).intern();
	}

	public RepositoryImporter(VersionInfo info, CompactingRepository r, IDataServer ds, String serverName, IXMLImportUserChannel channel,
		IBatchManager batchManager)
	{
		super(info, ds, serverName, channel, r);
		this.repository = r;
		this.batchManager = batchManager;
	}

	/**
	 * Must be called before any other import step, because it creates the connection those steps
	 * write through.
	 */
	@Override
	public void startImport(ImportTransactable pendingTransactable) throws RepositoryException
	{
		// Both calls run before the transaction is opened, and their return values are discarded.
		repository.getRootObjectMetaDatas();
		repository.getActiveRootObjects(10);
		try
		{
			connection = repository.createTransactionConnection();
			connection.startTransaction();
		}
		catch (SQLException e)
		{
			// A failure to create or start the connection surfaces as a RepositoryException
			// wrapping the SQLException.
			throw new RepositoryException(e);
		}
		// Every startTransaction in this class is followed by setPendingTransactable, so the
		// transactable is attached to each new transaction.
		connection.setPendingTransactable(pendingTransactable);
	}

	@Override
	public void executePreImport(ImportInfo importInfo, IRootObject[] roots, ImportTransactable pendingTransactable) throws RepositoryException
	{
		super.executePreImport(importInfo, roots, pendingTransactable);
		try
		{
			if (roots != null)
			{
				// Keyed by solution name, so hooks run in alphabetical order, and a later hook
				// with the same name replaces an earlier one.
				SortedMap sortedSolutions = new TreeMap();
				boolean transactionStarted = false;
				for (IRootObject root : roots)
				{
					if (root instanceof Solution)
					{
						if (SolutionMetaData.isPreImportHook(root))
						{
							// The first hook found commits the work done so far and starts a fresh
							// transaction, so the hooks are saved in a transaction of their own.
							if (!transactionStarted)
							{
								connection.commit();
								connection.startTransaction();
								connection.setPendingTransactable(pendingTransactable);
								transactionStarted = true;
							}
							saveRootObject(importInfo, root);
							sortedSolutions.put(root.getName(), (Solution)root);
						}
					}
				}
				// The saved hooks are committed before runSolutionInThread is called for any of
				// them.
				if (sortedSolutions.size() > 0)
				{
					connection.commit();
				}
				Iterator it = sortedSolutions.values().iterator();
				while (it.hasNext())
				{
					Solution solution = (Solution)it.next();

					runSolutionInThread(solution, z[38], true);
				}
				// A transaction is reopened only when the one above was committed; with no hooks
				// the original transaction simply stays open.
				if (sortedSolutions.size() > 0)
				{
					connection.startTransaction();
					connection.setPendingTransactable(pendingTransactable);
				}
			}
		}
		catch (SQLException ex)
		{
			log.error("", ex);
			throw new RepositoryException(ex);
		}
	}


	@Override
	public void importingDone(ImportInfo importInfo, IRootObject[] roots, ImportTransactable pendingTransactable) throws RepositoryException
	{
		// Set only after the final commit succeeds; while it stays false, the finally block rolls
		// back.
		boolean commited = false;
		try
		{
			// If roots is null or the connection is already closed, nothing is saved or committed,
			// and the finally block still rolls back and closes.
			if (roots != null && !connection.isClosed())
			{
				for (IRootObject root : roots)
				{
					// Hook solutions are left out here: pre-import hooks were saved in
					// executePreImport, and post-import hooks are saved below in a transaction of
					// their own.
					if (!(SolutionMetaData.isPreImportHook(root) || SolutionMetaData.isPostImportHook(root)))
					{
						saveRootObject(importInfo, root);
					}
				}
				// Relation names are repaired only for exports with an XML version of 12 or lower.
				if (getVersionInfo().xmlVersion <= 12)
				{
					RepositoryTableCreator.makeRelationNamesCorrect(connection);
				}
				// Commits the main save before the sequence sync and the hook handling begin.
				connection.commit();
				connection.startTransaction();
				connection.setPendingTransactable(pendingTransactable);
				// Only an answer of 2 triggers the sequence sync.
				if (channel.askUpdateSequences() == 2)
				{
					// Sync the sequences of all servers used by the imported objects.
					final HashSet usedServerNames = new HashSet();
					for (IRootObject root : roots)
					{
						// Each visitor adds the server names used by its root object to the one
						// shared set.
						RemoteRepositoryAdapter repVisitor = new RemoteRepositoryAdapter(this, usedServerNames);
						root.acceptVisitor(repVisitor);
					}

					syncSequences(DataSourceUtils.getServerNames(usedServerNames));
				}

				//execute post import hook scripts
				SortedMap sortedSolutions = new TreeMap();
				boolean transactionStarted = false;
				for (IRootObject root : roots)
				{
					if (root instanceof Solution)
					{
						if (SolutionMetaData.isPostImportHook(root))
						{
							if (!transactionStarted)
							{
								connection.commit();
								connection.startTransaction();
								connection.setPendingTransactable(pendingTransactable);
								transactionStarted = true;
							}
							saveRootObject(importInfo, root); //save post-import solution hook
							sortedSolutions.put(root.getName(), (Solution)root);
						}
					}
				}

				// This commit runs whether or not any post-import hook was found; the flag is set
				// only once it has succeeded.
				connection.commit();
				commited = true;

				// Post-import hooks are run only after everything is committed, in name order.
				Iterator it = sortedSolutions.values().iterator();
				while (it.hasNext())
				{
					Solution solution = (Solution)it.next();
					runSolutionInThread(solution, z[37], false);
				}
			}
		}
		catch (SQLException e)
		{
			throw new RepositoryException(e);
		}
		finally
		{
			// Rolls back when the commit was never reached. The connection is closed in every
			// case, so the handler cannot be reused without a new startImport.
			if (!commited)
			{
				Utils.rollback(connection);
			}
			Utils.closeConnection(connection);
		}
	}

	@Override
	public void importingFailed(ImportInfo importInfo, ImportTransactable pendingTransactable, Exception e)
	{
		try
		{
			Utils.rollback(connection);
		}
		finally
		{
			Utils.closeConnection(connection);
		}
		for (Iterator it = importInfo.rootObjectInfoSet.iterator(); it.hasNext();)
		{
			RootObjectImportInfo rootInfo = (RootObjectImportInfo)it.next();
			if (rootInfo.rootObject != null)
			{
				RepositoryChangeHandler changeHandler = (RepositoryChangeHandler)rootInfo.rootObject.getChangeHandler();
				RepositoryException ex = changeHandler.rollbackWithError(null);
				if (ex != null)
				{
					log.error("", ex);
				}
			}
		}
	}

	/**
	 * Installs the import's UUID resolver before the update so references can be resolved, clears
	 * the unresolved resolver afterwards, and then refreshes the change handler with the root
	 * object's metadata.
	 */
	private void saveRootObject(ImportInfo importInfo, IRootObject root) throws RepositoryException
	{
		repository.setUUIDResolver(importInfo.uuidResolver);
		repository.updateRootObject(root);
		repository.setUnresolvedUUIDResolver(null);
		RootObjectMetaData metaData = root.getRootObjectMetaData();
		repository.updateChangeHandler((RepositoryChangeHandler)root.getChangeHandler(), metaData);
	}

	//////Repository specific part

	/**
	 * Get object id for importing new root object
	 */
	@Override
	public int getObjectId(boolean noIdHandling, String name) throws RepositoryException
	{
		// With noIdHandling set, a new id is always taken from the repository. Otherwise the
		// superclass decides, and a result of -100 falls back to a new id.
		if (noIdHandling)
		{
			return (int)repository.nextId(13);
		}
		else
		{
			int t = super.getObjectId(noIdHandling, name);
			if (t == -100)
			{
				t = (int)repository.nextId(13);
			}
			return t;
		}
	}


	/**
	 * Get name for importing new root object
	 */
	@Override
	public void getRootObjectNameForImport(ImportInfo importInfo, RootObjectImportInfo info) throws RepositoryException
	{
		// Settles the name a root object is imported under. The first step applies when this is
		// not a clean import and the repository already holds this id under another name: answer 1
		// aborts with 403, answer 2 keeps the local name, and any other answer fails with 310. The
		// next step deals with a different id that already holds the name.
		final int id = info.id;
		String name = info.info.name;
		final int objectTypeId = info.info.elementInfo.typeId;
		String objectTypeName = RepositoryHelper.getObjectTypeName(objectTypeId);

		if (!importInfo.cleanImport)
		{
			RootObjectMetaData rootObjectMetaData = repository.getRootObjectMetaData(id);
			if (rootObjectMetaData != null)
			{
				String metadataName = rootObjectMetaData.getName();
				if (!metadataName.equals(name))
				{
					// For protected imports of type 43, a name mismatch throws instead of asking
					// the user.
					if (importInfo.isProtected && objectTypeId == 43)
					{
						throw new RepositoryException(z[59] + objectTypeName + z[53] + name + z[55] + metadataName + z[57] + objectTypeName + z[54]);
					}
					int i = channel.askImportRootObjectAsLocalName(name, metadataName, objectTypeId);
					switch (i)
					{
						case 1 :
							throw new RepositoryException(403);
						case 2 :
							name = metadataName;
							break;
						default :
							log.error(z[23] + i);
							throw new RepositoryException(310);
					}
				}
			}
		}

		RootObjectMetaData previousWithThisNameRootObjectMetaData;
		previousWithThisNameRootObjectMetaData = repository.getRootObjectMetaData(name, objectTypeId);

		// The rename question is asked only when every earlier condition holds: a clean import of
		// the main info of type 43 whose name is still free. If the user gives a new name, it is
		// looked up again.
		if (previousWithThisNameRootObjectMetaData == null && importInfo.cleanImport && objectTypeId == 43 && importInfo.main.equals(info) &&
			channel.askRenameRootObjectAction(name, objectTypeId) == 4 && channel.getNewName() != null)
		{
			// clean import of the main solution: the user chose a new name
			name = channel.getNewName();
			previousWithThisNameRootObjectMetaData = repository.getRootObjectMetaData(name, objectTypeId);
		}

		//Previous == null: No root object with this name and type
		if (previousWithThisNameRootObjectMetaData != null && previousWithThisNameRootObjectMetaData.getRootObjectId() != id)
		{
			if (importInfo.isProtected && objectTypeId == 43)
			{
				throw new RepositoryException(z[56] + objectTypeName + z[51] + name + z[49] + objectTypeName + z[54]);
			}
			// root object with this name and type exists and ids are different.
			// Do rename action.
			while (previousWithThisNameRootObjectMetaData != null && previousWithThisNameRootObjectMetaData.getRootObjectId() != id && !info.skip)
			{
				int i = channel.askRenameRootObjectAction(name, objectTypeId);
				switch (i)
				{
					case 1 :
						throw new RepositoryException(403);
					case 4 :
						name = channel.getNewName();
						break;
					case 3 :
						if (objectTypeId == 10)
						{
							repository.deleteStringResource(name, objectTypeId); // remove the existing style
							previousWithThisNameRootObjectMetaData = null;
							break;
						}
						log.error(z[23] + i);
						throw new RepositoryException(310);
					case 6 :
						info.skip = true;
						break;
					default :
						log.error(z[23] + i);
						throw new RepositoryException(310);
				}
				// The name is looked up again only while a clash remains, so after the delete in
				// case 3 no new query is made.
				if (previousWithThisNameRootObjectMetaData != null)
				{
					previousWithThisNameRootObjectMetaData = repository.getRootObjectMetaData(name, objectTypeId);
				}
			}
		}

		// When the same id of type 10 already holds this name, answers 1 and 6 both mark the info
		// as skipped; any other answer lets the import go on.
		if (previousWithThisNameRootObjectMetaData != null && previousWithThisNameRootObjectMetaData.getRootObjectId() == id &&
			10 == objectTypeId)
		{
			int i = channel.askStyleAlreadyExistsAction(name);
			switch (i)
			{
				case 1 :
					info.skip = true;
					break;
				case 6 :
					info.skip = true;
					break;
			}
		}
		// The substitution name is recorded even when the root object is marked as skipped.
		addSubstitutionName(importInfo, name, info, objectTypeId);
		log.trace(z[50] + objectTypeName + z[52] + name + z[58]);
	}

	@Override
	protected void storeBlob(byte[] blob, String name, ImportInfo importInfo) throws RepositoryException
	{
		// The blob is saved on the import connection, so it commits or rolls back with the current
		// transaction. Its id is stored under the blob's name, and a repeated name replaces the
		// earlier id.
		int blobId = repository.saveBlob(blob, false, connection);
		importInfo.blobIdMap.put(name, new Integer(blobId));
	}

	@Override
	public String getPropertyValue(String name)
	{
		// Returns the text form of -100 whatever the name.
		return String.valueOf(-100);
	}

	@Override
	public IRootObject importRootObject(RootObjectImportInfo info)
		throws IllegalAccessException, IntrospectionException, InvocationTargetException, RepositoryException
	{
		// A new id creates a root object on the import connection. An existing id loads the stored
		// object and asks for an import policy, where answer 1 aborts with 403. The policy
		// question is told whether revision info is present.
		final int objectTypeId = info.info.elementInfo.typeId;
		final String objectTypeName = RepositoryHelper.getObjectTypeName(objectTypeId);

		channel.info(z[33] + objectTypeName + '.', 0);
		if (repository.getRootObjectMetaData(info.id) == null)
		{
			try
			{
				info.rootObject = repository.createRootObject(connection, false, info.name, objectTypeId, info.id, info.uuid);
			}
			catch (SQLException e)
			{
				throw new RepositoryException(e);
			}
			log.trace(z[35] + objectTypeName + z[32]);
		}
		else
		{
			info.rootObject = repository.loadRootObject(connection, false, info.id);
			log.trace(z[36] + objectTypeName + z[32]);
			int i = channel.askForImportPolicy(info.name, objectTypeId, info.revisionInfo != null);
			if (i == 1)
			{
				log.trace(z[34]);
				throw new RepositoryException(403);
			}
		}

		return info.rootObject;
	}

	@Override
	public void importRevisionInfo(ImportInfo importInfo) throws RepositoryException
	{
		channel.info(z[28], 0);
		// Revision entries recorded under this repository's own UUID are ignored; only those from
		// other servers are stored.
		String currentServer = repository.getRepositoryUUID().toString();
		Iterator it = importInfo.rootObjectInfoSet.iterator();
		while (it.hasNext())
		{
			RootObjectImportInfo rootInfo = (RootObjectImportInfo)it.next();
			if (rootInfo.skip || rootInfo.revisionInfo == null)
			{
				continue;
			}
			Iterator it2 = rootInfo.revisionInfo.serverRevisions.entrySet().iterator();
			while (it2.hasNext())
			{
				Map.Entry entry = (Map.Entry)it2.next();
				String server = (String)entry.getKey();
				if (currentServer.equals(server))
				{
					continue;
				}
				// Counts the inner map entries of one server entry, starting again at zero for
				// each server.
				int count = 0;
				Map m = (Map)entry.getValue();
				Iterator it3 = m.entrySet().iterator();
				while (it3.hasNext())
				{
					Map.Entry entry1 = (Map.Entry)it3.next();
					String serverx = (String)entry1.getKey();
					int version = ((Integer)entry1.getValue()).intValue();

					PreparedStatement psSelectServer = null;
					ResultSet rsSelectServer = null;
					try
					{
						psSelectServer = connection.prepareStatement(z[29]);
						psSelectServer.setString(1, server);
						psSelectServer.setString(2, serverx);
						rsSelectServer = psSelectServer.executeQuery();
						// Checks whether a row for the pair (server, serverx) exists. The insert
						// and the update then bind their parameters in different orders, so the
						// numbering below must match each statement.
						boolean exists = rsSelectServer.next();
						rsSelectServer.close();
						rsSelectServer = null;

						psSelectServer.close();
						psSelectServer = null;

						int num = 0;
						if (!exists)
						{
							psSelectServer = connection.prepareStatement(z[27]);
							psSelectServer.setString(1, server);
							psSelectServer.setString(2, serverx);
							psSelectServer.setInt(3, version);
							psSelectServer.setInt(4, rootInfo.id);
							num = psSelectServer.executeUpdate();
							psSelectServer.close();
							psSelectServer = null;
						}
						else
						{
							psSelectServer = connection.prepareStatement(z[31]);
							psSelectServer.setInt(1, version);
							psSelectServer.setInt(2, rootInfo.id);
							psSelectServer.setString(3, server);
							psSelectServer.setString(4, serverx);
							num = psSelectServer.executeUpdate();
						}
						// Exactly one row must be inserted or updated for each pair; any other
						// count aborts the import.
						if (num != 1)
						{
							throw new RepositoryException(z[30]);
						}
					}
					catch (SQLException ex)
					{
						throw new RepositoryException(ex);
					}
					finally
					{
						Utils.closeResultSet(rsSelectServer);
						Utils.closeStatement(psSelectServer);
					}
					// The count wraps at 256 through the mask, so progress is reported once every
					// 256 pairs: after the 256th pair, (255 + 1) & 255 gives 0.
					count = (count + 1) & 255;
					if (count == 0)
					{
						channel.notifyWorkDone(-1);
					}
				}
			}
		}
	}

	@Override
	public void importSecurityInfo(ImportInfo importInfo, RootObjectImportInfo rootInfo) throws RepositoryException
	{
		if (rootInfo.securityInfoSet == null)
		{
			return;
		}

		PreparedStatement psSelectGroup = null;
		PreparedStatement psInsertGroup = null;
		PreparedStatement psInsertGroupRootObjectRelation = null;
		PreparedStatement psInsertGroupElementRelation = null;
		ResultSet resultSet = null;

		try
		{
			Iterator it = rootInfo.securityInfoSet.iterator();
			while (it.hasNext())
			{
				// skip starts out false for every group, so the group lookup always runs.
				boolean skip = false;
				GroupInfo groupInfo = (GroupInfo)it.next();
				// Stays -1 when no group has this name; a positive value is the existing group's
				// id.
				int groupId = -1;
				if (!skip)
				{
					psSelectGroup = connection.prepareStatement(z[16]);
					psSelectGroup.setString(1, groupInfo.name);
					resultSet = psSelectGroup.executeQuery();
					if (resultSet.next())
					{
						groupId = resultSet.getInt(1);
					}
					resultSet.close();
					resultSet = null;
					psSelectGroup.close();
					psSelectGroup = null;
				}
				// For an existing group without elements in a non-clean import, the group is
				// skipped when the query's first column returns 0.
				if (!skip && groupId > 0 && !importInfo.cleanImport && groupInfo.elementInfoSet.size() == 0)
				{
					// empty group relation
					psSelectGroup = connection.prepareStatement(z[15]);
					psSelectGroup.setInt(1, groupId);
					psSelectGroup.setInt(2, rootInfo.id);
					resultSet = psSelectGroup.executeQuery();
					if (resultSet.next())
					{
						skip = resultSet.getInt(1) == 0;
					}
					resultSet.close();
					resultSet = null;
					psSelectGroup.close();
					psSelectGroup = null;
				}
				if (!skip)
				{
					// Insert when no group with this name exists or when the user chose to override the existing one.
					boolean override = false;
					// Answer 1 keeps the existing group and inserts nothing for it. Answer 3
					// reuses the existing id and inserts the root object relation and the element
					// rows again. Any other answer fails with 310.
					if (groupId > 0) // group found
					{
						int i = channel.askGroupAlreadyExistsAction(groupInfo.name);
						switch (i)
						{
							case 1 :
								break;
							case 3 :
								override = true;
								break;
							default :
								log.error(z[23] + i);
								throw new RepositoryException(310);
						}
					}
					if (groupId < 0 || override)
					{
						DatabaseServer repositoryServer = (DatabaseServer)repository.getServer(z[21]);
						// A new group gets its id from the sequence of the repository table column
						// before it is inserted.
						if (groupId < 0)
						{
							Column groupIdColumn = repositoryServer.getRepositoryTable(z[22]).getColumn(z[26]);
							groupId = ((Number)repository.getSequenceProvider().getNextSequence(groupIdColumn, true)).intValue();
							psInsertGroup = connection.prepareStatement(z[24]);
							psInsertGroup.setInt(1, groupId);
							psInsertGroup.setString(2, groupInfo.name);
							psInsertGroup.setString(3, groupInfo.description);
							psInsertGroup.executeUpdate();
							psInsertGroup.close();
							psInsertGroup = null;
						}

						int rootObjectId = rootInfo.id;
						psInsertGroupRootObjectRelation = connection.prepareStatement(z[17]);
						psInsertGroupRootObjectRelation.setInt(1, rootObjectId);
						psInsertGroupRootObjectRelation.setInt(2, groupId);
						psInsertGroupRootObjectRelation.executeUpdate();
						psInsertGroupRootObjectRelation.close();
						psInsertGroupRootObjectRelation = null;

						Column elementIdColumn = repositoryServer.getRepositoryTable(z[19]).getColumn(z[18]);
						Iterator elementIt = groupInfo.elementInfoSet.iterator();
						while (elementIt.hasNext())
						{
							GroupInfo.GroupElementInfo groupElementInfo = (GroupInfo.GroupElementInfo)elementIt.next();
							int elementId = -1;
							String elementUUID = groupElementInfo.elementUuid;
							// A dot after the first character marks a column reference. For
							// example, "srv.orders.id" splits at index 3 into server "srv"
							// (renamed through substitution map key 8 if present), table "orders"
							// and column "id". When the server, table or column is missing,
							// elementId stays -1 and no row is written.
							int dot = elementUUID.indexOf('.');
							String automaticallyChangedServerNameForElement = null;
							if (dot > 0) // 'elementUUID' is a column reference here (of format server_name.table_name.column_name)
							{
								automaticallyChangedServerNameForElement = elementUUID.substring(0, dot);
								Integer stype = new Integer(8);
								Map substitution = (Map)importInfo.substitutionMap.get(stype);
								if (substitution != null)
								{
									String newServerName = (String)substitution.get(automaticallyChangedServerNameForElement);
									if (newServerName != null)
									{
										automaticallyChangedServerNameForElement = newServerName;
									}
								}
								elementUUID = elementUUID.substring(dot + 1);
								int dot2 = elementUUID.indexOf('.');
								if (dot2 > 0)
								{
									String tablename = elementUUID.substring(0, dot2);
									String colname = elementUUID.substring(dot2 + 1);

									DatabaseServer x = (DatabaseServer)repository.getServer(automaticallyChangedServerNameForElement);
									if (x != null)
									{
										Table column_table = x.getTable(tablename);
										if (column_table != null)
										{
											Column column_column = column_table.getColumn(colname);
											if (column_column != null)
											{
												elementId = column_column.getColumnInfo().getID();
											}
										}
									}
								}
								else
								{
									// A column reference with only one dot cannot be resolved and
									// aborts the import.
									throw new RepositoryException(z[25]);
								}
							}
							else
							{
								UUID uuid = null;
								// In a clean import, the element's UUID is mapped through
								// cleanImportUUIDMap. An unmapped UUID gives -100, so no relation
								// row is inserted for it.
								if (importInfo.cleanImport)
								{
									uuid = (UUID)importInfo.cleanImportUUIDMap.get(groupElementInfo.elementUuid);
								}
								else
								{
									uuid = UUID.fromString(groupElementInfo.elementUuid);
								}
								if (uuid == null)
								{
									elementId = -100;
								}
								else
								{
									elementId = repository.getElementIdForUUID(uuid);
								}
							}
							// Only a positive element id produces a row; -1 and -100 are both
							// dropped here.
							if (elementId > 0)
							{
								int groupElementId = ((Number)repository.getSequenceProvider().getNextSequence(elementIdColumn, true)).intValue();
								psInsertGroupElementRelation = connection.prepareStatement(z[20]);
								psInsertGroupElementRelation.setInt(1, groupElementId);
								psInsertGroupElementRelation.setInt(2, groupId);
								psInsertGroupElementRelation.setInt(3, elementId);
								// A negative access value is stored as SQL NULL rather than as a
								// number.
								if (groupElementInfo.elementAccess >= 0)
								{
									psInsertGroupElementRelation.setInt(4, groupElementInfo.elementAccess);
								}
								else
								{
									psInsertGroupElementRelation.setNull(4, Types.INTEGER);
								}
								if (groupElementInfo.columnInfoAccess >= 0)
								{
									psInsertGroupElementRelation.setInt(5, groupElementInfo.columnInfoAccess);
								}
								else
								{
									psInsertGroupElementRelation.setNull(5, Types.INTEGER);
								}
								psInsertGroupElementRelation.setInt(6, rootObjectId); // id of the imported root object
								psInsertGroupElementRelation.executeUpdate();
								psInsertGroupElementRelation.close();
								psInsertGroupElementRelation = null;
							}
						}
					}
				}
				// Progress is reported once per group, including groups that were skipped.
				channel.notifyWorkDone(-1);
			}
		}
		catch (SQLException ex)
		{
			throw new RepositoryException(ex);
		}
		finally
		{
			// Releases whatever statement or result set was still open when an exception left the
			// loop.
			Utils.closeResultSet(resultSet);
			Utils.closeStatement(psSelectGroup);
			Utils.closeStatement(psInsertGroup);
			Utils.closeStatement(psInsertGroupRootObjectRelation);
			Utils.closeStatement(psInsertGroupElementRelation);
		}
	}

	@Override
	public void importUserInfo(Set<UserInfo> userInfoSet)
	{
		try
		{
			if (userInfoSet == null)
			{
				return;
			}
			// Without a data server or server name, users cannot be imported, so the user channel
			// is informed and the method returns.
			if (dataServer == null || serverName == null)
			{
				channel.info(z[40], 2);
				return;
			}
			int userImportPolicy = channel.askUserImportPolicy();
			// Policy 0 imports no users. Policy 2 deletes and reinserts each existing user. Any
			// other policy keeps existing users and only adds group memberships.
			if (userImportPolicy == 0)
			{
				channel.info(z[41], 1);
				return;
			}
			boolean addUsersToAdministratorGroup = channel.getAddUsersToAdministratorGroup();
			// Caches group ids by name for this call only. Groups that are not found are never
			// cached, so they are looked up again for each user who lists them.
			Map groups = new HashMap();
			SecurityAccessServer securityAccessServer = new SecurityAccessServer(dataServer);
			Iterator it = userInfoSet.iterator();
			while (it.hasNext())
			{
				UserInfo userInfo = (UserInfo)it.next();
				int userUID = securityAccessServer.getUserIdByUserName(serverName, userInfo.name);
				if (userUID != -1)
				{
					if (userImportPolicy == 2)
					{
						securityAccessServer.deleteUser(serverName, userUID);
						userUID = -1;
					}
				}
				if (userUID == -1)
				{
					userUID = securityAccessServer.insertUser(serverName, userInfo.name, userInfo.password, userInfo.uid);
					// If the insert returns -1, the user is reported and skipped, and no group
					// memberships are added for it.
					if (userUID == -1)
					{
						channel.info(z[44] + userInfo.name + z[9], 3);
						continue;
					}
				}
				Iterator it2 = userInfo.groupSet.iterator();
				while (it2.hasNext())
				{
					String groupName = (String)it2.next();
					Integer groupUID = (Integer)groups.get(groupName);
					if (groupUID == null)
					{
						groupUID = new Integer(securityAccessServer.getGroupId(serverName, groupName));
						if (groupUID.intValue() == -1)
						{
							channel.info(z[42] + groupName + z[48] + userInfo.name + z[39], 3);
							continue;
						}
						groups.put(groupName, groupUID);
					}
					// Membership in the group named by z[47] is added only when the channel allows
					// it.
					if (z[47].equals(groupName) && !addUsersToAdministratorGroup)
					{
						channel.info(z[43] + userInfo.name + z[45] + z[47] + z[9], 1);
						continue;
					}
					securityAccessServer.addUserToGroup(serverName, userUID, groupUID);
				}
				channel.notifyWorkDone(-1);
			}
		}
		catch (Throwable ex)
		{
			channel.info(z[46] + ex, 3);
			log.error("", ex);
			//continue import
		}
	}

	@Override
	public IPersist loadDeletedObjectByElementId(IRootObject parent, int element_id, ISupportChilds childsParent)
		throws RepositoryException, IllegalAccessException, IntrospectionException, InvocationTargetException
	{
		try
		{
			// SQLException is wrapped so callers deal with RepositoryException alone.
			return repository.loadDeletedObject(parent, element_id, childsParent);
		}
		catch (SQLException e)
		{
			throw new RepositoryException(e);
		}
	}

	@Override
	public void setStyleActiveRelease(IRootObject[] roots) throws RepositoryException
	{
		if (roots != null)
		{
			for (IRootObject root : roots)
			{
				// For each root object of type 10 whose active release differs from its latest,
				// the latest release becomes the active one.
				if (root.getTypeID() == 10)
				{
					RootObjectMetaData styleMetaData = root.getRootObjectMetaData();
					if (styleMetaData.getActiveRelease() != styleMetaData.getLatestRelease())
					{
						int rootObjectId = styleMetaData.getRootObjectId();
						repository.setRootObjectActiveRelease(rootObjectId, styleMetaData.getLatestRelease());
					}
				}
			}
		}
	}

	/**
	 * Syncs the sequences of all tables in the given servers and in the servers cloned from them.
	 * 
	 * @param serverNames The set with server names for which the sequences of all their tables are synced.
	 */
	private void syncSequences(SortedSet<String> serverNames)
	{
		// Check cloned servers.
		ServerConfig[] allCfgs = ((ApplicationServer)ApplicationServerRegistry.get()).getServerManager().getServerConfigs();
		// Adds every configured server whose clone source is already in the set. This changes the
		// caller's set, and the change is visible after the call.
		for (ServerConfig cfg : allCfgs)
		{
			String template = cfg.getDataModelCloneFrom();
			if (template != null && serverNames.contains(template) && !serverNames.contains(cfg.getServerName()))
			{
				serverNames.add(cfg.getServerName());
			}
		}

		// Sync sequences for tables in all these servers.
		for (Iterator it = serverNames.iterator(); it.hasNext();)
		{
			String serverName = (String)it.next();
			IServer iServer = ((ApplicationServer)ApplicationServerRegistry.get()).getServerManager().getServer(serverName);
			try
			{
				// A server that is not found, or whose name differs from the requested one, is
				// reported and skipped.
				if (iServer == null)
				{
					channel.info(z[1] + serverName + '\'', 2);
					continue;
				}
				// Skip servers whose name differs from the requested one.
				if (!serverName.equals(iServer.getName()))
				{
					channel.info(z[13] + serverName + z[4] + iServer.getName() + z[11], 1);
					continue;
				}
			}
			catch (RemoteException e)
			{
				// A RemoteException is logged, and the sync then carries on with this server.
				Debug.error(z[5] + serverName + z[9], e);
			}
			channel.info(z[3] + serverName + z[0], 1);
			List tableNames = null;
			try
			{
				// If the names cannot be read, tableNames stays null, so no table of this server
				// is synced and no completion message is sent for it.
				tableNames = iServer.getTableAndViewNames(true);
			}
			catch (Exception e1)
			{
				channel.info(z[8] + serverName + z[2] + e1.getMessage(), 3);
				Debug.error(z[8] + serverName + z[9], e1);
			}
			if (tableNames != null)
			{
				for (Iterator it2 = tableNames.iterator(); it2.hasNext();)
				{
					String tname = (String)it2.next();
					try
					{
						// A failure for one table is reported and logged, and the remaining tables
						// are still synced.
						Table xtab = (Table)iServer.getTable(tname);
						if (xtab != null)
						{
							DatabaseServer dbServer = (DatabaseServer)iServer;
							dbServer.syncColumnSequencesWithDB(xtab);
							channel.info(z[7] + tname + z[6], 1);
						}
					}
					catch (Exception e)
					{
						// Cannot sync these sequences.
						channel.info(z[12] + tname + z[2] + e.getMessage(), 3);
						Debug.error(z[12] + tname + z[9], e);
					}
				}
				channel.info(z[10], 1);
			}
		}
	}

	@Override
	public void checkMovedObjects(ImportInfo importInfo) throws RepositoryException, SQLException
	{
		// Collects every failure from all non-skipped root objects and throws them together only
		// after the whole tree has been checked.
		final StringBuffer errors = new StringBuffer();
		Iterator it = importInfo.rootObjectInfoSet.iterator();
		while (it.hasNext())
		{
			RootObjectImportInfo roiinfo = (RootObjectImportInfo)it.next();
			if (!roiinfo.skip)
			{
				checkMovedElements(roiinfo.id, roiinfo.info.elementInfo, errors);
			}
		}
		if (errors.length() > 0)
		{
			throw new RepositoryException(errors.toString());
		}
	}

	private void checkMovedElements(int rootobject, RootObjectInfo.RootElementInfo info, StringBuffer errors) throws RepositoryException, SQLException
	{
		// Walks the element tree depth-first. When an element's UUID already maps to a positive
		// element id that differs from the root object id, replaceElementId is called with that
		// id. A failure is appended to errors rather than thrown, so the walk goes on.
		UUID elementuuid = UUID.fromString(info.uuid);
		int elementId = repository.getElementIdForUUID(elementuuid);

		if (elementId > 0 && elementId != rootobject)
		{
			try
			{
				repository.replaceElementId(rootobject, elementId);
			}
			catch (RepositoryException ex)
			{
				errors.append(ex.getMessage() + z[14]);
			}
		}

		Iterator it = info.children.iterator();
		while (it.hasNext())
		{
			RootObjectInfo.RootElementInfo childinfo = (RootObjectInfo.RootElementInfo)it.next();
			checkMovedElements(rootobject, childinfo, errors);
		}
	}

	@Override
	protected void handleTableMetaData(ImportInfo importInfo, Table table, Boolean hasMetaData)
	{
		// A true flag marks the first row-ident column as containing metadata; a false flag clears
		// the mark on every column; with no flag, the mark is inferred from the import's metadata
		// map.
		if (hasMetaData != null)
		{
			if (hasMetaData.booleanValue() && table.getRowIdentColumns().size() > 0)
			{
				Column column = (Column)table.getRowIdentColumns().get(0);
				if (column.getColumnInfo() != null) column.getColumnInfo().setContainsMetaData(1);
			}
			else if (!hasMetaData.booleanValue())
			{
				for (Column c : table.getColumns())
				{
					if (c.getColumnInfo() != null) c.getColumnInfo().setContainsMetaData(null);
				}
			}
		}
		else
		{
			// Inference applies only to tables that are not yet marked, can be marked, and come
			// with a metadata map.
			if (!table.isMarkedAsMetaData() && MetaDataUtils.canBeMarkedAsMetaData(table) && importInfo.metadataMap != null)
			{
				for (Iterator it = importInfo.metadataMap.entrySet().iterator(); it.hasNext();)
				{
					Map.Entry next = (Map.Entry)it.next();
					String serverName = (String)next.getKey();
					// Server names in the map go through substitution key 8, so a renamed server
					// still matches the table's server name.
					Map map = (Map)importInfo.substitutionMap.get(Integer.valueOf(8));
					if (map != null && map.containsKey(serverName))
					{
						serverName = (String)map.get(serverName);
					}
					if (table.getServerName().equals(serverName))
					{
						Set metadataDefs = (Set)next.getValue();
						if (metadataDefs.size() > 0)
						{
							// Only the first definition of the set, in its iteration order, is
							// compared.
							MetadataDef metadataDef = (MetadataDef)metadataDefs.iterator().next();
							String[] dbServernameTablename = DataSourceUtils.getDBServernameTablename(metadataDef.dataSource);
							// A data source that does not split into exactly a server and a table
							// moves on to the next server entry.
							if (dbServernameTablename == null || dbServernameTablename.length != 2) continue;
							// The data source is rebuilt with the substituted server name and
							// compared with the table's own; on a match, the table and its first
							// row-ident column are marked and the method returns.
							String ds = DataSourceUtils.createDBTableDataSource(serverName, dbServernameTablename[1]);
							if (table.getDataSource().equals(ds))
							{
								table.setMarkedAsMetaData(true);
								if (table.getRowIdentColumns().size() > 0)
								{
									Column column = (Column)table.getRowIdentColumns().get(0);
									if (column.getColumnInfo() != null) column.getColumnInfo().setContainsMetaData(1);
								}
								return;
							}
						}
					}
				}
			}
		}
	}
}

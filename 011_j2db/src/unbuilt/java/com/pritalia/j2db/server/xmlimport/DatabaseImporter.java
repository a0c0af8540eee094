/*
 * Imports an exported repository into the database-backed application server repository, supplying
 * the storage side of ServerDataImporter. startImport opens one transaction connection, and every
 * later step writes through it; executePreImport and importingDone commit and restart it at fixed
 * points, and importingDone or importingFailed close it. Solutions flagged as pre-import hooks are
 * stored and committed before their checks run. Ordinary roots are stored next, then post-import
 * hook solutions are stored, committed and checked last. Other methods settle name clashes through
 * the user channel and write blobs, revision rows, security groups and users, sync column
 * sequences and mark metadata tables.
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
import com.pritalia.j2db.server.columninfo.ApplicationServerRepository;
import com.pritalia.j2db.server.columninfo.DatabaseServer;
import com.pritalia.j2db.server.columninfo.RelationNameFixer;
import com.pritalia.j2db.server.columninfo.RepositoryChangeHandler;
import com.pritalia.j2db.server.dataprocessing.SecurityAccessServer;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IBatchManager;
import com.pritalia.j2db.server.shared.IUnresolvedUUIDResolver;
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

public class DatabaseImporter extends ServerDataImporter
{
	/**
	 * This is the same object that the constructor hands to super as rep, kept with its concrete
	 * type so the methods can call ApplicationServerRepository operations on it.
	 */
	private final ApplicationServerRepository repository2;
	/**
	 * Null until startImport runs. After that, blob, root object, revision and security writes all
	 * go through it, and it is closed in importingDone or importingFailed.
	 */
	protected TransactionConnection connection;
	protected IBatchManager batchManager;

	// string table, decoded once when the class is loaded
	private static final String[] STRINGS;

	static
	{
		String[] encoded = new String[] { //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "" };
		STRINGS = new String[encoded.length];
		// Each character is XORed with one of five keys chosen by its position modulo 5, so
		// position 7 uses the key for remainder 2 and position 5 reuses the key of position 0.
		// Each decoded entry is interned.
		for (int n = 0; n < encoded.length; n++)
		{
			char[] chars = encoded[n].toCharArray();
			int pos = 0;
			do
			{
				int key;
				switch (pos % 5)
				{
					case 0 :
						key = 17;
						break;
					case 1 :
						key = 25;
						break;
					case 2 :
						key = 38;
						break;
					case 3 :
						key = 87;
						break;
					default :
						key = 66;
						break;
				}
				chars[pos] = (char)(chars[pos] ^ key);
				pos++;
			}
			while (pos < chars.length);
			STRINGS[n] = new String(chars).intern();
		}
	}

	/**
	 * No connection exists yet, so startImport must be called before any method that reads or
	 * writes through the connection.
	 */
	public DatabaseImporter(VersionInfo versionInfo, ApplicationServerRepository rep, IDataServer server, String a_serverName,
		IXMLImportUserChannel importContext, IBatchManager batchManager)
	{
		super(versionInfo, server, a_serverName, importContext, rep);
		this.repository2 = rep;
		this.batchManager = batchManager;
	}


	/**
	 * Opens the shared transaction that all later import steps write into.
	 */
	@Override
	public void startImport(ImportTransactable it) throws RepositoryException
	{
		// The return values of these two repository calls are not used here.
		repository2.getRootObjectMetaDatas();

		repository2.getActiveRootObjects(10);

		try
		{
			// SQL failures while opening or starting the transaction are rethrown as
			// RepositoryException. The transactable is attached only after the transaction has
			// started.
			connection = repository2.newTransactionConnection();
			connection.startTransaction();
		}
		catch (SQLException e)
		{
			throw new RepositoryException(e);
		}
		connection.setTransactable(it);
	}

	/**
	 * Stores pre-import hook solutions in their own committed transaction, then runs their checks
	 * before the rest of the import continues.
	 */
	@Override
	public void executePreImport(ImportInfo ii, IRootObject[] roots, ImportTransactable it) throws RepositoryException
	{
		super.executePreImport(ii, roots, it);

		// super.executePreImport still runs for a null array; only the hook handling is skipped.
		if (roots == null) return;

		try
		{
			// first store all solutions with a pre-import hook.
			SortedMap solutionsWithHooks = new TreeMap();
			boolean commit = false;

			for (IRootObject root : roots)
			{
				if (root instanceof Solution && SolutionMetaData.isPreImportHook(root))
				{
					// The first hook found commits whatever the transaction already holds, so the
					// hook registrations start in a fresh transaction. If there are no hooks, the
					// connection is not touched at all.
					if (!commit)
					{
						commit = true;
						connection.commit();
						connection.startTransaction();
						connection.setTransactable(it);
					}
					registerRootObject(ii, root);
					solutionsWithHooks.put(root.getName(), root);
				}
			}

			// execute all pre import hooks.
			if (commit)
			{
				// Committing before the checks lets them see the stored hook solutions. The true
				// flag here differs from the false passed for post-import hooks.
				connection.commit();
			}
			for (Object element : solutionsWithHooks.values())
			{
				Solution solution = (Solution)element;
				runSolutionCheck(solution, STRINGS[17], true);
			}

			// A new transaction is opened only if one was committed above, so the rest of the
			// import again has an open transaction.
			if (commit)
			{
				connection.startTransaction();
				connection.setTransactable(it);
			}
		}
		catch (SQLException e)
		{
			logger.error("", e); //$NON-NLS-1$
			throw new RepositoryException(e);
		}
	}

	/**
	 * Finishes a successful import by storing the remaining roots, optionally syncing sequences,
	 * then storing, committing and checking post-import hooks. The connection is closed in every
	 * case.
	 */
	@Override
	public void importingDone(ImportInfo ii, IRootObject[] roots, ImportTransactable it) throws RepositoryException
	{
		// Set only after the commit that follows the post-hook registrations. Any failure before
		// it, or null roots, or a closed connection, leads to a rollback in finally. Failures
		// inside the hook checks happen after it and roll nothing back.
		boolean commitSuccesfull = false;
		try
		{
			// store or disconnect all roots.
			if (roots != null && !connection.isClosed())
			{
				for (IRootObject root : roots)
				{
					// store the rest of the root objects.
					if (!SolutionMetaData.isPreImportHook(root) && !SolutionMetaData.isPostImportHook(root)) registerRootObject(ii, root);
				}

				// The relation name correction runs only for exports with xmlVersion 12 or lower,
				// and inside the same transaction as the roots.
				if (this.getVersionInfo().xmlVersion <= 12)
				{
					RelationNameFixer.makeRelationNamesCorrect(connection);
				}

				connection.commit();
				connection.startTransaction();
				connection.setTransactable(it);
				// Only an answer of 2 triggers the sequence sync. The visitor gathers every server
				// name referenced by any root into usedServers.
				if (importContext.askUpdateSequences() == 2)
				{
					HashSet usedServers = new HashSet();
					for (IRootObject root : roots)
					{
						root.acceptVisitor(new ServerNameCollector(this, usedServers));
					}
					syncServerSequences(DataSourceUtils.getServerNames(usedServers));
				}

				SortedMap solutionsWithHooks = new TreeMap();
				boolean commit = false;

				// store post import hooks separate :
				for (IRootObject root : roots)
				{
					if (root instanceof Solution && SolutionMetaData.isPostImportHook(root))
					{
						// Same pattern as the pre-import hooks: the first post hook commits
						// pending work and opens a new transaction for the hook registrations.
						if (!commit)
						{
							commit = true;
							connection.commit();
							connection.startTransaction();
							connection.setTransactable(it);
						}
						registerRootObject(ii, root);
						solutionsWithHooks.put(root.getName(), root);
					}
				}

				// execute all post import hooks.
				connection.commit();
				commitSuccesfull = true;
				for (Object element : solutionsWithHooks.values())
				{
					Solution solution = (Solution)element;
					runSolutionCheck(solution, STRINGS[48], false);
				}

			}
		}
		catch (SQLException e)
		{
			throw new RepositoryException(e);
		}
		finally
		{
			// Closing happens whether or not the rollback ran, so the connection never outlives
			// this call.
			if (!commitSuccesfull) Utils.rollback(connection);
			Utils.closeConnection(connection);
		}
	}

	/**
	 * Undoes a failed import: the database transaction is rolled back and closed, then every
	 * created or loaded root object's change handler is rolled back.
	 */
	@Override
	public void importingFailed(ImportInfo ii, ImportTransactable it, Exception e)
	{
		// The nested finally closes the connection even if the rollback throws.
		try
		{
			Utils.rollback(connection);
		}
		finally
		{
			Utils.closeConnection(connection);
		}

		for (RootObjectImportInfo roi : ii.rootObjectInfoSet)
		{
			if (roi.rootObject != null)
			{
				// Errors returned by a change handler rollback are logged and not rethrown, so
				// each remaining root is still processed. The cast requires every imported root's
				// change handler to be a RepositoryChangeHandler.
				RepositoryException e2 = ((RepositoryChangeHandler)roi.rootObject.getChangeHandler()).rollback(null);
				if (e2 != null)
				{
					logger.error("", e2); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * The import's UUID resolver is installed only around updateRootObject and then reset to null.
	 * After that, the change handler is updated with the root's metadata.
	 */
	private void registerRootObject(ImportInfo info, IRootObject object) throws RepositoryException
	{
		repository2.setUUIDResolver(info.uuidResolver);
		repository2.updateRootObject(object);
		repository2.setUUIDResolver((IUnresolvedUUIDResolver)null);
		repository2.updateChangeHandler((RepositoryChangeHandler)object.getChangeHandler(), object.getRootObjectMetaData());
	}

	/**
	 * Protected objects always get a fresh value from sequence 13. Others reuse the id super finds
	 * for the UUID, and only a -100 result falls back to the sequence. The long sequence value is
	 * narrowed to int.
	 */
	@Override
	public int getObjectId(boolean importProtectedObject, String uuid) throws RepositoryException
	{
		if (importProtectedObject)
		{
			return (int)repository2.nextSequenceValue(13);
		}
		// not new protected, find the id from current model
		int id = super.getObjectId(importProtectedObject, uuid);

		// not found in the existing model, take the next element id from the sequence
		if (id == -100)
		{
			id = (int)repository2.nextSequenceValue(13);
		}
		return id;
	}

	/**
	 * Settles the name a root object is stored under by checking the repository for clashes and
	 * asking the user channel how to resolve each one. The result is recorded through
	 * addSubstitutionName.
	 */
	@Override
	public void getRootObjectNameForImport(ImportInfo ii, RootObjectImportInfo roi) throws RepositoryException
	{
		int id = roi.id;
		String rootObjectName = roi.info.name;
		int objectTypeID = roi.info.elementInfo.typeId;
		String objectTypeName = RepositoryHelper.getObjectTypeName(objectTypeID);
		// Outside clean imports, a root whose id already exists under another name either keeps
		// the imported name or is renamed to the local one. The protected case with type 43
		// refuses this outright.
		if (ii.cleanImport == false)
		{
			RootObjectMetaData rom = repository2.getRootObjectMetaData(id);
			if (rom != null)
			{
				String rom_name = rom.getName();
				if (!rom_name.equals(rootObjectName))
				{
					if (ii.isProtected && objectTypeID == 43)
					{
						throw new RepositoryException(STRINGS[57] + objectTypeName + STRINGS[59] + rootObjectName + STRINGS[56] + rom_name + STRINGS[53] +
							objectTypeName + STRINGS[52]);
					}

					int action = importContext.askImportRootObjectAsLocalName(rootObjectName, rom_name, objectTypeID);
					switch (action)
					{
						case 2 : // use the local name
							rootObjectName = rom_name;
							break;
						case 1 : // cancel
							throw new RepositoryException(403);
						default :
							logger.error(STRINGS[29] + action);
							throw new RepositoryException(310);
					}
				}
			}
		}

		// Looks up by name and type, so it finds a clash with a different root object that already
		// uses rootObjectName.
		RootObjectMetaData rom = repository2.getRootObjectMetaData(rootObjectName, objectTypeID);

		// on a clean import the main solution can be renamed when its name is taken
		if ((rom == null) && ii.cleanImport && objectTypeID == 43 && ii.main.equals(roi) &&
			importContext.askRenameRootObjectAction(rootObjectName, objectTypeID) == 4 && importContext.getNewName() != null)
		{
			rootObjectName = importContext.getNewName();

			// change the rootObjectMetaData
			rom = repository2.getRootObjectMetaData(rootObjectName, objectTypeID);
		}

		if ((rom != null) && (rom.getRootObjectId() != id))
		{
			if (ii.isProtected && objectTypeID == 43)
			{
				throw new RepositoryException(STRINGS[58] + objectTypeName + STRINGS[55] + rootObjectName + STRINGS[50] + objectTypeName + STRINGS[52]);
			}

			// Repeats until the name is free, belongs to this id, or the root is skipped. For
			// example, if name A is held by id 7 while id 9 is imported, answering 4 with B
			// re-queries B, and if B is free rom becomes null and the loop ends.
			while ((rom != null) && (rom.getRootObjectId() != id) && !roi.skip)
			{
				int action = importContext.askRenameRootObjectAction(rootObjectName, objectTypeID);
				switch (action)
				{
					case 6 : // skip this root object
					{
						roi.skip = true;
						break;
					}
					case 4 :
					{
						rootObjectName = importContext.getNewName(); // assume that this function returns a new name.
						break;
					}
					case 1 :
					{
						throw new RepositoryException(403);
					}
					case 3 :
					{
						// only a style is replaced: delete the existing string resource
						if (objectTypeID == 10)
						{
							repository2.deleteStringResource(rootObjectName, objectTypeID);
							rom = null;
							break;
						}
					}
					//$FALL-THROUGH$
					default :
					{
						logger.error(STRINGS[29] + action);
						throw new RepositoryException(310);
					}
				}
				// A cleared rom is not queried again. After a skip the lookup still runs, but the
				// loop then stops because roi.skip is set.
				if (rom != null)
				{
					rom = repository2.getRootObjectMetaData(rootObjectName, objectTypeID);
				}
			}
		}

		// Even without a clash, an existing type 10 root with the same id makes the user choose: 1
		// or 6 skips it, and any other answer imports it unchanged.
		if ((rom != null) && (rom.getRootObjectId() == id) && 10 == objectTypeID)
		{
			int action = importContext.askStyleAlreadyExistsAction(rootObjectName);
			switch (action)
			{
				case 1 :
				case 6 :
					roi.skip = true;
					break;
				default : // import style as it is
					break;
			}
		}

		// Runs for skipped roots too, so later references still map to the final name.
		addSubstitutionName(ii, rootObjectName, roi, objectTypeID);
		logger.trace(STRINGS[54] + objectTypeName + STRINGS[51] + rootObjectName + STRINGS[49]);
	}

	@Override
	protected void storeBlob(byte[] fileData, String blobUUID, ImportInfo ii) throws RepositoryException
	{
		// The blob is saved through the import connection, so it commits or rolls back together
		// with the rest of the import.
		int id = repository2.saveBlob(fileData, false, connection);

		// this uuid -> id mapping is needed to map persist references to mediaboundcolumns
		ii.blobIdMap.put(blobUUID, Integer.valueOf(id));
	}


	@Override
	public String getPropertyValue(String uuid)
	{
		// Ignores the uuid and always returns the text of -100.
		return String.valueOf(-100);
	}

	/**
	 * Creates the root object when no metadata exists for roi.id, otherwise loads the stored one.
	 * The result is stored in roi.rootObject and also returned.
	 */
	@Override
	public IRootObject importRootObject(RootObjectImportInfo roi) throws IllegalAccessException, IntrospectionException, InvocationTargetException, RepositoryException
	{
		int objectTypeID = roi.info.elementInfo.typeId;
		String objectName = RepositoryHelper.getObjectTypeName(objectTypeID);

		importContext.info(STRINGS[4] + objectName + '.', 0);

		// create root
		if (repository2.getRootObjectMetaData(roi.id) == null)
		{
			try
			{
				roi.rootObject = repository2.createRootObject(connection, false, roi.name, objectTypeID, roi.id, roi.uuid);
			}
			catch (SQLException e)
			{
				throw new RepositoryException(e);
			}
			logger.trace(STRINGS[0] + objectName + STRINGS[2]);
		}
		else
		{
			roi.rootObject = repository2.loadRootObject(connection, false, roi.id);
			logger.trace(STRINGS[1] + objectName + STRINGS[2]);
			// Only a loaded, already existing root is checked against the import policy. The third
			// argument tells the channel whether revision info came with it, and an answer of 1
			// aborts the import with 403.
			if (importContext.askForImportPolicy(roi.name, objectTypeID, roi.revisionInfo != null) == 1)
			{
				logger.trace(STRINGS[3]);
				throw new RepositoryException(403);
			}
		}
		return roi.rootObject;
	}

	/**
	 * Writes the revision numbers of the imported roots, one row per remote repository and table,
	 * in the import transaction.
	 */
	@Override
	public void importRevisionInfo(ImportInfo ii) throws RepositoryException
	{
		importContext.info(STRINGS[34], 0);

		String localRepUUID = repository2.getRepositoryUUID().toString();

		for (RootObjectImportInfo roi : ii.rootObjectInfoSet)
		{
			// Skipped roots and roots without revision info write nothing. Entries for the local
			// repository's own UUID are ignored.
			if (roi.skip || roi.revisionInfo == null) continue;
			Iterator it_ = roi.revisionInfo.serverRevisions.entrySet().iterator();
			while (it_.hasNext())
			{
				Map.Entry entry_ = (Map.Entry)it_.next();
				String rep = (String)entry_.getKey();
				Map tableRevisionMap = (Map)entry_.getValue();
				if (localRepUUID.equals(rep)) continue;

				// Reset for each remote repository, so progress counting restarts per repository
				// entry.
				int cnt = 0;
				Iterator it2 = tableRevisionMap.entrySet().iterator();
				while (it2.hasNext())
				{
					Map.Entry entry = (Map.Entry)it2.next();
					String tableName = (String)entry.getKey();
					int remoteRevision = ((Integer)entry.getValue()).intValue();
					PreparedStatement pstmt = null;
					ResultSet rset = null;
					try
					{
						int cntDone = 0;
						pstmt = connection.prepareStatement(STRINGS[32]);
						pstmt.setString(1, rep);
						pstmt.setString(2, tableName);
						rset = pstmt.executeQuery();
						boolean found = rset.next();
						rset.close();
						rset = null;
						pstmt.close();
						pstmt = null;
						// A missing row is inserted and an existing row is updated with the new
						// revision and the root id. Either way exactly one affected row is
						// required, otherwise the import fails.
						if (!found)
						{
							pstmt = connection.prepareStatement(STRINGS[33]);
							pstmt.setString(1, rep);
							pstmt.setString(2, tableName);
							pstmt.setInt(3, remoteRevision);
							pstmt.setInt(4, roi.id);
							cntDone = pstmt.executeUpdate();
							pstmt.close();
							pstmt = null;
						}
						else
						{
							pstmt = connection.prepareStatement(STRINGS[31]);
							pstmt.setInt(1, remoteRevision);
							pstmt.setInt(2, roi.id);
							pstmt.setString(3, rep);
							pstmt.setString(4, tableName);
							cntDone = pstmt.executeUpdate();
						}
						if (cntDone != 1) throw new RepositoryException(STRINGS[30]);
					}
					catch (SQLException e)
					{
						throw new RepositoryException(e);
					}
					finally
					{
						Utils.closeResultSet(rset);
						Utils.closeStatement(pstmt);
					}
					// report progress once every 256 tables
					cnt = (cnt + 1) & 0xff;
					if (cnt == 0)
					{
						importContext.notifyWorkDone(-1);
					}
				}
			}
		}
	}

	/**
	 * Creates or reuses security groups for one root object and writes one access row per element
	 * whose id can be resolved. Nothing happens when the root has no security info.
	 */
	@Override
	public void importSecurityInfo(ImportInfo ii, RootObjectImportInfo roi) throws RepositoryException
	{
		if (roi.securityInfoSet == null) return;

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			for (GroupInfo groupInfo : roi.securityInfoSet)
			{
				boolean skipGroup = false;
				int groupId = -1;
				// skipGroup is always false at this point, so the group lookup by name always
				// runs. groupId stays -1 when no row is found.
				if (!skipGroup)
				{
					stmt = connection.prepareStatement(STRINGS[27]);
					stmt.setString(1, groupInfo.name);
					rs = stmt.executeQuery();
					if (rs.next()) groupId = rs.getInt(1);
					rs.close();
					rs = null;
					stmt.close();
					stmt = null;
				}
				// Only for an existing group on a non-clean import that brings no elements: a
				// second query decides, and a first column of 0 skips the group.
				if (!skipGroup && groupId > 0 && !ii.cleanImport && groupInfo.elementInfoSet.size() == 0)
				{
					stmt = connection.prepareStatement(STRINGS[18]);
					stmt.setInt(1, groupId);
					stmt.setInt(2, roi.id);
					rs = stmt.executeQuery();
					if (rs.next())
					{
						skipGroup = rs.getInt(1) == 0 ? true : false;
					}
					rs.close();
					rs = null;
					stmt.close();
					stmt = null;
				}

				if (!skipGroup)
				{
					boolean replaceGroup = false;
					if (groupId > 0)
					{
						// For an existing group, answer 1 leaves it as it is (nothing below runs
						// because groupId is positive and replaceGroup is false), and answer 3
						// rewrites its entries.
						int action = importContext.askGroupAlreadyExistsAction(groupInfo.name);
						switch (action)
						{
							case 1 :
								break;

							case 3 :
								replaceGroup = true;
								break;

							default :
								logger.error(STRINGS[29] + action);
								throw new RepositoryException(310);
						}
					}
					if (groupId < 0 || replaceGroup)
					{
						DatabaseServer sqlserver = (DatabaseServer)repository2.getServer(STRINGS[23]);
						// A new group takes its id from the sequence of the repository column and
						// is inserted with its name and description before any rows that refer to
						// it.
						if (groupId < 0)
						{
							Column c = sqlserver.getRepositoryTable(STRINGS[19]).getColumn(STRINGS[20]);
							groupId = ((Number)repository2.getSequenceManager().getNextSequence(c, true)).intValue();

							stmt = connection.prepareStatement(STRINGS[21]);
							stmt.setInt(1, groupId);
							stmt.setString(2, groupInfo.name);
							stmt.setString(3, groupInfo.description);
							stmt.executeUpdate();
							stmt.close();
							stmt = null;
						}//end if group doesn't exist

						int rootObjectId = roi.id;

						stmt = connection.prepareStatement(STRINGS[28]);
						stmt.setInt(1, rootObjectId);
						stmt.setInt(2, groupId);
						stmt.executeUpdate();
						stmt.close();
						stmt = null;

						Column sqlMaxCols = sqlserver.getRepositoryTable(STRINGS[24]).getColumn(STRINGS[22]);
						for (GroupInfo.GroupElementInfo groupElementInfo : groupInfo.elementInfoSet)
						{
							// resolve the element id of this security entry
							int newId = -1;
							String elementUuid = groupElementInfo.elementUuid;
							int serverIndex = elementUuid.indexOf('.');
							// A dot at a position above 0 marks the server.table.column form. A
							// leading dot or no dot goes to the UUID branch.
							if (serverIndex > 0)
							{
								// server_name.table_name.column_name
								String serverName = elementUuid.substring(0, serverIndex);

								// get SQL server substitution.
								Integer sqlServerSubstitution = new Integer(8);
								// Substitution map key 8 maps exported server names to local ones,
								// and unmapped names are kept as they are.
								Map map = ii.substitutionMap.get(sqlServerSubstitution);
								if (map != null)
								{
									String val = (String)map.get(serverName);
									if (val != null) serverName = val;
								}
								// in case of 2 or more '.'
								elementUuid = elementUuid.substring(serverIndex + 1);
								int tableIndex = elementUuid.indexOf('.');
								if (tableIndex > 0)
								{
									String tableName = elementUuid.substring(0, tableIndex);
									String columnName = elementUuid.substring(tableIndex + 1);
									DatabaseServer dataServer = (DatabaseServer)repository2.getServer(serverName);
									if (dataServer != null)
									{
										Table t = (Table)dataServer.getTable(tableName);
										if (t != null)
										{
											Column c = t.getColumn(columnName);
											if (c != null)
											{
												// If the server, table or column is not found, newId
												// stays -1 and the entry is silently dropped below.
												newId = c.getColumnInfo().getID();
											}
										}
									}
								}
								else
								{
									throw new RepositoryException(STRINGS[25]);
								}
							}
							else
							{
								// solution.element.uuid
								UUID elem_uuid = null;
								// A clean import maps the exported UUID through
								// cleanImportUUIDMap, while other imports parse it directly. A
								// missing mapping gives -100, which is also dropped.
								if (ii.cleanImport)
								{
									elem_uuid = (UUID)ii.cleanImportUUIDMap.get(groupElementInfo.elementUuid);
								}
								else
								{
									elem_uuid = UUID.fromString(groupElementInfo.elementUuid);
								}

								if (elem_uuid == null)
								{
									newId = -100;
								}
								else
								{
									newId = repository2.getElementIdForUUID(elem_uuid);
								}
							}
							// Only ids above 0 produce a row. Each row gets its own id from the
							// sequence of the repository column.
							if (newId > 0)
							{
								int nextId = ((Number)repository2.getSequenceManager().getNextSequence(sqlMaxCols, true)).intValue();
								stmt = connection.prepareStatement(STRINGS[26]);
								stmt.setInt(1, nextId);
								stmt.setInt(2, groupId);
								stmt.setInt(3, newId);
								// A negative access value means unset and is stored as SQL NULL,
								// in both access columns.
								if (groupElementInfo.elementAccess >= 0)
								{
									stmt.setInt(4, groupElementInfo.elementAccess);
								}
								else
								{
									stmt.setNull(4, Types.INTEGER);
								}
								if (groupElementInfo.columnInfoAccess >= 0)
								{
									stmt.setInt(5, groupElementInfo.columnInfoAccess);
								}
								else
								{
									stmt.setNull(5, Types.INTEGER);
								}
								stmt.setInt(6, rootObjectId);
								stmt.executeUpdate();
								stmt.close();
								stmt = null;
							}
						}
					}//end if replace group
				}
				// Reported once per group, including skipped ones.
				importContext.notifyWorkDone(-1);
			}
		}
		catch (SQLException e)
		{
			throw new RepositoryException(e);
		}
		finally
		{
			Utils.closeResultSet(rs);
			Utils.closeStatement(stmt);
		}
	}

	/**
	 * Creates imported users through SecurityAccessServer and adds them to their groups, following
	 * the user import policy.
	 */
	@Override
	public void importUserInfo(Set<UserInfo> userInfoSet)
	{
		// Any Throwable is caught, reported to the channel and logged. A failure stops the
		// remaining users without propagating to the caller.
		try
		{
			if (userInfoSet == null) return;

			if (dataServer != null && serverName != null)
			{
				// ascertain whether we need to create the users
				int result = importContext.askUserImportPolicy();
				// Policy 0 imports no users and only informs the channel.
				if (result == 0)
				{
					importContext.info(STRINGS[14], 1);
				}
				else
				{
					// Should we add users to the administrator group?
					boolean addUsersToAdministratorGroup = importContext.getAddUsersToAdministratorGroup();

					// list of groups and their appropriate ids
					Map <String, Integer> idsOfGroup = new HashMap <String, Integer>();

					SecurityAccessServer securityAccess = new SecurityAccessServer(dataServer);
					for (UserInfo userInfo : userInfoSet)
					{
						int user_id = securityAccess.getUserIdByUserName(serverName, userInfo.name);

						// replace an existing user when the policy asks for it
						if (user_id != -1 && (result == 2))
						{
							securityAccess.deleteUser(serverName, user_id);
							user_id = -1;
						}

						// create the user if it does not exist.
						if (user_id == -1 && -1 == (user_id = securityAccess.createUser(serverName, userInfo.name, userInfo.password, userInfo.uid)))
						{
							importContext.info(STRINGS[16] + userInfo.name + STRINGS[10], 3);
							continue;
						}

						// add the user to the specified groups
						for (String groupName : userInfo.groupSet)
						{
							Integer groupId = idsOfGroup.get(groupName);
							if (groupId == null)
							{
								// The boxed id is compared with -1 by unboxing. A missing group is
								// reported and only that group is skipped for the user.
								if (-1 == (groupId = Integer.valueOf(securityAccess.getGroupId(serverName, groupName))))
								{
									importContext.info(STRINGS[7] + groupName + STRINGS[12] + userInfo.name + STRINGS[8], 3);
									continue;
								}
								idsOfGroup.put(groupName, groupId);
							}
							// Membership in the group named by this entry is added only when the
							// channel allows adding users to it; otherwise it is only reported.
							if (STRINGS[15].equals(groupName) && !addUsersToAdministratorGroup)
							{
								importContext.info(STRINGS[11] + userInfo.name + STRINGS[13] + STRINGS[15] + STRINGS[10], 1);
							}
							else
							{ // import allowed add user to group
								securityAccess.addUserToGroup(serverName, user_id, groupId);
							}
						}

						importContext.notifyWorkDone(-1);
					}
				}
			}
			else
			{
				importContext.info(STRINGS[9], 2);
			}
		}
		catch (Throwable e)
		{
			importContext.info(STRINGS[6] + e, 3);
			logger.error("", e); //$NON-NLS-1$
		}

	}

	/**
	 * Loads a deleted object by element id through the repository and rethrows SQL failures as
	 * RepositoryException.
	 */
	@Override
	public IPersist loadDeletedObjectByElementId(IRootObject o, int id, ISupportChilds p) throws RepositoryException, IllegalAccessException, IntrospectionException,
		InvocationTargetException
	{
		try
		{
			return repository2.loadDeletedObject(o, id, p);
		}
		catch (SQLException e)
		{
			throw new RepositoryException(e);
		}
	}

	/**
	 * Points each type 10 root's active release at its latest release when the two differ. Roots
	 * of other types and a null array are left untouched.
	 */
	@Override
	public void setStyleActiveRelease(IRootObject[] roots) throws RepositoryException
	{
		if (roots == null) return;
		for (IRootObject root : roots)
		{
			if (root.getTypeID() == 10)
			{
				RootObjectMetaData rootObjectMeta = root.getRootObjectMetaData();
				if (rootObjectMeta.getActiveRelease() != rootObjectMeta.getLatestRelease())
				{
					repository2.setRootObjectActiveRelease(rootObjectMeta.getRootObjectId(), rootObjectMeta.getLatestRelease());
				}
			}
		}
	}

	/**
	 * Resyncs column sequences of every used server and of servers whose data model is cloned from
	 * one. Each server and table fails on its own without stopping the others.
	 */
	private void syncServerSequences(SortedSet<String> usedServers)
	{
		// Now sync all dataserver sequence tables.
		ServerConfig[] serverConfigs = ((ApplicationServer)ApplicationServerRegistry.get()).getServerManager().getServerConfigs();
		// A single pass over the configs: if C clones B and B clones A, C is added only when B was
		// already added before C's config is visited.
		for (ServerConfig sc : serverConfigs)
		{
			String cloneFrom = sc.getDataModelCloneFrom();
			if (cloneFrom != null)
			{
				if (usedServers.contains(cloneFrom) && !usedServers.contains(sc.getServerName())) usedServers.add(sc.getServerName());
			}
		}

		for (String element : usedServers)
		{
			String serverName = element;
			IServer server = ((ApplicationServer)ApplicationServerRegistry.get()).getServerManager().getServer(serverName);
			try
			{
				// Unknown servers and servers whose resolved name differs from the requested one
				// are reported and skipped.
				if (server == null)
				{
					importContext.info(STRINGS[47] + serverName + '\'', 2);
					continue;
				}
				else if (!serverName.equals(server.getName()))
				{
					importContext.info(STRINGS[39] + serverName + STRINGS[41] + server.getName() + STRINGS[37], 1);
					continue;
				}
			}
			catch (RemoteException e)
			{
				Debug.error(STRINGS[43] + serverName + STRINGS[10], e);
			}

			importContext.info(STRINGS[46] + serverName + STRINGS[40], 1);
			List<String> tableList = null;
			try
			{
				tableList = server.getTableAndViewNames(true);
			}
			catch (Exception e)
			{
				importContext.info(STRINGS[35] + serverName + STRINGS[42] + e.getMessage(), 3);
				Debug.error(STRINGS[35] + serverName + STRINGS[10], e);
			}

			// If listing the tables failed, the server is skipped after the report and no
			// completion message is sent for it.
			if (tableList != null)
			{
				for (String name : tableList)
				{
					try
					{
						Table t = (Table)server.getTable(name);
						if (t != null)
						{
							((DatabaseServer)server).syncColumnSequencesWithDB(t);

							importContext.info(STRINGS[44] + name + STRINGS[36], 1);
						}
					}
					catch (Exception e)
					{
						importContext.info(STRINGS[45] + name + STRINGS[42] + e.getMessage(), 3);
						Debug.error(STRINGS[45] + name + STRINGS[10], e);
					}
				}
				importContext.info(STRINGS[38], 1);
			}
		}
	}

	/**
	 * Checks every non-skipped root and throws a single RepositoryException with all collected
	 * messages, so one bad element does not hide the others.
	 */
	@Override
	public void checkMovedObjects(ImportInfo ii) throws RepositoryException, SQLException
	{
		StringBuffer buffer = new StringBuffer();
		for (RootObjectImportInfo roi : ii.rootObjectInfoSet)
		{
			if (!roi.skip)
			{
				checkMovedElements(roi.id, roi.info.elementInfo, buffer);
			}
		}

		if (buffer.length() > 0)
		{
			throw new RepositoryException(buffer.toString());
		}
	}

	/**
	 * Walks the element tree depth first. Wherever an element's UUID resolves to a positive
	 * element id that differs from rootId, it calls updateElementId with both ids.
	 */
	private void checkMovedElements(int rootId, RootObjectInfo.RootElementInfo roi, StringBuffer buffer) throws RepositoryException, SQLException
	{
		UUID uuid = UUID.fromString(roi.uuid);
		int dbElementIf = repository2.getElementIdForUUID(uuid);
		if (dbElementIf > 0 && dbElementIf != rootId)
		{
			// update element id
			try
			{
				repository2.updateElementId(rootId, dbElementIf);
			}
			catch (RepositoryException e)
			{
				buffer.append(e.getMessage() + STRINGS[5]);
			}
		}
		Iterator<RootObjectInfo.RootElementInfo> it = roi.children.iterator();
		while (it.hasNext())
		{
			checkMovedElements(rootId, it.next(), buffer);
		}
	}

	/**
	 * Sets metadata flags on an imported table: an explicit flag is applied directly, and a null
	 * flag means inferring it from the solutions' metadata definitions.
	 */
	@Override
	protected void onTableMetadata(ImportInfo importInfo, Table table, Boolean metaData)
	{
		if (metaData != null)
		{
			// True marks only the first row ident column's column info, and only if that column
			// and its info exist. False clears the flag on every column that has column info.
			if (metaData.booleanValue())
			{
				if (table.getRowIdentColumns().size() > 0 && table.getRowIdentColumns().get(0).getColumnInfo() != null)
				{
					table.getRowIdentColumns().get(0).getColumnInfo().setContainsMetaData(1);
				}
			}
			else
			{
				for (Column column : table.getColumns())
				{
					if (column.getColumnInfo() != null) column.getColumnInfo().setContainsMetaData(null);
				}
			}
			return;
		}

		// Inference applies only to tables not yet marked and allowed to be marked by
		// MetaDataUtils.
		if (!table.isMarkedAsMetaData())
		{
			if (MetaDataUtils.canBeMarkedAsMetaData(table))
			{
				// this table is not marked as metadata, but can be
				// check if metadata is defined for this table on some solution
				if (importInfo.metadataMap != null)
				{
					// check all metadata defs
moduleloop:			for (Map.Entry<String, Set<MetadataDef>> moduleMetaData : importInfo.metadataMap.entrySet())
					{
						// check if this metadata has been done on the table
						String moduleName = moduleMetaData.getKey();
						// check if there was some substitution here
						Map<String, String> moduleNameSubstitutionMap = importInfo.substitutionMap.get(8);
						if (moduleNameSubstitutionMap != null && moduleNameSubstitutionMap.containsKey(moduleName))
						{
							moduleName = moduleNameSubstitutionMap.get(moduleName);
						}
						if (table.getServerName().equals(moduleName) && moduleMetaData.getValue().size() > 0)
						{
							// this metadata has been created for a table on the same server as this table
							// we can assume it was for this table if server has the same name and if the table name is the same
							// for the first defined metadatadef for that server.

							String[] dbServerTable = DataSourceUtils.getDBServernameTablename(moduleMetaData.getValue().iterator().next().dataSource);
							if (dbServerTable != null && dbServerTable.length == 2)
							{
								String tableDataSource = DataSourceUtils.createDBTableDataSource(moduleName, dbServerTable[1]);
								if (table.getDataSource().equals(tableDataSource))
								{
									// On a match the table is marked. The code then either breaks
									// out of the loop after flagging the first row ident column,
									// or returns when that column or its info is missing; both end
									// the search.
									table.setMarkedAsMetaData(true);
									if (table.getRowIdentColumns().size() > 0 && table.getRowIdentColumns().get(0).getColumnInfo() != null)
									{
										table.getRowIdentColumns().get(0).getColumnInfo().setContainsMetaData(1);
										break moduleloop;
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
}

/*
 * Writes an imported repository export into the server repository through one shared transaction
 * connection, and asks the user channel how to settle name clashes, existing groups, users and
 * styles. startImport must run first because it opens the connection that executePreImport, the
 * import* methods, storeBlob and the hook steps all write through. importingDone then commits the
 * work and closes the connection, and importingFailed instead rolls it back and closes it.
 * Solutions flagged as pre- or post-import hooks are stored in their own transactions and run on
 * separate threads. When the user asks for it, the column sequences of the servers the imported
 * objects use are synced with the database.
 */
package com.pritalia.j2db.server.schema;

import com.pritalia.j2db.ISessionClient;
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
import com.pritalia.j2db.server.connection.ConnectionFactory2;
import com.pritalia.j2db.server.connection.DatabaseServer;
import com.pritalia.j2db.server.connection.RepositoryUtils;
import com.pritalia.j2db.server.connection.TransactionHandler;
import com.pritalia.j2db.server.dataprocessing.SecurityDataServer;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IBatchManager;
import com.pritalia.j2db.server.shared.IUnresolvedUUIDResolver;
import com.pritalia.j2db.util.DataSourceUtils;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.UUID;
import com.pritalia.j2db.util.Utils;
import com.pritalia.j2db.util.xmlxport.GroupInfo;
import com.pritalia.j2db.util.xmlxport.GroupInfo.GroupElementInfo;
import com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel;
import com.pritalia.j2db.util.xmlxport.ImportInfo;
import com.pritalia.j2db.util.xmlxport.ImportTransactable;
import com.pritalia.j2db.util.xmlxport.MetadataDef;
import com.pritalia.j2db.util.xmlxport.RootObjectImportInfo;
import com.pritalia.j2db.util.xmlxport.RootObjectInfo.RootElementInfo;
import com.pritalia.j2db.util.xmlxport.UserInfo;
import com.pritalia.j2db.util.xmlxport.VersionInfo;

import java.beans.IntrospectionException;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;

public class ServerImporter extends DatabaseImportHandler
{
	/**
	 * Typed reference to the same factory handed to the superclass, used for id sequences, root
	 * object metadata and repository writes.
	 */
	private final ConnectionFactory2 connectionFactory;
	/**
	 * Shared by every step of one import: created in startImport, committed and restarted between
	 * phases, and closed in importingDone or importingFailed.
	 */
	protected TransactionConnection transactionConnection;
	protected IBatchManager batchManager;

	// XOR-encoded texts, decoded once at class load
	private static final String[] STRINGS;

	/**
	 * Runs once when the class loads, so every STRINGS entry is ready before any instance method
	 * builds a message or SQL text from it.
	 */
	static
	{
		String[] encoded = new String[] { //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "" };
		// The result array has the same length as the input array, so every STRINGS index used
		// below must stay inside the input array's bounds.
		String[] strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			strings[i] = decode(encoded[i]);
		}
		STRINGS = strings;
	}

	/**
	 * XORs each character with one of five fixed keys picked by the character's index modulo 5, so
	 * the key sequence repeats every five characters; the result is interned.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 38;
					break;
				case 1 :
					key = 118;
					break;
				case 2 :
					key = 77;
					break;
				case 3 :
					key = 113;
					break;
				default :
					key = 19;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * The factory goes both to the superclass and to the local field; the batch manager is only
	 * stored.
	 */
	public ServerImporter(VersionInfo versionInfo, ConnectionFactory2 connectionFactory, IDataServer dataServer, String serverName,
		IXMLImportUserChannel userChannel, IBatchManager batchManager)
	{
		super(versionInfo, dataServer, serverName, userChannel, connectionFactory);
		this.connectionFactory = connectionFactory;
		this.batchManager = batchManager;
	}

	@Override
	public void startImport(ImportTransactable transactable) throws RepositoryException
	{
		connectionFactory.getRootObjectMetaDatas();
		connectionFactory.getActiveRootObjects(10);
		try
		{
			// SQL failures while opening or starting the transaction are rethrown as
			// RepositoryException, so callers only handle repository errors.
			transactionConnection = connectionFactory.createTransactionConnection();
			transactionConnection.startTransaction();
		}
		catch (SQLException e)
		{
			throw new RepositoryException(e);
		}
		// Every startTransaction in this class is followed by setTransactable, so each new
		// transaction gets the transactable attached again; keep that pairing when adding
		// transaction boundaries.
		transactionConnection.setTransactable(transactable);
	}

	@Override
	public void executePreImport(ImportInfo importInfo, IRootObject[] importedRootObjects, ImportTransactable transactable) throws RepositoryException
	{
		super.executePreImport(importInfo, importedRootObjects, transactable);
		// A null array skips hook handling, but the superclass call above still runs.
		if (importedRootObjects == null) return;
		try
		{
			boolean transactionStarted = false;
			// The TreeMap orders hooks by solution name, so for example hooks named "b" and "a"
			// run as "a" then "b"; two hooks with the same name are both stored, but only the
			// later one stays in the map and runs.
			SortedMap preImportHooksMap = new TreeMap(); // SortedMap<String,Solution>; solution name to solution
			for (IRootObject importedRootObject : importedRootObjects)
			{
				if (importedRootObject instanceof Solution)
				{
					if (SolutionMetaData.isPreImportHook(importedRootObject))
					{
						// The first hook found commits whatever the connection holds and opens a
						// fresh transaction, so the hook solutions are stored apart from earlier
						// work.
						if (!transactionStarted)
						{
							transactionConnection.commit();
							transactionConnection.startTransaction();
							transactionConnection.setTransactable(transactable);
							transactionStarted = true;
						}
						applyRootObject(importInfo, importedRootObject);
						preImportHooksMap.put(importedRootObject.getName(), (Solution)importedRootObject);
					}
				}
			}
			// Hook solutions are committed before any hook thread starts.
			if (preImportHooksMap.size() > 0) transactionConnection.commit();
			for (Iterator it = preImportHooksMap.values().iterator(); it.hasNext();)
			{
				// Passing true makes a failing pre-import hook abort the import with a
				// RepositoryException.
				runSolutionHook((Solution)it.next(), STRINGS[47], true);
			}
			// A new transaction is opened only when hooks ran; with no hooks, the transaction from
			// startImport stays open.
			if (preImportHooksMap.size() > 0)
			{
				transactionConnection.startTransaction();
				transactionConnection.setTransactable(transactable);
			}
		}
		catch (SQLException e)
		{
			log.error("", e);
			throw new RepositoryException(e);
		}

	}

	@Override
	public void importingDone(ImportInfo info, IRootObject[] importedRootObjects, ImportTransactable transactable) throws RepositoryException
	{
		boolean committed = false;
		try
		{
			// With a null array or an already closed connection, nothing is applied and committed
			// stays false, so the finally block still rolls back and closes.
			if (importedRootObjects != null && !transactionConnection.isClosed())
			{
				for (IRootObject element : importedRootObjects)
				{
					// Hook solutions are skipped here: pre-import hooks were stored in
					// executePreImport, and post-import hooks are stored below in their own
					// transaction.
					if (!SolutionMetaData.isPreImportHook(element) && !SolutionMetaData.isPostImportHook(element))
					{
						applyRootObject(info, element);
					}
				}
				// Relation names are corrected only for exports whose xmlVersion is 12 or lower.
				if (getVersionInfo().xmlVersion <= 12) RepositoryUtils.makeRelationNamesCorrect(transactionConnection);
				transactionConnection.commit();
				transactionConnection.startTransaction();
				transactionConnection.setTransactable(transactable);
				// Sequences are synced only when the user answers 2. Server names are collected by
				// visiting every imported root object, including hook solutions.
				if (userChannel.askUpdateSequences() == 2)
				{
					HashSet usedServernames = new HashSet();
					for (IRootObject importedRootObject : importedRootObjects)
					{
						importedRootObject.acceptVisitor(new ServerNameCollector(this, usedServernames));
					}
					SortedSet usedServers = DataSourceUtils.getServerNames(usedServernames);
					syncServers(usedServers);
				}
				SortedMap postImportHooksMap = new TreeMap(); // SortedMap<String,Solution>; solution name to solution

				boolean transactionStarted = false;
				for (IRootObject importedRootObject : importedRootObjects)
				{
					if (importedRootObject instanceof Solution)
					{
						if (SolutionMetaData.isPostImportHook(importedRootObject))
						{
							if (!transactionStarted)
							{
								transactionConnection.commit();
								transactionConnection.startTransaction();
								transactionConnection.setTransactable(transactable);
								transactionStarted = true;
							}
							applyRootObject(info, importedRootObject);
							postImportHooksMap.put(importedRootObject.getName(), (Solution)importedRootObject);
						}
					}
				}
				// This commit is unconditional, so it also ends the transaction opened after the
				// main commit when there are no post-import hooks.
				transactionConnection.commit();
				committed = true;

				// Post-import hooks run only after everything is committed. rethrowExc is false,
				// so a failing hook is reported and logged, but the import is not undone.
				for (Iterator it = postImportHooksMap.values().iterator(); it.hasNext();)
				{
					runSolutionHook((Solution)it.next(), STRINGS[0], false);
				}
			}
		}
		catch (SQLException e)
		{
			throw new RepositoryException(e);
		}
		finally
		{
			// Rollback happens on any path that did not reach the final commit, including
			// exceptions thrown by applyRootObject; the connection is closed in every case.
			if (!committed)
			{
				Utils.rollback(transactionConnection);
			}
			Utils.closeConnection(transactionConnection);
		}
	}

	@Override
	public void importingFailed(ImportInfo info, ImportTransactable transactable, Exception e)
	{
		try
		{
			// The connection is closed even if the rollback throws.
			Utils.rollback(transactionConnection);
		}
		finally
		{
			Utils.closeConnection(transactionConnection);
		}

		// Each root object that was created or loaded also has its change handler rolled back,
		// including skipped entries that have a rootObject. Failures there are only logged, so
		// cleanup continues for the remaining entries.
		Iterator it = info.rootObjectInfoSet.iterator();
		while (it.hasNext())
		{
			RootObjectImportInfo roii = (RootObjectImportInfo)it.next();
			if (roii.rootObject != null)
			{
				RepositoryException re = ((TransactionHandler)roii.rootObject.getChangeHandler()).rollbackOn((Exception)null);
				if (re != null) log.error("", re);
			}
		}
	}

	/**
	 * The import's UUID resolver is set on the factory only for the updateRootObject call and then
	 * set back to null. The change handler is applied afterwards, with the root object's own
	 * metadata.
	 */
	private void applyRootObject(ImportInfo importInfo, IRootObject rootObject) throws RepositoryException
	{
		connectionFactory.setUuidResolver(importInfo.uuidResolver);
		connectionFactory.updateRootObject(rootObject);
		connectionFactory.setUuidResolver((IUnresolvedUUIDResolver)null);
		connectionFactory.applyChangeHandler((TransactionHandler)rootObject.getChangeHandler(), rootObject.getRootObjectMetaData());
	}

	/**
	 * The hook runs on its own thread, and join blocks the import until the thread ends. The
	 * runner passes back the session client it created and any exception through the two
	 * one-element arrays. The session client is shut down before that exception is rethrown.
	 * InterruptedException from join lands in the same catch.
	 */
	protected void runSolutionHook(final Solution solutionProject, String type, boolean rethrowExc) throws RepositoryException
	{
		try
		{
			final Exception[] excArray = new Exception[1];
			final ISessionClient[] sessionClientRArray = new ISessionClient[1];
			Thread hookThread = new Thread(new SolutionHookRunner(this, sessionClientRArray, solutionProject, excArray), type + STRINGS[6] +
				solutionProject.getName());
			hookThread.start();
			hookThread.join();
			if (sessionClientRArray[0] != null) sessionClientRArray[0].shutDown(true);
			if (excArray[0] != null)
			{
				// Rethrowing here sends the hook's exception to the catch below, so it is reported
				// like any other failure.
				throw excArray[0];
			}
		}
		catch (Exception e)
		{
			Debug.error(STRINGS[2] + type + STRINGS[3] + solutionProject.getName() + STRINGS[7], e);
			userChannel.info(STRINGS[4] + type + STRINGS[3] + solutionProject.getName() + STRINGS[5] + e.getMessage(), 3);
			// When rethrowExc is false, the exception stops here after being logged and reported
			// to the user at level 3.
			if (rethrowExc)
			{
				throw new RepositoryException(STRINGS[1]);
			}
		}
	}

	@Override
	public int getObjectId(boolean rootObject, String elementUUIDString) throws RepositoryException
	{
		// Root objects always get a fresh id from sequence 13, whatever id the superclass would
		// give.
		if (rootObject)
		{
			// return the next available id
			return (int)connectionFactory.nextId(13);
		}

		int id = super.getObjectId(rootObject, elementUUIDString);
		// -100 is the superclass's marker for an unresolved UUID; such elements also draw a fresh
		// id from the same sequence.
		if (id == -100)
		{
			// unresolved uuid, use a new id
			id = (int)connectionFactory.nextId(13);
		}
		return id;
	}

	@Override
	public void getRootObjectNameForImport(ImportInfo importInfo, RootObjectImportInfo roii) throws RepositoryException
	{
		int newRootObjectId = roii.id;
		String newRootObjectName = roii.info.name;
		int typeID = roii.info.elementInfo.typeId;
		String readableTypeName = RepositoryHelper.getObjectTypeName(typeID);

		// Only in a non-clean import can an existing root object with the same id already exist
		// and need its name checked.
		if (!importInfo.cleanImport)
		{
			RootObjectMetaData rootMetaData = connectionFactory.getRootObjectMetaData(newRootObjectId);
			if (rootMetaData != null)
			{
				// object does exist, check name and import policy
				String existingName = rootMetaData.getName();
				// Same id but a different name. A protected import of type 43 fails outright;
				// otherwise the user is asked. Answer 2 keeps the local name, answer 1 aborts with
				// error 403, and any other answer logs and aborts with error 310.
				if (!existingName.equals(newRootObjectName))
				{
					if (importInfo.isProtected && typeID == 43)
					{
						// protected root object may not be renamed
						throw new RepositoryException(STRINGS[44] + readableTypeName + STRINGS[40] + newRootObjectName + STRINGS[39] + existingName +
							STRINGS[46] + readableTypeName + STRINGS[45]);
					}

					int answer = userChannel.askImportRootObjectAsLocalName(newRootObjectName, existingName, typeID);
					switch (answer)
					{
						case 2 : // use local name
							newRootObjectName = existingName;
							break;
						case 1 :
							throw new RepositoryException(403);
						default :
							log.error(STRINGS[27] + answer);
							throw new RepositoryException(310);
					}
				}
			}
		}

		// Checks whether the chosen name is already taken by a root object of the same type,
		// whatever its id.
		RootObjectMetaData rootMetaData = connectionFactory.getRootObjectMetaData(newRootObjectName, typeID);

		// In a clean import, only the main root object of type 43 can be renamed at this point,
		// and only when its name is free, the user answers 4 and a non-null name is supplied. The
		// new name is then looked up again.
		if (rootMetaData == null && importInfo.cleanImport && typeID == 43 && importInfo.main.equals(roii) &&
			userChannel.askRenameRootObjectAction(newRootObjectName, typeID) == 4 && userChannel.getNewName() != null)
		{
			// in a clean import, allow the user to rename the main root object
			newRootObjectName = userChannel.getNewName();
			rootMetaData = connectionFactory.getRootObjectMetaData(newRootObjectName, typeID);
		}

		// A different object holds this name. A protected import of type 43 fails; otherwise the
		// user is asked again until the clash is settled.
		if (rootMetaData != null && rootMetaData.getRootObjectId() != newRootObjectId)
		{
			// another object exists under this name
			if (importInfo.isProtected && typeID == 43)
			{
				// protected root object may not be renamed
				throw new RepositoryException(STRINGS[41] + readableTypeName + STRINGS[37] + newRootObjectName + STRINGS[43] + readableTypeName +
					STRINGS[45]);
			}

			// The loop ends when the name is free, belongs to this same id, or the entry is marked
			// skipped. Answer 4 tries the name from getNewName, answer 6 skips, answer 3 deletes
			// the existing style, answer 1 aborts with error 403, and any other answer aborts with
			// error 310. If getNewName returns the same taken name, the user is asked again.
			while (rootMetaData != null && rootMetaData.getRootObjectId() != newRootObjectId && !roii.skip)
			{
				int answer = userChannel.askRenameRootObjectAction(newRootObjectName, typeID);
				switch (answer)
				{
					case 4 :
						newRootObjectName = userChannel.getNewName();
						break;

					case 6 :
						roii.skip = true;
						break;

					case 3 :
						// only styles can be deleted
						if (typeID != 10)
						{
							log.error(STRINGS[27] + answer);
							throw new RepositoryException(310);
						}
						// Deleting the existing style frees the name, so rootMetaData is cleared
						// and the loop ends without another lookup.
						connectionFactory.deleteStringResource(newRootObjectName, typeID);
						rootMetaData = null;
						break;

					case 1 :
						throw new RepositoryException(403);

					default :
						log.error(STRINGS[27] + answer);
						throw new RepositoryException(310);
				}

				// After a rename or skip, rootMetaData is still set, so the new name is looked up
				// again; a skip then ends the loop through roii.skip.
				if (rootMetaData != null)
				{
					// check again for conflict on new name
					rootMetaData = connectionFactory.getRootObjectMetaData(newRootObjectName, typeID);
				}
			}
		}

		// style exists ?
		if (rootMetaData != null && rootMetaData.getRootObjectId() == newRootObjectId && 10 == typeID)
		{
			// The style already exists under this same id. Answers 1 and 6 mark it skipped; any
			// other answer keeps it for import.
			int answer = userChannel.askStyleAlreadyExistsAction(newRootObjectName);
			switch (answer)
			{
				case 1 :
				case 6 :
					roii.skip = true;
					break;
				default :
					break;
			}
		}
		// The final name is recorded as a substitution for the imported name, even when the entry
		// is skipped.
		addSubstitutionName(importInfo, newRootObjectName, roii, typeID);
		log.trace(STRINGS[42] + readableTypeName + STRINGS[36] + newRootObjectName + STRINGS[38]);
	}

	@Override
	protected void storeBlob(byte[] blob, String binaryId, ImportInfo importInfo) throws RepositoryException
	{
		// The blob is saved inside the import's transaction, so a rollback also undoes it. The
		// returned id is stored in blobIdMap under the export's binary id.
		int blobId = connectionFactory.saveBlob(blob, false, transactionConnection);
		importInfo.blobIdMap.put(binaryId, new Integer(blobId));
	}

	@Override
	public String getPropertyValue(String id)
	{
		// Every property id yields the same value, the string form of -100.
		return String.valueOf(-100);
	}

	@Override
	public IRootObject importRootObject(RootObjectImportInfo roii) throws IllegalAccessException, IntrospectionException, InvocationTargetException,
		RepositoryException
	{
		int typeID = roii.info.elementInfo.typeId;
		String readableTypeName = RepositoryHelper.getObjectTypeName(typeID);

		// inform user
		userChannel.info(STRINGS[49] + readableTypeName + '.', 0);
		// With no metadata for this id, a new root object is created in the transaction with the
		// imported name, type, id and UUID. An existing one is loaded instead, and the user is
		// asked for the import policy; answer 1 aborts with error 403.
		if (connectionFactory.getRootObjectMetaData(roii.id) == null)
		{
			try
			{
				roii.rootObject = connectionFactory.createRootObject(transactionConnection, false, roii.name, typeID, roii.id, roii.uuid);
			}
			catch (SQLException e)
			{
				throw new RepositoryException(e);
			}
			log.trace(STRINGS[52] + readableTypeName + STRINGS[51]);
		}
		else
		{
			roii.rootObject = connectionFactory.loadRootObject(transactionConnection, false, roii.id);
			log.trace(STRINGS[48] + readableTypeName + STRINGS[51]);

			if (userChannel.askForImportPolicy(roii.name, typeID, roii.revisionInfo != null) == 1)
			{
				log.trace(STRINGS[50]);
				throw new RepositoryException(403);
			}
		}

		// roii.rootObject is also the object whose change handler importingFailed rolls back.
		return roii.rootObject;
	}

	@Override
	public void importRevisionInfo(ImportInfo importInfo) throws RepositoryException
	{
		userChannel.info(STRINGS[20], 0);

		// Revisions recorded for this server's own repository are skipped, so only revisions from
		// other repositories are written.
		String serverRepositoryUUID = connectionFactory.getRepositoryUUID().toString();
		for (RootObjectImportInfo roii : importInfo.rootObjectInfoSet)
		{
			if (roii.skip || roii.revisionInfo == null) continue;

			Iterator it = roii.revisionInfo.serverRevisions.entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry entry = (Map.Entry)it.next();
				String repositoryUUID = (String)entry.getKey();
				Map elementMap = (Map)entry.getValue();
				if (serverRepositoryUUID.equals(repositoryUUID))
				{
					continue;
				}

				// now for each element for that repository, update revision
				int round = 0;
				Iterator elementIterator = elementMap.entrySet().iterator();
				while (elementIterator.hasNext())
				{
					// update the database
					Map.Entry elementEntry = (Map.Entry)elementIterator.next();
					String elementId = (String)elementEntry.getKey();
					int revision = ((Integer)elementEntry.getValue()).intValue();

					// see if it exists
					PreparedStatement selectStatement = null;
					ResultSet selectResultSet = null;
					try
					{
						// Checks by repository UUID and element id whether a revision row exists,
						// to choose between insert and update below.
						selectStatement = transactionConnection.prepareStatement(STRINGS[22]);
						selectStatement.setString(1, repositoryUUID);
						selectStatement.setString(2, elementId);
						selectResultSet = selectStatement.executeQuery();
						boolean exists = selectResultSet.next();
						selectResultSet.close();
						selectResultSet = null;
						selectStatement.close();
						selectStatement = null;

						int rows = 0;
						// The insert takes repository UUID, element id, revision and root object
						// id. The update takes revision and root object id first, then the
						// repository UUID and element id as the key.
						if (!exists)
						{
							selectStatement = transactionConnection.prepareStatement(STRINGS[18]);
							selectStatement.setString(1, repositoryUUID);
							selectStatement.setString(2, elementId);
							selectStatement.setInt(3, revision);
							selectStatement.setInt(4, roii.id);
							rows = selectStatement.executeUpdate();
							selectStatement.close();
							selectStatement = null;
						}
						else
						{
							selectStatement = transactionConnection.prepareStatement(STRINGS[21]);
							selectStatement.setInt(1, revision);
							selectStatement.setInt(2, roii.id);
							selectStatement.setString(3, repositoryUUID);
							selectStatement.setString(4, elementId);
							rows = selectStatement.executeUpdate();
						}

						// Exactly one row must be affected; zero or several rows abort the import.
						if (rows != 1)
						{
							throw new RepositoryException(STRINGS[19]);
						}
					}
					catch (SQLException e)
					{
						throw new RepositoryException(e);
					}
					finally
					{
						// Statements closed inline are set to null, so this only closes what an
						// exception or the update branch left open.
						Utils.closeResultSet(selectResultSet);
						Utils.closeStatement(selectStatement);
					}

					// inform the user
					if (++round == 256)
					{
						round = 0;
						// notify user about work done
						userChannel.notifyWorkDone(-1.0F);
					}
				}
			}
		}
	}

	@Override
	public void importSecurityInfo(ImportInfo importInfo, RootObjectImportInfo roii) throws RepositoryException
	{
		if (roii.securityInfoSet == null) return;
		PreparedStatement selectStatement = null;
		ResultSet selectResultSet = null;
		try
		{
			for (Iterator it = roii.securityInfoSet.iterator(); it.hasNext();)
			{
				GroupInfo groupInfo = (GroupInfo)it.next();
				boolean importGroup = true;

				// -1 means no group with this name exists; a found id replaces it.
				int existingGroupId = -1;

				// find group id by group name
				if (importGroup)
				{
					selectStatement = transactionConnection.prepareStatement(STRINGS[23]);
					selectStatement.setString(1, groupInfo.name);
					selectResultSet = selectStatement.executeQuery();
					if (selectResultSet.next())
					{
						existingGroupId = selectResultSet.getInt(1);
					}
					selectResultSet.close();
					selectResultSet = null;
					selectStatement.close();
					selectStatement = null;
				}

				// existing group without elements
				if (importGroup && existingGroupId > 0 && !importInfo.cleanImport && groupInfo.elementInfoSet.size() == 0)
				{
					// check if the rootobject has any elements with rights associated
					selectStatement = transactionConnection.prepareStatement(STRINGS[24]);
					selectStatement.setInt(1, existingGroupId);
					selectStatement.setInt(2, roii.id);
					selectResultSet = selectStatement.executeQuery();
					if (selectResultSet.next())
					{
						importGroup = selectResultSet.getInt(1) != 0;
					}
					selectResultSet.close();
					selectResultSet = null;
					selectStatement.close();
					selectStatement = null;
				}

				if (importGroup)
				{
					boolean overwrite = false;
					// For an existing group, answer 1 keeps the group as it is and writes nothing
					// for it, answer 3 overwrites, and any other answer aborts with error 310.
					if (existingGroupId > 0)
					{
						int answer = userChannel.askGroupAlreadyExistsAction(groupInfo.name);
						switch (answer)
						{
							case 1 :
								break;
							case 3 :
								overwrite = true;
								break;
							default :
								log.error(STRINGS[27] + answer);
								throw new RepositoryException(310);
						}
					}

					// Rows are written for a new group, or for an existing group when the user
					// chose to overwrite. Overwriting adds the root object link and element rows
					// without deleting any existing rows in this method.
					if (existingGroupId < 0 || overwrite)
					{

						// The server named by STRINGS[30] provides the repository tables whose
						// columns drive the sequences for group ids and group element ids.
						DatabaseServer server = (DatabaseServer)connectionFactory.getServer(STRINGS[30]);

						if (existingGroupId < 0)
						{
							// create new group

							// retrieve next id for external group
							Column groupIDColumn = server.getRepositoryTable(STRINGS[29]).getColumn(STRINGS[28]);
							existingGroupId = ((Number)connectionFactory.getSequenceProvider().getNextSequence(groupIDColumn, true)).intValue();

							// create group
							selectStatement = transactionConnection.prepareStatement(STRINGS[32]);
							int cnt = 1;
							selectStatement.setInt(cnt++, existingGroupId);
							selectStatement.setString(cnt++, groupInfo.name);
							selectStatement.setString(cnt++, groupInfo.description);
							selectStatement.executeUpdate();
							selectStatement.close();
							selectStatement = null;
						}

						// link group to rootobject
						int rootObjectId = roii.id;
						// Links the group to the root object by the imported root object id.
						selectStatement = transactionConnection.prepareStatement(STRINGS[31]);
						selectStatement.setInt(1, rootObjectId);
						selectStatement.setInt(2, existingGroupId);
						selectStatement.executeUpdate();
						selectStatement.close();
						selectStatement = null;

						Column id = server.getRepositoryTable(STRINGS[33]).getColumn(STRINGS[34]);
						for (Iterator eit = groupInfo.elementInfoSet.iterator(); eit.hasNext();)
						{
							GroupElementInfo gei = (GroupElementInfo)eit.next();
							int elementId = -1;
							boolean createLink = true;

							UUID uuid = null;
							String elementUuid = gei.elementUuid;
							// A dot after the first character marks a server.table.column
							// reference, and the server part goes through the type 8 substitution
							// map. For example, "srv.orders.amount" gives server "srv" (or its
							// substitute), table "orders" and column "amount". "srv.orders" has no
							// second dot and aborts the import.
							int ix = elementUuid.indexOf('.');
							if (ix > 0)
							{
								// server.table.column reference
								String s_dat = elementUuid.substring(0, ix);
								Map tmpMap = (Map)importInfo.substitutionMap.get(new Integer(8));
								if (tmpMap != null)
								{
									String mapped = (String)tmpMap.get(s_dat);
									if (mapped != null) s_dat = mapped;
								}

								elementUuid = elementUuid.substring(ix + 1);
								ix = elementUuid.indexOf('.');

								if (ix > 0)
								{
									String tableName = elementUuid.substring(0, ix);
									String columnName = elementUuid.substring(ix + 1);
									DatabaseServer s = (DatabaseServer)connectionFactory.getServer(s_dat);
									// A missing server, table or column leaves createLink false,
									// so the entry is skipped silently.
									if (s == null)
									{
										createLink = false;
									}
									else
									{
										Table table = s.getTable(tableName);
										if (table == null)
										{
											createLink = false;
										}
										else
										{
											Column c = table.getColumn(columnName);
											if (c == null)
											{
												createLink = false;
											}
											else
											{
												elementId = c.getColumnInfo().getID();
											}
										}
									}
								}
								else
								{
									throw new RepositoryException(STRINGS[26]);
								}
							}
							else
							{
								// A clean import maps the exported UUID through
								// cleanImportUUIDMap, while other imports parse it directly. A
								// null UUID gets -100, which fails the elementId > 0 test, so no
								// link is written.
								if (importInfo.cleanImport)
								{
									uuid = (UUID)importInfo.cleanImportUUIDMap.get(gei.elementUuid);
								}
								else
								{
									uuid = UUID.fromString(gei.elementUuid);
								}
								if (uuid == null)
								{
									// unknown uuid, no link is created
									elementId = -100;
								}
								else
								{
									elementId = connectionFactory.getElementIdForUUID(uuid);
								}
							}

							// Only positive element ids are linked, each with a new id from the
							// group element sequence.
							if (elementId > 0 && createLink)
							{
								int groupElementId = ((Number)connectionFactory.getSequenceProvider().getNextSequence(id, true)).intValue();
								selectStatement = transactionConnection.prepareStatement(STRINGS[25]);

								int cnt = 1;
								selectStatement.setInt(cnt++, groupElementId);
								selectStatement.setInt(cnt++, existingGroupId);
								selectStatement.setInt(cnt++, elementId);
								// read access
								if (gei.elementAccess >= 0)
								{
									selectStatement.setInt(cnt++, gei.elementAccess);
								}
								else
								{
									// no rights
									selectStatement.setNull(cnt++, java.sql.Types.INTEGER);
								}
								if (gei.columnInfoAccess >= 0)
								{
									selectStatement.setInt(cnt++, gei.columnInfoAccess);
								}
								else
								{
									// no rights
									selectStatement.setNull(cnt++, java.sql.Types.INTEGER);
								}
								selectStatement.setInt(cnt++, rootObjectId);
								selectStatement.executeUpdate();
								selectStatement.close();
								selectStatement = null;
							}
						}
					}
				}

				// inform the user
				userChannel.notifyWorkDone(-1.0F);
			}
		}
		catch (SQLException e)
		{
			throw new RepositoryException(e);
		}
		finally
		{
			Utils.closeResultSet(selectResultSet);
			Utils.closeStatement(selectStatement);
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

			// Without a data server or server name, users cannot be written, so the user gets a
			// level 2 message and nothing is imported.
			if (dataServer == null || serverName == null)
			{
				userChannel.info(STRINGS[10], 2);
				return;
			}

			int importUserInfo = userChannel.askUserImportPolicy();
			// Policy 0 imports no users. Policy 2 deletes each existing user and inserts it again.
			// Any other non-zero value keeps existing users and only adds their group links.
			if (importUserInfo == 0)
			{
				userChannel.info(STRINGS[14], 1);
				return;
			}

			boolean isAdministratorGroupAllowed = userChannel.getAddUsersToAdministratorGroup();

			Map groupMap = new HashMap();
			SecurityDataServer securityDataServer = new SecurityDataServer(dataServer);
			for (Iterator it1 = userInfoSet.iterator(); it1.hasNext();)
			{
				UserInfo userInfo = (UserInfo)it1.next();
				int userId = securityDataServer.getUserIdByUserName(serverName, userInfo.name);
				if (userId != -1 && importUserInfo == 2)
				{
					securityDataServer.deleteUser(serverName, userId);
					userId = -1;
				}

				if (userId == -1)
				{
					userId = securityDataServer.insertUser(serverName, userInfo.name, userInfo.password, userInfo.uid);

					// If the insert returns -1, the user gets a message and the user is skipped,
					// including their group links.
					if (userId == -1)
					{
						userChannel.info(STRINGS[16] + userInfo.name + STRINGS[7], 3);
						continue;
					}
				}

				// now wire the user to the groups
				for (Iterator it2 = userInfo.groupSet.iterator(); it2.hasNext();)
				{
					String groupName = (String)it2.next();
					// groupMap caches group ids across all users. A group that is not found (-1)
					// is never cached, so it is looked up again for each user who names it.
					Integer gid = (Integer)groupMap.get(groupName);
					if (gid == null)
					{
						gid = new Integer(securityDataServer.getGroupId(serverName, groupName));
						if (gid.intValue() == -1)
						{
							userChannel.info(STRINGS[15] + groupName + STRINGS[11] + userInfo.name + STRINGS[9], 3);
							continue;
						}

						groupMap.put(groupName, gid);
					}

					// Membership in the group named by STRINGS[17] is added only if the user
					// channel allows adding users to the administrator group. Its id is still
					// cached above.
					if (STRINGS[17].equals(groupName) && !isAdministratorGroupAllowed)
					{
						userChannel.info(STRINGS[13] + userInfo.name + STRINGS[8] + STRINGS[17] + STRINGS[7], 1);
						continue;
					}

					securityDataServer.addUserToGroup(serverName, userId, gid);
				}

				// notify user about work done
				userChannel.notifyWorkDone(-1.0F);
			}
		}
		catch (Throwable e)
		{
			userChannel.info(STRINGS[12] + e, 3);
			log.error("", e);
		}
	}

	@Override
	public IPersist loadDeletedObjectByElementId(IRootObject rootObject, int elementId, ISupportChilds parent) throws RepositoryException,
		IllegalAccessException, IntrospectionException, java.lang.reflect.InvocationTargetException
	{
		try
		{
			// Only SQLException is rewrapped; the other checked exceptions pass straight through.
			return connectionFactory.loadDeletedObject(rootObject, elementId, parent);
		}
		catch (SQLException e)
		{
			throw new RepositoryException(e);
		}
	}

	@Override
	public void setStyleActiveRelease(IRootObject[] importStyles) throws RepositoryException
	{
		if (importStyles != null)
		{
			for (IRootObject importStyle : importStyles)
			{
				// For each style (type 10) whose active release differs from its latest release,
				// the active release is set to the latest one. A null array is ignored.
				if (importStyle.getTypeID() == 10)
				{
					RootObjectMetaData metaData = importStyle.getRootObjectMetaData();
					if (metaData.getActiveRelease() != metaData.getLatestRelease())
					{
						connectionFactory.setRootObjectActiveRelease(metaData.getRootObjectId(), metaData.getLatestRelease());
					}
				}
			}
		}
	}

	/**
	 * Synchronizes the column sequences of the used servers, and of the servers cloned from them, with the database.
	 * 
	 * @param imported_usedServerNames the imported used server names
	 */
	private void syncServers(SortedSet<String> imported_usedServerNames)
	{
		// add the servers whose data model is cloned from a used server
		ServerConfig[] serverConfigs = ((ApplicationServer)ApplicationServerRegistry.get()).getServerManager().getServerConfigs();
		// The servers are added to the caller's set while the configs are iterated. A server
		// cloned from a clone is included only if its source was added earlier in this loop.
		for (ServerConfig serverConfig : serverConfigs)
		{
			String cloneName = serverConfig.getDataModelCloneFrom();
			if (cloneName != null && imported_usedServerNames.contains(cloneName) && !imported_usedServerNames.contains(serverConfig.getServerName()))
				imported_usedServerNames.add(serverConfig.getServerName());
		}

		for (String serverName : imported_usedServerNames)
		{
			IServer server = ((ApplicationServer)ApplicationServerRegistry.get()).getServerManager().getServer(serverName);
			try
			{
				// Verify if the server which is pointed to is the one we need to sync.
				if (server == null)
				{
					userChannel.info(STRINGS[56] + serverName + '\'', 2);
					continue;
				}
				else if (!serverName.equals(server.getName()))
				{
					userChannel.info(STRINGS[57] + serverName + STRINGS[64] + server.getName() + STRINGS[53], 1);
					continue;
				}
			}
			catch (RemoteException e)
			{
				Debug.error(STRINGS[58] + serverName + STRINGS[7], e);
			}

			userChannel.info(STRINGS[63] + serverName + STRINGS[61], 1);

			List tableNames = null;
			try
			{
				// Retrieve all table names in the current server.
				tableNames = server.getTableAndViewNames(true);
			}
			catch (Exception e)
			{
				userChannel.info(STRINGS[60] + serverName + STRINGS[5] + e.getMessage(), 3);
				Debug.error(STRINGS[60] + serverName + STRINGS[7], e);
			}

			// If listing the tables failed, tableNames stays null, and this server is skipped
			// after the error has been reported.
			if (tableNames != null)
			{
				for (Iterator tableIt = tableNames.iterator(); tableIt.hasNext();)
				{
					String tableName = (String)tableIt.next();
					try
					{
						Table usedTable = (Table)server.getTable(tableName);
						// Only tables will return an object.
						if (usedTable != null)
						{
							((DatabaseServer)server).syncColumnSequencesWithDB(usedTable);

							userChannel.info(STRINGS[55] + tableName + STRINGS[62], 1);
						}
					}
					catch (Exception e)
					{
						// A failing table is reported and logged, and the loop continues with the
						// next table.
						userChannel.info(STRINGS[59] + tableName + STRINGS[5] + e.getMessage(), 3);
						Debug.error(STRINGS[59] + tableName + STRINGS[7], e);
					}
				}
				userChannel.info(STRINGS[54], 1);
			}
		}
	}

	/**
	 * check if objects move : same id, different parent.
	 * by tracing to top for changes
	 */
	@Override
	public void checkMovedObjects(ImportInfo importInfo) throws RepositoryException, SQLException
	{
		// Conflicts from every non-skipped root object are gathered, so all moves are tried before
		// a single exception reports them together.
		StringBuffer conflictingActions = new StringBuffer(); // collected conflict messages
		Iterator it = importInfo.rootObjectInfoSet.iterator();
		while (it.hasNext())
		{
			RootObjectImportInfo roii = (RootObjectImportInfo)it.next();
			if (!roii.skip)
			{
				checkMovedElements(roii.id, roii.info.elementInfo, conflictingActions);
			}
		}

		if (conflictingActions.length() > 0)
		{
			throw new RepositoryException(conflictingActions.toString());
		}
	}

	private void checkMovedElements(int rootId, RootElementInfo info, StringBuffer conflictingActions) throws RepositoryException, SQLException
	{
		// Walks the element tree depth first. Each element whose UUID already exists under a
		// positive id different from rootId triggers moveElement with rootId and that id. A
		// RepositoryException from a move is collected; an SQLException stops the walk at once.
		UUID uuid = UUID.fromString(info.uuid);

		// check moved elements
		int newParentId = connectionFactory.getElementIdForUUID(uuid);
		if (newParentId > 0 && newParentId != rootId)
		{
			// this object is moved
			try
			{
				connectionFactory.moveElement(rootId, newParentId);
			}
			catch (RepositoryException e)
			{
				conflictingActions.append(e.getMessage() + STRINGS[35]);
			}
		}

		Iterator it = info.children.iterator();
		while (it.hasNext())
		{
			RootElementInfo child = (RootElementInfo)it.next();
			checkMovedElements(rootId, child, conflictingActions);
		}

	}

	@Override
	protected void applyMetaDataFlag(ImportInfo importInfo, Table table, Boolean passedFlag)
	{
		// Three cases: TRUE marks the first row-ident column as holding metadata, FALSE clears the
		// flag on every column, and null searches the imported metadata for an entry that points
		// at this table.
		boolean entireTableClaimed = passedFlag != null;
		boolean modified = entireTableClaimed && passedFlag.booleanValue();
		if (modified)
		{
			// With no row-ident column, or one without column info, nothing is marked, but the
			// method still returns.
			if (table.getRowIdentColumns().size() > 0 && table.getRowIdentColumns().get(0).getColumnInfo() != null)
				table.getRowIdentColumns().get(0).getColumnInfo().setContainsMetaData(1);

			return;
		}

		if (entireTableClaimed)
		{
			for (Column column : table.getColumns())
			{
				if (column.getColumnInfo() != null) column.getColumnInfo().setContainsMetaData(null);
			}
			return;
		}

		// no flag passed: mark the table when the imported metadata points to it
		if (!table.isMarkedAsMetaData() && MetaDataUtils.canBeMarkedAsMetaData(table) && importInfo.metadataMap != null)
		{
			for (Map.Entry<String, Set<MetadataDef>> metadata : importInfo.metadataMap.entrySet())
			{
				String serverName = metadata.getKey();
				// Exported server names go through the type 8 substitution map before they are
				// compared, so metadata exported from "crm" matches a table on the server that
				// "crm" was mapped to.
				Map serverSubst = importInfo.substitutionMap.get(8);
				if (serverSubst != null && serverSubst.containsKey(serverName)) serverName = (String)serverSubst.get(serverName);

				if (!table.getServerName().equals(serverName))
				{
					// this metadata table is not on the server to be handled
					continue;
				}

				// Only the first MetadataDef of each server is checked. Its data source is rebuilt
				// with the substituted server name and compared with the table's own data source.
				if (metadata.getValue().size() > 0)
				{
					String dataSource = metadata.getValue().iterator().next().dataSource;
					String[] serverAndTable = DataSourceUtils.getDBServernameTablename(dataSource);
					if (serverAndTable != null && serverAndTable.length == 2)
					{
						String metaDataSourceTable = DataSourceUtils.createDBTableDataSource(serverName, serverAndTable[1]);
						if (table.getDataSource().equals(metaDataSourceTable))
						{
							// metadata entry points to this table, this table is a metadata table
							table.setMarkedAsMetaData(true);
							if (table.getRowIdentColumns().size() > 0 && table.getRowIdentColumns().get(0).getColumnInfo() != null)
								table.getRowIdentColumns().get(0).getColumnInfo().setContainsMetaData(1);

							// The first matching entry marks the table and ends the search.
							return;
						}
					}
				}

			}
		}
	}
}

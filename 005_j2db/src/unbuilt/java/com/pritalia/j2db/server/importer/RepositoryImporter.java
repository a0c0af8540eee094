/*
 * Drives the repository side of an XML import. Root objects, blobs, revision records, security
 * groups and user accounts are written through one repository connection held in the transaction
 * field, and conflicts are settled by asking the import user channel. startImport must run first,
 * because it opens that connection and its transaction, and every later step uses it.
 * executePreImport and importingDone split the work into several committed transactions, so that
 * solutions with pre- or post-import hooks are stored and committed before their checks run.
 * importingDone ends by closing the connection; importingFailed instead rolls back, closes it, and
 * rolls back each imported root object's own change handler.
 */
package com.pritalia.j2db.server.importer;

import com.pritalia.j2db.datasource.DataSourceConnection;
import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.dataprocessing.MetaDataUtils;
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
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IBatchManager;
import com.pritalia.j2db.server.shared.IUnresolvedUUIDResolver;
import com.pritalia.j2db.server.support.ConnectionFactory2;
import com.pritalia.j2db.server.support.DataServer;
import com.pritalia.j2db.server.support.RelationNameFixer;
import com.pritalia.j2db.server.support.TransactionalConnection;
import com.pritalia.j2db.server.dataprocessing.UserManager;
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
 * Extends the generic database import handler with repository storage; the repository factory goes
 * to the superclass and is also kept here under its concrete type.
 */
public class RepositoryImporter extends DatabaseImportHandler
{
	/**
	 * The same factory passed to the superclass, typed concretely so that repository calls for
	 * root object metadata, element ids, blobs and sequences are available.
	 */
	private final ConnectionFactory2 repository2;
	/**
	 * Repository connection opened by startImport. The commit and startTransaction cycles in the
	 * hook handling reuse this one connection, and every site here calls setImportTransactable
	 * again after starting a new transaction.
	 */
	protected DataSourceConnection transaction;
	/**
	 * Batch manager handed in at construction; it is protected, so subclasses can reach it.
	 */
	protected IBatchManager batchManager;


	public RepositoryImporter(VersionInfo versionInfo, ConnectionFactory2 repository, IDataServer userServer, String userServerName,
		IXMLImportUserChannel importHandler, IBatchManager batchManager)
	{
		super(versionInfo, userServer, userServerName, importHandler, repository);
		this.repository2 = repository;
		this.batchManager = batchManager;
	}

	/**
	 * Opens the repository connection and its main transaction, and must come before every other
	 * import call here, which would otherwise see a null transaction. An SQLException while
	 * opening is rethrown as a RepositoryException, and the import transactable is then never set.
	 */
	@Override
	public void startImport(ImportTransactable t) throws RepositoryException
	{
		// Both calls are made before the connection is taken; their return values are not kept.
		repository2.getRootObjectMetaDatas();
		repository2.getActiveRootObjects(10);
		try
		{
			transaction = repository2.getRepositoryConnection();
			transaction.startTransaction(); // start repository main transaction

		}
		catch (SQLException e)
		{
			throw new RepositoryException(e);
		}
		// Runs only after the transaction has started and links the import transactable to it.
		transaction.setImportTransactable(t);
	}

	/**
	 * @see com.pritalia.j2db.server.importer.DatabaseImportHandler#executePreImport(com.pritalia.j2db.util.xmlxport.ImportInfo, com.pritalia.j2db.persistence.IRootObject[], com.pritalia.j2db.util.xmlxport.ImportTransactable)
	 */
	@Override
	public void executePreImport(ImportInfo importInfo, IRootObject[] persists, ImportTransactable t) throws RepositoryException
	{
		// The base-class pre-import work runs first, inside the main transaction that the first
		// hook solution below will commit.
		super.executePreImport(importInfo, persists, t);
		if (persists != null)
		{
			try
			{
				// Keyed by solution name, so checks run in alphabetical name order. A later
				// solution with a duplicate name replaces the earlier one in the check list,
				// although both were saved.
				SortedMap<String, Solution> preimportSolutionsMap = new TreeMap<String, Solution>(); // pre import solutions
				// Makes sure the main transaction is committed and a fresh one started only once,
				// at the first hook solution; with no hook solutions the main transaction is left
				// untouched.
				boolean transacting = false;
				for (IRootObject rootObject : persists)
				{
					if (rootObject instanceof Solution && SolutionMetaData.isPreImportHook(rootObject)) // HOOK exists for solution
					{
						if (!transacting)
						{
							// Whatever the main transaction holds at this point becomes permanent
							// before any hook solution is stored, so a later failure can no longer
							// roll it back.
							transaction.commit(); // commit main transaction (import)
							transaction.startTransaction(); // start another transaction for pre-import solution check
							transaction.setImportTransactable(t);
							transacting = true;
						}
						saveRootObject(importInfo, rootObject);
						preimportSolutionsMap.put(rootObject.getName(), (Solution)rootObject);
					}
				}
				// All hook solutions are committed together before any check runs, so each check
				// sees every pre-import solution already stored.
				if (preimportSolutionsMap.size() > 0) // commit transaction with preimport hooks
				{
					transaction.commit();
				}
				for (Solution sol : preimportSolutionsMap.values())
				{
					// Checks run with no transaction open; the main transaction is reopened only
					// after all of them finish.
					runSolutionCheck(sol, lookupStrings[0], true);
				}
				// Reopens the main transaction and reattaches the transactable, so the rest of the
				// import carries on as it did after startImport.
				if (preimportSolutionsMap.size() > 0) // done with pre import, start main transaction again
				{
					transaction.startTransaction();
					transaction.setImportTransactable(t);
				}
			}
			catch (SQLException e)
			{
				// Logged here and then rethrown, so the caller's failure handling still runs.
				logger.error("", e); //$NON-NLS-1$
				throw new RepositoryException(e);
			}
		}
	}

	/**
	 * Finishes a successful import in this order: save the remaining root objects, commit,
	 * optionally resync sequences, then store post-import hook solutions and run their checks. The
	 * connection is closed on every exit, and it is rolled back first unless the final commit was
	 * reached.
	 */
	@Override
	public void importingDone(ImportInfo importInfo, IRootObject[] persists, ImportTransactable t) throws RepositoryException
	{
		// Set only after the last commit; the finally block reads it to decide whether to roll
		// back.
		boolean commit = false;
		try
		{
			// A null array or an already closed connection skips all saving and leaves the finally
			// block to roll back and close.
			if (persists != null && !transaction.isClosed())
			{
				for (IRootObject rootObject : persists)
				{
					// Objects flagged as pre- or post-import hooks are left out here; hook
					// solutions are saved in executePreImport and further down, each in its own
					// transaction.
					if (!(SolutionMetaData.isPreImportHook(rootObject) || SolutionMetaData.isPostImportHook(rootObject)))
					{
						saveRootObject(importInfo, rootObject);
					}
				}

				// Exports with xmlVersion 12 or lower get their relation names corrected in the
				// same transaction, before the commit.
				if ((getVersionInfo().xmlVersion <= 12)) RelationNameFixer.makeRelationNamesCorrect(transaction);
				// Commits the saved root objects before the optional sequence sync, which goes
				// through the server manager rather than this connection.
				transaction.commit();
				transaction.startTransaction();
				transaction.setImportTransactable(t);
				// Sequences are synced only when the answer is 2. Each root object's visitor adds
				// server names to one shared set, which is then turned into server names and
				// passed on.
				if (importHandler.askUpdateSequences() == 2)
				{
					HashSet<String> serverNameCollector = new HashSet<String>();
					for (IRootObject rootObject : persists)
					{
						rootObject.acceptVisitor(new ServerNameCollector(this, serverNameCollector));
					}
					syncServerSequences(DataSourceUtils.getServerNames(serverNameCollector));
				}
				// Same pattern as executePreImport: the first post-import hook solution commits
				// the current transaction and starts a separate one for the hook solutions.
				boolean postexecute = false;
				SortedMap<String, Solution> postexecuteSolutionsMap = new TreeMap<String, Solution>(); // post import solutions

				for (IRootObject rootObject : persists)
				{
					if (rootObject instanceof Solution && SolutionMetaData.isPostImportHook(rootObject)) // HOOK exists for solution
					{
						if (!postexecute)
						{
							transaction.commit(); // commit main transaction (import + pre import solutions)
							transaction.startTransaction(); // start another transaction for post-import solution check
							transaction.setImportTransactable(t);
							postexecute = true;
						}
						saveRootObject(importInfo, rootObject);
						postexecuteSolutionsMap.put(rootObject.getName(), (Solution)rootObject);
					}
				}
				// Runs whether or not any hook solution was found, so it is the import's final
				// commit in either case.
				transaction.commit(); // commit transaction with post import hooks
				// Set before the checks run, so an exception thrown by a check does not trigger a
				// rollback of work already committed.
				commit = true;
				for (Solution sol : postexecuteSolutionsMap.values())
				{
					// Checks run after the transaction is committed and before the finally block
					// closes the connection.
					runSolutionCheck(sol, lookupStrings[36], false);
				}
			}
		}
		catch (SQLException e)
		{
			throw new RepositoryException(e);
		}
		finally
		{
			// A rollback happens only when the final commit was not reached; the close that
			// follows runs on every path.
			if (!commit) Utils.rollback(transaction);
			Utils.closeConnection(transaction);
		}
	}

	/**
	 * Undoes a failed import. The main transaction is rolled back, and the connection is closed
	 * even if the rollback throws. Then each root object created or loaded so far has its change
	 * handler's transaction rolled back.
	 */
	@Override
	public void importingFailed(ImportInfo importInfo, ImportTransactable t, Exception e)
	{
		try
		{
			Utils.rollback(transaction);
		}
		finally
		{
			Utils.closeConnection(transaction);
		}
		// Entries whose root object is still null never reached importRootObject and are skipped.
		for (RootObjectImportInfo rootObjectImportInfo : importInfo.rootObjectInfoSet)
		{
			if (rootObjectImportInfo.rootObject != null)
			{
				// A returned exception is only logged, so every remaining root object still gets
				// its rollback.
				RepositoryException re = ((TransactionalConnection)rootObjectImportInfo.rootObject.getChangeHandler()).rollbackTransaction((Exception)null);
				if (re != null)
				{
					logger.error("", re); //$NON-NLS-1$
				}
			}
		}
	}


	/**
	 * Sixty-entry table filled once by the static block below; its entries supply the message
	 * texts, statement texts and fixed names used throughout the class.
	 */
	private static final String lookupStrings[] = new String[60];
	/**
	 * Runs a small state machine over the sixty slots. index starts at -1, so the default branch
	 * stores the first decoded entry in slot 0 and sets index to 0. Each case k then stores into
	 * slot k+1 and moves on to k+1, until case 58 stores slot 59 and leaves the loop. temp_strings
	 * always points back at lookupStrings, so all 60 slots are filled in order from 0 to 59.
	 */
	static
	{
		String string = "";
		int index = -1;
		String[] temp_strings = lookupStrings;
		int temp_index = 0;

		while (true)
		{
			// each entry is stored xor-encoded with a rotating five value key
			char[] chars = string.toCharArray();
			for (int pos = 0; pos < chars.length; pos++)
			{
				int key;
				switch (pos % 5)
				{
					case 0 :
						key = 121;
						break;
					case 1 :
						key = 65;
						break;
					case 2 :
						key = 70;
						break;
					case 3 :
						key = 94;
						break;
					default :
						key = 50;
						break;
				}
				// Characters are decoded in place. The key depends only on the position, so
				// positions 0, 5 and 10 share the same key.
				chars[pos] = (char)(chars[pos] ^ key);
			}
			// Interning makes each stored entry the canonical String instance, so it is
			// reference-equal to any identical string literal.
			string = new String(chars).intern();

			// The current index chooses both the slot for the decoded text and the next state.
			switch (index)
			{
				case 0 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 2;
					string = "";
					index = 1;
					continue;
				case 1 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 3;
					string = "";
					index = 2;
					continue;
				case 2 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 4;
					string = "";
					index = 3;
					continue;
				case 3 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 5;
					string = "";
					index = 4;
					continue;
				case 4 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 6;
					string = "";
					index = 5;
					continue;
				case 5 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 7;
					string = "";
					index = 6;
					continue;
				case 6 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 8;
					string = "";
					index = 7;
					continue;
				case 7 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 9;
					string = "";
					index = 8;
					continue;
				case 8 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 10;
					string = "";
					index = 9;
					continue;
				case 9 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 11;
					string = "";
					index = 10;
					continue;
				case 10 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 12;
					string = "";
					index = 11;
					continue;
				case 11 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 13;
					string = "";
					index = 12;
					continue;
				case 12 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 14;
					string = "";
					index = 13;
					continue;
				case 13 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 15;
					string = "";
					index = 14;
					continue;
				case 14 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 16;
					string = "";
					index = 15;
					continue;
				case 15 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 17;
					string = "";
					index = 16;
					continue;
				case 16 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 18;
					string = "";
					index = 17;
					continue;
				case 17 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 19;
					string = "";
					index = 18;
					continue;
				case 18 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 20;
					string = "";
					index = 19;
					continue;
				case 19 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 21;
					string = "";
					index = 20;
					continue;
				case 20 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 22;
					string = "";
					index = 21;
					continue;
				case 21 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 23;
					string = "";
					index = 22;
					continue;
				case 22 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 24;
					string = "";
					index = 23;
					continue;
				case 23 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 25;
					string = "";
					index = 24;
					continue;
				case 24 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 26;
					string = "";
					index = 25;
					continue;
				case 25 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 27;
					string = "";
					index = 26;
					continue;
				case 26 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 28;
					string = "";
					index = 27;
					continue;
				case 27 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 29;
					string = "";
					index = 28;
					continue;
				case 28 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 30;
					string = "";
					index = 29;
					continue;
				case 29 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 31;
					string = "";
					index = 30;
					continue;
				case 30 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 32;
					string = "";
					index = 31;
					continue;
				case 31 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 33;
					string = "";
					index = 32;
					continue;
				case 32 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 34;
					string = "";
					index = 33;
					continue;
				case 33 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 35;
					string = "";
					index = 34;
					continue;
				case 34 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 36;
					string = "";
					index = 35;
					continue;
				case 35 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 37;
					string = "";
					index = 36;
					continue;
				case 36 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 38;
					string = "";
					index = 37;
					continue;
				case 37 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 39;
					string = "";
					index = 38;
					continue;
				case 38 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 40;
					string = "";
					index = 39;
					continue;
				case 39 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 41;
					string = "";
					index = 40;
					continue;
				case 40 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 42;
					string = "";
					index = 41;
					continue;
				case 41 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 43;
					string = "";
					index = 42;
					continue;
				case 42 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 44;
					string = "";
					index = 43;
					continue;
				case 43 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 45;
					string = "";
					index = 44;
					continue;
				case 44 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 46;
					string = "";
					index = 45;
					continue;
				case 45 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 47;
					string = "";
					index = 46;
					continue;
				case 46 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 48;
					string = "";
					index = 47;
					continue;
				case 47 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 49;
					string = "";
					index = 48;
					continue;
				case 48 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 50;
					string = "";
					index = 49;
					continue;
				case 49 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 51;
					string = "";
					index = 50;
					continue;
				case 50 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 52;
					string = "";
					index = 51;
					continue;
				case 51 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 53;
					string = "";
					index = 52;
					continue;
				case 52 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 54;
					string = "";
					index = 53;
					continue;
				case 53 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 55;
					string = "";
					index = 54;
					continue;
				case 54 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 56;
					string = "";
					index = 55;
					continue;
				case 55 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 57;
					string = "";
					index = 56;
					continue;
				case 56 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 58;
					string = "";
					index = 57;
					continue;
				case 57 :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 59;
					string = "";
					index = 58;
					continue;
				// Final state: stores slot 59 and leaves the switch, reaching the break after it
				// that ends the while loop.
				case 58 :
					temp_strings[temp_index] = string;
					break;
				// Reached only on the first pass, while index is still -1.
				default :
					temp_strings[temp_index] = string;
					temp_strings = lookupStrings;
					temp_index = 1;
					string = "";
					index = 0;
					continue;
			}
			// Reached only from case 58, since every other case ends with continue.
			break;
		}
	}

	/**
	 * Writes one root object to the repository and commits its changes through the root object's
	 * own change handler connection. The import's UUID resolver is installed only around
	 * updateRootObject and is cleared before the commit.
	 */
	private void saveRootObject(ImportInfo importInfo, IRootObject rootObject) throws RepositoryException
	{
		repository2.setUnresolvedUUIDResolver(importInfo.uuidResolver);
		repository2.updateRootObject(rootObject);
		repository2.setUnresolvedUUIDResolver((IUnresolvedUUIDResolver)null);
		repository2.commitRootObjectChanges((TransactionalConnection)rootObject.getChangeHandler(), rootObject.getRootObjectMetaData());
	}

	/**
	 * For UUID-based ids, each call draws a fresh element id from the repository. Otherwise the
	 * superclass lookup is used, and its marker value -100 is replaced by a fresh element id as
	 * well. For example, if the superclass returns 42, 42 is returned; if it returns -100, the
	 * next repository element id is returned. The long from getNextElementId is narrowed to int.
	 */
	@Override
	public int getObjectId(boolean isUUID, String name) throws RepositoryException
	{
		if (isUUID)
		{
			return (int)repository2.getNextElementId(13);
		}
		else
		{
			int idx = super.getObjectId(isUUID, name);
			if (idx == -100)
			{
				idx = (int)repository2.getNextElementId(13);
			}

			return idx;
		}
	}

	/**
	 * Decides the repository name under which an imported root object is stored and records it
	 * through addSubstitutionName. Name clashes are settled by asking the import user channel,
	 * whose answers keep the stored name, rename, skip, delete or cancel. Answer 1 to the naming
	 * prompts aborts with RepositoryException(403), and an unexpected answer is logged and aborts
	 * with 310.
	 */
	@Override
	public void getRootObjectNameForImport(ImportInfo importInfo, RootObjectImportInfo rootObjectImportInfo) throws RepositoryException
	{
		int origId = rootObjectImportInfo.id;
		String origName = rootObjectImportInfo.info.name;
		int elementType = rootObjectImportInfo.info.elementInfo.typeId;
		String type = RepositoryHelper.getObjectTypeName(elementType);
		// Only a non-clean import compares against a root object already stored under the same id;
		// a clean import skips this check.
		if (!importInfo.cleanImport)
		{
			RootObjectMetaData oldNmd = repository2.getRootObjectMetaData(origId);
			if (oldNmd != null)
			{
				String oldOrigName = oldNmd.getName();
				// Same id but a different stored name: a protected import of type 43 fails
				// outright, otherwise the user decides, and answer 2 switches to the stored name.
				if (!oldOrigName.equals(origName))
				{
					if (importInfo.isProtected && elementType == 43)
					{
						throw new RepositoryException(lookupStrings[59] + type + lookupStrings[58] + origName + lookupStrings[53] + oldOrigName +
							lookupStrings[52] + type + lookupStrings[51]); //$NON-NLS-1$
					}
					int res = importHandler.askImportRootObjectAsLocalName(origName, oldOrigName, elementType);

					switch (res)
					{
						case 2 :
							origName = oldOrigName;
							break;
						case 1 :
							throw new RepositoryException(403);
						default :
							logger.error(lookupStrings[38] + res);
							throw new RepositoryException(310);
					}
				}
			}
		}

		// *** root object name checking
		String name = origName;
		// Looks up by the possibly switched name and the type; a hit with a different id is a
		// clash.
		RootObjectMetaData nmd = repository2.getRootObjectMetaData(name, elementType);
		// In a clean import of the main root object of type 43 with no existing match, the user
		// may give a new name with answer 4, and that name is looked up again.
		if (nmd == null && importInfo.cleanImport && elementType == 43 && importInfo.main.equals(rootObjectImportInfo))
		{
			// if no solution with the same name as the import main exists, ask for a new name.
			if (importHandler.askRenameRootObjectAction(name, elementType) == 4 && importHandler.getNewName() != null)
			{
				name = importHandler.getNewName();
				nmd = repository2.getRootObjectMetaData(name, elementType);
			}
		}
		if (nmd != null && nmd.getRootObjectId() != origId)
		{
			if (importInfo.isProtected && elementType == 43)
			{
				throw new RepositoryException(lookupStrings[55] + type + lookupStrings[49] + name + lookupStrings[57] + type + lookupStrings[51]);
			}
			// Repeats until the name is free, the name resolves to the same id, or the entry is
			// marked skip. For example, importing id 5 as "A" while id 7 holds "A": answer 4 with
			// the new name "B", the lookup of "B" returns null, the loop ends and "B" is used.
			while (nmd != null && (nmd.getRootObjectId() != origId && !rootObjectImportInfo.skip))
			{
				int res = importHandler.askRenameRootObjectAction(name, elementType);
				switch (res)
				{
					// Skip leaves nmd non-null; the lookup below repeats the same name, and the
					// skip flag then ends the loop.
					case 6 :
						rootObjectImportInfo.skip = true;
						break;
					// Allowed only for type 10. The existing resource with that name is deleted
					// and nmd is cleared, which ends the loop with the name unchanged.
					case 3 :
						if (elementType != 10)
						{
							logger.error(lookupStrings[38] + res);
							throw new RepositoryException(310);
						}
						repository2.deleteStringResource(name, elementType);
						nmd = null;
						break;
					case 1 :
						throw new RepositoryException(403);
					// Takes the new name from the channel; the lookup below decides whether it
					// clashes again.
					case 4 :
						name = importHandler.getNewName();
						break;
					default :
						logger.error(lookupStrings[38] + res);
						throw new RepositoryException(310);
				}
				// Skipped only after case 3 cleared nmd, since a deleted name needs no further
				// lookup.
				if (nmd != null)
				{
					nmd = repository2.getRootObjectMetaData(name, elementType);
				}
			}
		}
		// A type 10 entry matching the same id gets its own prompt. Answers 1 and 6 mark it
		// skipped; any other answer lets the import go ahead over it.
		if (nmd != null && nmd.getRootObjectId() == origId && 10 == elementType)
		{
			int res = importHandler.askStyleAlreadyExistsAction(name);
			switch (res)
			{
				case 1 :
				case 6 :
					rootObjectImportInfo.skip = true;
					break;
				default :
					break;
			}
		}
		// The final name is recorded even when the entry is marked skipped.
		addSubstitutionName(importInfo, name, rootObjectImportInfo, elementType);

		logger.trace(lookupStrings[54] + type + lookupStrings[50] + name + lookupStrings[56]);
	}

	/**
	 * Saves the blob through the import's transaction and maps the blob name to the new id, so
	 * later references by name can find it. A repeated blob name overwrites the earlier id in the
	 * map.
	 */
	@Override
	protected void addBlobToImport(byte[] blobs, String blobName, ImportInfo importInfo) throws RepositoryException
	{
		int blobId = repository2.saveBlob(blobs, false, transaction);
		importInfo.blobIdMap.put(blobName, new Integer(blobId));
	}

	/**
	 * Returns the text of -100 for any input.
	 */
	@Override
	public String getPropertyValue(String value)
	{
		return String.valueOf(-100);
	}

	/**
	 * Supplies the root object the import writes into. If no metadata exists for the id, a new one
	 * is created with the import's name, type, id and UUID; otherwise the stored one is loaded
	 * through the import transaction. Only the loaded case asks for an import policy, passing
	 * whether revision info is present. Answer 1 aborts with RepositoryException(403), and any
	 * other answer returns the loaded object.
	 */
	@Override
	public IRootObject importRootObject(RootObjectImportInfo rootObjectImportInfo) throws IllegalAccessException, IntrospectionException,
		InvocationTargetException, RepositoryException
	{
		int elementType = rootObjectImportInfo.info.elementInfo.typeId;
		String type = RepositoryHelper.getObjectTypeName(elementType);

		importHandler.info(lookupStrings[2] + type + '.', 0);

		// create a root object if there is none yet.
		if (repository2.getRootObjectMetaData(rootObjectImportInfo.id) == null)
		{
			try
			{
				rootObjectImportInfo.rootObject = repository2.createRootObject(transaction, false, rootObjectImportInfo.name, elementType, rootObjectImportInfo.id,
					rootObjectImportInfo.uuid);
			}
			catch (SQLException e)
			{
				throw new RepositoryException(e);
			}
			logger.trace(lookupStrings[6] + type + lookupStrings[4]);
			return rootObjectImportInfo.rootObject;
		}

		rootObjectImportInfo.rootObject = repository2.loadRootObject(transaction, false, rootObjectImportInfo.id);
		logger.trace(lookupStrings[5] + type + lookupStrings[4]);
		int res = importHandler.askForImportPolicy(rootObjectImportInfo.name, elementType, rootObjectImportInfo.revisionInfo != null);
		if (res == 1)
		{
			logger.trace(lookupStrings[3]);
			throw new RepositoryException(403);
		}
		return rootObjectImportInfo.rootObject;
	}

	/**
	 * Records, for each root object, the last revision of each table on every other server listed
	 * in its revision info. Skipped root objects, root objects without revision info, and the
	 * server whose name equals this repository's UUID string are passed over. Each server and
	 * table pair is inserted when absent and updated otherwise, and exactly one affected row is
	 * required.
	 */
	@Override
	public void importRevisionInfo(ImportInfo importInfo) throws RepositoryException
	{
		importHandler.info(lookupStrings[32], 0);

		String myserver = repository2.getRepositoryUUID().toString();

		for (RootObjectImportInfo rootObjectImportInfo : importInfo.rootObjectInfoSet)
		{
			if (rootObjectImportInfo.skip || rootObjectImportInfo.revisionInfo == null) continue;

			for (Iterator it = rootObjectImportInfo.revisionInfo.serverRevisions.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry en = (Map.Entry)it.next();
				String importServer = (String)en.getKey();
				Map revisions = (Map)en.getValue();

				if (myserver.equals(importServer))
				{
					continue;
				}

				int lim = 0;
				for (Iterator it2 = revisions.entrySet().iterator(); it2.hasNext();)
				{
					Map.Entry en2 = (Map.Entry)it2.next();
					String table = (String)en2.getKey();
					int revision = ((Integer)en2.getValue()).intValue();

					PreparedStatement ps = null;
					ResultSet rs = null;
					try
					{
						// Existence check keyed by server and table; its statement and result set
						// are closed before the insert or update reuses the variables.
						ps = transaction.prepareStatement(lookupStrings[33]);
						ps.setString(1, importServer);
						ps.setString(2, table);
						rs = ps.executeQuery();
						boolean exists = rs.next();
						rs.close();
						rs = null;
						ps.close();
						ps = null;

						int updates = 0;
						// A new pair is inserted with server, table, revision and root object id;
						// an existing pair has its revision and root object id updated.
						if (!exists)
						{
							ps = transaction.prepareStatement(lookupStrings[34]);
							ps.setString(1, importServer);
							ps.setString(2, table);
							ps.setInt(3, revision);
							ps.setInt(4, rootObjectImportInfo.id);
							updates = ps.executeUpdate();
							ps.close();
							ps = null;
						}
						else
						{
							ps = transaction.prepareStatement(lookupStrings[35]);
							ps.setInt(1, revision);
							ps.setInt(2, rootObjectImportInfo.id);
							ps.setString(3, importServer);
							ps.setString(4, table);
							updates = ps.executeUpdate();
						}

						// Any count other than one aborts the import, including zero from an
						// update that matched nothing.
						if (updates != 1)
						{
							throw new RepositoryException(lookupStrings[31]);
						}

					}
					catch (SQLException e)
					{
						throw new RepositoryException(e);
					}
					finally
					{
						Utils.closeResultSet(rs);
						Utils.closeStatement(ps);
					}
					// lim is reset for each server and wraps to 0 every 256 tables, which triggers
					// a progress notification. For example, after the 256th table, (255 + 1) &
					// 0xff is 0 and notifyWorkDone(-1) runs.
					lim = (lim + 1) & 0xff;
					if (lim == 0) importHandler.notifyWorkDone(-1);
				}

			}
		}
	}

	/**
	 * Imports the permission groups listed for one root object. Each group is found by name or
	 * created, linked to the root object, and given one access row per element that can be
	 * resolved; a prompt decides what happens when the group already exists. Statements and result
	 * sets are closed after each use, and the finally block closes any left open by an exception.
	 */
	@Override
	public void importSecurityInfo(ImportInfo importInfo, RootObjectImportInfo rootObjectImportInfo) throws RepositoryException
	{
		// Without security info there is nothing to import.
		if (rootObjectImportInfo.securityInfoSet == null) return;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			for (GroupInfo groupInfo : rootObjectImportInfo.securityInfoSet)
			{
				boolean hasRights = false;
				int groupId = -1;
				boolean generateId = false;

				if (!hasRights)
				{
					// Looks up an existing group by name; groupId stays -1 when none is found.
					ps = transaction.prepareStatement(lookupStrings[41]);
					ps.setString(1, groupInfo.name);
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

				// For an existing group in a non-clean import with no listed elements, a second
				// query by group and root object sets hasRights when its first column is 0, which
				// skips all further work for that group.
				if (!hasRights && groupId > 0 && !importInfo.cleanImport && groupInfo.elementInfoSet.size() == 0)
				{
					ps = transaction.prepareStatement(lookupStrings[39]);
					ps.setInt(1, groupId);
					ps.setInt(2, rootObjectImportInfo.id);
					rs = ps.executeQuery();
					if (rs.next())
					{
						hasRights = (rs.getInt(1) == 0);
					}
					rs.close();
					rs = null;
					ps.close();
					ps = null;
				}

				if (!hasRights)
				{
					if (groupId > 0)
					{
						// group already exists, lets ask what to do.

						int res = importHandler.askGroupAlreadyExistsAction(groupInfo.name);
						// Answer 3 sets generateId so the group is linked below; answer 1 leaves
						// the group untouched; any other answer aborts with 310.
						switch (res)
						{
							case 3 :
								generateId = true;
								break;
							case 1 :
								hasRights = true;
								break;
							default :
								logger.error(lookupStrings[38] + res);
								throw new RepositoryException(310);
						}
					}

					// A group row is inserted only when no group was found; with answer 3 the
					// found id is reused for the link and element rows.
					if (groupId < 0 || generateId)
					{
						// new group
						DataServer itself = (DataServer)repository2.getServer(lookupStrings[40]);
						if (groupId < 0)
						{
							Column groupColumn = itself.getRepositoryTable(lookupStrings[37]).getColumn(
								lookupStrings[46]);
							// The new group id comes from the sequence of the named column in the
							// named repository table; the insert then writes id, name and
							// description.
							groupId = ((Number)repository2.getSequenceProvider().getNextSequence(groupColumn,
								true)).intValue();

							// add group
							ps = transaction.prepareStatement(lookupStrings[42]);
							ps.setInt(1, groupId);
							ps.setString(2, groupInfo.name);
							ps.setString(3, groupInfo.description);
							ps.executeUpdate();
							ps.close();
							ps = null;
						}
						// add group for this root object
						int objectId = rootObjectImportInfo.id;
						// Links the root object to the group.
						ps = transaction.prepareStatement(lookupStrings[45]);
						ps.setInt(1, objectId);
						ps.setInt(2, groupId);
						ps.executeUpdate();
						ps.close();
						ps = null;

						// Column whose sequence supplies the id of each element access row written
						// below.
						Column groupElementColumn = itself.getRepositoryTable(lookupStrings[43]).getColumn(
							lookupStrings[47]);
						for (GroupInfo.GroupElementInfo groupElement : groupInfo.elementInfoSet)
						{
							int elementId = -1;
							String xmlUUID = groupElement.elementUuid;
							// A dot marks a server.table.column path instead of a UUID. For
							// example, "srv.orders.total" gives server "srv", replaced by its
							// substitution under key 8 if there is one, table "orders" and column
							// "total". The element id becomes that column's info id.
							int idx = xmlUUID.indexOf('.');
							if (idx > 0)
							{
								String serverName = xmlUUID.substring(0, idx);
								Integer key = new Integer(8);
								Map keyed = (Map)importInfo.substitutionMap.get(key);
								if (keyed != null)
								{
									String substitution = (String)keyed.get(serverName);
									if (substitution != null)
									{
										serverName = substitution;
									}
								}
								String tablename = xmlUUID.substring(idx + 1);
								String columnname = null;
								idx = tablename.indexOf('.');
								if (idx > 0)
								{
									columnname = tablename.substring(idx + 1);
									tablename = tablename.substring(0, idx);
									// An unknown server, table or column leaves elementId at -1,
									// so no row is written for that element.
									DataServer ds = (DataServer)repository2.getServer(serverName);
									if (ds != null)
									{
										Table t = ds.getTable(tablename);
										if (t != null)
										{
											Column c = t.getColumn(columnname);
											if (c != null)
											{
												elementId = c.getColumnInfo().getID();
											}
										}
									}
								}
								else
								{
									// A server and table with no column part aborts the whole
									// security import.
									throw new RepositoryException(lookupStrings[44]);
								}
							}
							else
							{
								UUID uuid = null;
								// A clean import maps the element UUID through cleanImportUUIDMap.
								// A missing mapping gives -100, and then no row is written.
								if (importInfo.cleanImport)
								{
									uuid = (UUID)importInfo.cleanImportUUIDMap.get(groupElement.elementUuid);
								}
								else
								{
									uuid = UUID.fromString(groupElement.elementUuid);
								}
								if (uuid == null)
								{
									elementId = -100;
								}
								else
								{
									// lookup element id.
									elementId = repository2.getElementIdForUUID(uuid);
								}
							}

							// Only positive element ids are stored; access values below zero are
							// written as SQL NULL.
							if (elementId > 0)
							{
								int groupModeId = ((Number)repository2.getSequenceProvider().getNextSequence(
									groupElementColumn, true)).intValue();
								ps = transaction.prepareStatement(lookupStrings[48]);
								ps.setInt(1, groupModeId);
								ps.setInt(2, groupId);
								ps.setInt(3, elementId);
								if (groupElement.elementAccess >= 0)
								{
									ps.setInt(4, groupElement.elementAccess);
								}
								else ps.setNull(4, Types.INTEGER);
								if (groupElement.columnInfoAccess >= 0)
								{
									ps.setInt(5, groupElement.columnInfoAccess);
								}
								else ps.setNull(5, Types.INTEGER);
								ps.setInt(6, objectId);
								ps.executeUpdate();
								ps.close();
								ps = null;
							}
						}
					}
				}
				// Progress is reported once per group, including groups that were skipped.
				importHandler.notifyWorkDone(-1);
			}
		}
		catch (SQLException e)
		{
			throw new RepositoryException(e);
		}
		finally
		{
			Utils.closeResultSet(rs);
			Utils.closeStatement(ps);
		}
	}

	/**
	 * Imports user accounts into the user server and adds them to named groups. Every failure,
	 * from the channel or the user manager, is caught, reported through the channel and logged, so
	 * nothing propagates. Policy 0 skips the import, policy 2 deletes and recreates existing
	 * users, and any other policy keeps existing users and only adds group memberships.
	 */
	@Override
	public void importUserInfo(Set<UserInfo> uis)
	{
		try
		{
			if (uis == null)
			{
				return;
			}
			// This method should not throw a RepositoryException for a user database problem.
			if (userServer == null || userServerName == null)
			{
				importHandler.info(lookupStrings[26], 2);
				return;
			}
			int mode = importHandler.askUserImportPolicy();
			if (mode == 0)
			{
				importHandler.info(lookupStrings[24], 1);
				return;
			}
			boolean allowAdminGroupAssignment = importHandler.getAddUsersToAdministratorGroup();
			// Caches group ids across all users. Groups that are not found are not cached, so they
			// are looked up again for each user who names them.
			Map<String, Integer> groupIdMap = new HashMap<String, Integer>(); // String -> Integer
			UserManager um = new UserManager(userServer);
			Iterator it = uis.iterator();
			while (it.hasNext())
			{
				UserInfo ui = (UserInfo)it.next();
				int userId = um.getUserIdByUserName(userServerName, ui.name);
				// Policy 2 deletes an existing user, so the user is recreated below with the
				// imported password and uid.
				if (userId != -1 && mode == 2)
				{
					um.deleteUser(userServerName, userId);
					userId = -1;
				}
				if (userId == -1)
				{
					// new user
					userId = um.createUser(userServerName, ui.name, ui.password, ui.uid);
					// When creation returns -1, the failure is reported and the user is skipped
					// without a progress notification.
					if (userId == -1)
					{
						importHandler.info(lookupStrings[27] + ui.name + lookupStrings[14], 3);
						continue;
					}
				}
				Iterator it2 = ui.groupSet.iterator();
				while (it2.hasNext())
				{
					String groupName = (String)it2.next();
					Integer groupId = groupIdMap.get(groupName);
					if (groupId == null)
					{
						groupId = new Integer(um.getGroupId(userServerName, groupName));
						if (groupId.intValue() == -1)
						{
							// group not found, skip it
							importHandler.info(lookupStrings[29] + groupName + lookupStrings[21] + ui.name + lookupStrings[22],
								3);
							continue;
						}
						groupIdMap.put(groupName, groupId);
					}
					// The group named by lookupStrings[25] is assigned only when the channel
					// allows administrator group assignment; otherwise the skip is reported.
					if (lookupStrings[25].equals(groupName) && !allowAdminGroupAssignment)
					{
						importHandler.info(lookupStrings[30] + ui.name + lookupStrings[28] + lookupStrings[25] + lookupStrings[14], 1);
						continue;
					}
					um.addUserToGroup(userServerName, userId, groupId);
				}
				// One notification per user who was created or kept.
				importHandler.notifyWorkDone(-1);
			}
		}
		catch (Throwable t)
		{
			importHandler.info(lookupStrings[23] + t, 3);
			logger.error("", t);
		}
	}

	/**
	 * Delegates to the repository and wraps an SQLException in a RepositoryException.
	 */
	@Override
	public IPersist loadDeletedObjectByElementId(IRootObject rootObject, int elementId, ISupportChilds substitutePoint) throws RepositoryException,
		IllegalAccessException, IntrospectionException, InvocationTargetException
	{
		try
		{
			return repository2.loadDeletedObject(rootObject, elementId, substitutePoint);
		}
		catch (SQLException e)
		{
			throw new RepositoryException(e);
		}
	}

	/**
	 * For each root object of type 10 whose active release differs from its latest release, the
	 * active release is set to the latest. For example, active 3 and latest 5 becomes active 5;
	 * equal values are left alone, and a null array does nothing.
	 */
	@Override
	public void setStyleActiveRelease(IRootObject[] visibleRelatedStyle) throws RepositoryException
	{
		if (visibleRelatedStyle != null)
		{
			for (IRootObject solution : visibleRelatedStyle)
			{
				if (solution.getTypeID() == 10)
				{
					RootObjectMetaData movedRootObjectMetaData = solution.getRootObjectMetaData();
					if (movedRootObjectMetaData.getActiveRelease() != movedRootObjectMetaData.getLatestRelease())
					{
						// change active release to the latest release.
						repository2.setRootObjectActiveRelease(movedRootObjectMetaData.getRootObjectId(), movedRootObjectMetaData.getLatestRelease());
					}
				}
			}
		}
	}

	/**
	 * Resyncs column sequences with the database for each named server and for servers that clone
	 * their data model from one of them. Servers that are missing or registered under another name
	 * are reported and skipped. A failure to list tables, or to sync one table, is reported and
	 * the rest carries on. The given set is extended in place.
	 */
	private void syncServerSequences(SortedSet<String> updateSequencesServerNames)
	{
		ServerConfig serverConfigs[] = ((ApplicationServer)ApplicationServerRegistry.get()).getServerManager().getServerConfigs();
		for (ServerConfig serverConfig : serverConfigs)
		{
			String dataModelCloneFrom = serverConfig.getDataModelCloneFrom();
			// A single pass over the configs. For example, the set {"a"} with server "b" cloned
			// from "a" becomes {"a","b"}. A server cloning from "b" is added only if its config
			// comes after "b"'s in the array.
			if (dataModelCloneFrom != null && updateSequencesServerNames.contains(dataModelCloneFrom) && !updateSequencesServerNames.contains(serverConfig.getServerName()))
			{
				// add the sync of tableclone server also
				updateSequencesServerNames.add(serverConfig.getServerName());
			}
		}
		for (String serverName : updateSequencesServerNames)
		{
			IServer server = ((ApplicationServer)ApplicationServerRegistry.get()).getServerManager().getServer(serverName);
			try
			{
				if (server == null)
				{
					importHandler.info(lookupStrings[12] + serverName + '\'', 2);
					continue;
				}
				// A server found under a different name than the one requested is reported and
				// skipped.
				if (!serverName.equals(server.getName()))
				{
					importHandler.info(lookupStrings[19] + serverName + lookupStrings[9] + server.getName() + lookupStrings[8], 1);
					continue;
				}
			}
			catch (RemoteException re)
			{
				Debug.error(lookupStrings[15] + serverName + lookupStrings[14], re);
			}
			importHandler.info(lookupStrings[11] + serverName + lookupStrings[18], 1);
			List<String> list = null;
			try
			{
				// Lists tables and views. A failure leaves list null, and the server is skipped
				// after the failure is reported.
				list = server.getTableAndViewNames(true);
			}
			catch (Exception e)
			{
				importHandler.info(lookupStrings[16] + serverName + lookupStrings[7] + e.getMessage(), 3);
				Debug.error(lookupStrings[16] + serverName + lookupStrings[14], e);
			}
			if (list != null)
			{
				for (String table_name : list)
				{
					try
					{
						// Only names for which getTable returns a table are synced; a null result
						// is passed over.
						Table table = (Table)server.getTable(table_name);
						if (table != null)
						{
							((DataServer)server).syncColumnSequencesWithDB(table);
							importHandler.info(lookupStrings[20] + table_name + lookupStrings[17], 1);
						}
					}
					catch (Exception e)
					{
						importHandler.info(lookupStrings[13] + table_name + lookupStrings[7] + e.getMessage(), 3);
						Debug.error(lookupStrings[13] + table_name + lookupStrings[14], e);
					}
				}
				// Reported once per server whose listing succeeded.
				importHandler.info(lookupStrings[10], 1);
			}
		}
	}

	/**
	 * Gathers the move-check messages for all non-skipped root objects and their element trees,
	 * then throws them together as one RepositoryException; with no messages it returns normally.
	 */
	@Override
	public void checkMovedObjects(ImportInfo importInfo) throws RepositoryException, SQLException
	{
		StringBuffer buf = new StringBuffer();
		for (RootObjectImportInfo rootObjectImportInfo : importInfo.rootObjectInfoSet)
		{
			if (!rootObjectImportInfo.skip)
			{
				checkMovedElements(rootObjectImportInfo.id, rootObjectImportInfo.info.elementInfo, buf);
			}
		}

		if (buf.length() > 0)
		{
			throw new RepositoryException(buf.toString());
		}

	}

	/**
	 * Walks the element tree depth-first. Each element whose UUID resolves to a positive id
	 * different from the given id is checked with checkElementMove. A rejection's message is
	 * appended with the lookupStrings[1] separator instead of being thrown.
	 */
	private void checkMovedElements(int id, RootObjectInfo.RootElementInfo elementInfo, StringBuffer buf) throws RepositoryException, SQLException
	{
		// collect the messages of elements that already exist under another root object and may not be moved
		UUID uuid = UUID.fromString(elementInfo.uuid);
		int id_in_database = repository2.getElementIdForUUID(uuid);
		if (id_in_database > 0 && id_in_database != id)
		{
			// exists but in a different object, check if moving is allowed
			try
			{
				// Only a RepositoryException is collected; an SQLException from the id lookup
				// propagates.
				repository2.checkElementMove(id, id_in_database);
			}
			catch (RepositoryException e)
			{
				buf.append(e.getMessage() + lookupStrings[1]);
			}
		}

		for (RootObjectInfo.RootElementInfo child : elementInfo.children)
		{
			checkMovedElements(id, child, buf);
		}
	}

	/**
	 * @see com.pritalia.j2db.server.importer.DatabaseImportHandler#applyTableMetaDataFlag(com.pritalia.j2db.util.xmlxport.ImportInfo, com.pritalia.j2db.persistence.Table, java.lang.Boolean)
	 */
	@Override
	protected void applyTableMetaDataFlag(ImportInfo importInfo, Table table, Boolean tableMetaDataFlag)
	{
		// Applies a table's metadata flag from the import. true marks the first row-identifier
		// column as containing metadata, false clears the flag on every column, and null falls
		// back to the server-level metadata definitions.
		if (tableMetaDataFlag != null)
		{
			if (tableMetaDataFlag.booleanValue())
			{
				// A table without row-identifier columns, or whose first one has no column info,
				// is left unmarked.
				if (table.getRowIdentColumns().size() > 0 && table.getRowIdentColumns().get(0).getColumnInfo() != null)
				{
					table.getRowIdentColumns().get(0).getColumnInfo().setContainsMetaData(1);
				}
			}
			else
			{
				for (Column c : table.getColumns())
				{
					if (c.getColumnInfo() != null)
					{
						c.getColumnInfo().setContainsMetaData(null);
					}
				}
			}
		}
		else
		{
			// no meta data flag for the table
			// check if there was a database level meta data on this server
			if (!table.isMarkedAsMetaData() && MetaDataUtils.canBeMarkedAsMetaData(table) && importInfo.metadataMap != null)
			{
				// Each original server name is mapped through the substitutions under key 8 before
				// it is compared with the table's server.
				for (Iterator it = importInfo.metadataMap.entrySet().iterator(); it.hasNext();)
				{
					Map.Entry en = (Map.Entry)it.next();
					String originalServerName = (String)en.getKey();
					String newServerName = originalServerName;
					Map substitutions = (Map)importInfo.substitutionMap.get(8);
					if (substitutions != null && substitutions.containsKey(originalServerName))
					{
						newServerName = (String)substitutions.get(originalServerName);
					}
					if (table.getServerName().equals(newServerName) && ((Set)en.getValue()).size() > 0)
					{
						// only the first meta data definition of the server is checked
						MetadataDef md = (MetadataDef)((Set)en.getValue()).iterator().next();
						// Splits the data source into server and table names and skips anything
						// that does not give two parts. The table part is recombined with the
						// substituted server name and compared with the table's data source. For
						// example, a definition on server "orig" for table "t", with "orig"
						// substituted by "new", matches table "t" on "new".
						String[] servernameTablename = DataSourceUtils.getDBServernameTablename(md.dataSource);
						if (servernameTablename == null || servernameTablename.length != 2)
						{
							continue;
						}
						String metaDataDataSource = DataSourceUtils.createDBTableDataSource(newServerName, servernameTablename[1]);
						if (table.getDataSource().equals(metaDataDataSource))
						{
							table.setMarkedAsMetaData(true);
							if (table.getRowIdentColumns().size() > 0 && table.getRowIdentColumns().get(0).getColumnInfo() != null)
							{
								table.getRowIdentColumns().get(0).getColumnInfo().setContainsMetaData(1);
							}
							// The first matching definition marks the table and ends the search.
							return;
						}
					}
				}
			}
		}
	}
}

/*
 * Supplies the repository-side steps of an import on top of DatabaseImportHandler. Security data
 * is applied per group only for root objects already active in the local repository: missing
 * groups may be created, and column entries are resolved against local servers and tables. User
 * records are created or replaced according to the user-import policy and then added to groups.
 * Solutions flagged as pre- or post-import hooks are run through runSolutionCheck and flushed, and
 * when importing finishes the ImportInfo is serialized to a file. Failures in the security and
 * user steps are reported to the user channel and logged rather than propagated.
 */
package com.pritalia.j2db.server.importer;

import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.persistence.AbstractRepository;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.SolutionMetaData;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.server.support.DataServer;
import com.pritalia.j2db.server.dataprocessing.ServerUserManager;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IUserManager;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.UUID;
import com.pritalia.j2db.util.xmlxport.GroupInfo;
import com.pritalia.j2db.util.xmlxport.GroupInfo.GroupElementInfo;
import com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel;
import com.pritalia.j2db.util.xmlxport.ImportInfo;
import com.pritalia.j2db.util.xmlxport.ImportTransactable;
import com.pritalia.j2db.util.xmlxport.RootObjectImportInfo;
import com.pritalia.j2db.util.xmlxport.UserInfo;
import com.pritalia.j2db.util.xmlxport.VersionInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Import handler that imports security and user information and runs the solutions' pre- and post-import hooks.
 */
public class RepositoryImportHandler extends DatabaseImportHandler
{
	/**
	 * Solutions that are checked for the pre- and post-import hook flags; the array is stored as
	 * passed and iterated in order by executePreImport and executePostImport.
	 */
	private final Solution[] solutions;

	public RepositoryImportHandler(VersionInfo versionInfo, IDataServer dataServer, String digestPrefix, IXMLImportUserChannel importHandler, AbstractRepository repository, Solution[] solutions)
	{
		super(versionInfo, dataServer, digestPrefix, importHandler, repository);
		this.solutions = solutions;
	}

	/**
	 * No id lookup or change is made for imported root objects by this handler.
	 */
	@Override
	public void getRootObjectIdForImport(ImportInfo importInfo, RootObjectImportInfo objectInfo) throws RepositoryException
	{
		// intentionally empty
		return;
	}

	/**
	 * No name lookup or renaming is made for imported root objects by this handler.
	 */
	@Override
	public void getRootObjectNameForImport(ImportInfo importInfo, RootObjectImportInfo objectInfo) throws RepositoryException
	{
		// intentionally empty
		return;
	}

	/**
	 * Applies each group's security entries from objectInfo, calling notifyWorkDone(-1) once for
	 * every group that is either skipped or fully handled. An entry whose element id has a dot
	 * after its first character is a column right. Any other entry is parsed as a UUID and set as
	 * form security under the root object's name. Any exception, including the one thrown for a
	 * column id without a second dot, stops the loop and is reported at level 3 and logged.
	 */
	public void importSecurityInfo(ImportInfo importInfo, RootObjectImportInfo objectInfo) throws RepositoryException
	{
		// The root object name is needed both for the active-object lookup and for form security,
		// so nothing is done without it or without a security set.
		if (objectInfo.securityInfoSet != null && objectInfo.info.name != null)
		{
			try
			{
				// only handle security of a root object that is active in the local repository
				if (ApplicationServerRegistry.get().getLocalRepository().getActiveRootObject(objectInfo.info.name, 43) == null)
				{
					return;
				}

				Iterator iter = objectInfo.securityInfoSet.iterator();
				IUserManager userMgrRemote = ApplicationServerRegistry.get().getUserManager();
				while (iter.hasNext())
				{
					GroupInfo groupInfo = (GroupInfo) iter.next();

					// A negative id means the group is unknown; with import policy 0 it is never
					// created.
					int groupId = userMgrRemote.getGroupId(digestPrefix, groupInfo.name);

					if (groupId < 0 && importHandler.askUserImportPolicy() != 0)
					{
						// create a group which is not there (if told to)
						groupId = userMgrRemote.createGroup(digestPrefix, groupInfo.name);
					}

					// Tested with <= so an id of 0 is treated like a missing group and all of that
					// group's entries are skipped.
					if (groupId <= 0)
					{
						importHandler.notifyWorkDone(-1);
						// don't do anything with security in case the group is not there
						continue;
					}

					Iterator iteratorElementInfo = groupInfo.elementInfoSet.iterator();
					while (iteratorElementInfo.hasNext())
					{
						GroupElementInfo groupElementInfo = (GroupElementInfo) iteratorElementInfo.next();

						String elementUUID = groupElementInfo.elementUuid;

						// Example: "srv.orders.total" gives dotPos 3, server "srv", then table
						// "orders" and column "total". An id starting with a dot (dotPos 0) or
						// with no dot takes the form branch.
						int dotPos = elementUUID.indexOf('.');

						if (dotPos > 0)
						{
							// column element: server.table.column
							String serverName = elementUUID.substring(0, dotPos);

							Integer integerFLType = new Integer(8);
							// The substitution entry under Integer 8, when present, maps server
							// names from the file to other server names before the local lookup.
							Map idTranslations = (Map) importInfo.substitutionMap.get(integerFLType);
							if (idTranslations != null)
							{
								// translate the server name if a substitution is known
								String substServername = (String) idTranslations.get(serverName);
								if (substServername != null)
								{
									serverName = substServername;
								}
							}

							String tableAndColumnName = elementUUID.substring(dotPos + 1);

							// Only the first dot after the server name splits table from column,
							// so "orders.a.b" gives table "orders" and column "a.b".
							int nextDotPos = tableAndColumnName.indexOf('.');
							if (nextDotPos > 0)
							{
								String tableName = tableAndColumnName.substring(0, nextDotPos);
								String columnName = tableAndColumnName.substring(nextDotPos + 1);

								DataServer localServerProxy = (DataServer) repository.getServer(serverName);

								if (localServerProxy == null)
								{
									// don't do anything with security in case something is missing
									continue;
								}

								Table table = localServerProxy.getTable(tableName);
								if (table == null || table.getColumn(columnName) == null)
								{
									// don't do anything with security in case something is missing
									continue;
								}

								// The right is stored under the name reported by the local server
								// object, not the possibly substituted name from the file.
								userMgrRemote.setTableSecurityAccess(digestPrefix, groupInfo.name, new Integer(
									groupElementInfo.columnInfoAccess), localServerProxy.getName(), tableName, columnName);
							}
							else
							{
								// Thrown inside the try, so the catch below reports it and no
								// further groups of this object are processed.
								throw new RepositoryException(strings[3]);
							}
						}
						else
						{
							// set security on form or on functionality element.
							UUID uuid = UUID.fromString(groupElementInfo.elementUuid);
							userMgrRemote.setFormSecurityAccess(digestPrefix, groupInfo.name, new Integer(groupElementInfo.elementAccess), uuid,
								objectInfo.info.name);
						}
					}
					importHandler.notifyWorkDone(-1);
				}
				return;
			}
			catch (Exception e)
			{
				// errors in the security import are reported, not rethrown
				importHandler.info(strings[2] + e, 3);
				logger.error("", e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Imports users only when both digestEntryName and digestPrefix are set and the policy is
	 * non-zero. With policy 2, an existing user of the same name is deleted and recreated; other
	 * non-zero values keep existing users and only add group memberships. Each processed user ends
	 * with notifyWorkDone(-1), except users whose record could not be created.
	 */
	public void importUserInfo(Set<UserInfo> userInfo)
	{
		try
		{
			if (userInfo == null)
			{
				// no info in import file
				return;
			}

			if (digestEntryName == null || digestPrefix == null)
			{
				importHandler.info(strings[11], 2);
			}
			else
			{
				int doImport = importHandler.askUserImportPolicy();

				if (doImport == 0)
				{
					importHandler.info(strings[10], 1);
					return;
				}

				boolean doAddUsersToAdministratorGroup = importHandler.getAddUsersToAdministratorGroup();

				boolean deleteFirst = (doImport == 2);
				// Caches group name to id across all users so each found group is looked up once;
				// unknown groups are not cached and are looked up again for every user that names
				// them.
				HashMap groupIdToGroupNameMap = new HashMap();

				int userIdForThisRec = -1;

				ServerUserManager userManager = (ServerUserManager) ApplicationServerRegistry.get().getUserManager();

				Iterator iteratorUser = userInfo.iterator();
				while (iteratorUser.hasNext())
				{
					UserInfo userInfoElement = (UserInfo) iteratorUser.next();

					// -1 means no user with this name exists under the prefix.
					userIdForThisRec = userManager.getUserIdByUserName(digestPrefix, userInfoElement.name);
					if (userIdForThisRec != -1 && deleteFirst)
					{
						userManager.deleteUser(digestPrefix, userIdForThisRec);
						userIdForThisRec = -1;
					}
					if (userIdForThisRec == -1)
					{
						// The file's name, password and uid are passed as given; a -1 result
						// reports the user and skips it without notifying work.
						userIdForThisRec = userManager.createUserRecord(digestPrefix, userInfoElement.name, userInfoElement.password, userInfoElement.uid);
						if (userIdForThisRec == -1)
						{
							importHandler.info(strings[13] + userInfoElement.name + strings[16], 3);
							continue;
						}
					}

					Iterator iteratorGroup = userInfoElement.groupSet.iterator();
					while (iteratorGroup.hasNext())
					{
						String groupName = (String) iteratorGroup.next();
						Integer groupId = (Integer) groupIdToGroupNameMap.get(groupName);
						if (groupId == null)
						{
							groupId = new Integer(userManager.getGroupId(digestPrefix, groupName));
							 if (groupId.intValue() == -1)
							 {
								importHandler.info(strings[7] + groupName + strings[15] + userInfoElement.name + strings[17], 3);
								continue;
							 }
							groupIdToGroupNameMap.put(groupName, groupId);
						}

						// Membership in the group named by strings[14] is added only when
						// getAddUsersToAdministratorGroup allowed it; that group is still looked
						// up and cached before this check.
						if (strings[14].equals(groupName) && !doAddUsersToAdministratorGroup)
						{
							importHandler.info(strings[9] + userInfoElement.name + strings[8] + strings[14] + strings[16], 1);
							continue;
						}
						userManager.addUserToGroup(digestPrefix, userIdForThisRec, groupId);
					}

					importHandler.notifyWorkDone(-1);
				}
			}
		}
		catch (Throwable e)
		{
			// errors in the user import are reported, not rethrown
			importHandler.info(strings[12] + e, 3);
			logger.error("", e); //$NON-NLS-1$
		}
	}

	// string table, XOR-decoded with a five-character key
	private static final String[] strings = decode(new String[]{
		"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
	}, new char[]{14, 18, 111, 79, 38});

	/**
	 * Each char is XORed with the key char at its index modulo the key length, so with five key
	 * chars the key cycles 0..4 along each string; results are interned. Running it again with the
	 * same key restores the input.
	 */
	private static String[] decode(String[] encoded, char[] key)
	{
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++)
			{
				chars[j] ^= key[j % key.length];
			}
			decoded[i] = new String(chars).intern();
		}
		return decoded;
	}

	/**
	 * Writes the whole ImportInfo with Java serialization to a file in the directory named by a
	 * system property, replacing any existing file there. An IOException is logged through Debug
	 * and not rethrown, so a failed write does not fail the import.
	 */
	public void importingDone(ImportInfo importInfo, IRootObject[] rootObjects, ImportTransactable importTransactable) throws RepositoryException
	{
		ObjectOutputStream oos = null;
		FileOutputStream fos = null;
		try
		{
			String homeDir = System.getProperty(strings[4]);
			File importSerFile = new File(homeDir, strings[6]);
			fos = new FileOutputStream(importSerFile);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(importInfo);
			// Each stream is closed and nulled in turn so the finally block only closes what a
			// failure left open.
			oos.close();
			oos = null;
			fos.close();
			fos = null;
		}
		catch (IOException e)
		{
			Debug.error(strings[5], e);
		}
		finally
		{
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException e)
				{
				}
			}

			if (oos != null)
			{
				try
				{
					oos.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	/**
	 * For each solution marked as a pre-import hook, in array order, calls runSolutionCheck with
	 * true and then flushes that solution from the repository when one is set.
	 */
	public void executePreImport(ImportInfo importInfo, IRootObject[] rootObjects, ImportTransactable importTransactable) throws RepositoryException
	{
		// Executing the preimporthooks
		for (Solution solution : solutions)
		{
			if (SolutionMetaData.isPreImportHook(solution))
			{
				runSolutionCheck(solution, strings[1], true);
				if (repository != null) repository.flushRootObject(solution.getID());
			}
		}
	}

	/**
	 * Mirrors executePreImport for solutions marked as post-import hooks, passing false to
	 * runSolutionCheck.
	 */
	public void executePostImport() throws RepositoryException
	{
		// Executing the postimporthooks
		for (Solution solution : solutions)
		{
			if (SolutionMetaData.isPostImportHook(solution))
			{
				runSolutionCheck(solution, strings[0], false);
				if (repository != null) repository.flushRootObject(solution.getID());
			}
		}
	}
}

/*
 * Imports group security settings and users from an XML import into the server's user manager,
 * writes the finished import info to a file, and runs the pre- and post-import hook solutions. The
 * import framework drives the flow through the overridden callbacks, while executePostImport is a
 * public method with no override that callers must invoke themselves. All user-facing messages
 * come from the decoded strings table. Failures inside the security and user imports are reported
 * through the user channel and the log, never thrown, so one bad entry ends only that call.
 */
package com.pritalia.j2db.server.xmlimport;

import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.persistence.AbstractRepository;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.SolutionMetaData;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.server.transaction.DatabaseServer;
import com.pritalia.j2db.server.dataprocessing.AbstractUserManager;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IUserManager;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.UUID;
import com.pritalia.j2db.util.xmlxport.GroupInfo;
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
 * Import handler that imports security and user info and runs the import hooks of the solutions.
 */
public class SolutionImporter2 extends ServerImportHandler
{
	/**
	 * Solutions checked for import hooks; this is the caller's array as passed, not a copy.
	 */
	private final Solution[] solutions;

	// the strings are stored XOR-encoded with a five character key
	private final static String[] strings = new String[] { //
	decode(""), //
			decode(""), //
			decode(""), //
			decode(""), //
			decode(""), //
			decode(""), //
			decode(""), //
			decode(""), //
			decode(""), //
			decode(""), //
			decode(""), //
			decode(""), //
			decode(""), //
			decode(""), //
			decode(""), //
			decode(""), //
			decode(""), //
			decode(""), //
	};

	/**
	 * Each character is XORed with a mask picked by its index modulo 5, so the key repeats every
	 * five characters; XOR undoes itself, so the same routine both encodes and decodes. Interning
	 * lets these strings be compared by identity with equal literals.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		int i = 0;
		do
		{
			int mask;
			switch (i % 5)
			{
				case 0 :
					mask = 120;
					break;
				case 1 :
					mask = 114;
					break;
				case 2 :
					mask = 8;
					break;
				case 3 :
					mask = 83;
					break;
				default :
					mask = 101;
					break;
			}
			chars[i] = (char)(chars[i] ^ mask);
			i++;
		}
		while (i < chars.length);
		return new String(chars).intern();
	}


	/**
	 * Keeps a reference to the solutions array for the hook runners.
	 */
	public SolutionImporter2(VersionInfo v, IDataServer dataServer, String clientId, IXMLImportUserChannel userChannel, AbstractRepository r, Solution[] solution)
	{
		super(v, dataServer, clientId, userChannel, r);
		this.solutions = solution;
	}

	/**
	 * Does nothing, so rootInfo keeps whatever ID it already had.
	 */
	@Override
	public void getRootObjectIdForImport(ImportInfo importInfo, RootObjectImportInfo rootInfo) throws RepositoryException
	{
	}

	@Override
	public void importSecurityInfo(ImportInfo importInfo, RootObjectImportInfo rootInfo) throws RepositoryException
	{
		// Without a security set or a solution name there is nothing to import, and the method
		// returns silently.
		if (rootInfo.securityInfoSet != null && rootInfo.info.name != null)
		{
			try
			{
				if (ApplicationServerRegistry.get().getLocalRepository().getActiveRootObject(rootInfo.info.name, 43) == null)
				{
					// skip import of security.
					return; // solution was not imported.
				}
				Iterator it2 = rootInfo.securityInfoSet.iterator();
				IUserManager um = ApplicationServerRegistry.get().getUserManager();
				while (it2.hasNext())
				{
					GroupInfo groupInfo = (GroupInfo)it2.next();
					int groupId = um.getGroupId(clientId, groupInfo.name);
					// A negative ID means the group is unknown; with any import policy other than
					// 0 it is created here.
					if (groupId < 0 && 0 != userChannel.askUserImportPolicy()) //don't create any groups when set to 0
					{
						// create group
						groupId = um.createGroup(clientId, groupInfo.name);
					}
					// Only positive IDs count as existing groups, so a group that is still missing
					// after the lookup and creation steps gets no access rules.
					if (groupId > 0)
					{
						//update user group access; form, columns
						Iterator elementIt = groupInfo.elementInfoSet.iterator();
						while (elementIt.hasNext())
						{
							GroupInfo.GroupElementInfo element = (GroupInfo.GroupElementInfo)elementIt.next();
							String itemRef = element.elementUuid;
							//see if it is a form uuid or a column uuid (is made of serverName.tableName.columnName
							//check first for '.', no form uuid can have a .
							int sepIndex = itemRef.indexOf('.');
							// A dot at index 0 is not treated as a column reference; such an entry
							// falls to the form branch.
							if (sepIndex > 0)
							{
								//is columnInfo, by format
								String serverName = itemRef.substring(0, sepIndex);

								//check for servername remapping
								Integer key = new Integer(8);
								// Server renames come from the substitution map entry under key 8;
								// when that entry or the name is missing, the server name from the
								// XML is kept.
								Map replacementMap = (Map)importInfo.substitutionMap.get(key);
								if (replacementMap != null)
								{
									String replacedName = (String)replacementMap.get(serverName);
									if (replacedName != null)
									{
										serverName = replacedName;
									}
								}

								// Example: "srv.orders.total" gives server "srv" and
								// "orders.total", then cIndex 6 splits it into table "orders" and
								// column "total"; any further dots stay in the column name.
								String tableAndColumn = itemRef.substring(sepIndex + 1);
								int cIndex = tableAndColumn.indexOf('.');
								if (cIndex <= 0)
								{
									throw new RepositoryException(strings[0]);
								}
								String tableName = tableAndColumn.substring(0, cIndex);
								String columnName = tableAndColumn.substring(cIndex + 1);
								DatabaseServer server = (DatabaseServer)repository.getServer(serverName);
								if (server == null)
								{
									// Rules for servers this repository does not know are skipped
									// without any message.
									continue;
								}
								Table t = server.getTable(tableName);
								// Access is set only if both the table and the column exist on the
								// server, so stale column references are dropped.
								if (t != null && t.getColumn(columnName) != null)
								{
									um.setTableSecurityAccess(clientId, groupInfo.name, new Integer(element.columnInfoAccess), server.getName(), tableName, columnName);
								}
							}
							else
							{
								// Anything without a usable dot is parsed as a form UUID and
								// applied to the form within this solution.
								UUID formsRef = UUID.fromString(element.elementUuid);
								um.setFormSecurityAccess(clientId, groupInfo.name, new Integer(element.elementAccess), formsRef, rootInfo.info.name);
							}
						}
					}
					// Reports progress once per group, whether or not that group received any
					// rules.
					userChannel.notifyWorkDone(-1);
				}
			}
			catch (Exception e)
			{
				// An exception stops the rest of the groups, including one thrown by a malformed
				// UUID or a short column reference; it is reported at level 3 and logged.
				userChannel.info(new StringBuilder(strings[1]).append(e).toString(), 3);
				log.error("", e);
			}
		}
	}

	/**
	 * Does nothing, so rootInfo keeps whatever name it already had.
	 */
	@Override
	public void getRootObjectNameForImport(ImportInfo importInfo, RootObjectImportInfo rootInfo) throws RepositoryException
	{
	}


	@Override
	public void importUserInfo(Set<UserInfo> userSet)
	{
		try
		{
			if (userSet == null)
			{
				return;
			}
			if (dataServer == null || clientId == null)
			{
				userChannel.info(strings[5], 2);
				return;
			}

			int askUser = userChannel.askUserImportPolicy();
			// Policy 0 imports no users; policy 2 replaces existing users; other values keep an
			// existing user and only add group links.
			if (askUser == 0)
			{
				userChannel.info(strings[10], 1);
				return;
			}

			boolean addToAdministrator = userChannel.getAddUsersToAdministratorGroup();

			HashMap groupNameIdMap = new HashMap();
			Iterator it2 = userSet.iterator();
			AbstractUserManager um = (AbstractUserManager)ApplicationServerRegistry.get().getUserManager();
			while (it2.hasNext())
			{
				UserInfo u = (UserInfo)it2.next();
				int userId = um.getUserIdByUserName(clientId, u.name);
				if (userId != -1 && askUser == 2)
				{
					// Remove existing user.
					um.deleteUser(clientId, userId);
					// Resetting to -1 sends the deleted user through the insert path below, so the
					// user is recreated from the XML data.
					userId = -1;
				}
				if (userId == -1)
				{
					// create the new user
					userId = um.insertUser(clientId, u.name, u.password, u.uid);
					if (userId == -1)
					{
						//can not create user
						userChannel.info(new StringBuilder(strings[2]).append(u.name).append(strings[9]).toString(), 3);
						// A user who could not be created gets no group links and no progress
						// notification.
						continue;
					}
				}

				Iterator groupIt = u.groupSet.iterator();
				while (groupIt.hasNext())
				{
					String groupName = (String)groupIt.next();
					// Group IDs are cached for this call only; groups that are not found are not
					// cached, so each user who names them triggers a fresh lookup and message.
					Integer groupId = (Integer)groupNameIdMap.get(groupName);
					if (groupId == null)
					{
						groupId = new Integer(um.getGroupId(clientId, groupName));
						if (groupId.intValue() == -1)
						{
							// group does not exist
							userChannel.info(new StringBuilder(strings[11]).append(groupName).append(strings[4]).append(u.name).append(strings[6]).toString(),
								3);
							continue;
						}
						groupNameIdMap.put(groupName, groupId);
					}
					// Links to the group in strings[8] are skipped unless the channel allows
					// adding users to the administrator group.
					if (!addToAdministrator && strings[8].equals(groupName))
					{
						userChannel.info(new StringBuilder(strings[12]).append(u.name).append(strings[3]).append(strings[8]).append(strings[9]).toString(),
							1);
						continue;
					}
					// add user group association
					um.addUserToGroup(clientId, userId, groupId);
				}
				// Progress is reported once for each user who exists or was created.
				userChannel.notifyWorkDone(-1);
			}
		}
		catch (Throwable ex)
		{
			// Throwable is caught, so even errors end the user import quietly, leaving users
			// processed so far in place.
			userChannel.info(new StringBuilder(strings[7]).append(ex).toString(), 3);
			log.error("", ex);
		}
	}

	/**
	 * After import, serializes the import info to a file in the directory given by a system property.
	 */
	@Override
	public void importingDone(ImportInfo importInfo, IRootObject[] importedMetadataRootObjects, ImportTransactable importTa) throws RepositoryException
	{
		// write the import info to a file
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try
		{
			// If the property is unset, the parent is null and the file name resolves against the
			// working directory.
			String tmpDir = System.getProperty(strings[14]);
			File infoFile = new File(tmpDir, strings[15]);
			fos = new FileOutputStream(infoFile);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(importInfo);
			// Closing and nulling each stream on success stops the finally block from closing it
			// again; if the ObjectOutputStream constructor fails, the raw stream is still closed
			// there.
			oos.close();
			oos = null;
			fos.close();
			fos = null;
		}
		catch (IOException e)
		{
			// A write failure is only logged, and the import is not failed.
			Debug.error(strings[13], e);
		}
		finally
		{
			if (fos != null) try
			{
				fos.close();
			}
			catch (IOException e)
			{
			}
			if (oos != null) try
			{
				oos.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	/**
	 * Run pre-import hooks
	 */
	@Override
	public void executePreImport(ImportInfo importInfo, IRootObject[] metadata_root_objects, ImportTransactable importTa) throws RepositoryException
	{
		// Hooks run in array order, one solution at a time.
		for (Solution s : solutions)
		{
			if (SolutionMetaData.isPreImportHook(s))
			{
				runSolutionInThread(s, strings[17], true);
				// After its hook runs, each solution is flushed from the repository by ID; this
				// step is skipped when there is no repository.
				if (repository != null) repository.flushRootObject(s.getID());
			}
		}
	}

	/**
	 * Run post-import hooks
	 */
	public void executePostImport() throws RepositoryException
	{
		// Same loop as the pre-import hooks, but it checks the post-import flag and passes false
		// to the runner.
		for (Solution s : solutions)
		{
			if (SolutionMetaData.isPostImportHook(s))
			{
				runSolutionInThread(s, strings[16], false);
				if (repository != null) repository.flushRootObject(s.getID());
			}
		}
	}
}

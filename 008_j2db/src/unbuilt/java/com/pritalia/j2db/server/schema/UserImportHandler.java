/*
 * Imports users, their group memberships and group security settings from parsed export data into
 * the server's user manager, then saves the import data to a file. importUserInfo and
 * importSecurityInfo both get the user manager from ApplicationServerRegistry and use the
 * clientId, userChannel and repository held by the base class, plus the strings table below. Each
 * user or group processed is reported through notifyWorkDone, and problems go to userChannel.info.
 * Both methods catch their exceptions and report them, so an exception ends that method's loop
 * without reaching the caller. importingDone serializes the ImportInfo into a file in a directory
 * named by a system property.
 */
package com.pritalia.j2db.server.schema;

import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.persistence.AbstractRepository;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.server.dataprocessing.UserManagerBase;
import com.pritalia.j2db.server.connection.DatabaseServer;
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
 * The handler for importing security info, users, usergroups and user/group associations
 * from exported XML.
 */
public class UserImportHandler extends DatabaseImportHandler
{

	/**
	 * Constructor
	 * 
	 * @param versionInfo Version info of the imported XML.
	 * @param dataServer The data server.
	 * @param clientId Client id used for the user manager calls.
	 * @param userChannel The user channel to interact with the user.
	 * @param localRepository The repository used to look up servers.
	 */
	public UserImportHandler(VersionInfo versionInfo, IDataServer dataServer, String clientId, IXMLImportUserChannel userChannel,
		AbstractRepository localRepository)
	{
		// Passes every argument straight to DatabaseImportHandler, which keeps them for the import
		// methods below.
		super(versionInfo, dataServer, clientId, userChannel, localRepository);
	}

	/**
	 * Creates or reuses a user for each UserInfo and adds it to its listed groups, following the
	 * policy returned by askUserImportPolicy. The method returns early, without touching the user
	 * manager, when userSet is null, when there is no data server or client id, or when the policy
	 * is 0. A user whose insert returns -1 is reported and skipped, and notifyWorkDone is not
	 * called for that user. Any Throwable stops the whole loop, so users after the failing one are
	 * not imported.
	 */
	@Override
	public void importUserInfo(Set<UserInfo> userSet)
	{
		try
		{
			if (userSet == null) return;
			if (dataServer == null || clientId == null)
			{
				userChannel.info(strings[9], 2);
				return;
			}
			int userImportOption = userChannel.askUserImportPolicy();
			if (userImportOption == 0)
			{
				userChannel.info(strings[2], 1);
				return;
			}
			boolean addUsersToAdminGroup = userChannel.getAddUsersToAdministratorGroup();

			// Caches group ids by name across all users, so each group is looked up in the user
			// manager once; a lookup returning -1 is not cached and is retried and reported for
			// every user that lists that group.
			Map<String, Integer> groupIdMap = new HashMap<String, Integer>();

			// The cast requires the registry's user manager to be a UserManagerBase; otherwise the
			// ClassCastException is caught below and nothing is imported.
			UserManagerBase userManager = (UserManagerBase)ApplicationServerRegistry.get().getUserManager();

			for (Iterator<UserInfo> iter = userSet.iterator(); iter.hasNext();)
			{
				UserInfo userInfo = iter.next();
				// A result of -1 means no user with this name exists; the steps below depend on
				// that value.
				int userId = userManager.getUserIdByUserName(clientId, userInfo.name);

				// If the user exists, but the user import option is "replace users",
				// then we will delete the current user by name:
				if (userId != -1 && userImportOption == 2)
				{
					userManager.deleteUser(clientId, userId);
					userId = -1;
				}

				// If the user does not exist yet, insert a new one:
				if (userId == -1)
				{
					userId = userManager.insertUser(clientId, userInfo.name, userInfo.password, userInfo.uid);
					if (userId == -1)
					{
						userChannel.info(strings[6] + userInfo.name + strings[5], 3);
						continue;
					}
				}

				// Now loop the groups of this user.
				for (Iterator<String> iter2 = userInfo.groupSet.iterator(); iter2.hasNext();)
				{
					String groupName = iter2.next();
					Integer groupId = groupIdMap.get(groupName);
					if (groupId == null)
					{
						groupId = new Integer(userManager.getGroupId(clientId, groupName));
						if (groupId.intValue() == -1)
						{
							// Only this group is skipped; the user's other groups are still
							// processed.
							userChannel.info(strings[0] + groupName + strings[8] + userInfo.name + strings[1], 3);
							continue;
						}
						groupIdMap.put(groupName, groupId);
					}

					// The group named by strings[3] is checked after its id is resolved, so a
					// missing id is reported before this choice is made.
					if (strings[3].equals(groupName) && !addUsersToAdminGroup)
					{
						// The user does not want to add the imported users to the administrator group:
						userChannel.info(strings[4] + userInfo.name + strings[10] + strings[3] + strings[5], 1);
					}
					else
					{
						userManager.addUserToGroup(clientId, userId, groupId);
					}
				}
				// The value passed is -1.0F for every user.
				userChannel.notifyWorkDone(-1.0F);
			}
		}
		catch (Throwable e)
		{
			userChannel.info(strings[7] + e, 3);
			log.error("", e); //$NON-NLS-1$
		}
	}

	/**
	 * Leaves rootInfo unchanged.
	 */
	@Override
	public void getRootObjectNameForImport(ImportInfo importInfo, RootObjectImportInfo rootInfo) throws RepositoryException
	{
	}

	/**
	 * Leaves rootInfo unchanged.
	 */
	@Override
	public void getRootObjectIdForImport(ImportInfo importInfo, RootObjectImportInfo rootInfo) throws RepositoryException
	{
	}

	/**
	 * Applies each group's saved security entries to the user manager, creating a missing group
	 * unless the import policy is 0. The method returns without action when there are no security
	 * entries, when the root object has no name, or when the repository no longer has an active
	 * root object of that name. An entry with a dot after its first character is read as
	 * server.table.column and sets table security; any other entry is parsed whole as a UUID and
	 * sets form security. An exception, including the one thrown for an entry with no second dot,
	 * is reported and ends the loop, so later groups are skipped.
	 */
	@Override
	public void importSecurityInfo(ImportInfo importInfo, RootObjectImportInfo rootInfo) throws RepositoryException
	{
		if (rootInfo.securityInfoSet == null || rootInfo.info.name == null) return;
		try
		{
			// Check to see if this root object (still) exists
			if (ApplicationServerRegistry.get().getLocalRepository().getActiveRootObject(rootInfo.info.name, 43) == null) return;

			IUserManager userManager = ApplicationServerRegistry.get().getUserManager();
			for (Iterator<GroupInfo> iterator = rootInfo.securityInfoSet.iterator(); iterator.hasNext();)
			{
				GroupInfo groupInfo = iterator.next();
				int groupId = userManager.getGroupId(clientId, groupInfo.name);

				// askUserImportPolicy is called again for each group that is not found.
				if (groupId < 0 && userChannel.askUserImportPolicy() != 0)
				{
					groupId = userManager.createGroup(clientId, groupInfo.name);
				}

				// Only a positive id counts as an existing group, so groups whose lookup or create
				// call returns 0 or a negative value get no security entries, though
				// notifyWorkDone is still called for them.
				if (groupId > 0)
				{
					for (Iterator<GroupElementInfo> iterator2 = groupInfo.elementInfoSet.iterator(); iterator2.hasNext();)
					{
						GroupElementInfo groupElementInfo = iterator2.next();
						String elementUuid = groupElementInfo.elementUuid;
						int dotIndex = elementUuid.indexOf('.');
						if (dotIndex > 0) // Table security.
						{
							// Example: for "srv.orders.total" the server is "srv", the table is
							// "orders" and the column is "total". The column part keeps any
							// further dots, so "srv.a.b.c" gives column "b.c".
							String serverName = elementUuid.substring(0, dotIndex);
							// See if the server name should be replaced:
							Integer repTypeKey = new Integer(8);
							// The substitution map entry under key 8 maps exported server names to
							// local ones; without that entry or a match, the exported name is
							// kept.
							Map<String, String> tableReplacements = (Map<String, String>)importInfo.substitutionMap.get(repTypeKey);
							if (tableReplacements != null)
							{
								String newServerName = tableReplacements.get(serverName);
								if (newServerName != null) serverName = newServerName;
							}
							elementUuid = elementUuid.substring(dotIndex + 1);
							dotIndex = elementUuid.indexOf('.');
							if (dotIndex > 0) // Table security.
							{
								String tableName = elementUuid.substring(0, dotIndex);
								String columnName = elementUuid.substring(dotIndex + 1);
								DatabaseServer server = (DatabaseServer)repository.getServer(serverName);
								// Table security is set only when the server, table and column all
								// exist locally; otherwise the entry is dropped with no message.
								if (server != null)
								{
									Table table = server.getTable(tableName);
									if (table != null)
									{
										if (table.getColumn(columnName) != null)
										{
											// server.getName() is passed, which is the name of the
											// server actually found, after any substitution.
											userManager.setTableSecurityAccess(clientId, groupInfo.name, new Integer(groupElementInfo.columnInfoAccess), server.getName(),
												tableName, columnName);
										}
									}
								}
							}
							else
							{
								throw new RepositoryException(strings[12]);
							}
						}
						else
						{
							// An entry with no dot, or a dot at index 0, ends up here, and a
							// string that UUID.fromString cannot parse raises an exception that is
							// caught below.
							UUID uuid = UUID.fromString(groupElementInfo.elementUuid);
							userManager.setFormSecurityAccess(clientId, groupInfo.name, new Integer(groupElementInfo.elementAccess), uuid, rootInfo.info.name);
						}
					}
				}

				userChannel.notifyWorkDone(-1.0F);
			}
		}
		catch (Exception e)
		{
			userChannel.info(strings[11] + e, 3);
			log.error("", e); //$NON-NLS-1$
		}
	}

	/**
	 * Writes importInfo to a file with Java serialization, so every object it reaches must be
	 * serializable. An IOException is logged, not thrown.
	 */
	@Override
	public void importingDone(ImportInfo importInfo, IRootObject[] importedObjects, ImportTransactable importTransactable) throws RepositoryException
	{
		FileOutputStream fileOutputStream = null;
		ObjectOutputStream objStream = null;
		try
		{
			final String tempDir = System.getProperty(strings[13]);
			final File importInfoFile = new File(tempDir, strings[15]);
			fileOutputStream = new FileOutputStream(importInfoFile);
			objStream = new ObjectOutputStream(fileOutputStream);
			// Each stream is closed and set to null on success, so the finally block closes only
			// streams left open after an exception.
			objStream.writeObject(importInfo);
			objStream.close();
			objStream = null;
			fileOutputStream.close();
			fileOutputStream = null;
		}
		catch (IOException e)
		{
			Debug.error(strings[14], e);
		}
		finally
		{
			if (fileOutputStream != null) try
			{
				fileOutputStream.close();
			}
			catch (IOException e)
			{
			}
			if (objStream != null) try
			{
				objStream.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	/**
	 * Holds the messages and names used by the methods above; the static block below fills all 16
	 * slots once, when the class loads.
	 */
	private static final String[] strings;

	/*
	 * _____________________________________________________________ Declaration of the string table
	 */
	static
	{
		String[] s = new String[16];
		String[] decrypt_s0 = s;
		int decrypt_i1 = 0;
		String decrypt_s2 = ""; //$NON-NLS-1$
		int decrypt_i3 = -1;

		decrypt : for (;;)
		{
			int decrypt_i4 = decrypt_i3;
			char[] decrypt_akey = decrypt_s2.toCharArray();
			char[] decrypt_achar = decrypt_akey;
			int decrypt_ichar = 0;

			// XOR every character with a repeating five-value key
			do
				decrypt_achar[decrypt_ichar] ^= decrypt_ichar % 5 == 0 ? 33
					: decrypt_ichar % 5 == 1 ? 2 : decrypt_ichar % 5 == 2 ? 113 : decrypt_ichar % 5 == 3 ? 85 : 87;
			while (++decrypt_ichar < decrypt_achar.length);

			String decrypt_s5 = new String(decrypt_achar).intern();

			// Each pass stores the current string at index decrypt_i1 and chooses the index and
			// case for the next pass. The first pass takes the default branch because decrypt_i3
			// starts at -1 and fills slot 0; case 0 fills slot 1, and so on until case 14 fills
			// slot 15, publishes the array and leaves the loop.
			switch (decrypt_i4)
			{
				case 0:
					decrypt_s0[decrypt_i1] = decrypt_s5;
					decrypt_s0 = s;
					decrypt_i1 = 2;
					decrypt_s2 = ""; //$NON-NLS-1$
					decrypt_i3 = 1;
					break;
				case 1:
					decrypt_s0[decrypt_i1] = decrypt_s5;
					decrypt_s0 = s;
					decrypt_i1 = 3;
					decrypt_s2 = ""; //$NON-NLS-1$
					decrypt_i3 = 2;
					break;
				case 2:
					decrypt_s0[decrypt_i1] = decrypt_s5;
					decrypt_s0 = s;
					decrypt_i1 = 4;
					decrypt_s2 = ""; //$NON-NLS-1$
					decrypt_i3 = 3;
					break;
				case 3:
					decrypt_s0[decrypt_i1] = decrypt_s5;
					decrypt_s0 = s;
					decrypt_i1 = 5;
					decrypt_s2 = ""; //$NON-NLS-1$
					decrypt_i3 = 4;
					break;
				case 4:
					decrypt_s0[decrypt_i1] = decrypt_s5;
					decrypt_s0 = s;
					decrypt_i1 = 6;
					decrypt_s2 = ""; //$NON-NLS-1$
					decrypt_i3 = 5;
					break;
				case 5:
					decrypt_s0[decrypt_i1] = decrypt_s5;
					decrypt_s0 = s;
					decrypt_i1 = 7;
					decrypt_s2 = ""; //$NON-NLS-1$
					decrypt_i3 = 6;
					break;
				case 6:
					decrypt_s0[decrypt_i1] = decrypt_s5;
					decrypt_s0 = s;
					decrypt_i1 = 8;
					decrypt_s2 = ""; //$NON-NLS-1$
					decrypt_i3 = 7;
					break;
				case 7:
					decrypt_s0[decrypt_i1] = decrypt_s5;
					decrypt_s0 = s;
					decrypt_i1 = 9;
					decrypt_s2 = ""; //$NON-NLS-1$
					decrypt_i3 = 8;
					break;
				case 8:
					decrypt_s0[decrypt_i1] = decrypt_s5;
					decrypt_s0 = s;
					decrypt_i1 = 10;
					decrypt_s2 = ""; //$NON-NLS-1$
					decrypt_i3 = 9;
					break;
				case 9:
					decrypt_s0[decrypt_i1] = decrypt_s5;
					decrypt_s0 = s;
					decrypt_i1 = 11;
					decrypt_s2 = ""; //$NON-NLS-1$
					decrypt_i3 = 10;
					break;
				case 10:
					decrypt_s0[decrypt_i1] = decrypt_s5;
					decrypt_s0 = s;
					decrypt_i1 = 12;
					decrypt_s2 = ""; //$NON-NLS-1$
					decrypt_i3 = 11;
					break;
				case 11:
					decrypt_s0[decrypt_i1] = decrypt_s5;
					decrypt_s0 = s;
					decrypt_i1 = 13;
					decrypt_s2 = ""; //$NON-NLS-1$
					decrypt_i3 = 12;
					break;
				case 12:
					decrypt_s0[decrypt_i1] = decrypt_s5;
					decrypt_s0 = s;
					decrypt_i1 = 14;
					decrypt_s2 = ""; //$NON-NLS-1$
					decrypt_i3 = 13;
					break;
				case 13:
					decrypt_s0[decrypt_i1] = decrypt_s5;
					decrypt_s0 = s;
					decrypt_i1 = 15;
					decrypt_s2 = ""; //$NON-NLS-1$
					decrypt_i3 = 14;
					break;
				case 14:
					decrypt_s0[decrypt_i1] = decrypt_s5;
					strings = s;
					break decrypt;
				default:
					decrypt_s0[decrypt_i1] = decrypt_s5;
					decrypt_s0 = s;
					decrypt_i1 = 1;
					decrypt_s2 = ""; //$NON-NLS-1$
					decrypt_i3 = 0;
					break;
			}
		}
	}
}

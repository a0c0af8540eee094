/*
 * Runs the import-time steps for a fixed array of solutions. Pre- and post-import hooks run for
 * each solution whose metadata flags them, and the repository copy is flushed or removed
 * afterwards. Group security is applied to forms and columns when the solution is already loaded;
 * otherwise only missing groups are created. Users are imported and added to groups according to
 * the policy that the user channel returns. When import finishes, the ImportInfo is serialized to
 * a file. Shared state comes from the base importer: repository, serverName, dataServer and
 * userChannel.
 */
package com.pritalia.j2db.server.xmlimport;

import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.persistence.AbstractRepository;
import com.pritalia.j2db.persistence.Column;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.SolutionMetaData;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.server.dataprocessing.DataServerBase;
import com.pritalia.j2db.server.persistence.DatabaseServer;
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

public class SolutionImporter extends BaseImporter
{

	/**
	 * Solutions given at construction; both hook loops walk them in array order.
	 */
	private final Solution[] solutions;

	/**
	 * Message texts, a system property name and a file name, read by fixed index throughout the
	 * class.
	 */
	private static final String[] strings;

	// decodes the string table, stored as length-prefixed segments in two blocks
	static
	{
		String[] decoded = new String[20];
		int count = 0;
		String[] blocks = { "", "" };
		int[] firstLengths = { '\u0010', '"' };
		int[] keys = { 74, 115 };
		int[] mask = { 32, 62, 2, 19, 37, 78, 120 };
		// Each block's first segment length comes from firstLengths, and the char right after a
		// segment gives the next segment's length.
		for (int block = 0; block < blocks.length; block++)
		{
			String data = blocks[block];
			int segmentLength = firstLengths[block];
			int pos = 0;
			while (true)
			{
				char[] chars = data.substring(pos, pos + segmentLength).toCharArray();
				int index = 0;
				do
				{
					// XORs each char with the block key combined with a mask entry that repeats
					// every 7 chars.
					chars[index] = (char)(chars[index] ^ (keys[block] ^ mask[index % 7]));
					index++;
				}
				while (index < chars.length);
				decoded[count++] = new String(chars).intern();
				pos += segmentLength;
				if (pos >= data.length()) break;
				segmentLength = data.charAt(pos);
				pos++;
			}
		}
		strings = decoded;
	}

	public SolutionImporter(VersionInfo versionInfo, IDataServer dataServer, String serverName, IXMLImportUserChannel userChannel,
		AbstractRepository rep, Solution[] selectioninsort)
	{
		super(versionInfo, dataServer, serverName, userChannel, rep);
		this.solutions = selectioninsort;
	}

	@Override
	public boolean shouldCheckRepositorySolutionsOverride()
	{
		return false;
	}

	@Override
	public void getRootObjectIdForImport(ImportInfo importInfo, RootObjectImportInfo rootObjectImportInfo) throws RepositoryException
	{
	}

	@Override
	public void getRootObjectNameForImport(ImportInfo importInfo, RootObjectImportInfo rootObjectImportInfo) throws RepositoryException
	{
	}

	/**
	 * Skips solutions without the pre-import flag and skips the flush when there is no repository,
	 * so the hook still runs without one.
	 */
	@Override
	public void executePreImport(ImportInfo importInfo, IRootObject[] imported, ImportTransactable transactable) throws RepositoryException
	{
		for (Solution solution : solutions)
		{
			if (SolutionMetaData.isPreImportHook(solution))
			{
				runSolutionHook(solution, strings[6], true);
				if (repository != null)
				{
					repository.flushRootObject(solution.getID()); // flush after pre-import hook
				}
			}
		}
	}

	/**
	 * Not an override, so a caller must invoke it after import; each hooked solution's root object
	 * is then removed from the repository.
	 */
	public void executePostImport() throws RepositoryException
	{
		for (Solution solution : solutions)
		{
			if (SolutionMetaData.isPostImportHook(solution))
			{
				runSolutionHook(solution, strings[14], false);
				if (repository != null)
				{
					repository.removeRootObject(solution.getID()); // remove after post-import hook
				}
			}
		}
	}

	/**
	 * When solution is stored in DB we need to create all groups that do not have already a group
	 * in the db.
	 */
	private void createGroups(RootObjectImportInfo rootObjectImportInfo)
	{
		// Nothing to do without security info or a solution name.
		if (rootObjectImportInfo.securityInfoSet == null || rootObjectImportInfo.info.name == null) return;
		Iterator it = rootObjectImportInfo.securityInfoSet.iterator();
		IUserManager um = ApplicationServerRegistry.get().getUserManager();
		while (it.hasNext())
		{
			GroupInfo groupInfo = (GroupInfo)it.next();
			int groupId = um.getGroupId(serverName, groupInfo.name);
			if (groupId < 0)
			{
				// Policy 0 means groups are not created, so a missing group is skipped; the
				// channel is asked again for each missing group.
				if (userChannel.askUserImportPolicy() == 0)
				{
					continue;
				}
				um.createGroup(serverName, groupInfo.name);
			}
		}
	}

	/**
	 * Applies the imported group security to forms and columns when the solution is loaded,
	 * otherwise only the missing groups are created.
	 * 
	 * @see com.pritalia.j2db.server.xmlimport.BaseImporter#importSecurityInfo(com.pritalia.j2db.util.xmlxport.ImportInfo,
	 *      com.pritalia.j2db.util.xmlxport.RootObjectImportInfo)
	 */
	@Override
	public void importSecurityInfo(ImportInfo importInfo, RootObjectImportInfo rootObjectImportInfo) throws RepositoryException
	{
		if (rootObjectImportInfo.securityInfoSet == null || rootObjectImportInfo.info.name == null) return;
		try
		{
			// Security is only applied to a solution the local repository already has loaded.
			if (((AbstractRepository)ApplicationServerRegistry.get().getLocalRepository()).isSolutionLoaded(rootObjectImportInfo.info.name))
			{
				Iterator it = rootObjectImportInfo.securityInfoSet.iterator();
				IUserManager um = ApplicationServerRegistry.get().getUserManager();
				while (it.hasNext())
				{
					GroupInfo groupInfo = (GroupInfo)it.next();
					int groupId = um.getGroupId(serverName, groupInfo.name);
					// A missing group is created unless the policy is 0; the group id must then be
					// above 0 for its elements to be applied.
					if (groupId < 0 && userChannel.askUserImportPolicy() != 0)
					{
						groupId = um.createGroup(serverName, groupInfo.name);
					}
					if (groupId > 0)
					{
						Iterator eit = groupInfo.elementInfoSet.iterator();
						while (eit.hasNext())
						{
							GroupElementInfo groupElementInfo = (GroupElementInfo)eit.next();
							// A dot after the first char marks a column entry. Otherwise the whole
							// string is parsed as a form UUID, and a leading dot also goes that
							// way.
							int dotIndex = groupElementInfo.elementUuid.indexOf('.');
							if (dotIndex > 0)
							{
								//probably column security
								String columnNamePart = groupElementInfo.elementUuid.substring(0, dotIndex);
								// The substitution map under key 8 may rename the first part; for
								// "a.b.c" with a→d, the lookup uses server "d", table "b", column
								// "c".
								Integer tt = new Integer(8);
								Map substitutionMap = (Map)importInfo.substitutionMap.get(tt);
								if (substitutionMap != null)
								{
									String snp = (String)substitutionMap.get(columnNamePart);
									if (snp != null) columnNamePart = snp;
								}
								String jdbcPart;
								String tableNamePart;
								String columnNamePart2 = groupElementInfo.elementUuid.substring(dotIndex + 1);
								int dotIndex2 = columnNamePart2.indexOf('.');
								if (dotIndex2 > 0)
								{
									// server.table.column
									jdbcPart = columnNamePart2.substring(0, dotIndex2);
									tableNamePart = columnNamePart2.substring(dotIndex2 + 1);
								}
								else
								{
									// An entry with a single dot throws here. The catch below
									// reports it, which stops processing of all remaining groups.
									throw new RepositoryException(strings[15]);
								}
								DatabaseServer database = (DatabaseServer)repository.getServer(columnNamePart);
								// Elements whose server, table or column cannot be found are
								// skipped without a message.
								if (database == null) continue;
								Table table = database.getTable(jdbcPart);
								if (table == null) continue;
								Column column = table.getColumn(tableNamePart);
								if (column == null) continue;
								um.setTableSecurityAccess(serverName, groupInfo.name, new Integer(groupElementInfo.columnInfoAccess),
									database.getName(), jdbcPart, tableNamePart);
							}
							else
							{
								UUID formUuid = UUID.fromString(groupElementInfo.elementUuid);
								um.setFormSecurityAccess(serverName, groupInfo.name, new Integer(groupElementInfo.elementAccess), formUuid,
									rootObjectImportInfo.info.name);
							}
						}
					}
					// Work is reported once per group, whether or not anything was applied.
					userChannel.notifyWorkDone(-1);
				}
			}
			else
			{
				createGroups(rootObjectImportInfo);
			}
		}
		catch (Exception ex)
		{
			// Failures are reported at level 3 and logged rather than rethrown.
			userChannel.info(strings[8] + ex, 3);
			Log.error("", ex); //$NON-NLS-1$
		}
	}

	@Override
	public void importingDone(ImportInfo importInfo, IRootObject[] imported, ImportTransactable transactable) throws RepositoryException
	{
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try
		{
			// If the property is unset, the parent is null and the file is resolved against the
			// working directory.
			String folder = System.getProperty(strings[19]);
			File f = new File(folder, strings[1]);
			fos = new FileOutputStream(f);
			oos = new ObjectOutputStream(fos);
			// An ImportInfo that is not serializable raises an IOException, which is caught below.
			oos.writeObject(importInfo);
			oos.close();
			// Nulling after a successful close keeps the finally block from closing the streams
			// again.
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
			if (fos != null) try
			{
				fos.close();
			}
			catch (IOException e)
			{
				// ignore
			}
			if (oos != null) try
			{
				oos.close();
			}
			catch (IOException e)
			{
				// ignore
			}
		}
	}

	@Override
	public void importUserInfo(Set<UserInfo> users)
	{
		try
		{
			if (users == null) return;
			// Users cannot be stored without a data server and a server name, so this is reported
			// at level 2.
			if (dataServer == null || serverName == null)
			{
				userChannel.info(strings[7], 2);
				return;
			}

			int userImportPolicy = userChannel.askUserImportPolicy();
			// Policy 0 means users are not imported at all.
			if (userImportPolicy == 0)
			{
				userChannel.info(strings[18], 1);
				return;
			}

			boolean addAdmin = userChannel.getAddUsersToAdministratorGroup();

			// Caches group ids by name across users. Lookups that return -1 are not cached, so
			// they are retried for each user.
			Map groups = new HashMap();

			DataServerBase um = (DataServerBase)ApplicationServerRegistry.get().getUserManager();

			Iterator it = users.iterator();
			while (it.hasNext())
			{
				UserInfo userInfo = (UserInfo)it.next();

				int id = um.getUserIdByUserName(serverName, userInfo.name);
				// Policy 2 replaces an existing user by deleting and recreating it; any other
				// policy keeps the user and only adds groups.
				if (id != -1 && userImportPolicy == 2)
				{
					um.deleteUser(serverName, id);
					id = -1;
				}
				if (id == -1)
				{
					id = um.createUser(serverName, userInfo.name, userInfo.password, userInfo.uid);
					// A failed create is reported and the user is skipped, so no work is reported
					// for that user.
					if (id == -1)
					{
						userChannel.info(strings[17] + userInfo.name + strings[11], 3);
						continue;
					}
				}
				Iterator groupIt = userInfo.groupSet.iterator();
				while (groupIt.hasNext())
				{
					String group = (String)groupIt.next();
					Integer groupId = (Integer)groups.get(group);
					if (groupId == null)
					{
						groupId = new Integer(um.getGroupId(serverName, group));
						if (groupId.intValue() == -1)
						{
							userChannel.info(strings[2] + group + strings[10] +
								userInfo.name + strings[4], 3);
							continue;
						}
						groups.put(group, groupId);
					}

					// Membership in the group named at this index is added only when the channel
					// allows it; otherwise it is reported at level 1.
					if (strings[3].equals(group) && !addAdmin)
					{
						userChannel.info(
							strings[13] + userInfo.name + strings[0] +
								strings[12] + strings[16],
							1);
					}
					else
					{
						um.addUserToGroup(serverName, id, groupId);
					}
				}
				userChannel.notifyWorkDone(-1);
			}
		}
		catch (Throwable e)
		{
			userChannel.info(strings[9] + e, 3);
			Log.error("", e); //$NON-NLS-1$
		}
	}
}

/*
 * Import handler for solutions: it applies the exported group access rights on columns and forms,
 * creates users and adds them to groups as the user's import policy allows, runs the pre- and
 * post-import hooks of the given solutions and writes the ImportInfo to a file when importing is
 * done. Failures in security and user import are reported to the user channel and logged instead
 * of being thrown, so the import itself goes on. Its repository, log and user channel come from
 * the base handlers.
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
import com.pritalia.j2db.server.dataprocessing.UserManager;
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

public class SolutionImporter extends RepositoryImportHandler
{
	/**
	 * Solutions whose hooks executePreImport and executePostImport run; both loop over it, so it
	 * must not be null.
	 */
	private final Solution[] solutions;

	public SolutionImporter(VersionInfo version, IDataServer dataServer, String clientId, IXMLImportUserChannel userChannel, AbstractRepository repository,
							Solution[] solutions)
	{
		super(version, dataServer, clientId, userChannel, repository);
		this.solutions = solutions;
	}

	/**
	 * Empty override: this handler sets no root object id.
	 */
	@Override
	public void getRootObjectIdForImport(ImportInfo importInfo, RootObjectImportInfo roi) throws RepositoryException
	{
	}

	@Override
	public void importSecurityInfo(ImportInfo importInfo, RootObjectImportInfo roi) throws RepositoryException
	{
		// Nothing is done without security info or a root object name.
		if (roi.securityInfoSet != null && roi.info.name != null)
		{
			try
			{
				// Rights are applied only when the local repository has an active root object of
				// that name for type 43.
				if (ApplicationServerRegistry.get().getLocalRepository().getActiveRootObject(roi.info.name, 43) == null) return;
				Iterator groupIterator = roi.securityInfoSet.iterator();
				IUserManager userManager = ApplicationServerRegistry.get().getUserManager();
				while (groupIterator.hasNext())
				{
					GroupInfo groupInfo = (GroupInfo)groupIterator.next();
					int groupId = userManager.getGroupId(clientId, groupInfo.name);
					// A missing group is created only when the import policy is nonzero; a group
					// id of 0 or less is then skipped.
					if (groupId < 0 && userChannel.askUserImportPolicy() != 0)
					{
						groupId = userManager.createGroup(clientId, groupInfo.name);
					}
					if (groupId > 0)
					{
						Iterator elementIterator = groupInfo.elementInfoSet.iterator();
						while (elementIterator.hasNext())
						{
							GroupInfo.GroupElementInfo elementInfo = (GroupInfo.GroupElementInfo)elementIterator.next();
							String elementUuid = elementInfo.elementUuid;
							// column security entries are stored as server.table.column
							int serverSeparator = elementUuid.indexOf('.');
							if (serverSeparator > 0)
							{
								String serverName = elementUuid.substring(0, serverSeparator);
								// Server names are substituted through substitutionMap entry 8:
								// with srv1 mapped to srv2, "srv1.orders.total" sets access on
								// column total of table orders in srv2.
								Map serverNameSubstitutions = (Map)importInfo.substitutionMap.get(new Integer(8));
								if (serverNameSubstitutions != null)
								{
									String substitutedName = (String)serverNameSubstitutions.get(serverName);
									if (substitutedName != null)
									{
										serverName = substitutedName;
									}
								}
								String tableAndColumn = elementUuid.substring(serverSeparator + 1);
								int tableSeparator = tableAndColumn.indexOf('.');
								if (tableSeparator > 0)
								{
									String tableName = tableAndColumn.substring(0, tableSeparator);
									String columnName = tableAndColumn.substring(tableSeparator + 1);
									DatabaseServer server = (DatabaseServer)repository.getServer(serverName);
									// Entries whose server, table or column is not found are
									// skipped without a message.
									if (server == null) continue;
									Table table = server.getTable(tableName);
									if (table == null || table.getColumn(columnName) == null) continue;
									userManager.setTableSecurityAccess(clientId, groupInfo.name, new Integer(elementInfo.columnInfoAccess), server.getName(),
										tableName, columnName);
									continue;
								}
								// A server part without a second dot aborts: the catch below
								// reports it and the remaining groups are not applied.
								throw new RepositoryException(strings[0]);
							}
							// An element id without a dot must be a UUID; it sets form access
							// under the root object's name.
							UUID uuid = UUID.fromString(elementInfo.elementUuid);
							userManager.setFormSecurityAccess(clientId, groupInfo.name, new Integer(elementInfo.elementAccess), uuid, roi.info.name);
						}
					}
					userChannel.notifyWorkDone(-1.0F);
				}
			}
			catch (Exception e)
			{
				// Any failure ends the security import; it is reported at level 3 and logged, not
				// rethrown.
				userChannel.info(strings[1] + e, 3);
				log.error("", e);
			}
		}
	}

	@Override
	public void getRootObjectNameForImport(ImportInfo importInfo, RootObjectImportInfo roi) throws RepositoryException
	{
	}

	@Override
	public void importUserInfo(Set<UserInfo> userInfoSet)
	{
		try
		{
			if (userInfoSet == null) return;
			// Without a data server or client id users can't be stored; reported at level 2.
			if (dataServer == null || clientId == null)
			{
				userChannel.info(strings[9], 2);
				return;
			}

			// import the user info, create new users in the user table if the use import policy allows it
			int importPolicy = userChannel.askUserImportPolicy();
			if (importPolicy == 0)
			{
				userChannel.info(strings[8], 1);
				return;
			}
			boolean addUserToAdminGroup = userChannel.getAddUsersToAdministratorGroup();
			final Map<String, Integer> checkedGroups = new HashMap<String, Integer>();
			UserManager userManager = (UserManager)ApplicationServerRegistry.get().getUserManager();
			for (UserInfo info : userInfoSet)
			{
				int userUid = userManager.getUserIdByUserName(clientId, info.name);
				// Policy 2 replaces existing users; other nonzero policies keep them and only add
				// their groups.
				if (userUid != -1 && importPolicy == 2)
				{
					// delete the existing user
					userManager.deleteUser(clientId, userUid);
					userUid = -1;
				}
				if (userUid == -1)
				{
					// The exported name, password and uid are used; -1 means creation failed, so
					// the user is reported and skipped.
					userUid = userManager.createUserRecord(clientId, info.name, info.password, info.uid);
					if (userUid == -1)
					{
						userChannel.info(strings[10] + info.name + strings[13],
							3);
						continue;
					}
				}
				for (String group : info.groupSet)
				{
					// Group ids are cached across users so each group is looked up once; a missing
					// group is not cached and is reported again for every user in it.
					Integer groupId = checkedGroups.get(group);
					if (groupId == null)
					{
						groupId = new Integer(userManager.getGroupId(clientId, group));
						if (groupId.intValue() == -1)
						{
							userChannel.info(strings[11] + group + strings[14] + info.name +
										strings[16], 3);
							continue;
						}
						checkedGroups.put(group, groupId);
					}
					if (!strings[15].equals(group) || addUserToAdminGroup)// the Administrator group is only assigned when allowed
					{
						userManager.addUserToGroup(clientId, userUid, groupId);
					}
					else
					{
						userChannel.info(strings[6] + info.name +
									strings[12] + strings[15] + strings[13],
							1);
					}
				}
				// Progress is reported once per user.
				userChannel.notifyWorkDone(-1.0F);
			}
		}
		catch (Throwable t)
		{
			// Any throwable stops the remaining users; it is reported at level 3 and logged, not
			// rethrown.
			userChannel.info(strings[7] + t,
				3);
			log.error("", t);
		}
	}

	@Override
	public void importingDone(ImportInfo importInfo, IRootObject[] userRootObjects, ImportTransactable importTransactable)
		throws RepositoryException
	{
		// write out the importinfo file
		FileOutputStream out = null;
		ObjectOutputStream objectOutput = null;
		try
		{
			// The file goes into the directory of system property strings[4]; if the property is
			// unset, File(null, name) makes the name relative to the working directory.
			File file = new File(System.getProperty(strings[4]), strings[3]);
			out = new FileOutputStream(file);
			objectOutput = new ObjectOutputStream(out);
			// ImportInfo must be serializable; otherwise the IOException is only logged.
			objectOutput.writeObject(importInfo);
			objectOutput.close();
			// Nulling after each close keeps finally from closing twice; after a failure finally
			// closes what is still open.
			objectOutput = null;
			out.close();
			out = null;
		}
		catch (IOException e)
		{
			// A failed write is only logged and does not fail the import.
			Debug.error(strings[2], e);
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException ex)
				{
				}
			}
			if (objectOutput != null)
			{
				try
				{
					objectOutput.close();
				}
				catch (IOException ex)
				{
				}
			}
		}
	}

	@Override
	public void executePreImport(ImportInfo importInfo, IRootObject[] userRootObjects, ImportTransactable t) throws RepositoryException
	{
		for (Solution element : solutions)
		{
			Solution solution = element;
			// Only solutions marked with a pre-import hook run it; each is flushed from the
			// repository afterwards when there is one.
			if (SolutionMetaData.isPreImportHook(solution))
			{
				runSolutionCheck(solution, strings[17], true);
				if (repository != null) repository.flushRootObject(solution.getID());
			}
		}
	}

	public void executePostImport() throws RepositoryException
	{
		for (Solution element : solutions)
		{
			Solution solution = element;
			// Same as executePreImport for post-import hooks, with false as the last argument of
			// runSolutionCheck.
			if (SolutionMetaData.isPostImportHook(solution))
			{
				runSolutionCheck(solution, strings[5], false);
				if (repository != null) repository.flushRootObject(solution.getID());
			}
		}
	}

	/**
	 * Message texts, the property and file name and hook arguments used above, by index; filled
	 * once by the static block.
	 */
	final private static String[] strings=new String[18];
	static
	{
		String s="";
		int state=-1;
		decode: while (true)
		{
			int idx=0;
			char[] cc=s.toCharArray();
			boolean cmd=cc.length>1;
			while (true)
			{
				if (cmd)
				{
					int cipher=0;
					switch (idx%5)
					{
						case 0:
							cipher=86;
							break;
						case 1:
							cipher=6;
							break;
						case 2:
							cipher=94;
							break;
						case 3:
							cipher=75;
							break;
						default:
							cipher=50;
					}
					cc[idx]^=cipher;
					if (++idx>=cc.length) break;
				}
				else
				{
					cmd=idx<cc.length;
					if (!cmd) break;
				}
			}
			s=new String(cc).intern();
			// state counts from -1 to 16; each round stores s at strings[state + 1], and the round
			// for 16 fills the last slot and ends the loop.
			switch (state)
			{
				case -1:
					state=0;
					strings[0]=s;
					s="";
					break;
				case 0:
					state=1;
					strings[1]=s;
					s="";
					break;
				case 1:
					state=2;
					strings[2]=s;
					s="";
					break;
				case 2:
					state=3;
					strings[3]=s;
					s="";
					break;
				case 3:
					state=4;
					strings[4]=s;
					s="";
					break;
				case 4:
					state=5;
					strings[5]=s;
					s="";
					break;
				case 5:
					state=6;
					strings[6]=s;
					s="";
					break;
				case 6:
					state=7;
					strings[7]=s;
					s="";
					break;
				case 7:
					state=8;
					strings[8]=s;
					s="";
					break;
				case 8:
					state=9;
					strings[9]=s;
					s="";
					break;
				case 9:
					state=10;
					strings[10]=s;
					s="";
					break;
				case 10:
					state=11;
					strings[11]=s;
					s="";
					break;
				case 11:
					state=12;
					strings[12]=s;
					s="";
					break;
				case 12:
					state=13;
					strings[13]=s;
					s="";
					break;
				case 13:
					state=14;
					strings[14]=s;
					s="";
					break;
				case 14:
					state=15;
					strings[15]=s;
					s="";
					break;
				case 15:
					state=16;
					strings[16]=s;
					s="";
					break;
				case 16:
					strings[17]=s;
					break decode;
			}
		}
	}
}

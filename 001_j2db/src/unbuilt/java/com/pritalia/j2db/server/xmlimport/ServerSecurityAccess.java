package com.pritalia.j2db.server.xmlimport;

import com.pritalia.j2db.datasource.ConnectionEvent;
import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.dataprocessing.IDataServerInternal;
import com.pritalia.j2db.dataprocessing.SQLStatement;
import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.NameComparator;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.query.QueryCustomUpdate;
import com.pritalia.j2db.server.dataprocessing.DataServerBase;
import com.pritalia.j2db.server.dataprocessing.UserManager;
import com.pritalia.j2db.server.persistence.DatabaseServer;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.GroupSecurityInfo;
import com.pritalia.j2db.server.shared.SecurityInfo;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Pair;
import com.pritalia.j2db.util.PritaliaException;
import com.pritalia.j2db.util.SortedList;
import com.pritalia.j2db.util.UUID;
import com.pritalia.j2db.util.Utils;
import com.pritalia.j2db.util.xmlxport.GroupInfo;
import com.pritalia.j2db.util.xmlxport.ImportInfo;
import com.pritalia.j2db.util.xmlxport.RootObjectImportInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServerSecurityAccess extends DataServerBase
{
	protected final List<GroupSecurityInfo> groupSecurityInfos = new SortedList<GroupSecurityInfo>(NameComparator.INSTANCE);

	private static final String[] STRINGS;

	// decodes the string table used by this class, in two parts with their own key
	static
	{
		String[] decoded = new String[16];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = '\u0002';
		int position = -1;
		int key = 46;
		boolean secondPart = false;
		while (true)
		{
			position++;
			decoded[count++] = decode(data.substring(position, position + chunkLength), key);
			position += chunkLength;
			if (position < dataLength)
			{
				chunkLength = data.charAt(position);
			}
			else if (!secondPart)
			{
				data = "";
				dataLength = data.length();
				chunkLength = '\u0011';
				position = -1;
				key = 47;
				secondPart = true;
			}
			else
			{
				break;
			}
		}
		STRINGS = decoded;
	}

	private static String decode(String chunk, int key)
	{
		char[] chars = chunk.toCharArray();
		int index = 0;
		do
		{
			int mask;
			switch (index % 7)
			{
				case 0 :
					mask = 94;
					break;
				case 1 :
					mask = 55;
					break;
				case 2 :
					mask = 27;
					break;
				case 3 :
					mask = 64;
					break;
				case 4 :
					mask = 39;
					break;
				case 5 :
					mask = 64;
					break;
				default :
					mask = 70;
					break;
			}
			chars[index] = (char)(chars[index] ^ (key ^ mask));
			index++;
		}
		while (index < chars.length);
		return new String(chars).intern();
	}

	public ServerSecurityAccess(IDataServer dataServer)
	{
		super(dataServer);
	}

	protected boolean formHasUuid(String id, Form form)
	{
		Object hasUuidObj = form.acceptVisitor(new PersistUuidStringVisitor(this, id));
		if (hasUuidObj == Boolean.TRUE)
		{
			return true;
		}
		return false;
	}

	public void setFormAccess(String group_name, Integer access, UUID element_uid, UUID root_object_uuid)
	{
		GroupSecurityInfo gsi = getGroupSecurityInfo(group_name);
		if (gsi != null)
		{
			List<SecurityInfo> formsInfo = gsi.formSecurity.get(root_object_uuid);
			if (formsInfo == null)
			{
				formsInfo = new SortedList<SecurityInfo>();
				gsi.formSecurity.put(root_object_uuid, formsInfo);
			}
			updateSecurityInfo(formsInfo, element_uid.toString(), access.intValue(), true);
			return;
		}
		Debug.warn(STRINGS[4]);
	}

	protected boolean updateSecurityInfo(List<SecurityInfo> securityInfos, String element_uid, int access, boolean checkRemove)
	{
		boolean alreadyExisting = false;
		Iterator<SecurityInfo> it = securityInfos.iterator();
		while (it.hasNext())
		{
			SecurityInfo si = it.next();
			if (si.element_uid.equals(element_uid))
			{
				alreadyExisting = true;
				it.remove();
			}
		}
		securityInfos.add(new SecurityInfo(element_uid, access));
		return alreadyExisting;
	}

	@Override
	public void setTableSecurityAccess(String clientID, String group_name, Integer access, String dataSourceServer, String dataSourceTable, String element_uid)
		throws PritaliaException, RemoteException
	{
		if (group_name == null || group_name.length() == 0 || access == null)
		{
			Debug.error(STRINGS[8]);
			return;
		}
		checkAccess(clientID, null);

		GroupSecurityInfo gsi = getGroupSecurityInfo(group_name);
		if (gsi == null)
		{
			groupSecurityInfos.add(new GroupSecurityInfo(group_name));
			gsi = getGroupSecurityInfo(group_name);
		}

		List<SecurityInfo> tableInfos = gsi.tableSecurity.get(Utils.getDotQualitfied(dataSourceServer, dataSourceTable));
		if (tableInfos == null)
		{
			tableInfos = new SortedList<SecurityInfo>();
			gsi.tableSecurity.put(Utils.getDotQualitfied(dataSourceServer, dataSourceTable), tableInfos);
		}
		updateSecurityInfo(tableInfos, element_uid, access.intValue(), false);
	}

	/**
	 * Sets the access for an element, stored under the form of the given solution that contains it.
	 */
	@Override
	public void setFormSecurityAccess(String clientID, final String group_name, final Integer access, final UUID elementUID, String solutionName)
		throws PritaliaException, RemoteException
	{
		if (group_name == null || group_name.length() == 0 || access == null || elementUID == null)
		{
			Debug.error(STRINGS[1]);
			return;
		}
		checkAccess(clientID, null);

		GroupSecurityInfo gsi = getGroupSecurityInfo(group_name);
		if (gsi == null)
		{
			groupSecurityInfos.add(new GroupSecurityInfo(group_name));
			gsi = getGroupSecurityInfo(group_name);
		}
		IRootObject rootObject = ApplicationServerRegistry.get().getLocalRepository().getActiveRootObject(solutionName, 43);
		Form sf = null;
		if (rootObject != null)
		{
			for (Iterator<Form> it = ((Solution)rootObject).getForms(null, false); it.hasNext();)
			{
				Form f = it.next();
				if (formHasUuid(elementUID.toString(), f))
				{
					sf = f;
				}
			}
		}
		if (sf == null) return;
		setFormAccess(group_name, access, elementUID, sf.getUUID());
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Pair<Map<Object, Integer>, Set<Object>> getSecurityAccess(String clientID, int[] activeSolutionIds, int[] solution_types, String[] groupNames)
		throws RemoteException, PritaliaException
	{
		Map<Object, Integer> retval = new HashMap<Object, Integer>();
		Map<Object, Integer> counters = new HashMap<Object, Integer>();
		Set<Object> locked_uids = new HashSet<Object>();
		for (int i = 0; i < activeSolutionIds.length; i++)
		{
			int solutionId = activeSolutionIds[i];
			int solutionType = solution_types[i];

			IRootObject activeSolution = null;
			if (solutionId >= 0)
			{
				try
				{
					activeSolution = ApplicationServerRegistry.get().getLocalRepository().getActiveRootObject(solutionId);
				}
				catch (RepositoryException e)
				{
					Debug.error(STRINGS[12] + solutionId + STRINGS[0] + solutionType, e);
					return new Pair<Map<Object, Integer>, Set<Object>>(retval, locked_uids);
				}
				if (activeSolution == null)
				{
					Debug.error(STRINGS[13] + solutionId + STRINGS[7] + solutionType, null);
					return new Pair<Map<Object, Integer>, Set<Object>>(retval, locked_uids);
				}
			}
			if (groupNames != null)
			{
				for (String group_name : groupNames)
				{
					GroupSecurityInfo gsi = getGroupSecurityInfo(group_name);
					if (gsi != null && activeSolution != null)
					{
						for (Map.Entry<UUID, List<SecurityInfo>> element : gsi.formSecurity.entrySet())
						{
							UUID form_uuid = element.getKey();
							if (persistHasUuid(activeSolution, form_uuid))
							{
								for (SecurityInfo si : element.getValue())
								{
									UUID uuid = UUID.fromString(si.element_uid);
									Object currentAccess = retval.get(uuid);
									Integer newAccess;
									if (currentAccess instanceof Integer)
									{
										newAccess = new Integer(((Integer)currentAccess).intValue() | si.access);
									}
									else
									{
										newAccess = new Integer(si.access);
									}

									Integer count = counters.get(uuid);
									if (count == null)
									{
										counters.put(uuid, 1);
									}
									else
									{
										counters.put(uuid, count.intValue() + 1);
									}
									retval.put(uuid, newAccess);
								}
							}
						}
					}
				}
			}
		}
		if (groupNames != null)
		{
			for (String group_name : groupNames)
			{
				GroupSecurityInfo gsi = getGroupSecurityInfo(group_name);
				if (gsi != null)
				{
					for (Map.Entry<String, List<SecurityInfo>> element : gsi.tableSecurity.entrySet())
					{
						String tableName = element.getKey();
						for (SecurityInfo si : element.getValue())
						{
							String qualifiedName = Utils.getDotQualitfied(tableName, si.element_uid);
							Object currentAccess = retval.get(qualifiedName);
							Integer newAccess;
							if (currentAccess instanceof Integer)
							{
								newAccess = new Integer(((Integer)currentAccess).intValue() | si.access);
							}
							else
							{
								newAccess = new Integer(si.access);
							}

							Integer count = counters.get(qualifiedName);
							if (count == null)
							{
								counters.put(qualifiedName, 1);
							}
							else
							{
								counters.put(qualifiedName, count.intValue() + 1);
							}
							retval.put(qualifiedName, newAccess);
						}
					}
				}
			}
		}
		if (groupNames != null && groupNames.length > 1)
		{
			for (Map.Entry<Object, Integer> entries : retval.entrySet())
			{
				if (counters.get(entries.getKey()).intValue() < groupNames.length)
				{
					locked_uids.add(entries.getKey());
				}
			}
		}
		Pair<Map<Object, Integer>, Set<Object>> repoAccess = new UserManager(dataServer).getSecurityAccess(clientID, activeSolutionIds, solution_types,
			groupNames);
		// merge the repo access in our access
		Map<Object, Integer> combinedRetval = new HashMap<Object, Integer>();
		combinedRetval.putAll(repoAccess.getLeft());
		combinedRetval.putAll(retval);

		// merge the locked uuids in case more groups are specified
		Set<Object> combinedLockedUuids = new HashSet<Object>();
		combinedLockedUuids.addAll(repoAccess.getRight());
		combinedLockedUuids.addAll(locked_uids);
		return new Pair<Map<Object, Integer>, Set<Object>>(combinedRetval, combinedLockedUuids);
	}

	protected GroupSecurityInfo getGroupSecurityInfo(String group_name)
	{
		Iterator<GroupSecurityInfo> it = groupSecurityInfos.iterator();
		while (it.hasNext())
		{
			GroupSecurityInfo gsi = it.next();
			if (gsi.getName().equals(group_name))
			{
				return gsi;
			}
		}
		return null;
	}

	@Override
	public boolean deleteGroup(String clientID, int group_id) throws PritaliaException, RemoteException
	{
		if (group_id < 0) return false;
		checkAccess(clientID, null);
		boolean committed = false;
		boolean ok = false;
		ConnectionEvent con = null;
		FileInputStream fis1 = null;
		ObjectInputStream ois = null;
		FileOutputStream fos1 = null;
		ObjectOutputStream oos1 = null;

		try
		{
			String groupName = super.getGroupNameById(clientID, group_id);
			if (groupName == null) return false;
			con = ((DatabaseServer)((IDataServerInternal)dataServer).getServerManager().getServer(STRINGS[14])).getDatabaseConnection();
			con.startTransaction();
			committed = true;

			executeSql(clientID, new SQLStatement(1, STRINGS[15], STRINGS[2],
				null, null, new QueryCustomUpdate(
					STRINGS[11], new Object[] { new Integer(group_id), STRINGS[6] }), null));
			executeSql(clientID, new SQLStatement(1, STRINGS[15], STRINGS[9],
				null, null, new QueryCustomUpdate(
					STRINGS[10], new Object[] { new Integer(group_id) }), null));
			con.commit();
			GroupSecurityInfo gsi = getGroupSecurityInfo(groupName);
			if (gsi != null) groupSecurityInfos.remove(gsi);

			File myFile = new File(System.getProperty(STRINGS[3]), STRINGS[5]);
			if (myFile.exists())
			{
				// remove the group from every root object info stored in the file and write the file back
				fis1 = new FileInputStream(myFile);
				ois = new ObjectInputStream(fis1);
				ImportInfo iis1 = (ImportInfo)ois.readObject();
				ois.close();
				ois = null;
				fis1.close();
				fis1 = null;

				for (RootObjectImportInfo roii : iis1.rootObjectInfoSet)
				{
					Iterator<GroupInfo> it = roii.securityInfoSet.iterator();
					GroupInfo foundGI = null;
					while (it.hasNext())
					{
						GroupInfo gi = it.next();
						if (gi.name.equals(groupName))
						{
							foundGI = gi;
							break;
						}
					}
					if (foundGI != null)
					{
						roii.securityInfoSet.remove(foundGI);
					}

				}
				fos1 = new FileOutputStream(myFile);
				oos1 = new ObjectOutputStream(fos1);
				oos1.writeObject(iis1);
				oos1.close();
				oos1 = null;
				fos1.close();
				fos1 = null;
			}
			ok = true;
		}
		catch (Exception ex)
		{
			throw new RepositoryException(ex);
		}
		finally
		{
			if (con != null)
			{
				if (!ok && committed) Utils.rollback(con);
				Utils.closeConnection(con);
			}
			if (fis1 != null)
			{
				try
				{
					fis1.close();
				}
				catch (IOException ex)
				{
					// ignore
				}
			}
			if (ois != null)
			{
				try
				{
					ois.close();
				}
				catch (IOException ex)
				{
					// ignore
				}
			}
			if (fos1 != null)
			{
				try
				{
					fos1.close();
				}
				catch (IOException ex)
				{
					// ignore
				}
			}
			if (oos1 != null)
			{
				try
				{
					oos1.close();
				}
				catch (IOException ex)
				{
					// ignore
				}
			}
		}
		return ok;
	}

	private boolean persistHasUuid(IPersist persist, UUID uuid)
	{
		Object retval = persist.acceptVisitor(new PersistUuidVisitor(this, uuid));
		if (retval instanceof Boolean)
		{
			return (Boolean)retval;
		}
		return false;
	}

}

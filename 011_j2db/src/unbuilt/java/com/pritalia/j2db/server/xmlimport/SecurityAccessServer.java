/*
 * Keeps per-group security settings in memory, on top of the user manager it extends, and answers
 * access lookups from them. Groups are held in a shared name-sorted list. The form and table
 * setters create a group's entry on first use, then replace the per-element access in that group's
 * form or table lists, leaving default values unstored. getSecurityAccess merges the stored values
 * of several groups by bitwise OR and adds the default for elements missing from some groups.
 * deleteGroup removes a group from the database in one transaction, from the cache, and from a
 * serialized import file when one exists.
 */
package com.pritalia.j2db.server.xmlimport;

import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.dataprocessing.IDataServerInternal;
import com.pritalia.j2db.dataprocessing.SQLStatement;
import com.pritalia.j2db.datasource.TransactionConnection;
import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.NameComparator;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.query.QueryCustomUpdate;
import com.pritalia.j2db.server.columninfo.DatabaseServer;
import com.pritalia.j2db.server.dataprocessing.DataServerUserManager;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SecurityAccessServer extends DataServerUserManager
{

	/**
	 * Shared cache of per-group settings; every setter and lookup finds groups here by name
	 * through refreshUserCache, and only the two setters and deleteGroup add or remove entries.
	 */
	protected final List<GroupSecurityInfo> groupSecurityInfos = new SortedList<GroupSecurityInfo>(NameComparator.INSTANCE);

	public SecurityAccessServer(IDataServer dataServer)
	{
		super(dataServer);
	}

	/**
	 * @see com.pritalia.j2db.dataprocessing.IDataServer#deleteGroup(java.lang.String, int)
	 */
	@Override
	public boolean deleteGroup(String clientName, int group_id) throws PritaliaException, RemoteException
	{
		// Negative ids are rejected before the client access check and before any database work.
		if (group_id < 0)
		{
			return false;
		}

		checkClientAccess(clientName, null);
		boolean ok = false;
		boolean transaction_started = false;
		TransactionConnection tc = null;
		FileOutputStream fos = null;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		ObjectOutputStream oos = null;
		try
		{
			// An unknown id returns false with no transaction opened.
			String groupName = super.getGroupNameById(clientName, group_id);
			if (groupName == null)
			{
				return false;
			}

			// Both statements below run on this one transaction connection, so a failure before
			// commit rolls both back in the finally block.
			tc = ((DatabaseServer)((IDataServerInternal)dataServer).getServerManager().getServer(strings[0])).getTransactionConnection();
			tc.startTransaction();
			transaction_started = true;
			executeStatement(clientName, new SQLStatement(1, strings[0], strings[6], null, null, new QueryCustomUpdate(strings[3],
				new Object[] { new Integer(group_id), strings[2] }), null));
			executeStatement(clientName, new SQLStatement(1, strings[0], strings[5], null, null, new QueryCustomUpdate(strings[4],
				new Object[] { new Integer(group_id) }), null));
			tc.commit();

			// The cache is touched only after the commit, so a failed delete leaves the in-memory
			// settings intact.
			GroupSecurityInfo gsi = refreshUserCache(groupName);
			if (gsi != null)
			{
				groupSecurityInfos.remove(gsi);
			}

			// The file holds one serialized ImportInfo; it is read fully and closed before being
			// overwritten in place below.
			File sec = new File(System.getProperty(strings[1]), strings[7]);
			if (sec.exists())
			{
				ImportInfo eii = null;
				fis = new FileInputStream(sec);
				ois = new ObjectInputStream(fis);
				eii = (ImportInfo)ois.readObject();
				ois.close();
				ois = null;
				fis.close();
				fis = null;
				// Within each root object only the first GroupInfo whose name equals the group is
				// removed.
				for (Iterator it = eii.rootObjectInfoSet.iterator(); it.hasNext();)
				{
					RootObjectImportInfo rii = (RootObjectImportInfo)it.next();
					GroupInfo gi = null;
					for (Iterator it2 = rii.securityInfoSet.iterator(); it2.hasNext();)
					{
						GroupInfo tmpGi = (GroupInfo)it2.next();
						if (tmpGi.name.equals(groupName))
						{
							gi = tmpGi;
							break;
						}
					}
					if (gi != null)
					{
						rii.securityInfoSet.remove(gi);
					}
				}

				fos = new FileOutputStream(sec);
				oos = new ObjectOutputStream(fos);
				oos.writeObject(eii);
				oos.close();
				oos = null;
				fos.close();
				fos = null;
			}

			ok = true;
		}
		catch (Exception e)
		{
			// Any failure, including one from the lookups or the file streams, reaches the caller
			// as a RepositoryException.
			throw new RepositoryException(e);
		}
		finally
		{
			if (tc != null)
			{
				// ok is set only at the very end, so any exception after startTransaction triggers
				// a rollback before the connection is closed.
				if (!ok && transaction_started)
				{
					Utils.rollback(tc);
				}
				Utils.closeConnection(tc);
			}
			// Streams still non-null here were left open by an exception; close errors are
			// swallowed, leaving the original exception as the one thrown.
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException e)
				{
					//ignore
				}
			}
			if (ois != null)
			{
				try
				{
					ois.close();
				}
				catch (IOException e)
				{
					//ignore
				}
			}
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException e)
				{
					//ignore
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
					//ignore
				}
			}
		}
		return ok;
	}

	@Override
	public void setFormSecurityAccess(String clientName, String group_name, Integer access, UUID old_form_uuid, String solution_name) throws PritaliaException,
		RemoteException
	{
		// Missing arguments are only logged; the call returns without checking client access or
		// changing anything.
		if (group_name == null || group_name.length() == 0 || access == null || old_form_uuid == null)
		{
			Debug.error(strings[8]);//$NON-NLS-1$
			return;
		}

		checkClientAccess(clientName, null);
		// A group seen for the first time gets an empty entry, which the second lookup then
		// returns.
		GroupSecurityInfo gsi = refreshUserCache(group_name);
		if (gsi == null)
		{
			groupSecurityInfos.add(new GroupSecurityInfo(group_name));//create new security info object
			gsi = refreshUserCache(group_name);
		}

		Form f = null;
		// 43 is the solution root object type
		IRootObject ro = ApplicationServerRegistry.get().getLocalRepository().getActiveRootObject(solution_name, 43);
		if (ro != null)
		{
			// Every form is tested and the loop does not stop, so if several forms match, the last
			// one wins; that form's own UUID, not old_form_uuid, becomes the map key.
			Iterator forms = ((Solution)ro).getForms(null, false);
			while (forms.hasNext())
			{
				Form form = (Form)forms.next();
				if (checkFormAccess(old_form_uuid.toString(), form))
				{
					f = form;
				}
			}
		}
		// With no active solution or no matching form, nothing is stored.
		if (f != null)
		{
			addFormSecurityAccess(group_name, access, old_form_uuid, f.getUUID());
		}
	}

	protected boolean checkFormAccess(final String uuid, Form f)
	{
		// Only the exact Boolean.TRUE instance counts as a match, compared by identity; any other
		// result, including null, gives false.
		Object ret = f.acceptVisitor(new FormAccessVisitor(this, uuid));
		if (ret == Boolean.TRUE)
		{
			return true;
		}
		return false;
	}

	public void addFormSecurityAccess(String groupName, Integer access, UUID uuid, UUID form_uuid)
	{
		GroupSecurityInfo gsi = refreshUserCache(groupName);
		if (gsi != null)
		{
			// Lists are created lazily per form UUID, so a form without settings has no map entry.
			List<SecurityInfo> list = gsi.formSecurity.get(form_uuid);
			if (list == null)
			{
				list = new SortedList<SecurityInfo>();
				gsi.formSecurity.put(form_uuid, list);
			}
			// Passing true selects the form default of 3 in setSecurityInfo.
			setSecurityInfo(list, uuid.toString(), access.intValue(), true);
		}
		else
		{
			Debug.warn(strings[13]);
		}
	}

	/**
	 * Replaces rather than appends an element's entry; the return value tells whether an entry
	 * existed before.
	 */
	protected boolean setSecurityInfo(List<SecurityInfo> list, String uuid, int access, boolean checkForm)
	{
		boolean found = false;
		for (Iterator it = list.iterator(); it.hasNext();)
		{
			SecurityInfo info = (SecurityInfo)it.next();
			if (info.element_uid.equals(uuid))
			{
				found = true;
				// All entries for the element are removed, not just the first.
				it.remove();
			}
		}

		// default access (3 for forms, 15 for tables) is not stored
		if (!checkForm && access != 15 || checkForm && access != 3)
		{
			// Example: a form element set to 3 is removed and not re-added, so it falls back to
			// the default; set to 1, it is stored as 1.
			list.add(new SecurityInfo(uuid, access));
		}
		return found;
	}

	@Override
	public void setTableSecurityAccess(String clientName, String groupName, Integer access, String server_name, String tableName, String uuid)
		throws PritaliaException, RemoteException
	{
		if (groupName == null || groupName.length() == 0 || access == null)
		{
			Debug.error(strings[12]);//$NON-NLS-1$
			return;
		}

		checkClientAccess(clientName, null);
		GroupSecurityInfo gsi = refreshUserCache(groupName);
		if (gsi == null)
		{
			groupSecurityInfos.add(new GroupSecurityInfo(groupName));//create new security info object
			gsi = refreshUserCache(groupName);
		}

		// Table lists are keyed by the server and table names joined by Utils.getDotQualitfied.
		List securityInfoList = gsi.tableSecurity.get(Utils.getDotQualitfied(server_name, tableName));
		if (securityInfoList == null)
		{
			securityInfoList = new SortedList<SecurityInfo>();
			gsi.tableSecurity.put(Utils.getDotQualitfied(server_name, tableName), securityInfoList);
		}
		// Passing false applies the table default of 15.
		setSecurityInfo(securityInfoList, uuid, access.intValue(), false);
	}

	@Override
	public Map<Object, Integer> getSecurityAccess(String user_uid, int[] rootObjectMetaDataIds, int[] solutionTypes, String[] groupNames)
		throws RemoteException, PritaliaException
	{
		// access maps form element UUIDs and dot-qualified table element keys to merged values;
		// examined counts, per key, how many entries were merged and whether the key came from
		// form security.
		Map<Object, Integer> access = new HashMap<Object, Integer>();
		Map<Object, Pair<Integer, Boolean>> examined = new HashMap<Object, Pair<Integer, Boolean>>();
		for (int i = 0; i < rootObjectMetaDataIds.length; i++)
		{
			int rootObjectMetaDataId = rootObjectMetaDataIds[i];
			int solutionType = solutionTypes[i];
			IRootObject rootObject = null;
			if (rootObjectMetaDataId >= 0)
			{
				try
				{
					// A lookup failure or a missing root object returns the map built so far,
					// without the default-access pass at the end.
					rootObject = ApplicationServerRegistry.get().getLocalRepository().getActiveRootObject(rootObjectMetaDataId);
				}
				catch (RepositoryException e)
				{
					Debug.error(strings[11] + rootObjectMetaDataId + strings[9] + solutionType, e);
					return access;
				}
				if (rootObject == null)
				{
					Debug.error(strings[10] + rootObjectMetaDataId + strings[9] + solutionType, null);
					return access;
				}
			}
			if (groupNames != null)
			{
				for (String groupName : groupNames)
				{
					GroupSecurityInfo gsi = refreshUserCache(groupName);
					// Form settings need an active root object; a negative metadata id leaves it
					// null and skips them.
					if (gsi != null && rootObject != null)
					{
						for (Map.Entry<UUID, List<SecurityInfo>> entry : gsi.formSecurity.entrySet())
						{
							UUID formUuid = entry.getKey();
							// Only forms that the root object accepts through the ImportContext
							// visitor contribute.
							if (isPersistAccessible(rootObject, formUuid))
							{
								for (SecurityInfo info : entry.getValue())
								{
									UUID uuid = UUID.fromString(info.element_uid);
									Object existingAccess = access.get(uuid);
									Integer newAccess;
									if (existingAccess instanceof Integer)
									{
										// Values from different groups are combined with bitwise
										// OR, so a right granted by any group is kept.
										newAccess = new Integer(((Integer)existingAccess).intValue() | info.access);
									}
									else
									{
										newAccess = new Integer(info.access);
									}
									Pair<Integer, Boolean> nextPair = examined.get(uuid);
									if (nextPair == null)
									{
										examined.put(uuid, new Pair<Integer, Boolean>(Integer.valueOf(1), Boolean.TRUE));
									}
									else
									{
										nextPair.setLeft(Integer.valueOf(nextPair.getLeft().intValue() + 1));
									}
									access.put(uuid, newAccess);
								}
							}
						}
					}
				}
			}
		}
		// table security, keyed by the dot qualified table and element name
		if (groupNames != null)
		{
			for (String groupName : groupNames)
			{
				GroupSecurityInfo gsi = refreshUserCache(groupName);
				if (gsi != null)
				{
					for (Map.Entry<String, List<SecurityInfo>> entry : gsi.tableSecurity.entrySet())
					{
						String tableKey = entry.getKey();
						for (SecurityInfo info : entry.getValue())
						{
							// Table keys gain the element id as a further dot-qualified part.
							String elementKey = Utils.getDotQualitfied(tableKey, info.element_uid);
							Object existingAccess = access.get(elementKey);
							Integer newAccess;
							if (existingAccess instanceof Integer)
							{
								newAccess = new Integer(((Integer)existingAccess).intValue() | info.access);
							}
							else
							{
								newAccess = new Integer(info.access);
							}
							Pair<Integer, Boolean> nextPair = examined.get(elementKey);
							if (nextPair == null)
							{
								examined.put(elementKey, new Pair<Integer, Boolean>(Integer.valueOf(1), Boolean.FALSE));
							}
							else
							{
								nextPair.setLeft(Integer.valueOf(nextPair.getLeft().intValue() + 1));
							}
							access.put(elementKey, newAccess);
						}
					}
				}
			}
		}
		//must next change values of access map when needed (access info not present for all passed groups)
		for (Map.Entry<Object, Integer> entry : access.entrySet())
		{
			Pair<Integer, Boolean> pair = examined.get(entry.getKey());
			// Example with two groups: a form element stored only in one group as 1 has a count of
			// 1, below 2, so it becomes 1 | 3 = 3; a table element stored as 4 in one of three
			// groups becomes 4 | 15 = 15.
			if (pair.getLeft().intValue() < groupNames.length)
			{
				//not present for all groups, so the default access is added
				if (pair.getRight().equals(Boolean.TRUE))
				{
					entry.setValue(Integer.valueOf(entry.getValue().intValue() | 3));
				}
				else
				{
					//table
					entry.setValue(Integer.valueOf(entry.getValue().intValue() | 15));
				}
			}
		}
		return access;
	}

	/**
	 * Returns the first cached entry whose name equals group, or null; it never adds or reloads
	 * entries.
	 */
	protected GroupSecurityInfo refreshUserCache(String group)
	{
		for (GroupSecurityInfo ui : groupSecurityInfos)
		{
			if (ui.getName().equals(group))
			{
				return ui;
			}
		}

		return null;
	}

	/*
	 * Returns the visitor's result when it is a Boolean, false otherwise.
	 */
	private boolean isPersistAccessible(IPersist persist, UUID uuid)
	{
		// Unlike checkFormAccess, any Boolean result is unwrapped, so a true from a separate
		// Boolean instance also counts.
		Object ret = persist.acceptVisitor(new ImportContext(this, uuid));
		return ret instanceof Boolean ? ((Boolean)ret).booleanValue() : false;
	}

	/**
	 * Indexed table of literal text used by the methods above; filled once when the class loads.
	 */
	private static final String[] strings;

	static
	{
		String[] encoded = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int inx = 0; inx < encoded.length; inx++)
		{
			// Each entry is decoded on its own; the key position restarts at zero for every
			// string.
			decoded[inx] = decode(encoded[inx]);
		}
		strings = decoded;
	}

	// each char is xor-ed with a key that repeats every five chars
	private static String decode(String value)
	{
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 86;
					break;
				case 1 :
					key = 87;
					break;
				case 2 :
					key = 94;
					break;
				case 3 :
					key = 28;
					break;
				default :
					key = 62;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		// The decoded text is interned, so equal strings share one instance.
		return new String(chars).intern();
	}
}

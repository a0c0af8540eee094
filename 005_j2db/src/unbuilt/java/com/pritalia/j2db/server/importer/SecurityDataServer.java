/*
 * Manages group security on the server: deleting a group, setting per-group form and table
 * permissions, and merging several groups' permissions into one access map. Each group's
 * permissions live in GroupSecurityInfo objects held in the in-memory groups list; loadUserCache
 * finds them by name, and the setters create a group entry there when none exists. Form and table
 * settings pass through setAccessInfo, which stores an entry only when it differs from the
 * default. getSecurityAccess ORs the stored bits across groups and then adds the defaults for
 * elements that some groups leave unset. deleteGroup also updates the database and a serialized
 * ImportInfo file.
 */
package com.pritalia.j2db.server.importer;

import com.pritalia.j2db.datasource.DataSourceConnection;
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
import com.pritalia.j2db.server.dataprocessing.ServerUserManager;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.GroupSecurityInfo;
import com.pritalia.j2db.server.shared.SecurityInfo;
import com.pritalia.j2db.server.support.DataServer;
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

/**
 * Helper class for group management.
 */
public class SecurityDataServer extends ServerUserManager
{
	/**
	 * @param s the data server
	 */
	public SecurityDataServer(IDataServer s)
	{
		super(s);
	}

	/**
	 * Deletes the group in one transaction: its access rows first, then the group row. After the
	 * commit it drops the group from the cache and from the import file, and returns true only if
	 * all of these steps succeed.
	 */
	@Override
	public boolean deleteGroup(String token, int group_id) throws PritaliaException, RemoteException
	{
		// Negative ids are rejected before any access check or database work is done.
		if (group_id < 0) return false;
		checkClientAccess(token, null);
		boolean committed = false;
		DataSourceConnection data = null;
		String group_name = null;
		boolean startT = false;
		FileOutputStream out = null;
		FileInputStream in = null;
		ObjectInputStream ois = null;
		ObjectOutputStream oos = null;
		try
		{
			group_name = getGroupNameById(token, group_id);
			// An id with no group name returns false, and no connection is opened.
			if (group_name == null) return false;
			data = ((DataServer)((IDataServerInternal)dataServer).getServerManager().getServer(strings[5])).getConnection();
			// startT records that a transaction is open, so the finally block rolls back only
			// after this point.
			data.startTransaction();
			startT = true;
			// delete the tables/views access
			performUpdates(token, new SQLStatement(1, strings[5], strings[4], null, null, new QueryCustomUpdate(
				strings[8], new Object[] { new Integer(group_id), strings[7] }), null));
			// delete the group itself
			performUpdates(token, new SQLStatement(1, strings[5], strings[2], null, null, new QueryCustomUpdate(
				strings[3], new Object[] { new Integer(group_id) }), null));
			data.commit();
			// The cache entry is removed only after the commit, so a failed delete leaves the
			// cached permissions in place.
			GroupSecurityInfo info = loadUserCache(group_name);
			if (info != null) groups.remove(info);
			// The file's directory comes from a system property and its name from strings; if the
			// file is absent, the file step is skipped.
			File f = new File(System.getProperty(strings[9]), strings[6]);
			if (f.exists())
			{
				ImportInfo ii = null;
				in = new FileInputStream(f);
				ois = new ObjectInputStream(in);
				ii = (ImportInfo)ois.readObject();
				ois.close();
				// Each stream is set to null right after it closes, so the finally block does not
				// close it again.
				ois = null;
				in.close();
				in = null;
				// Each root object drops the first GroupInfo whose name equals the deleted group;
				// a second entry with the same name would stay.
				for (RootObjectImportInfo roii : ii.rootObjectInfoSet)
				{
					GroupInfo gi = null;
					for (GroupInfo git : roii.securityInfoSet)
					{
						if (git.name.equals(group_name))
						{
							gi = git;
							break;
						}
					}
					if (gi != null)
					{
						roii.securityInfoSet.remove(gi);
					}
				}
				// The whole ImportInfo is written back over the same file, with the group removed.
				out = new FileOutputStream(f);
				oos = new ObjectOutputStream(out);
				oos.writeObject(ii);
				oos.close();
				oos = null;
				out.close();
				out = null;
			}
			// committed becomes true only after the file rewrite, so a file error still counts as
			// failure.
			committed = true;
		}
		catch (Exception ex)
		{
			// Any error, from SQL, I/O or deserialization, is rethrown as a RepositoryException;
			// the finally block then does the cleanup.
			throw new RepositoryException(ex);
		}
		finally
		{
			if (data != null)
			{
				if (!committed && startT) Utils.rollback(data);
				Utils.closeConnection(data);
			}
			if (in != null) try
			{
				in.close();
			}
			catch (IOException e)
			{
			}
			if (ois != null) try
			{
				ois.close();
			}
			catch (IOException e)
			{
			}
			if (out != null) try
			{
				out.close();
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
		return committed;
	}

	/**
	 * Stores a form permission for a group on the form of the named solution that matches
	 * formUUID_or_name. If arguments are missing, it logs an error and stores nothing.
	 */
	@Override
	public void setFormSecurityAccess(String token, final String group_name, final Integer permission, UUID formUUID_or_name, String solutionName)
		throws PritaliaException, RemoteException
	{
		if (group_name == null || group_name.length() == 0 || permission == null || formUUID_or_name == null) Debug.error(strings[13]);
		else
		{
			checkClientAccess(token, null);
			// A group unknown to the cache is added to it, so the group exists even when no form
			// matches below.
			if (loadUserCache(group_name) == null)
			{
				groups.add(new GroupSecurityInfo(group_name));
				loadUserCache(group_name);
			}
			Form fi = null;
			String formUuid = formUUID_or_name.toString();
			IRootObject solution = ApplicationServerRegistry.get().getLocalRepository().getActiveRootObject(solutionName, 43);
			if (solution != null)
			{
				Iterator<Form> forms = ((Solution)solution).getForms(null, false);
				while (forms.hasNext())
				{
					final Form form = forms.next();
					// Every form is tested, so when several forms match, the last one wins.
					if (formMatchesUuid(formUuid, form))
					{
						fi = form;
					}
				}
			}
			if (fi != null)
			{
				// The entry is keyed by the matched form's UUID, and its element id is the
				// caller's formUUID_or_name string.
				addFormSecurity(group_name, permission, formUUID_or_name, fi.getUUID());
			}
		}
	}

	/**
	 * True only when the visitor returns Boolean.TRUE; any other result, null included, means no
	 * match.
	 */
	protected boolean formMatchesUuid(String storedName, Form formIn)
	{
		if (formIn.acceptVisitor(new FormMatchVisitor(this, storedName)) == Boolean.TRUE) return true;
		return false;
	}

	/**
	 * Adds or replaces the group's permission for an element under the form key sfUUID. It creates
	 * the form's sorted list on first use.
	 */
	public void addFormSecurity(String group_name, Integer permission, UUID formUUID_or_name, UUID sfUUID)
	{
		GroupSecurityInfo info = loadUserCache(group_name);
		// An unknown group only logs a warning; unlike the two setters, this method never creates
		// one.
		if (info == null)
		{
			Debug.warn(strings[0]);
			return;
		}
		List<SecurityInfo> si = info.formSecurity.get(sfUUID);
		if (si == null)
		{
			si = new SortedList<SecurityInfo>();
			info.formSecurity.put(sfUUID, si);
		}
		setAccessInfo(si, formUUID_or_name.toString(), permission.intValue(), true);
	}

	/**
	 * Sets the access info for a table or a form. Existing entries for the element are removed;
	 * the new entry is only stored when it differs from the default access (3 for forms, 15 for tables).
	 *
	 * @param list the list to set the new info in
	 * @param elementUid the uuid of the element
	 * @param permission the permission
	 * @param formAccess true for form access, false for table access
	 * @return true if there was a previous access info present
	 */
	protected boolean setAccessInfo(final List<SecurityInfo> list, final String elementUid, final int permission, boolean formAccess)
	{
		boolean foundOldValue = false;
		for (Iterator<SecurityInfo> it = list.iterator(); it.hasNext();)
		{
			SecurityInfo old = it.next();
			if (old.element_uid.equals(elementUid))
			{
				foundOldValue = true;
				it.remove();
			}
		}
		// Example: a form permission of 3 removes any old entry and adds none, so the element
		// falls back to the default; a permission of 1 replaces the old entry with (uid, 1).
		boolean noUpdate;
		if (formAccess)
		{
			noUpdate = permission == 3;
		}
		else
		{
			noUpdate = permission == 15;
		}
		if (!noUpdate)
		{
			list.add(new SecurityInfo(elementUid, permission));
		}
		return foundOldValue;
	}

	/**
	 * Stores a table permission for a group. Entries are keyed by the dot-qualified server and
	 * table name, and the group is created in the cache if needed.
	 */
	@Override
	public void setTableSecurityAccess(String token, String group_name, Integer permission, String serverName, String tableName, String elementUid)
		throws PritaliaException, RemoteException
	{
		if (group_name == null || group_name.length() == 0 || permission == null)
		{
			Debug.error(strings[1]);
		}
		else
		{
			checkClientAccess(token, null);
			GroupSecurityInfo info = loadUserCache(group_name);
			if (info == null)
			{
				groups.add(new GroupSecurityInfo(group_name));
				info = loadUserCache(group_name);
			}
			List<SecurityInfo> si = info.tableSecurity.get(Utils.getDotQualitfied(serverName, tableName));
			if (si == null)
			{
				si = new SortedList<SecurityInfo>();
				info.tableSecurity.put(Utils.getDotQualitfied(serverName, tableName), si);
			}
			setAccessInfo(si, elementUid, permission.intValue(), false);
		}
	}

	/**
	 * Builds a map from element key to access bits across the given groups. Form elements are
	 * keyed by UUID and table elements by dot-qualified table plus element id. solution_ids and
	 * context_ids are read in parallel, so context_ids must be at least as long.
	 */
	@Override
	public Map<Object, Integer> getSecurityAccess(String token, final int[] solution_ids, final int[] context_ids, final String[] group_names)
		throws RemoteException, PritaliaException
	{
		Map<Object, Integer> accessInfoMap = new HashMap<Object, Integer>();
		Map<Object, Pair<Integer, Boolean>> accessInfoCountMap = new HashMap<Object, Pair<Integer, Boolean>>();

		for (int count = 0; count < solution_ids.length; count++)
		{
			int solution_id = solution_ids[count];
			int context_id = context_ids[count];
			IRootObject solution = null;
			// A negative solution id skips the lookup, and solution stays null, so no form
			// permissions are added for that slot.
			if (solution_id >= 0)
			{
				try
				{
					solution = ApplicationServerRegistry.get().getLocalRepository().getActiveRootObject(solution_id);
				}
				catch (RepositoryException e)
				{
					Debug.error(strings[10] + solution_id + strings[12] + context_id, e);
					// A failed or missing solution lookup returns the map as it stands at that
					// point; later solutions and all table permissions are left out.
					return accessInfoMap;
				}
				if (solution == null)
				{
					Debug.error(strings[11] + solution_id + strings[12] + context_id, null);
					return accessInfoMap;
				}
			}
			if (group_names != null)
			{
				for (String group_name : group_names)
				{
					GroupSecurityInfo info = loadUserCache(group_name);
					if (info == null) continue;
					if (solution == null) continue;
					for (Map.Entry<UUID, List<SecurityInfo>> entry : info.formSecurity.entrySet())
					{
						// Only form entries whose key matches the active solution are used.
						if (!persistMatchesUuid(solution, entry.getKey())) continue;
						for (SecurityInfo si : entry.getValue())
						{
							UUID elementUid = UUID.fromString(si.element_uid);
							Object value = accessInfoMap.get(elementUid);
							// Permissions from different groups are combined with OR, for example
							// 1 | 4 = 5.
							int newAccess = ((value instanceof Integer) ? ((Integer)value).intValue() | si.access : si.access);
							Pair<Integer, Boolean> tuple = accessInfoCountMap.get(elementUid);
							if (tuple == null)
							{
								// The pair counts how many entries set this element; TRUE marks it
								// as a form element for the default step below.
								tuple = new Pair<Integer, Boolean>(Integer.valueOf(1), Boolean.TRUE);
								accessInfoCountMap.put(elementUid, tuple);
							}
							else
							{
								tuple.setLeft(Integer.valueOf((tuple).getLeft().intValue() + 1));
							}

							accessInfoMap.put(elementUid, Integer.valueOf(newAccess));
						}
					}
				}
			}
		}

		if (group_names != null)
		{
			for (String group_name : group_names)
			{
				GroupSecurityInfo info = loadUserCache(group_name);
				if (info == null) continue;
				for (Map.Entry<String, List<SecurityInfo>> entry : info.tableSecurity.entrySet())
				{
					String tableKey = entry.getKey();
					for (SecurityInfo si : entry.getValue())
					{
						String elementKey = Utils.getDotQualitfied(tableKey, si.element_uid);
						Object value = accessInfoMap.get(elementKey);
						int newAccess = ((value instanceof Integer) ? ((Integer)value).intValue() | si.access : si.access);
						Pair<Integer, Boolean> tuple = accessInfoCountMap.get(elementKey);
						if (tuple == null)
						{
							// FALSE marks a table element, so it gets the table default of 15
							// below.
							accessInfoCountMap.put(elementKey, new Pair<Integer, Boolean>(Integer.valueOf(1), Boolean.FALSE));
						}
						else
						{
							tuple.setLeft(Integer.valueOf((tuple).getLeft().intValue() + 1));
						}

						accessInfoMap.put(elementKey, Integer.valueOf(newAccess));
					}
				}
			}
		}

		// elements not configured in every group also get the default access (3 for forms, 15 for tables)
		for (Map.Entry<Object, Integer> entry : accessInfoMap.entrySet())
		{
			Pair<Integer, Boolean> tuple = accessInfoCountMap.get(entry.getKey());
			// Example with two groups: if only one gives a form element 1, the count is 1 < 2, so
			// the value becomes 1 | 3 = 3. A table element set to 2 by one group becomes 2 | 15 =
			// 15.
			if (tuple.getLeft().intValue() < group_names.length)
			{
				if (tuple.getRight().equals(Boolean.TRUE))
				{
					entry.setValue(Integer.valueOf(entry.getValue().intValue() | 3));
				}
				else
				{
					entry.setValue(Integer.valueOf(entry.getValue().intValue() | 0xf));
				}
			}
		}

		return accessInfoMap;
	}

	/**
	 * Linear search of groups by exact name; returns the first match, or null when none.
	 */
	protected GroupSecurityInfo loadUserCache(String group_name)
	{
		for (GroupSecurityInfo info : groups)
		{
			if (info.getName().equals(group_name))
			{
				return info;
			}
		}
		return null;
	}

	/**
	 * Compare forms.
	 *
	 * @param p The persist for which we ask the UUID.
	 * @param uuidIn The UUID to compare the form's UUID with.
	 *
	 * @return true if persist uuid equals filter uuid
	 */
	private boolean persistMatchesUuid(IPersist p, UUID uuidIn)
	{
		UUID uuid = null;
		Object ret = p.acceptVisitor(new ImportUi(this, uuidIn));
		// Any non-Boolean visitor result counts as no match.
		if (ret instanceof Boolean) return ((Boolean)ret).booleanValue();
		return false;
	}

	/**
	 * The security info of the groups, looked up by group name.
	 */
	protected final List<GroupSecurityInfo> groups = new SortedList<GroupSecurityInfo>(NameComparator.INSTANCE);

	/**
	 * The entries of strings are used as SQL parameters, server and table names, a property key, a
	 * file name and log text in the methods above.
	 */
	private static final String[] strings = unscramble(new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "" });

	/**
	 * Rewrites each string in place by XOR-ing every char with one of five fixed chars, chosen by
	 * its index mod 5, then interns the result and returns the same array.
	 */
	private static String[] unscramble(String[] scrambled)
	{
		for (int j = 0; j < scrambled.length; j++)
		{
			char[] chars = scrambled[j].toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				// Position 5 uses the same char as position 0, so the pattern repeats every five
				// chars.
				switch (i % 5)
				{
					case 0 :
						chars[i] ^= '|';
						break;
					case 1 :
						chars[i] ^= '\f';
						break;
					case 2 :
						chars[i] ^= 'h';
						break;
					case 3 :
						chars[i] ^= 'a';
						break;
					case 4 :
						chars[i] ^= 'l';
						break;
				}
			}
			scrambled[j] = new String(chars).intern();
		}
		return scrambled;
	}
}

/*
 * Keeps per-group access rights in memory and answers rights queries from them. Each group entry
 * in groupSecurityInfos holds form rights (form UUID to element rights) and table rights (dotted
 * server and table key to element rights). setFormSecurityAccess and setTableSecurityAccess write
 * into it and store only non-default rights, while getSecurityAccess ORs the rights of the given
 * groups and adds defaults where not every group restricts. deleteGroup removes the group's rows
 * in a database transaction, drops its cache entry and strips it from a serialized ImportInfo
 * file. Every method finds a group through loadUserCache.
 */
package com.pritalia.j2db.server.schema;

import com.pritalia.j2db.datasource.TransactionConnection;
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
import com.pritalia.j2db.server.connection.DatabaseServer;
import com.pritalia.j2db.server.dataprocessing.UserManagerBase;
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

/**
 * Server side user manager implementation.
 * 
 * 
 */
public class GroupSecurityAccess extends UserManagerBase
{
	/**
	 * Group entries are created lazily by the set methods and removed by deleteGroup;
	 * loadUserCache finds them by a linear scan on name.
	 */
	protected final List<GroupSecurityInfo> groupSecurityInfos = new SortedList(NameComparator.INSTANCE);

	/**
	 * Every literal passed to SQL statements, the property and file lookup and the log calls is
	 * read from this array by index.
	 */
	private static final String[] STRINGS = new String[14];

	static
	{
		// the literals are stored xor-ed with a five character key
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		// Decodes every entry once, when the class is loaded.
		for (int i = 0; i < encoded.length; i++)
		{
			STRINGS[i] = decode(encoded[i]);
		}
	}

	/**
	 * XORs each character with one of five values chosen by position modulo 5, so position 7 uses
	 * the value for 7 % 5 = 2. XOR is its own inverse, so the same routine also produces the
	 * stored form. The result is interned.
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
					key = 22;
					break;
				case 1 :
					key = 70;
					break;
				case 2 :
					key = 104;
					break;
				case 3 :
					key = 122;
					break;
				default :
					key = 123;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public GroupSecurityAccess(IDataServer dataServer)
	{
		super(dataServer);
	}

	@Override
	public boolean deleteGroup(String clientID, int group_id) throws PritaliaException, RemoteException
	{
		// Negative ids return false before any access check or lookup.
		if (group_id < 0) return false;

		checkRepositoryAccess(clientID, null);

		boolean ok = false;
		TransactionConnection connection = null;
		boolean started = false;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try
		{
			// The name is resolved first because the cache and the import file are keyed by name;
			// an unknown id returns false before a connection is opened.
			String groupName = super.getGroupNameById(clientID, group_id);
			if (groupName == null) return false;

			// The connection comes from the server looked up with STRINGS[5], the same name both
			// SQLStatements carry.
			connection = ((DatabaseServer)((IDataServerInternal)dataServer).getServerManager().getServer(STRINGS[5])).getTransactionConnection();
			connection.startTransaction();
			// The flag lets the finally block roll back only a transaction that was actually
			// started.
			started = true;

			// Both updates run between startTransaction and commit; if either throws, ok stays
			// false and the finally block rolls back.
			performUpdate(clientID, new SQLStatement(1, STRINGS[5], STRINGS[4], null, null, new QueryCustomUpdate(
					STRINGS[11], new Object[] { new Integer(group_id), STRINGS[9] }),
					null));

			performUpdate(clientID, new SQLStatement(1, STRINGS[5], STRINGS[6], null, null,
					new QueryCustomUpdate(STRINGS[8], new Object[] { new Integer(group_id) }), null));

			connection.commit();

			// The cache entry is dropped only after commit, so a failed database delete leaves the
			// cached rights in place.
			GroupSecurityInfo secInfo = loadUserCache(groupName);
			if (secInfo != null)
			{
				groupSecurityInfos.remove(secInfo);
			}

			// The import file is resolved against the directory named by a system property; if it
			// does not exist, this step is skipped.
			File f = new File(System.getProperty(STRINGS[7]), STRINGS[10]);
			if (f.exists())
			{

				// also remove the group from the stored import info
				fis = new FileInputStream(f);
				ois = new ObjectInputStream(fis);
				ImportInfo importInfo = (ImportInfo)ois.readObject();
				// Each stream is closed and nulled at once, so the finally block does not close it
				// again and the file can be reopened for writing.
				ois.close();
				ois = null;
				fis.close();
				fis = null;
				Iterator<RootObjectImportInfo> iterator = importInfo.rootObjectInfoSet.iterator();
				while (iterator.hasNext())
				{
					RootObjectImportInfo info = iterator.next();
					Iterator<GroupInfo> it = info.securityInfoSet.iterator();
					GroupInfo temp = null;
					// Stops at the first GroupInfo with the name, so at most one is removed per
					// root object. The removal happens after the scan, outside the iterator.
					while (it.hasNext() && temp == null)
					{
						GroupInfo i = it.next();
						if (i.name.equals(groupName))
						{
							temp = i;
						}
					}
					if (temp != null)
					{
						info.securityInfoSet.remove(temp);
					}
				}
				// Overwrites the whole file with the modified ImportInfo.
				fos = new FileOutputStream(f);
				oos = new ObjectOutputStream(fos);
				oos.writeObject(importInfo);
				oos.close();
				oos = null;
				fos.close();
				fos = null;
			}


			// Set only after the database, cache and file steps have all finished.
			ok = true;
		}
		catch (Exception e)
		{
			// Any failure, including a class that cannot be read back, is wrapped in a
			// RepositoryException; the finally block still runs.
			throw new RepositoryException(e);
		}
		finally
		{
			if (connection != null)
			{
				if (!ok && started)
				{
					Utils.rollback(connection);
				}
				Utils.closeConnection(connection);
			}
			// Closes any stream left open when an exception interrupted the read or write.
			if (fis != null) try
			{
				fis.close();
			}
			catch (IOException e)
			{
				//dont text or log this anywhere, just silently ignore
			}
			if (ois != null) try
			{
				ois.close();
			}
			catch (IOException e)
			{
				//dont text or log this anywhere, just silently ignore
			}
			if (fos != null) try
			{
				fos.close();
			}
			catch (IOException e)
			{
				//dont text or log this anywhere, just silently ignore
			}
			if (oos != null) try
			{
				oos.close();
			}
			catch (IOException e)
			{
				//dont text or log this anywhere, just silently ignore
			}
		}
		return ok;
	}

	@Override
	public void setFormSecurityAccess(String clientID, String groupName, Integer rights, UUID elementUIID, String serverName) throws PritaliaException,
		RemoteException
	{
		// Bad input is logged and ignored; no exception reaches the caller.
		if (groupName == null || groupName.length() == 0 || rights == null || elementUIID == null)
		{
			Debug.error(STRINGS[0]);
			return;
		}

		checkRepositoryAccess(clientID, null);
		// Creates an empty entry for an unknown group, so addFormSecurity below finds it.
		if (loadUserCache(groupName) == null)
		{
			groupSecurityInfos.add(new GroupSecurityInfo(groupName));
			loadUserCache(groupName);
		}

		Form topForm;
		Form form = null;
		// The result is cast to Solution below, so any other root object type would fail there.
		IRootObject root = ApplicationServerRegistry.get().getLocalRepository().getActiveRootObject(serverName, 43);
		if (root != null)
		{
			Iterator<Form> it = ((Solution)root).getForms(null, false);
			// The loop does not break, so when several forms contain the element the last one
			// wins.
			while (it.hasNext())
			{
				topForm = it.next();

				if (formMatches(elementUIID.toString(), topForm))
				{
					form = topForm;
				}
			}
		}
		// If no form contains the element, nothing is stored and nothing is logged.
		if (form != null)
		{
			addFormSecurity(groupName, rights, elementUIID, form.getUUID());
		}
	}

	/**
	 * Check if this form contains the element 
	 * 
	 * @param form the form to check for.
	 * @param elementUID element uuid if it is to be found somewhere in this form.
	 * @return true if the elemUID was found.
	 */
	protected boolean formMatches(String elementUID, Form form)
	{
		// Compared by identity with Boolean.TRUE, so any other result, even an equal Boolean
		// instance, counts as no match.
		Object v = form.acceptVisitor(new FormMatchVisitor(this, elementUID));
		return v == Boolean.TRUE ? true : false;
	}

	public void addFormSecurity(String forGroup, Integer rights, UUID elementID, UUID formUID)
	{
		// This public method does no access check; an uncached group only triggers a warning.
		GroupSecurityInfo secInfo = loadUserCache(forGroup);
		if (secInfo != null)
		{
			List<SecurityInfo> securityInfos = secInfo.formSecurity.get(formUID);

			if (securityInfos == null)
			{
				securityInfos = new SortedList<SecurityInfo>();
				secInfo.formSecurity.put(formUID, securityInfos);
			}
			// Form rights use default 3, so storing 3 just clears the element's entry.
			updateSecurityInfo(securityInfos, elementID.toString(), rights.intValue(), true);
		}
		else
		{
			Debug.warn(STRINGS[13]);
		}
	}

	/**
	 * Update the security info for this cached group (FormSecurity or TableSecurity) 
	 * 
	 * @param securityInfos cache to update
	 * @param elementID uuid of the element in the form
	 * @param rights the access bits to store
	 * @param isForm if the updated set is a forms set
	 * @return true if old security info for the element was removed
	 */
	protected boolean updateSecurityInfo(List<SecurityInfo> securityInfos, String elementID, int rights, boolean isForm)
	{
		// Removes every entry for the element, not only the first, before adding the new one.
		boolean found = false;

		// Throw the old security out for the elementid.
		for (Iterator it = securityInfos.iterator(); it.hasNext();)
		{
			SecurityInfo sinfo = (SecurityInfo)it.next();
			if (sinfo.element_uid.equals(elementID))
			{
				found = true;
				it.remove();
			}
		}

		// Store the new rights unless they are the default (3 for forms, 15 for tables)
		if (isForm ? rights != 3 : rights != 15)
		{
			securityInfos.add(new SecurityInfo(elementID, rights));
		}
		return found;
	}

	@Override
	public void setTableSecurityAccess(String clientID, String forGroup, Integer rights, String dataserver, String tableName, String element_uid)
		throws PritaliaException, RemoteException
	{
		// Unlike the form variant, a null element_uid is not rejected here.
		if (forGroup == null || forGroup.length() == 0 || rights == null)
		{
			Debug.error(STRINGS[12]);
			return;
		}

		checkRepositoryAccess(clientID, null);

		GroupSecurityInfo secInfo = loadUserCache(forGroup);
		if (secInfo == null)
		{
			groupSecurityInfos.add(new GroupSecurityInfo(forGroup));
			secInfo = loadUserCache(forGroup);
		}

		// The key joins dataserver and tableName with dots; the same key is rebuilt below to store
		// a new list.
		List<SecurityInfo> securityInfos = secInfo.tableSecurity.get(Utils.getDotQualitfied(new Object[] { dataserver, tableName }));

		if (securityInfos == null)
		{
			securityInfos = new SortedList();
			secInfo.tableSecurity.put(Utils.getDotQualitfied(new Object[] { dataserver, tableName }), securityInfos);
		}
		updateSecurityInfo(securityInfos, element_uid, rights.intValue(), false);
	}

	/**
	 * return security rights for each tuple element.uuid,rights
	 */
	@Override
	public Map<Object, Integer> getSecurityAccess(String clientID, int[] solutions, int[] contents, String[] groups) throws RemoteException, PritaliaException
	{
		// Keys are element UUIDs for form rights and dotted table-plus-element strings for table
		// rights; values are ORed access bits.
		Map<Object, Integer> ht = new HashMap<Object, Integer>();
		// For each key, counts the entries that added rights and records whether the key is a form
		// element.
		Map<Object, Pair<Integer, Boolean>> count = new HashMap<Object, Pair<Integer, Boolean>>(); //id -> counter, valueIsForm
		// solutions and contents are read as parallel arrays, so contents must be at least as long
		// as solutions.
		for (int i = 0; i < solutions.length; i++)
		{
			int rootObjectID = solutions[i];
			int rootObjectType = contents[i];

			IRootObject rootObject = null;
			// A negative id leaves rootObject null, which skips form rights for that index but
			// keeps going.
			if (rootObjectID >= 0)
			{
				try
				{
					rootObject = ApplicationServerRegistry.get().getLocalRepository().getActiveRootObject(rootObjectID);
				}
				catch (RepositoryException e)
				{
					// A failed lookup returns what has been gathered so far, skipping the table
					// rights and the default step.
					Debug.error(STRINGS[2] + rootObjectID + STRINGS[1] + rootObjectType, e);
					return ht;
				}
				if (rootObject == null)
				{
					Debug.error(STRINGS[3] + rootObjectID + STRINGS[1] + rootObjectType, null);
					return ht;
				}
			}

			if (groups == null) continue;
			for (String groupName : groups)
			{
				GroupSecurityInfo secInfo = loadUserCache(groupName);
				if (secInfo != null)
				{
					if (rootObject != null)
					{
						// all form elements if form in module else none
						for (Map.Entry<UUID, List<SecurityInfo>> e : secInfo.formSecurity.entrySet())
						{
							UUID formUUID = e.getKey();
							// Only forms that belong to this root object contribute.
							if (matchesPersist(rootObject, formUUID))
							{
								List<SecurityInfo> securityInfo = e.getValue();
								for (SecurityInfo info : securityInfo)
								{
									UUID key = UUID.fromString(info.element_uid);
									Integer rights;
									Object rightsFromHashTable = ht.get(key);
									if (rightsFromHashTable instanceof Integer)
									{
										// or rights
										rights = new Integer(((Integer)rightsFromHashTable).intValue() | info.access);
									}
									else // no rights yet, store new
									{
										rights = new Integer(info.access);
									}

									Pair<Integer, Boolean> c = count.get(key);
									if (c == null)
									{
										count.put(key, new Pair<Integer, Boolean>(Integer.valueOf(1), Boolean.TRUE));
									}
									else c.setLeft(Integer.valueOf(c.getLeft().intValue() + 1));

									// add form permission
									ht.put(key, rights);
								}
							}
						}
					}
				}
			}
		}
		// then all table elements
		if (groups != null)
		{
			// Table rights do not depend on the solutions, so they are gathered once after the
			// loop.
			for (String groupName : groups)
			{
				GroupSecurityInfo secInfo = loadUserCache(groupName);
				if (secInfo != null)
				{
					for (Map.Entry<String, List<SecurityInfo>> element : secInfo.tableSecurity.entrySet())
					{
						String element_uid = element.getKey();
						List<SecurityInfo> securityInfo = element.getValue();
						for (SecurityInfo info : securityInfo)
						{
							// Joins the dataserver.table key with the element uid.
							Object elementKey = Utils.getDotQualitfied(new Object[] { element_uid, info.element_uid });
							Integer rights;
							Object rightsFromHashTable = ht.get(elementKey);
							if (rightsFromHashTable instanceof Integer)
							{
								// or rights
								rights = new Integer(((Integer)rightsFromHashTable).intValue() | info.access);
							}
							else // no rights yet, store new
							{
								rights = new Integer(info.access);
							}

							Pair<Integer, Boolean> c = count.get(elementKey);
							if (c == null)
							{
								count.put(elementKey, new Pair<Integer, Boolean>(Integer.valueOf(1), Boolean.FALSE));
							}
							else c.setLeft(Integer.valueOf(c.getLeft().intValue() + 1));

							// add table permission
							ht.put(elementKey, rights);
						}
					}
				}
			}
		}
		// elements that are not restricted by every group also get the default rights (3 for forms, 15 for tables)
		Iterator<Map.Entry<Object, Integer>> it = ht.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<Object, Integer> e = it.next();
			Pair<Integer, Boolean> c = count.get(e.getKey());
			// Example: with two groups and only one restricting a form element to 1, the count 1
			// is below 2, so the value becomes 1 | 3 = 3. When groups is null, ht is empty and
			// this line is never reached.
			if (c.getLeft().intValue() < groups.length)
			{
				if (c.getRight().equals(Boolean.TRUE)) e.setValue(Integer.valueOf(e.getValue().intValue() | 3));
				else e.setValue(Integer.valueOf(e.getValue().intValue() | 15));
			}
		}
		return ht;
	}

	protected GroupSecurityInfo loadUserCache(String forGroup)
	{
		// Exact, case-sensitive name match; returns null if no entry matches.
		Iterator<GroupSecurityInfo> iter = groupSecurityInfos.iterator();
		while (iter.hasNext())
		{
			GroupSecurityInfo groupSecurityInfo = iter.next();
			if (groupSecurityInfo.getName().equals(forGroup)) return groupSecurityInfo;
		}
		return null;
	}

	private boolean matchesPersist(IPersist rootObject, UUID formUUID)
	{
		Object v = rootObject.acceptVisitor(new PersistMatchVisitor(this, formUUID));
		// Any non-Boolean visitor result counts as no match.
		if (v instanceof Boolean) return ((Boolean)v).booleanValue();
		return false;
	}
}

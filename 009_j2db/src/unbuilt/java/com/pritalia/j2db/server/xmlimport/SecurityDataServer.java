/*
 * Keeps per-group security settings in memory, in a name-sorted list of GroupSecurityInfo objects,
 * and uses them to set form and table access, delete groups and combine access across groups.
 * setFormSecurityAccess and setTableSecurityAccess create a group entry when none exists, then
 * store only non-default access values through setAccessInList. getSecurityAccess ORs the stored
 * values of the requested groups into one map. It then ORs in the defaults, 3 for form elements
 * and 15 for table columns, where fewer contributions than groups were found. deleteGroup runs two
 * updates under a transaction, drops the group from the cache and rewrites a serialized ImportInfo
 * file without it.
 */
package com.pritalia.j2db.server.xmlimport;

import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.dataprocessing.IDataServerInternal;
import com.pritalia.j2db.dataprocessing.SQLStatement;
import com.pritalia.j2db.datasource.TransactionConnection;
import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.query.QueryCustomUpdate;
import com.pritalia.j2db.server.dataprocessing.AbstractUserManager;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.GroupSecurityInfo;
import com.pritalia.j2db.server.shared.SecurityInfo;
import com.pritalia.j2db.server.transaction.DatabaseServer;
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
import java.util.Map.Entry;

/**
 * Uses checkClientAccess, performUpdate, getGroupNameById and the dataServer field from
 * AbstractUserManager. Every group lookup goes through loadUserCache.
 */
public class SecurityDataServer extends AbstractUserManager
{
	public SecurityDataServer(IDataServer dataServer)
	{
		super(dataServer);
	}

	/**
	 * Sorted by name through NameComparator, but loadUserCache still finds a group by scanning the
	 * whole list.
	 */
	protected final List<GroupSecurityInfo> groups = new com.pritalia.j2db.util.SortedList<GroupSecurityInfo>(com.pritalia.j2db.persistence.NameComparator.INSTANCE);

	/**
	 * Filled once in the static initializer below. Entries are used by index as log messages,
	 * query and statement parts, a server name and a system property key.
	 */
	private static final String[] TEXTS;

	// the texts are stored XOR-encoded
	static
	{
		String[] encoded = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		TEXTS = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			TEXTS[i] = decode(encoded[i]);
		}
	}

	/**
	 * XORs each character with a key chosen by its position modulo 5, so the key cycle repeats
	 * every five characters; for example, index 7 gives 7 % 5 = 2 and key 14. Applying it twice
	 * returns the input, because XOR with the same key undoes itself.
	 */
	private static String decode(String s)
	{
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 30;
					break;
				case 1 :
					key = 36;
					break;
				case 2 :
					key = 14;
					break;
				case 3 :
					key = 80;
					break;
				default :
					key = 10;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		// Interning makes equal decoded texts share one String instance.
		return new String(chars).intern();
	}

	@Override
	public boolean deleteGroup(String clientid, int groupid) throws PritaliaException, RemoteException
	{
		// A negative id returns false before any access check or database work.
		if (groupid < 0) return false;

		checkClientAccess(clientid, null);

		boolean succes = false;

		TransactionConnection conn = null;
		boolean startedTransaction = false;

		FileOutputStream out = null;
		FileInputStream in = null;
		ObjectInputStream oin = null;
		ObjectOutputStream oout = null;

		try
		{
			String groupName = super.getGroupNameById(clientid, groupid);
			// An unknown group returns false; conn is still null here, so the finally block has
			// nothing to roll back.
			if (groupName == null) return false;

			// The connection comes from the server named by TEXTS[10], which must be a
			// DatabaseServer. startedTransaction lets the finally block roll back only once a
			// transaction has begun.
			conn = ((DatabaseServer)((IDataServerInternal)dataServer).getServerManager().getServer(TEXTS[10])).getTransactionConnection();
			conn.startTransaction();
			startedTransaction = true;

			// The first update takes the group id and TEXTS[9] as parameters; the second one below
			// takes only the group id.
			SQLStatement stat = new SQLStatement(1, TEXTS[10], TEXTS[13], null, null, new QueryCustomUpdate(
				TEXTS[12], new Object[] { new Integer(groupid), TEXTS[9] }), null);
			performUpdate(clientid, stat);

			stat = new SQLStatement(1, TEXTS[10], TEXTS[11], null, null, new QueryCustomUpdate(TEXTS[8],
				new Object[] { new Integer(groupid) }), null);

			performUpdate(clientid, stat);
			conn.commit();

			//purge the usercache
			GroupSecurityInfo info = loadUserCache(groupName);
			// The cache entry is removed only after commit, so a failed update leaves the
			// in-memory group in place.
			if (info != null) groups.remove(info);

			// remove the group from the stored import info
			File tempdir = new File(System.getProperty(TEXTS[7]), TEXTS[6]);
			// Nothing is rewritten if the file is absent; the method still reports success.
			if (tempdir.exists())
			{
				in = new FileInputStream(tempdir);
				oin = new ObjectInputStream(in);
				ImportInfo info2 = (ImportInfo)oin.readObject();
				// Streams are closed and set to null right away, so the finally block skips them
				// and the same file can be reopened for writing.
				oin.close();
				oin = null;
				in.close();
				in = null;
				Iterator it = info2.rootObjectInfoSet.iterator();
				while (it.hasNext())
				{
					RootObjectImportInfo rsii = (RootObjectImportInfo)it.next();
					Iterator it2 = rsii.securityInfoSet.iterator();
					GroupInfo tmp = null;
					while (it2.hasNext())
					{
						GroupInfo gi = (GroupInfo)it2.next();
						// Only the first GroupInfo with the group's name is removed from each root
						// object's set.
						if (gi.name.equals(groupName))
						{
							tmp = gi;
							break;
						}
					}
					if (tmp != null)
					{
						rsii.securityInfoSet.remove(tmp);
					}
				}

				// The whole ImportInfo object is written back, replacing the file's previous
				// contents.
				out = new FileOutputStream(tempdir);
				oout = new ObjectOutputStream(out);
				oout.writeObject(info2);
				oout.close();
				oout = null;
				out.close();
				out = null;
			}
			succes = true;
		}
		catch (Exception e)
		{
			// Any failure, including I/O, class-not-found or cast errors from the file, is wrapped
			// in a RepositoryException.
			throw new RepositoryException(e);
		}
		finally
		{
			if (conn != null)
			{
				if (!succes && startedTransaction)
				{
					Utils.rollback(conn);
				}
				Utils.closeConnection(conn);
			}
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					//ignore
				}
			}
			if (oin != null)
			{
				try
				{
					oin.close();
				}
				catch (IOException e)
				{
					//ignore
				}
			}
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
					//ignore
				}
			}
			if (oout != null)
			{
				try
				{
					oout.close();
				}
				catch (IOException e)
				{
					//ignore
				}
			}
		}

		return succes;
	}

	@Override
	public void setFormSecurityAccess(String clientid, String groupname, Integer access, UUID formuuid, String belongsToModule) throws PritaliaException,
		RemoteException
	{
		if (groupname == null || groupname.length() == 0 || access == null || formuuid == null)
		{
			// Invalid arguments are logged and ignored rather than thrown.
			Debug.error(TEXTS[5]);
			return;
		}
		checkClientAccess(clientid, null);

		if (loadUserCache(groupname) == null)
		{
			groups.add(new GroupSecurityInfo(groupname));
			loadUserCache(groupname);
		}

		Form form = null;

		// Only the active root object for belongsToModule, with type 43, is searched; a null
		// result means no form is found and nothing is stored.
		IRootObject[] scs = new IRootObject[] { ApplicationServerRegistry.get().getLocalRepository().getActiveRootObject(belongsToModule, 43) };
		for (IRootObject sc : scs)
		{
			if (sc != null)
			{
				Iterator<Form> forms = ((Solution)sc).getForms(null, false);
				while (forms.hasNext())
				{
					Form next = forms.next();
					// There is no break, so when several forms match, the last one in iteration
					// order wins.
					if (matchesFormUuid(formuuid.toString(), next)) form = next;
				}
			}
		}

		// The given formuuid becomes the element id, and the matched form's own UUID becomes the
		// map key.
		if (form != null)
			addFormSecurityAccess(groupname, access, formuuid, form.getUUID());
	}

	protected boolean matchesFormUuid(String formuuid, Form next)
	{
		// Returns true only when the visitor's result is the Boolean.TRUE instance.
		return next.acceptVisitor(new FormSecurityVisitor(this, formuuid)) == Boolean.TRUE;
	}


	/**
	 * Use the passed UUIDs to add to the formSecurity Map.
	 * 
	 * @param groupName The User Group Name.
	 * @param access The Access Level.
	 * @param componentUUID the Component's UUID.
	 * @param formUUid The UUID of the form this component is assigned to.
	 */
	public void addFormSecurityAccess(String groupName, Integer access, UUID componentUUID, UUID formUUid)
	{
		GroupSecurityInfo info = loadUserCache(groupName);
		if (info != null)
		{
			List<SecurityInfo> formInfo = info.formSecurity.get(formUUid);
			if (formInfo == null)
			{
				formInfo = new SortedList<SecurityInfo>();
				info.formSecurity.put(formUUid, formInfo);
			}
			setAccessInList(formInfo, componentUUID.toString(), access.intValue(), true);
		}
		else
		{
			// Unlike the two setters, this method does not create a missing group; it only logs a
			// warning.
			Debug.warn(TEXTS[0]);
		}
	}

	/**
	 * Removes every entry whose element_uid equals element_uuid, then re-adds one unless access is
	 * the default: 3 for forms, 15 for tables. Storing the default therefore clears the entry; for
	 * example, form=true and access=3 removes any existing entry and adds nothing. Returns whether
	 * an entry existed.
	 */
	protected boolean setAccessInList(List<SecurityInfo> l, String element_uuid, int access, boolean form)
	{
		boolean exists = false;
		Iterator<SecurityInfo> it = l.iterator();
		while (it.hasNext())
		{
			if (it.next().element_uid.equals(element_uuid))
			{
				exists = true;
				it.remove();
			}
		}
		if ((form && access != 3) || (!form && access != 15)) //not the default
		{
			l.add(new SecurityInfo(element_uuid, access));
		}
		return exists;
	}


	@Override
	public void setTableSecurityAccess(String clientid, String groupname, Integer access, String servername, String tablename, String columns)
		throws PritaliaException, RemoteException
	{
		if (groupname == null || groupname.length() == 0 || access == null)
		{
			Debug.error(TEXTS[4]);
			return;
		}
		checkClientAccess(clientid, null);

		GroupSecurityInfo info = loadUserCache(groupname);
		if (info == null)
		{
			groups.add(new GroupSecurityInfo(groupname));
			info = loadUserCache(groupname);
		}

		// Keys are the dot-qualified server and table name, and the columns string is the element
		// id; servername and tablename are not checked for null.
		List<SecurityInfo> tableInfo = info.tableSecurity.get(Utils.getDotQualitfied(servername, tablename));
		if (tableInfo == null)
		{
			tableInfo = new SortedList<SecurityInfo>();
			info.tableSecurity.put(Utils.getDotQualitfied(servername, tablename), tableInfo);
		}
		setAccessInList(tableInfo, columns, access.intValue(), false);
	}

	/**
	 * solutionNames and securityContextType are read at the same index, so the second must be at
	 * least as long as the first. A negative solution id skips the lookup, leaving sc null so no
	 * form entries are added. A lookup error or missing root object returns at once, skipping the
	 * table pass.
	 */
	@Override
	public Map<Object, Integer> getSecurityAccess(String clientid, int[] solutionNames, int[] securityContextType, String[] groups) throws RemoteException,
		PritaliaException
	{
		Map<Object, Integer> ret = new HashMap<Object, Integer>();
		Map<Object, Pair<Integer, Boolean>> tracking = new HashMap<Object, Pair<Integer, Boolean>>();
		for (int i = 0; i < solutionNames.length; i++)
		{
			int solutionName = solutionNames[i];
			int securityContextType_ = securityContextType[i];
			IRootObject sc = null;
			if (solutionName >= 0)
			{
				try
				{
					sc = ApplicationServerRegistry.get().getLocalRepository().getActiveRootObject(solutionName);
				}
				catch (RepositoryException e)
				{
					Debug.error(TEXTS[2] + solutionName + TEXTS[3] + securityContextType_, e);
					return ret;
				}
				if (sc == null)
				{
					Debug.error(TEXTS[1] + solutionName + TEXTS[3] + securityContextType_, null);
					return ret;
				}
			}
			if (groups != null)
			{
				for (String element : groups)
				{
					GroupSecurityInfo info = loadUserCache(element);
					if (info != null && sc != null)
					{
						Iterator<Entry<UUID, List<SecurityInfo>>> it = info.formSecurity.entrySet().iterator();
						while (it.hasNext())
						{
							Entry<UUID, List<SecurityInfo>> en = it.next();

							if (matchesPersistUuid(sc, en.getKey()))
							{
								for (SecurityInfo element2 : en.getValue())
								{
									// Form element ids are parsed into UUID keys, while table keys
									// stay dot-qualified strings; both kinds share ret.
									UUID key = UUID.fromString(element2.element_uid);
									Object existingAccess = ret.get(key);

									Integer newAccess = (existingAccess instanceof Integer ? new Integer(((Integer)existingAccess).intValue() |
										element2.access) : new Integer(element2.access));
									@SuppressWarnings("unchecked")
									Pair<Integer, Boolean> pair = tracking.get(key);
									if (pair == null)
									{
										// tracking counts contributions per key, not distinct
										// groups, so an element listed twice for one group counts
										// twice. The Boolean marks the entry as a form element
										// (TRUE) or a table column (FALSE).
										tracking.put(key, new Pair<Integer, Boolean>(Integer.valueOf(1), Boolean.TRUE));
									}
									else pair.setLeft(Integer.valueOf(pair.getLeft().intValue() + 1));
									ret.put(key, newAccess);
								}
							}
						}
					}
				}
			}
		}
		if (groups != null)
		{
			for (String element : groups)
			{
				GroupSecurityInfo info = loadUserCache(element);
				if (info != null)
				{
					Iterator<Entry<String, List<SecurityInfo>>> it = info.tableSecurity.entrySet().iterator();
					while (it.hasNext())
					{
						Entry<String, List<SecurityInfo>> element2 = it.next();
						String tableName = element2.getKey();
						for (SecurityInfo securityInfo : element2.getValue())
						{
							Object key = Utils.getDotQualitfied(tableName, securityInfo.element_uid);
							Object existingAccess = ret.get(key);

							Integer newAccess = (existingAccess instanceof Integer ? new Integer(((Integer)existingAccess).intValue() |
								securityInfo.access) : new Integer(securityInfo.access));
							Pair<Integer, Boolean> pair = tracking.get(key);
							if (pair == null)
							{
								tracking.put(key, new Pair<Integer, Boolean>(Integer.valueOf(1), Boolean.FALSE));
							}
							else pair.setLeft(Integer.valueOf(pair.getLeft().intValue() + 1));
							ret.put(key, newAccess);
						}
					}
				}
			}
		}
		// elements not restricted by every group also get the default access
		for (Entry<Object, Integer> entry : ret.entrySet())
		{
			Pair<Integer, Boolean> pair = tracking.get(entry.getKey());
			if (pair.getLeft().intValue() < groups.length)
			{
				if (pair.getRight().equals(Boolean.TRUE))
				{
					entry.setValue(Integer.valueOf(entry.getValue().intValue() | 3));
				}
				else
				{
					entry.setValue(Integer.valueOf(entry.getValue().intValue() | 15));
				}
			}
		}
		return ret;
	}

	/**
	 * Compares names with equals on each cached group in turn; returns null when none matches,
	 * including for a null name.
	 */
	protected GroupSecurityInfo loadUserCache(String groupname)
	{
		Iterator<GroupSecurityInfo> it = groups.iterator();
		while (it.hasNext())
		{
			GroupSecurityInfo info = it.next();
			if (info.getName().equals(groupname))
			{
				return info;
			}
		}
		return null;
	}

	private boolean matchesPersistUuid(IPersist persist, UUID uuid)
	{
		Object ret = persist.acceptVisitor(new ImportSettings(this, uuid));
		// Any non-Boolean result from the ImportSettings visitor counts as no match.
		return ret instanceof Boolean ? ((Boolean)ret).booleanValue() : false;
	}
}

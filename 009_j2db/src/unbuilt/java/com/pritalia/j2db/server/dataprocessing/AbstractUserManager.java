/*
 * Reads and changes users, groups and group memberships in the repository on behalf of a client.
 * Every lookup goes through performSelect and every change through performUpdate, with statement
 * texts and names taken by index from the static strings table. A cache of the rows returned for
 * the group named by strings[6] is loaded in the constructor. It is reloaded after password,
 * login, deletion and some membership changes, and it backs checkIfUserIsAdministrator and the
 * fallback path of checkPasswordForUserName. Most changing methods first call checkClientAccess,
 * which can refuse the caller with RepositoryException(320).
 */
package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.datasource.TransactionConnection;
import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.dataprocessing.IDataServerInternal;
import com.pritalia.j2db.dataprocessing.IDataSet;
import com.pritalia.j2db.dataprocessing.SQLStatement;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.query.ISQLSelect;
import com.pritalia.j2db.query.QueryCustomSelect;
import com.pritalia.j2db.query.QueryCustomUpdate;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IUserManager;
import com.pritalia.j2db.server.shared.IUserManagerInternal;
import com.pritalia.j2db.server.transaction.DatabaseServer;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.PritaliaException;
import com.pritalia.j2db.util.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The IDataServer given to the constructor must also implement IDataServerInternal, and
 * ClientProxyRegistry for checkClientAccess, because both are reached by plain casts that would
 * throw ClassCastException otherwise.
 */
public abstract class AbstractUserManager implements IUserManager, IUserManagerInternal
{
	protected final IDataServer dataServer;
	/**
	 * Maps column 0 of each cache row to an array of columns 1 and 2, which
	 * checkPasswordForUserName reads as user name and stored hash; null when the cache query
	 * returned no rows, and left unchanged when that query throws.
	 */
	private Map<String, String[]> userCache = null;
	/**
	 * True once the cache query or checkIfAdministratorsAreAvailable found at least one row; while
	 * it is false, checkClientAccess lets every caller through.
	 */
	private boolean administratorsAvailable = false;

	/**
	 * Statement texts and the other names that the queries and updates pass by index; strings[1]
	 * is also the server name handed to getServer.
	 */
	private static final String[] strings;

	static
	{
		// Each entry is run through decode once at class load, so the methods below only ever read
		// the decoded array.
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "" };
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			strings[i] = decode(encoded[i]);
		}
	}

	// the stored strings are XOR-scrambled with a repeating five-value key
	private static String decode(String s)
	{
		// Each character is combined with the key for its position modulo 5, so the key pattern
		// restarts every five characters; the result is interned so equal texts share one String
		// instance.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 62;
					break;
				case 1 :
					key = 117;
					break;
				case 2 :
					key = 126;
					break;
				case 3 :
					key = 114;
					break;
				default :
					key = 14;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Loads the cache as the local server client, so the data server must already answer
	 * repository queries here; a failing query is only logged, leaving the cache null and the flag
	 * false.
	 */
	protected AbstractUserManager(IDataServer datasource)
	{
		this.dataServer = datasource;
		loadUserCache(ClientProxyRegistry.LOCALSERVER_CLIENT_ID);
	}

	private void loadUserCache(String client_id)
	{
		IDataSet result = null;
		try
		{
			result = performSelect(client_id, null, new QueryCustomSelect(strings[5], new Object[] { strings[6] }), false, 0, -1);
			// The flag and cache are replaced together: zero rows gives a null cache and false,
			// any rows give a fresh map.
			administratorsAvailable = result.getRowCount() > 0;
			if (administratorsAvailable)
			{
				userCache = new HashMap<String, String[]>();
				for (int i = 0; i < result.getRowCount(); i++)
				{
					Object[] row = result.getRow(i);
					// A later row with the same column 0 replaces an earlier one, since
					// HashMap.put overwrites.
					userCache.put((String)row[0], new String[] { (String)row[1], (String)row[2] });
				}
			}
			else
			{
				userCache = null;
			}
		}
		catch (PritaliaException se1)
		{
			// On failure the previous cache and flag stay as they were, so later checks keep using
			// the old data.
			Debug.error(se1);
		}
	}

	/**
	 * All lookups funnel through here, casting dataServer to IDataServerInternal and adding the
	 * fixed extra arguments that performRepositoryQuery takes.
	 */
	protected IDataSet performSelect(String client_id, String trackingComment, ISQLSelect sqlSelect, boolean distinct, int startRow, int rowsToRetrieve) throws PritaliaException
	{
		return ((IDataServerInternal)dataServer).performRepositoryQuery(client_id, trackingComment, sqlSelect, null, distinct, startRow, rowsToRetrieve, false, 16, null);
	}

	/**
	 * Returns normally when the caller may change user data and throws RepositoryException(320)
	 * otherwise. Example: with repository access disallowed and administrators present, a client
	 * whose groups lack strings[6] passes only when login_name equals its own user UID, which is
	 * how setPassword and changeUserName let a user edit their own login.
	 */
	protected void checkClientAccess(String client_id, String login_name) throws RepositoryException
	{
		// The application server's own client id is never checked.
		if (ApplicationServerRegistry.get().getClientId().equals(client_id)) return;
		// check if the user is allowed repository access or if allowed check if is admin
		if (!ApplicationServerRegistry.get().isClientRepositoryAccessAllowed() && administratorsAvailable)
		{
			// cp is null for an unknown client; both halves of the condition then hold, so the
			// call throws instead of dereferencing it.
			ClientProxy cp = ((ClientProxyRegistry)dataServer).getClientManager().getClientProxy(client_id);
			if ((cp == null || cp.getClientInfo().getUserGroups() == null || !Arrays.asList(cp.getClientInfo().getUserGroups()).contains(strings[6])) &&
				(login_name == null || cp == null || !login_name.equals(cp.getClientInfo().getUserUid())))
			{
				Debug.error(strings[10], new IllegalAccessException());
				throw new RepositoryException(320);
			}
		}
	}

	/**
	 * performRepositoryUpdates reports failures as objects in its result array, so the first
	 * PritaliaException found is rethrown and later results are not looked at.
	 */
	protected void performUpdate(String client_id, SQLStatement st) throws PritaliaException
	{
		Object[] results = ((IDataServerInternal)dataServer).performRepositoryUpdates(client_id, new SQLStatement[] { st });
		for (Object result : results)
		{
			if (result instanceof PritaliaException) throw (PritaliaException)result;
		}
	}

	/**
	 * Like the single-value lookups that follow, it asks for at most one row and treats anything
	 * but exactly one row as not found, here -1, the same value as for a null or empty name.
	 */
	@Override
	public int getGroupId(String client_id, String groupName) throws PritaliaException
	{
		if (groupName == null || groupName.length() == 0) return -1;
		IDataSet result = performSelect(client_id, null, new QueryCustomSelect(strings[32], new Object[] { groupName }), false, 0, 1);
		if (result.getRowCount() == 1)
		{
			return Utils.getAsInteger(result.getRow(0)[0]);
		}
		return -1;
	}

	@Override
	public String getGroupNameById(String client_id, int groupId) throws PritaliaException
	{
		if (groupId < 0) return null;
		IDataSet result = performSelect(client_id, null, new QueryCustomSelect(strings[11], new Object[] { new Integer(groupId) }), false, 0, 1);
		if (result.getRowCount() == 1)
		{
			return (String)result.getRow(0)[0];
		}
		return null;
	}

	@Override
	public int getUserIdByUserName(String client_id, String user_name) throws PritaliaException
	{
		if (user_name == null || user_name.length() == 0) return -1;
		IDataSet result = performSelect(client_id, null, new QueryCustomSelect(strings[23], new Object[] { user_name }), false, 0, 1);
		if (result.getRowCount() == 1)
		{
			return Utils.getAsInteger(result.getRow(0)[0]);
		}
		return -1;
	}

	@Override
	public int getUserIdByUID(String client_id, String login_name) throws PritaliaException
	{
		if (login_name == null || login_name.length() == 0) return -1;
		IDataSet result = performSelect(client_id, null, new QueryCustomSelect(strings[26], new Object[] { login_name }), false, 0, 1);
		if (result.getRowCount() == 1)
		{
			return Utils.getAsInteger(result.getRow(0)[0]);
		}
		return -1;
	}

	@Override
	public String getUserName(String client_id, int user_id) throws PritaliaException
	{
		if (user_id < 0) return null;
		IDataSet result = performSelect(client_id, null, new QueryCustomSelect(strings[13], new Object[] { new Integer(user_id) }), false, 0, 1);
		if (result.getRowCount() == 1)
		{
			return (String)result.getRow(0)[0];
		}
		return null;
	}

	/**
	 * Looks up by login name through strings[36], unlike the overload above that takes a numeric
	 * id.
	 */
	public String getUserName(String client_id, String login_name) throws PritaliaException
	{
		if (login_name == null || login_name.length() == 0) return null;
		IDataSet result = performSelect(client_id, null, new QueryCustomSelect(strings[36], new Object[] { login_name }), false, 0, 1);
		if (result.getRowCount() == 1)
		{
			return (String)result.getRow(0)[0];
		}
		return null;
	}

	@Override
	public String getUserPasswordHash(String client_id, String login_name) throws PritaliaException
	{
		if (login_name == null || login_name.length() == 0) return null;
		IDataSet result = performSelect(client_id, null, new QueryCustomSelect(strings[27], new Object[] { login_name }), false, 0, 1);
		if (result.getRowCount() == 1)
		{
			return (String)result.getRow(0)[0];
		}
		return null;
	}

	@Override
	public String getUserUID(String client_id, String user_name) throws PritaliaException
	{
		if (user_name == null || user_name.length() == 0) return null;
		IDataSet result = performSelect(client_id, null, new QueryCustomSelect(strings[18], new Object[] { user_name }), false, 0, 1);
		if (result.getRowCount() == 1)
		{
			return (String)result.getRow(0)[0];
		}
		return null;
	}

	@Override
	public String getUserUID(String client_id, int user_id) throws PritaliaException
	{
		if (user_id < 0) return null;
		IDataSet result = performSelect(client_id, null, new QueryCustomSelect(strings[29], new Object[] { new Integer(user_id) }), false, 0, 1);
		if (result.getRowCount() == 1)
		{
			return (String)result.getRow(0)[0];
		}
		return null;
	}

	@Override
	public IDataSet getUserGroups(String client_id, int user_id) throws PritaliaException
	{
		if (user_id < 0) return null;
		String str = strings[25];
		// Returns the raw data set, capped at 500 rows, or null for a negative id.
		return performSelect(client_id, null, new QueryCustomSelect(str, new Object[] { new Integer(user_id) }), false, 0, 500);
	}

	@Override
	public String[] getUserGroups(String client_id, String userName) throws PritaliaException
	{
		// An empty or null userName gives null, while a null result set gives an empty array;
		// otherwise column 0 of up to 500 rows is collected.
		if (userName == null || userName.length() == 0) return null;
		String str = strings[14];
		IDataSet result = performSelect(client_id, null, new QueryCustomSelect(str, new Object[] { userName }), false, 0, 500);
		ArrayList<String> groups = new ArrayList<String>();
		if (result != null)
		{
			int len = result.getRowCount();
			for (int i = 0; i < len; i++)
			{
				Object[] objs = result.getRow(i);
				groups.add((String)objs[0]);
			}
		}
		return groups.toArray(new String[groups.size()]);
	}

	@Override
	public boolean setPassword(String client_id, String login_name, String new_password, boolean sha1_hashed) throws PritaliaException
	{
		// An empty login or password returns false before any access check.
		if (login_name == null || login_name.length() == 0 || new_password == null || new_password.length() == 0) return false;
		checkClientAccess(client_id, login_name);
		// A true sha1_hashed makes this compute a prefixed PBKDF2 hash, and false stores
		// new_password unchanged; createUser reads its flag the other way round.
		String password = sha1_hashed ? Utils.calculateAndPrefixPBKDF2PasswordHash(new_password) : new_password;
		performUpdate(client_id, new SQLStatement(3, strings[1], strings[0], null, new QueryCustomUpdate(strings[35], new Object[] {
			password, login_name })));
		// Reloads the cache so the stored hash used by the fallback in checkPasswordForUserName
		// matches the new one.
		loadUserCache(client_id);
		return true;
	}

	@Override
	public boolean setUserUID(String client_id, String user_name, String login_name) throws PritaliaException
	{
		if (user_name == null || user_name.length() == 0 || login_name == null || login_name.length() == 0) return false;
		checkClientAccess(client_id, null);
		performUpdate(client_id, new SQLStatement(3, strings[1], strings[0], null, new QueryCustomUpdate(strings[34], new Object[] {
			login_name, user_name })));
		loadUserCache(client_id);
		return true;
	}

	public boolean checkPasswordForUserUID(String client_id, String login_name, String password) throws PritaliaException
	{
		if (login_name == null || login_name.length() == 0 || password == null || password.length() == 0) return false;
		// Tries the prefixed PBKDF2 form first and then the Base64 MD5 form, so either stored
		// format is accepted; only the first row is read.
		IDataSet result = performSelect(client_id, null, new QueryCustomSelect(strings[24], new Object[] { login_name }), false, 0, 1);
		if (result.getRowCount() > 0)
		{
			String storedHash = (String)result.getRow(0)[0];
			if (Utils.validatePrefixedPBKDF2Hash(password, storedHash)) return true;
			if (Utils.calculateMD5HashBase64(password).equals(storedHash)) return true;
		}
		return false;
	}

	@Override
	public String checkPasswordForUserName(String client_id, String user_name, String password)
	{
		// Returns the login name for a matching user name and password, otherwise null; query
		// failures are logged rather than thrown.
		if (user_name == null || user_name.length() == 0 || password == null || password.length() == 0) return null;

		try
		{
			IDataSet result = performSelect(client_id, null, new QueryCustomSelect(strings[21], new Object[] { user_name }), false, 0, 1);
			// Column 0 is read as the login and column 1 as the stored hash; a null in either
			// gives null before any hashing.
			String login = result.getRowCount() > 0 ? (String)result.getRow(0)[0] : null;
			String storedHash = result.getRowCount() > 0 ? (String)result.getRow(0)[1] : null;

			if (login == null || storedHash == null) return null;

			if (Utils.validatePrefixedPBKDF2Hash(password, storedHash)) return login;
			if (Utils.calculateMD5HashBase64(password).equals(storedHash)) return login;
		}
		catch (PritaliaException e)
		{
			// When the query fails, it falls back to the cache and returns the key of the first
			// entry whose user name matches and whose hash accepts the password in either format;
			// HashMap order decides which entry wins if several match.
			Debug.error(e);
			if (userCache != null)
			{
				Iterator<String> it = userCache.keySet().iterator();
				while (it.hasNext())
				{
					String login_name = (String)it.next();
					String[] props = userCache.get(login_name);
					if (props[0].equals(user_name) && props[1] != null &&
						(Utils.validatePrefixedPBKDF2Hash(password, props[1]) || Utils.calculateMD5HashBase64(password).equals(props[1])))
					{
						return login_name;
					}
				}
			}
		}
		return null;
	}

	@Override
	public int createUser(String client_id, String user_name, String new_Password, String login_name, boolean pwd_already_sha1_hashed) throws PritaliaException
	{
		// An empty password returns -1 before the access check; insertUser performs no access
		// check of its own.
		if (new_Password == null || new_Password.length() == 0) return -1;
		checkClientAccess(client_id, null);
		// A true flag stores new_Password unchanged, and false hashes it with prefixed PBKDF2
		// first.
		return insertUser(client_id, user_name, pwd_already_sha1_hashed ? new_Password : Utils.calculateAndPrefixPBKDF2PasswordHash(new_Password), login_name);
	}

	public int insertUser(String client_id, String user_name, String password, String login_name) throws PritaliaException
	{
		if (user_name == null || user_name.length() == 0) return -1;
		// A user name already in use gives -1 before a sequence value is taken.
		if (getUserIdByUserName(client_id, user_name) != -1) return -1;

		// The id is drawn before the insert and doubles as the default login. Example: sequence
		// value 42 with an empty login_name stores login "42" and returns 42.
		Number user_id = (Number)((IDataServerInternal)dataServer).getNextRepositorySequence(strings[0], strings[15], -1);
		if (login_name == null || login_name.length() == 0) login_name = user_id.toString();
		performUpdate(client_id, new SQLStatement(2, strings[1], strings[0], null, new QueryCustomUpdate(strings[16], new Object[] {
			user_id, login_name, user_name, password })));
		return user_id.intValue();
	}

	@Override
	public int createGroup(String client_id, String name) throws PritaliaException
	{
		if (name == null || name.length() == 0) return -1;
		checkClientAccess(client_id, null);
		// A duplicate group name returns -1 before a sequence value is taken.
		if (getGroupId(client_id, name) != -1) return -1;

		Number nextID = (Number)((IDataServerInternal)dataServer).getNextRepositorySequence(strings[8], strings[9], -1);
		performUpdate(client_id, new SQLStatement(2, strings[1], strings[8], null, new QueryCustomUpdate(strings[7], new Object[] {
			nextID, name })));
		return nextID.intValue();
	}

	@Override
	public boolean deleteUser(String client_id, int user_id) throws PritaliaException
	{
		if (user_id < 0) return false;
		checkClientAccess(client_id, null);

		boolean ok = false;
		Object[] args = new Object[] { new Integer(user_id) };

		boolean started = false;
		TransactionConnection c = null;
		try
		{
			// Opens a transaction connection on the server named by strings[1]. The two deletes
			// then remove the user row and the rows in the table that addUserToGroup inserts into,
			// both keyed by the same id.
			c = ((DatabaseServer)((IDataServerInternal)dataServer).getServerManager().getServer(strings[1])).getTransactionConnection();
			c.startTransaction();
			started = true;
			performUpdate(client_id, new SQLStatement(1, strings[1], strings[0], null, null,
				new QueryCustomUpdate(strings[3], args), null));
			performUpdate(client_id, new SQLStatement(1, strings[1], strings[4], null, null,
				new QueryCustomUpdate(strings[2], args), null));

			c.commit();
			ok = true;
		}
		catch (SQLException e)
		{
			// A SQLException from opening, starting or committing is wrapped. A PritaliaException
			// from performUpdate passes through unchanged, and the finally block still rolls back.
			throw new RepositoryException(e);
		}
		finally
		{
			if (c != null)
			{
				// Rolls back only when the transaction started and the commit did not finish; any
				// connection that was opened is closed in every case.
				if (!ok && started) Utils.rollback(c);
				Utils.closeConnection(c);
			}
		}

		// Reached only after a successful commit, so ok is always true here.
		loadUserCache(client_id);
		return ok;
	}

	public boolean deleteUser(String client_id, String login_name) throws PritaliaException
	{
		if (login_name == null || login_name.length() == 0) return false;
		checkClientAccess(client_id, null);

		boolean ok = false;
		boolean started = false;
		TransactionConnection c = null;
		try
		{
			c = ((DatabaseServer)((IDataServerInternal)dataServer).getServerManager().getServer(strings[1])).getTransactionConnection();
			c.startTransaction();
			started = true;
			// The login is resolved to an id after the transaction starts; getUserIdByUID gives -1
			// when no single user matches, and that value is passed on as is.
			int user_id = getUserIdByUID(client_id, login_name);
			Object[] args = new Object[] { new Integer(user_id) };
			performUpdate(client_id, new SQLStatement(1, strings[1], strings[0], null, null,
				new QueryCustomUpdate(strings[3], args), null));
			performUpdate(client_id, new SQLStatement(1, strings[1], strings[4], null, null,
				new QueryCustomUpdate(strings[2], args), null));

			c.commit();
			ok = true;
		}
		catch (SQLException e)
		{
			throw new RepositoryException(e);
		}
		finally
		{
			if (c != null)
			{
				if (!ok && started) Utils.rollback(c);
				Utils.closeConnection(c);
			}
		}

		loadUserCache(client_id);
		return ok;
	}

	@Override
	public boolean changeUserName(String client_id, String old_login_name, String new_login_name) throws PritaliaException
	{
		// old_login_name may be empty but not null; passing it to checkClientAccess lets a user
		// rename their own login.
		if (old_login_name == null || new_login_name == null || new_login_name.length() == 0) return false;
		checkClientAccess(client_id, old_login_name);
		performUpdate(client_id, new SQLStatement(3, strings[1], strings[0], null, new QueryCustomUpdate(strings[30], new Object[] {
			new_login_name, old_login_name })));
		loadUserCache(client_id);
		return true;
	}

	public boolean changeGroupName(String client_id, int group_id, String new_group_name) throws PritaliaException
	{
		if (group_id < 0 || new_group_name == null || new_group_name.length() == 0) return false;
		checkClientAccess(client_id, null);
		performUpdate(client_id, new SQLStatement(3, strings[1], strings[8], null, new QueryCustomUpdate(strings[31], new Object[] {
			new_group_name, new Integer(group_id) })));
		// Unlike the user changes, a group rename is not followed by a cache reload.
		return true;
	}

	@Override
	public IDataSet getUsers(String client_id) throws PritaliaException
	{
		// Both user listings pass 49999999 as the row limit, while the group listings stop at 500.
		return performSelect(client_id, null, new QueryCustomSelect(strings[33]), false, 0, 49999999);
	}

	public IDataSet getUsersByGroup(String client_id, String groupName) throws PritaliaException
	{
		return performSelect(client_id, null, new QueryCustomSelect(strings[12], new Object[] { groupName }), false, 0, 49999999);
	}

	@Override
	public IDataSet getGroups(String client_id) throws PritaliaException
	{
		String str = strings[28];
		return performSelect(client_id, null, new QueryCustomSelect(str), false, 0, 500);
	}

	@Override
	public boolean addUserToGroup(String client_id, int user_id, int group_id) throws PritaliaException
	{
		if (user_id < 0 || group_id < 0) return false;
		checkClientAccess(client_id, null);
		// The membership row gets its own sequence value before the insert.
		Object id = ((IDataServerInternal)dataServer).getNextRepositorySequence(strings[4], strings[20], -1);
		performUpdate(client_id, new SQLStatement(2, strings[1], strings[4], null, new QueryCustomUpdate(strings[19], new Object[] {
			id, new Integer(user_id), new Integer(group_id) })));
		// The cache is reloaded only when the group is the one named by strings[6], the group the
		// cache query is run for.
		if (group_id == getGroupId(client_id, strings[6])) loadUserCache(client_id);
		return true;
	}

	@Override
	public boolean removeUserFromGroup(String client_id, int user_id, int group_id) throws PritaliaException
	{
		if (user_id < 0 || group_id < 0) return false;
		checkClientAccess(client_id, null);
		performUpdate(client_id, new SQLStatement(1, strings[1], strings[4], null, new QueryCustomUpdate(strings[17], new Object[] {
			new Integer(user_id), new Integer(group_id) })));
		// The same conditional reload keeps the cache in step when a member leaves that group.
		if (group_id == getGroupId(client_id, strings[6])) loadUserCache(client_id);
		return true;
	}

	@Override
	public boolean checkIfAdministratorsAreAvailable(String client_id)
	{
		try
		{
			IDataSet result = performSelect(client_id, null, new QueryCustomSelect(strings[22], new Object[] { strings[6] }), false, 0, 1);
			// Refreshes only the flag, not the cache; when the query fails, the previous flag
			// value is returned.
			administratorsAvailable = result.getRowCount() > 0;
		}
		catch (PritaliaException e1)
		{
			Debug.error(e1);
		}
		return administratorsAvailable;
	}

	@Override
	public boolean checkIfUserIsAdministrator(String client_id, String authUser)
	{
		// Reloads the cache on every call, so each check costs a query, and a failed reload leaves
		// the old cache in use; a null cache or an unknown authUser gives false.
		loadUserCache(client_id);
		return userCache != null ? userCache.get(authUser) != null : false;
	}

	@Override
	public void dispose()
	{
	}
}

/*
 * Manages repository users and groups through the data server passed to the constructor. Reads go
 * through performQuery and writes through performUpdate; both hand query objects built from the
 * indexed strings table to the server's repository methods. A cache of the rows returned for the
 * group named by strings[10] is built at construction and rebuilt after most changes to users or
 * to that group's membership. The administratorsAvailable flag set during that load controls
 * whether checkRepositoryAccess guards writes. Password checks accept a prefixed PBKDF2 hash or a
 * Base64 MD5 hash. If the name-and-password query fails, they fall back to the cache.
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
import com.pritalia.j2db.server.impl.ServerImpl;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IUserManager;
import com.pritalia.j2db.server.shared.IUserManagerInternal;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.PritaliaException;
import com.pritalia.j2db.util.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract only by declaration: every interface method used here has a body, so subclasses inherit
 * the whole query and update logic through the shared server field.
 */
public abstract class UserManagerBase implements IUserManager, IUserManagerInternal
{
	/**
	 * Used both as IDataServerInternal for repository calls and as ClientDataServer in
	 * checkRepositoryAccess, so a server passed in must support whichever of those casts the
	 * called method makes.
	 */
	protected final IDataServer server;
	/**
	 * The key is the first column of each loaded row and the value holds the second and third
	 * columns, which the login fallback compares as name and stored password. It is null when the
	 * group query returned no rows, and also before any successful load.
	 */
	private Map<String, String[]> userCache = null; // user uid to user name and password
	/**
	 * When false, checkRepositoryAccess lets every client write. It keeps its last value if a
	 * later query fails.
	 */
	private boolean administratorsAvailable = false;

	protected UserManagerBase(IDataServer server)
	{
		this.server = server;
		// The cache is filled under the local server client id, before any client has called in.
		loadUserCache(ClientDataServer.LOCALSERVER_CLIENT_ID);
	}

	/**
	 * Replaces the cache rather than merging into it. If the query throws, the error is logged,
	 * and both the cache and the flag keep their previous values.
	 */
	private void loadUserCache(String clientID)
	{
		try
		{
			// Starts at row 0 and passes -1 as the row count.
			IDataSet ds = performQuery(clientID, null, new QueryCustomSelect(strings[14], new Object[] { strings[10] }), false, 0, -1);
			// The flag is derived from the same result set that fills the cache, so the two stay
			// consistent after each successful load.
			administratorsAvailable = ds.getRowCount() > 0;
			if (administratorsAvailable)
			{
				userCache = new HashMap<String, String[]>();
				for (int i = 0; i < ds.getRowCount(); i++)
				{
					Object[] user = ds.getRow(i);
					userCache.put((String)user[0], new String[] { (String)user[1], (String)user[2] });
				}
			}
			else
			{
				userCache = null;
			}
		}
		catch (PritaliaException e)
		{
			Debug.error(e);
		}
	}

	/**
	 * Every read in this class funnels through here, always with a null data source and a null
	 * fourth argument. Subclasses can override it to change how queries run.
	 */
	protected IDataSet performQuery(String clientID, String dataSource, ISQLSelect sqlSelect, boolean returnColumnTypes, int startRow, int rowsToRetrieve) throws PritaliaException
	{
		return ((IDataServerInternal)server).performRepositoryQuery(clientID, dataSource, sqlSelect, null, returnColumnTypes, startRow, rowsToRetrieve,
			false, 16, null);
	}

	/**
	 * The registry's own client id skips the check. Otherwise it passes when client repository
	 * access is allowed, when no group rows were loaded, when the client belongs to the
	 * strings[10] group, or when user_uid equals the client's user uid. For example, a client
	 * outside the group whose uid is "u1" passes only when called with "u1".
	 */
	protected void checkRepositoryAccess(String clientID, String user_uid) throws RepositoryException
	{
		if (ApplicationServerRegistry.get().getClientId().equals(clientID)) return;

		if (!ApplicationServerRegistry.get().isClientRepositoryAccessAllowed() && administratorsAvailable)
		{
			ClientProxy clientProxy = ((ClientDataServer)server).getClientManager().getClientProxy(clientID);
			if (clientProxy == null || clientProxy.getClientInfo().getUserGroups() == null ||
				!Arrays.asList(clientProxy.getClientInfo().getUserGroups()).contains(strings[10]))
			{
				// A missing client proxy fails here as well, so unknown client ids are rejected.
				// The error is logged before throwing.
				if (user_uid == null || clientProxy == null || !user_uid.equals((clientProxy.getClientInfo().getUserUid())))
				{
					Debug.error(strings[18], new IllegalAccessException());
					throw new RepositoryException(320);
				}
			}
		}
	}

	/**
	 * The server reports failures as exception objects inside the returned array instead of
	 * throwing. The first such element is rethrown, and any later ones are ignored.
	 */
	protected void performUpdate(String clientID, SQLStatement statement) throws PritaliaException
	{
		for (Object object : ((IDataServerInternal)server).performRepositoryUpdates(clientID, new SQLStatement[] { statement }))
		{
			if (object instanceof PritaliaException)
			{
				throw (PritaliaException)object;
			}
		}
	}

	@Override
	public int getGroupId(String clientID, String group) throws PritaliaException
	{
		// A missing name returns -1 without querying, the same value as a name that is not found.
		if (group == null || group.length() == 0) return -1;

		IDataSet ds = performQuery(clientID, null, new QueryCustomSelect(strings[36], new Object[] { group }), false, 0, 1);
		// Only exactly one row counts as found. Zero rows give -1.
		if (ds.getRowCount() == 1)
		{
			// Utils.getAsInteger converts whatever numeric type the driver returns.
			return Utils.getAsInteger(ds.getRow(0)[0]);
		}
		return -1;
	}

	@Override
	public String getGroupNameById(String clientID, int group_id) throws PritaliaException
	{
		// Negative ids return null without a query, so -1 from the id lookups maps back to null.
		if (group_id < 0) return null;
		IDataSet ds = performQuery(clientID, null, new QueryCustomSelect(strings[16], new Object[] { new Integer(group_id) }), false,
			0, 1);
		if (ds.getRowCount() == 1)
		{
			return (String)ds.getRow(0)[0];
		}
		return null;
	}

	@Override
	public int getUserIdByUserName(String clientID, String userName) throws PritaliaException
	{
		if (userName == null || userName.length() == 0) return -1;

		IDataSet ds = performQuery(clientID, null, new QueryCustomSelect(strings[21], new Object[] { userName }), false, 0, 1);
		if (ds.getRowCount() == 1)
		{
			return Utils.getAsInteger(ds.getRow(0)[0]);
		}
		return -1;
	}

	@Override
	public int getUserIdByUID(String clientID, String user_uid) throws PritaliaException
	{
		if (user_uid == null || user_uid.length() == 0) return -1;

		IDataSet ds = performQuery(clientID, null, new QueryCustomSelect(strings[32], new Object[] { user_uid }), false, 0, 1);
		if (ds.getRowCount() == 1)
		{
			return Utils.getAsInteger(ds.getRow(0)[0]);
		}
		return -1;
	}

	@Override
	public String getUserName(String clientID, int user_id) throws PritaliaException
	{
		// Negative ids skip the query, in line with the -1 "not found" value the id lookups
		// return.
		if (user_id < 0) return null;
		IDataSet ds = performQuery(clientID, null, new QueryCustomSelect(strings[1], new Object[] { new Integer(user_id) }), false, 0, 1);
		if (ds.getRowCount() == 1)
		{
			return (String)ds.getRow(0)[0];
		}
		return null;
	}

	/**
	 * Overloads the int version: this one matches on the uid column through strings[25] instead of
	 * the numeric id.
	 */
	public String getUserName(String clientID, String user_uid) throws PritaliaException
	{
		if (user_uid == null || user_uid.length() == 0) return null;
		IDataSet ds = performQuery(clientID, null, new QueryCustomSelect(strings[25], new Object[] { user_uid }), false, 0, 1);
		if (ds.getRowCount() == 1)
		{
			return (String)ds.getRow(0)[0];
		}
		return null;
	}

	/**
	 * Returns the stored value as it is, which may be a PBKDF2 hash or an MD5 hash, as the checks
	 * below allow.
	 */
	@Override
	public String getUserPasswordHash(String clientID, String user_name) throws PritaliaException
	{
		if (user_name == null || user_name.length() == 0) return null;
		IDataSet ds = performQuery(clientID, null, new QueryCustomSelect(strings[35], new Object[] { user_name }),
			false, 0, 1);
		if (ds.getRowCount() == 1)
		{
			return (String)ds.getRow(0)[0];
		}
		return null;
	}

	@Override
	public String getUserUID(String clientID, String user_name) throws PritaliaException
	{
		if (user_name == null || user_name.length() == 0) return null;
		IDataSet ds = performQuery(clientID, null, new QueryCustomSelect(strings[31], new Object[] { user_name }), false, 0, 1);
		if (ds.getRowCount() == 1)
		{
			return (String)ds.getRow(0)[0];
		}
		return null;
	}

	@Override
	public String getUserUID(String clientID, int user_id) throws PritaliaException
	{
		if (user_id < 0) return null;
		IDataSet ds = performQuery(clientID, null, new QueryCustomSelect(strings[0], new Object[] { new Integer(user_id) }),
			false, 0, 1);
		if (ds.getRowCount() == 1)
		{
			return (String)ds.getRow(0)[0];
		}
		return null;
	}

	@Override
	public IDataSet getUserGroups(String clientID, int user_id) throws PritaliaException
	{
		if (user_id < 0) return null;
		String sqlString = strings[3];

		// Returns the raw data set capped at 500 rows, unlike the String overload, which flattens
		// its result to names.
		return performQuery(clientID, null, new QueryCustomSelect(sqlString, new Object[] { new Integer(user_id) }), false, 0, 500);
	}

	@Override
	public String[] getUserGroups(String clientID, String user_name) throws PritaliaException
	{
		if (user_name == null || user_name.length() == 0) return null;

		String sqlString = strings[17];
		// Uses the same 500-row cap as the int overload.
		IDataSet ds = performQuery(clientID, null, new QueryCustomSelect(sqlString, new Object[] { user_name }), false, 0, 500);
		List<String> groups = new ArrayList<String>();
		// An empty array is returned for a null data set or no rows, so callers only get null for
		// a missing name.
		if (ds != null)
		{
			for (int i = 0, imax = ds.getRowCount(); i < imax; i++)
			{
				groups.add((String)ds.getRow(i)[0]);
			}
		}
		return groups.toArray(new String[groups.size()]);
	}

	@Override
	public boolean setPassword(String clientID, String user_name, String new_password, boolean simpleHashPassword) throws PritaliaException
	{
		// Returns false only for empty input. Otherwise it returns true or throws.
		if (user_name == null || user_name.length() == 0 || new_password == null || new_password.length() == 0) return false;

		checkRepositoryAccess(clientID, user_name);

		// With the flag set, the password is stored as a prefixed PBKDF2 hash; without it, the
		// text is stored exactly as given.
		String password = simpleHashPassword ? Utils.calculateAndPrefixPBKDF2PasswordHash(new_password) : new_password;

		performUpdate(clientID, new SQLStatement(3, strings[7], strings[4], null, new QueryCustomUpdate(
			strings[23], new Object[] { password, user_name })));
		// Rebuilt because cached entries carry the stored password used by the login fallback.
		loadUserCache(clientID);

		return true;
	}

	@Override
	public boolean setUserUID(String clientID, String current_user_name, String new_user_uid) throws PritaliaException
	{
		if (current_user_name == null || current_user_name.length() == 0 || new_user_uid == null || new_user_uid.length() == 0) return false;

		// Passes a null uid, so only group membership or the registry or config conditions can
		// grant access.
		checkRepositoryAccess(clientID, null);

		performUpdate(clientID, new SQLStatement(3, strings[7], strings[4], null, new QueryCustomUpdate(
			strings[22], new Object[] { new_user_uid, current_user_name })));
		loadUserCache(clientID);

		return true;
	}

	/**
	 * @return true if the password matches the stored hash of the user
	 * @throws PritaliaException
	 */
	public boolean checkPasswordForUserUID(String clientID, String user_uid, String password) throws PritaliaException
	{
		if (user_uid == null || user_uid.length() == 0 || password == null || password.length() == 0) return false;

		// Unlike checkPasswordForUserName, a query failure propagates here and there is no cache
		// fallback.
		IDataSet ds = performQuery(clientID, null, new QueryCustomSelect(strings[15], new Object[] { user_uid }),
			false, 0, 1);
		if (ds.getRowCount() > 0)
		{
			String db_password_or_hash = (String)ds.getRow(0)[0];
			// Tried first, so PBKDF2-prefixed values never reach the MD5 comparison when they
			// match.
			if (Utils.validatePrefixedPBKDF2Hash(password, db_password_or_hash)) return true;

			// an MD5 hash is accepted as well
			if (Utils.calculateMD5HashBase64(password).equals(db_password_or_hash)) return true;
		}
		return false;
	}

	/** Checks if user name and password exist in the list of repository logins. If so then also returns the user uid of the user. */
	@Override
	public String checkPasswordForUserName(String clientID, String user_name, String password)
	{
		if (user_name == null || user_name.length() == 0 || password == null || password.length() == 0) return null;

		try
		{
			// Expects the uid in column 0 and the stored password or hash in column 1 of the first
			// row.
			IDataSet ds = performQuery(clientID, null, new QueryCustomSelect(strings[9],
				new Object[] { user_name }), false, 0, 1);
			String user_uid = (ds.getRowCount() > 0) ? (String)ds.getRow(0)[0] : null;
			String db_password_or_hash = (ds.getRowCount() > 0) ? (String)ds.getRow(0)[1] : null;
			// Missing rows and null columns both end as a failed login (null), not as an
			// exception.
			if (user_uid == null || db_password_or_hash == null) return null;

			if (Utils.validatePrefixedPBKDF2Hash(password, db_password_or_hash)) return user_uid;

			if (Utils.calculateMD5HashBase64(password).equals(db_password_or_hash)) return user_uid;
		}
		catch (PritaliaException e)
		{
			Debug.error(e);
			// Reached only when the query throws. The cached rows are scanned linearly, so only
			// users in the cached group can log in while the repository query fails.
			if (userCache != null)
			{
				for (String user_uid : userCache.keySet())
				{
					String[] user = userCache.get(user_uid);
					if (user[0].equals(user_name) && matchesStoredPassword(password, user[1])) return user_uid;
				}
			}
		}
		return null;
	}

	/**
	 * Applies the same two checks as the live path so cache and database logins agree. A null
	 * stored value never matches.
	 */
	private static boolean matchesStoredPassword(String password, String db_password_or_hash)
	{
		if (db_password_or_hash == null) return false;
		if (Utils.validatePrefixedPBKDF2Hash(password, db_password_or_hash)) return true;
		return Utils.calculateMD5HashBase64(password).equals(db_password_or_hash);
	}

	/*
	 * _____________________________________________________________ Methods to handle user information inside server (User management -> insert/delete/update, Group management ->
	 * insert/delete/update)
	 */

	/**
	 * @return the new user_id
	 */
	@Override
	public int createUser(String clientID, String u_uid, String u_name, String u_password, boolean simpleHashPassword) throws PritaliaException
	{
		// Returns -1 for an empty name; otherwise it returns whatever insertUser yields.
		if (u_name == null || u_name.length() == 0) return -1;

		checkRepositoryAccess(clientID, null);

		String encrytedPass = simpleHashPassword ? u_name : Utils.calculateAndPrefixPBKDF2PasswordHash(u_name);

		return insertUser(clientID, u_uid, encrytedPass, u_password);
	}

	public int insertUser(String clientID, String u_uid, String u_name, String u_password) throws PritaliaException
	{
		// -1 covers both an empty first argument and an existing match, so callers cannot tell
		// these cases apart.
		if (u_uid == null || u_uid.length() == 0) return -1;

		int id = getUserIdByUserName(clientID, u_uid);
		if (id != -1)
		{
			// user already exists
			return -1;
		}

		// The id comes from the repository sequence before the insert, so a failed insert still
		// consumes a sequence value.
		Number newId = (Number)((IDataServerInternal)server).getNextRepositorySequence(strings[4], strings[26], -1);
		// An empty password is replaced by the new id's text. For example, id 42 is stored as
		// "42".
		if (u_password == null || u_password.length() == 0) u_password = newId.toString();
		performUpdate(clientID, new SQLStatement(2, strings[7], strings[4], null, new QueryCustomUpdate(
			strings[27], new Object[] { newId, u_password, u_uid, u_name })));
		return newId.intValue();
	}

	@Override
	public int createGroup(String clientID, String g_name) throws PritaliaException
	{
		if (g_name == null || g_name.length() == 0) return -1;

		checkRepositoryAccess(clientID, null);

		// Checked before the sequence is drawn, so a duplicate name returns -1 without consuming
		// an id.
		int id = getGroupId(clientID, g_name);
		if (id != -1)
		{
			// group already exists
			return -1;
		}

		Number newId = (Number)((IDataServerInternal)server).getNextRepositorySequence(strings[12], strings[34], -1);
		performUpdate(clientID, new SQLStatement(2, strings[7], strings[12], null, new QueryCustomUpdate(
			strings[33], new Object[] { newId, g_name })));
		return newId.intValue();
	}

	@Override
	public boolean deleteUser(String clientID, int user_id) throws PritaliaException
	{
		if (user_id < 0) return false;

		checkRepositoryAccess(clientID, null);

		Object[] params = new Object[] { new Integer(user_id) };
		// committed is set only after commit succeeds, and started only after startTransaction.
		// Together they make the finally block roll back only a transaction that really began and
		// did not commit.
		boolean committed = false;
		boolean started = false;
		TransactionConnection conn = null;
		try
		{
			conn = ((ServerImpl)((IDataServerInternal)server).getServerManager().getServer(strings[7])).getTransactionConnection();
			conn.startTransaction();
			started = true;
			// The two deletes share one parameter array. Both must run before the commit for the
			// removal to be all-or-nothing.
			performUpdate(clientID, new SQLStatement(1, strings[7], strings[4], null, null, new QueryCustomUpdate(
				strings[8], params), null));
			performUpdate(clientID, new SQLStatement(1, strings[7], strings[6], null, null,
				new QueryCustomUpdate(strings[5], params), null));
			conn.commit();
			committed = true;
		}
		catch (SQLException e)
		{
			// SQLExceptions from getting, starting or committing the connection are wrapped. A
			// PritaliaException from performUpdate passes straight through after the finally block
			// has rolled back.
			throw new RepositoryException(e);
		}
		finally
		{
			if (conn != null)
			{
				if (!committed && started) Utils.rollback(conn);
				Utils.closeConnection(conn);
			}
		}
		// Reached only after a normal exit, so a failed delete leaves the cache untouched.
		loadUserCache(clientID);
		return committed;
	}

	public boolean deleteUser(String clientID, String user_uid) throws PritaliaException
	{
		if (user_uid == null || user_uid.length() == 0) return false;

		checkRepositoryAccess(clientID, null);

		boolean committed = false;
		boolean started = false;
		TransactionConnection conn = null;
		try
		{
			conn = ((ServerImpl)((IDataServerInternal)server).getServerManager().getServer(strings[7])).getTransactionConnection();
			conn.startTransaction();
			started = true;
			// The id lookup runs after the transaction has started, so a failure here still
			// triggers the rollback in finally.
			int user_id = getUserIdByUID(clientID, user_uid);
			Object[] params = new Object[] { new Integer(user_id) };
			performUpdate(clientID, new SQLStatement(1, strings[7], strings[4], null, null, new QueryCustomUpdate(
				strings[8], params), null));
			performUpdate(clientID, new SQLStatement(1, strings[7], strings[6], null, null,
				new QueryCustomUpdate(strings[5], params), null));
			conn.commit();
			committed = true;
		}
		catch (SQLException e)
		{
			throw new RepositoryException(e);
		}
		finally
		{
			if (conn != null)
			{
				if (!committed && started) Utils.rollback(conn);
				Utils.closeConnection(conn);
			}
		}
		loadUserCache(clientID);
		return committed;
	}

	@Override
	public boolean changeUserName(String clientID, String u_uid, String new_u_name) throws PritaliaException
	{
		if (u_uid == null || new_u_name == null || new_u_name.length() == 0) return false;

		// Passes the uid so users can rename themselves without group membership.
		checkRepositoryAccess(clientID, u_uid);

		performUpdate(clientID, new SQLStatement(3, strings[7], strings[4], null, new QueryCustomUpdate(
			strings[28], new Object[] { new_u_name, u_uid })));
		loadUserCache(clientID);
		return true;
	}

	public boolean changeGroupName(String clientID, int g_id, String new_g_name) throws PritaliaException
	{
		if (g_id < 0 || new_g_name == null || new_g_name.length() == 0) return false;

		checkRepositoryAccess(clientID, null);

		performUpdate(clientID, new SQLStatement(3, strings[7], strings[12], null, new QueryCustomUpdate(
			strings[13], new Object[] { new_g_name, new Integer(g_id) })));
		// Group names are not in the cache, so no reload follows.
		return true;
	}

	@Override
	public IDataSet getUsers(String clientID) throws PritaliaException
	{
		// The very large cap fetches effectively every user, while the group listings stop at 500
		// rows.
		return performQuery(clientID, null, new QueryCustomSelect(strings[30]), false, 0, 49999999);
	}

	public IDataSet getUsersByGroup(String clientID, String group) throws PritaliaException
	{
		return performQuery(clientID, null, new QueryCustomSelect(strings[24], new Object[] { group }), false, 0, 49999999);
	}

	@Override
	public IDataSet getGroups(String clientID) throws PritaliaException
	{
		return performQuery(clientID, null, new QueryCustomSelect(strings[2]), false, 0, 500);
	}

	@Override
	public boolean addUserToGroup(String clientID, int user_id, int group_id) throws PritaliaException
	{
		if (user_id < 0 || group_id < 0) return false;

		checkRepositoryAccess(clientID, null);

		// The membership row gets its own sequence id, and no duplicate check is made here.
		Object newId = ((IDataServerInternal)server).getNextRepositorySequence(strings[6], strings[19], -1);
		performUpdate(clientID, new SQLStatement(2, strings[7], strings[6], null, new QueryCustomUpdate(
			strings[20], new Object[] { newId, new Integer(user_id), new Integer(group_id) })));

		// Costs an extra query, but reloads the cache only when the target group is the one named
		// by strings[10]. For example, if that lookup returns 3, adding a user to group 3 reloads
		// the cache and group 4 does not.
		if (group_id == getGroupId(clientID, strings[10]))
		{
			loadUserCache(clientID);
		}
		return true;
	}

	@Override
	public boolean removeUserFromGroup(String clientID, int user_id, int group_id) throws PritaliaException
	{
		if (user_id < 0 || group_id < 0) return false;

		checkRepositoryAccess(clientID, null);

		performUpdate(clientID, new SQLStatement(1, strings[7], strings[6], null, new QueryCustomUpdate(
			strings[11], new Object[] { new Integer(user_id), new Integer(group_id) })));
		// Same test as in addUserToGroup, so removing a user from other groups leaves the cache as
		// it was.
		if (group_id == getGroupId(clientID, strings[10]))
		{
			loadUserCache(clientID);
		}
		return true;
	}

	@Override
	public boolean checkIfAdministratorsAreAvailable(String clientID)
	{
		try
		{
			// Refreshes only the flag; the cache is not rebuilt. On failure, the previous value is
			// returned.
			administratorsAvailable = performQuery(clientID, null,
				new QueryCustomSelect(strings[29], new Object[] { strings[10] }), false, 0, 1).getRowCount() > 0;
		}
		catch (PritaliaException e)
		{
			Debug.error(e);
		}
		return administratorsAvailable;
	}

	@Override
	public boolean checkIfUserIsAdministrator(String clientID, String userUID)
	{
		// Hits the repository on every call so that the answer reflects current membership, then
		// checks only for the uid key. A null cache means false.
		loadUserCache(clientID);
		return userCache != null ? userCache.get(userUID) != null : false;
	}

	/**
	 * No resources are held, so nothing is released.
	 */
	@Override
	public void dispose()
	{
	}

	/**
	 * Encoded strings used by this class, decoded once when the class is loaded.
	 */
	private static final String[] strings = new String[]
		{ decode(""), //0
			decode(""), //1
			decode(""), //2
			decode(""), //3
			decode(""), //4
			decode(""), //5
			decode(""), //6
			decode(""), //7
			decode(""), //8
			decode(""), //9
			decode(""), //10
			decode(""), //11
			decode(""), //12
			decode(""), //13
			decode(""), //14
			decode(""), //15
			decode(""), //16
			decode(""), //17
			decode(""), //18
			decode(""), //19
			decode(""), //20
			decode(""), //21
			decode(""), //22
			decode(""), //23
			decode(""), //24
			decode(""), //25
			decode(""), //26
			decode(""), //27
			decode(""), //28
			decode(""), //29
			decode(""), //30
			decode(""), //31
			decode(""), //32
			decode(""), //33
			decode(""), //34
			decode(""), //35
			decode(""), //36
		};

	// XORs every character with a value that cycles through five fixed numbers
	private static String decode(String encoded)
	{
		// Works on a copy of the characters. Since XOR with the same value twice restores the
		// input, the same routine both encodes and decodes.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			// The position decides the mask. For example, index 7 gives 7 % 5 = 2, which selects
			// the third value.
			switch (i % 5)
			{
				case 0 :
					mask = 101;
					break;
				case 1 :
					mask = 33;
					break;
				case 2 :
					mask = 76;
					break;
				case 3 :
					mask = 117;
					break;
				default :
					mask = 100;
					break;
			}
			chars[i] = (char)(chars[i] ^ mask);
		}
		// Interned so that equal decoded strings share one instance.
		return new String(chars).intern();
	}
}

/*
 * Manages repository user accounts and groups by running parameterized select and update queries
 * through the data server, with every query text and name taken by index from a string table
 * decoded when the class loads. Reads go through performSelect and writes through performUpdates,
 * which turns any exception reported among the update results into a thrown one. The mutating
 * methods, apart from createUserRecord, call checkClientAccess before writing, and several of them
 * then call loadUserCache to rebuild userCache and administratorsAvailable. That cache is built in
 * the constructor, backs checkIfUserIsAdministrator, and serves as the fallback in
 * checkPasswordForUserName when its lookup query throws.
 */
package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.dataprocessing.IDataServerInternal;
import com.pritalia.j2db.dataprocessing.IDataSet;
import com.pritalia.j2db.dataprocessing.SQLStatement;
import com.pritalia.j2db.datasource.TransactionConnection;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.query.ISQLSelect;
import com.pritalia.j2db.query.QueryCustomSelect;
import com.pritalia.j2db.query.QueryCustomUpdate;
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
import java.util.Iterator;
import java.util.Map;

/**
 * Every query and update casts server to IDataServerInternal, and checkClientAccess casts it to
 * DataServerImpl, so the server passed to the constructor must be usable as both.
 */
public abstract class ServerUserManager implements IUserManager, IUserManagerInternal
{
	protected final IDataServer server;
	/**
	 * Null whenever the last successful load returned no rows; otherwise maps column 0 of each
	 * loaded row to columns 1 and 2. It is replaced as a whole on each reload and never edited in
	 * place.
	 */
	private Map<String, String[]> userCache = null;
	/**
	 * Written by loadUserCache and checkIfAdministratorsAreAvailable, and keeps its previous value
	 * when their query throws; checkClientAccess only enforces group membership while this is
	 * true.
	 */
	private boolean administratorsAvailable = false;
	/**
	 * Filled once by the static initializer; methods refer to entries only by position.
	 */
	private static final String[] STRINGS;

	// the string table is stored XOR-encoded and decoded once when the class is loaded
	static
	{
		// Entries are position-sensitive: the methods index this array directly, up to index 36,
		// so its length and order must stay as they are or every query shifts.
		String[] encoded = new String[] { //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "" };
		STRINGS = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			// Each entry is decoded on its own, so the key sequence restarts at position 0 for
			// every string.
			STRINGS[i] = decode(encoded[i]);
		}
	}

	/**
	 * XORs each character with the key for its position and interns the result, so equal decoded
	 * strings share one instance; applying the same XOR twice gives back the input.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			chars[i] = (char)(chars[i] ^ keyAt(i));
		}
		return new String(chars).intern();
	}

	/**
	 * The key repeats with period 5 over character positions, so position 7 uses the same key as
	 * position 2; callers pass only non-negative indexes, so the remainder stays within 0 to 4.
	 */
	private static int keyAt(int index)
	{
		switch (index % 5)
		{
			case 0 :
				return 44;
			case 1 :
				return 23;
			case 2 :
				return 82;
			case 3 :
				return 13;
			default :
				return 120;
		}
	}

	/**
	 * The cache is loaded immediately under the local server client id; if that query throws, the
	 * error is only logged and the object starts with userCache null and administratorsAvailable
	 * false.
	 */
	protected ServerUserManager(IDataServer server)
	{
		this.server = server;
		loadUserCache(DataServerImpl.LOCALSERVER_CLIENT_ID);
	}

	/**
	 * Runs the query at STRINGS[33] with STRINGS[20] as its parameter and no row limit. For rows
	 * [u1, a, h1] and [u2, b, h2] the cache becomes u1 -> [a, h1] and u2 -> [b, h2] and
	 * administratorsAvailable becomes true; a repeated key keeps the later row. A failing query
	 * leaves both fields unchanged.
	 */
	private void loadUserCache(String clientId)
	{
		try
		{
			final IDataSet idataset = performSelect(clientId, null, new QueryCustomSelect(STRINGS[33], new Object[] { STRINGS[20] }), false, 0, -1);
			administratorsAvailable = idataset.getRowCount() > 0;
			if (administratorsAvailable)
			{
				userCache = new HashMap<String, String[]>();
				for (int i = 0; i < idataset.getRowCount(); i++)
				{
					Object[] row = idataset.getRow(i);
					userCache.put((String)row[0], new String[] { (String)row[1], (String)row[2] });
				}

			}
			else
				userCache = null;
		}
		catch (PritaliaException e)
		{
			Debug.error(e);
		}
	}

	/**
	 * Every read in this class goes through this overridable method, so a subclass can reroute all
	 * of them in one place.
	 */
	@SuppressWarnings("hiding")
	protected IDataSet performSelect(String clientId, String serverName, ISQLSelect select, boolean onlyDistinct, int offset, int rowsToRetrieve)
		throws PritaliaException
	{
		return ((IDataServerInternal)server).performRepositoryQuery(clientId, serverName, select, null, onlyDistinct, offset, rowsToRetrieve, false,
			16, null);
	}

	/**
	 * Calls made under the application server's own client id always pass. Other callers are
	 * checked only while client repository access is disallowed and administrators exist; they
	 * then pass if their session's user groups contain STRINGS[20], or if realUserUid equals their
	 * own user uid. Methods that pass null for realUserUid therefore admit only members of that
	 * group, while setPassword and changeUserName also let users act on themselves.
	 */
	protected void checkClientAccess(String clientId, String realUserUid) throws RepositoryException
	{
		if (!ApplicationServerRegistry.get().getClientId().equals(clientId))
		{

			if (!ApplicationServerRegistry.get().isClientRepositoryAccessAllowed() && administratorsAvailable)
			{
				ClientProxy clientProxy = ((DataServerImpl)server).getSessionManager().getClientProxy(clientId);
				if ((clientProxy == null || clientProxy.getClientInfo().getUserGroups() == null ||
					!Arrays.asList(clientProxy.getClientInfo().getUserGroups()).contains(STRINGS[20])) &&
					(realUserUid == null || !realUserUid.equals(clientProxy.getClientInfo().getUserUid())))
				{
					Debug.error(STRINGS[31], new IllegalAccessException());
					throw new RepositoryException(320);
				}
			}
		}
	}

	/**
	 * The server returns one result per statement; the first result that is a PritaliaException is
	 * thrown, and any other result is ignored.
	 */
	protected void performUpdates(String clientId, SQLStatement statement) throws PritaliaException
	{
		Object[] results = ((IDataServerInternal)server).performRepositoryUpdates(clientId, new SQLStatement[] { statement });
		for (int i = 0; i < results.length; i++)
		{
			Object result = results[i];
			if (result instanceof PritaliaException)
				throw (PritaliaException)result;
		}

	}

	/**
	 * Returns -1 for a null or empty name or when no row comes back; only one row is requested, so
	 * the first match decides.
	 */
	@Override
	public int getGroupId(String clientId, String groupname) throws PritaliaException
	{
		if (groupname == null || groupname.length() == 0)
			return -1;
		IDataSet idataset = performSelect(clientId, null, new QueryCustomSelect(STRINGS[27], new Object[] { groupname }), false, 0, 1);
		if (idataset.getRowCount() == 1)
			return Utils.getAsInteger(idataset.getRow(0)[0]);
		else
			return -1;
	}

	/**
	 * A negative id returns null without querying.
	 */
	@Override
	public String getGroupNameById(String clientId, int groupId) throws PritaliaException
	{

		if (groupId < 0)
		{
			return null;
		}
		else
		{
			IDataSet idataset = performSelect(clientId, null, new QueryCustomSelect(STRINGS[19], new Object[] { new Integer(groupId) }), false, 0, 1);
			if (idataset.getRowCount() == 1)
				return (String)idataset.getRow(0)[0];
			else
				return null;
		}
	}

	/**
	 * Same pattern as getGroupId: -1 for blank input or no match, otherwise column 0 of the first
	 * row as an int.
	 */
	@Override
	public int getUserIdByUserName(String clientId, String userName) throws PritaliaException
	{
		if (userName == null || userName.length() == 0)
			return -1;
		IDataSet idataset = performSelect(clientId, null, new QueryCustomSelect(STRINGS[28], new Object[] { userName }), false, 0, 1);
		if (idataset.getRowCount() == 1)
			return Utils.getAsInteger(idataset.getRow(0)[0]);
		else
			return -1;
	}

	/**
	 * Looks up the numeric id for a uid, returning -1 for a blank uid or no match.
	 */
	@Override
	public int getUserIdByUID(String clientId, String uuid) throws PritaliaException
	{
		if (uuid == null || uuid.length() == 0)
			return -1;
		IDataSet idataset = performSelect(clientId, null, new QueryCustomSelect(STRINGS[32], new Object[] { uuid }), false, 0, 1);
		if (idataset.getRowCount() == 1)
			return Utils.getAsInteger(idataset.getRow(0)[0]);
		else
			return -1;
	}

	/**
	 * A negative id returns null without querying; otherwise column 0 of the first row.
	 */
	@Override
	public String getUserName(String clientId, int userId) throws PritaliaException
	{
		if (userId < 0)
			return null;
		IDataSet idataset = performSelect(clientId, null, new QueryCustomSelect(STRINGS[22], new Object[] { new Integer(userId) }), false, 0, 1);
		if (idataset.getRowCount() == 1)
			return (String)idataset.getRow(0)[0];
		else
			return null;
	}

	/**
	 * Overload keyed by uid instead of numeric id; a blank uid returns null.
	 */
	public String getUserName(String clientId, String userUid) throws PritaliaException
	{
		if (userUid == null || userUid.length() == 0)
			return null;
		IDataSet idataset = performSelect(clientId, null, new QueryCustomSelect(STRINGS[29], new Object[] { userUid }), false, 0, 1);
		if (idataset.getRowCount() == 1)
			return (String)idataset.getRow(0)[0];
		else
			return null;
	}

	/**
	 * Returns the stored value exactly as saved, with no check of its hash format.
	 */
	@Override
	public String getUserPasswordHash(String clientId, String userUid) throws PritaliaException
	{
		if (userUid == null || userUid.length() == 0)
			return null;
		IDataSet idataset = performSelect(clientId, null, new QueryCustomSelect(STRINGS[9], new Object[] { userUid }), false, 0, 1);
		if (idataset.getRowCount() == 1)
			return (String)idataset.getRow(0)[0];
		else
			return null;
	}

	/**
	 * Null for a blank name or no match.
	 */
	@Override
	public String getUserUID(String clientId, String userName) throws PritaliaException
	{
		if (userName == null || userName.length() == 0)
			return null;
		IDataSet idataset = performSelect(clientId, null, new QueryCustomSelect(STRINGS[10], new Object[] { userName }), false, 0, 1);
		if (idataset.getRowCount() == 1)
			return (String)idataset.getRow(0)[0];
		else
			return null;
	}

	/**
	 * A negative id returns null without querying.
	 */
	@Override
	public String getUserUID(String clientId, int userId) throws PritaliaException
	{
		if (userId < 0)
			return null;
		IDataSet idataset = performSelect(clientId, null, new QueryCustomSelect(STRINGS[4], new Object[] { new Integer(userId) }), false, 0, 1);
		if (idataset.getRowCount() == 1)
			return (String)idataset.getRow(0)[0];
		else
			return null;
	}

	/**
	 * Returns the raw dataset, capped at 500 rows, rather than a list of names; null only for a
	 * negative id.
	 */
	@Override
	public IDataSet getUserGroups(String clientId, int userId) throws PritaliaException
	{
		if (userId < 0)
			return null;
		String query = STRINGS[36];
		IDataSet idataset = performSelect(clientId, null, new QueryCustomSelect(query, new Object[] { new Integer(userId) }), false, 0, 500);
		return idataset;
	}

	/**
	 * Collects column 0 of each row, so a user with no groups gets an empty array, while a blank
	 * name gets null; at most 500 names come back.
	 */
	@Override
	public String[] getUserGroups(String clientId, String userName) throws PritaliaException
	{
		if (userName == null || userName.length() == 0)
			return null;
		String query = STRINGS[8];
		IDataSet idataset = performSelect(clientId, null, new QueryCustomSelect(query, new Object[] { userName }), false, 0, 500);
		ArrayList<String> arraylist = new ArrayList<String>();
		if (idataset != null)
		{
			int j = idataset.getRowCount();
			for (int i = 0; i < j; i++)
			{
				Object[] row = idataset.getRow(i);
				arraylist.add((String)row[0]);
			}

		}
		return (String[])arraylist.toArray(new String[arraylist.size()]);
	}


	/**
	 * userUid is passed as realUserUid, so users may change their own password without group
	 * membership. With storeAsHash false the given string is stored unchanged. The cache is
	 * reloaded because cached rows carry stored password values.
	 */
	@Override
	public boolean setPassword(String clientId, String userUid, String password, boolean storeAsHash) throws PritaliaException
	{
		if (userUid == null || userUid.length() == 0 || password == null || password.length() == 0)
			return false;

		checkClientAccess(clientId, userUid);

		String userPasswordHash = password;
		if (storeAsHash) userPasswordHash = Utils.calculateAndPrefixPBKDF2PasswordHash(userPasswordHash);
		performUpdates(clientId, new SQLStatement(3, STRINGS[0], STRINGS[3], null, new QueryCustomUpdate(
			STRINGS[7], new Object[] { userPasswordHash, userUid })));
		loadUserCache(clientId);
		return true;
	}

	/**
	 * Passing null to checkClientAccess means only privileged callers may reassign a uid.
	 */
	@Override
	public boolean setUserUID(String clientId, String userName, String userUid) throws PritaliaException
	{
		if (userName == null || userName.length() == 0 || userUid == null || userUid.length() == 0)
			return false;

		checkClientAccess(clientId, null);

		performUpdates(clientId, new SQLStatement(3, STRINGS[0], STRINGS[3], null, new QueryCustomUpdate(
			STRINGS[17], new Object[] { userUid, userName })));
		loadUserCache(clientId);
		return true;
	}

	/**
	 * Accepts the password if it matches the stored value either as a prefixed PBKDF2 hash or as
	 * an equal Base64 MD5 digest. Blank input or no row gives false; query failures propagate,
	 * with no cache fallback.
	 */
	public boolean checkPasswordForUserUID(String clientId, String userUID, String password) throws PritaliaException
	{
		if (userUID == null || userUID.length() == 0 || password == null || password.length() == 0)
			return false;

		boolean result = false;

		IDataSet idataset = performSelect(clientId, null, new QueryCustomSelect(STRINGS[5], new Object[] { userUID }), false, 0, 1);
		if (idataset.getRowCount() > 0)
		{
			String savedPwd = (String)idataset.getRow(0)[0];

			if (Utils.validatePrefixedPBKDF2Hash(password, savedPwd))
				result = true;
			else if (Utils.calculateMD5HashBase64(password).equals(savedPwd)) result = true;
		}
		return result;
	}


	/**
	 * Returns the user's uid on a match and null otherwise, reading the uid from column 0 and the
	 * stored value from column 1.
	 */
	@Override
	public String checkPasswordForUserName(String clientId, String userName, String password)
	{
		if (userName == null || userName.length() == 0 || password == null || password.length() == 0)
			return null;

		try
		{
			IDataSet idataset = performSelect(clientId, null, new QueryCustomSelect(STRINGS[6], new Object[] { userName }), false, 0, 1);

			String userUid = idataset.getRowCount() > 0 ? (String)idataset.getRow(0)[0] : null;
			String savedPwd = idataset.getRowCount() > 0 ? (String)idataset.getRow(0)[1] : null;

			// A row with a null uid or stored value counts as no match rather than failing later.
			if (userUid == null || savedPwd == null) return null;

			if (Utils.validatePrefixedPBKDF2Hash(password, savedPwd))
				return userUid;
			else if (Utils.calculateMD5HashBase64(password).equals(savedPwd)) return userUid;
		}
		catch (PritaliaException e)
		{
			Debug.error(e);
			// Only the query failure leads here: login is then checked against the cached rows,
			// which hold only the users loaded by loadUserCache, using the same two hash formats.
			if (userCache != null)
			{
				Iterator<String> iterator = userCache.keySet().iterator();
				while (iterator.hasNext())
				{
					String userUid = iterator.next();
					String[] nameAndPass = userCache.get(userUid);
					if (nameAndPass[0].equals(userName) && (Utils.validatePrefixedPBKDF2Hash(password, nameAndPass[1]) ||
						Utils.calculateMD5HashBase64(password).equals(nameAndPass[1]))) return userUid;
				}

			}
		}
		return null;
	}


	/**
	 * An empty password returns -1 before the access check; with alreadyHashed true the value is
	 * stored as given.
	 */
	@Override
	public int createUser(String clientId, String userName, String password, String userUid, boolean alreadyHashed) throws PritaliaException
	{
		if (password == null || password.length() == 0)
			return -1;

		checkClientAccess(clientId, null);

		String userPasswordHash = password;
		if (!alreadyHashed) userPasswordHash = Utils.calculateAndPrefixPBKDF2PasswordHash(userPasswordHash);

		return createUserRecord(clientId, userName, userPasswordHash, userUid);
	}

	/**
	 * Does no access check and does not reload the cache. Returns -1 for a blank name or a name
	 * that already exists; otherwise the new id, taken from a repository sequence. A blank uid is
	 * replaced by that id as text, so id 42 gets uid "42".
	 */
	public int createUserRecord(String clientId, String userName, String userPasswordHash, String userUid) throws PritaliaException
	{
		if (userName == null || userName.length() == 0)
			return -1;
		Integer idTest = getUserIdByUserName(clientId, userName);
		if (!idTest.equals(new Integer(-1)))
			return -1;
		Number id = (Number)((IDataServerInternal)server).getNextRepositorySequence(STRINGS[3], STRINGS[2], -1);
		if (userUid == null || userUid.length() == 0)
			userUid = id.toString();
		performUpdates(clientId, new SQLStatement(2, STRINGS[0], STRINGS[3], null, new QueryCustomUpdate(
			STRINGS[1],
			new Object[] { id, userUid, userName, userPasswordHash })));
		return id.intValue();
	}

	@Override
	public int createGroup(String clientId, String groupname) throws PritaliaException
	{
		if (groupname == null || groupname.length() == 0)
			return -1;

		checkClientAccess(clientId, null);

		// An existing group with this name makes the call return -1 instead of inserting a
		// duplicate.
		Integer idTest = getGroupId(clientId, groupname);
		if (!idTest.equals(new Integer(-1)))
			return -1;
		Number id = (Number)((IDataServerInternal)server).getNextRepositorySequence(STRINGS[12], STRINGS[13], -1);
		performUpdates(clientId, new SQLStatement(2, STRINGS[0], STRINGS[12], null, new QueryCustomUpdate(
			STRINGS[11], new Object[] { id, groupname })));
		return id.intValue();
	}

	/**
	 * Runs two deletes with the same user id argument, first against STRINGS[3] and then against
	 * STRINGS[15], between startTransaction and commit on the repository connection. A
	 * SQLException is wrapped in RepositoryException; any exception skips the cache reload.
	 * Returns false only for a negative id.
	 */
	@Override
	public boolean deleteUser(String clientId, int userId) throws PritaliaException
	{
		if (userId < 0)
			return false;

		checkClientAccess(clientId, null);

		Object[] args = new Object[] { new Integer(userId) };
		boolean completed = false;
		// inTrans ensures a rollback is attempted only after startTransaction has succeeded; the
		// connection is closed in every case once obtained.
		boolean inTrans = false;

		TransactionConnection conn = null;
		try
		{

			conn = ((com.pritalia.j2db.server.transaction.DatabaseServer)((IDataServerInternal)server).getServerManager().getServer(STRINGS[0])).getTransactionConnection();
			conn.startTransaction();
			inTrans = true;

			performUpdates(clientId, new SQLStatement(1, STRINGS[0], STRINGS[3], null, null,
				new QueryCustomUpdate(STRINGS[14], args), null));

			performUpdates(clientId, new SQLStatement(1, STRINGS[0], STRINGS[15], null, null,
				new QueryCustomUpdate(STRINGS[16], args), null));

			conn.commit();
			completed = true;
		}
		catch (SQLException e)
		{
			throw new RepositoryException(e);
		}
		finally
		{
			if (conn != null)
			{
				if (!completed && inTrans)
				{
					Utils.rollback(conn);
				}

				Utils.closeConnection(conn);
			}
		}
		loadUserCache(clientId);
		return completed;
	}

	/**
	 * Same flow as the id overload, with the uid resolved to an id inside the transaction.
	 */
	public boolean deleteUser(String clientId, String userUid) throws PritaliaException
	{
		if (userUid == null || userUid.length() == 0)
			return false;

		checkClientAccess(clientId, null);

		boolean completed = false;
		boolean inTrans = false;

		TransactionConnection conn = null;
		try
		{
			conn = ((com.pritalia.j2db.server.transaction.DatabaseServer)((IDataServerInternal)server).getServerManager().getServer(STRINGS[0])).getTransactionConnection();
			conn.startTransaction();
			inTrans = true;

			// An unknown uid resolves to -1, and the deletes below still run with that value.
			int userid = getUserIdByUID(clientId, userUid);
			Object[] args = new Object[] { new Integer(userid) };
			performUpdates(clientId, new SQLStatement(1, STRINGS[0], STRINGS[3], null, null,
				new QueryCustomUpdate(STRINGS[14], args), null));

			performUpdates(clientId, new SQLStatement(1, STRINGS[0], STRINGS[15], null, null,
				new QueryCustomUpdate(STRINGS[16], args), null));

			conn.commit();
			completed = true;
		}
		catch (SQLException e)
		{
			throw new RepositoryException(e);
		}
		finally
		{
			if (conn != null)
			{
				if (!completed && inTrans)
				{
					Utils.rollback(conn);
				}

				Utils.closeConnection(conn);
			}
		}
		loadUserCache(clientId);
		return completed;
	}

	/**
	 * userUid is also the realUserUid, so users may rename themselves; the cache is reloaded
	 * because it caches names.
	 */
	@Override
	public boolean changeUserName(String clientId, String userUid, String newName) throws PritaliaException
	{
		if (userUid == null || newName == null || newName.length() == 0)
			return false;

		checkClientAccess(clientId, userUid);
		performUpdates(clientId, new SQLStatement(3, STRINGS[0], STRINGS[3], null, new QueryCustomUpdate(
			STRINGS[23], new Object[] { newName, userUid })));
		loadUserCache(clientId);
		return true;
	}

	/**
	 * The cache is not reloaded here, since no group names are stored in it.
	 */
	public boolean changeGroupName(String clientId, int groupId, String newName) throws PritaliaException
	{
		if (groupId < 0 || newName == null || newName.length() == 0)
			return false;

		checkClientAccess(clientId, null);

		performUpdates(clientId, new SQLStatement(3, STRINGS[0], STRINGS[12], null, new QueryCustomUpdate(
			STRINGS[18], new Object[] { newName, new Integer(groupId) })));
		return true;
	}

	@Override
	public IDataSet getUsers(String clientId) throws PritaliaException
	{
		// Requests up to 49999999 rows from offset 0.
		final IDataSet idataset = performSelect(clientId, null, new QueryCustomSelect(STRINGS[26]), false, 0, 49999999);
		return idataset;
	}

	/**
	 * groupName is passed to the query without a null or empty check.
	 */
	public IDataSet getUsersByGroup(String clientId, String groupName) throws PritaliaException
	{
		final IDataSet idataset = performSelect(clientId, null, new QueryCustomSelect(STRINGS[24], new Object[] { groupName }),
			false, 0, 49999999);
		return idataset;
	}

	@Override
	public IDataSet getGroups(String clientId) throws PritaliaException
	{
		// Capped at 500 rows.
		final IDataSet idataset = performSelect(clientId, null, new QueryCustomSelect(STRINGS[25]),
			false, 0, 500);
		return idataset;
	}

	/**
	 * The membership row gets its id from the sequence named by STRINGS[15] and STRINGS[34].
	 * Neither the user, the group nor an existing membership is checked first. The cache is
	 * reloaded only when groupId is the id of the group named STRINGS[20], which costs one extra
	 * lookup per call.
	 */
	@Override
	public boolean addUserToGroup(String clientId, int userId, int groupId) throws PritaliaException
	{
		if (userId < 0 || groupId < 0)
			return false;

		checkClientAccess(clientId, null);

		Object id = ((IDataServerInternal)server).getNextRepositorySequence(STRINGS[15], STRINGS[34], -1);
		performUpdates(clientId, new SQLStatement(2, STRINGS[0], STRINGS[15], null, new QueryCustomUpdate(
			STRINGS[35],
			new Object[] { id, new Integer(userId), new Integer(groupId) })));
		if (groupId == getGroupId(clientId, STRINGS[20])) loadUserCache(clientId);
		return true;
	}

	@Override
	public boolean removeUserFromGroup(String clientId, int userId, int groupId) throws PritaliaException
	{
		if (userId < 0 || groupId < 0)
			return false;

		checkClientAccess(clientId, null);

		// Deletes by user and group id; as in addUserToGroup, only a change to the STRINGS[20]
		// group reloads the cache.
		performUpdates(clientId, new SQLStatement(1, STRINGS[0], STRINGS[15], null, new QueryCustomUpdate(
			STRINGS[21], new Object[] {
				new Integer(userId), new Integer(groupId) })));
		if (groupId == getGroupId(clientId, STRINGS[20])) loadUserCache(clientId);
		return true;
	}

	@Override
	public void dispose()
	{
	}

	/**
	 * Refreshes only administratorsAvailable, using the query at STRINGS[30] with a one-row limit,
	 * and leaves userCache as it was; if the query throws, the previous flag is returned.
	 */
	@Override
	public boolean checkIfAdministratorsAreAvailable(String clientId)
	{
		try
		{
			IDataSet data = performSelect(clientId, null, new QueryCustomSelect(STRINGS[30], new Object[] { STRINGS[20] }), false, 0, 1);
			administratorsAvailable = data.getRowCount() > 0;
		}
		catch (PritaliaException e)
		{
			Debug.error(e);
		}
		return administratorsAvailable;
	}

	/**
	 * Reloads the whole cache on every call, then reports whether userUid is one of its keys; a
	 * null cache gives false.
	 */
	@Override
	public boolean checkIfUserIsAdministrator(String clientId, String userUid)
	{
		loadUserCache(clientId);
		return userCache != null ? userCache.get(userUid) != null : false;
	}
}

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
import com.pritalia.j2db.server.columninfo.DatabaseServer;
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
import java.util.Map;

/**
 * Repository based user manager, handles users, groups, their relations and passwords.
 */
public abstract class DataServerUserManager implements IUserManager, IUserManagerInternal
{
	protected final IDataServer dataServer;
	private Map<String, String[]> userCache = null;
	private boolean administratorsAvailable = false;
	private static final String[] strings;

	// the strings used by this class are stored XOR-encoded and decoded once at class load
	static
	{
		String[] encoded = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		for (int i = 0; i < encoded.length; i++)
		{
			encoded[i] = decode(encoded[i]);
		}
		strings = encoded;
	}

	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 105;
					break;
				case 1 :
					key = 74;
					break;
				case 2 :
					key = 99;
					break;
				case 3 :
					key = 67;
					break;
				default :
					key = 68;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	protected DataServerUserManager(IDataServer server)
	{
		dataServer = server;
		refreshUserCache(ClusterContext.LOCALSERVER_CLIENT_ID);
	}

	private void refreshUserCache(String clientID)
	{
		try
		{
			IDataSet result = performQuery(clientID, null, new QueryCustomSelect(strings[19], new Object[] { strings[1] }), false, 0,
				-1);
			administratorsAvailable = result.getRowCount() > 0;
			if (administratorsAvailable)
			{
				userCache = new HashMap<String, String[]>();
				for (int i = 0; i < result.getRowCount(); i++)
				{
					Object[] row = result.getRow(i);
					userCache.put((String)row[0], new String[] { (String)row[1], (String)row[2] });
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

	protected IDataSet performQuery(String clientID, String serverName, ISQLSelect sqlSelect, boolean active, int startRow, int rowsToRetrieve)
		throws PritaliaException
	{
		return ((IDataServerInternal)dataServer).performRepositoryQuery(clientID, serverName, sqlSelect, null, active, startRow, rowsToRetrieve, false,
			16, null);
	}

	protected void checkClientAccess(String clientID, String userUID) throws RepositoryException
	{
		// if the user is the current client manager user, give access
		if (ApplicationServerRegistry.get().getClientId().equals(clientID)) return;

		if (!ApplicationServerRegistry.get().isClientRepositoryAccessAllowed() && administratorsAvailable)
		{
			ClientProxy client = ((ClusterContext)dataServer).getClientManager().getClient(clientID);
			if (client == null || client.getClientInfo().getUserGroups() == null ||
				!Arrays.asList(client.getClientInfo().getUserGroups()).contains(strings[1]))
			{
				if (userUID == null || client == null || !userUID.equals(client.getClientInfo().getUserUid()))
				{
					Debug.error(strings[5], new IllegalAccessException());
					throw new RepositoryException(320);
				}
			}
		}
	}

	protected void executeStatement(String clientID, SQLStatement statement) throws PritaliaException
	{
		Object[] results = ((IDataServerInternal)dataServer).performRepositoryUpdates(clientID, new SQLStatement[] { statement });
		for (Object result : results)
		{
			if (result instanceof PritaliaException) throw (PritaliaException)result;
		}
	}

	/**
	 * Get groups ID by name
	 * 
	 * @param clientID
	 * @param name
	 * @return group id
	 * @throws PritaliaException
	 */
	@Override
	public int getGroupId(String clientID, String name) throws PritaliaException
	{
		if (name == null || name.length() == 0) return -1;

		IDataSet result = performQuery(clientID, null, new QueryCustomSelect(strings[18], new Object[] { name }), false, 0, 1);
		if (result.getRowCount() == 1)
		{
			return Utils.getAsInteger(result.getRow(0)[0]);
		}
		return -1;
	}

	/**
	 * Get group name by ID
	 * 
	 * @param clientID
	 * @param groupID
	 * @return group name
	 * @throws PritaliaException
	 */
	@Override
	public String getGroupNameById(String clientID, int groupID) throws PritaliaException
	{
		if (groupID < 0) return null;

		IDataSet result = performQuery(clientID, null, new QueryCustomSelect(strings[14], new Object[] { new Integer(groupID) }), false, 0, 1);
		if (result.getRowCount() == 1)
		{
			return (String)result.getRow(0)[0];
		}
		return null;
	}

	/**
	 * get user ID by user name
	 * 
	 * @param clientID
	 * @param name user
	 * @return user id
	 * @throws PritaliaException
	 */
	@Override
	public int getUserIdByUserName(String clientID, String name) throws PritaliaException
	{
		if (name == null || name.length() == 0) return -1;

		IDataSet result = performQuery(clientID, null, new QueryCustomSelect(strings[30], new Object[] { name }), false, 0, 1);
		if (result.getRowCount() == 1)
		{
			return Utils.getAsInteger(result.getRow(0)[0]);
		}
		return -1;
	}

	/**
	 * get user id
	 * 
	 * @param clientID
	 * @param userUID
	 * @return user id
	 * @throws PritaliaException
	 */
	@Override
	public int getUserIdByUID(String clientID, String userUID) throws PritaliaException
	{
		if (userUID == null || userUID.length() == 0) return -1;

		IDataSet result = performQuery(clientID, null, new QueryCustomSelect(strings[35], new Object[] { userUID }), false, 0, 1);
		if (result.getRowCount() == 1)
		{
			return Utils.getAsInteger(result.getRow(0)[0]);
		}
		return -1;
	}

	/**
	 * get user name
	 * 
	 * @param clientID
	 * @param userID
	 * @return user name
	 * @throws PritaliaException
	 */
	@Override
	public String getUserName(String clientID, int userID) throws PritaliaException
	{
		if (userID < 0) return null;

		IDataSet result = performQuery(clientID, null, new QueryCustomSelect(strings[31], new Object[] { new Integer(userID) }), false, 0, 1);
		if (result.getRowCount() == 1)
		{
			return (String)result.getRow(0)[0];
		}
		return null;
	}

	/**
	 * get user name
	 * 
	 * @param clientID
	 * @param userUID
	 * @return user name
	 * @throws PritaliaException
	 */
	public String getUserName(String clientID, String userUID) throws PritaliaException
	{
		if (userUID == null || userUID.length() == 0) return null;

		IDataSet result = performQuery(clientID, null, new QueryCustomSelect(strings[22], new Object[] { userUID }), false, 0, 1);
		if (result.getRowCount() == 1)
		{
			return (String)result.getRow(0)[0];
		}
		return null;
	}

	/**
	 * get user password hash
	 * 
	 * @param clientID
	 * @param userName
	 * @return user password
	 * @throws PritaliaException
	 */
	@Override
	public String getUserPasswordHash(String clientID, String userName) throws PritaliaException
	{
		if (userName == null || userName.length() == 0) return null;

		IDataSet result = performQuery(clientID, null, new QueryCustomSelect(strings[32], new Object[] { userName }), false, 0, 1);
		if (result.getRowCount() == 1)
		{
			return (String)result.getRow(0)[0];
		}
		return null;
	}

	/**
	 * get user uid
	 * 
	 * @param clientID
	 * @param userName
	 * @return user uid
	 * @throws PritaliaException
	 */
	@Override
	public String getUserUID(String clientID, String userName) throws PritaliaException
	{
		if (userName == null || userName.length() == 0) return null;

		IDataSet result = performQuery(clientID, null, new QueryCustomSelect(strings[29], new Object[] { userName }), false, 0, 1);
		if (result.getRowCount() == 1)
		{
			return (String)result.getRow(0)[0];
		}
		return null;
	}

	/**
	 * get user uid
	 * 
	 * @param clientID
	 * @param userID
	 * @return user uid
	 * @throws PritaliaException
	 */
	@Override
	public String getUserUID(String clientID, int userID) throws PritaliaException
	{
		if (userID < 0) return null;

		IDataSet result = performQuery(clientID, null, new QueryCustomSelect(strings[8], new Object[] { new Integer(userID) }), false,
			0, 1);
		if (result.getRowCount() == 1)
		{
			return (String)result.getRow(0)[0];
		}
		return null;
	}

	/**
	 * Get user's groups
	 * 
	 * @param clientID
	 * @param userID
	 * @return IDataSet
	 * @throws PritaliaException
	 */
	@Override
	public IDataSet getUserGroups(String clientID, int userID) throws PritaliaException
	{
		if (userID < 0) return null;

		return performQuery(clientID, null, new QueryCustomSelect(strings[36], new Object[] { new Integer(userID) }), false, 0, 500);
	}

	/**
	 * Get user's groups
	 * 
	 * @param clientID
	 * @param userName
	 * @return user's groups
	 * @throws PritaliaException
	 */
	@Override
	public String[] getUserGroups(String clientID, String userName) throws PritaliaException
	{
		if (userName == null || userName.length() == 0) return null;

		IDataSet result = performQuery(clientID, null, new QueryCustomSelect(strings[33], new Object[] { userName }), false, 0, 500);
		ArrayList<String> groups = new ArrayList<String>();
		if (result != null)
		{
			for (int i = 0, cnt = result.getRowCount(); i < cnt; i++)
			{
				groups.add((String)result.getRow(i)[0]);
			}
		}
		return groups.toArray(new String[groups.size()]);
	}

	/**
	 * set user password
	 * 
	 * @param clientID
	 * @param userUID
	 * @param pass
	 * @param hashPassword
	 * @return true if password was set
	 * @throws PritaliaException
	 */
	@Override
	public boolean setPassword(String clientID, String userUID, String pass, boolean hashPassword) throws PritaliaException
	{
		if (userUID == null || userUID.length() == 0 || pass == null || pass.length() == 0) return false;

		checkClientAccess(clientID, userUID);
		Object passwordHash = pass;
		if (hashPassword)
		{
			passwordHash = Utils.calculateAndPrefixPBKDF2PasswordHash(passwordHash.toString());
		}

		executeStatement(
			clientID,
			new SQLStatement(3, strings[4], strings[9], null, new QueryCustomUpdate(strings[12],
				new Object[] { passwordHash, userUID })));

		refreshUserCache(clientID);
		return true;
	}


	/**
	 * set user uid
	 * 
	 * @param clientID
	 * @param userUID
	 * @param newUid
	 * @return true
	 * @throws PritaliaException
	 */
	@Override
	public boolean setUserUID(String clientID, String userUID, String newUid) throws PritaliaException
	{
		if (userUID == null || userUID.length() == 0 || newUid == null || newUid.length() == 0) return false;

		checkClientAccess(clientID, null);

		executeStatement(
			clientID,
			new SQLStatement(3, strings[4], strings[9], null, new QueryCustomUpdate(strings[10],
				new Object[] { newUid, userUID })));

		refreshUserCache(clientID);
		return true;
	}


	/**
	 * Check is password is OK
	 * 
	 * @param clientID
	 * @param userUID
	 * @param passwordHash
	 * @return true if password matches
	 * @throws PritaliaException
	 */
	public boolean checkPasswordForUserUID(String clientID, String userUID, String passwordHash) throws PritaliaException
	{
		if (userUID == null || userUID.length() == 0 || passwordHash == null || passwordHash.length() == 0) return false;
		IDataSet result = performQuery(clientID, null, new QueryCustomSelect(strings[0], new Object[] { userUID }), false, 0, 1);
		if (result.getRowCount() > 0)
		{
			String pw = (String)result.getRow(0)[0];
			// first try pw crypt
			if (Utils.validatePrefixedPBKDF2Hash(passwordHash, pw)) return true;
			// fallback to MD5 test
			return Utils.calculateMD5HashBase64(passwordHash).equals(pw);
		}
		else
		{
			return false;
		}
	}

	/**
	 * Check the password for a username
	 * 
	 * @param clientID
	 * @param userName the client username
	 * @param passwordHash the passwordhash (i.e. md5 or pbkdf2)
	 * @return the user_uid if login is sucessfull, null if not
	 */
	@Override
	public String checkPasswordForUserName(String clientID, String userName, String passwordHash)
	{
		if (userName == null || userName.length() == 0 || passwordHash == null || passwordHash.length() == 0)
		{
			return null;
		}
		try
		{
			IDataSet result = performQuery(clientID, null, new QueryCustomSelect(strings[28], new Object[] { userName }), false, 0, 1);
			String userUid = (result.getRowCount() > 0 ? (String)result.getRow(0)[0] : null);
			String pw = (result.getRowCount() > 0 ? (String)result.getRow(0)[1] : null);
			// first try pw crypt
			if (userUid != null && (pw != null))
			{
				if (Utils.validatePrefixedPBKDF2Hash(passwordHash, pw)) return userUid;
				// fallback to MD5 test
				if (Utils.calculateMD5HashBase64(passwordHash).equals(pw)) return userUid;
			}
			return null;
		}
		catch (PritaliaException e)
		{
			Debug.error(e); // query failed
			if (userCache != null)
			{
				// fall back to the cached users
				for (String userUid : userCache.keySet())
				{
					String[] userInfo = userCache.get(userUid);
					if (userInfo[0].equals(userName) && (Utils.validatePrefixedPBKDF2Hash(passwordHash, userInfo[1]) ||
						Utils.calculateMD5HashBase64(passwordHash).equals(userInfo[1]))) return userUid;
				}
			}
			return null;
		}
	}

	/**
	 * create a user and returns the human readable user id
	 * 
	 * @param clientID
	 * @param userName
	 * @param passwordHash
	 * @param userUID can be null if you want it to be generated
	 * @param isHashEncoded
	 * @return human readable user id
	 * @throws PritaliaException
	 */
	@Override
	public int createUser(String clientID, String userName, String passwordHash, String userUID, boolean isHashEncoded) throws PritaliaException
	{
		if (passwordHash == null || passwordHash.length() == 0) return -1;

		checkClientAccess(clientID, null);
		String hashPassword = (isHashEncoded) ? passwordHash : Utils.calculateAndPrefixPBKDF2PasswordHash(passwordHash.toString());
		return insertUser(clientID, userName, hashPassword, userUID);
	}

	/**
	 * Insert a user without access check.
	 * 
	 * @param clientID
	 * @param userName
	 * @param passwordHash
	 * @param userUID can be null if you want it to be generated
	 * @return the new user id, -1 if the user could not be created
	 * @throws PritaliaException
	 */
	public int insertUser(String clientID, String userName, String passwordHash, String userUID) throws PritaliaException
	{
		if (userName == null || userName.length() == 0) return -1;

		// first check if it already exists
		if (getUserIdByUserName(clientID, userName) != -1) return -1;
		// create the user
		Number userSequence = (Number)((IDataServerInternal)dataServer).getNextRepositorySequence(strings[9], strings[24], -1);
		String myUserUID = userUID;
		if (myUserUID == null || myUserUID.length() == 0)
		{
			myUserUID = userSequence.toString();
		}
		executeStatement(
			clientID,
			new SQLStatement(2, strings[4], strings[9], null, new QueryCustomUpdate(strings[25],
				new Object[] { userSequence, myUserUID, userName, passwordHash })));
		return userSequence.intValue();
	}

	/**
	 * Create group
	 * 
	 * @param clientID
	 * @param groupName
	 * @return group ID
	 * @throws PritaliaException
	 */
	@Override
	public int createGroup(String clientID, String groupName) throws PritaliaException
	{
		if (groupName == null || groupName.length() == 0) return -1;

		checkClientAccess(clientID, null);
		// first check if it already exists
		if (getGroupId(clientID, groupName) != -1) return -1;
		// create the group
		Number groupSeq = (Number)((IDataServerInternal)dataServer).getNextRepositorySequence(strings[7], strings[20], -1);
		executeStatement(
			clientID,
			new SQLStatement(2, strings[4], strings[7], null, new QueryCustomUpdate(
				strings[21], new Object[] { groupSeq, groupName })));
		return groupSeq.intValue();
	}

	/**
	 * Remove user
	 * 
	 * @param clientID
	 * @param userID
	 * @return true if success
	 * @throws PritaliaException
	 */
	@Override
	public boolean deleteUser(String clientID, int userID) throws PritaliaException
	{
		if (userID < 0) return false;

		checkClientAccess(clientID, null);
		boolean success = false;
		boolean committed = false;
		TransactionConnection tc = null;
		try
		{
			tc = ((DatabaseServer)((IDataServerInternal)dataServer).getServerManager().getServer(strings[4])).getTransactionConnection();
			tc.startTransaction();
			committed = true;
			Object[] args = new Object[] { new Integer(userID) };
			executeStatement(clientID, new SQLStatement(1, strings[4], strings[9], null, null,
				new QueryCustomUpdate(strings[26], args), null));
			executeStatement(clientID, new SQLStatement(1, strings[4], strings[2], null, null,
				new QueryCustomUpdate(strings[27], args), null));

			tc.commit();
			success = true;
		}
		catch (SQLException e)
		{
			throw new RepositoryException(e);
		}
		finally
		{
			if (tc != null)
			{
				if (!success && committed) Utils.rollback(tc);
				Utils.closeConnection(tc);
			}
		}
		refreshUserCache(clientID);
		return success;
	}

	/**
	 * Remove user
	 * 
	 * @param clientID
	 * @param userUID
	 * @return true if success
	 * @throws PritaliaException
	 */
	public boolean deleteUser(String clientID, String userUID) throws PritaliaException
	{
		if (userUID == null || userUID.length() == 0) return false;

		checkClientAccess(clientID, null);
		boolean success = false;
		boolean committed = false;
		TransactionConnection tc = null;
		try
		{
			tc = ((DatabaseServer)((IDataServerInternal)dataServer).getServerManager().getServer(strings[4])).getTransactionConnection();
			tc.startTransaction();
			committed = true;
			int userID = getUserIdByUID(clientID, userUID);
			Object[] args = new Object[] { new Integer(userID) };
			executeStatement(clientID, new SQLStatement(1, strings[4], strings[9], null, null,
				new QueryCustomUpdate(strings[26], args), null));
			executeStatement(clientID, new SQLStatement(1, strings[4], strings[2], null, null,
				new QueryCustomUpdate(strings[27], args), null));

			tc.commit();
			success = true;
		}
		catch (SQLException e)
		{
			throw new RepositoryException(e);
		}
		finally
		{
			if (tc != null)
			{
				if (!success && committed) Utils.rollback(tc);
				Utils.closeConnection(tc);
			}
		}
		refreshUserCache(clientID);
		return success;
	}


	/**
	 * Change user name
	 * 
	 * @param clientID
	 * @param userUID
	 * @param newName
	 * @return true if success
	 * @throws PritaliaException
	 */
	@Override
	public boolean changeUserName(String clientID, String userUID, String newName) throws PritaliaException
	{
		if (userUID == null || newName == null || newName.length() == 0) return false;

		checkClientAccess(clientID, userUID);
		executeStatement(
			clientID,
			new SQLStatement(3, strings[4], strings[9], null, new QueryCustomUpdate(
				strings[11], new Object[] { newName, userUID })));
		refreshUserCache(clientID);
		return true;
	}

	/**
	 * Change group name
	 * 
	 * @param clientID
	 * @param groupID
	 * @param newName
	 * @return true if success
	 * @throws PritaliaException
	 */
	public boolean changeGroupName(String clientID, int groupID, String newName) throws PritaliaException
	{
		if (groupID < 0 || newName == null || newName.length() == 0) return false;

		checkClientAccess(clientID, null);
		executeStatement(
			clientID,
			new SQLStatement(3, strings[4], strings[7], null, new QueryCustomUpdate(
				strings[6], new Object[] { newName, new Integer(groupID) })));
		return true;
	}

	/**
	 * Get users
	 * 
	 * @param clientID
	 * @return users
	 * @throws PritaliaException
	 */
	@Override
	public IDataSet getUsers(String clientID) throws PritaliaException
	{
		// notice that not all rows are retrieved and no data set provider is used
		return performQuery(clientID, null, new QueryCustomSelect(strings[15]), false, 0, 49999999);
	}

	/**
	 * Get users by group
	 * 
	 * @param clientID
	 * @param name
	 * @return IDataSet
	 * @throws PritaliaException
	 */
	public IDataSet getUsersByGroup(String clientID, String name) throws PritaliaException
	{
		return performQuery(clientID, null, new QueryCustomSelect(strings[23], new Object[] { name }), false, 0, 49999999);
	}

	/**
	 * Get groups
	 * 
	 * @param clientID
	 * @return IDataSet
	 * @throws PritaliaException
	 */
	@Override
	public IDataSet getGroups(String clientID) throws PritaliaException
	{
		return performQuery(clientID, null, new QueryCustomSelect(strings[13]), false, 0, 500);
	}

	/**
	 * Add user to group
	 * 
	 * @param clientID
	 * @param userID
	 * @param groupID
	 * @return true if success
	 * @throws PritaliaException
	 */
	@Override
	public boolean addUserToGroup(String clientID, int userID, int groupID) throws PritaliaException
	{
		if (userID < 0 || groupID < 0) return false;

		checkClientAccess(clientID, null);
		// create the relationship
		Object userGroupSeq = ((IDataServerInternal)dataServer).getNextRepositorySequence(strings[2], strings[17], -1);
		executeStatement(
			clientID,
			new SQLStatement(2, strings[4], strings[2], null, new QueryCustomUpdate(
				strings[16], new Object[] { userGroupSeq, new Integer(userID), new Integer(groupID) })));
		if (groupID == getGroupId(clientID, strings[1]))
		{
			refreshUserCache(clientID);
		}
		return true;
	}

	/**
	 * Remove user from group
	 * 
	 * @param clientID
	 * @param userID
	 * @param groupID
	 * @return true if success
	 * @throws PritaliaException
	 */
	@Override
	public boolean removeUserFromGroup(String clientID, int userID, int groupID) throws PritaliaException
	{
		if (userID < 0 || groupID < 0) return false;

		checkClientAccess(clientID, null);
		// delete the relationship
		executeStatement(
			clientID,
			new SQLStatement(1, strings[4], strings[2], null, new QueryCustomUpdate(
				strings[3], new Object[] { new Integer(userID), new Integer(groupID) })));
		if (groupID == getGroupId(clientID, strings[1]))
		{
			refreshUserCache(clientID);
		}
		return true;
	}

	/**
	 * Check if administrators group is available
	 * 
	 * @param clientID
	 * @return true if available
	 * @see com.pritalia.j2db.server.shared.IUserManagerInternal#checkIfAdministratorsAreAvailable(String)
	 */
	@Override
	public boolean checkIfAdministratorsAreAvailable(String clientID)
	{
		try
		{
			IDataSet result = performQuery(clientID, null, new QueryCustomSelect(strings[34],
				new Object[] { strings[1] }), false, 0, 1);
			administratorsAvailable = result.getRowCount() > 0;
		}
		catch (PritaliaException e)
		{
			Debug.error(e);
		}
		return administratorsAvailable;
	}

	/**
	 * Check if user has administrators group
	 * 
	 * @param clientID
	 * @param userUID
	 * @return true if user is administrator
	 * @see com.pritalia.j2db.server.shared.IUserManagerInternal#checkIfUserIsAdministrator(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean checkIfUserIsAdministrator(String clientID, String userUID)
	{
		// always check.
		refreshUserCache(clientID);
		return userCache != null ? userCache.get(userUID) != null : false;
	}

	@Override
	public void dispose()
	{
	}
}

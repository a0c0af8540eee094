/*
 * Declares the user and group store that is served over Java RMI. Every method throws
 * RemoteException, so any call can fail in transport. Every method except dispose also throws
 * PritaliaException and takes the caller's client ID first. Users are addressed by numeric id, by
 * name or by UID string, and groups by id or name, and the lookup methods convert between these
 * forms. The remaining methods create, rename and delete users and groups, change membership and
 * passwords, and read or set security access.
 */
package com.pritalia.j2db.server.shared;

import com.pritalia.j2db.dataprocessing.IDataSet;
import com.pritalia.j2db.util.PritaliaException;
import com.pritalia.j2db.util.UUID;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * Users and groups of the application server; exported over RMI to the clients.
 */
public interface IUserManager extends Remote
{
	public int getGroupId(String clientId, String groupname) throws PritaliaException, RemoteException;

	public String getGroupNameById(String clientId, int groupId) throws PritaliaException, RemoteException;

	public int getUserIdByUserName(String clientId, String userName) throws PritaliaException, RemoteException;

	public int getUserIdByUID(String clientId, String uuid) throws PritaliaException, RemoteException;

	public String getUserName(String clientId, int userId) throws PritaliaException, RemoteException;

	public String getUserName(String clientId, String userUid) throws PritaliaException, RemoteException;

	public String getUserPasswordHash(String clientId, String userUid) throws PritaliaException, RemoteException;

	public String getUserUID(String clientId, String userName) throws PritaliaException, RemoteException;

	public String getUserUID(String clientId, int userId) throws PritaliaException, RemoteException;

	/**
	 * The two getUserGroups overloads differ in their result: looked up by id they return an
	 * IDataSet, and by name a String array.
	 */
	public IDataSet getUserGroups(String clientId, int userId) throws PritaliaException, RemoteException;

	public String[] getUserGroups(String clientId, String userName) throws PritaliaException, RemoteException;

	public boolean setPassword(String clientId, String userUid, String password, boolean storeAsHash) throws PritaliaException, RemoteException;

	public boolean setUserUID(String clientId, String userName, String userUid) throws PritaliaException, RemoteException;

	/**
	 * The UID check answers with a boolean, while checkPasswordForUserName returns a String.
	 */
	public boolean checkPasswordForUserUID(String clientId, String userUID, String password) throws PritaliaException, RemoteException;

	public String checkPasswordForUserName(String clientId, String userName, String password) throws PritaliaException, RemoteException;

	/**
	 * The password is marked by alreadyHashed, whereas createUserRecord takes only a password
	 * hash.
	 */
	public int createUser(String clientId, String userName, String password, String userUid, boolean alreadyHashed) throws PritaliaException, RemoteException;

	public int createUserRecord(String clientId, String userName, String userPasswordHash, String userUid) throws PritaliaException, RemoteException;

	public int createGroup(String clientId, String groupname) throws PritaliaException, RemoteException;

	public boolean deleteUser(String clientId, int userId) throws PritaliaException, RemoteException;

	public boolean deleteUser(String clientId, String userUid) throws PritaliaException, RemoteException;

	public boolean changeUserName(String clientId, String userUid, String newName) throws PritaliaException, RemoteException;

	public IDataSet getUsers(String clientId) throws PritaliaException, RemoteException;

	public IDataSet getGroups(String clientId) throws PritaliaException, RemoteException;

	public boolean addUserToGroup(String clientId, int userId, int groupId) throws PritaliaException, RemoteException;

	public boolean removeUserFromGroup(String clientId, int userId, int groupId) throws PritaliaException, RemoteException;

	/**
	 * Takes three arrays (group ids, access masks and security class names) and returns Integer
	 * values keyed by Object.
	 */
	public Map<Object, Integer> getSecurityAccess(String clientId, int[] groupIds, int[] accessMasks, String[] securityClassNames) throws PritaliaException,
		RemoteException;

	/**
	 * Here and in setTableSecurityAccess the group id is a String and assignIn an Integer, while
	 * the other group methods take an int id.
	 */
	public void setFormSecurityAccess(String clientId, String groupId, Integer assignIn, UUID uuid, String formName) throws PritaliaException, RemoteException;

	public void setTableSecurityAccess(String clientId, String groupId, Integer assignIn, String serverName, String tableName, String dataSource)
		throws PritaliaException, RemoteException;

	public boolean deleteGroup(String clientId, int groupId) throws PritaliaException, RemoteException;

	/**
	 * This is the only method without a client ID and without PritaliaException.
	 */
	public void dispose() throws RemoteException;
}

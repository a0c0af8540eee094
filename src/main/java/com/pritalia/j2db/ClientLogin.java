/*
 * Carries a client id, user uid, user name, group names and a jsReturn string. All of them are set
 * once by the constructor and read through getters, and being Serializable the whole object can go
 * through Java serialization.
 */
package com.pritalia.j2db;

import java.io.Serializable;

public class ClientLogin implements Serializable
{
	private final String clientId;
	private final String userUid;
	private final String userName;
	private final String[] userGroups;
	private final String jsReturn;

	public ClientLogin(String clientId, String userUid, String userName, String[] userGroups, String jsReturn)
	{
		this.clientId = clientId;
		this.userUid = userUid;
		this.userName = userName;
		this.userGroups = userGroups;
		this.jsReturn = jsReturn;
	}

	public String getClientId()
	{
		return clientId;
	}

	public String getUserUid()
	{
		return userUid;
	}

	public String getUserName()
	{
		return userName;
	}

	public String[] getUserGroups()
	{
		// Returns the array passed to the constructor, so changes to it show in this object.
		return userGroups;
	}

	public String getJsReturn()
	{
		return jsReturn;
	}
}

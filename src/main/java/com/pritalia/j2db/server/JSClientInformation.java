package com.pritalia.j2db.server;

import com.pritalia.j2db.documentation.PritaliaDocumented;

/**
 * Information about a connected client.
 */
@PritaliaDocumented(category = "runtime")
public class JSClientInformation implements IClientInformation
{

	private final String clientID;
	private final String hostIdentifier;
	private final String hostName;
	private final String hostAddress;
	private final int applicationType;
	private final String userUID;
	private final String userName;

	public JSClientInformation(String clientID, String hostIdentifier, String hostName, String hostAddress, int applicationType, String userUID,
		String userName)
	{
		this.clientID = clientID;
		this.hostIdentifier = hostIdentifier;
		this.hostName = hostName;
		this.hostAddress = hostAddress;
		this.applicationType = applicationType;
		this.userUID = userUID;
		this.userName = userName;
	}

	/**
	 * Get application type.
	 *
	 */
	public int js_getApplicationType()
	{
		return getApplicationType();
	}

	/**
	 * Get the client ID.
	 *
	 */
	public String js_getClientID()
	{
		return getClientID();
	}

	/**
	 * Get the client ID.
	 *
	 */
	@Deprecated
	public String js_getClientId()
	{
		return js_getClientID();
	}

	/**
	 * Get IP address of the client host.
	 *
	 */
	public String js_getHostAddress()
	{
		return getHostAddress();
	}

	/**
	 * Get some identifier for the client computer.
	 *
	 */
	public String js_getHostIdentifier()
	{
		return getHostIdentifier();
	}

	/**
	 * Get name of the client host.
	 *
	 */
	public String js_getHostName()
	{
		return getHostName();
	}

	/**
	 * Get user name.
	 *
	 */
	public String js_getUserName()
	{
		return getUserName();
	}

	/**
	 * Get the user ID associated with the client.
	 *
	 */
	public String js_getUserUID()
	{
		return getUserUID();
	}

	/**
	 * Get the user ID associated with the client.
	 *
	 */
	@Deprecated
	public String js_getUserUid()
	{
		return getUserUID();
	}

	public String getClientID()
	{
		return clientID;
	}

	public String getHostIdentifier()
	{
		return hostIdentifier;
	}

	public String getHostName()
	{
		return hostName;
	}

	public String getHostAddress()
	{
		return hostAddress;
	}

	public int getApplicationType()
	{
		return applicationType;
	}

	public String getUserUID()
	{
		return userUID;
	}

	public String getUserName()
	{
		return userName;
	}

}

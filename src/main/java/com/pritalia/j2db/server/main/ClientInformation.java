package com.pritalia.j2db.server.main;

import com.pritalia.j2db.dataprocessing.ClientInfo;
import com.pritalia.j2db.documentation.PritaliaDocumented;
import com.pritalia.j2db.server.dataprocessing.ClientProxy;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IClientInformation;

import java.util.Date;

/**
 * Implementation of those information from a connected client that can be requested from javascript.
 */
@PritaliaDocumented(category = "runtime")
public class ClientInformation implements IClientInformation
{

	private final String clientId;
	private final String hostIdentifier;
	private final String hostName;
	private final String hostAddress;
	private final int applicationType;
	private final String userUid;
	private final String userName;
	private final Date loginTime;

	public ClientInformation(String clientId, String hostIdentifier, String hostName, String hostAdress, int applicationType, String userUid,
		String userName, Date loginTime)
	{
		this.clientId = clientId;
		this.hostIdentifier = hostIdentifier;
		this.hostName = hostName;
		this.hostAddress = hostAdress;
		this.applicationType = applicationType;
		this.userUid = userUid;
		this.userName = userName;
		this.loginTime = loginTime;
	}

	/**
	 * getClientID - return the ID of the client
	 */
	public String getClientID()
	{
		return clientId;
	}

	/**
	 * getHostIdentifier - The host identifier that was passed along when the client logged in to the server.
	 */
	public String getHostIdentifier()
	{
		return hostIdentifier;
	}

	/**
	 * getHostname - The name of the host from where the client connected.
	 */
	public String getHostName()
	{
		return hostName;
	}

	/**
	 * getHostAddress - The address of the host from where the client connected.
	 */
	public String getHostAddress()
	{
		return hostAddress;
	}

	/**
	 * getApplicationType - The application type
	 */
	public int getApplicationType()
	{
		return applicationType;
	}

	/**
	 * getUserUID - The uid of the current logged in user
	 */
	public String getUserUID()
	{
		return userUid;
	}

	/**
	 * getUserName - The name of the current logged in user
	 */
	public String getUserName()
	{
		return userName;
	}

	/**
	 * getIdleTime - The date when the client was last known to be not idle.
	 */
	public Date getIdleTime()
	{
		ClientProxy clientProxy = ((ApplicationServer)ApplicationServerRegistry.get()).getClientHost().getClientProxy(clientId);
		if (clientProxy == null) return null;
		ClientInfo info = clientProxy.getClientInfo();
		return new Date(info.getIdleTimestamp());
	}

	/**
	 * getLoginTime - the time when the client logged in.
	 */
	public Date getLoginTime()
	{
		return loginTime;
	}

}

/*
 * Holds a snapshot of one client's identity and login details, fixed at construction, and answers
 * live questions about that client by looking it up again on each call. The live getters (idle
 * time, open solution name, last access time, status line) fetch the client proxy by id from the
 * running application server's client host. When no proxy is found, or a remote or repository call
 * fails, they return null instead of throwing.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.dataprocessing.ClientInfo;
import com.pritalia.j2db.documentation.PritaliaDocumented;
import com.pritalia.j2db.persistence.RootObjectMetaData;
import com.pritalia.j2db.server.dataprocessing.ClientProxy;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IClientInformation;
import com.pritalia.j2db.util.Debug;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.List;

/**
 * Implementation of {@link IClientInformation}
 */
@PritaliaDocumented(category = "runtime")
public class ClientInfoRecord implements IClientInformation
{
	private final String clientId;
	private final String hostIdentifier;
	private final String hostName;
	private final String hostAddress;
	private final int applicationType;
	private final String userUid;
	private final String userName;
	private final Date loginTime;
	private final String[] clientInfos;

	public ClientInfoRecord(String clientId, String hostIdentifier, String hostName, String address, int applicationType, String userUid, String userName,
		Date loginTime, List<String> clientInfos)
	{
		this.clientId = clientId;
		this.hostIdentifier = hostIdentifier;
		this.hostName = hostName;
		this.hostAddress = address;
		this.applicationType = applicationType;
		this.userUid = userUid;
		this.userName = userName;
		this.loginTime = loginTime;
		// The list is copied into an array, so later changes to the caller's list are not seen
		// here; a null list stays null.
		this.clientInfos = clientInfos == null ? null : clientInfos.toArray(new String[clientInfos.size()]);
	}

	public String getClientID()
	{
		return clientId;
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
		return userUid;
	}

	public String getUserName()
	{
		return userName;
	}

	public Date getIdleTime()
	{
		// Looked up on every call, so the result follows the client's current state; null means
		// the client host no longer knows this id.
		ClientProxy clientProxy = ((ApplicationServer)ApplicationServerRegistry.get()).getClientHost().getClientProxy(clientId);
		if (clientProxy == null) return null;
		ClientInfo clientInfo = clientProxy.getClientInfo();
		return new Date(clientInfo.getIdleTimestamp());
	}

	public String getOpenSolutionName()
	{
		ClientProxy clientProxy = ((ApplicationServer)ApplicationServerRegistry.get()).getClientHost().getClientProxy(clientId);
		if (clientProxy != null)
		{
			int soluSect_id = clientProxy.getOpenSolutionID();
			// Only positive ids are looked up in the local repository; zero or negative ids fall
			// through to null.
			if (soluSect_id > 0)
			{
				try
				{
					RootObjectMetaData rootObjectMetaData = ((ApplicationServer)ApplicationServerRegistry.get()).getLocalRepository().getRootObjectMetaData(
						soluSect_id);
					if (rootObjectMetaData == null) return null;
					return rootObjectMetaData.getName();
				}
				catch (Exception e)
				{
					// Repository failures are logged and turned into null, so callers never see
					// the exception.
					Debug.error(e);
					return null;
				}
			}
		}
		return null;
	}

	public Date getLoginTime()
	{
		return loginTime;
	}

	public Date getLastAccessedTime()
	{
		ClientProxy clientProxy = ((ApplicationServer)ApplicationServerRegistry.get()).getClientHost().getClientProxy(clientId);
		if (clientProxy == null) return null;
		try
		{
			long l = clientProxy.getLastAccessedTime();
			// A non-positive timestamp is reported as null rather than as a Date at the epoch.
			if (l <= 0) return null;
			else return new Date(l);
		}
		catch (RemoteException e)
		{
			Debug.error(e);
			return null;
		}
	}

	public String getStatusLine()
	{
		ClientProxy clientProxy = ((ApplicationServer)ApplicationServerRegistry.get()).getClientHost().getClientProxy(clientId);
		if (clientProxy == null) return null;
		try
		{
			return clientProxy.getClientStatusLine();
		}
		catch (RemoteException e)
		{
			// Unlike the other live getters, a remote failure here is not logged.
			return null;
		}
	}

	public String[] getClientInfos()
	{
		// Never returns null: an absent list gives an empty array, while a present one returns the
		// internal array itself, so a caller can change its elements.
		return clientInfos == null ? new String[0] : clientInfos;
	}

}

/*
 * Wraps another client host and forwards each call to it, rewriting the ClientInfo on
 * pushClientInfo and register first. Whether that rewrite happens is read from Settings on every
 * call. When it does, a copy gets application type 2, the given client id, and user data looked up
 * from the manager's ClientProxy for that id. unregister and getServerTime pass straight through.
 */
package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.dataprocessing.ClientInfo;
import com.pritalia.j2db.dataprocessing.IClientHost;
import com.pritalia.j2db.dataprocessing.IUserClient;
import com.pritalia.j2db.util.Settings;

import java.rmi.RemoteException;
import java.util.Date;

public class ClientInfoHost implements IClientHost
{
	private final IClientHost delegate;
	private final ClientManager clientManager;

	private static final String[] STRINGS;

	static
	{
		// runtime XOR decoding of the class's string table
		String[] encoded = { "", "" };
		int[] key = { 79, 59, 5, 111, 31 };
		STRINGS = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++)
		{
			char[] chars = encoded[n].toCharArray();
			for (int j = 0; j < chars.length; j++)
			{
				chars[j] = (char)(chars[j] ^ key[j % 5]);
			}
			STRINGS[n] = new String(chars).intern();
		}
	}

	public ClientInfoHost(ClientHost delegate, ClientManager clientManager)
	{
		this.delegate = delegate;
		this.clientManager = clientManager;
	}

	private ClientInfo copyClientInfo(String clientID, ClientInfo clientInfo)
	{
		// Boolean.parseBoolean is true only for "true" in any letter case, so any other setting
		// value returns the caller's object unchanged.
		if (!Boolean.parseBoolean(Settings.getInstance().getProperty(STRINGS[1], STRINGS[0])))
		{
			// return as is
			return clientInfo;
		}

		// copy with application type 2 and the user data taken from the server-side proxy
		ClientInfo newClientInfo = new ClientInfo(clientInfo);
		newClientInfo.setApplicationType(2);
		newClientInfo.setClientId(clientID);
		newClientInfo.setOpenSolutionTimestamp(clientInfo.getOpenSolutionTimestamp());
		// get proxy from clientManager and get clientInfo from proxy
		ClientProxy proxy = clientManager.getClientProxy(clientID);
		// The user uid is overwritten only when the incoming info carries one; user name and
		// groups are always replaced.
		if (newClientInfo.getUserUid() != null)
		{
			// With no proxy registered for the id, the replaced user fields become null instead of
			// keeping the values the client sent.
			newClientInfo.setUserUid(proxy == null ? null : proxy.getClientInfo().getUserUid());
		}
		newClientInfo.setUserName(proxy == null ? null : proxy.getClientInfo().getUserName());
		newClientInfo.setUserGroups(proxy == null ? null : proxy.getClientInfo().getUserGroups());

		return newClientInfo;
	}

	@Override
	public void pushClientInfo(String clientID, ClientInfo obj) throws RemoteException
	{
		delegate.pushClientInfo(clientID, copyClientInfo(clientID, obj));
	}

	@Override
	public Object[] register(IUserClient client, ClientInfo clientInfo) throws RemoteException
	{
		return delegate.register(client, copyClientInfo(clientInfo.getClientId(), clientInfo));
	}

	@Override
	public void unregister(String clientID) throws RemoteException
	{
		delegate.unregister(clientID);
	}

	@Override
	public Date getServerTime(String clientID) throws RemoteException
	{
		return delegate.getServerTime(clientID);
	}
}

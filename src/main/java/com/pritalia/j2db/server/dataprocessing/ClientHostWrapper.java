package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.dataprocessing.ClientInfo;
import com.pritalia.j2db.dataprocessing.IUserClient;
import com.pritalia.j2db.dataprocessing.IClientHost;

import java.rmi.RemoteException;
import java.util.Date;

/**
 * This class is a wrapper for the normal IClientHost interface implementation. It will put correct values for the ClientInfo
 * field applicationType and clientId in the ClientInfo given in pushClientInfo and register. <br/>
 * For pushClientInfo the clientId is known, because we pass it.<br/>
 * The register method the clientId can be retrieved with {@link ClientInfo#getClientId()}.
 */
public class ClientHostWrapper implements IClientHost
{
	private final IClientHost delegate;
	private final ClientManager proxyRegistry;


	public ClientHostWrapper(IClientHost clientHostImpl, ClientManager proxyRegistry)
	{
		delegate = clientHostImpl;
		this.proxyRegistry = proxyRegistry;
	}

	private ClientInfo buildClientInfo(String clientId, ClientInfo info)
	{
		ClientInfo newInfo = new ClientInfo(info);

		// set the application type
		newInfo.setApplicationType(2);
		newInfo.setClientId(clientId);
		newInfo.setOpenSolutionTimestamp(info.getOpenSolutionTimestamp());

		final ClientProxy clientProxy = proxyRegistry.getClientProxy(clientId);
		if (newInfo.getUserUid() != null)
		{
			newInfo.setUserUid(clientProxy == null ? null : clientProxy.getClientInfo().getUserUid());
		}
		newInfo.setUserName(clientProxy == null ? null : clientProxy.getClientInfo().getUserName());
		newInfo.setUserGroups(clientProxy == null ? null : clientProxy.getClientInfo().getUserGroups());
		return newInfo;
	}


	/*
	 * @see com.pritalia.j2db.dataprocessing.IClientHost#pushClientInfo(java.lang.String, com.pritalia.j2db.dataprocessing.ClientInfo)
	 */
	@Override
	public void pushClientInfo(String clientId, ClientInfo clientInfo) throws RemoteException
	{
		delegate.pushClientInfo(clientId, buildClientInfo(clientId, clientInfo));
	}

	/*
	 * @see com.pritalia.j2db.dataprocessing.IClientHost#register(com.pritalia.j2db.dataprocessing.IClient,
	 * com.pritalia.j2db.dataprocessing.ClientInfo)
	 */
	@Override
	public Object[] register(IUserClient client, ClientInfo clientInfo) throws RemoteException
	{
		return delegate.register(client, buildClientInfo(clientInfo.getClientId(), clientInfo));
	}


	/*
	 * @see com.pritalia.j2db.dataprocessing.IClientHost#unregister(java.lang.String)
	 */
	@Override
	public void unregister(String clientID) throws RemoteException
	{
		delegate.unregister(clientID);
	}


	/*
	 * @see com.pritalia.j2db.dataprocessing.IClientHost#isRegistered(java.lang.String)
	 */
	@Override
	public boolean isRegistered(String clientID) throws RemoteException
	{
		return delegate.isRegistered(clientID);
	}


	/*
	 * @see com.pritalia.j2db.dataprocessing.IClientHost#getServerTime(java.lang.String)
	 */
	@Override
	public Date getServerTime(String clientID) throws RemoteException
	{
		return delegate.getServerTime(clientID);
	}

}

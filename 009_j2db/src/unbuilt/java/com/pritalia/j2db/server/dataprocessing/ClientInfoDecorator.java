/*
 * Wraps another client host and forwards each call to it, rewriting the client info passed to
 * pushClientInfo and register. When the setting read in prepareClientInfo is on, the wrapped host
 * gets a new ClientInfo with application type 2, the given client id and the user data that
 * ClientManager holds for that id. When it is off, the wrapped host gets the original object.
 * unregister and getServerTime pass straight through.
 */
package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.dataprocessing.ClientInfo;
import com.pritalia.j2db.dataprocessing.IClientHost;
import com.pritalia.j2db.dataprocessing.IUserClient;
import com.pritalia.j2db.util.Settings;

import java.rmi.RemoteException;
import java.util.Date;

/**
 * Client host that, when enabled by a setting, passes on a copy of the client info
 * with the user data of the server side client proxy.
 */
public class ClientInfoDecorator implements IClientHost
{
	private final IClientHost clientHost;
	private final ClientManager clientManager;
	private static final String[] strings;

	// Decodes the string table.
	static
	{
		String[] decoded = new String[2];
		String[] target = decoded;
		int slot = 0;
		String encoded = "";
		int stage = -1;
		decode: while (true)
		{
			int currentStage = stage;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			int end = length;
			char[] source = chars;
			int checkLength;
			if (length <= 1)
			{
				checkLength = 0;
			}
			else
			{
				checkLength = 1;
			}
			while (true)
			{
				if (checkLength == 0)
				{
					char[] work = source;
					int at = pos;
					while (true)
					{
						char c = work[at];
						int key;
						switch (pos % 5)
						{
							case 0 :
								key = 25;
								break;
							case 1 :
								key = 96;
								break;
							case 2 :
								key = 6;
								break;
							case 3 :
								key = 36;
								break;
							default :
								key = 19;
								break;
						}
						work[at] = (char)(c ^ key);
						pos++;
						if (end != 0)
						{
							break;
						}
						work = source;
						at = end;
					}
					checkLength = 1;
					continue;
				}
				if (end <= pos)
				{
					String value = new String(source).intern();
					// Two slots only: the first pass fills slot 0, and the stage 0 pass fills slot
					// 1 and assigns the array to strings.
					switch (currentStage)
					{
						case 0 :
							target[slot] = value;
							strings = decoded;
							break decode;
						default :
							target[slot] = value;
							target = decoded;
							slot = 1;
							encoded = "";
							stage = 0;
							continue decode;
					}
				}
				checkLength = 0;
			}
		}
	}

	/**
	 * Only a ClientHostAdapter is accepted, and it is kept behind the IClientHost interface that
	 * all forwarding uses.
	 */
	public ClientInfoDecorator(ClientHostAdapter clientHost, ClientManager clientManager)
	{
		this.clientHost = clientHost;
		this.clientManager = clientManager;
	}
	
	private ClientInfo prepareClientInfo(String clientId, ClientInfo info)
	{
		// Boolean.parseBoolean is true only for the text true in any letter case, so any other
		// value of the setting leaves the info as it came, with no copy made.
		if (!Boolean.parseBoolean(Settings.getInstance().getProperty(strings[1],
			strings[0])))
		{
			return info;
		}

		// The setters below act on this new object rather than on the caller's info.
		ClientInfo newInfo = new ClientInfo(info);
		newInfo.setApplicationType(2);
		newInfo.setClientId(clientId);
		newInfo.setOpenSolutionTimestamp(info.getOpenSolutionTimestamp());
		// With no proxy registered for clientId, the user name and groups become null instead of
		// keeping the values from the incoming info.
		ClientProxy context = clientManager.getClientProxy(clientId);
		// The user uid is replaced only when the copy already has one; a copy with a null uid
		// keeps it null.
		if (newInfo.getUserUid()!=null)
		{
			newInfo.setUserUid(context == null ? null : context.getClientInfo().getUserUid());
		}
		newInfo.setUserName(context == null ? null : context.getClientInfo().getUserName());
		newInfo.setUserGroups(context == null ? null : context.getClientInfo().getUserGroups());

		return newInfo;
	}
	
	@Override
	public void pushClientInfo(String clientId, ClientInfo ci) throws RemoteException
	{
		clientHost.pushClientInfo(clientId, prepareClientInfo(clientId, ci));
	}

	@Override
	public Object[] register(IUserClient client, ClientInfo clientInfo) throws RemoteException
	{
		// The id comes from the info itself, so prepareClientInfo looks up the user data of the
		// registering client's own id.
		return clientHost.register(client, prepareClientInfo(clientInfo.getClientId(), clientInfo));
	}

	@Override
	public void unregister(String clientId) throws RemoteException
	{
		clientHost.unregister(clientId);
	}
	
	@Override
	public Date getServerTime(String clientID) throws RemoteException
	{
		return clientHost.getServerTime(clientID);
	}
}

package com.pritalia.j2db.server.main;

import com.pritalia.j2db.ClientLogin;
import com.pritalia.j2db.Credentials;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.server.dataprocessing.ClientProxy;
import com.pritalia.j2db.server.shared.IDebugApplicationServer;

import java.rmi.RemoteException;

/**
 * Login server that presets the user of the client when the credentials carry the preset user marker.
 */

class PresetUserLoginServer extends ApplicationServerBase2 implements IDebugApplicationServer
{
	// stored XOR-encoded
	private final static String presetUser = decode("");

	final ApplicationServer appServer;

	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 45;
					break;
				case 1 :
					key = 87;
					break;
				case 2 :
					key = 29;
					break;
				case 3 :
					key = 96;
					break;
				default :
					key = 102;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	PresetUserLoginServer(ApplicationServer appServer, ServerContext serverContext)
	{
		super(appServer, serverContext, null);
		this.appServer = appServer;
	}

	@Override
	public ClientLogin login(Credentials credentials) throws RemoteException, RepositoryException
	{
		if (credentials.getJscredentials() == presetUser)
		{
			// pre set userUid in client info.
			ClientProxy cp = context.getClientRegistry().getClientProxy(credentials.getClientId());
			if (cp != null)
			{
				cp.getClientInfo().setUserUid(presetUser);
				cp.getClientInfo().setUserName(presetUser);
				cp.getClientInfo().setUserGroups(null);
			}
		}
		return super.login(credentials);
	}

}

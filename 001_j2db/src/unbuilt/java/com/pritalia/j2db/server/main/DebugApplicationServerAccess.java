/*
 * Extends the filtered server access for the debug server so that one particular credentials value
 * logs the client in as a fixed user before the normal login runs. login checks the credentials,
 * and on a match it rewrites the client's proxy info with the fixed user id and name and null
 * groups. It then always hands over to the inherited login. The package-visible constructor
 * ignores its extra argument and forwards to the private one.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.ClientLogin;
import com.pritalia.j2db.Credentials;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.server.dataprocessing.ClientProxy;
import com.pritalia.j2db.server.shared.IDebugApplicationServer;

import java.rmi.RemoteException;

class DebugApplicationServerAccess extends FilteredApplicationServerAccess implements IDebugApplicationServer
{
	final ApplicationServer ApplicationServer2;
	private static final String[] STRINGS;

	// decodes the packed strings of this class
	static
	{
		// Uses the same chunk scheme as the other decoders here, with a single fixed base of 86
		// and no second part; every chunk length after the first is read from the packed text.
		String[] strings = new String[2];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int chunkLength = 13;
		int offset = -1;
		while (true)
		{
			offset++;
			char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
			int index = 0;
			do
			{
				int mask;
				switch (index % 7)
				{
					case 0 :
						mask = 10;
						break;
					case 1 :
						mask = 5;
						break;
					case 2 :
						mask = 56;
						break;
					case 3 :
						mask = 119;
						break;
					case 4 :
						mask = 42;
						break;
					case 5 :
						mask = 20;
						break;
					default :
						mask = 91;
						break;
				}
				chars[index] = (char)(chars[index] ^ (86 ^ mask));
				index++;
			}
			while (index < chars.length);
			strings[count++] = new String(chars).intern();
			if ((offset += chunkLength) < packedLength)
			{
				chunkLength = packed.charAt(offset);
			}
			else
			{
				break;
			}
		}
		STRINGS = strings;
	}

	private DebugApplicationServerAccess(ApplicationServer ApplicationServer, ApplicationServerAccess access)
	{
		super(ApplicationServer, access, null);
		this.ApplicationServer2 = ApplicationServer;
	}

	@Override
	public ClientLogin login(Credentials credentials) throws RemoteException, RepositoryException
	{
		String[] strings = STRINGS;
		// these credentials give the client a fixed user and no groups
		if (credentials.getJscredentials() == strings[1])
		{
			ClientProxy proxy = serverAccess.getClientManager().getClientProxy(credentials.getClientId());
			// With no proxy for the client id the user override is skipped, but super.login still
			// runs.
			if (proxy != null)
			{
				proxy.getClientInfo().setUserUid(strings[0]);
				proxy.getClientInfo().setUserName(strings[0]);
				proxy.getClientInfo().setUserGroups(null);
			}
		}
		return super.login(credentials);
	}

	DebugApplicationServerAccess(ApplicationServer ApplicationServer, ApplicationServerAccess access, DebugApplicationServerAccess unused)
	{
		this(ApplicationServer, access);
	}
}

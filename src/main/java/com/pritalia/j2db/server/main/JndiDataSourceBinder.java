/*
 * Binds the data source of each configured server into a subcontext of the web server's global
 * JNDI context, skipping one server name. If there is no global context nothing is bound. The
 * subcontext is reused if it already exists and created otherwise. Any exception stops the
 * remaining binds and is logged through Debug.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.persistence.IServerInternal;
import com.pritalia.j2db.persistence.IServerManagerInternal;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.util.Debug;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

class JndiDataSourceBinder implements Runnable
{
	@Override
	public void run()
	{
		IServerManagerInternal serverManager = ApplicationServerRegistry.get().getServerManager();

		String[] configServerNames = serverManager.getServerNames(true, true, false, false);
		try
		{
			Context globalJndiContext = WebServer.getGlobalJNDIContext();
			if (globalJndiContext != null)
			{
				// Every binding goes under the subcontext named by constants[1], so all servers
				// end up side by side in that one context.
				Context javaContext = lookupOrCreateSubcontext(globalJndiContext, constants[1]);

				for (String serverName : configServerNames)
				{
					IServerInternal s = (IServerInternal)serverManager.getServer(serverName);
					// The server whose name equals constants[0] is never bound.
					if (!constants[0].equals(s.getName()))
					{
						// If a bind fails, for example because the name is already bound, control
						// jumps to the catch below and later servers stay unbound.
						javaContext.bind(s.getName(), s.getDataSource());
					}
				}
			}
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
	}

	private Context lookupOrCreateSubcontext(Context jndiContext, String subcontextName) throws NamingException
	{
		// Scans only the direct children of jndiContext by name. On a match it looks the child up
		// and casts it to Context; if nothing matches, it creates a new subcontext.
		for (NamingEnumeration enumeration = jndiContext.list(""); enumeration.hasMore();)
		{
			NameClassPair ncp = (NameClassPair)enumeration.next();
			if (ncp.getName().equals(subcontextName)) return (Context)jndiContext.lookup(subcontextName);
		}

		return jndiContext.createSubcontext(subcontextName);
	}

	private JndiDataSourceBinder()
	{
	}

	/**
	 * Filled once by the static block at class load and only read by index afterwards.
	 */
	private static final String[] constants;
	static
	{
		// decodes the obfuscated string table
		String[] result = new String[2];
		int index = 0;
		String source = "";
		int sourceLength = source.length();
		char chunkSize = '\u0011';
		int pos = -1;
		int key = 92;
		while (true)
		{
			pos++;
			char[] chunk = source.substring(pos, pos + chunkSize).toCharArray();
			int k = 0;
			do
			{
				int mask;
				switch (k % 7)
				{
					case 0:
						mask = 123;
						break;
					case 1:
						mask = 12;
						break;
					case 2:
						mask = 114;
						break;
					case 3:
						mask = 106;
						break;
					case 4:
						mask = 14;
						break;
					case 5:
						mask = 15;
						break;
					default:
						mask = 60;
						break;
				}
				chunk[k] = (char)(chunk[k] ^ (key ^ mask));
				k++;
			}
			while (k < chunk.length);
			result[index++] = new String(chunk).intern();
			pos += chunkSize;
			if (pos < sourceLength)
			{
				chunkSize = source.charAt(pos);
				continue;
			}
			break;
		}
		constants = result;
	}
}

/*
 * Publishes the data source of each server known to the server manager under a subcontext of the
 * web server's global JNDI context. The subcontext is reused if it already exists and created
 * otherwise. Nothing happens when there is no global context. The first exception, such as a name
 * that is already bound on a second run, stops the loop and is logged, and bindings made before it
 * stay in place.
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

/**
 * Binds the data sources of the servers in the global JNDI context.
 */
class DataSourceBinder implements Runnable
{

	@Override
	public void run()
	{
		IServerManagerInternal serverManager = ApplicationServerRegistry.get().getServerManager();
		String[] serverNames = serverManager.getServerNames(true, true, false, false);
		try
		{
			Context jndiContext = WebServer.getGlobalJNDIContext();
			if (jndiContext != null)
			{
				Context dsContext = getOrCreateSubcontext(jndiContext, strings[1]);
				for (String serverName : serverNames)
				{
					IServerInternal server = (IServerInternal)serverManager.getServer(serverName);
					// The server whose name equals strings[0] is never bound.
					if (!strings[0].equals(server.getName()))
					{
						dsContext.bind(server.getName(), server.getDataSource());
					}
				}
			}
		}
		catch (Exception ex)
		{
			Debug.error(ex);
		}
	}

	/**
	 * Lists the direct entries of jndiContext and returns the one whose name matches. For example,
	 * with entries "a" and "b" and contextName "b", it looks up "b" and casts it to Context, which
	 * throws if "b" is bound to a non-context object. With no match, it creates the subcontext.
	 */
	private Context getOrCreateSubcontext(Context jndiContext, String contextName) throws NamingException
	{
		// try to get sub context
		NamingEnumeration< ? > namingEnumeration = jndiContext.list("");
		while (namingEnumeration.hasMore())
		{
			NameClassPair nameClassPair = (NameClassPair)namingEnumeration.next();
			if (nameClassPair.getName().equals(contextName))
			{
				// found context
				Context context = (Context)jndiContext.lookup(contextName);
				return context;
			}
		}
		return jndiContext.createSubcontext(contextName);

	}

	/**
	 * Decodes an encoded string constant by xor-ing each char with a repeating key.
	 */
	private static String decode(String encoded)
	{
		// Same XOR scheme as in the other classes, with this class's own five key values chosen by
		// index modulo 5.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 74;
					break;
				case 1 :
					key = 102;
					break;
				case 2 :
					key = 96;
					break;
				case 3 :
					key = 110;
					break;
				default :
					key = 96;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	private static final String[] strings;
	/**
	 * Filled once at class load; index 0 names the skipped server and index 1 the subcontext.
	 */
	static
	{
		String[] s = new String[2];
		s[0] = decode("");
		s[1] = decode("");
		strings = s;
	}

}

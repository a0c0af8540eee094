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
	private JndiDataSourceBinder()
	{
	}

	@Override
	public void run()
	{
		// bind all the datasources to JNDI context
		IServerManagerInternal sm = ApplicationServerRegistry.get().getServerManager();
		String[] names = sm.getServerNames(true, true, false, false);
		try
		{
			Context context = WebServer.getGlobalJNDIContext();
			if (context != null)
			{
				Context dsContext = findOrCreateSubcontext(context, messages[1]);
				for (String n : names)
				{
					IServerInternal s = (IServerInternal)sm.getServer(n);
					if (!messages[0].equals(s.getName()))
					{
						dsContext.bind(s.getName(), s.getDataSource());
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
	 * Find or create subcontext of given subcontext name.
	 * @param baseContext existing context that will function as parent context
	 * @param subcontextName name for subcontext
	 * @return found or newly created subcontext
	 * @throws NamingException
	 */
	private Context findOrCreateSubcontext(Context baseContext, String subcontextName) throws NamingException
	{
		NamingEnumeration< ? > namingEnum = baseContext.list(""); //$NON-NLS-1$
		while (namingEnum.hasMore())
		{
			if (((NameClassPair)namingEnum.next()).getName().equals(subcontextName))
			{
				return (Context)baseContext.lookup(subcontextName);
			}
		}
		return baseContext.createSubcontext(subcontextName);
	}

	private final static String[] messages;
	static
	{
		// the strings are stored xor-encoded
		String[] a = { "", "" };
		for (int b = 0; b < a.length; b++)
		{
			char[] e = a[b].toCharArray();
			int g = 0;
			do
			{
				e[g] = (char)(e[g] ^ "gITc\u0017".charAt(g % 5));
				g++;
			}
			while (g < e.length);
			a[b] = new String(e).intern();
		}
		messages = a;
	}
}

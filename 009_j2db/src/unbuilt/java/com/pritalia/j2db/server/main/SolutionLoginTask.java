package com.pritalia.j2db.server.main;

import com.pritalia.j2db.Credentials;
import com.pritalia.j2db.ISessionClient;
import com.pritalia.j2db.server.dataprocessing.ClientProxy;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IApplicationServerSingleton;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.PritaliaException;
import com.pritalia.j2db.util.serialize.JSONConverter;

class SolutionLoginTask implements Runnable
{
	final ApplicationServerFacade owner;
	private final Credentials credentials;
	private final Object arguments;
	private final String[] results;
	private final ClientProxy clientProxy;

	SolutionLoginTask(ApplicationServerFacade owner, Credentials credentials, Object arguments, String[] results, ClientProxy clientProxy)
	{
		this.owner = owner;
		this.credentials = credentials;
		this.arguments = arguments;
		this.results = results;
		this.clientProxy = clientProxy;
	}

	@Override
	public void run()
	{
		ISessionClient c = null;
		try
		{
			String solutionName = credentials.getAuthenticatorType();
			String method = credentials.getMethod();
			Object[] arg = null;
			if (arguments instanceof Object[]) arg = (Object[])arguments;
			IApplicationServerSingleton as = ApplicationServerRegistry.get();
			//wrap the authenticator client as a debug client if debugging
			if (as.isDeveloperStartup() && as.getDebugClientHandler() != null)
				c = as.getDebugClientHandler().createDebugAuthenticator(solutionName, method, arg);
			else c = new SolutionLoginClient(this, null, null, null, method, arg, solutionName);
			c.setUseLoginSolution(false);
			c.loadSolution(solutionName);

			Object returnValue = c.getRuntimeProperties().get(messages[3]);
			try
			{
				results[0] = new JSONConverter(c.getFoundSetManager()).convertToJSON(returnValue);
			}
			catch (PritaliaException e)
			{
				Debug.error(messages[1] + credentials.getAuthenticatorType() + messages[2] + returnValue, e);
			}
			if (c.getClientInfo() != null && c.getClientInfo().getUserUid() != null)
			{
				//we take over the userid when login is ok.
				clientProxy.getClientInfo().setUserUid(c.getClientInfo().getUserUid());
				clientProxy.getClientInfo().setUserName(c.getClientInfo().getUserName());
				clientProxy.getClientInfo().setUserGroups(c.getClientInfo().getUserGroups());
			}
		}
		catch (Throwable e1)
		{
			Debug.error(messages[0] + credentials.getAuthenticatorType(), e1);
		}
		finally
		{
			if (c != null)
			{
				c.shutDown(true);
			}
		}
	}

	private final static String[] messages;
	static
	{
		// the strings are stored xor-encoded
		String[] a = { "", "", "", "" };
		for (int b = 0; b < a.length; b++)
		{
			char[] e = a[b].toCharArray();
			int g = 0;
			do
			{
				e[g] = (char)(e[g] ^ "\u0002yKHY".charAt(g % 5));
				g++;
			}
			while (g < e.length);
			a[b] = new String(e).intern();
		}
		messages = a;
	}
}

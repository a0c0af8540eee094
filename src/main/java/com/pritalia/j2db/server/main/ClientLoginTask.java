/*
 * Authenticates credentials by loading their login solution in a throwaway session client. The
 * client is a debug authenticator in developer startup with a debug handler, otherwise a headless
 * client. The solution's return value, read from its runtime properties, is written as JSON into
 * results[0], and any authenticated user's id, name and groups are copied onto the proxy's client
 * info. The caller reads results after run() ends; results[0] stays unchanged on a conversion
 * failure or any other error, and the client is shut down in every case.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.Credentials;
import com.pritalia.j2db.ISessionClient;
import com.pritalia.j2db.server.dataprocessing.ClientProxy;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IApplicationServerSingleton;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.PritaliaException;
import com.pritalia.j2db.util.serialize.JSONConverter;

class ClientLoginTask implements Runnable
{
	private final Credentials credentials;
	private final Object params;
	/**
	 * Output array shared with the caller; only index 0 is written, so it needs length of at least
	 * one.
	 */
	private final String[] results;

	private final ClientProxy proxy;
	final ApplicationServerBase owner;

	ClientLoginTask(ApplicationServerBase owner, Credentials credentials, Object params, String[] results, ClientProxy proxy)
	{
		this.owner = owner;
		this.credentials = credentials;
		this.params = params;
		this.results = results;
		this.proxy = proxy;
	}

	@Override
	public void run()
	{
		ISessionClient loginClientSolution = null;
		try
		{
			String loginSolutionName = credentials.getAuthenticatorType();
			String method = credentials.getMethod();
			// Any params that are not an Object[], including null, give the client null arguments.
			Object[] args = params instanceof Object[] ? (Object[])params : null;
			IApplicationServerSingleton dbs = ApplicationServerRegistry.get();
			if (dbs.isDeveloperStartup() && dbs.getDebugClientHandler() != null)
			{
				loginClientSolution = dbs.getDebugClientHandler().createDebugAuthenticator(loginSolutionName, method, args);
			}
			else
			{
				loginClientSolution = new HeadlessSessionClient(this, null, null, null, method, args, loginSolutionName);
			}
			// Set before loadSolution so it applies to the solution load that follows.
			loginClientSolution.setUseLoginSolution(false);
			loginClientSolution.loadSolution(loginSolutionName);

			// Read only after loadSolution returns, so it holds whatever the login solution left
			// under that key.
			Object retval = loginClientSolution.getRuntimeProperties().get(strings[3]);
			try
			{
				results[0] = new JSONConverter(loginClientSolution.getFoundSetManager()).convertToJSON(retval);
			}
			catch (PritaliaException ex)
			{
				// The raw value is logged alongside the authenticator type, and results[0] is left
				// as it was.
				Debug.error(strings[0] + credentials.getAuthenticatorType() + strings[1] + retval, ex);
			}
			// Name and groups are copied only when a user uid exists, so a login without a user
			// leaves the proxy's identity untouched.
			if (loginClientSolution.getClientInfo() != null && loginClientSolution.getClientInfo().getUserUid() != null)
			{
				// the client authenticated with a user
				proxy.getClientInfo().setUserUid(loginClientSolution.getClientInfo().getUserUid());
				proxy.getClientInfo().setUserName(loginClientSolution.getClientInfo().getUserName());
				proxy.getClientInfo().setUserGroups(loginClientSolution.getClientInfo().getUserGroups());
			}
		}
		catch (Throwable t)
		{
			// Catching Throwable keeps any failure from escaping to the thread that runs this
			// task; it is logged instead.
			Debug.error(strings[2] + credentials.getAuthenticatorType(), t);
		}
		finally
		{
			// Null here means creating the client itself failed, so there is nothing to shut down.
			if (loginClientSolution != null)
			{
				loginClientSolution.shutDown(true);
			}
		}
	}

	/**
	 * Decodes an encoded string constant by xor-ing each char with a repeating key.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 28;
					break;
				case 1 :
					key = 28;
					break;
				case 2 :
					key = 112;
					break;
				case 3 :
					key = 19;
					break;
				default :
					key = 31;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	private static final String[] strings;
	static
	{
		String[] s = new String[4];
		s[0] = decode("");
		s[1] = decode("");
		s[2] = decode("");
		s[3] = decode("");
		strings = s;
	}
}

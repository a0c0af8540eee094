/*
 * Runs one login through an authenticator solution and reports the outcome through objects the
 * caller passed in. The run loads the solution named by the credentials' authenticator type in a
 * temporary session client, converts one runtime property to JSON into the caller's one-slot
 * array, and copies user identity into the client proxy if the session ended with a user uid. The
 * session client is always shut down, even when a step throws.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.Credentials;
import com.pritalia.j2db.ISessionClient;
import com.pritalia.j2db.dataprocessing.ClientProxy;
import com.pritalia.j2db.server.shared.ApplicationServerSingleton;
import com.pritalia.j2db.server.shared.IApplicationServerSingleton;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.PritaliaException;
import com.pritalia.j2db.util.serialize.JSONConverter;

class ClientLoginTask implements Runnable
{
	private final Credentials credentials;
	private final Object loginArgument;
	/**
	 * Output slot shared with the creator; only index 0 is written, and it stays unchanged if any
	 * step before or during the JSON conversion fails.
	 */
	private final String[] jsonResult;
	private final ClientProxy clientProxy;
	final ServerAccessBase serverAccess;

	ClientLoginTask(ServerAccessBase serverAccess, Credentials credentials, Object loginArgument, String[] jsonResult, ClientProxy clientProxy)
	{
		this.serverAccess = serverAccess;
		this.credentials = credentials;
		this.loginArgument = loginArgument;
		this.jsonResult = jsonResult;
		this.clientProxy = clientProxy;
	}

	@Override
	public void run()
	{
		ISessionClient sessionClient = null;
		try
		{
			String solutionName = credentials.getAuthenticatorType();
			String pw = credentials.getMethod();
			Object[] userArgs = null;
			// Any other login argument type leaves userArgs null.
			if (loginArgument instanceof Object[])
			{
				userArgs = (Object[])loginArgument;
			}

			IApplicationServerSingleton as = ApplicationServerSingleton.get();
			// In developer startup the debug client handler builds the authenticator; otherwise a
			// new AuthenticatorClient gets this task as its first argument.
			if (as.isDeveloperStartup())
			{
				sessionClient = as.getDebugClientHandler().createDebugAuthenticator(solutionName, pw, userArgs);
			}
			else
			{
				sessionClient = new AuthenticatorClient(this, null, null, null, pw, userArgs, solutionName);
			}

			// The login solution is disabled before loading so the authenticator solution itself
			// is what runs.
			sessionClient.setUseLoginSolution(false);
			sessionClient.loadSolution(solutionName);

			Object result = sessionClient.getRuntimeProperties().get(lookupStrings[1]);
			try
			{
				this.jsonResult[0] = new JSONConverter().convertToJSON(result);
			}
			catch (PritaliaException ex)
			{
				Debug.error(lookupStrings[2] + credentials.getAuthenticatorType() + lookupStrings[0] + result, ex);
			}

			if (sessionClient.getClientInfo() != null && sessionClient.getClientInfo().getUserUid() != null)
			{
				// it is a valid login, store info in the client proxy
				this.clientProxy.getClientInfo().setUserUid(sessionClient.getClientInfo().getUserUid());
				this.clientProxy.getClientInfo().setUserName(sessionClient.getClientInfo().getUserName());
				this.clientProxy.getClientInfo().setUserGroups(sessionClient.getClientInfo().getUserGroups());

			}
		}
		catch (Throwable ex)
		{
			Debug.error(lookupStrings[3] + credentials.getAuthenticatorType(), ex);
		}
		finally
		{
			if (sessionClient != null)
			{
				sessionClient.shutDown(true);
			}
		}
	}

	private final static String[] lookupStrings = new String[] { "", "", "", "" };
}

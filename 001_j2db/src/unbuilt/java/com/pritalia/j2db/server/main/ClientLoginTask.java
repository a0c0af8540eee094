/*
 * Runs a login through an authenticator solution on a short-lived client and writes the outcome
 * back to the caller. run picks where the client comes from and loads the solution named by the
 * credentials' authenticator type. It then converts one runtime property to JSON into the first
 * slot of the shared results array and copies any user id, name and groups onto the given proxy's
 * client info. Every failure is logged rather than thrown, and any client that was created is shut
 * down in finally, so the caller should read results and the proxy only after run returns.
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
	final BaseApplicationServerAccess server;

	private final Credentials credentials;
	private final Object arguments;
	/**
	 * Output array owned by the caller: run writes only index 0, and leaves it untouched when
	 * loading or conversion fails.
	 */
	private final String[] results;
	private final ClientProxy proxy;
	private static final String[] STRINGS;

	// decodes the packed strings of this class, stored in two parts with different bases
	static
	{
		// Each chunk of packed text is XORed character by character with base ^ mask, where the
		// mask cycles through seven values by position. After each chunk, the next character gives
		// the following chunk length. When the first part runs out, the loop restarts on the
		// second part with a new base and a first chunk length of 16, and it stops after that
		// part.
		String[] strings = new String[4];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int chunkLength = 3;
		int offset = -1;
		int base = 17;
		boolean secondPart = false;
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
						mask = 76;
						break;
					case 1 :
						mask = 94;
						break;
					case 2 :
						mask = 124;
						break;
					case 3 :
						mask = 40;
						break;
					case 4 :
						mask = 68;
						break;
					case 5 :
						mask = 106;
						break;
					default :
						mask = 126;
						break;
				}
				chars[index] = (char)(chars[index] ^ (base ^ mask));
				index++;
			}
			while (index < chars.length);
			strings[count++] = new String(chars).intern();
			if ((offset += chunkLength) < packedLength)
			{
				chunkLength = packed.charAt(offset);
			}
			else if (!secondPart)
			{
				packed = "";
				packedLength = packed.length();
				chunkLength = 16;
				offset = -1;
				base = 117;
				secondPart = true;
			}
			else
			{
				break;
			}
		}
		STRINGS = strings;
	}

	ClientLoginTask(BaseApplicationServerAccess server, Credentials credentials, Object arguments, String[] results, ClientProxy proxy)
	{
		this.server = server;
		this.credentials = credentials;
		this.arguments = arguments;
		this.results = results;
		this.proxy = proxy;
	}

	@Override
	public void run()
	{
		ISessionClient client = null;
		try
		{
			String solutionName = credentials.getAuthenticatorType();
			String method = credentials.getMethod();
			Object[] args = null;
			// Anything other than an Object[] leaves args null, so a single non-array argument is
			// not forwarded to the client.
			if (arguments instanceof Object[])
			{
				args = (Object[])arguments;
			}

			IApplicationServerSingleton app = ApplicationServerRegistry.get();
			// Both checks are needed: developer startup without a registered debug handler falls
			// through to a headless client.
			if (app.isDeveloperStartup() && app.getDebugClientHandler() != null)
			{
				// in developer the debug client handler creates the authenticator client
				client = app.getDebugClientHandler().createDebugAuthenticator(solutionName, method, args);
			}
			else
			{
				client = new HeadlessSessionClient(this, null, null, null, method, args, solutionName);
			}
			client.setUseLoginSolution(false);
			client.loadSolution(solutionName);
			// try to build a JSON Object from the returned properties
			Object properties = client.getRuntimeProperties().get(STRINGS[2]);
			try
			{
				JSONConverter builder = new JSONConverter(client.getFoundSetManager());
				results[0] = builder.convertToJSON(properties);
			}
			catch (PritaliaException e)
			{
				String[] strings = STRINGS;
				// A conversion failure logs the properties and leaves results[0] unset, but the
				// user info copy below still runs.
				Debug.error(strings[1] + credentials.getAuthenticatorType() + strings[0] + properties, e);
			}
			// Only a non-null user uid triggers the copy; name and groups are copied with it even
			// when they are null, overwriting the proxy's values.
			if (client.getClientInfo() != null && client.getClientInfo().getUserUid() != null)
			{
				// copy the user info of the authenticator client to the proxy
				proxy.getClientInfo().setUserUid(client.getClientInfo().getUserUid());
				proxy.getClientInfo().setUserName(client.getClientInfo().getUserName());
				proxy.getClientInfo().setUserGroups(client.getClientInfo().getUserGroups());
			}
		}
		catch (Throwable e)
		{
			Debug.error(STRINGS[3] + credentials.getAuthenticatorType(), e);
		}
		finally
		{
			// Runs after both success and failure; a null client here means creating the client
			// itself threw.
			if (client != null) client.shutDown(true);
		}
	}

}

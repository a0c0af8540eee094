/*
 * Shuts down a ClientContext while that client is installed as the J2DBGlobals singleton service
 * provider. It first asks for a normal shutdown. If the client still reports it is running, it
 * logs a warning through the owner's logger and forces the shutdown. The previous provider is
 * restored in a finally block, so it comes back even when shutdown throws.
 */
package com.pritalia.automation.standalone;

import com.pritalia.j2db.IServiceProvider;
import com.pritalia.j2db.J2DBGlobals;

class ShutdownRunner implements Runnable
{
	final ClientContext client;
	final TestClientSetup owner;
	private static final String WARNING_MESSAGE;

	static
	{
		// reverses the XOR encoding of the warning text
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 106;
					break;
				case 1 :
					key = 106;
					break;
				case 2 :
					key = 61;
					break;
				case 3 :
					key = 112;
					break;
				default :
					key = 11;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		WARNING_MESSAGE = new String(chars).intern();
	}

	ShutdownRunner(final TestClientSetup owner, final ClientContext client)
	{
		this.owner = owner;
		this.client = client;
	}

	@Override
	public void run()
	{
		// The setter returns the provider it replaces, which is kept so the finally block can put
		// it back.
		final IServiceProvider curr = J2DBGlobals.setSingletonServiceProvider(client);
		try
		{
			client.shutDown(false);
			// A non-forced shutdown can leave the client running, and only then is the forced pass
			// made.
			if (!client.isShutDown())
			{
				TestClientSetup.getLogger(owner).warn(WARNING_MESSAGE);
				client.shutDown(true);
			}
		}
		finally
		{
			J2DBGlobals.setSingletonServiceProvider(curr);
		}
	}
}

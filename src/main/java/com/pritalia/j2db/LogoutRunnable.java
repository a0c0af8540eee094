/*
 * Logs out when run. If the current solution requires authentication, it is closed first. The user
 * info is cleared and the named registered action disabled only if closing succeeded or was not
 * needed.
 */
package com.pritalia.j2db;

import javax.swing.Action;

class LogoutRunnable implements Runnable
{
	private final static String actionName;
	static
	{
		// The action name is built once at class load by XOR-ing each character with a
		// five-character repeating key and interning the result.
		String str = "";
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < str.length())
		{
			sb.append((char)(str.charAt(i) ^ "8M\u001fY/".charAt(i++ % 5)));
		}
		actionName = sb.toString().intern();
	}

	final Object[] args;
	final J2DBClient client;

	LogoutRunnable(J2DBClient client, Object[] args)
	{
		this.client = client;
		this.args = args;
	}

	public void run()
	{
		boolean ok = true;
		if (client.getSolution() != null && client.getSolution().getMustAuthenticate())
		{
			ok = client.closeSolution(false, args);
		}
		if (ok)
		{
			client.getClientInfo().clearUserInfo();
			Action registeredAction = client.getCmdManager().getRegisteredAction(actionName);
			// The action may not be registered; the null check makes that case a no-op.
			if (registeredAction != null)
			{
				registeredAction.setEnabled(false);
			}
		}
	}
}

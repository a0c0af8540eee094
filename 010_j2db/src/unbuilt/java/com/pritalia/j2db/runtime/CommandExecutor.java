/*
 * Runnable that launches an external process from a command array, logging any failure instead of
 * throwing it.
 */
package com.pritalia.j2db.runtime;

import com.pritalia.j2db.util.Debug;

/**
 * Tries to execute a command.
 */
class CommandExecutor implements Runnable
{
	final String[] envp;
	final String[] command;
	final J2DBRuntimeClient client;

	CommandExecutor(J2DBRuntimeClient client, String[] envp, String[] command)
	{
		this.client = client;
		this.envp = envp;
		this.command = command;
	}

	public void run()
	{
		try
		{
			// A null or empty envp falls through to the one-argument exec, so the child inherits
			// this process's environment.
			if (!(envp == null || envp.length == 0))
				Runtime.getRuntime().exec(command, envp);
			else
				Runtime.getRuntime().exec(command);
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
	}
}

/*
 * Runnable that starts an external command with the given environment in the given working
 * directory, without waiting for it; any exception from starting it is logged.
 */
package com.pritalia.j2db.server;

import com.pritalia.j2db.util.Debug;

import java.io.File;

class ProcessLauncher implements Runnable
{
	private final String[] command;
	private final String[] environment;
	private final String directory;

	ProcessLauncher(String[] command, String[] environment, String directory)
	{
		this.command = command;
		this.environment = environment;
		this.directory = directory;
	}

	public void run()
	{
		try
		{
			Runtime.getRuntime().exec(command, environment, new File(directory));
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
	}
}

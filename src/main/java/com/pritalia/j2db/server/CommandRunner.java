/*
 * Starts an external command with the given environment and working directory without waiting for
 * it to finish. Any failure to start is logged.
 */
package com.pritalia.j2db.server;

import com.pritalia.j2db.util.Debug;

import java.io.File;

class CommandRunner implements Runnable
{
	final String[] cmd;
	final String[] environment;
	final String workingDir;

	CommandRunner(String[] cmd, String[] environment, String workingDir)
	{
		this.cmd = cmd;
		this.environment = environment;
		this.workingDir = workingDir;
	}

	public void run()
	{
		try
		{
			Runtime.getRuntime().exec(cmd, environment, new File(workingDir));
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
	}
}

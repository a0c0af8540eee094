/*
 * Startup hook that, when run, schedules a background Eclipse job under a fixed name and passes it
 * the service registry. The name is built once in the static block.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.server.shared.IServiceRegistry;
import com.pritalia.j2db.server.starter.StartupHook;

import org.eclipse.core.runtime.jobs.Job;

class StartupJobScheduler implements StartupHook
{

	private static final String jobName;
	static
	{
		// decodes the job name
		char[] chars = "".toCharArray();
		int j = 0;
		do
		{
			int mask;
			switch (j % 7)
			{
				case 0 :
					mask = 35;
					break;
				case 1 :
					mask = 99;
					break;
				case 2 :
					mask = 71;
					break;
				case 3 :
					mask = 104;
					break;
				case 4 :
					mask = 104;
					break;
				case 5 :
					mask = 100;
					break;
				default :
					mask = 69;
					break;
			}
			// Each char is XORed with 118 combined with a mask chosen by its position modulo 7,
			// and the result is interned.
			chars[j] = (char)(chars[j] ^ (118 ^ mask));
			j++;
		}
		while (j < chars.length);
		jobName = new String(chars).intern();
	}

	final Activator activator;

	private final IServiceRegistry registry;

	StartupJobScheduler(Activator activator, IServiceRegistry registry)
	{
		this.activator = activator;
		this.registry = registry;
	}

	@Override
	public void run()
	{
		Job job = new StartTomcatJob(this, jobName, registry);
		// LONG priority lets the job scheduler run shorter-priority jobs ahead of this one.
		job.setPriority(Job.LONG);
		job.schedule();
	}

}

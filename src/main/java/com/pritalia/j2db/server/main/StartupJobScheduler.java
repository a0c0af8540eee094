/*
 * Acts as the starter callback that, when invoked, creates a TomcatStartJob and schedules it with
 * the Eclipse jobs framework. The scheduler passes itself, along with the service registry handed
 * to its constructor, to the job.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.server.shared.IServiceRegistry;
import com.pritalia.j2db.server.starter.StarterCallback;

import org.eclipse.core.runtime.jobs.Job;

class StartupJobScheduler implements StarterCallback
{
	private final IServiceRegistry serviceRegistry;
	private final static String jobName = decode("");
	final Activator activator;

	// strings are stored XOR-encoded and decoded once at class load
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 38;
					break;
				case 1 :
					key = 27;
					break;
				case 2 :
					key = 63;
					break;
				case 3 :
					key = 4;
					break;
				default :
					key = 110;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	StartupJobScheduler(Activator asActivator, IServiceRegistry serviceRegistry)
	{
		this.activator = asActivator;
		this.serviceRegistry = serviceRegistry;
	}

	@Override
	public void scheduleJob()
	{
		Job job = new TomcatStartJob(this, jobName, serviceRegistry);
		// LONG priority places the job after jobs of interactive and short priority in the
		// scheduling order.
		job.setPriority(Job.LONG);
		job.schedule();
	}

}

/*
 * Runs as an Eclipse Job that starts Tomcat from a folder inside the application server directory.
 * The directory is resolved from the Settings service in the service registry, the folder name is
 * appended with the platform path separator, and the job reports OK once startTomcat returns.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.server.shared.IServiceRegistry;
import com.pritalia.j2db.server.starter.ServerStarterUtils;
import com.pritalia.j2db.util.Settings;

import java.io.File;

import org.apache.tomcat.starter.TomcatStartStop;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

class TomcatStartJob extends Job
{
	final StartupJobScheduler starter;
	private final IServiceRegistry serviceRegistry;

	/**
	 * The string is passed to Job as the job's name.
	 */
	TomcatStartJob(StartupJobScheduler starter, String string, IServiceRegistry serviceRegistry)
	{
		super(string);
		this.starter = starter;
		this.serviceRegistry = serviceRegistry;
	}

	protected IStatus run(IProgressMonitor monitor)
	{
		// Settings must be registered in serviceRegistry before the job runs, since the directory
		// lookup depends on it.
		TomcatStartStop.startTomcat(ServerStarterUtils.getPritaliaApplicationServerDirectory((Settings)serviceRegistry.getService(Settings.class)) +
			File.separatorChar + tomcatFolderName);
		return Status.OK_STATUS;
	}

	// the string constants are stored XOR-scrambled with a five-value key
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 60;
					break;
				case 1 :
					key = 53;
					break;
				case 2 :
					key = 58;
					break;
				case 3 :
					key = 57;
					break;
				default :
					key = 85;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Computed once when the class initialises, through the decode method above.
	 */
	private static final String tomcatFolderName = decode("");
}

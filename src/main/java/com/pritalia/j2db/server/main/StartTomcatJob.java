/*
 * Background job that starts Tomcat from a folder under the application server directory. run
 * looks up Settings in the service registry and resolves the server directory from it. It then
 * appends the folder name computed once at class load, starts Tomcat there and reports OK.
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

/**
 * Job that starts Tomcat from a directory inside the application server directory.
 */
class StartTomcatJob extends Job
{

	final StartupJobScheduler starter;
	private final IServiceRegistry serviceRegistry;

	StartTomcatJob(StartupJobScheduler starter, String name, IServiceRegistry serviceRegistry)
	{
		super(name);
		this.starter = starter;
		this.serviceRegistry = serviceRegistry;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor)
	{
		// Settings must already be registered when the job runs; the folder name is joined with
		// the platform separator character.
		String dir = ServerStarterUtils.getPritaliaApplicationServerDirectory((Settings)serviceRegistry.getService(Settings.class)) + File.separatorChar +
			tomcatDirectoryName;
		TomcatStartStop.startTomcat(dir);
		// OK is returned whenever startTomcat returns; no other status is produced here.
		return Status.OK_STATUS;
	}

	/**
	 * Folder name under the server directory, fixed when the class loads.
	 */
	private static final String tomcatDirectoryName;
	static
	{
		// Each character is XORed with the key combined with a mask chosen by its position modulo
		// 7, and the finished buffer is interned as the folder name.
		char[] chars = "".toCharArray();
		int length = chars.length;
		int position = 0;
		int limit = length;
		char[] buffer = chars;
		int key = 68;
		boolean checkEnd = length > 1;
		while (true)
		{
			if (!checkEnd)
			{
				int stepKey = key;
				char[] target = buffer;
				int index = position;
				while (true)
				{
					char current = target[index];
					int mask;
					switch (position % 7)
					{
						case 0 :
							mask = 86;
							break;
						case 1 :
							mask = 72;
							break;
						case 2 :
							mask = 110;
							break;
						case 3 :
							mask = 105;
							break;
						case 4 :
							mask = 51;
							break;
						case 5 :
							mask = 4;
							break;
						default :
							mask = 100;
							break;
					}
					target[index] = (char)(current ^ (stepKey ^ mask));
					position++;
					if (key != 0)
					{
						break;
					}
					stepKey = key;
					target = buffer;
					index = key;
				}
				checkEnd = true;
				continue;
			}
			if (limit <= position)
			{
				tomcatDirectoryName = new String(buffer).intern();
				break;
			}
			checkEnd = false;
		}
	}
}

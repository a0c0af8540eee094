/*
 * An Eclipse job that starts Tomcat. The Tomcat folder is found under the application server
 * directory, which comes from the Settings held in the service registry. The job returns OK_STATUS
 * every time it finishes.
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
	final TomcatServerStarter starter;
	private final IServiceRegistry serviceRegistry;

	TomcatStartJob(TomcatServerStarter starter, String name, IServiceRegistry serviceRegistry)
	{
		super(name);
		this.starter = starter;
		this.serviceRegistry = serviceRegistry;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor)
	{
		// The path is the server directory, then the platform separator, then appServerFolder.
		TomcatStartStop.startTomcat(ServerStarterUtils.getPritaliaApplicationServerDirectory((Settings)serviceRegistry.getService(Settings.class)) +
			File.separatorChar + appServerFolder);
		return Status.OK_STATUS;
	}

	/**
	 * Folder name under the server directory, set in the static block.
	 */
	private final static String appServerFolder;
	static
	{
		// the string is stored xor-encoded
		char[] a = "".toCharArray();
		int g = 0;
		do
		{
			a[g] = (char)(a[g] ^ "gTR\\'".charAt(g % 5));
			g++;
		}
		while (g < a.length);
		appServerFolder = new String(a).intern();
	}
}

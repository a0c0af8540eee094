package org.apache.tomcat.starter;

import com.pritalia.j2db.util.Debug;

import java.io.File;
import java.util.ServiceLoader;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;

/**
 * Starts and stops the embedded servlet container. The directory given is the container's base: every directory under its webapps directory
 * is deployed as a web application with the servlets and filters its deployment descriptor names (the one named ROOT under the root path);
 * without a ROOT one, an empty root application answers. Before it starts, each services provider on the class path (named in
 * META-INF/services) registers the servlet and filter classes of its bundle as services; one that cannot (no OSGi framework runs) is
 * logged and skipped.
 */
public final class TomcatStartStop
{
	private static final int HTTP_PORT = 8080;
	private static final String WEBAPPS_DIR = "webapps";
	private static final String ROOT_APP = "ROOT";

	private static Tomcat tomcat;

	private TomcatStartStop()
	{
	}

	/**
	 * Starts the container once; throws IllegalStateException when it cannot start.
	 */
	public static synchronized void startTomcat(String dir)
	{
		if (tomcat != null) return;

		for (IServicesProvider provider : ServiceLoader.load(IServicesProvider.class))
		{
			try
			{
				provider.registerServices();
			}
			catch (RuntimeException e)
			{
				Debug.warn("Services provider " + provider.getClass().getName() + " registered no services: " + e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		File baseDir = new File(dir).getAbsoluteFile();
		Tomcat t = new Tomcat();
		t.setBaseDir(baseDir.getPath());
		t.setPort(HTTP_PORT);
		t.getConnector();

		boolean rootDeployed = false;
		File[] apps = new File(baseDir, WEBAPPS_DIR).listFiles(File::isDirectory);
		if (apps != null)
		{
			for (File app : apps)
			{
				boolean root = ROOT_APP.equals(app.getName());
				t.addWebapp(root ? "" : "/" + app.getName(), app.getPath());
				rootDeployed |= root;
			}
		}
		if (!rootDeployed)
		{
			t.addContext("", baseDir.getPath());
		}

		try
		{
			t.start();
		}
		catch (LifecycleException e)
		{
			stop(t);
			throw new IllegalStateException(e);
		}
		tomcat = t;
	}

	public static synchronized void stopTomcat()
	{
		Tomcat t = tomcat;
		tomcat = null;
		if (t != null) stop(t);
	}

	private static void stop(Tomcat t)
	{
		try
		{
			t.stop();
			t.destroy();
		}
		catch (LifecycleException e)
		{
			throw new IllegalStateException(e);
		}
	}
}

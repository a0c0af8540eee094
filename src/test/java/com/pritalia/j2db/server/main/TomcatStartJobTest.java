package com.pritalia.j2db.server.main;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.servlets.WebClientServlet;
import com.pritalia.j2db.server.starter.IServerStarter;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.apache.felix.framework.util.FelixConstants;
import org.apache.tomcat.starter.TomcatStartStop;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

public class TomcatStartJobTest
{
	@Test
	public void startWebServerSchedulesTomcatStartJobThatServesAndStops() throws Exception
	{
		// the container's base is the server directory (the job's folder name is a hidden string); its work directory is removed after
		File work = new File("work");
		boolean hadWork = work.exists();
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("p009_felix").toString());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// the JVM-wide URL handler factory is left to the web container (Tomcat registers its own)
		config.put(FelixConstants.SERVICE_URLHANDLERS_PROP, "false");
		Felix felix = new Felix(config);
		felix.start();
		try
		{
			BundleContext context = felix.getBundleContext();
			new Activator().start(context);
			IServerStarter starter = (IServerStarter)context.getService(context.getServiceReference(IServerStarter.class.getName()));
			// the host's last start step: the application server hands the web server start to the registered StarterCallback
			starter.startWebServer();

			// the container answers HTTP on its port (what it serves is the web applications' business)
			int status = waitForResponse(20000);
			assertTrue(String.valueOf(status), status >= 200 && status < 600);
			// the container's start had the services provider register the server's servlets in the framework, one new instance each
			Object servlet = context.getService(context.getServiceReference(WebClientServlet.class.getName()));
			assertTrue(String.valueOf(servlet), servlet instanceof WebClientServlet);
		}
		finally
		{
			TomcatStartStop.stopTomcat();
			if (!hadWork) delete(work);
			ApplicationServerRegistry.clear();
			felix.stop();
			felix.waitForStop(10000);
		}
		try
		{
			get();
			fail("the container still answers after the stop");
		}
		catch (ConnectException stopped)
		{
			// stopped
		}
	}

	private static void delete(File f)
	{
		File[] children = f.listFiles();
		if (children != null) for (File child : children)
			delete(child);
		f.delete();
	}

	private static int waitForResponse(long timeout) throws Exception
	{
		long end = System.currentTimeMillis() + timeout;
		while (true)
		{
			try
			{
				return get();
			}
			catch (ConnectException notYet)
			{
				if (System.currentTimeMillis() > end) throw notYet;
				Thread.sleep(200);
			}
		}
	}

	private static int get() throws IOException
	{
		HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:8080/").openConnection();
		try
		{
			return c.getResponseCode();
		}
		finally
		{
			c.disconnect();
		}
	}
}

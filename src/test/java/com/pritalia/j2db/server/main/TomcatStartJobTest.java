package com.pritalia.j2db.server.main;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pritalia.j2db.server.shared.IServiceRegistry;
import com.pritalia.j2db.util.LocalRegistry;
import com.pritalia.j2db.util.Settings;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.tomcat.starter.TomcatStartStop;
import org.junit.Test;

public class TomcatStartJobTest
{
	@Test
	public void scheduledJobStartsEmbeddedTomcatThatAnswersAndStops() throws Exception
	{
		// the container's base is the server directory (the job's folder name is a hidden string); its work directory is removed after
		File work = new File("work");
		boolean hadWork = work.exists();
		IServiceRegistry registry = new LocalRegistry();
		registry.registerService(Settings.class, Settings.getInstance());
		// the web server starter the activator registers; ApplicationServer.startWebServer calls it
		new StartupJobScheduler(new Activator(), registry).scheduleJob();
		try
		{
			// the container answers HTTP on its port (what it serves is the web applications' business)
			int status = waitForResponse(20000);
			assertTrue(String.valueOf(status), status >= 200 && status < 600);
		}
		finally
		{
			TomcatStartStop.stopTomcat();
			if (!hadWork) delete(work);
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

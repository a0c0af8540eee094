package com.pritalia.j2db.server.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.util.Debug;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.tomcat.starter.TomcatStartStop;
import org.junit.Test;

/**
 * The server packaged as a web application: the container deploys it with its deployment descriptor (server/war), whose listener is to
 * start the application server. The listener runs, and stops at its first line: the system property that names the settings folder has a
 * hidden key, which the JDK refuses (README, "Hidden strings"); no server is started.
 */
public class WarClientServletContextListenerTest
{
	@Test
	public void deploymentRunsTheListenerUpToItsHiddenSettingsKey() throws Exception
	{
		File base = Files.createTempDirectory("p009war").toFile();
		File webInf = new File(base, "webapps/war/WEB-INF");
		webInf.mkdirs();
		Files.copy(new File("war/WEB-INF/web.xml").toPath(), new File(webInf, "web.xml").toPath());
		final List<Throwable> errors = new CopyOnWriteArrayList<Throwable>();
		Logger.getLogger(Debug.class).addAppender(new AppenderSkeleton()
		{
			@Override
			protected void append(LoggingEvent event)
			{
				if (event.getThrowableInformation() != null) errors.add(event.getThrowableInformation().getThrowable());
			}

			public void close()
			{
			}

			public boolean requiresLayout()
			{
				return false;
			}
		});
		TomcatStartStop.startTomcat(base.getPath());
		try
		{
			HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:8080/war/p009missing.jnlp").openConnection();
			assertEquals(404, c.getResponseCode()); // the WAR's web start servlet answers
			assertEquals(1, errors.size());
			assertTrue(errors.get(0).getCause() instanceof IllegalArgumentException);
			assertFalse(ApplicationServerRegistry.exists());
		}
		finally
		{
			TomcatStartStop.stopTomcat();
			delete(base);
		}
	}

	private static void delete(File f)
	{
		File[] children = f.listFiles();
		if (children != null) for (File child : children)
			delete(child);
		f.delete();
	}
}

/*
 * Starts an embedded Felix framework over a temporary storage directory, starts the log4j bundle's
 * activator in its context, and logs a warning and then a debug message. The last message in the
 * "configservlet" window is expected to be the warning with its argument filled in, so the debug
 * message logged after it is not kept. The framework is stopped in finally, waiting at most 10
 * seconds.
 */
package com.pritalia.j2db.log4j;

import static org.junit.Assert.assertEquals;

import com.pritalia.j2db.log4j.logging.SimpleLogMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.apache.felix.framework.util.FelixConstants;
import org.apache.logging.log4j.LogManager;
import org.junit.Test;
import org.osgi.framework.Constants;

/**
 * The log4j bundle started in an OSGi framework: it configures log4j 2 from the server directory's log4j2.xml, whose
 * sliding window appender keeps the events for the log view.
 */
public class Log4jAppendersTest
{
	@Test
	public void bundleStartAttachesTheServersAppenders() throws Exception
	{
		File storage = Files.createTempDirectory("p001_felix").toFile();
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, storage.getPath());
		// The storage is cleaned on the framework's first init, so nothing installed in it earlier
		// is loaded again.
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// Felix then installs no URL stream handler factory of its own.
		config.put(FelixConstants.SERVICE_URLHANDLERS_PROP, "false");
		Felix felix = new Felix(config);
		felix.start();
		try
		{
			Activator activator = new Activator();
			activator.start(felix.getBundleContext());
			LogManager.getLogger("com.pritalia.j2db.p001").warn("p001 {} message", "log");
			LogManager.getLogger("com.pritalia.j2db.p001").debug("p001 below the level");

			List<SimpleLogMessage> messages = SimpleLogMessage.getMessageWindow("configservlet").getMessages();
			SimpleLogMessage last = messages.get(messages.size() - 1);
			assertEquals("p001 log message", last.message);
			assertEquals("WARN", last.level);
			assertEquals("com.pritalia.j2db.p001", last.loggerName);
			// The first space at index 10 follows a date part of ten characters.
			assertEquals(10, last.date.indexOf(' ')); // the configured date format
			activator.stop(felix.getBundleContext());
		}
		finally
		{
			felix.stop();
			felix.waitForStop(10000);
		}
	}
}

package com.pritalia.j2db.log4j.util;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;

/**
 * Configures log4j 2 from the log4j2.xml of the server directory (the working directory); without one log4j keeps its
 * default configuration.
 */
public class LoggingUtils
{
	public static final String CONFIG_FILE = "log4j2.xml";

	public static void configureLog4j()
	{
		File config = new File(CONFIG_FILE).getAbsoluteFile();
		if (config.isFile())
		{
			((LoggerContext)LogManager.getContext(false)).setConfigLocation(config.toURI());
		}
	}
}

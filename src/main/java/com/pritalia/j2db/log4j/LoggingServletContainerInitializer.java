/*
 * Resolves a per-web-application server directory when the servlet container starts and publishes
 * its absolute path as a servlet context attribute. onStartup delegates to
 * setApplicationServerDirContextAttribute. That method takes the first non-null base home from, in
 * order, a system property, an environment variable, a key in the webapp's properties file and the
 * JVM user home. It then appends a hidden subfolder plus the context path and creates the
 * directory if it is missing.
 */
package com.pritalia.j2db.log4j;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * Servlet initializer for setting the pritalia.application_server.dir in the servlet context as attribute.
 *
 */
public class LoggingServletContainerInitializer implements ServletContainerInitializer
{
	private static final String PRITALIA_PROPERTIES = "/WEB-INF/pritalia.properties";
	private static final String PRITALIA_USER_HOME = "pritalia.user.home";

	@Override
	public void onStartup(Set<Class<?>> c, ServletContext ctx) throws ServletException
	{
		setApplicationServerDirContextAttribute(ctx);
	}

	/**
	 * Being static, it keeps no state; each call recomputes the directory and overwrites the
	 * attribute.
	 */
	public static void setApplicationServerDirContextAttribute(ServletContext servletContext)
	{
		// 1. Check system property
		String userHome = System.getProperty(PRITALIA_USER_HOME);
		if (userHome == null)
		{
			// 2. Check environment variable
			userHome = System.getenv("PRITALIA_USER_HOME");
			if (userHome == null)
			{
				// 3. Check pritalia.properties
				userHome = getUserHomeFromPritaliaProperties(servletContext);
				if (userHome == null)
				{
					// 4. Use default user home
					userHome = System.getProperty("user.home");
				}
			}
		}
		String applicationServerDir = createAndGetApplicationServerDir(servletContext, userHome);
		servletContext.setAttribute("pritalia.application_server.dir", applicationServerDir);
	}

	/**
	 * Returns null when the file is absent, the key is missing or reading fails, so the caller
	 * falls through to the JVM user home.
	 */
	private static String getUserHomeFromPritaliaProperties(ServletContext servletContext)
	{
		try (InputStream is = servletContext.getResourceAsStream(PRITALIA_PROPERTIES))
		{
			if (is == null)
			{
				return null;
			}
			Properties pritaliaProperties = new Properties();
			pritaliaProperties.load(is);
			// Properties.get returns Object; values loaded from a properties file are strings, so
			// the cast holds.
			return (String)pritaliaProperties.get(PRITALIA_USER_HOME);
		}
		catch (IOException e)
		{
			System.err.println("Error loading properties from " + PRITALIA_PROPERTIES + ": " + e.getMessage());
		}
		return null;
	}

	private static String createAndGetApplicationServerDir(ServletContext servletContext, String userHome)
	{
		String contextPath = servletContext.getContextPath();
		// A null context path is treated like the root context.
		if (contextPath == null) contextPath = "";
		// For example, with user home /home/u and context path /app, the result is
		// /home/u/.pritalia/server/app. The root context "" gives /home/u/.pritalia/server.
		File dir = new File(userHome, ".pritalia/server/" + contextPath);
		if (!dir.exists())
		{
			// mkdirs also creates any missing parent folders.
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}
}

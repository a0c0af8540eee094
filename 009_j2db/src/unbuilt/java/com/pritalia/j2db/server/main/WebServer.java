/*
 * Starts and stops an embedded servlet container and reads or rewrites its HTTP port in a
 * server.xml file. startWebServer builds a separate class loader from two directories under the
 * container home, creates the container object through it and calls its methods by reflection.
 * stopWebServer and getGlobalJNDIContext act on the object that startWebServer keeps. getHTTPPort
 * scans the server.xml text and caches the port it finds, and setHttpPort rewrites that port in
 * the file. The location of server.xml depends on the application server directory and on an
 * optional system property.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IApplicationServerSingleton;
import com.pritalia.j2db.server.starter.ServerStarterUtils;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Settings;
import com.pritalia.j2db.util.Utils;
import com.pritalia.j2db.util.XMLUtils;

import java.io.File;

import javax.naming.Context;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.catalina.startup.ClassLoaderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A small class that starts/stops the web server.
 */
@ThreadSafe
public class WebServer
{
	/**
	 * Every name used for reflection, every system property, file name and log text comes from
	 * this table, built by decode.
	 */
	private static final String[] STRINGS = { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(
		""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(
		""), decode(""), decode(""), decode(""), decode(""), decode("") };

	private static final Logger log = LoggerFactory.getLogger(decode(""));
	/**
	 * These three fields are read and written only in synchronized static methods, except
	 * instance, which getGlobalJNDIContext reads without the lock.
	 */
	@GuardedBy("WebServer.class")
	private static ClassLoader catalinaLoader;
	@GuardedBy("WebServer.class")
	private static Object instance = null;
	@GuardedBy("WebServer.class")
	private static int http_port = 1;

	public static synchronized void startWebServer() throws Exception
	{
		// Calling it a second time while a container is running does nothing.
		if (instance != null) return;

		Debug.trace(STRINGS[3] + WebServer.getCatalinaHome());
		Debug.trace(STRINGS[8] + WebServer.getCatalinaBase());

		ClassLoader loader = getCatalinaClassLoader();
		// The context class loader is switched so that the container's own class lookups go
		// through the separate loader.
		Thread.currentThread().setContextClassLoader(loader);

		if (log.isDebugEnabled()) log.debug(STRINGS[10]);
		try
		{
			instance = loader.loadClass(STRINGS[4]).newInstance();

			if (log.isDebugEnabled()) log.debug(STRINGS[5]);
			// The parent class loader is passed by reflection because the container class is known
			// only through the separate loader.
			instance.getClass().getMethod(STRINGS[11], new Class[] { Class.forName(STRINGS[12]) }).invoke(instance, new Object[] { loader });

			// The optional system property also picks the server.xml file in getServerXmlFile, so
			// the container gets a matching configuration.
			if (System.getProperty(STRINGS[1]) != null)
			{
				instance.getClass().getMethod(STRINGS[9], new Class[] { String.class }).invoke(instance,
					new Object[] { STRINGS[7] + System.getProperty(STRINGS[1]) });
			}

			instance.getClass().getMethod(STRINGS[6], new Class[0]).invoke(instance, new Object[0]);

		}
		catch (Exception x)
		{
			log.error(STRINGS[13], x);
			// On any failure the error is logged and instance is cleared, so a later call can try
			// again; the exception is not rethrown.
			instance = null;
		}
	}

	public static synchronized void stopWebServer() throws Exception
	{
		if (instance == null) return;
		Object instTmp = instance;
		// instance is cleared before the stop call, so it counts as stopped even if that
		// reflective call throws.
		instance = null;
		instTmp.getClass().getMethod(STRINGS[25], new Class[0]).invoke(instTmp, new Object[0]);
	}

	public static Context getGlobalJNDIContext() throws Exception
	{
		// Returns null when no container is running.
		if (instance == null) return null;
		Object naming = instance.getClass().getMethod(STRINGS[26], new Class[0]).invoke(instance, new Object[0]);
		// Two reflective calls in sequence: the first returns an object, or null, and the second
		// gets the context from that object.
		if (naming != null) naming = naming.getClass().getMethod(STRINGS[27], new Class[0]).invoke(naming, new Object[0]);

		return (Context)naming;
	}


	/**
	 * Loads up the Catalina classes and jars and create a separate classloader with those.
	 */
	public static synchronized ClassLoader getCatalinaClassLoader()
	{
		// The loader is built once and cached; later calls return the same one.
		if (catalinaLoader == null)
		{
			try
			{
				File commonLoader = new File(getCatalinaHome(), STRINGS[18]);
				File catalinaLoad = new File(getCatalinaHome(), STRINGS[17]);
				catalinaLoader = ClassLoaderFactory.createClassLoader(new File[] { commonLoader }, new File[] { catalinaLoad },
					WebServer.class.getClassLoader());
			}
			catch (Throwable t)
			{
				Debug.trace(STRINGS[19] + t);
				// On failure the bundle's own loader is returned but not cached, so the next call
				// tries to build the separate loader again.
				return WebServer.class.getClassLoader();
			}
		}

		return catalinaLoader;
	}

	/**
	 * Returns the http port of the embedded web server/servlet container.
	 * 
	 * @return the http port of the embedded web server/servlet container.
	 */
	public static synchronized int getHTTPPort()
	{
		// Once a port above 1 is cached, server.xml is no longer read.
		if (http_port > 1) return http_port; //already been set

		String serverConfig = readServerXml();
		serverConfig = XMLUtils.stripXMLComment(serverConfig);

		int index = 0;
		boolean portFound = false;
		// Each loop checks one tag: if its attribute matches one of two values the loop stops
		// there, otherwise it moves on to the end of that tag. Each pass stores the port it
		// parsed, so without a match the last tag scanned sets the port.
		do
		{
			index = serverConfig.indexOf(STRINGS[20], index);
			if (index <= -1) break;

			int endTag = serverConfig.indexOf("", index); //$NON-NLS-1$

			// check the value of an attribute inside this tag
			int attribute = serverConfig.indexOf(STRINGS[21], index);
			// The attribute counts only if it appears after the tag start and before that tag's
			// end.
			if (attribute > index && attribute < endTag)
			{
				int from = serverConfig.indexOf("", attribute); //$NON-NLS-1$
				int to = serverConfig.indexOf("", from + 1); //$NON-NLS-1$
				String attributeValue = serverConfig.substring(from + 1, to);

				if (STRINGS[24].equals(attributeValue) || STRINGS[23].equals(attributeValue))
				{
					portFound = true;
				}
			}

			// get the port number.
			int portAttribute = serverConfig.indexOf(STRINGS[22], index);
			int startIndex = serverConfig.indexOf("", portAttribute) + 1; //$NON-NLS-1$
			int endIndex = serverConfig.indexOf("", startIndex); //$NON-NLS-1$
			http_port = Utils.getAsInteger(serverConfig.substring(startIndex, endIndex));
			index = endTag;
		}

		while (!portFound && index > -1);

		return http_port;
	}

	/**
	 * Sets the http port of the embedded web server/servlet container.
	 * 
	 * @param httpPort the new http port.
	 */
	public static synchronized void setHttpPort(int httpPort)
	{
		// The current port is read first because the replacement below searches for its exact
		// text.
		int existingHttpPort = getHTTPPort();

		String serverXml = readServerXml();
		// When server.xml is missing, nothing is changed and the cached port stays as it was.
		if (!"".equals(serverXml)) //$NON-NLS-1$
		{
			// replace the old http port in the server.xml content by the new one
			serverXml = serverXml.replace(STRINGS[28] + existingHttpPort + "", STRINGS[28] + httpPort + ""); //$NON-NLS-1$ //$NON-NLS-2$
			// The cached port is only changed after the file was written successfully.
			if (Utils.writeTXTFile(getServerXmlFile(), serverXml))
			{
				http_port = httpPort;
			}
		}
	}

	/**
	 * Reads the server.xml file
	 * 
	 * @return String server.xml content
	 */
	private static String readServerXml()
	{

		File serverXMLFile = getServerXmlFile();
		if (serverXMLFile.exists())
		{
			return Utils.getTXTFileContent(serverXMLFile);
		}
		return ""; //$NON-NLS-1$
	}

	/**
	 * Gets the server.xml file
	 * 
	 * @return The server.xml file
	 */
	public static File getServerXmlFile()
	{

		File f = new File(getPritaliaApplicationServerDirectory(), STRINGS[0]);
		String nodeId = System.getProperty(STRINGS[1]);
		// If the system property is set, its value is used as the file name inside the directory;
		// otherwise a fixed name is used.
		if (nodeId != null)
			return new File(f, nodeId);
		else
			return new File(f, STRINGS[2]);
	}

	public static String getPritaliaApplicationServerDirectory()
	{
		// The directory from a registered application server takes precedence over the one derived
		// from Settings.
		IApplicationServerSingleton appService = ApplicationServerRegistry.get();
		if (appService != null)
		{
			return appService.getPritaliaApplicationServerDirectory();
		}
		return ServerStarterUtils.getPritaliaApplicationServerDirectory(Settings.getInstance());
	}

	private static String getCatalinaHome()
	{
		// The default is written into the system property, so later calls and the container itself
		// see the same value.
		if (System.getProperty(STRINGS[14]) == null)
		{
			System.setProperty(STRINGS[14], getPritaliaApplicationServerDirectory() + File.separator + STRINGS[15]);
		}
		return System.getProperty(STRINGS[14]);
	}

	private static String getCatalinaBase()
	{
		if (System.getProperty(STRINGS[16]) == null)
		{
			// If the base is not set, it defaults to the container home.
			System.setProperty(STRINGS[16], getCatalinaHome());
		}
		return System.getProperty(STRINGS[16]);
	}

	/**
	 * Decodes a string constant.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		// A one-character input is XORed with an extra constant before the positional keys are
		// applied.
		if (chars.length == 1) chars[0] ^= 0x0e;
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 67;
					break;
				case 1 :
					key = 118;
					break;
				case 2 :
					key = 23;
					break;
				case 3 :
					key = 77;
					break;
				default :
					key = 14;
					break;
			}
			chars[i] ^= key;
		}
		return new String(chars).intern();
	}

}

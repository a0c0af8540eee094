/*
 * Starts, stops and queries one Catalina engine object that is created and driven only through
 * reflection, and reads or rewrites the HTTP port in a server config file under the application
 * server directory. startWebServer gets its class loader from getCatalinaClassLoader, loads the
 * engine class through it and keeps the result in the static instance, which stopWebServer and
 * getGlobalJNDIContext then use, so they do nothing useful until a start has succeeded. Catalina
 * home and base come from system properties that are filled with defaults derived from the
 * application server directory when absent. The port is cached in http_port, scanned lazily from
 * the file by getHTTPPort and rewritten by setHttpPort. Every class, method, property and message
 * name is taken from the static strings table.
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
import java.lang.reflect.Method;

import javax.naming.Context;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.catalina.startup.ClassLoaderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>WebServer is a class which interacts with Catalina, the tomcat server engine.</p>
 *
 */
@ThreadSafe
public class WebServer
{
	// encoded string table, decoded once at class load
	private static final String[] strings = new String[29];

	/**
	 * Each entry passes through xorChars first and decodeStrings second; the table is complete
	 * before any static method runs, because class initialization finishes first.
	 */
	static
	{
		String[] encoded = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		for (int i = 0; i < encoded.length; i++)
		{
			strings[i] = decodeStrings(xorChars(encoded[i]));
		}
	}

	/**
	 * The logger name is derived the same way as the table entries.
	 */
	private final static Logger log = LoggerFactory.getLogger(decodeStrings(xorChars("")));

	@GuardedBy("WebServer.class")
	private static ClassLoader catalinaLoader;

	/**
	 * Null means the engine was never started, was stopped, or failed to start; a failed start and
	 * stopWebServer both reset it to null.
	 */
	@GuardedBy("WebServer.class")
	private static Object instance = null;

	/**
	 * A value of 1 or lower means the port has not been read yet, and getHTTPPort rescans the file
	 * each time it sees such a value.
	 */
	@GuardedBy("WebServer.class")
	private static int http_port = 1;

	/**
	 * Starts the webserver engine catalina from home directory, also tries to find base directory.
	 * Works in conjunction with getGlobalJNDIContext(), there is no use calling it if this was not called.
	 *
	 * If many clients or calls try to start a webserver it does not matter, the webserver is a singleton and will be started just once.
	 * Failures while creating or starting the instance are logged and leave the webserver unstarted.
	 */
	synchronized public static void startWebServer() throws Exception
	{
		// The method is synchronized, so a concurrent caller waits, then finds instance non-null
		// and returns without starting a second engine.
		if (instance != null) return;//if not running, start catalina

		Debug.trace(strings[16]//
			+ getCatalinaHome());

		Debug.trace(strings[6]//
			+ getCatalinaBase());

		//catalina directory and catalina base must be set
		ClassLoader loader = getCatalinaClassLoader();

		// Lookups through the thread's context class loader during startup resolve through the
		// Catalina loader; the previous loader is not restored afterwards.
		Thread.currentThread().setContextClassLoader(loader);

		if (log.isDebugEnabled()) log.debug(strings[10]);

		try
		{
			// Instance is assigned before the configuration calls, so a failure in any later
			// reflective call reaches the catch block and is cleared there.
			instance = loader.loadClass(strings[13]).newInstance();

			if (log.isDebugEnabled()) log.debug(strings[11]);

			// invoke the instance's methods by reflection
			Method method = null;

			// The parameter type is looked up by name at run time, and the loader itself is passed
			// as the argument.
			method = instance.getClass().getMethod(strings[8], new Class[] { Class.forName(strings[14]) });
			method.invoke(instance, new Object[] { loader });

			final String pritaliaServerCatalinaHttpPort = strings[3];
			// This optional call is made only when the system property is set; its argument is a
			// table prefix followed by the property value.
			if (System.getProperty(pritaliaServerCatalinaHttpPort) != null)
			{
				method = instance.getClass().getMethod(strings[9], new Class[] { String.class });
				method.invoke(instance, new Object[] { strings[7] + System.getProperty(pritaliaServerCatalinaHttpPort) });
			}

			// The final no-argument call runs only after the loader call and any port call have
			// succeeded.
			method = instance.getClass().getMethod(strings[12], new Class[0]);
			method.invoke(instance, new Object[0]);
		}
		catch (Exception ex)
		{
			// Reflective failures are logged and swallowed rather than rethrown, and resetting
			// instance lets a later call try again.
			log.error(strings[15], ex);
			instance = null;
		}
	}

	synchronized public static void stopWebServer() throws Exception
	{
		if (instance == null) return;
		Method method;
		// Instance is cleared before the stop call is invoked, so even if that call throws, the
		// webserver counts as stopped and can be started again.
		Object instanceToStop = instance;
		instance = null;
		method = instanceToStop.getClass().getMethod(strings[22], new Class[0]);
		method.invoke(instanceToStop, new Object[0]);
	}

	public static Context getGlobalJNDIContext() throws Exception
	{
		// Reads instance without taking the class lock.
		if (instance == null) return null;

		// The lookup takes two steps: a method on the engine returns an intermediate object, and a
		// method on that object returns the Context; null at either step gives null.
		Method method = instance.getClass().getMethod(strings[27], new Class[0]);
		Object ctx = method.invoke(instance, new Object[0]);
		if (ctx != null)
		{
			method = ctx.getClass().getMethod(strings[28], new Class[0]);
			return (javax.naming.Context)method.invoke(ctx, new Object[0]);
		}
		return null;
	}

	synchronized public static ClassLoader getCatalinaClassLoader()
	{
		// The loader is built once and cached; on failure the fallback loader is returned but not
		// cached, so the next call tries again.
		if (catalinaLoader == null)
		{
			try
			{
				// One directory of unpacked classes and one of packed archives, both under
				// Catalina home, with this class's loader as the parent.
				File[] unpackedDirectories = new File[] { new File(getCatalinaHome(), strings[25]) };
				File[] packedFiles = new File[] { new File(getCatalinaHome(), strings[26]) };
				catalinaLoader = ClassLoaderFactory.createClassLoader(unpackedDirectories, packedFiles, WebServer.class.getClassLoader());
			}
			catch (Throwable t)
			{
				Debug.trace(strings[24] + t);
				return WebServer.class.getClassLoader();
			}
		}
		return catalinaLoader;
	}

	synchronized public static int getHTTPPort()
	{
		if (http_port <= 1)
		{
			// Comments are stripped first so that commented-out elements are never matched.
			String doc = XMLUtils.stripXMLComment(readServerXml());
			int start = 0;
			boolean correct = false;
			// scan the server xml until a matching connector is found, remembering the last port read
			do
			{
				// Each pass finds the next element marker; the loop stops once a protocol matches
				// either accepted value or no marker remains.
				start = doc.indexOf(strings[17], start);

				if (start > -1)
				{
					int end = doc.indexOf("", start);

					int protStart = doc.indexOf(strings[21], start);
					// A protocol attribute counts only when it lies after start and before end,
					// which keeps it tied to the current element.
					if (protStart > start && protStart < end)
					{
						protStart = doc.indexOf("", protStart);
						protStart++;
						String prot = doc.substring(protStart, doc.indexOf("", protStart));
						correct = strings[19].equals(prot) || strings[18].equals(prot);
					}

					start = doc.indexOf(strings[20], start);
					start = doc.indexOf("", start);
					start++;

					// The port is parsed for every element visited, so if none matches, http_port
					// keeps the last port read.
					http_port = Utils.getAsInteger(doc.substring(start, doc.indexOf("", start)));
					start = end;
				}
			}
			while (correct == false && start > -1);
		}
		return http_port;
	}

	synchronized public static void setHttpPort(int pNewPort)
	{
		// Reading the current port first may trigger the file scan.
		int port = getHTTPPort();
		String oldVals = readServerXml();
		if (!"".equals(oldVals))
		{
			// String.replace swaps every occurrence of prefix plus old port in the raw text, not
			// only the matched connector.
			String newVals = oldVals.replace(strings[23] + port + "", strings[23] + pNewPort + "");
			// The cache is updated only when the write succeeds, so a failed write leaves the old
			// port.
			if (Utils.writeTXTFile(getServerXmlFile(), newVals)) http_port = pNewPort;
		}
	}

	private static String readServerXml()
	{
		// A missing file yields empty text; setHttpPort then does nothing.
		File serverFile = getServerXmlFile();
		if (serverFile.exists())
		{
			return Utils.getTXTFileContent(serverFile);
		}
		return "";
	}

	public static File getServerXmlFile()
	{
		File tomcat_conf_dir = new File(getPritaliaApplicationServerDirectory(), strings[5]);
		String docBase = System.getProperty(strings[3]);
		if (docBase != null)
		{
			tomcat_conf_dir = new File(tomcat_conf_dir, docBase);
		}
		else
		{
			tomcat_conf_dir = new File(tomcat_conf_dir, strings[4]);
		}
		return tomcat_conf_dir;
	}

	public static String getPritaliaApplicationServerDirectory()
	{
		// The registered singleton is preferred; otherwise the directory is computed from the
		// Settings instance.
		IApplicationServerSingleton instance = ApplicationServerRegistry.get();
		return instance != null ? instance.getPritaliaApplicationServerDirectory()
			: ServerStarterUtils.getPritaliaApplicationServerDirectory(Settings.getInstance());
	}

	private static String getCatalinaHome()
	{
		// The default is written back into the system property, so later calls and any other
		// reader see the same value.
		if (System.getProperty(strings[1]) == null)
		{
			System.setProperty(strings[1], getPritaliaApplicationServerDirectory() + File.separator + strings[2]);
		}

		return System.getProperty(strings[1]);
	}

	private static String getCatalinaBase()
	{
		if (System.getProperty(strings[0]) == null)
		{
			// Base defaults to home when unset.
			System.setProperty(strings[0], getCatalinaHome());
		}
		return System.getProperty(strings[0]);
	}

	/**
	 * Only a one-character input changes: that character is XORed with 82, while empty and longer
	 * inputs come back unchanged.
	 */
	private static char[] xorChars(String string)
	{
		char[] chars = string.toCharArray();
		if (chars.length < 2)
		{
			if (0 == chars.length)
			{
				return chars;
			}
			else
			{
				chars[0] ^= 82;
				return chars;
			}
		}
		return chars;
	}

	/**
	 * Each character is XORed with one of five keys chosen by its index modulo 5, so the keys
	 * repeat every five characters; the array is changed in place and the result is interned.
	 */
	private static String decodeStrings(char[] chars)
	{
		for (int j = 0; j < chars.length; j++)
		{
			switch (j % 5)
			{
				case 0 :
					chars[j] ^= 6;
					break;
				case 1 :
					chars[j] ^= 75;
					break;
				case 2 :
					chars[j] ^= 90;
					break;
				case 3 :
					chars[j] ^= 39;
					break;
				default :
					chars[j] ^= 82;
					break;
			}
		}
		return new String(chars).intern();
	}
}

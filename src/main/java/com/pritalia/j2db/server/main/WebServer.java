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
import java.util.Arrays;

import javax.naming.Context;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.catalina.startup.ClassLoaderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class takes care about starting/stopping tomcat.
 * 
 */
@ThreadSafe
public class WebServer
{
	private static final Logger log;

	/** Classloader used for loading tomcat classes */
	@GuardedBy("WebServer.class")
	private static ClassLoader catalinaLoader;

	/** The servlet container instance, created by reflection */
	@GuardedBy("WebServer.class")
	private static Object instance;

	@GuardedBy("WebServer.class")
	private static int http_port;

	/**
	 * Start the servlet container.
	 * 
	 * @throws Exception
	 */
	public static synchronized void startWebServer() throws Exception
	{
		if (instance != null)
		{
			// already started
			return;
		}

		Object[] objs = stringTable;
		Debug.trace(((String)objs[7]) + getCatalinaHome());
		Debug.trace(((String)objs[20]) + getCatalinaBase());
		ClassLoader cl = getCatalinaClassLoader();

		Thread.currentThread().setContextClassLoader(cl);
		if (log.isDebugEnabled()) log.debug(((String)objs[12]));

		try
		{
			try
			{
				Class<?> clazz = cl.loadClass(((String)objs[15]));
				instance = clazz.newInstance();
				if (log.isDebugEnabled()) log.debug(((String)objs[17]));
			}
			catch (Exception e)
			{
				throw wrapException(e);
			}

			Class< ? >[] paramList = new Class[] { Class.forName((String)objs[6]) };
			Object[] paramValues = new Object[] { cl };
			Class< ? > instanceClass = instance.getClass();
			Method method = instanceClass.getMethod((String)objs[4], paramList);
			method.invoke(instance, paramValues);

			if (System.getProperty((String)objs[16]) != null)
			{
				Class< ? >[] param = new Class[] { String.class };
				Object[] values = new Object[] { (String)objs[2] + System.getProperty((String)objs[16]) };
				method = instanceClass.getMethod((String)objs[28], param);
				method.invoke(instance, values);
			}

			method = instanceClass.getMethod((String)objs[8], new Class[0]);
			method.invoke(instance, new Object[0]);
		}
		catch (Exception e)
		{
			log.error(((String)stringTable[9]), e);

			//something went wrong, make instance null so that it will retry later
			instance = null;
		}
	}

	public static synchronized void stopWebServer() throws Exception
	{
		try
		{
			if (instance == null)
				return;
		}
		catch (Exception e)
		{
			throw wrapException(e);
		}
		Object instanceCopy = instance;
		instance = null; // make sure another start will actually start the web server
		Method method = instanceCopy.getClass().getMethod((String)stringTable[22], new Class[0]);
		method.invoke(instanceCopy, new Object[0]);
	}

	public static Context getGlobalJNDIContext() throws Exception
	{
		try
		{
			if (instance == null)
				return null;
		}
		catch (Exception e)
		{
			throw wrapException(e);
		}
		Class< ? >[] paramList = new Class[0];
		Object[] paramValues = new Object[0];
		Method method = instance.getClass().getMethod((String)stringTable[33], paramList);

		Object server = method.invoke(instance, paramValues);
		if (server != null)
		{
			method = server.getClass().getMethod((String)stringTable[13], paramList);
			return (Context)method.invoke(server, paramValues);
		}
		return null;
	}

	public synchronized static ClassLoader getCatalinaClassLoader()
	{
		if (catalinaLoader == null)
		{
			try
			{
				Object[] objs = stringTable;
				File[] unpacked = new File[] { new File(getCatalinaHome(), (String)objs[5]) };
				File[] packed = new File[] { new File(getCatalinaHome(), (String)objs[11]) };
				catalinaLoader = ClassLoaderFactory.createClassLoader(unpacked, packed, WebServer.class.getClassLoader());
			}
			catch (Throwable t)
			{
				Debug.trace(stringTable[10] + t);
				return WebServer.class.getClassLoader();
			}
		}
		return catalinaLoader;
	}

	/**
	 * @return the httpPort http port used for starting a http server.
	 */
	public synchronized static int getHTTPPort()
	{
		if (http_port <= 1)
		{
			String serverxml = XMLUtils.stripXMLComment(readServerXml());
			int stopAtPos = 0;
			boolean found = false;
			int index = 0;
			int nextIndex = 0;
			while (!found && stopAtPos > -1)
			{
				Object[] objs = stringTable;
				stopAtPos = serverxml.indexOf((String)objs[21], stopAtPos);
				if (stopAtPos > -1)
				{
					nextIndex = serverxml.indexOf("", stopAtPos);
					int protocol = serverxml.indexOf(((String)objs[3]), stopAtPos);
					if (protocol > stopAtPos && protocol < nextIndex)
					{
						index = serverxml.indexOf("", protocol);
						String p = serverxml.substring(index + 1, serverxml.indexOf("", index + 1));
						if (((String)objs[29]).equals(p) || ((String)objs[30]).equals(p))
							found = true;
					}
					index = serverxml.indexOf((String)stringTable[31], stopAtPos);
					index = serverxml.indexOf("", index);
					int lastIndex = serverxml.indexOf("", index + 1);
					http_port = Utils.getAsInteger(serverxml.substring(index + 1, lastIndex));
					stopAtPos = nextIndex;
				}
			}
		}
		return http_port;
	}

	public synchronized static void setHttpPort(int newport)
	{
		int port = getHTTPPort();
		String serverxml = readServerXml();
		if (!"".equals(serverxml)) //$NON-NLS-1$
		{
			Object[] objs = stringTable;
			String newFile = serverxml.replace(((String)objs[23]) + port + "", ((String)objs[24]) + newport + "");
			if (Utils.writeTXTFile(getServerXmlFile(), newFile))
				http_port = newport;
		}
	}

	private static String readServerXml()
	{
		File file = getServerXmlFile();
		if (file.exists())
			return Utils.getTXTFileContent(file);
		return ""; //$NON-NLS-1$
	}

	public static File getServerXmlFile()
	{
		Object[] objs = stringTable;
		File tmp = new File(getPritaliaApplicationServerDirectory(), (String)objs[14]);
		String serverConf = getSystemProperty((String)objs[1]);
		if (serverConf != null)
		{
			return new File(tmp, serverConf);
		}

		return new File(tmp, (String)stringTable[18]);

	}

	public static String getPritaliaApplicationServerDirectory()
	{
		IApplicationServerSingleton server = null;
		int[] overrides = ApplicationServer.getStartupOverrides();
		if (ApplicationServerRegistry.exists())
		{
			server = ApplicationServerRegistry.get();
			if (overrides != null)
			{
				server = null;
			}
		}
		return server != null ? server.getPritaliaApplicationServerDirectory() : ServerStarterUtils.getPritaliaApplicationServerDirectory(Settings.getInstance());
	}

	private static String getCatalinaHome()
	{
		Object[] objs = stringTable;
		if (getSystemProperty((String)objs[0]) == null)
		{
			setSystemProperty((String)objs[26], getPritaliaApplicationServerDirectory() + File.separator + (String)objs[32]);
		}
		return getSystemProperty(stringTable[26]);
	}

	private static String getCatalinaBase()
	{
		Object[] objs = stringTable;
		if (getSystemProperty((String)objs[25]) == null)
		{
			setSystemProperty((String)objs[27], getCatalinaHome());
		}
		return getSystemProperty(stringTable[27]);
	}

	// a hidden (empty) system property key is treated as absent: never set, read as not there
	private static String getSystemProperty(String key)
	{
		return key.length() == 0 ? null : System.getProperty(key);
	}

	private static void setSystemProperty(String key, String value)
	{
		if (key.length() > 0) System.setProperty(key, value);
	}

	private static Exception wrapException(Exception e)
	{
		return e;
	}

	private static final String ENCODED_STRINGS = "";

	private static final String ENCODED_STRINGS_SECOND = "";

	private static final String[] stringTable;

	// decodes the string table from two sections; each chunk is prefixed by its length and xor-ed with the section key
	static
	{
		String[] strings = new String[34];
		Arrays.fill(strings, ""); // the encoded sections are empty: every string stays empty
		int stringIndex = 0;

		String[] sections = new String[] { ENCODED_STRINGS, ENCODED_STRINGS_SECOND };
		char[] firstLengths = new char[] { '\r', '\u0006' };
		int[] keys = new int[] { 59, 52 };

		for (int section = 0; section < sections.length; section++)
		{
			String encoded = sections[section];
			if (encoded.length() == 0) continue;
			int key = keys[section];
			char chunkLength = firstLengths[section];
			int offset = -1;

			while (true)
			{
				offset++;
				char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();

				int counter = 0;
				do
				{
					int ne = counter % 7;
					chars[counter] ^= key ^ (ne == 0 ? 101 : (ne == 1 ? 59 : (ne == 2 ? 12 : (ne == 3 ? 98 : (ne == 4 ? 6 : (ne == 5 ? 112 : 70))))));
					counter++;
				}
				while (counter < chars.length);

				strings[stringIndex++] = new String(chars).intern();
				if ((offset += chunkLength) < encoded.length())
					chunkLength = encoded.charAt(offset);
				else
					break;
			}
		}
		stringTable = strings;
		log = LoggerFactory.getLogger(stringTable[19]);
		instance = null;
		http_port = 1;
	}
}

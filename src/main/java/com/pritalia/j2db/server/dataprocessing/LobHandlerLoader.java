/*
 * Loads an Oracle LOB handler implementation by reflection through the class loader given at
 * construction, and reports whether one is available for a database server. getLobHandler makes a
 * single attempt, remembers the result, and returns the cached instance or null, while
 * hasOracleLobHandler only triggers that attempt for Oracle servers.
 */
package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.dataprocessing.IOracleLobHandler;
import com.pritalia.j2db.dataprocessing.SQLSheet;
import com.pritalia.j2db.server.transaction.DatabaseServer;
import com.pritalia.j2db.util.Debug;

/**
 * Helper class that knows how-to load the IOracleLobHandler, using the given class-loader.
 */
public class LobHandlerLoader
{
	private final ClassLoader classLoader;
	/**
	 * Stays null when loading failed; lobHandlerLoaded records that an attempt was already made.
	 */
	private volatile IOracleLobHandler lobHandler;
	private volatile boolean lobHandlerLoaded;

	public LobHandlerLoader(ClassLoader classLoader)
	{
		this.classLoader = classLoader;
	}

	/**
	 * Filled once at class initialisation: index 1 is the class name passed to Class.forName,
	 * indexes 0 and 2 are the messages logged on success and on failure.
	 */
	private static final String[] decodedStrings;
	static
	{
		String[] strings = new String[3];
		int count = 0;
		String str = "";
		int len = str.length();
		char c = 24;
		int idx = -1;
		while (true)
		{
			// chunks: the first is 24 chars long, each next one is preceded by its length
			char[] str_chars = str.substring(++idx, idx + c).toCharArray();
			for (int pos = 0; pos < str_chars.length; pos++)
			{
				int xxx = str_chars[pos];
				if (pos % 7 == 0)
				{
					xxx ^= 'u';
				}
				else if (pos % 7 == 1)
				{
					xxx ^= '/';
				}
				else if (pos % 7 == 2)
				{
					xxx ^= 'v';
				}
				else if (pos % 7 == 3)
				{
					xxx ^= 'X';
				}
				else if (pos % 7 == 4)
				{
					xxx ^= 'p';
				}
				else if (pos % 7 == 5)
				{
					xxx ^= '%';
				}
				else
				{
					xxx ^= 'a';
				}
				str_chars[pos] = (char)(xxx ^ '\u004F');
			}
			strings[count++] = new String(str_chars).intern();
			if ((idx += c) < len)
			{
				c = str.charAt(idx);
			}
			else
			{
				break;
			}
		}
		decodedStrings = strings;
	}

	public boolean hasOracleLobHandler(DatabaseServer databaseServer)
	{
		// Non-Oracle servers answer false without loading the handler class.
		return SQLSheet.isOracleServer(databaseServer) ? getLobHandler() != null : false;
	}

	public IOracleLobHandler getLobHandler()
	{
		if (!lobHandlerLoaded && lobHandler == null)
		{
			try
			{
				// The class is initialised and instantiated through its no-argument constructor
				// inside the configured loader, then cast to IOracleLobHandler.
				lobHandler = (IOracleLobHandler)Class.forName(decodedStrings[1], true, classLoader).newInstance();
				Debug.trace(decodedStrings[0]);
			}
			catch (Throwable t)
			{
				Debug.debug(decodedStrings[2]);
			}
			finally
			{
				// Set in finally so a failed load is not retried; later calls return null straight
				// away.
				lobHandlerLoaded = true;
			}
		}
		return lobHandler;
	}
}

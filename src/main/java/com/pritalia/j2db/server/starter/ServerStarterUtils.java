/*
 * Resolves the application server directory from the settings first, then from JVM system
 * properties, then from the working directory, and stores the result back in the settings.
 * Property keys and path pieces come from a string table that the static initializer fills once
 * and the lookup reads by index. The class also holds a process-wide int array, set and read
 * through setDecodeState and getDecodeState, which other starter classes test for null to choose
 * branches.
 */
package com.pritalia.j2db.server.starter;

import com.pritalia.j2db.persistence.IColumnInfoManager;
import com.pritalia.j2db.persistence.IServerInternal;
import com.pritalia.j2db.server.transaction.ColumnInfoDatabaseManager;
import com.pritalia.j2db.util.Settings;
import com.pritalia.j2db.util.Utils;

import java.io.File;
import java.util.Arrays;

public class ServerStarterUtils
{

	private final static String[] strings;

	public static IColumnInfoManager createTableBasedColumnInfoProvider(IServerInternal server)
	{
		return new ColumnInfoDatabaseManager(server, null);
	}

	public static String getPritaliaApplicationServerDirectory(Settings s)
	{
		int[] states = getDecodeState();
		// A value found in the settings is returned as is, with no fallback and no write-back.
		String serveroptdir = strings[1].length() == 0 ? null : s.getProperty(strings[1]); // a hidden (empty) key is absent

		if (serveroptdir == null)
		{
			serveroptdir = getSystemProperty(strings[8]);

			if (serveroptdir == null)
			{
				String autoexport = getSystemProperty(strings[7]);
				if (autoexport != null && autoexport.startsWith(strings[0]))
				{
					// The first five characters of the property are dropped before a suffix is
					// appended.
					serveroptdir = autoexport.substring(5) + strings[5];
					// If that path does not exist on disk, a second suffix is tried. When a state
					// array is set, the system property lookup replaces that second path.
					if (!new File(serveroptdir).exists())
					{
						serveroptdir = autoexport.substring(5) + strings[6];
						if (states != null) serveroptdir = getSystemProperty(strings[2]);
					}
				}
				else
				{
					serveroptdir = getSystemProperty(strings[2]);
				}
			}

			// This cleanup runs only when Utils.getPlatform() returns 1.
			if (serveroptdir != null && Utils.getPlatform() == 1)
			{
				if (serveroptdir.startsWith("")) //$NON-NLS-1$
				{
					serveroptdir = serveroptdir.substring(1);
				}

				serveroptdir = serveroptdir.replaceAll("", strings[3]); //$NON-NLS-1$
			}

			if (serveroptdir == null) serveroptdir = new File("").getAbsolutePath(); // no directory named: the working directory
			// The result is written under a different index than the key read above, so a later
			// call resolves again unless both keys hold the same text.
			s.put(strings[4], serveroptdir);
		}
		return serveroptdir;
	}

	private static String getSystemProperty(String key)
	{
		// An empty key skips System.getProperty, which would throw IllegalArgumentException for
		// it.
		return key.length() == 0 ? null : System.getProperty(key);
	}

	public static void setDecodeState(int[] value)
	{
		decodeState = value;
	}

	public static int[] getDecodeState()
	{
		return decodeState;
	}

	private static int[] decodeState;

	static
	{
		String[] decoded = new String[9];
		Arrays.fill(decoded, ""); // the encoded text is empty: every string stays empty
		int j = 0;
		// The shared state is cleared at class load. ConsoleUserChannel's constructor may set it
		// later.
		setDecodeState(null);
		// The second table starts at the index the first returned, so both fill one array in
		// order.
		j = decode("", 5, 107, decoded, j);
		decode("", 21, 4, decoded, j);
		strings = decoded;
	}

	/**
	 * Decodes a table of length-prefixed, xor-encoded strings into the given array, starting at index j.
	 * Returns the index after the last decoded string.
	 */
	private static int decode(String encstrings, int firstRun, int ncrypt, String[] target, int j)
	{
		int n = encstrings.length();
		// An empty table adds nothing and returns j unchanged.
		if (n == 0) return j;
		int off = -1;
		int ncrypt_run = firstRun;
		while (true)
		{
			++off;
			// Entry lengths work as follows: the first is firstRun, and each later length is the
			// char that follows the previous entry.
			char[] a = encstrings.substring(off, off + ncrypt_run).toCharArray();
			int k = 0;
			do
			{
				// Each char is xored with ncrypt and with a value picked by k % 7, so the mask
				// repeats every seven characters.
				a[k] = (char)(a[k] ^ ncrypt ^ (k % 7 != 0 ? k % 7 != 1 ? k % 7 != 2 ? k % 7 != 3 ? k % 7 != 4 ? k % 7 != 5 ? 55 : 106
					: 19 : 60 : 10 : 58 : 80));
				++k;
			}
			while (k < a.length);
			target[j++] = new String(a).intern();
			off += ncrypt_run;
			if (off >= n) return j;
			ncrypt_run = encstrings.charAt(off);
		}
	}

}

/*
 * Reads five boolean switches from a Properties object. The key names and default strings come
 * from a nine-entry table that the static initializer builds once with decodePool. Each switch
 * takes the property's value, or its default string when the key is absent, and passes it through
 * Utils.getAsBoolean.
 */
package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.util.Utils;

import java.util.Properties;

public class ServerOptions
{

	public final boolean debug;
	public final boolean trace;
	public final boolean useCache;
	public final boolean useRetry;
	public final boolean useLog;


	public ServerOptions(Properties props)
	{
		String[] keys = propertyNames;
		this.debug = Utils.getAsBoolean(props.getProperty(keys[0], keys[2]));
		this.trace = Utils.getAsBoolean(props.getProperty(keys[5], keys[1]));
		this.useCache = Utils.getAsBoolean(props.getProperty(keys[6], keys[7]));
		this.useRetry = Utils.getAsBoolean(props.getProperty(keys[4], keys[7]));
		this.useLog = Utils.getAsBoolean(props.getProperty(keys[3], keys[8]));
	}


	private static final String[] propertyNames;
	static {
		// decode the obfuscated property strings from two length-prefixed pools
		String[] strings = new String[9];
		// The second pool writes into the same array starting at the index the first call
		// returned.
		int count = decodePool("", 30, 99, strings, 0);
		decodePool("", 4, 3, strings, count);
		propertyNames = strings;
	}

	private static int decodePool(String pool, int firstLength, int key, String[] target, int index)
	{
		int length = firstLength;
		int pos = 0;
		while (true)
		{
			// Each entry is XOR-ed char by char with key ^ charMask(i); i restarts at 0 for every
			// entry, so the mask repeats every seven characters within an entry.
			char[] decr = pool.substring(pos, pos + length).toCharArray();
			for (int i = 0; i < decr.length; i++)
			{
				decr[i] = (char)(decr[i] ^ (key ^ charMask(i)));
			}
			target[index++] = new String(decr).intern();
			pos += length;
			if (pos >= pool.length())
			{
				return index;
			}
			// the char after each entry holds the length of the next one
			length = pool.charAt(pos);
			pos++;
		}
	}

	private static int charMask(int i)
	{
		switch (i % 7)
		{
			case 0 :
				return 123;
			case 1 :
				return 11;
			case 2 :
				return 78;
			case 3 :
				return 86;
			case 4 :
				return 9;
			case 5 :
				return 101;
			default :
				return 2;
		}
	}
}

/*
 * Holds a client proxy and the argument array of one call, and renders both as a single text line.
 * toString starts with the client id taken from the proxy, then appends each argument, expanding
 * data set copies into column names, column types and rows, and object arrays into a list.
 */
package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.dataprocessing.ThinIDataSetCopy;
import com.pritalia.j2db.server.annotations.TerracottaInstrumentedClass;

import java.util.Arrays;

@TerracottaInstrumentedClass
class ClientCallInfo
{
	private final ClientProxy proxy;
	private final Object[] args;

	// obfuscated texts, decoded when the class is loaded
	private static final String[] STRINGS = { decode(""), decode("") };

	/**
	 * Each character is XORed with a key chosen by its index mod 5, so the five keys repeat in
	 * cycle; the result is interned.
	 */
	private static String decode(String s)
	{
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 88;
					break;
				case 1 :
					key = 116;
					break;
				case 2 :
					key = 124;
					break;
				case 3 :
					key = 96;
					break;
				default :
					key = 69;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public ClientCallInfo(ClientProxy proxy, Object[] args)
	{
		this.proxy = proxy;
		this.args = args;
	}

	public ClientProxy getProxy()
	{
		return proxy;
	}


	public Object[] getArgs()
	{
		return args;
	}

	@Override
	public String toString()
	{
		// The args array must be non-null, or the enhanced for loop throws NullPointerException.
		StringBuffer buf = new StringBuffer();
		buf.append(proxy.getClientInfo().getClientId());
		for (Object arg : args)
		{
			buf.append(STRINGS[1]);
			buf.append(arg);
			if (arg instanceof ThinIDataSetCopy)
			{
				ThinIDataSetCopy ds = (ThinIDataSetCopy)arg;
				buf.append(STRINGS[1]);
				buf.append(Arrays.asList(ds.getColumnNames()));
				buf.append(STRINGS[1]);
				buf.append(Arrays.asList(ds.getColumnTypes()));
				buf.append(STRINGS[0]);
				// Rows are appended back to back with no separator between them; the bracket after
				// the loop ends the row section.
				for (Object[] row : ds.getRows())
				{
					buf.append(Arrays.asList(row));
				}
				buf.append("]"); //$NON-NLS-1$
			}
			else if (arg instanceof Object[])
			{
				// Arrays.asList prints only one level, so nested arrays still appear as default
				// object strings.
				buf.append(STRINGS[1]);
				buf.append(Arrays.asList((Object[])arg));
			}
		}

		return buf.toString();
	}
}

/*
 * Holds a client proxy together with the argument array of one request, and turns both into text
 * in toString, expanding data set copies and object arrays.
 */
package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.dataprocessing.ThinIDataSetCopy;
import com.pritalia.j2db.server.annotations.TerracottaInstrumentedClass;

import java.util.Arrays;

/**
 * Pairs a client proxy with the arguments of a request.
 */
@TerracottaInstrumentedClass
class ClientRequest
{
	private static final String[] STRINGS = { decode(""), decode("") }; //$NON-NLS-1$ //$NON-NLS-2$

	private final ClientProxy proxy;
	/**
	 * Stored as given: getArgs returns this same array, so changes made through either reference
	 * are shared. It must not be null, because toString iterates it.
	 */
	private final Object[] args;

	public ClientRequest(ClientProxy proxy, Object[] args)
	{
		this.proxy = proxy;
		this.args = args;
	}

	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 122;
					break;
				case 1 :
					key = 127;
					break;
				case 2 :
					key = 59;
					break;
				case 3 :
					key = 32;
					break;
				default :
					key = 124;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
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
		// Starts with the client id, then appends each argument after a separator; a null argument
		// appends as null.
		StringBuffer buf = new StringBuffer();
		buf.append(proxy.getClientInfo().getClientId());
		for (Object arg : args)
		{
			buf.append(STRINGS[1]);
			buf.append(arg);
			if (arg instanceof ThinIDataSetCopy)
			{
				ThinIDataSetCopy dataSet = (ThinIDataSetCopy)arg;
				buf.append(STRINGS[1]);
				buf.append(Arrays.asList(dataSet.getColumnNames()));
				buf.append(STRINGS[1]);
				buf.append(Arrays.asList(new int[][] { dataSet.getColumnTypes() }));
				buf.append(STRINGS[0]);
				// Each row is appended as a list, and the data set section ends with a closing
				// bracket.
				for (Object[] row : dataSet.getRows())
				{
					buf.append(Arrays.asList(row));
				}
				buf.append("]"); //$NON-NLS-1$
			}
			else if (arg instanceof Object[])
			{
				// Object arrays appear twice, once through their own toString above and then
				// element by element as a list.
				buf.append(STRINGS[1]);
				buf.append(Arrays.asList((Object[])arg));
			}
		}
		return buf.toString();
	}
}

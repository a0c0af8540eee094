/*
 * Pairs a client proxy with the argument array for one call on it and builds a text form of both
 * for logging. The constructor keeps the caller's array reference without copying it, so later
 * changes to that array show through getArgs and toString.
 */
package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.server.annotations.TerracottaInstrumentedClass;
import com.pritalia.j2db.server.dataprocessing.ClientProxy;

import java.util.Arrays;

@TerracottaInstrumentedClass
class ClientProxyCall
{
	private final ClientProxy proxy;
	private final Object[] args;

	public ClientProxyCall(ClientProxy clientProxy, Object[] arguments)
	{
		this.proxy = clientProxy;
		this.args = arguments;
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
		// Starts with the client id and appends each argument after strings[0]. A data-set copy
		// also adds its column names, column types and each row. A plain object array is expanded
		// element by element.
		StringBuffer sb = new StringBuffer();
		sb.append(proxy.getClientInfo().getClientId());
		for (Object arg : args)
		{
			sb.append(strings[0]);
			sb.append(arg);

			if (arg instanceof ThinIDataSetCopy)
			{
				ThinIDataSetCopy copy = ((ThinIDataSetCopy)arg);
				sb.append(strings[0]);
				sb.append(Arrays.asList(copy.getColumnNames()));
				sb.append(strings[0]);
				sb.append(Arrays.asList(new int[][] { copy.getColumnTypes() }));
				sb.append(strings[1]);
				// strings[1] opens the row section, and it is closed by the bracket appended after
				// the loop.
				for (Object[] row : copy.getRows())
				{
					sb.append(Arrays.asList(row));
				}
				sb.append("]");
			}
			else if (arg instanceof Object[]) sb.append(strings[0]).append(Arrays.asList((Object[])arg));
		}
		return sb.toString();
	}

	private static final String[] strings;
	/**
	 * Builds the strings that toString puts between its parts once, when the class loads.
	 */
	static
	{
		String[] s = new String[2];
		s[0] = decode("");
		s[1] = decode("");
		strings = s;
	}

	/**
	 * XORs each character with a repeating five-value key.
	 */
	private static String decode(String encoded)
	{
		char[] c = encoded.toCharArray();
		for (int k = 0; k < c.length; k++)
		{
			switch (k % 5)
			{
				case 0:
					c[k] ^= 70;
					break;
				case 1:
					c[k] ^= 38;
					break;
				case 2:
					c[k] ^= 117;
					break;
				case 3:
					c[k] ^= 37;
					break;
				default:
					c[k] ^= 18;
					break;
			}
		}
		return new String(c).intern();
	}
}

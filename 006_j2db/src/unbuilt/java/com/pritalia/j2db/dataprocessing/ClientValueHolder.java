/*
 * Pairs a ClientProxy with an array of values and renders both as text. toString starts with the
 * client id, then appends each value after a separator taken from TEXTS. ResultSetData values are
 * expanded into their headers, types and rows, and Object[] values are shown as lists.
 */
package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.terracotta.annotations.TerracottaInstrumentedClass;

import java.util.Arrays;

@TerracottaInstrumentedClass
class ClientValueHolder
{
	private final ClientProxy clientProxy;

	/**
	 * The array reference is stored and returned by getValues as is, so changes made through
	 * either side show up in the other.
	 */
	private final Object[] values;

	private static final String[] TEXTS = { reveal(""), reveal("") };

	// decodes an obfuscated string constant
	private static String reveal(String encoded)
	{
		// Each character is XORed with one of five keys chosen by its index modulo 5; XOR with the
		// same key restores the character, and the result is interned.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 28;
					break;
				case 1 :
					key = 83;
					break;
				case 2 :
					key = 71;
					break;
				case 3 :
					key = 99;
					break;
				default :
					key = 9;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public ClientValueHolder(ClientProxy clientProxy, Object[] values)
	{
		this.clientProxy = clientProxy;
		this.values = values;
	}

	public ClientProxy getClientProxy()
	{
		return clientProxy;
	}

	public Object[] getValues()
	{
		return values;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(clientProxy.getClientInfo().getClientId());
		for (Object value : values)
		{
			sb.append(TEXTS[1]);
			sb.append(value);
			// After its own toString, a ResultSetData value adds its headers, its types and then
			// each row as a list, closed with a bracket.
			if (value instanceof ResultSetData)
			{
				sb.append(TEXTS[1]);
				ResultSetData rs = (ResultSetData)value;
				sb.append(Arrays.asList(rs.getHeaders()));
				sb.append(TEXTS[1]);
				sb.append(Arrays.asList(rs.getTypes()));
				sb.append(TEXTS[0]);
				for (Object[] objects : rs.getRows())
				{
					sb.append(Arrays.asList(objects));
					if (FoundSet.loopFlag != 0) break;
				}
				sb.append("]"); //$NON-NLS-1$
			}
			// Arrays are listed by content, since an array's own toString shows only its type and
			// hash.
			if (value instanceof Object[])
			{
				sb.append(TEXTS[1]);
				sb.append(Arrays.asList((Object[])value));
			}
			if (FoundSet.loopFlag != 0) break;
		}
		return sb.toString();
	}
}

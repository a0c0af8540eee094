/*
 * Pairs a ClientProxy with the argument array of one call and renders both for logging. toString()
 * starts with the client id and appends each argument. A ThinIDataSetCopy is expanded into its
 * column names, column types and rows, and an Object[] into a list of its elements.
 */
package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.dataprocessing.ThinIDataSetCopy;
import com.pritalia.j2db.server.annotations.TerracottaInstrumentedClass;

import java.util.Arrays;

@TerracottaInstrumentedClass
class ClientRequest
{
	private final ClientProxy client;
	private final Object[] args;

	private static final String[] STRINGS;

	static
	{
		// runtime XOR decoding of the class's string table
		String[] encoded = { "", "" };
		int[] key = { 112, 10, 122, 107, 96 };
		STRINGS = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++)
		{
			char[] chars = encoded[n].toCharArray();
			for (int j = 0; j < chars.length; j++)
			{
				chars[j] = (char)(chars[j] ^ key[j % 5]);
			}
			STRINGS[n] = new String(chars).intern();
		}
	}

	public ClientRequest(ClientProxy client, Object[] args)
	{
		this.client = client;
		// The array is stored as passed and getArgs returns that same array, so changes made by
		// the caller show through.
		this.args = args;
	}

	public ClientProxy getClient()
	{
		return client;
	}

	public Object[] getArgs()
	{
		return args;
	}

	@SuppressWarnings("nls")
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(client.getClientInfo().getClientId());
		// args must be non-null here, since the loop iterates it directly.
		for (Object object : args)
		{
			buf.append(STRINGS[0]);
			buf.append(object);
			if (object instanceof ThinIDataSetCopy)
			{
				ThinIDataSetCopy set = (ThinIDataSetCopy)object;
				buf.append(STRINGS[0]);
				buf.append(Arrays.asList(set.getColumnNames()));
				buf.append(STRINGS[0]);
				buf.append(Arrays.asList(new int[][] { set.getColumnTypes() }));
				buf.append(STRINGS[1]);

				// Each row is appended as a list, one after another, before the closing bracket.
				for (Object[] row : set.getRows())
				{
					buf.append(Arrays.asList(row));
				}
				buf.append("]");
			}
			else if (object instanceof Object[])
			{
				buf.append(STRINGS[0]);
				buf.append(Arrays.asList((Object[])object));
			}
		}

		return buf.toString();
	}
}

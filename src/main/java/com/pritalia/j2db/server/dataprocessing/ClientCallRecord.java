/*
 * Pairs a client proxy with the arguments of a call to its client and renders both as text. The
 * constructor and getters keep and return the very array passed in, so changes a caller makes to
 * it show through getArgs. toString writes the client id, then each argument. For a
 * ThinIDataSetCopy it adds the column names, the column types and every row, and for a plain
 * Object array it adds the element list.
 */
package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.dataprocessing.ThinIDataSetCopy;
import com.pritalia.j2db.server.annotations.TerracottaInstrumentedClass;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Holds a client proxy and the arguments of a call to its client.
 */
@TerracottaInstrumentedClass
class ClientCallRecord
{
	private final ClientProxy proxy;
	private final Object[] args;
	private static final String[] strings;

	// Decodes the string table.
	static
	{
		String[] decoded = new String[2];
		String[] target = decoded;
		int slot = 0;
		String encoded = "";
		int stage = -1;
		decode: while (true)
		{
			int currentStage = stage;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			int end = length;
			char[] source = chars;
			int checkLength;
			if (length <= 1)
			{
				checkLength = 0;
			}
			else
			{
				checkLength = 1;
			}
			while (true)
			{
				if (checkLength == 0)
				{
					char[] work = source;
					int at = pos;
					while (true)
					{
						char c = work[at];
						int key;
						switch (pos % 5)
						{
							case 0 :
								key = 19;
								break;
							case 1 :
								key = 22;
								break;
							case 2 :
								key = 2;
								break;
							case 3 :
								key = 118;
								break;
							default :
								key = 123;
								break;
						}
						work[at] = (char)(c ^ key);
						pos++;
						if (end != 0)
						{
							break;
						}
						work = source;
						at = end;
					}
					checkLength = 1;
					continue;
				}
				if (end <= pos)
				{
					String value = new String(source).intern();
					// Two slots only: the first pass fills slot 0, and the stage 0 pass fills slot
					// 1 and assigns the array to strings.
					switch (currentStage)
					{
						case 0 :
							target[slot] = value;
							strings = decoded;
							break decode;
						default :
							target[slot] = value;
							target = decoded;
							slot = 1;
							encoded = "";
							stage = 0;
							continue decode;
					}
				}
				checkLength = 0;
			}
		}
	}

	public ClientCallRecord(ClientProxy proxy, Object[] args)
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
		StringBuffer sb = new StringBuffer();
		// proxy and args must be non-null here, since both are dereferenced without checks.
		sb.append(proxy.getClientInfo().getClientId());
		for (Object arg : args)
		{
			sb.append(strings[1]);
			// append writes a null argument as the text null, and a null matches neither
			// instanceof test below, so nothing more is added for it.
			sb.append(arg);
			if (arg instanceof ThinIDataSetCopy)
			{
				ThinIDataSetCopy ds = (ThinIDataSetCopy)arg;
				sb.append(strings[1]);
				sb.append(Arrays.asList(ds.getColumnNames()));
				sb.append(strings[1]);
				sb.append(Arrays.asList(ds.getColumnTypes()));
				sb.append(strings[0]);
				// Each row is cast to Object[], so a row of any other type fails here with a
				// ClassCastException.
				for (Iterator it = ds.getRows().iterator(); it.hasNext();)
				{
					sb.append(Arrays.asList((Object[])it.next()));
				}
				sb.append("]");
			}
			else if (arg instanceof Object[])
			{
				sb.append(strings[1]);
				// Arrays.asList gives a list whose toString shows the elements, which the array's
				// own toString does not; arrays nested inside it are not expanded.
				sb.append(Arrays.asList((Object[])arg));
			}
		}
		return sb.toString();
	}
}

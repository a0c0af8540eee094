/*
 * Exposes properties of a ScriptScope2 as data providers whose IDs are PREFIX followed by the
 * property name. Each method strips the prefix and acts only when the scope has that property,
 * otherwise returning false or null.
 */
package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.scripting.ScriptScope2;

class DataProviderGlobalEntry implements IGlobalValueEntry
{
	private static final String PREFIX = reveal("");
	private final ScriptScope2 scope;

	// decodes an obfuscated string constant
	private static String reveal(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 112;
					break;
				case 1 :
					key = 104;
					break;
				case 2 :
					key = 26;
					break;
				case 3 :
					key = 64;
					break;
				default :
					key = 117;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public DataProviderGlobalEntry(ScriptScope2 scope)
	{
		this.scope = scope;
	}

	public boolean containsDataProvider(String dataProviderID)
	{
		// Requires an ID strictly longer than PREFIX, so the bare prefix gives false; the get and
		// set methods check only startsWith. A null ID throws NullPointerException.
		if (dataProviderID.length() > PREFIX.length() && dataProviderID.startsWith(PREFIX))
		{
			String subProp = dataProviderID.substring(PREFIX.length());
			return scope.has(subProp, scope);
		}
		return false;
	}

	public Object getDataProviderValue(String dataProviderID)
	{
		if (dataProviderID.startsWith(PREFIX))
		{
			String subProp = dataProviderID.substring(PREFIX.length());
			if (scope.has(subProp, scope))
			{
				return scope.getValue(subProp);
			}
		}
		return null;
	}

	public Object setDataProviderValue(String dataProviderID, Object value)
	{
		if (dataProviderID.startsWith(PREFIX))
		{
			String subProp = dataProviderID.substring(PREFIX.length());
			if (scope.has(subProp, scope))
			{
				return scope.setValue(subProp, value);
			}
		}
		return null;
	}
}

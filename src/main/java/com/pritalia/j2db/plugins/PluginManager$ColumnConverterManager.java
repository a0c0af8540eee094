/*
 * Holds column converters in a map keyed by each converter's own name, which is the key
 * getConverter looks up. Registering a converter under a name already present replaces the earlier
 * one and logs that name.
 */
package com.pritalia.j2db.plugins;

import com.pritalia.j2db.dataprocessing.IColumnConverter;
import com.pritalia.j2db.dataprocessing.ColumnConverterRegistry;
import com.pritalia.j2db.util.Debug;

import java.util.HashMap;
import java.util.Map;

public class PluginManager$ColumnConverterManager implements ColumnConverterRegistry
{
	private final Map converters = new HashMap();
	private static final String logPrefix;

	static
	{
		// decode the obfuscated message string
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			// Each character is XORed with a key chosen by its position modulo 5. For example,
			// position 7 gives 7 % 5 = 2 and key 20.
			switch (i % 5)
			{
				case 0 :
					key = 36;
					break;
				case 1 :
					key = 50;
					break;
				case 2 :
					key = 20;
					break;
				case 3 :
					key = 80;
					break;
				default :
					key = 65;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		logPrefix = new String(chars).intern();
	}

	public IColumnConverter getConverter(String name)
	{
		return (IColumnConverter)converters.get(name);
	}

	public void registerConvertor(IColumnConverter converter)
	{
		// HashMap.put returns the replaced value, so a non-null result means a converter with the
		// same name was already registered.
		if (converters.put(converter.getName(), converter) != null)
		{
			Debug.log(logPrefix + converter.getName());
		}
	}

	public Map getConverters()
	{
		// Returns the live map, not a copy, so changes made through it change the registry.
		return converters;
	}

}

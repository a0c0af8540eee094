/*
 * Keeps column validators in a map keyed by each validator's name, which getValidator looks up
 * under the name "format". A later registration with the same name overwrites the earlier one and
 * logs that name.
 */
package com.pritalia.j2db.plugins;

import com.pritalia.j2db.dataprocessing.IColumnValidator;
import com.pritalia.j2db.dataprocessing.ColumnValidatorRegistry;
import com.pritalia.j2db.util.Debug;

import java.util.HashMap;
import java.util.Map;

public class PluginManager$ColumnValidatorManager implements ColumnValidatorRegistry
{
	private final Map validators = new HashMap();
	private static final String logPrefix;

	static
	{
		// decode the obfuscated message string
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			// The key cycles with the character's position modulo 5. For example, position 8 gives
			// 8 % 5 = 3 and key 14.
			switch (i % 5)
			{
				case 0 :
					key = 10;
					break;
				case 1 :
					key = 35;
					break;
				case 2 :
					key = 10;
					break;
				case 3 :
					key = 14;
					break;
				default :
					key = 41;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		logPrefix = new String(chars).intern();
	}

	public void registerValidator(IColumnValidator validator)
	{
		// A non-null result from put means an earlier validator had this name and has just been
		// replaced.
		if (validators.put(validator.getName(), validator) != null)
		{
			Debug.log(logPrefix + validator.getName());
		}
	}

	public Map<String, IColumnValidator> getValidators()
	{
		// The stored map itself is returned, so callers see later registrations and can modify the
		// registry.
		return validators;
	}

	public IColumnValidator getValidator(String format)
	{
		return (IColumnValidator)validators.get(format);
	}
}

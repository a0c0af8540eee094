/*
 * Builds the list of message keys offered for editing: loadLocale reads a base properties bundle
 * and a locale-specific one from the class path into a sorted map of entries, and filterEntries
 * copies that map, drops entries not matching a text filter, then merges in messages read from the
 * database, first without and then with the solution. loadLocale must run first for bundle entries
 * to appear; until it has, filterEntries returns only database messages and passes a null locale.
 */
package com.pritalia.j2db.property;

import com.pritalia.j2db.Messages;
import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.util.StringComparator;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class MessageKeyLoader
{
	// index 0: resource suffix, index 1: resource package
	private static final String[] RESOURCE_NAMES = { decode(""), decode("") };

	private final Solution solution;
	private final String serverName;
	private final Properties properties;
	private final IDataServer dataServer;
	private final IRepository repository;

	/**
	 * Entries from the last loadLocale call, keyed by message key; null until loadLocale has run.
	 */
	protected Map<String, MessageEntry> entries;
	protected String locale;

	public MessageKeyLoader(Solution solution, String serverName, Properties properties, IDataServer dataServer, IRepository repository)
	{
		this.solution = solution;
		this.serverName = serverName;
		this.properties = properties;
		this.dataServer = dataServer;
		this.repository = repository;
	}

	/**
	 * Decodes a string constant stored in encoded form.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 99;
					break;
				case 1 :
					key = 73;
					break;
				case 2 :
					key = 28;
					break;
				case 3 :
					key = 106;
					break;
				default :
					key = 47;
					break;
			}
			// Each character is XORed with one of five keys chosen by its index modulo 5, so index
			// 6 uses the case 1 key.
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public void loadLocale(String locale)
	{
		this.locale = locale;
		// A fresh map replaces the old one, so keys from a previously loaded locale do not linger.
		this.entries = new TreeMap<String, MessageEntry>();

		Properties baseProperties = new Properties();
		try
		{
			// The bundle path is the package name with dots turned into slashes plus the suffix; a
			// missing resource makes load throw, which is swallowed and leaves the properties
			// empty.
			baseProperties.load(Messages.class.getClassLoader().getResourceAsStream(RESOURCE_NAMES[1].replace('.', '/')+RESOURCE_NAMES[0]));
		}
		catch (Exception e)
		{
		}

		Properties localeProperties = new Properties();
		try
		{
			// The locale bundle uses the same path with the locale inserted before the suffix; if
			// it fails to load, every translation becomes null.
			localeProperties.load(Messages.class.getClassLoader().getResourceAsStream(RESOURCE_NAMES[1].replace('.', '/')+""+locale+RESOURCE_NAMES[0]));
		}
		catch (Exception e)
		{
		}

		addKeys(entries, baseProperties, localeProperties);
	}

	/**
	 * Only keys from the base properties create entries; a key present only in the locale
	 * properties is ignored, and a key already in the map is overwritten.
	 */
	static void addKeys(Map<String, MessageEntry> map, Properties baseProperties, Properties localeProperties)
	{
		Iterator<Map.Entry<Object, Object>> it = baseProperties.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<Object, Object> entry = it.next();
			map.put((String)entry.getKey(), new MessageEntry((String)entry.getKey(), (String)entry.getValue(),
				localeProperties.getProperty((String)entry.getKey())));
		}
	}

	public Collection<MessageEntry> filterEntries(final String valueFilter, final String relationName, final String columnName)
	{
		// Working on a copy means the filtering below never removes anything from the loaded
		// entries map.
		Map<String, MessageEntry> currentValue = new TreeMap<String, MessageEntry>(StringComparator.INSTANCE);
		if (entries != null)
		{
			currentValue.putAll(entries);
			if (valueFilter != null)
			{
				Iterator<Map.Entry<String, MessageEntry>> it = currentValue.entrySet().iterator();
				while (it.hasNext())
				{
					Map.Entry<String, MessageEntry> entry = it.next();
					// An entry survives if the filter occurs in its key, value or translation,
					// with null values and translations counting as no match; for filter "ok", key
					// "btn.ok" stays.
					if (entry.getKey().indexOf(valueFilter) == -1 &&
						(entry.getValue().value == null || entry.getValue().value.indexOf(valueFilter) == -1) &&
						(entry.getValue().translation == null || entry.getValue().translation.indexOf(valueFilter) == -1))
					{
						it.remove();
					}
				}
			}
		}

		Properties others1 = new Properties();
		// others1 supplies the keys and values and others2 the translations, as addKeys pairs them
		// below.
		Messages.loadMessagesFromDatabase(null, serverName, properties, dataServer, repository, others1, locale, 1,
			valueFilter, valueFilter);
		Properties others2 = new Properties();
		Messages.loadMessagesFromDatabase(null, serverName, properties, dataServer, repository, others2, locale, 2,
			valueFilter, valueFilter);
		addKeys(currentValue, others1, others2);

		others1.clear();
		// The second pair of loads also passes the solution, relation and column names; both
		// properties objects are cleared first so keys from the first pair are not merged again.
		Messages.loadMessagesFromDatabase(solution, serverName, properties, dataServer, repository, others1, locale, 1,
			valueFilter, valueFilter, relationName, columnName);
		others2.clear();
		Messages.loadMessagesFromDatabase(solution, serverName, properties, dataServer, repository, others2, locale,
			2, valueFilter, valueFilter, relationName, columnName);
		// Merged after the first pair, so a key found again here replaces the earlier entry,
		// including one from the bundles.
		addKeys(currentValue, others1, others2);
		// Values come back in the map's sorted key order.
		return currentValue.values();
	}
}
